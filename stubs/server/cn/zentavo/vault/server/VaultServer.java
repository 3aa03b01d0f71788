package cn.zentavo.vault.server;

import cn.zentavo.vault.AccountPolicy;
import cn.zentavo.vault.ContactSyncPlan;
import cn.zentavo.vault.FamilyPolicy;
import cn.zentavo.vault.FamilyTreeLayout;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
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
 * (accounts, tokens, check-ins, contacts, subscription orders, notes, assets, media and document
 * uploads, the family tree, links and heirs, recipient links, received items) and the update
 * files. Rules that the app's classes hold are applied by calling them. Staff actions that no
 * screen makes (markPaid, verifyDeath) are methods that only tests call. It also stands in for the SMS gateway: each code it "sends" is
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
        /** The stored bytes of photos, videos, audios and documents, by kind + "/" + id. */
        final Map<String, byte[]> content = new HashMap<>();
        final Map<String, Upload> uploads = new HashMap<>();
        /** Subscription orders, newest first, and the order made for each requestId. */
        final List<JSONObject> orders = new ArrayList<>();
        final Map<String, JSONObject> orderRequests = new HashMap<>();
        /** The family tree {owner, self, people, version, frozen}, or null before it is created. */
        JSONObject family;
        /** The heir arrangement {heir, state, version}, or null. */
        JSONObject heir;
        /** Recipient links by contact id: {contact_id, owner, receiver, state, version}. */
        final Map<String, JSONObject> recipientLinks = new LinkedHashMap<>();
    }

    /** An upload in progress: its metadata, and its base64 chunks or its raw bytes so far. */
    static final class Upload {
        JSONObject meta;
        final Map<Integer, byte[]> chunks = new HashMap<>();
        final ByteArrayOutputStream raw = new ByteArrayOutputStream();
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
        // PORT APK VERSION_CODE VERSION also serves APK as the update under /download/.
        if (args.length > 3) server.release(new File(args[1]), Integer.parseInt(args[2]), args[3]);
        System.out.println("Vault replacement server on " + server.url()
                + " (run the app with -Dvault.server=" + server.url() + " -Dvault.updates=" + server.url() + ")");
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        Object answer;
        try {
            byte[] raw = exchange.getRequestBody().readAllBytes();
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            boolean binary = type != null && type.startsWith("application/octet-stream");
            JSONObject body = binary || raw.length == 0 ? new JSONObject() : new JSONObject(new String(raw, StandardCharsets.UTF_8));
            String header = exchange.getRequestHeaders().getFirst("Authorization");
            String token = header != null && header.startsWith("Bearer ") ? header.substring(7) : "";
            Map<String, String> query = new HashMap<>();
            String rawQuery = exchange.getRequestURI().getRawQuery();
            if (rawQuery != null) for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) query.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
            synchronized (this) {
                answer = route(exchange.getRequestMethod(), exchange.getRequestURI().getRawPath(), query, body, raw, token);
            }
        } catch (Fail failure) {
            status = failure.status;
            answer = error(failure.getMessage());
        } catch (JSONException failure) {
            status = 400;
            answer = error("请求格式不正确");
        } catch (Exception failure) {
            // The app's own rules (AccountPolicy, ContactSyncPlan, FamilyPolicy) throw with the message to show.
            status = 400;
            answer = error(failure.getMessage() == null ? "请求无效" : failure.getMessage());
        }
        boolean bytes = answer instanceof byte[];
        byte[] data = bytes ? (byte[]) answer : answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", bytes ? "application/octet-stream" : "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, data.length);
        try (OutputStream output = exchange.getResponseBody()) { output.write(data); }
    }

    private static JSONObject error(String message) {
        try { return new JSONObject().put("error", message); } catch (JSONException e) { throw new IllegalStateException(e); }
    }

    private Object route(String method, String path, Map<String, String> query, JSONObject body, byte[] raw,
                         String token) throws Exception {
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
            case "GET /download/release.json":
                if (release == null) throw new Fail(404, "暂无可用更新");
                return release;
            case "GET /download/android.apk":
                if (release == null) throw new Fail(404, "暂无可用更新");
                return Files.readAllBytes(apk.toPath());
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
        return more(account, method, path, query, body, raw);
    }

    private static final int CHUNK = 256 * 1024, BATCH = 4 * 1024 * 1024;
    private static final Pattern ORDER = Pattern.compile("/v1/subscription/orders/([a-f0-9-]{36})/(pay|reconcile|cancel)");
    private static final Pattern FAMILY_MEDIA = Pattern.compile("/v1/family-media/([a-f0-9-]{36})/([a-zA-Z0-9_-]{1,80})(/.+)");
    private static final Pattern ITEM = Pattern.compile("/(notes|assets|photos|videos|audios|documents)(?:/([a-f0-9-]{36})(?:/content|/chunks/([0-9]+))?)?");
    private static final Pattern UPLOAD = Pattern.compile("/(photo|document|video|audio)-uploads/([a-f0-9-]{36})(?:/(commit)|/chunks/([0-9]+)|/blocks/([0-9]+))?");
    private static final Pattern RECEIVED = Pattern.compile("/v1/received/([a-f0-9-]{36})/(notes|photos|videos|audios|assets|documents)(?:/([a-f0-9-]{36})(/content)?)?");
    private static final Pattern FAMILY_LINK = Pattern.compile("/v1/family/links/([a-f0-9-]{36})");
    private static final Pattern HEIR = Pattern.compile("/v1/family/heirs/([a-f0-9-]{36})");
    private static final Pattern RECIPIENT_LINK = Pattern.compile("/v1/recipient-links/([a-f0-9-]{36})");

    private final List<JSONObject> familyLinks = new ArrayList<>();
    private File apk;
    private JSONObject release;

    /**
     * Serves apk as the update: release.json is computed from the file now, and the download
     * reads the file at each request.
     */
    public synchronized void release(File apk, int versionCode, String version, String... changes) throws Exception {
        this.apk = apk;
        release = new JSONObject().put("versionCode", versionCode).put("version", version)
                .put("sha256", sha256(Files.readAllBytes(apk.toPath()))).put("apk", "/download/android.apk")
                .put("changes", new JSONArray(changes));
    }

    /** Staff action: the payment of an order has arrived. Only tests call it. */
    public synchronized void markPaid(String orderId) throws Exception {
        for (Account account : accounts.values())
            for (JSONObject order : account.orders)
                if (order.getString("id").equals(orderId) && order.getString("state").equals("pending")) {
                    order.put("state", "paid");
                    if (order.getString("plan").equals("lifetime")) account.lifetime = true;
                    else account.expires = ZonedDateTime.ofInstant(Instant.ofEpochMilli(
                            Math.max(account.expires, System.currentTimeMillis())), ZoneId.of("Asia/Shanghai"))
                            .plusYears(1).toInstant().toEpochMilli();
                }
    }

    /**
     * Staff action: the death of the account named username is verified. The account is sealed,
     * its tree frozen and handed to an heir who accepted, and its items open to its receivers.
     * Only tests call it.
     */
    public synchronized void verifyDeath(String username) throws Exception {
        Account owner = find(username);
        owner.sealed = true;
        if (owner.family != null) owner.family.put("frozen", true);
        if (owner.heir != null && owner.heir.getString("state").matches("accepted|review"))
            owner.heir.put("state", "transferred").put("version", owner.heir.getInt("version") + 1);
    }

    private Object more(Account account, String method, String path, Map<String, String> query, JSONObject body,
                        byte[] raw) throws Exception {
        switch (method + " " + path) {
            case "POST /v1/subscription/orders": {
                JSONObject known = account.orderRequests.get(body.optString("requestId"));
                if (known != null) return known;
                String plan = body.optString("plan");
                if (!plan.equals("annual") && !plan.equals("lifetime")) throw new Fail(400, "套餐不存在");
                if (!body.optString("channel").equals("alipay")) throw new Fail(400, "该支付方式暂未开放");
                if (!body.optString("requestId").matches("[A-Za-z0-9-]{8,64}")) throw new Fail(400, "请求编号无效");
                if (account.lifetime) throw new Fail(409, "终身服务已开通，无需再次购买");
                JSONObject order = new JSONObject().put("id", UUID.randomUUID().toString()).put("plan", plan)
                        .put("amount", plan.equals("annual") ? AccountPolicy.ANNUAL_FEN : AccountPolicy.LIFETIME_STORAGE_FEN)
                        .put("channel", "alipay").put("state", "pending").put("created", System.currentTimeMillis());
                account.orders.add(0, order);
                account.orderRequests.put(body.getString("requestId"), order);
                return order;
            }
            case "GET /v1/subscription/orders":
                return page(account.orders, query, 50);
            case "GET /v1/family": {
                Account owner = managed(account, query.getOrDefault("owner", ""));
                if (owner.family == null) throw new Fail(404, "族谱不存在");
                return owner.family;
            }
            case "PUT /v1/family":
                return saveFamily(managed(account, body.optString("owner")), body);
            case "GET /v1/family/search": {
                String name = query.getOrDefault("q", "").trim();
                if (name.length() < 2) throw new Fail(400, "请输入至少两个字");
                JSONArray items = new JSONArray();
                for (Account other : accounts.values()) if (other != account && other.family != null) {
                    JSONArray people = other.family.getJSONArray("people");
                    for (int i = 0; i < people.length(); i++) {
                        JSONObject person = people.getJSONObject(i);
                        if (person.optBoolean("searchable") && person.optString("name").contains(name))
                            items.put(new JSONObject().put("owner", other.id).put("person", person.getString("id"))
                                    .put("name", person.optString("name")).put("place", person.optString("place"))
                                    .put("birth", person.optString("birth")).put("death", person.optString("death")));
                    }
                }
                return new JSONObject().put("items", items);
            }
            case "POST /v1/family/links": {
                Account other = accounts.get(body.optString("owner"));
                if (other == null || other == account || other.family == null) throw new Fail(404, "对方族谱不存在");
                JSONObject target = person(other.family, body.optString("targetPerson"));
                if (target == null || !target.optBoolean("searchable")) throw new Fail(404, "该人物未公开寻亲线索");
                if (account.family == null || person(account.family, body.optString("person")) == null)
                    throw new Fail(400, "请先在自己的族谱中选择人物");
                if (!body.optBoolean("confirmed")) throw new Fail(400, "请先确认是同一祖先");
                JSONObject link = new JSONObject().put("id", UUID.randomUUID().toString()).put("initiator", account.id)
                        .put("invitee", other.id).put("person", body.getString("person"))
                        .put("targetPerson", target.getString("id")).put("state", "pending");
                familyLinks.add(link);
                return familyLink(link, account);
            }
            case "GET /v1/family/links": {
                JSONArray items = new JSONArray();
                for (JSONObject link : familyLinks)
                    if (link.getString("initiator").equals(account.id) || link.getString("invitee").equals(account.id))
                        items.put(familyLink(link, account));
                return new JSONObject().put("items", items);
            }
            case "GET /v1/family/heirs": {
                JSONArray items = new JSONArray(), managed = new JSONArray();
                for (Account owner : accounts.values()) {
                    JSONObject heir = owner.heir;
                    if (heir == null || heir.getString("state").equals("revoked")) continue;
                    if (owner == account || heir.getString("heir").equals(account.id)) items.put(heirView(owner));
                    if (heir.getString("heir").equals(account.id) && heir.getString("state").equals("transferred"))
                        managed.put(new JSONObject().put("owner", owner.id));
                }
                return new JSONObject().put("items", items).put("managed", managed);
            }
            case "POST /v1/family/heirs": {
                Account heir = find(body.optString("username"));
                if (heir == null || heir == account) throw new Fail(404, "传承人账号不存在");
                if (account.heir != null && account.heir.getString("state").equals("transferred"))
                    throw new Fail(409, "族谱已移交，不能更换传承人");
                int version = account.heir == null ? 0 : account.heir.getInt("version");
                account.heir = new JSONObject().put("heir", heir.id).put("state", "invited").put("version", version + 1);
                return heirView(account);
            }
            case "GET /v1/recipient-links": {
                JSONArray items = new JSONArray();
                for (Account owner : accounts.values())
                    for (JSONObject link : owner.recipientLinks.values())
                        if (owner == account || link.getString("receiver").equals(account.id)) items.put(recipientLink(link));
                return new JSONObject().put("items", items);
            }
            case "POST /v1/recipient-links": {
                JSONObject contact = account.contacts.get(body.optString("contactId"));
                if (contact == null || !contact.optString("kind").equals("recipient")) throw new Fail(404, "接收人不存在");
                Account receiver = find(body.optString("username"));
                if (receiver == null || receiver == account) throw new Fail(404, "对方账号不存在");
                JSONObject old = account.recipientLinks.get(contact.getString("id"));
                int version = old == null ? 0 : old.getInt("version");
                if (body.optInt("version", -1) != version) throw new Fail(409, "接收安排已变化，请刷新后再操作");
                JSONObject link = new JSONObject().put("contact_id", contact.getString("id")).put("owner", account.id)
                        .put("receiver", receiver.id).put("state", "invited").put("version", version + 1);
                account.recipientLinks.put(contact.getString("id"), link);
                return recipientLink(link);
            }
            case "POST /v1/death-reports": {
                Account owner = accounts.get(body.optString("owner"));
                if (owner == null || receiverContacts(owner, account, false).isEmpty())
                    throw new Fail(403, "只有已接受接收安排的账号可以提交核验");
                if (body.optString("evidence").trim().length() < 10) throw new Fail(400, "请填写至少10个字的材料与核验说明");
                return new JSONObject().put("state", "review");
            }
            case "GET /v1/received": {
                JSONArray items = new JSONArray();
                for (Account owner : accounts.values())
                    if (!receiverContacts(owner, account, true).isEmpty())
                        items.put(new JSONObject().put("owner", owner.id).put("username", owner.username));
                return new JSONObject().put("items", items);
            }
            default:
        }
        Matcher match;
        if ((match = ORDER.matcher(path)).matches() && method.equals("POST")) {
            JSONObject order = null;
            for (JSONObject known : account.orders) if (known.getString("id").equals(match.group(1))) order = known;
            if (order == null) throw new Fail(404, "订单不存在");
            switch (match.group(2)) {
                case "pay":
                    if (!order.getString("state").equals("pending")) throw new Fail(409, "订单不是待支付状态");
                    String fields = "app_id=vault-replacement&out_trade_no=" + order.getString("id")
                            + "&total_amount=" + String.format(Locale.ROOT, "%.2f", order.getLong("amount") / 100.0)
                            + "&subject=" + URLEncoder.encode(order.getString("plan").equals("annual") ? "年度服务" : "终身服务", StandardCharsets.UTF_8);
                    // This sign is a salted SHA-256 of the fields, unlike an Alipay order string,
                    // which is signed with the merchant's RSA key.
                    return new JSONObject().put("orderId", order.getString("id")).put("orderString", fields + "&sign=" + hash(fields));
                case "cancel":
                    if (!order.getString("state").equals("pending")) throw new Fail(409, "只有待支付订单可以取消");
                    return order.put("state", "cancelled");
                default:
                    return order;
            }
        }
        if ((match = FAMILY_MEDIA.matcher(path)).matches()) {
            Account owner = managed(account, match.group(1));
            if (owner.family == null || person(owner.family, match.group(2)) == null) throw new Fail(404, "族谱人物不存在");
            return media(owner, match.group(2), method, match.group(3), query, body, raw);
        }
        if (ITEM.matcher(path.substring(3)).matches() || UPLOAD.matcher(path.substring(3)).matches())
            return media(account, null, method, path.substring(3), query, body, raw);
        if ((match = RECEIVED.matcher(path)).matches() && method.equals("GET")) {
            Account owner = accounts.get(match.group(1));
            List<String> named = owner == null ? new ArrayList<>() : receiverContacts(owner, account, true);
            if (named.isEmpty()) throw new Fail(403, "资料尚未开放");
            List<JSONObject> open = new ArrayList<>();
            for (JSONObject record : records(owner, match.group(2)).values())
                for (String id : named) if (recipientIds(record).contains(id)) { open.add(record); break; }
            if (match.group(3) == null) {
                List<JSONObject> items = new ArrayList<>();
                for (JSONObject record : open) items.add(summary(record));
                return page(items, query, 20);
            }
            for (JSONObject record : open) if (record.getString("id").equals(match.group(3)))
                return match.group(4) == null ? full(record) : content(owner, match.group(2), record);
            throw new Fail(404, "资料不存在");
        }
        if ((match = FAMILY_LINK.matcher(path)).matches() && method.equals("POST")) {
            for (JSONObject link : familyLinks) if (link.getString("id").equals(match.group(1))) {
                boolean invitee = link.getString("invitee").equals(account.id);
                if (!invitee && !link.getString("initiator").equals(account.id)) break;
                String action = body.optString("action"), state = link.getString("state");
                if (invitee && state.equals("pending") && action.matches("accept|reject"))
                    link.put("state", action.equals("accept") ? "confirmed" : "rejected");
                else if (action.equals("revoke") && state.matches("pending|confirmed")) link.put("state", "revoked");
                else throw new Fail(409, "此关联当前不能这样操作");
                return familyLink(link, account);
            }
            throw new Fail(404, "关联不存在");
        }
        if ((match = HEIR.matcher(path)).matches() && method.equals("POST")) {
            Account owner = accounts.get(match.group(1));
            JSONObject heir = owner == null ? null : owner.heir;
            if (heir == null || !(owner == account || heir.getString("heir").equals(account.id))) throw new Fail(404, "传承安排不存在");
            if (body.optInt("version", -1) != heir.getInt("version")) throw new Fail(409, "传承安排已变化，请刷新后再操作");
            String action = body.optString("action"), state = heir.getString("state");
            boolean isOwner = owner == account;
            if (action.equals("revoke") && isOwner && !state.matches("transferred|revoked")) heir.put("state", "revoked");
            else if (action.equals("accept") && !isOwner && state.equals("invited")) heir.put("state", "accepted");
            else if (action.equals("report") && !isOwner && state.equals("accepted")) {
                if (body.optString("evidence").trim().length() < 10) throw new Fail(400, "请填写至少10个字的证据材料说明");
                heir.put("state", "review");
            } else throw new Fail(409, "传承安排当前不能这样操作");
            heir.put("version", heir.getInt("version") + 1);
            return heirView(owner);
        }
        if ((match = RECIPIENT_LINK.matcher(path)).matches() && method.equals("POST")) {
            for (Account owner : accounts.values()) {
                JSONObject link = owner.recipientLinks.get(match.group(1));
                if (link == null || !(owner == account || link.getString("receiver").equals(account.id))) continue;
                if (body.optInt("version", -1) != link.getInt("version")) throw new Fail(409, "接收安排已变化，请刷新后再操作");
                String action = body.optString("action");
                boolean receiver = link.getString("receiver").equals(account.id);
                if (action.equals("revoke") && owner == account) link.put("state", "revoked");
                else if (receiver && link.getString("state").equals("invited") && action.matches("accept|reject"))
                    link.put("state", action.equals("accept") ? "accepted" : "rejected");
                else throw new Fail(409, "接收安排当前不能这样操作");
                link.put("version", link.getInt("version") + 1);
                return recipientLink(link);
            }
            throw new Fail(404, "接收安排不存在");
        }
        throw new Fail(404, "接口不存在");
    }

    /**
     * The records of one kind and their uploads, on owner's account. person, when set, limits
     * them to that family person's media (the /v1/family-media/ paths).
     */
    private Object media(Account owner, String person, String method, String path, Map<String, String> query,
                         JSONObject body, byte[] raw) throws Exception {
        Matcher item = ITEM.matcher(path), upload = UPLOAD.matcher(path);
        if (item.matches()) {
            String kind = item.group(1), id = item.group(2);
            Map<String, JSONObject> all = records(owner, kind);
            if (id == null && method.equals("GET")) {
                List<JSONObject> items = new ArrayList<>();
                for (JSONObject record : all.values())
                    if (person == null || person.equals(record.optString("familyPerson"))) items.add(summary(record));
                return kind.equals("notes") ? new JSONObject().put("items", new JSONArray(items)) : page(items, query, 20);
            }
            JSONObject record = id == null ? null : all.get(id);
            if (record != null && person != null && !person.equals(record.optString("familyPerson"))) record = null;
            boolean text = kind.equals("notes") || kind.equals("assets");
            if (id != null && method.equals("PUT") && text && path.endsWith(id)) {
                int version = record == null ? 0 : record.getInt("version");
                if (body.optInt("version", -1) != version) throw new Fail(409, "资料已在其他设备修改，请返回列表刷新后再编辑");
                JSONObject saved = new JSONObject().put("id", id).put("title", title(body))
                        .put("recipientIds", recipients(owner, body.optJSONArray("recipientIds"), false))
                        .put("version", version + 1).put("updated", System.currentTimeMillis());
                if (kind.equals("notes")) {
                    String words = body.optString("body").trim();
                    if (words.isEmpty() || words.length() > 3000) throw new Fail(400, "请填写正文（最多3000字）");
                    saved.put("body", words);
                } else for (String field : new String[]{"category", "institution", "reference", "note"})
                    saved.put(field, body.optString(field).trim());
                all.put(id, saved);
                return saved;
            }
            if (record == null) throw new Fail(404, "资料不存在");
            if (path.endsWith("/content") && method.equals("GET") && !kind.equals("photos")) return content(owner, kind, record);
            if (item.group(3) != null && method.equals("GET") && kind.equals("photos")) {
                byte[] data = owner.content.get("photos/" + id);
                long start = Long.parseLong(item.group(3)) * CHUNK;
                if (start >= data.length) throw new Fail(404, "分块不存在");
                return new JSONObject().put("data", Base64.getEncoder().encodeToString(Arrays.copyOfRange(data, (int) start,
                        (int) Math.min(data.length, start + CHUNK))));
            }
            if (path.endsWith(id)) switch (method) {
                case "GET":
                    return full(record);
                case "PUT":
                    if (body.optInt("version", -1) != record.getInt("version")) throw new Fail(409, "资料已在其他设备修改，请返回列表刷新后再编辑");
                    record.put("title", title(body))
                            .put("recipientIds", recipients(owner, body.optJSONArray("recipientIds"), !record.optString("familyPerson").isEmpty()))
                            .put("version", record.getInt("version") + 1).put("updated", System.currentTimeMillis());
                    return full(record);
                case "DELETE":
                    if (!String.valueOf(record.getInt("version")).equals(query.get("version")))
                        throw new Fail(409, "资料已在其他设备修改，请返回列表刷新后再删除");
                    all.remove(id);
                    owner.content.remove(kind + "/" + id);
                    return new JSONObject();
                default:
            }
        }
        if (upload.matches()) {
            String kind = upload.group(1) + "s", id = upload.group(2), key = kind + "/" + id;
            boolean chunked = kind.equals("photos") || kind.equals("documents");
            JSONObject record = records(owner, kind).get(id);
            Upload open = owner.uploads.get(key);
            if (upload.group(3) == null && upload.group(4) == null && upload.group(5) == null && method.equals("PUT")) {
                if (record == null) {
                    String familyPerson = person != null ? person : body.optString("familyPerson");
                    if (!familyPerson.isEmpty() && (owner.family == null || person(owner.family, familyPerson) == null))
                        throw new Fail(404, "族谱人物不存在");
                    if (body.optLong("size") <= 0 || !body.optString("sha256").matches("[0-9a-f]{64}") || body.optString("mime").isEmpty())
                        throw new Fail(400, "文件信息不完整");
                    JSONObject meta = new JSONObject().put("id", id).put("title", title(body))
                            .put("recipientIds", recipients(owner, body.optJSONArray("recipientIds"), !familyPerson.isEmpty()))
                            .put("size", body.getLong("size")).put("sha256", body.getString("sha256"))
                            .put("mime", body.getString("mime")).put("storage", "original").put("familyPerson", familyPerson)
                            .put("preview", body.optString("preview")).put("thumbnail", body.optString("thumbnail"));
                    // The same file reopens its upload, which keeps what arrived; another one starts again.
                    if (open == null || open.meta.getLong("size") != meta.getLong("size")
                            || !open.meta.getString("sha256").equals(meta.getString("sha256")))
                        owner.uploads.put(key, open = new Upload());
                    open.meta = meta;
                }
                return chunked ? new JSONObject().put("received", record != null ? new JSONArray() : new JSONArray(new java.util.TreeSet<>(open.chunks.keySet())))
                        .put("committed", record != null)
                        : new JSONObject().put("nextIndex", record != null ? 0 : (open.raw.size() + CHUNK - 1) / CHUNK)
                        .put("committed", record != null).put("batchSize", BATCH);
            }
            if (upload.group(3) != null && method.equals("POST") && record != null) return full(record);
            if (open == null) throw new Fail(404, "上传不存在，请重新开始");
            long size = open.meta.getLong("size");
            if (upload.group(4) != null && chunked && method.equals("PUT")) {
                byte[] data = Base64.getDecoder().decode(body.optString("data"));
                int index = Integer.parseInt(upload.group(4));
                if (data.length == 0 || data.length > CHUNK || (long) index * CHUNK >= size) throw new Fail(400, "分块无效");
                open.chunks.put(index, data);
                return new JSONObject();
            }
            if (upload.group(5) != null && !chunked && method.equals("PUT")) {
                int held = open.raw.size();
                if (Integer.parseInt(upload.group(5)) != (held + CHUNK - 1) / CHUNK) throw new Fail(409, "上传位置不一致，请重试");
                if (raw.length == 0 || raw.length > BATCH || held + raw.length > size
                        || (raw.length % CHUNK != 0 && held + raw.length != size)) throw new Fail(400, "数据块无效");
                open.raw.write(raw);
                return new JSONObject().put("nextIndex", (open.raw.size() + CHUNK - 1) / CHUNK);
            }
            if (upload.group(3) != null && method.equals("POST")) {
                ByteArrayOutputStream joined = open.raw;
                if (chunked) {
                    joined = new ByteArrayOutputStream();
                    for (int index = 0; joined.size() < size && open.chunks.containsKey(index); index++) joined.write(open.chunks.get(index));
                }
                byte[] data = joined.toByteArray();
                if (data.length != size || !sha256(data).equals(open.meta.getString("sha256"))) {
                    owner.uploads.remove(key);
                    throw new Fail(400, "文件校验未通过，请重新上传");
                }
                record = open.meta.put("version", 1).put("updated", System.currentTimeMillis());
                records(owner, kind).put(id, record);
                owner.content.put(key, data);
                owner.uploads.remove(key);
                return full(record);
            }
        }
        throw new Fail(404, "接口不存在");
    }

    private static String title(JSONObject body) throws Fail {
        String title = body.optString("title").trim();
        if (title.isEmpty() || title.length() > 100) throw new Fail(400, "请填写标题（最多100字）");
        return title;
    }

    /** 1 to 10 of the account's own recipient contacts; none is allowed only where optional. */
    private static JSONArray recipients(Account account, JSONArray ids, boolean optional) throws Exception {
        JSONArray chosen = ids == null ? new JSONArray() : ids;
        if ((!optional && chosen.length() == 0) || chosen.length() > 10) throw new Fail(400, "请选择1至10位接收人");
        for (int i = 0; i < chosen.length(); i++) {
            JSONObject contact = account.contacts.get(chosen.getString(i));
            if (contact == null || !contact.optString("kind").equals("recipient")) throw new Fail(400, "接收人不存在，请刷新后重试");
        }
        return chosen;
    }

    private static List<String> recipientIds(JSONObject record) {
        List<String> ids = new ArrayList<>();
        JSONArray values = record.optJSONArray("recipientIds");
        if (values != null) for (int i = 0; i < values.length(); i++) ids.add(values.optString(i));
        return ids;
    }

    /** A list row: the record without its text, preview and recipients. */
    private static JSONObject summary(JSONObject record) throws JSONException {
        JSONObject row = new JSONObject();
        for (String key : new String[]{"id", "title", "category", "size", "updated", "thumbnail", "familyPerson", "mime"})
            if (record.has(key)) row.put(key, record.get(key));
        return row;
    }

    /** The record as GET answers it: a photo's or video's stored preview as imageBase64. */
    private static JSONObject full(JSONObject record) throws JSONException {
        JSONObject copy = new JSONObject(record.toString());
        String preview = (String) copy.remove("preview");
        copy.remove("thumbnail");
        if (preview != null && !preview.isEmpty()) copy.put("imageBase64", preview);
        return copy;
    }

    private static byte[] content(Account owner, String kind, JSONObject record) throws Exception {
        byte[] data = owner.content.get(kind + "/" + record.getString("id"));
        if (data == null || kind.equals("photos")) throw new Fail(404, "资料不存在");
        return data;
    }

    private static JSONObject page(List<JSONObject> all, Map<String, String> query, int size) throws JSONException {
        int offset = Math.max(0, Integer.parseInt(query.getOrDefault("offset", "0")));
        JSONArray items = new JSONArray();
        for (int i = offset; i < Math.min(all.size(), offset + size); i++) items.put(all.get(i));
        return new JSONObject().put("items", items).put("nextOffset", offset + size < all.size() ? offset + size : JSONObject.NULL);
    }

    /** The contacts of owner that name receiver in an accepted link; once sealed, when sealed is asked. */
    private static List<String> receiverContacts(Account owner, Account receiver, boolean sealed) throws JSONException {
        List<String> ids = new ArrayList<>();
        if (sealed && !owner.sealed) return ids;
        for (JSONObject link : owner.recipientLinks.values())
            if (link.getString("receiver").equals(receiver.id) && link.getString("state").equals("accepted"))
                ids.add(link.getString("contact_id"));
        return ids;
    }

    private JSONObject recipientLink(JSONObject link) throws JSONException {
        return new JSONObject(link.toString())
                .put("ownerName", accounts.get(link.getString("owner")).username)
                .put("receiverName", accounts.get(link.getString("receiver")).username);
    }

    /** The account itself, when ownerId is empty or its own, or the owner whose tree was handed to it. */
    private Account managed(Account account, String ownerId) throws Exception {
        if (ownerId.isEmpty() || ownerId.equals(account.id)) return account;
        Account owner = accounts.get(ownerId);
        if (owner == null || owner.heir == null || !owner.heir.getString("heir").equals(account.id)
                || !owner.heir.getString("state").equals("transferred")) throw new Fail(403, "无权管理此族谱");
        return owner;
    }

    private JSONObject heirView(Account owner) throws JSONException {
        return new JSONObject().put("owner", owner.id).put("heir", accounts.get(owner.heir.getString("heir")).username)
                .put("state", owner.heir.getString("state")).put("version", owner.heir.getInt("version"));
    }

    private static JSONObject person(JSONObject family, String id) throws JSONException {
        JSONArray people = family.getJSONArray("people");
        for (int i = 0; i < people.length(); i++) if (people.getJSONObject(i).optString("id").equals(id)) return people.getJSONObject(i);
        return null;
    }

    /** The whole tree, checked by the app's own family rules; a frozen tree keeps who its self is. */
    private JSONObject saveFamily(Account owner, JSONObject body) throws Exception {
        int version = owner.family == null ? 0 : owner.family.getInt("version");
        if (body.optInt("version", -1) != version) throw new Fail(409, "族谱已在其他设备修改，请刷新后再编辑");
        JSONArray people = body.getJSONArray("people");
        FamilyPolicy.validate(people);
        if (new FamilyTreeLayout(people).conflict) throw new Fail(400, "辈分关系存在冲突，请核对父母与子女");
        String self = body.optString("self");
        JSONObject tree = new JSONObject().put("owner", owner.id).put("self", self).put("people", people)
                .put("version", version + 1).put("frozen", owner.family != null && owner.family.optBoolean("frozen"));
        if (person(tree, self) == null) throw new Fail(400, "族谱中没有本人");
        if (tree.getBoolean("frozen") && !self.equals(owner.family.getString("self"))) throw new Fail(403, "已故本人的资料已封存");
        owner.family = tree;
        return tree;
    }

    /** A family link as viewer sees it; once confirmed, each side's generation to the shared person. */
    private JSONObject familyLink(JSONObject link, Account viewer) throws Exception {
        Account initiator = accounts.get(link.getString("initiator")), invitee = accounts.get(link.getString("invitee"));
        JSONObject a = initiator.family == null ? null : person(initiator.family, link.getString("person"));
        JSONObject b = invitee.family == null ? null : person(invitee.family, link.getString("targetPerson"));
        JSONArray clues = new JSONArray();
        for (JSONObject clue : new JSONObject[]{a, b})
            clues.put(clue == null ? JSONObject.NULL : new JSONObject().put("name", clue.optString("name"))
                    .put("birth", clue.optString("birth")).put("death", clue.optString("death")).put("place", clue.optString("place")));
        boolean incoming = invitee == viewer;
        JSONObject view = new JSONObject().put("id", link.getString("id"))
                .put("counterparty", (incoming ? initiator : invitee).username).put("clues", clues)
                .put("ancestorA", a == null ? "" : a.optString("name")).put("ancestorB", b == null ? "" : b.optString("name"))
                .put("state", link.getString("state")).put("incoming", incoming);
        if (link.getString("state").equals("confirmed") && a != null && b != null) {
            Account mine = incoming ? invitee : initiator, theirs = incoming ? initiator : invitee;
            JSONObject mySide = incoming ? b : a, theirSide = incoming ? a : b;
            view.put("relation", new JSONObject()
                    .put("label", mySide.optString("name") + "：" + FamilyPolicy.relation(mine.family.getJSONArray("people"),
                            mine.family.getString("self"), mySide.getString("id")))
                    .put("note", "对方记载的" + theirSide.optString("name") + "：" + FamilyPolicy.relation(
                            theirs.family.getJSONArray("people"), theirs.family.getString("self"), theirSide.getString("id"))));
        }
        return view;
    }

    private static String sha256(byte[] data) throws Exception {
        return hex(MessageDigest.getInstance("SHA-256").digest(data));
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
        JSONObject counts = new JSONObject().put("family", account.family == null ? 0 : account.family.getJSONArray("people").length()).put("messages", records(account, "notes").size())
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
