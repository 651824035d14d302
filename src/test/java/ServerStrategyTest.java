import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selmelin.client.GatewayClient;
import com.selmelin.client.GatewayClientV2Impl;
import com.selmelin.client.Request;
import com.selmelin.client.Server;
import com.selmelin.client.ServerStrategy;
import com.selmelin.client.exception.GatewayException;
import com.selmelin.client.strategy.AvailableStrategy;
import com.selmelin.client.strategy.ComplexStrategy;
import com.selmelin.client.strategy.MasterBackupStrategy;
import com.selmelin.client.strategy.StrictAvailableStrategy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * Server marks and the strategies' rules, then failover between two gateway stand-ins.
 */
public class ServerStrategyTest {

    private static Server disabled(Server server) {
        return server.markFail().markFail().markFail();
    }

    private static void assertFails(ServerStrategy strategy, List<Server> servers, String message) {
        try {
            strategy.get(servers);
            fail(strategy.getClass().getSimpleName() + " must throw");
        } catch (GatewayException e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void markFailDisablesAfterThreeMarks() {
        Server server = new Server(null, "http://a").markFail().markFail();
        assertTrue(server.isEnabled());
        assertFalse(server.markFail().isEnabled());
        assertFalse(server.needCheck());
    }

    @Test
    public void availableStrategiesSkipDisabledServers() throws Exception {
        Server a = disabled(new Server(null, "http://a"));
        Server b = new Server(null, "http://b");
        assertEquals(Arrays.asList(b), new AvailableStrategy().get(Arrays.asList(a, b)));
        assertEquals(Arrays.asList(b), new StrictAvailableStrategy().get(Arrays.asList(a, b)));

        disabled(b);
        assertEquals(Arrays.asList(a, b), new AvailableStrategy().get(Arrays.asList(a, b)));
        assertFails(new StrictAvailableStrategy(), Arrays.asList(a, b), "经策略器过滤,无可用的服务");
        assertFails(new AvailableStrategy(), Collections.<Server>emptyList(), "请使用addHTTPServer,addHTTPSServer添加服务器");
    }

    @Test
    public void masterBackupStrategyPrefersMastersThenBackups() throws Exception {
        Server master = new Server(null, "http://master");
        Server backup = new Server(null, "http://backup").setMaster(false);
        List<Server> servers = Arrays.asList(backup, master);
        assertEquals(Arrays.asList(master), new MasterBackupStrategy().get(servers));
        disabled(master);
        assertEquals(Arrays.asList(backup), new MasterBackupStrategy().get(servers));
    }

    @Test
    public void complexStrategyChainsAndThrowsOnEmptyResult() throws Exception {
        Server master = disabled(new Server(null, "http://master"));
        Server backup1 = new Server(null, "http://backup1").setMaster(false);
        Server backup2 = disabled(new Server(null, "http://backup2").setMaster(false));
        List<Server> servers = Arrays.asList(master, backup1, backup2);
        ServerStrategy chain = new ComplexStrategy(
                new ServerStrategy[] { new StrictAvailableStrategy(), new MasterBackupStrategy() });
        assertEquals(Arrays.asList(backup1), chain.get(servers));

        ServerStrategy none = new ServerStrategy() {
            @Override
            public List<Server> get(List<Server> clients) {
                return new ArrayList<Server>();
            }
        };
        assertFails(new ComplexStrategy(new ServerStrategy[] { new AvailableStrategy(), none }), servers,
                "经策略器过滤,无可用的服务");
    }

    @Test(timeout = 120000)
    public void failoverToBackupAndGuardThreadEnablesMasterAgain() throws Exception {
        GatewayStub master = new GatewayStub(GatewayClientTest.USER, GatewayClientTest.PASSWORD, "")
                .start(0, null, null, null);
        GatewayStub backup = new GatewayStub(GatewayClientTest.USER, GatewayClientTest.PASSWORD, "")
                .start(0, null, null, null);
        int masterPort = master.port();
        GatewayClient client = new GatewayClientV2Impl();
        try {
            client.setAuth(GatewayClientTest.USER, GatewayClientTest.PASSWORD);
            Server masterServer = client.addHTTPServer("localhost", masterPort);
            client.addHTTPServer("localhost", backup.port()).setMaster(false);
            client.setStrategy(new AvailableStrategy(), new MasterBackupStrategy());

            master.stop();
            for (int i = 0; i < 3; i++) {
                try {
                    client.service(new Request().setService("demo:echo@ping"));
                    fail("a stopped master must fail");
                } catch (GatewayException expected) {
                }
            }
            assertFalse(masterServer.isEnabled());
            assertEquals(1, client.service(new Request().setService("demo:echo@ping")).getCode());
            assertEquals(Arrays.asList("/service", "/login", "/service"), backup.calls);

            master = new GatewayStub(GatewayClientTest.USER, GatewayClientTest.PASSWORD, "")
                    .start(masterPort, null, null, null);
            while (!masterServer.isEnabled()) {
                Thread.sleep(500);
            }
            assertEquals(1, client.service(new Request().setService("demo:echo@ping")).getCode());
            assertEquals(Arrays.asList("/validate", "/service", "/login", "/service"), master.calls);
        } finally {
            client.destory();
            master.stop();
            backup.stop();
        }
    }
}
