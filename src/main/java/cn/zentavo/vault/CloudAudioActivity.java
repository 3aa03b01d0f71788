/*
 * Lets the signed-in account list, record or import, upload, play, export and delete voice
 * messages kept on the server, each with 1 to 10 chosen recipients. Each screen is rebuilt in a
 * fresh ClassicUi shell by layout. Network work runs through job or the two upload methods, which
 * share the busy flag so a new operation is refused while one runs, and they hand results back on
 * the main thread. A new audio goes from pick or the recorder into pendingOriginal and is checked
 * by prepare. It is then edited in edit, sent by uploadOriginal in hashed 4 MiB batches and
 * committed, while existing items only get metadata through upload.
 */
package cn.zentavo.vault;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Base64;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every server call passes the owner id captured in onCreate, and each screen is drawn into
 * whatever container body currently points at.
 */
public class CloudAudioActivity extends Activity {
    /**
     * PICK and EXPORT are the request codes onActivityResult dispatches on; the microphone
     * permission request uses 823 separately.
     */
    private static final int PICK = 821, EXPORT = 822, MAX = 512 * 1024;
    private final OnlineSession online = OnlineSession.INSTANCE;
    /**
     * busy is set while a job or upload thread runs; button taps, back presses, navigation and new
     * jobs are ignored until it is cleared on the main thread.
     */
    private LinearLayout body; private String owner, username; private boolean busy = false;
    /**
     * editing is true only while the edit form is shown, so navigating away or pressing back asks
     * for confirmation first.
     */
    private boolean editing = false;
    /**
     * pageOffset is the list offset sent to the server; recorder is non-null only while a
     * recording is in progress, which the clock runnable and onStop test.
     */
    private int pageOffset = 0; private MediaRecorder recorder; private File recordingFile;
    /**
     * recordingHandler drives the recording clock and is cleared in stopRecording; player is the
     * open playback dialog and is reset to null when that dialog is dismissed.
     */
    private Dialog recordDialog, player; private final Handler recordingHandler = new Handler(Looper.getMainLooper());
    private File audioCache;
    private File playbackFile;
    /**
     * pendingOriginal is the picked or recorded audio not yet uploaded. exportAudio remembers
     * which item to export across the CREATE_DOCUMENT round trip. contacts is the last fetched
     * contact list, used for recipient checks, checkboxes and names.
     */
    private Uri pendingOriginal; private JSONObject exportAudio; private JSONArray contacts = new JSONArray();

    @Override public void onCreate(Bundle state) { super.onCreate(state);
        // Without a session snapshot there is no owner id to scope requests, so the screen closes
        // before building any UI.
        JSONObject account = online.snapshot(); if (account == null) { Toast.makeText(this, "请先登录当前账号", Toast.LENGTH_LONG).show(); finish(); return; }
        audioCache = new File(getCacheDir(), "cloud-audio-preview"); audioCache.mkdirs();
        // Files left in the preview cache by an earlier instance are deleted; listFiles returns
        // null when the directory is missing, which skips the loop.
        File[] old = audioCache.listFiles(); if (old != null) for (File f : old) if (f.isFile()) f.delete();
        owner = account.optString("id"); username = account.optString("username"); home(); }

