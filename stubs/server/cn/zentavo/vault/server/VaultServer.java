package cn.zentavo.vault.server;

import cn.zentavo.vault.AccountPolicy;
import cn.zentavo.vault.ContactSyncPlan;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Replacement for the vault server, which is not part of this project and can't be had here. One
 * process on 127.0.0.1, everything in memory, serving the API as the app's own code calls it
 * (accounts, tokens, check-ins, contacts, the subscription's state). Rules that the app's classes
 * hold are applied by calling them. It also stands in for the SMS gateway: each code it "sends" is
 * printed as "SMS <phone> <code>" and can be read in-process with lastCode(phone).
 */
public final class VaultServer {
    private static final long CODE_VALID = 300_000, RESEND_WAIT = 60_000;
    private static final Pattern CONTACT = Pattern.compile("/v1/contacts/([a-f0-9-]{36})");

    static final class Fail extends Exception {
        final int status;
        Fail(int status, String message) { super(message); this.status = status; }
    }

    static final class Account {
        final String id = UUID.randomUUID().toString();
        final long started = System.currentTimeMillis();
        String username;
        String password = "";
        String recoveryCode = "";
        JSONObject profile = new JSONObject();
        boolean phoneVerified, passwordSetupRequired, sealed, lifetime;
        long lastCheckin, expires;
        final Map<String, JSONObject> contacts = new LinkedHashMap<>();
        /** Each kind of record (notes, assets, photos, …) by id. */
        final Map<String, Map<String, JSONObject>> records = new HashMap<>();
    }

    static final class Challenge {
        final String purpose, phone, code;
        final long expires;
        int failures;
        Challenge(String purpose, String phone, String code, long expires) {
            this.purpose = purpose; this.phone = phone; this.code = code; this.expires = expires;
        }
    }

    private final HttpServer http;
    private final SecureRandom random = new SecureRandom();
    private final String salt = hex(bytes(16));
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, Challenge> challenges = new HashMap<>();
    private final Map<String, Long> sentAt = new HashMap<>();
    private final Map<String, String> lastCodes = new HashMap<>();

    private VaultServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts on 127.0.0.1 at port, or at a free port when port is 0. */
    public static VaultServer start(int port) throws IOException { return new VaultServer(port); }

    public String url() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    /** The last SMS code sent to phone, as the SMS gateway would have delivered it. */
    public synchronized String lastCode(String phone) { return lastCodes.get(phone); }

    public static void main(String[] args) throws Exception {
        VaultServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Vault replacement server on " + server.url()
                + " (run the app with -Dvault.server=" + server.url() + ")");
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject answer;
        try {
            byte[] raw = exchange.getRequestBody().readAllBytes();
            JSONObject body = raw.length == 0 ? new JSONObject() : new JSONObject(new String(raw, StandardCharsets.UTF_8));
            String header = exchange.getRequestHeaders().getFirst("Authorization");
            String token = header != null && header.startsWith("Bearer ") ? header.substring(7) : "";
            synchronized (this) {
                answer = route(exchange.getRequestMethod(), exchange.getRequestURI().getRawPath(), body, token);
            }
        } catch (Fail failure) {
            status = failure.status;
            answer = error(failure.getMessage());
        } catch (JSONException failure) {
            status = 400;
            answer = error("请求格式不正确");
        } catch (Exception failure) {
            // The app's own rules (AccountPolicy, ContactSyncPlan) throw with the message to show.
            status = 400;
            answer = error(failure.getMessage() == null ? "请求无效" : failure.getMessage());
        }
        byte[] data = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, data.length);
        try (OutputStream output = exchange.getResponseBody()) { output.write(data); }
    }

    private static JSONObject error(String message) {
        try { return new JSONObject().put("error", message); } catch (JSONException e) { throw new IllegalStateException(e); }
    }

    private JSONObject route(String method, String path, JSONObject body, String token) throws Exception {
        String call = method + " " + path;
        switch (call) {
            case "POST /v1/accounts/options":
                return new JSONObject().put("smsEnabled", true).put("registrationRequiresSms", true);
            case "POST /v1/accounts/login-sms":
                return sendCode("login", acceptedPhone(body));
            case "POST /v1/accounts/phone-login": {
                String phone = acceptedPhone(body);
                useCode(body, "login", phone);
                Account account = byPhone(phone);
                if (account == null) {
                    // An unknown number opens a new account, whose password is set afterwards.
                    account = new Account();
                    account.username = "user" + hex(bytes(4));
                    account.profile.put("phone", phone);
                    account.phoneVerified = true;
                    account.passwordSetupRequired = true;
                    accounts.put(account.id, account);
                }
                return session(account);
            }
            case "POST /v1/auth/login": {
                Account account = find(body.optString("username"));
                if (account == null || account.password.isEmpty() || !matches(account.password, body.optString("password")))
                    throw new Fail(401, "账号或密码不正确");
                return session(account);
            }
            case "POST /v1/accounts/recover": {
                Account account = find(body.optString("username"));
                if (account == null || account.recoveryCode.isEmpty()
                        || !matches(account.recoveryCode, body.optString("recoveryCode").trim().toUpperCase(Locale.ROOT)))
                    throw new Fail(403, "账号或恢复码不正确");
                setPassword(account, body.optString("newPassword"));
                return new JSONObject().put("recoveryCode", newRecoveryCode(account));
            }
            case "GET /health":
                return new JSONObject().put("family_deletion_safe", true);
            default:
        }
        Account account = accounts.get(tokens.get(token));
        if (account == null) throw new Fail(401, "登录已失效，请重新登录");
        switch (call) {
            case "POST /v1/auth/logout":
                tokens.remove(token);
                return new JSONObject();
            case "POST /v1/accounts/setup-password":
                if (!account.passwordSetupRequired) throw new Fail(409, "已设置密码，请在个人账户修改密码");
                setPassword(account, body.optString("newPassword"));
                return new JSONObject().put("token", session(account).getString("token"));
            case "POST /v1/auth/password":
                checkPassword(account, body.optString("oldPassword"));
                setPassword(account, body.optString("newPassword"));
                return new JSONObject();
            case "POST /v1/accounts/recovery":
                checkPassword(account, body.optString("password"));
                return new JSONObject().put("recoveryCode", newRecoveryCode(account));
            case "POST /v1/accounts/phone-sms": {
                checkPassword(account, body.optString("password"));
                String phone = AccountPolicy.phone(body.optString("phone"));
                Account holder = byPhone(phone);
                if (holder != null && holder != account) throw new Fail(409, "该手机号已绑定其他账号");
                return sendCode("bind:" + account.id, phone);
            }
            case "POST /v1/accounts/phone": {
                String phone = AccountPolicy.phone(body.optString("phone"));
                useCode(body, "bind:" + account.id, phone);
                Account holder = byPhone(phone);
                if (holder != null && holder != account) throw new Fail(409, "该手机号已绑定其他账号");
                account.profile.put("phone", phone);
                account.phoneVerified = true;
                return new JSONObject();
            }
            case "GET /v1/me":
                return me(account);
            case "PUT /v1/me": {
                JSONObject profile = new JSONObject();
                for (String field : new String[]{"name", "phone", "email", "city", "bio"}) {
                    String value = body.optString(field).trim();
                    if (value.length() > (field.equals("bio") ? 1000 : 150)) throw new Fail(400, "资料过长，请精简后保存");
                    profile.put(field, value);
                }
                if (!profile.getString("phone").isEmpty()) profile.put("phone", AccountPolicy.phone(profile.getString("phone")));
                // A changed phone has not been verified.
                if (!profile.getString("phone").equals(account.profile.optString("phone"))) account.phoneVerified = false;
                account.profile = profile;
                return me(account);
            }
            case "POST /v1/checkins":
                if (account.sealed) throw new Fail(403, "此账号已封存，只能读取");
                account.lastCheckin = System.currentTimeMillis();
                return me(account);
            case "GET /v1/contacts": {
                JSONArray items = new JSONArray();
                for (JSONObject contact : account.contacts.values()) items.put(contact);
                return new JSONObject().put("items", items);
            }
            case "POST /v1/contacts":
                return saveContact(account, UUID.randomUUID().toString(), body);
            case "GET /v1/subscription":
                return subscription(account)
                        .put("plans", new JSONArray()
                                .put(new JSONObject().put("id", "annual").put("name", "年度服务").put("amount", AccountPolicy.ANNUAL_FEN))
                                .put(new JSONObject().put("id", "lifetime").put("name", "终身服务").put("amount", AccountPolicy.LIFETIME_STORAGE_FEN)))
                        .put("channels", new JSONArray().put(new JSONObject().put("id", "alipay").put("enabled", true)));
            default:
        }
        Matcher contact = CONTACT.matcher(path);
        if (contact.matches() && account.contacts.containsKey(contact.group(1))) {
            String id = contact.group(1);
            if (method.equals("PUT")) return saveContact(account, id, body);
            if (method.equals("DELETE")) {
                for (Map<String, JSONObject> kind : account.records.values())
                    for (JSONObject record : kind.values()) {
                        JSONArray recipients = record.optJSONArray("recipientIds");
                        if (recipients != null && recipients.toString().contains('"' + id + '"'))
                            throw new Fail(409, "该联系人仍是资料的接收人，请先修改对应资料的接收安排");
                    }
                account.contacts.remove(id);
                return new JSONObject();
            }
        }
        if (contact.matches()) throw new Fail(404, "联系人不存在");
        throw new Fail(404, "接口不存在");
    }

    private String acceptedPhone(JSONObject body) throws Exception {
        if (!body.optBoolean("acceptedTerms")) throw new Fail(400, "请先确认登录与注册说明");
        return AccountPolicy.phone(body.optString("phone"));
    }

    private JSONObject sendCode(String purpose, String phone) throws Exception {
        long now = System.currentTimeMillis();
        Long last = sentAt.get(phone);
        if (last != null && now - last < RESEND_WAIT) throw new Fail(429, "验证码发送过于频繁，请稍后再试");
        String code = String.format(Locale.ROOT, "%06d", random.nextInt(1_000_000));
        String id = UUID.randomUUID().toString();
        challenges.put(id, new Challenge(purpose, phone, code, now + CODE_VALID));
        sentAt.put(phone, now);
        lastCodes.put(phone, code);
        System.out.println("SMS " + phone + " " + code);
        return new JSONObject().put("challengeId", id).put("retryAfter", RESEND_WAIT / 1000);
    }

    /** A code is good once, for its purpose and phone, within its time; five wrong tries void it. */
    private void useCode(JSONObject body, String purpose, String phone) throws Fail {
        String id = body.optString("challengeId");
        Challenge challenge = challenges.get(id);
        if (challenge == null || !challenge.purpose.equals(purpose) || !challenge.phone.equals(phone)
                || System.currentTimeMillis() > challenge.expires)
            throw new Fail(400, "验证码已失效，请重新获取");
        if (!challenge.code.equals(body.optString("code"))) {
            if (++challenge.failures >= 5) challenges.remove(id);
            throw new Fail(400, "验证码不正确");
        }
        challenges.remove(id);
    }

    private Account byPhone(String phone) {
        for (Account account : accounts.values())
            if (account.phoneVerified && phone.equals(account.profile.optString("phone"))) return account;
        return null;
    }

    /** An account by its name, or by its verified phone. */
    private Account find(String identifier) {
        String name = identifier.trim();
        for (Account account : accounts.values()) if (account.username.equalsIgnoreCase(name)) return account;
        try { return byPhone(AccountPolicy.phone(name)); } catch (Exception notPhone) { return null; }
    }

    private JSONObject session(Account account) throws JSONException {
        String token = hex(bytes(32));
        tokens.put(token, account.id);
        return new JSONObject().put("token", token).put("role", "user");
    }

    /** A new password ends every session of the account. */
    private void setPassword(Account account, String password) throws Fail {
        if (password.length() < 6 || password.length() > 128) throw new Fail(400, "密码需为6—128位");
        account.password = hash(password);
        account.passwordSetupRequired = false;
        tokens.values().removeIf(account.id::equals);
    }

    private void checkPassword(Account account, String password) throws Fail {
        if (account.password.isEmpty() || !matches(account.password, password)) throw new Fail(403, "当前密码不正确");
    }

    private String newRecoveryCode(Account account) {
        String alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            if (i > 0 && i % 4 == 0) code.append('-');
            code.append(alphabet.charAt(random.nextInt(alphabet.length())));
        }
        account.recoveryCode = hash(code.toString());
        return code.toString();
    }

    private JSONObject saveContact(Account account, String id, JSONObject body) throws Exception {
        JSONObject contact = ContactSyncPlan.payload(body);
        JSONArray others = new JSONArray();
        for (JSONObject other : account.contacts.values()) if (!other.getString("id").equals(id)) others.put(other);
        if (ContactSyncPlan.exists(contact, others)) throw new Fail(409, "已有同类型、同手机号的联系人");
        contact.put("id", id);
        account.contacts.put(id, contact);
        return contact;
    }

    private JSONObject subscription(Account account) throws JSONException {
        return new JSONObject().put("active", account.lifetime || account.expires > System.currentTimeMillis())
                .put("lifetime", account.lifetime).put("expires", account.expires);
    }

    private JSONObject me(Account account) throws JSONException {
        JSONObject node = new JSONObject().put("lastCheckin", account.lastCheckin).put("checkinStartedAt", account.started);
        int media = 0;
        for (String kind : new String[]{"photos", "videos", "audios"})
            for (JSONObject record : records(account, kind).values()) if (record.optString("familyPerson").isEmpty()) media++;
        int recipients = 0;
        for (JSONObject contact : account.contacts.values()) if (contact.optString("kind").equals("recipient")) recipients++;
        JSONObject counts = new JSONObject().put("family", 0).put("messages", records(account, "notes").size())
                .put("assets", records(account, "assets").size()).put("documents", records(account, "documents").size())
                .put("media", media).put("people", recipients);
        return new JSONObject().put("id", account.id).put("username", account.username)
                .put("profile", new JSONObject(account.profile.toString()))
                .put("phoneVerified", account.phoneVerified).put("passwordSetupRequired", account.passwordSetupRequired)
                .put("lastCheckin", account.lastCheckin > 0 ? account.lastCheckin : JSONObject.NULL)
                .put("dueAt", AccountPolicy.dueAt(node)).put("sealed", account.sealed)
                .put("subscription", subscription(account)).put("counts", counts);
    }

    private static Map<String, JSONObject> records(Account account, String kind) {
        return account.records.computeIfAbsent(kind, k -> new LinkedHashMap<>());
    }

    private byte[] bytes(int length) {
        byte[] value = new byte[length];
        random.nextBytes(value);
        return value;
    }

    private String hash(String secret) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest((salt + secret).getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    private boolean matches(String stored, String secret) {
        return MessageDigest.isEqual(stored.getBytes(StandardCharsets.UTF_8), hash(secret).getBytes(StandardCharsets.UTF_8));
    }

    private static String hex(byte[] value) {
        StringBuilder text = new StringBuilder();
        for (byte b : value) text.append(String.format(Locale.ROOT, "%02x", b & 255));
        return text.toString();
    }
}
