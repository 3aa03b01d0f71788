/*
 * Screen tests for the dashboard check-in, the recipient and relative editors, and the review
 * screen that a contact draft in the launch intent opens. Each test signs up with a fresh number
 * and checks results both on screen and through direct OnlineSession.INSTANCE requests to
 * /v1/contacts. The session is cleared after each test.
 */
package cn.zentavo.vault;

import static cn.zentavo.vault.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The check-in, recipients and relatives, and the contact sync review, through CloudActivity. */
@RunWith(RobolectricTestRunner.class)
public class ContactsAndCheckinTest {
    @Before public void server() throws Exception { Screens.server(); }
    @After public void logOut() { OnlineSession.INSTANCE.clear(); }

    /**
     * Reads the server's contact list directly, so the tests can check what the screens saved
     * apart from what they display.
     */
    private static JSONArray contacts() throws Exception {
        return OnlineSession.INSTANCE.request("/v1/contacts", "GET", null).getJSONArray("items");
    }

    /**
     * After the tap, the snapshot's due time must equal lastCheckin plus PERIOD and be later than
     * the due time at sign-up. The page then offers pricing and shows that no follow-up service is
     * active.
     */
    @Test public void checkinMovesDueDateAndOffersPricingWithoutSubscription() throws Exception {
        JSONObject before = signUp(phone(), "checkin-secret");
        CloudActivity activity = open(null);
        assertTrue(texts(activity).contains("上次确认：尚未确认"));
        tap(activity, "我一切安好");
        tap(activity, "确定，我一切安好");
        assertTrue(texts(activity), texts(activity).contains("30天平安确认 · 服务套餐"));
        assertTrue(texts(activity).contains("尚未开通人工跟进服务"));
        JSONObject after = OnlineSession.INSTANCE.snapshot();
        assertEquals(after.getLong("lastCheckin") + AccountPolicy.PERIOD, after.getLong("dueAt"));
        assertTrue(after.getLong("dueAt") > before.getLong("dueAt"));
    }

    @Test public void recipientsAndRelativesAreAddedEditedAndDeleted() throws Exception {
        signUp(phone(), "contact-secret");
        CloudActivity activity = open(null);
        tap(activity, "接收人");
        tap(activity, "＋ 添加接收人");
        tap(activity, "保存到服务器");
        // An empty form is refused with a dialog, which must be confirmed before typing can
        // continue.
        assertTrue(dialog(), dialog().startsWith("请先补充姓名和关系"));
        confirm(activity);
        type(activity, "姓名", "王芳");
        type(activity, "与你的关系", "女儿");
        type(activity, "手机", phone());
        tap(activity, "保存到服务器");
        tap(activity, "接收人");
        assertTrue(texts(activity).contains("王芳 · 女儿"));
        tap(activity, "编辑联系人");
        type(activity, "姓名", "王小芳");
        tap(activity, "保存到服务器");
        tap(activity, "接收人");
        assertTrue(texts(activity).contains("王小芳 · 女儿"));
        tap(activity, "删除");
        confirm(activity);
        assertFalse(texts(activity).contains("王小芳"));
        // After the delete, the server list must be empty too, not just the page.
        assertEquals(0, contacts().length());

        tap(activity, "亲属联系");
        tap(activity, "＋ 添加亲属");
        type(activity, "姓名", "李强");
        type(activity, "与你的关系", "哥哥");
        type(activity, "手机", phone());
        tap(activity, "保存到服务器");
        // Saving from the relatives tab stores kind relative.
        assertEquals("relative", contacts().getJSONObject(0).getString("kind"));
    }

    @Test public void contactReviewAddsOnlyTickedValidRows() throws Exception {
        signUp(phone(), "sync-secret");
        String taken = phone();
        OnlineSession.INSTANCE.request("/v1/contacts", "POST", new JSONObject().put("kind", "recipient")
                .put("name", "已有").put("relation", "朋友").put("phone", taken));
        // The contact already posted makes the second row a server duplicate, and the empty name
        // blocks the third. That gives 3 rows, 1 selectable and 2 held back.
        JSONArray draft = new JSONArray()
                .put(new JSONObject().put("kind", "recipient").put("name", "新人").put("relation", "儿子").put("phone", phone()))
                .put(new JSONObject().put("kind", "recipient").put("name", "重复").put("relation", "朋友").put("phone", taken))
                .put(new JSONObject().put("kind", "relative").put("name", "").put("relation", "姐姐").put("phone", phone()));
        // contactDraft carries the rows as JSON text. With localAccount also set, the activity
        // opens on the review screen.
        CloudActivity activity = open(new Intent().putExtra("contactDraft", draft.toString())
                .putExtra("localAccount", "本机"));
        assertTrue(texts(activity).contains("共 3 位 · 可选择 1 位 · 暂不新增 2 位"));
        List<CheckBox> boxes = new ArrayList<>();
        for (View view : views(activity)) if (view instanceof CheckBox box) boxes.add(box);
        assertEquals(3, boxes.size());
        assertTrue(boxes.get(0).isEnabled());
        assertFalse(boxes.get(1).isEnabled());
        assertTrue(boxes.get(1).getText().toString().contains("服务器已有"));
        assertFalse(boxes.get(2).isEnabled());
        assertTrue(boxes.get(2).getText().toString().contains("请先补充姓名和关系"));
        // Only the first box is ticked, so the sync adds one contact and skips none. The server
        // then holds the old contact and the new one second.
        boxes.get(0).performClick();
        tap(activity, "同步所选联系人（1）");
        confirm(activity);
        assertTrue(dialog().startsWith("新增 1 位，跳过已有联系人 0 位"));
        assertEquals(2, contacts().length());
        assertEquals("新人", contacts().getJSONObject(1).getString("name"));
    }
}
