package cn.zentavo.vault;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists, uploads, exports and edits the account's important documents on the server. With the
 * receivedOwner extra it shows the documents that a sealed owner left to this account, read only.
 */
public class CloudDocumentActivity extends Activity {
    private static final int PICK = 831;
    private static final int EXPORT = 832;

    interface Task { void run() throws Exception; }

    private final OnlineSession online = OnlineSession.INSTANCE;
    private LinearLayout body;
    private String owner;
    private String username;
    private String receivedOwner = "";
    private JSONArray contacts = new JSONArray();
    private int offset = 0;
    private boolean busy = false;
    private boolean editing = false;
    private Uri pendingOriginal;
    private JSONObject exportDocument;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        JSONObject session = online.snapshot();
        // Without an online session there is nothing to load, so the activity closes before
        // building any UI.
        if (session == null) {
            finish();
            return;
        }
        owner = session.optString("id");
        username = session.optString("username");
        String received = getIntent().getStringExtra("receivedOwner");
        receivedOwner = received == null ? "" : received;
        home();
    }

    private void layout(String title) {
        String page = getIntent().getStringExtra("classicPage");
        body = ClassicUi.shell(this, page == null ? "documents" : page, true, this::classicNavigate);
        ClassicUi.heading(this, body, title, "");
    }

    private void classicNavigate(String page) {
        // Navigation is blocked while a job runs, and unsaved edits need confirmation first.
        if (busy) return;
        Runnable go = () -> {
            Intent intent = new Intent(this, CloudActivity.class).putExtra("classicPage", page);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        };
        if (editing) {
            new AlertDialog.Builder(this).setTitle("离开编辑？")
                    .setMessage("尚未保存的内容会丢失，请先保存。")
                    .setNegativeButton("继续编辑", null)
                    .setPositiveButton("放弃编辑", (d, w) -> go.run()).show();
        } else go.run();
    }

    private void text(String value, int size) {
        TextView view = ClassicUi.text(this, value, size, ClassicUi.MUTED, false);
        view.setPadding(0, ClassicUi.dp(this, 8), 0, ClassicUi.dp(this, 8));
        body.addView(view);
    }

    private void button(String label, Runnable action) {
        ClassicUi.button(this, body, label, true, () -> { if (!busy) action.run(); });
    }

    private boolean received() { return !receivedOwner.isEmpty(); }

    /** The owner's documents, or those a sealed owner left to this account. */
    private String documents() {
        return received() ? "/v1/received/" + receivedOwner + "/documents" : "/v1/documents";
    }

    private JSONObject api(String path, String method, JSONObject data) throws Exception {
        return online.requestForAccount(owner, path, method, data);
    }

    /**
     * Runs task off the UI thread, then after on it, only on success. busy blocks a second job
     * and every button until the task ends.
     */
    private void job(String message, Task task, Runnable after) {
        if (busy) return;
        busy = true;
        ProgressDialog dialog = ProgressDialog.show(this, "", message, true, false);
        new Thread(() -> {
            String error = null;
            try { task.run(); } catch (Exception e) { error = e.getMessage() != null ? e.getMessage() : e.toString(); }
            String failure = error;
            runOnUiThread(() -> {
                busy = false;
                if (isFinishing() || isDestroyed()) return;
                dialog.dismiss();
                if (failure != null) showError(failure);
                else after.run();
            });
        }).start();
    }

    private void showError(String message) {
        new AlertDialog.Builder(this).setTitle("操作未完成")
                .setMessage(message + "\n如上传时断线，可重试相同文件；若提示版本变化，请返回列表读取最新内容。")
                .setPositiveButton("知道了", (d, w) -> {
                    if (!online.loggedIn()) finish();
                }).show();
    }

    private String when(long time) {
        return new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.CHINA).format(new Date(time));
    }

    private void home() {
        JSONObject[] result = {null};
        job("正在读取重要资料…", () -> result[0] = api(documents() + "?offset=" + offset, "GET", null), () -> {
            editing = false;
            pendingOriginal = null;
            layout(received() ? "已交付的重要资料" : "重要资料");
            text(received() ? "资料已封存，仅可查看和导出。" : "当前账号：" + username
                    + "\n按原文件上传，不做压缩。每份资料分别指定接收人。", 15);
            if (!received()) button("＋ 添加重要资料", this::pick);
            JSONArray items = result[0].optJSONArray("items");
            if (items == null || items.length() == 0) text("还没有重要资料。", 17);
            if (items != null) for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                LinearLayout parent = body;
                body = ClassicUi.card(this, parent);
                text(item.optString("title") + "\n" + item.optLong("size") / 1024 + " KB · "
                        + when(item.optLong("updated")), 17);
                button("查看资料", () -> load(item.optString("id")));
                body = parent;
            }
            // Steps back 20 items at a time, never below offset 0.
            if (offset > 0) button("上一页", () -> { offset = Math.max(0, offset - 20); home(); });
            if (!result[0].isNull("nextOffset")) button("下一页", () -> {
                offset = result[0].optInt("nextOffset"); home();
            });
            button("刷新列表", this::home);
            button("返回迷层", this::finish);
        });
    }

    private void pick() {
        job("正在读取接收人…", () -> contacts = api("/v1/contacts", "GET", null).getJSONArray("items"), () -> {
            boolean hasRecipient = false;
            for (int j = 0; j < contacts.length(); j++)
                if ("recipient".equals(contacts.optJSONObject(j).optString("kind"))) hasRecipient = true;
            if (!hasRecipient) {
                new AlertDialog.Builder(this).setMessage("请先返回迷层添加接收人，或同步本机接收人，再上传资料。")
                        .setPositiveButton("知道了", null).show();
                return;
            }
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try { startActivityForResult(intent, PICK); }
            catch (ActivityNotFoundException e) { showError("手机未提供文件选择器"); }
        });
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (result != RESULT_OK || data == null || data.getData() == null) return;
        if (request == EXPORT) exportOriginal(data.getData());
        if (request == PICK) {
            pendingOriginal = data.getData();
            edit(new JSONObject());
        }
    }

    private String recipientNames(JSONObject item) {
        List<String> names = new ArrayList<>();
        JSONArray ids = item.optJSONArray("recipientIds");
        if (ids != null) for (int i = 0; i < ids.length(); i++) {
            // This placeholder stays when a stored recipient id is not in the loaded contacts.
            String name = "接收人待刷新";
            for (int j = 0; j < contacts.length(); j++) {
                JSONObject contact = contacts.optJSONObject(j);
                if (ids.optString(i).equals(contact.optString("id")))
                    name = contact.optString("name") + "（" + contact.optString("relation") + "）";
            }
            names.add(name);
        }
        return TextUtils.join("、", names);
    }

    private void load(String id) {
        JSONObject[] result = {null};
        job("正在读取资料…", () -> {
            result[0] = api(documents() + "/" + id, "GET", null);
            if (!received()) contacts = api("/v1/contacts", "GET", null).getJSONArray("items");
        }, () -> show(result[0]));
    }

    private void show(JSONObject item) {
        editing = false;
        layout(item.optString("title", "重要资料"));
        if (!received()) text("指定接收人：" + recipientNames(item), 17);
        text("保存于 " + when(item.optLong("updated")) + " · " + item.optLong("size") / 1024 + " KB", 15);
        button("导出原文件", () -> {
            exportDocument = item;
            Intent create = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            create.addCategory(Intent.CATEGORY_OPENABLE);
            create.setType(item.optString("mime", "application/octet-stream"));
            create.putExtra(Intent.EXTRA_TITLE, item.optString("title"));
            try { startActivityForResult(create, EXPORT); }
            catch (ActivityNotFoundException e) { showError("手机未提供文件保存位置"); }
        });
        if (!received()) {
            button("修改标题和接收人", () -> job("正在读取接收人…",
                    () -> contacts = api("/v1/contacts", "GET", null).getJSONArray("items"),
                    () -> edit(item)));
            button("删除这份云端资料", () -> new AlertDialog.Builder(this)
                    .setTitle("删除云端资料？").setMessage("仅删除服务器资料及接收安排，手机原文件不变。")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("删除", (d, w) -> job("正在删除…",
                            () -> api("/v1/documents/" + item.optString("id") + "?version="
                                    + item.optInt("version"), "DELETE", null), this::home))
                    .show());
        }
        button("返回资料列表", this::home);
    }

    private void edit(JSONObject existing) {
        editing = true;
        layout(existing.has("id") ? "修改资料接收安排" : "上传重要资料");
        text("当前账号：" + username + "\n未上传成功前，请不要关闭App。此资料不会自动交付给接收人。", 15);
        EditText title = new EditText(this);
        title.setSingleLine(true); title.setHint("资料标题（必填，最多100字）");
        title.setText(existing.optString("title"));
        title.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
        title.setSaveEnabled(false); body.addView(title);
        text("这份资料留给谁？（选择1至10人）", 17);
        List<CheckBox> checks = new ArrayList<>(); List<String> ids = new ArrayList<>();
        JSONArray selected = existing.optJSONArray("recipientIds");
        for (int i = 0; i < contacts.length(); i++) {
            JSONObject contact = contacts.optJSONObject(i);
            if (!"recipient".equals(contact.optString("kind"))) continue;
            CheckBox check = new CheckBox(this); String id = contact.optString("id");
            check.setText(contact.optString("name") + " · " + contact.optString("relation"));
            check.setMinHeight((int) (56 * getResources().getDisplayMetrics().density));
            if (selected != null) for (int j = 0; j < selected.length(); j++)
                if (id.equals(selected.optString(j))) check.setChecked(true);
            body.addView(check); checks.add(check); ids.add(id);
        }
        // A new document gets a random id, which is then reused for the upload and its chunks.
        String documentId = existing.optString("id", UUID.randomUUID().toString());
        int previousVersion = existing.optInt("version", 0);
        button("保存资料与接收安排到云端", () -> {
            try {
                JSONArray recipients = new JSONArray();
                for (int i = 0; i < checks.size(); i++) if (checks.get(i).isChecked()) recipients.put(ids.get(i));
                String name = title.getText().toString().trim();
                if (name.isEmpty() || recipients.length() == 0 || recipients.length() > 10) {
                    Toast.makeText(this, "请填写标题并选择1至10位接收人", Toast.LENGTH_LONG).show(); return;
                }
                JSONObject base = new JSONObject().put("title", name).put("recipientIds", recipients)
                        .put("version", previousVersion);
                // Version 0 means a new document, which needs its original uploaded. Existing
                // ones only send the title and recipients with their version.
                if (previousVersion == 0) {
                    if (pendingOriginal == null) throw new IOException("请重新选择文件");
                    uploadOriginal(documentId, base, pendingOriginal);
                } else {
                    JSONObject[] saved = {null};
                    job("正在保存…", () -> saved[0] = api("/v1/documents/" + documentId, "PUT", base), () -> {
                        show(saved[0]);
                        Toast.makeText(this, "资料和接收安排已保存到服务器", Toast.LENGTH_LONG).show();
                    });
                }
            } catch (Exception e) { showError("无法准备资料，请重新选择"); }
        });
        button("返回列表 / 核对上传结果", this::leave);
    }

    private InputStream open(Uri uri) throws Exception {
        InputStream stream = getContentResolver().openInputStream(uri);
        if (stream == null) throw new IOException("无法读取文件，请重新选择");
        return stream;
    }

    /**
     * Two passes over the original, as for photos: the first takes its size and SHA-256 for the
     * server's check at commit, the second sends the 256 KB chunks the server does not hold yet.
     */
    private void uploadOriginal(String documentId, JSONObject base, Uri uri) {
        if (busy) return;
        busy = true;
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setTitle("上传资料"); dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setMax(100); dialog.setCancelable(false);
        dialog.setMessage("正在读取文件并计算校验值…"); dialog.show();
        new Thread(() -> {
            String error = null; JSONObject result = null;
            try {
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                byte[] buffer = new byte[256 * 1024]; long size = 0; int count;
                try (InputStream input = open(uri)) {
                    while ((count = input.read(buffer)) != -1) { digest.update(buffer, 0, count); size += count; }
                }
                if (size == 0) throw new IOException("文件为空");
                String mime = getContentResolver().getType(uri);
                JSONObject start = new JSONObject().put("title", base.getString("title"))
                        .put("recipientIds", base.getJSONArray("recipientIds")).put("size", size)
                        .put("sha256", AppUpdateRelease.hex(digest.digest()))
                        .put("mime", mime == null ? "application/octet-stream" : mime);
                JSONObject upload = api("/v1/document-uploads/" + documentId, "PUT", start);
                // Chunks the server already has are skipped so an interrupted upload can resume.
                Set<Integer> held = new HashSet<>(); JSONArray values = upload.getJSONArray("received");
                for (int i = 0; i < values.length(); i++) held.add(values.getInt(i));
                if (!upload.optBoolean("committed")) try (InputStream input = open(uri)) {
                    long sent = 0;
                    for (int index = 0; ; index++) {
                        // Every chunk but the last is full, so chunk i always starts at i * 256 KB.
                        int filled = 0;
                        while (filled < buffer.length && (count = input.read(buffer, filled, buffer.length - filled)) != -1)
                            filled += count;
                        if (filled == 0) break;
                        if (!held.contains(index)) {
                            JSONObject part = new JSONObject().put("data",
                                    Base64.encodeToString(Arrays.copyOf(buffer, filled), Base64.NO_WRAP));
                            long before = sent; int bytes = filled; long total = size;
                            online.uploadForAccount(owner, "/v1/document-uploads/" + documentId + "/chunks/" + index,
                                    part, progress -> runOnUiThread(() -> {
                                        if (!isFinishing() && !isDestroyed())
                                            dialog.setProgress((int) ((before + bytes * (progress / 100.0)) * 100 / total));
                                    }));
                        }
                        sent += filled;
                    }
                }
                runOnUiThread(() -> { if (!isFinishing() && !isDestroyed()) dialog.setMessage("正在校验资料并保存接收安排…"); });
                result = api("/v1/document-uploads/" + documentId + "/commit", "POST", new JSONObject());
            } catch (Exception e) { error = e.getMessage() != null ? e.getMessage() : e.toString(); }
            String failure = error; JSONObject saved = result;
            runOnUiThread(() -> {
                busy = false; if (isFinishing() || isDestroyed()) return;
                dialog.dismiss();
                if (failure != null) showError(failure);
                else { pendingOriginal = null; show(saved); Toast.makeText(this, "资料及接收安排已保存", Toast.LENGTH_LONG).show(); }
            });
        }).start();
    }

    /** Writes the original into the chosen document; its size and SHA-256 are checked. */
    private void exportOriginal(Uri destination) {
        JSONObject item = exportDocument; if (item == null) return;
        job("正在下载资料并校验…", () -> {
            try (OutputStream output = getContentResolver().openOutputStream(destination)) {
                if (output == null) throw new IOException("无法写入所选位置");
                online.downloadPathForAccount(owner, documents() + "/" + item.getString("id") + "/content",
                        item.getLong("size"), item.getString("sha256"), output);
            }
        }, () -> Toast.makeText(this, "资料已导出，校验一致", Toast.LENGTH_LONG).show());
    }

    private void leave() {
        if (!editing) { finish(); return; }
        new AlertDialog.Builder(this).setTitle("离开编辑？").setMessage("未保存的修改将丢失；如果刚才上传时断线，可以返回列表核对是否已经保存。")
                .setNegativeButton("继续编辑", null)
                .setPositiveButton("返回列表", (d, w) -> home()).show();
    }

    /** Back is ignored while a job or upload is running. */
    @Override public void onBackPressed() { if (busy) return; leave(); }
}
