/*
 * Lists, shows, edits and deletes asset records kept on a server under the signed-in account, each
 * with recipients chosen from that account's contacts. Creation needs a session snapshot, or the
 * activity finishes at once. Every server call goes through job, which runs the request on a
 * background thread behind a modal progress dialog and then builds the next screen on the UI
 * thread. The screen flow is home (a paged list), load then show (details), prepare then edit
 * (form), and a save or delete leads to show or home. The shared flags busy and editing block
 * clicks during requests and guard unsaved forms, while contacts caches the last fetched contact
 * list.
 */
package cn.zentavo.vault;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class CloudAssetActivity extends Activity {
    /**
     * Like Runnable, but it may throw checked exceptions, which job catches and reports.
     */
    interface Work { void run() throws Exception; }
    private String owner;
    private String username;
    private LinearLayout body;
    /**
     * Replaced by each contacts fetch. recipients and edit read it to resolve and list people.
     */
    private JSONArray contacts = new JSONArray();
    private final OnlineSession online = OnlineSession.INSTANCE;
    /**
     * List start index sent as a query parameter. Previous steps it back by 20, and next takes the
     * server's nextOffset.
     */
    private int offset = 0;
    private boolean busy = false;
    private boolean editing = false;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        JSONObject session = online.snapshot();
        if (session == null) {
            finish();
            return;
        }
        owner = session.optString("id");
        username = session.optString("username");
        home();
    }

    private void layout(String title) {
        // The classicPage extra picks the highlighted tab and defaults to "assets".
        String current = getIntent().getStringExtra("classicPage");
        if (current == null) current = "assets";
        body = ClassicUi.shell(this, current, true, this::classicNavigate);
        ClassicUi.heading(this, body, title, "");
    }
    /**
     * Ignored while a request runs. It opens CloudActivity with CLEAR_TOP|SINGLE_TOP and finishes
     * this screen. When a form is open, it first asks the user to confirm discarding it.
     */
    private void classicNavigate(String page) {
        if (busy) return;
        Runnable move = () -> {
            Intent intent = new Intent(this, CloudActivity.class)
                    .putExtra("classicPage", page);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
        };
        if (editing) {
            new AlertDialog.Builder(this).setTitle("离开编辑？")
                    .setMessage("尚未保存的内容会丢失，请先保存。")
                    .setNegativeButton("继续编辑", null)
                    .setPositiveButton("放弃编辑", (dialog, which) -> move.run())
                    .show();
        } else {
            move.run();
        }
    }
    private void text(String value, int size) {
        android.widget.TextView view = ClassicUi.text(this, value, size,
                ClassicUi.MUTED, false);
        view.setPadding(0, ClassicUi.dp(this, 8), 0, ClassicUi.dp(this, 8));
        body.addView(view);
    }
    /**
     * Every button here uses the primary style. Clicks are dropped while busy, so a second tap
     * cannot start another request or change the screen mid-request.
     */
    private void button(String label, Runnable action) {
        ClassicUi.button(this, body, label, true, () -> {
            if (!busy) action.run();
        });
    }

    /**
     * Every request is made for the owner id taken from the session in onCreate.
     */
    private JSONObject api(String path, String method, JSONObject data)
            throws Exception {
        return online.requestForAccount(owner, path, method, data);
    }
    /**
     * A call made while busy returns silently, and done never runs. The progress dialog cannot be
     * cancelled. busy is cleared on the UI thread before the finishing check, so it is reset even
     * when nothing is drawn.
     */
    private void job(Work work, Runnable done) {
        if (busy) return;
        busy = true;
        ProgressDialog dialog = ProgressDialog.show(this, "", "正在连接服务器…", true, false);
        new Thread(() -> {
            Exception bad = null;
            // Any Exception becomes failure. Results travel back through single-element arrays
            // that the work lambdas fill in.
            try { work.run(); } catch (Exception problem) { bad = problem; }
            final Exception failure = bad;
            runOnUiThread(() -> {
                busy = false;
                if (isFinishing() || isDestroyed()) return;
                dialog.dismiss();
                if (failure == null) {
                    done.run();
                } else {
                    new AlertDialog.Builder(this)
                            .setTitle("尚未保存成功")
                            .setMessage(failure.getMessage() + "\n断网后可在当前页面按原内容重试；"
                                    + "版本冲突时返回列表读取最新记录。关闭App不会保留未保存的草稿。")
                            .setPositiveButton("知道了", (alert, which) -> {
                                // Closing the error finishes this screen once the shared session
                                // reports that it is no longer logged in.
                                if (!online.loggedIn()) finish();
                            }).show();
                }
            });
        }).start();
    }

    private void home() {
        // Single-element holder that the background lambda fills and the UI callback reads.
        JSONObject[] value = new JSONObject[1];
        job(() -> value[0] = api("/v1/assets?offset=" + offset, "GET", null), () -> {
            editing = false;
            // layout runs only after the request succeeds, so the previous screen stays visible
            // until the data arrives.
            layout("云端资产资料");
            text("当前账号：" + username
                    + "\n记录在哪里、找谁办理。请勿填写密码或私钥。本机原有资产不会自动上传。", 15);
            button("＋ 新增云端资产", () -> prepare(new JSONObject()));
            JSONArray items = value[0].optJSONArray("items");
            if (items == null || items.length() == 0) text("从一条资产线索开始。", 17);
            if (items != null) for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                text(item.optString("title") + " · " + item.optString("category"), 18);
                button("查看资产及接收人", () -> load(item.optString("id")));
            }
            // Steps back a page of 20, clamped at 0. For example, an offset of 15 goes to 0.
            if (offset > 0) button("上一页", () -> {
                offset = Math.max(0, offset - 20); home();
            });
            // isNull is true both for a missing key and for JSON null, so the next button appears
            // only when the server sends a real nextOffset.
            if (!value[0].isNull("nextOffset")) button("下一页", () -> {
                offset = value[0].optInt("nextOffset"); home();
            });
            button("刷新列表", this::home);
            button("返回账户", this::finish);
        });
    }
    /**
     * Fetches the asset and then the contacts in one job. If either fails, the error dialog shows
     * and the details are not drawn.
     */
    private void load(String id) {
        JSONObject[] value = new JSONObject[1];
        job(() -> {
            value[0] = api("/v1/assets/" + id, "GET", null);
            contacts = api("/v1/contacts", "GET", null).getJSONArray("items");
        }, () -> {
            show(value[0]);
        });
    }
    /**
     * For each recipient id, scans every contact. If several contacts share an id, the last one
     * wins, and an id with no match shows a placeholder. The names are joined with "、", giving an
     * empty string when there are no ids.
     */
    private String recipients(JSONObject asset) {
        List<String> names = new ArrayList<>();
        JSONArray ids = asset.optJSONArray("recipientIds");
        if (ids != null) for (int i = 0; i < ids.length(); i++) {
            String value = "接收人待刷新";
            for (int j = 0; j < contacts.length(); j++) {
                JSONObject contact = contacts.optJSONObject(j);
                if (ids.optString(i).equals(contact.optString("id"))) {
                    value = contact.optString("name") + "（" + contact.optString("relation") + "）";
                }
            }
            names.add(value);
        }
        return TextUtils.join("、", names);
    }
    private void show(JSONObject asset) {
        editing = false;
        layout(asset.optString("title"));
        text("类型：" + asset.optString("category"), 17);
        text("机构 / 平台：" + asset.optString("institution"), 17);
        text("账户线索：" + asset.optString("reference"), 17);
        text("办理说明 / 文件位置：\n" + asset.optString("note"), 17);
        text("指定接收人：" + recipients(asset), 17);
        text("当前只保存接收安排，不会通知对方或直接开放资料。", 15);
        button("修改资料和接收人", () -> prepare(asset));
        button("删除云端资产", () -> new AlertDialog.Builder(this)
                .setTitle("删除这条云端资产？")
                .setMessage("删除服务器记录及接收安排，本机记录保持不变。")
                .setNegativeButton("取消", null)
                .setPositiveButton("删除", (dialog, which) -> job(() -> api("/v1/assets/"
                        + asset.optString("id") + "?version=" + asset.optInt("version"),
                        "DELETE", null), this::home)).show());
        button("返回列表", this::home);
    }
    /**
     * Reloads contacts before every form, so the checkboxes reflect the current list.
     */
    private void prepare(JSONObject asset) {
        job(() -> contacts = api("/v1/contacts", "GET", null).getJSONArray("items"),
                () -> edit(asset));
    }
    /**
     * The LengthFilter cuts typed or pasted text at max characters. Saving is disabled because
     * each render builds new views, so the system must not restore stale text into them. minLines
     * 1 gives a single-line field; otherwise the field is multi-line and top-aligned.
     */
    private android.widget.EditText field(String label, String value,
            int max, int minLines) {
        text(label, 15);
        android.widget.EditText input = new android.widget.EditText(this);
        input.setText(value);
        input.setSaveEnabled(false);
        input.setFilters(new android.text.InputFilter[]{
                new android.text.InputFilter.LengthFilter(max)
        });
        if (minLines == 1) {
            input.setSingleLine(true);
        } else {
            input.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                    | android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            input.setMinLines(minLines);
            input.setGravity(Gravity.TOP);
        }
        body.addView(input);
        return input;
    }
    private void edit(JSONObject asset) {
        editing = true;
        layout("编辑云端资产");
        text("保存到：" + username, 15);
        android.widget.EditText title = field("资产名称（必填）", asset.optString("title"),
                100, 1);
        text("资产类型", 15);
        String[] types = {"银行存款", "保险", "证券基金", "游戏账号", "其他资产"};
        android.widget.Spinner category = new android.widget.Spinner(this);
        category.setAdapter(new android.widget.ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item, types));
        // An unknown or empty category gives indexOf -1, which clamps to 0, the first type.
        category.setSelection(Math.max(0, Arrays.asList(types).indexOf(asset.optString("category"))));
        body.addView(category);
        android.widget.EditText institution = field("所属机构 / 平台",
                asset.optString("institution"), 150, 1);
        android.widget.EditText account = field("账户线索（建议只填尾号）",
                asset.optString("reference"), 150, 1);
        android.widget.EditText note = field("办理说明 / 文件位置",
                asset.optString("note"), 3000, 4);
        text("这条资料留给谁？（选择1至10人）", 17);
        List<android.widget.CheckBox> boxes = new ArrayList<>();
        List<String> ids = new ArrayList<>();
        JSONArray old = asset.optJSONArray("recipientIds");
        for (int i = 0; i < contacts.length(); i++) {
            JSONObject contact = contacts.optJSONObject(i);
            // Only contacts whose kind is "recipient" are offered. boxes and ids stay parallel,
            // with one entry each per box.
            if (!"recipient".equals(contact.optString("kind"))) continue;
            String id = contact.optString("id");
            android.widget.CheckBox box = new android.widget.CheckBox(this);
            box.setText(contact.optString("name") + " · " + contact.optString("relation"));
            box.setMinHeight((int) (56 * getResources().getDisplayMetrics().density));
            if (old != null) for (int j = 0; j < old.length(); j++) {
                if (id.equals(old.optString(j))) box.setChecked(true);
            }
            body.addView(box);
            boxes.add(box);
            ids.add(id);
        }
        if (ids.isEmpty()) text("请先返回迷层添加或同步接收人。", 16);
        // A new asset gets a random UUID and version 0 here. New and existing assets both save
        // through the same PUT path.
        String assetId = asset.optString("id", UUID.randomUUID().toString());
        int version = asset.optInt("version", 0);
        button("保存资产与接收安排", () -> {
            try {
            JSONArray selected = new JSONArray();
            for (int i = 0; i < boxes.size(); i++) {
                if (boxes.get(i).isChecked()) selected.put(ids.get(i));
            }
            String name = title.getText().toString().trim();
            // Requires a non-empty trimmed title and between 1 and 10 checked recipients.
            // Otherwise it only shows a toast and makes no request.
            if (name.isEmpty() || selected.length() == 0 || selected.length() > 10) {
                Toast.makeText(this, "填写名称并选择1至10位接收人", Toast.LENGTH_LONG).show();
                return;
            }
            // JSONObject.put throws the checked JSONException, which the surrounding catch turns
            // into a toast.
            JSONObject payload = new JSONObject()
                    .put("title", name)
                    .put("category", types[category.getSelectedItemPosition()])
                    .put("institution", institution.getText().toString())
                    .put("reference", account.getText().toString())
                    .put("note", note.getText().toString())
                    .put("recipientIds", selected)
                    .put("version", version);
            JSONObject[] value = new JSONObject[1];
            job(() -> value[0] = api("/v1/assets/" + assetId, "PUT", payload), () -> {
                // Shows the record returned by the server, not the local form values.
                show(value[0]);
                Toast.makeText(this, "资产资料已保存", Toast.LENGTH_LONG).show();
            });
            } catch (Exception error) {
                Toast.makeText(this, "无法准备资料，请重试", Toast.LENGTH_LONG).show();
            }
        });
        button("返回列表 / 核对保存结果", this::leave);
    }
    /**
     * Outside a form, it closes the screen. Inside a form, confirming goes back to the list
     * instead of closing.
     */
    private void leave() {
        if (!editing) {
            finish();
            return;
        }
        new AlertDialog.Builder(this).setTitle("离开编辑？")
                .setMessage("未保存的修改将丢失。若保存时断线，可返回列表核对结果。")
                .setNegativeButton("继续编辑", null)
                .setPositiveButton("返回列表", (dialog, which) -> home()).show();
    }
    /**
     * Back is ignored while a request runs.
     */
    @Override public void onBackPressed() { if (!busy) leave(); }
}
