/*
 * Checks how the SMS login form in CloudActivity applies the code rules. A code already sent is
 * voided when the phone number changes, and the resend wait keeps counting down while the user
 * leaves the SMS form and returns. Time is advanced with idleFor on the main looper, so the
 * countdown labels can be asserted at exact points.
 */
package cn.zentavo.vault;

import static cn.zentavo.vault.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** SmsCodeState's rules as the SMS login form shows them. */
@RunWith(RobolectricTestRunner.class)
public class SmsFormTest {
    @Before public void server() throws Exception { Screens.server(); }
    @After public void logOut() { OnlineSession.INSTANCE.clear(); }

    @Test public void changedNumberVoidsCodeAndResendWaitCountsDownAcrossForms() throws Exception {
        CloudActivity activity = open(null);
        tap(activity, "切换到短信验证码登录");
        String phone = phone(), other = phone();
        // The number is typed with a country prefix, spaces and a dash, and the form still accepts
        // it for sending.
        type(activity, "手机号", "+86 " + phone.substring(0, 3) + "-" + phone.substring(3));
        tap(activity, "我同意验证手机号并登录，未注册时创建账号；资料由服务器加密保存。");
        tap(activity, "发送验证码");
        assertTrue(texts(activity).contains("验证码已发送，5分钟内有效"));
        // Half a second after sending, the countdown still reads 60 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(texts(activity).contains("60秒后可重发"));

        type(activity, "手机号", other);
        // Editing the number voids the code that was sent, and the send button becomes usable
        // again.
        assertTrue(texts(activity).contains("信息已变化，请重新获取验证码"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(byText(activity, "发送验证码").isEnabled());
        type(activity, "手机号", phone);
        type(activity, "6位短信验证码", Screens.server().lastCode(phone));
        tap(activity, "登录 / 注册");
        // Returning to the first number does not revive the voided code: the server's real code is
        // refused and no sign-in happens.
        assertEquals("请重新获取验证码，原验证码可能已过期", ShadowToast.getTextOfLatestToast());
        assertFalse(OnlineSession.INSTANCE.loggedIn());

        // About 30 s have now passed since sending (0.5 + 0.5 + 29), so 30 seconds remain.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertTrue(texts(activity).contains("30秒后可重发"));
        tap(activity, "切换到账号密码登录");
        tap(activity, "切换到短信验证码登录");
        type(activity, "手机号", phone);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // Switching forms and back keeps the wait: after 31.5 s, 28.5 s are left and the label
        // shows 29.
        assertTrue(texts(activity), texts(activity).contains("29秒后可重发"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        // After 60.5 s in total, the send button is enabled again.
        assertTrue(byText(activity, "发送验证码").isEnabled());
    }
}
