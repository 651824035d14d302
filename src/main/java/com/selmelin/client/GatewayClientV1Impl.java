/*
 * Sends gateway calls over OkHttp in the V1 payload format. The public upload, service and
 * download methods each take the first server from strategy.get(servers) and hand off to a handle
 * method with doLogin true. Each handle method stamps session id and version onto the request via
 * build, posts the converted payload, and reads the reply. On a session error it logs in and
 * retries once with doLogin false. The urlencode flag is shared state that decides how request
 * bodies are encoded, whether replies are URL-decoded, and whether validateInner adds the
 * NOURLENCODER header.
 */
package com.selmelin.client;

import com.selmelin.client.exception.GatewayException;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * V1协议客户端，与AbstractGatewayClient的性质类似，又有所区别
 */
public class GatewayClientV1Impl extends AbstractGatewayClient {
	
	private static final Logger log = LoggerFactory.getLogger(GatewayClientV1Impl.class);
	
	/**
	 * When true, buildRequest URL-encodes the JSON as plain text and read URL-decodes replies.
	 * When false, raw JSON is sent and validateInner adds the NOURLENCODER header.
	 */
	private boolean urlencode = true;
	
	/**
	 * Used as both the header name and the header value in validateInner.
	 */
	private static final String NOURLENCODER = "NOURLEncode";
	
	@Override
	public Response upload(Request data, File source) throws GatewayException {
		// Only the first server in the strategy's list is used; this call does not fall back to
		// the others.
		Server server = strategy.get(servers).get(0);
		if (log.isDebugEnabled()) {
			log.debug("目标服务:{}", server.toString());
		}
        // The single file goes under form field "file"; doLogin true allows one re-login and
        // retry.
        return handleUpload(data, new String[]{"file"}, new File[] {source}, server, true);
	}
	
	/**
	 * 处理文件上传
	 * @param data				请求数据
	 * @param fileField			文件字段名
	 * @param sources			源文件
	 * @param server			目标服务
	 * @param doLogin			会话失效时是否继续进行登录
	 * @return
	 * @throws GatewayException
	 */
	@Override
	protected Response handleUpload(Request data, String[] fileField, File sources[], Server server, boolean doLogin) throws GatewayException {
		try {
			// build writes sessionId and version into data, so it must run before protocolV4toV1
			// reads data; the returned builder has no URL or body yet.
			okhttp3.Request.Builder builder = build(data, server);
			builder.url(server.getServer() + contextPath + PATH_UPLOAD);
			
			MultipartBody.Builder bodyBuilder = new MultipartBody.Builder();
			bodyBuilder.setType(MultipartBody.FORM);
			
			//数据
			JsonObject reqData = protocolV4toV1(data);
			// Each top-level field of the converted payload becomes its own text part, so the
			// urlencode setting does not apply to uploads.
			for (String key : reqData.keySet()) {
				//各字段值按字符串提交
				bodyBuilder.addFormDataPart(key, reqData.get(key).getAsString());
			}
			
			//文件
			int index = 0;
			for (File source : sources) {
				// fileField is indexed in step with sources, so it needs at least as many entries
				// as sources. A null entry falls back to "file".
				String formField = (fileField[index] == null) ? "file" : fileField[index];
				
				// Each file is streamed as application/octet-stream under its own file name.
				bodyBuilder.addFormDataPart(formField, source.getName(), 
						MultipartBody.create(MediaType.parse("application/octet-stream"), source));
				index++;
			}
			
			builder.post(bodyBuilder.build());
			
			okhttp3.Request request = builder.build();
			okhttp3.Response response = server.getClient().newCall(request).execute();
			Response resp;
			if (response.code() == 200) {
				if (response.body() == null) {
					throw new GatewayException("响应报文为空");
				}
				
				resp = new Response(read(response, urlencode));
				// If checkSessionByValidateInError is set, any negative code triggers validate,
				// and login happens only when the session proves invalid. In that mode a -10002
				// reply is never handled by the else branch. Without the flag, only -10002
				// triggers login. The retry passes doLogin false. For example, if -10002 comes
				// back twice, the second reply is returned as is instead of looping.
				if (doLogin && (resp.getCode() < 0) && checkSessionByValidateInError) {
					if (!validate(server)) {
						login(server);
						return handleUpload(data, fileField, sources, server, false);
					}
				} else if (doLogin && (resp.getCode() == -10002)) {
					login(server);
					return handleUpload(data, fileField, sources, server, false);
				}
			} else {
				// Only statuses 501 to 510 mark the server failed. A 404 or 500 still yields code
				// -1 but leaves the server usable.
				if ((response.code() >= 501) && (response.code() <= 510)) {
					server.markFail();
					log.debug("{}标记为不可用", server);
				}
				// The note carries the HTTP status and any body text. For example, a 503 with body
				// "busy" gives "[code=503]busy".
				resp = new Response().setCode(-1).setNote("[code=" + response.code()  + "]" + ((response.body()==null) ? "" : response.body().string()));
			}
			
			return resp;
		} catch (SocketException e) {
			server.markFail();
			log.debug("{}标记为不可用", server);
			throw new GatewayException(e.getMessage(), e);
		} catch (IOException e) {
			throw new GatewayException(e.getMessage(), e);
		}
	}
	
