/*
 * Logs each OkHttp request and response at debug level and passes the call through unchanged. A
 * shared counter numbers each request so its request and response lines can be matched. Multipart
 * bodies are logged only for their parts that have no content type. Responses that carry
 * Content-Disposition only have their size logged, and other responses log a peeked copy of at
 * most 128 KB so the caller can still read the body. When the client is a GatewayClientV1Impl with
 * URL encoding on, logged text is URL-decoded first.
 */
package com.selmelin.client;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import okio.Buffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogInterceptor implements Interceptor {
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * Static, so ids rise across every interceptor and client in the process.
     */
    private static final AtomicInteger ID_GENERATOR=new AtomicInteger(0);

    private static final Logger logger = LoggerFactory.getLogger(LogInterceptor.class);

    private GatewayClient client;

    public LogInterceptor(GatewayClient client){
        this.client=client;
    }

    @Override
    public okhttp3.Response intercept(Interceptor.Chain chain) throws IOException {
        okhttp3.Request request = chain.request();
        // Stays -1 when debug is off, since the id is only drawn inside the debug branch.
        int id=-1;
        // 请求日志
        if (logger.isDebugEnabled()) {
            id=ID_GENERATOR.incrementAndGet();
            String LOG_PREFIX="["+id+" request]";
            final RequestBody requestBody = request.body();
            logger.debug("{}-->{}", LOG_PREFIX, request.toString());

            Headers headers = request.headers();
            int count = headers.size();
            for (int i = 0; i < count; i++) {
                String name = headers.name(i);
                logger.debug("{}[HEAD]{}: {}",LOG_PREFIX, name, headers.value(i));
            }



            MediaType contentType = requestBody.contentType();
            if ("multipart".equals(contentType.type())) {

                logger.debug("{}[BODY]{}-byte body omitted", LOG_PREFIX,requestBody.contentLength());

                MultipartBody multipartBody = (MultipartBody) requestBody;
                List<MultipartBody.Part> parts = multipartBody.parts();
                for (MultipartBody.Part part : parts) {
                    // Parts with no content type are the plain text fields, such as the JSON body
                    // part added by addFormDataPart(name, value); file parts are skipped.
                    if (part.body().contentType() == null) {
                        Buffer buffer = new Buffer();
                        part.body().writeTo(buffer);
                        Charset charset = UTF8;
                        // The charset comes from the multipart body's own content type, not the
                        // part's, and falls back to UTF8.
                        if (contentType != null) {
                            charset = contentType.charset(UTF8);
                        }
                        String bufferString = buffer.readString(charset);

                        // With URL encoding on, the text is decoded before logging and tagged
                        // "[URLEncode]".
                        if (client instanceof GatewayClientV1Impl && ((GatewayClientV1Impl) client).isURLEncode()) {

                            bufferString = "[URLEncode]" + URLDecoder.decode(bufferString, "UTF-8");


                        }

                        logger.debug("{}[BODY]{}",LOG_PREFIX,bufferString);
                    }
                }


            } else {
                Buffer buffer = new Buffer();
                requestBody.writeTo(buffer);
                Charset charset = UTF8;
                if (contentType != null) {
                    charset = contentType.charset(UTF8);
                }
                String bufferString = buffer.readString(charset);

                if (client instanceof GatewayClientV1Impl && ((GatewayClientV1Impl) client).isURLEncode()) {

                    bufferString = "[URLEncode]" + URLDecoder.decode(bufferString, "UTF-8");


                }

                logger.debug("{}[BODY]{}",LOG_PREFIX,bufferString);

            }

        }


        // Timing covers only chain.proceed, so time spent logging the request is left out.
        final long startNs = System.nanoTime();
        okhttp3.Response response = chain.proceed(request);

        // 响应日志
        if (logger.isDebugEnabled()) {
            String LOG_PREFIX="["+id+" response]";

            final long tookMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNs);

            ResponseBody responseBody = response.body();
            long contentLength = responseBody.contentLength();
            if (contentLength == -1) {
                // When the length is unknown (-1), the logged size is the count of bytes available
                // without blocking.
                contentLength = responseBody.byteStream().available();
            }

            logger.debug(LOG_PREFIX + "<-- " + response.code() + ' ' + response.message() + " (" + tookMs + "ms" + ')');

            Headers headers = response.headers();
            int count = headers.size();
            for (int i = 0; i < count; i++) {
                logger.debug("{}[HEAD]{}:{}", LOG_PREFIX, headers.name(i), headers.value(i));
            }

            //下载文件，避免文件大，占用太多内存，这里就不打印body内容了
            MediaType contentType = response.body().contentType();
            // When the content type is missing, charset stays UTF8 and the body is peeked whether
            // or not Content-Disposition is set.
            Charset charset = UTF8;
            if (contentType != null) {
                try {
                    charset = contentType.charset(UTF8);
                } catch (UnsupportedCharsetException e) {
                    logger.error(e.getMessage(), e);
                }
                if (response.header("Content-Disposition") != null) {
                    logger.debug("{}[BODY]{}-byte body omitted", LOG_PREFIX, contentLength);
                }else{
                    // peekBody copies up to 131072 bytes (128 KB) without using up the real body,
                    // which the gateway client reads later.
                    responseBody = response.peekBody(131072L);
                    String bufferString = responseBody.source().readString(charset);

                    if (client instanceof GatewayClientV1Impl && ((GatewayClientV1Impl) client).isURLEncode()) {

                        bufferString = "[URLEncode]" + URLDecoder.decode(bufferString, "UTF-8");


                    }

                    logger.debug("{}[BODY][SECTION-128KB]{}", LOG_PREFIX, bufferString);
                }
            }else{
                //获取body的前 128kb来打印日志
                responseBody = response.peekBody(131072L);
                String bufferString = responseBody.source().readString(charset);

                if (client instanceof GatewayClientV1Impl && ((GatewayClientV1Impl) client).isURLEncode()) {

                    bufferString = "[URLEncode]" + URLDecoder.decode(bufferString, "UTF-8");


                }

                logger.debug("{}[BODY][SECTION-128KB]{}", LOG_PREFIX, bufferString);

            }







        }

        // The response is returned as received, so logging does not change what the caller reads.
        return response;
    }
}
