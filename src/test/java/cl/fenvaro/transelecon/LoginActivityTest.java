/*
 * Robolectric tests for LoginActivity against the reset test server, through Prueba's login
 * helper, which is given a user and a password. A successful login must finish the activity, store
 * companies, people and the catalog tables, and write the session fields to prefs. Each failing
 * case must keep the activity open, mark a field or show a message, and leave SESION false.
 */
package cl.fenvaro.transelecon;

import static cl.fenvaro.transelecon.Prueba.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Before
    public void servidor() throws Exception {
        reiniciarServidor();
    }

    private static String error(LoginActivity a, int id) {
        // Returns the field's error as a String, or null when none is set, so it can be compared
        // with equals against resource strings.
        CharSequence e = ((EditText) a.findViewById(id)).getError();
        return e == null ? null : e.toString();
    }

    @Test
    public void ingresaGuardaEmpresasCatalogosYSesion() {
        LoginActivity login = login("11111111-1", "clave123");
        // Finishing the activity is the sign of success; errors keep it open.
        esperar(login::isFinishing, 20);

        // Judging by the expected values, filas joins each row's columns with "|" and keeps query
        // order.
        assertEquals(Arrays.asList("1|Transelec Norte", "2|Transelec Sur"), filas("select id_empresa,nombre_empresa from empresas order by id_empresa"));
        assertEquals(5, filas("select * from personas").size());
        // A name with an apostrophe shows such text reached the personas table intact.
        assertTrue(filas("select nombre_persona from personas").contains("Jorge O'Ryan"));
        assertEquals(3, filas("select * from tipo_incumplimiento").size());
        assertEquals(3, filas("select * from tipo_oportunidad_mejora").size());
        assertEquals(3, filas("select * from criticidad_mejora").size());
        assertEquals(3, filas("select * from equipos").size());
        assertTrue(prefs().getBoolean("SESION", false));
        assertEquals("U1", prefs().getString("ID_USUARIO", ""));
        assertEquals("Ana Rojas", prefs().getString("NOM", ""));
        assertFalse(prefs().getBoolean("SU", true));
        // ID_EMPRESA is stored as an empty string rather than left absent; the company is chosen
        // later, in MainActivity.
        assertEquals("", prefs().getString("ID_EMPRESA", null));

        // MainActivity abre sin volver al login
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With SESION true, MainActivity starts no other activity, so no redirect to login
        // happens.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void camposVaciosMarcanErrorSinEnviar() {
        LoginActivity login = login("", "");
        // Empty fields are rejected without a server call, so a fixed pause is enough before
        // reading the errors.
        correr(1500);
        String requerido = login.getString(R.string.error_field_required);
        assertEquals(requerido, error(login, R.id.LoginUser));
        assertEquals(requerido, error(login, R.id.LoginPass));
        assertFalse(login.isFinishing());
        assertFalse(prefs().getBoolean("SESION", false));
    }

    @Test
    public void claveIncorrectaUsuarioDesconocidoYSinEmpresa() {
        LoginActivity login = login("11111111-1", "otra");
        String incorrecta = login.getString(R.string.error_incorrect_password);
        // The password error comes only after the server answers, so the test waits for it.
        esperar(() -> incorrecta.equals(error(login, R.id.LoginPass)), 20);
        assertTrue(textos(login).contains(incorrecta));
        assertFalse(login.isFinishing());

        LoginActivity login2 = login("22222222-2", "clave123");
        String noExiste = login2.getString(R.string.error_user_not_exist);
        esperar(() -> noExiste.equals(error(login2, R.id.LoginUser)), 20);

        LoginActivity login3 = login("33333333-3", "clave123");
        // User 33333333-3 exists but has no company, which is reported as a message rather than a
        // field error.
        esperar(() -> textos(login3).contains("Usted no posee Empresa"), 20);
        assertFalse(login3.isFinishing());
        assertFalse(prefs().getBoolean("SESION", false));
    }

    @Test
    public void sinRedOServidorAvisaEnSnackbar() {
        ConnectivityManager cm = (ConnectivityManager) ctx().getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo red = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        LoginActivity login = login("11111111-1", "clave123");
        correr(500);
        assertTrue(textos(login).contains(login.getString(R.string.error_not_internet)));

        shadowOf(cm).setActiveNetworkInfo(red);
        String url = MainActivity.serverUrl;
        // serverUrl is static, so the bad URL would leak into later tests; the finally block
        // restores it even when the wait fails.
        MainActivity.serverUrl = SERVIDOR + "/no-existe";
        try {
            LoginActivity login2 = login("11111111-1", "clave123");
            esperar(() -> textos(login2).contains("Error Con Servidor"), 20);
        } finally {
            MainActivity.serverUrl = url;
        }
        assertFalse(prefs().getBoolean("SESION", false));
    }
}
