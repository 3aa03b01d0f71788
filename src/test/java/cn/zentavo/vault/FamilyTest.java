/*
 * Drives the family pages of CloudActivity against the server that Screens.server prepares before
 * each test. Each test signs up accounts, taps screen labels, then reads the stored tree back
 * through GET /v1/family to check versions, people and links. Helpers reach past the UI by
 * reflection: act fires the tree view's action callback, item picks from a list dialog, after
 * finds the input that follows a label in the latest dialog, and save presses that dialog's
 * positive button. Tests that switch accounts clear the session first, and logOut clears it after
 * every test so no login carries into the next.
 */
package cn.zentavo.vault;

import static cn.zentavo.vault.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The family tree, the family network and heirs, through CloudActivity and FamilyClassicUi. */
@RunWith(RobolectricTestRunner.class)
public class FamilyTest {
    @Before public void server() throws Exception { Screens.server(); }
    @After public void logOut() { OnlineSession.INSTANCE.clear(); }

    /**
     * Each call fetches the tree again, so calls after a save see the new version and people.
     */
    private static JSONObject tree() throws Exception { return OnlineSession.INSTANCE.request("/v1/family", "GET", null); }

    /** The person id of each name in the stored tree. */
    private static Map<String, String> ids() throws Exception {
        // If two people share a name, the later one in the array replaces the earlier, so the
        // tests give every person a distinct name.
        Map<String, String> ids = new HashMap<>();
        JSONArray people = tree().getJSONArray("people");
        for (int i = 0; i < people.length(); i++) ids.put(people.getJSONObject(i).getString("name"), people.getJSONObject(i).getString("id"));
        return ids;
    }

    /** Opens 家族记忆 and creates the tree with self named name. */
    private static CloudActivity createTree(String name) throws Exception {
        // The classicPage extra opens the family page directly, and the assertion requires the
        // create form to be showing, so this is called only on an account without a tree.
        CloudActivity activity = open(new Intent().putExtra("classicPage", "family"));
        assertTrue(texts(activity).contains("建立家族树"));
        type(activity, "本人姓名", name);
        tap(activity, "创建我的家族树");
        return activity;
    }

    /** One of the network pages (search, links, heirs) that the tree's 更多 menu leads to. */
    private static void page(CloudActivity activity, String screen) {
        // Calls the no-argument method named screen on the activity, so screen must match a method
        // such as familySearch; a wrong name fails only at run time.
        ReflectionHelpers.callInstanceMethod(activity, screen);
        settle(activity);
    }

    private static FamilyTreeView canvas(CloudActivity activity) {
        // Returns the first FamilyTreeView in the order views() walks the screen.
        for (View view : views(activity)) if (view instanceof FamilyTreeView tree) return tree;
        throw new AssertionError("no tree on the screen");
    }

