/*
 * Builds the family-tree screens in code: a tree canvas page, a scrollable detail page for one
 * person, and modal editor dialogs for adding relatives and editing people. All screens read a
 * JSON document held in data, which open() converts from the host's cloud tree through
 * FamilyClassicBridge. Every change goes through transact: it mutates a deep copy, converts the
 * copy back to cloud form, and hands it to Host.save. Only the success callback closes open
 * editors, swaps in the copy and redraws the tree page. The canvas viewport is saved before each
 * redraw and restored after layout, unless a caller clears it first.
 */
package cn.zentavo.vault;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/** 家族树的独立视图。 */
public final class FamilyClassicUi {
    /**
     * Callbacks the surrounding screen supplies. They provide the cloud tree source and
     * persistence, and they render records into the detail body. frozenSelf gates edits: when it
     * returns true, parent changes are refused, and the identity and edit buttons are hidden.
     */
    public interface Host {
        JSONObject tree();
        /**
         * transact passes the whole converted document and a Runnable that commits local state, so
         * nothing local changes until the host runs it.
         */
        void save(JSONObject data, Runnable onSuccess);
        boolean frozenSelf(JSONObject person);
        /**
         * Called with the detail page's body after the status line is added and before the spouse,
         * address and source text.
         */
        void records(LinearLayout root, JSONObject person);
        void network();
        void home();
        void deletePerson(JSONObject person);
    }
    /**
     * One mutation applied to the draft copy inside transact; an exception here stops transact
     * before Host.save is called.
     */
    private interface Change { void apply(JSONObject data) throws Exception; }

    private static final int BG = ClassicUi.BG;
    private static final int INK = ClassicUi.INK;
    private static final int LINE = ClassicUi.LINE;
    private static final int MUTED = ClassicUi.MUTED;
    private static final int ACCENT = ClassicUi.ACCENT;

    private final Activity activity;
    private final Host host;
    /**
     * Working document in bridge form; the keys used here are "family" (array of people),
     * "familySelf" (id of the person marked as self) and "moments". Only open() and a transact
     * success callback replace it.
     */
    private JSONObject data;
    private String screen = "family";
    private LinearLayout root, body;
    /**
     * Last canvas built. familyPage reads its view state before building a replacement; null means
     * there is nothing to capture.
     */
    private FamilyTreeView familyCanvas;
    /**
     * Saved view state applied to the next canvas; null makes the next canvas start from its own
     * default view.
     */
    private JSONObject familyViewport;
    /**
     * Buttons made by button() and the editor's save button check this and ignore clicks while it
     * is true.
     */
    private boolean working = false;
    /**
     * Editors currently showing; each removes itself on dismiss, and a successful save dismisses
     * all of them.
     */
    private final List<Dialog> openDialogs = new ArrayList<Dialog>();
    /**
     * True while the detail page is showing, so back() can return to the tree instead of letting
     * the activity handle the press.
     */
    private boolean familyDetailOpen = false;
    public FamilyClassicUi(Activity activity, Host host) { this.activity = activity; this.host = host; }
    /** 打开家族树。 */
    public void open() { try { data = FamilyClassicBridge.fromCloud(host.tree()); familyPage(); } catch (Exception e) { error(e.getMessage()); } }
    public void editPerson(JSONObject person) { editFamilyPerson(person); }
    /**
     * Returns true when it used the press to leave the detail page; false leaves the press to the
     * caller.
     */
    public boolean back() { if (familyDetailOpen) { show("family"); return true; } return false; }
    private void setContentView(android.view.View view) { activity.setContentView(view); }

    /**
     * Returns a fresh empty array when the key is missing, so loops need no null check; that empty
     * array is not stored in data.
     */
    private JSONArray list(String k) { JSONArray r = data.optJSONArray(k); return r == null ? new JSONArray() : r; }
    private String id(){ return UUID.randomUUID().toString(); }

    /**
     * Only "home" is special; every other screen name rebuilds the tree page.
     */
    private void show(String s) {
        if (s.equals("home")) { host.home(); return; }
        try { familyPage(); } catch (Exception e) { error(e.getMessage()); }
    }
    private void openFamilyServer() { host.network(); }
    private void familyRecords(JSONObject person) { host.records(body, person); }

    /** 先保存成功，再更新本地数据。 */
    private void transact(final String title, final Change change) throws Exception {
        // Deep copy, so a change that throws halfway or a save that never succeeds leaves data
        // untouched.
        JSONObject next = copy(data);
        change.apply(next);
        // The cloud form is built from the host's current tree together with the draft.
        JSONObject cloud = FamilyClassicBridge.toCloud(host.tree(), next);
        host.save(cloud, () -> {
            // Iterates over a copy because each dismiss fires the listener that removes the dialog
            // from openDialogs; iterating the live list would throw
            // ConcurrentModificationException.
            for (Dialog dialog : new ArrayList<Dialog>(openDialogs)) dialog.dismiss();
            data = next;
            // With both cleared, familyPage saves no viewport and restores none, so the redrawn
            // tree starts from the canvas default.
            familyCanvas = null; familyViewport = null;
            show("family");
        });
    }

