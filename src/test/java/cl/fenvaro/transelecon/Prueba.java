/*
 * Static helpers shared by the tests. esperar and correr drive Robolectric's paused main looper in
 * 100 ms steps, with short real sleeps between steps, so both posted work and background threads
 * progress. http, reiniciarServidor and estado talk to the local HTTPS server at SERVIDOR:
 * /reinicio resets it and /estado returns its state as JSON. login and sesion sign in through the
 * real LoginActivity. filas and textos read the app's database and the visible views for
 * assertions.
 */
package cl.fenvaro.transelecon;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import cl.fenvaro.transelecon.Bd.Bd;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** What the tests share: the main looper, the server stand-in, a login, the app's store. */
public class Prueba {

    /**
     * Every http call prefixes its route with this base.
     */
    static final String SERVIDOR = "https://localhost:18443";

    /** Runs the main looper (and lets background threads work) until cond holds. */
    static void esperar(BooleanSupplier cond, int segundos) {
        // The multiplication by a long keeps large second counts from overflowing int.
        long fin = System.currentTimeMillis() + segundos * 1000L;
        while (!cond.getAsBoolean()) {
            // The condition is tested before each step, so one already true returns without
            // running the looper; once the deadline passes, the test fails with this message.
            assertTrue("no se cumplio a tiempo", System.currentTimeMillis() < fin);
            correr(100);
        }
    }

    /** Runs the main looper for ms of app time. */
    static void correr(int ms) {
        // The step count rounds up: correr(150) runs i = 0 and 100, two steps, 200 ms of looper
        // time; correr(50) still runs one step.
        for (int i = 0; i < ms; i += 100) {
            // idleFor moves the paused looper's clock forward and runs every message that falls
            // due, delayed ones included.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                // idleFor does not wait for other threads, so this real pause lets background
                // tasks and HTTP calls advance between steps.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    static String http(String metodo, String ruta) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(SERVIDOR + ruta).openConnection();
        con.setRequestMethod(metodo);
        if (metodo.equals("POST")) {
            con.setDoOutput(true);
            // Opening and closing the output stream sends the POST with an empty body.
            con.getOutputStream().close();
        }
        // HttpURLConnection throws on an error status here, so a failing server call fails the
        // test.
        InputStream in = con.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString("UTF-8");
    }

    static void reiniciarServidor() throws Exception {
        http("POST", "/reinicio");
    }

    static JSONObject estado() throws Exception {
        return new JSONObject(http("GET", "/estado"));
    }

    static Context ctx() {
        // The app uses the same Robolectric application, so its preferences and database are the
        // ones the tests read.
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return ctx().getSharedPreferences(ctx().getString(R.string.SharedPreferences), Context.MODE_PRIVATE);
    }

    /** Logs in through LoginActivity as a user would; returns the activity. */
    static LoginActivity login(String usuario, String clave) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.LoginUser)).setText(usuario);
        ((EditText) login.findViewById(R.id.LoginPass)).setText(clave);
        // Sign-in completes asynchronously, so callers must wait; sesion waits for the activity to
        // finish.
        login.findViewById(R.id.btnSignIn).performClick();
        return login;
    }

    /** The seeded user logged in, with company 1 chosen. */
    static void sesion() {
        LoginActivity login = login("11111111-1", "clave123");
        esperar(login::isFinishing, 20);
        // commit writes synchronously, so the company choice is in place before the caller's next
        // step.
        prefs().edit().putString("ID_EMPRESA", "1").commit();
    }

    /** Rows of a query on the app's store, each row's columns joined with "|". */
    static List<String> filas(String query) {
        List<String> filas = new ArrayList<>();
        Bd bd = new Bd(ctx()).abrir("Leer");
        // Bd_query with "SELECT" returns a cursor that is closed here, together with the database,
        // before returning.
        Cursor c = bd.Bd_query("SELECT", query);
        while (c.moveToNext()) {
            StringBuilder fila = new StringBuilder();
            // Each column is read as a string, and a null column appends "null". For example, the
            // values L1, 4, 6, 8 give "L1|4|6|8".
            for (int i = 0; i < c.getColumnCount(); i++) fila.append(i == 0 ? "" : "|").append(c.getString(i));
            filas.add(fila.toString());
        }
        c.close();
        bd.close();
        return filas;
    }

    /** Every text shown under v. */
    static List<String> textos(View v) {
        List<String> textos = new ArrayList<>();
        juntar(v, textos);
        return textos;
    }

    private static void juntar(View v, List<String> textos) {
        // isShown is false if this view or any ancestor is hidden or detached, so whole hidden
        // subtrees are skipped.
        if (!v.isShown()) return;
        // Buttons and edit fields are TextView subclasses, so their text is collected too, in
        // depth-first order.
        if (v instanceof TextView) textos.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) juntar(((ViewGroup) v).getChildAt(i), textos);
        }
    }

    /** The first view under v that matches. */
    static <T extends View> T buscar(View v, Class<T> tipo, java.util.function.Predicate<T> cond) {
        // Pre-order search: a parent that matches wins over its children, and null means no shown
        // match.
        if (tipo.isInstance(v) && v.isShown() && cond.test(tipo.cast(v))) return tipo.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = buscar(((ViewGroup) v).getChildAt(i), tipo, cond);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** The newest window on screen (a popup, a dialog...). */
    @SuppressWarnings("unchecked")
    static View ultimaVentana() throws Exception {
        // Reads, by reflection, the hidden list of window root views; the last entry is the most
        // recently added window, and an empty list throws.
        Object wmg = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
        java.lang.reflect.Field f = wmg.getClass().getDeclaredField("mViews");
        f.setAccessible(true);
        List<View> vistas = (List<View>) f.get(wmg);
        return vistas.get(vistas.size() - 1);
    }

    static List<String> textos(Activity a) {
        // The decor view spans the whole window, not only the content layout.
        return textos(a.getWindow().getDecorView());
    }
}
