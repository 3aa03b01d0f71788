/*
 * Lets a logged-in account browse, upload, edit, delete and export cloud photos, each tied to
 * chosen recipients, and optionally scoped under a family owner and person passed in the intent.
 * Every screen is rebuilt by layout into the shared body container. Network work runs on a
 * background thread through job or one of the two upload methods; the busy flag blocks other
 * actions until a UI-thread callback clears it and renders the next screen. A new photo is reduced
 * to a JPEG preview under MAX bytes, then its original is hashed, registered, sent in 256 KB
 * chunks that skip any the server already has, and committed. Export downloads those chunks again
 * and checks the size and SHA-256.
 */
package cn.zentavo.vault;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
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
 * Keeps per-screen state between callbacks: editing marks an open edit screen, pendingOriginal
 * holds the picked file until it is committed, and exportPhoto remembers which record a save
 * dialog belongs to, because that result arrives later in onActivityResult.
 */
public class CloudPhotoActivity extends Activity {
    /**
     * Request codes that let onActivityResult tell an image-picker result apart from an
     * export-destination result.
     */
    private static final int PICK = 821;
    private static final int EXPORT = 822;
    /**
     * Byte limit for a preview JPEG: prepare keeps compressing until the output fits, and decode
     * rejects any server preview larger than this.
     */
    private static final int MAX = 512 * 1024;

    /**
     * Unit of background work for job; it may throw checked exceptions, which job turns into an
     * error dialog.
     */
    interface Task {
        void run() throws Exception;
    }

    private final OnlineSession online = OnlineSession.INSTANCE;
    private LinearLayout body;
    private String owner;
    private String username;
    /**
     * Cached contact list, refreshed by pick, load and the edit button before a screen uses it for
     * recipient names or checkboxes.
     */
    private JSONArray contacts = new JSONArray();
    /**
     * Offset of the list page being shown; the previous-page button steps back by 20 but never
     * below 0, and the next-page button takes the server's nextOffset.
     */
    private int pageOffset = 0;
    /**
     * An empty string means normal mode. A non-empty familyOwner reroutes requests in mediaPath,
     * and a non-empty familyPerson filters the list and removes the need to pick recipients.
     */
    private String familyOwner = "";
    private String familyPerson = "";
    /**
     * Set while a job or upload runs; buttons, navigation, the back key and new jobs are ignored
     * until the UI-thread callback clears it.
     */
    private boolean busy = false;
    /**
     * True only while the edit screen is open, so navigation and the back key ask before unsaved
     * input is dropped.
     */
    private boolean editing = false;
    /**
     * URI of the picked original, which uploadOriginal reads again to hash it and send it in
     * chunks; home clears it, and so does a successful commit.
     */
    private Uri pendingOriginal;
    private JSONObject exportPhoto;

