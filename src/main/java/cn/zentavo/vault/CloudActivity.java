/*
 * Builds every screen of the app in code on one `LinearLayout` `body` and talks to the server
 * through the shared `OnlineSession`. On start it either refreshes `me` and `contacts` and routes
 * by intent extras through `contactEntry`, or shows the password login. Every network call goes
 * through `job`, which runs the work on a background thread behind a progress dialog and sets
 * `busy` so no second job or button action can start. On success a UI-thread continuation usually
 * calls `layout` and rebuilds the page. Page builders, the shell tabs and the back button share
 * `classicPage`, `classicRoot` and `editingNote` to decide where navigation goes.
 */
package cn.zentavo.vault;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.alipay.sdk.app.PayTask;

import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One activity instance holds all navigation state, so each page method replaces the previous
 * screen instead of starting a new activity, except for the media, asset and document sections.
 */
public class CloudActivity extends Activity {
    private static final String BASE = OnlineSession.BASE;
    /**
     * Key of the section currently shown. `navigateClassic` switches on it, the shell highlights
     * it, and back navigation returns to it, so page builders set it before calling `layout` when
     * they represent a section.
     */
    private String classicPage = "home";
    /**
     * True only while a section's top screen is shown. `layout` resets it to false and root
     * builders set it back to true afterwards. Back navigation and the updater's prompt gate both
     * read it.
     */
    private boolean classicRoot = false;
    /**
     * Each prompt becomes a dashboard button that opens the note editor with the prompt already
     * filled in as the title.
     */
    private static final String[] CLASSIC_PROMPTS = {
            "今天，有什么话没有说出口？",
            "有件小事，你希望孩子以后知道吗？",
            "关于你，大家可能一直有个误解。",
            "留下一件让你开心的小事吧。"
    };
    /**
     * Session singleton shared with other activities. Login state, tokens and request signing live
     * there, so any call here that logs out affects the whole app.
     */
    private final OnlineSession online = OnlineSession.INSTANCE;
    private LinearLayout body;
    /**
     * Main-thread handler for the delayed update check and the SMS resend countdown. `layout` and
     * `onDestroy` remove all of its callbacks, which is the only thing that stops those
     * self-rescheduling ticks.
     */
    private final Handler screenHandler = new Handler(Looper.getMainLooper());
    /**
     * Counter bumped by `layout` and by each count refresh. A count reply is applied only if its
     * captured value still matches, so leaving the dashboard or starting a newer refresh
     * invalidates older replies.
     */
    private int countGeneration = 0;
    /**
     * Maps each dashboard section key to the label showing its item count. `dashboard` fills it
     * and `layout` clears it, so a non-empty map means the dashboard is on screen.
     */
    private final Map<String, TextView> homeCountLabels = new HashMap<>();
    private AppUpdater updater;
    private TextView countStatus;

    /**
     * Latest `/v1/me` response. It is rewritten by `refresh`, check-ins, profile saves and count
     * refreshes, and nulling it marks the local session as gone so `dashboard` reloads before
     * drawing.
     */
    private JSONObject me;
    /**
     * Server contact list from `/v1/contacts`. It is replaced wholesale by `refresh`, note loading
     * and contact sync, and read on the UI thread by pages that list recipients or relatives.
     */
    private JSONArray contacts = new JSONArray();
    /**
     * Family tree document last returned by the family endpoints. The family UI host reads and
     * rewrites it, and deleting a person edits a copy of it.
     */
    private JSONObject familyTree;

    /**
     * The updater may prompt on its own only when no job runs, no note draft is open, a section
     * root is shown and a session exists. Startup either loads account data and then routes by
     * extras, or shows login.
     */
    @Override public void onCreate(Bundle b) {
        super.onCreate(b);
        updater = new AppUpdater(this, () -> !busy && !editingNote && classicRoot && online.loggedIn());
        if (online.loggedIn()) job(this::refresh, this::contactEntry); else login();
    }

    /**
     * Clearing the handler ends the SMS countdown and pending update check, which would otherwise
     * keep rescheduling against a destroyed activity.
     */
    @Override protected void onDestroy() {
        screenHandler.removeCallbacksAndMessages(null);
        if (updater != null) updater.close();
        super.onDestroy();
    }

