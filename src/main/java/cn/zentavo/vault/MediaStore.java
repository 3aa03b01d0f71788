/*
 * Encrypts a media stream into a chunked AES-GCM file and decrypts such files back out, enforcing
 * size limits both ways. The file holds the 5-byte MAGIC, an 8-byte random nonce prefix, then
 * length-prefixed GCM chunks of up to 64 KiB plaintext each, closed by an empty final chunk. Each
 * chunk's nonce is the prefix plus its index. Its AAD binds the media id, the index and a data/end
 * marker, so reordered, dropped, appended or cross-file chunks fail authentication. encrypt writes
 * through a .part file that is renamed into place. discard gives a sink that drops output, so
 * decrypt can check a file and count its bytes without keeping them.
 */
package cn.zentavo.vault;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class MediaStore {
  public static final int CHUNK = 64 * 1024;
  public static final long MAX_PHOTO = 20L * 1024 * 1024;
  public static final long MAX_VIDEO = 500L * 1024 * 1024;
  private static final byte[] MAGIC = new byte[]{'S','G','M','C',1};

  private MediaStore() {}

  /**
   * The 8-byte prefix plus a 4-byte big-endian index fills the 12-byte GCM IV exactly; index 3
   * gives the prefix followed by 00 00 00 03.
   */
  private static byte[] nonce(byte[] prefix, int index) {
    return ByteBuffer.allocate(12).put(prefix).putInt(index).array();
  }

  /**
   * Each chunk needs its own nonce, so a new Cipher is set up per call. The 128-bit tag makes
   * ciphertext 16 bytes longer than plaintext. For chunk 2 the AAD reads
   * "zentavo-media-v1|<id>|2|data", and in decrypt mode doFinal throws if the tag does not match.
   */
  private static byte[] crypt(int mode, byte[] key, byte[] prefix, int index, boolean finalChunk,
                              String mediaId, byte[] bytes, int length) throws Exception {
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce(prefix, index)));
    cipher.updateAAD(("zentavo-media-v1|" + mediaId + "|" + index + "|" +
        (finalChunk ? "end" : "data")).getBytes("UTF-8"));
    return cipher.doFinal(bytes, 0, length);
  }

  public static long encrypt(InputStream input, File output, byte[] key,
                             String mediaId, long maxBytes) throws Exception {
    File temporary = new File(output.getPath() + ".part");
    byte[] prefix = new byte[8];
    // A fresh random prefix per file keeps nonces from repeating across files that share one key.
    new SecureRandom().nextBytes(prefix);
    long total = 0;
    try (InputStream source = input;
         FileOutputStream raw = new FileOutputStream(temporary);
         DataOutputStream out = new DataOutputStream(new BufferedOutputStream(raw))) {
      out.write(MAGIC); out.write(prefix);
      byte[] buffer = new byte[CHUNK];
      int index = 0;
      while (true) {
        int filled = 0;
        // Fills the whole buffer before encrypting, so every data chunk but the last holds exactly
        // CHUNK bytes; reads returning 0 are retried.
        while (filled < buffer.length) {
          int read = source.read(buffer, filled, buffer.length - filled);
          if (read == -1) break;
          if (read == 0) continue;
          filled += read;
        }
        if (filled == 0) break;
        total += filled;
        // The limit is checked before the chunk is encrypted, so a 20 MiB limit rejects a stream
        // on the chunk that pushes it past 20 MiB.
        if (total > maxBytes) throw new IOException("文件超过大小限制");
        byte[] encrypted = crypt(Cipher.ENCRYPT_MODE, key, prefix, index++, false, mediaId, buffer, filled);
        out.writeInt(encrypted.length); out.write(encrypted);
      }
      if (total == 0) throw new IOException("不能导入空文件");
      // The end marker has empty plaintext, so it is stored as a bare 16-byte tag at the index
      // after the last data chunk.
      byte[] finalEncrypted = crypt(Cipher.ENCRYPT_MODE, key, prefix, index, true, mediaId, new byte[0], 0);
      out.writeInt(finalEncrypted.length); out.write(finalEncrypted);
      // The data is synced to disk before the rename, so the final name never points at unflushed
      // bytes.
      out.flush(); raw.getFD().sync();
    } catch (Exception e) {
      temporary.delete();
      throw e;
    }
    // Fails rather than overwriting an existing output file, and the temporary file is removed
    // whenever the rename does not happen.
    if (!output.exists() && temporary.renameTo(output)) return total;
    temporary.delete();
    throw new IOException("无法保存媒体文件");
  }

  public static long decrypt(File input, OutputStream output, byte[] key,
                             String mediaId, long maxBytes) throws Exception {
    try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(input)))) {
      byte[] magic = new byte[MAGIC.length]; in.readFully(magic);
      if (!Arrays.equals(magic, MAGIC)) throw new IOException("媒体文件格式不正确");
      byte[] prefix = new byte[8]; in.readFully(prefix);
      int index = 0; long total = 0;
      while (true) {
        int length = in.readInt();
        // Allowed lengths run from a bare tag (16) to a full chunk plus its tag, and are checked
        // before the buffer is allocated.
        if (length < 16 || length > CHUNK + 16) throw new IOException("媒体文件已损坏");
        byte[] encrypted = new byte[length]; in.readFully(encrypted);
        // The closing chunk has no payload, only the 16-byte GCM tag.
        boolean finalChunk = length == 16;
        byte[] plain = crypt(Cipher.DECRYPT_MODE, key, prefix, index++, finalChunk, mediaId, encrypted, length);
        if (finalChunk) {
          // The stream must end right after the marker, and a file with no data chunks is
          // rejected; a file cut off before the marker fails earlier with EOFException from
          // readInt.
          if (total == 0 || in.read() != -1) throw new IOException("媒体文件不完整");
          return total;
        }
        total += plain.length;
        // The limit is checked before writing, so the chunk that crosses it never reaches output,
        // though earlier chunks already have.
        if (total > maxBytes) throw new IOException("媒体文件超过大小限制");
        output.write(plain);
      }
    }
  }

  public static OutputStream discard() {
    return new OutputStream() {
      @Override public void write(int b) {}
      @Override public void write(byte[] b, int off, int len) {}
    };
  }
}
