/*
 * Chains several strategies, feeding each one's result into the next in array order. It fails with
 * GatewayException as soon as any step leaves no server.
 */
package com.selmelin.client.strategy;

import com.selmelin.client.Server;
import com.selmelin.client.ServerStrategy;
import com.selmelin.client.exception.GatewayException;

import java.util.List;

/**
 * @description：复杂策略
 */
public class ComplexStrategy implements ServerStrategy {

    private ServerStrategy [] strategies ;

    public ComplexStrategy(ServerStrategy [] strategies) {
        this.strategies = strategies;
    }

    @Override
    public List<Server> get(List<Server> clients) throws GatewayException {
        if(clients.size() == 0 ) {
            throw new GatewayException("请使用addHTTPServer,addHTTPSServer添加服务器");
        }
        List<Server> temp = clients;
        for(ServerStrategy strategy:strategies) {
            // Order matters. {Available, Random} picks one random enabled server, while {Random,
            // Available} may keep a disabled pick, because Available falls back to its input.
            temp = strategy.get(temp);

            if(temp.size() == 0) {
                throw new GatewayException("经策略器过滤,无可用的服务");
            }
        }
        return temp;
    }
}
