/*
 * Draws a pannable, zoomable family tree from a JSON array of people, using node positions from
 * FamilyTreeLayout, and turns taps into calls on Actions. Pinch, drag and double-tap gestures
 * change the shared zoom and translation fields, which onDraw applies as a canvas transform; tap
 * undoes that transform to hit-test in layout coordinates. Each draw records the rectangles of the
 * buttons shown around the selected person, so a tap is checked against what was last drawn.
 * Folding a person hides their descendants through updateHidden, and the hidden set filters both
 * drawing and hit tests. saveView and restoreView round-trip zoom, pan, selection and fold state
 * as JSON.
 */
package cn.zentavo.vault;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 家族树画布。
 */
public final class FamilyTreeView extends View {
        /**
         * Receives a person id and an action key such as "detail", "father", "mother", "spouse",
         * "child", "fold" or "first"; for "first" the id is the current selection, which may be
         * empty.
         */
        public interface Actions { void open(String id, String action); }
        private final JSONArray people;
        private final FamilyTreeLayout model;
        private final String self;
        private final Actions actions;
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        /**
         * Ids whose descendants are collapsed; hidden is rebuilt from this set by updateHidden
         * rather than edited on its own, except when home clears both.
         */
        private final Set<String> folded = new HashSet<>();
        private final Set<String> hidden = new HashSet<>();
        /**
         * Empty means nothing is selected; the selection decides which action buttons are drawn
         * and which person sibling labels are relative to.
         */
        private String selected = "";
        /**
         * A layout point p appears on screen at p * zoom + t, so the layout point under screen
         * point s is (s - t) / zoom.
         */
        private float zoom = 1, tx = 0, ty = 0;
        private boolean initialized = false;
        private final ScaleGestureDetector pinch;
        private final GestureDetector gestures;
        /**
         * Button rectangles in layout coordinates from the most recent onDraw, kept in insertion
         * order so overlapping buttons resolve to the first one drawn.
         */
        private final Map<String, RectF> actionBounds = new LinkedHashMap<>();

