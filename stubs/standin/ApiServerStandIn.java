/*
 * Stand-in for the call centre's HTTP API, which cannot be had here: a small working replacement on
 * loopback with the JDK's HTTP server, its data in api-data.json beside this file. GET on the
 * domain URL with accountName gives the domain of a known account (this server's own base URL, so
 * that "<domain>/commonInte" reaches it); POST JSON on /commonInte answers by "flag": "20" login,
 * "1139" a service number's SIP server (the SIP server stand-in's address), "1025" registering an
 * integrated user. It answers from its data and the request; every request is logged.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ApiServerStandIn implements Closeable {
    private final HttpServer server;
    private final JSONObject data;
    private final String sipServer;
    private final List<String> log = new CopyOnWriteArrayList<>();

    /** Starts on a free loopback port; service numbers are served by the SIP server at sipServer. */
    public ApiServerStandIn(String sipServer) throws Exception {
        this.sipServer = sipServer;
        try (InputStream in = ApiServerStandIn.class.getResourceAsStream("api-data.json")) {
            data = new JSONObject(read(in));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/account/get_callcenter_domain", answering(this::domain));
        server.createContext("/commonInte", answering(this::commonInte));
        server.start();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The URL to give ApiConfig.domainUrl. */
    public String getDomainUrl() {
        return getBaseUrl() + "/account/get_callcenter_domain";
    }

    /** One line a request: "domain <account>" or "flag <flag> <body>". */
    public List<String> getLog() {
        return log;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private interface Handler {
        JSONObject answer(HttpExchange exchange) throws Exception;
    }

    /** Sends the handler's JSON answer; a request it cannot read gets 400. */
    private HttpHandler answering(Handler handler) {
        return exchange -> {
            try {
                byte[] body = handler.answer(exchange).toString().getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            } catch (Exception e) {
                log.add("bad request " + e);
                exchange.sendResponseHeaders(400, -1);
                exchange.close();
            }
        };
    }

    private JSONObject domain(HttpExchange exchange) throws Exception {
        String query = exchange.getRequestURI().getQuery() == null ? "" : exchange.getRequestURI().getQuery();
        String account = query.startsWith("accountName=") ? query.substring("accountName=".length()) : "";
        log.add("domain " + account);
        JSONObject answer = new JSONObject();
        if (contains(data.getJSONArray("accounts"), account)) {
            answer.put("errcode", 0).put("result", new JSONObject().put("domain", getBaseUrl()));
        } else {
            answer.put("errcode", 40001).put("errmsg", "账户不存在");
        }
        return answer;
    }

    private JSONObject commonInte(HttpExchange exchange) throws Exception {
        JSONObject request = new JSONObject(read(exchange.getRequestBody()));
        String flag = request.optString("flag").trim();
        log.add("flag " + flag + " " + request);
        JSONObject answer = new JSONObject().put("success", "true");
        if ("20".equals(flag)) {
            JSONObject user = data.getJSONObject("loginUsers").optJSONObject(request.optString("loginName"));
            if (user != null && user.getString("password").equals(request.optString("password"))) {
                JSONObject result = new JSONObject(user.toString());
                result.remove("password");
                answer.put("resultCode", "0000").put("resultMsg", "").put("result", result);
            } else {
                answer.put("resultCode", "1001").put("resultMsg", "用户名或密码错误").put("result", "");
            }
        } else if ("1139".equals(flag) && contains(data.getJSONArray("serviceNumbers"), request.optString("serviceNo"))) {
            answer.put("pbxStandbySipServer", sipServer);
        } else if ("1025".equals(flag) && contains(data.getJSONArray("accounts"), request.optString("account"))) {
            data.getJSONArray("integratedUsers").put(request.optString("integratedid"));
        } else {
            answer.put("success", "false");
        }
        return answer;
    }

    private static boolean contains(JSONArray array, String value) {
        for (int i = 0; i < array.length(); i++) {
            if (array.optString(i).equals(value)) {
                return true;
            }
        }
        return false;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        in.transferTo(buffer);
        return buffer.toString(StandardCharsets.UTF_8);
    }
}
