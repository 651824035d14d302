/*
 * Picks one server uniformly at random and returns it as a new single-element list.
 */
package com.selmelin.client.strategy;

import com.selmelin.client.Server;
import com.selmelin.client.ServerStrategy;
import com.selmelin.client.exception.GatewayException;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * @description：随机策略
 */
public class RandomStrategy implements ServerStrategy {

    private Random random ;
    public RandomStrategy() {
       // Seeded once per instance from the clock. nextInt(size) later yields an index from 0 to
       // size-1, for example 0, 1 or 2 for three servers.
       random = new Random(System.currentTimeMillis());
    }

    @Override
    public List<Server> get(List<Server> clients) throws GatewayException {
        if(clients.size() == 0 ) {
            throw new GatewayException("请使用addHTTPServer,addHTTPSServer添加服务器");
        }
        //随机一个
        int index = random.nextInt(clients.size());
        List<Server> temp = new ArrayList<>();
        temp.add(clients.get(index));
        return temp;
    }
}
