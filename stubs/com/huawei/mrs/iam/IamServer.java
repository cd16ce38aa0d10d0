/*
 * Stand-in for the cloud's IAM and ECS metadata services, one loopback HTTP server:
 * GET /meta gives the IAM URL (this server), the user domain and the cluster agency;
 * GET /securitykey gives the cluster agency's temporary key, minted and kept until it expires;
 * POST /v3/auth/tokens signs in users of the users file (password) and assumes agencies of that
 * file for a token it issued (X-Auth-Token or X-Security-Token), answering X-Subject-Token and
 * {"token":{"expires_at":...}} (UTC), and records which token went to which agency.
 * The file has lines "user:<name>:<password>", "agency:<name>" and "cluster:<agency>".
 * Start: main <port> <users/agencies file>.
 */
package com.huawei.mrs.iam;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

public class IamServer {
    public static final String DOMAIN_NAME = "local-domain";
    public static final String DOMAIN_ID = "local-domain-id";
    /**
     * Tokens and cluster keys here last six hours, while IAM tokens are valid for 24 hours.
     */
    private static final long TOKEN_LIFETIME_MS = 6 * 3600 * 1000L;

    private final HttpServer server;
    private final Map<String, String> passwords = new HashMap<>();
    private final Set<String> agencies = new HashSet<>();
    private final Map<String, String> tokenOwners = new HashMap<>();
    private final List<String> events = new ArrayList<>();
    private String clusterAgency = "cluster_agency";
    private JSONObject clusterKey;
    private long clusterKeyExpiry;

    public IamServer(int port, File usersFile) throws IOException {
        for (String line : Files.readAllLines(usersFile.toPath(), StandardCharsets.UTF_8)) {
            String[] parts = line.trim().split(":");
            if (parts.length == 3 && parts[0].equals("user")) {
                passwords.put(parts[1], parts[2]);
            } else if (parts.length == 2 && parts[0].equals("agency")) {
                agencies.add(parts[1]);
            } else if (parts.length == 2 && parts[0].equals("cluster")) {
                clusterAgency = parts[1];
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/meta", exchange -> answer(exchange, 200, null, new JSONObject()
            .put("iam_url", "http://127.0.0.1:" + getPort() + "/v3").put("domain_name", DOMAIN_NAME)
            .put("domain_id", DOMAIN_ID).put("agency_name", clusterAgency)));
        server.createContext("/securitykey", exchange -> answer(exchange, 200, null, clusterKey()));
        server.createContext("/v3/auth/tokens", this::tokens);
    }

    private static String format(long time) {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'000Z'");
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        return df.format(new Date(time));
    }

    private synchronized String issue(String owner) {
        String token = "token-" + UUID.randomUUID();
        tokenOwners.put(token, owner);
        return token;
    }

    private synchronized JSONObject clusterKey() {
        if (clusterKey == null || clusterKeyExpiry <= System.currentTimeMillis()) {
            clusterKeyExpiry = System.currentTimeMillis() + TOKEN_LIFETIME_MS;
            clusterKey = new JSONObject().put("credential", new JSONObject()
                .put("access", "AK-" + UUID.randomUUID()).put("secret", "SK-" + UUID.randomUUID())
                .put("securitytoken", issue("agency:" + clusterAgency)).put("expires_at", format(clusterKeyExpiry)));
        }
        return clusterKey;
    }

    private void tokens(HttpExchange exchange) throws IOException {
        JSONObject identity;
        try (InputStream in = exchange.getRequestBody()) {
            identity = new JSONObject(IOUtils.toString(in, StandardCharsets.UTF_8))
                .getJSONObject("auth").getJSONObject("identity");
        }
        // Only the password and assume_role methods are handled, so any other method, such as
        // IAM's token method, gets 403 here.
        String method = identity.getJSONArray("methods").getString(0);
        String token = null;
        synchronized (this) {
            if ("password".equals(method)) {
                JSONObject user = identity.getJSONObject("password").getJSONObject("user");
                String name = user.getString("name");
                // Only the name and password are matched, and the user's domain in the request is
                // ignored, while IAM also requires the user's domain to sign in.
                if (user.getString("password").equals(passwords.get(name))) {
                    token = issue("user:" + name);
                    events.add("password user=" + name + " -> " + token);
                }
            } else if ("assume_role".equals(method)) {
                String agency = identity.getJSONObject("assume_role").getString("agency_name");
                String caller = exchange.getRequestHeaders().getFirst("X-Auth-Token");
                if (caller == null) {
                    caller = exchange.getRequestHeaders().getFirst("X-Security-Token");
                }
                // Any token this server ever issued is accepted as the caller, with no expiry
                // check, while IAM rejects an expired token.
                if (agencies.contains(agency) && tokenOwners.containsKey(caller)) {
                    token = issue("agency:" + agency);
                    events.add("assume_role agency=" + agency + " by " + caller + " -> " + token);
                } else {
                    events.add("refused assume_role agency=" + agency);
                }
            }
        }
        if (token == null) {
            // Both a wrong password and a refused assumption answer 403 here, while IAM answers
            // failed authentication with 401.
            answer(exchange, 403, null, new JSONObject().put("error", "refused"));
        } else {
            answer(exchange, 201, token, new JSONObject().put("token",
                new JSONObject().put("expires_at", format(System.currentTimeMillis() + TOKEN_LIFETIME_MS))));
        }
    }

    private static void answer(HttpExchange exchange, int code, String subjectToken, JSONObject json)
        throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        if (subjectToken != null) {
            exchange.getResponseHeaders().add("X-Subject-Token", subjectToken);
        }
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * @return "agency:<name>" or "user:<name>" for a token it issued, else null
     */
    public synchronized String ownerOf(String token) {
        return tokenOwners.get(token);
    }

    public synchronized List<String> getEvents() {
        return new ArrayList<>(events);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        IamServer server = new IamServer(Integer.parseInt(args[0]), new File(args[1]));
        server.start();
        System.out.println("IAM and ECS metadata stand-in on http://127.0.0.1:" + server.getPort()
            + " (-Decs.metadata.url=http://127.0.0.1:" + server.getPort() + ")");
    }
}