    @Override public void onCreate(Bundle s) {
        super.onCreate(s);
        // Missing extras become empty strings so later isEmpty checks need no null test.
        familyOwner = getIntent().getStringExtra("familyOwner");
        familyOwner = familyOwner == null ? "" : familyOwner;
        familyPerson = getIntent().getStringExtra("familyPerson");
        familyPerson = familyPerson == null ? "" : familyPerson;
        JSONObject account = online.snapshot();
        // Without an account snapshot the activity closes before it sends any request.
        if (account == null) {
            Toast.makeText(this, "请先登录当前账号", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // The account id is passed with every request so calls are made for this account.
        owner = account.optString("id");
        username = account.optString("username");
        home();
    }

    /**
     * Replaces the whole screen with a fresh shell and points body at its content area, so later
     * text and button calls append there; the highlighted page defaults to "media".
     */
    private void layout(String title) {
        String page = getIntent().getStringExtra("classicPage");
        body = ClassicUi.shell(this, page == null ? "media" : page, true,
            this::classicNavigate);
        ClassicUi.heading(this, body, title, "");
    }

    private void classicNavigate(String page) {
        if (busy) return;
        Runnable go = () -> {
            // SINGLE_TOP plus CLEAR_TOP reuses an existing CloudActivity instead of stacking a new
            // one, and this activity then finishes.
            Intent i = new Intent(this, CloudActivity.class).putExtra("classicPage", page);
            i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            finish();
        };
        // On the edit screen the user must confirm before leaving, because the title and recipient
        // choices exist only in the views.
        if (editing) {
            new AlertDialog.Builder(this).setTitle("离开编辑？")
                .setMessage("尚未保存的内容会丢失，请先保存。")
                .setNegativeButton("继续编辑", null)
                .setPositiveButton("放弃编辑", (d, w) -> go.run()).show();
        } else go.run();
    }

    /**
     * Appends muted text with 8 dp of vertical padding to whatever container body points at right
     * now.
     */
    private void text(String t, int sp) { TextView v = ClassicUi.text(this, t, sp,
        ClassicUi.MUTED, false); v.setPadding(0, ClassicUi.dp(this, 8), 0, ClassicUi.dp(this, 8));
        body.addView(v); }

    private void button(String t, Runnable r) {
        // Clicks are dropped while busy, so a second request cannot start while one is in flight.
        ClassicUi.button(this, body, t, true, () -> { if (!busy) r.run(); });
    }

    // In family mode, photo routes are redirected under the family owner and person
    private String mediaPath(String path) {
        // Example: with owner "o" and person "p", "/v1/photos?offset=0" becomes
        // "/v1/family-media/o/p/photos?offset=0". substring(3) removes "/v1", so every path passed
        // here must start with it. Contacts always stay on the account route.
        return !familyOwner.isEmpty() && !path.equals("/v1/contacts")
            ? "/v1/family-media/" + familyOwner + "/" + familyPerson + path.substring(3)
            : path;
    }

    private JSONObject api(String p, String m, JSONObject b) throws Exception {
        return online.requestForAccount(owner, mediaPath(p), m, b);
    }

    /**
     * Shows a modal progress dialog, runs the task on a new thread, and posts the outcome to the
     * UI thread; after runs only when the task succeeded. OutOfMemoryError gets its own message
     * because it is an Error and would not reach the Exception handler.
     */
    private void job(String msg, Task task, Runnable after) {
        if (busy) return;
        busy = true;
        ProgressDialog dialog = ProgressDialog.show(this, "", msg, true, false);
        new Thread(() -> {
            String error = null;
            try { task.run(); } catch (OutOfMemoryError e) {
                error = "照片太大，手机内存不足，请换一张较小照片";
            } catch (Exception e) { error = e.getMessage() != null ? e.getMessage() : e.toString(); }
            String finalError = error;
            runOnUiThread(() -> {
                // busy is cleared even if the activity is finishing; the dialog and the callbacks
                // are skipped in that case.
                busy = false;
                if (isFinishing() || isDestroyed()) return;
                dialog.dismiss();
                if (finalError != null) showError(finalError);
                else after.run();
            });
        }).start();
    }

    private void showError(String message) {
        new AlertDialog.Builder(this).setTitle("操作未完成")
            .setMessage(message + "\n如上传时断线，可重试相同照片；若提示版本变化，请返回列表读取最新内容。未保存的内容不会自动保留到下次打开App。")
            .setPositiveButton("知道了", (d, w) -> {
                // If the session has been logged out, closing the dialog also closes the activity,
                // since further requests would fail.
                if (!online.loggedIn()) finish();
            }).show();
    }

    private String when(long t) {
        return new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.CHINA).format(new Date(t));
    }

    private void home() {
        // A one-element array lets the background lambda pass its result to the UI callback.
        JSONObject[] result = {null};
        job("正在读取云端照片…",
            () -> result[0] = api("/v1/photos?offset=" + pageOffset, "GET", null),
            () -> {
            // Coming back to the list ends any edit and forgets a picked original that was never
            // uploaded.
            editing = false;
            pendingOriginal = null;
            layout("云端照片");
            text("当前账号：" + username, 16);
            text("按原图上传，不压缩原文件。选图后立即预览。照片不设单张大小、张数和账号容量上限，实际保存需要服务器有足够空间。列表使用预览图，原图可导出。", 15);
            button("＋ 从手机相册选择照片", this::pick);
            JSONArray items = result[0].optJSONArray("items");
            if (items == null || items.length() == 0) text("留下一张照片，也留下一段回忆。", 17);
            if (items != null) for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                // optString returns "" for a missing field, so in normal mode only items without a
                // familyPerson are listed, and in family mode only that person's items are.
                if (!familyPerson.equals(item.optString("familyPerson"))) continue;
                // body is swapped for a card so that preview, text and button land inside it, then
                // restored before the next item.
                LinearLayout parent = body;
                body = ClassicUi.card(this, parent);
                if (!item.optString("thumbnail").isEmpty()) preview(item.optString("thumbnail"));
                // Size is shown in KB by integer division, so 1536000 bytes shows as 1500 KB.
                text(item.optString("title") + "\n" + item.optLong("size") / 1024
                    + " KB · " + when(item.optLong("updated")), 17);
                button("查看照片及接收安排", () -> load(item.optString("id")));
                body = parent;
            }
            if (pageOffset > 0) button("上一页", () -> { pageOffset = Math.max(0, pageOffset - 20); home(); });
            // A null nextOffset marks the last page; the button reads the offset from this page's
            // captured result.
            if (!result[0].isNull("nextOffset")) button("下一页", () -> {
                pageOffset = result[0].optInt("nextOffset"); home();
            });
            button("刷新照片列表", this::home);
            button("返回迷层", this::finish);
        });
    }

