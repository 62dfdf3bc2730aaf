/*
 * Stand-in for the app's server, the "Stratus" REST API that sync/API.java calls (accounts, OAuth
 * tokens, health resources, share bindings, care providers). That server can't be had, so this
 * small replacement answers exactly those endpoints, in memory, on 127.0.0.1:18080 (the app's
 * R.string.url points there). It does the real work: users with passwords, OAuth grants (client
 * credentials, password, refresh token) with expiry, one change sequence per user over all entry
 * types, share bindings between its users, care providers by enrollment code, reset codes sent by
 * "mail" to an outbox. It decodes nothing: it holds the app to the client id and secret it first
 * sent. Tests and the start bring it up with start() and down with stop(); main() runs it alone.
 */
package com.solvobex.nimbus.host;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

/**
 * Each exchange is parsed into a Request outside any lock, then routed while holding the
 * instance's monitor, so the maps and lists here are touched by one request at a time. A Refusal
 * thrown while parsing or routing becomes its status, JSON body and optional WWW-Authenticate
 * header, and any other runtime exception becomes a 500 with an empty object. Routing keys on the
 * first one or two path segments and the method. Handlers get an owner or client token through
 * bearer(), which refuses refresh and expired tokens. The static test helpers reach the running
 * instance through server() and lock it the same way.
 */
public final class StratusServer {

    public static final int PORT = 18080;
    private static final long ACCESS_TOKEN_MILLIS = 3600_000L;
    private static final long REFRESH_TOKEN_MILLIS = 30L * 24 * 3600_000L;
    private static final long RESET_CODE_MILLIS = 3600_000L;
    private static final List<String> CARD_TYPES = List.of("glucose", "carb", "insulin", "weight");
    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[A-Za-z]{2,}$");
    private static final Pattern ENROLLMENT_CODE = Pattern.compile("\\A[A-Z0-9]{6,}\\z");
    private static final Pattern RESET_MAIL = Pattern.compile("reset code is (\\d{6})");

    private static StratusServer running;

    private final HttpsServer http;
    private final ExecutorService executor;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, User> usersByEmail = new HashMap<>();
    private final Map<String, Token> tokens = new HashMap<>();
    private final Map<String, String[]> resetCodes = new HashMap<>();
    private final List<Binding> bindings = new ArrayList<>();
    private final Map<String, Provider> providers = new HashMap<>();
    private final List<Enrollment> enrollments = new ArrayList<>();
    private final List<String[]> outbox = new ArrayList<>();
    private String clientId;
    private String clientSecret;
    private long clockOffset;
    private int userCount;

    private static final class User {
        String id, guid, email, password;
        JsonObject profile = new JsonObject();
        long changeSeq;
        final Map<String, JsonObject> records = new LinkedHashMap<>();
    }

    private static final class Token {
        User user; // null for a client token
        boolean refresh;
        long expires;
    }

    private static final class Binding {
        final String guid = UUID.randomUUID().toString();
        User watched, watcher;
        String watcherEmail, state = "invited";
    }

    private static final class Provider {
        String domainCode;
        JsonObject info;
    }

    private static final class Enrollment {
        User user;
        Provider provider;
        String code, state = "enrolled";
    }

    /** An answer other than 200: its status, JSON body and WWW-Authenticate value (or null). */
    private static final class Refusal extends RuntimeException {
        final int status;
        final JsonObject body;
        final String authenticate;

        Refusal(int status, JsonObject body, String authenticate) {
            super(null, null, false, false);
            this.status = status;
            this.body = body;
            this.authenticate = authenticate;
        }
    }

    private static final class Request {
        String method, contentType, authorization;
        String[] path;
        Map<String, String> query, form;
        JsonObject json;
    }

