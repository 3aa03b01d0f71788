/*
 * Maps a family between two shapes that name the same person fields differently: identity and
 * story in the cloud record, identityNumber and source in the classic form. Both directions work
 * on copies made by a JSON string round trip, so neither input is changed.
 */
package cn.zentavo.vault;

import org.json.JSONArray;
import org.json.JSONObject;

/** Converts between the cloud family record and the classic editor format. */
public final class FamilyClassicBridge {
    public static JSONObject fromCloud(JSONObject family) throws Exception {
        // Copying through toString keeps edits off the cloud record's own people array.
        JSONArray people = new JSONArray(family.getJSONArray("people").toString());
        for (int i = 0; i < people.length(); i++) {
            JSONObject person = people.getJSONObject(i);
            // The cloud keys stay on each person, so the classic form carries both spellings.
            person.put("identityNumber", person.optString("identity")).put("source", person.optString("story"));
        }
        // Moments are always returned as an empty array.
        return new JSONObject().put("familySelf", family.optString("self")).put("family", people).put("moments", new JSONArray());
    }
    public static JSONObject toCloud(JSONObject base, JSONObject classic) throws Exception {
        // Starting from base keeps cloud fields the classic form does not carry.
        JSONObject out = new JSONObject(base.toString());
        JSONArray people = new JSONArray(classic.getJSONArray("family").toString());
        for (int i = 0; i < people.length(); i++) {
            JSONObject person = people.getJSONObject(i);
            person.put("identity", person.optString("identityNumber")).put("story", person.optString("source"));
            // Classic-only keys are removed so they are not stored twice; getString below throws
            // if familySelf is missing.
            person.remove("identityNumber"); person.remove("source");
        }
        return out.put("self", classic.getString("familySelf")).put("people", people);
    }
    private FamilyClassicBridge() {}
}
