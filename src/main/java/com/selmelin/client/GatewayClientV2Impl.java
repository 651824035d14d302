/*
 * Implements the V2 gateway protocol over OkHttp. Each public call (service, upload, download)
 * takes the first server returned by the inherited selection strategy and passes it to a handle
 * method. That method posts the request, turns the HTTP reply into a Response and retries once
 * after a fresh login when the reply points to a lost session. Each Server carries state shared
 * across calls: the session id that build copies into every request, and a failure mark set on
 * socket errors and on HTTP 501–510 replies. The urlencode flag shapes both directions: it sets
 * how request bodies are encoded and whether reply bodies are URL-decoded.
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
 * 网关客户端V2协议实现
 *
 */
public class GatewayClientV2Impl extends AbstractGatewayClient {
    private static final Logger log = LoggerFactory.getLogger(GatewayClientV2Impl.class);
    /** URLEncode开关 默认开启 */
    private boolean urlencode = true;
    /**
     * Header name that validateInner also sends as the value when URL encoding is off, telling the
     * gateway to expect and return plain JSON.
     */
    private static final String NOURLENCODER = "NOURLEncode";

    @Override
    public Response upload(Request data, File source) throws GatewayException {
        // Only the first entry of the strategy's ordered server list is used; no fallback to later
        // entries happens in this class.
        Server server = strategy.get(servers).get(0);
        if (log.isDebugEnabled()) {
            log.debug("目标服务:{}", server.toString());
        }
        // A single file is always sent under the form field name "file"; doLogin=true allows one
        // login-and-retry.
        return handleUpload(data, new String[] { "file" }, new File[] { source }, server, true);
    }

