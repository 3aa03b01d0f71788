package cn.zentavo.vault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.VideoView;

import cn.zentavo.vault.server.VaultServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Drives the app's screens in Robolectric against the replacement server: views are found by
 * their text or hint in the decor view, and a tap waits for the job it starts.
 */
final class Screens {
    private static VaultServer server;
    /**
     * Shared by every test in the sandbox, so each number is new: the first call gives
     * 13900000001.
     */
    private static int phones = 0;

    /**
     * One server per sandbox, also serving updates, as OnlineSession.BASE and
     * AppUpdateRelease.ORIGIN are read once per sandbox: call this before anything touches them.
     */
    static synchronized VaultServer server() throws Exception {
        // Created once, and both addresses point at the same server.
        if (server == null) {
            server = VaultServer.start(0);
            System.setProperty("vault.server", server.url());
            System.setProperty("vault.updates", server.url());
        }
        return server;
    }

    /** A mobile number that no earlier test has used. */
    static String phone() { return String.format("139%08d", ++phones); }

    /** CloudActivity as the launcher starts it, once its first job has finished. */
    static CloudActivity open(Intent intent) throws Exception {
        server();
        CloudActivity activity = Robolectric.buildActivity(CloudActivity.class, intent).setup().get();
        settle(activity);
        return activity;
    }

