/*
 * Run by hand as a test, it prints the activity class and every visible, non-empty text of the
 * screen the launcher reaches, then writes that screen as a PNG. The optional start.role system
 * property first creates and signs in an account of that role, and screenshot.dir chooses the
 * output folder, so one test serves any role.
 */
package app;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (README): starts the backend replacement on 127.0.0.1, opens the app from its
 * launcher as a user would, then saves a screenshot of the screen it reaches and prints its texts.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestSupport {

    @Test
    public void start() throws Exception {
        // -Dstart.role=patient (or doctor, practitioner): an account made through the backend
        // replacement signs in on the app's own sign-in screen first
        String role = System.getProperty("start.role");
        // Without the property, the launch happens with no account signed in.
        if (role != null) {
            signUp(role, role + "@example.com", "secret1");
            follow(StartTest.logIn(role + "@example.com", "secret1"));
        }
        Activity screen = launch();
        // Idling the main looper runs the work already posted to it, so the texts and the drawing
        // reflect the screen after its first updates.
        ShadowLooper.idleMainLooper();
        System.out.println("Screen: " + screen.getClass().getName());
        View root = screen.getWindow().getDecorView();
        printTexts(root);
        // Bitmap.createBitmap rejects a zero width or height, so a decor view not yet laid out
        // still gets a 1×1 bitmap instead of an exception.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File(System.getProperty("screenshot.dir", "target/screenshots"), "start.png");
        // mkdirs creates the folder on the first run; the PNG stream would fail on a missing
        // directory.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // A hidden view hides its whole subtree, so the walk stops there; visible children are
        // visited depth first in child order.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
