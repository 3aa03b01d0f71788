/*
 * Holds one in-memory login session for the server API: a bearer token, a copy of the account
 * object, and a generation counter that each clear bumps. Every authenticated call reads the
 * generation and token under the lock, does the network work outside it, and then rejects the
 * result if the generation changed, so a logout or re-login during a slow call cannot let stale
 * data through. Calls go through swappable transports for JSON, JSON with upload progress, and raw
 * byte blocks; INSTANCE wires them to HttpURLConnection helpers. A login must succeed first, and
 * its /v1/me load supplies the account id that the ...ForAccount methods check.
 */
package cn.zentavo.vault;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 服务器 API 的本地会话。令牌与账号信息仅保存在内存中，退出或收到 401 时清除。
 */
public final class OnlineSession {
    /**
     * Receives a percentage from 0 to 100 after each chunk is written, so it reaches 100 only when
     * the whole body has been sent.
     */
    public interface Progress { void sent(int percent); }

    /**
     * An empty token means the call is unauthenticated; the HTTP helper then sends no
     * Authorization header.
     */
    interface Transport { JSONObject call(String path, String method, JSONObject body, String token) throws Exception; }
    interface ProgressTransport { JSONObject call(String path, String method, JSONObject body, String token, Progress progress) throws Exception; }
    /**
     * Only the first length bytes of block are sent.
     */
    interface BinaryTransport { JSONObject call(String path, byte[] block, int length, String token, Progress progress) throws Exception; }
    private final Transport transport;
    private final ProgressTransport progressTransport;
    private final BinaryTransport binaryTransport;
    // The system property vault.server points the app at another server, such as the replacement in stubs/.
    public static final String BASE = System.getProperty("vault.server", "https://api.vault-host.example");
    /**
     * Both method references resolve to the http overload whose parameter count matches the
     * interface.
     */
    public static final OnlineSession INSTANCE = new OnlineSession(OnlineSession::http, OnlineSession::http, OnlineSession::httpBinary);
    /**
     * The empty string, not null, marks a logged-out session; loggedIn tests only this.
     */
    private String token = "";
    /**
     * Set only from validated /v1/me or /v1/checkins responses, and always as a copy.
     */
    private JSONObject me;
    /**
     * Incremented by every clear; in-flight calls compare their saved value against it to detect a
     * logout or re-login.
     */
    private long generation = 0;

    /**
     * The shorter constructors leave the progress and binary transports null, so uploads fall back
     * to the plain transport and byte uploads fail.
     */
    OnlineSession(Transport transport) { this(transport, null); }
    OnlineSession(Transport transport, ProgressTransport progressTransport) { this(transport, progressTransport, null); }
    OnlineSession(Transport transport, ProgressTransport progressTransport, BinaryTransport binaryTransport) {
        this.transport = transport;
        this.progressTransport = progressTransport;
        this.binaryTransport = binaryTransport;
    }

    public synchronized boolean loggedIn() { return !token.isEmpty(); }
    public synchronized void clear() { token = ""; me = null; generation++; }
    /**
     * Returns a deep copy made by a string round trip, so callers cannot change the stored
     * account; it returns null when no account is loaded or the copy fails.
     */
    public synchronized JSONObject snapshot() {
        JSONObject copy = null;
        try {
            if (me != null) copy = new JSONObject(me.toString());
        } catch (Exception ignored) {}
        return copy;
    }

    public void login(String username, String password) throws Exception {
        loginBody("/v1/auth/login", new JSONObject().put("username", username).put("password", password));
    }

    public void loginPhone(JSONObject body) throws Exception { loginBody("/v1/accounts/phone-login", body); }

