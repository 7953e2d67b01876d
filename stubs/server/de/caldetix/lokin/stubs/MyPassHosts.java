package de.caldetix.lokin.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the AppConnect (MyPass), P4S and log server hosts, served by {@link StubServer}: AppConnect
 * ({@value #APPCONNECT_HOST}{@value #APPCONNECT_BASE}) registers devices, signs users in on its own small web pages,
 * answers user info (no purchases), tracking, print subscription codes and offer page; P4S
 * ({@value #P4S_HOST}{@value #P4S_BASE}) keeps the device subscriptions and their link to the MyPass user, and
 * answers every store receipt unpaid. Everything is kept in memory: device ids (remIds), tickets and users are
 * issued here and every later call is checked against them. The users who can sign in are in
 * {@code stubs/data/mypass/users.json} (more can register), the products of the offer page in
 * {@code products.json}. The log server ({@value #LOG_HOST}) takes the log zips of the devices registered here and
 * stores them in the folder of the system property
 * {@value #UPLOADS_PROPERTY} (default {@code <tmp>/lokin-stubs-uploads}). Answers are JSON, as the SDK parses
 * them; errors carry the {@code state} or {@code status}/{@code code} the SDK reads.
 */
final class MyPassHosts {

    static final String APPCONNECT_HOST = "secure.altaro.de";
    static final String APPCONNECT_BASE = "/appconnect-3.0";
    static final String P4S_HOST = "p4s-live.wefind.de";
    static final String P4S_BASE = "/iphone-push/v2";
    static final String LOG_HOST = "192.168.4.228:19191";
    static final String UPLOADS_PROPERTY = "lokin.stubs.uploads";

    private static final String JSON = "application/json;charset=UTF-8";
    private static final String HTML = "text/html;charset=UTF-8";

    /** A registered device (AppConnect remote client). */
    private static final class Client {
        final String serviceId;
        final List<JsonObject> trackedEvents = new ArrayList<>();

        Client(String serviceId) {
            this.serviceId = serviceId;
        }
    }

    /** A MyPass user. */
    private static final class User {
        final String ssoId;
        final String email;
        final String password;
        final JsonObject info = new JsonObject();
        final List<String> printCodes = new ArrayList<>();
        volatile String p4sUserId;

        User(String ssoId, String email, String password, String firstname, String lastname, String sex) {
            this.ssoId = ssoId;
            this.email = email;
            this.password = password;
            info.addProperty("firstname", firstname);
            info.addProperty("lastname", lastname);
            info.addProperty("email", email);
            info.addProperty("sex", sex);
        }
    }

    /** A granting ticket: a user signed in on a device. */
    private static final class Ticket {
        final User user;
        final String remId;

        Ticket(User user, String remId) {
            this.user = user;
            this.remId = remId;
        }
    }

    /** A P4S user: the subscription account of a device, linked to a MyPass user by move to OCB. */
    private static final class P4sUser {
        final String customerId;
        final String udId;
        volatile String ssoId;

        P4sUser(String customerId, String udId) {
            this.customerId = customerId;
            this.udId = udId;
        }
    }

    /** An answer that ends the request: an HTTP status and a JSON body. */
    private static final class Failure extends Exception {
        final int status;
        final JsonObject body = new JsonObject();

        Failure(int status, String key, String value, String code) {
            super(value);
            this.status = status;
            body.addProperty(key, value);
            if (code != null) {
                body.addProperty("code", code);
            }
        }
    }

    private final Map<String, Client> clients = new ConcurrentHashMap<>();
    private final Map<String, User> usersByEmail = new ConcurrentHashMap<>();
    private final Map<String, Ticket> tickets = new ConcurrentHashMap<>();
    private final Map<String, P4sUser> p4sUsers = new ConcurrentHashMap<>();
    private final JsonArray products;
    private final AtomicInteger uploads = new AtomicInteger();

    private MyPassHosts() throws IOException {
        File dir = new File(StubServer.dataDir(), "mypass");
        for (JsonElement element : readJson(new File(dir, "users.json"))) {
            JsonObject user = element.getAsJsonObject();
            addUser(text(user, "email"), text(user, "password"), text(user, "firstname"), text(user, "lastname"),
                    text(user, "sex"));
        }
        products = readJson(new File(dir, "products.json"));
    }

    static void register(StubServer server) throws IOException {
        MyPassHosts hosts = new MyPassHosts();
        server.host(APPCONNECT_HOST, hosts::appConnect);
        server.host(P4S_HOST, hosts::p4s);
        server.host(LOG_HOST, hosts::logs);
    }

    // ---------------------------------------------------------------------------------------------
    // log server

    /** {@code POST /shop/<serviceId>/remClient/<remId>/logsUpload}: the zipped logs of a device AppConnect registered. */
    private void logs(HttpExchange exchange, String target) throws IOException {
        String[] parts = target.split("\\?")[0].substring(1).split("/");
        try {
            if (parts.length != 5 || !parts[0].equals("shop") || !parts[2].equals("remClient")
                    || !parts[4].equals("logsUpload")) {
                throw new Failure(404, "status", "error", "NOT_FOUND");
            }
            Client client = clients.get(parts[3]);
            if (client == null || !client.serviceId.equals(parts[1])) {
                throw new Failure(404, "state", "REM_ID_INVALID", null);
            }
            method(exchange, "POST");
            JsonObject answer = new JsonObject();
            answer.addProperty("file", storeLogs(parts[3], StubServer.body(exchange)));
            answer.addProperty("status", "ok");
            StubServer.send(exchange, 200, JSON, answer.toString());
        } catch (Failure failure) {
            StubServer.send(exchange, failure.status, JSON, failure.body.toString());
        }
    }

    // ---------------------------------------------------------------------------------------------
    // AppConnect

    private void appConnect(HttpExchange exchange, String target) throws IOException {
        int q = target.indexOf('?');
        String path = q < 0 ? target : target.substring(0, q);
        Map<String, String> params = StubServer.params(q < 0 ? null : target.substring(q + 1));
        if (!path.startsWith(APPCONNECT_BASE + "/")) {
            StubServer.send(exchange, 404, "text/plain", "unknown path " + path);
            return;
        }
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/" + APPCONNECT_HOST + APPCONNECT_BASE;
        String[] parts = path.substring(APPCONNECT_BASE.length() + 1).split("/");
        try {
            if (parts[0].equals("html") && parts.length == 2) {
                page(exchange, base, parts[1], params);
            } else if (parts.length >= 3 && parts[0].equals("shop") && parts[2].equals("remClient")) {
                StubServer.send(exchange, 200, JSON, shop(exchange, base, parts, params).toString());
            } else {
                throw new Failure(404, "status", "error", "NOT_FOUND");
            }
        } catch (Failure failure) {
            StubServer.send(exchange, failure.status, JSON, failure.body.toString());
        }
    }

    /** The calls under {@code /shop/<serviceId>/remClient}. */
    private JsonObject shop(HttpExchange exchange, String base, String[] parts, Map<String, String> params)
            throws Failure, IOException {
        String serviceId = parts[1];
        if (parts.length == 3) {
            method(exchange, "POST");
            return registerDevice(serviceId, params);
        }
        String remId = parts[3];
        Client client = clients.get(remId);
        if (client == null || !client.serviceId.equals(serviceId)) {
            throw new Failure(404, "state", "REM_ID_INVALID", null);
        }
        String call = String.join("/", Arrays.copyOfRange(parts, 4, parts.length));
        JsonObject answer = new JsonObject();
        if (call.equals("loginUrl")) {
            method(exchange, "GET");
            answer.addProperty("url", base + "/html/login?remId=" + remId);
        } else if (call.equals("registerUrl")) {
            method(exchange, "GET");
            answer.addProperty("url", base + "/html/register?remId=" + remId);
        } else if (call.equals("query")) {
            method(exchange, "GET");
            Ticket ticket = ticket(remId, params.get("grantingTicketId"));
            if ("true".equals(params.get("userInfo"))) {
                answer.add("userInfo", ticket.user.info);
            }
            if ("true".equals(params.get("acquiredProducts")) || "true".equals(params.get("allAcquiredProducts"))) {
                // this stand-in sells nothing
                answer.add("acquiredProducts", new JsonArray());
            }
        } else if (call.equals("offerPageUrl")) {
            method(exchange, "GET");
            String url = base + "/html/offerpage?remId=" + remId;
            String tgt = params.get("grantingTicketId");
            if (tgt != null) {
                ticket(remId, tgt);
                url += "&grantingTicketId=" + tgt;
            }
            if ("true".equals(params.get("disableNativeShop"))) {
                url += "&disableNativeShop=true";
            }
            answer.addProperty("url", url);
        } else if (call.equals("trackEvents")) {
            method(exchange, "POST");
            JsonElement body = body(exchange);
            if (!body.isJsonArray()) {
                throw new Failure(400, "state", "BAD_REQUEST", "BODY_INVALID");
            }
            JsonArray events = body.getAsJsonArray();
            for (JsonElement event : events) {
                if (!event.isJsonObject() || !event.getAsJsonObject().has("client_timestamp")) {
                    throw new Failure(400, "state", "BAD_REQUEST", "EVENT_WITHOUT_TIMESTAMP");
                }
            }
            synchronized (client.trackedEvents) {
                for (JsonElement event : events) {
                    client.trackedEvents.add(event.getAsJsonObject());
                }
            }
            answer.addProperty("status", "ok");
            answer.addProperty("count", events.size());
        } else if (parts.length >= 6 && parts[4].equals("grantingTicketId")) {
            Ticket ticket = ticket(remId, parts[5]);
            String ticketCall = String.join("/", Arrays.copyOfRange(parts, 6, parts.length));
            if (ticketCall.isEmpty()) {
                method(exchange, "DELETE");
                tickets.remove(parts[5]);
                answer.addProperty("status", "ok");
            } else if (ticketCall.equals("code")) {
                method(exchange, "POST");
                String code = params.get("code");
                if (!"print".equals(params.get("type")) || code == null || !code.matches("[^,]+,\\d{5}")) {
                    throw new Failure(400, "state", "BAD_REQUEST", "CODE_INVALID");
                }
                synchronized (ticket.user.printCodes) {
                    ticket.user.printCodes.add(code);
                }
                answer.addProperty("status", "ok");
            } else if (ticketCall.equals("checkoutUrl")) {
                method(exchange, "GET");
                String productId = params.get("productId");
                if (product(productId) == null) {
                    throw new Failure(400, "state", "BAD_REQUEST", "PRODUCT_UNKNOWN");
                }
                answer.addProperty("url", base + "/html/payment-summary?remId=" + remId + "&productId=" + productId);
            } else if (parts.length == 10 && parts[6].equals("P4Scustomer") && parts[8].equals("P4Suser")) {
                method(exchange, "PUT");
                JsonElement device = body(exchange);
                if (!device.isJsonObject()) {
                    throw new Failure(400, "state", "BAD_REQUEST", "BODY_INVALID");
                }
                answer.addProperty("userId", moveToOcb(ticket.user, parts[7], parts[9], device.getAsJsonObject()));
            } else {
                throw new Failure(404, "status", "error", "NOT_FOUND");
            }
        } else {
            throw new Failure(404, "status", "error", "NOT_FOUND");
        }
        return answer;
    }

    private JsonObject registerDevice(String serviceId, Map<String, String> params) throws Failure {
        for (String required : new String[]{"deviceId", "osType", "deviceClass", "appId"}) {
            if (params.get(required) == null || params.get(required).trim().isEmpty()) {
                throw new Failure(400, "state", "BAD_REQUEST", "MISSING_" + required);
            }
        }
        if (!params.get("deviceClass").matches("SMARTPHONE|TABLET")) {
            throw new Failure(400, "state", "BAD_REQUEST", "DEVICE_CLASS_INVALID");
        }
        String remId = "rem-" + UUID.randomUUID().toString().replace("-", "");
        String ssoId = params.get("ssoId");
        String tgt = params.get("tgt");
        if (ssoId != null && tgt != null) {
            // the older single sign-on: the ticket of a known user is taken over for this device
            User user = userBySsoId(ssoId);
            if (user == null) {
                throw new Failure(400, "status", "error", "SSO_USER_UNKNOWN");
            }
            tickets.put(tgt, new Ticket(user, remId));
        }
        clients.put(remId, new Client(serviceId));
        JsonObject answer = new JsonObject();
        answer.addProperty("remId", remId);
        return answer;
    }

    /** Links the device's P4S user to the MyPass user, who keeps the first P4S user linked to him. */
    private String moveToOcb(User user, String customerId, String p4sUserId, JsonObject device) throws Failure {
        P4sUser p4sUser = p4sUsers.get(p4sUserId);
        if (p4sUser == null || !p4sUser.customerId.equals(customerId)) {
            throw new Failure(404, "state", "REFERENCE_INVALID", "P4S_USER_UNKNOWN");
        }
        if (!device.has("udId") || !device.get("udId").getAsString().equals(p4sUser.udId) || !device.has("deviceId")) {
            throw new Failure(400, "state", "BAD_REQUEST", "DEVICE_INVALID");
        }
        synchronized (user) {
            if (user.p4sUserId == null) {
                user.p4sUserId = p4sUserId;
            }
            p4sUsers.get(user.p4sUserId).ssoId = user.ssoId;
            return user.p4sUserId;
        }
    }

    private String storeLogs(String remId, byte[] zip) throws Failure, IOException {
        if (zip.length < 4 || zip[0] != 'P' || zip[1] != 'K' || zip[2] != 3 || zip[3] != 4) {
            throw new Failure(400, "state", "BAD_REQUEST", "NOT_A_ZIP");
        }
        File dir = new File(System.getProperty(UPLOADS_PROPERTY,
                new File(System.getProperty("java.io.tmpdir"), "lokin-stubs-uploads").getPath()));
        dir.mkdirs();
        File file = new File(dir, remId + "-" + uploads.incrementAndGet() + ".zip");
        Files.write(file.toPath(), zip);
        return file.getName();
    }

    /** The sign-in, register, offer and payment pages the SDK shows in its web view. */
    private void page(HttpExchange exchange, String base, String page, Map<String, String> params) throws IOException {
        String remId = params.get("remId");
        if (page.equals("success")) {
            html(exchange, "Done", "<p>Signed in.</p>");
            return;
        }
        if (remId == null || !clients.containsKey(remId)) {
            StubServer.send(exchange, 404, HTML, "<html><body><p>Unknown device.</p></body></html>");
            return;
        }
        String cancel = "<p><a href=\"#cancel\">Cancel</a> <a href=\"close://\">Close</a></p>";
        String email = params.get("email");
        if (page.equals("login")) {
            User user = email == null ? null : usersByEmail.get(email.toLowerCase(Locale.ROOT));
            if (user != null && user.password.equals(params.get("password"))) {
                signedIn(exchange, base, user, remId);
                return;
            }
            html(exchange, "Login", (email == null ? "" : "<p>Wrong e-mail or password.</p>")
                    + "<form action=\"login\" method=\"get\"><input type=\"hidden\" name=\"remId\" value=\"" + esc(remId) + "\">"
                    + "<input name=\"email\" type=\"email\"><input name=\"password\" type=\"password\">"
                    + "<button type=\"submit\">Login</button></form>"
                    + "<p><a href=\"register?remId=" + esc(remId) + "\">Register</a></p>" + cancel);
        } else if (page.equals("register")) {
            String firstname = params.get("firstname");
            String lastname = params.get("lastname");
            String password = params.get("password");
            String problem = "";
            if (email != null) {
                if (usersByEmail.containsKey(email.toLowerCase(Locale.ROOT))) {
                    problem = "<p>This e-mail is registered already.</p>";
                } else if (!email.contains("@") || isBlank(firstname) || isBlank(lastname) || isBlank(password)) {
                    problem = "<p>Please fill in every field.</p>";
                } else {
                    signedIn(exchange, base, addUser(email, password, firstname, lastname, params.get("sex")), remId);
                    return;
                }
            }
            html(exchange, "Register", problem
                    + "<form action=\"register\" method=\"get\"><input type=\"hidden\" name=\"remId\" value=\"" + esc(remId) + "\">"
                    + "<input name=\"firstname\"><input name=\"lastname\"><input name=\"email\" type=\"email\">"
                    + "<input name=\"password\" type=\"password\"><button type=\"submit\">Register</button></form>" + cancel);
        } else if (page.equals("offerpage")) {
            boolean nativeShop = !"true".equals(params.get("disableNativeShop"));
            StringBuilder list = new StringBuilder("<ul>");
            for (JsonElement element : products) {
                JsonObject product = element.getAsJsonObject();
                String link = "checkout?productId=" + text(product, "productId")
                        + (nativeShop ? "&externalStoreId=" + text(product, "externalStoreId") + "&externalStoreType=GOOGLE_PLAY" : "");
                list.append("<li><a href=\"").append(esc(link)).append("\">").append(esc(text(product, "name")))
                        .append(", ").append(esc(text(product, "price"))).append("</a></li>");
            }
            html(exchange, "Offers", list.append("</ul>").append(cancel).toString());
        } else if (page.equals("payment-summary")) {
            JsonObject product = product(params.get("productId"));
            html(exchange, "Payment", product == null ? "<p>Unknown product.</p>"
                    : "<p>" + esc(text(product, "name")) + ": payment is not possible here.</p>" + cancel);
        } else {
            StubServer.send(exchange, 404, HTML, "<html><body><p>Unknown page.</p></body></html>");
        }
    }

    /** Issues a ticket for the user on the device and sends the web view to the success page that carries it. */
    private void signedIn(HttpExchange exchange, String base, User user, String remId) throws IOException {
        String tgt = "TGT-" + UUID.randomUUID();
        tickets.put(tgt, new Ticket(user, remId));
        exchange.getResponseHeaders().set("Location", base + "/html/success?grantingTicketId=" + tgt);
        StubServer.send(exchange, 302, HTML, "");
    }

    // ---------------------------------------------------------------------------------------------
    // P4S

    private void p4s(HttpExchange exchange, String target) throws IOException {
        int q = target.indexOf('?');
        String path = q < 0 ? target : target.substring(0, q);
        Map<String, String> params = StubServer.params(q < 0 ? null : target.substring(q + 1));
        JsonObject answer = new JsonObject();
        try {
            method(exchange, "GET");
            String call = path.startsWith(P4S_BASE + "/") ? path.substring(P4S_BASE.length() + 1) : "";
            String customerId = required(params, "customerId");
            if (call.equals("subscription/createInitialSubscription")) {
                answer.addProperty("userId", initialSubscription(customerId, params));
            } else if (call.equals("transaction/restoreAndroid")) {
                // no transaction is known to have been paid
                required(params, "transactions");
                throw new Failure(200, "status", "error", "NO_VALID_TRANSACTION");
            } else {
                String userId = required(params, "userId");
                P4sUser p4sUser = p4sUsers.get(userId);
                if (p4sUser == null || !p4sUser.customerId.equals(customerId)) {
                    throw new Failure(200, "status", "error", "USER_UNKNOWN");
                }
                if (call.equals("subscription/retrieveIdentifierForUser")) {
                    if (p4sUser.ssoId == null) {
                        throw new Failure(200, "status", "error", "NO_MYPASS_USER");
                    }
                    answer.addProperty("ssoId", p4sUser.ssoId);
                } else if (call.equals("androidSubscription/create")) {
                    required(params, "signedReceipt");
                    required(params, "receiptSignature");
                    throw new Failure(200, "status", "error", "RECEIPT_INVALID");
                } else if (call.equals("amazonSubscription/create")) {
                    required(params, "amazonUserId");
                    required(params, "receiptId");
                    throw new Failure(200, "status", "error", "RECEIPT_INVALID");
                } else if (call.matches("operatorSubscription/(create|status|terminate)")) {
                    required(params, "productId");
                    throw new Failure(200, "status", "error",
                            call.endsWith("create") ? "OPERATOR_BILLING_UNAVAILABLE" : "NOT_SUBSCRIBED");
                } else {
                    throw new Failure(404, "status", "error", "NOT_FOUND");
                }
            }
            StubServer.send(exchange, 200, JSON, answer.toString());
        } catch (Failure failure) {
            StubServer.send(exchange, failure.status, JSON, failure.body.toString());
        }
    }

    /** The P4S user of the device: the one named by userId, else the one of its udId, else a new one. */
    private String initialSubscription(String customerId, Map<String, String> params) throws Failure {
        String udId = required(params, "udId");
        required(params, "deviceId");
        required(params, "deviceType");
        synchronized (p4sUsers) {
            String userId = params.get("userId");
            if (userId != null && p4sUsers.containsKey(userId) && p4sUsers.get(userId).customerId.equals(customerId)) {
                return userId;
            }
            for (Map.Entry<String, P4sUser> entry : p4sUsers.entrySet()) {
                if (entry.getValue().customerId.equals(customerId) && entry.getValue().udId.equals(udId)) {
                    return entry.getKey();
                }
            }
            userId = UUID.randomUUID().toString().replace("-", "").substring(0, 10).toUpperCase(Locale.ROOT);
            p4sUsers.put(userId, new P4sUser(customerId, udId));
            return userId;
        }
    }

    // ---------------------------------------------------------------------------------------------
    // helpers

    private User addUser(String email, String password, String firstname, String lastname, String sex) {
        User user = new User("sso-" + UUID.randomUUID(), email, password, firstname, lastname, sex);
        usersByEmail.put(email.toLowerCase(Locale.ROOT), user);
        return user;
    }

    private User userBySsoId(String ssoId) {
        for (User user : usersByEmail.values()) {
            if (user.ssoId.equals(ssoId)) {
                return user;
            }
        }
        return null;
    }

    /** The ticket, which must have been issued on this device and not be logged out. */
    private Ticket ticket(String remId, String tgt) throws Failure {
        Ticket ticket = tgt == null ? null : tickets.get(tgt);
        if (ticket == null || !ticket.remId.equals(remId)) {
            throw new Failure(401, "state", "TICKET_INVALID", null);
        }
        return ticket;
    }

    private JsonObject product(String productId) {
        for (JsonElement element : products) {
            if (text(element.getAsJsonObject(), "productId").equals(productId)) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    private static void method(HttpExchange exchange, String method) throws Failure {
        if (!exchange.getRequestMethod().equals(method)) {
            throw new Failure(405, "state", "METHOD_NOT_ALLOWED", null);
        }
    }

    private static String required(Map<String, String> params, String name) throws Failure {
        String value = params.get(name);
        if (isBlank(value)) {
            throw new Failure(400, "status", "error", "MISSING_" + name);
        }
        return value;
    }

    /** The JSON body in the charset of its content type (the SDK sends UTF-16). */
    private static JsonElement body(HttpExchange exchange) throws IOException, Failure {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        Charset charset = StandardCharsets.UTF_8;
        if (contentType != null && contentType.toLowerCase(Locale.ROOT).contains("charset=")) {
            charset = Charset.forName(contentType.substring(contentType.toLowerCase(Locale.ROOT).indexOf("charset=") + 8).trim());
        }
        try {
            return JsonParser.parseString(new String(StubServer.body(exchange), charset));
        } catch (RuntimeException e) {
            throw new Failure(400, "state", "BAD_REQUEST", "BODY_INVALID");
        }
    }

    private static void html(HttpExchange exchange, String title, String body) throws IOException {
        StubServer.send(exchange, 200, HTML, "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>MyPass - " + title + "</title></head><body><h1>" + title + "</h1>" + body + "</body></html>");
    }

    private static JsonArray readJson(File file) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonArray();
    }

    private static String text(JsonObject object, String name) {
        return object.has(name) ? object.get(name).getAsString() : "";
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    private static String esc(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
