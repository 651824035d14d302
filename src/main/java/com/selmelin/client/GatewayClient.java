/*
 * Contract of a gateway client: set auth, servers, timeouts, TLS and context path, then call
 * service, upload or download. Instance holds one client per protocol version and hands out each
 * one as a shared singleton.
 */
package com.selmelin.client;

import com.selmelin.client.exception.GatewayException;

import java.io.File;

public interface GatewayClient {

	public void setStrategy(ServerStrategy... strategies);

    public void setAuth(String user, String password) throws GatewayException;

    public Server addHTTPServer(String ip, int port) throws GatewayException;

    public Server addHTTPSServer(String ip, int port, File clientKey, String clientKeyPassword)
            throws GatewayException;

    public void setTimeout(long connectTimeout, long writeTimeout, long readTimeout);

    public Response service(Request request) throws GatewayException;

    public Response upload(Request request, File file) throws GatewayException;

    public Response download(Request request, File saveFile) throws GatewayException;

    public void ignoreCertVerify();

    public void setContextPath(String contextPath);

    public void checkSessionByValidateInError();

    public void destory();

	/**
	 * All four clients are created when Instance is first loaded, whether or not they are ever
	 * used.
	 */
	class Instance{
		private static GatewayClient LiveGatewayFuture = new GatewayClientV4Impl();
		private static GatewayClient ESB = new GatewayClientV1Impl();
		private static GatewayClient ApiGateway = new GatewayClientV3Impl();
		private static GatewayClient LiveGateway = new GatewayClientV2Impl();

		/**
		 * With no argument, the version-1 ESB client is returned.
		 */
		public static GatewayClient singleton(){
			return ESB;
		}

		public static GatewayClient singleton(ProtocolVersion protocolVersion){
			switch (protocolVersion){
				case LiveGatewayFuture:
					return LiveGatewayFuture;
				case ESB:
					return ESB;
				case ApiGateway:
					return ApiGateway;
				case LiveGateway:
					return LiveGateway;
				default:
					// No current constant reaches this branch; it falls back to the version-2
					// client.
					return LiveGateway;
			}
		}
	}

	public enum ProtocolVersion {
		@Deprecated
		ESB(1), //老ESB
		LiveGateway(2), //活网关
		@Deprecated
		ApiGateway(3), //api网关
		LiveGatewayFuture(4); //活网关未来

		private Integer version;
		ProtocolVersion(Integer version){
			this.version = version;
		}

		/**
		 * The numeric protocol version, from 1 for ESB to 4 for LiveGatewayFuture.
		 */
		public Integer value(){
			return this.version;
		}
	}
}