    /**
     * Converts dp to pixels with rounding to nearest. For example, with density 2.75, `dp(14)` is
     * 14 × 2.75 + 0.5 = 39.0, giving 39 px.
     */
    private int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density + .5f); }
    private GradientDrawable shape(int c) { GradientDrawable g = new GradientDrawable(); g.setColor(c); g.setCornerRadius(dp(14)); return g; }

    /**
     * Starts every new screen: cancels handler work, invalidates pending count replies, forgets
     * dashboard labels and family back handling, then asks `ClassicUi` for a fresh shell whose
     * content area becomes `body`.
     */
    private void layout(String title) {
        screenHandler.removeCallbacksAndMessages(null);
        countGeneration++;
        homeCountLabels.clear();
        originalFamilyVisible = false;
        // Tab taps from the shell are ignored while a job runs and go through `leaveNote`, so an
        // open note draft is confirmed before navigation discards it.
        body = ClassicUi.shell(this, classicPage, online.loggedIn(), page -> {
            if (!busy) leaveNote(() -> navigateClassic(page));
        });
        classicRoot = false;
        // An empty title skips the heading. The dashboard and check-in pages draw their own header
        // cards instead.
        if (!title.isEmpty()) ClassicUi.heading(this, body, title, "");
    }
    private void text(String s) {
        TextView v = ClassicUi.text(this, s, 16, ClassicUi.MUTED, false);
        v.setPadding(0, dp(8), 0, dp(12)); body.addView(v);
    }
    /**
     * Appends a caption and a single-line input to the current `body` and returns the input.
     * Saving is disabled, so Android does not restore typed text, including passwords, after the
     * activity is recreated.
     */
    private EditText field(String hint, String value, boolean password) {
        TextView label = new TextView(this); label.setText(hint);
        label.setTextColor(ClassicUi.INK); label.setPadding(0, dp(14), 0, dp(5));
        body.addView(label);
        EditText e = new EditText(this);
        e.setHint(hint); e.setText(value); e.setSingleLine(true); e.setSaveEnabled(false);
        e.setTextColor(ClassicUi.INK); e.setHintTextColor(ClassicUi.MUTED);
        e.setBackground(shape(0xfffffcf8)); e.setPadding(dp(14), dp(12), dp(14), dp(12));
        if (password) e.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        body.addView(e); return e;
    }
    /**
     * Every page button made here silently ignores taps while `busy` is set, which keeps a second
     * request from starting during a running job.
     */
    private void button(String label, Runnable action) {
        ClassicUi.button(this, body, label, true, () -> { if (!busy) action.run(); });
    }

    /**
     * Lets job bodies throw checked exceptions. The exception's message becomes the text of the
     * failure dialog.
     */
    interface Job { void run() throws Exception; }

    private boolean busy = false;

    /**
     * Runs `task` on a new thread and `done` on the UI thread only if the task finished without
     * throwing. A call made while another job runs is dropped, not queued. The progress dialog
     * cannot be cancelled, so the user waits for the request to finish.
     */
    private void job(Job task, Runnable done) {
        if (busy) return;
        busy = true;
        // Login state is captured before the task so a failure that ended the session during the
        // request can be told apart from an ordinary error.
        boolean signedIn = online.loggedIn();
        ProgressDialog progress = ProgressDialog.show(this, "", "正在连接服务器…", true, false);
        new Thread(() -> {
            String error = null;
            // Exceptions without a message fall back to `toString`, so the dialog never shows an
            // empty reason.
            try { task.run(); } catch (Exception e) { error = e.getMessage() != null ? e.getMessage() : e.toString(); }
            String message = error;
            runOnUiThread(() -> {
                // `busy` is cleared even when the activity is finishing, so the flag cannot stay
                // stuck if the same instance is reused.
                busy = false;
                if (isFinishing() || isDestroyed()) return;
                progress.dismiss();
                if (message == null) done.run();
                else {
                    // When someone was signed in before the call and the session is gone
                    // afterwards, the failure is treated as a lost session: `me` is dropped and
                    // login is shown beneath the error dialog.
                    if ((me != null || signedIn) && !online.loggedIn()) { me = null; login(); }
                    new AlertDialog.Builder(this).setTitle("操作未完成").setMessage(message + "\n若提交时断线，请先刷新核对服务器结果，不要连续重复提交。").setPositiveButton("知道了", null).show();
                }
            });
        }).start();
    }

    /**
     * Calls the session's default request path without an account id, unlike the
     * `requestForAccount` calls that pin a captured account.
     */
    private JSONObject api(String path, String method, JSONObject payload) throws Exception { return online.request(path, method, payload); }

    /**
     * Runs inside jobs on the worker thread. If either call fails or the contacts reply has no
     * `items` array, it throws and `done` never runs, so no page draws half-loaded data.
     */
    private void refresh() throws Exception {
        me = api("/v1/me", "GET", null);
        contacts = api("/v1/contacts", "GET", null).getJSONArray("items");
    }

    private void login() { passwordLoginPage(); }

    /**
     * Registration reuses the SMS login page, whose consent text already covers creating an
     * account for an unknown number.
     */
    private void phoneRegistrationPage() {
        phoneLoginPage();
    }

    /**
     * SMS login page. The code field and send button appear below the consent box because
     * `SmsEntry` appends to `body` when constructed.
     */
    private void phoneLoginPage() {
        editingNote = false;
        layout("欢迎来到迷层");
        text("手机号验证码登录");
        button("切换到账号密码登录", this::passwordLoginPage);
        EditText number = field("手机号", "", false);
        number.setInputType(InputType.TYPE_CLASS_PHONE);
        CheckBox agreed = new CheckBox(this);
        agreed.setText("我同意验证手机号并登录，未注册时创建账号；资料由服务器加密保存。");
        body.addView(agreed);
        // Login-mode entry with no username or password fields. Its send request includes
        // `acceptedTerms` only after the same checkbox is ticked.
        SmsEntry sms = new SmsEntry(number, null, null, agreed, true);
        button("登录 / 注册", () -> {
            try {
                if (!agreed.isChecked()) throw new IOException("请先确认登录与注册说明");
                // The phone is normalized through `SmsCodeState.phone` so it matches the key the
                // challenge was stored under when the code was sent.
                JSONObject request = new JSONObject().put("phone", SmsCodeState.phone(number.getText().toString())).put("acceptedTerms", true);
                // Throws when no unexpired challenge exists for the current phone or when the code
                // is not six digits. The exception is shown as a toast and no request is sent.
                sms.addCode(request);
                job(() -> { online.loginPhone(request); refresh(); }, () -> {
                    // Accounts created by SMS can be flagged as lacking a password, and such
                    // accounts are sent to password setup before the normal entry routing.
                    if (me.optBoolean("passwordSetupRequired")) initialPassword(); else contactEntry();
                });
            } catch (Exception error) { Toast.makeText(this, error.getMessage(), Toast.LENGTH_LONG).show(); }
        });
        text("已有账号尚未验证手机号？请先使用账号密码登录，在个人账户绑定手机号，以继续使用原有资料。");
    }

    /**
     * Password login page, also the target of `login()`. The identifier may be a verified phone
     * number or an account name.
     */
    private void passwordLoginPage() {
        editingNote = false;
        layout("账号密码登录");
        button("切换到短信验证码登录", this::phoneLoginPage);
        text("可使用已绑定并验证的手机号或账号登录；首次短信登录后需先设置密码。");
        EditText account = field("手机号 / 账号", "", false);
        EditText password = field("密码", "", true);
        button("登录", () -> {
            String identifier = account.getText().toString().trim();
            String secret = password.getText().toString();
            // Only the identifier is trimmed; the password is sent as typed. The password field is
            // cleared only on success, so a failed attempt can be retried without retyping.
            job(() -> { online.login(identifier, secret); refresh(); }, () -> { password.setText(""); contactEntry(); });
        });
        button("注册账号", this::phoneRegistrationPage);
        button("忘记密码", this::recover);
    }

    /**
     * Optional password setup after SMS login. Only equality of the two entries is checked here;
     * length rules are left to the server.
     */
    private void initialPassword() {
        layout("设置登录密码");
        text("设置密码后，也可以使用账号密码登录。你可以暂时跳过，继续使用短信验证码登录。");
        text("设置后可以使用已验证手机号和密码登录。");
        EditText password = field("密码（6—128位）", "", true);
        EditText repeat = field("再次输入密码", "", true);
        button("保存密码并继续", () -> {
            String value = password.getText().toString();
            if (!value.equals(repeat.getText().toString())) { Toast.makeText(this, "两次密码不一致", Toast.LENGTH_LONG).show(); return; }
            // Both fields are cleared before leaving so the secrets do not stay in views that may
            // be reused.
            job(() -> { online.setupPassword(value); refresh(); }, () -> { password.setText(""); repeat.setText(""); contactEntry(); });
        });
        button("暂时跳过", this::contactEntry);
    }

    /**
     * One-element arrays let the worker thread hand a result to the UI continuation, since lambdas
     * cannot assign to local variables. The array is written before `done` runs.
     */
    private void register() {
        JSONObject[] options = {null};
        job(() -> options[0] = online.publicRequest("/v1/accounts/options", new JSONObject()),
                () -> registerForm(options[0].optBoolean("registrationRequiresSms")));
    }

    /**
     * Account creation form. The SMS code section is added only when the server options require
     * it; otherwise the phone is stored as contact information only.
     */
    private void registerForm(boolean smsRequired) {
        layout("创建迷层账号");
        text(smsRequired ? "验证本人手机号后创建账号。登录仍使用账号和密码；创建成功后请保存恢复码。"
                : "短信服务尚未开通，目前手机号仅供联系。创建成功后请保存恢复码。");
        EditText username = field("账号（3—32位字母、数字或下划线）", "", false);
        EditText name = field("姓名", "", false);
        EditText number = field("本人手机号", "", false);
        EditText password = field("密码（6—128位）", "", true);
        EditText repeat = field("再次输入密码", "", true);
        number.setInputType(InputType.TYPE_CLASS_PHONE);
        CheckBox agreed = new CheckBox(this);
        agreed.setText("我了解资料由服务器加密保存，并非端到端加密；已指定接收人不代表已完成交付。");
        body.addView(agreed);
        // Non-login entry with a username field, so sending goes to the public SMS endpoint and
        // the challenge is bound to `username:phone`.
        SmsEntry code = smsRequired ? new SmsEntry(number, username, null, agreed) : null;
        button("创建账号", () -> {
            String value = password.getText().toString();
            if (!value.equals(repeat.getText().toString())) { Toast.makeText(this, "两次密码不一致", Toast.LENGTH_LONG).show(); return; }
            try {
                JSONObject request = new JSONObject().put("username", username.getText().toString().trim())
                        .put("name", name.getText().toString().trim()).put("phone", number.getText().toString().trim())
                        .put("password", value).put("acceptedTerms", agreed.isChecked());
                // Without SMS the request carries no `challengeId` or code, and `acceptedTerms`
                // reflects the checkbox state as is.
                if (code != null) code.addCode(request);
                JSONObject[] created = {null};
                // The recovery code returned by registration is shown once, and only then does the
                // flow return to login.
                job(() -> created[0] = online.publicRequest("/v1/accounts/register", request), () -> { password.setText(""); repeat.setText(""); showRecovery(created[0].optString("recoveryCode"), this::login); });
            } catch (Exception error) { Toast.makeText(this, error.getMessage(), Toast.LENGTH_LONG).show(); }
        });
        button("返回登录", this::login);
    }

    /**
     * Checks the server options first. When SMS is disabled it only shows a notice and leaves the
     * current page unchanged.
     */
    private void bindPhone() {
        JSONObject[] options = {null};
        job(() -> options[0] = online.publicRequest("/v1/accounts/options", new JSONObject()), () -> {
            if (!options[0].optBoolean("smsEnabled")) {
                new AlertDialog.Builder(this).setMessage("短信服务尚未开通，原账号密码登录不受影响。").setPositiveButton("知道了", null).show();
                return;
            }
            layout("验证 / 更换手机号");
            text("验证成功后更新本人的联系手机。请先输入当前登录密码，再向新号码发送验证码。");
            // Prefills the current contact phone from the cached profile. This assumes `me` has a
            // `profile` object.
            EditText number = field("本人手机号", me.optJSONObject("profile").optString("phone"), false);
            EditText password = field("当前登录密码", "", true);
            number.setInputType(InputType.TYPE_CLASS_PHONE);
            // Binding mode: no username and no consent box. Sending posts the phone and current
            // password to the phone-SMS endpoint under this account's id.
            SmsEntry code = new SmsEntry(number, null, password, null);
            button("确认绑定", () -> {
                try {
                    JSONObject request = new JSONObject().put("phone", number.getText().toString().trim());
                    code.addCode(request);
                    // The account id is read on the UI thread before the job, so the request stays
                    // pinned to this account even if `me` changes meanwhile.
                    String accountId = me.optString("id");
                    job(() -> { online.requestForAccount(accountId, "/v1/accounts/phone", "POST", request); refresh(); },
                            () -> { password.setText(""); accountPage(); Toast.makeText(this, "手机号已验证", Toast.LENGTH_LONG).show(); });
                } catch (Exception error) { Toast.makeText(this, error.getMessage(), Toast.LENGTH_LONG).show(); }
            });
            button("返回账户", this::accountPage);
        });
    }

    /**
     * Resets the password with a saved recovery code. Success returns a replacement code, which
     * must be shown because the old one stops working.
     */
    private void recover() {
        layout("找回账号");
        text("使用你保存的恢复码重设密码。重设成功后，旧恢复码和所有已登录会话立即失效。已验证手机号可返回短信验证码登录；未验证手机号不能用于找回旧账号。");
        EditText account = field("账号", "", false);
        EditText code = field("恢复码", "", true);
        EditText password = field("新密码（6—128位）", "", true);
        EditText repeat = field("再次输入新密码", "", true);
        button("重设密码", () -> {
            String value = password.getText().toString();
            if (!value.equals(repeat.getText().toString())) { Toast.makeText(this, "两次密码不一致", Toast.LENGTH_LONG).show(); return; }
            JSONObject[] rotated = {null};
            job(() -> {
                // Account name is trimmed, but the recovery code and new password are sent exactly
                // as typed.
                rotated[0] = online.publicRequest("/v1/accounts/recover", new JSONObject()
                        .put("username", account.getText().toString().trim())
                        .put("recoveryCode", code.getText().toString())
                        .put("newPassword", value));
            }, () -> { password.setText(""); code.setText(""); showRecovery(rotated[0].optString("recoveryCode"), this::login); });
        });
        button("返回登录", this::login);
    }

    /**
     * Shows a one-time recovery code as selectable text. `next` runs only after the user ticks
     * that they have saved it.
     */
    private void showRecovery(String value, Runnable next) {
        layout("请保存新的账号恢复码");
        text("恢复码仅在本次显示。请保存在你掌握的安全位置，勿发送给他人。下次生成新恢复码时，旧码失效。");
        TextView code = new TextView(this);
        code.setText(value); code.setTextIsSelectable(true); code.setTextSize(20); code.setTextColor(ClassicUi.INK);
        body.addView(code);
        CheckBox saved = new CheckBox(this); saved.setText("我已妥善保存恢复码");
        body.addView(saved);
        button("已保存，继续", () -> {
            if (saved.isChecked()) next.run(); else Toast.makeText(this, "请先保存恢复码", Toast.LENGTH_LONG).show();
        });
    }

    /**
     * Formats a millisecond timestamp from `me`. A missing key or 0 shows the not-yet-confirmed
     * placeholder instead of the epoch.
     */
    private String date(String key) {
        long value = me.optLong(key, 0);
        return value == 0 ? "尚未确认" : new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.CHINA).format(new Date(value));
    }

    /**
     * `setIntent` makes `contactEntry` read the new extras. This path uses the session's cached
     * snapshot instead of a network refresh.
     */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (online.loggedIn()) { me = online.snapshot(); contactEntry(); }
        else login();
    }

    /**
     * Routes a section key to its page: null becomes home, and unknown keys fall to the dashboard.
     * Notes answer two keys, and contacts serve both `people` and `relatives`.
     */
    private void navigateClassic(String page) {
        classicPage = page == null ? "home" : page;
        switch (classicPage) {
            case "family" -> familyHome();
            case "messages" -> notesHome();
            case "moments" -> notesHome();
            // Asset, video and document sections run in their own activities, which receive the
            // current section key so their shell can highlight it.
            case "assets" -> openClassicMedia(CloudAssetActivity.class);
            case "media" -> mediaChooser();
            case "videoMessages" -> openClassicMedia(CloudVideoActivity.class);
            case "people", "relatives" -> contactsPage();
            case "documents" -> openClassicMedia(CloudDocumentActivity.class);
            case "received" -> receivedHome();
            case "account" -> accountPage();
            case "pricing" -> classicPricing();
            // The service page is built inline and marked as a root, so back from it goes to home.
            case "service" -> {
                layout("服务与备份");
                classicRoot = true;
                text("当前版本：" + updater.currentVersion());
                button("检查版本更新", () -> updater.check(true));
                button("安装已下载更新", () -> updater.installDownloaded());
                text("在线资料保存在当前账号。请妥善保存账号恢复码。");
                button("设置 / 更新恢复码", this::rotateRecovery);
                button("我接收的资料", this::receivedHome);
            }
            case "checkin" -> confirmPeace();
            default -> dashboard();
        }
    }

    /**
     * Passes the section key along; `contactEntry` reads the same extra when this activity is
     * reopened with it.
     */
    private void openClassicMedia(Class<?> activity) {
        startActivity(new Intent(this, activity).putExtra("classicPage", classicPage));
    }

    /**
     * Chooses among four labels. For example, active and lifetime gives the lifetime label;
     * inactive with a positive `expires` gives the expired label; inactive without `expires` gives
     * the never-opened label.
     */
    private String subscriptionLabel(JSONObject state) {
        if (state == null) return "服务状态暂未获取";
        if (state.optBoolean("active")) {
            if (state.optBoolean("lifetime")) return "终身服务已开通";
            return "年度服务有效至 " + new SimpleDateFormat(
                    "yyyy/MM/dd HH:mm", Locale.CHINA).format(new Date(state.optLong("expires")));
        }
        return state.optLong("expires", 0) > 0
                ? "服务已到期，人工跟进已暂停"
                : "尚未开通人工跟进服务";
    }

    private void classicPricing() {
        JSONObject[] state = {null};
        job(() -> state[0] = api("/v1/subscription", "GET", null),
                () -> pricingContent(state[0]));
    }

    /**
     * Scans `channels` for the first entry with id `alipay` and returns its `enabled` flag. A
     * missing array or no such entry yields false.
     */
    private boolean alipayEnabled(JSONObject state) {
        JSONArray channels = state.optJSONArray("channels");
        if (channels != null) for (int index = 0; index < channels.length(); index++) {
            JSONObject channel = channels.optJSONObject(index);
            if (channel != null && channel.optString("id").equals("alipay"))
                return channel.optBoolean("enabled");
        }
        return false;
    }

    /**
     * Draws the plan cards from the subscription state and assumes that state is non-null.
     * `classicPage` is set here because the page can also be reached from check-in without going
     * through `navigateClassic`.
     */
    private void pricingContent(JSONObject state) {
        classicPage = "pricing";
        layout("30天平安确认 · 服务套餐");
        classicRoot = true;
        body.addView(ClassicUi.text(this, subscriptionLabel(state), 18, ClassicUi.ACCENT, true));
        text("平安确认可以照常记录。人工联系核实仅在套餐有效期内提供；未开通或到期后暂停人工跟进。");
        LinearLayout root = body;
        JSONArray plans = state.optJSONArray("plans");
        // A lifetime subscription disables purchasing entirely, even when the channel is enabled.
        boolean alipayEnabled = alipayEnabled(state) && !state.optBoolean("lifetime");
        if (plans != null) for (int index = 0; index < plans.length(); index++) {
            JSONObject plan = plans.optJSONObject(index);
            // `body` is repointed to each plan card so `text` and `button` land inside it, then
            // restored to the page root after the card.
            body = ClassicUi.card(this, root);
            body.addView(ClassicUi.text(this, plan.optString("name"), 20, ClassicUi.INK, true));
            // Amounts are in fen. A plan id of `annual` gets a per-year suffix; any other id is
            // labelled as a one-time lifetime payment.
            text(money(plan.optLong("amount")) + (plan.optString("id").equals("annual") ? " / 年" : " / 终身，一次付费"));
            // The label states one of three cases (already lifetime, purchasable, channel closed).
            // The enabled flag and the click guard both use the same `alipayEnabled` value.
            ClassicUi.button(this, body, state.optBoolean("lifetime") ? "终身服务已开通"
                    : alipayEnabled ? "支付宝购买" : "支付宝支付 · 暂未开放", alipayEnabled,
                    () -> { if (!busy) purchasePlan(plan); }).setEnabled(alipayEnabled);
            body = root;
        }
        text("年度服务从付款时间起按一个自然年计算，续费在现有有效期后顺延。一次购买一次扣款，不自动续费。");
        // This notice depends only on the channel flag, not on lifetime status.
        if (!alipayEnabled(state))
            text("支付宝支付暂未开放，当前不能付款。开通后刷新本页即可查看。");
        // The second payment option is always a disabled placeholder with an empty action.
        ClassicUi.button(this, body, "微信支付 · 暂未开放", false, () -> { })
                .setEnabled(false);
        // Opens the SDK privacy page in a browser. If no app can handle the link, `startActivity`
        // throws and a toast tells the user to look it up.
        button("支付宝 SDK 隐私说明", () -> {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                        "https://opendocs.alipay.com/open/54/01g6qm")));
            } catch (Exception ignored) {
                Toast.makeText(this, "请在浏览器查看支付宝官方 SDK 隐私说明",
                        Toast.LENGTH_LONG).show();
            }
        });
        button("我的订单", () -> subscriptionOrders(0));
        button("服务与备份 / 版本更新", () -> navigateClassic("service"));
        button("刷新服务状态", this::classicPricing);
        button("返回首页", this::dashboard);
    }

    /**
     * Converts fen to yuan with two decimals. For example, 19900 becomes "199.00 元" and 5 becomes
     * "0.05 元".
     */
    private String money(long fen) {
        return String.format(Locale.CHINA, "%.2f 元", fen / 100.0);
    }

    /**
     * Captures the account id and a fresh request id before the confirmation dialog, so the order
     * is created for the account that opened the dialog.
     */
    private void purchasePlan(JSONObject plan) {
        String accountId = me.optString("id");
        String requestId = UUID.randomUUID().toString();
        new AlertDialog.Builder(this).setTitle("确认购买")
                .setMessage(plan.optString("name") + "\n"
                        + money(plan.optLong("amount")) + "，一次扣款，不自动续费。\n\n"
                        + "付款将调用支付宝 SDK，由支付宝处理交易及必要的设备、网络信息。"
                        + "确认后进入支付宝收银台。")
                .setNegativeButton("暂不购买", null)
                .setPositiveButton("同意并前往支付宝", (d, i) -> {
                    JSONObject[] order = {null};
                    job(() -> {
                        // Two steps in one job: create the order, then ask the server to prepare
                        // payment for its id. Only the prepare response reaches `launchAlipay`.
                        JSONObject created = online.requestForAccount(accountId,
                                "/v1/subscription/orders", "POST", new JSONObject()
                                        .put("plan", plan.optString("id"))
                                        .put("channel", "alipay")
                                        .put("requestId", requestId));
                        order[0] = online.requestForAccount(accountId, "/v1/subscription/orders/" +
                                created.getString("id") + "/pay", "POST", new JSONObject());
                    }, () -> launchAlipay(accountId, order[0]));
                }).show();
    }

    /**
     * Resumes a pending order by asking the server to prepare payment again for the existing order
     * id, without creating a new order.
     */
    private void continuePayment(JSONObject selected) {
        new AlertDialog.Builder(this).setTitle("继续支付")
                .setMessage((selected.optString("plan").equals("annual") ? "年度服务" : "终身服务")
                        + "\n" + money(selected.optLong("amount")) + "\n"
                        + "确认后调用支付宝 SDK 继续该订单。")
                .setNegativeButton("返回", null)
                .setPositiveButton("前往支付宝", (d, i) -> {
                    String accountId = me.optString("id");
                    JSONObject[] prepared = {null};
                    job(() -> prepared[0] = online.requestForAccount(accountId,
                            "/v1/subscription/orders/" + selected.getString("id") +
                                    "/pay", "POST", new JSONObject()),
                            () -> launchAlipay(accountId, prepared[0]));
                }).show();
    }

    /**
     * Hands the signed order string to the SDK on a background thread. It refuses to start unless
     * the order string is non-empty and the order id has the 36-character lowercase hex-and-hyphen
     * form.
     */
    private void launchAlipay(String accountId, JSONObject prepared) {
        if (busy) return;
        String orderId = prepared.optString("orderId");
        String signedOrder = prepared.optString("orderString");
        if (signedOrder.isEmpty() || !orderId.matches("[a-f0-9-]{36}")) {
            new AlertDialog.Builder(this).setMessage("未取得支付订单，请到我的订单刷新。")
                    .setPositiveButton("知道了", null).show();
            return;
        }
        // `busy` is held for the whole SDK session without a progress dialog, so page buttons and
        // new jobs stay blocked until the SDK returns.
        busy = true;
        new Thread(() -> {
            // The SDK result and any exception are ignored. Payment state is always taken from
            // server reconciliation afterwards.
            try { new PayTask(this).payV2(signedOrder, true); } catch (Exception ignored) { }
            runOnUiThread(() -> {
                busy = false;
                if (isFinishing() || isDestroyed()) return;
                verifyPayment(accountId, orderId);
            });
        }).start();
    }

    /**
     * Asks the server to reconcile an order up to three times, waiting 1.5 s between attempts
     * while the state stays `pending`. In the worst case that is three requests plus 3 s of
     * waiting. `me` is then reloaded so the subscription label is current.
     */
    private void verifyPayment(String accountId, String orderId) {
        JSONObject[] latest = {null};
        job(() -> {
            for (int index = 0; index < 3; index++) {
                latest[0] = online.requestForAccount(accountId,
                        "/v1/subscription/orders/" + orderId + "/reconcile",
                        "POST", new JSONObject());
                if (!latest[0].optString("state").equals("pending")) break;
                if (index < 2) Thread.sleep(1500);
            }
            me = online.requestForAccount(accountId, "/v1/me", "GET", null);
        }, () -> {
            // Maps the final state to a message. Any state other than paid, pending or refunded is
            // reported as closed without service.
            String state = latest[0].optString("state");
            new AlertDialog.Builder(this)
                    .setTitle(state.equals("paid") ? "服务已开通" : "订单状态")
                    .setMessage(state.equals("paid")
                            ? subscriptionLabel(me.optJSONObject("subscription"))
                            : state.equals("pending")
                            ? "尚未确认到账。如已付款，请稍后在我的订单刷新；服务器会继续核对，请勿重复购买。"
                            : state.equals("refunded") ? "该订单已退款。"
                            : "订单已关闭，未开通服务。")
                    .setPositiveButton("查看我的订单", (d, i) -> subscriptionOrders(0)).show();
        });
    }

    /**
     * Lists orders one page at a time, loading the subscription state alongside so the buttons can
     * honour channel and lifetime status.
     */
    private void subscriptionOrders(int offset) {
        JSONObject[] response = {null};
        JSONObject[] pricing = {null};
        job(() -> {
            pricing[0] = api("/v1/subscription", "GET", null);
            response[0] = api("/v1/subscription/orders?offset=" + offset, "GET", null);
        }, () -> {
            classicPage = "pricing";
            layout("我的订单");
            classicRoot = true;
            JSONArray orders = response[0].optJSONArray("items");
            LinearLayout root = body;
            boolean alipayEnabled = alipayEnabled(pricing[0]);
            if (orders == null || orders.length() == 0) text("暂无订单。");
            if (orders != null) for (int index = 0; index < orders.length(); index++) {
                JSONObject order = orders.optJSONObject(index);
                body = ClassicUi.card(this, root);
                String state = order.optString("state");
                // Unrecognized states fall through to the pending label.
                String label = state.equals("paid") ? "已支付"
                        : state.equals("refunded") ? "已退款"
                        : state.equals("cancelled") ? "已取消"
                        : state.equals("failed") ? "支付失败" : "待支付";
                body.addView(ClassicUi.text(this, (order.optString("plan").equals("annual")
                        ? "年度服务" : "终身服务") + " · " + label, 18, ClassicUi.INK, true));
                text("金额：" + money(order.optLong("amount")));
                text("订单号：" + order.optString("id")
                        + "\n支付方式：" + (order.optString("channel").equals("alipay")
                        ? "支付宝" : "微信支付"));
                text("创建时间：" + new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.CHINA)
                        .format(new Date(order.optLong("created"))));
                // Verify, continue and cancel actions appear only for orders placed through the
                // Alipay channel, and only while that channel is enabled.
                if (alipayEnabled && order.optString("channel").equals("alipay")) {
                    button("核对付款结果", () -> verifyPayment(
                            me.optString("id"), order.optString("id")));
                    if (state.equals("pending")) {
                        // Continuing payment is hidden once a lifetime subscription exists, even
                        // for an order that is still pending.
                        if (!pricing[0].optBoolean("lifetime"))
                            button("继续支付", () -> continuePayment(order));
                        button("取消订单", () -> new AlertDialog.Builder(this)
                                .setMessage("确认取消这笔未完成订单？服务器会先核对是否已付款。")
                                .setNegativeButton("返回", null)
                                .setPositiveButton("取消订单", (d, i) -> {
                                    String accountId = me.optString("id");
                                    // After cancelling, the same page offset is reloaded so the
                                    // updated state appears in place.
                                    job(() -> online.requestForAccount(accountId,
                                            "/v1/subscription/orders/" + order.getString("id") +
                                                    "/cancel", "POST", new JSONObject()),
                                            () -> subscriptionOrders(offset));
                                }).show());
                    }
                }
                body = root;
            }
            // Steps back by 50 and clamps at zero. For example, offset 30 goes to 0 and offset 100
            // goes to 50. Forward paging uses the server's `nextOffset` while it is not null.
            if (offset > 0) button("上一页", () -> subscriptionOrders(Math.max(0, offset - 50)));
            if (!response[0].isNull("nextOffset"))
                button("下一页", () -> subscriptionOrders(response[0].optInt("nextOffset")));
            button("刷新订单", () -> subscriptionOrders(offset));
            button("返回服务套餐", this::classicPricing);
        });
    }

    /**
     * Root page of the media section; each button opens a separate media activity with the section
     * key.
     */
    private void mediaChooser() {
        classicPage = "media";
        layout("照片与视频");
        classicRoot = true;
        text("照片、视频与声音，都值得留下。选择内容后预览，再为本人资料指定接收人。");
        button("＋ 从相册添加照片 / 查看照片", () -> openClassicMedia(CloudPhotoActivity.class));
        button("＋ 从相册添加视频 / 查看视频", () -> openClassicMedia(CloudVideoActivity.class));
        button("录音与语音留言", () -> openClassicMedia(CloudAudioActivity.class));
    }

    /**
     * Builds a draft whose title is the chosen prompt. An empty prompt leaves out `title`, so the
     * editor's title field starts empty. A `put` failure becomes a toast.
     */
    private void promptNote(String prompt) {
        try {
            JSONObject draft = new JSONObject();
            if (!prompt.isEmpty()) draft.put("title", prompt);
            prepareNote(draft);
        } catch (Exception error) {
            Toast.makeText(this, error.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Adds a text view with tightened font padding and a bottom margin given in dp to `parent`,
     * not to `body`, so it can fill the rules box as well.
     */
    private TextView peaceText(LinearLayout parent, String value, int sp,
                               int color, boolean bold, int bottomDp) {
        TextView view = ClassicUi.text(this, value, sp, color, bold);
        view.setIncludeFontPadding(false);
        view.setLineSpacing(dp(1), 1f);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = dp(bottomDp);
        parent.addView(view, params);
        return view;
    }

    /**
     * Check-in page. Sealed accounts get a toast and stay on the current page, because the server
     * treats them as read-only.
     */
    private void confirmPeace() {
        if (me.optBoolean("sealed")) {
            Toast.makeText(this, "此账号已封存，只能读取", Toast.LENGTH_LONG).show();
            return;
        }
        classicPage = "checkin";
        // Empty title skips the shell heading; the page draws its own header texts.
        layout("");
        classicRoot = true;
        body.setPadding(dp(14), dp(8), dp(14), dp(6));
        peaceText(body, "30天平安确认", 14, ClassicUi.ACCENT, true, 5);
        peaceText(body, "慢慢的把事情安排好", 24, ClassicUi.INK, true, 6);
        peaceText(body, "每隔30天，告诉我们一次：‘我一切安好。’", 16,
                ClassicUi.MUTED, false, 6);
        LinearLayout rules = ClassicUi.col(this);
        rules.setPadding(dp(12), dp(10), dp(12), dp(4));
        rules.setBackground(ClassicUi.shape(this, 0xfffffcf8, 12));
        body.addView(rules, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        peaceText(rules, "① 你确认平安", 17, ClassicUi.INK, true, 3);
        peaceText(rules, "从本次确认起，重新计算30天。", 16,
                ClassicUi.MUTED, false, 5);
        peaceText(rules, "② 超过30天未确认", 17, ClassicUi.INK, true, 3);
        peaceText(rules, "服务有效期内，客服先联系你；无法联系时，再联系接收人或亲属核实。",
                16, ClassicUi.MUTED, false, 5);
        peaceText(rules, "③ 确需交付时，遵循你的安排", 17, ClassicUi.INK, true, 3);
        peaceText(rules, "人工核验确认离世、核实接收人身份后，才向你指定的人开放对应资料。",
                16, ClassicUi.MUTED, false, 6);
        ClassicUi.gap(this, body, 6);
        peaceText(body, "超时未确认不代表离世，也不会自动交付资料。",
                16, ClassicUi.ACCENT, true, 7);
        peaceText(body, "请提前设置联系人、接收人，并为资料指定接收人。",
                14, ClassicUi.MUTED, false, 5);
        peaceText(body, "提供定期平安确认与人工联系核实，不提供实时监护或紧急救援。",
                14, ClassicUi.MUTED, false, 4);
        // Posting a check-in returns the updated `me`. An active subscription then leads back
        // home; otherwise the pricing page follows. The same toast is shown either way.
        Button confirm = ClassicUi.button(this, body, "确定，我一切安好",
                true, () -> { if (!busy) job(
                () -> me = api("/v1/checkins", "POST", new JSONObject()),
                () -> {
                    if (me.optJSONObject("subscription") != null
                            && me.optJSONObject("subscription").optBoolean("active")) {
                        dashboard();
                    } else {
                        classicPricing();
                    }
                    Toast.makeText(this, "已确认，30天期限已更新", Toast.LENGTH_LONG).show();
                }); });
        confirm.setTextSize(17);
        LinearLayout.LayoutParams confirmParams =
                (LinearLayout.LayoutParams) confirm.getLayoutParams();
        // Adjusts the top margin on the params the button already has, keeping the rest of its
        // layout.
        confirmParams.topMargin = dp(4);
        confirm.setLayoutParams(confirmParams);

        LinearLayout nextRow = ClassicUi.row(this);
        body.addView(nextRow, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(40)));
        // The hint follows the cached subscription state at the time the page is drawn, matching
        // where the confirm button will lead.
        TextView mainHint = ClassicUi.text(this, me.optJSONObject("subscription") != null
                && me.optJSONObject("subscription").optBoolean("active")
                ? "有效服务内无需重复购买" : "下一步查看服务套餐", 14,
                ClassicUi.MUTED, false);
        nextRow.addView(mainHint, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView later = ClassicUi.text(this, "暂不确认，返回首页",
                14, ClassicUi.ACCENT, false);
        later.setGravity(Gravity.CENTER_VERTICAL);
        nextRow.addView(later, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        later.setOnClickListener(view -> { if (!busy) dashboard(); });
    }

    /**
     * Coming back to a visible dashboard, for example from a media activity, reloads counts that
     * may have changed there.
     */
    @Override protected void onResume() {
        super.onResume();
        if (updater != null) updater.onResume();
        if (me != null && online.loggedIn() && classicRoot
                && classicPage.equals("home") && !homeCountLabels.isEmpty())
            refreshHomeCounts();
    }

    /**
     * Reloads `/v1/me` off the UI thread and writes six section counts into the dashboard labels.
     * It does not use `job`, so no progress dialog appears and `busy` is not set.
     */
    private void refreshHomeCounts() {
        if (me == null || !online.loggedIn() || homeCountLabels.isEmpty()) return;
        // Taking a new generation makes any earlier in-flight count refresh obsolete.
        int generation = ++countGeneration;
        String accountId = me.optString("id");
        countStatus.setText("正在读取已录入数量…");
        for (String key : homeCountLabels.keySet())
            homeCountLabels.get(key).setText("…");
        new Thread(() -> {
            String error = null; JSONObject fresh = null;
            try {
                fresh = online.requestForAccount(accountId, "/v1/me", "GET", null);
                // Guards against the session switching accounts between the request and the reply.
                if (!accountId.equals(fresh.optString("id")))
                    throw new IOException("账号已变化，请重新登录");
                JSONObject counts = fresh.optJSONObject("counts");
                if (counts == null) throw new IOException("请先升级0.8.9服务器以显示数量");
                // All six keys must be present and non-negative. One missing or negative count
                // fails the whole refresh, and every label shows the not-fetched text.
                String[] required = {"family", "messages", "assets",
                        "documents", "media", "people"};
                for (String key : required)
                    if (!counts.has(key) || counts.getLong(key) < 0)
                        throw new IOException("服务器数量返回不完整");
            } catch (Exception exception) {
                error = exception.getMessage() != null ? exception.getMessage() : exception.toString();
            }
            String message = error; JSONObject loaded = fresh;
            runOnUiThread(() -> {
                // Drop results of an outdated request or when the home page is no longer shown.
                if (isFinishing() || isDestroyed() || generation != countGeneration
                        || me == null || !accountId.equals(me.optString("id"))
                        || !online.loggedIn() || !classicRoot
                        || !classicPage.equals("home")) return;
                // Only a complete reply replaces `me`; on error the old cached value stays.
                if (message == null) me = loaded;
                for (String key : homeCountLabels.keySet()) {
                    // Labels read their counts from the reply by the same keys they were
                    // registered under in `dashboard`.
                    String count = message == null
                            ? Long.toString(loaded.optJSONObject("counts")
                            .optLong(key)) : "未获取";
                    homeCountLabels.get(key).setText(count);
                }
                countStatus.setText(message == null
                        ? "数量已更新。照片、视频与语音汇总个人媒体；家族人物的媒体单独保存在人物名下。"
                        : "数量未更新：" + message + "。可点击刷新数量重试。");
            });
        }).start();
    }

    /**
     * Home page. Without cached account data it loads first and redraws itself from the job's
     * continuation.
     */
    private void dashboard() {
        if (me == null) { job(this::refresh, this::dashboard); return; }
        classicPage = "home";
        editingNote = false;
        layout("");
        classicRoot = true;
        // `root` keeps the page column while `body` is moved between cards; `body` is restored to
        // `root` before the count status is created.
        LinearLayout root = body;
        LinearLayout checkin = ClassicUi.card(this, body);
        checkin.setBackground(ClassicUi.shape(this, ClassicUi.ACCENT, 18));
        checkin.addView(ClassicUi.text(this, "30 天平安确认", 26, 0xffffffff, true));
        ClassicUi.gap(this, checkin, 10);
        checkin.addView(ClassicUi.text(this, "今天，也给未来一份安心",
                17, 0xfffce9de, false));
        // The hero button opens the check-in page instead of posting directly, so the rules are
        // shown before confirming.
        ClassicUi.button(this, checkin, "我一切安好", false,
                () -> { if (!busy) confirmPeace(); });
        ClassicUi.gap(this, checkin, 8);
        checkin.addView(ClassicUi.text(this, "上次确认：" + date("lastCheckin")
                + "\n下次确认：" + date("dueAt"), 12, 0xfffce9de, false));

        ClassicUi.heading(this, root, "迷层 · 留下真实的你",
                "定期确认平安，记录生活，把重要的事留给指定的人。");
        body = ClassicUi.card(this, root);
        body.addView(ClassicUi.text(this, "有些话，值得好好留下",
                21, ClassicUi.INK, true));
        text("一句心事、一张照片、一段声音。");
        button("＋ 留下一点今天", () -> promptNote(""));
        body = ClassicUi.card(this, root);
        body.addView(ClassicUi.text(this, "此刻，想从哪句话开始？",
                18, ClassicUi.INK, true));
        for (String seed : CLASSIC_PROMPTS)
            ClassicUi.button(this, body, seed, false, () -> {
                if (!busy) promptNote(seed);
            });
        // `pages` and `labels` are parallel arrays, and each page key must also be one of the
        // count keys required by `refreshHomeCounts`.
        String[] pages = {"family", "messages", "assets", "documents",
                "media", "people"};
        String[] labels = {"家族记忆 · 族谱与人物", "个人留言", "资产线索",
                "重要资料", "照片、视频与语音", "指定接收人"};
        for (int index = 0; index < pages.length; index++) {
            String page = pages[index];
            LinearLayout action = ClassicUi.card(this, root);
            LinearLayout line = ClassicUi.row(this);
            line.addView(ClassicUi.text(this, labels[index], 18, ClassicUi.INK, true),
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            TextView count = ClassicUi.text(this, "…", 18, ClassicUi.ACCENT, true);
            count.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            count.setSingleLine(true); count.setMinWidth(dp(44));
            count.setPadding(dp(12), 0, 0, 0);
            line.addView(count, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            // Registering the label both makes it refreshable and marks the dashboard as visible
            // for `onResume`.
            homeCountLabels.put(page, count);
            action.addView(line, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            // The whole card is the tap target; taps are dropped while a job runs.
            action.setOnClickListener(view -> { if (!busy) navigateClassic(page); });
        }
        body = ClassicUi.card(this, root);
        body.addView(ClassicUi.text(this, "我接收的资料", 21, ClassicUi.INK, true));
        text("查看已核验并交付给我的留言、照片、视频、语音和资产线索。");
        button("进入我接收的资料", () -> navigateClassic("received"));
        body = root;
        countStatus = ClassicUi.text(this, "正在读取已录入数量…", 13,
                ClassicUi.MUTED, false);
        refreshHomeCounts();
        // The update check runs one second later through screenHandler, so leaving the dashboard
        // before then cancels it.
        screenHandler.postDelayed(() -> { if (updater != null) updater.check(false); }, 1000);
    }

    /**
     * Shared page for recipients and relatives. A prior `relatives` key is kept; anything else
     * becomes `people`. Contacts are always reloaded before drawing.
     */
    private void contactsPage() {
        if (!classicPage.equals("relatives")) classicPage = "people";
        job(this::refresh, () -> {
            boolean relativesPage = classicPage.equals("relatives");
            layout(relativesPage ? "亲属联系" : "接收安排");
            classicRoot = true;
            text(relativesPage ? "无法联系本人时，用于核实情况的亲属。"
                    : "每份资料和留言都可以分别指定接收人。");
            button(relativesPage ? "＋ 添加亲属" : "＋ 添加接收人",
                    () -> editContact(null));
            if (!relativesPage) button("接收账号邀请与确认", this::recipientLinks);
            ClassicUi.gap(this, body, 20);
            LinearLayout rows = body; int shown = 0;
            for (int i = 0; i < contacts.length(); i++) {
                JSONObject contact = contacts.optJSONObject(i);
                // The relatives page shows only contacts of kind `relative`; the recipients page
                // shows every other kind.
                if (relativesPage != contact.optString("kind").equals("relative")) continue;
                shown++; body = ClassicUi.card(this, rows);
                body.addView(ClassicUi.text(this, contact.optString("name") + " · "
                        + contact.optString("relation"), 18, ClassicUi.INK, true));
                text(contact.optString("phone") + "\n" + contact.optString("email"));
                if (!contact.optString("note").isEmpty()) text(contact.optString("note"));
                ClassicUi.button(this, body, "编辑联系人", false, () -> {
                    if (!busy) editContact(contact);
                });
                ClassicUi.button(this, body, "删除", false, () -> {
                    if (busy) return;
                    new AlertDialog.Builder(this).setTitle("删除联系人？")
                            .setMessage("已被资料指定的接收人，需要先修改对应资料的接收安排。")
                            .setNegativeButton("取消", null)
                            .setPositiveButton("删除", (d, w) -> job(() -> {
                                // Deletes on the server, then reloads contacts in the same job so
                                // the redrawn page reflects the deletion.
                                api("/v1/contacts/" + contact.optString("id"), "DELETE", null);
                                refresh();
                            }, this::contactsPage)).show();
                });
                body = rows;
            }
            // An empty list still gets a hint card, so the page is never blank under its buttons.
            if (shown == 0) {
                body = ClassicUi.card(this, rows);
                body.addView(ClassicUi.text(this, "添加一位信任的人", 18, ClassicUi.INK, true));
                text("填写姓名、关系和联系方式。");
                body = rows;
            }
            // Offered only when the activity was opened with a local contact draft to import.
            if (getIntent().hasExtra("contactDraft"))
                button("同步旧版联系人", this::reviewLocalContacts);
        });
    }

    /**
     * Drawn from the cached `me` without reloading, and assumes a `profile` object is present.
     */
    private void accountPage() {
        classicPage = "account";
        layout("个人账户");
        classicRoot = true;
        text("姓名、联系方式、备注和密码均可随时更改。");
        JSONObject profile = me.optJSONObject("profile");
        LinearLayout root = body;
        body = ClassicUi.card(this, root);
        // Uses the account name when the profile has no `name` key.
        body.addView(ClassicUi.text(this,
                profile.optString("name", me.optString("username")),
                23, ClassicUi.INK, true));
        text("登录账号：" + me.optString("username"));
        String[][] values = {{"phone", "联系手机"}, {"email", "联系邮箱"}, {"city", "所在城市"}, {"bio", "个人备注"}};
        for (String[] value : values) {
            body.addView(ClassicUi.text(this, value[1], 13, ClassicUi.MUTED, false));
            text(profile.optString(value[0]).isEmpty() ? "尚未填写" : profile.optString(value[0]));
        }
        text(me.optBoolean("phoneVerified") ? "联系手机：已通过短信验证"
                : "联系手机：尚未验证");
        button("验证 / 更换手机号", this::bindPhone);
        button("编辑个人资料", this::editProfile);
        text(subscriptionLabel(me.optJSONObject("subscription")));
        button("查看服务套餐", this::classicPricing);
        button("我的订单", () -> subscriptionOrders(0));
        // The label and the action each read the password-setup flag, so the action follows the
        // flag's state at tap time.
        button(me.optBoolean("passwordSetupRequired") ? "设置登录密码" : "修改登录密码", () -> {
            if (me.optBoolean("passwordSetupRequired")) initialPassword();
            else changePassword();
        });
        button("设置 / 更新恢复码", this::rotateRecovery);
        // Local `me` and `contacts` are cleared even when the logout call throws; in that case the
        // error dialog appears instead of running `login` as the continuation.
        button("退出 / 切换账户", () -> job(() -> { try { online.logout(); } finally { me = null;
            contacts = new JSONArray(); } }, this::login));
        body = ClassicUi.card(this, root);
        body.addView(ClassicUi.text(this, "接收安排", 18, ClassicUi.INK, true));
        button("接收账号安排", this::recipientLinks);
        button("我接收的资料", this::receivedHome);
        body = root;
    }

    /**
     * Changing the password ends the local session: the session is cleared and `me` dropped, then
     * login is shown.
     */
    private void changePassword() {
        layout("修改密码");
        EditText oldPassword = field("当前密码", "", true);
        EditText newPassword = field("新密码（6—128位）", "", true);
        EditText repeat = field("再次输入新密码", "", true);
        button("保存新密码", () -> {
            String replacement = newPassword.getText().toString();
            if (!replacement.equals(repeat.getText().toString())) {
                Toast.makeText(this, "两次密码不一致", Toast.LENGTH_LONG).show(); return;
            }
            job(() -> {
                api("/v1/auth/password", "POST", new JSONObject()
                        .put("oldPassword", oldPassword.getText().toString())
                        .put("newPassword", replacement));
                online.clear(); me = null;
            }, () -> { login(); Toast.makeText(this, "密码已更新，请重新登录", Toast.LENGTH_LONG).show(); });
        });
    }

    /**
     * Generates a new recovery code after password confirmation and shows it once before returning
     * to the account page.
     */
    private void rotateRecovery() {
        layout("设置账号恢复码");
        text("生成新恢复码后，旧恢复码立即失效。请先核对当前账号。");
        EditText password = field("当前密码", "", true);
        JSONObject[] rotated = {null};
        button("生成新恢复码", () -> job(() -> rotated[0] = api("/v1/accounts/recovery", "POST",
                new JSONObject().put("password", password.getText().toString())), () -> {
            password.setText(""); showRecovery(rotated[0].optString("recoveryCode"), this::accountPage);
        }));
    }

    /**
     * Sends all five profile fields, trimmed and possibly empty, as one PUT. The response replaces
     * `me`, and the flow returns to the dashboard.
     */
    private void editProfile() {
        JSONObject profile = me.optJSONObject("profile");
        layout("服务器本人资料");
        text("直接修改手机号码会清除验证状态；可返回个人账户重新验证。");
        String[] names = {"name", "phone", "email", "city", "bio"};
        String[] labels = {"姓名", "手机", "邮箱", "城市", "备注"};
        EditText[] fields = new EditText[names.length];
        for (int i = 0; i < names.length; i++)
            fields[i] = field(labels[i], profile.optString(names[i]), false);
        button("保存到服务器", () -> {
            JSONObject next = new JSONObject();
            try {
                for (int i = 0; i < names.length; i++)
                    next.put(names[i], fields[i].getText().toString().trim());
            } catch (Exception ignored) { return; }
            job(() -> { me = api("/v1/me", "PUT", next); }, this::dashboard);
        });
        button("取消", this::dashboard);
    }

    /**
     * Add or edit form for a contact. A null `old` creates a new contact with POST; otherwise the
     * contact is replaced by id with PUT.
     */
    private void editContact(JSONObject old) {
        JSONObject item = old == null ? new JSONObject() : old;
        layout("服务器联系人");
        Spinner kind = new Spinner(this);
        kind.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item,
                new String[]{"接收人", "亲属"}));
        // `&&` binds before `||`: a new contact opened from the relatives page, or any existing
        // contact of kind `relative`, preselects the relative entry.
        kind.setSelection(old == null && classicPage.equals("relatives")
                || "relative".equals(item.optString("kind")) ? 1 : 0);
        body.addView(kind);
        String[] names = {"name", "relation", "phone", "email", "note"};
        String[] labels = {"姓名", "与你的关系", "手机", "邮箱", "备注"};
        EditText[] fields = new EditText[names.length];
        for (int i = 0; i < names.length; i++)
            fields[i] = field(labels[i], item.optString(names[i]), false);
        button("保存到服务器", () -> {
            JSONObject next = new JSONObject();
            try {
                // Spinner position 1 maps to `relative`; any other position maps to `recipient`.
                next.put("kind", kind.getSelectedItemPosition() == 1 ? "relative" : "recipient");
                for (int i = 0; i < names.length; i++)
                    next.put(names[i], fields[i].getText().toString().trim());
            } catch (Exception ignored) { return; }
            job(() -> {
                api("/v1/contacts" + (old == null ? "" : "/" + old.optString("id")),
                        old == null ? "POST" : "PUT", next);
                refresh();
            }, this::dashboard);
        });
        button("取消", this::dashboard);
    }

    /**
     * Reloads server contacts before redrawing the review, so duplicates saved since the last
     * review are detected.
     */
    private void reviewLocalContacts() {
        if (!getIntent().hasExtra("contactDraft")) return;
        job(this::refresh, this::renderContactReview);
    }

    /**
     * Routes after login or a new intent. A `classicPage` extra wins over the boolean flags, and
     * each extra is removed before acting so a later entry does not repeat the jump.
     */
    private void contactEntry() {
        if (getIntent().hasExtra("classicPage")) {
            String target = getIntent().getStringExtra("classicPage");
            getIntent().removeExtra("classicPage");
            navigateClassic(target);
            return;
        }
        if (getIntent().getBooleanExtra("openAssets", false)) {
            getIntent().removeExtra("openAssets");
            // The dashboard is drawn first so that returning from the launched activity lands on
            // home.
            dashboard();
            startActivity(new Intent(this, CloudAssetActivity.class));
        } else if (getIntent().getBooleanExtra("openAudios", false)) {
            getIntent().removeExtra("openAudios");
            dashboard();
            startActivity(new Intent(this, CloudAudioActivity.class));
        } else if (getIntent().getBooleanExtra("openVideos", false)) {
            getIntent().removeExtra("openVideos");
            dashboard();
            startActivity(new Intent(this, CloudVideoActivity.class));
        } else if (getIntent().getBooleanExtra("openPhotos", false)) {
            getIntent().removeExtra("openPhotos");
            dashboard();
            startActivity(new Intent(this, CloudPhotoActivity.class));
        } else if (getIntent().getBooleanExtra("openNotes", false)) {
            getIntent().removeExtra("openNotes");
            notesHome();
        } else if (getIntent().hasExtra("contactDraft")) {
            renderContactReview();
        } else dashboard();
    }

    /**
     * Parses the local draft from the intent, compares it with server contacts through
     * `ContactSyncPlan.review`, and lets the user tick rows that can be added. Any parse or lookup
     * error shows a dialog whose only action closes the activity.
     */
    private void renderContactReview() {
        try {
            JSONArray draft = new JSONArray(getIntent().getStringExtra("contactDraft"));
            List<ContactSyncPlan.Row> rows = ContactSyncPlan.review(draft, contacts);
            String accountId = me.getString("id");
            String accountName = me.optString("username");
            layout("选择要同步的联系人");
            text("来源：本机账号 " + getIntent().getStringExtra("localAccount")
                    + "\n目标：账号 " + accountName);
            int selectable = 0;
            for (ContactSyncPlan.Row row : rows) if (row.canAdd()) selectable++;
            // Summary counts. For example, five rows with three addable produce totals of 5, 3 and
            // 2.
            text("共 " + rows.size() + " 位 · 可选择 " + selectable + " 位 · 暂不新增 "
                    + (rows.size() - selectable) + " 位");
            text("点击方框或姓名即可勾选。同类型、同手机号的已有记录不重复新增；资料不完整的联系人请先返回本机修改。此次只同步联系方式，不上传照片、留言或资料接收安排，也不会联系对方。");

            // Parallel lists: index i of `boxes` and of `selectableContacts` refer to the same
            // row, because both are appended only for addable rows and in the same order.
            List<CheckBox> boxes = new ArrayList<>();
            List<JSONObject> selectableContacts = new ArrayList<>();
            TextView selectedCount = new TextView(this);
            selectedCount.setTextSize(18);
            body.addView(selectedCount);
            // The sync button is created before the selection updater so the updater can relabel
            // it; it is added to the page only when something is selectable.
            Button sync = new Button(this);
            // Recounts ticked boxes on every change and disables syncing at zero.
            Runnable updateSelection = () -> {
                int selected = 0;
                for (CheckBox box : boxes) if (box.isChecked()) selected += 1;
                selectedCount.setText("已选择 " + selected + " 位 / 可选择 " + boxes.size() + " 位");
                sync.setText("同步所选联系人（" + selected + "）");
                sync.setEnabled(selected > 0);
            };

            if (selectable > 0) {
                button("全选可同步的联系人", () -> {
                    for (CheckBox box : boxes) box.setChecked(true);
                });
                button("取消全选", () -> {
                    for (CheckBox box : boxes) box.setChecked(false);
                });
            }

            for (ContactSyncPlan.Row row : rows) {
                JSONObject contact = row.contact;
                String line = (contact.optString("kind").equals("relative")
                        ? "亲属" : "接收人") + " · " + contact.optString("name") + "\n"
                        + contact.optString("phone") + " · " + contact.optString("relation");
                if (!contact.optString("email").isEmpty()) line += "\n邮箱：" + contact.optString("email");
                if (!contact.optString("note").isEmpty()) line += "\n备注：" + contact.optString("note");
                CheckBox box = new CheckBox(this);
                box.setTextSize(17);
                box.setText(line + (row.canAdd() ? "\n可选择同步"
                        : "\n不可勾选：" + row.reason));
                box.setButtonTintList(ColorStateList.valueOf(
                        row.canAdd() ? ClassicUi.ACCENT : 0xff8c8179));
                box.setTextColor(row.canAdd() ? 0xff302820 : 0xff756a62);
                box.setChecked(false);
                box.setEnabled(row.canAdd());
                // Minimum height converted with density but truncated, without the rounding `dp`
                // applies.
                box.setMinHeight((int) (64 * getResources().getDisplayMetrics().density));
                box.setPadding(8, 16, 8, 16);
                body.addView(box, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
                if (row.canAdd()) {
                    boxes.add(box);
                    selectableContacts.add(contact);
                    // Only addable rows get a listener; disabled rows never change the count.
                    box.setOnCheckedChangeListener((buttonView, checked) -> updateSelection.run());
                }
            }
            // Initial run sets the count text and leaves the sync button disabled, since every box
            // starts unticked.
            updateSelection.run();
            if (selectable > 0) {
                body.addView(sync);
                sync.setOnClickListener(view -> {
                    if (busy) return;
                    List<JSONObject> selected = new ArrayList<>();
                    for (int index = 0; index < boxes.size(); index += 1)
                        if (boxes.get(index).isChecked()) selected.add(selectableContacts.get(index));
                    // A click with nothing ticked does nothing, even though the button is normally
                    // disabled in that state.
                    if (selected.isEmpty()) return;
                    new AlertDialog.Builder(this).setTitle("确认同步到 " + accountName + "？")
                            .setMessage("将提交所选 " + selected.size()
                                    + " 位联系人的姓名、关系、手机号、邮箱和备注。本机原记录保留，服务器已有记录不会被覆盖。")
                            .setNegativeButton("取消", null)
                            .setPositiveButton("确认新增", (dialog, which) -> syncSelectedContacts(accountId, selected))
                            .show();
                });
            } else {
                text("当前没有可新增的联系人。若上方提示服务器已有，说明无需重复同步；若提示资料不完整或本机重复，请返回本机编辑后重新进入。");
            }
            button("重新核对服务器记录", this::reviewLocalContacts);
            button("查看服务器已有联系人", this::dashboard);
            button("返回本机修改联系人", this::finish);
        } catch (Exception unreadable) {
            new AlertDialog.Builder(this).setMessage("无法读取同步名单，请返回本机重新准备。")
                    .setPositiveButton("返回本机", (dialog, which) -> finish()).show();
        }
    }

    /**
     * Fetches the latest server contacts, skips any contact `ContactSyncPlan.exists` finds there,
     * and posts the rest one at a time with a 250 ms pause before each POST.
     */
    private void syncSelectedContacts(String accountId, List<JSONObject> selected) {
        int[] result = {0}; int[] skipped = {0};
        job(() -> {
            try {
                JSONArray latest = online.requestForAccount(accountId,
                        "/v1/contacts", "GET", null).getJSONArray("items");
                for (JSONObject contact : selected) {
                    if (ContactSyncPlan.exists(contact, latest)) {
                        skipped[0] += 1;
                        continue;
                    }
                    Thread.sleep(250);
                    // Each created contact is appended to `latest`, so a later duplicate within
                    // the same batch is also skipped.
                    latest.put(online.requestForAccount(accountId, "/v1/contacts", "POST",
                            ContactSyncPlan.payload(contact)));
                    result[0] += 1;
                }
                // `contacts` is replaced only after every selected contact was handled. A failure
                // leaves the cached list as it was.
                contacts = latest;
            } catch (Exception error) {
                // The rethrown message carries how many contacts were added and skipped before the
                // failure, so the job's error dialog reports partial progress.
                throw new IOException("本次已确认新增 " + result[0] + " 位、跳过 "
                        + skipped[0] + " 位。同步中断：" + error.getMessage()
                        + "。如最后一条已提交但响应丢失，请先重新核对名单，已保存的记录会跳过。");
            }
        }, () -> {
            dashboard();
            new AlertDialog.Builder(this).setTitle("联系人同步完成")
                    .setMessage("新增 " + result[0] + " 位，跳过已有联系人 " + skipped[0]
                            + " 位。\n本机记录保留；以后修改暂不会自动同步。")
                    .setPositiveButton("知道了", null).show();
        });
    }

    /**
     * True while the note editor is open. `leaveNote`, back navigation, the shell tabs and the
     * updater gate all consult it.
     */
    private boolean editingNote = false;

    /**
     * Runs `action` at once when no draft is open; otherwise it runs only after the user agrees to
     * discard the draft, which also clears the flag.
     */
    private void leaveNote(Runnable action) {
        if (!editingNote) { action.run(); return; }
        new AlertDialog.Builder(this).setTitle("离开编辑？")
                .setMessage("未保存的文字会丢失，请先保存到云端。此次不会修改服务器已有留言。")
                .setNegativeButton("继续编辑", null)
                .setPositiveButton("放弃编辑", (d, w) -> { editingNote = false; action.run(); })
                .show();
    }

    /**
     * Back priority: ignored while busy, then the family UI's own history, then the note-draft
     * guard, then a sub-page returns to its section root, then a non-home root returns home, and
     * only then the activity closes.
     */
    @Override
    public void onBackPressed() {
        if (busy) return;
        // The family UI gets the first chance and consumes back while it has its own screens to
        // unwind.
        if (originalFamilyVisible && originalFamilyUi != null && originalFamilyUi.back()) return;
        if (editingNote) { leaveNote(this::notesHome); return; }
        if (online.loggedIn() && !classicRoot) { navigateClassic(classicPage); return; }
        if (online.loggedIn() && !classicPage.equals("home")) { navigateClassic("home"); return; }
        super.onBackPressed();
    }

    private String noteTime(long value) {
        return new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.CHINA).format(new Date(value));
    }

    /**
     * Lists note titles with their update times. The editing flag is reset only once the list has
     * loaded, so a failed load keeps the draft guard active.
     */
    private void notesHome() {
        classicPage = "messages";
        JSONObject[] response = {null};
        String accountId = me.optString("id");
        // Account id captured on the UI thread pins the list request to the current account.
        job(() -> response[0] = online.requestForAccount(accountId,
                "/v1/notes", "GET", null), () -> {
            editingNote = false;
            layout("个人留言"); classicRoot = true;
            text("想说的话可以慢慢写，随时回来修改。");
            button("＋ 写一封留言", () -> prepareNote(new JSONObject()));
            ClassicUi.gap(this, body, 20);
            JSONArray notes = response[0].optJSONArray("items");
            LinearLayout rows = body;
            if (notes == null || notes.length() == 0) {
                body = ClassicUi.card(this, rows);
                body.addView(ClassicUi.text(this, "把心意留在这里", 18, ClassicUi.INK, true));
                text("每份留言指定接收人，随时回来查看或修改。");
                body = rows;
            }
            if (notes != null) for (int i = 0; i < notes.length(); i++) {
                JSONObject note = notes.optJSONObject(i); body = ClassicUi.card(this, rows);
                body.setBackground(ClassicUi.shape(this, 0xfffff8ed, 14));
                body.addView(ClassicUi.text(this, note.optString("title"),
                        20, ClassicUi.INK, true));
                text("更新于 " + noteTime(note.optLong("updated")));
                button("查看 / 编辑留言", () -> loadNote(note.optString("id")));
                body = rows;
            }
            ClassicUi.button(this, body, "刷新留言", false, () -> { if (!busy) notesHome(); });
        });
    }

    /**
     * Loads the note and current contacts together so recipient ids can be resolved to names on
     * the detail page.
     */
    private void loadNote(String noteId) {
        JSONObject[] loadedNote = {null};
        String accountId = me.optString("id");
        job(() -> {
            loadedNote[0] = online.requestForAccount(accountId,
                    "/v1/notes/" + noteId, "GET", null);
            contacts = online.requestForAccount(accountId, "/v1/contacts", "GET", null)
                    .getJSONArray("items");
        }, () -> showNote(loadedNote[0]));
    }

    /**
     * Resolves each recipient id to "name（relation）" by scanning `contacts`. An id with no match
     * gets a placeholder. For example, ids a and b with only a known produce a's label followed by
     * the placeholder, joined with "、".
     */
    private String noteRecipients(JSONObject note) {
        JSONArray ids = note.optJSONArray("recipientIds");
        List<String> names = new ArrayList<>();
        if (ids != null) for (int i = 0; i < ids.length(); i++) {
            String id = ids.optString(i); String label = "接收人记录待刷新";
            for (int contactIndex = 0; contactIndex < contacts.length(); contactIndex++) {
                JSONObject contact = contacts.optJSONObject(contactIndex);
                if (id.equals(contact.optString("id")))
                    label = contact.optString("name") + "（" + contact.optString("relation") + "）";
            }
            names.add(label);
        }
        return TextUtils.join("、", names);
    }

    /**
     * Read-only note view. It resets `editingNote`, so reaching it after a save ends the draft
     * guard.
     */
    private void showNote(JSONObject note) {
        editingNote = false;
        layout(note.optString("title"));
        text("服务器账号：" + me.optString("username"));
        text(note.optString("body"));
        text("指定接收人：" + noteRecipients(note));
        text("服务器保存时间：" + noteTime(note.optLong("updated")));
        button("编辑文字或接收人", () -> prepareNote(note));
        button("删除这条云端留言", () -> new AlertDialog.Builder(this)
                .setTitle("删除云端留言？").setMessage("将从当前服务器账号删除这条留言及其接收安排。本机原有留言不受影响。")
                .setNegativeButton("取消", null).setPositiveButton("删除", (d, w) -> {
                    String accountId = me.optString("id");
                    // The note's version goes with the delete as a query parameter.
                    job(() -> online.requestForAccount(accountId, "/v1/notes/" + note.optString("id")
                            + "?version=" + note.optInt("version"), "DELETE", null), this::notesHome);
                }).show());
        button("返回留言列表", this::notesHome);
    }

    /**
     * Reloads contacts so the editor offers current recipients, then opens it for the same
     * account.
     */
    private void prepareNote(JSONObject note) {
        String accountId = me.optString("id");
        job(() -> contacts = online.requestForAccount(accountId,
                "/v1/contacts", "GET", null).getJSONArray("items"),
                () -> editCloudNote(note, accountId));
    }

    /**
     * Note editor. It sets `editingNote` right after `layout`, because `layout` itself does not
     * touch that flag.
     */
    private void editCloudNote(JSONObject note, String accountId) {
        layout("编辑云端文字留言"); editingNote = true;
        text("保存到服务器账号：" + me.optString("username")
                + "\n填写文字并选择接收人。收到服务器成功响应后才算保存；退出或关闭App前请先保存。");
        EditText title = field("标题（必填，最多100字）", note.optString("title"), false);
        title.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
        EditText content = new EditText(this); content.setHint("今天，有什么话没有说出口？");
        content.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE); content.setMinLines(6);
        content.setGravity(Gravity.TOP); content.setSaveEnabled(false);
        content.setFilters(new InputFilter[]{new InputFilter.LengthFilter(3000)});
        content.setText(note.optString("body"));
        body.addView(content);
        text("这条留言留给谁？（必选，最多10人）");
        List<CheckBox> choices = new ArrayList<>(); List<String> contactIds = new ArrayList<>();
        JSONArray selected = note.optJSONArray("recipientIds");
        for (int i = 0; i < contacts.length(); i++) {
            JSONObject contact = contacts.optJSONObject(i);
            // Only contacts of kind `recipient` can be chosen for a note; relatives are left out.
            if (!"recipient".equals(contact.optString("kind"))) continue;
            String id = contact.optString("id");
            CheckBox choice = new CheckBox(this);
            choice.setText(contact.optString("name") + " · " + contact.optString("relation")
                    + "\n" + contact.optString("phone"));
            choice.setMinHeight((int) (56 * getResources().getDisplayMetrics().density));
            // Pre-ticks contacts already listed in the note's `recipientIds`.
            if (selected != null) for (int j = 0; j < selected.length(); j++) if (id.equals(selected.optString(j)))
                choice.setChecked(true);
            body.addView(choice); choices.add(choice); contactIds.add(id);
        }
        if (contactIds.isEmpty()) {
            text("尚无服务器接收人。请先在服务器账户添加接收人，或从本机联系人入口同步，再来写留言。");
            button("返回服务器账户添加接收人", () -> leaveNote(this::dashboard));
        }
        // A new note gets a client-generated id, so both creation and later updates are a PUT to
        // `/v1/notes/{id}`.
        String finalId = note.optString("id", UUID.randomUUID().toString());
        // Version 0 marks a new note; an existing note sends the version it was loaded with.
        int version = note.optInt("version", 0);
        button("保存文字及接收安排到云端", () -> {
            try {
                JSONArray recipientIds = new JSONArray();
                for (int i = 0; i < choices.size(); i++)
                    if (choices.get(i).isChecked()) recipientIds.put(contactIds.get(i));
                String noteTitle = title.getText().toString().trim();
                String noteBody = content.getText().toString().trim();
                // Title and body must be non-empty after trimming, with 1 to 10 recipients. The
                // input filters already cap the length at 100 and 3000 characters.
                if (noteTitle.isEmpty() || noteBody.isEmpty() || recipientIds.length() == 0
                        || recipientIds.length() > 10) {
                    Toast.makeText(this, "请填写标题、正文并选择1到10位接收人",
                            Toast.LENGTH_LONG).show(); return;
                }
                JSONObject request = new JSONObject().put("title", noteTitle)
                        .put("body", noteBody).put("recipientIds", recipientIds)
                        .put("version", version);
                JSONObject[] saved = {null};
                job(() -> saved[0] = online.requestForAccount(accountId,
                        "/v1/notes/" + finalId, "PUT", request), () -> {
                    showNote(saved[0]);
                    Toast.makeText(this, "文字和接收安排已保存到服务器", Toast.LENGTH_LONG).show();
                });
            } catch (Exception error) {
                Toast.makeText(this, "留言内容无法准备，请重试", Toast.LENGTH_LONG).show();
            }
        });
        button("返回云端列表 / 核对服务器版本", () -> leaveNote(this::notesHome));
    }

    /**
     * Maps family link and heir states to labels; an unknown state is shown as its raw string.
     */
    private String familyState(String state) {
        switch (state) {
            case "pending": return "等待对方确认";
            case "confirmed": return "双方已确认";
            case "rejected": return "已拒绝";
            case "revoked": return "已撤回";
            case "invited": return "等待传承人接受";
            case "accepted": return "传承人已接受";
            case "review": return "等待管理员核验";
            case "transferred": return "已移交";
            default: return state;
        }
    }

    /**
     * Loads the family tree. A failure whose message equals the server's tree-not-found text means
     * no tree yet and shows the create form; any other error is rethrown to the job.
     */
    private void familyHome() {
        JSONObject[] response = {null};
        job(() -> {
            try { response[0] = api("/v1/family", "GET", null); }
            catch (Exception error) { if (!"族谱不存在".equals(error.getMessage())) throw error; }
        }, () -> {
            if (response[0] == null) {
                layout("建立家族树"); text("从你自己开始，逐步添加父母、配偶和子女。人物资料保存到当前账号，默认不对其他用户公开。");
                EditText name = field("本人姓名", me.optJSONObject("profile").optString("name"), false);
                button("创建我的家族树", () -> job(() -> {
                    // The first person gets a client-generated id and becomes `self`, saved at
                    // version 0 with no parents.
                    String selfId = UUID.randomUUID().toString();
                    JSONObject self = new JSONObject().put("id", selfId).put("name", name.getText().toString())
                            .put("parents", new JSONArray()).put("gender", "unknown").put("lifeStatus", "alive");
                    familyTree = api("/v1/family", "PUT", new JSONObject().put("version", 0)
                            .put("self", selfId).put("people", new JSONArray().put(self)));
                }, this::familyTreeScreen));
            } else { familyTree = response[0]; familyTreeScreen(); }
        });
    }

    private FamilyClassicUi originalFamilyUi;
    private boolean originalFamilyVisible = false;
    private JSONObject classicFamilyViewport;
    private FamilyTreeView classicFamilyCanvas;

    /**
     * Hands the tree to `FamilyClassicUi` through a host callback object and marks it visible so
     * back presses are delegated to it.
     */
    private void familyTreeScreen() {
        classicPage = "family";
        classicRoot = true;
        originalFamilyVisible = true;
        originalFamilyUi = new FamilyClassicUi(this, new FamilyClassicUi.Host() {
            @Override public JSONObject tree() { return familyTree; }
            @Override public boolean frozenSelf(JSONObject person) {
                return familyTree.optBoolean("frozen")
                        && person.optString("id").equals(familyTree.optString("self"));
            }
            // The host's save runs as a job; the PUT response replaces `familyTree` before the
            // UI's `done` callback runs.
            @Override public void save(JSONObject fresh, Runnable done) {
                job(() -> familyTree = api("/v1/family", "PUT", fresh), done);
            }
            @Override public void records(LinearLayout host, JSONObject person) {
                classicFamilyRecords(host, person);
            }
            @Override public void deletePerson(JSONObject person) { deleteFamilyPerson(person); }
            @Override public void home() { originalFamilyVisible = false; dashboard(); }
            // The network menu is a normal page, so family back handling is switched off before
            // drawing it.
            @Override public void network() {
                originalFamilyVisible = false;
                layout("网络寻亲与传承");
                button("寻找共同祖先", CloudActivity.this::familySearch);
                button("认亲确认与辈分", CloudActivity.this::familyLinks);
                button("族谱传承安排", CloudActivity.this::familyHeirs);
                button("刷新族谱", CloudActivity.this::familyHome);
                button("返回族谱", CloudActivity.this::familyTreeScreen);
            }
        });
        originalFamilyUi.open();
    }

    /**
     * Media and text options for one person. When the person is the tree's `self` and the tree
     * belongs to another account, only a notice is shown and the method returns.
     */
    private void classicFamilyRecords(LinearLayout host, JSONObject person) {
        TextView heading = ClassicUi.text(this,
                person.optString("name") + "的照片、视频和文字", 20, ClassicUi.INK, true);
        heading.setPadding(0, dp(16), 0, 0); host.addView(heading);
        host.addView(ClassicUi.text(this, "在这里添加的内容，会保存在此人物名下。",
                13, ClassicUi.MUTED, false));
        boolean personalPrivate = person.optString("id").equals(familyTree.optString("self"))
                && !familyTree.optString("owner").equals(me.optString("id"));
        if (personalPrivate) {
            host.addView(ClassicUi.text(this, "本人的私密照片和视频按其接收安排交付，请在‘收到的资料’中查看。",
                    14, ClassicUi.MUTED, false));
            return;
        }
        // Empty strings mean "own person" and "own tree". Otherwise the person id and the owner id
        // are passed to the media activities.
        String targetPerson = person.optString("id").equals(familyTree.optString("self"))
                ? "" : person.optString("id");
        String recipientOwner = familyTree.optString("owner").equals(me.optString("id"))
                ? "" : familyTree.optString("owner");
        Runnable photos = () -> startActivity(new Intent(this, CloudPhotoActivity.class)
                .putExtra("familyPerson", targetPerson).putExtra("familyOwner", recipientOwner));
        Runnable videos = () -> startActivity(new Intent(this, CloudVideoActivity.class)
                .putExtra("familyPerson", targetPerson).putExtra("familyOwner", recipientOwner));
        ClassicUi.button(this, host, "＋ 添加照片", true, photos);
        ClassicUi.button(this, host, "＋ 添加视频", true, videos);
        // The text button is hidden only for the tree's `self` person when the tree is frozen.
        if (!familyTree.optBoolean("frozen") || !person.optString("id").equals(familyTree.optString("self")))
            ClassicUi.button(this, host, "＋ 添加文字（事迹 / 留言）", true, () -> originalFamilyUi.editPerson(person));
        TextView saved = ClassicUi.text(this, "已保存的内容", 17, ClassicUi.INK, true);
        saved.setPadding(0, dp(24), 0, dp(12)); host.addView(saved);
        if (!person.optString("source").isEmpty())
            host.addView(ClassicUi.text(this, person.optString("source"), 17, ClassicUi.INK, false));
        ClassicUi.button(this, host, "查看照片", false, photos);
        ClassicUi.button(this, host, "播放视频", false, videos);
    }

    /**
     * Deletion is refused unless the health endpoint reports `family_deletion_safe` and the person
     * has no photos or videos. The tree is then edited through `FamilyRelations.remove` and saved
     * with PUT.
     */
    private void deleteFamilyPerson(JSONObject person) {
        new AlertDialog.Builder(this).setTitle("删除「" + person.optString("name") + "」？")
                .setMessage("删除此人物及其文字事迹，解除与其他人物的连线。配偶、父母和子女本身不会被删除。\n\n已保存的照片、视频需先处理，不会自动删除；未完成上传将取消。已确认寻亲关联可能需要先撤销。")
                .setNegativeButton("取消", null).setPositiveButton("确认删除", (d, w) -> job(() -> {
                    if (!api("/health", "GET", null).optBoolean("family_deletion_safe"))
                        throw new IOException("请先安装配套0.8.3服务器包，再删除人物，以保护人物媒体资料");
                    String owner = familyTree.getString("owner"), target = person.getString("id");
                    for (String kind : new String[]{"photos", "videos"}) if (api("/v1/family-media/" + owner
                            + "/" + target + "/" + kind, "GET", null).getJSONArray("items").length() > 0)
                        throw new IOException("此人物还有照片或视频，请先进入人物媒体页面导出或删除，再删除人物");
                    // Works on a copy made by a JSON round-trip, so a failed save leaves
                    // `familyTree` untouched.
                    JSONObject updated = new JSONObject(familyTree.toString());
                    JSONArray people = updated.getJSONArray("people");
                    String self = updated.getString("self");
                    updated.put("people", FamilyRelations.remove(people, target, self));
                    familyTree = api("/v1/family", "PUT", updated);
                    // The stored viewport is cleared after the person is removed from the tree.
                    classicFamilyViewport = null;
                }, () -> { familyTreeScreen();
                    Toast.makeText(this, "人物已删除，其他家人保留", Toast.LENGTH_LONG).show(); })).show();
    }

    /**
     * Searches with a URL-encoded name and also reloads the tree, so the later confirmation
     * spinner lists current people.
     */
    private void familySearch() {
        layout("共同祖先线索");
        EditText query = field("祖先姓名（至少两个字）", "", false);
        button("搜索", () -> {
            String name = query.getText().toString();
            JSONObject[] found = {null};
            job(() -> {
                found[0] = api("/v1/family/search?q=" + URLEncoder.encode(name, "UTF-8"), "GET", null);
                familyTree = api("/v1/family", "GET", null);
            }, () -> {
                layout("可能有关的祖先 · 请核对");
                JSONArray items = found[0].optJSONArray("items");
                if (items.length() == 0) text("暂无匹配的自愿公开线索");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.optJSONObject(i);
                    text(item.optString("name")
                            + " · " + item.optString("place")
                            + " · " + item.optString("birth") + "—" + item.optString("death"));
                    button("与我的哪位祖先是同一人？", () -> proposeFamily(item));
                }
                button("重新搜索", this::familySearch);
            });
        });
        button("返回", this::familyHome);
    }

    /**
     * Spinner positions are the indices into `people`, so the selected position maps straight back
     * to a person id.
     */
    private void proposeFamily(JSONObject ancestor) {
        layout("确认共同祖先");
        text("请先核对姓名、祖籍和年代及关系链。你的确认将发给对方，对方确认后自动关联；不会把同名人物直接覆盖合并。");
        JSONArray people = familyTree.optJSONArray("people");
        Spinner mine = new Spinner(this);
        String[] names = new String[people.length()];
        for (int i = 0; i < names.length; i += 1) names[i] = people.optJSONObject(i).optString("name");
        mine.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, names));
        body.addView(mine);
        button("我确认是同一祖先，发给对方", () -> {
            String localId = people.optJSONObject(mine.getSelectedItemPosition()).optString("id");
            job(() -> api("/v1/family/links", "POST", new JSONObject()
                    .put("owner", ancestor.getString("owner")).put("person", localId)
                    .put("targetPerson", ancestor.getString("person")).put("confirmed", true)),
                    this::familyLinks);
        });
        button("取消", this::familyHome);
    }

    /**
     * Lists link requests. Clue 0 is labelled as the initiator's record and later clues as the
     * invitee's. Accept and reject appear only for incoming pending links; revoke appears for
     * pending or confirmed links.
     */
    private void familyLinks() {
        JSONObject[] response = {null};
        job(() -> response[0] = api("/v1/family/links", "GET", null), () -> {
            layout("双方确认与自动辈分");
            JSONArray items = response[0].optJSONArray("items");
            if (items.length() == 0) text("暂无关联请求");
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                text("对方账号：" + item.optString("counterparty"));
                JSONArray clues = item.optJSONArray("clues");
                if (clues != null) for (int clueIndex = 0; clueIndex < clues.length();
                                       clueIndex += 1) {
                    JSONObject clue = clues.optJSONObject(clueIndex);
                    if (clue == null) continue;
                    text((clueIndex == 0 ? "发起方记载：" : "受邀方记载：")
                            + clue.optString("name") + " · " + clue.optString("birth")
                            + "—" + clue.optString("death") + " · "
                            + clue.optString("place"));
                }
                text(item.optString("ancestorA") + " ↔ " + item.optString("ancestorB")
                        + " · " + familyState(item.optString("state")));
                JSONObject relation = item.optJSONObject("relation");
                if (relation != null) text(relation.optString("label") + "\n" + relation.optString("note"));
                if (item.optBoolean("incoming") && item.optString("state").equals("pending")) {
                    button("我也确认是同一祖先", () -> decideFamily(item, "accept"));
                    button("不是同一人", () -> decideFamily(item, "reject"));
                }
                if (item.optString("state").equals("pending") || item.optString("state").equals("confirmed"))
                    button("撤销此关联", () -> decideFamily(item, "revoke"));
            }
            button("返回", this::familyHome);
        });
    }

    /**
     * Confirms, then posts the chosen action for the link id and reloads the list.
     */
    private void decideFamily(JSONObject item, String action) {
        new AlertDialog.Builder(this).setTitle("确认操作？")
                .setMessage(action.equals("accept") ? "确认双方指向同一位祖先后，系统将计算辈分；私人资料不会开放。"
                        : "此操作仅改变族谱关联，不删除原始人物。")
                .setNegativeButton("取消", null).setPositiveButton("确认", (d, w)
                        -> job(() -> api("/v1/family/links/" + item.optString("id"), "POST",
                        new JSONObject().put("action", action)), this::familyLinks)).show();
    }

    /**
     * Heir arrangements page. The owner can revoke until transferred, and the invited heir can
     * accept and later report a death for review. Managed trees can be opened for maintenance.
     */
    private void familyHeirs() {
        JSONObject[] response = {null};
        job(() -> response[0] = api("/v1/family/heirs", "GET", null), () -> {
            layout("家族档案传承"); text("移交族谱与其他人物的照片视频管理权，不交接密码；本人的私人资料仍按其指定接收人交付。填写死亡信息不会直接移交，需管理员核验。");
            EditText user = field("指定传承人的服务器账号", "", false);
            button("指定 / 更换传承人", () -> { String name = user.getText().toString(); job(() -> api("/v1/family/heirs", "POST",
                    new JSONObject().put("username", name)), this::familyHeirs); });
            JSONArray items = response[0].optJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                boolean owner = item.optString("owner").equals(me.optString("id"));
                text((owner ? "我的安排" : "收到的安排") + " · " + familyState(item.optString("state")));
                if (owner && !item.optString("state").equals("transferred"))
                    button("撤回安排", () -> heirAction(item, "revoke", ""));
                if (!owner && item.optString("state").equals("invited"))
                    button("接受传承安排", () -> heirAction(item, "accept", ""));
                if (!owner && item.optString("state").equals("accepted"))
                    button("提交死亡信息供管理员核验", () -> { layout("死亡核验申请");
                        EditText evidence = field("证据材料的受控存放位置和说明", "", false);
                        button("提交审核（不会自动移交）", () -> heirAction(item, "report", evidence.getText().toString())); });
            }
            JSONArray managed = response[0].optJSONArray("managed");
            for (int i = 0; i < managed.length(); i++) {
                JSONObject item = managed.optJSONObject(i);
                // Loads the managed owner's tree into `familyTree` before opening it, so later
                // saves go to that tree.
                button("维护已传承族谱 " + item.optString("owner"), () ->
                        job(() -> familyTree = api("/v1/family?owner="
                                + item.optString("owner"), "GET", null), this::familyTreeScreen));
            }
            button("返回", this::familyHome);
        });
    }

    /**
     * Sends the item's version with every heir action, along with the action and evidence text.
     */
    private void heirAction(JSONObject item, String action, String evidence) {
        job(() -> api("/v1/family/heirs/" + item.optString("owner"), "POST",
                new JSONObject().put("version", item.optInt("version"))
                        .put("action", action).put("evidence", evidence)), this::familyHeirs);
    }

    /**
     * Reloads contacts and link records, then shows one invite row per recipient contact and,
     * below, invitations received by this account.
     */
    private void recipientLinks() {
        JSONObject[] links = {null};
        job(() -> { refresh(); links[0] = api("/v1/recipient-links", "GET", null); }, () -> {
            layout("接收账号安排"); text("为联系人指定迷层账号，对方登录并接受后完成绑定。只有人工核验通过、资料封存后，对方才可读取指定给自己的内容。");
            JSONArray items = links[0].optJSONArray("items");
            for (int i = 0; i < contacts.length(); i++) {
                JSONObject contact = contacts.optJSONObject(i);
                if (!"recipient".equals(contact.optString("kind"))) continue;
                JSONObject status = null;
                // Links match contacts by `contact_id`; when several match, the last one wins.
                // With no match the invite is sent at version 0.
                for (int j = 0; j < items.length(); j += 1)
                    if (contact.optString("id").equals(items.optJSONObject(j).optString("contact_id")))
                        status = items.optJSONObject(j);
                int version = status == null ? 0 : status.optInt("version");
                text(contact.optString("name") + (status == null ? " · 未绑定"
                        : " · " + status.optString("receiverName") + " · " + linkState(status.optString("state"))));
                EditText account = field("对方的迷层账号", "", false);
                button("邀请 " + contact.optString("name"), () -> job(() -> api("/v1/recipient-links", "POST",
                        new JSONObject().put("contactId", contact.optString("id"))
                                .put("username", account.getText().toString().trim()).put("version", version)),
                        this::recipientLinks));
                if (status != null) {
                    JSONObject pending = status;
                    button("撤回此接收安排", () -> linkAction(pending, "revoke"));
                }
            }
            // Incoming invitations are the items whose `receiver` equals this account's id.
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (!me.optString("id").equals(item.optString("receiver"))) continue;
                text("来自 " + item.optString("ownerName") + " 的邀请 · " + linkState(item.optString("state")));
                if ("invited".equals(item.optString("state"))) {
                    button("接受来自 " + item.optString("ownerName") + " 的安排", () -> linkAction(item, "accept"));
                    button("拒绝此邀请", () -> linkAction(item, "reject"));
                }
                if ("accepted".equals(item.optString("state"))) button("提交离世核验材料说明", () -> reportDeath(item));
            }
            button("查看已交付给我的资料", this::receivedHome);
        });
    }

    /**
     * Any state other than accepted, invited or revoked is shown as rejected.
     */
    private String linkState(String state) {
        return "accepted".equals(state) ? "已接受" : "invited".equals(state) ? "待对方接受"
                : "revoked".equals(state) ? "已撤回" : "已拒绝";
    }

    /**
     * Actions address the link by its contact id and send the version read when the page was
     * drawn.
     */
    private void linkAction(JSONObject item, String action) {
        new AlertDialog.Builder(this).setTitle("确认接收安排")
                .setMessage("请确认账号身份和本次操作。此操作不会立即交付资料。")
                .setNegativeButton("取消", null).setPositiveButton("确认", (d, w) -> job(() ->
                        api("/v1/recipient-links/" + item.optString("contact_id"), "POST",
                                new JSONObject().put("version", item.optInt("version"))
                                        .put("action", action)), this::recipientLinks)).show();
    }

    /**
     * Death report form. Submission posts the owner id and the free-text evidence, then returns to
     * the links page.
     */
    private void reportDeath(JSONObject item) {
        layout("提交人工核验");
        text("对象：" + item.optString("ownerName") + "。请记录死亡材料的受控存放位置、联系经过及核验线索；提交不等于审核通过，不会自动开放资料。");
        EditText evidence = field("材料与核验说明（至少10字）", "", false);
        evidence.setSingleLine(false); evidence.setMinLines(5);
        button("提交核验申请", () -> job(() -> api("/v1/death-reports", "POST",
                new JSONObject().put("owner", item.optString("owner")).put("evidence", evidence.getText().toString())), () -> {
            recipientLinks(); Toast.makeText(this, "已提交，等待人工核验", Toast.LENGTH_LONG).show();
        }));
    }

    /**
     * Lists owners whose sealed material is delivered to this account, with one button per
     * category for each owner.
     */
    private void receivedHome() {
        classicPage = "received";
        JSONObject[] response = {null};
        job(() -> response[0] = api("/v1/received", "GET", null), () -> {
            layout("我接收的资料"); classicRoot = true; button("刷新已交付资料", this::receivedHome);
            text("这里只显示已通过人工核验并封存、且明确指定给你的资料。内容只读，不能新增或修改。");
            JSONArray items = response[0].optJSONArray("items");
            if (items.length() == 0) text("暂无已开放资料。");
            for (int i = 0; i < items.length(); i++) { JSONObject owner = items.optJSONObject(i);
                text(owner.optString("username"));
                String[] categories = {"notes", "photos", "videos", "audios", "assets", "documents"};
                String[] names = {"文字", "照片", "视频", "语音", "资产线索", "重要资料"};
                for (int index = 0; index < categories.length; index++) {
                    String category = categories[index];
                    button(names[index], () -> receivedList(owner.optString("owner"), category, 0));
                }
            }
        });
    }

    /**
     * Documents open in their own activity. Other categories are paged by `offset`, stepping back
     * by 20 and clamping at zero.
     */
    private void receivedList(String owner, String category, int offset) {
        if (category.equals("documents")) {
            startActivity(new Intent(this, CloudDocumentActivity.class)
                    .putExtra("receivedOwner", owner)); return;
        }
        JSONObject[] response = {null};
        job(() -> response[0] = api("/v1/received/" + owner + "/" + category + "?offset=" + offset, "GET", null), () -> {
            layout("已封存资料");
            JSONArray items = response[0].optJSONArray("items");
            if (items.length() == 0) text("此分类没有指定给你的资料。");
            for (int i = 0; i < items.length(); i++) { JSONObject item = items.optJSONObject(i);
                button("查看资料 · " + noteTime(item.optLong("updated")),
                        () -> receivedItem(owner, category, item.optString("id"))); }
            if (offset > 0) button("上一页", () -> receivedList(owner, category, Math.max(0, offset - 20)));
            if (!response[0].isNull("nextOffset")) button("下一页", () -> receivedList(owner, category, response[0].optInt("nextOffset")));
            button("返回已交付资料", this::receivedHome);
        });
    }

    /**
     * Renders one delivered item according to its category: note body, asset fields, a decoded
     * photo, or a play button for video and audio.
     */
    private void receivedItem(String owner, String category, String id) {
        JSONObject[] item = {null}; String path = "/v1/received/" + owner + "/" + category + "/" + id;
        job(() -> item[0] = api(path, "GET", null), () -> {
            JSONObject value = item[0]; layout(value.optString("title", "已封存资料"));
            if (category.equals("notes")) text(value.optString("body"));
            if (category.equals("assets")) for (String key : new String[]{"category", "institution", "reference", "note"})
                if (!value.optString(key).isEmpty()) text(value.optString(key));
            // The photo arrives as Base64 inside the JSON. A decode exception replaces the preview
            // with a notice.
            if (category.equals("photos")) try { byte[] bytes = Base64.decode(value.optString("imageBase64"), Base64.DEFAULT);
                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                ImageView picture = new ImageView(this); picture.setImageBitmap(bitmap); picture.setAdjustViewBounds(true); body.addView(picture);
            } catch (Exception ignored) { text("无法显示照片预览"); }
            if (category.equals("videos") || category.equals("audios")) button("播放", () -> {
                try {
                Dialog player = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                LinearLayout column = new LinearLayout(this);
                column.setOrientation(LinearLayout.VERTICAL);
                VideoView video = new VideoView(this);
                column.addView(video, new LinearLayout.LayoutParams(-1, 0, 1));
                Button stop = new Button(this);
                stop.setText("关闭播放"); column.addView(stop);
                player.setContentView(column);
                MediaController controller = new MediaController(this);
                controller.setAnchorView(video);
                video.setMediaController(controller);
                // Streams from the item's `/content` URL with headers that the session builds for
                // this account.
                video.setVideoURI(Uri.parse(BASE + path + "/content"),
                        online.playbackHeadersForAccount(me.optString("id")));
                video.setOnPreparedListener(mediaPlayer -> video.start());
                video.setOnErrorListener((mediaPlayer, what, extra) -> {
                    Toast.makeText(this, "播放失败，请检查网络或手机格式支持", Toast.LENGTH_LONG).show();
                    return true;
                });
                        stop.setOnClickListener(view -> player.dismiss());
                        // Dismissing the dialog in any way stops playback.
                        player.setOnDismissListener(dialog -> video.stopPlayback());
                        player.show();
            } catch (Exception error) { Toast.makeText(this, error.getMessage(), Toast.LENGTH_LONG).show(); } });
            text("资料已封存，仅可查看。"); button("返回", () -> receivedList(owner, category, 0));
        });
    }

    /**
     * SMS code widget used in three modes: phone login (login mode), registration (a username
     * field is present) and phone binding (neither). Its `owner` string and `target()` key each
     * challenge to the account and phone it was requested for.
     */
    private final class SmsEntry {
        final SmsCodeState state = new SmsCodeState();
        final EditText code;
        final Button send;
        final TextView status;
        final EditText number;
        final EditText username;
        final EditText password;
        final CheckBox consent;
        final boolean loginMode;
        final String owner;
        SmsEntry(EditText number, EditText username, EditText password,
                 CheckBox consent, boolean loginMode) {
            this.loginMode = loginMode;
            this.number = number; this.username = username; this.password = password;
            this.consent = consent;
            // Challenge owner key: a fixed login key in login mode, this account's id when
            // binding, and an empty string during registration, where the username supplies the
            // key instead.
            owner = this.loginMode ? "phone-login"
                    : username == null ? me.optString("id") : "";
            // The constructor appends the code field, send button and status line to the current
            // `body`, so it must be created right after the fields it belongs under.
            code = field("6位短信验证码", "", false); code.setInputType(InputType.TYPE_CLASS_NUMBER);
            code.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
            send = new Button(CloudActivity.this); send.setText("发送验证码");
            body.addView(send); status = ClassicUi.text(CloudActivity.this,
                    "验证码5分钟内有效", 14, ClassicUi.MUTED, false);
            body.addView(status);
            // Any edit to the phone or username wipes the stored challenge and the typed code, so
            // a code cannot be submitted for different details than it was sent for.
            TextWatcher clear = new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    state.clear(); code.setText(""); status.setText("信息已变化，请重新获取验证码");
                }
                public void afterTextChanged(Editable editable) { }
            };
            number.addTextChangedListener(clear);
            if (this.username != null) this.username.addTextChangedListener(clear);
            send.setOnClickListener(view -> {
                // Sending is ignored while a job runs or while the resend countdown for this
                // number is still running.
                if (busy || SmsCodeState.retrySeconds(number.getText().toString(),
                        SystemClock.elapsedRealtime()) > 0) return;
                try {
                    String phone = SmsCodeState.phone(number.getText().toString());
                    // The target is captured before the request so the reply can be matched
                    // against the details at send time.
                    String boundTarget = target();
                    // Requires 11 digits, starting with 1 and then 3 through 9.
                    if (!phone.matches("1[3-9][0-9]{9}"))
                        throw new IOException("请填写大陆手机号码");
                    JSONObject request = new JSONObject().put("phone", phone);
                    if (this.loginMode) {
                        if (!consent.isChecked())
                            throw new IOException("请先确认登录与注册说明");
                        request.put("acceptedTerms", true);
                    }
                    else if (username == null) request.put("password", password.getText().toString());
                    else {
                        if (!consent.isChecked())
                            throw new IOException("请先确认账号与资料保存说明");
                        request.put("username", username.getText().toString().trim())
                                .put("acceptedTerms", true);
                    }
                    long started = SystemClock.elapsedRealtime();
                    JSONObject[] response = {null};
                    job(() -> {
                        if (this.loginMode) {
                            response[0] = online.publicRequest("/v1/accounts/login-sms", request);
                        } else response[0] = username == null
                                ? online.requestForAccount(owner,
                                "/v1/accounts/phone-sms", "POST", request)
                                : online.publicRequest("/v1/accounts/sms", request);
                    }, () -> {
                        // Ignore the reply if the number or account changed while sending.
                        if (!boundTarget.equals(target())) return;
                        // The challenge is stored with a 300-second validity and the server's
                        // resend delay, defaulting to 60 seconds.
                        state.sent(boundTarget, phone, response[0].optString("challengeId"),
                                started, 300, response[0].optLong("retryAfter", 60));
                        code.setText(""); status.setText("验证码已发送，5分钟内有效");
                    });
                } catch (Exception error) {
                    Toast.makeText(CloudActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
                }
            });
            // Updates the send button every 500 ms and reschedules itself. It stops only when
            // `layout` or `onDestroy` clears `screenHandler`.
            Runnable tick = new Runnable() {
                public void run() {
                    long wait = SmsCodeState.retrySeconds(number.getText().toString(), SystemClock.elapsedRealtime());
                    send.setEnabled(!busy && wait == 0);
                    send.setText(wait > 0 ? wait + "秒后可重发" : "发送验证码");
                    screenHandler.postDelayed(this, 500);
                }
            };
            screenHandler.post(tick);
        }

        SmsEntry(EditText number, EditText username, EditText password,
                 CheckBox consent) {
            this(number, username, password, consent, false);
        }
        /**
         * Key for the current details. For example, registration with username " Alice " gives
         * "alice:" followed by the normalized phone; binding uses the account id in place of the
         * username.
         */
        String target() {
            return (username == null ? owner : username.getText().toString()
                    .trim().toLowerCase(Locale.ROOT)) + ":"
                    + SmsCodeState.phone(number.getText().toString());
        }
        /**
         * Looks up an unexpired challenge for the current target and adds its id and the six-digit
         * code to the request, throwing a user-facing message when either is missing.
         */
        void addCode(JSONObject request) throws Exception {
            String challenge = state.challenge(target(), SystemClock.elapsedRealtime());
            String digits = code.getText().toString().trim();
            if (challenge.isEmpty())
                throw new IOException("请重新获取验证码，原验证码可能已过期");
            if (!digits.matches("[0-9]{6}"))
                throw new IOException("请填写6位短信验证码");
            request.put("challengeId", challenge).put("code", digits);
        }
    }
}