    @Override
    protected Response handleUpload(Request data, String[] fileField, File[] sources, Server server, boolean doLogin)
            throws GatewayException {
        try {
            // build runs before the protocol conversion below and mutates data, so the converted
            // fields are produced after sessionId and version are set on the request.
            final okhttp3.Request.Builder builder = build(data, server);
            builder.url(server.getServer() + contextPath + PATH_UPLOAD);
            MultipartBody.Builder bodyBuilder = new MultipartBody.Builder();
            bodyBuilder.setType(MultipartBody.FORM);

            // Each top-level key of the converted request becomes its own text form part, sent
            // next to the file parts in the same multipart body.
            JsonObject reqData = protocolV4toV1(data);
            for (String key : reqData.keySet()) {
                bodyBuilder.addFormDataPart(key, reqData.get(key).getAsString());
            }
            int index = 0;
            for (File source : sources) {
                // fileField is read at the same index as sources, so it needs at least as many
                // entries as there are files; a null entry falls back to the name "file".
                String formField = (fileField[index] == null ? "file" : fileField[index]);
                bodyBuilder.addFormDataPart(formField, source.getName(),
                        MultipartBody.create(MediaType.parse("application/octet-stream"), source));
                index++;
            }
            builder.post(bodyBuilder.build());
            final okhttp3.Request request = builder.build();
            okhttp3.Response response = server.getClient().newCall(request).execute();
            Response resp;
            // Any non-200 status is reported as a Response with code -1 instead of an exception.
            // The note holds the status and raw body, for example "[code=404]not found".
            if (response.code() != 200) {
                // Only 501–510 marks the server as failing, so a 500 or a 4xx leaves it in
                // rotation. A 503 marks it and still returns code -1.
                if (response.code() >= 501 && response.code() <= 510) {
                    server.markFail();
                    log.debug("{}标记为不可用", server);
                }
                resp = new Response().setCode(-1)
                        .setNote("[code=" + response.code() + "]"
                                + (response.body() == null ? "" : response.body().string()));
                return resp;
            }
            if (response.body() == null) {
                throw new GatewayException("响应报文为空");
            }
            // The reply is URL-decoded only when urlencode is on, matching how the gateway is
            // expected to encode replies for that setting.
            resp = new Response(read(response, urlencode));
            // When checkSessionByValidateInError is on, any negative code triggers a validate
            // call. Only a rejected session leads to login and one retry; otherwise the error
            // reply is returned unchanged.
            if (doLogin && resp.getCode() < 0 && checkSessionByValidateInError) {
                if (!validate(server)) {
                    login(server);
                    // The retry passes doLogin=false, so a second session failure is returned to
                    // the caller instead of looping.
                    return handleUpload(data, fileField, sources, server, false);
                }
                return resp;
            }
            // Reached with -10002 only when checkSessionByValidateInError is off, because with the
            // flag on any negative code has already returned above. -10002 then forces a login and
            // a single retry.
            if (doLogin && resp.getCode() == -10002) {
                login(server);
                return handleUpload(data, fileField, sources, server, false);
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
     * Same flow as handleUpload, but the body comes from buildRequest, so its encoding depends on
     * the urlencode flag.
     */
    @Override
    protected Response handleService(Request data, Server server, boolean doLogin) throws GatewayException {
        try {
            final okhttp3.Request.Builder builder = build(data, server);
            builder.url(server.getServer() + contextPath + PATH_SERVICE);
            buildRequest(builder, data);
            final okhttp3.Request request = builder.build();
            okhttp3.Response response = server.getClient().newCall(request).execute();
            Response resp;
            if (response.code() != 200) {
                if (response.code() >= 501 && response.code() <= 510) {
                    server.markFail();
                    log.debug("{}标记为不可用", server);
                }
                resp = new Response().setCode(-1)
                        .setNote("[code=" + response.code() + "]"
                                + (response.body() == null ? "" : response.body().string()));
                return resp;
            }
            if (response.body() == null) {
                throw new GatewayException("响应报文为空");
            }
            resp = new Response(read(response, urlencode));
            if (doLogin && resp.getCode() < 0 && checkSessionByValidateInError) {
                if (!validate(server)) {
                    login(server);
                    return handleService(data, server, false);
                }
                return resp;
            }
            if (doLogin && resp.getCode() == -10002) {
                login(server);
                return handleService(data, server, false);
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

    /**
     * 设置URLEncode
     *
     * @param urlencode
     */
    public void setURLEncode(boolean urlencode) {
        // Affects both the encoding of later request bodies and the decoding of their replies,
        // including validate's reply.
        this.urlencode = urlencode;
    }

    /**
     * A reply with a Content-Disposition header is streamed to dest as a file; a reply without one
     * is parsed as an ordinary response. That lets the gateway return an error object instead of a
     * file.
     */
    @Override
    protected Response handleDownload(Request data, File dest, Server server, boolean doLogin)
            throws GatewayException {
        try {
            final okhttp3.Request.Builder builder = build(data, server);
            builder.url(server.getServer() + contextPath + PATH_DOWNLOAD);
            buildRequest(builder, data);
            final okhttp3.Request request = builder.build();
            okhttp3.Response response = server.getClient().newCall(request).execute();
            Response resp;
            if (response.code() != 200) {
                if (response.code() >= 501 && response.code() <= 510) {
                    server.markFail();
                    log.debug("{}标记为不可用", server);
                }
                resp = new Response().setCode(-1)
                        .setNote("[code=" + response.code() + "]"
                                + (response.body() == null ? "" : response.body().string()));
                return resp;
            }
            // Without the header the body is treated as a normal reply, so a code such as -10002
            // can still trigger the session retry below.
            if (response.header("Content-Disposition") == null) {// 非下载
                resp = new Response(read(response, urlencode));
            } else {
                resp = new Response();
                // Missing parent directories are created first; a null parent means dest is a bare
                // relative name, and no directory is created.
                if (dest.getParentFile() != null && !dest.getParentFile().exists() && !dest.getParentFile().mkdirs()) {
                    response.close();
                    throw new GatewayException("下载临时文件创建失败");
                }
                // An existing dest is kept and then truncated by FileOutputStream, so an earlier
                // file's content is overwritten, not appended to.
                if (!dest.exists() && !dest.createNewFile()) {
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

                    // Copies in 8 KB chunks until read returns -1. A 20000-byte body is written as
                    // 8192, 8192 and 3616 bytes, or in smaller reads if the stream returns less.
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
                // A successful file write yields code 1, so the session checks below never retry a
                // completed download.
                resp.setCode(1).setNote("download success");
            }
            if (doLogin && resp.getCode() < 0 && checkSessionByValidateInError) {
                if (!validate(server)) {
                    login(server);
                    return handleDownload(data, dest, server, false);
                }
                return resp;
            }
            if (doLogin && resp.getCode() == -10002) {
                login(server);
                return handleDownload(data, dest, server, false);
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
     * With urlencode on, the JSON text is URL-encoded as UTF-8 and sent as plain text; for example
     * {"a":1} becomes %7B%22a%22%3A1%7D. With it off, the JSON is sent raw with the JSON media
     * type.
     */
    private void buildRequest(final okhttp3.Request.Builder builder, Request request) throws GatewayException {
        JsonObject reqData = protocolV4toV2(request);
        if (urlencode) {
            try {
                builder.post(RequestBody.create(MediaType.parse(MEDIA_TYPE_PLAIN),
                        URLEncoder.encode(reqData.toString(), "UTF-8")));
            } catch (UnsupportedEncodingException e) {
                throw new GatewayException(e.getMessage(), e);
            }
        } else {
            builder.post(RequestBody.create(MediaType.parse(MEDIA_TYPE_JSON), reqData.toString()));
        }
    }

    /**
     * Returns a fresh builder with no URL or body; callers must set both. Copies the server's
     * session id into data only when one exists, so a request before any login keeps data's own
     * sessionId.
     */
    private okhttp3.Request.Builder build(Request data, Server server) {
        final okhttp3.Request.Builder builder = new okhttp3.Request.Builder();
        if (server.getSessionId() != null) {
            data.sessionId = server.getSessionId();
        }
        // The protocol version is overwritten on every call, so the caller's version value on data
        // is never sent.
        data.version = GatewayClient.ProtocolVersion.LiveGateway.value();

        return builder;
    }

    /**
     * The credentials go in the data member of the Request's JSON form, posted as raw JSON
     * whatever the urlencode setting is; login reads the reply.
     */
    @Override
    protected okhttp3.Response loginInner(Server server) throws IOException, GatewayException {
        final okhttp3.Request.Builder builder = new okhttp3.Request.Builder();
        builder.url(server.getServer() + contextPath + PATH_LOGIN);

        Request req = new Request();
        req.put("loginId", user);
        req.put("loginPwd", password);
        // Only the KEY_DATA part of the JSON is sent, not the whole wrapper object.
        builder.post(RequestBody.create(MediaType.parse(MEDIA_TYPE_JSON), req.toJSON().get(KEY_DATA).toString()));

        final okhttp3.Request request = builder.build();
        return server.getClient().newCall(request).execute();
    }

    /**
     * Returns true when the gateway answers with a non-negative code for the server's current
     * session id. Non-200 replies throw instead of returning false, so callers' retry logic is
     * skipped in that case.
     */
    @Override
    protected boolean validate(Server server) throws GatewayException {
        try {
            okhttp3.Response response = validateInner(server);
            if (response.code() != 200) {
                if (response.code() >= 501 && response.code() <= 510) {
                    server.markFail();
                    log.debug("{}标记为不可用", server);
                }
                // The body is closed before throwing because this path never reads it.
                response.close();
                throw new GatewayException("response.error[" + response.code() + "]");
            }
            if (response.body() == null) {
                throw new GatewayException("响应报文为空");
            }
            Response resp = new Response(read(response, urlencode));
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

    /**
     * Posts only the session id, as raw JSON. The extra header is added when urlencode is off so
     * the reply comes back undecoded, matching how validate reads it.
     */
    @Override
    protected okhttp3.Response validateInner(Server server) throws IOException, GatewayException {
        final okhttp3.Request.Builder builder = new okhttp3.Request.Builder();

        if (!urlencode){
            builder.addHeader(NOURLENCODER,NOURLENCODER);
        }
        builder.url(server.getServer() + contextPath + PATH_VALIDATE);
        Request req = new Request();
        req.put(KEY_SESSION_ID, server.getSessionId());

        builder.post(RequestBody.create(MediaType.parse(MEDIA_TYPE_JSON), req.toJSON().get(KEY_DATA).toString()));

        final okhttp3.Request request = builder.build();
        return server.getClient().newCall(request).execute();
    }

    /**
     * Stores a new session id on the server; every failure path throws a GatewayException instead
     * of returning an error Response.
     */
    @Override
    protected void login(Server server) throws GatewayException {
        try {
            okhttp3.Response response = loginInner(server);
            LoginResponse resp;
            if (response.code() == 200) {
                if (response.body() == null) {
                    throw new GatewayException("响应报文为空");
                }
                // Always read without URL-decoding, whatever the urlencode flag says.
                resp = new LoginResponse(read(response, false));
                // A code of 0 is treated as success and normalised to 1. Together with the throw
                // for negatives, that makes every 200 reply that does not throw reach the session
                // update with a code of at least 1.
                if (resp.getCode() == 0) {
                    resp.setCode(1);
                }
                if (resp.getCode() < 0) {
                    throw new GatewayException("LiveGateway-login异常[code=" + resp.getCode() + ",note=" + resp.getNote() + "]");
                }
            } else {
                if (response.code() >= 501 && response.code() <= 510) {
                    server.markFail();
                    log.debug("{}标记为不可用", server);
                }
                resp = (LoginResponse) new LoginResponse().setCode(-1)
                        .setNote("[code=" + response.code() + "]"
                                + (response.body() == null ? "" : response.body().string()));
                throw new GatewayException("LiveGateway-login异常[code=" + resp.getCode() + ",note=" + resp.getNote() + "]");
            }
            // Given the normalisation above, this holds for every 200 reply that got this far, so
            // the returned session id is always stored.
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

    /**
     * The charset comes from the reply's Content-Type and falls back to UTF8 when it is absent. An
     * unsupported charset is logged and UTF8 is kept. URL decoding then always uses UTF-8 and
     * turns '+' into a space.
     */
    private String read(okhttp3.Response response, boolean isURLEncode) throws IOException, GatewayException {
        if (response.body() == null) {
            throw new GatewayException("no response");
        }
        Charset charset = UTF8;
        MediaType contentType = response.body().contentType();
        if (contentType != null) {
            try {
                charset = contentType.charset(UTF8);
            } catch (UnsupportedCharsetException e) {
                log.error(e.getMessage(), e);
            }
        }
        String responStr = response.body().source().readString(charset);
        if (isURLEncode) {
            // Decoding runs over the whole body, so a literal '%' not followed by two hex digits
            // makes URLDecoder throw IllegalArgumentException.
            return URLDecoder.decode(responStr, "UTF-8");
        }
        return responStr;
    }

    /**
     * Same steps as the two-argument read, with the decode decision taken from the current
     * urlencode value through isURLEncode().
     */
    @Override
    protected String read(okhttp3.Response response) throws IOException, GatewayException {
        if (response.body() == null) {
            throw new GatewayException("no response");
        }
        Charset charset = UTF8;
        MediaType contentType = response.body().contentType();
        if (contentType != null) {
            try {
                charset = contentType.charset(UTF8);
            } catch (UnsupportedCharsetException e) {
                log.error(e.getMessage(), e);
            }
        }
        String responStr = response.body().source().readString(charset);
        if (isURLEncode()) {
            return URLDecoder.decode(responStr, "UTF-8");
        }
        return responStr;
    }

    /**
     * Reports the same flag that setURLEncode changes and that read uses.
     */
    public boolean isURLEncode(){
        return urlencode;
    }
}
