package cn.zentavo.vault.server;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.zentavo.vault.CloudActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start, with Robolectric standing in for an Android device: starts the replacement server,
 * points the app at it, launches CloudActivity as the launcher would, prints the texts of the
 * screen that opens and draws it into target/start.png. Run with mvn -B test -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class AppStart {
    @Test public void start() throws Exception {
        VaultServer server = VaultServer.start(0);
        System.setProperty("vault.server", server.url());
        System.out.println("Vault replacement server on " + server.url());
        CloudActivity activity = Robolectric.buildActivity(CloudActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View screen = activity.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collect(screen, texts);
        System.out.println("Screen of " + activity.getClass().getSimpleName() + ":\n" + texts);
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        File file = new File("target/start.png");
        try (FileOutputStream output = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        System.out.println("Screen drawn to " + file.getAbsolutePath());
        server.stop();
    }

    private static void collect(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView text) {
            if (text.getText().length() > 0) texts.append("  ").append(text.getText()).append('\n');
            else if (text.getHint() != null) texts.append("  [").append(text.getHint()).append("]\n");
        }
        if (view instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts);
    }
}