    private void pick() {
        job("正在读取接收人…",
            () -> contacts = api("/v1/contacts", "GET", null).getJSONArray("items"),
            () -> {
            // In family mode no recipient is needed. Otherwise the cached contacts must include at
            // least one with kind "recipient" before the picker opens.
            boolean hasRecipient = !familyPerson.isEmpty();
            for (int j = 0; j < contacts.length(); j++) if ("recipient".equals(contacts.optJSONObject(j).optString("kind"))) hasRecipient = true;
            if (!hasRecipient) {
                new AlertDialog.Builder(this).setMessage("请先返回迷层添加接收人，或同步本机接收人，再上传照片。")
                    .setPositiveButton("知道了", null).show();
                return;
            }
            // API 33 and later use the system photo picker action, and older versions use
            // ACTION_PICK on the media store; if no activity resolves either, ACTION_OPEN_DOCUMENT
            // filtered to images is used instead.
            Intent i = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? new Intent("android.provider.action.PICK_IMAGES")
                : new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            i.setType("image/*");
            if (i.resolveActivity(getPackageManager()) == null) {
                i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                i.setType("image/*");
                i.addCategory(Intent.CATEGORY_OPENABLE);
            }
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try { startActivityForResult(i, PICK); }
            catch (ActivityNotFoundException e) { showError("手机未提供相册文件选择器"); }
        });
    }

    @Override protected void onActivityResult(int r, int c, Intent d) {
        super.onActivityResult(r, c, d);
        // An export result only provides a destination; the record to export was stored in
        // exportPhoto when the save dialog was opened.
        if (r == EXPORT && c == RESULT_OK && d != null && d.getData() != null) { exportOriginal(d.getData()); return; }
        if (r != PICK || c != RESULT_OK || d == null || d.getData() == null) return;
        String[] holder = new String[1];
        // The URI is stored before the preview job starts so that the save button on the edit
        // screen can reach the original.
        pendingOriginal = d.getData();
        job("正在读取照片预览…",
            () -> holder[0] = Base64.encodeToString(prepare(d.getData()), Base64.NO_WRAP),
            () -> edit(new JSONObject(), holder[0]));
    }

    private InputStream open(Uri uri) throws Exception {
        InputStream stream = getContentResolver().openInputStream(uri);
        if (stream == null) throw new IOException("无法读取照片，请重新选择");
        return stream;
    }