    private static void collect(View view, List<View> into) {
        // A hidden view hides its whole subtree, so taps and text checks see only what is shown.
        if (view.getVisibility() != View.VISIBLE) return;
        into.add(view);
        if (view instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), into);
    }

    static List<View> views(Activity activity) { return views(activity.getWindow().getDecorView()); }

    /** The visible views under root, such as a dialog's decor view. */
    static List<View> views(View root) {
        List<View> found = new ArrayList<>();
        collect(root, found);
        return found;
    }

    /** Every text and hint on the screen, a line each. */
    static String texts(Activity activity) {
        StringBuilder all = new StringBuilder();
        for (View view : views(activity)) if (view instanceof TextView text) {
            all.append(text.getText()).append('\n');
            // Hints are added even when the field has text, so contains() also matches
            // placeholders. A "\n" in a check can join one view's text to the next view's text.
            if (text.getHint() != null) all.append(text.getHint()).append('\n');
        }
        return all.toString();
    }

    static TextView byText(Activity activity, String text) {
        // The whole text must match exactly; the first match in tree order wins.
        for (View view : views(activity))
            if (view instanceof TextView found && found.getText().toString().equals(text)) return found;
        // fail throws, so null is never returned.
        fail("no view reads " + text + " on:\n" + texts(activity));
        return null;
    }

    static EditText field(Activity activity, String hint) {
        for (View view : views(activity))
            if (view instanceof EditText found && found.getHint() != null && hint.equals(found.getHint().toString())) return found;
        fail("no field " + hint + " on:\n" + texts(activity));
        return null;
    }

    static void type(Activity activity, String hint, String value) { field(activity, hint).setText(value); }

    /** Taps the view that reads text and waits for what it starts. */
    static void tap(Activity activity, String text) {
        byText(activity, text).performClick();
        settle(activity);
    }

    /** Runs the main looper until the activity's job, if any, has finished. */
    static void settle(Activity activity) {
        // After 20 seconds it stops waiting without failing, so a stuck job shows up as a failed
        // assertion in the test.
        long end = System.currentTimeMillis() + 20_000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            // Every driven activity must have a Boolean field named busy; renaming it breaks every
            // test.
            if (!(Boolean) ReflectionHelpers.getField(activity, "busy")) break;
            // Real time passes between idles so work that is not yet queued on the looper can
            // post.
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        } while (System.currentTimeMillis() < end);
        // One more pass runs whatever the job posted when it cleared busy.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The message of the dialog shown last, or "" when it is not an AlertDialog. */
    static String dialog() {
        // A dismissed dialog also gives "", so an old message is not read as the current one.
        return ShadowDialog.getLatestDialog() instanceof AlertDialog alert && alert.isShowing()
                ? shadowOf(alert).getMessage().toString() : "";
    }

    /** Presses a button of the dialog shown last and waits for what it starts. */
    static void press(Activity activity, int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        settle(activity);
    }

    static void confirm(Activity activity) { press(activity, DialogInterface.BUTTON_POSITIVE); }

    /** A new account through the SMS login and first password, as CloudActivity makes one. */
    static JSONObject signUp(String phone, String password) throws Exception {
        VaultServer sms = server();
        OnlineSession online = OnlineSession.INSTANCE;
        // Terms must be accepted in both steps, and the code is read from the server for this
        // phone.
        String challenge = online.publicRequest("/v1/accounts/login-sms",
                new JSONObject().put("phone", phone).put("acceptedTerms", true)).getString("challengeId");
        online.loginPhone(new JSONObject().put("phone", phone).put("acceptedTerms", true)
                .put("challengeId", challenge).put("code", sms.lastCode(phone)));
        online.setupPassword(password);
        // Callers read "username" and "id" from this snapshot.
        return online.snapshot();
    }

    /** A recipient contact of the signed-in account, as the contacts page adds one. */
    static String recipient(String name) throws Exception {
        return OnlineSession.INSTANCE.request("/v1/contacts", "POST", new JSONObject().put("kind", "recipient")
                .put("name", name).put("relation", "女儿").put("phone", phone())).getString("id");
    }

    /** A content Uri whose bytes the supplier gives at each open, as a document provider would. */
    static Uri content(String name, Supplier<InputStream> bytes) {
        Uri uri = Uri.parse("content://device.test/" + name);
        // The supplier runs at each open, so every read gets a new stream from the start.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri, bytes);
        return uri;
    }

    /** Another activity of the app, once its first job has finished. */
    static <T extends Activity> T start(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        settle(activity);
        return activity;
    }

    /** Answers the picker or the export's document chooser that the activity opened last. */
    static Intent answer(Activity activity, Uri uri) {
        // This consumes the last picker request, so it must follow the tap that opened it.
        IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(uri));
        settle(activity);
        return asked.intent;
    }

    /** Taps an export button, answers its document chooser and returns what was written. */
    static byte[] export(Activity activity, String button) {
        tap(activity, button);
        // A new Uri for each export keeps registrations from different calls apart.
        Uri target = Uri.parse("content://device.test/export-" + System.nanoTime());
        ByteArrayOutputStream sink = new ByteArrayOutputStream();
        // Registered before answering, since the write happens when the result arrives.
        shadowOf(activity.getContentResolver()).registerOutputStream(target, sink);
        answer(activity, target);
        return sink.toByteArray();
    }

    /**
     * Checks that the player dialog shown last streams path from the server with the signed-in
     * account's Bearer header, then closes it.
     */
    static void assertStreams(String path) throws Exception {
        VideoView player = null;
        // Takes the last VideoView in the dialog.
        for (View view : views(ShadowDialog.getLatestDialog().getWindow().getDecorView())) if (view instanceof VideoView found) player = found;
        // Reads VideoView's private fields, because the source and headers are not otherwise
        // exposed.
        Uri played = ReflectionHelpers.getField(player, "mUri");
        Map<String, String> headers = ReflectionHelpers.getField(player, "mHeaders");
        assertEquals(OnlineSession.BASE + path, played.toString());
        // The header map must match exactly the one built for the signed-in account.
        assertEquals(OnlineSession.INSTANCE.playbackHeadersForAccount(OnlineSession.INSTANCE.snapshot().getString("id")), headers);
        ShadowDialog.getLatestDialog().dismiss();
    }

    /** Ticks every checkbox on the screen. */
    static void tick(Activity activity) {
        // Every visible checkbox is ticked, so a form's recipient list is fully selected.
        for (View view : views(activity)) if (view instanceof CheckBox box) box.setChecked(true);
    }

    private Screens() {}
}