	@Override
	public Response service(Request data) throws GatewayException {
		Server server = strategy.get(servers).get(0);
		if (log.isDebugEnabled()) {
			log.debug("目标服务:{}", server.toString());
		}
        return handleService(data, server, true);
	}
	
	/**
	 * 处理服务调用
	 * @param data				请求数据
	 * @param server			目标服务
	 * @param doLogin			会话失效时是否继续进行登录
	 * @return
	 * @throws GatewayException
	 */
	@Override
	protected Response handleService(Request data, Server server, boolean doLogin) throws GatewayException {
		try {
			okhttp3.Request.Builder builder = build(data, server);
			builder.url(server.getServer() + contextPath + PATH_SERVICE);
			
			// The body is either URL-encoded text or raw JSON, depending on urlencode.
			buildRequest(builder, data);
			
			okhttp3.Request request = builder.build();
			okhttp3.Response response = server.getClient().newCall(request).execute();
			
			Response resp;
			if (response.code() == 200) {
				if(response.body() == null) {
					throw new GatewayException("响应报文为空");
				}
				
				resp = new Response(read(response, urlencode));
				// This is the same session check and single retry as in handleUpload.
				if (doLogin && (resp.getCode() < 0) && checkSessionByValidateInError) {
					if (!validate(server)) {
						login(server);
						return handleService(data, server, false);
					}
				} else if (doLogin && (resp.getCode() == -10002)) {
					login(server);
					return handleService(data, server, false);
				}
			} else {
				// Only 501 to 510 mark the server failed; any other non-200 status becomes code
				// -1.
				if ((response.code() >= 501) && (response.code() <= 510)) {
					server.markFail();
					log.debug("{}标记为不可用", server);
				}
				resp = new Response().setCode(-1).setNote("[code=" + response.code()  + "]" + ((response.body()==null) ? "" : response.body().string()));
			}

			return resp;
		} catch (SocketException e) {
			server.markFail();
			log.debug("{}标记为不可用", server);
			throw new GatewayException(e.getMessage(), e);
		} catch (IOException e) {
			throw new GatewayException(e.getMessage(), e);
		}
	}
	
	@Override
	public Response download(Request data, File dest) throws GatewayException {
		Server server = strategy.get(servers).get(0);
		if (log.isDebugEnabled()) {
			log.debug("目标服务:{}", server.toString());
		}
        return handleDownload(data, dest, server, true);
	}
	
	public void setURLEncode(boolean urlencode) {
		this.urlencode = urlencode;
	}
	
