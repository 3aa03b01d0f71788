/*
 * Unit tests for the family rule classes, run without screens: conversion between the cloud record
 * and the classic form, parent roles and sibling labels, whole-tree checks and generation
 * relations, relation edits, and the generation layout. person builds an entry whose name is its
 * id and whose parents list holds the given ids, and people wraps entries in an array. Refusals
 * reuse AccountRulesTest.refused, so each expected message must match exactly.
 */
package cn.zentavo.vault;

import static cn.zentavo.vault.AccountRulesTest.refused;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The family rules: the bridge, parentage, policy, relations, layout and dates. */
@RunWith(RobolectricTestRunner.class)
public class FamilyRulesTest {
    private static JSONObject person(String id, String... parents) throws Exception {
        JSONArray list = new JSONArray();
        for (String parent : parents) list.put(parent);
        return new JSONObject().put("id", id).put("name", id).put("parents", list);
    }

    private static JSONArray people(JSONObject... people) {
        JSONArray list = new JSONArray();
        for (JSONObject one : people) list.put(one);
        return list;
    }

    @Test public void bridgeRoundTripKeepsCloudOnlyFields() throws Exception {
        JSONObject cloud = new JSONObject().put("owner", "o").put("version", 3).put("self", "a")
                .put("people", people(person("a").put("identity", "110").put("story", "族谱旧事").put("extra", "keep")));
        // fromCloud renames identity to identityNumber and story to source, and gives self as
        // familySelf, without adding classic names to the cloud object. toCloud maps the edit
        // back, keeps owner, version and unknown fields such as extra, and leaves no classic names
        // in the result.
        JSONObject classic = FamilyClassicBridge.fromCloud(cloud);
        JSONObject shown = classic.getJSONArray("family").getJSONObject(0);
        assertEquals("110", shown.getString("identityNumber"));
        assertEquals("族谱旧事", shown.getString("source"));
        assertEquals("a", classic.getString("familySelf"));
        assertFalse(cloud.getJSONArray("people").getJSONObject(0).has("identityNumber"));
        shown.put("identityNumber", "220");
        JSONObject back = FamilyClassicBridge.toCloud(cloud, classic);
        JSONObject saved = back.getJSONArray("people").getJSONObject(0);
        assertEquals(3, back.getInt("version"));
        assertEquals("o", back.getString("owner"));
        assertEquals("220", saved.getString("identity"));
        assertEquals("keep", saved.getString("extra"));
        assertFalse(saved.has("identityNumber") || saved.has("source"));
    }

    @Test public void parentRolesAndSiblingLabels() throws Exception {
        // assign refuses one id as both parents. With an empty father it lists only the mother.
        refused("父亲和母亲不能是同一个人物", () -> FamilyParentage.assign(new JSONObject(), "f", "f"));
        JSONObject child = new JSONObject();
        FamilyParentage.assign(child, "", "m");
        assertEquals("[\"m\"]", child.getJSONArray("parents").toString());
        // A father f with parents f and m but no mother role does not match and is refused.
        // validateRoles refuses one id used as father by one person and as mother by another.
        refused("父母角色与关系记录不一致", () -> FamilyParentage.validate(new JSONObject().put("father", "f")
                .put("parents", new JSONArray().put("f").put("m"))));
        refused("同一人物被分别登记为父亲和母亲，请核对", () -> FamilyParentage.validateRoles(people(
                new JSONObject().put("id", "a").put("father", "x"), new JSONObject().put("id", "b").put("mother", "x"))));

        // siblings compares father and mother ids. Both equal, father equal with the other's
        // mother missing, and one equal with the other different each get their own label. A
        // person compared with themself gets an empty label.
        JSONObject left = new JSONObject().put("id", "l").put("father", "f").put("mother", "m");
        assertEquals("同父同母", FamilyParentage.siblings(left, new JSONObject().put("id", "r").put("father", "f").put("mother", "m")));
        assertEquals("同父 · 母亲待补充", FamilyParentage.siblings(left, new JSONObject().put("id", "r").put("father", "f")));
        assertEquals("同父异母", FamilyParentage.siblings(left, new JSONObject().put("id", "r").put("father", "f").put("mother", "n")));
        assertEquals("同母异父", FamilyParentage.siblings(left, new JSONObject().put("id", "r").put("father", "g").put("mother", "m")));
        assertEquals("", FamilyParentage.siblings(left, left));

        // The parent is given the role an earlier child already gives them, mother here, even
        // though gender is male. With no such child and a second parent given, the old father is
        // removed and both ids are listed as parents without roles. The same id given twice is
        // refused.
        JSONObject mother = new JSONObject().put("id", "p").put("gender", "male");
        JSONArray family = people(mother, new JSONObject().put("id", "older").put("mother", "p").put("parents", new JSONArray().put("p")));
        JSONObject born = new JSONObject();
        FamilyParentage.assignUnspecifiedChild(born, mother, "", family);
        assertEquals("p", born.getString("mother"));
        JSONObject unknown = new JSONObject().put("father", "old");
        FamilyParentage.assignUnspecifiedChild(unknown, new JSONObject().put("id", "q"), "r", new JSONArray());
        assertFalse(unknown.has("father"));
        assertEquals("[\"q\",\"r\"]", unknown.getJSONArray("parents").toString());
        refused("另一位父母不能选择同一人物", () -> FamilyParentage.assignUnspecifiedChild(new JSONObject(), new JSONObject().put("id", "q"), "q", new JSONArray()));
    }