    /**
     * Builds a preview JPEG of at most MAX bytes. The first decode reads bounds only, and the
     * sample size doubles until both sides are 1600 or less. Example: 4000x3000 tries 2 (2000
     * wide, still too big), then 4, which gives 1000x750.
     */
    private byte[] prepare(Uri uri) throws Exception {
        BitmapFactory.Options info = new BitmapFactory.Options();
        info.inJustDecodeBounds = true;
        // Each stage opens a new stream, because decoding consumes the one before it.
        try (InputStream input = open(uri)) { BitmapFactory.decodeStream(input, null, info); }
        if (info.outWidth <= 0 || info.outHeight <= 0) throw new IOException("照片格式不支持或尺寸过大，请选择普通照片");
        int sample = 1;
        while (info.outWidth / sample > 1600 || info.outHeight / sample > 1600) sample *= 2;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample; options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bitmap;
        try (InputStream input = open(uri)) { bitmap = BitmapFactory.decodeStream(input, null, options); }
        if (bitmap == null) throw new IOException("无法解码照片，请换一张JPEG或PNG照片");
        try {
            int rotation = 1;
            // If the EXIF data can't be read, rotation stays at normal and the preview is left
            // unrotated.
            try (InputStream exif = open(uri)) { rotation = new ExifInterface(exif).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL); }
            catch (IOException ignored) {}
            Matrix matrix = new Matrix();
            // Maps each EXIF orientation to a rotation and/or mirror; any other value leaves the
            // matrix as identity, and no copy is made.
            switch (rotation) {
                case ExifInterface.ORIENTATION_ROTATE_90: matrix.setRotate(90); break;
                case ExifInterface.ORIENTATION_ROTATE_180: matrix.setRotate(180); break;
                case ExifInterface.ORIENTATION_ROTATE_270: matrix.setRotate(270); break;
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: matrix.setScale(-1, 1); break;
                case ExifInterface.ORIENTATION_FLIP_VERTICAL: matrix.setScale(1, -1); break;
                case ExifInterface.ORIENTATION_TRANSPOSE: matrix.setRotate(90); matrix.postScale(-1, 1); break;
                case ExifInterface.ORIENTATION_TRANSVERSE: matrix.setRotate(270); matrix.postScale(-1, 1); break;
            }
            if (!matrix.isIdentity()) {
                Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                // createBitmap can return the same instance; the source is recycled only when a
                // new bitmap was made.
                if (rotated != bitmap) { bitmap.recycle(); bitmap = rotated; }
            }
            // Flatten onto white so transparent areas don't turn black in JPEG
            Bitmap flattened = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(flattened);
            canvas.drawColor(0xffffffff); canvas.drawBitmap(bitmap, 0, 0, null);
            bitmap.recycle(); bitmap = flattened;
            // Lower quality first, then shrink by 3/4 until the preview fits
            for (int scale = 0; scale < 8; scale++) {
                for (int quality = 85; quality >= 45; quality -= 10) {
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, output)) throw new IOException("照片压缩失败");
                    if (output.size() <= MAX) return output.toByteArray();
                }
                Bitmap next = Bitmap.createScaledBitmap(bitmap, Math.max(1, bitmap.getWidth() * 3 / 4), Math.max(1, bitmap.getHeight() * 3 / 4), true);
                if (next != bitmap) { bitmap.recycle(); bitmap = next; }
            }
            throw new IOException("照片压缩后仍然过大，请换一张照片");
        } finally { bitmap.recycle(); }
    }

    /**
     * Checks a server preview before showing it: the byte limit first, then a bounds-only decode
     * that rejects either side above 1600, so an oversized image is never fully allocated.
     */
    private Bitmap decode(String encoded) throws Exception {
        byte[] data = Base64.decode(encoded, Base64.DEFAULT);
        if (data.length > MAX) throw new IOException("服务器照片大小异常");
        BitmapFactory.Options info = new BitmapFactory.Options();
        info.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, info);
        if (info.outWidth <= 0 || info.outHeight <= 0 || info.outWidth > 1600 || info.outHeight > 1600) throw new IOException("服务器照片尺寸异常");
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (bitmap == null) throw new IOException("照片无法预览");
        return bitmap;
    }

    /**
     * A bad preview shows an inline message instead of stopping the rest of the screen. The
     * full-screen dialog reuses the same bitmap.
     */
    private void preview(String encoded) {
        try {
            Bitmap bitmap = decode(encoded);
            ImageView view = new ImageView(this);
            view.setImageBitmap(bitmap); view.setAdjustViewBounds(true); view.setScaleType(ImageView.ScaleType.FIT_CENTER);
            body.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                (int) (280 * getResources().getDisplayMetrics().density)));
            text("点击照片全屏查看", 14);
            view.setOnClickListener(v -> {
                Dialog full = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); box.setBackgroundColor(0xff000000);
                ImageView large = new ImageView(this); large.setImageBitmap(bitmap); large.setScaleType(ImageView.ScaleType.FIT_CENTER);
                box.addView(large, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
                Button close = new Button(this); close.setText("关闭预览"); close.setOnClickListener(item -> full.dismiss()); box.addView(close);
                full.setContentView(box); full.show();
            });
        } catch (Exception e) { text("照片预览失败：" + e.getMessage(), 15); }
    }

    /**
     * Looks up each recipient id in the cached contacts; an id with no match shows a placeholder,
     * and if several contacts share an id, the last one wins.
     */
    private String recipientNames(JSONObject item) {
        List<String> names = new ArrayList<>(); JSONArray ids = item.optJSONArray("recipientIds");
        if (ids != null) for (int i = 0; i < ids.length(); i++) {
            String name = "接收人待刷新";
            for (int j = 0; j < contacts.length(); j++) {
                JSONObject c = contacts.optJSONObject(j);
                if (ids.optString(i).equals(c.optString("id")))
                    name = c.optString("name") + "（" + c.optString("relation") + "）";
            }
            names.add(name);
        }
        return TextUtils.join("、", names);
    }

    private void load(String id) {
        JSONObject[] result = {null};
        job("正在下载照片…", () -> {
            // Both requests run in one task, so contacts are current before show resolves the
            // recipient names.
            result[0] = api("/v1/photos/" + id, "GET", null);
            contacts = api("/v1/contacts", "GET", null).getJSONArray("items");
        }, () -> show(result[0]));
    }

    private void show(JSONObject item) {
        editing = false; layout(item.optString("title")); preview(item.optString("imageBase64"));
        text("指定接收人：" + recipientNames(item), 17);
        // Only photos whose original is stored on the server offer export.
        if ("original".equals(item.optString("storage"))) {
            text("原图已保存，当前显示预览图。可导出原始文件。", 15);
            button("导出原图", () -> {
                // Stored here because the chosen destination arrives later in onActivityResult,
                // which hands it to exportOriginal.
                exportPhoto = item;
                Intent create = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                create.addCategory(Intent.CATEGORY_OPENABLE);
                create.setType(item.optString("mime", "image/jpeg"));
                // Builds the file extension from the MIME type: "image/jpeg" gives "jpg" and
                // "image/png" gives "png".
                String extension = item.optString("mime").replace("image/", "").replace("jpeg", "jpg");
                create.putExtra(Intent.EXTRA_TITLE, "迷层原图-" + item.optString("id") + "." + extension);
                startActivityForResult(create, EXPORT);
            });
        }
        text("保存于 " + when(item.optLong("updated")) + " · "
            + item.optLong("size") / 1024
            + " KB\n在世时接收人不能读取；人工核验并封存后，已接受安排的账号才能查看指定内容。", 15);
        // Contacts are fetched again so the checkboxes on the edit screen match the server.
        button("修改标题和接收人", () -> job("正在读取接收人…",
            () -> contacts = api("/v1/contacts", "GET", null).getJSONArray("items"),
            () -> edit(item, item.optString("imageBase64"))));
        button("删除这张云端照片", () -> new AlertDialog.Builder(this)
            .setTitle("删除云端照片？").setMessage("仅删除服务器照片及接收安排，手机原图不变。")
            .setNegativeButton("取消", null)
            .setPositiveButton("删除", (d, w) -> job("正在删除…",
                () -> api("/v1/photos/" + item.optString("id") + "?version="
                    + item.optInt("version"), "DELETE", null), this::home))
            .show());
        button("返回照片列表", this::home);
    }

    private void edit(JSONObject existing, String encoded) {
        // An existing record has an id and opens in edit mode; the empty object from
        // onActivityResult opens the upload screen.
        editing = true; layout(existing.has("id") ? "修改照片接收安排" : "预览并上传原图"); text("当前账号：" + username + "\n未上传成功前，请不要关闭App。此照片不会自动交付给接收人。", 15);
        preview(encoded);
        EditText title = new EditText(this); title.setSingleLine(true); title.setHint("照片标题（必填）");
        // The title is limited to 100 characters, and save is disabled so the system does not
        // refill it when views are restored.
        title.setText(existing.optString("title", "一张想留下的照片")); title.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
        title.setSaveEnabled(false); body.addView(title);
        text(familyPerson.isEmpty() ? "这张照片留给谁？（选择1至10人）" : "保存到此族谱人物，无需选择接收人", 17);
        List<CheckBox> checks = new ArrayList<>(); List<String> ids = new ArrayList<>();
        JSONArray selected = existing.optJSONArray("recipientIds");
        for (int i = 0; i < contacts.length(); i++) {
            JSONObject contact = contacts.optJSONObject(i);
            // Family mode shows no checkboxes; otherwise only contacts of kind "recipient" are
            // listed, and each is pre-checked if its id is in recipientIds.
            if (!familyPerson.isEmpty() || !"recipient".equals(contact.optString("kind"))) continue;
            CheckBox check = new CheckBox(this); String id = contact.optString("id");
            check.setText(contact.optString("name") + " · " + contact.optString("relation"));
            check.setMinHeight((int) (56 * getResources().getDisplayMetrics().density));
            if (selected != null) for (int j = 0; j < selected.length(); j++) if (id.equals(selected.optString(j))) check.setChecked(true);
            body.addView(check); checks.add(check); ids.add(id);
        }
        // A new photo gets a random UUID once per edit screen, so pressing save again reuses it;
        // an existing photo keeps its id.
        final String photoId = existing.optString("id", UUID.randomUUID().toString());
        // Version 0 means the photo is not stored yet, which chooses the original-upload path; any
        // other value sends only metadata through upload.
        final int previousVersion = existing.optInt("version", 0);
        button("保存照片与接收安排到云端", () -> {
            try {
                JSONArray recipients = new JSONArray();
                for (int i = 0; i < checks.size(); i++) if (checks.get(i).isChecked()) recipients.put(ids.get(i));
                String name = title.getText().toString().trim();
                // The title must not be empty. Outside family mode 1 to 10 recipients are
                // required; in family mode none are needed, but more than 10 is still rejected.
                if (name.isEmpty() || (familyPerson.isEmpty() && recipients.length() == 0) || recipients.length() > 10) {
                    Toast.makeText(this, "请填写标题并选择1至10位接收人", Toast.LENGTH_LONG).show(); return;
                }
                JSONObject base = new JSONObject().put("title", name).put("recipientIds", recipients)
                    .put("version", previousVersion);
                if (!familyPerson.isEmpty()) base.put("familyPerson", familyPerson);
                if (previousVersion == 0) {
                    // The original URI is gone, for example after home cleared it, so the user has
                    // to pick the photo again.
                    if (pendingOriginal == null) throw new IOException("请重新从相册选择原图");
                    uploadOriginal(photoId, base, encoded, pendingOriginal);
                } else upload(photoId, base, encoded);
            } catch (Exception e) { showError("无法准备照片，请重新选择"); }
        });
        button("返回列表 / 核对上传结果", this::leave);
    }

    /**
     * Sends only the base metadata (title, recipients, version and any family person) with a
     * horizontal progress dialog. Reaching 100 means the body has been sent and the reply is still
     * pending.
     */
    private void upload(String photoId, JSONObject base, String encoded) {
        if (busy) return;
        busy = true;
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setTitle("上传云端照片");
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setMax(100); dialog.setCancelable(false);
        dialog.setMessage("正在发送，请稍候…");
        dialog.show();
        new Thread(() -> {
            String error = null; JSONObject result = null;
            try {
                result = online.uploadForAccount(owner,
                    mediaPath("/v1/photos/" + photoId), base, progress -> {
                        runOnUiThread(() -> {
                            if (isFinishing() || isDestroyed()) return;
                            dialog.setProgress(progress);
                            if (progress == 100)
                                dialog.setMessage("照片已发送，等待服务器确认…");
                        });
                    });
                // The local preview is added to the reply so that show can draw it without
                // downloading it again.
                result.put("imageBase64", encoded);
            } catch (Exception e) {
                error = e.getMessage() != null ? e.getMessage() : e.toString();
            }
            final String finalError = error; final JSONObject saved = result;
            runOnUiThread(() -> {
                busy = false; if (isFinishing() || isDestroyed()) return;
                dialog.dismiss();
                if (finalError != null) showError(finalError);
                else {
                    show(saved);
                    Toast.makeText(this, "照片和接收安排已保存到服务器", Toast.LENGTH_LONG).show();
                }
            });
        }).start();
    }

    /**
     * Makes a list thumbnail whose longest side is at most 128 px, never enlarged. Example:
     * 1600x1200 gives scale 0.08 and 128x96, saved as JPEG quality 60 and rejected above 12 KB.
     */
    private String tiny(String encoded) throws Exception {
        Bitmap source = decode(encoded);
        float scale = Math.min(1f, 128f / Math.max(source.getWidth(), source.getHeight()));
        Bitmap scaled = Bitmap.createScaledBitmap(source, Math.max(1, (int) (source.getWidth() * scale)),
            Math.max(1, (int) (source.getHeight() * scale)), true);
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            scaled.compress(Bitmap.CompressFormat.JPEG, 60, output);
            if (output.size() > 12 * 1024) throw new IOException("缩略图过大");
            return Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP);
        } finally {
            // createScaledBitmap can return the source itself when the size is unchanged, so it is
            // recycled only once.
            if (scaled != source) scaled.recycle();
            source.recycle();
        }
    }

    /**
     * Writes each byte as two lowercase hex digits; masking with 255 stops negative bytes from
     * sign-extending.
     */
    private String hex(byte[] value) {
        StringBuilder builder = new StringBuilder();
        for (byte item : value) {
            builder.append(String.format(Locale.ROOT, "%02x", item & 255));
        }
        return builder.toString();
    }

    // Detects the original's type from its leading magic bytes
    private String imageMime(byte[] value) throws IOException {
        // Inputs shorter than 12 bytes are always rejected. Signatures are checked in order, and
        // any "ftyp" box at offset 4 is reported as HEIF whatever its brand.
        if (value.length >= 12) {
            if ((value[0] & 255) == 255 && (value[1] & 255) == 216) return "image/jpeg";
            if ((value[0] & 255) == 137 && value[1] == 80
                && value[2] == 78 && value[3] == 71) return "image/png";
            String prefix = new String(value, 0, 12, StandardCharsets.ISO_8859_1);
            if (prefix.startsWith("GIF")) return "image/gif";
            if (prefix.startsWith("RIFF") && prefix.substring(8).equals("WEBP")) return "image/webp";
            if (prefix.substring(4, 8).equals("ftyp")) return "image/heif";
        }
        throw new IOException("原图格式不支持，请选择JPEG、PNG、WebP、HEIC或GIF照片");
    }

    /**
     * Reads the original twice. The first pass computes its size, its SHA-256 and a 32-byte header
     * for the MIME check, and the upload is then registered. The second pass sends the chunks the
     * server lacks, and a final commit makes the server verify and save the photo.
     */
    private void uploadOriginal(String photoId, JSONObject base, String encoded, Uri uri) {
        if (busy) return;
        busy = true;
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setTitle("上传原图"); dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setMax(100); dialog.setCancelable(false);
        dialog.setMessage("正在读取原图并计算校验值…"); dialog.show();
        new Thread(() -> {
            String error = null; JSONObject result = null;
            try {
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                byte[] buffer = new byte[256 * 1024]; long size = 0; byte[] header = null;
                try (InputStream input = open(uri)) {
                    int count;
                    while ((count = input.read(buffer)) != -1) {
                        if (count == 0) continue;
                        // The header collects the first 32 bytes across reads, so it fills even
                        // when the first read is short.
                        if (header == null) header = new byte[0];
                        if (header.length < 32) {
                            int keep = Math.min(count, 32 - header.length);
                            byte[] next = Arrays.copyOf(header, header.length + keep);
                            System.arraycopy(buffer, 0, next, header.length, keep); header = next;
                        }
                        digest.update(buffer, 0, count); size += count;
                    }
                }
                if (size == 0 || header == null) throw new IOException("照片为空");
                // The start request declares size, hash and type up front, so the server can check
                // the chunks against them at commit.
                JSONObject start = new JSONObject().put("title", base.getString("title"))
                    .put("recipientIds", base.getJSONArray("recipientIds")).put("size", size)
                    .put("sha256", hex(digest.digest())).put("mime", imageMime(header))
                    .put("preview", encoded).put("thumbnail", tiny(encoded));
                if (!familyPerson.isEmpty()) start.put("familyPerson", familyPerson);
                JSONObject upload = api("/v1/photo-uploads/" + photoId, "PUT", start);
                // Chunks the server already has are skipped so an interrupted upload can resume
                Set<Integer> received = new HashSet<>(); JSONArray values = upload.getJSONArray("received");
                for (int i = 0; i < values.length(); i++) received.add(values.getInt(i));
                // A committed upload means the server already has the whole file; the chunk pass
                // is skipped, but commit is still called.
                boolean committed = upload.optBoolean("committed");
                if (!committed) {
                    try (InputStream input = open(uri)) {
                        int count; int index = 0; long sent = 0;
                        while (true) {
                            // Each chunk is filled to the full 256 KB, except the last, so chunk
                            // indexes are stable between attempts; resume depends on them matching
                            // the server's received list.
                            int filled = 0; while (filled < buffer.length) {
                                count = input.read(buffer, filled, buffer.length - filled);
                                if (count == -1) break;
                                if (count > 0) filled += count;
                            }
                            if (filled == 0) break;
                            // Chunks that are skipped still advance sent and index, so later
                            // offsets and indexes stay correct.
                            if (!received.contains(index)) {
                                String data = Base64.encodeToString(Arrays.copyOf(buffer, filled),
                                    Base64.NO_WRAP);
                                JSONObject part = new JSONObject().put("data", data);
                                final long offset = sent; final int bytes = filled; final long totalSize = size;
                                online.uploadForAccount(owner, mediaPath("/v1/photo-uploads/" + photoId
                                    + "/chunks/" + index), part, progress -> {
                                    // Progress over the whole file: for chunk 2 at offset 524288
                                    // of a 1000000-byte file, 50% of its 262144 bytes gives
                                    // (524288 + 131072) * 100 / 1000000 = 65.
                                    int total = (int) ((offset + bytes * (progress / 100.0)) * 100 / totalSize);
                                    runOnUiThread(() -> { if (!isFinishing() && !isDestroyed()) {
                                        dialog.setProgress(total); dialog.setMessage("正在分块上传原图…"); } });
                                });
                                Thread.sleep(250);
                            }
                            sent += filled; index++;
                        }
                    }
                }
                runOnUiThread(() -> { if (!isFinishing() && !isDestroyed())
                    dialog.setMessage("正在校验原图并保存接收安排…"); });
                // Commit runs after every chunk, or right away if the upload was already
                // committed; its reply is the saved record that show renders.
                result = api("/v1/photo-uploads/" + photoId + "/commit", "POST", new JSONObject());
                result.put("imageBase64", encoded);
            } catch (Exception e) { error = e.getMessage() != null ? e.getMessage() : e.toString(); }
            final String finalError = error; final JSONObject saved = result;
            runOnUiThread(() -> {
                busy = false; if (isFinishing() || isDestroyed()) return;
                dialog.dismiss();
                if (finalError != null) showError(finalError);
                else { pendingOriginal = null; show(saved); Toast.makeText(this, "原图及接收安排已保存", Toast.LENGTH_LONG).show(); }
            });
        }).start();
    }

    private void exportOriginal(Uri destination) {
        // Nothing happens if no photo was chosen for export.
        JSONObject item = exportPhoto; if (item == null) return;
        job("正在下载原图并校验…", () -> {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long copied = 0;
            try (OutputStream output = getContentResolver().openOutputStream(destination)) {
                if (output == null) throw new IOException("无法写入所选位置");
                // Fetches chunk 0, 1, 2 and so on until the copied byte count reaches the recorded
                // size; each chunk must be between 1 byte and 256 KB.
                for (int i = 0; copied < item.getLong("size"); i++) {
                    JSONObject part = api("/v1/photos/" + item.getString("id") + "/chunks/" + i, "GET", null);
                    byte[] data = Base64.decode(part.getString("data"), Base64.DEFAULT);
                    if (data.length == 0 || data.length > 256 * 1024) throw new IOException("原图分块长度异常");
                    output.write(data); digest.update(data); copied += data.length;
                    Thread.sleep(250);
                }
            }
            // The file is written before the check runs, so on a mismatch the exported file stays
            // in place and the message asks the user to delete it.
            if (copied != item.getLong("size") || !hex(digest.digest()).equals(item.getString("sha256")))
                throw new IOException("原图校验未通过，请删除本次导出文件后重试");
        }, () -> Toast.makeText(this, "原图已导出，校验一致", Toast.LENGTH_LONG).show());
    }

    private void leave() {
        // Outside the edit screen, leaving just closes the activity; while editing, the confirm
        // button goes back to the list instead.
        if (!editing) { finish(); return; }
        new AlertDialog.Builder(this).setTitle("离开编辑？").setMessage("未保存的修改将丢失；如果刚才上传时断线，可以返回列表核对是否已经保存。")
            .setNegativeButton("继续编辑", null)
            .setPositiveButton("返回列表", (d, w) -> home()).show();
    }
    /**
     * The back key does nothing while a request runs, so the activity cannot close under an active
     * dialog.
     */
    @Override public void onBackPressed() { if (busy) return; leave(); }
}
