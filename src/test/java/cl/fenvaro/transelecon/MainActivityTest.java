/*
 * Robolectric tests of MainActivity start-up, company choice, navigation and the ciudades/lineas
 * sync. Without a session the activity starts LoginActivity; after login it asks for a company,
 * stores its id in ID_EMPRESA, and the nav drawer swaps fragments in content_frame, each with its
 * own toolbar actions. sincronizar runs getCiudadesLineasToBd directly and waits for its callback.
 * The vsciu and vslin values in prefs decide whether the local ciudades and lineas are replaced.
 */
package cl.fenvaro.transelecon;

import static cl.fenvaro.transelecon.Prueba.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.widget.ListView;

import cl.fenvaro.transelecon.Bd.Bd;
import cl.fenvaro.transelecon.Bd.getCiudadesLineasToBd;
import cl.fenvaro.transelecon.Fragments.Default;
import cl.fenvaro.transelecon.Fragments.MapaRecorrido;
import cl.fenvaro.transelecon.Fragments.Recorridos;
import cl.fenvaro.transelecon.Utils.CustomBottomSheetDialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void servidor() throws Exception {
        reiniciarServidor();
    }

    @Test
    public void sinSesionAbreLogin() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent abierta = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), abierta.getComponent().getClassName());
    }

    private static Fragment actual(MainActivity main) {
        // The fragment now shown in content_frame, used to check which screen the drawer opened.
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    static Menu menu(MainActivity main) {
        // Package-visible and static so MapaRecorridoTest reads the same toolbar menu.
        return ((android.support.v7.widget.Toolbar) main.findViewById(R.id.toolbar)).getMenu();
    }

    @Test
    public void eligeEmpresaYNavegaEntrePantallas() {
        LoginActivity login = login("11111111-1", "clave123");
        esperar(login::isFinishing, 20);
        // Built only after login finished, so prefs already hold the session and it does not
        // redirect.
        ActivityController<MainActivity> controlador = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controlador.get();
        correr(500);

        // sin empresa: Compromisos dice "Sin Empresa" y se pide la empresa
        assertTrue(actual(main) instanceof Default);
        assertTrue(textos(main).contains("Sin Empresa"));
        AlertDialog dialogo = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView empresas = dialogo.getListView();
        // The company dialog lists companies in id order, so position 1 is Transelec Sur with id
        // "2".
        assertEquals(2, empresas.getCount());
        assertEquals("Transelec Norte", empresas.getItemAtPosition(0).toString());
        assertEquals("Transelec Sur", empresas.getItemAtPosition(1).toString());
        shadowOf(empresas).performItemClick(1);
        correr(500);
        assertEquals("2", prefs().getString("ID_EMPRESA", ""));
        esperar(() -> textos(main).contains("Sin Default"), 20);
        assertFalse(textos(main).contains("Sin Empresa"));

        NavigationView nav = main.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(R.id.nav_recorridos, 0);
        // Fixed time for the fragment to load before its subtitle and menu are read.
        correr(3000);
        assertTrue(actual(main) instanceof Recorridos);
        assertEquals("Activos", main.getSupportActionBar().getSubtitle());
        Menu menu = menu(main);
        // Each screen shows its own toolbar actions: Recorridos shows rec_todos and hides search,
        // the map shows search and lineas.
        assertTrue(menu.findItem(R.id.action_rec_todos).isVisible());
        assertFalse(menu.findItem(R.id.action_search).isVisible());

        nav.getMenu().performIdentifierAction(R.id.nav_mapa, 0);
        correr(3000);
        assertTrue(actual(main) instanceof MapaRecorrido);
        menu = menu(main);
        assertTrue(menu.findItem(R.id.action_search).isVisible());
        assertTrue(menu.findItem(R.id.action_lineas).isVisible());
        assertFalse(menu.findItem(R.id.action_rec_todos).isVisible());

        nav.getMenu().performIdentifierAction(R.id.nav_bt, 0);
        correr(500);
        // The BT item shows a bottom sheet tagged "BT" instead of replacing content_frame.
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("BT") instanceof CustomBottomSheetDialogFragment);

        nav.getMenu().performIdentifierAction(R.id.nav_compromisos, 0);
        correr(500);
        assertTrue(actual(main) instanceof Default);
        assertFalse(menu(main).findItem(R.id.action_rec_todos).isVisible());
        // Destroyed here because this test builds its own controller.
        controlador.pause().stop().destroy();
    }

    private static void sincronizar() {
        // A one-element array lets the callback lambda set the flag that the wait below polls.
        boolean[] listo = {false};
        // execute runs the sync off the test's flow; only the callback, passed last, marks it
        // done.
        new getCiudadesLineasToBd(MainActivity.serverUrl, new Bd(ctx()), ctx(), () -> listo[0] = true).execute();
        esperar(() -> listo[0], 20);
    }

    @Test
    public void sincronizaCiudadesYLineasSegunVersion() {
        sincronizar();
        // Versions 3 for ciudades and 5 for lineas are stored after the first sync.
        assertEquals("3", prefs().getString("vsciu", ""));
        assertEquals("5", prefs().getString("vslin", ""));
        // Grouping by name with a count of 1 each proves no city was inserted twice.
        assertEquals(Arrays.asList("1|Los Andes|true", "1|San Felipe|true"), filas("select count(*),vnombre_ciudad,bestado_ciudad from ciudades group by vnombre_ciudad"));
        assertEquals(3, filas("select * from lineas").size());
        String l1 = filas("select vnombre_linea,vhtml_color_linea,cid_ciudad,servidor_linea from lineas where vpuerto_linea='L1'").get(0);
        assertEquals("Línea 1|#E53935|1|localhost:18443/L1", l1);
        // la caja de San Felipe contiene la posicion por defecto del mapa, en la forma escalada
        long lat = (long) (-32.751405 * 600000) * -1, lon = (long) (-70.722695 * 600000) * -1;
        assertEquals(Arrays.asList("San Felipe"), filas("select vnombre_ciudad from ciudades where ilat1_ciudad>=" + lat + " and ilat2_ciudad<=" + lat + " and ilon1_ciudad<=" + lon + " and ilon2_ciudad>=" + lon));

        // con las versiones al dia no se reemplaza nada
        Bd bd = new Bd(ctx()).abrir("Escribir");
        bd.Bd_query("TRANSACCION", "delete from lineas where vpuerto_linea='L3'");
        bd.Bd_query("TRANSACCION", "delete from ciudades where cid_ciudad=2");
        bd.close();
        sincronizar();
        // The deleted line and city are not put back, showing equal versions skip the download.
        assertEquals(2, filas("select * from lineas").size());
        assertEquals(1, filas("select * from ciudades").size());

        // una version de lineas vieja las reemplaza todas; las ciudades se quedan
        prefs().edit().putString("vslin", "4").commit();
        sincronizar();
        assertEquals(3, filas("select * from lineas").size());
        // Only lineas were reloaded; ciudades stays at one row because its version was still
        // current.
        assertEquals(1, filas("select * from ciudades").size());
        assertEquals("5", prefs().getString("vslin", ""));
    }
}