    @Test public void policyRefusesCyclesDuplicatesAndBadLinks() throws Exception {
        // In order, the refusals cover a two-person parent cycle, a repeated id, an id with a
        // space (same message as a repeat), a self spouse, an unknown spouse, a missing or
        // repeated parent, and three parents.
        refused("父母关系形成循环，请核对", () -> FamilyPolicy.validate(people(person("a", "b"), person("b", "a"))));
        refused("人物编号重复", () -> FamilyPolicy.validate(people(person("a"), person("a"))));
        refused("人物编号重复", () -> FamilyPolicy.validate(people(person("a b"))));
        refused("配偶关系无效", () -> FamilyPolicy.validate(people(person("a").put("spouse", "a"))));
        refused("配偶关系无效", () -> FamilyPolicy.validate(people(person("a").put("spouse", "z"))));
        refused("父母不存在或重复", () -> FamilyPolicy.validate(people(person("a", "z"))));
        refused("父母不存在或重复", () -> FamilyPolicy.validate(people(person("a", "b", "b"), person("b"))));
        refused("父母最多两位", () -> FamilyPolicy.validate(people(person("a", "b", "c", "d"), person("b"), person("c"), person("d"))));
        JSONArray crowd = new JSONArray();
        for (int i = 0; i < 101; i++) crowd.put(person("p" + i));
        // 101 people exceed the 100-person limit.
        refused("本机族谱最多100位人物", () -> FamilyPolicy.validate(crowd));

        // g is two generations above self and son one below. sister shares parent p, so she is the
        // same generation. stranger has no path, and an empty self gets its own message.
        JSONArray tree = people(person("g"), person("p", "g"), person("self", "p"), person("sister", "p"), person("son", "self"), person("stranger"));
        assertEquals("比本人长2辈", FamilyPolicy.relation(tree, "self", "g"));
        assertEquals("比本人晚1辈", FamilyPolicy.relation(tree, "self", "son"));
        assertEquals("与本人同辈", FamilyPolicy.relation(tree, "self", "sister"));
        assertEquals("关系链待补充", FamilyPolicy.relation(tree, "self", "stranger"));
        assertEquals("尚未指定本人", FamilyPolicy.relation(tree, "", "g"));
        assertEquals("本人", FamilyPolicy.relation(tree, "self", "self"));
        // When self has both p and g as parents, g is both one and two generations up, and this is
        // reported as conflicting paths.
        assertEquals("存在多条不同辈分路径，待核对", FamilyPolicy.relation(people(person("g"), person("p", "g"), person("self", "p", "g")), "self", "g"));

        // A death date makes the status deceased. setLife refuses an unknown status, and it
        // refuses a death date given with alive.
        assertEquals("deceased", FamilyPolicy.lifeStatus(new JSONObject().put("death", "1990-01-01")));
        refused("请选择是否已故", () -> FamilyPolicy.setLife(new JSONObject(), "missing", ""));
        refused("填写去世日期时，请选择已故；如需改为在世或尚未确认，请先清空去世日期", () -> FamilyPolicy.setLife(new JSONObject(), "alive", "1990-01-01"));
        // Death before birth is refused and equal dates pass. A year-only birth of 1990 against a
        // 1980 death is accepted, so that pair is not compared.
        refused("去世日期不能早于出生日期", () -> FamilyDateInput.validateOrder("1990-05-02", "1990-05-01"));
        FamilyDateInput.validateOrder("1990-05-02", "1990-05-02");
        FamilyDateInput.validateOrder("1990年", "1980-01-01");
    }

