/*
 * Stand-in for the program's backend API, which can't be had here: a small HTTPS server on port
 * 443 of this machine holding accounts, templates and tags in memory. The program reaches it only
 * through its JVM settings: jdk.net.hosts.file (stubs/hosts) points the four host names here, and
 * javax.net.ssl.trustStore names the key store that this server makes with keytool on first start.
 * Start: java standin.BackendStandIn email:password:First:Last ...
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonStructure;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class BackendStandIn {
    private static final String[] HOSTS = {
            "www.nfc-portal.example", "www.keycardhub.example", "www.nfcverify.example", "www.nfc-backend.example"};
    private static final SecureRandom RANDOM = new SecureRandom();

    public static class Account {
        public int id;
        public String email, password, firstName, lastName, apiKey;
    }

    public static class Template {
        public int id, userId, scanLimit, validationCount;
        public String uuid, name, url, created, masterKey, systemAppKey;
        public boolean useRandomUid, enableTagTamper, enableLrpAuth;
        public String[] keys = new String[5];
        public final List<Tag> tags = new ArrayList<>();
    }

    public static class Tag {
        public int id, templateId, scanCount;
        public String uuid, uid, message, firstSeen, lastScanned, lastScanDate;
    }

    public final List<Account> accounts = new ArrayList<>();
    public final List<Template> templates = new ArrayList<>();
    private final byte[] tokenSecret = randomBytes(32);
    private int nextId = 1;
    private HttpsServer server;

    /** Each account as email:password:First:Last. */
    public BackendStandIn(String... accounts) {
        for (String line : accounts) {
            String[] fields = line.split(":", 4);
            Account account = new Account();
            account.id = nextId++;
            account.email = fields[0];
            account.password = fields[1];
            account.firstName = fields[2];
            account.lastName = fields[3];
            account.apiKey = hex(randomBytes(16));
            this.accounts.add(account);
        }
    }

    public static void main(String[] args) throws Exception {
        new BackendStandIn(args).start(443);
        System.out.println("Backend stand-in listening on https://127.0.0.1:443 for " + String.join(", ", HOSTS));
    }

    public void start(int port) throws IOException, GeneralSecurityException, InterruptedException {
        SSLContext context = sslContext();
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/api", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The key store that javax.net.ssl.trustStore names, made with keytool when missing.
     */
    private static SSLContext sslContext() throws IOException, GeneralSecurityException, InterruptedException {
        File file = new File(System.getProperty("javax.net.ssl.trustStore", "stubs/backend.p12"));
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        if (!file.exists()) {
            String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
            Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "backend", "-keyalg", "RSA",
                    "-keysize", "2048", "-validity", "3650", "-dname", "CN=" + HOSTS[0],
                    "-ext", "SAN=dns:" + String.join(",dns:", HOSTS), "-storetype", "PKCS12",
                    "-keystore", file.getPath(), "-storepass", new String(password)).inheritIO().start();
            if (process.waitFor() != 0) {
                throw new IOException("keytool could not make " + file);
            }
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new java.io.FileInputStream(file)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath().substring("/api".length());
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JsonObject body = text.isBlank() ? JsonObject.EMPTY_JSON_OBJECT : Json.createReader(new StringReader(text)).readObject();
            if (path.equals("/auth") && method.equals("POST")) {
                login(exchange, body);
                return;
            }
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            Account account = authorization == null ? null : accountOf(authorization.replaceFirst("^Bearer ", ""));
            if (path.equals("/auth/validate") && authorization != null) {
                reply(exchange, 200, Json.createObjectBuilder().add("valid", account != null).build());
            } else if (account == null) {
                error(exchange, 401, "Unauthorized");
            } else if (path.equals("/auth/me")) {
                reply(exchange, 200, Json.createObjectBuilder().add("user", Json.createObjectBuilder()
                        .add("id", account.id).add("email", account.email)
                        .add("firstName", account.firstName).add("lastName", account.lastName)).build());
            } else if (path.equals("/profile")) {
                reply(exchange, 200, Json.createObjectBuilder().add("apiKey", account.apiKey).build());
            } else if (path.startsWith("/templates")) {
                templates(exchange, method, path.split("/"), body, account);
            } else {
                error(exchange, 404, "Not found");
            }
        } catch (RuntimeException e) {
            error(exchange, 400, "Bad request: " + e.getMessage());
        }
    }

    private void login(HttpExchange exchange, JsonObject body) throws IOException {
        for (Account account : accounts) {
            if (account.email.equalsIgnoreCase(body.getString("email", "")) && account.password.equals(body.getString("password", ""))) {
                reply(exchange, 200, Json.createObjectBuilder().add("token", token(account)).build());
                return;
            }
        }
        error(exchange, 401, "Invalid email or password");
    }

    /** Path parts: "", "templates", [id, ["tags", [tagId]]]. */
    private void templates(HttpExchange exchange, String method, String[] parts, JsonObject body, Account account) throws IOException {
        if (parts.length == 2) {
            if (method.equals("GET")) {
                JsonArrayBuilder list = Json.createArrayBuilder();
                templates.stream().filter(t -> t.userId == account.id).forEach(t -> list.add(json(t, false)));
                reply(exchange, 200, list.build());
            } else {
                Template template = new Template();
                template.id = nextId++;
                template.userId = account.id;
                template.uuid = UUID.randomUUID().toString();
                template.created = Instant.now().toString();
                for (int i = 0; i < 5; i++) {
                    template.keys[i] = hex(randomBytes(16));
                }
                template.masterKey = hex(randomBytes(16));
                template.systemAppKey = hex(randomBytes(6));
                update(template, body);
                templates.add(template);
                reply(exchange, 201, json(template, true).build());
            }
            return;
        }
        Template template = templates.stream()
                .filter(t -> t.userId == account.id && String.valueOf(t.id).equals(parts[2])).findFirst().orElse(null);
        if (template == null) {
            error(exchange, 404, "Template not found");
        } else if (parts.length == 3) {
            if (method.equals("DELETE")) {
                templates.remove(template);
            } else if (method.equals("PUT")) {
                update(template, body);
            }
            reply(exchange, 200, json(template, true).build());
        } else if (parts.length == 4) {
            if (method.equals("POST")) {
                Tag tag = new Tag();
                tag.id = nextId++;
                tag.templateId = template.id;
                tag.uuid = UUID.randomUUID().toString();
                tag.uid = body.getString("uid");
                tag.message = body.getString("message", "");
                template.tags.add(tag);
                reply(exchange, 201, json(tag).build());
                return;
            }
            if (method.equals("DELETE")) {
                template.tags.clear();
            }
            JsonArrayBuilder list = Json.createArrayBuilder();
            template.tags.forEach(tag -> list.add(json(tag)));
            reply(exchange, 200, list.build());
        } else {
            Tag tag = template.tags.stream().filter(t -> String.valueOf(t.id).equals(parts[4])).findFirst().orElse(null);
            if (tag == null) {
                error(exchange, 404, "Tag not found");
                return;
            }
            if (method.equals("DELETE")) {
                template.tags.remove(tag);
            } else if (method.equals("PUT")) {
                tag.message = body.getString("message", tag.message);
            }
            reply(exchange, 200, json(tag).build());
        }
    }

    /** Takes the fields that the body holds; the windows send the flags as booleans. */
    private static void update(Template template, JsonObject body) {
        template.name = body.getString("name", template.name);
        template.url = body.getString("url", template.url);
        template.scanLimit = body.getInt("scanLimit", template.scanLimit);
        template.useRandomUid = body.getBoolean("useRandomUid", template.useRandomUid);
        template.enableTagTamper = body.getBoolean("enableTagTamper", template.enableTagTamper);
        template.enableLrpAuth = body.getBoolean("enableLrpAuth", template.enableLrpAuth);
    }

    private static JsonObjectBuilder json(Template template, boolean withKeys) {
        JsonObjectBuilder json = Json.createObjectBuilder()
                .add("id", template.id).add("userId", template.userId).add("uuid", template.uuid)
                .add("name", template.name).add("url", template.url).add("scanLimit", template.scanLimit)
                .add("status", 1).add("tagsScanCount", template.tags.stream().mapToInt(t -> t.scanCount).sum())
                .add("tagCount", template.tags.size()).add("validationCount", template.validationCount)
                .add("created", template.created).add("useRandomUid", template.useRandomUid ? 1 : 0)
                .add("enableTagTamper", template.enableTagTamper ? 1 : 0).add("enableLrpAuth", template.enableLrpAuth ? 1 : 0);
        if (withKeys) {
            for (int i = 0; i < 5; i++) {
                json.add("key" + (i + 1), template.keys[i]);
            }
            json.add("masterKey", template.masterKey).add("systemAppKey", template.systemAppKey);
        }
        return json;
    }

    private static JsonObjectBuilder json(Tag tag) {
        JsonObjectBuilder json = Json.createObjectBuilder().add("id", tag.id).add("templateId", tag.templateId)
                .add("uuid", tag.uuid).add("uid", tag.uid).add("scanCount", tag.scanCount).add("message", tag.message);
        if (tag.firstSeen != null) json.add("firstSeen", tag.firstSeen);
        if (tag.lastScanned != null) json.add("lastScanned", tag.lastScanned);
        if (tag.lastScanDate != null) json.add("lastScanDate", tag.lastScanDate);
        return json;
    }

    /** An HS256 JWT carrying sub, email, firstName, lastName and exp (a day from now). */
    private String token(Account account) {
        String header = base64(Json.createObjectBuilder().add("alg", "HS256").add("typ", "JWT").build().toString());
        String claims = base64(Json.createObjectBuilder().add("sub", String.valueOf(account.id)).add("email", account.email)
                .add("firstName", account.firstName).add("lastName", account.lastName)
                .add("exp", Instant.now().getEpochSecond() + 86400).build().toString());
        return header + "." + claims + "." + sign(header + "." + claims);
    }

    /** The account of a token that this server signed and that has not expired, or null. */
    private Account accountOf(String token) {
        String[] parts = token.split("\\.");
        if (parts.length != 3 || !MessageDigest.isEqual(sign(parts[0] + "." + parts[1]).getBytes(), parts[2].getBytes())) {
            return null;
        }
        JsonObject claims = Json.createReader(new StringReader(
                new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8))).readObject();
        if (claims.getJsonNumber("exp").longValue() < Instant.now().getEpochSecond()) {
            return null;
        }
        return accounts.stream().filter(a -> String.valueOf(a.id).equals(claims.getString("sub"))).findFirst().orElse(null);
    }

    private String sign(String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(tokenSecret, "HmacSHA256"));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void error(HttpExchange exchange, int status, String message) throws IOException {
        reply(exchange, status, Json.createObjectBuilder().add("error", message).build());
    }

    private static void reply(HttpExchange exchange, int status, JsonStructure json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String base64(String text) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] randomBytes(int length) {
        byte[] bytes = new byte[length];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    private static String hex(byte[] bytes) {
        return HexFormat.of().withUpperCase().formatHex(bytes);
    }
}