    /**
     * Clears the session first, so a failed login never leaves the previous account active.
     */
    private void loginBody(String path, JSONObject body) throws Exception {
        clear();
        long sessionGeneration;
        synchronized (this) { sessionGeneration = generation; }
        JSONObject created = transport.call(path, "POST", body, "");
        // getString throws if the server sent no token, before any session state changes.
        String nextToken = created.getString("token");
        // Only the exact role "user" is accepted; any other account's fresh token is logged out on
        // a best-effort basis before the refusal.
        if (!"user".equals(created.optString("role"))) {
            try { transport.call("/v1/auth/logout", "POST", new JSONObject(), nextToken); } catch (Exception ignored) {}
            throw new IOException("请使用普通服务器账号，不要使用客服账号");
        }
        synchronized (this) {
            // If clear ran during the network call, such as a logout or another login, this token
            // is dropped.
            if (sessionGeneration != generation) throw new IOException("登录已取消，请重新登录");
            this.token = nextToken;
        }
        // Loading /v1/me validates and stores the account; on failure the session is cleared only
        // if no newer session has replaced it.
        try { request("/v1/me", "GET", null); }
        catch (Exception e) { synchronized (this) { if (sessionGeneration == generation) clear(); } throw e; }
    }

    public void setupPassword(String newPassword) throws Exception {
        long sessionGeneration;
        String expectedAccount;
        // With no account loaded the id is "", and requestForAccount then rejects the call because
        // me is null.
        synchronized (this) { sessionGeneration = generation; expectedAccount = me == null ? "" : me.optString("id"); }
        JSONObject created = requestForAccount(expectedAccount, "/v1/accounts/setup-password", "POST", new JSONObject().put("newPassword", newPassword));
        synchronized (this) {
            if (sessionGeneration != generation) throw new IOException("登录状态已变化");
            // The server issues a replacement token, which is stored only if the session has not
            // changed, and the account is then reloaded.
            token = created.getString("token");
        }
        request("/v1/me", "GET", null);
    }

    public JSONObject publicRequest(String path, JSONObject body) throws Exception {
        // Only these five unauthenticated paths are allowed; they are always sent as a POST
        // without a token and never change the session.
        if (!path.equals("/v1/accounts/register") && !path.equals("/v1/accounts/recover")
                && !path.equals("/v1/accounts/options")
                && !path.equals("/v1/accounts/sms") && !path.equals("/v1/accounts/login-sms")) throw new IOException("不支持的账号操作");
        return transport.call(path, "POST", body, "");
    }

    /**
     * A null expected account skips the account-id check.
     */
    public JSONObject request(String path, String method, JSONObject body) throws Exception {
        return requestForAccount(null, path, method, body);
    }

    public JSONObject requestForAccount(String expectedAccount, String path, String method,
                                        JSONObject body) throws Exception {
        return requestInternal(expectedAccount, path, method, body, null);
    }

    public JSONObject uploadForAccount(String expectedAccount, String path, JSONObject body,
                                       Progress progress) throws Exception {
        return requestInternal(expectedAccount, path, "PUT", body, progress);
    }

    private JSONObject requestInternal(String expectedAccount, String path, String method,
                                       JSONObject body, Progress progress) throws Exception {
        long sessionGeneration;
        String currentToken;
        synchronized (this) {
            sessionGeneration = generation;
            currentToken = token;
            // Ties the call to the account the caller saw, so a page opened under one account
            // cannot act after a switch to another.
            if (expectedAccount != null && (me == null || !expectedAccount.equals(me.optString("id")))) {
                throw new IOException("服务器账号已变化，请重新进入当前页面");
            }
        }
        if (currentToken.isEmpty()) throw new IOException("请先登录服务器账号");
        JSONObject response;
        try {
            // The progress transport is used only when both a callback and that transport exist;
            // otherwise progress is silently not reported.
            response = progress != null && progressTransport != null
                    ? progressTransport.call(path, method, body, currentToken, progress)
                    : transport.call(path, method, body, currentToken);
        }
        catch (Unauthorized e) { synchronized (this) { if (sessionGeneration == generation) clear(); } throw e; }
        // A response that arrives after a logout or re-login is thrown away.
        synchronized (this) {
            if (sessionGeneration != generation) throw new IOException("登录状态已变化，请重新登录");
            // These two responses must have a non-empty id, a positive dueAt, and a lastCheckin
            // that is null, absent, or positive; for example lastCheckin 0 is rejected.
            if (path.equals("/v1/me") || path.equals("/v1/checkins")) {
                boolean completeDueConfirmation = !response.optString("id").isEmpty()
                        && response.optLong("dueAt") > 0
                        && (response.isNull("lastCheckin") || response.optLong("lastCheckin") > 0);
                if (!completeDueConfirmation) throw new IOException("服务器确认信息不完整，请刷新核对");
                // A response for a different account is refused without replacing the stored one.
                if (me != null && !me.optString("id").equals(response.optString("id"))) {
                    throw new IOException("服务器账号不一致，请重新登录");
                }
                me = new JSONObject(response.toString());
            }
        }
        return response;
    }