    /**
     * Converts dp to pixels and rounds to the nearest pixel. For example, 46 dp at density 2.75
     * gives 126.5 + 0.5, which truncates to 127.
     */
    private int dp(float v) { return (int)(v * activity.getResources().getDisplayMetrics().density + .5f); }
    private GradientDrawable shape(int fill, int r) { GradientDrawable d = new GradientDrawable(); d.setColor(fill); d.setCornerRadius(dp(r)); return d; }
    private void gap(LinearLayout p, int h) { p.addView(new Space(activity), new LinearLayout.LayoutParams(1, dp(h))); }
    private LinearLayout col(){ LinearLayout x = new LinearLayout(activity); x.setOrientation(LinearLayout.VERTICAL); return x; }
    private LinearLayout row(){ LinearLayout x = new LinearLayout(activity); x.setOrientation(LinearLayout.HORIZONTAL); x.setGravity(Gravity.CENTER_VERTICAL); return x; }
    private TextView text(String s, int sp, int c, boolean bold) {
        TextView t = new TextView(activity); t.setText(s); t.setTextSize(sp); t.setTextColor(c); t.setLineSpacing(dp(3), 1f);
        if (bold) t.setTypeface(Typeface.DEFAULT, Typeface.BOLD); return t;
    }
    private TextView addText(LinearLayout p, String s, int sp, int c, boolean bold) {
        TextView t = text(s, sp, c, bold); p.addView(t); return t;
    }
    private Button button(String s, boolean primary, Runnable action) {
        Button b = new Button(activity); b.setText(s); b.setTextSize(14); b.setAllCaps(false);
        // Primary buttons get white text on a solid fill; secondary buttons get accent text on a
        // pale fill.
        b.setTextColor(primary ? Color.WHITE : ACCENT); b.setBackground(shape(primary ? 0xFFC44A32 : 0xFFFCE1D6, 10));
        b.setMinHeight(dp(46)); b.setPadding(dp(12), dp(8), dp(12), dp(8));
        // Clicks are dropped while working is true, so a save in progress cannot be started again.
        b.setOnClickListener(v -> { if (!working) action.run(); });
        return b;
    }
    private void addButton(LinearLayout p, String s, boolean primary, Runnable action) {
        // -1 is MATCH_PARENT; each added button spans the width at 48 dp tall, with 12 dp above
        // it.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, dp(48)); lp.topMargin = dp(12);
        p.addView(button(s, primary, action), lp);
    }
    private LinearLayout card(LinearLayout p) {
        LinearLayout c = col(); c.setPadding(dp(18), dp(18), dp(18), dp(18));
        GradientDrawable d = shape(0xFFFFFCF8, 14); d.setStroke(dp(1), LINE); c.setBackground(d);
        // Full width (-1), wrapped height (-2), with 16 dp below so stacked cards are spaced.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2); lp.bottomMargin = dp(16);
        p.addView(c, lp); return c;
    }

