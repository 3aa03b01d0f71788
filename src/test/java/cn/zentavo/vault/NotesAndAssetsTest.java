/*
 * Exercises the notes section of CloudActivity and the assets screen of CloudAssetActivity end to
 * end against the local server. Each test signs up with a fresh phone number and creates
 * recipients over the API. It then taps through validation refusals, saves, a version conflict,
 * back navigation, paging and deletion, checking both the screen text and direct OnlineSession
 * requests. The shared session is cleared after every test, so each one starts signed out.
 */
package cn.zentavo.vault;

import static cn.zentavo.vault.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Notes in CloudActivity, assets in CloudAssetActivity, routing by intent extras and back navigation. */
@RunWith(RobolectricTestRunner.class)
public class NotesAndAssetsTest {
    /**
     * Starting the server before each test sets the server system properties before CloudActivity
     * or OnlineSession first reads them.
     */
    @Before public void server() throws Exception { Screens.server(); }
    /**
     * OnlineSession.INSTANCE is a singleton that outlives each activity, so clearing it keeps one
     * test's sign-in out of the next.
     */
    @After public void logOut() { OnlineSession.INSTANCE.clear(); }

    @Test public void noteIsWrittenReadRefusedWhenStaleAndDeleted() throws Exception {
        String username = signUp(phone(), "note-secret").getString("username");
        String daughter = recipient("王芳");
        // The openNotes extra makes the first screen the notes section instead of the dashboard.
        CloudActivity activity = open(new Intent().putExtra("openNotes", true));
        assertTrue(texts(activity).contains("把心意留在这里"));
        tap(activity, "＋ 写一封留言");
        type(activity, "今天，有什么话没有说出口？", "记得按时吃饭。");
        tap(activity, "保存文字及接收安排到云端");
        // A body with no title and no ticked recipient is refused with a toast.
        assertEquals("请填写标题、正文并选择1到10位接收人", ShadowToast.getTextOfLatestToast());
        type(activity, "标题（必填，最多100字）", "给女儿");
        tap(activity, "保存文字及接收安排到云端");
        // A title alone is still refused while no recipient is ticked, so nothing reaches the
        // server and the list stays empty.
        assertEquals(0, OnlineSession.INSTANCE.request("/v1/notes", "GET", null).getJSONArray("items").length());
        // tick checks every visible checkbox, which here selects the single recipient created
        // above.
        tick(activity);
        tap(activity, "保存文字及接收安排到云端");
        // The saved view joins the body with the recipient's name and the relation 女儿 that
        // recipient() always sends.
        assertTrue(texts(activity), texts(activity).contains("记得按时吃饭。\n指定接收人：王芳（女儿）"));
        JSONObject saved = OnlineSession.INSTANCE.request("/v1/me", "GET", null);
        assertEquals(1, saved.getJSONObject("counts").getInt("messages"));

        // Another device saves first; this editor's version is then stale.
        String id = OnlineSession.INSTANCE.request("/v1/notes", "GET", null).getJSONArray("items").getJSONObject(0).getString("id");
        // The update keeps the recipient but changes the body, which shows up as 另一台设备 when the
        // note is reopened below.
        OnlineSession.INSTANCE.request("/v1/notes/" + id, "PUT", new JSONObject().put("title", "给女儿")
                .put("body", "另一台设备").put("recipientIds", new JSONArray().put(daughter)).put("version", 1));
        tap(activity, "编辑文字或接收人");
        type(activity, "标题（必填，最多100字）", "改过的标题");
        tap(activity, "保存文字及接收安排到云端");
        // The conflict appears as a dialog, not a toast, and confirming it leaves the editor open
        // for the back press that follows.
        assertTrue(dialog(), dialog().startsWith("资料已在其他设备修改"));
        confirm(activity);

        // Back from the editor asks first, then a note goes back to the list, the list home and home leaves.
        activity.onBackPressed();
        assertTrue(dialog().startsWith("未保存的文字会丢失"));
        confirm(activity);
        assertTrue(texts(activity).contains("刷新留言"));
        tap(activity, "查看 / 编辑留言");
        assertTrue(texts(activity).contains("另一台设备"));
        activity.onBackPressed();
        // Going back reloads the list, so settle waits until the activity's busy flag clears
        // before the text is read.
        settle(activity);
        assertTrue(texts(activity).contains("刷新留言"));
        activity.onBackPressed();
        settle(activity);
        assertTrue(texts(activity).contains("我一切安好"));
        activity.onBackPressed();
        // A back press from the dashboard finishes the activity instead of staying on it.
        assertTrue(activity.isFinishing());

        // The openNotes jump is used once: a new sign-in in the same activity shows the dashboard.
        activity = open(new Intent().putExtra("openNotes", true));
        assertTrue(texts(activity).contains("刷新留言"));
        tap(activity, "我的");
        assertTrue(texts(activity).contains("姓名、联系方式、备注和密码均可随时更改。"));
        tap(activity, "退出 / 切换账户");
        type(activity, "手机号 / 账号", username);
        type(activity, "密码", "note-secret");
        tap(activity, "登录");
        assertTrue(texts(activity).contains("我一切安好"));
        // A sign-in inside the same activity lands on the dashboard, which shows that the extra is
        // not acted on a second time.
        assertFalse(texts(activity).contains("刷新留言"));

        // The bottom bar and the tabs move between sections.
        tap(activity, "个人留言");
        tap(activity, "查看 / 编辑留言");
        tap(activity, "删除这条云端留言");
        confirm(activity);
        // Deleting through the screen empties the account's notes on the server.
        assertEquals(0, OnlineSession.INSTANCE.request("/v1/notes", "GET", null).getJSONArray("items").length());
    }

