/*
 * Sends JSON service calls, multipart uploads and file downloads to a gateway server over OkHttp,
 * and keeps a login session for each server. Each public entry point takes the first server that
 * the inherited strategy returns from servers. It then calls the matching handle method, which
 * posts to contextPath plus a fixed path with the server's current session id in a header. On an
 * HTTP 200 reply with a negative code, the handle method may call login and retry once, passing
 * doLogin as false so the retry cannot loop. HTTP statuses 501 to 510 and socket errors mark the
 * server as failed, and login is the only method that stores a new session id on the Server.
 */
package com.selmelin.client;

import com.selmelin.client.exception.GatewayException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.util.Set;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GatewayClientV3Impl extends AbstractGatewayClient {

    private static final Logger log = LoggerFactory.getLogger(GatewayClientV3Impl.class);

    /**
     * Used as both the header name and the header value; it is added to service, upload, download
     * and validate requests, but not to the login request.
     */
    private static final String NOURLENCODER = "NOURLEncode";

    @Override
    public Response upload(Request data, File source) throws GatewayException {
        // Only the first element of the strategy's list is used, so an empty list makes get(0)
        // throw before any request is sent.
        Server server = strategy.get(servers).get(0);
        if (log.isDebugEnabled()) {
            log.debug("目标服务:{}", server.toString());
        }
        // The single file is sent under the form field "file", and doLogin set to true allows at
        // most one re-login retry.
        return handleUpload(data, new String[]{"file"}, new File[]{source}, server, true);
    }

    @Override
    protected Response handleUpload(Request data, String[] fileField, File[] sources, Server server, boolean doLogin) throws GatewayException {
        try {
            // build is called again on each retry, so a retry after login carries the session id
            // that login just stored on the server.
            okhttp3.Request.Builder builder = build(data, server);
            builder.url(server.getServer() + contextPath + PATH_UPLOAD);
            MultipartBody.Builder bodyBuilder = new MultipartBody.Builder();
            bodyBuilder.setType(MultipartBody.FORM);
            Set<String> keys = data.keySet();
            // Each request key becomes a plain text form part, with its value read as a String.
            for (String key : keys) {
                bodyBuilder.addFormDataPart(key, data.get(key, String.class));
            }
            int index = 0;
            for (File source : sources) {
                // fileField and sources are matched by position, so fileField must be at least as
                // long as sources; a null name falls back to "file".
                final String formField = fileField[index] == null ? "file" : fileField[index];
                bodyBuilder.addFormDataPart(formField, source.getName(), RequestBody.create(MediaType.parse("application/octet-stream"), source));
                index++;
            }
            builder.post(bodyBuilder.build());
            okhttp3.Request request = builder.build();
            okhttp3.Response response = server.getClient().newCall(request).execute();
            Response resp;
            if (response.code() == HttpURLConnection.HTTP_OK) {
                if (response.body() == null) {
                    throw new GatewayException("响应报文为空");
                }
                resp = new Response(read(response));
                // With checkSessionByValidateInError on, any negative code triggers validate. If
                // the session is still valid, the error response is returned as it is, and the
                // -10002 branch below is never reached; for example, code -10002 with validate
                // returning true comes back unchanged.
                if (doLogin && resp.getCode() < 0 && checkSessionByValidateInError) { // 通过validate来校验session是否过期
                    if (!validate(server)) {
                        login(server);
                        // The retry passes false, so a second negative code is returned to the
                        // caller instead of causing another login.
                        return handleUpload(data, fileField, sources, server, false);
                    } else {
                        return resp;
                    }
                }
                if (doLogin && resp.getCode() == -10002) { // 直接通过code=-10002来判断session是否过期
                    login(server);
                    return handleUpload(data, fileField, sources, server, false);
                }
                return resp;
            }
            // Only 501 through 510 mark the server as failed; for example, 503 marks it, while 500
            // or 404 just produce the -1 response below.
            if (response.code() >= HttpURLConnection.HTTP_NOT_IMPLEMENTED
                    && response.code() <= 510) {
                server.markFail();
                log.debug("{}标记为不可用", server);
            }
            // The note reads like "[code=503]" followed by the raw body text, or just the status
            // part when there is no body.
            resp = new Response().setCode(-1).setNote("[code=" + response.code() + "]"
                                                              + (response.body() == null ? "" : response.body().string()));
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
        // doLogin set to true allows a single login-and-retry inside handleService.
        return handleService(data, server, true);
    }

    @Override
    protected Response handleService(Request data, Server server, boolean doLogin) throws GatewayException {
        try {
            okhttp3.Request.Builder builder = build(data, server);
            builder.url(server.getServer() + contextPath + PATH_SERVICE);
            buildRequest(builder, data);
            okhttp3.Request request = builder.build();
            okhttp3.Response response = server.getClient().newCall(request).execute();
            Response resp;
            if (response.code() == HttpURLConnection.HTTP_OK) {
                if (response.body() == null) {
                    throw new GatewayException("响应报文为空");
                }
                resp = new Response(read(response));
                if (doLogin && resp.getCode() < 0 && checkSessionByValidateInError) { // 通过validate来校验session是否过期
                    if (!validate(server)) {
                        login(server);
                        return handleService(data, server, false);
                    } else {
                        return resp;
                    }
                }
                if (doLogin && resp.getCode() == -10002) { // 直接通过code=-10002来判断session是否过期
                    login(server);
                    return handleService(data, server, false);
                }
                return resp;
            }
            if (response.code() >= HttpURLConnection.HTTP_NOT_IMPLEMENTED
                    && response.code() <= 510) {
                server.markFail();
                log.debug("{}标记为不可用", server);
            }
            resp = new Response().setCode(-1).setNote("[code=" + response.code() + "]"
                                                              + (response.body() == null ? "" : response.body().string()));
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
        // The download target is chosen the same way as for service and upload calls.
        Server server = strategy.get(servers).get(0);
        if (log.isDebugEnabled()) {
            log.debug("目标服务:{}", server.toString());
        }
        return handleDownload(data, dest, server, true);
    }

    @Override
    protected Response handleDownload(Request data, File dest, Server server, boolean doLogin) throws GatewayException {
        try {
            okhttp3.Request.Builder builder = build(data, server);
            builder.url(server.getServer() + contextPath + PATH_DOWNLOAD);
            buildRequest(builder, data);
            okhttp3.Request request = builder.build();
            okhttp3.Response response = server.getClient().newCall(request).execute();
            Response resp;
            if (response.code() == HttpURLConnection.HTTP_OK) {
                // No Content-Disposition header means the server answered with a JSON message
                // instead of a file, so it goes through the usual code checks.
                if (response.header("Content-Disposition") == null) {
                    resp = new Response(read(response));
                } else {
                    resp = new Response();
                    // Missing parent directories are created. A null parent means dest is a bare
                    // relative name, and nothing needs creating.
                    if (!(dest.getParentFile() == null || dest.getParentFile().exists()) &&
                            !dest.getParentFile().mkdirs()) {
                        response.close();
                        throw new GatewayException("下载临时文件创建失败");
                    }
                    // An existing dest is reused, and FileOutputStream then overwrites its
                    // contents from the start.
                    if (!(dest.exists() || dest.createNewFile())) {
                        response.close();
                        throw new GatewayException("下载临时文件创建失败");
                    }
                    if (response.body() == null) {
                        throw new GatewayException("响应报文为空");
                    }
                    FileOutputStream fos = null;
                    InputStream is = null;
                    try {
                        fos = new FileOutputStream(dest);
                        is = response.body().byteStream();
                        // The body is copied in 8192-byte chunks until read returns -1.
                        byte[] bytes = new byte[8192];
                        int len;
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
                    // A positive code makes both session checks below false, so a file download
                    // always returns here without retrying.
                    resp.setCode(1);
                    resp.setNote("download success");
                }
                if (doLogin && resp.getCode() < 0 && checkSessionByValidateInError) { // 通过validate来校验session是否过期
                    if (!validate(server)) {
                        login(server);
                        return handleDownload(data, dest, server, false);
                    } else {
                        return resp;
                    }
                }
                if (doLogin && resp.getCode() == -10002) { // 直接通过code=-10002来判断session是否过期
                    login(server);
                    return handleDownload(data, dest, server, false);
                }
                return resp;
            }
            if (response.code() >= HttpURLConnection.HTTP_NOT_IMPLEMENTED
                    && response.code() <= 510) {
                server.markFail();
                log.debug("{}标记为不可用", server);
            }
            resp = new Response().setCode(-1).setNote("[code=" + response.code() + "]"
                                                              + (response.body() == null ? "" : response.body().string()));
            return resp;
        } catch (SocketException e) {
            server.markFail();
            log.debug("{}标记为不可用", server);
            throw new GatewayException(e.getMessage(), e);
        } catch (IOException e) {
            throw new GatewayException(e.getMessage(), e);
        }
    }

    private void buildRequest(okhttp3.Request.Builder builder, Request data) throws GatewayException {
        // Only the KEY_DATA entry of the request's JSON is sent as the body, with MEDIA_TYPE_JSON
        // as the content type.
        builder.post(RequestBody.create(MediaType.parse(MEDIA_TYPE_JSON), data.toJSON().get(KEY_DATA).toString()));
    }

    private okhttp3.Request.Builder build(Request data, Server server) {
        // Creates a fresh builder on each call; the caller must still set the URL and body before
        // building.
        okhttp3.Request.Builder builder = new okhttp3.Request.Builder();
        builder.addHeader(NOURLENCODER, NOURLENCODER);
        builder.addHeader(KEY_SERVICE_ID, data.getNameSpaceAndServiceIdAndMethod());
        // Whatever session id the server holds at call time is sent, including before any login
        // has set one.
        builder.addHeader(KEY_SESSION_ID, server.getSessionId());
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
        try {
            okhttp3.Response response = validateInner(server);
            if (response.code() != HttpURLConnection.HTTP_OK) {
                if (response.code() >= HttpURLConnection.HTTP_NOT_IMPLEMENTED
                        && response.code() <= 510) {
                    server.markFail();
                    log.debug("{}标记为不可用", server);
                }
                // The response is closed before the throw, because its body is never read on this
                // path.
                response.close();
                throw new GatewayException("response.error[" + response.code() + "]");
            }
            if (response.body() == null) {
                throw new GatewayException("响应报文为空");
            }
            Response resp = new Response(read(response));
            if (resp.getCode() >= 0) {
                return true;
            }
            return false;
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
        builder.addHeader(NOURLENCODER, NOURLENCODER);
        builder.url(server.getServer() + contextPath + PATH_VALIDATE);
        Request req = new Request();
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
            if (response.code() == HttpURLConnection.HTTP_OK) {
                if (response.body() == null) {
                    throw new GatewayException("响应报文为空");
                }
                resp = new LoginResponse(read(response));
                // A code of 0 is rewritten to 1, so a zero reply counts as success and passes the
                // positive check that stores the session id.
                if (resp.getCode() == 0) {
                    resp.setCode(1);
                }
                if (resp.getCode() < 0) {
                    throw new GatewayException("LiveGateway-login异常[code=" + resp.getCode() + ",note=" + resp.getNote() + "]");
                }
            } else {
                if (response.code() >= HttpURLConnection.HTTP_NOT_IMPLEMENTED
                        && response.code() <= 510) {
                    server.markFail();
                    log.debug("{}标记为不可用", server);
                }
                // Builds the same "[code=...]" note as the handle methods, only to report it in
                // the exception message.
                resp = (LoginResponse) new LoginResponse().setCode(-1).setNote("[code=" + response.code() + "]"
                                                                                       + (response.body() == null ? "" : response.body().string()));
                throw new GatewayException("LiveGateway-login异常[code=" + resp.getCode() + ",note=" + resp.getNote() + "]");
            }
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

    @Override
    protected String read(okhttp3.Response response) throws IOException, GatewayException {
        if (response.body() == null) {
            throw new GatewayException("no response");
        }
        MediaType contentType = response.body().contentType();
        Charset charset = UTF8;
        if (contentType != null) {
            try {
                // charset(UTF8) returns UTF8 when the header has no charset parameter; an
                // unsupported name is logged and UTF8 is kept.
                charset = contentType.charset(UTF8);
            } catch (UnsupportedCharsetException e) {
                log.error(e.getMessage(), e);
            }
        }
        return response.body().source().readString(charset);
    }

}
