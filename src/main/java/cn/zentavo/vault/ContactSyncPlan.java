/*
 * Checks local contacts before they are uploaded, one row per incoming entry in input order. Each
 * entry is rebuilt by payload, keyed by fingerprint, and compared first with the server list and
 * then with earlier entries of the same batch. Any validation error becomes the row's reason
 * instead of stopping the batch.
 */
package cn.zentavo.vault;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ContactSyncPlan {
    /**
     * Pairs the contact with why it cannot be added; an empty reason means it may be added.
     */
    public static final class Row {
        public final JSONObject contact;
        public final String reason;
        Row(JSONObject contact, String reason) { this.contact = contact; this.reason = reason; }
        public boolean canAdd() { return reason.isEmpty(); }
    }
    /**
     * Returns a new object holding only kind, the four trimmed text fields and the phone as
     * returned by AccountPolicy.phone, so other keys of the input are dropped.
     */
    public static JSONObject payload(JSONObject contact) throws Exception {
        JSONObject out = new JSONObject();
        String kind = contact.optString("kind");
        if (!kind.equals("recipient") && !kind.equals("relative")) throw new Exception("联系人类型不正确");
        out.put("kind", kind);
        for (String field : new String[]{"name", "relation", "email", "note"}) {
            String value = contact.optString(field).trim();
            // Limits apply after trimming: name 100, relation 60, email 150, note 1000 characters.
            int limit = field.equals("name") ? 100 : field.equals("relation") ? 60 : field.equals("email") ? 150 : 1000;
            if (value.length() > limit) throw new Exception("姓名、关系或备注过长，请先在本机调整");
            // Email and note may stay empty; the length check runs before this emptiness check.
            if ((field.equals("name") || field.equals("relation")) && value.isEmpty()) throw new Exception("请先补充姓名和关系");
            out.put(field, value);
        }
        out.put("phone", AccountPolicy.phone(contact.optString("phone")));
        return out;
    }
    /**
     * Key is kind and phone joined by a colon, so the same phone under both kinds gives two keys;
     * getString throws when kind is absent.
     */
    public static String fingerprint(JSONObject contact) throws Exception {
        return contact.getString("kind") + ":" + AccountPolicy.phone(contact.optString("phone"));
    }
    public static boolean exists(JSONObject incoming, JSONArray contacts) throws Exception {
        String incomingKey = fingerprint(incoming);
        for (int i = 0; i < contacts.length(); i++) {
            // An existing contact whose key cannot be built is skipped rather than failing the
            // whole check.
            try { if (incomingKey.equals(fingerprint(contacts.getJSONObject(i)))) return true; } catch (Exception ignored) {}
        }
        return false;
    }
    public static List<Row> review(JSONArray incoming, JSONArray existing) throws Exception {
        List<Row> rows = new ArrayList<>();
        Set<String> batch = new HashSet<>();
        for (int i = 0; i < incoming.length(); i++) {
            JSONObject contact = incoming.getJSONObject(i);
            String reason;
            try {
                contact = payload(contact);
                String key = fingerprint(contact);
                // The server check runs first, so a key is added to the batch set only when the
                // server lacks it, and a later repeat in the batch is skipped for the same server
                // reason.
                reason = exists(contact, existing) ? "服务器已有同类型、同手机号的联系人，跳过且不覆盖"
                        : !batch.add(key) ? "本机同类型、同手机号重复，请先在本机核对" : "";
            } catch (Exception error) {
                // When payload fails, the row keeps the original incoming object.
                reason = error.getMessage();
            }
            rows.add(new Row(contact, reason));
        }
        return rows;
    }
    private ContactSyncPlan() {}
}
