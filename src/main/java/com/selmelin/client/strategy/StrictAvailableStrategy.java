/*
 * Keeps only enabled servers, like AvailableStrategy, but reimplements the filter instead of
 * calling it. An all-disabled list therefore ends in GatewayException rather than a fallback.
 */
package com.selmelin.client.strategy;

import com.selmelin.client.Server;
import com.selmelin.client.exception.GatewayException;

import java.util.ArrayList;
import java.util.List;

/**
 * @description：负责均衡，选择可以策略
 */
public class StrictAvailableStrategy extends AvailableStrategy {
    public StrictAvailableStrategy() {
        super();
    }

    @Override
    public List<Server> get(List<Server> clients) throws GatewayException {
        if(clients.size() == 0 ) {
            throw new GatewayException("请使用addHTTPServer,addHTTPSServer添加服务器");
        }
        List<Server> temp = new ArrayList<>() ;
        for(Server client:clients) {
            if(client.isEnabled()) {
                temp.add(client);
            }
        }
        // For example, two servers both disabled by markFail make this throw, while
        // AvailableStrategy would return both.
        if(temp.size() == 0) {
            throw new GatewayException("经策略器过滤,无可用的服务");
        }
        return temp;
    }
}