    private StratusServer(int port) throws IOException, GeneralSecurityException {
        http = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setHttpsConfigurator(new HttpsConfigurator(tls()) {
            /**
             * TLS 1.2 with RSA key exchange, so the client sends no request before the handshake
             * ends: a request that came with the client's last handshake message was now and then
             * lost, and the client waited for good.
             */
            @Override
            public void configure(HttpsParameters params) {
                SSLParameters ssl = getSSLContext().getDefaultSSLParameters();
                ssl.setProtocols(new String[] {"TLSv1.2"});
                ssl.setCipherSuites(new String[] {"TLS_RSA_WITH_AES_128_GCM_SHA256"});
                params.setSSLParameters(ssl);
            }
        });
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stratus-stand-in");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
    }

    /**
     * HTTPS with a certificate for 127.0.0.1 that keytool makes, once, into the store the JVM trusts
     * (javax.net.ssl.trustStore and trustStorePassword, which the pom's surefire argLine sets).
     */
    private static SSLContext tls() throws IOException, GeneralSecurityException {
        String store = System.getProperty("javax.net.ssl.trustStore");
        String password = System.getProperty("javax.net.ssl.trustStorePassword");
        if (!new File(store).exists()) {
            try {
                new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", store,
                        "-storepass", password, "-alias", "stratus", "-keyalg", "RSA", "-validity", "3650",
                        "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1").inheritIO().start().waitFor();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(KeyStore.getInstance(new File(store), password.toCharArray()), password.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        return tls;
    }

    /** Starts the stand-in on 127.0.0.1:18080 with no data; does nothing if it already runs. */
    public static synchronized void start() {
        if (running != null) {
            return;
        }
        try {
            running = new StratusServer(PORT);
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException("Can't listen on 127.0.0.1:" + PORT, e);
        }
        running.http.start();
    }

    /** Stops the stand-in; all its data is dropped. */
    public static synchronized void stop() {
        if (running != null) {
            running.http.stop(0);
            running.executor.shutdownNow();
            running = null;
        }
    }

    /** Adds a care provider that users enroll with by the given code. */
    public static void addCareProvider(String enrollmentCode, String domainCode, String name, String description,
            String website, String phone, String email) {
        StratusServer server = server();
        synchronized (server) {
            Provider provider = new Provider();
            provider.domainCode = domainCode;
            provider.info = new JsonObject();
            provider.info.addProperty("domain_code", domainCode);
            provider.info.addProperty("name", name);
            provider.info.addProperty("description", description);
            provider.info.addProperty("website", website);
            provider.info.addProperty("phone", phone);
            provider.info.addProperty("email", email);
            server.providers.put(enrollmentCode, provider);
        }
    }

    /** The texts of the mails sent to an address, oldest first. */
    public static List<String> mailsTo(String email) {
        StratusServer server = server();
        synchronized (server) {
            List<String> texts = new ArrayList<>();
            for (String[] mail : server.outbox) {
                if (mail[0].equalsIgnoreCase(email)) {
                    texts.add(mail[1]);
                }
            }
            return texts;
        }
    }

    /** The reset code in the last reset mail sent to an address, or null. */
    public static String resetCode(String email) {
        String code = null;
        for (String text : mailsTo(email)) {
            Matcher m = RESET_MAIL.matcher(text);
            if (m.find()) {
                code = m.group(1);
            }
        }
        return code;
    }

    /** Moves the stand-in's clock forward, so tokens and reset codes expire as they would. */
    public static void passTime(long millis) {
        StratusServer server = server();
        synchronized (server) {
            server.clockOffset += millis;
        }
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("Stratus stand-in listening on https://127.0.0.1:" + PORT);
        Thread.currentThread().join();
    }

    private static synchronized StratusServer server() {
        if (running == null) {
            throw new IllegalStateException("StratusServer.start() first");
        }
        return running;
    }

    private long now() {
        return System.currentTimeMillis() + clockOffset;
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JsonElement body;
        try {
            Request request = parse(exchange);
            synchronized (this) {
                body = route(request);
            }
        } catch (Refusal r) {
            status = r.status;
            body = r.body;
            if (r.authenticate != null) {
                exchange.getResponseHeaders().add("WWW-Authenticate", r.authenticate);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = 500;
            body = new JsonObject();
        }
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        // Each connection takes one request: on a kept one, the client now and then waited for an
        // answer that had been sent.
        exchange.getResponseHeaders().add("Connection", "close");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Request parse(HttpExchange exchange) throws IOException {
        Request r = new Request();
        r.method = exchange.getRequestMethod();
        r.path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/");
        r.query = decode(exchange.getRequestURI().getRawQuery());
        r.authorization = exchange.getRequestHeaders().getFirst("Authorization");
        r.contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        r.form = r.contentType.startsWith("application/x-www-form-urlencoded") ? decode(text) : Map.of();
        if (r.contentType.startsWith("application/json")) {
            try {
                r.json = JsonParser.parseString(text).getAsJsonObject();
            } catch (RuntimeException e) {
                throw new Refusal(400, new JsonObject(), null);
            }
        }
        return r;
    }

    private static Map<String, String> decode(String encoded) {
        Map<String, String> values = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                values.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private JsonElement route(Request r) {
        String resource = r.path[0] + (r.path.length > 1 ? "/" + r.path[1] : "");
        String m = r.method;
        switch (r.path.length > 2 ? "" : resource) {
        case "oauth/token":
            if (m.equals("POST")) return grantToken(r.form);
            break;
        case "user":
            if (m.equals("POST")) return createUser(client(r), r.json);
            if (m.equals("GET")) return userJson(owner(r));
            if (m.equals("PUT")) return updateUser(owner(r), r);
            break;
        case "user/reset_password_code":
            if (m.equals("POST")) return sendResetCode(client(r), r.form);
            if (m.equals("PUT")) return resetPassword(client(r), r.form);
            break;
        case "health_resources":
            if (m.equals("GET")) return r.query.containsKey("watched") ? sharedRecords(owner(r), r.query) : changes(owner(r), r.query);
            if (m.equals("POST")) return createRecord(owner(r), r.json);
            break;
        case "share_bindings":
            if (m.equals("GET")) return bindingsOf(owner(r));
            if (m.equals("POST")) return invite(owner(r), r.form.get("watcher_email"));
            break;
        case "care_providers":
            if (m.equals("GET")) return enrollmentsOf(owner(r));
            if (m.equals("POST")) return enroll(owner(r), r.form.get("enrollment_code"));
            break;
        default:
            break;
        }
        if (r.path.length == 2) {
            String id = r.path[1];
            switch (r.path[0] + " " + m) {
            case "health_resources PUT": return updateRecord(owner(r), id, r.json);
            case "health_resources DELETE": return deleteRecord(owner(r), id);
            case "share_bindings PUT": return answerBinding(owner(r), id);
            case "share_bindings DELETE": return deleteBinding(owner(r), id);
            case "care_providers DELETE": return unenroll(owner(r), id);
            default: break;
            }
        }
        throw new Refusal(404, new JsonObject(), null);
    }

    private static Refusal refusal(int status, String errorCode) {
        return refusal(status, errorCode, null);
    }

    private static Refusal refusal(int status, String errorCode, JsonObject conflict) {
        JsonObject body = new JsonObject();
        JsonArray codes = new JsonArray();
        codes.add(errorCode);
        body.add("error_codes", codes);
        if (conflict != null) {
            body.add("conflict", conflict);
        }
        return new Refusal(status, body, null);
    }

    private static Refusal oauthError(String error) {
        JsonObject body = new JsonObject();
        body.addProperty("error", error);
        return new Refusal(401, body, "invalid_token".equals(error) ? "Bearer error=\"invalid_token\"" : null);
    }

    // ---------------------------------------------------------------- OAuth

    private Token bearer(Request r, String wrongKindCode, boolean wantsUser) {
        String value = r.authorization == null ? "" : r.authorization.replaceFirst("^Bearer ?", "").trim();
        if (value.isEmpty()) {
            throw new Refusal(401, new JsonObject(), "Bearer realm=\"stratus\"");
        }
        Token token = tokens.get(value);
        if (token == null || token.refresh || token.expires <= now()) {
            throw oauthError("invalid_token");
        }
        if ((token.user != null) != wantsUser) {
            throw refusal(401, wrongKindCode);
        }
        return token;
    }

    private User owner(Request r) {
        return bearer(r, "OAUTH2_OWNER_TOKEN_REQUIRED", true).user;
    }

    private Token client(Request r) {
        return bearer(r, "OAUTH2_CLIENT_TOKEN_REQUIRED", false);
    }

    private JsonObject grantToken(Map<String, String> form) {
        String id = form.getOrDefault("client_id", ""), secret = form.getOrDefault("client_secret", "");
        if (clientId == null && !id.isEmpty() && !secret.isEmpty()) {
            clientId = id;
            clientSecret = secret;
        }
        if (!id.equals(clientId) || !secret.equals(clientSecret)) {
            throw oauthError("invalid_client");
        }
        switch (form.getOrDefault("grant_type", "")) {
        case "client_credentials":
            return issue(null);
        case "password":
            User user = usersByEmail.get(form.getOrDefault("username", "").toLowerCase(Locale.ROOT));
            if (user == null || !user.password.equals(form.get("password"))) {
                throw oauthError("invalid_resource_owner");
            }
            JsonObject reply = issue(user);
            reply.addProperty("guid", user.guid);
            return reply;
        case "refresh_token":
            Token refresh = tokens.get(form.getOrDefault("refresh_token", ""));
            if (refresh == null || !refresh.refresh || refresh.expires <= now()) {
                throw oauthError("invalid_grant");
            }
            tokens.remove(form.get("refresh_token"));
            return issue(refresh.user);
        default:
            throw oauthError("unsupported_grant_type");
        }
    }

    private JsonObject issue(User user) {
        JsonObject reply = new JsonObject();
        reply.addProperty("access_token", newToken(user, false, ACCESS_TOKEN_MILLIS));
        reply.addProperty("token_type", "bearer");
        reply.addProperty("expires_in", ACCESS_TOKEN_MILLIS / 1000);
        if (user != null) {
            reply.addProperty("refresh_token", newToken(user, true, REFRESH_TOKEN_MILLIS));
        }
        return reply;
    }

    private String newToken(User user, boolean refresh, long lifetime) {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        StringBuilder value = new StringBuilder();
        for (byte b : bytes) {
            value.append(String.format("%02x", b));
        }
        Token token = new Token();
        token.user = user;
        token.refresh = refresh;
        token.expires = now() + lifetime;
        tokens.put(value.toString(), token);
        return value.toString();
    }

    /** A new password ends every session of the user: tokens issued before it stop working. */
    private void setPassword(User user, String password) {
        if (password == null || password.length() < 8) {
            throw refusal(400, "USER_PASSWORD_INVALID_LENGTH");
        }
        user.password = password;
        tokens.values().removeIf(t -> t.user == user);
    }

    // ---------------------------------------------------------------- users

    private JsonObject createUser(Token client, JsonObject body) {
        if (body == null) {
            throw new Refusal(400, new JsonObject(), null);
        }
        String email = text(body, "email").trim();
        if (!EMAIL.matcher(email).matches()) {
            throw refusal(400, "USER_EMAIL_INVALID_FORMAT");
        }
        if (text(body, "firstName").isBlank()) {
            throw refusal(400, "USER_FIRST_NAME_INVALID_FORMAT");
        }
        if (text(body, "lastName").isBlank()) {
            throw refusal(400, "USER_LAST_NAME_INVALID_FORMAT");
        }
        if (usersByEmail.containsKey(email.toLowerCase(Locale.ROOT))) {
            throw refusal(409, "USER_EMAIL_IN_USE");
        }
        User user = new User();
        setPassword(user, body.has("password") && !body.get("password").isJsonNull() ? body.get("password").getAsString() : null);
        user.id = String.valueOf(++userCount);
        user.guid = UUID.randomUUID().toString();
        user.email = email;
        mergeProfile(user, body);
        usersByEmail.put(email.toLowerCase(Locale.ROOT), user);
        JsonObject reply = new JsonObject();
        reply.addProperty("id", user.id);
        reply.addProperty("guid", user.guid);
        return reply;
    }

    private static void mergeProfile(User user, JsonObject body) {
        for (Map.Entry<String, JsonElement> field : body.entrySet()) {
            if (!field.getValue().isJsonNull() && !List.of("guid", "email", "password").contains(field.getKey())) {
                user.profile.add(field.getKey(), field.getValue());
            }
        }
    }

    private static JsonObject userJson(User user) {
        JsonObject json = user.profile.deepCopy();
        json.addProperty("guid", user.guid);
        json.addProperty("email", user.email);
        return json;
    }

    /** A JSON body updates the profile; a form with the old password changes the password or email. */
    private JsonObject updateUser(User user, Request r) {
        if (r.json != null) {
            mergeProfile(user, r.json);
            return userJson(user);
        }
        if (!user.password.equals(r.form.get("oldPassword"))) {
            throw refusal(400, "USER_OLD_PASSWORD_INCORRECT");
        }
        if (r.form.containsKey("password")) {
            setPassword(user, r.form.get("password"));
        } else if (r.form.containsKey("email")) {
            String email = r.form.get("email").trim(), key = email.toLowerCase(Locale.ROOT);
            if (!EMAIL.matcher(email).matches()) {
                throw refusal(400, "USER_EMAIL_INVALID_FORMAT");
            }
            if (usersByEmail.containsKey(key) && usersByEmail.get(key) != user) {
                throw refusal(409, "USER_EMAIL_IN_USE");
            }
            usersByEmail.remove(user.email.toLowerCase(Locale.ROOT));
            user.email = email;
            usersByEmail.put(key, user);
        } else {
            throw new Refusal(400, new JsonObject(), null);
        }
        return userJson(user);
    }

    /** Mails a 6-digit code; an unknown address gets the same answer and no mail. */
    private JsonObject sendResetCode(Token client, Map<String, String> form) {
        User user = usersByEmail.get(form.getOrDefault("email", "").trim().toLowerCase(Locale.ROOT));
        if (user != null) {
            String code = String.format("%06d", random.nextInt(1_000_000));
            resetCodes.put(user.guid, new String[] {code, String.valueOf(now() + RESET_CODE_MILLIS)});
            outbox.add(new String[] {user.email, "Your Nimbus password reset code is " + code + ". It is valid for one hour."});
        }
        return new JsonObject();
    }

    private JsonObject resetPassword(Token client, Map<String, String> form) {
        User user = usersByEmail.get(form.getOrDefault("email", "").trim().toLowerCase(Locale.ROOT));
        String[] code = user == null ? null : resetCodes.get(user.guid);
        if (code == null || Long.parseLong(code[1]) <= now() || !code[0].equals(form.get("reset_code"))) {
            throw refusal(400, "USER_RESET_CODE_INVALID");
        }
        setPassword(user, form.get("password"));
        resetCodes.remove(user.guid);
        return new JsonObject();
    }

    // ---------------------------------------------------------------- health resources

    private static String text(JsonObject json, String key) {
        return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsString() : "";
    }

    private static Long time(String timestamp) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).parse(timestamp).getTime();
        } catch (ParseException e) {
            return null;
        }
    }

    /** Checks a sent record and returns the copy to store under the next change sequence. */
    private static JsonObject validRecord(User user, String guid, JsonObject body) {
        if (body == null || guid.isBlank()) {
            throw refusal(400, "HEALTH_RESOURCE_GUID_INVALID_FORMAT");
        }
        if (!CARD_TYPES.contains(text(body, "cardType"))) {
            throw refusal(400, "HEALTH_RESOURCE_CARD_TYPE_INVALID_FORMAT");
        }
        JsonObject record = body.deepCopy();
        try {
            record.addProperty("value", new BigDecimal(text(body, "value")));
        } catch (NumberFormatException e) {
            throw refusal(400, "HEALTH_RESOURCE_VALUE_INVALID_FORMAT");
        }
        if (time(text(body, "timestamp")) == null) {
            throw refusal(400, "HEALTH_RESOURCE_TIMESTAMP_INVALID_FORMAT");
        }
        if (text(body, "timezone").isEmpty()) {
            throw refusal(400, "HEALTH_RESOURCE_TIMEZONE_INVALID_FORMAT");
        }
        record.addProperty("guid", guid);
        record.addProperty("deleted", "true".equals(text(body, "deleted")));
        record.addProperty("change_seq", ++user.changeSeq);
        return record;
    }

    private static JsonObject store(User user, JsonObject record) {
        user.records.remove(text(record, "guid"));
        user.records.put(text(record, "guid"), record);
        return record;
    }

    private static JsonObject createRecord(User user, JsonObject body) {
        String guid = body == null ? "" : text(body, "guid");
        JsonObject held = user.records.get(guid);
        if (held != null) {
            JsonObject conflict = new JsonObject();
            conflict.addProperty("guid", guid);
            conflict.addProperty("cardType", text(held, "cardType"));
            throw refusal(409, "HEALTH_RESOURCE_GUID_IN_USE", conflict);
        }
        String readingId = body == null ? "" : text(body, "meterReadingId");
        for (JsonObject other : user.records.values()) {
            if (!readingId.isEmpty() && "glucose".equals(text(body, "cardType")) && "glucose".equals(text(other, "cardType"))
                    && !other.get("deleted").getAsBoolean() && readingId.equals(text(other, "meterReadingId"))
                    && text(body, "meterSerialNumber").equals(text(other, "meterSerialNumber"))) {
                JsonObject conflict = new JsonObject();
                conflict.addProperty("guid", text(other, "guid"));
                conflict.addProperty("cardType", "glucose");
                throw refusal(409, "HEALTH_RESOURCE_BGM_ID_IN_USE", conflict);
            }
        }
        return store(user, validRecord(user, guid, body));
    }

    private static JsonObject updateRecord(User user, String guid, JsonObject body) {
        if (!user.records.containsKey(guid)) {
            throw refusal(404, "HEALTH_RESOURCE_NOT_FOUND");
        }
        return store(user, validRecord(user, guid, body));
    }

    /** Keeps a tombstone, so other devices learn of the deletion from the change sequence. */
    private static JsonObject deleteRecord(User user, String guid) {
        JsonObject record = user.records.get(guid);
        if (record == null) {
            throw refusal(404, "HEALTH_RESOURCE_NOT_FOUND");
        }
        record = record.deepCopy();
        record.addProperty("deleted", true);
        record.addProperty("change_seq", ++user.changeSeq);
        return store(user, record);
    }

    /** The user's records of one card type changed after change_seq, oldest change first. */
    private static JsonArray changes(User user, Map<String, String> query) {
        String cardType = query.getOrDefault("cardType", "");
        if (!CARD_TYPES.contains(cardType)) {
            throw refusal(400, "HEALTH_RESOURCE_CARD_TYPE_INVALID_FORMAT");
        }
        long after;
        int limit;
        try {
            after = Long.parseLong(query.getOrDefault("change_seq", "0"));
            limit = Math.min(Integer.parseInt(query.getOrDefault("limit", "100")), 1000);
        } catch (NumberFormatException e) {
            throw new Refusal(400, new JsonObject(), null);
        }
        JsonArray page = new JsonArray();
        for (JsonObject record : user.records.values()) { // kept in change order by store()
            if (page.size() < limit && cardType.equals(text(record, "cardType")) && record.get("change_seq").getAsLong() > after) {
                page.add(record);
            }
        }
        return page;
    }

    /** The live records a sharer shares with the caller since a time, without control or error readings unless asked. */
    private JsonArray sharedRecords(User watcher, Map<String, String> query) {
        User sharer = null;
        for (Binding b : bindings) {
            if (b.watched.guid.equals(query.get("watched")) && watcherOf(b) == watcher && b.state.equals("sharing")) {
                sharer = b.watched;
            }
        }
        if (sharer == null) {
            throw refusal(403, "SHARE_BINDING_NOT_A_MEMBER");
        }
        Long since = query.containsKey("since") ? time(query.get("since")) : Long.valueOf(Long.MIN_VALUE);
        if (since == null) {
            throw refusal(400, "HEALTH_RESOURCE_TIMESTAMP_INVALID_FORMAT");
        }
        JsonArray list = new JsonArray();
        for (JsonObject record : sharer.records.values()) {
            if (text(record, "cardType").equals(query.getOrDefault("cardType", "glucose"))
                    && !record.get("deleted").getAsBoolean() && time(text(record, "timestamp")) >= since
                    && ("1".equals(query.get("control")) || !"true".equals(text(record, "control")))
                    && ("1".equals(query.get("readingError")) || !"true".equals(text(record, "readingError")))) {
                list.add(record);
            }
        }
        return list;
    }

    // ---------------------------------------------------------------- share bindings

    /** The watcher's user; an invitation to an address that signs up later is joined to that user. */
    private User watcherOf(Binding b) {
        if (b.watcher == null) {
            b.watcher = usersByEmail.get(b.watcherEmail.toLowerCase(Locale.ROOT));
        }
        return b.watcher;
    }

    private JsonObject bindingJson(Binding b) {
        User watcher = watcherOf(b);
        JsonObject json = new JsonObject();
        json.addProperty("guid", b.guid);
        json.addProperty("state", b.state);
        json.addProperty("watcher_email", watcher != null ? watcher.email : b.watcherEmail);
        json.addProperty("watcher_is_reg", watcher != null);
        if (watcher != null) {
            json.addProperty("watcher_guid", watcher.guid);
            json.addProperty("watcher_first_name", text(watcher.profile, "firstName"));
            json.addProperty("watcher_last_name", text(watcher.profile, "lastName"));
        }
        JsonObject sharer = b.watched.profile;
        json.addProperty("watched_guid", b.watched.guid);
        json.addProperty("watched_email", b.watched.email);
        json.addProperty("watched_first_name", text(sharer, "firstName"));
        json.addProperty("watched_last_name", text(sharer, "lastName"));
        json.addProperty("watched_gender", text(sharer, "gender"));
        String[][] limits = {{"glucoseHypo", "watched_glucose_hypo"}, {"glucoseHyper", "watched_glucose_hyper"},
                {"glucoseTargetHigh", "watched_glucose_target_high"}, {"glucoseTargetLow", "watched_glucose_target_low"}};
        for (String[] limit : limits) {
            try {
                json.addProperty(limit[1], new BigDecimal(text(sharer, limit[0])));
            } catch (NumberFormatException e) {
                // an unset limit is left out, and the app uses its default
            }
        }
        return json;
    }

    private JsonArray bindingsOf(User user) {
        JsonArray list = new JsonArray();
        for (Binding b : bindings) {
            if (b.watched == user || watcherOf(b) == user) {
                list.add(bindingJson(b));
            }
        }
        return list;
    }

    private void mailInvitation(Binding b) {
        outbox.add(new String[] {b.watcherEmail, text(b.watched.profile, "firstName") + " " + text(b.watched.profile, "lastName")
                + " (" + b.watched.email + ") invites you to see their glucose readings in Nimbus."});
    }

    private JsonObject invite(User sharer, String email) {
        email = email == null ? "" : email.trim();
        if (!EMAIL.matcher(email).matches()) {
            throw refusal(400, "SHARE_BINDING_WATCHER_EMAIL_INVALID_FORMAT");
        }
        if (email.equalsIgnoreCase(sharer.email)) {
            throw refusal(400, "SHARE_BINDING_SELF_REFERENCE");
        }
        for (Binding b : bindings) {
            User watcher = watcherOf(b);
            if (b.watched == sharer && (watcher != null ? watcher.email : b.watcherEmail).equalsIgnoreCase(email)) {
                throw refusal(409, "SHARE_BINDING_IN_USE", bindingJson(b));
            }
        }
        Binding b = new Binding();
        b.watched = sharer;
        b.watcherEmail = email;
        bindings.add(b);
        mailInvitation(b);
        return bindingJson(b);
    }

    private Binding bindingOf(User user, String guid) {
        for (Binding b : bindings) {
            if (b.guid.equals(guid) && (b.watched == user || watcherOf(b) == user)) {
                return b;
            }
        }
        throw refusal(404, "GENERAL_NOT_FOUND");
    }

    /** The same request accepts an invitation when the watcher sends it and resends it when the sharer does. */
    private JsonObject answerBinding(User user, String guid) {
        Binding b = bindingOf(user, guid);
        if (b.watched == user) {
            if (b.state.equals("invited")) {
                mailInvitation(b);
            }
        } else {
            b.state = "sharing";
        }
        return bindingJson(b);
    }

    /** Decline, revoke, stop sharing and stop watching: either side may end the binding. */
    private JsonObject deleteBinding(User user, String guid) {
        Binding b = bindingOf(user, guid);
        bindings.remove(b);
        return bindingJson(b);
    }

    // ---------------------------------------------------------------- care providers

    private static JsonObject enrollmentJson(Enrollment e) {
        JsonObject json = e.provider.info.deepCopy();
        json.addProperty("enrollment_code", e.code);
        json.addProperty("state", e.state);
        return json;
    }

    private JsonArray enrollmentsOf(User user) {
        JsonArray list = new JsonArray();
        for (Enrollment e : enrollments) {
            if (e.user == user) {
                list.add(enrollmentJson(e));
            }
        }
        return list;
    }

    /** Refused when the user is enrolled with that provider already, or once used this code. */
    private JsonObject enroll(User user, String code) {
        code = code == null ? "" : code;
        if (!ENROLLMENT_CODE.matcher(code).matches()) {
            throw refusal(400, "CARE_ENROLLMENT_ENROLLMENT_CODE_INVALID_FORMAT");
        }
        Provider provider = providers.get(code);
        if (provider == null) {
            throw refusal(404, "CARE_ENROLLMENT_ENROLLMENT_CODE_NOT_FOUND");
        }
        for (Enrollment e : enrollments) {
            if (e.user == user && (e.code.equals(code) || (e.provider == provider && e.state.equals("enrolled")))) {
                throw refusal(409, "CARE_ENROLLMENT_CARE_PROVIDER_IN_USE", enrollmentJson(e));
            }
        }
        Enrollment e = new Enrollment();
        e.user = user;
        e.provider = provider;
        e.code = code;
        enrollments.add(e);
        return enrollmentJson(e);
    }

    private JsonObject unenroll(User user, String code) {
        for (Enrollment e : enrollments) {
            if (e.user == user && e.code.equals(code) && e.state.equals("enrolled")) {
                e.state = "unenrolled";
                return enrollmentJson(e);
            }
        }
        throw refusal(404, "CARE_ENROLLMENT_ENROLLMENT_CODE_NOT_FOUND");
    }
}
