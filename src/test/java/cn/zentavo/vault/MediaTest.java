/*
 * Runs the photo, video and audio activities against the server from Screens.server, with native
 * graphics so bitmaps hold real pixels. Each test signs up, adds a recipient, serves a file
 * through a content Uri whose streams the test supplies, answers the picker with that Uri and
 * saves. It then compares the server's records and the exported bytes with the source. Duration
 * and video frames are registered on ShadowMediaMetadataRetriever for the same Uri before the
 * activity reads it.
 */
package cn.zentavo.vault;

import static cn.zentavo.vault.Screens.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Photos, videos and audios: Robolectric stands in for the device (the picker's answer, a
 * content Uri's bytes, what the retriever reads, the recorder's file); the app does the rest.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaTest {
    /**
     * Bytes the cut stream returns before failing, taken as one upload chunk; the photo must span
     * more than two.
     */
    private static final int CHUNK = 256 * 1024;

    @Before public void server() throws Exception { Screens.server(); }
    @After public void logOut() { OnlineSession.INSTANCE.clear(); }

    private static byte[] png(int side) {
        Bitmap bitmap = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        // Seeding with side makes the same side give the same pixels, and random opaque noise
        // keeps the PNG large: at 480 px it exceeds two CHUNKs.
        Random random = new Random(side);
        // OR-ing 0xff000000 makes every pixel fully opaque.
        for (int x = 0; x < side; x++) for (int y = 0; y < side; y++) bitmap.setPixel(x, y, 0xff000000 | random.nextInt());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private static JSONObject counts() throws Exception {
        return OnlineSession.INSTANCE.request("/v1/me", "GET", null).getJSONObject("counts");
    }

    @Test public void photoIsUploadedResumedAfterACutExportedRenamedAndDeleted() throws Exception {
        signUp(phone(), "photo-secret");
        recipient("王芳");
        byte[] original = png(480);
        assertTrue(original.length > 2 * CHUNK);
        // A one-element array, so the opener lambda can count calls.
        int[] opens = {0};
        // Opens 1-3 make the preview and 4 hashes the file. The upload that reads it at open 5 is
        // cut after its first chunk; the retry hashes at 6 and reads at 7, where the first chunk
        // is spoiled, so the commit's SHA-256 passes only if that chunk is not sent again.
        Uri picked = content("photo.png", () -> {
            opens[0]++;
            if (opens[0] == 5) return new FilterInputStream(new ByteArrayInputStream(original)) {
                int read;
                @Override public int read(byte[] into, int offset, int length) throws IOException {
                    if (read >= CHUNK) throw new IOException("网络连接中断");
                    // Each read is capped at the bytes left before CHUNK, so the stream ends its
                    // first chunk exactly and the next read throws.
                    int count = super.read(into, offset, Math.min(length, CHUNK - read));
                    // Math.max keeps the -1 returned at end of stream from lowering the count.
                    read += Math.max(count, 0);
                    return count;
                }
            };
            byte[] bytes = original.clone();
            // Flips one bit at byte 100, inside the first chunk the resumed upload should skip.
            if (opens[0] == 7) bytes[100] ^= 1;
            return new ByteArrayInputStream(bytes);
        });
        CloudPhotoActivity activity = start(CloudPhotoActivity.class, new Intent());
        tap(activity, "＋ 从手机相册选择照片");
        // answer returns the picker intent, which must be ACTION_OPEN_DOCUMENT.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, answer(activity, picked).getAction());
        assertTrue(texts(activity).contains("预览并上传原图"));
        tick(activity);
        tap(activity, "保存照片与接收安排到云端");
        // The first save fails with the cut stream's message, which confirm closes.
        assertTrue(dialog(), dialog().startsWith("网络连接中断"));
        confirm(activity);
        tap(activity, "保存照片与接收安排到云端");
        // Exactly seven opens, matching the plan above.
        assertEquals(7, opens[0]);
        assertTrue(texts(activity), texts(activity).contains("原图已保存，当前显示预览图。可导出原始文件。"));
        assertEquals(1, counts().getInt("media"));

        assertArrayEquals(original, export(activity, "导出原图"));
        assertEquals("原图已导出，校验一致", ShadowToast.getTextOfLatestToast());
        tap(activity, "返回照片列表");
        // Back on the list, some ImageView holds a drawn thumbnail.
        assertTrue(views(activity).stream().anyMatch(view -> view instanceof ImageView image && image.getDrawable() != null));
        tap(activity, "查看照片及接收安排");
        tap(activity, "修改标题和接收人");
        type(activity, "照片标题（必填）", "春游");
        tap(activity, "保存照片与接收安排到云端");
        // The renamed title is stored on the server.
        JSONObject photo = OnlineSession.INSTANCE.request("/v1/photos?offset=0", "GET", null).getJSONArray("items").getJSONObject(0);
        assertEquals("春游", photo.getString("title"));
        tap(activity, "删除这张云端照片");
        confirm(activity);
        assertTrue(texts(activity).contains("留下一张照片，也留下一段回忆。"));
        // Deleting shows the empty list text and the account count returns to 0.
        assertEquals(0, counts().getInt("media"));
    }

    @Test public void photoOfAFamilyPersonNeedsNoRecipientAndIsListedOnlyUnderThatPerson() throws Exception {
        JSONObject me = signUp(phone(), "family-photo-secret");
        recipient("王芳");
        JSONArray people = new JSONArray().put(new JSONObject().put("id", "self").put("name", "本人").put("parents", new JSONArray()));
        people = FamilyRelations.add(people, new JSONObject().put("id", "father").put("name", "父亲"), "self", "father", false);
        // The tree has a father with id "father", which the familyPerson extra below names.
        OnlineSession.INSTANCE.request("/v1/family", "PUT", new JSONObject().put("version", 0).put("self", "self").put("people", people));
        byte[] original = png(48);
        Uri picked = content("father.png", () -> new ByteArrayInputStream(original));
        CloudPhotoActivity activity = start(CloudPhotoActivity.class, new Intent().putExtra("familyPerson", "father"));
        tap(activity, "＋ 从手机相册选择照片");
        answer(activity, picked);
        assertTrue(texts(activity).contains("保存到此族谱人物，无需选择接收人"));
        type(activity, "照片标题（必填）", "父亲的老照片");
        tap(activity, "保存照片与接收安排到云端");
        assertTrue(texts(activity), texts(activity).contains("原图已保存"));
        // The photo is listed under that person on the server and not counted as account media.
        assertEquals(1, OnlineSession.INSTANCE.request("/v1/family-media/" + me.getString("id") + "/father/photos", "GET", null)
                .getJSONArray("items").length());
        assertEquals(0, counts().getInt("media"));
        CloudPhotoActivity own = start(CloudPhotoActivity.class, new Intent());
        // The account's own photo list does not show it.
        assertFalse(texts(own).contains("父亲的老照片"));
    }

    @Test public void videoIsUploadedInBlocksPlayedFromTheServerAndExported() throws Exception {
        signUp(phone(), "video-secret");
        recipient("王芳");
        // An MP4 of 5 MiB: "ftyp" at byte 4, then noise, so two batches of blocks go up.
        byte[] original = new byte[5 * 1024 * 1024 + 1000];
        new Random(7).nextBytes(original);
        // Overwrites the first 12 bytes with the header the comment above describes.
        System.arraycopy("\0\0\0\u0018ftypmp42".getBytes("ISO-8859-1"), 0, original, 0, 12);
        CloudVideoActivity activity = start(CloudVideoActivity.class, new Intent());
        Uri picked = content("clip.mp4", () -> new ByteArrayInputStream(original));
        DataSource source = DataSource.toDataSource(activity, picked);
        // 12000 ms, so a 12-second video.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "12000");
        Bitmap frame = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        frame.eraseColor(0xff3366cc);
        // A frame at time 0 for the cover, requested within 640 by 640.
        ShadowMediaMetadataRetriever.addScaledFrame(source, 0, 640, 640, frame);
        tap(activity, "＋ 从手机相册选择视频");
        answer(activity, picked);
        assertTrue(texts(activity), texts(activity).contains("视频封面 · 点击放大"));
        tick(activity);
        tap(activity, "保存视频与接收安排到云端");
        assertTrue(texts(activity), texts(activity).contains("原视频已保存。"));
        JSONObject video = OnlineSession.INSTANCE.request("/v1/videos?offset=0", "GET", null).getJSONArray("items").getJSONObject(0);
        // The stored size and mime match the whole file.
        assertEquals(original.length, video.getLong("size"));
        assertEquals("video/mp4", video.getString("mime"));

        tap(activity, "▶ 全屏播放视频");
        // Playback reads the video from its content endpoint on the server.
        assertStreams("/v1/videos/" + video.getString("id") + "/content");
        assertArrayEquals(original, export(activity, "导出原视频"));
        assertEquals("原视频已导出，校验一致", ShadowToast.getTextOfLatestToast());
    }

    @Test public void audiosAreImportedOrRecordedUploadedAndExportedAndOtherFilesRefused() throws Exception {
        signUp(phone(), "audio-secret");
        recipient("王芳");
        byte[] wav = new byte[300_000];
        new Random(3).nextBytes(wav);
        System.arraycopy("RIFF\0\0\0\0WAVEfmt ".getBytes("ISO-8859-1"), 0, wav, 0, 16);
        CloudAudioActivity activity = start(CloudAudioActivity.class, new Intent());
        Uri imported = content("voice.wav", () -> new ByteArrayInputStream(wav));
        // 4000 ms and an audio track are reported for the imported file.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(activity, imported), MediaMetadataRetriever.METADATA_KEY_DURATION, "4000");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(activity, imported), MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, "yes");
        tap(activity, "＋ 导入已有语音");
        answer(activity, imported);
        tick(activity);
        tap(activity, "保存语音与接收安排到云端");
        assertTrue(texts(activity), texts(activity).contains("音频已保存。"));
        JSONObject audio = OnlineSession.INSTANCE.request("/v1/audios?offset=0", "GET", null).getJSONArray("items").getJSONObject(0);
        // The WAV header leads to audio/wav.
        assertEquals("audio/wav", audio.getString("mime"));
        assertArrayEquals(wav, export(activity, "导出原始音频"));

        // Recorded: the test writes the recorder's file as the microphone would.
        shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        tap(activity, "返回语音列表");
        tap(activity, "● 录一段语音");
        // The recorder's output path, read after recording starts so the test can write into it.
        java.io.File recording = ReflectionHelpers.getField(activity, "recordingFile");
        byte[] m4a = new byte[40_000];
        new Random(5).nextBytes(m4a);
        System.arraycopy("\0\0\0\u0020ftypM4A ".getBytes("ISO-8859-1"), 0, m4a, 0, 12);
        Files.write(recording.toPath(), m4a);
        DataSource recorded = DataSource.toDataSource(activity, Uri.fromFile(recording));
        ShadowMediaMetadataRetriever.addMetadata(recorded, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        ShadowMediaMetadataRetriever.addMetadata(recorded, MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, "yes");
        // Clicks the stop button in the recording dialog by its label.
        for (View view : views(ShadowDialog.getLatestDialog().getWindow().getDecorView()))
            if (view instanceof Button stop && stop.getText().toString().equals("结束录音，试听并选择接收人")) stop.performClick();
        settle(activity);
        tick(activity);
        tap(activity, "保存语音与接收安排到云端");
        assertTrue(texts(activity), texts(activity).contains("音频已保存。"));
        // The recording is the second audio on the server.
        assertEquals(2, OnlineSession.INSTANCE.request("/v1/audios?offset=0", "GET", null).getJSONArray("items").length());
        assertArrayEquals(m4a, export(activity, "导出原始音频"));

        byte[] text = "not a sound file at all, only words".getBytes("UTF-8");
        Uri wrong = content("notes.txt", () -> new ByteArrayInputStream(text));
        // Though metadata reports 1000 ms of audio, the save is refused by type and the count
        // stays at 2.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(activity, wrong), MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(activity, wrong), MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, "yes");
        tap(activity, "返回语音列表");
        tap(activity, "＋ 导入已有语音");
        answer(activity, wrong);
        tick(activity);
        tap(activity, "保存语音与接收安排到云端");
        assertTrue(dialog(), dialog().startsWith("请选择M4A、MP3、AAC、AMR、WAV、OGG、FLAC或WebM音频"));
        assertEquals(2, OnlineSession.INSTANCE.request("/v1/audios?offset=0", "GET", null).getJSONArray("items").length());
    }
}
