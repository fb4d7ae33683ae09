/*
 * Stand-in for the SSO server that SingleSignOutFilter talks to: a plain sign-in service on the
 * JDK's HTTP server, for trying the filter in Jetty and for the tests. It trusts any user name,
 * keeps its tickets in memory and serves only the endpoints the filter and its pages use, under
 * http://localhost:PORT/sso/ (PORT from the first argument, 8090 by default).
 */
package stub.sso;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zalteren.fw.common.utils.RSAEncryptUtils;
import com.zalteren.sso.utils.URLUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Serves a sign-in service on the JDK HTTP server bound to localhost, started in the constructor
 * and halted by stop; every path under /sso/ goes to handle, which merges query parameters with a
 * POST form body and looks the ticket parameter up in the shared in-memory ticket map. Tickets
 * enter that map through issueTicket, which login calls once a user name is given, and leave it on
 * logout, which reads the SSOTICKET cookie and redirects with a 302 to referrerURL, else
 * appRootDirectory. getLoginStatus answers 1 or -1 and getUserLoginInfo the RSA-encrypted user
 * name or null data for that ticket; login also frames the app's setCookies page with an encrypted
 * cookie list and links back to service with the ticket appended.
 */
public class SSOServer {
    private static final String       TICKET_COOKIE = "SSOTICKET";
    private final Map<String, String> tickets       = new ConcurrentHashMap<String, String>();
    private final HttpServer          server;

    public SSOServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/sso/", exchange -> {
            try {
                handle(exchange, exchange.getRequestURI().getPath().substring("/sso/".length()));
            } finally {
                exchange.close();
            }
        });
        server.start();
    }

    public static void main(String[] args) throws IOException {
        SSOServer sso = new SSOServer(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        System.out.println("SSO server stand-in at " + sso.getRootDirectory());
    }

    /** The ssoRootDirectory of this server, ending in a slash. */
    public String getRootDirectory() {
        return "http://localhost:" + server.getAddress().getPort() + "/sso/";
    }

    /** Issues a live ticket for the user, as a sign-in on the login page does. */
    public String issueTicket(String userName) {
        String ticket = UUID.randomUUID().toString().replace("-", "");
        tickets.put(ticket, userName);
        return ticket;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange, String path) throws IOException {
        Map<String, String> params = params(exchange.getRequestURI().getRawQuery());
        if ("POST".equals(exchange.getRequestMethod())) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = exchange.getRequestBody();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1;) {
                body.write(buffer, 0, n);
            }
            params.putAll(params(body.toString("UTF-8")));
        }
        String user = params.containsKey("ticket") ? tickets.get(params.get("ticket")) : null;
        if ("appsettings".equals(path)) {
            Map<String, String> settings = new HashMap<String, String>();
            settings.put("ssoName", "SSO server stand-in");
            settings.put("ticketCookie", TICKET_COOKIE);
            send(exchange, 200, "application/json", JSONObject.toJSONString(settings));
        } else if ("userLogin/getLoginStatus".equals(path)) {
            send(exchange, 200, "application/json", "{\"data\":" + (user != null ? 1 : -1) + "}");
        } else if ("userLogin/getUserLoginInfo".equals(path)) {
            Object data = user == null ? null
                    : Collections.singletonMap("userName", RSAEncryptUtils.encrypt(user));
            send(exchange, 200, "application/json",
                    JSONObject.toJSONString(Collections.singletonMap("data", data)));
        } else if ("web/userLogin/login".equals(path)) {
            login(exchange, params);
        } else if ("web/userLogin/logout".equals(path)) {
            String cookies = exchange.getRequestHeaders().getFirst("Cookie");
            for (String cookie : StringUtils.split(StringUtils.defaultString(cookies), "; ")) {
                if (cookie.startsWith(TICKET_COOKIE + "=")) {
                    tickets.remove(cookie.substring(TICKET_COOKIE.length() + 1));
                }
            }
            String target = StringUtils.defaultIfBlank(params.get("referrerURL"),
                    params.get("appRootDirectory"));
            exchange.getResponseHeaders().add("Location", target);
            send(exchange, 302, "text/plain", "");
        } else {
            send(exchange, 404, "text/plain", "not found");
        }
    }

    private void login(HttpExchange exchange, Map<String, String> params) throws IOException {
        String userName = params.get("userName");
        String appRoot = StringUtils.defaultString(params.get("appRootDirectory"));
        String service = StringUtils.defaultIfBlank(params.get("service"), appRoot);
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset='UTF-8'>"
                + "<title>SSO</title></head><body>");
        if (StringUtils.isBlank(userName)) {
            html.append("<form method='get'>User name: <input name='userName'>")
                    .append("<input type='hidden' name='appRootDirectory' value='")
                    .append(StringEscapeUtils.escapeHtml4(appRoot)).append("'>")
                    .append("<input type='hidden' name='service' value='")
                    .append(StringEscapeUtils.escapeHtml4(service)).append("'>")
                    .append("<button type='submit'>Sign in</button></form>");
        } else {
            String ticket = issueTicket(userName);
            String expires = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                    .format(new Date(System.currentTimeMillis() + 24 * 60 * 60 * 1000L));
            Map<String, String> cookie = new HashMap<String, String>();
            cookie.put("name", "fwSSO");
            cookie.put("value", "userName=" + userName + "&ticket=" + ticket);
            cookie.put("expires", expires);
            String cookies = RSAEncryptUtils.encrypt(
                    JSONObject.toJSONString(Collections.singletonList(cookie)));
            String frame = appRoot + "fwSSO/fwSSOHandler/setCookies?cookies="
                    + URLUtils.encode(cookies);
            String next = service + (service.contains("?") ? "&" : "?") + "ticket=" + ticket;
            exchange.getResponseHeaders().add("Set-Cookie",
                    TICKET_COOKIE + "=" + ticket + "; Path=/sso/; HttpOnly");
            html.append("<p>Signed in as ").append(StringEscapeUtils.escapeHtml4(userName))
                    .append(".</p><iframe style='display:none' src='")
                    .append(StringEscapeUtils.escapeHtml4(frame)).append("'></iframe>")
                    .append("<p><a href='").append(StringEscapeUtils.escapeHtml4(next))
                    .append("'>Continue</a></p>");
        }
        send(exchange, 200, "text/html;charset=UTF-8", html.append("</body></html>").toString());
    }

    private static Map<String, String> params(String query) throws IOException {
        return StringUtils.isEmpty(query) ? new HashMap<String, String>() : URLUtils.getParams(query);
    }

    private static void send(HttpExchange exchange, int status, String type, String body)
            throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
