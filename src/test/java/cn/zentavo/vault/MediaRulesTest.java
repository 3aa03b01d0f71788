/*
 * Checks MediaSchema's rules for the media part of a vault root and MediaStore's chunked file
 * encryption, without UI or server calls. root() builds a root from media and video-message arrays
 * and runs MediaSchema.ensure, so each refusal there comes from ensure itself; record() makes a
 * media entry with a random id. The store test encrypts a three-chunk buffer, then rewrites the
 * sealed file by cutting, swapping or transplanting whole blocks and expects each decryption to
 * fail.
 */
package cn.zentavo.vault;

import static cn.zentavo.vault.AccountRulesTest.refused;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** MediaSchema (with VaultCrypto and VideoPolicy) and MediaStore's encrypted files. */
@RunWith(RobolectricTestRunner.class)
public class MediaRulesTest {
    private static JSONObject root(JSONArray media, JSONArray videos) throws Exception {
        JSONObject root = new JSONObject().put("media", media).put("videoMessages", videos);
        MediaSchema.ensure(root);
        return root;
    }

    private static JSONObject record(String kind, long size, long duration) throws Exception {
        return new JSONObject().put("id", UUID.randomUUID().toString()).put("kind", kind).put("size", size).put("duration", duration);
    }

    @Test public void schemaKeepsItsKeyAndRefusesBadRecords() throws Exception {
        JSONObject root = new JSONObject();
        MediaSchema.ensure(root);
        // On an empty root ensure adds a 32-byte media key, a store value and an empty familySelf.
        assertEquals(32, VaultCrypto.unb64(root.getString("mediaKey")).length);
        String key = root.getString("mediaKey"), store = root.getString("mediaStore");
        // A second ensure keeps the existing key and store rather than making new ones.
        MediaSchema.ensure(root);
        assertEquals(key, root.getString("mediaKey"));
        assertEquals(store, root.getString("mediaStore"));
        assertEquals("", root.getString("familySelf"));

        // An upper-cased store value or a 16-byte key counts as incomplete.
        refused("媒体存储信息不完整", () -> MediaSchema.validate(new JSONObject(root.toString()).put("mediaStore", store.toUpperCase())));
        refused("媒体存储信息不完整", () -> MediaSchema.validate(new JSONObject(root.toString()).put("mediaKey", VaultCrypto.b64(new byte[16]))));
        JSONObject photo = record("photo", 10, 0);
        // The same record twice gives a duplicate id.
        refused("媒体记录编号不正确", () -> root(new JSONArray().put(photo).put(photo), new JSONArray()));
        refused("媒体类型不正确", () -> root(new JSONArray().put(record("doc", 10, 0)), new JSONArray()));
        // Size limits depend on kind: a photo one byte over MAX_PHOTO is refused, while audio of
        // MAX_VIDEO bytes is accepted.
        refused("媒体文件大小不正确", () -> root(new JSONArray().put(record("photo", MediaStore.MAX_PHOTO + 1, 0)), new JSONArray()));
        root(new JSONArray().put(record("audio", MediaStore.MAX_VIDEO, 0)), new JSONArray());
        // A duration of 0 counts as missing for a video.
        refused("视频时长缺失", () -> root(new JSONArray().put(record("video", 10, 0)), new JSONArray()));

        // As a media record the longer video is accepted; only a video message pointing at it is
        // refused.
        JSONObject video = record("video", 10, VideoPolicy.MAX_DURATION), longer = record("video", 10, VideoPolicy.MAX_DURATION + 1);
        JSONArray media = new JSONArray().put(photo).put(video).put(longer);
        // A message with a pending status and a recipient passes; the same status without a
        // recipient is refused below.
        root(media, new JSONArray().put(new JSONObject().put("mediaId", video.getString("id")).put("status", "待交付").put("recipient", "王芳")));
        refused("视频留言缺少对应视频", () -> root(media, new JSONArray().put(new JSONObject().put("mediaId", photo.getString("id")))));
        refused("视频留言时长需在 10 分钟以内", () -> root(media, new JSONArray().put(new JSONObject().put("mediaId", longer.getString("id")))));
        refused("请为视频留言指定接收人", () -> root(media, new JSONArray().put(new JSONObject().put("mediaId", video.getString("id")).put("status", "待交付"))));
        JSONArray many = new JSONArray();
        // 21 messages, one over the limit of 20.
        for (int i = 0; i < 21; i++) many.put(new JSONObject().put("mediaId", video.getString("id")));
        refused("最多保存 20 条视频留言", () -> root(media, many));
    }

