// Stand-in for the school's webhook server, which can't be had here.
// java stubs/WebhookStub.java <port> <secret>: on 127.0.0.1, prints each POSTed mutation and answers
// 200 when its X-Secret-Token header is the secret, else 401.
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;

public class WebhookStub {
    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            boolean ok = args[1].equals(exchange.getRequestHeaders().getFirst("X-Secret-Token"));
            System.out.println((ok ? "200 " : "401 wrong secret ") + new String(exchange.getRequestBody().readAllBytes()));
            exchange.sendResponseHeaders(ok ? 200 : 401, -1);
            exchange.close();
        });
        server.start();
    }
}
