import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selmelin.client.GatewayClient;
import com.selmelin.client.GatewayClientV4Impl;
import com.selmelin.client.Request;
import com.selmelin.client.exception.GatewayException;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * HTTPS to the gateway stand-in: checked certificate and hostname, ignoreCertVerify, client certificate.
 */
public class HttpsTest {
    static final File SERVER_P12 = new File("stubs/server.p12");
    static final File CLIENT_P12 = new File("stubs/client.p12");
    static final File CA_P12 = new File("stubs/ca.p12");
    static final File CLIENT_CHAIN_P12 = new File("stubs/client-chain.p12");
    static final File OTHER_HOST_P12 = new File("stubs/other-host.p12");
    static final String P12_PASSWORD = "changeit";

    static GatewayStub https;
    static GatewayStub clientAuth;
    static GatewayStub chainAuth;
    static GatewayStub otherHost;

    @BeforeClass
    public static void startStubs() throws Exception {
        System.setProperty("javax.net.ssl.trustStore", SERVER_P12.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", P12_PASSWORD);
        https = new GatewayStub(GatewayClientTest.USER, GatewayClientTest.PASSWORD, "")
                .start(0, SERVER_P12, P12_PASSWORD, null);
        clientAuth = new GatewayStub(GatewayClientTest.USER, GatewayClientTest.PASSWORD, "")
                .start(0, SERVER_P12, P12_PASSWORD, CLIENT_P12);
        chainAuth = new GatewayStub(GatewayClientTest.USER, GatewayClientTest.PASSWORD, "")
                .start(0, SERVER_P12, P12_PASSWORD, CA_P12);
        otherHost = new GatewayStub(GatewayClientTest.USER, GatewayClientTest.PASSWORD, "")
                .start(0, OTHER_HOST_P12, P12_PASSWORD, null);
    }

    @AfterClass
    public static void stopStubs() {
        https.stop();
        clientAuth.stop();
        chainAuth.stop();
        otherHost.stop();
    }

    private static int call(GatewayClient client, String host, int port, File clientKey) throws GatewayException {
        try {
            client.setAuth(GatewayClientTest.USER, GatewayClientTest.PASSWORD);
            client.addHTTPSServer(host, port, clientKey, clientKey == null ? null : P12_PASSWORD);
            return client.service(new Request().setService("demo:echo@ping")).getCode();
        } finally {
            client.destory();
        }
    }

    private static GatewayException refused(GatewayClient client, String host, int port) {
        try {
            call(client, host, port, null);
        } catch (GatewayException expected) {
            return expected;
        }
        throw new AssertionError("the HTTPS call to " + host + " must be refused");
    }

    @Test
    public void checkedCertificateToLocalhostSucceeds() throws Exception {
        assertEquals(1, call(new GatewayClientV4Impl(), "localhost", https.port(), null));
    }

    @Test
    public void hostnameNotInCertificateIsRefused() {
        GatewayException e = refused(new GatewayClientV4Impl(), "127.0.0.1", https.port());
        assertTrue(e.getMessage(), e.getMessage().startsWith("Hostname 127.0.0.1 not verified"));
    }

    @Test
    public void certificateOfAnotherHostIsRefused() {
        System.setProperty("javax.net.ssl.trustStore", OTHER_HOST_P12.getPath());
        try {
            GatewayException e = refused(new GatewayClientV4Impl(), "localhost", otherHost.port());
            assertTrue(e.getMessage(), e.getMessage().startsWith("Hostname localhost not verified"));
        } finally {
            System.setProperty("javax.net.ssl.trustStore", SERVER_P12.getPath());
        }
    }

    @Test
    public void ignoreCertVerifyAcceptsAnyHostname() throws Exception {
        GatewayClient client = new GatewayClientV4Impl();
        client.ignoreCertVerify();
        assertEquals(1, call(client, "127.0.0.1", https.port(), null));
    }

    @Test
    public void clientCertificateIsPresentedWhenRequired() throws Exception {
        assertEquals(1, call(new GatewayClientV4Impl(), "localhost", clientAuth.port(), CLIENT_P12));
        refused(new GatewayClientV4Impl(), "localhost", clientAuth.port());
    }

    @Test
    public void clientCertificateChainIsPresentedFromKeystoreOfSeveralEntries() throws Exception {
        assertEquals(1, call(new GatewayClientV4Impl(), "localhost", chainAuth.port(), CLIENT_CHAIN_P12));
    }

    @Test(expected = RuntimeException.class)
    public void ignoreCertVerifyAfterAddingServerThrows() throws Exception {
        GatewayClient client = new GatewayClientV4Impl();
        client.addHTTPSServer("localhost", https.port(), null, null);
        client.ignoreCertVerify();
    }
}
