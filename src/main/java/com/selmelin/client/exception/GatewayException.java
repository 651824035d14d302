package com.selmelin.client.exception;

/**
 * @description：网关客户端异常
 */
public class GatewayException extends Exception {

    public GatewayException(String message) {
        super(message);
    }

    public GatewayException(String message, Throwable cause) {
        super(message, cause);
    }
}
