/*
 * The library as a caller uses it, against the gateway stand-in in stubs/ (see README.md):
 * java -cp "target/classes:$(cat target/classpath.txt)" example/Example.java PORT USER PASSWORD
 */

import com.selmelin.client.GatewayClient;
import com.selmelin.client.Request;
import com.selmelin.client.Response;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class Example {

    public static void main(String[] args) throws Exception {
        GatewayClient client = GatewayClient.Instance.singleton(GatewayClient.ProtocolVersion.LiveGateway);
        client.setAuth(args[1], args[2]);
        client.addHTTPServer("localhost", Integer.parseInt(args[0]));

        Response response = client.service(new Request().setService("demo:echo@hello").put("name", "selmelin"));
        System.out.println("service  -> " + response.toJSONString());

        File file = File.createTempFile("example-", ".txt");
        Files.write(file.toPath(), "hello gateway".getBytes(StandardCharsets.UTF_8));
        response = client.upload(new Request().setService("demo:file@upload"), file);
        System.out.println("upload   -> " + response.toJSONString());

        File saved = new File(file.getPath() + ".download");
        response = client.download(new Request().setService("demo:file@download").put("name", file.getName()), saved);
        System.out.println("download -> " + response.toJSONString() + ", " + saved + ": "
                + new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));

        client.destory();
    }
}
