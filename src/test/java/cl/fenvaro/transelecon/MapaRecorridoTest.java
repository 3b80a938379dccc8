package cl.fenvaro.transelecon;

import static cl.fenvaro.transelecon.Prueba.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import cl.fenvaro.transelecon.Fragments.MapaRecorrido;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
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
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class MapaRecorridoTest {

    private ActivityController<MainActivity> controlador;
    private MainActivity main;
    private MapaRecorrido mapa;
    private GoogleMap map;

    @Before
    public void mapaSinUbicacion() throws Exception {
        reiniciarServidor();
        // Granted before the screen opens, so the fragment can register the location listeners
        // that dibujaRecorridosDeLaCiudadYSusBuses checks.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        controlador = RecorridosTest.pantalla(R.id.nav_mapa);
        main = controlador.get();
        // texto returns "" for a missing view, so the condition does not throw before the filter
        // views exist.
        esperar(() -> texto(R.id.FRECFiltrosCiudadText).equals("San Felipe") && texto(R.id.FRECFiltrosRecorridoText).equals("Todos"), 20);
        mapa = (MapaRecorrido) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        ((MapView) main.findViewById(R.id.FMRMapaMapView)).getMapAsync(m -> map = m);
        correr(100);
    }

    @After
    public void cerrar() {
        // onPause stops the bus polling thread
        controlador.pause().stop().destroy();
    }

    private String texto(int id) {
        TextView v = main.findViewById(id);
        return v == null ? "" : v.getText().toString();
    }

    private void accion(int id) {
        MainActivityTest.menu(main).performIdentifierAction(id, 0);
        correr(300);
    }

    private List<Polyline> visibles() {
        // Hidden routes stay in getPolylines, so counts filter on isVisible.
        return map.getPolylines().stream().filter(Polyline::isVisible).collect(Collectors.toList());
    }

    /** The bus markers: their title is "route;time;distance;speed". */
    private List<Marker> buses() {
        // Other markers, such as the position marker and itinerary stops, have titles that do not
        // split into four parts.
        return map.getMarkers().stream().filter(m -> m.getTitle() != null && m.getTitle().split(";").length == 4).collect(Collectors.toList());
    }

    private List<String> titulos(List<Marker> markers) {
        return markers.stream().map(Marker::getTitle).collect(Collectors.toList());
    }

    /** Filter panel: the given line ("Todos" for every line), then Buscar. */
    private void filtrar(String linea) {
        // Opens the panel and asserts it is visible before using its line selector.
        accion(R.id.action_lineas);
        assertEquals(View.VISIBLE, main.findViewById(R.id.FMRFiltroRelative).getVisibility());
        main.findViewById(R.id.FRECFiltrosRecorridoText).performClick();
        ListView lineas = ShadowDialog.getLatestDialog().findViewById(R.id.listItems);
        int i = 0;
        while (!lineas.getItemAtPosition(i).toString().equals(linea)) i++;
        shadowOf(lineas).performItemClick(i);
        main.findViewById(R.id.FRECFiltrosBuscarButton).performClick();
    }

    @Test
    public void dibujaRecorridosDeLaCiudadYSusBuses() {
        // The first marker is the draggable position marker at the default spot, which
        // MainActivityTest places inside the San Felipe box.
        Marker yo = map.getMarkers().get(0);
        assertEquals("Arrastra El Mapa", yo.getTitle());
        assertEquals(new LatLng(-32.751405, -70.722695), yo.getPosition());
        assertTrue(textos(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Atención"));

        filtrar("Todos");
        esperar(() -> visibles().size() == 3, 40);
        esperar(() -> buses().size() == 6, 40);
        assertTrue(titulos(buses()).stream().anyMatch(t -> t.startsWith("1A Oriente;")));
        esperar(() -> textos(main.findViewById(R.id.FMRRecorridosExpList)).containsAll(List.of("1A Oriente", "1B Norte-Sur", "2 Circunvalación")), 20);
        assertEquals(3, filas("select * from variantes").size());
        // Routes are also stored locally: 3 variantes and 33 rsimples rows.
        assertEquals(33, filas("select * from rsimples").size());

        List<LatLng> antes = buses().stream().map(Marker::getPosition).collect(Collectors.toList());
        List<String> titulosAntes = titulos(buses());
        // Both positions and titles must change, which shows the buses were refreshed, not just
        // drawn once.
        esperar(() -> !buses().stream().map(Marker::getPosition).collect(Collectors.toList()).equals(antes), 30);
        esperar(() -> !titulos(buses()).equals(titulosAntes), 30);

        // en pausa suelta el GPS; al volver lo pide otra vez
        LocationManager lm = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        // pause must remove every location listener and resume must register one again.
        assertFalse(shadowOf(lm).getLocationUpdateListeners().isEmpty());
        controlador.pause();
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
        controlador.resume();
        esperar(() -> !shadowOf(lm).getLocationUpdateListeners().isEmpty(), 10);
    }

    @Test
    public void itinerarioYSugerenciaDeUnBus() throws Exception {
        filtrar("Línea 1");
        esperar(() -> buses().size() == 4, 40);
        Marker bus = buses().stream().filter(m -> m.getTitle().startsWith("1A Oriente;")).findFirst().get();
        // Called on the fragment directly; selecting a bus shows opMaq and hides search.
        mapa.onMarkerClick(bus);
        assertTrue(MainActivityTest.menu(main).findItem(R.id.action_opMaq).isVisible());
        assertFalse(MainActivityTest.menu(main).findItem(R.id.action_search).isVisible());

        accion(R.id.action_opMaq);
        AlertDialog opciones = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Itinerario (Programado)", opciones.getListView().getItemAtPosition(0).toString());
        shadowOf(opciones.getListView()).performItemClick(0);
        // Item 0 enters itinerary mode, which adds the stop markers and changes the title.
        esperar(() -> titulos(map.getMarkers()).containsAll(List.of("Plaza San Felipe", "Terminal Oriente", "Hospital")), 20);
        assertEquals("Modo Itinerario", main.getSupportActionBar().getTitle());
        assertTrue(MainActivityTest.menu(main).findItem(R.id.action_cerrar_itine).isVisible());
        // solo queda visible el recorrido del bus, al doble de ancho
        assertEquals(1, visibles().size());
        // The delta of 0 requires the selected route to be exactly twice map_polyline_size.
        assertEquals(2 * main.getResources().getDimensionPixelSize(R.dimen.map_polyline_size), visibles().get(0).getWidth(), 0);

        accion(R.id.action_cerrar_itine);
        correr(1000);
        // Closing removes the stop markers, restores the "Mapa" title and shows the two Línea 1
        // routes again.
        assertFalse(titulos(map.getMarkers()).contains("Hospital"));
        assertEquals("Mapa", main.getSupportActionBar().getTitle());
        assertEquals(2, visibles().size());

        // sugerencia: un nombre corto avisa y no envia; una completa se guarda
        mapa.onMarkerClick(buses().get(0));
        accion(R.id.action_opMaq);
        // Item 1 of the bus options opens the suggestion dialog.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(1);
        AlertDialog sugerencia = (AlertDialog) ShadowDialog.getLatestDialog();
        correr(500);
        // The city spinner starts on the city shown in the filter.
        assertEquals("San Felipe", ((android.widget.Spinner) sugerencia.findViewById(R.id.SuCiudad)).getSelectedItem().toString());
        ((EditText) sugerencia.findViewById(R.id.SuNombre)).setText("Al");
        ((EditText) sugerencia.findViewById(R.id.SuSugerencia)).setText("Muy buen servicio hoy");
        // "Al" has only two letters, below the minimum of three, so the neutral button warns,
        // keeps the dialog open and sends nothing.
        sugerencia.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        correr(2000);
        assertEquals("Ingrese un nombre con 3 letras con minimo", ShadowToast.getTextOfLatestToast());
        assertTrue(sugerencia.isShowing());
        assertEquals(0, estado().getJSONArray("sugerencias").length());

        ((EditText) sugerencia.findViewById(R.id.SuNombre)).setText("Alicia");
        sugerencia.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // With a valid name the suggestion is sent, "Correcto" is shown and the dialog closes.
        esperar(() -> textos(main).contains("Correcto"), 20);
        assertFalse(sugerencia.isShowing());
        assertEquals("Muy buen servicio hoy", estado().getJSONArray("sugerencias").getJSONObject(0).getString("SUGERENCIA"));

        // sin recorrido para el bus no se envia nada
        cl.fenvaro.transelecon.Bd.Bd bd = new cl.fenvaro.transelecon.Bd.Bd(ctx()).abrir("Escribir");
        // Marking every variant not visible leaves the bus with no route.
        bd.Bd_query("TRANSACCION", "update variantes set bvisibletr_variante='false'");
        bd.close();
        mapa.onMarkerClick(buses().get(0));
        accion(R.id.action_opMaq);
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(1);
        AlertDialog sinRecorrido = (AlertDialog) ShadowDialog.getLatestDialog();
        correr(500);
        ((EditText) sinRecorrido.findViewById(R.id.SuNombre)).setText("Alicia");
        ((EditText) sinRecorrido.findViewById(R.id.SuSugerencia)).setText("Muy buen servicio hoy");
        sinRecorrido.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        correr(2000);
        assertEquals("Sin Recorridos", ShadowToast.getTextOfLatestToast());
        // Still one suggestion: the route check stops the send before the server.
        assertEquals(1, estado().getJSONArray("sugerencias").length());
    }

    @Test
    public void filtroPorLineaYBuscarLugar() {
        filtrar("Línea 2");
        esperar(() -> visibles().size() == 1, 40);
        // Línea 2 leaves a single route drawn in its own colour, #FB8C00.
        assertEquals(Color.parseColor("#FB8C00"), visibles().get(0).getColor());

        accion(R.id.action_search);
        Intent buscar = shadowOf(main).getNextStartedActivity();
        // The search action starts Buscar, which is built from that Intent.
        Buscar pantalla = Robolectric.buildActivity(Buscar.class, buscar).setup().get();
        ((SearchView) pantalla.findViewById(R.id.search)).setQuery("and", false);
        ListView lugares = pantalla.findViewById(R.id.listItems);
        // "and" matches a single place, Los Andes.
        esperar(() -> lugares.getCount() == 1, 10);
        shadowOf(lugares).performItemClick(0);
        // Choosing a place finishes Buscar and hands the place back to the map.
        assertTrue(pantalla.isFinishing());

        esperar(() -> map.getMarkers().stream().anyMatch(m -> "Los Andes".equals(m.getSnippet())), 20);
        // The camera centres on the midpoint of the Los Andes box: lat (-32.88 + -32.80) / 2 =
        // -32.84 and lon (-70.65 + -70.55) / 2 = -70.60, within 1e-4.
        LatLng centro = new LatLng((-32.88 + -32.80) / 2, (-70.65 + -70.55) / 2);
        assertEquals(centro.latitude, map.getCameraPosition().target.latitude, 1e-4);
        assertEquals(centro.longitude, map.getCameraPosition().target.longitude, 1e-4);
        // Moving to Los Andes loads that city's Línea 2 route, drawn in #6D4C41.
        esperar(() -> visibles().size() == 1 && visibles().get(0).getColor() == Color.parseColor("#6D4C41"), 40);
    }
}
