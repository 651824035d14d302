/*
 * Narrows a server list to the candidates a request may use.
 */
package com.selmelin.client;

import com.selmelin.client.exception.GatewayException;

import java.util.List;

/**
 * @description：服务器选择策略
 */
public interface ServerStrategy {

    List<Server> get(List<Server> clients) throws GatewayException ;
}
