/*
 * Places each person of a JSON family tree as a box, giving every Node an x and y, and lists the
 * parent-to-child and spouse edges to draw. The constructor merges people into generation groups,
 * walks parent links breadth-first to give each group a row, and sets conflict when a group would
 * need two rows. Each row is split into units of a person plus spouse and centred on the widest
 * row. When there is no conflict, alignBySon then moves sibling units under their parents and
 * shifts everything to a 50-pixel left margin. Results are read from the public fields after
 * construction.
 */
package cn.zentavo.vault;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FamilyTreeLayout {
    /**
     * W and H are the box size; a row's y is its level times DY plus 35.
     */
    public static final int W = 132, H = 76, DX = 250, DY = 190;

    public static final class Node {
        public final String id, name; public int x, y; Node(String id, String name) { this.id = id; this.name = name; }
    }

    /**
     * A unit of a row, with anchor as the member placed under their parents; left and span use the
     * same pixel units as Node.x.
     */
    private static final class FamilyBlock {
        List<Node> members; Node anchor; double left; int span;
        /**
         * Members sit 100 apart, so a couple spans 2 * 132 + 100 = 364.
         */
        FamilyBlock(List<Node> m) { members = m; left = m.get(0).x; span = m.size() * W + (m.size() - 1) * 100; }
        /**
         * Distance from left to the anchor's box centre; an anchor second in a couple gives 232 +
         * 66 = 298.
         */
        int anchorOffset() { return members.indexOf(anchor) * (W + 100) + W / 2; }
    }

    /**
     * parents holds {parent id, child id} pairs; spouses holds each married pair once.
     */
    public final List<Node> nodes = new ArrayList<>(); public final List<String[]> parents = new ArrayList<>(), spouses = new ArrayList<>();
    /**
     * Starting values are the minimum canvas size; layout only grows them, except alignBySon,
     * which recomputes width from 330.
     */
    public int width = 330, height = 250; public boolean conflict = false;

    public FamilyTreeLayout(JSONArray people) throws Exception {
        FamilyPolicy.validate(people);
        // union-find: spouses and co-parents share one generation group
        Map<String, String> parent = new LinkedHashMap<>(); Map<String, JSONObject> byId = new LinkedHashMap<>();
        for (int i = 0; i < people.length(); i++) {
            JSONObject p = people.getJSONObject(i); String id = p.getString("id");
            parent.put(id, id); byId.put(id, p); nodes.add(new Node(id, p.optString("name")));
        }
        Set<String> pairs = new HashSet<>();
        for (JSONObject p : byId.values()) {
            String id = p.getString("id"), spouse = p.optString("spouse");
            if (!spouse.isEmpty()) {
                // The key does not depend on order, so a couple naming each other on both records
                // adds one spouses entry.
                String key = id.compareTo(spouse) < 0 ? id + ":" + spouse : spouse + ":" + id;
                if (pairs.add(key)) spouses.add(new String[]{id, spouse});
                parent.put(group(parent, spouse), group(parent, id));
            }
        }
        for (JSONObject p : byId.values()) {
            JSONArray ps = p.optJSONArray("parents");
            // Only children with exactly two listed parents tie those parents into one generation.
            if (ps != null && ps.length() == 2)
                parent.put(group(parent, ps.getString(1)), group(parent, ps.getString(0)));
        }
        Map<String, Integer> level = new LinkedHashMap<>(); Map<String, List<String[]>> graph = new LinkedHashMap<>();
        for (String key : parent.keySet()) graph.put(group(parent, key), new ArrayList<>());
        for (JSONObject p : byId.values()) {
            JSONArray ps = p.optJSONArray("parents"); if (ps == null) continue;
            for (int i = 0; i < ps.length(); i++) {
                parents.add(new String[]{ps.getString(i), p.getString("id")});
                String a = group(parent, ps.getString(i)), b = group(parent, p.getString("id"));
                // Edges join group roots: +1 going down to the child's group, -1 going back up, so
                // a walk sums to generation offsets.
                graph.get(a).add(new String[]{b, "1"}); graph.get(b).add(new String[]{a, "-1"});
            }
        }
        // breadth-first generation levels; inconsistent levels mark a conflict
        for (String start : graph.keySet()) {
            if (level.containsKey(start)) continue;
            List<String> component = new ArrayList<>(); ArrayDeque<String> queue = new ArrayDeque<>();
            level.put(start, 0); queue.add(start); int min = 0;
            while (!queue.isEmpty()) {
                String cur = queue.remove(); component.add(cur); min = Math.min(min, level.get(cur));
                for (String[] edge : graph.get(cur)) {
                    // A person who is both spouse and parent of someone puts both in one group
                    // with an edge to itself, so want is the group's own level plus 1 and conflict
                    // is set.
                    String next = edge[0]; int want = level.get(cur) + Integer.parseInt(edge[1]);
                    if (level.containsKey(next)) {
                        if (level.get(next) != want) conflict = true;
                    } else { level.put(next, want); queue.add(next); }
                }
            }
            // Levels are shifted so each connected part's top generation is row 0; separate parts
            // all start at row 0.
            for (String key : component) level.put(key, level.get(key) - min);
        }
        Map<Integer, List<Node>> rows = new TreeMap<>();
        for (String key : level.keySet()) for (Node n : nodes)
            if (group(parent, n.id).equals(key)) rows.computeIfAbsent(level.get(key), ignored -> new ArrayList<>()).add(n);
        Map<Integer, List<List<Node>>> families = new TreeMap<>(); int outer = 300;
        for (Map.Entry<Integer, List<Node>> row : rows.entrySet()) {
            List<List<Node>> units = new ArrayList<>(); Set<String> used = new HashSet<>();
            for (Node n : row.getValue()) {
                if (!used.add(n.id)) continue;
                List<Node> unit = new ArrayList<>(); unit.add(n);
                // The first spouses pair naming n whose mate is still unused decides the unit; the
                // break limits a unit to two people even when the mate is not in this row.
                for (String[] pair : spouses) {
                    String mate = pair[0].equals(n.id) ? pair[1] : pair[1].equals(n.id) ? pair[0] : "";
                    if (mate.isEmpty() || used.contains(mate)) continue;
                    for (Node m : row.getValue()) if (m.id.equals(mate)) { unit.add(m); used.add(mate); break; }
                    break;
                }
                units.add(unit);
            }
            families.put(row.getKey(), units);
            // Units are 120 apart; a row with one couple and one single is 364 + 120 + 132 = 616
            // wide.
            int contentWidth = 0; for (List<Node> unit : units) contentWidth += unit.size() * W + (unit.size() - 1) * 100 + 120;
            contentWidth -= 120; outer = Math.max(outer, contentWidth);
        }
        // outer is at least 300, so here the canvas is at least 400 wide, with 50 on each side of
        // the widest row.
        width = outer + 100;
        for (Map.Entry<Integer, List<List<Node>>> row : families.entrySet()) {
            int contentWidth = 0; for (List<Node> unit : row.getValue()) contentWidth += unit.size() * W + (unit.size() - 1) * 100 + 120;
            contentWidth -= 120; int x = (width - contentWidth) / 2;
            for (List<Node> unit : row.getValue()) {
                for (Node n : unit) {
                    n.x = x; n.y = row.getKey() * DY + 35; x += W + 100; height = Math.max(height, n.y + H + 40);
                }
                // Together with the 100 already stepped, this makes the gap between units 120,
                // matching the width sum.
                x += 20;
            }
        }
        // Alignment relies on consistent rows, so a conflicting tree keeps the centred placement.
        if (!conflict) alignBySon(families, byId);
    }

    /**
     * Follows parent links up to the root, without path compression.
     */
    private static String group(Map<String,String> parent, String id) { while (!parent.get(id).equals(id)) id = parent.get(id); return id; }

    /**
     * An explicit "male" or "female" wins; otherwise being any record's father or mother decides,
     * and anything else is unknown.
     */
    private String knownGender(String id, Map<String, JSONObject> byId) {
        String gender = byId.get(id).optString("gender");
        if (gender.equals("male") || gender.equals("female")) return gender;
        for (JSONObject child : byId.values()) {
            if (id.equals(child.optString("father"))) return "male";
            if (id.equals(child.optString("mother"))) return "female";
        }
        return "unknown";
    }

    /**
     * TreeMap order visits rows from the top down, so parents' x values are final before their
     * children's units move.
     */
    private void alignBySon(Map<Integer, List<List<Node>>> families, Map<String, JSONObject> byId) throws Exception {
        for (List<List<Node>> rowUnits : families.values()) {
            List<FamilyBlock> blocks = new ArrayList<>(); Map<String, List<FamilyBlock>> children = new LinkedHashMap<>(); Map<String, Double> desired = new LinkedHashMap<>();
            for (List<Node> unit : rowUnits) {
                FamilyBlock b = new FamilyBlock(unit); blocks.add(b);
                if (unit.size() == 1) b.anchor = unit.get(0);
                else {
                    int maleCount = 0; Node anchor = null;
                    for (Node n : unit) if (knownGender(n.id, byId).equals("male")) { maleCount++; anchor = n; }
                    // With exactly one known male, he becomes the anchor and is swapped to the
                    // front; members is the same list, so anchorOffset sees the new order.
                    if (maleCount == 1) { b.anchor = anchor; if (unit.get(0) != anchor) Collections.swap(unit, 0, unit.indexOf(anchor)); }
                    else if (maleCount == 0) {
                        int femaleCount = 0; Node maleAnchor = null;
                        for (Node n : unit) if (knownGender(n.id, byId).equals("female")) femaleCount++; else maleAnchor = n;
                        // With no known male and exactly one known female, the other member
                        // becomes the anchor; units with two unknowns or two females get none and
                        // are not aligned.
                        if (femaleCount == 1) b.anchor = maleAnchor;
                    }
                }
                // Blocks with no anchor, or whose anchor has no parents, keep the left taken from
                // their current x and are moved only by the overlap pass.
                if (b.anchor == null) continue;
                JSONArray ps = byId.get(b.anchor.id).optJSONArray("parents");
                if (ps == null || ps.length() == 0) continue;
                List<String> parentIds = new ArrayList<>(); double parentCenter = 0;
                for (int i = 0; i < ps.length(); i++) {
                    String id = ps.getString(i); parentIds.add(id);
                    // The target is the mean of the parents' box centres; parents at x 200 and 432
                    // have centres 266 and 498, giving a target of 382.
                    parentCenter += node(id).x + W / 2.0;
                }
                // Sorting makes the key independent of the order each child lists its parents, so
                // full siblings share one group.
                Collections.sort(parentIds); String key = parentIds.toString();
                if (!children.containsKey(key)) { children.put(key, new ArrayList<>()); desired.put(key, parentCenter / ps.length()); }
                children.get(key).add(b);
            }
            // center each sibling group under its parents
            for (String key : children.keySet()) {
                List<FamilyBlock> group = children.get(key); double cursor = 0;
                for (FamilyBlock b : group) { b.left = cursor; cursor += b.span + 120; }
                FamilyBlock first = group.get(0), last = group.get(group.size() - 1);
                // Midpoint between the first and last anchors; two single children at 0 and 252
                // give (66 + 318) / 2 = 192, so a target of 382 moves both right by 190.
                double actual = (first.left + first.anchorOffset() + last.left + last.anchorOffset()) / 2.0;
                double shift = desired.get(key) - actual; for (FamilyBlock b : group) b.left += shift;
            }
            // After sorting by left, each block is pushed right until it starts at least 120 past
            // the previous block's end; min starts at the lowest double, so the first block never
            // moves.
            Collections.sort(blocks, (a, b) -> Double.compare(a.left, b.left)); double min = -Double.MAX_VALUE;
            for (FamilyBlock b : blocks) {
                b.left = Math.max(b.left, min + 120);
                for (int i = 0; i < b.members.size(); i++) b.members.get(i).x = (int) Math.round(b.left + i * (W + 100));
                min = b.left + b.span;
            }
        }
        // Shifts all boxes so the leftmost sits at x = 50, then sizes width to the rightmost box
        // plus 50, with 330 as the floor; height keeps its earlier value.
        int left = Integer.MAX_VALUE; for (Node n : nodes) left = Math.min(left, n.x);
        width = 330; if (nodes.isEmpty()) return;
        for (Node n : nodes) { n.x += 50 - left; width = Math.max(width, n.x + W + 50); }
    }

    /**
     * Linear search by id that returns null when no node matches.
     */
    public Node node(String id) { for (Node n : nodes) if (n.id.equals(id)) return n; return null; }
}