    @Test public void relationsRefuseWhatWouldBreakTheTree() throws Exception {
        JSONArray tree = people(person("self"));
        // Adding a father sets the father role on self. A second father is refused, and so is a
        // mother for an old record whose parents lack roles. Also refused are a child with the
        // last argument true while there is no spouse, an unknown relation type, and a parent for
        // someone who already has two.
        tree = FamilyRelations.add(tree, person("f"), "self", "father", false);
        assertEquals("f", FamilyRelations.find(tree, "self").getString("father"));
        JSONArray withFather = tree;
        refused("已登记父亲，请编辑或查看该人物", () -> FamilyRelations.add(withFather, person("f2"), "self", "father", false));
        refused("旧记录未区分父母，请先编辑人物核对父亲和母亲", () -> FamilyRelations.add(people(person("x"), person("old", "x")), person("y"), "old", "mother", false));
        refused("请先添加配偶", () -> FamilyRelations.add(withFather, person("kid"), "self", "child", true));
        refused("关系类型无效", () -> FamilyRelations.add(withFather, person("c"), "self", "cousin", false));
        refused("已登记两位父母，请在人物档案中编辑", () -> FamilyRelations.add(people(person("a", "b", "c"), person("b"), person("c")), person("d"), "a", "parent", false));
        // Once a spouse exists a second one is refused. replace refuses making the
        // grandfather-to-be spouse of the son, and refuses a stranger who claims the wife as
        // spouse.
        tree = FamilyRelations.add(tree, person("wife"), "self", "spouse", false);
        JSONArray married = tree;
        refused("已有配偶，请在人物档案中编辑", () -> FamilyRelations.add(married, person("w2"), "self", "spouse", false));
        JSONArray withSon = FamilyRelations.add(married, person("son"), "self", "child", false);
        refused("配偶与上下辈关系矛盾，请核对", () -> FamilyRelations.replace(withSon,
                new JSONObject(FamilyRelations.find(withSon, "f").toString()).put("spouse", "son")));
        refused("对方已登记其他配偶，请先核对", () -> FamilyRelations.replace(married, person("other").put("spouse", "wife")));

        // remove refuses the anchor self and an unknown id. Removing the father clears both the
        // father role and the parents list of self.
        refused("本人是族谱定位人物，不能删除", () -> FamilyRelations.remove(married, "self", "self"));
        refused("人物不存在，请刷新", () -> FamilyRelations.remove(married, "nobody", "self"));
        JSONArray fatherless = FamilyRelations.remove(married, "f", "self");
        JSONObject self = FamilyRelations.find(fatherless, "self");
        assertEquals("", self.getString("father"));
        assertEquals(0, self.getJSONArray("parents").length());

        // linkParents marks the child's father and mother as spouses when both are free. It
        // refuses once the father has another spouse, and refuses a child without both roles.
        JSONArray parents = people(new JSONObject().put("id", "kid").put("father", "f").put("mother", "m").put("parents", new JSONArray().put("f").put("m")),
                person("f"), person("m"), person("x"));
        JSONArray linked = FamilyRelations.linkParents(parents, "kid");
        assertEquals("m", FamilyRelations.find(linked, "f").getString("spouse"));
        FamilyRelations.find(parents, "f").put("spouse", "x");
        FamilyRelations.find(parents, "x").put("spouse", "f");
        refused("父亲或母亲已登记其他配偶，请先核对，不能覆盖", () -> FamilyRelations.linkParents(parents, "kid"));
        refused("请先分别登记父亲和母亲", () -> FamilyRelations.linkParents(people(person("solo")), "solo"));

        // assignExistingParent takes only father or mother. It refuses the child itself, and
        // refuses x as father while kid already has father f.
        refused("请选择父亲或母亲", () -> FamilyRelations.assignExistingParent(parents, "kid", "x", "uncle"));
        refused("不能将本人登记为自己的父母", () -> FamilyRelations.assignExistingParent(parents, "kid", "kid", "father"));
        refused("已登记该亲属，请在编辑人物中核对后修改", () -> FamilyRelations.assignExistingParent(parents, "kid", "x", "father"));
        // prepareParentChange clears the chosen role, father here, but keeps mother. After that,
        // choosing the mother as father is refused.
        refused("父亲和母亲不能选择同一人物", () -> FamilyRelations.assignExistingParent(FamilyRelations.prepareParentChange(parents, "kid", "father"), "kid", "m", "father"));
        JSONObject cleared = FamilyRelations.find(FamilyRelations.prepareParentChange(parents, "kid", "father"), "kid");
        assertEquals("", cleared.getString("father"));
        assertEquals("m", cleared.getString("mother"));
    }

    /**
     * Node y grows with generation, so grandparent, parent, self and son sit in rows from top to
     * bottom. A spouse pair in which one is the other's parent sets conflict.
     */
    @Test public void layoutPutsGenerationsInRowsAndFlagsSpousesAcrossThem() throws Exception {
        FamilyTreeLayout layout = new FamilyTreeLayout(people(person("g"), person("p", "g"), person("self", "p"), person("son", "self")));
        Map<String, Integer> rows = new HashMap<>();
        for (FamilyTreeLayout.Node node : layout.nodes) rows.put(node.id, node.y);
        assertTrue(rows.get("g") < rows.get("p") && rows.get("p") < rows.get("self") && rows.get("self") < rows.get("son"));
        assertFalse(layout.conflict);
        assertTrue(new FamilyTreeLayout(people(person("p").put("spouse", "self"), person("self", "p").put("spouse", "p"))).conflict);
    }
}