    /**
     * Adds a bold label and an input to c, registered in fields under key so value() can read it
     * on submit. max caps the length through a LengthFilter. lines above 1 switches to multi-line
     * input with that many minimum lines.
     */
    private EditText field(LinearLayout c, Map<String, EditText> fields, String key, String hint, String value, int lines, int max) {
        addText(c, hint, 14, INK, true);
        EditText e = new EditText(activity); e.setText(value); e.setTextSize(16); e.setTextColor(INK); e.setHintTextColor(MUTED);
        e.setPadding(dp(12), dp(10), dp(12), dp(10));
        GradientDrawable d = shape(0xFFFFFCF8, 8); d.setStroke(dp(1), LINE); e.setBackground(d);
        e.setFilters(new InputFilter[]{new InputFilter.LengthFilter(max)}); e.setGravity(Gravity.TOP | Gravity.START);
        e.setSingleLine(lines == 1); if (lines > 1){ e.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE); e.setMinLines(lines); }
        // Keeps the framework from saving and restoring this field's text, so the editor shows the
        // value passed in.
        e.setSaveEnabled(false);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2); lp.topMargin = dp(7); lp.bottomMargin = dp(18);
        c.addView(e, lp); fields.put(key, e); return e;
    }
    /**
     * A negative selected is clamped to 0, so an indexOf miss (-1) falls back to the first entry.
     */
    private Spinner choice(LinearLayout c, Map<String, Spinner> choices, String key, String label, String[] values, int selected) {
        addText(c, label, 14, INK, true);
        Spinner s = new Spinner(activity);
        ArrayAdapter<String> ad = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, values);
        ad.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); s.setAdapter(ad);
        s.setSelection(Math.max(0, selected)); s.setBackground(shape(0xFFFCE1D6, 8));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, dp(48)); lp.topMargin = dp(6); lp.bottomMargin = dp(16);
        c.addView(s, lp); choices.put(key, s); return s;
    }
    /**
     * Returns the trimmed text; it throws a NullPointerException if fill never registered the key.
     */
    private String value(Map<String, EditText> fields, String key){ return fields.get(key).getText().toString().trim(); }
    private void heading(String t, String s) { addText(body, t, 25, INK, true); gap(body, 8); addText(body, s, 14, MUTED, false); gap(body, 22); }
    private void error(String m) { new AlertDialog.Builder(activity).setTitle("未完成").setMessage(m).setPositiveButton("知道了", null).show(); }
    private JSONObject copy(JSONObject source) throws Exception { return new JSONObject(source.toString()); }
    /**
     * Linear scan over the people by id; it returns the placeholder "未填写" when no person has the
     * given id.
     */
    private String familyName(String personId) { for (int i = 0; i < list("family").length(); i++) { JSONObject p = list("family").optJSONObject(i); if (p.optString("id").equals(personId)) return p.optString("name"); } return "未填写"; }
    private interface Fill { void apply(LinearLayout c, Map<String, EditText> fields, Map<String, Spinner> choices) throws Exception; }
    private interface Submit { void apply(Map<String, EditText> fields, Map<String, Spinner> choices) throws Exception; }
    /**
     * Single-line field capped at 20 characters, with FamilyDateInput bound to it for date entry.
     */
    private EditText familyDateField(LinearLayout c, Map<String, EditText> field, String key, String label, String value) { EditText e = field(c, field, key, label, value, 1, 20); FamilyDateInput.bind(activity, e, label); return e; }
    /**
     * Keeps the first 3 and last 4 characters around a fixed block of dots. Values of 7 characters
     * or fewer are fully hidden, because 3 + 4 would show them entirely.
     */
    private String maskedIdentity(String value) { if (value == null || value.isEmpty()) return "未填写"; if (value.length() <= 7) return "••••••"; return value.substring(0, 3) + " •••••••• " + value.substring(value.length()-4); }
    /**
     * Hidden by both the password input type and the transformation method. The checkbox swaps
     * only the transformation and then puts the cursor back at the end of the text.
     */
    private void identityField(LinearLayout c, Map<String, EditText> fields, String value) { EditText e = field(c, fields,"identityNumber","身份证号（选填，支持旧15位及18位）",value,1,32); e.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD); e.setTransformationMethod(PasswordTransformationMethod.getInstance()); android.widget.CheckBox reveal = new android.widget.CheckBox(activity); reveal.setText("显示身份证号"); reveal.setOnCheckedChangeListener((b,visible)->{ e.setTransformationMethod(visible?null:PasswordTransformationMethod.getInstance()); e.setSelection(e.getText().length()); }); c.addView(reveal); addText(c,"保存在当前账号的加密档案，不显示在族谱图或公开寻亲线索中。",12,MUTED,false); }
    /**
     * Saves only the identity number, upper-cased with Locale.ROOT so the result does not depend
     * on the device locale. The record is looked up by id in the draft, not taken from the passed
     * object.
     */
    private void editFamilyIdentity(JSONObject person) { editor("身份证号 · " + person.optString("name"), (c,fields,choices)->identityField(c,fields,person.optString("identityNumber")), (fields,choices)->transact("更新人物身份证号", d->FamilyRelations.find(d.getJSONArray("family"),person.getString("id")).put("identityNumber",value(fields,"identityNumber").toUpperCase(java.util.Locale.ROOT)))); }

    /** 打开家族树并恢复上次的视图位置。 */
    private void familyPage() throws Exception {
        familyDetailOpen = false;
        // Captures where the user was looking before the old canvas is replaced; this is skipped
        // when a caller has nulled familyCanvas.
        if (familyCanvas != null) familyViewport = familyCanvas.saveView();
        root = col(); root.setBackgroundColor(BG); setContentView(root);
        LinearLayout top = row(); top.setPadding(dp(12), dp(8), dp(12), dp(8)); top.setGravity(Gravity.CENTER_VERTICAL);
        TextView back = text("‹ 首页", 15, ACCENT, true); back.setPadding(dp(8), dp(12), dp(8), dp(12)); back.setOnClickListener(v -> show("home")); top.addView(back);
        TextView title = text("家族树", 21, INK, true); title.setGravity(Gravity.CENTER); top.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
        TextView more = text("更多", 15, ACCENT, true); more.setPadding(dp(8), dp(12), dp(8), dp(12));
        // The first menu item opens a blank editor for a person with no links; the second goes to
        // the host's network screen.
        more.setOnClickListener(v -> new AlertDialog.Builder(activity).setItems(new String[]{"添加未关联人物","网络寻亲与传承"}, (d,w)->{ if(w==0) editFamilyPerson(null); else openFamilyServer(); }).setNegativeButton("取消", null).show());
        top.addView(more); root.addView(top);
        // Canvas callback: "first" creates the first person and "detail" opens the detail page.
        // Any other action string is passed on as the relation name to addFamilyRelative.
        FamilyTreeView canvas = new FamilyTreeView(activity, list("family"), data.optString("familySelf"), (personId, action) -> {
            try {
                if (action.equals("first")) { editFamilyPerson(null); return; }
                JSONObject person = FamilyRelations.find(list("family"), personId);
                if (action.equals("detail")) familyPerson(person); else addFamilyRelative(person, action);
            } catch (Exception e) { error(e.getMessage()); }
        });
        familyCanvas = canvas;
        // The local copy keeps the value even if familyViewport changes before the posted task
        // runs; height 0 with weight 1 lets the canvas fill the space between the top bar and the
        // tools.
        JSONObject restore = familyViewport; root.addView(canvas, new LinearLayout.LayoutParams(-1, 0, 1));
        // Posted so that restoreView runs after the canvas is attached to the new content view.
        if (restore != null) canvas.post(() -> canvas.restoreView(restore));
        LinearLayout tools = row(); tools.setPadding(dp(12), dp(6), dp(12), dp(12));
        Button fit = button("查看全树", false, () -> canvas.fit());
        Button home = button("回到本人", true, () -> canvas.home());
        tools.addView(fit, new LinearLayout.LayoutParams(0, dp(48), 1)); tools.addView(home, new LinearLayout.LayoutParams(0, dp(48), 1));
        root.addView(tools);
        TextView legend = text("蓝色实线：儿子　紫色虚线：女儿　灰线：待补充", 11, MUTED, false);
        legend.setGravity(Gravity.CENTER); legend.setPadding(0,0,0,dp(8)); root.addView(legend);
    }
    private void prepareFamilyDetail() {
        // Replaces body with a fresh scrollable column; heading, addText and familyRecords write
        // into body, so this must run before them.
        familyDetailOpen = true; root = col(); root.setBackgroundColor(BG); setContentView(root);
        Button back = button("‹ 返回家族树", false, () -> show("family"));
        root.addView(back, new LinearLayout.LayoutParams(-1, dp(48)));
        ScrollView scroll = new ScrollView(activity); body = col(); body.setPadding(dp(20), dp(16), dp(20), dp(24)); scroll.addView(body);
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
    }

    /**
     * Maps menu items 1, 2 and 3 to "parent", "spouse" and "child"; "parent" then asks whether to
     * add a father or a mother.
     */
    private void familyActions(String personId) {
        try {
            JSONObject person = FamilyRelations.find(list("family"), personId);
            new AlertDialog.Builder(activity).setTitle(person.optString("name")).setItems(new String[]{"查看人物档案 / 照片与留言", "＋ 添加上一辈（父母）", "＋ 添加配偶", "＋ 添加下一辈（子女）"}, (dialog, which) -> {
                if (which == 0) familyPerson(person); else addFamilyRelative(person, which == 1 ? "parent" : which == 2 ? "spouse" : "child");
            }).setNegativeButton("返回族谱", null).show();
        } catch (Exception e) { error(e.getMessage()); }
    }

    /**
     * "father" and "mother" go to the parent chooser, and every other relation except "spouse"
     * goes straight to the form. "spouse" first asks whether to link an existing person or create
     * a new one.
     */
    private void addFamilyRelative(JSONObject target, String relation) {
        if (relation.equals("father") || relation.equals("mother")) { chooseParentSource(target,relation); return; }
        if (!relation.equals("spouse")) { addFamilyRelativeForm(target, relation); return; }
        new AlertDialog.Builder(activity).setTitle("添加夫妻关系").setItems(new String[]{"选择已录入的人物作为配偶","新建配偶人物"},(dialog,which)->{
            if(which==1){ addFamilyRelativeForm(target,"spouse"); return; }
            List<JSONObject> candidates=new ArrayList<JSONObject>();
            // Candidates exclude the target itself; labels are built in the same order, so a
            // chosen index selects the same person in both lists.
            for(int i=0;i<list("family").length();i++){ JSONObject candidate=list("family").optJSONObject(i); if(!candidate.optString("id").equals(target.optString("id"))) candidates.add(candidate); }
            if(candidates.isEmpty()){ error("暂无其他人物，请选择新建配偶人物"); return; }
            String[] labels=new String[candidates.size()]; for(int i=0;i<labels.length;i++) labels[i]=candidates.get(i).optString("name");
            // The spouse id is written on a copy of target, and that copy then replaces the
            // target's record in the draft.
            new AlertDialog.Builder(activity).setTitle("选择 "+target.optString("name")+" 的配偶").setItems(labels,(d,chosen)->new AlertDialog.Builder(activity).setTitle("确认夫妻关系").setMessage(target.optString("name")+" 与 "+labels[chosen]+" 将用夫妻连线连接；各自的父母与子女记录保留。").setNegativeButton("取消",null).setPositiveButton("确认",(dd,x)->{ try { JSONObject saved=copy(target); saved.put("spouse",candidates.get(chosen).getString("id")); familyCanvas=null; familyViewport=null; transact("登记夫妻关系",doc->doc.put("family",FamilyRelations.replace(doc.getJSONArray("family"),saved))); } catch (Exception e) { error(e.getMessage()); } }).show()).setNegativeButton("取消",null).show();
        }).setNegativeButton("取消",null).show();
    }

    private void chooseParentSource(JSONObject target,String relation) {
        // Refused before any dialog appears when the host reports the target as frozen.
        if(host.frozenSelf(target)){ error("已封存本人的资料不能修改"); return; }
        String label=relation.equals("father")?"父亲":"母亲";
        AlertDialog.Builder choice=new AlertDialog.Builder(activity).setTitle("添加"+label);
        String oldId=target.optString(relation);
        // When a parent is already set, the menu explains that switching keeps the old person and
        // their data.
        if(!oldId.isEmpty()) choice.setMessage("当前"+label+"："+familyName(oldId)+"。更换关系会保留原人物及其资料。");
        choice.setItems(new String[]{"从已创建人物中选择"+label,"新增"+label+"人物"},(dialog,which)->{
            // Item 1 opens the new-person form; item 0 lists existing people.
            Runnable next=()->{ if(which==1) addFamilyRelativeForm(target,relation); else chooseExistingParent(target,relation); };
            // With no current parent, it goes straight on; otherwise an extra confirmation comes
            // first.
            if(oldId.isEmpty()) next.run(); else new AlertDialog.Builder(activity).setTitle("更换"+label+"关系？").setMessage("将为「"+target.optString("name")+"」重新选择"+label+"。只有保存成功后关系才会改变，原人物不会被删除。").setNegativeButton("取消",null).setPositiveButton("继续选择",(d,x)->next.run()).show();
        }).setNegativeButton("取消",null).show();
    }
    private void chooseExistingParent(JSONObject target,String relation) {
        String label=relation.equals("father")?"父亲":"母亲"; List<JSONObject> choices=new ArrayList<JSONObject>(); List<String> names=new ArrayList<String>();
        JSONArray family=list("family");
        for(int i=0;i<family.length();i++){
            JSONObject person=family.optJSONObject(i);
            // 选择器复用关系算法做“虚拟试算”，能和真正保存使用同一套规则。
            try { FamilyRelations.assignExistingParent(FamilyRelations.prepareParentChange(family,target.getString("id"),relation),target.getString("id"),person.getString("id"),relation); choices.add(person); names.add(person.optString("name")+(person.optString("birth").isEmpty()?"":" · "+person.optString("birth"))); }
            catch (Exception ignored) { /* 不能成为该父母时，不展示为可选项。 */ }
        }
        // Reached when every person failed the trial run, for example because none can act as this
        // parent.
        if(choices.isEmpty()){ error("暂无可选择的已有"+label+"。可新建人物；旧记录未区分父母时，请先在编辑人物中核对。"); return; }
        new AlertDialog.Builder(activity).setTitle("选择「"+target.optString("name")+"」的"+label).setItems(names.toArray(new String[0]),(dialog,which)->{
            // The save repeats the same prepareParentChange and assignExistingParent calls on the
            // draft, so the stored result follows the rules used to filter the list.
            JSONObject parent=choices.get(which); new AlertDialog.Builder(activity).setTitle("确认"+label+"关系").setMessage("将已有的「"+parent.optString("name")+"」设为「"+target.optString("name")+"」的"+label+"，不会新建重复人物。").setNegativeButton("取消",null).setPositiveButton("确认",(d,x)->{ try { transact("选择已有"+label,doc->doc.put("family",FamilyRelations.assignExistingParent(FamilyRelations.prepareParentChange(doc.getJSONArray("family"),target.getString("id"),relation),target.getString("id"),parent.getString("id"),relation))); } catch(Exception e){ error(e.getMessage()); } }).show();
        }).setNegativeButton("取消",null).show();
    }

    private void addFamilyRelativeForm(JSONObject target, String relation) {
        // "parent" asks which one and goes back through addFamilyRelative, so the choice still
        // passes the frozen check in chooseParentSource.
        if (relation.equals("parent")) { new AlertDialog.Builder(activity).setTitle("添加哪一位？").setItems(new String[]{"父亲", "母亲"}, (d, i) -> addFamilyRelative(target, i == 0 ? "father" : "mother")).show(); return; }
        final String title = relation.equals("father") ? "添加父亲" : relation.equals("mother") ? "添加母亲" : relation.equals("spouse") ? "添加配偶" : "添加子女";
        // Index 0 is the empty id, shown as "尚未登记". The indexes line up with spouseLabels and the
        // "other" spinner, so the spinner position reads back the id directly.
        final List<String> spouses = new ArrayList<String>(); spouses.add("");
        for (int i = 0; i < list("family").length(); i++) { String personId = list("family").optJSONObject(i).optString("id"); if (!personId.equals(target.optString("id"))) spouses.add(personId); }
        String[] spouseLabels = new String[spouses.size()]; for (int i = 0; i < spouses.size(); i++) spouseLabels[i] = i == 0 ? "尚未登记" : familyName(spouses.get(i));
        editor(title, (c,field,choice)->{
            addText(c,"关联人物："+target.optString("name"),16,ACCENT,true); field(c,field,"name","姓名","",1,80); identityField(c,field,"");
            familyDateField(c,field,"birth","出生年月日（可空）",""); familyLifeFields(c,field,choice,new JSONObject()); field(c,field,"place","祖籍 / 曾居住地（可空）","",1,120);
            String note;
            if(relation.equals("child")){
                // Role indexes: 0 unspecified, 1 father and son, 2 father and daughter, 3 mother
                // and son, 4 mother and daughter.
                choice(c,choice,"role","当前人物与新增子女的关系（选填）",new String[]{"暂不选择（可直接保存）","父子（当前人物为父亲，新增儿子）","父女（当前人物为父亲，新增女儿）","母子（当前人物为母亲，新增儿子）","母女（当前人物为母亲，新增女儿）"},0);
                choice(c,choice,"other","孩子的另一位父母（按实际情况选择）",spouseLabels,0); note="不会自动将当前配偶登记为孩子的父母。另一位尚未录入时，可保存后在孩子上方添加。";
            }
            else note=relation.equals("spouse")?"保存后夫妻分别显示，用专属夫妻线连接。双方都可独立添加父母，不会改变子女已登记的双亲。":"保存后自动连接到族谱。父亲与母亲保持同一层级，不会自动登记为夫妻。";
            addText(c,note,14,MUTED,false);
        }, (f,choices)->{
            String name=value(f,"name"); if(name.isEmpty()) throw new Exception("请填写姓名");
            // New people start not searchable and with no spouse. The identity number is
            // upper-cased the same way as in the identity editor.
            JSONObject person=new JSONObject().put("id",id()).put("name",name).put("identityNumber",value(f,"identityNumber").toUpperCase(java.util.Locale.ROOT)).put("birth",value(f,"birth")).put("death",value(f,"death")).put("place",value(f,"place")).put("searchable",false).put("spouse","");
            // birth and death are already on the person, as saveFamilyLife's date order check
            // needs.
            saveFamilyLife(person,f,choices);
            if(relation.equals("father")) person.put("gender","male"); if(relation.equals("mother")) person.put("gender","female");
            // Roles 1 and 3 make a son, the others a daughter. The target becomes the father for
            // roles 1 and 2 and the mother for roles 3 and 4. For example, role 3 sets the father
            // to other and the mother to target.
            if(relation.equals("child")){ int role=choices.get("role").getSelectedItemPosition(); String other=spouses.get(choices.get("other").getSelectedItemPosition()); if(role==0) FamilyParentage.assignUnspecifiedChild(person,target,other,list("family")); else { person.put("gender",role==1||role==3?"male":"female"); FamilyParentage.assign(person,role<=2?target.getString("id"):other,role>=3?target.getString("id"):other); } }
            familyCanvas=null; familyViewport=null;
            // A child goes in through replace. A father or mother is added after
            // prepareParentChange on the draft. A spouse is added to the unchanged array, linked
            // to the target by relation.
            transact(title,d->d.put("family",relation.equals("child")?FamilyRelations.replace(d.getJSONArray("family"),person):FamilyRelations.add(relation.equals("father")||relation.equals("mother")?FamilyRelations.prepareParentChange(d.getJSONArray("family"),target.getString("id"),relation):d.getJSONArray("family"),person,target.getString("id"),relation,false)));
        });
    }

    /**
     * Spinner positions 0, 1 and 2 map to unknown, alive and deceased; this order must match the
     * array in saveFamilyLife.
     */
    private void familyLifeFields(LinearLayout c, Map<String, EditText> fields, Map<String, Spinner> choices, JSONObject target) { String status=FamilyPolicy.lifeStatus(target); choice(c,choices,"lifeStatus","是否已故",new String[]{"尚未确认","否 · 在世","是 · 已故"},status.equals("deceased")?2:status.equals("alive")?1:0); familyDateField(c,fields,"death","去世年月日（已故者填写，未知可留空）",target.optString("death")); addText(c,"这里只记录人物生平，不会触发资料交付或账号传承。",12,MUTED,false); }
    /**
     * Validates order only after setLife stores the status and death date; birth must already be
     * on the person.
     */
    private void saveFamilyLife(JSONObject person, Map<String, EditText> fields, Map<String, Spinner> choices) throws Exception { FamilyPolicy.setLife(person,new String[]{"unknown","alive","deceased"}[choices.get("lifeStatus").getSelectedItemPosition()],value(fields,"death")); FamilyDateInput.validateOrder(person.optString("birth"),person.optString("death")); }

    /** 人物档案详情页。 */
    private void familyPerson(final JSONObject person) {
        try {
            screen = "family"; prepareFamilyDetail();
            // The subtitle is the person's relation to familySelf, as worked out by FamilyPolicy.
            heading(person.optString("name"), FamilyPolicy.relation(list("family"), data.optString("familySelf"), person.getString("id")));
            // The death date is shown only for people whose status is deceased; "日期未知" appears
            // when that date is blank.
            addText(body, "状态："+FamilyPolicy.lifeLabel(person)+"　出生："+(person.optString("birth").isEmpty()?"未知":person.optString("birth"))+(FamilyPolicy.lifeStatus(person).equals("deceased")?"　去世："+(person.optString("death").isEmpty()?"日期未知":person.optString("death")):""), 15, MUTED, false);
            familyRecords(person);
            addText(body, "配偶：" + familyName(person.optString("spouse")) + "\n居住地：" + person.optString("address") + "\n记载来源：" + person.optString("source"), 14, MUTED, false);
            addText(body,"身份证号："+maskedIdentity(person.optString("identityNumber")),14,MUTED,false);
            // Hidden for a frozen person, like the edit button below.
            if(!host.frozenSelf(person)) addButton(body,"填写 / 修改身份证号",false,()->editFamilyIdentity(person));
            addText(body, "父亲：" + familyName(person.optString("father")) + "  母亲：" + familyName(person.optString("mother")), 14, ACCENT, true);
            addButton(body, "＋ 添加 / 选择父亲", false, () -> addFamilyRelative(person, "father"));
            addButton(body, "＋ 添加 / 选择母亲", false, () -> addFamilyRelative(person, "mother"));
            addButton(body, "＋ 配偶", false, () -> addFamilyRelative(person, "spouse"));
            addButton(body, "＋ 下一辈（子女）", false, () -> addFamilyRelative(person, "child"));
            if(!host.frozenSelf(person)) addButton(body, "编辑人物 / 父母关系", false, () -> editFamilyPerson(person));
            // Offered only while no self is set, and checked again inside the confirm because data
            // may change between showing and confirming. The save also marks this person's moments
            // with recipientState "待完成".
            if(data.optString("familySelf").isEmpty()) addButton(body,"将此人物设为本人",false,()->new AlertDialog.Builder(activity).setTitle("确认这是本人？").setMessage("本人新资料需要选择接收人。设置后不可随意更换，以免混淆既有记录。").setNegativeButton("取消",null).setPositiveButton("确认",(dialog,which)->{ try { if(!data.optString("familySelf").isEmpty()) throw new Exception("已设置本人，请核对，当前版本不支持更换"); transact("指定族谱本人",d->{ d.put("familySelf",person.getString("id")); JSONArray moments=d.getJSONArray("moments"); for(int i=0;i<moments.length();i++){ JSONObject moment=moments.getJSONObject(i); if(moment.optString("familyPerson").equals(person.getString("id"))) moment.put("recipientState","待完成"); } }); } catch(Exception e){ error(e.getMessage()); } }).show());
            // The self person gets no delete button; deletion itself is left to the host.
            if(!person.optString("id").equals(data.optString("familySelf"))) addButton(body,"删除此人物",false,()->host.deletePerson(person));
            addButton(body, "返回族谱", false, () -> show("family"));
        } catch (Exception e) { error(e.getMessage()); }
    }

    private void editFamilyPerson(final JSONObject original) {
        try {
            // A null original means a new person; otherwise edits go to a copy, so the shown
            // record stays unchanged unless the save succeeds.
            final JSONObject draft = original == null ? new JSONObject() : copy(original);
            final List<String> spouses = new ArrayList<String>(); spouses.add("");
            // getJSONObject and getString throw on malformed entries, which lands in the catch
            // below as a generic error.
            for (int i = 0; i < list("family").length(); i++) { String personId = list("family").getJSONObject(i).getString("id"); if (!personId.equals(draft.optString("id"))) spouses.add(personId); }
            // Index 0 holds the empty id, so its label is whatever familyName returns when no
            // person matches.
            String[] spouseLabels = new String[spouses.size()]; for (int i = 0; i < spouses.size(); i++) spouseLabels[i] = familyName(spouses.get(i));
            editor("家族人物", (c, field, choice) -> {
                field(c, field, "name", "姓名", draft.optString("name"), 1, 80); identityField(c,field,draft.optString("identityNumber"));
                choice(c, choice, "gender", "性别（用于儿子 / 女儿连线）", new String[]{"尚未填写", "男", "女"}, "male".equals(draft.optString("gender")) ? 1 : "female".equals(draft.optString("gender")) ? 2 : 0);
                familyDateField(c, field, "birth", "出生年月日（未知可空）", draft.optString("birth")); familyLifeFields(c,field,choice,draft);
                field(c, field, "place", "祖籍 / 历史居住地（寻亲线索）", draft.optString("place"), 1, 120);
                field(c, field, "address", "详细住址（仅账号内保存）", draft.optString("address"), 2, 300);
                field(c, field, "source", "信息来源 / 人物故事", draft.optString("source"), 4, 2000);
                // Shown only for old records that have a "parents" array but neither a "father"
                // nor a "mother" key.
                JSONArray oldParents = draft.optJSONArray("parents"); if(!draft.has("father") && !draft.has("mother") && oldParents != null && oldParents.length() > 0) { String names=""; for(int i=0;i<oldParents.length();i++) names+=familyName(oldParents.optString(i))+" "; addText(c,"旧记录未区分父母："+names+"。请在下面核对，不会按原顺序自动认定。",14,ACCENT,true); }
                choice(c, choice, "father", "父亲", spouseLabels, Math.max(0, spouses.indexOf(draft.optString("father"))));
                choice(c, choice, "mother", "母亲", spouseLabels, Math.max(0, spouses.indexOf(draft.optString("mother"))));
                // indexOf returns -1 when the stored spouse is not in the list; choice then clamps
                // it to 0.
                choice(c, choice, "spouse", "配偶", spouseLabels, spouses.indexOf(draft.optString("spouse")));
                choice(c, choice, "searchable", "允许其他用户搜索此人物的姓名、祖籍和年代？", new String[]{"不公开寻亲线索", "允许（保存后生效）"}, draft.optBoolean("searchable") ? 1 : 0);
            }, (f, choice) -> {
                if (value(f,"name").isEmpty()) throw new Exception("请填写姓名");
                // Keeps an existing id and generates one only for a new person.
                draft.put("id", draft.optString("id", id()));
                for (String key : new String[]{"name", "birth", "death", "place", "address", "source"}) draft.put(key, value(f,key));
                draft.put("identityNumber",value(f,"identityNumber").toUpperCase(java.util.Locale.ROOT));
                // Spinner position 0 is stored as "unknown" rather than left blank.
                draft.put("gender", choice.get("gender").getSelectedItemPosition()==1?"male":choice.get("gender").getSelectedItemPosition()==2?"female":"unknown");
                saveFamilyLife(draft,f,choice);
                String father=spouses.get(choice.get("father").getSelectedItemPosition()), mother=spouses.get(choice.get("mother").getSelectedItemPosition());
                // 旧记录未区分父母时，原登记的每位父母都必须被选为父亲或母亲。
                if(!draft.has("father") && !draft.has("mother")) { JSONArray oldParents=draft.optJSONArray("parents"); if(oldParents != null) { for(int i=0;i<oldParents.length();i++) if(!oldParents.optString(i).equals(father) && !oldParents.optString(i).equals(mother)) throw new Exception("请先为原登记的父母核对角色，避免丢失旧关系"); } }
                // The legacy check runs before assign, because assign may add the father and
                // mother keys that the check looks for.
                FamilyParentage.assign(draft,father,mother);
                draft.put("spouse", spouses.get(choice.get("spouse").getSelectedItemPosition()));
                draft.put("searchable", choice.get("searchable").getSelectedItemPosition() == 1);
                // The viewport is cleared so the redrawn tree starts from the canvas default.
                familyCanvas = null; familyViewport = null;
                transact("更新族谱人物", d -> d.put("family", FamilyRelations.replace(d.getJSONArray("family"), draft)));
            });
        } catch (Exception e) { error("无法编辑人物"); }
    }

    /** 保存成功前不会替换本地数据；失败时留在编辑器内。 */
    private void editor(final String title, final Fill fill, final Submit submit) {
        LinearLayout c = col(); c.setPadding(dp(22), dp(20), dp(22), dp(12));
        final Map<String, EditText> fields = new HashMap<String, EditText>();
        final Map<String, Spinner> choices = new HashMap<String, Spinner>();
        // 填充失败时只提示错误，不打开编辑器。
        try { fill.apply(c, fields, choices); } catch (Exception e) { error("编辑器无法打开"); return; }
        // 表单可能超过一屏，放入滚动视图。
        ScrollView scroll = new ScrollView(activity); scroll.addView(c);
        // Red status line at the end of the form, which shows the last save error.
        final TextView status = text("", 14, 0xFFA53543, false); c.addView(status);
        final AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(title).setView(scroll).setPositiveButton("保存", null).setNegativeButton("取消", null).create();
        // Registered so transact can close it after a successful save; the dismiss listener keeps
        // the list current.
        openDialogs.add(dialog); dialog.setOnDismissListener(ignored -> openDialogs.remove(dialog));
        // Back and outside touches are disabled, so only the buttons can close the editor.
        dialog.setCanceledOnTouchOutside(false); dialog.setCancelable(false); dialog.show();
        // 键盘弹出时缩小窗口。
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Replacing the positive button's listener after show() stops AlertDialog from dismissing
        // itself on click, so the form stays open when submit throws.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            if (working) { Toast.makeText(activity, "正在保存，请稍候", Toast.LENGTH_SHORT).show(); return; }
            // 清除上一轮的错误说明。
            status.setText("");
            // The keyboard is hidden and focus cleared before submit runs, so an error dialog is
            // not hidden behind the keyboard.
            android.view.View focused = dialog.getCurrentFocus();
            if (focused != null) {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
                focused.clearFocus();
            }
            // Success does not close the editor here; the transact callback dismisses it once the
            // host reports the save.
            try { submit.apply(fields, choices); }
            catch (Exception e) {
                // Exceptions with a null or blank message get a generic retry text instead.
                String message = e.getMessage() == null || e.getMessage().trim().isEmpty() ? "保存失败，请重试" : e.getMessage();
                // Posted so the scroll runs after the status text changes the layout, bringing the
                // message into view.
                status.setText(message); scroll.post(() -> scroll.fullScroll(android.view.View.FOCUS_DOWN));
                new AlertDialog.Builder(activity).setTitle("未能保存").setMessage(message).setPositiveButton("返回修改", null).show();
            }
        });
        // Cancel only closes the editor after a second confirmation; local data is untouched
        // either way.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(v ->
                // 取消前先确认放弃本次修改。
                new AlertDialog.Builder(activity).setTitle("放弃本次编辑？").setMessage("未保存的修改将被丢弃，上次保存的内容不变。").setNegativeButton("继续编辑", null).setPositiveButton("放弃修改", (ignoredDialog, ignoredWhich) -> dialog.dismiss()).show());
    }

}