    /** What a tap on the tree's action button for person gives. */
    private static void act(CloudActivity activity, String person, String action) {
        // Calls the private actions callback directly instead of tapping the button, then idles
        // the main looper so the dialog it posts is shown before the caller looks for it.
        FamilyTreeView.Actions actions = ReflectionHelpers.getField(canvas(activity), "actions");
        actions.open(person, action);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void item(int which) {
        // which is zero-based and indexes the list of the most recent AlertDialog, so a list
        // dialog must have just opened.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(which);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first view of type after the label that reads label in the dialog shown last. */
    private static <T extends View> T after(String label, Class<T> type) {
        // The type check runs before seen is set, so the label's own TextView is never returned
        // even when type is TextView.
        boolean seen = false;
        for (View view : views(ShadowDialog.getLatestDialog().getWindow().getDecorView())) {
            if (seen && type.isInstance(view)) return type.cast(view);
            if (view instanceof TextView text && text.getText().toString().equals(label)) seen = true;
        }
        throw new AssertionError("no " + label);
    }

    private static void choose(String label, String value) {
        Spinner spinner = after(label, Spinner.class);
        // The loop keeps going after a match, so the last equal item wins; with no match the
        // selection stays as it was.
        for (int i = 0; i < spinner.getCount(); i++) if (spinner.getItemAtPosition(i).equals(value)) spinner.setSelection(i);
    }

    private static void save(CloudActivity activity) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Settling lets the save's server call and redraw finish before the test reads the tree.
        settle(activity);
    }

    @Test public void treeGrowsThroughItsActionsAndRefusesACycle() throws Exception {
        signUp(phone(), "tree-secret");
        CloudActivity activity = createTree("张三");
        // Creating the tree stores version 1, and the two saved additions below bring it to 3.
        assertEquals(1, tree().getInt("version"));
        String self = tree().getString("self");
        act(activity, self, "father");
        // Unlike the child action, the father action opens a list first; its second entry leads to
        // the name field.
        item(1);
        after("姓名", EditText.class).setText("张父");
        save(activity);
        act(activity, self, "child");
        after("姓名", EditText.class).setText("张小明");
        save(activity);
        assertEquals(3, tree().getInt("version"));
        Map<String, String> ids = ids();
        // The self record's father field must hold the id the server gave the new person.
        assertEquals(ids.get("张父"), FamilyRelations.find(tree().getJSONArray("people"), self).getString("father"));
        // Reads the laid-out nodes from the view's private model and keys their y by name.
        Map<String, Integer> rows = new HashMap<>();
        for (FamilyTreeLayout.Node node : ((FamilyTreeLayout) ReflectionHelpers.getField(canvas(activity), "model")).nodes)
            rows.put(node.name, node.y);
        // Generations stack top to bottom: the father's row is above self's, and self's is above
        // the child's.
        assertTrue(rows.get("张父") < rows.get("张三") && rows.get("张三") < rows.get("张小明"));
        // A view restored before its first layout keeps the restored zoom.
        FamilyTreeView shown = canvas(activity), restored = new FamilyTreeView(activity, ReflectionHelpers.getField(shown, "people"), self, (person, action) -> {});
        restored.restoreView(shown.saveView().put("zoom", 2.5));
        // The size matches the shown view, so this is the copy's first layout, which must not
        // reset the restored zoom.
        restored.layout(0, 0, shown.getWidth(), shown.getHeight());
        assertEquals(2.5, restored.saveView().getDouble("zoom"), 0);
        // The account summary counts the three people.
        assertEquals(3, OnlineSession.INSTANCE.request("/v1/me", "GET", null).getJSONObject("counts").getInt("family"));

        // The grandson made his grandfather's father: the editor refuses with FamilyPolicy's message.
        act(activity, ids.get("张父"), "detail");
        tap(activity, "编辑人物 / 父母关系");
        choose("父亲", "张小明");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("父母关系形成循环，请核对", dialog());
        // The version stays at 3, so the refused edit never reached the stored tree.
        assertEquals(3, tree().getInt("version"));
    }

    @Test public void aPersonWithPhotosIsKeptAndOneWithoutIsDeleted() throws Exception {
        JSONObject me = signUp(phone(), "delete-secret");
        CloudActivity activity = createTree("李四");
        String self = tree().getString("self");
        act(activity, self, "child");
        after("姓名", EditText.class).setText("李有照");
        save(activity);
        act(activity, self, "child");
        after("姓名", EditText.class).setText("李无照");
        save(activity);
        // Only this child gets a photo; the other child stays without one.
        String pictured = ids().get("李有照");
        // The photo's bytes; the upload declares their size and SHA-256 before sending them.
        byte[] photo = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 0, 0, 13, 'I', 'H', 'D', 'R'};
        String id = UUID.randomUUID().toString();
        StringBuilder sha = new StringBuilder();
        // b & 255 turns the signed byte into 0..255 so %02x prints two lowercase hex digits, e.g.
        // byte -119 becomes 137 and prints as 89.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(photo)) sha.append(String.format("%02x", b & 255));
        // The path names the owner's account id, the person's id and a fresh upload id; the three
        // requests reserve the upload, send chunk 0 as Base64 and commit it.
        String path = "/v1/family-media/" + me.getString("id") + "/" + pictured + "/photo-uploads/" + id;
        OnlineSession.INSTANCE.request(path, "PUT", new JSONObject().put("title", "旧照").put("recipientIds", new JSONArray())
                .put("size", photo.length).put("sha256", sha).put("mime", "image/png"));
        OnlineSession.INSTANCE.request(path + "/chunks/0", "PUT", new JSONObject().put("data", Base64.getEncoder().encodeToString(photo)));
        OnlineSession.INSTANCE.request(path + "/commit", "POST", new JSONObject());

        act(activity, pictured, "detail");
        tap(activity, "删除此人物");
        // The first confirm answers the delete prompt; the server keeps the person and shows the
        // refusal, which the second confirm closes.
        confirm(activity);
        assertTrue(dialog(), dialog().startsWith("此人物还有照片或视频"));
        confirm(activity);
        tap(activity, "返回族谱");
        act(activity, ids().get("李无照"), "detail");
        tap(activity, "删除此人物");
        confirm(activity);
        // The person without media is gone and the one with a photo remains.
        assertFalse(ids().containsKey("李无照"));
        assertTrue(ids().containsKey("李有照"));
    }