	/**
	 * 处理文件下载
	 * @param data				请求数据
	 * @param dest				下载文件临时路径
	 * @param server			目标服务
	 * @param doLogin			会话失效时是否继续进行登录
	 * @return
	 * @throws GatewayException
	 */
	@Override
	protected Response handleDownload(Request data, File dest, Server server, boolean doLogin) throws GatewayException {
		try {
			okhttp3.Request.Builder builder = build(data, server);
			builder.url(server.getServer() + contextPath + PATH_DOWNLOAD);
			
			buildRequest(builder, data);
				
			okhttp3.Request request = builder.build();
			okhttp3.Response response = server.getClient().newCall(request).execute();
			
			Response resp;
			if (response.code() == 200) {
				// Without Content-Disposition, the body is treated as an ordinary gateway reply,
				// for example an error. In that case it is parsed and dest is left untouched.
				if(response.header("Content-Disposition") == null) {
					resp = new Response(read(response, urlencode));
				} else {
					resp = new Response();
					FileOutputStream fos = null;
					InputStream is = null;
					
					// getParentFile is null for a bare relative name, so no directory is needed
					// then. Otherwise, missing parents are created.
					if (dest.getParentFile() != null
							&& !dest.getParentFile().exists() 
							&& !dest.getParentFile().mkdirs()) {
						response.close();
						throw new GatewayException("下载临时文件创建失败");
					} 
					// An existing dest is reused; the stream below truncates and overwrites it.
					if (!dest.exists()
							&& !dest.createNewFile()) {
						response.close();
						throw new GatewayException("下载临时文件创建失败");
					}
					
					if(response.body() == null) {
						throw new GatewayException("响应报文为空");
					}
					
					try {
						fos = new FileOutputStream(dest);
						is = response.body().byteStream();
						// Copies in 8 KB chunks until read returns -1. Both streams are closed in
						// finally even if a write fails.
						byte[] bytes = new byte[8 * 1024];
						int len = 0;
						while ((len = is.read(bytes)) != -1) {
							fos.write(bytes, 0, len);
						}
					} finally {
						if (fos != null) {
							fos.close();
						}
						if (is != null) {
							is.close();
						}
					}
					
					// Setting code 1 keeps the session check below from firing after a completed
					// download.
					resp.setCode(1);
					resp.setNote("download success");
				}
				
				// Only the parsed non-file branch can reach this with a negative code and trigger
				// re-login.
				if (doLogin && (resp.getCode() < 0) && checkSessionByValidateInError) {
					if (!validate(server)) {
						login(server);
						return handleDownload(data, dest, server, false);
					}
				} else if (doLogin && (resp.getCode() == -10002)) {
					login(server);
					return handleDownload(data, dest, server, false);
				}
			} else{
				if ((response.code() >= 501) && (response.code() <= 510)) {
					server.markFail();
					log.debug("{}标记为不可用", server);
				}
				resp = new Response().setCode(-1).setNote("[code=" + response.code()  + "]" + ((response.body()==null) ? "" : response.body().string()));
			}
			
			return resp;
		} catch (SocketException e) {
			server.markFail();
			log.debug("{}标记为不可用", server);
			throw new GatewayException(e.getMessage(), e);
		} catch (IOException e) {
			throw new GatewayException(e.getMessage(), e);
		}
	}
	
	/**
	 * 构造请求
	 * @param builder
	 * @param data
	 * @throws GatewayException
	 */
	private void buildRequest(okhttp3.Request.Builder builder, Request data) throws GatewayException {
		// Must run after build so the converted payload includes the session id and version.
		JsonObject reqData = protocolV4toV1(data);
		
		if (urlencode) {
			try {
				// The whole JSON string is URL-encoded as UTF-8 and sent with the plain-text media
				// type.
				builder.post(RequestBody.create(MediaType.parse(MEDIA_TYPE_PLAIN), URLEncoder.encode(reqData.toString(), "UTF-8")));
			} catch (UnsupportedEncodingException e) {
				throw new GatewayException(e.getMessage(), e);
			}
		} else {
			builder.post(RequestBody.create(MediaType.parse(MEDIA_TYPE_JSON), reqData.toString()));
		}
	}
	
	/**
	 * sessionId is overwritten only when the server holds one, so any value already in data
	 * survives otherwise. version is always set to the ESB value.
	 */
	private okhttp3.Request.Builder build(Request data, Server server) {
		okhttp3.Request.Builder builder = new okhttp3.Request.Builder();
		
		if (server.getSessionId() != null) {
			data.sessionId = server.getSessionId();
		}
		data.version = GatewayClient.ProtocolVersion.ESB.value();
		
		return builder;
	}
	
	@Override
	protected okhttp3.Response loginInner(Server server) throws IOException, GatewayException {
		okhttp3.Request.Builder builder = new okhttp3.Request.Builder();
		builder.url(server.getServer() + contextPath + PATH_LOGIN);
		
		Request req = new Request();
		req.put("loginId", user);
		req.put("loginPwd", password);
		
		builder.post(RequestBody.create(MediaType.parse(MEDIA_TYPE_JSON), req.toJSON().get(KEY_DATA).toString()));
		
		okhttp3.Request request = builder.build();
		return server.getClient().newCall(request).execute();
	}
	
