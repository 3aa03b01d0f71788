/*
 * Edits a family tree held as a JSON array of person objects keyed by "id" and linked through
 * "spouse", "father", "mother" and a "parents" id list. Each public method works on copies made by
 * re-parsing JSON text, so the caller's array is left unchanged. Most edits end by running
 * FamilyPolicy.validate and then building a FamilyTreeLayout, whose conflict flag rejects
 * generation clashes. prepareParentChange skips both checks, and assignExistingParent gets them by
 * handing its result to replace.
 */
package cn.zentavo.vault;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FamilyRelations {
    private FamilyRelations() {}

    /**
     * Linear search by "id" that returns the object held inside the given array, so callers
     * passing a copy can mutate the returned row in place; a missing id throws a message meant for
     * the user.
     */
    static JSONObject find(JSONArray people, String id) throws Exception {
        for (int i = 0; i < people.length(); i++) if (people.getJSONObject(i).getString("id").equals(id)) return people.getJSONObject(i);
        throw new Exception("人物不存在，请刷新");
    }

    /**
     * relation must be "father", "mother", "parent", "child" or "spouse"; parentsInherit is read
     * only for "child".
     */
    public static JSONArray add(JSONArray people, JSONObject person, String existing, String relation, boolean parentsInherit) throws Exception {
        JSONArray rows = new JSONArray(people.toString());
        JSONObject added = new JSONObject(person.toString());
        JSONObject base = find(rows, existing);
        String newId = added.getString("id");
        // The new record's own links are reset, so only what the chosen branch sets survives; for
        // father, mother and parent the link is written on the existing person, not on the new
        // one.
        added.put("parents", new JSONArray());
        added.put("spouse", "");
        if (relation.equals("father") || relation.equals("mother")) {
            if (!base.optString(relation).isEmpty()) {
                throw new Exception("已登记" + (relation.equals("father") ? "父亲" : "母亲") + "，请编辑或查看该人物");
            }
            JSONArray oldParents = base.optJSONArray("parents");
            // A record with a non-empty "parents" list but neither a "father" nor a "mother" key
            // cannot tell which slot is taken, so it must be sorted out by hand first.
            if (!base.has("father") && !base.has("mother") && oldParents != null && oldParents.length() > 0) {
                throw new Exception("旧记录未区分父母，请先编辑人物核对父亲和母亲");
            }
            // The slot not being filled keeps its current value, empty when absent, so adding a
            // mother leaves a registered father in place.
            String father = relation.equals("father") ? newId : base.optString("father");
            String mother = relation.equals("mother") ? newId : base.optString("mother");
            FamilyParentage.assign(base, father, mother);
        } else if (relation.equals("parent")) {
            JSONArray parents = base.optJSONArray("parents");
            if (parents == null) parents = new JSONArray();
            // At most two parents are kept; a third is refused rather than dropped.
            if (parents.length() >= 2) throw new Exception("已登记两位父母，请在人物档案中编辑");
            parents.put(newId);
            base.put("parents", parents);
        } else if (relation.equals("child")) {
            JSONArray parents = new JSONArray();
            parents.put(existing);
            // With parentsInherit the child also gets the existing person's spouse as second
            // parent; the spouse must be set and present in the rows, or find throws.
            if (parentsInherit) {
                String spouseId = base.optString("spouse");
                if (spouseId.isEmpty()) throw new Exception("请先添加配偶");
                find(rows, spouseId);
                parents.put(spouseId);
            }
            added.put("parents", parents);
        } else if (relation.equals("spouse")) {
            // Only an unmarried existing person can be given a spouse; the link is then written on
            // both records.
            if (!base.optString("spouse").isEmpty()) throw new Exception("已有配偶，请在人物档案中编辑");
            added.put("spouse", existing);
            base.put("spouse", newId);
        } else {
            throw new Exception("关系类型无效");
        }
        rows.put(added);
        // Checks run on the finished copy including the new row, so a clash that appears only once
        // the person is present still throws and nothing is returned.
        FamilyPolicy.validate(rows);
        if (new FamilyTreeLayout(rows).conflict) throw new Exception("配偶与上下辈关系矛盾，请核对");
        return rows;
    }

    /**
     * Puts edited in place of the row with the same id, appends it when there is none, and keeps
     * spouse links symmetric.
     */
    public static JSONArray replace(JSONArray people, JSONObject edited) throws Exception {
        JSONArray out = new JSONArray(people.toString()); JSONObject updated = new JSONObject(edited.toString());
        String id = updated.getString("id"), spouseId = updated.optString("spouse");
        if (!spouseId.isEmpty()) {
            JSONObject spouse = find(out, spouseId);
            // The chosen spouse must be unmarried or already married to this person.
            if (!spouse.optString("spouse").isEmpty() && !spouse.optString("spouse").equals(id)) throw new Exception("对方已登记其他配偶，请先核对");
        }
        boolean found = false;
        // Any other row still naming this person as spouse is cleared, which unlinks a former
        // partner; if A changes spouse from B to C, B's "spouse" goes from A to empty here.
        for (int i = 0; i < out.length(); i++) { JSONObject row = out.getJSONObject(i); if (row.getString("id").equals(id)) { out.put(i, updated); found = true; } else if (row.optString("spouse").equals(id)) row.put("spouse", ""); }
        if (!found) out.put(updated);
        // Runs after the clearing pass, which also cleared the chosen spouse's link when it
        // already pointed here; this line restores it.
        if (!spouseId.isEmpty()) find(out, spouseId).put("spouse", id);
        FamilyPolicy.validate(out);
        if (new FamilyTreeLayout(out).conflict) throw new Exception("配偶与上下辈关系矛盾，请核对");
        return out;
    }

    public static JSONArray linkParents(JSONArray people, String childId) throws Exception {
        JSONArray out = new JSONArray(people.toString());
        JSONObject child = find(out, childId);
        String fatherId = child.optString("father"), motherId = child.optString("mother");
        // Both slots must be filled and must differ; one person in both slots is refused.
        if (fatherId.isEmpty() || motherId.isEmpty() || fatherId.equals(motherId)) throw new Exception("请先分别登记父亲和母亲");
        JSONObject father = find(out, fatherId), mother = find(out, motherId);
        // Either parent may already be married only to the other; a link to any third person stops
        // the call instead of being overwritten.
        if ((!father.optString("spouse").isEmpty() && !father.optString("spouse").equals(motherId))
                || (!mother.optString("spouse").isEmpty() && !mother.optString("spouse").equals(fatherId))) {
            throw new Exception("父亲或母亲已登记其他配偶，请先核对，不能覆盖");
        }
        father.put("spouse", motherId); mother.put("spouse", fatherId);
        FamilyPolicy.validate(out);
        if (new FamilyTreeLayout(out).conflict) throw new Exception("夫妻与辈分关系冲突，请核对");
        return out;
    }

    /**
     * Deletes removedId and strips every reference to it; selfId, the person the tree is anchored
     * on, cannot be deleted.
     */
    public static JSONArray remove(JSONArray people, String removedId, String selfId) throws Exception {
        if (removedId.equals(selfId)) throw new Exception("本人是族谱定位人物，不能删除");
        find(people, removedId);
        JSONArray out = new JSONArray();
        for (int i = 0; i < people.length(); i++) {
            JSONObject row = new JSONObject(people.getJSONObject(i).toString());
            if (row.getString("id").equals(removedId)) continue;
            if (row.optString("spouse").equals(removedId)) row.put("spouse", "");
            if (row.optString("father").equals(removedId)) row.put("father", "");
            if (row.optString("mother").equals(removedId)) row.put("mother", "");
            JSONArray parents = row.optJSONArray("parents"), kept = new JSONArray();
            // Keeps every parents entry except the removed id; rows with no parents list come out
            // with an empty one.
            if (parents != null) for (int j = 0; j < parents.length(); j++) if (!removedId.equals(parents.optString(j))) kept.put(parents.get(j));
            row.put("parents", kept);
            out.put(row);
        }
        FamilyPolicy.validate(out);
        if (new FamilyTreeLayout(out).conflict) throw new Exception("删除后关系仍有冲突，请核对");
        return out;
    }

    public static JSONArray assignExistingParent(JSONArray people, String childId, String parentId, String role) throws Exception {
        if (!role.equals("father") && !role.equals("mother")) throw new Exception("请选择父亲或母亲");
        // The child is copied so the caller's row is untouched; replace later swaps this copy in
        // by id.
        JSONObject child = new JSONObject(find(people, childId).toString());
        find(people, parentId);
        if (parentId.equals(childId)) throw new Exception("不能将本人登记为自己的父母");
        String currentRole = child.optString(role);
        // Assigning the same parent to the same slot again passes this check.
        if (!currentRole.isEmpty() && !currentRole.equals(parentId)) throw new Exception("已登记该亲属，请在编辑人物中核对后修改");
        JSONArray oldParents = child.optJSONArray("parents");
        if (!child.has("father") && !child.has("mother") && oldParents != null && oldParents.length() > 0) {
            throw new Exception("旧记录未区分父母，请先编辑人物核对父亲和母亲");
        }
        String father = role.equals("father") ? parentId : child.optString("father");
        String mother = role.equals("mother") ? parentId : child.optString("mother");
        // The other slot may be empty, but the same person cannot fill both.
        if (father.equals(mother)) throw new Exception("父亲和母亲不能选择同一人物");
        FamilyParentage.assign(child, father, mother);
        return replace(people, child);
    }

    /**
     * Empties the father or mother slot of childId before another person is chosen, and keeps the
     * other slot.
     */
    public static JSONArray prepareParentChange(JSONArray people, String childId, String role) throws Exception {
        if (!role.equals("father") && !role.equals("mother")) throw new Exception("请选择父亲或母亲");
        JSONArray out = new JSONArray(people.toString());
        JSONObject child = find(out, childId);
        // An already empty slot leaves the copy unchanged, and no policy or layout check runs
        // here.
        if (!child.optString(role).isEmpty()) {
            FamilyParentage.assign(child,
                    role.equals("father") ? "" : child.optString("father"),
                    role.equals("mother") ? "" : child.optString("mother"));
        }
        return out;
    }
}
