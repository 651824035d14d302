/*
 * Shared base for gateway clients. It keeps the list of backend servers and builds one OkHttp
 * client per server with the configured timeouts, TLS settings and logging interceptor. It also
 * converts version-4 requests into the older JSON layouts. Subclasses implement the request, login
 * and validate hooks. When an AvailableStrategy is set, a background thread polls disabled servers
 * every five seconds through validateInner and re-enables those that answer. Timeouts and
 * ignoreCertVerify must be set before servers are added, because each server's client is built
 * once, at the moment it is added.
 */
package com.selmelin.client;

import com.selmelin.client.exception.GatewayException;
import com.selmelin.client.ssl.GatewayHostnameVerifier;
import com.selmelin.client.ssl.GatewayKeyManager;
import com.selmelin.client.ssl.GatewayTrustManager;
import com.selmelin.client.ssl.TrustAnyHostnameVerifier;
import com.selmelin.client.ssl.TrustAnyServerManager;
import com.selmelin.client.strategy.AvailableStrategy;
import com.selmelin.client.strategy.ComplexStrategy;
import com.selmelin.client.strategy.RandomStrategy;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractGatewayClient implements GatewayClient {
	private static final Logger log = LoggerFactory.getLogger(AbstractGatewayClient.class);

	private static final String HTTP = "http://";
	private static final String HTTPS = "https://";

	static final Charset UTF8 = Charset.forName("UTF-8");

	static final String MEDIA_TYPE_JSON = "application/json";
	static final String MEDIA_TYPE_PLAIN = "text/plain";
	static final String PATH_SERVICE = "/service";
	static final String PATH_UPLOAD = "/upload";
	static final String PATH_DOWNLOAD = "/download";
	static final String PATH_LOGIN = "/login";
	static final String PATH_VALIDATE = "/validate";
	static final String PATH_SPLIT = "/";

	/**
	 * Top-level JSON member names of a request body; the protocol conversions below use several of
	 * them.
	 */
	static final String KEY_SERVICE_ID = "serviceId";
	static final String KEY_SESSION_ID = "sessionId";
	static final String KEY_BODY = "body";
	static final String KEY_HEAD = "head";
	static final String KEY_DATA = "data";
	static final String KEY_VERSION = "version";
	static final String KEY_NAMESPACE = "namespace";
	static final String KEY_METHOD = "method";

	String user;
	String password;
	/**
	 * Servers are picked through RandomStrategy until setStrategy replaces it.
	 */
	ServerStrategy strategy = new RandomStrategy();

	boolean checkSessionByValidateInError = false;
	String contextPath = "";
	/**
	 * Copy-on-write, so the guard thread can iterate while servers are added from other threads;
	 * destory swaps in a new empty list rather than clearing this one.
	 */
	List<Server> servers = new CopyOnWriteArrayList<Server>();
	private boolean trustAnyCert = false;
	/**
	 * Timeouts are in seconds; a value of zero or less makes addServer skip that setting, which
	 * leaves OkHttp's own default.
	 */
	private long connectTimeout = 2;
	private long readTimeout = 10;
	private long writeTimeout = 4;
	/**
	 * The same interceptor instance is attached as a network interceptor to every server's client.
	 */
	private LogInterceptor logInterceptor = new LogInterceptor(this);

	@Override
	public void setStrategy(ServerStrategy... strategy) {
		for (ServerStrategy t : strategy) {
			if (log.isDebugEnabled()) {
				log.debug("添加策略器:{}", t.getClass().getName());
			}
			if (t instanceof AvailableStrategy) {
				if (!guardThread.isAlive()) {
					guardThread.setName(this.getClass().getSimpleName() + "-GuardThread");
					guardThread.start();
				}
            }
        }
        this.strategy = new ComplexStrategy(strategy);
    }

	@Override
	public void setAuth(String user, String password) {
		this.user = user;
		this.password = password;
	}

	/**
	 * Created with the client but started only by setStrategy; destory replaces it with an
	 * unstarted thread.
	 */
	private CheckServers guardThread = new CheckServers();

	/**
	 * 单机检查
	 */
	public class CheckServers extends Thread {
		/**
		 * Counts loop passes and appears only in the debug log.
		 */
		private long time;

		@Override
		public void run() {
			try {
				while (true) {
					log.debug("exec CheckServers-{}", time += 1);
					for (Server server : servers) {
						// Only servers that are disabled and report needCheck are probed on each
						// pass.
						if (!server.isEnabled() && server.needCheck()) {
							try {
								okhttp3.Response response = validateInner(server);
								// A 200, 404 or 500 shows that the server answered over HTTP, so
								// any of them re-enables it; every other code calls markFail three
								// times.
								if (response.code() == 200
										|| response.code() == 404
										|| response.code() == 500) {
									server.setEnbaled(true);
									log.info("{}CheckServers success!!!!", server.toString());
								} else {
									server.markFail();
									server.markFail();
									server.markFail();
									log.warn("{}CheckServers fail:{}", server.toString(),
											"state-code->" + response.code());
								}
								response.close();
							} catch (IOException e) {
								log.warn("{}CheckServers fail:{}", server.toString(), e.getMessage());
							} catch (GatewayException e) {
								log.warn("{}CheckServers fail:{}", server.toString(), e.getMessage());
							}
						}
					}
					// Passes are spaced five seconds apart; an interrupt during the sleep, as sent
					// by destory, ends the loop.
					try {
						Thread.sleep(5000);
					} catch (InterruptedException e) {
						log.info("CheckServers Thread is stop");
						break;
					}
                }
            } catch (Exception e) {
                // Any other exception escapes the loop, so the thread is logged and ends.
                log.error("CheckServers调度异常:{}", e.getMessage(), e);
            }
        }
    }

    /**
     * Hooks implemented per protocol version; of these, the code here calls only validateInner,
     * from the guard thread.
     */
    protected abstract Response handleService(Request request, Server server, boolean retry) throws GatewayException;

    protected abstract Response handleUpload(Request request, String[] names, File[] files, Server server, boolean retry)
            throws GatewayException;

    protected abstract Response handleDownload(Request request, File saveFile, Server server, boolean retry)
            throws GatewayException;

    protected abstract okhttp3.Response loginInner(Server server) throws IOException, GatewayException;

	protected abstract boolean validate(Server server) throws GatewayException;

	protected abstract okhttp3.Response validateInner(Server server) throws IOException, GatewayException;

	protected abstract void login(Server server) throws GatewayException;

	protected abstract String read(okhttp3.Response response) throws IOException, GatewayException;

	@Override
	public Server addHTTPServer(String ip, int port) throws GatewayException {
		return addServer(HTTP, ip, port, null, null);
	}

	@Override
	public Server addHTTPSServer(String ip, int port, File clientKey, String clientKeyPassword)
			throws GatewayException {
		FileInputStream fisClient = null;
		try {
			if (clientKey != null) {
				fisClient = new FileInputStream(clientKey);
				// The key file is read in one call into a buffer sized by available(); a read
				// result of -1 is reported as a certificate read error.
				byte[] clientBytes = new byte[fisClient.available()];
				int re = fisClient.read(clientBytes);
				if (re != -1) {
					return addServer(HTTPS, ip, port, clientBytes, clientKeyPassword);
				} else {
					throw new GatewayException("客户端证书读取异常");
				}
			} else {
				return addServer(HTTPS, ip, port, null, null);
			}
		} catch (IOException e) {
			throw new GatewayException(e.getMessage(), e);
		} finally {
			if (fisClient != null) {
				try {
					fisClient.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private Server addServer(String protocol, String ip, int port, byte[] clientKey, String clientKeyPassword)
			throws GatewayException {
		OkHttpClient.Builder builder = new OkHttpClient.Builder();
		if (this.connectTimeout > 0) {
			builder.connectTimeout(this.connectTimeout, TimeUnit.SECONDS);
		}
		if (this.writeTimeout > 0) {
			builder.writeTimeout(this.writeTimeout, TimeUnit.SECONDS);
		}
		if (this.readTimeout > 0) {
			builder.readTimeout(this.readTimeout, TimeUnit.SECONDS);
		}

		if (HTTPS.equals(protocol)) {
			try {
				// trustAnyCert is read here, so ignoreCertVerify only affects servers added after
				// it.
				X509TrustManager trustManager = this.trustAnyCert ? TrustAnyServerManager.getInstance()
						: GatewayTrustManager.getInstance();
				SSLSocketFactory sslSocketFactory = getSSLSocketFactory(clientKey, clientKeyPassword, trustManager);
				builder.sslSocketFactory(sslSocketFactory, trustManager);
				builder.hostnameVerifier(
						this.trustAnyCert ? new TrustAnyHostnameVerifier() : new GatewayHostnameVerifier());
			} catch (NoSuchAlgorithmException e) {
				throw new GatewayException("SSL异常", e);
			} catch (KeyManagementException e) {
				throw new GatewayException("SSL异常", e);
			}
		}
		Server server = new Server(builder.addNetworkInterceptor(logInterceptor).build(), protocol + ip + ":" + port);
		servers.add(server);

		if (log.isDebugEnabled()) {
			log.debug("添加服务:{}", protocol + ip + ":" + port);
		}
		return server;
	}

	private SSLSocketFactory getSSLSocketFactory(byte[] clientKey, String clientKeyPassword,
			X509TrustManager trustManager) throws NoSuchAlgorithmException, KeyManagementException {
		SSLContext context = SSLContext.getInstance("TLS");

		TrustManager[] trustManagers = new TrustManager[] { trustManager };
		// Stays null when no client key is given, so the TLS context offers no client certificate.
		KeyManager[] keyManagers = null;
		if (clientKey != null) {
			keyManagers = new KeyManager[] { new GatewayKeyManager(clientKey, clientKeyPassword) };
		}
		context.init(keyManagers, trustManagers, new SecureRandom());
		return context.getSocketFactory();
	}

	@Override
	public void setTimeout(long connectTimeout, long writeTimeout, long readTimeout) {
		// New values only reach servers added after this call, since each client is built in
		// addServer.
		this.connectTimeout = connectTimeout;
		this.writeTimeout = writeTimeout;
		this.readTimeout = readTimeout;
	}

	@Override
	public void ignoreCertVerify() {
		// Throws once any server exists, because those servers' clients were already built with
		// the certificate-checking trust manager.
		if (servers.size() > 0) {
			throw new RuntimeException("trustAnyServer必须在addHTTPServer|addHTTPSServer之前调用");
        }
		this.trustAnyCert = true;
	}

	@Override
	public void setContextPath(String contextPath) {
		// Null or blank input keeps the current value. Otherwise the path is trimmed, given a
		// leading slash and stripped of one trailing slash: " api/ " becomes "/api", and "/"
		// becomes "".
		if (null == contextPath || "".equals(contextPath.trim())) {
			return;
		}
		contextPath = contextPath.trim();
		if (!contextPath.startsWith(PATH_SPLIT)) {
			contextPath = PATH_SPLIT + contextPath;
		}
		if (contextPath.endsWith(PATH_SPLIT)) {
			contextPath = contextPath.substring(0, contextPath.length() - 1);
		}
		this.contextPath = contextPath;
	}

	@Override
	public void checkSessionByValidateInError() {
		this.checkSessionByValidateInError = true;
	}

	@Override
	public void destory() {
		// Only a running guard thread is interrupted and replaced by a fresh unstarted one, so a
		// later setStrategy can start checking again; the server list is dropped in every case.
		if (guardThread.isAlive()) {
			guardThread.interrupt();
			guardThread = new CheckServers();
			guardThread.setName(this.getClass().getSimpleName() + "-GuardThread");
		}
		servers = new CopyOnWriteArrayList<Server>();
	}

	/**
	 * Keeps head and data nested, but replaces namespace and method with the request's combined
	 * serviceId.
	 */
	protected JsonObject protocolV4toV2(Request request) {
		JsonObject reqData = request.toJSON();
		reqData.remove(KEY_NAMESPACE);
		reqData.remove(KEY_METHOD);
		reqData.addProperty(KEY_SERVICE_ID, request.getNameSpaceAndServiceIdAndMethod());
		return reqData;
	}

	/**
	 * Flattens the request. Every head entry and then every data entry is copied to the top level,
	 * so a data key overwrites a head key of the same name. namespace and method are removed after
	 * flattening, which also drops copied keys of those names, and serviceId is added last.
	 */
	protected JsonObject protocolV4toV1(Request request) {
		JsonObject reqData = request.toJSON();
		Head head = request.getHead();
		JsonObject data = reqData.getAsJsonObject(KEY_DATA);
		reqData.remove(KEY_HEAD);
		Set<String> headKeys = head.getHeaderNames();
		for (String key : headKeys) {
			reqData.add(key, head.get(key));
		}
		reqData.remove(KEY_DATA);
		Set<String> dataKeys = data.keySet();
		for (String key : dataKeys) {
			reqData.add(key, data.get(key));
		}
		reqData.remove(KEY_NAMESPACE);
		reqData.remove(KEY_METHOD);
		reqData.addProperty(KEY_SERVICE_ID, request.getNameSpaceAndServiceIdAndMethod());
		return reqData;
	}
}