	@Override
	protected boolean validate(Server server) throws GatewayException {
		okhttp3.Response response;
		try {
			response = validateInner(server);
			if (response.code() == 200) {
				if(response.body() == null) {
					throw new GatewayException("响应报文为空");
				}
				
				// The validate reply is decoded per urlencode, matching the header sent in
				// validateInner.
				Response resp = new Response(read(response, urlencode));
				if (resp.getCode() >= 0) {
					return true;
				}
				
				return false;
			} else {
				if ((response.code() >= 501) && (response.code() <= 510)) {
					server.markFail();
					log.debug("{}标记为不可用", server);
				}
				
				response.close();
				throw new GatewayException("response.error[" + response.code()  + "]");
			}
		} catch (SocketException e) {
			server.markFail();
			log.debug("{}标记为不可用", server);
			throw new GatewayException(e.getMessage(), e);
		} catch (IOException e) {
			throw new GatewayException(e.getMessage(), e);
		}
	}

	@Override
	protected okhttp3.Response validateInner(Server server) throws IOException, GatewayException {
		okhttp3.Request.Builder builder = new okhttp3.Request.Builder();
		//默认urlEncode，所以判断不编码需要加头
		if (!urlencode) {
			builder.addHeader(NOURLENCODER, NOURLENCODER);
		}
		builder.url(server.getServer() + contextPath + PATH_VALIDATE);
		
		Request req = new Request();
		// Sends the server's current session id, which may be null if no login has happened yet.
		req.put(KEY_SESSION_ID, server.getSessionId());
		
		builder.post(RequestBody.create(MediaType.parse(MEDIA_TYPE_JSON), req.toJSON().get(KEY_DATA).toString()));
		
		okhttp3.Request request = builder.build();
		return server.getClient().newCall(request).execute();
	}

	@Override
	protected void login(Server server) throws GatewayException {
		try {
			okhttp3.Response response = loginInner(server);
			
			LoginResponse resp;
			if (response.code() == 200) {
				if(response.body() == null) {
					throw new GatewayException("响应报文为空");
				}
				
				// The login reply is always read without URL decoding, whatever urlencode is set
				// to.
				resp = new LoginResponse(read(response, false));
				
				//登录成功返回0时按1处理
				if (resp.getCode() == 0) {
					resp.setCode(1);
				}
				//登录失败为负数
				if (resp.getCode() < 0) {
					throw new GatewayException("LiveGateway-login异常[code=" + resp.getCode() + ",note=" + resp.getNote() + "]");
				}
			} else {
				if ((response.code() >= 501) && (response.code() <= 510)) {
					server.markFail();
					log.debug("{}标记为不可用", server);
				}
				
				resp = (LoginResponse)new LoginResponse().setCode(-1).setNote("[code=" + response.code()  + "]" + ((response.body()==null) ? "" : response.body().string()));
				throw new GatewayException("LiveGateway-login异常[code=" + resp.getCode() + ",note=" + resp.getNote() + "]");
			}

			// The session id is stored on the server, where build picks it up for later requests.
			if (resp.getCode() > 0) {
				server.setSessionId(resp.getSessionId());
			}
		} catch (SocketException e) {
			server.markFail();
			log.debug("{}标记为不可用", server);
			throw new GatewayException(e.getMessage(), e);
		} catch (IOException e) {
			throw new GatewayException(e.getMessage(), e);
		}
	}

	//读取响应报文，按需进行URL解码
	private String read(okhttp3.Response response, boolean isURLEncode) throws IOException, GatewayException {
		if(response.body() == null) {
			throw new GatewayException("no response");
		}
		
		MediaType contentType = response.body().contentType();
		Charset charset = UTF8;
		if (contentType != null) {
			try {
				charset = contentType.charset(UTF8);
			} catch (UnsupportedCharsetException e) {
				log.error(e.getMessage(), e);
			}
		}
		
		// readString consumes the body source, so the body can be read only once per response.
		String responStr = response.body().source().readString(charset);
		if (isURLEncode) {
			return URLDecoder.decode(responStr, "UTF-8");
		}
		
		return responStr;
	}
	
	//读取响应报文，按当前设置进行URL解码
	@Override
	protected String read(okhttp3.Response response) throws IOException, GatewayException {
		if(response.body() == null) {
			throw new GatewayException("no response");
		}
		
		MediaType contentType = response.body().contentType();
		Charset charset = UTF8;
		if (contentType != null) {
			try {
				charset = contentType.charset(UTF8);
			} catch (UnsupportedCharsetException e) {
				log.error(e.getMessage(), e);
			}
		}
		
		String responStr = response.body().source().readString(charset);
		if(isURLEncode()) {
			return URLDecoder.decode(responStr, "UTF-8");
		}
		
		return responStr;
	}

	public boolean isURLEncode() {
		return urlencode;
	}
}
