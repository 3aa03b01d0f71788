/*
 * Lists, previews, uploads, plays, exports and deletes the current account's cloud videos, either
 * its own or, when the intent names a family owner and person, those stored under that family
 * person. Work flows from onCreate to home (a paged list), then load and show (one item), then
 * edit, which saves through upload for existing items or uploadOriginal for new ones.
 * uploadOriginal hashes the picked file, asks the server for a resumable plan, sends 4 MB batches
 * and then commits. Network work runs through job or the two upload methods on background threads,
 * guarded by the shared busy flag. Each screen is rebuilt from scratch by layout, which replaces
 * body.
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
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class CloudVideoActivity extends Activity {
    /**
     * Request codes that tell the gallery pick result apart from the export document-creation
     * result in onActivityResult.
     */
    private static final int PICK = 821, EXPORT = 822;
    /**
     * Upper bound, in bytes, on a cover JPEG. prepare enforces it when making a cover and decode
     * enforces it when reading one back.
     */
    private static final int MAX = 512 * 1024;

    /**
     * Shared session singleton. Every request is made through it with owner as the account key.
     */
    private final OnlineSession online = OnlineSession.INSTANCE;
    /**
     * Container that text, button and preview append to. layout replaces it for each screen, and
     * home swaps it for a card while building each list entry.
     */
    private LinearLayout body;
    /**
     * The family fields come from the intent and are normalised to empty strings in onCreate, so
     * mediaPath and the equals checks never see null. Empty familyOwner means the account's own
     * media.
     */
    private String owner, username, familyOwner = "", familyPerson = "";
    /**
     * busy is set on the UI thread before a worker starts and cleared on the UI thread when it
     * ends; it blocks overlapping jobs, navigation and back presses. editing is true only while
     * the edit form is shown and makes leaving ask for confirmation.
     */
    private boolean busy = false, editing = false;
    /**
     * List offset sent to the server. The previous page steps back by 20, and the next page takes
     * the server's nextOffset.
     */
    private int pageOffset = 0;
    /**
     * Contacts cache, refreshed before picking, loading and editing. recipientNames and edit read
     * it without fetching.
     */
    private JSONArray contacts = new JSONArray();
    /**
     * Holds the item chosen for export across the CREATE_DOCUMENT round trip, until exportOriginal
     * reads it.
     */
    private JSONObject exportVideo;
    /**
     * Picked video waiting to be uploaded. It is set in onActivityResult, cleared by home and
     * after a successful commit, and decides in edit whether preview plays the local file or the
     * cloud copy.
     */
    private Uri pendingOriginal;
    /**
     * The open fullscreen player, if any, so onStop and onDestroy can dismiss it.
     */
    private Dialog player;
    /**
     * videoCache is emptied on each create. playbackFile is deleted in onDestroy and cleared when
     * its player closes.
     */
    private File videoCache, playbackFile;

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        familyOwner = getIntent().getStringExtra("familyOwner");
        if (familyOwner == null) familyOwner = "";
        familyPerson = getIntent().getStringExtra("familyPerson");
        if (familyPerson == null) familyPerson = "";
        // A null snapshot means no logged-in session, so the activity finishes before building any
        // UI.
        JSONObject current = online.snapshot();
        if (current == null) {
            Toast.makeText(this, "请先登录当前账号", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // Stale preview files are deleted on every create; only plain files are removed,
        // subdirectories stay.
        videoCache = new File(getCacheDir(), "cloud-video-preview");
        videoCache.mkdirs();
        File[] old = videoCache.listFiles();
        if (old != null) {
            for (File f : old) if (f.isFile()) f.delete();
        }
        // Used as the account key for all requests, uploads, downloads and playback headers.
        owner = current.optString("id");
        username = current.optString("username");
        home();
    }

    private void layout(String title) {
        // The classicPage extra picks the highlighted navigation entry and defaults to
        // videoMessages. Navigation taps route to classicNavigate.
        String page = getIntent().getStringExtra("classicPage");
        body = ClassicUi.shell(this, page == null ? "videoMessages" : page, true,
                next -> classicNavigate(next));
        ClassicUi.heading(this, body, title, "");
    }

    private void classicNavigate(String next) {
        // Navigation is ignored while a background task runs.
        if (busy) return;
        Runnable go = () -> {
            // CLEAR_TOP with SINGLE_TOP brings an existing CloudActivity back to the front instead
            // of stacking a new one; this activity then finishes.
            startActivity(new Intent(this, CloudActivity.class)
                    .putExtra("classicPage", next)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            finish();
        };
        // While the edit form is open, leaving needs confirmation because unsaved title and
        // recipient choices are lost.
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
        // Wraps the action so taps made while busy are dropped.
        ClassicUi.button(this, body, label, true,
                () -> { if (!busy) action.run(); });
    }

    // Family media replaces the leading "/v1" with the family owner and person path.
    private String mediaPath(String path) {
        // Contacts always stay account-scoped. Example: owner "a", person "p", "/v1/videos/x"
        // becomes "/v1/family-media/a/p/videos/x", because substring(3) strips "/v1".
        if (familyOwner.isEmpty() || path.equals("/v1/contacts")) return path;
        return "/v1/family-media/" + familyOwner + "/" + familyPerson
                + path.substring(3);
    }

    private JSONObject api(String path, String method, JSONObject body) throws Exception {
        // Applies the family rewrite, then sends the request for the owner account; errors
        // propagate to the caller.
        return online.requestForAccount(owner, mediaPath(path), method, body);
    }

    /**
     * Lets background lambdas throw checked exceptions, which job turns into error messages.
     */
    interface Task { void run() throws Exception; }

    /**
     * Runs task on a new thread and runs done on the UI thread only if no error occurred. Calls
     * made while busy return at once without running anything.
     */
    private void job(String message, Task task, Runnable done) {
        if (busy) return;
        busy = true;
        // Indeterminate and not cancelable, so the user waits for the task to end.
        ProgressDialog dialog = ProgressDialog.show(this, "", message, true, false);
        new Thread(() -> {
            String error = null;
            // OutOfMemoryError is an Error, not an Exception, so it needs its own catch; it maps
            // to a too-large-video message.
            try { task.run(); } catch (OutOfMemoryError e) {
                error = "视频太大，手机内存不足，请换一段较小视频";
            }
            catch (Exception e) { error = e.getMessage() != null ? e.getMessage() : e.toString(); }
            // Copied into a final local so the UI lambda can capture it.
            String result = error;
            runOnUiThread(() -> {
                // busy is cleared before the finishing check, so it resets even when the activity
                // is closing; in that case neither done nor the error dialog runs.
                busy = false;
                if (isFinishing() || isDestroyed()) return;
                dialog.dismiss();
                if (result == null) done.run();
                else showError(result);
            });
        }).start();
    }

    private void showError(String message) {
        new AlertDialog.Builder(this).setTitle("操作未完成")
                .setMessage(message + "\n如上传时断线，可重试相同视频；若提示版本变化，请返回列表读取最新内容。未保存的内容不会自动保留到下次打开App。")
                .setPositiveButton("知道了", (d, w) -> {
                    // If the error ended the session, dismissing the dialog also closes the
                    // activity.
                    if (!online.loggedIn()) finish();
                }).show();
    }

    /**
     * Formats epoch milliseconds in the device time zone with a fixed pattern and Locale.CHINA.
     */
    private String when(long time) {
        return new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.CHINA)
                .format(new Date(time));
    }

    private void home() {
        // A one-element array lets the background lambda hand its response to the UI callback.
        final JSONObject[] response = new JSONObject[1];
        job("正在读取云端视频…", () ->
                response[0] = api("/v1/videos?offset=" + pageOffset, "GET", null), () -> {
            // A successful list load rebuilds the whole page and discards any edit state and
            // pending upload.
            editing = false;
            pendingOriginal = null;
            layout("云端视频");
            text("当前账号：" + username, 16);
            text("按原视频上传，不压缩原文件。选择后显示封面，可全屏预览。不设视频大小、条数和账号总容量上限；上传需要服务器有足够空间。上传后可直接全屏播放，无需等整段下载完成。支持MP4和WebM，播放兼容性取决于手机。", 15);
            button("＋ 从手机相册选择视频", () -> pick());
            JSONArray items = response[0].optJSONArray("items");
            if (items == null || items.length() == 0) text("留下一段视频，也留下一段回忆。", 17);
            if (items != null) for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                // Shows only entries whose familyPerson matches. In own-media mode familyPerson is
                // empty, and optString returns "" for a missing field, so only entries without a
                // family person appear.
                if (!familyPerson.equals(item.optString("familyPerson"))) continue;
                LinearLayout parent = body;
                // body is swapped for a card so the following preview, text and button calls fill
                // that card; it is restored afterwards.
                body = ClassicUi.card(this, parent);
                if (!item.optString("thumbnail").isEmpty()) preview(item.optString("thumbnail"));
                // Size in whole KB by integer division; 1,500,000 bytes shows as 1464 KB.
                text(item.optString("title") + "\n"
                        + item.optLong("size") / 1024 + " KB · "
                        + when(item.optLong("updated")), 17);
                button("查看视频及接收安排", () -> load(item.optString("id")));
                body = parent;
            }
            // Steps back 20 and clamps at zero; an offset of 10 goes to 0.
            if (pageOffset > 0) button("上一页", () -> {
                pageOffset = Math.max(0, pageOffset - 20);
                home();
            });
            // isNull is true for both a missing and a JSON-null nextOffset, so the next-page
            // button appears only when the server gives a value.
            if (!response[0].isNull("nextOffset")) button("下一页", () -> {
                pageOffset = response[0].optInt("nextOffset");
                home();
            });
            button("刷新视频列表", () -> home());
            button("返回迷层", () -> finish());
        });
    }

    private void pick() {
        // Contacts are loaded before the picker opens so edit can list recipients after the pick.
        job("正在读取接收人…", () -> contacts =
                api("/v1/contacts", "GET", null).getJSONArray("items"), () -> {
            // Family-person uploads need no recipients. Otherwise at least one contact of kind
            // recipient must exist, or the picker never opens.
            boolean any = !familyPerson.isEmpty();
            for (int i = 0; i < contacts.length(); i++)
                if ("recipient".equals(contacts.optJSONObject(i).optString("kind"))) any = true;
            if (!any) {
                new AlertDialog.Builder(this)
                        .setMessage("请先返回迷层添加接收人，或同步本机接收人，再上传视频。")
                        .setPositiveButton("知道了", null).show();
                return;
            }
            // On API 33 and later the system photo picker action is used, limited to videos by the
            // type; older versions use ACTION_PICK on MediaStore videos. If nothing resolves, it
            // falls back to ACTION_OPEN_DOCUMENT.
            Intent picker = Build.VERSION.SDK_INT >= 33
                    ? new Intent("android.provider.action.PICK_IMAGES")
                    : new Intent(Intent.ACTION_PICK,
                            android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
            picker.setType("video/*");
            if (picker.resolveActivity(getPackageManager()) == null) {
                picker = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                picker.setType("video/*");
                picker.addCategory(Intent.CATEGORY_OPENABLE);
            }
            picker.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // startActivityForResult can still throw if the resolved activity is gone.
            try { startActivityForResult(picker, PICK); }
            catch (ActivityNotFoundException e) { showError("手机未提供相册文件选择器"); }
        });
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // The export result is checked first. A cancelled or empty result for either request code
        // falls through and is ignored.
        if (request == EXPORT && result == RESULT_OK && data != null
                && data.getData() != null) {
            exportOriginal(data.getData());
            return;
        }
        if (request != PICK || result != RESULT_OK || data == null || data.getData() == null)
            return;
        final Uri uri = data.getData();
        // Stored before the job runs, so edit's preview and save buttons can find the chosen
        // video.
        pendingOriginal = uri;
        final String[] image = new String[1];
        // The cover is Base64-encoded without line breaks so it can be placed in JSON and passed
        // to edit.
        job("正在读取视频预览…", () -> image[0] =
                Base64.encodeToString(prepare(uri), Base64.NO_WRAP),
                () -> edit(new JSONObject(), image[0]));
    }

    private InputStream open(Uri uri) throws Exception {
        // A null stream is treated as unreadable and surfaced as an error.
        InputStream input = getContentResolver().openInputStream(uri);
        if (input == null) throw new IOException("无法读取视频，请重新选择");
        return input;
    }

    /**
     * Checks that the video reports a positive duration and grabs a frame near time zero. The
     * frame is scaled so its longer side is at most 640 px, then JPEG-encoded at quality 75 and
     * limited to MAX bytes.
     */
    private byte[] prepare(Uri uri) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        Bitmap frame = null;
        try {
            retriever.setDataSource(this, uri);
            String timeText = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (timeText == null || Long.parseLong(timeText) <= 0)
                throw new IOException("无法读取视频时长，请选择可播放的视频");
            // API 27 and later can extract an already-scaled frame; older versions extract full
            // size and rely on the scaling below.
            frame = Build.VERSION.SDK_INT >= 27
                    ? retriever.getScaledFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC, 640, 640)
                    : retriever.getFrameAtTime(0);
            if (frame == null) throw new IOException("无法读取视频画面，请换一个MP4视频");
            // Example: a 1920x1080 frame gives ratio 640/1920 ≈ 0.333 and becomes 640x360. Frames
            // already within 640 get ratio 1 and keep their size.
            float ratio = Math.min(1f, 640f / Math.max(frame.getWidth(), frame.getHeight()));
            Bitmap scaled = Bitmap.createScaledBitmap(frame,
                    Math.max(1, (int) (frame.getWidth() * ratio)),
                    Math.max(1, (int) (frame.getHeight() * ratio)), true);
            // createScaledBitmap can return the same instance when the size is unchanged, so the
            // original is recycled only when a new bitmap was made.
            if (scaled != frame) { frame.recycle(); frame = scaled; }
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            frame.compress(Bitmap.CompressFormat.JPEG, 75, output);
            if (output.size() > MAX) throw new IOException("视频封面过大，请换一个视频");
            return output.toByteArray();
        } finally {
            // Runs after the bytes are copied out, on both success and failure; the retriever is
            // always released.
            if (frame != null) frame.recycle();
            retriever.release();
        }
    }

    private Bitmap decode(String encoded) throws Exception {
        // Rejects oversized data, then reads only the dimensions with inJustDecodeBounds, which
        // allocates no pixels, before decoding fully.
        byte[] bytes = Base64.decode(encoded, Base64.DEFAULT);
        if (bytes.length > MAX) throw new IOException("服务器视频大小异常");
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        // Non-positive dimensions mean the bytes are not a decodable image. Anything over 1600 px
        // on either side is refused before allocating pixels.
        if (options.outWidth <= 0 || options.outHeight <= 0 || options.outWidth > 1600
                || options.outHeight > 1600)
            throw new IOException("服务器视频尺寸异常");
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (bitmap == null) throw new IOException("视频无法预览");
        return bitmap;
    }

    /**
     * A cover that fails to decode becomes an inline error line instead of aborting the page.
     */
    private void preview(String encoded) {
        try {
            Bitmap bitmap = decode(encoded);
            ImageView image = new ImageView(this);
            image.setImageBitmap(bitmap);
            image.setAdjustViewBounds(true);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            body.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    (int) (280 * getResources().getDisplayMetrics().density)));
            text("视频封面 · 点击放大", 14);
            // Tapping opens a fullscreen black dialog that reuses the same bitmap.
            image.setOnClickListener(clicked -> {
                Dialog dialog = new Dialog(this,
                        android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                LinearLayout panel = new LinearLayout(this);
                panel.setOrientation(LinearLayout.VERTICAL);
                panel.setBackgroundColor(0xff000000);
                ImageView full = new ImageView(this);
                full.setImageBitmap(bitmap);
                full.setScaleType(ImageView.ScaleType.FIT_CENTER);
                panel.addView(full, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
                Button close = new Button(this);
                close.setText("关闭预览");
                close.setOnClickListener(v -> dialog.dismiss());
                panel.addView(close);
                dialog.setContentView(panel);
                dialog.show();
            });
        } catch (Exception e) {
            text("视频预览失败：" + e.getMessage(), 15);
        }
    }

    /**
     * Maps each recipient id to "name（relation）" from the cached contacts. Ids not found get a
     * placeholder, and the names are joined with "、". A missing or empty id list gives an empty
     * string.
     */
    private String recipientNames(JSONObject item) {
        java.util.List<String> names = new java.util.ArrayList<>();
        JSONArray ids = item.optJSONArray("recipientIds");
        if (ids != null) for (int i = 0; i < ids.length(); i++) {
            String name = "接收人待刷新";
            for (int j = 0; j < contacts.length(); j++) {
                JSONObject contact = contacts.optJSONObject(j);
                // The loop does not stop at a match, so with duplicate contact ids the last one
                // wins.
                if (ids.optString(i).equals(contact.optString("id")))
                    name = contact.optString("name") + "（" + contact.optString("relation") + "）";
            }
            names.add(name);
        }
        return TextUtils.join("、", names);
    }

    /**
     * Fetches the item and then the contacts in one job, so both must succeed before show runs.
     */
    private void load(String id) {
        final JSONObject[] video = new JSONObject[1];
        job("正在下载视频…", () -> {
            video[0] = api("/v1/videos/" + id, "GET", null);
            contacts = api("/v1/contacts", "GET", null).getJSONArray("items");
        }, () -> show(video[0]));
    }

    /**
     * Detail screen. It leaves edit mode and builds actions from the server item.
     */
    private void show(JSONObject item) {
        editing = false;
        layout(item.optString("title"));
        preview(item.optString("imageBase64"));
        button("▶ 全屏播放视频", () -> playCloud(item));
        text("指定接收人：" + recipientNames(item), 17);
        // Export is offered only for items whose storage is original.
        if ("original".equals(item.optString("storage"))) {
            text("原视频已保存。点击全屏播放即可边缓冲边观看，支持拖动进度。", 15);
            button("导出原视频", () -> {
                // Remembered for onActivityResult, which receives only the target Uri.
                exportVideo = item;
                Intent create = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                create.addCategory(Intent.CATEGORY_OPENABLE);
                // The document type defaults to video/mp4, but the extension comes from the raw
                // mime field: "video/webm" gives "webm", and a missing mime gives an empty
                // extension.
                create.setType(item.optString("mime", "video/mp4"));
                String extension = item.optString("mime").replace("video/", "");
                create.putExtra(Intent.EXTRA_TITLE,
                        "迷层原视频-" + item.optString("id") + "." + extension);
                startActivityForResult(create, EXPORT);
            });
        }
        text("保存于 " + when(item.optLong("updated")) + " · "
                + (item.optLong("size") / 1024) + " KB\n"
                + "在世时接收人不能读取；人工核验并封存后，已接受安排的账号才能查看指定内容。", 15);
        // Refreshes contacts before opening the form so its checkboxes reflect current recipients.
        button("修改标题和接收人", () -> job("正在读取接收人…", () ->
                contacts = api("/v1/contacts", "GET", null).getJSONArray("items"),
                () -> edit(item, item.optString("imageBase64"))));
        button("删除这条云端视频", () -> new AlertDialog.Builder(this)
                .setTitle("删除云端视频？").setMessage("仅删除服务器视频及接收安排，手机原视频不变。")
                .setNegativeButton("取消", null)
                .setPositiveButton("删除", (d, w) -> job("正在删除…", () ->
                        api("/v1/videos/" + item.optString("id") + "?version="
                                + item.optInt("version"), "DELETE", null), () -> home())).show());
        button("返回视频列表", () -> home());
    }

    /**
     * New uploads pass an empty object, so item.has("id") picks the title, and defaults below fill
     * in the title, id and version.
     */
    private void edit(JSONObject item, String image) {
        editing = true;
        layout(item.has("id") ? "修改视频接收安排" : "预览并上传原视频");
        text("当前账号：" + username + "\n未上传成功前，请不要关闭App。此视频不会自动交付给接收人。", 15);
        preview(image);
        // While a picked file is pending, preview plays it locally; otherwise it streams the cloud
        // copy.
        button("▶ 全屏预览视频", () -> {
            if (pendingOriginal != null) play(pendingOriginal, null);
            else playCloud(item);
        });

        EditText title = new EditText(this);
        title.setSingleLine(true);
        title.setHint("视频标题（必填）");
        // Default title for new items, capped at 100 characters. setSaveEnabled(false) stops the
        // platform from restoring old text over this value.
        title.setText(item.optString("title", "一段想留下的视频"));
        title.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
        title.setSaveEnabled(false);
        body.addView(title);

        // In family mode no checkboxes are built and recipientIds stays empty.
        text(familyPerson.isEmpty() ? "这条视频留给谁？（选择1至10人）" : "保存到此族谱人物，无需选择接收人", 17);
        java.util.List<CheckBox> boxes = new java.util.ArrayList<>();
        java.util.List<String> ids = new java.util.ArrayList<>();
        JSONArray selected = item.optJSONArray("recipientIds");
        // boxes and ids are parallel lists, with index i in both referring to the same recipient
        // contact.
        for (int i = 0; i < contacts.length(); i++) {
            JSONObject contact = contacts.optJSONObject(i);
            if (!familyPerson.isEmpty() || !"recipient".equals(contact.optString("kind")))
                continue;
            CheckBox box = new CheckBox(this);
            String id = contact.optString("id");
            box.setText(contact.optString("name") + " · " + contact.optString("relation"));
            box.setMinHeight((int) (56 * getResources().getDisplayMetrics().density));
            // Pre-checks recipients already listed on the item.
            if (selected != null) for (int j = 0; j < selected.length(); j++)
                if (id.equals(selected.optString(j))) box.setChecked(true);
            body.addView(box);
            boxes.add(box);
            ids.add(id);
        }

        // The id is fixed once when the form is built, so repeated save taps on the same form
        // reuse one upload id and the server's resume plan.
        String videoId = item.optString("id", UUID.randomUUID().toString());
        // Version 0, which the empty object used for new items yields, routes to the original-file
        // upload; any other version routes to upload.
        int version = item.optInt("version", 0);
        button("保存视频与接收安排到云端", () -> {
            try {
                JSONArray chosen = new JSONArray();
                for (int i = 0; i < boxes.size(); i++)
                    if (boxes.get(i).isChecked()) chosen.put(ids.get(i));
                String heading = title.getText().toString().trim();
                // The title must be non-empty; 1 to 10 recipients are required outside family
                // mode. In family mode zero is allowed.
                if (heading.isEmpty() || (familyPerson.isEmpty() && chosen.length() == 0)
                        || chosen.length() > 10) {
                    Toast.makeText(this, "请填写标题并选择1至10位接收人", Toast.LENGTH_LONG).show();
                    return;
                }
                JSONObject request = new JSONObject()
                        .put("title", heading).put("recipientIds", chosen)
                        .put("version", version);
                if (!familyPerson.isEmpty()) request.put("familyPerson", familyPerson);
                if (version == 0) {
                    // The original file path needs the picked Uri; if it is gone, the user is
                    // asked to pick again.
                    if (pendingOriginal == null) throw new IOException("请重新从相册选择原视频");
                    uploadOriginal(videoId, request, image, pendingOriginal);
                } else {
                    upload(videoId, request, image);
                }
            } catch (Exception e) { showError("无法准备视频，请重新选择"); }
        });
        button("返回列表 / 核对上传结果", () -> leave());
    }

    /**
     * Sends the request JSON to the item's video path through the session, with a horizontal
     * progress dialog, and opens the detail screen with the server response.
     */
    private void upload(String id, JSONObject request, String image) {
        if (busy) return;
        busy = true;
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setTitle("上传云端视频");
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setMax(100);
        dialog.setCancelable(false);
        dialog.setMessage("正在发送，请稍候…");
        dialog.show();
        new Thread(() -> {
            JSONObject response = null;
            String error = null;
            try {
                response = online.uploadForAccount(owner, mediaPath("/v1/videos/" + id), request,
                        percent -> runOnUiThread(() -> {
                            if (isFinishing() || isDestroyed()) return;
                            dialog.setProgress(percent);
                            if (percent == 100) dialog.setMessage("视频已发送，等待服务器确认…");
                        }));
                // The cover is added to the response under imageBase64 so show can render it.
                response.put("imageBase64", image);
            } catch (Exception e) { error = e.getMessage() != null ? e.getMessage() : e.toString(); }
            final JSONObject finalResponse = response;
            final String finalError = error;
            runOnUiThread(() -> {
                // Cleared even when the activity is finishing, so busy never stays set.
                busy = false;
                if (isFinishing() || isDestroyed()) return;
                dialog.dismiss();
                if (finalError != null) showError(finalError);
                else {
                    show(finalResponse);
                    Toast.makeText(this, "视频和接收安排已保存到服务器", Toast.LENGTH_LONG).show();
                }
            });
        }).start();
    }

    /**
     * Builds the small list thumbnail: longer side at most 128 px, JPEG quality 60, at most 12 KB,
     * Base64 without wraps. Example: 640x360 gives ratio 0.2 and becomes 128x72.
     */
    private String tiny(String image) throws Exception {
        Bitmap source = decode(image);
        float ratio = Math.min(1f, 128f / Math.max(source.getWidth(), source.getHeight()));
        Bitmap scaled = Bitmap.createScaledBitmap(source,
                Math.max(1, (int) (source.getWidth() * ratio)),
                Math.max(1, (int) (source.getHeight() * ratio)), true);
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            scaled.compress(Bitmap.CompressFormat.JPEG, 60, output);
            if (output.size() > 12 * 1024) throw new IOException("缩略图过大");
            return Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP);
        } finally {
            // source is a fresh decode owned by this method, so both bitmaps can be recycled.
            if (scaled != source) scaled.recycle();
            source.recycle();
        }
    }

    private String hex(byte[] bytes) {
        StringBuilder output = new StringBuilder();
        // Masking with 0xff avoids sign extension, so byte -1 becomes "ff", not "ffffffff"; the
        // output is lowercase.
        for (byte value : bytes) output.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return output.toString();
    }

    /**
     * Checks the leading bytes. "ftyp" at offset 4 with at least 16 bytes is treated as MP4, and
     * the EBML header bytes 1A 45 DF A3 as WebM. Anything else is rejected.
     */
    private String videoMime(byte[] header) throws IOException {
        if (header.length >= 16
                && new String(header, 4, 4, StandardCharsets.US_ASCII).equals("ftyp"))
            return "video/mp4";
        if (header.length >= 4 && (header[0] & 0xff) == 0x1a
                && (header[1] & 0xff) == 0x45 && (header[2] & 0xff) == 0xdf
                && (header[3] & 0xff) == 0xa3) return "video/webm";
        throw new IOException("请选择MP4或WebM视频");
    }

    /**
     * Resumable upload of the original file. The first read pass computes SHA-256, size and
     * format; metadata is then PUT to get a plan. Remaining 4 MB batches are sent from the plan's
     * nextIndex, and a final commit returns the stored item.
     */
    private void uploadOriginal(String id, JSONObject request, String image, Uri uri) {
        if (busy) return;
        busy = true;
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setTitle("上传原视频");
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setMax(100);
        dialog.setCancelable(false);
        dialog.setMessage("正在读取原视频并计算校验值…");
        dialog.show();
        new Thread(() -> {
            JSONObject committed = null;
            String error = null;
            try {
                // First pass: checksum, size and the leading bytes used to detect the format.
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                // 256 KB buffer, matching the server's block size used for resuming below.
                byte[] buffer = new byte[256 * 1024];
                byte[] magic = null;
                long size = 0;
                try (InputStream first = open(uri)) {
                    int amount;
                    while ((amount = first.read(buffer)) != -1) {
                        if (amount == 0) continue;
                        // Gathers up to 32 leading bytes across reads. If the first read returns
                        // 10 bytes, the remaining 22 come from the next read.
                        if (magic == null) magic = new byte[0];
                        if (magic.length < 32) {
                            int take = Math.min(amount, 32 - magic.length);
                            magic = java.util.Arrays.copyOf(magic, magic.length + take);
                            System.arraycopy(buffer, 0, magic, magic.length - take, take);
                        }
                        digest.update(buffer, 0, amount);
                        size += amount;
                    }
                }
                // An empty stream is rejected before anything reaches the server.
                if (size == 0 || magic == null) throw new IOException("视频为空");

                // Metadata includes the full cover and the tiny thumbnail, which the list uses.
                JSONObject metadata = new JSONObject().put("title", request.getString("title"))
                        .put("recipientIds", request.getJSONArray("recipientIds"))
                        .put("size", size).put("sha256", hex(digest.digest()))
                        .put("mime", videoMime(magic)).put("preview", image)
                        .put("thumbnail", tiny(image));
                if (!familyPerson.isEmpty()) metadata.put("familyPerson", familyPerson);
                JSONObject plan = api("/v1/video-uploads/" + id, "PUT", metadata);
                // nextIndex is the first block the server lacks. A committed plan skips block
                // sending and goes straight to commit.
                int index = plan.getInt("nextIndex");
                if (!plan.optBoolean("committed")) {
                    // The batch size must be exactly 4 MB to match the local batch buffer;
                    // otherwise the upload stops with an error.
                    if (plan.optInt("batchSize") != 4 * 1024 * 1024)
                        throw new IOException("请先安装服务器视频提速更新包，再重试上传");
                    byte[] batch = new byte[4 * 1024 * 1024];
                    // Resume after the blocks the server already holds (256 KB each).
                    long offset = (long) index * 256 * 1024;
                    try (InputStream input = open(uri)) {
                        long toSkip = offset;
                        // skip may return 0 without reaching the end. One byte is then read to
                        // tell a stall from EOF; EOF before the offset means the file got shorter.
                        while (toSkip > 0) {
                            long skipped = input.skip(toSkip);
                            if (skipped <= 0) {
                                if (input.read() == -1)
                                    throw new IOException("视频文件发生变化，请重新选择");
                                skipped = 1;
                            }
                            toSkip -= skipped;
                        }
                        while (offset < size) {
                            // The last batch is smaller than 4 MB; the cast is safe because total
                            // never exceeds the buffer length.
                            int total = (int) Math.min(batch.length, size - offset);
                            int fill = 0;
                            // Fills the batch across short reads. Hitting EOF before total bytes
                            // means the file changed since hashing.
                            while (fill < total) {
                                int amount = input.read(batch, fill, total - fill);
                                if (amount == -1) break;
                                if (amount > 0) fill += amount;
                            }
                            if (fill != total)
                                throw new IOException("视频文件发生变化，请重新选择");
                            final long sentBefore = offset;
                            final int batchSize = total;
                            final long totalSize = size;
                            online.uploadBytesForAccount(owner,
                                    mediaPath("/v1/video-uploads/" + id + "/blocks/"
                                            + index), batch, total, percent -> {
                                        // Overall percent = (bytes sent before + batch × batch
                                        // percent) × 100 / size. Example: size 10 MB, 4 MB sent, a
                                        // 4 MB batch at 50% gives 60.
                                        int overall = (int) ((sentBefore
                                                + batchSize * (percent / 100.0))
                                                * 100 / totalSize);
                                        runOnUiThread(() -> {
                                            if (!isFinishing()
                                                    && !isDestroyed()) {
                                                dialog.setProgress(overall);
                                                dialog.setMessage("正在上传原视频…");
                                            }
                                        });
                                    });
                            offset += total;
                            // Advances by the blocks in this batch, rounded up: a full 4 MB batch
                            // adds 16, and a final 1.5 MB batch adds 6.
                            index += (total + 256 * 1024 - 1) / (256 * 1024);
                        }
                    }
                }
                runOnUiThread(() -> {
                    if (!isFinishing() && !isDestroyed())
                        dialog.setMessage("正在校验原视频并保存接收安排…");
                });
                // The commit runs whether blocks were just sent or the plan was already committed.
                committed = api("/v1/video-uploads/" + id + "/commit", "POST", new JSONObject());
                committed.put("imageBase64", image);
            } catch (Exception e) { error = e.getMessage() != null ? e.getMessage() : e.toString(); }
            JSONObject finalCommitted = committed;
            String finalError = error;
            runOnUiThread(() -> {
                busy = false;
                if (isFinishing() || isDestroyed()) return;
                dialog.dismiss();
                if (finalError != null) showError(finalError);
                else {
                    // The pending file is cleared only on success, so after a failure the same
                    // form can retry with the same Uri and id.
                    pendingOriginal = null;
                    show(finalCommitted);
                    Toast.makeText(this, "原视频及接收安排已保存", Toast.LENGTH_LONG).show();
                }
            });
        }).start();
    }

    /**
     * Streams the stored original into the chosen document. Any failure is rethrown with a hint to
     * delete the partial file.
     */
    private void exportOriginal(Uri target) {
        JSONObject item = exportVideo;
        if (item == null) return;
        job("正在下载原视频并校验…", () -> {
            try (OutputStream output =
                    getContentResolver().openOutputStream(target)) {
                if (output == null) throw new IOException("无法写入所选位置");
                // Passes the item's expected size and sha256 to the session along with the output
                // stream.
                download(item, output);
            } catch (Exception e) {
                throw new IOException("导出未完成，请删除此次产生的文件后重试："
                        + e.getMessage());
            }
        }, () -> Toast.makeText(this, "原视频已导出，校验一致", Toast.LENGTH_LONG).show());
    }

    /**
     * Local playback without request headers.
     */
    private void play(Uri source, File temporaryFile) {
        play(source, temporaryFile, null);
    }

    private void play(Uri source, File temporaryFile, java.util.Map<String, String> headers) {
        // If the activity is closing, no player is built and any temporary file is deleted right
        // away.
        if (isFinishing() || isDestroyed()) {
            if (temporaryFile != null) temporaryFile.delete();
            return;
        }
        player = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        // Keeps the screen on for the lifetime of the player window.
        player.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackgroundColor(0xff000000);
        VideoView videos = new VideoView(this);
        FrameLayout videoStage = new FrameLayout(this);
        videoStage.addView(videos, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.Gravity.CENTER));
        content.addView(videoStage,
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        TextView buffering = new TextView(this);
        buffering.setText("正在缓冲视频…");
        buffering.setTextColor(0xffffffff);
        buffering.setPadding(20, 12, 20, 12);
        content.addView(buffering);
        // Toggles the buffering label from player info events; returning false leaves the events
        // otherwise unhandled.
        videos.setOnInfoListener((media, what, extra) -> {
            if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START)
                buffering.setVisibility(View.VISIBLE);
            if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END
                    || what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START)
                buffering.setVisibility(View.GONE);
            return false;
        });
        Button close = new Button(this);
        close.setText("关闭播放");
        content.addView(close);
        // The dialog is captured in a local because the player field is nulled when it closes.
        Dialog shown = player;
        close.setOnClickListener(v -> shown.dismiss());
        shown.setContentView(content);
        // Closing stops playback, deletes the temporary file if one was given, and clears the
        // fields that point to it.
        shown.setOnDismissListener(dialog -> {
            videos.stopPlayback();
            if (temporaryFile != null) temporaryFile.delete();
            if (playbackFile == temporaryFile) playbackFile = null;
            player = null;
        });
        shown.show();
        MediaController controller = new MediaController(this);
        controller.setAnchorView(videos);
        videos.setMediaController(controller);
        // Playback errors close the player and show a message; returning true suppresses
        // VideoView's own error dialog.
        videos.setOnErrorListener((media, what, extra) -> {
            shown.dismiss();
            showError("视频暂时无法播放，请检查网络和登录状态；若手机不支持该编码，可导出原视频查看");
            return true;
        });
        // Playback starts as soon as the stream is prepared.
        videos.setOnPreparedListener(media -> videos.start());
        // Cloud streams carry the session's playback headers; local Uris are opened without
        // headers.
        if (headers == null) videos.setVideoURI(source);
        else videos.setVideoURI(source, headers);
    }

    private void playCloud(JSONObject item) {
        try {
            // Builds the content URL from the session base URL and the family-aware path, so the
            // video streams instead of downloading first.
            Uri source = Uri.parse(OnlineSession.BASE
                    + mediaPath("/v1/videos/" + item.getString("id") + "/content"));
            play(source, null, online.playbackHeadersForAccount(owner));
        } catch (Exception e) { showError(e.getMessage()); }
    }

    private void download(JSONObject item, OutputStream output) throws Exception {
        // Uses the same family-aware content path as playCloud.
        online.downloadPathForAccount(owner,
                mediaPath("/v1/videos/" + item.getString("id") + "/content"),
                item.getLong("size"), item.getString("sha256"), output);
    }

    @Override protected void onStop() {
        // Dismissing triggers the player's dismiss listener, which stops playback and removes any
        // temporary file.
        if (player != null) player.dismiss();
        super.onStop();
    }

    @Override protected void onDestroy() {
        if (player != null) player.dismiss();
        // Deletes any leftover playback file along with the activity.
        if (playbackFile != null) playbackFile.delete();
        super.onDestroy();
    }

    private void leave() {
        // Outside edit mode leaving finishes the activity; in edit mode confirming returns to the
        // list via home.
        if (!editing) { finish(); return; }
        new AlertDialog.Builder(this).setTitle("离开编辑？")
                .setMessage("未保存的修改将丢失；如果刚才上传时断线，可以返回列表核对是否已经保存。")
                .setNegativeButton("继续编辑", null)
                .setPositiveButton("返回列表", (d, w) -> home()).show();
    }

    @Override public void onBackPressed() {
        // Back is ignored while a task or upload runs, so the worker's UI callback still has a
        // live screen.
        if (busy) return;
        leave();
    }
}