    /**
     * Returns the visible EditTexts in view-tree order, because the asset form's fields are
     * addressed by position rather than by hint.
     */
    private static List<EditText> fields(Activity activity) {
        List<EditText> found = new ArrayList<>();
        for (View view : views(activity)) if (view instanceof EditText field) found.add(field);
        return found;
    }

    @Test public void assetsAreCreatedPagedEditedAndDeleted() throws Exception {
        signUp(phone(), "asset-secret");
        String son = recipient("王强");
        // Twenty assets are created straight over the API, each with a random id and version 0, so
        // the list already fills one page.
        for (int i = 1; i <= 20; i++)
            OnlineSession.INSTANCE.request("/v1/assets/" + java.util.UUID.randomUUID(), "PUT", new JSONObject()
                    .put("title", "存款" + i).put("category", "银行存款").put("recipientIds", new JSONArray().put(son)).put("version", 0));
        CloudActivity home = open(null);
        // The assets route reaches CloudActivity as a second intent through onNewIntent, which is
        // called by reflection.
        ReflectionHelpers.callInstanceMethod(home, "onNewIntent",
                ClassParameter.from(Intent.class, new Intent().putExtra("classicPage", "assets")));
        // CloudActivity only starts the separate assets activity, and the test then builds that
        // activity from the exact intent that was sent.
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(CloudAssetActivity.class.getName(), started.getComponent().getClassName());
        CloudAssetActivity activity = Robolectric.buildActivity(CloudAssetActivity.class, started).setup().get();
        settle(activity);
        assertTrue(texts(activity).contains("存款20 · 银行存款"));
        assertFalse(texts(activity).contains("保单"));

        tap(activity, "＋ 新增云端资产");
        List<EditText> form = fields(activity);
        // The first field takes the name and the second the institution; no recipient is ticked
        // yet, so the save below is refused.
        form.get(0).setText("保单");
        form.get(1).setText("某保险公司");
        tap(activity, "保存资产与接收安排");
        assertEquals("填写名称并选择1至10位接收人", ShadowToast.getTextOfLatestToast());
        tick(activity);
        tap(activity, "保存资产与接收安排");
        assertTrue(texts(activity).contains("机构 / 平台：某保险公司"));
        // The count is the twenty assets made over the API plus this one.
        assertEquals(21, OnlineSession.INSTANCE.request("/v1/me", "GET", null).getJSONObject("counts").getInt("assets"));

        tap(activity, "返回列表");
        tap(activity, "下一页");
        assertTrue(texts(activity), texts(activity).contains("保单 · 银行存款"));
        // The 21st asset spills onto the second page, and that page offers no further page.
        assertFalse(texts(activity).contains("下一页"));
        tap(activity, "查看资产及接收人");
        tap(activity, "修改资料和接收人");
        fields(activity).get(0).setText("人寿保单");
        tap(activity, "保存资产与接收安排");
        // The relation reads 女儿 because recipient() always sends that relation, whatever the name.
        assertTrue(texts(activity).contains("指定接收人：王强（女儿）"));
        tap(activity, "删除云端资产");
        confirm(activity);
        // After the deletion, all twenty remaining assets fit on the first page and nextOffset is
        // null.
        assertEquals(20, OnlineSession.INSTANCE.request("/v1/assets?offset=0", "GET", null).getJSONArray("items").length());
        assertTrue(OnlineSession.INSTANCE.request("/v1/assets?offset=0", "GET", null).isNull("nextOffset"));
        tap(activity, "个人留言");
        // Tapping a section that lives in CloudActivity starts it with a classicPage extra and
        // finishes this activity.
        assertEquals("messages", shadowOf(activity).getNextStartedActivity().getStringExtra("classicPage"));
        assertTrue(activity.isFinishing());
    }
}