    /**
     * Rebuilds the whole screen: ClassicUi.shell returns the fresh container that text and button
     * then append to, and the navigation page comes from the launching intent, defaulting to
     * moments.
     */
    private void layout(String title) {
        String page = getIntent().getStringExtra("classicPage");
        body = ClassicUi.shell(this, page == null ? "moments" : page, true, this::classicNavigate); ClassicUi.heading(this, body, title, "");
    }
    /**
     * Ignored while a job runs; otherwise it returns to CloudActivity at the chosen page, reusing
     * an existing instance through CLEAR_TOP and SINGLE_TOP, and closes this screen, asking first
     * when an edit would be lost.
     */
    private void classicNavigate(String page) {
        if (busy) return;
        Runnable go = () -> { Intent i = new Intent(this, CloudActivity.class).putExtra("classicPage", page);
            i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP); startActivity(i); finish(); };
        if (editing) new AlertDialog.Builder(this).setTitle("离开编辑？").setMessage("尚未保存的内容会丢失，请先保存。")
            .setNegativeButton("继续编辑", null).setPositiveButton("放弃编辑", (d, w) -> go.run()).show(); else go.run();
    }
    private void text(String s, int size) { TextView t = ClassicUi.text(this, s, size, ClassicUi.MUTED, false); t.setPadding(0, ClassicUi.dp(this, 8), 0, ClassicUi.dp(this, 8)); body.addView(t); }
    /**
     * Buttons check busy again at tap time, so a tap made during a running job does nothing.
     */
    private void button(String s, Runnable r) { ClassicUi.button(this, body, s, true, () -> { if (!busy) r.run(); }); }
    private JSONObject api(String path, String method, JSONObject body) throws Exception { return online.requestForAccount(owner, path, method, body); }

    /**
     * Background work that may throw; job turns its exception message into the error dialog.
     */
    interface Task { void run() throws Exception; }
    /**
     * Runs task on a new thread behind a non-cancelable progress dialog, then on the main thread
     * calls done only if task finished without error. The error text starts as the out-of-memory
     * message and is cleared only after task returns, so an OutOfMemoryError keeps that text while
     * any other exception replaces it with its own message.
     */
    private void job(String message, Task task, Runnable done) { if (busy) return; busy = true; ProgressDialog p = ProgressDialog.show(this, "", message, true, false);
        new Thread(() -> { String error = "语音太大，手机内存不足，请换一段较小语音"; try { task.run(); error = null; } catch (OutOfMemoryError ignored) { } catch (Exception e) { error = e.getMessage() != null ? e.getMessage() : e.toString(); }
        // busy is cleared before the finishing check so the flag never stays set; if the activity
        // is already finishing, the dialog and callbacks are skipped.
        String finalError = error; runOnUiThread(() -> { busy = false; if (isFinishing() || isDestroyed()) return; p.dismiss();
            if (finalError == null) done.run(); else showError(finalError); }); }).start(); }

    /**
     * Acknowledging the error closes the screen when the session reports it is no longer logged
     * in.
     */
    private void showError(String message) { new AlertDialog.Builder(this).setTitle("操作未完成").setMessage(message + "\n如上传时断线，可重试相同语音；若提示版本变化，请返回列表读取最新内容。未保存的内容不会自动保留到下次打开App。")
        .setPositiveButton("知道了", (d, w) -> { if (!online.loggedIn()) finish(); }).show(); }
    /**
     * Formats epoch milliseconds as year/month/day hour:minute in the China locale.
     */
    private String when(long time) { return new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.CHINA).format(new Date(time)); }

    /**
     * Fetches one page of the list at pageOffset, then redraws the list screen; the one-element
     * array lets the background lambda hand the response to the UI lambda. Redrawing also leaves
     * edit mode and drops any pending import or recording file.
     */
    private void home() { JSONObject[] response = {null};
        job("正在读取云端语音留言…", () -> response[0] = api("/v1/audios?offset=" + pageOffset, "GET", null), () -> {
            editing = false; pendingOriginal = null; clearRecording(); layout("云端语音留言"); text("当前账号：" + username, 16);
            text("录下想说的话，或导入已有音频。每段语音单独指定接收人，保留原文件并支持在线播放。未上传的录音只暂存在当前页面，退出前请先保存。", 15);
            button("● 录一段语音", this::prepareRecording); button("＋ 导入已有语音", this::pick);
        JSONArray items = response[0].optJSONArray("items"); if (items == null || items.length() == 0) text("今天，有什么话没有说出口？", 17);
        // Each item is drawn into its own card by pointing body at the card while text and button
        // append, then restoring the outer container.
        if (items != null) for (int i = 0; i < items.length(); i++) { JSONObject item = items.optJSONObject(i); LinearLayout previous = body; body = ClassicUi.card(this, previous);
            if (!item.optString("thumbnail").isEmpty()) preview(item.optString("thumbnail"));
            // Size is shown in whole KiB by integer division, so 1500 bytes shows as 1 KB and
            // anything under 1024 bytes as 0 KB.
            text(item.optString("title") + "\n" + (item.optLong("size") / 1024) + " KB · " + when(item.optLong("updated")), 17);
            button("查看语音及接收安排", () -> load(item.optString("id"))); body = previous; }
        // Steps back 20 and clamps at 0, so offset 10 goes to 0 rather than -10.
        if (pageOffset > 0) button("上一页", () -> { pageOffset = Math.max(0, pageOffset - 20); home(); });
        // A next page is offered only while the server returns a non-null nextOffset, which is
        // used as given.
        if (!response[0].isNull("nextOffset")) button("下一页", () -> { pageOffset = response[0].optInt("nextOffset"); home(); });
        button("刷新语音列表", this::home); button("返回迷层", this::finish); });
    }
    /**
     * Refreshes contacts first; the picker opens only if at least one contact has kind recipient,
     * because saving needs 1 to 10 recipients.
     */
    private void pick() { job("正在读取接收人…", () -> contacts = api("/v1/contacts", "GET", null).getJSONArray("items"), () -> {
        boolean ok = false; for (int i = 0; i < contacts.length(); i++) if ("recipient".equals(contacts.optJSONObject(i).optString("kind"))) ok = true;
        if (!ok) { new AlertDialog.Builder(this).setMessage("请先返回迷层添加接收人，或同步本机接收人，再上传语音。").setPositiveButton("知道了", null).show(); return; }
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT); i.setType("audio/*"); i.addCategory(Intent.CATEGORY_OPENABLE);
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try { startActivityForResult(i, PICK); } catch (ActivityNotFoundException e) { showError("手机未提供音频文件选择器"); }
    }); }
    /**
     * EXPORT results go to exportOriginal; PICK results become pendingOriginal and are validated
     * before the edit form opens. Cancelled or empty results return without changing any state.
     */
    @Override protected void onActivityResult(int request, int result, Intent data) { super.onActivityResult(request, result, data);
        if (request == EXPORT && result == RESULT_OK && data != null && data.getData() != null) { exportOriginal(data.getData()); return; }
        if (request != PICK || result != RESULT_OK || data == null || data.getData() == null) return;
        // prepare returns an empty array after validation, so the Base64 preview passed to edit is
        // an empty string.
        String[] preview = {null}; Uri source = pendingOriginal = data.getData(); job("正在读取语音预览…", () -> preview[0] = Base64.encodeToString(prepare(source), Base64.NO_WRAP),
            () -> edit(new JSONObject(), preview[0])); }
    private InputStream open(Uri source) throws Exception { InputStream stream = getContentResolver().openInputStream(source); if (stream == null) throw new IOException("无法读取语音，请重新选择"); return stream; }
    /**
     * Checks only that the platform can read a positive duration and an audio track from the
     * source, throwing otherwise; the retriever is released in finally on both paths. It returns
     * no bytes, so callers use it purely as validation.
     */
    private byte[] prepare(Uri source) throws Exception { MediaMetadataRetriever audio = new MediaMetadataRetriever();
        try { audio.setDataSource(this, source); String length = audio.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION),
            hasAudio = audio.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO);
            if (length == null || Long.parseLong(length) <= 0 || !"yes".equals(hasAudio)) throw new IOException("无法读取音频，请选择有效录音文件");
            return new byte[0];
        } finally { audio.release(); } }

    private void preview(String encoded) { text("一段想留下的声音", 20); }
    /**
     * Maps each stored recipient id to name（relation） from the cached contacts, keeping a
     * placeholder for ids not found, and joins the results with the Chinese enumeration comma; for
     * ids a and b with only a known, the result is a's name followed by the placeholder.
     */
    private String recipientNames(JSONObject item) { List<String> names = new ArrayList<>(); JSONArray ids = item.optJSONArray("recipientIds");
        if (ids != null) for (int i = 0; i < ids.length(); i++) { String name = "接收人待刷新"; for (int j = 0; j < contacts.length(); j++) { JSONObject c = contacts.optJSONObject(j); if (ids.optString(i).equals(c.optString("id"))) name = c.optString("name") + "（" + c.optString("relation") + "）"; } names.add(name); }
        return TextUtils.join("、", names); }
    private void load(String id) { JSONObject[] response = {null};
        // Fetches the item and refreshes contacts in the same job so recipientNames can resolve
        // ids before show draws.
        job("正在下载语音…", () -> { response[0] = api("/v1/audios/" + id, "GET", null); contacts = api("/v1/contacts", "GET", null).getJSONArray("items"); }, () -> show(response[0])); }
    /**
     * Draws the detail screen for one item and leaves edit mode; the export button appears only
     * for items whose storage is original.
     */
    private void show(JSONObject item) { editing = false; layout(item.optString("title")); preview(item.optString("imageBase64")); button("▶ 播放语音", () -> playCloud(item)); text("指定接收人：" + recipientNames(item), 17);
        if ("original".equals(item.optString("storage"))) {
            text("音频已保存。点击播放即可收听，支持暂停和拖动进度。", 15); button("导出原始音频", () -> { exportAudio = item;
                Intent create = new Intent(Intent.ACTION_CREATE_DOCUMENT); create.addCategory(Intent.CATEGORY_OPENABLE);
                // The file extension is derived from mime by string replacement: audio/mp4 becomes
                // m4a and audio/mpeg becomes mp3, while other types keep their subtype, so
                // audio/ogg gives ogg.
                create.setType(item.optString("mime", "audio/mp4")); String extension = item.optString("mime").replace("audio/", "").replace("mp4", "m4a").replace("mpeg", "mp3");
                create.putExtra(Intent.EXTRA_TITLE, "迷层原始音频-" + item.optString("id") + "." + extension);
                startActivityForResult(create, EXPORT); });
        } text("保存于 " + when(item.optLong("updated")) + " · " + (item.optLong("size") / 1024) + " KB\n在世时接收人不能读取；人工核验并封存后，已接受安排的账号才能查看指定内容。", 15);
        // Contacts are reloaded before editing so the checkboxes list current recipients.
        button("修改标题和接收人", () -> job("正在读取接收人…", () -> contacts = api("/v1/contacts", "GET", null).getJSONArray("items"), () -> edit(item, item.optString("imageBase64"))));
        button("删除这条云端语音留言", () -> new AlertDialog.Builder(this).setTitle("删除云端语音留言？").setMessage("仅删除服务器语音及接收安排，已导出或导入的手机音频不受影响。")
            .setNegativeButton("取消", null).setPositiveButton("删除", (d, w) -> job("正在删除…", () -> api("/v1/audios/" + item.optString("id") + "?version=" + item.optInt("version"), "DELETE", null), this::home)).show());
        button("返回语音列表", this::home); }

    /**
     * Builds the form for a new audio, with an empty source, or for an existing one, and
     * source.has("id") picks the heading. Trial playback uses the local pendingOriginal when
     * present and otherwise streams the stored item.
     */
    private void edit(JSONObject source, String preview) { editing = true; layout(source.has("id") ? "修改语音接收安排" : "试听并上传语音");
        text("当前账号：" + username + "\n未上传成功前，请不要关闭App。此语音不会自动交付给接收人。", 15);
        preview(preview);
        button("▶ 试听语音", () -> {
            if (pendingOriginal != null) play(pendingOriginal, null); else playCloud(source); });
        EditText title = new EditText(this); title.setSingleLine(true); title.setHint("语音标题（必填）");
        // The title defaults to the existing title or a fixed caption and is limited to 100
        // characters.
        title.setText(source.optString("title", "一段想留下的声音")); title.setFilters(new InputFilter[] { new InputFilter.LengthFilter(100) });
        title.setSaveEnabled(false); body.addView(title); text("这条语音留给谁？（选择1至10人）", 17);
        List<CheckBox> boxes = new ArrayList<>(); List<String> ids = new ArrayList<>(); JSONArray existing = source.optJSONArray("recipientIds");
        for (int i = 0; i < contacts.length(); i++) { JSONObject c = contacts.optJSONObject(i);
            // Only contacts of kind recipient get a checkbox; boxes and ids stay index-aligned so
            // the save handler can map checked boxes back to ids.
            if (!"recipient".equals(c.optString("kind"))) continue; CheckBox box = new CheckBox(this); String id = c.optString("id");
            box.setText(c.optString("name") + " · " + c.optString("relation")); box.setMinHeight((int) (getResources().getDisplayMetrics().density * 56));
            if (existing != null) for (int j = 0; j < existing.length(); j++) if (id.equals(existing.optString(j))) box.setChecked(true);
            body.addView(box); boxes.add(box); ids.add(id); }
        // A new audio gets a random UUID and version 0, while an existing one keeps its id and
        // version; version 0 is what sends the save down the full upload path.
        String itemId = source.optString("id", UUID.randomUUID().toString()); int version = source.optInt("version", 0);
        button("保存语音与接收安排到云端", () -> { try { JSONArray chosen = new JSONArray(); for (int i = 0; i < boxes.size(); i++) if (boxes.get(i).isChecked()) chosen.put(ids.get(i));
            // The title must be non-empty after trimming and 1 to 10 recipients must be checked;
            // otherwise a toast is shown and nothing is sent.
            String name = title.getText().toString().trim(); if (name.isEmpty() || chosen.length() == 0 || chosen.length() > 10) {
                Toast.makeText(this, "请填写标题并选择1至10位接收人", Toast.LENGTH_LONG).show(); return; }
            JSONObject body = new JSONObject().put("title", name).put("recipientIds", chosen).put("version", version);
            // Version 0 needs a pending file and uploads the audio itself; any other version sends
            // only title, recipients and version through upload. Any exception here, including a
            // missing file, shows one generic error.
            if (version == 0) { if (pendingOriginal == null) throw new IOException("请重新选择语音"); uploadOriginal(itemId, body, preview, pendingOriginal); }
            else upload(itemId, body, preview);
        } catch (Exception e) { showError("无法准备语音，请重新选择"); } });
        button("返回列表 / 核对上传结果", this::leave); }

    /**
     * Sends the metadata to the item path with a determinate progress dialog whose message
     * switches to waiting for the server at 100 percent. On success the returned item is shown
     * with the preview string stored under imageBase64.
     */
    private void upload(String itemId, JSONObject metadata, String preview) { if (busy) return; busy = true;
        ProgressDialog p = new ProgressDialog(this); p.setTitle("上传云端语音留言"); p.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL); p.setMax(100); p.setCancelable(false); p.setMessage("正在发送，请稍候…"); p.show();
        new Thread(() -> { JSONObject[] result = {null}; String[] error = {null};
            try { result[0] = online.uploadForAccount(owner, "/v1/audios/" + itemId, metadata, percent -> runOnUiThread(() -> { if (!isFinishing() && !isDestroyed()) { p.setProgress(percent); if (percent == 100) p.setMessage("语音已发送，等待服务器确认…"); } })); result[0].put("imageBase64", preview); }
            catch (Exception e) { error[0] = e.getMessage() != null ? e.getMessage() : e.toString(); }
            runOnUiThread(() -> { busy = false; if (isFinishing() || isDestroyed()) return; p.dismiss(); if (error[0] != null) showError(error[0]); else { show(result[0]); Toast.makeText(this, "语音和接收安排已保存到服务器", Toast.LENGTH_LONG).show(); } }); }).start(); }

    /**
     * Each byte is masked to 0–255 and printed as two lowercase hex digits, so bytes 0x0f and -1
     * give 0fff.
     */
    private String hex(byte[] value) { StringBuilder out = new StringBuilder(); for (byte b : value) out.append(String.format(Locale.ROOT, "%02x", b & 255));
        return out.toString(); }

    /**
     * Identifies the format from the first bytes read; ISO-8859-1 maps each byte to one char, so
     * string offsets equal byte offsets. An unknown signature throws, which aborts the upload
     * before any server call.
     */
    private String audioMime(byte[] head) throws IOException { String value = new String(head, StandardCharsets.ISO_8859_1);
        // The ftyp test needs at least 12 bytes before reading offsets 4 to 8.
        if (head.length >= 12 && value.substring(4, 8).equals("ftyp")) return "audio/mp4"; if (value.startsWith("#!AMR")) return "audio/amr";
        if (value.startsWith("RIFF") && value.length() >= 12 && value.substring(8, 12).equals("WAVE")) return "audio/wav";
        if (value.startsWith("OggS")) return "audio/ogg"; if (value.startsWith("fLaC")) return "audio/flac";
        if (head.length >= 4 && (head[0] & 255) == 0x1a && (head[1] & 255) == 0x45 && (head[2] & 255) == 0xdf && (head[3] & 255) == 0xa3) return "audio/webm";
        // The AAC test runs before the MPEG one because an AAC sync word also passes the MPEG
        // mask: 0xFF 0xF1 gives 0xF1 & 0xF6 = 0xF0 and is AAC, while 0xFF 0xFB gives 0xF2, fails
        // it, and then matches MPEG since 0xFB & 0xE0 = 0xE0.
        if (head.length >= 2 && (head[0] & 255) == 0xff && (head[1] & 0xf6) == 0xf0) return "audio/aac";
        if (value.startsWith("ID3") || head.length >= 2 && (head[0] & 255) == 0xff && (head[1] & 0xe0) == 0xe0) return "audio/mpeg";
        throw new IOException("请选择M4A、MP3、AAC、AMR、WAV、OGG、FLAC或WebM音频"); }
    /**
     * Reads the source twice: first to hash it with SHA-256, count its size and keep the first 32
     * bytes for audioMime, then to send blocks from where the server says to resume. Only title
     * and recipientIds are taken from metadata. The commit request is sent on every path that
     * reaches it, including when the server already reports the upload committed.
     */
    private void uploadOriginal(String itemId, JSONObject metadata, String preview, Uri original) { if (busy) return; busy = true;
        ProgressDialog p = new ProgressDialog(this); p.setTitle("上传原始音频"); p.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL); p.setMax(100); p.setCancelable(false); p.setMessage("正在读取原始音频并计算校验值…"); p.show();
        new Thread(() -> { JSONObject[] result = {null}; String[] error = {null};
            try { MessageDigest digest = MessageDigest.getInstance("SHA-256"); byte[] buffer = new byte[256 * 1024], head = null;
                // Zero-length reads are skipped; the head grows until it holds 32 bytes even when
                // early reads are short, copying only the bytes still missing.
                long total = 0; try (InputStream in = open(original)) { for (int read; (read = in.read(buffer)) != -1;) { if (read == 0) continue;
                    if (head == null) head = new byte[0]; if (head.length < 32) { int copy = Math.min(read, 32 - head.length); head = Arrays.copyOf(head, head.length + copy); System.arraycopy(buffer, 0, head, head.length - copy, copy); }
                    digest.update(buffer, 0, read); total += read; } }
                // An empty source is rejected before any server call.
                if (total == 0 || head == null) throw new IOException("语音为空");
                JSONObject start = new JSONObject().put("title", metadata.getString("title")).put("recipientIds", metadata.getJSONArray("recipientIds")).put("size", total)
                    .put("sha256", hex(digest.digest())).put("mime", audioMime(head));
                // The start request declares size, hash and type; the reply gives nextIndex and
                // whether the upload is already committed, so retrying the same file under the
                // same item id starts from the server's position.
                JSONObject status = api("/v1/audio-uploads/" + itemId, "PUT", start);
                // Block indices count 256 KiB units; each request carries up to one 4 MiB batch.
                int next = status.getInt("nextIndex"); if (!status.optBoolean("committed")) { if (status.optInt("batchSize") != 4 * 1024 * 1024) throw new IOException("请先安装本次服务器更新包，再重试上传"); byte[] batch = new byte[4 * 1024 * 1024];
                    // Resuming at nextIndex 16 means skipping 16 × 256 KiB = 4 MiB. skip may move
                    // zero bytes before the end, so a single read is used either to make progress
                    // or to detect that the file is now shorter.
                    long sent = next * 256L * 1024; try (InputStream in = open(original)) { long skip = sent; while (skip > 0) { long moved = in.skip(skip); if (moved <= 0) { if (in.read() == -1) throw new IOException("语音文件发生变化，请重新选择"); moved = 1; } skip -= moved; }
                        // Each batch is filled completely before sending; a short fill means the
                        // file shrank after it was hashed.
                        while (sent < total) { int want = (int) Math.min(batch.length, total - sent), filled = 0; while (filled < want) { int read = in.read(batch, filled, want - filled); if (read == -1) break; if (read > 0) filled += read; }
                            if (filled != want) throw new IOException("语音文件发生变化，请重新选择"); int index = next, chunk = filled; long alreadySent = sent, totalSize = total;
                            online.uploadBytesForAccount(owner, "/v1/audio-uploads/" + itemId + "/blocks/" + index, batch, filled, percent -> {
                                // Overall percent adds this batch's share to the bytes already
                                // sent: with 10 MiB in total, 4 MiB sent and a 4 MiB batch at 50
                                // percent, (4 + 2) × 100 / 10 gives 60.
                                int overall = (int) ((alreadySent + chunk * (percent / 100.0)) * 100 / totalSize); runOnUiThread(() -> { if (!isFinishing() && !isDestroyed()) { p.setProgress(overall); p.setMessage("正在上传原始音频…"); } }); });
                            // next advances by whole 256 KiB blocks rounded up: a full 4 MiB batch
                            // adds 16, a final 1.5 MiB batch adds 6 and a 100 KiB tail adds 1.
                            sent += filled; next += (filled + (256 * 1024 - 1)) / (256 * 1024); } }
                }
                runOnUiThread(() -> { if (!isFinishing() && !isDestroyed()) p.setMessage("正在校验原始音频并保存接收安排…"); });
                result[0] = api("/v1/audio-uploads/" + itemId + "/commit", "POST", new JSONObject()); result[0].put("imageBase64", preview);
            } catch (Exception e) { error[0] = e.getMessage() != null ? e.getMessage() : e.toString(); }
            // On success the pending file and any recording are discarded, so a later save cannot
            // send them again.
            runOnUiThread(() -> { busy = false; if (isFinishing() || isDestroyed()) return; p.dismiss(); if (error[0] != null) showError(error[0]); else { pendingOriginal = null; clearRecording(); show(result[0]); Toast.makeText(this, "原始音频及接收安排已保存", Toast.LENGTH_LONG).show(); } }); }).start(); }

    /**
     * Exports the item remembered when the export button was pressed; the stream is closed by
     * try-with-resources, and any failure is rethrown with its reason and a prompt to delete the
     * partial file.
     */
    private void exportOriginal(Uri destination) { JSONObject item = exportAudio; if (item == null) return;
        job("正在下载原始音频并校验…", () -> {
            // download hands the stored size and sha256 to the session together with the
            // destination stream.
            try (OutputStream out = getContentResolver().openOutputStream(destination)) {
                if (out == null) throw new IOException("无法写入所选位置"); download(item, out); } catch (Exception e) { throw new IOException("导出未完成，请删除此次产生的文件后重试：" + e.getMessage()); }
        }, () -> Toast.makeText(this, "原始音频已导出，校验一致", Toast.LENGTH_LONG).show()); }

    private void play(Uri source, File temporary) { play(source, temporary, null); }
    /**
     * Opens a playback dialog and prepares MediaPlayer asynchronously so buffering a remote stream
     * does not block the main thread, with the controls inert until onPrepared. Dismissing the
     * dialog by close, error or onStop stops the ticker and releases the player, so each dialog
     * owns one MediaPlayer.
     */
    private void play(Uri source, File temporary, Map<String, String> headers) { if (isFinishing() || isDestroyed()) return; player = new Dialog(this); player.setTitle("语音留言");
        LinearLayout layout = new LinearLayout(this); layout.setOrientation(LinearLayout.VERTICAL); layout.setPadding(28, 28, 28, 28);
        TextView progress = new TextView(this); progress.setText("正在缓冲语音…"); layout.addView(progress);
        SeekBar bar = new SeekBar(this); bar.setMax(1000); layout.addView(bar);
        Button toggle = new Button(this); toggle.setText("播放 / 暂停"); toggle.setEnabled(false); layout.addView(toggle);
        Button close = new Button(this); close.setText("关闭试听"); layout.addView(close);
        // The local owner shadows the account id field and pins this dialog, so callbacks act on
        // it even after the player field changes; prepared guards every MediaPlayer call made from
        // UI events.
        Dialog owner = player; MediaPlayer media = new MediaPlayer(); boolean[] prepared = {false}; Handler handler = new Handler(Looper.getMainLooper());
        // Ticks every 500 ms while the dialog is showing: 30 000 ms into a 120 000 ms clip sets
        // the bar to 250 and the text to 00:30 / 02:00.
        Runnable update = new Runnable() { @Override public void run() { if (!owner.isShowing()) return;
            if (prepared[0]) { int length = media.getDuration(), current = media.getCurrentPosition();
                bar.setProgress(length > 0 ? (int) (1000L * current / length) : 0);
                progress.setText(String.format(Locale.CHINA, "%02d:%02d / %02d:%02d", current / 60000, current / 1000 % 60, length / 60000, length / 1000 % 60)); }
            handler.postDelayed(this, 500); } };
        toggle.setOnClickListener(v -> { if (prepared[0]) { if (media.isPlaying()) media.pause(); else media.start(); } });
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() { public void onProgressChanged(SeekBar s, int p, boolean u) { }
            // The multiply is done in long because a 3 000 000 ms clip times 1000 would overflow
            // int.
            public void onStartTrackingTouch(SeekBar s) { } public void onStopTrackingTouch(SeekBar s) { if (prepared[0]) media.seekTo((int) (1L * media.getDuration() * s.getProgress() / 1000)); } });
        close.setOnClickListener(v -> owner.dismiss());
        owner.setContentView(layout); owner.setOnDismissListener(d -> { handler.removeCallbacksAndMessages(null); prepared[0] = false; media.release(); player = null;
            }); owner.show(); owner.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        media.setOnPreparedListener(d -> { prepared[0] = true; toggle.setEnabled(true); media.start(); handler.post(update); });
        // Returning true marks the error as handled; dismissing the dialog first releases the
        // player.
        media.setOnErrorListener((d, what, extra) -> { owner.dismiss(); showError("语音无法播放，请检查网络、登录状态或音频格式"); return true; });
        try { if (headers == null) media.setDataSource(this, source); else media.setDataSource(this, source, headers); media.prepareAsync(); }
        catch (Exception e) { owner.dismiss(); showError(e.getMessage()); } }
    /**
     * Streams the item's content endpoint from the session base URL with the session's playback
     * headers instead of downloading the file first.
     */
    private void playCloud(JSONObject item) { try { play(Uri.parse(OnlineSession.BASE + "/v1/audios/" + item.getString("id") + "/content"), null, online.playbackHeadersForAccount(owner)); }
        catch (Exception e) { showError(e.getMessage()); } }

    private void download(JSONObject item, OutputStream destination) throws Exception {
        long size = item.getLong("size"); online.downloadAudioForAccount(owner, item.getString("id"), size, item.getString("sha256"), destination); }

    /**
     * Applies the same recipient check as pick, then asks for the microphone permission with
     * request code 823 if it is missing, or starts recording at once.
     */
    private void prepareRecording() { job("正在读取接收人…", () -> contacts = api("/v1/contacts", "GET", null).getJSONArray("items"), () -> {
        boolean ok = false; for (int i = 0; i < contacts.length(); i++) if ("recipient".equals(contacts.optJSONObject(i).optString("kind"))) ok = true;
        if (!ok) { showError("请先在账号添加接收人，再录制语音"); return; }
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO }, 823);
        else startRecording(); }); }
    @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] results) { super.onRequestPermissionsResult(request, permissions, results);
        if (request == 823) { if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) startRecording(); else showError("未获得麦克风权限，你仍可导入已有音频"); } }
    /**
     * Deletes any earlier recording, then records AAC at 128 kbit/s and 44.1 kHz into an MPEG-4
     * temp file in the cache. The setters follow the MediaRecorder state order: source, then
     * format, then encoder and output file, then prepare and start. Any failure cleans up through
     * stopRecording(false).
     */
    private void startRecording() { try { clearRecording(); recordingFile = File.createTempFile("recording-", ".m4a", audioCache);
        recorder = new MediaRecorder(); recorder.setAudioSource(MediaRecorder.AudioSource.MIC); recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC); recorder.setAudioEncodingBitRate(128000); recorder.setAudioSamplingRate(44100);
        recorder.setOutputFile(recordingFile.getAbsolutePath()); recorder.prepare(); recorder.start();
        // The dialog ignores back and keeps the screen on, so the only ways out are its two
        // buttons or onStop.
        recordDialog = new Dialog(this); recordDialog.setTitle("录一段想留下的话"); recordDialog.setCancelable(false);
        recordDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); LinearLayout layout = new LinearLayout(this); layout.setOrientation(LinearLayout.VERTICAL); layout.setPadding(28, 28, 28, 28);
        TextView clock = new TextView(this); clock.setTextSize(24); layout.addView(clock); TextView hint = new TextView(this); hint.setText("今天，有什么话没有说出口？\n录音期间请保持此页面开启。"); layout.addView(hint);
        Button stop = new Button(this); stop.setText("结束录音，试听并选择接收人"); layout.addView(stop); stop.setOnClickListener(v -> stopRecording(true));
        Button cancel = new Button(this); cancel.setText("取消录音"); layout.addView(cancel); cancel.setOnClickListener(v -> stopRecording(false));
        recordDialog.setContentView(layout); recordDialog.show(); recordDialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The clock stops itself once recorder has been set to null.
        final long start = SystemClock.elapsedRealtime(); recordingHandler.post(new Runnable() { @Override public void run() {
            if (recorder == null) return; long seconds = (SystemClock.elapsedRealtime() - start) / 1000;
            clock.setText(String.format(Locale.CHINA, "● %02d:%02d", seconds / 60, seconds % 60)); recordingHandler.postDelayed(this, 500); } });
        } catch (Exception e) { stopRecording(false); showError("无法开始录音，请检查麦克风是否被其他应用占用"); } }
    /**
     * stop throws when nothing usable was recorded, for example right after start, so ready stays
     * false; the recorder is released in every case.
     */
    private void stopRecording(boolean finish) { recordingHandler.removeCallbacksAndMessages(null); boolean ready = false;
        if (recorder != null) { try { recorder.stop(); ready = true; } catch (Exception ignored) { } finally { recorder.release(); recorder = null; } }
        if (recordDialog != null) { recordDialog.dismiss(); recordDialog = null; }
        // A cancel or a failed stop deletes the file; only a failed finish is reported as too
        // short.
        if (!finish || !ready) { clearRecording(); if (finish) showError("录音太短或未完成，请重新录制"); return; }
        // The finished file becomes pendingOriginal and is validated like a picked file before the
        // form opens with an empty preview.
        pendingOriginal = Uri.fromFile(recordingFile); Uri source = pendingOriginal;
        job("正在读取语音…", () -> prepare(source), () -> edit(new JSONObject(), "")); }
    private void clearRecording() { if (recordingFile != null) { recordingFile.delete(); recordingFile = null; } }
    /**
     * Leaving the screen closes playback and cancels an active recording, because the recording
     * depends on this page staying open.
     */
    @Override protected void onStop() { if (player != null) player.dismiss(); if (recorder != null) { stopRecording(false); Toast.makeText(this, "录音已取消，请保持录音页面开启", Toast.LENGTH_LONG).show(); } super.onStop(); }
    @Override protected void onDestroy() { if (player != null) player.dismiss(); if (playbackFile != null) playbackFile.delete(); stopRecording(false); clearRecording(); super.onDestroy(); }

    /**
     * Outside edit mode this finishes the screen; while editing it asks before reloading the list.
     */
    private void leave() { if (!editing) { finish(); return; }
        new AlertDialog.Builder(this).setTitle("离开编辑？").setMessage("未保存的修改将丢失；如果刚才上传时断线，可以返回列表核对是否已经保存。")
            .setNegativeButton("继续编辑", null).setPositiveButton("返回列表", (d, w) -> home()).show(); }
    /**
     * Back is ignored while a job runs.
     */
    @Override public void onBackPressed() { if (busy) return; leave(); }
}
