/*
 * Starts MainActivity and lets its startup run. If it sends the user to LoginActivity, that screen
 * is built from the captured Intent and, when a user name is given, signed in. The variable
 * pantalla holds whichever screen stays in front: the login form if it is still open, otherwise
 * MainActivity once it is brought back. That screen's visible texts are printed, along with any
 * dialog still showing, and its drawing is saved as a PNG. Each step is followed by correr so that
 * background work and posted callbacks finish before the next step reads the screen.
 */
package cl.fenvaro.transelecon;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The app's start on this machine (tools/start.sh), not a test: MainActivity in the Robolectric
 * host against the server stand-in. With -Dusuario= and -Dclave= it logs in first. It prints the
 * texts the screen shows and writes target/start/pantalla.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Activity pantalla = main.get();
        // Gives MainActivity three seconds of app time to decide whether it needs to start
        // LoginActivity.
        correr(3);
        // Robolectric only records the started Intent and launches nothing, so the login screen
        // has to be built by hand from that Intent.
        Intent siguiente = shadowOf(pantalla).getNextStartedActivity();
        if (siguiente != null && siguiente.getComponent().getClassName().equals(LoginActivity.class.getName())) {
            // Takes MainActivity through the pause and stop it would get when another screen
            // covers it.
            main.pause().stop();
            Activity login = Robolectric.buildActivity(LoginActivity.class, siguiente).setup().get();
            String usuario = System.getProperty("usuario", "");
            // With no usuario property nothing is typed or clicked, so the login form itself is
            // reported.
            if (!usuario.isEmpty()) {
                ((EditText) login.findViewById(R.id.LoginUser)).setText(usuario);
                ((EditText) login.findViewById(R.id.LoginPass)).setText(System.getProperty("clave", ""));
                login.findViewById(R.id.btnSignIn).performClick();
                correr(8);
            }
            // A login screen that is not finishing means sign-in was not tried or did not succeed.
            // Otherwise MainActivity goes through restart, start and resume as when the user
            // returns to it.
            if (!login.isFinishing()) {
                pantalla = login;
            } else {
                main.restart().start().resume();
                correr(8);
            }
        }
        correr(2);

        System.out.println("== Pantalla: " + pantalla.getClass().getSimpleName() + " (" + pantalla.getTitle() + ")");
        imprimir(pantalla.getWindow().getDecorView());
        // The latest dialog may already be dismissed, so it is printed only while it is showing.
        Dialog dialogo = ShadowDialog.getLatestDialog();
        if (dialogo != null && dialogo.isShowing()) {
            System.out.println("== Dialogo:");
            imprimir(dialogo.getWindow().getDecorView());
        }

        View decor = pantalla.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/start/pantalla.png");
        // The path is relative to the working directory; mkdirs creates target/start if it is
        // missing.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== PNG: " + png.getAbsolutePath());
    }

    /** Runs the main looper for the given seconds of app time, letting background work finish. */
    private static void correr(int segundos) throws InterruptedException {
        // Each step advances the looper by 100 ms of app time and sleeps 50 ms of real time so
        // background threads can post their results. For example, correr(8) runs 80 steps: 8 s of
        // app time and about 4 s of real time.
        for (int i = 0; i < segundos * 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }

    /**
     * Walks the tree depth first. A hidden view's children are not shown either, so the whole
     * subtree is skipped. An empty text view, such as an unfilled EditText, prints its hint in
     * brackets.
     */
    private static void imprimir(View v) {
        if (!v.isShown()) return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            String texto = t.getText().toString().trim();
            if (texto.isEmpty() && t.getHint() != null) texto = "[" + t.getHint() + "]";
            if (!texto.isEmpty()) System.out.println("  " + texto);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) imprimir(g.getChildAt(i));
        }
    }
}
