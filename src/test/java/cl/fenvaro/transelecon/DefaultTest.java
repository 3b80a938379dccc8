/*
 * Robolectric tests for the compromisos screen of MainActivity, run against the test server that
 * reiniciarServidor resets before each test. Setup stores a session, waits for the empty "Sin
 * Default" state, then picks Carlos Soto in the person dialog so his compromisos load. A test
 * finds a row by its actividad text, taps its icon, picks a menu option and builds a
 * ScrollyDefaultActiviy from the Intent MainActivity started. opcion leaves MainActivity paused
 * and stopped, so volver, or an explicit restart as in the rejection case, must follow before the
 * next opcion.
 */
package cl.fenvaro.transelecon;

import static cl.fenvaro.transelecon.Prueba.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class DefaultTest {

    /**
     * Kept so the helpers can pause, stop and restart MainActivity around each form screen.
     */
    private ActivityController<MainActivity> controlador;
    private MainActivity main;

    @Before
    public void compromisosDeCarlosHoy() throws Exception {
        // The server is reset and the session stored before MainActivity is built, because without
        // a session the activity opens LoginActivity instead, as MainActivityTest shows.
        reiniciarServidor();
        sesion();
        controlador = Robolectric.buildActivity(MainActivity.class).setup();
        main = controlador.get();
        // "Sin Default" is shown before any person is chosen; waiting for it ensures the first
        // load ended before the header is tapped.
        esperar(() -> textos(main).contains("Sin Default"), 20);

        main.findViewById(R.id.FCOMHeaderPersonaText).performClick();
        AlertDialog personas = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView lista = personas.findViewById(R.id.listItems);
        ((SearchView) personas.findViewById(R.id.search)).setQuery("carl", false);
        // The query "carl" must leave exactly one person, so position 0 is Carlos Soto and
        // clicking it loads his list.
        esperar(() -> lista.getCount() == 1, 10);
        shadowOf(lista).performItemClick(0);
        esperar(() -> textos(main).contains("Inspección visual de patio"), 20);
        assertEquals("Carlos Soto", ((TextView) main.findViewById(R.id.FCOMHeaderPersonaText)).getText().toString());
    }

    /** The state icon of the row whose actividad is the given text. */
    private ImageView icono(String actividad) {
        // The null check skips views that lack the actividad TextView before the cast; the match
        // is on the exact full text.
        View fila = buscar(main.findViewById(R.id.FCOMCompromisosExpList), View.class,
                v -> v.findViewById(R.id.FCOMCompromisosActividadText) != null
                        && ((TextView) v.findViewById(R.id.FCOMCompromisosActividadText)).getText().toString().equals(actividad));
        return fila.findViewById(R.id.FCOMCompromisosMasImageView);
    }

    private int iconoId(String actividad) {
        // Reports which drawable resource the icon came from, which is how these tests read a
        // row's state: ic_more_vert for open, ic_done for Cumplido, ic_clear for No Cumplido,
        // ic_not_interested for No Aplica.
        return shadowOf(icono(actividad).getDrawable()).getCreatedFromResId();
    }

    /** Taps the row's menu and the option with that title; returns the screen it opens. */
    private ScrollyDefaultActiviy opcion(String actividad, String titulo) throws Exception {
        icono(actividad).performClick();
        // Gives the popup menu time to appear before ultimaVentana is searched for its ListView.
        correr(300);
        ListView menu = buscar(ultimaVentana(), ListView.class, l -> true);
        int i = 0;
        while (!menu.getAdapter().getItem(i).toString().equals(titulo)) i++;
        shadowOf(menu).performItemClick(i);
        // The menu click only records the Intent, so the form is built from that same Intent to
        // receive extras such as id_compromiso.
        Intent intent = shadowOf(main).getNextStartedActivity();
        // MainActivity is paused and stopped as it would be behind the new screen; callers must
        // bring it back.
        controlador.pause().stop();
        return Robolectric.buildActivity(ScrollyDefaultActiviy.class, intent).setup().get();
    }

    private static void elegir(Spinner spinner, String texto) {
        int i = 0;
        while (!spinner.getItemAtPosition(i).toString().equals(texto)) i++;
        spinner.setSelection(i);
    }

    private void volver(ScrollyDefaultActiviy form) {
        form.findViewById(R.id.SDGuardarButton).performClick();
        // Guardar only finishes the form once the save is accepted; a rejected save keeps it open
        // and this wait reaches its limit.
        esperar(form::isFinishing, 20);
        // Brings MainActivity back so it reloads; correr(3000) gives the reload fixed time before
        // icons are read.
        controlador.restart().start().resume();
        correr(3000);
    }

    private static JSONObject compromiso(String id) throws Exception {
        // Reads the server-side state, not the app's view, so assertions prove what was actually
        // sent.
        JSONArray todos = estado().getJSONArray("compromisos");
        for (int i = 0; i < todos.length(); i++) {
            if (todos.getJSONObject(i).getString("ID_COMPROMISO").equals(id)) return todos.getJSONObject(i);
        }
        // Callers chain getString on the result, so an unknown id fails with a
        // NullPointerException.
        return null;
    }

    @Test
    public void registraNoCumplidoYCumplidoConMejora() throws Exception {
        assertTrue(textos(main).containsAll(java.util.Arrays.asList("Charla de seguridad", "Revisión de extintores", "Transformador T1")));
        // Compromiso 101 starts open and the extintores one is already done.
        assertEquals(R.drawable.ic_more_vert_black_24dp, iconoId("Inspección visual de patio"));
        assertEquals(R.drawable.ic_done_black_24dp, iconoId("Revisión de extintores"));

        ScrollyDefaultActiviy form = opcion("Inspección visual de patio", "No Cumplido");
        assertEquals("101", form.getIntent().getStringExtra("id_compromiso"));
        assertTrue(textos(form).containsAll(java.util.Arrays.asList("Inspección visual de patio", "No Cumplido")));
        Spinner tipos = form.findViewById(R.id.SDIncumplimientoSpinner);
        assertEquals(2, tipos.getCount());
        // Index 1 rather than the default 0 proves the chosen type, not the first, is what gets
        // sent.
        tipos.setSelection(1);
        String elegido = tipos.getSelectedItem().toString();
        volver(form);
        assertEquals(R.drawable.ic_clear_black_24dp, iconoId("Inspección visual de patio"));
        JSONObject c101 = compromiso("101");
        // The server stores 11 for No Cumplido; elsewhere 12 is an untouched compromiso, 13 is
        // Cumplido and 10 No Aplica.
        assertEquals("11", c101.getString("ID_ESTADO_COMPROMISO"));
        String idTipo = c101.getJSONObject("RESULTADO").getString("ID_TINCUMPLI");
        // The server keeps only ID_TINCUMPLI, so the name is looked up in the local
        // tipo_incumplimiento table and compared with the spinner label.
        assertEquals(elegido, filas("select nombre_tipo_incumplimiento from tipo_incumplimiento where id_tipo_incumplimiento='" + idTipo + "'").get(0));

        form = opcion("Charla de seguridad", "Cumplido");
        Spinner equipos = form.findViewById(R.id.SDEquipoSpinner);
        // The equipo spinner fills after the form opens; choosing before both items are present
        // would find nothing.
        esperar(() -> equipos.getCount() == 2, 20);
        ((CheckBox) form.findViewById(R.id.SDMejoraCheck)).setChecked(true);
        elegir(form.findViewById(R.id.SDTipoMejoraSpinner), "Procedimiento");
        elegir(equipos, "Interruptor 52J1");
        ((EditText) form.findViewById(R.id.SDObservacionEdit)).setText("Falta señalética");
        volver(form);
        assertEquals(R.drawable.ic_done_black_24dp, iconoId("Charla de seguridad"));
        JSONObject resultado = compromiso("102").getJSONObject("RESULTADO");
        assertEquals("13", compromiso("102").getString("ID_ESTADO_COMPROMISO"));
        // With this data "Procedimiento" is sent as ID_TOMEJORA 2 and "Interruptor 52J1" as
        // ID_EQUIPO E2.
        assertEquals("2", resultado.getString("ID_TOMEJORA"));
        assertEquals("E2", resultado.getString("ID_EQUIPO"));
        assertEquals("Falta señalética", resultado.getString("OBSERVACION"));
    }

    @Test
    public void noAplicaErrorDelServidorYCompromisoCerrado() throws Exception {
        // un compromiso ya cumplido solo lo avisa
        icono("Revisión de extintores").performClick();
        correr(500);
        assertTrue(textos(main).contains("Compromiso Cumplido"));
        // A null next Intent shows that tapping a closed compromiso opened no form.
        assertNull(shadowOf(main).getNextStartedActivity());

        // sin tipos de incumplimiento el servidor rechaza y el formulario se queda
        cl.fenvaro.transelecon.Bd.Bd bd = new cl.fenvaro.transelecon.Bd.Bd(ctx()).abrir("Escribir");
        // Deleting every tipo_incumplimiento row leaves the No Cumplido form with no type to send.
        bd.Bd_query("TRANSACCION", "delete from tipo_incumplimiento");
        bd.close();
        ScrollyDefaultActiviy rechazado = opcion("Charla de seguridad", "No Cumplido");
        rechazado.findViewById(R.id.SDGuardarButton).performClick();
        esperar(() -> textos(rechazado).stream().anyMatch(t -> t.contains("incumplimiento")), 20);
        // The form stays open and compromiso 102 keeps state 12, so nothing was saved.
        assertFalse(rechazado.isFinishing());
        assertEquals("12", compromiso("102").getString("ID_ESTADO_COMPROMISO"));
        // Since the form never finished, MainActivity is resumed here by hand, as volver would do.
        controlador.restart().start().resume();
        correr(3000);

        volver(opcion("Charla de seguridad", "No Aplica"));
        assertEquals(R.drawable.ic_not_interested_white_24dp, iconoId("Charla de seguridad"));
        assertEquals("10", compromiso("102").getString("ID_ESTADO_COMPROMISO"));
    }

    @Test
    public void otraFechaSinCompromisos() throws Exception {
        main.findViewById(R.id.FCOMHeaderFechaText).performClick();
        correr(500);
        DatePickerDialog fecha = (DatePickerDialog) main.getFragmentManager().findFragmentByTag("Datepickerdialog");
        Calendar pasado = Calendar.getInstance();
        pasado.add(Calendar.DAY_OF_MONTH, -3);
        // Selecting a day three days back only sets the picker; the OK button below confirms it.
        fecha.onDayOfMonthSelected(pasado.get(Calendar.YEAR), pasado.get(Calendar.MONTH), pasado.get(Calendar.DAY_OF_MONTH));
        ExpandableListView lista = main.findViewById(R.id.FCOMCompromisosExpList);
        fecha.getDialog().findViewById(R.id.mdtp_ok).performClick();
        // la respuesta llega mientras el hilo principal no corre: la lista que se ve no cambia
        Thread.sleep(2000);
        // The list still shows the three old groups until the main thread runs and applies the new
        // response.
        assertEquals(3, lista.getExpandableListAdapter().getGroupCount());
        esperar(() -> textos(main).contains("Sin Default"), 20);
        assertEquals(0, lista.getExpandableListAdapter().getGroupCount());
        // The header shows dd/MM/yyyy; Calendar.MONTH is zero-based, so day 5 with MONTH 2 in year
        // y gives "05/03/y".
        assertEquals(String.format("%02d/%02d/%d", pasado.get(Calendar.DAY_OF_MONTH), pasado.get(Calendar.MONTH) + 1, pasado.get(Calendar.YEAR)),
                ((TextView) main.findViewById(R.id.FCOMHeaderFechaText)).getText().toString());
    }
}
