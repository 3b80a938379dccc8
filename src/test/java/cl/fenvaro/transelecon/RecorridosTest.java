/*
 * Tests MainActivity's routes screen against the server. It covers the sync of variantes,
 * sentidos, recorridos and rsimples, driven by per-line version columns in lineas. It also covers
 * the list of active routes with refreshing times and the GPS listener that exists only while the
 * screen is shown. The remaining cases are the no-position dialog, the all-routes filter by city
 * and line, and DetalleRecorridoActivity drawing its polyline. pantalla logs in, builds
 * MainActivity, waits for three lines and opens the drawer item. The controller is kept in a field
 * so the @After method can tear it down. The h1000dp qualifier gives a tall screen.
 */
package cl.fenvaro.transelecon;

import static cl.fenvaro.transelecon.Prueba.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class RecorridosTest {

    /**
     * Null in the detail test, which never builds MainActivity, hence the check in cerrar.
     */
    private ActivityController<MainActivity> controlador;
    private MainActivity main;

    @Before
    public void servidor() throws Exception {
        reiniciarServidor();
    }

    @After
    public void cerrar() {
        // onPause stops the screen's polling threads
        if (controlador != null) controlador.pause().stop().destroy();
    }

    static void posicion(double lat, double lon) {
        Application app = RuntimeEnvironment.getApplication();
        // Permissions go first so the app's location requests are allowed, then the fix is
        // delivered.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(lat);
        loc.setLongitude(lon);
        loc.setTime(System.currentTimeMillis());
        // The shadow keeps the fix as the last known location and delivers it to listeners already
        // registered.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(loc);
    }

    /** Logged in, cities and lines synced, on the given screen of the drawer. */
    static ActivityController<MainActivity> pantalla(int nav) {
        sesion();
        ActivityController<MainActivity> controlador = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controlador.get();
        // The drawer item is opened only after the three lines are in the store.
        esperar(() -> filas("select * from lineas").size() == 3, 20);
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(nav, 0);
        return controlador;
    }

    private void ir(int nav) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(nav, 0);
    }

    /** The times and distances the list shows. */
    private List<String> tiempos() {
        List<String> t = textos(main.findViewById(R.id.FRECBodyExpList));
        // Keeps entries such as "1.2 km", "350 m", "12 min" or "--" and drops names like "1A
        // Oriente".
        t.removeIf(x -> !x.matches("[0-9.]+ (k?m|min)|--"));
        return t;
    }

    @Test
    public void activosDeLaCiudadConTiemposQueCambian() throws Exception {
        // Set before the screen opens so a fix already exists when it asks for one.
        posicion(-32.7480, -70.7250);
        controlador = pantalla(R.id.nav_recorridos);
        main = controlador.get();
        // con el hilo principal quieto, la carga no toca la lista que se ve
        correr(1500);
        // Real sleeps without running the looper: background sync can fill variantes while nothing
        // posted to the main thread runs. The loop just stops at 20 s, and the later count
        // assertion catches a timeout.
        long fin = System.currentTimeMillis() + 20000;
        while (filas("select * from variantes").size() < 3 && System.currentTimeMillis() < fin) Thread.sleep(100);
        Thread.sleep(3000);
        // The adapter is still empty, so the list only changes through main-thread work.
        assertEquals(0, ((ExpandableListView) main.findViewById(R.id.FRECBodyExpList)).getExpandableListAdapter().getGroupCount());
        esperar(() -> textos(main).containsAll(Arrays.asList("1A Oriente", "1B Norte-Sur", "2 Circunvalación")), 40);
        // Only the first two lines' routes count as active here; line L3 is also left out of the
        // version check below.
        assertFalse(textos(main).contains("3 Centro-Cordillera"));
        assertTrue(textos(main).containsAll(Arrays.asList("Hacia Oriente", "Hacia Poniente", "Línea 1 - San Felipe")));

        assertEquals(3, filas("select * from variantes").size());
        assertEquals(6, filas("select * from sentidos").size());
        assertEquals(3, filas("select * from recorridos").size());
        // The wait ends when L1's vs_rs_rp reads 8. Each row checked next is line, vs_variante,
        // vs_recorrido and vs_rs_rp joined by "|".
        esperar(() -> filas("select vs_rs_rp from lineas where vpuerto_linea='L1'").get(0).equals("8"), 30);
        assertEquals(Arrays.asList("L1|4|6|8", "L2|2|3|5"), filas("select vpuerto_linea,vs_variante,vs_recorrido,vs_rs_rp from lineas where vpuerto_linea<>'L3' order by 1"));
        assertEquals(33, filas("select * from rsimples").size());
        assertEquals("7", filas("select crs_rs from recorridos where crecorrido=1011").get(0));

        // Waits for a distance to appear, takes a snapshot, then waits until the shown times
        // differ, proving the list refreshes.
        esperar(() -> tiempos().stream().anyMatch(t -> t.matches("[0-9.]+ k?m")), 20);
        List<String> antes = tiempos();
        esperar(() -> !tiempos().equals(antes), 30);
    }

    @Test
    public void versionesDeLaSincronizacion() {
        posicion(-32.7480, -70.7250);
        controlador = pantalla(R.id.nav_recorridos);
        main = controlador.get();
        esperar(() -> filas("select * from rsimples").size() == 33 && filas("select vs_rs_rp from lineas where vpuerto_linea='L2'").get(0).equals("5"), 40);

        // con las versiones al dia, lo borrado aqui no se vuelve a bajar
        cl.fenvaro.transelecon.Bd.Bd bd = new cl.fenvaro.transelecon.Bd.Bd(ctx()).abrir("Escribir");
        // Rows are removed locally while lineas keeps its current versions, so a correct sync must
        // not fetch them back.
        bd.Bd_query("TRANSACCION", "delete from variantes where cid_variante=102");
        bd.Bd_query("TRANSACCION", "delete from rsimples where crecorrido=1011");
        bd.close();
        LocationManager lm = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        // A GPS listener exists while the routes screen is shown.
        assertFalse(shadowOf(lm).getLocationUpdateListeners().isEmpty());
        ir(R.id.nav_compromisos);
        correr(2000);
        // fuera de la pantalla no queda el GPS pedido
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
        ir(R.id.nav_recorridos);
        esperar(() -> textos(main).contains("1A Oriente"), 40);
        assertFalse(shadowOf(lm).getLocationUpdateListeners().isEmpty());
        correr(3000);
        // Three more seconds pass and the deleted variant stays gone, which shows it was not
        // downloaded again.
        assertFalse(textos(main).contains("1B Norte-Sur"));
        assertEquals(2, filas("select * from variantes").size());
        assertEquals(0, filas("select * from rsimples where crecorrido=1011").size());

        // una version vieja de variantes trae la linea completa otra vez, y sus formas
        bd = new cl.fenvaro.transelecon.Bd.Bd(ctx()).abrir("Escribir");
        // Lowering L1's vs_variante from 4 to 3 marks its variants as outdated, so the next visit
        // fetches the whole line, including route 1011's 11 shape rows, and the versions return to
        // 4, 6 and 8.
        bd.Bd_query("TRANSACCION", "update lineas set vs_variante='3' where vpuerto_linea='L1'");
        bd.close();
        ir(R.id.nav_compromisos);
        correr(2000);
        ir(R.id.nav_recorridos);
        esperar(() -> textos(main).contains("1B Norte-Sur"), 40);
        esperar(() -> filas("select * from rsimples where crecorrido=1011").size() == 11, 30);
        assertEquals(3, filas("select * from variantes").size());
        assertEquals("L1|4|6|8", filas("select vpuerto_linea,vs_variante,vs_recorrido,vs_rs_rp from lineas where vpuerto_linea='L1'").get(0));
    }

    @Test
    public void sinPosicionOfreceConfigurarYNoHayRecorridos() {
        // posicion is not called, so there is no fix, and the app shows its dialog asking to
        // enable location or tap the map.
        controlador = pantalla(R.id.nav_recorridos);
        main = controlador.get();
        esperar(() -> ShadowDialog.getLatestDialog() != null && textos(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains("No logro Obtener su Posicion, Encienda Ubicacion por GPS o Redes, o pinche en el mapa"), 20);
        esperar(() -> textos(main).contains("Sin Recorridos"), 20);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        correr(100);
        // The settings activity is recorded on the application's shadow.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
    }

    private void elegirEnDialogo(String texto) {
        ListView lista = ShadowDialog.getLatestDialog().findViewById(R.id.listItems);
        int i = 0;
        while (!lista.getItemAtPosition(i).toString().equals(texto)) i++;
        shadowOf(lista).performItemClick(i);
    }

    @Test
    public void todosPorCiudadYLinea() {
        controlador = pantalla(R.id.nav_recorridos);
        main = controlador.get();
        correr(3000);
        MainActivityTest.menu(main).performIdentifierAction(R.id.action_rec_todos, 0);
        correr(1500);
        assertEquals("Todos", main.getSupportActionBar().getSubtitle());
        assertTrue(MainActivityTest.menu(main).findItem(R.id.action_rec_activos).isVisible());

        // Tapping the city header opens a list dialog; after the city is chosen, a second dialog
        // offers its lines.
        main.findViewById(R.id.FRECHeaderCiudadText).performClick();
        elegirEnDialogo("San Felipe");
        correr(1000);
        elegirEnDialogo("Línea 1");
        esperar(() -> textos(main).containsAll(Arrays.asList("1A Oriente", "1B Norte-Sur")), 40);
        // With Línea 1 chosen, the other line's route is filtered out.
        assertFalse(textos(main).contains("2 Circunvalación"));
        assertEquals("Línea 1", ((TextView) main.findViewById(R.id.FRECHeaderLineaText)).getText().toString());
    }

    @Test
    public void detalleDibujaSusPuntos() {
        // An ArrayList is needed because the intent extra is stored with putParcelableArrayList.
        ArrayList<LatLng> puntos = new ArrayList<>(Arrays.asList(new LatLng(-32.75, -70.72), new LatLng(-32.74, -70.71), new LatLng(-32.73, -70.72)));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetalleRecorridoActivity.class);
        intent.putExtra("nombre_rec", "1A Oriente");
        intent.putExtra("nombre_linea", "Línea 1 - San Felipe");
        intent.putExtra("color_rec", "#1E88E5");
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("puntos", puntos);
        intent.putExtras(bundle);
        DetalleRecorridoActivity detalle = Robolectric.buildActivity(DetalleRecorridoActivity.class, intent).setup().get();
        // Gives the screen's posted map callbacks time to run.
        correr(500);

        assertEquals("1A Oriente", detalle.getSupportActionBar().getTitle());
        assertEquals("Línea 1 - San Felipe", detalle.getSupportActionBar().getSubtitle());
        // A one-slot array lets the lambda hand the map out.
        GoogleMap[] mapa = {null};
        ((MapView) detalle.findViewById(R.id.DRMapaMapView)).getMapAsync(m -> mapa[0] = m);
        // getMapAsync delivers through the main looper, so the looper must run before mapa[0] is
        // set.
        correr(100);
        Polyline linea = mapa[0].getPolylines().get(0);
        assertEquals(puntos, linea.getPoints());
        // The stroke color is the parsed color_rec extra, and the points arrive in the order they
        // were sent.
        assertEquals(Color.parseColor("#1E88E5"), linea.getColor());
    }
}
