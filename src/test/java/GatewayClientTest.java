import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gson.JsonObject;
import com.selmelin.client.GatewayClient;
import com.selmelin.client.GatewayClient.ProtocolVersion;
import com.selmelin.client.GatewayClientV1Impl;
import com.selmelin.client.GatewayClientV2Impl;
import com.selmelin.client.GatewayClientV3Impl;
import com.selmelin.client.GatewayClientV4Impl;
import com.selmelin.client.Request;
import com.selmelin.client.Response;
import com.selmelin.client.exception.GatewayException;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Every call of the four protocols against the gateway stand-in (stubs/GatewayStub.java).
 */
public class GatewayClientTest {
    static final String USER = "admin";
    static final String PASSWORD = "secret";

    static GatewayStub stub;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void startStub() throws Exception {
        stub = new GatewayStub(USER, PASSWORD, "").start(0, null, null, null);
    }

    @AfterClass
    public static void stopStub() {
        stub.stop();
    }

    @Before
    public void clearCalls() {
        stub.calls.clear();
    }

    GatewayClient connect(GatewayClient client) throws GatewayException {
        client.setAuth(USER, PASSWORD);
        client.addHTTPServer("localhost", stub.port());
        return client;
    }

    /** service logs in by itself on -10002, then a file goes up and comes back down */
    void serviceUploadDownload(GatewayClient client, String servicePath) throws Exception {
        try {
            connect(client);
            Response response = client.service(new Request().setService("demo:echo@ping").put("word", "你好 a+b%"));
            assertEquals(Arrays.asList(servicePath, "/login", servicePath), stub.calls);
            assertEquals(1, response.getCode());
            assertEquals("demo:echo@ping", response.get("serviceId", String.class));
            assertEquals("你好 a+b%", response.get("data", JsonObject.class).get("word").getAsString());

            byte[] bytes = new byte[256];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = (byte) i;
            }
            File source = folder.newFile("report.bin");
            Files.write(source.toPath(), bytes);
            response = client.upload(new Request().setService("demo:file@upload"), source);
            assertEquals(1, response.getCode());
            assertEquals("report.bin", response.get("name", String.class));
            assertEquals(256, response.get("size", Integer.class).intValue());

            File saved = new File(folder.getRoot(), "down/saved.bin");
            response = client.download(new Request().setService("demo:file@download").put("name", "report.bin"), saved);
            assertEquals(1, response.getCode());
            assertArrayEquals(bytes, Files.readAllBytes(saved.toPath()));
        } finally {
            client.destory();
        }
    }

    @Test
    public void v1EsbCalls() throws Exception {
        serviceUploadDownload(GatewayClient.Instance.singleton(ProtocolVersion.ESB), "/service");
    }

    @Test
    public void v1EsbCallsWithoutURLEncode() throws Exception {
        GatewayClientV1Impl client = new GatewayClientV1Impl();
        client.setURLEncode(false);
        serviceUploadDownload(client, "/service");
    }

    @Test
    public void v2LiveGatewayCalls() throws Exception {
        serviceUploadDownload(GatewayClient.Instance.singleton(ProtocolVersion.LiveGateway), "/service");
    }

    @Test
    public void v2LiveGatewayCallsWithoutURLEncode() throws Exception {
        GatewayClientV2Impl client = new GatewayClientV2Impl();
        client.setURLEncode(false);
        serviceUploadDownload(client, "/service");
    }

    @Test
    public void v3ApiGatewayCalls() throws Exception {
        serviceUploadDownload(GatewayClient.Instance.singleton(ProtocolVersion.ApiGateway), "/service");
    }

    @Test
    public void v4LiveGatewayFutureCalls() throws Exception {
        serviceUploadDownload(GatewayClient.Instance.singleton(ProtocolVersion.LiveGatewayFuture),
                "/service/echo/ping");
    }

    @Test
    public void checkSessionByValidateInErrorAsksValidateBeforeLogin() throws Exception {
        GatewayClient client = connect(new GatewayClientV2Impl());
        client.checkSessionByValidateInError();
        try {
            Response response = client.service(new Request().setService("demo:echo@ping"));
            assertEquals(Arrays.asList("/service", "/validate", "/login", "/service"), stub.calls);
            assertEquals(1, response.getCode());

            // 会话有效时，负数应答原样返回，不再登录
            stub.calls.clear();
            File saved = new File(folder.getRoot(), "missing.bin");
            response = client.download(new Request().setService("demo:file@download").put("name", "missing"), saved);
            assertEquals(Arrays.asList("/download", "/validate"), stub.calls);
            assertEquals(-2, response.getCode());
        } finally {
            client.destory();
        }
    }

    @Test
    public void wrongPasswordEndsInGatewayException() throws Exception {
        GatewayClient client = connect(new GatewayClientV4Impl());
        client.setAuth(USER, "wrong");
        try {
            client.service(new Request().setService("demo:echo@ping"));
            fail("login with a wrong password must fail");
        } catch (GatewayException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("code=-10001"));
        } finally {
            client.destory();
        }
    }

    @Test
    public void downloadOfUnknownNameReturnsItsCodeAndWritesNoFile() throws Exception {
        GatewayClient client = connect(new GatewayClientV1Impl());
        try {
            File saved = new File(folder.getRoot(), "missing.bin");
            Response response = client.download(new Request().setService("demo:file@download").put("name", "missing"),
                    saved);
            assertEquals(-2, response.getCode());
            assertEquals("no such file: missing", response.getNote());
            assertFalse(saved.exists());
        } finally {
            client.destory();
        }
    }

    @Test
    public void contextPathReachesStubUnderIt() throws Exception {
        GatewayStub gw = new GatewayStub(USER, PASSWORD, "/gw").start(0, null, null, null);
        GatewayClient client = new GatewayClientV3Impl();
        GatewayClient outside = new GatewayClientV3Impl();
        try {
            client.setContextPath("gw/");
            client.setAuth(USER, PASSWORD);
            client.addHTTPServer("localhost", gw.port());
            assertEquals(1, client.service(new Request().setService("demo:echo@ping")).getCode());
            assertEquals(Arrays.asList("/service", "/login", "/service"), gw.calls);

            outside.addHTTPServer("localhost", gw.port());
            Response response = outside.service(new Request().setService("demo:echo@ping"));
            assertEquals(-1, response.getCode());
            assertTrue(response.getNote(), response.getNote().startsWith("[code=404]"));
        } finally {
            client.destory();
            outside.destory();
            gw.stop();
        }
    }

    @Test
    public void setServiceFormsAsTheGatewayReceivesThem() throws Exception {
        GatewayClient v4 = connect(new GatewayClientV4Impl());
        GatewayClient v2 = connect(new GatewayClientV2Impl());
        try {
            assertEquals("demo:echo@ping", serviceId(v4, new Request().setService("demo:echo@ping")));
            assertEquals("/service/echo/ping", stub.calls.get(stub.calls.size() - 1));
            assertEquals("echo@ping", serviceId(v4, new Request().setService("echo@ping")));
            assertEquals("demo:echo@ping", serviceId(v4, new Request().setService("demo", "echo", "ping")));
            assertEquals("echo", serviceId(v2, new Request().setService("echo")));
            assertEquals("echo", serviceId(v2, new Request().setService(null, "echo", "")));
        } finally {
            v4.destory();
            v2.destory();
        }
    }

    private static String serviceId(GatewayClient client, Request request) throws GatewayException {
        return client.service(request).get("serviceId", String.class);
    }
}