    /**
     * Requires a token, a loaded account, and a matching id; it returns a new map each time.
     */
    public synchronized Map<String, String> playbackHeadersForAccount(String expectedAccount) throws IOException {
        if (token.isEmpty() || me == null || !expectedAccount.equals(me.optString("id"))) {
            throw new IOException("登录状态已变化，请重新进入服务器账户");
        }
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + token);
        return headers;
    }

    public JSONObject uploadBytesForAccount(String expectedAccount, String path, byte[] block,
                                            int length, Progress progress) throws Exception {
        // Only upload-block paths with 36-character hex or dash ids are accepted, and length must
        // be from 1 byte to 4 MiB and fit within block.
        if (!path.matches("/v1/((video|audio)-uploads/[a-f0-9-]{36}/blocks/[0-9]+"
                + "|family-media/[a-f0-9-]{36}/[a-zA-Z0-9_-]{1,80}/video-uploads/[a-f0-9-]{36}/blocks/[0-9]+)")
                || length <= 0 || length > 4 * 1024 * 1024 || length > block.length) {
            throw new IOException("视频传输参数错误");
        }
        long sessionGeneration; String currentToken;
        synchronized (this) {
            sessionGeneration = generation;
            // Reuses the account check in playbackHeadersForAccount and removes the
            // seven-character "Bearer " prefix; the lock is reentrant, so the nested synchronized
            // call is allowed.
            currentToken = playbackHeadersForAccount(expectedAccount).get("Authorization").substring(7);
        }
        // Checked after the account check, so an account mismatch is reported first.
        if (binaryTransport == null) throw new IOException("未配置视频传输");
        JSONObject response;
        try { response = binaryTransport.call(path, block, length, currentToken, progress); }
        catch (Unauthorized e) { synchronized (this) { if (sessionGeneration == generation) clear(); } throw e; }
        synchronized (this) {
            if (sessionGeneration != generation) throw new IOException("登录状态已变化，请重新登录");
            return response;
        }
    }

    private static JSONObject httpBinary(String path, byte[] block, int length, String token,
                                         Progress progress) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(BASE + path).openConnection();
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(60_000);
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("PUT");
        connection.setRequestProperty("Authorization", "Bearer " + token);
        connection.setRequestProperty("Content-Type", "application/octet-stream");
        connection.setDoOutput(true);
        // Fixed-length mode streams the body instead of buffering it, so the server can see the
        // exact length before any data arrives.
        connection.setFixedLengthStreamingMode(length);
        try {
            try (OutputStream output = connection.getOutputStream()) {
                // 分块写入，每块之后回报进度。
                int sent = 0;
                while (sent < length) {
                    // Writes in 64 KiB chunks; for length 100000 the first chunk reports
                    // 65536*100/100000 = 65 and the second reports 100.
                    int chunk = Math.min(65_536, length - sent);
                    output.write(block, sent, chunk);
                    sent += chunk;
                    if (progress != null) progress.sent((int) (sent * 100L / length));
                }
            }
            int status = connection.getResponseCode();
            // Raised as Unauthorized so the caller can clear the session if it is still the same
            // generation.
            if (status == 401) throw new Unauthorized("登录已失效，请重新登录");
            // Error bodies come from the error stream, which can be null; in that case the empty
            // body fails JSON parsing below.
            InputStream input = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            if (input != null) {
                try (InputStream stream = input) {
                    byte[] buffer = new byte[4096]; int read; while ((read = stream.read(buffer)) != -1) {
                        // Caps the response at 64 KiB and aborts before the buffer grows past it.
                        if (output.size() + read > 64 * 1024) throw new IOException("服务器响应异常");
                        output.write(buffer, 0, read);
                    }
                }
            }
            JSONObject json;
            // Any non-JSON body, including an empty one, becomes an IOException that names the
            // HTTP status.
            try { json = new JSONObject(output.toString("UTF-8")); }
            catch (Exception ex) { throw new IOException("服务器返回HTTP " + status + "，请确认已安装配套服务器更新"); }
            // Non-2xx responses report the server's "error" field when it has one.
            if (status < 200 || status >= 300) throw new IOException(json.optString("error", "视频上传失败"));
            return json;
        } catch (SocketTimeoutException e) {
            throw new IOException("视频上传超时，恢复网络后可在当前页面重试");
        } finally { connection.disconnect(); }
    }

    public void downloadVideoForAccount(String expectedAccount, String videoId, long expectedSize,
                                        String expectedSha256, OutputStream output) throws Exception {
        downloadMediaForAccount(expectedAccount, "videos", videoId, expectedSize,
                expectedSha256, output);
    }

    public void downloadAudioForAccount(String expectedAccount, String audioId, long expectedSize,
                                        String expectedSha256, OutputStream output) throws Exception {
        downloadMediaForAccount(expectedAccount, "audios", audioId, expectedSize,
                expectedSha256, output);
    }

    private void downloadMediaForAccount(String expectedAccount, String collection, String mediaId,
                                         long expectedSize, String expectedSha256,
                                         OutputStream output) throws Exception {
        downloadPathForAccount(expectedAccount, "/v1/" + collection + "/"
                + mediaId + "/content", expectedSize, expectedSha256, output);
    }

    public void downloadPathForAccount(String expectedAccount, String path, long expectedSize,
                                       String expectedSha256, OutputStream output) throws Exception {
        // Only content paths for the listed collections are allowed, and expectedSize must be
        // positive because it bounds and verifies the stream.
        if (!path.matches("/v1/((videos|audios|documents)/[a-f0-9-]{36}/content"
                + "|family-media/[a-f0-9-]{36}/[a-zA-Z0-9_-]{1,80}/videos/[a-f0-9-]{36}/content"
                + "|received/[a-f0-9-]{36}/(videos|audios|documents)/[a-f0-9-]{36}/content)")
                || expectedSize <= 0) throw new IOException("视频参数错误");
        long sessionGeneration;
        String currentToken;
        synchronized (this) {
            sessionGeneration = generation;
            // Keeps the full "Bearer ..." value, because it is set directly as the header.
            currentToken = playbackHeadersForAccount(expectedAccount).get("Authorization");
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(BASE + path).openConnection();
        connection.setConnectTimeout(10_000); connection.setReadTimeout(30_000);
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Authorization", currentToken);
        try {
            int status = connection.getResponseCode();
            // There is no transport wrapper here, so the session is cleared directly, and only if
            // it is still the same generation.
            if (status == 401) {
                synchronized (this) { if (sessionGeneration == generation) clear(); }
                throw new Unauthorized("登录已失效，请重新登录");
            }
            if (status != 200) throw new IOException("视频下载失败 HTTP " + status);
            MessageDigest digest = MessageDigest.getInstance("SHA-256"); long received = 0;
            try (InputStream input = connection.getInputStream()) {
                byte[] buffer = new byte[65_536]; int read;
                while ((read = input.read(buffer)) != -1) {
                    // Checked for every buffer, so a logout stops the stream partway; bytes
                    // already written to output are left there.
                    synchronized (this) {
                        if (sessionGeneration != generation) throw new IOException("登录状态已变化");
                    }
                    received += read;
                    // Stops as soon as the stream runs past the expected size instead of reading
                    // it all.
                    if (received > expectedSize) throw new IOException("视频长度异常");
                    output.write(buffer, 0, read); digest.update(buffer, 0, read);
                }
            }
            StringBuilder actual = new StringBuilder();
            // Builds lowercase hex, and the comparison is case-sensitive, so expectedSha256 must
            // be lowercase.
            for (byte value : digest.digest()) actual.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            // A short stream fails here on the size check even when every byte read was valid.
            if (received != expectedSize || !actual.toString().equals(expectedSha256)) {
                throw new IOException("视频完整性校验未通过");
            }
            // A final check ensures a session change during the last read cannot be reported as a
            // success.
            synchronized (this) {
                if (sessionGeneration != generation) throw new IOException("登录状态已变化");
            }
        } finally { connection.disconnect(); }
    }

    /**
     * The session is cleared even when the server call fails, and that failure still reaches the
     * caller.
     */
    public void logout() throws Exception {
        try { request("/v1/auth/logout", "POST", new JSONObject()); }
        finally { clear(); }
    }

    /**
     * A distinct type lets the request paths tell a 401 apart from other IO failures.
     */
    static final class Unauthorized extends IOException { Unauthorized(String m) { super(m); } }

    private static JSONObject http(String path, String method, JSONObject body, String token) throws Exception {
        return http(path, method, body, token, null);
    }

    private static JSONObject http(String path, String method, JSONObject body, String token,
                                   Progress progress) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(BASE + path).openConnection();
        // Calls to paths ending in /commit get 120 s, calls with upload progress get 45 s, and all
        // others get 15 s.
        c.setConnectTimeout(10_000); c.setReadTimeout(path.endsWith("/commit") ? 120_000
                : (progress == null ? 15_000 : 45_000));
        c.setInstanceFollowRedirects(false); c.setRequestMethod(method); c.setRequestProperty("Accept", "application/json");
        if (!token.isEmpty()) c.setRequestProperty("Authorization", "Bearer " + token);
        try {
            // A null body, as for GET, sends no request body or Content-Type.
            if (body != null) {
                c.setDoOutput(true); c.setRequestProperty("Content-Type", "application/json");
                byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
                c.setFixedLengthStreamingMode(data.length);
                try (OutputStream output = c.getOutputStream()) {
                    // 分块写入，每块之后回报进度。
                    int sent = 0;
                    while (sent < data.length) {
                        // Sends 8 KiB chunks, so a 20000-byte body reports 40, 81, then 100.
                        int chunk = Math.min(8192, data.length - sent);
                        output.write(data, sent, chunk);
                        sent += chunk;
                        if (progress != null) progress.sent((int) (sent * 100L / data.length));
                    }
                }
            }
            int status = c.getResponseCode();
            if (status == 401) throw new Unauthorized("登录已失效或账号密码不正确，请重新登录");
            InputStream input = status >= 400 ? c.getErrorStream() : c.getInputStream();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            if (input != null) {
                try (InputStream in = input) {
                    byte[] buffer = new byte[4096]; int read;
                    while ((read = in.read(buffer)) != -1) {
                        // Caps the response at 1 MiB.
                        if (output.size() + read > 1024 * 1024) throw new IOException("响应过大");
                        output.write(buffer, 0, read);
                    }
                }
            }
            JSONObject json;
            // Only JSON parse errors are turned into the status message; a null stream gives an
            // empty body, which fails here as well.
            try { json = new JSONObject(output.toString("UTF-8")); }
            catch (JSONException ignored) { throw new IOException("服务器返回 HTTP " + status + "，请稍后重试"); }
            if (status < 200 || status >= 300) throw new IOException(json.optString("error", "服务器请求失败"));
            return json;
        } catch (SocketTimeoutException e) {
            // A timeout after sending leaves it unknown whether the server applied the request, so
            // the message asks the user to check before resubmitting.
            throw new IOException("连接超时；如刚提交确认，请恢复网络后先刷新核对，避免重复提交");
        } catch (UnknownHostException e) {
            throw new IOException("无法连接服务器，请检查网络后重试");
        } finally {
            // Disconnecting in finally releases the connection on every path, including thrown
            // exceptions.
            c.disconnect();
        }
    }
}
