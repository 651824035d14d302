/*
 * Response whose sessionId member, read as a String, is the session a login returns.
 */
package com.selmelin.client;

public class LoginResponse extends Response {

    public String getSessionId() {
        return super.get("sessionId", String.class);
    }


    public LoginResponse(String text){
        super(text);
    }

    public LoginResponse(){

    }

}
