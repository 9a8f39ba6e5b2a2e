/*
 * Stand-in for the game's pay server, which game.prop's passporturl names (a game server that this project
 * can't have). It listens on 127.0.0.1 at the port it is given (0: any free one). POST /paycenter/google/notify
 * with the form fields data, signature, mac and CodeVersion answers 200 with the developerPayload (the order id)
 * of the purchase JSON in data, which the app then deletes from its store, and 400 when data holds no purchase.
 */
package paycenter;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PayServer {

    public final List<Map<String, String>> notifications = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    private final HttpServer server;

    public PayServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/paycenter/google/notify", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                int status = 405;
                String answer = "POST only";
                if ("POST".equals(exchange.getRequestMethod())) {
                    Map<String, String> form = parseForm(exchange.getRequestBody());
                    notifications.add(form);
                    try {
                        answer = new JSONObject(form.get("data")).getString("developerPayload");
                        status = 200;
                    } catch (Exception e) {
                        status = 400;
                        answer = "no purchase in data";
                    }
                }
                System.out.println("Pay server: " + status + " " + answer);
                byte[] body = answer.getBytes("UTF-8");
                exchange.sendResponseHeaders(status, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
    }

    static Map<String, String> parseForm(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            bytes.write(buf, 0, n);
        }
        Map<String, String> form = new HashMap<String, String>();
        for (String field : bytes.toString("UTF-8").split("&")) {
            int eq = field.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(field.substring(0, eq), "UTF-8"), URLDecoder.decode(field.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    public String address() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }
}
