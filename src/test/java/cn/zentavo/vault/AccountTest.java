/*
 * End-to-end account tests that drive CloudActivity through the Screens helpers, against the
 * server object Screens.server() returns before each test. Each test signs up or types a fresh
 * phone() number, taps labelled controls, and checks screen texts, toasts, dialogs or the session
 * itself. OnlineSession.INSTANCE is shared, so it is cleared after each test, and a test clears it
 * before open whenever it needs the login form. Several tests finish by logging in directly, which
 * throws unless the new password was really saved.
 */
package cn.zentavo.vault;

import static cn.zentavo.vault.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Sign-in, recovery and the account page, driven through CloudActivity's screens. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    @Before public void server() throws Exception { Screens.server(); }
    @After public void logOut() { OnlineSession.INSTANCE.clear(); }

    /**
     * The SMS code is read back from the server's lastCode for this number. A number not yet known
     * must set a first password before the dashboard with the 30-day check-in appears.
     */
    @Test public void smsLoginOfNewNumberSetsFirstPasswordThenShowsDashboard() throws Exception {
        CloudActivity activity = open(null);
        tap(activity, "切换到短信验证码登录");
        String phone = phone();
        type(activity, "手机号", phone);
        tap(activity, "我同意验证手机号并登录，未注册时创建账号；资料由服务器加密保存。");
        tap(activity, "发送验证码");
        type(activity, "6位短信验证码", Screens.server().lastCode(phone));
        tap(activity, "登录 / 注册");
        assertTrue(texts(activity).contains("设置登录密码"));
        type(activity, "密码（6—128位）", "first-secret");
        type(activity, "再次输入密码", "first-secret");
        tap(activity, "保存密码并继续");
        assertTrue(texts(activity), texts(activity).contains("30 天平安确认"));
        // Clearing and then logging in directly confirms the first password was stored.
        OnlineSession.INSTANCE.clear();
        OnlineSession.INSTANCE.login(phone, "first-secret");
    }

    @Test public void passwordLoginOpensDashboardAndWrongPasswordKeepsForm() throws Exception {
        String phone = phone();
        signUp(phone, "right-secret");
        OnlineSession.INSTANCE.clear();
        CloudActivity activity = open(null);
        type(activity, "手机号 / 账号", phone);
        type(activity, "密码", "wrong-secret");
        tap(activity, "登录");
        // A wrong password shows a dialog, keeps the typed password in the field, and leaves the
        // session logged out.
        assertTrue(dialog(), dialog().contains("账号密码不正确"));
        assertEquals("wrong-secret", field(activity, "密码").getText().toString());
        assertFalse(OnlineSession.INSTANCE.loggedIn());
        type(activity, "密码", "right-secret");
        tap(activity, "登录");
        assertTrue(texts(activity).contains("30 天平安确认"));
    }

    @Test public void recoveryCodeResetsPassword() throws Exception {
        JSONObject account = signUp(phone(), "old-secret");
        // The recovery code is issued over the API while logged in. The session is then cleared so
        // the activity opens on the login form.
        String code = OnlineSession.INSTANCE.request("/v1/accounts/recovery", "POST",
                new JSONObject().put("password", "old-secret")).getString("recoveryCode");
        OnlineSession.INSTANCE.clear();
        CloudActivity activity = open(null);
        tap(activity, "忘记密码");
        type(activity, "账号", account.getString("username"));
        type(activity, "恢复码", code);
        type(activity, "新密码（6—128位）", "new-secret");
        type(activity, "再次输入新密码", "new-secret");
        tap(activity, "重设密码");
        assertTrue(texts(activity).contains("请保存新的账号恢复码"));
        tap(activity, "已保存，继续");
        // Continuing before the saved-code box is ticked only shows a toast and stays on the page.
        assertEquals("请先保存恢复码", ShadowToast.getTextOfLatestToast());
        tap(activity, "我已妥善保存恢复码");
        tap(activity, "已保存，继续");
        assertTrue(texts(activity).contains("账号密码登录"));
        OnlineSession.INSTANCE.login(account.getString("username"), "new-secret");
    }

    /**
     * Binding needs the current password and the SMS code sent to the number. A later profile edit
     * that puts another number in the phone field marks the contact phone unverified again.
     */
    @Test public void bindPhoneBySmsThenProfileEditLosesVerification() throws Exception {
        signUp(phone(), "bind-secret");
        CloudActivity activity = open(null);
        tap(activity, "我的");
        tap(activity, "验证 / 更换手机号");
        String phone = phone();
        type(activity, "本人手机号", phone);
        type(activity, "当前登录密码", "bind-secret");
        tap(activity, "发送验证码");
        type(activity, "6位短信验证码", Screens.server().lastCode(phone));
        tap(activity, "确认绑定");
        assertEquals("手机号已验证", ShadowToast.getTextOfLatestToast());
        // The bound number is followed by a line break in the page text.
        assertTrue(texts(activity).contains(phone + "\n"));
        assertTrue(texts(activity).contains("联系手机：已通过短信验证"));
        tap(activity, "编辑个人资料");
        type(activity, "姓名", "张三");
        type(activity, "手机", phone());
        tap(activity, "保存到服务器");
        tap(activity, "我的");
        assertTrue(texts(activity).contains("张三"));
        assertTrue(texts(activity).contains("联系手机：尚未验证"));
    }

    @Test public void recoveryCodePasswordChangeAndLogoutFromAccountPage() throws Exception {
        JSONObject account = signUp(phone(), "page-secret");
        CloudActivity activity = open(null);
        tap(activity, "我的");
        tap(activity, "设置 / 更新恢复码");
        type(activity, "当前密码", "page-secret");
        tap(activity, "生成新恢复码");
        // The new code is the view just before the confirmation checkbox in view order. It must be
        // four dash-separated groups of four capitals or digits.
        TextView code = (TextView) views(activity).get(views(activity).indexOf(byText(activity, "我已妥善保存恢复码")) - 1);
        assertTrue(code.getText().toString().matches("[A-Z0-9]{4}(-[A-Z0-9]{4}){3}"));
        tap(activity, "我已妥善保存恢复码");
        tap(activity, "已保存，继续");
        tap(activity, "修改登录密码");
        type(activity, "当前密码", "page-secret");
        type(activity, "新密码（6—128位）", "changed-secret");
        type(activity, "再次输入新密码", "changed-secret");
        tap(activity, "保存新密码");
        // Saving a new password ends the session, so the page shows a toast and returns to the
        // login form.
        assertEquals("密码已更新，请重新登录", ShadowToast.getTextOfLatestToast());
        assertTrue(texts(activity).contains("账号密码登录"));
        type(activity, "手机号 / 账号", account.getString("username"));
        type(activity, "密码", "changed-secret");
        tap(activity, "登录");
        tap(activity, "我的");
        // Logging out from the account page clears the session and shows the login form.
        tap(activity, "退出 / 切换账户");
        assertFalse(OnlineSession.INSTANCE.loggedIn());
        assertTrue(texts(activity).contains("账号密码登录"));
    }

    /** A reset on another device ends the session: logout then fails, as does the next start. */
    @Test public void sessionEndedElsewhereShowsLogin() throws Exception {
        String username = signUp(phone(), "first-secret").getString("username");
        String code = OnlineSession.INSTANCE.request("/v1/accounts/recovery", "POST",
                new JSONObject().put("password", "first-secret")).getString("recoveryCode");
        CloudActivity activity = open(null);
        tap(activity, "我的");
        // The reset happens while the activity is open, so the logout tap is the first call to
        // meet the ended session, and it reports this in a dialog.
        code = reset(username, code, "second-secret");
        tap(activity, "退出 / 切换账户");
        assertTrue(dialog(), dialog().contains("登录已失效"));
        assertTrue(texts(activity).contains("账号密码登录"));
        OnlineSession.INSTANCE.login(username, "second-secret");
        // The second reset ends the fresh session as well. A newly opened activity must detect
        // this on start and show the login form.
        reset(username, code, "third-secret");
        activity = open(null);
        assertTrue(dialog(), dialog().contains("登录已失效"));
        assertTrue(texts(activity).contains("账号密码登录"));
    }

    /** A password reset by recovery code, as another device makes one; the new code comes back. */
    private static String reset(String username, String code, String password) throws Exception {
        // Sent through publicRequest, as another device would send it. The reply's recoveryCode
        // replaces the code just used, so the caller keeps it for the next reset.
        return OnlineSession.INSTANCE.publicRequest("/v1/accounts/recover", new JSONObject().put("username", username)
                .put("recoveryCode", code).put("newPassword", password)).getString("recoveryCode");
    }
}
