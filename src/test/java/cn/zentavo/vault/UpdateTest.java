/*
 * These tests drive the app-update check on the service page. Each test first publishes a release
 * (version code, name and change lines) for a temporary file of seeded random bytes. It then opens
 * the page with faked package data: the installed app is signed by OURS, and the archive at
 * update-90.apk in AppUpdater.folder reads as version 90 signed by the chosen signer. The test
 * taps the check button and polls the main looper for the expected dialog or started activity.
 * Teardown republishes the file as 89 "0.8.9" and withdraws install permission.
 */
package cn.zentavo.vault;

import static cn.zentavo.vault.Screens.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;

/**
 * AppUpdater from the service page against the replacement's /download/ files. The test gives
 * the certificates that a device's package manager would read from the installed app and the
 * downloaded file; AppUpdater checks the rest.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * The two signatures differ only in their bytes, so passing THEIRS to service() makes the
     * downloaded package's signer differ from the installed app's.
     */
    private static final Signature OURS = new Signature(new byte[]{1, 2, 3, 4}), THEIRS = new Signature(new byte[]{9, 9, 9});
    private File apk;

    @Before public void release() throws Exception {
        Screens.server();
        signUp(phone(), "update-secret");
        apk = File.createTempFile("release", ".apk");
        // Seed 1 gives the same 300,000 bytes on every run, so the served-bytes comparison and the
        // one-bit change below are repeatable.
        byte[] bytes = new byte[300_000];
        new Random(1).nextBytes(bytes);
        Files.write(apk.toPath(), bytes);
    }

    @After public void logOut() throws Exception {
        OnlineSession.INSTANCE.clear();
        // Later tests' automatic checks find nothing newer, and installs are not allowed again.
        Screens.server().release(apk, 89, "0.8.9");
        apk.delete();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(false);
    }

    private static SigningInfo signedBy(Signature signature) {
        // SigningInfo is built through Robolectric's Shadow.newInstanceOf, and its shadow is then
        // given a one-element signature array.
        SigningInfo info = Shadow.newInstanceOf(SigningInfo.class);
        shadowOf(info).setSignatures(new Signature[]{signature});
        return info;
    }

    /** The service page, with the installed app signed by OURS and the package 90 signed by signer. */
    private static CloudActivity service(Signature signer) throws Exception {
        CloudActivity activity = open(new Intent().putExtra("classicPage", "service"));
        PackageManager manager = activity.getPackageManager();
        // This changes the package info the shadow manager keeps for the app itself, so lookups of
        // this package see it signed by OURS.
        shadowOf(manager).getInternalMutablePackageInfo(activity.getPackageName()).signingInfo = signedBy(OURS);
        PackageInfo downloaded = new PackageInfo();
        downloaded.packageName = activity.getPackageName();
        downloaded.setLongVersionCode(90);
        downloaded.signingInfo = signedBy(signer);
        // Archive info is registered by path, so it applies only when the download is stored under
        // exactly this name in the update folder.
        shadowOf(manager).setPackageArchiveInfo(new File(AppUpdater.folder(activity), "update-90.apk").getPath(), downloaded);
        return activity;
    }

    /** Runs the main looper until the update dialog titled title shows, and gives its message. */
    private static String updateDialog(String title) throws Exception {
        // Each pass idles the main looper so posted work runs, then sleeps 10 ms. After 20 seconds
        // without a match it fails and reports the last dialog's text.
        long end = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // The dialog must be showing and its title must match exactly. While waiting for
            // "版本更新", an earlier "发现新版本 0.9.0" dialog that is still the latest keeps the loop
            // waiting.
            if (ShadowDialog.getLatestDialog() instanceof AlertDialog alert && alert.isShowing()
                    && title.equals(shadowOf(alert).getTitle().toString())) return dialog();
            Thread.sleep(10);
        }
        throw new AssertionError("no dialog " + title + ", last: " + dialog());
    }

    private static Intent installer(CloudActivity activity) throws Exception {
        long end = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // getNextStartedActivity takes the intent off the shadow's queue, so a later call sees
            // only activities started after this one returned.
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null) return started;
            Thread.sleep(10);
        }
        throw new AssertionError("nothing started, last dialog: " + dialog());
    }

    @Test public void aNewerReleaseIsDownloadedCheckedAndHandedToTheInstaller() throws Exception {
        Screens.server().release(apk, 90, "0.9.0", "更稳定的上传");
        CloudActivity activity = service(OURS);
        assertTrue(texts(activity).contains("当前版本：0.8.9（89）"));
        // The install permission is granted before the check, so the flow can go on to hand the
        // file to an installer.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        tap(activity, "检查版本更新");
        // The change line passed to release comes back in the dialog message prefixed with "• ".
        assertEquals("• 更稳定的上传", updateDialog("发现新版本 0.9.0"));
        confirm(activity);
        Intent install = installer(activity);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://cn.zentavo.vault.updates/update-90.apk", install.getData().toString());
        // The file is read back through the content resolver at the intent's URI, and it must
        // equal the published file byte for byte.
        try (ParcelFileDescriptor served = activity.getContentResolver().openFileDescriptor(install.getData(), "r");
             FileInputStream input = new FileInputStream(served.getFileDescriptor())) {
            assertArrayEquals(Files.readAllBytes(apk.toPath()), input.readAllBytes());
        }
        // Tapping the install button for the already-downloaded update must start an installer
        // with the same URI, without a new download.
        tap(activity, "安装已下载更新");
        assertEquals(install.getData(), installer(activity).getData());
    }

    @Test public void aPackageWithOtherBytesOrAnotherSignerIsRefusedAndDeleted() throws Exception {
        Screens.server().release(apk, 90, "0.9.0");
        // The release is published first and the file changed afterwards, by flipping the low bit
        // of byte 0. The bytes served then differ from the ones that were published.
        byte[] changed = Files.readAllBytes(apk.toPath());
        changed[0] ^= 1;
        Files.write(apk.toPath(), changed);
        CloudActivity activity = service(OURS);
        tap(activity, "检查版本更新");
        updateDialog("发现新版本 0.9.0");
        confirm(activity);
        assertEquals("下载失败：安装包校验失败，请重新下载", updateDialog("版本更新"));
        // Neither the finished file nor its .part file may remain after the refusal.
        assertFalse(new File(AppUpdater.folder(activity), "update-90.apk").exists());
        assertFalse(new File(AppUpdater.folder(activity), "update-90.apk.part").exists());

        // Republishing from the changed file makes its bytes match the release again, so this
        // second attempt can fail only on the signer.
        Screens.server().release(apk, 90, "0.9.0");
        activity = service(THEIRS);
        tap(activity, "检查版本更新");
        updateDialog("发现新版本 0.9.0");
        confirm(activity);
        assertEquals("安装包签名与当前应用不一致，已删除该安装包。", updateDialog("版本更新"));
        assertFalse(new File(AppUpdater.folder(activity), "update-90.apk").exists());
    }

    @Test public void theSameVersionIsAlreadyTheNewest() throws Exception {
        // Version code 89 equals the installed one shown on the page, so the check reports nothing
        // newer.
        Screens.server().release(apk, 89, "0.8.9");
        CloudActivity activity = service(OURS);
        tap(activity, "检查版本更新");
        assertEquals("已是最新版本", updateDialog("版本更新"));
    }
}