    @Test public void aSearchedAncestorIsLinkedOnceTheOtherAccountAccepts() throws Exception {
        JSONObject other = signUp(phone(), "other-secret");
        // The other account's tree is built directly, adding the grandfather record as father of
        // self, and saved with version 0, as for an account with no tree yet.
        JSONArray people = new JSONArray().put(new JSONObject().put("id", "self").put("name", "王五").put("parents", new JSONArray()));
        people = FamilyRelations.add(people, new JSONObject().put("id", "grandfather").put("name", "王太公")
                .put("place", "福建泉州").put("birth", "1901-01-01"), "self", "father", false);
        // The grandfather is flagged searchable so the seeker's search below can find him.
        FamilyRelations.find(people, "grandfather").put("searchable", true);
        OnlineSession.INSTANCE.request("/v1/family", "PUT", new JSONObject().put("version", 0).put("self", "self").put("people", people));
        // Clearing the session lets signUp below create the second account.
        OnlineSession.INSTANCE.clear();

        signUp(phone(), "seeker-secret");
        CloudActivity activity = createTree("王六");
        act(activity, tree().getString("self"), "father");
        item(1);
        after("姓名", EditText.class).setText("王父");
        save(activity);
        page(activity, "familySearch");
        type(activity, "祖先姓名（至少两个字）", "王太公");
        tap(activity, "搜索");
        // A found ancestor is listed as name, place and birth date followed by a dash.
        assertTrue(texts(activity), texts(activity).contains("王太公 · 福建泉州 · 1901-01-01—"));
        tap(activity, "与我的哪位祖先是同一人？");
        // Sets index 1 in every spinner on screen; the pending link below shows this picked the
        // seeker's father.
        for (View view : views(activity)) if (view instanceof Spinner mine) mine.setSelection(1);
        tap(activity, "我确认是同一祖先，发给对方");
        assertTrue(texts(activity).contains("王父 ↔ 王太公 · 等待对方确认"));
        OnlineSession.INSTANCE.clear();

        // Back in the first account, which must accept the link request.
        OnlineSession.INSTANCE.login(other.getString("username"), "other-secret");
        CloudActivity theirs = open(new Intent().putExtra("classicPage", "family"));
        page(theirs, "familyLinks");
        tap(theirs, "我也确认是同一祖先");
        confirm(theirs);
        String shown = texts(theirs);
        assertTrue(shown, shown.contains("王太公 · 双方已确认"));
        // Each side's ancestor is reported as one generation above its own self.
        assertTrue(shown.contains("王太公：比本人长1辈\n对方记载的王父：比本人长1辈"));
    }

    @Test public void theHeirAcceptsReportsAndKeepsTheHandedTree() throws Exception {
        // The heir account is created first, then the session is cleared so the owner can sign up.
        JSONObject heir = signUp(phone(), "heir-secret");
        OnlineSession.INSTANCE.clear();
        JSONObject owner = signUp(phone(), "owner-secret");
        CloudActivity activity = createTree("赵一");
        page(activity, "familyHeirs");
        // The heir is named by server username.
        type(activity, "指定传承人的服务器账号", heir.getString("username"));
        tap(activity, "指定 / 更换传承人");
        assertTrue(texts(activity).contains("我的安排 · 等待传承人接受"));
        OnlineSession.INSTANCE.clear();

        OnlineSession.INSTANCE.login(heir.getString("username"), "heir-secret");
        CloudActivity mine = open(new Intent().putExtra("classicPage", "family"));
        page(mine, "familyHeirs");
        tap(mine, "接受传承安排");
        assertTrue(texts(mine).contains("收到的安排 · 传承人已接受"));
        tap(mine, "提交死亡信息供管理员核验");
        type(mine, "证据材料的受控存放位置和说明", "医院证明");
        tap(mine, "提交审核（不会自动移交）");
        // A description under ten characters is refused; the longer one typed next is accepted.
        assertTrue(dialog(), dialog().startsWith("请填写至少10个字的证据材料说明"));
        confirm(mine);
        type(mine, "证据材料的受控存放位置和说明", "死亡证明原件存于家中保险柜，已电话联系医院核实");
        tap(mine, "提交审核（不会自动移交）");
        assertTrue(texts(mine).contains("收到的安排 · 等待管理员核验"));

        // The server's verifyDeath for the owner moves the arrangement on, and reloading the heirs
        // page then offers the handed tree.
        Screens.server().verifyDeath(owner.getString("username"));
        page(mine, "familyHeirs");
        tap(mine, "维护已传承族谱 " + owner.getString("id"));
        JSONObject handed = OnlineSession.INSTANCE.request("/v1/family?owner=" + owner.getString("id"), "GET", null);
        // The handed tree is marked frozen.
        assertTrue(handed.getBoolean("frozen"));
        act(mine, handed.getString("self"), "detail");
        assertTrue(texts(mine).contains("赵一"));
        // The frozen tree's detail offers neither person editing nor ID entry, yet adding a child
        // below still works.
        assertFalse(texts(mine).contains("编辑人物 / 父母关系"));
        assertFalse(texts(mine).contains("填写 / 修改身份证号"));
        tap(mine, "＋ 下一辈（子女）");
        after("姓名", EditText.class).setText("赵二");
        save(mine);
        handed = OnlineSession.INSTANCE.request("/v1/family?owner=" + owner.getString("id"), "GET", null);
        // The child was saved into the owner's tree, raising it from one person at version 1 to
        // two at version 2.
        assertEquals(2, handed.getJSONArray("people").length());
        assertEquals(2, handed.getInt("version"));
    }
}
