/*
 * Keeps a person's father and mother fields in step with their parents array, and reads them back
 * for labels. assign writes both forms together, validate checks one record, and validateRoles
 * checks that no id is used as father in one record and mother in another. Siblings and captions
 * resolve ids through a linear search of the people array.
 */
package cn.zentavo.vault;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Father/mother role assignment and validation for family members. */
public final class FamilyParentage {
    /**
     * The first id is stored as father and the second as mother; both role fields are written even
     * when empty, and the parents array lists father then mother, skipping empty ids.
     */
    public static void assign(JSONObject target, String parentId, String otherParentId) throws Exception {
        if (!parentId.isEmpty() && parentId.equals(otherParentId)) throw new Exception("父亲和母亲不能是同一个人物");
        target.put("father", parentId).put("mother", otherParentId);
        JSONArray parents = new JSONArray();
        if (!parentId.isEmpty()) parents.put(parentId);
        if (!otherParentId.isEmpty()) parents.put(otherParentId);
        target.put("parents", parents);
    }
    public static void validate(JSONObject target) throws Exception {
        // Records without either role field are not checked here, which allows entries that carry
        // only a parents array.
        if (!target.has("father") && !target.has("mother")) return;
        String fatherId = target.optString("father"), motherId = target.optString("mother");
        if (!fatherId.isEmpty() && fatherId.equals(motherId)) throw new Exception("父亲和母亲不能相同");
        Set<String> expected = new HashSet<>();
        if (!fatherId.isEmpty()) expected.add(fatherId);
        if (!motherId.isEmpty()) expected.add(motherId);
        Set<String> actual = new HashSet<>();
        JSONArray parents = target.optJSONArray("parents");
        if (parents != null) for (int i = 0; i < parents.length(); i++) actual.add(parents.getString(i));
        // Compared as sets, so order does not matter; father a with mother empty against parents a
        // and b fails.
        if (!expected.equals(actual)) throw new Exception("父母角色与关系记录不一致");
    }
    public static void validateRoles(JSONArray family) throws Exception {
        Map<String, String> roleByPerson = new HashMap<>();
        for (int i = 0; i < family.length(); i++) {
            JSONObject target = family.getJSONObject(i);
            for (String role : new String[]{"father", "mother"}) {
                String identifier = target.optString(role);
                if (identifier.isEmpty()) continue;
                // Same role for the same id across records is allowed; only a role switch throws.
                String previous = roleByPerson.put(identifier, role);
                if (previous != null && !previous.equals(role)) throw new Exception("同一人物被分别登记为父亲和母亲，请核对");
            }
        }
    }
    /**
     * Returns a label only when a non-empty parent id matches; with father f1 on both sides and
     * mothers m1 and m2 it gives the same-father, different-mother label, and an empty mother on
     * either side gives the mother-pending label instead.
     */
    public static String siblings(JSONObject left, JSONObject right) {
        if (left == null || right == null || left.optString("id").equals(right.optString("id"))) return "";
        String leftFather = left.optString("father"), leftMother = left.optString("mother");
        String rightFather = right.optString("father"), rightMother = right.optString("mother");
        boolean father = !leftFather.isEmpty() && leftFather.equals(rightFather);
        boolean mother = !leftMother.isEmpty() && leftMother.equals(rightMother);
        if (father && mother) return "同父同母";
        if (father) return leftMother.isEmpty() || rightMother.isEmpty() ? "同父 · 母亲待补充" : "同父异母";
        if (mother) return leftFather.isEmpty() || rightFather.isEmpty() ? "同母 · 父亲待补充" : "同母异父";
        return "";
    }

    /**
     * Entries that are not objects are skipped; returns null when no id matches.
     */
    public static JSONObject find(JSONArray people, String identifier) {
        for (int i = 0; i < people.length(); i++) {
            JSONObject person = people.optJSONObject(i);
            if (person != null && person.optString("id").equals(identifier)) return person;
        }
        return null;
    }

    /**
     * The parent's role comes first from how its id already appears in any person's father or
     * mother field, the last match winning, and only then from its gender; the child's gender is
     * always set to unknown.
     */
    public static void assignUnspecifiedChild(JSONObject child, JSONObject parent, String otherParentId, JSONArray people) throws Exception {
        String identifier = parent.getString("id");
        String gender = parent.optString("gender");
        String role = "";
        for (int i = 0; i < people.length(); i++) {
            JSONObject person = people.getJSONObject(i);
            if (identifier.equals(person.optString("father"))) role = "father";
            if (identifier.equals(person.optString("mother"))) role = "mother";
        }
        if (role.isEmpty()) role = gender.equals("male") ? "father" : gender.equals("female") ? "mother" : "";
        child.put("gender", "unknown");
        if (role.equals("father")) assign(child, identifier, otherParentId);
        else if (role.equals("mother")) assign(child, otherParentId, identifier);
        else {
            // With no role known, the role fields are removed and only parents is kept, so
            // validate skips this child.
            child.remove("father"); child.remove("mother");
            JSONArray parents = new JSONArray().put(identifier);
            if (!otherParentId.isEmpty()) {
                if (otherParentId.equals(identifier)) throw new Exception("另一位父母不能选择同一人物");
                parents.put(otherParentId);
            }
            child.put("parents", parents);
        }
    }

    public static String parentCaption(JSONObject target, JSONArray family) {
        // Without role fields only the pending-check caption is shown.
        if (!target.has("father") && !target.has("mother")) return "父母角色待核对";
        return "父：" + parentName(family, target.optString("father")) + " · 母：" + parentName(family, target.optString("mother"));
    }

    private static String parentName(JSONArray family, String identifier) {
        JSONObject parent = find(family, identifier);
        if (parent == null) return "待补充";
        String name = parent.optString("name");
        // Names over five characters become their first four plus an ellipsis; an id that matches
        // no person gives the pending placeholder.
        return name.length() > 5 ? name.substring(0, 4) + "…" : name;
    }
    private FamilyParentage() {}
}