        public FamilyTreeView(Context context, JSONArray people, String self, Actions actions) throws Exception {
                super(context);
                this.people = people;
                this.model = new FamilyTreeLayout(people);
                this.self = self;
                this.actions = actions;
                setBackgroundColor(ClassicUi.BG); setFocusable(true);
                setContentDescription("家族树，双指缩放，拖动移动，点击人物添加亲属或查看资料");
                pinch = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                        @Override public boolean onScale(ScaleGestureDetector d) {
                                float old = zoom;
                                // The zoom is clamped to 0.15..3.5, and the pan is then adjusted
                                // so the layout point under the pinch focus stays put: focus 200,
                                // tx 0, zoom 1 to 2 gives tx = 200 - 200 * 2 = -200, and layout x
                                // 200 still lands on 200 * 2 - 200 = 200.
                                zoom = Math.max(0.15f, Math.min(3.5f, zoom * d.getScaleFactor()));
                                tx = d.getFocusX() - (d.getFocusX() - tx) * zoom / old;
                                ty = d.getFocusY() - (d.getFocusY() - ty) * zoom / old;
                                invalidate(); return true;
                        }
                });
                gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                        // Returning true claims the gesture so the detector goes on to report
                        // scrolls and taps.
                        @Override public boolean onDown(MotionEvent e) { return true; }
                        @Override public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                                // The scroll distances are subtracted so the content follows the
                                // finger; they are ignored during a pinch so a two-finger move is
                                // not also applied as a pan.
                                if (!pinch.isInProgress()) { tx -= dx; ty -= dy; invalidate(); }
                                return true;
                        }
                        @Override public boolean onDoubleTap(MotionEvent e) {
                                // Zooms in by 1.4 up to the 3.5 cap, then centres on the selection
                                // or on self; if that id has no node, center falls back to fit,
                                // which resets zoom and selection.
                                zoom = Math.min(3.5f, zoom * 1.4f);
                                center(selected.isEmpty() ? self : selected); return true;
                        }
                        @Override public boolean onSingleTapUp(MotionEvent e) {
                                if (pinch.isInProgress()) return true;
                                // Maps the screen tap into layout coordinates, the same space as
                                // node positions and actionBounds.
                                tap((e.getX() - tx) / zoom, (e.getY() - ty) / zoom);
                                performClick(); return true;
                        }
                });
        }

        @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
                super.onSizeChanged(width, height, oldWidth, oldHeight);
                // Fits the tree only on the first non-zero size, and not after a restore, so resizes
                // keep the current pan and zoom, including a restored view.
                if (width > 0 && height > 0 && !initialized) { initialized = true; fit(); }
        }

        /**
         * Only folded is saved, because hidden can be rebuilt from it.
         */
        public JSONObject saveView() {
                JSONObject view = new JSONObject();
                try { view.put("zoom", zoom).put("tx", tx).put("ty", ty).put("selected", selected)
                        .put("folded", new JSONArray(folded)); }
                catch (Exception ignored) {}
                return view;
        }

        public void restoreView(JSONObject view) {
                if (view == null) return;
                // Missing keys fall back to zoom 1 and no pan; setting initialized stops the first
                // onSizeChanged from calling fit and replacing the restored view.
                zoom = (float) view.optDouble("zoom", 1); tx = (float) view.optDouble("tx", 0);
                ty = (float) view.optDouble("ty", 0); selected = view.optString("selected");
                initialized = true;
                folded.clear();
                JSONArray saved = view.optJSONArray("folded");
                // Saved fold ids that no longer match a node are dropped before hidden is rebuilt.
                if (saved != null) for (int i = 0; i < saved.length(); i++)
                        if (model.node(saved.optString(i)) != null) folded.add(saved.optString(i));
                updateHidden(); invalidate();
        }

        /**
         * Frames the bounding box of the visible nodes in the middle of the view and clears the
         * selection.
         */
        public void fit() {
                selected = "";
                float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = 0, maxY = 0;
                for (FamilyTreeLayout.Node node : model.nodes) if (!hidden.contains(node.id)) {
                        minX = Math.min(minX, node.x); minY = Math.min(minY, node.y);
                        maxX = Math.max(maxX, node.x + FamilyTreeLayout.W);
                        maxY = Math.max(maxY, node.y + FamilyTreeLayout.H);
                }
                // With no visible node the zoom is 1 and the layout origin sits at the view
                // centre, where onDraw places the "first" button when the tree is empty.
                if (minX == Float.MAX_VALUE) { zoom = 1; tx = getWidth() / 2f; ty = getHeight() / 2f; }
                else {
                        float density = getResources().getDisplayMetrics().density;
                        // The zoom is the smaller of the width and height fits, with 48 and 64
                        // pixel margins and 100 units of padding, capped at the display density
                        // and floored at 0.08: on a 1080 by 1920 view with an 800 by 600 box and
                        // density 3, (1080 - 48) / 900 = 1.147 beats (1920 - 64) / 700 = 2.65.
                        zoom = Math.max(.08f, Math.min(density, Math.min((getWidth() - 48f) / (maxX - minX + 100), (getHeight() - 64f) / (maxY - minY + 100))));
                        // Centres the scaled box: with zoom 1.147 and a box 800 wide, (1080 - 917)
                        // / 2 = 81.5 pixels of margin on each side, shifted left by minX scaled.
                        tx = (getWidth() - (maxX - minX) * zoom) / 2f - minX * zoom;
                        ty = (getHeight() - (maxY - minY) * zoom) / 2f - minY * zoom;
                }
                invalidate();
        }

        /**
         * Clears all folding, sets one layout unit per density-independent pixel, and centres on
         * self, or on the first node when self is empty.
         */
        public void home() {
                folded.clear(); hidden.clear();
                zoom = getResources().getDisplayMetrics().density;
                center(self.isEmpty() && model.nodes.size() > 0 ? model.nodes.get(0).id : self);
        }

        private void center(String id) {
                FamilyTreeLayout.Node node = model.node(id);
                if (node == null) { fit(); return; }
                selected = id;
                // Puts the layout point 66 right of and 38 below the node's corner at the middle
                // of the view.
                tx = getWidth() / 2f - (node.x + 66) * zoom;
                ty = getHeight() / 2f - (node.y + 38) * zoom;
                invalidate();
        }

        @Override public boolean onTouchEvent(MotionEvent event) {
                // Every event goes to both detectors, and the whole stream is always consumed.
                pinch.onTouchEvent(event); gestures.onTouchEvent(event); return true;
        }

        @Override public boolean performClick() { super.performClick(); return true; }

        /**
         * Buttons are checked before cards, and the first button containing the point in drawing
         * order handles the tap and ends it.
         */
        private void tap(float x, float y) {
                for (Map.Entry<String, RectF> entry : actionBounds.entrySet()) {
                        if (!entry.getValue().contains(x, y)) continue;
                        if (entry.getKey().equals("fold")) {
                                // Toggles fold state for the selected person; remove returns false
                                // when the person was not folded, so it is added instead.
                                if (!folded.remove(selected)) folded.add(selected);
                                updateHidden(); invalidate();
                        } else if (entry.getKey().equals("father") || entry.getKey().equals("mother")) {
                                actions.open(selected, entry.getKey());
                        } else if (entry.getKey().equals("partner")) {
                                // Opens the details of the other person in the first spouse pair
                                // that contains the selection; if no pair matches, nothing is
                                // opened.
                                for (String[] s : model.spouses) if (s[0].equals(selected) || s[1].equals(selected)) {
                                        actions.open(s[0].equals(selected) ? s[1] : s[0], "detail"); return;
                                }
                        } else actions.open(selected, entry.getKey());
                        return;
                }
                // A tap on a visible card selects that person and opens their details; a tap on
                // empty space clears the selection.
                for (FamilyTreeLayout.Node node : model.nodes) if (!hidden.contains(node.id) && new RectF(node.x, node.y, node.x + FamilyTreeLayout.W, node.y + FamilyTreeLayout.H).contains(x, y)) {
                        selected = node.id; invalidate(); actions.open(node.id, "detail"); return;
                }
                selected = ""; invalidate();
        }

        /**
         * Each folded id seeds a set that grows along parent-to-child edges, with passes repeated
         * until one adds nothing, so grandchildren found late still pull in their own children.
         * The seed is removed again, so the folded person stays visible.
         */
        private void updateHidden() {
                hidden.clear();
                for (String id : folded) {
                        Set<String> descendants = new HashSet<>(); descendants.add(id);
                        boolean changed = true;
                        while (changed) { changed = false;
                                for (String[] line : model.parents) if (descendants.contains(line[0]) && descendants.add(line[1])) changed = true;
                        }
                        descendants.remove(id); hidden.addAll(descendants);
                }
                // One pass then hides the partner of any hidden person unless that partner is
                // folded themselves: folding A, with A to B to C, hides B and C, and also D if B
                // and D are spouses.
                for (String[] s : model.spouses) if (hidden.contains(s[0]) && !folded.contains(s[1])) hidden.add(s[1]); else if (hidden.contains(s[1]) && !folded.contains(s[0])) hidden.add(s[0]);
        }

        private void line(Canvas c, float x1, float y1, float x2, float y2) { c.drawLine(x1, y1, x2, y2, p); }
        private void label(Canvas c, String text, float x, float y, float size, int color) {
                p.setStyle(Paint.Style.FILL); p.setColor(color); p.setTextSize(size); p.setTextAlign(Paint.Align.CENTER);
                c.drawText(text, x, y, p);
        }
        private void action(Canvas c, String id, String text, float x, float y) {
                // A 92 by 30 pill centred on the given point; its bounds are registered in layout
                // coordinates, matching the coordinates tap uses.
                RectF b = new RectF(x - 46, y - 15, x + 46, y + 15); actionBounds.put(id, b);
                p.setStyle(Paint.Style.FILL); p.setColor(ClassicUi.ACCENT); c.drawRoundRect(b, 15, 15, p); label(c, text, x, y + 5, 12, Color.WHITE);
        }

        @Override protected void onDraw(Canvas c) {
                // Translating before scaling gives the p * zoom + t mapping that tap inverts;
                // clearing actionBounds makes buttons from an earlier selection untappable.
                super.onDraw(c); c.save(); c.translate(tx, ty); c.scale(zoom, zoom); actionBounds.clear();
                // An empty tree draws only the "first" button, at the layout origin.
                if (model.nodes.isEmpty()) { action(c, "first", "＋ 添加第一人", 0, 0); c.restore(); return; }
                // 亲属关系折线
                p.setColor(0xff759d87); p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(2);
                // Visible children are grouped by the sorted list of their visible parent ids, so
                // siblings with the same parents share one bus line; the list's string form, such
                // as "[a, b]", is the key, and parentGroups holds the matching parent nodes.
                Map<String, List<FamilyTreeLayout.Node>> groups = new LinkedHashMap<>();
                Map<String, List<FamilyTreeLayout.Node>> parentGroups = new LinkedHashMap<>();
                for (FamilyTreeLayout.Node node : model.nodes) {
                        if (hidden.contains(node.id)) continue;
                        List<String> parentIds = new ArrayList<>();
                        for (String[] line : model.parents) if (line[1].equals(node.id) && !hidden.contains(line[0])) parentIds.add(line[0]);
                        Collections.sort(parentIds);
                        if (parentIds.isEmpty()) continue;
                        String key = parentIds.toString();
                        if (!groups.containsKey(key)) { groups.put(key, new ArrayList<FamilyTreeLayout.Node>());
                                List<FamilyTreeLayout.Node> parentList = new ArrayList<>();
                                for (String id : parentIds) parentList.add(model.node(id));
                                parentGroups.put(key, parentList); }
                        groups.get(key).add(node);
                }
                int group = 0;
                for (String key : groups.keySet()) {
                        List<FamilyTreeLayout.Node> parents = parentGroups.get(key), children = groups.get(key);
                        float top = Float.MAX_VALUE; for (FamilyTreeLayout.Node n : children) top = Math.min(top, n.y);
                        // The bus runs 42 units above the group's topmost child, and consecutive
                        // groups are staggered by 0, 18 or 36 units so their buses do not overlap;
                        // colours cycle through four.
                        float busY = top - 42 - (group % 3) * 18;
                        int color = new int[] { 0xff397d69, 0xff7c6ca5, 0xffaa753c, 0xff477d9a }[group % 4];
                        p.setColor(color); p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(2);
                        // The bus meets the parents at the mean of their centre x positions.
                        float parentX = 0; for (FamilyTreeLayout.Node node : parents) parentX += node.x + 66; parentX /= parents.size();
                        boolean spouse = false;
                        // A parent pair listed as spouses in either order shares a single drop
                        // from the midpoint; otherwise each parent drops from the bottom of their
                        // card and runs across to that midpoint.
                        if (parents.size() == 2) for (String[] s : model.spouses) if (s[0].equals(parents.get(0).id) && s[1].equals(parents.get(1).id) || s[1].equals(parents.get(0).id) && s[0].equals(parents.get(1).id)) spouse = true;
                        if (spouse) line(c, parentX, parents.get(0).y + 55, parentX, busY);
                        else for (FamilyTreeLayout.Node parent : parents) { line(c, parent.x + 66, parent.y + FamilyTreeLayout.H, parent.x + 66, busY); line(c, parent.x + 66, busY, parentX, busY); }
                        for (FamilyTreeLayout.Node child : children) {
                                p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(2); p.setColor(color);
                                line(c, parentX, busY, child.x + 66, busY);
                                String sex = FamilyParentage.find(people, child.id).optString("gender");
                                boolean male = sex.equals("male"), female = sex.equals("female");
                                int lineColor = male ? 0xff216eae : female ? 0xff9454a2 : 0xff879392;
                                p.setColor(lineColor); p.setStrokeWidth(3);
                                float childX = child.x + 66;
                                if (female) {
                                        // Daughters get a dashed drop of 7-unit dashes every 13
                                        // units, with the last dash cut off at the top of the
                                        // card; sons and unknown gender get a solid line.
                                        for (float y = busY; y < child.y; y += 13) line(c, childX, y, childX, Math.min(y + 7, child.y));
                                } else {
                                        line(c, childX, busY, childX, child.y); // 男与未确定性别使用实线
                                }
                                if (!child.id.equals(selected)) label(c, male ? "儿子" : female ? "女儿" : "子女 · 待补充", childX + 40, child.y - 24, 11, lineColor);
                        }
                        // Parent captions are drawn in a second pass so that later children's
                        // lines do not cross them.
                        for (FamilyTreeLayout.Node child : children) {
                                String caption = FamilyParentage.parentCaption(FamilyParentage.find(people, child.id), people);
                                label(c, caption, child.x + 66, child.y - 8, 9, color);
                        }
                        group++;
                }
                // 配偶关系：实心胶囊。
                for (String[] s : model.spouses) {
                        FamilyTreeLayout.Node first = model.node(s[0]), second = model.node(s[1]);
                        if (hidden.contains(first.id) || hidden.contains(second.id)) continue;
                        float left = Math.min(first.x, second.x) + FamilyTreeLayout.W, right = Math.max(first.x, second.x);
                        float y = first.y + 38, x = (left + right) / 2f;
                        // A wide background-coloured stroke first erases any lines under the gap
                        // between the two cards, then two parallel lines and a capsule mark the
                        // couple.
                        p.setStyle(Paint.Style.STROKE); p.setColor(ClassicUi.BG); p.setStrokeWidth(15);
                        line(c, left, y, right, y);                         // 用背景色宽线遮住下方的连线
                        p.setColor(0xffbc4566); p.setStrokeWidth(3); line(c, left, y - 4, right, y - 4); line(c, left, y + 4, right, y + 4);
                        RectF capsule = new RectF(x - 39, y - 17, x + 39, y + 17);
                        p.setStyle(Paint.Style.FILL); p.setColor(0xffffe9ef); c.drawRoundRect(capsule, 17, 17, p);
                        p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(1.5f); p.setColor(0xffbc4566); c.drawRoundRect(capsule, 17, 17, p);
                        label(c, "夫妻", x + 10, y + 5, 15, 0xffad3156);
                        // The heart is drawn with the capsule's 1.5 stroke still set, so it
                        // appears as an outline.
                        Path heart = new Path(); float heartX = x - 21, heartY = y + 7;
                        heart.moveTo(heartX, heartY); heart.cubicTo(heartX - 14, y - 2, heartX - 8, y - 12, heartX, y - 4);
                        heart.cubicTo(heartX + 8, y - 12, heartX + 14, y - 2, heartX, heartY); heart.close(); c.drawPath(heart, p);
                }
                // Cards are drawn after all lines so they cover the line ends; the self card uses
                // the accent fill.
                for (FamilyTreeLayout.Node node : model.nodes) {
                        if (hidden.contains(node.id)) continue;
                        p.setStyle(Paint.Style.FILL); p.setColor(node.id.equals(self) ? ClassicUi.ACCENT : 0xfffffcf8);
                        RectF r = new RectF(node.x, node.y, node.x + FamilyTreeLayout.W, node.y + FamilyTreeLayout.H); c.drawRoundRect(r, 14, 14, p);
                        p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(node.id.equals(selected) ? 3 : 1);
                        p.setColor(node.id.equals(selected) ? 0xffe2ad52 : 0xffe8b8a6);
                        c.drawRoundRect(r, 14, 14, p);
                        String name = node.name + (FamilyPolicy.lifeStatus(FamilyParentage.find(people, node.id)).equals("deceased") ? "（已故）" : "");
                        // Names longer than 8 characters are cut to 7 plus an ellipsis, so a
                        // 9-character name shows as 7 characters and "…".
                        label(c, name.length() > 8 ? name.substring(0, 7) + "…" : name, node.x + 66, node.y + 31, 16, node.id.equals(self) ? Color.WHITE : ClassicUi.INK);
                        String sub = node.id.equals(self) ? "本人" : "照片 / 视频 / 事迹";
                        // A recorded birth replaces the placeholder text with a birth–death range,
                        // and the last matching entry in the array wins.
                        for (int i = 0; i < people.length(); i++) { JSONObject person = people.optJSONObject(i); if (person.optString("id").equals(node.id) && !person.optString("birth").isEmpty()) sub = person.optString("birth") + (person.optString("death").isEmpty() ? "" : "—" + person.optString("death")); }
                        label(c, sub.length() > 16 ? sub.substring(0, 16) : sub, node.x + 66, node.y + 51, 10, node.id.equals(self) ? 0xfffce9de : ClassicUi.MUTED);
                        // The sibling label is relative to the selection, or to self when nothing
                        // is selected.
                        String sibling = FamilyParentage.siblings(FamilyParentage.find(people, selected.isEmpty() ? self : selected), FamilyParentage.find(people, node.id));
                        if (!sibling.isEmpty()) label(c, sibling, node.x + 66, node.y + 68, 10, node.id.equals(self) ? 0xffffe4a6 : 0xff906216);
                }
                FamilyTreeLayout.Node sel = model.node(selected);
                if (sel != null && !hidden.contains(sel.id)) {
                        float rightEdge = sel.x, leftEdge = sel.x; boolean existingPartner = false;
                        // Any spouse pair counts as an existing partner, but only visible partners
                        // widen the edges, so the buttons are placed clear of the couple's cards.
                        for (String[] s : model.spouses) if (s[0].equals(sel.id) || s[1].equals(sel.id)) { existingPartner = true; FamilyTreeLayout.Node partner = model.node(s[0].equals(sel.id) ? s[1] : s[0]); if (!hidden.contains(partner.id)) { rightEdge = Math.max(rightEdge, partner.x); leftEdge = Math.min(leftEdge, partner.x); } }
                        action(c, "father", "选择父亲", sel.x + 15, sel.y - 48);
                        action(c, "mother", "选择母亲", sel.x + 117, sel.y - 48);
                        // The spouse and detail buttons sit 186 units right of the rightmost
                        // card's left edge.
                        float gap = 186, x = rightEdge + gap; action(c, existingPartner ? "partner" : "spouse", existingPartner ? "配偶资料" : "＋ 配偶", x, sel.y + 20);
                        action(c, "child", "＋ 子女", sel.x + 66, sel.y + 103); action(c, "detail", "人物资料", x, sel.y + 58);
                        int childCount = 0; for (String[] line : model.parents) if (line[0].equals(sel.id)) childCount++;
                        // The fold button appears only when the selection has at least one child
                        // edge, whether or not those children are visible.
                        if (childCount > 0) action(c, "fold", folded.contains(sel.id) ? "展开后代" : "折叠后代", leftEdge - 60, sel.y + 38);
                }
                c.restore();
        }
}
