/*
 * Drives the app the way a user would launch it and records what ends up on screen. Panel.start
 * brings up the server, the package's launch intent opens LoginActivity, and when the start.user
 * property is set the credentials are typed and the sign-in button clicked. If the login started
 * another activity, that intent is built as a MenuActivity. The chosen window's decor view is then
 * drawn into a bitmap under native graphics mode and saved as target/start.png, and printTexts
 * walks the view tree printing each visible text.
 */
package com.lorsano;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: the stand-in server and the launcher activity as a user opens it. With -Dstart.user and
 * -Dstart.password it types them and signs in. It leaves target/start.png and prints the visible texts.
 * Not a test (surefire runs it only when named with -Dtest=AppStart).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Panel.start();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.lorsano");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        // Waits until the progress view is gone or the activity is finishing, so the form has
        // settled before anything is typed.
        Panel.waitUntil(() -> login.progressView.getVisibility() == View.GONE || login.isFinishing());
        Activity shown = login;
        String user = System.getProperty("start.user");
        if (user != null && !login.isFinishing()) {
            login.emailField.setText(user);
            login.passwordField.setText(System.getProperty("start.password", ""));
            login.signInButton.performClick();
            // Either a finishing activity or an error on the password field ends the sign-in
            // attempt.
            Panel.waitUntil(() -> login.isFinishing() || login.passwordField.getError() != null);
        }
        Intent next = shadowOf(login).getNextStartedActivity();
        if (next != null) {
            shown = Robolectric.buildActivity(MenuActivity.class, next).setup().get();
        }
        // A condition that never holds makes waitUntil run the main looper for its full 20
        // seconds, letting background loads finish before the screen is drawn; its false result is
        // ignored.
        Panel.waitUntil(() -> false);
        View root = shown.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + shown.getClass().getSimpleName() + " (target/start.png)");
        printTexts(root);
    }

    /**
     * Recurses through the tree and skips a view that is not shown, together with its whole
     * subtree.
     */
    private static void printTexts(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Uses the text if there is any, else the hint in brackets: an empty field with hint
            // Email prints as [Email]. With neither text nor hint the string stays empty and
            // nothing is printed.
            String shown = text.getText().length() > 0 ? text.getText().toString() : text.getHint() == null ? "" : "[" + text.getHint() + "]";
            if (text.getError() != null) shown += " (" + text.getError() + ")";
            if (!shown.isEmpty()) System.out.println("  " + shown);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
