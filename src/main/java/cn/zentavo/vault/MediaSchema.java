/*
 * Fills in any missing media sections of a vault root JSON object and then checks the whole media
 * state. ensure adds empty moments, media and videoMessages arrays, a base64 key and a random
 * store id, after first running FamilyPolicy.ensure. It then calls validate, so new roots get the
 * same checks as loaded ones. validate makes one pass over media records to build an id map, and a
 * second pass that checks each video message against that map.
 */
package cn.zentavo.vault;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MediaSchema {
  private MediaSchema() {}

  public static void ensure(JSONObject root) throws Exception {
    FamilyPolicy.ensure(root);
    if (!root.has("moments")) root.put("moments", new JSONArray());
    if (!root.has("media")) root.put("media", new JSONArray());
    if (!root.has("videoMessages")) root.put("videoMessages", new JSONArray());
    if (!root.has("mediaKey")) root.put("mediaKey", VaultCrypto.b64(VaultCrypto.random(32)));
    if (!root.has("mediaStore")) root.put("mediaStore", UUID.randomUUID().toString());
    validate(root);
  }

  /**
   * Round-tripping through UUID.toString accepts only the lowercase canonical form, so uppercase
   * or short forms return false; null input also returns false through the caught exception.
   */
  public static boolean validId(String value) {
    try { return UUID.fromString(value).toString().equals(value); } catch (Exception e) { return false; }
  }

  public static void validate(JSONObject root) throws Exception {
    if (root.has("family")) FamilyPolicy.validate(root.getJSONArray("family"));
    // The key must decode to exactly 32 bytes, matching what ensure generates.
    if (!validId(root.getString("mediaStore")) || VaultCrypto.unb64(root.getString("mediaKey")).length != 32)
      throw new Exception("媒体存储信息不完整");
    JSONArray media = root.getJSONArray("media");
    JSONArray videos = root.getJSONArray("videoMessages");
    if (media.length() > 200) throw new Exception("最多保存 200 项照片视频");
    VideoPolicy.requireCount(videos.length());
    Map<String, JSONObject> records = new HashMap<>();
    for (int i = 0; i < media.length(); i++) {
      JSONObject record = media.getJSONObject(i);
      String id = record.getString("id");
      // HashMap.put returns the earlier record for a repeated id, so duplicates are rejected here
      // as well as malformed ids.
      if (!validId(id) || records.put(id, record) != null) throw new Exception("媒体记录编号不正确");
      String kind = record.getString("kind");
      if (!kind.equals("photo") && !kind.equals("video") && !kind.equals("audio")) throw new Exception("媒体类型不正确");
      long size = record.getLong("size");
      // Only photos use MAX_PHOTO (20 MiB); video and audio records share the 500 MiB MAX_VIDEO
      // limit.
      if (size <= 0 || size > (kind.equals("photo") ? MediaStore.MAX_PHOTO : MediaStore.MAX_VIDEO))
        throw new Exception("媒体文件大小不正确");
      // optLong yields 0 for a missing field, so a video with no duration fails; audio records
      // need none.
      if (kind.equals("video") && record.optLong("duration") <= 0) throw new Exception("视频时长缺失");
    }
    for (int i = 0; i < videos.length(); i++) {
      JSONObject message = videos.getJSONObject(i);
      // Lookup uses the map built by the first loop, so a message can only reference an id present
      // in media.
      JSONObject record = records.get(message.getString("mediaId"));
      if (record == null || !record.getString("kind").equals("video")) throw new Exception("视频留言缺少对应视频");
      VideoPolicy.requireDuration(record.getLong("duration"));
      // optString returns an empty string when the field is absent, so a message with this status
      // and no recipient is rejected.
      if (message.optString("status").equals("待交付") && message.optString("recipient").isEmpty()) {
        throw new Exception("请为视频留言指定接收人");
      }
    }
  }
}