    private static void decrypts(File file, byte[] key, String id) throws Exception {
        // The plaintext is dropped and the size limit is the largest long, so only whether
        // decryption succeeds matters.
        MediaStore.decrypt(file, MediaStore.discard(), key, id, Long.MAX_VALUE);
    }

    private static void broken(File file, byte[] key, String id) {
        // Any exception counts as a pass; reaching fail means the file decrypted.
        try {
            decrypts(file, key, id);
            fail("a damaged file decrypted");
        } catch (Exception expected) { }
    }

    @Test public void storeRoundTripsAndRefusesCutSwappedOrForeignChunks() throws Exception {
        // Two full chunks plus 500 bytes, so three chunks with a short last one.
        byte[] key = VaultCrypto.random(32), data = new byte[MediaStore.CHUNK * 2 + 500];
        new Random(4).nextBytes(data);
        String id = UUID.randomUUID().toString();
        File folder = Files.createTempDirectory("media").toFile(), file = new File(folder, "a.bin"), other = new File(folder, "b.bin");
        // encrypt and decrypt each return the plaintext length.
        assertEquals(data.length, MediaStore.encrypt(new ByteArrayInputStream(data), file, key, id, Long.MAX_VALUE));
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        assertEquals(data.length, MediaStore.decrypt(file, plain, key, id, Long.MAX_VALUE));
        assertArrayEquals(data, plain.toByteArray());
        // A different id fails to decrypt the same file.
        broken(file, key, UUID.randomUUID().toString());

        byte[] sealed = Files.readAllBytes(file.toPath());
        // The tamper steps below treat the file as a 13-byte header followed by blocks of 4 +
        // CHUNK + 16 bytes, one per chunk.
        int header = 13, block = 4 + MediaStore.CHUNK + 16;
        File damaged = new File(folder, "damaged.bin");
        // Keeps the header and first two blocks and drops the 500-byte tail, so a cut file must
        // fail instead of returning its first two chunks.
        Files.write(damaged.toPath(), Arrays.copyOf(sealed, header + 2 * block));
        broken(damaged, key, id);
        byte[] swapped = sealed.clone();
        // Swaps the first two blocks.
        System.arraycopy(sealed, header, swapped, header + block, block);
        System.arraycopy(sealed, header + block, swapped, header, block);
        Files.write(damaged.toPath(), swapped);
        broken(damaged, key, id);
        // other is sealed from the same data, key and id, yet its first block placed into sealed
        // still fails.
        MediaStore.encrypt(new ByteArrayInputStream(data), other, key, id, Long.MAX_VALUE);
        byte[] mixed = sealed.clone();
        System.arraycopy(Files.readAllBytes(other.toPath()), header, mixed, header, block);
        Files.write(damaged.toPath(), mixed);
        broken(damaged, key, id);

        // Encrypting onto an existing file is refused, and the next line checks its bytes are
        // unchanged.
        refused("无法保存媒体文件", () -> MediaStore.encrypt(new ByteArrayInputStream(new byte[]{1}), file, key, id, Long.MAX_VALUE));
        assertArrayEquals(sealed, Files.readAllBytes(file.toPath()));
        File empty = new File(folder, "empty.bin"), large = new File(folder, "large.bin");
        // A limit of 10 refuses an empty input, a 10-byte-plus input on encrypt, and the large
        // file on decrypt.
        refused("不能导入空文件", () -> MediaStore.encrypt(new ByteArrayInputStream(new byte[0]), empty, key, id, 10));
        refused("文件超过大小限制", () -> MediaStore.encrypt(new ByteArrayInputStream(data), large, key, id, 10));
        refused("媒体文件超过大小限制", () -> MediaStore.decrypt(file, MediaStore.discard(), key, id, 10));
        // Neither the output files nor their .part files remain after the refused calls.
        assertFalse(empty.exists() || large.exists() || new File(folder, "a.bin.part").exists() || new File(folder, "large.bin.part").exists());
    }
}
