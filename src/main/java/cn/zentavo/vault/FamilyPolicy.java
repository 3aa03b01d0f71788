/*
 * Validates a family list and derives generation labels from it. validate runs in a fixed order:
 * cross-record role check, size cap, id format and uniqueness, per-person parent and spouse links,
 * then a depth-first cycle check over parents. relation calls validate before walking ancestors,
 * so its breadth-first walk never meets a missing-id record. Life status helpers read and write
 * lifeStatus and death together.
 */
package cn.zentavo.vault;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Validation and generation traversal for the structured family tree. */
public final class FamilyPolicy {
    /**
     * Adds defaults only for missing keys; existing values are left as they are.
     */
    public static void ensure(JSONObject source) throws Exception {
        if (!source.has("family")) source.put("family", new JSONArray());
        if (!source.has("familySelf")) source.put("familySelf", "");
    }

    public static void validate(JSONArray family) throws Exception {
        FamilyParentage.validateRoles(family);
        if (family.length() > 100) throw new Exception("本机族谱最多100位人物");
        Map<String, JSONObject> byId = new HashMap<>();
        for (int i = 0; i < family.length(); i++) {
            // Ids must be non-empty letters, digits, underscore or hyphen; a bad format gets the
            // same message as a repeated id.
            JSONObject p = family.getJSONObject(i);
            if (!p.optString("id").matches("[a-zA-Z0-9_-]+") || byId.put(p.getString("id"), p) != null)
                throw new Exception("人物编号重复");
        }
        for (JSONObject p : byId.values()) {
            FamilyParentage.validate(p);
            String spouse = p.optString("spouse");
            // A spouse must be another listed person; the link is not checked for being mutual.
            if (!spouse.isEmpty() && (!byId.containsKey(spouse) || spouse.equals(p.getString("id"))))
                throw new Exception("配偶关系无效");
            JSONArray parents = p.optJSONArray("parents");
            if (parents != null) {
                if (parents.length() > 2) throw new Exception("父母最多两位");
                Set<String> seen = new HashSet<>();
                for (int j = 0; j < parents.length(); j++)
                    if (!byId.containsKey(parents.getString(j)) || !seen.add(parents.getString(j)))
                        throw new Exception("父母不存在或重复");
            }
        }
        // Each id starts a fresh search with empty sets, so every person is checked as a root.
        for (String id : byId.keySet()) visit(id, byId, new HashSet<>(), new HashSet<>());
    }

    private static void visit(String id, Map<String, JSONObject> byId, Set<String> active, Set<String> done)
            throws Exception {
        // Active holds the ids on the current path, so meeting one again means a parent loop; done
        // stops re-walking finished ids within one search.
        if (active.contains(id)) throw new Exception("父母关系形成循环，请核对");
        if (done.contains(id)) return;
        active.add(id);
        JSONArray parents = byId.get(id).optJSONArray("parents");
        if (parents != null) for (int i = 0; i < parents.length(); i++) visit(parents.getString(i), byId, active, done);
        active.remove(id); done.add(id);
    }

    public static String relation(JSONArray family, String selfId, String otherId) throws Exception {
        // Throws on any invalid family before the empty self id is checked.
        validate(family);
        if (selfId.isEmpty()) return "尚未指定本人";
        if (selfId.equals(otherId)) return "本人";
        // Each map gives every ancestor, including the start person at 0, with all generation
        // distances it is reached at.
        Map<String, Set<Integer>> left = paths(family, selfId), right = paths(family, otherId);
        Integer sign = null; boolean conflict = false;
        for (String id : left.keySet()) {
            if (!right.containsKey(id)) continue;
            for (int a : left.get(id)) for (int b : right.get(id)) {
                // For every shared ancestor and every pair of distances, the difference other
                // minus self must be the same: self's grandfather at 2 who is other's father at 1
                // gives -1, one generation older.
                if (sign == null) sign = b - a; else if (sign != b - a) conflict = true;
            }
        }
        if (sign == null) return "关系链待补充";
        if (conflict) return "存在多条不同辈分路径，待核对";
        // A positive difference means the other person is that many generations later; no shared
        // ancestor gives the pending-chain label.
        return sign == 0 ? "与本人同辈" : sign > 0 ? "比本人晚" + sign + "辈" : "比本人长" + (-sign) + "辈";
    }

    private static Map<String, Set<Integer>> paths(JSONArray family, String startId) throws Exception {
        Map<String, JSONObject> byId = new HashMap<>();
        for (int i = 0; i < family.length(); i++) byId.put(family.getJSONObject(i).getString("id"), family.getJSONObject(i));
        Map<String, Set<Integer>> result = new HashMap<>();
        // Queue entries are id and distance joined by a colon; validated ids cannot contain one,
        // so the split yields two parts.
        ArrayDeque<String> queue = new ArrayDeque<>(); queue.add(startId + ":0");
        while (!queue.isEmpty()) {
            String[] parts = queue.remove().split(":"); String id = parts[0]; int distance = Integer.parseInt(parts[1]);
            // Ids not in the list, such as an unknown start id, add nothing.
            if (!byId.containsKey(id)) continue;
            Set<Integer> set = result.get(id); if (set == null) { set = new HashSet<>(); result.put(id, set); }
            // A distance already recorded for this id is not walked again, which ends the walk
            // even on repeated paths.
            if (!set.add(distance)) continue;
            JSONArray parents = byId.get(id).optJSONArray("parents");
            if (parents != null) for (int i = 0; i < parents.length(); i++) queue.add(parents.getString(i) + ":" + (distance + 1));
        }
        return result;
    }

    /**
     * A stored lifeStatus wins; otherwise a death date means deceased and no date means unknown.
     */
    public static String lifeStatus(JSONObject person) {
        String value = person.optString("lifeStatus");
        if (value.isEmpty()) value = person.optString("death").isEmpty() ? "unknown" : "deceased";
        return value;
    }

    public static String lifeLabel(JSONObject person) {
        String value = lifeStatus(person);
        // Any value other than deceased or alive shows as not confirmed.
        return value.equals("deceased") ? "已故" : value.equals("alive") ? "在世" : "尚未确认";
    }

    public static void setLife(JSONObject person, String status, String deathDate) throws Exception {
        if (!Arrays.asList("unknown", "alive", "deceased").contains(status)) throw new Exception("请选择是否已故");
        // A death date is accepted only with deceased; deceased with an empty date is allowed and
        // stores an empty death.
        if (!status.equals("deceased") && !deathDate.isEmpty()) throw new Exception("填写去世日期时，请选择已故；如需改为在世或尚未确认，请先清空去世日期");
        person.put("lifeStatus", status); person.put("death", deathDate);
    }

    private FamilyPolicy() {}
}
