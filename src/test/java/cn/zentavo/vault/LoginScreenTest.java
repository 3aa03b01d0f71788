/*
 * Opens CloudActivity with no session and checks that its first screen is the password login form
 * with account and password fields.
 */
package cn.zentavo.vault;

import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginScreenTest {
    @Before public void server() throws Exception { Screens.server(); }

    @Test public void startsOnPasswordLogin() {
        CloudActivity activity = Robolectric.buildActivity(CloudActivity.class).setup().get();
        String texts = Screens.texts(activity);
        assertTrue(texts, texts.contains("账号密码登录") && texts.contains("手机号 / 账号") && texts.contains("密码"));
    }
}
