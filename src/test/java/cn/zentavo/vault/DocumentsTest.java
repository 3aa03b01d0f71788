/*
 * Tests of the document screen as the home screen starts it. CloudActivity opened with classicPage
 * set to documents must start CloudDocumentActivity, and documents() launches that intent. One
 * test takes an owner's document through upload, listing, byte-exact export, rename and delete.
 * The other hands a document to a linked recipient and checks that the received view is read-only
 * yet exports the same bytes. Picked files are content URIs over seeded random bytes, and the
 * session is cleared after each test.
 */
package cn.zentavo.vault;

import static cn.zentavo.vault.Screens.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.util.Random;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** CloudDocumentActivity as the 重要资料 tile starts it, and in received mode. */
@RunWith(RobolectricTestRunner.class)
public class DocumentsTest {
    @Before public void server() throws Exception { Screens.server(); }
    @After public void logOut() { OnlineSession.INSTANCE.clear(); }

    /**
     * Fails unless the home activity's next started intent targets CloudDocumentActivity. It then
     * starts that activity with the same intent, so the extras carry over.
     */
    private static CloudDocumentActivity documents(Intent extras) throws Exception {
        CloudActivity home = open(extras);
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(CloudDocumentActivity.class.getName(), started.getComponent().getClassName());
        return start(CloudDocumentActivity.class, started);
    }

    /**
     * Random is seeded with size, so a given size yields the same bytes on every run.
     */
    private static byte[] file(int size) {
        byte[] bytes = new byte[size];
        new Random(size).nextBytes(bytes);
        return bytes;
    }

    @Test public void documentIsUploadedListedExportedRenamedAndDeleted() throws Exception {
        signUp(phone(), "document-secret");
        recipient("王芳");
        byte[] original = file(600_000);
        Uri picked = content("will.pdf", () -> new ByteArrayInputStream(original));
        CloudDocumentActivity activity = documents(new Intent().putExtra("classicPage", "documents"));
        assertTrue(texts(activity).contains("还没有重要资料。"));
        tap(activity, "＋ 添加重要资料");
        answer(activity, picked);
        type(activity, "资料标题（必填，最多100字）", "遗嘱");
        tap(activity, "保存资料与接收安排到云端");
        // The save is refused until a recipient is ticked, and the toast names the 1 to 10
        // recipient range.
        assertEquals("请填写标题并选择1至10位接收人", ShadowToast.getTextOfLatestToast());
        tick(activity);
        tap(activity, "保存资料与接收安排到云端");
        assertEquals("资料及接收安排已保存", ShadowToast.getTextOfLatestToast());
        assertEquals(1, OnlineSession.INSTANCE.request("/v1/me", "GET", null).getJSONObject("counts").getInt("documents"));
        // export returns the bytes written out, and they must equal the upload exactly.
        assertArrayEquals(original, export(activity, "导出原文件"));
        assertEquals("资料已导出，校验一致", ShadowToast.getTextOfLatestToast());

        tap(activity, "返回资料列表");
        // 600,000 bytes are listed as 585 KB: 600000 / 1024 = 585.94, shown without the fraction.
        assertTrue(texts(activity), texts(activity).contains("遗嘱\n585 KB"));
        tap(activity, "查看资料");
        tap(activity, "修改标题和接收人");
        type(activity, "资料标题（必填，最多100字）", "遗嘱（2026）");
        tap(activity, "保存资料与接收安排到云端");
        tap(activity, "返回资料列表");
        assertTrue(texts(activity).contains("遗嘱（2026）"));
        tap(activity, "查看资料");
        tap(activity, "删除这份云端资料");
        confirm(activity);
        assertTrue(texts(activity).contains("还没有重要资料。"));
    }

    @Test public void receivedDocumentIsReadOnlyAndExports() throws Exception {
        // Roles switch through the shared session. The owner uploads and a second account signs
        // up. The owner links that account to the recipient contact at version 0, and the receiver
        // accepts at version 1. The server then marks the owner's death, after which the receiver
        // can see the delivered document.
        JSONObject owner = signUp(phone(), "owner-secret");
        String daughter = recipient("王芳");
        byte[] original = file(70_000);
        Uri picked = content("deed.pdf", () -> new ByteArrayInputStream(original));
        CloudDocumentActivity mine = documents(new Intent().putExtra("classicPage", "documents"));
        tap(mine, "＋ 添加重要资料");
        answer(mine, picked);
        type(mine, "资料标题（必填，最多100字）", "房产证");
        tick(mine);
        tap(mine, "保存资料与接收安排到云端");
        OnlineSession.INSTANCE.clear();
        JSONObject receiver = signUp(phone(), "receiver-secret");
        OnlineSession.INSTANCE.clear();
        OnlineSession.INSTANCE.login(owner.getString("username"), "owner-secret");
        OnlineSession.INSTANCE.request("/v1/recipient-links", "POST", new JSONObject().put("contactId", daughter)
                .put("username", receiver.getString("username")).put("version", 0));
        OnlineSession.INSTANCE.clear();
        OnlineSession.INSTANCE.login(receiver.getString("username"), "receiver-secret");
        OnlineSession.INSTANCE.request("/v1/recipient-links/" + daughter, "POST", new JSONObject().put("version", 1).put("action", "accept"));
        Screens.server().verifyDeath(owner.getString("username"));

        // receivedOwner opens the owner's delivered documents while the receiver is logged in. The
        // add, edit and delete controls are absent there.
        CloudDocumentActivity received = start(CloudDocumentActivity.class, new Intent().putExtra("receivedOwner", owner.getString("id")));
        assertTrue(texts(received).contains("已交付的重要资料"));
        assertFalse(texts(received).contains("＋ 添加重要资料"));
        tap(received, "查看资料");
        assertTrue(texts(received).contains("房产证"));
        assertFalse(texts(received).contains("修改标题和接收人"));
        assertFalse(texts(received).contains("删除这份云端资料"));
        assertArrayEquals(original, export(received, "导出原文件"));
    }
}
