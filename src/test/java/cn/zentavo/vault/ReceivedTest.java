/*
 * Walks the hand-over between two accounts. An owner stores notes, an asset and a video for
 * recipient contacts, then links one contact to a second account. That account accepts the link,
 * files a death report and, once the server verifies the death, reads only what was addressed to
 * its contact. Records and the video are written directly through OnlineSession, so only the
 * linking, reporting and reading run through the screens. The owner's sealed account must then
 * refuse a check-in both on screen and over the API.
 */
package cn.zentavo.vault;

import static cn.zentavo.vault.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.security.MessageDigest;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Recipient links, the death report, and what a receiver reads once the owner is sealed. */
@RunWith(RobolectricTestRunner.class)
public class ReceivedTest {
    @Before public void server() throws Exception { Screens.server(); }
    @After public void logOut() { OnlineSession.INSTANCE.clear(); }

    /**
     * Writes a new record of the given kind under a random id with one recipient and version 0;
     * fields is modified in place and the server's reply is returned.
     */
    private static JSONObject save(String kind, String recipient, JSONObject fields) throws Exception {
        return OnlineSession.INSTANCE.request("/v1/" + kind + "/" + UUID.randomUUID(), "PUT",
                fields.put("recipientIds", new JSONArray().put(recipient)).put("version", 0));
    }

    /** A video uploaded as CloudVideoActivity sends one: its plan, one block and the commit. */
    private static String video(String owner, String recipient) throws Exception {
        // ISO-8859-1 maps each char to one byte, so the size sent in the plan equals the real byte
        // count.
        byte[] bytes = "\0\0\0\u0018ftypmp42 a short clip".getBytes("ISO-8859-1");
        StringBuilder sha = new StringBuilder();
        // b & 255 turns each signed byte into a value from 0 to 255, so %02x always prints exactly
        // two hex digits of the SHA-256.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) sha.append(String.format("%02x", b & 255));
        String id = UUID.randomUUID().toString();
        // The upload runs in three steps: the plan declares title, recipient, size, digest and
        // MIME type before any bytes are sent, then block 0 is uploaded, then the upload is
        // committed.
        OnlineSession.INSTANCE.request("/v1/video-uploads/" + id, "PUT", new JSONObject().put("title", "家中视频")
                .put("recipientIds", new JSONArray().put(recipient)).put("size", bytes.length).put("sha256", sha).put("mime", "video/mp4"));
        // The whole clip fits in block 0, which is uploaded under the owner's account id.
        OnlineSession.INSTANCE.uploadBytesForAccount(owner, "/v1/video-uploads/" + id + "/blocks/0", bytes, bytes.length, null);
        OnlineSession.INSTANCE.request("/v1/video-uploads/" + id + "/commit", "POST", new JSONObject());
        return id;
    }

    @Test public void aLinkedReceiverReportsAndThenReadsWhatNamesTheirContact() throws Exception {
        JSONObject receiver = signUp(phone(), "receiver-secret");
        // Clearing the session after the receiver's sign-up lets the owner sign up as a separate
        // account.
        OnlineSession.INSTANCE.clear();
        JSONObject owner = signUp(phone(), "owner-secret");
        String ownerId = owner.getString("id");
        String daughter = recipient("王芳"), friend = recipient("李雷");
        save("notes", daughter, new JSONObject().put("title", "给女儿").put("body", "记得按时吃饭。"));
        // Only the daughter contact is later linked to the receiver, so this note for 李雷 must
        // never be delivered to them.
        save("notes", friend, new JSONObject().put("title", "给李雷").put("body", "借你的书不用还了。"));
        save("assets", daughter, new JSONObject().put("title", "存款").put("category", "银行存款").put("institution", "某银行"));
        String clip = video(ownerId, daughter);
        CloudActivity activity = open(new Intent().putExtra("classicPage", "people"));
        tap(activity, "接收账号邀请与确认");
        type(activity, "对方的迷层账号", receiver.getString("username"));
        // The invite button's text names the contact, and the link stays pending until the other
        // account accepts it.
        tap(activity, "邀请 王芳");
        assertTrue(texts(activity).contains("王芳 · " + receiver.getString("username") + " · 待对方接受"));
        OnlineSession.INSTANCE.clear();

        OnlineSession.INSTANCE.login(receiver.getString("username"), "receiver-secret");
        activity = open(new Intent().putExtra("classicPage", "people"));
        tap(activity, "接收账号邀请与确认");
        tap(activity, "接受来自 " + owner.getString("username") + " 的安排");
        confirm(activity);
        assertTrue(texts(activity).contains("来自 " + owner.getString("username") + " 的邀请 · 已接受"));
        tap(activity, "提交离世核验材料说明");
        type(activity, "材料与核验说明（至少10字）", "医院证明");
        tap(activity, "提交核验申请");
        // A four-character description falls short of the ten-character minimum and is answered by
        // a dialog rather than a toast.
        assertTrue(dialog(), dialog().startsWith("请填写至少10个字的材料与核验说明"));
        confirm(activity);
        type(activity, "材料与核验说明（至少10字）", "死亡证明存于家中，已联系社区核实");
        tap(activity, "提交核验申请");
        assertEquals("已提交，等待人工核验", ShadowToast.getTextOfLatestToast());
        // Nothing is delivered to the receiver before the death is verified.
        assertEquals(0, OnlineSession.INSTANCE.request("/v1/received", "GET", null).getJSONArray("items").length());

        Screens.server().verifyDeath(owner.getString("username"));
        activity = open(new Intent().putExtra("classicPage", "received"));
        assertTrue(texts(activity).contains(owner.getString("username")));
        tap(activity, "文字");
        // Splitting on the label and subtracting one counts the 查看资料 lines, so exactly one note,
        // the daughter's, is listed.
        assertEquals(1, texts(activity).split("查看资料 · ").length - 1);
        // The first line that starts with 查看资料 is used as the label of the view to tap.
        tap(activity, texts(activity).lines().filter(line -> line.startsWith("查看资料 · ")).findFirst().get());
        assertTrue(texts(activity).contains("记得按时吃饭。"));
        tap(activity, "返回");
        tap(activity, "返回已交付资料");
        tap(activity, "资产线索");
        tap(activity, texts(activity).lines().filter(line -> line.startsWith("查看资料 · ")).findFirst().get());
        assertTrue(texts(activity).contains("银行存款\n某银行"));
        tap(activity, "返回");
        tap(activity, "返回已交付资料");
        tap(activity, "视频");
        tap(activity, texts(activity).lines().filter(line -> line.startsWith("查看资料 · ")).findFirst().get());
        tap(activity, "播放");
        // The player must stream the received video's path with the signed-in receiver's playback
        // headers.
        assertStreams("/v1/received/" + ownerId + "/videos/" + clip + "/content");
        OnlineSession.INSTANCE.clear();

        OnlineSession.INSTANCE.login(owner.getString("username"), "owner-secret");
        activity = open(null);
        tap(activity, "我一切安好");
        assertEquals("此账号已封存，只能读取", ShadowToast.getTextOfLatestToast());
        try {
            // The same refusal comes from the API as an IOException carrying the server's message;
            // reaching the next line would mean the check-in succeeded.
            OnlineSession.INSTANCE.request("/v1/checkins", "POST", new JSONObject());
            throw new AssertionError("a sealed account checked in");
        } catch (java.io.IOException refused) {
            assertEquals("此账号已封存，只能读取", refused.getMessage());
        }
    }
}
