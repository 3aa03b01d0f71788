/*
 * Unit tests that call the account rule classes directly, without screens: phone normalisation,
 * check-in due dates, contact import review, the online session's account checks, and release
 * parsing and download checks. Refusals go through refused, which runs a call and requires it to
 * throw an exception carrying exactly the expected message. OnlineSession is built over a lambda
 * transport that records each path and token and answers as the server would. The tests use that
 * transport to script login roles, account switches, sessions ended mid-call and expired tokens.
 */
package cn.zentavo.vault;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules of AccountPolicy, ContactSyncPlan, OnlineSession and AppUpdateRelease. */
@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest {
    /**
     * Like Runnable but allowed to throw checked exceptions, so lambdas over throwing methods can
     * be passed to refused.
     */
    interface Call { void run() throws Exception; }

    /**
     * Passes only if call throws with exactly message. If call returns, fail raises an
     * AssertionError, which is not an Exception, so it escapes the catch and the test fails as
     * intended.
     */
    static void refused(String message, Call call) {
        try {
            call.run();
            fail("accepted, expected: " + message);
        } catch (Exception e) {
            assertEquals(message, e.getMessage());
        }
    }

    /**
     * The +86 prefix, spaces and dashes reduce to 11 digits. A wrong second digit, ten or twelve
     * digits, a +852 number and empty text all get the same message.
     */
    @Test public void phonesAreNormalisedOrRefused() throws Exception {
        assertEquals("13800000000", AccountPolicy.phone("+86 138-0000-0000"));
        for (String wrong : new String[]{"12800000000", "1380000000", "138000000001", "+85213800000000", ""})
            refused("请填写本人或联系人的有效大陆手机号码（11 位）", () -> AccountPolicy.phone(wrong));
        // hasPhone reads profile.phone and accepts the spaced form. An object with no profile
        // gives false rather than an exception.
        assertTrue(AccountPolicy.hasPhone(new JSONObject().put("profile", new JSONObject().put("phone", "139 0000 0000"))));
        assertFalse(AccountPolicy.hasPhone(new JSONObject()));
    }

    /**
     * dueAt counts PERIOD from checkinStartedAt until lastCheckin exists, then from lastCheckin.
     * overdue is true from the due instant itself, so due - 1 is not overdue but due is.
     */
    @Test public void dueDatesCountThirtyDaysFromTheLastCheckInOrTheStart() throws Exception {
        JSONObject node = new JSONObject().put("checkinStartedAt", 1000);
        assertEquals(1000 + AccountPolicy.PERIOD, AccountPolicy.dueAt(node));
        node.put("lastCheckin", 5000);
        long due = 5000 + AccountPolicy.PERIOD;
        assertEquals(due, AccountPolicy.dueAt(node));
        assertFalse(AccountPolicy.overdue(node, due - 1));
        assertTrue(AccountPolicy.overdue(node, due));

        // ensure sets checkinStartedAt only once: 777 survives a second call with 999. It also
        // sets the annual price and removes the monthly price field, and it refuses relatives
        // given as a plain string.
        JSONObject fresh = new JSONObject().put("monthlyPriceFen", 100);
        AccountPolicy.ensure(fresh, 777);
        assertEquals(777, fresh.getLong("checkinStartedAt"));
        assertEquals(AccountPolicy.ANNUAL_FEN, fresh.getInt("annualPriceFen"));
        assertFalse(fresh.has("monthlyPriceFen"));
        AccountPolicy.ensure(fresh, 999);
        assertEquals(777, fresh.getLong("checkinStartedAt"));
        refused("亲属资料格式无效", () -> AccountPolicy.ensure(new JSONObject().put("relatives", "x"), 1));
    }

    private static JSONObject contact(String kind, String name, String phone) throws Exception {
        return new JSONObject().put("kind", kind).put("name", name).put("relation", "朋友").put("phone", phone);
    }

    @Test public void contactReviewGivesEachRowItsReason() throws Exception {
        // The second server record has only a name, and review must pass over it without failing.
        JSONArray server = new JSONArray().put(contact("recipient", "甲", "13800000001")).put(new JSONObject().put("name", "坏记录"));
        JSONArray incoming = new JSONArray()
                .put(contact("recipient", "  乙 ", "13800000002"))
                .put(contact("recipient", "丙", "13800000001"))
                .put(contact("recipient", "丁", "+86 138 0000 0002"))
                .put(contact("relative", "戊", "13800000001"))
                .put(contact("recipient", "", "13800000003"))
                .put(contact("friend", "己", "13800000004"))
                .put(contact("recipient", "长".repeat(101), "13800000005"));
        List<ContactSyncPlan.Row> rows = ContactSyncPlan.review(incoming, server);
        List<String> reasons = new ArrayList<>();
        for (ContactSyncPlan.Row row : rows) reasons.add(row.reason);
        // Trace: 乙 is accepted with its name trimmed. 丙 shares 13800000001 and kind with the
        // server row, so it is skipped. 丁's +86 form normalises to 乙's number, so it is a local
        // duplicate. 戊 has the server's number but kind relative, so it is accepted, which shows
        // duplicates are matched per kind. The empty name, the unknown kind friend and the
        // 101-character name each get their own reason.
        assertEquals(List.of("", "服务器已有同类型、同手机号的联系人，跳过且不覆盖", "本机同类型、同手机号重复，请先在本机核对", "",
                "请先补充姓名和关系", "联系人类型不正确", "姓名、关系或备注过长，请先在本机调整"), reasons);
        assertEquals("乙", rows.get(0).contact.getString("name"));
        // canAdd is true for the row with an empty reason and false for the row missing a name.
        assertTrue(rows.get(3).canAdd());
        assertFalse(rows.get(4).canAdd());
    }

    /** A session whose transport answers from answer, as the server would. */
    private interface Answer { JSONObject call(String path, String token) throws Exception; }

    /**
     * Records path, a space and the token for each call, so a call made without a token shows as a
     * trailing space. The lambda ignores method and body.
     */
    private static OnlineSession session(List<String> calls, Answer answer) {
        return new OnlineSession((path, method, body, token) -> { calls.add(path + " " + token); return answer.call(path, token); });
    }

    /**
     * A /v1/me reply for the given id, with a due time and an explicit JSON null for lastCheckin.
     */
    private static JSONObject me(String id) throws Exception {
        return new JSONObject().put("id", id).put("dueAt", 5).put("lastCheckin", JSONObject.NULL);
    }

    @Test public void sessionRefusesOtherRolesAndDropsWhatArrivesForAnEndedSession() throws Exception {
        List<String> calls = new ArrayList<>();
        // A login answer with role staff is refused. The recorded calls show the session then logs
        // that token out: first login with no token, then logout with t1.
        OnlineSession staff = session(calls, (path, token) -> new JSONObject().put("token", "t1").put("role", "staff"));
        refused("请使用普通服务器账号，不要使用客服账号", () -> staff.login("客服", "secret"));
        assertEquals(List.of("/v1/auth/login ", "/v1/auth/logout t1"), calls);
        assertFalse(staff.loggedIn());

        // holder lets the transport reach its own session, so the /v1/late answer can clear the
        // session during the request, like a reply that arrives after logout.
        OnlineSession[] holder = {null};
        String[] id = {"a"};
        holder[0] = session(calls, (path, token) -> {
            switch (path) {
                case "/v1/auth/login": return new JSONObject().put("token", "t2").put("role", "user");
                case "/v1/me": return me(id[0]);
                case "/v1/late": holder[0].clear(); return new JSONObject();
                case "/v1/expired": throw new OnlineSession.Unauthorized("登录已失效，请重新登录");
                default: return new JSONObject();
            }
        });
        OnlineSession online = holder[0];
        online.login("用户", "secret");
        assertTrue(online.loggedIn());
        // The logged-in account is a, so asking for account b is refused. publicRequest refuses
        // /v1/me.
        refused("服务器账号已变化，请重新进入当前页面", () -> online.requestForAccount("b", "/v1/notes", "GET", null));
        refused("不支持的账号操作", () -> online.publicRequest("/v1/me", new JSONObject()));
        // Once /v1/me answers with id b, request detects that the account has changed and refuses.
        id[0] = "b";
        refused("服务器账号不一致，请重新登录", () -> online.request("/v1/me", "GET", null));
        // The session was cleared while the call was running, so its answer is dropped with a
        // message and the session stays logged out.
        refused("登录状态已变化，请重新登录", () -> online.request("/v1/late", "GET", null));
        assertFalse(online.loggedIn());

        id[0] = "a";
        online.login("用户", "secret");
        // An Unauthorized from the transport ends the session: loggedIn is false and snapshot is
        // null afterwards.
        refused("登录已失效，请重新登录", () -> online.request("/v1/expired", "GET", null));
        assertFalse(online.loggedIn());
        assertNull(online.snapshot());
    }

    /**
     * Hex SHA-256 of bytes, built with AppUpdateRelease.hex, in the form that copyChecked takes as
     * its expected hash.
     */
    private static String sha256(byte[] bytes) throws Exception {
        return AppUpdateRelease.hex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }

    @Test public void releaseInfoIsParsedOrRefused() throws Exception {
        // changes mixes a line break, a number, a blank entry, a 200-character entry and eight
        // short ones. The expected notes show the line break turned into a space, the number and
        // the blank dropped, the long entry cut to 160 characters, and six bullets kept in all.
        JSONArray changes = new JSONArray().put("修复\n上传").put(5).put("  ").put("长".repeat(200));
        for (int i = 0; i < 8; i++) changes.put("第" + i + "项");
        JSONObject json = new JSONObject().put("versionCode", 90).put("version", "0.9.0").put("sha256", "AB".repeat(32))
                .put("apk", "/download/android.apk").put("changes", changes);
        AppUpdateRelease release = new AppUpdateRelease(json);
        assertEquals(90, release.code);
        // The upper-case hash from the JSON is stored lower-cased.
        assertEquals("ab".repeat(32), release.sha256);
        assertEquals("• 修复 上传\n• " + "长".repeat(160) + "\n• 第0项\n• 第1项\n• 第2项\n• 第3项", release.notes);
        // versionCode 90 passes. A fraction, a string, zero and Integer.MAX_VALUE + 1 are each
        // refused with the same message.
        for (Object code : new Object[]{12.5, "90", 0, 2147483648L})
            refused("更新版本信息无效", () -> new AppUpdateRelease(new JSONObject(json.toString()).put("versionCode", code)));
        // Version text v1, a two-character hash, and an apk path outside /download/ each fail the
        // check.
        refused("更新信息校验失败", () -> new AppUpdateRelease(new JSONObject(json.toString()).put("version", "v1")));
        refused("更新信息校验失败", () -> new AppUpdateRelease(new JSONObject(json.toString()).put("sha256", "ab")));
        refused("更新信息校验失败", () -> new AppUpdateRelease(new JSONObject(json.toString()).put("apk", "/elsewhere.apk")));
        // Signer lists match regardless of order, but two empty lists do not count as a match.
        assertTrue(AppUpdateRelease.sameSigners(new String[]{"a", "b"}, new String[]{"b", "a"}));
        assertFalse(AppUpdateRelease.sameSigners(new String[0], new String[0]));
    }

    @Test public void downloadsAreCheckedAndOnlyTheFolderIsServed() throws Exception {
        byte[] apk = {1, 2, 3, 4, 5};
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        // A matching hash and length copy every byte through unchanged.
        AppUpdateRelease.copyChecked(new ByteArrayInputStream(apk), copy, sha256(apk), apk.length, bytes -> { });
        assertArrayEquals(apk, copy.toByteArray());
        // A wrong hash, a declared length one byte more than delivered, and a declared length over
        // MAX_APK each give their own message.
        refused("安装包校验失败，请重新下载", () -> AppUpdateRelease.copyChecked(new ByteArrayInputStream(apk),
                new ByteArrayOutputStream(), sha256(new byte[]{9}), apk.length, bytes -> { }));
        refused("下载不完整，请重新下载", () -> AppUpdateRelease.copyChecked(new ByteArrayInputStream(apk),
                new ByteArrayOutputStream(), sha256(apk), apk.length + 1, bytes -> { }));
        refused("安装包超过大小限制", () -> AppUpdateRelease.copyChecked(new ByteArrayInputStream(apk),
                new ByteArrayOutputStream(), sha256(apk), AppUpdateRelease.MAX_APK + 1, bytes -> { }));
        // endless never reports end of stream. With the length passed as -1, the size limit is
        // what ends the copy.
        InputStream endless = new InputStream() {
            @Override public int read() { return 0; }
            @Override public int read(byte[] into, int offset, int length) { return length; }
        };
        refused("安装包超过大小限制", () -> AppUpdateRelease.copyChecked(endless, MediaStore.discard(), sha256(apk), -1, bytes -> { }));

        // update-91.apk is written beside folder, not in it, so the path with .. refers to a real
        // file. Its refusal therefore comes from the path check and not from the file being
        // absent.
        File folder = Files.createTempDirectory("updates").toFile();
        File update = new File(folder, "update-90.apk");
        Files.write(update.toPath(), apk);
        Files.write(new File(folder.getParentFile(), "update-91.apk").toPath(), apk);
        // A name inside folder resolves to the canonical file. A missing name is refused, and a
        // trailing slash raises FileNotFoundException instead.
        assertEquals(update.getCanonicalFile(), AppUpdateRelease.apkFile(folder, "/update-90.apk"));
        refused("安装文件路径无效", () -> AppUpdateRelease.apkFile(folder, "/../update-91.apk"));
        refused("安装文件不存在", () -> AppUpdateRelease.apkFile(folder, "/update-92.apk"));
        try { AppUpdateRelease.apkFile(folder, "/update-1.apk/"); fail(); } catch (FileNotFoundException expected) { }
    }
}
