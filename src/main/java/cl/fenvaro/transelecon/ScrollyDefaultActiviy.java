/*
 * Collects and sends the outcome of one commitment, identified by id_compromiso and id_opcion from
 * the starting Intent. onCreate picks the section to show from id_opcion and fills its spinners
 * from local catalogue tables through llenarSpinner, which keeps a parallel id list for each
 * spinner. The equipment list is first refreshed from the server and then filled in the task's
 * completion callback. Saving maps each spinner position back to an id with elegido and posts the
 * form on a TGuardar thread. On OK the screen closes; otherwise the server's error is shown and
 * the user can retry.
 */
package cl.fenvaro.transelecon;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import cl.fenvaro.transelecon.Bd.Bd;
import cl.fenvaro.transelecon.Bd.getEquiposToBd;
import cl.fenvaro.transelecon.Utils.Functions;
import cl.fenvaro.transelecon.Utils.HTTP;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registra el resultado de un compromiso (id_opcion "1" cumplido, "2" no cumplido, "3" no aplica)
 * con los catalogos descargados: tipo de incumplimiento, u oportunidad de mejora opcional.
 */
public class ScrollyDefaultActiviy extends AppCompatActivity {

    private TextView SDActividadText, SDOpcionText;
    private LinearLayout SDIncumplimientoLinear, SDMejoraLinear;
    private Spinner SDIncumplimientoSpinner, SDTipoMejoraSpinner, SDCriticidadSpinner, SDEquipoSpinner;
    private CheckBox SDMejoraCheck;
    private EditText SDObservacionEdit;
    private Button SDGuardarButton;

    /**
     * Each list holds the ids of one spinner's entries in display order; llenarSpinner rebuilds a
     * list whenever it rebuilds that spinner's adapter.
     */
    private final List<String> Incumplimiento_id = new ArrayList<>();
    private final List<String> TipoMejora_id = new ArrayList<>();
    private final List<String> Criticidad_id = new ArrayList<>();
    private final List<String> Equipo_id = new ArrayList<>();

    private Context ctx;
    private SharedPreferences prefs;
    private String id_compromiso, id_opcion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scrolly_default);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Compromiso");
        ctx = this;
        prefs = getSharedPreferences(getString(R.string.SharedPreferences), MODE_PRIVATE);

        id_compromiso = getIntent().getStringExtra("id_compromiso");
        id_opcion = getIntent().getStringExtra("id_opcion");

        SDActividadText = (TextView) findViewById(R.id.SDActividadText);
        SDOpcionText = (TextView) findViewById(R.id.SDOpcionText);
        SDIncumplimientoLinear = (LinearLayout) findViewById(R.id.SDIncumplimientoLinear);
        SDMejoraLinear = (LinearLayout) findViewById(R.id.SDMejoraLinear);
        SDIncumplimientoSpinner = (Spinner) findViewById(R.id.SDIncumplimientoSpinner);
        SDTipoMejoraSpinner = (Spinner) findViewById(R.id.SDTipoMejoraSpinner);
        SDCriticidadSpinner = (Spinner) findViewById(R.id.SDCriticidadSpinner);
        SDEquipoSpinner = (Spinner) findViewById(R.id.SDEquipoSpinner);
        SDMejoraCheck = (CheckBox) findViewById(R.id.SDMejoraCheck);
        SDObservacionEdit = (EditText) findViewById(R.id.SDObservacionEdit);
        SDGuardarButton = (Button) findViewById(R.id.SDGuardarButton);

        SDActividadText.setText(getIntent().getStringExtra("actividad"));
        if (id_opcion.equals("1")) {
            SDOpcionText.setText("Cumplido");
            // Only the Cumplido case shows the improvement section and loads its catalogues.
            SDMejoraLinear.setVisibility(View.VISIBLE);
            llenarSpinner(SDTipoMejoraSpinner, TipoMejora_id, "select id_tipo_opmejora, nombre_opmejora from tipo_oportunidad_mejora order by nombre_opmejora");
            llenarSpinner(SDCriticidadSpinner, Criticidad_id, "select id_criticidad_mejora, nombre_criticidad_mejora from criticidad_mejora order by nombre_criticidad_mejora");
            // The equipment spinner is filled only from this callback, after the task has run.
            // Until then elegido finds no entries and id_equipo is sent empty.
            new getEquiposToBd(prefs.getString("ID_USUARIO", ""), prefs.getString("ID_EMPRESA", ""), MainActivity.serverUrl, new Bd(ctx), ctx, new Runnable() {
                @Override
                public void run() {
                    llenarSpinner(SDEquipoSpinner, Equipo_id, "select id_equipo, nombre_equipo from equipos order by nombre_equipo");
                }
            }).execute();
        } else if (id_opcion.equals("2")) {
            SDOpcionText.setText("No Cumplido");
            SDIncumplimientoLinear.setVisibility(View.VISIBLE);
            llenarSpinner(SDIncumplimientoSpinner, Incumplimiento_id, "select id_tipo_incumplimiento, nombre_tipo_incumplimiento from tipo_incumplimiento order by nombre_tipo_incumplimiento");
        } else {
            // Any id_opcion other than "1" or "2" is shown as No Aplica, with neither extra
            // section visible.
            SDOpcionText.setText("No Aplica");
        }

        SDGuardarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Map<String, String> DATA = new HashMap<>();
                DATA.put("tipo", "COMPROMISO_RESULTADO");
                DATA.put("id_usuario", prefs.getString("ID_USUARIO", ""));
                DATA.put("id_compromiso", id_compromiso);
                DATA.put("id_opcion", id_opcion);
                // Fields that do not apply to the chosen option are sent as empty strings, so
                // every request carries the same nine keys.
                DATA.put("id_tincumpli", id_opcion.equals("2") ? elegido(SDIncumplimientoSpinner, Incumplimiento_id) : "");
                // The improvement fields, the observation included, count only for Cumplido with
                // the box ticked; in every other case any typed text is not sent.
                boolean mejora = id_opcion.equals("1") && SDMejoraCheck.isChecked();
                DATA.put("id_tomejora", mejora ? elegido(SDTipoMejoraSpinner, TipoMejora_id) : "");
                DATA.put("id_crimejora", mejora ? elegido(SDCriticidadSpinner, Criticidad_id) : "");
                DATA.put("id_equipo", mejora ? elegido(SDEquipoSpinner, Equipo_id) : "");
                DATA.put("observacion", mejora ? SDObservacionEdit.getText().toString() : "");
                // Disabled before the thread starts, so a second tap cannot send the result twice;
                // it is enabled again only on failure.
                SDGuardarButton.setEnabled(false);
                new TGuardar(DATA).start();
            }
        });
    }

    // Llena el spinner con la columna 1 de la consulta y guarda la columna 0 en ids, en el mismo orden
    private void llenarSpinner(Spinner spinner, List<String> ids, String query) {
        List<String> nombres = new ArrayList<>();
        // ids is cleared first, so a refill, such as the one in the equipment callback, leaves no
        // ids from an earlier load.
        ids.clear();
        Bd BD = new Bd(ctx).abrir("Leer");
        Cursor c = BD.Bd_query("SELECT", query);
        while (c.moveToNext()) {
            ids.add(c.getString(0));
            nombres.add(c.getString(1));
        }
        c.close();
        BD.close();
        ArrayAdapter<String> adapter = new ArrayAdapter<>(ctx, android.R.layout.simple_spinner_item, nombres);
        adapter.setDropDownViewResource(android.R.layout.simple_list_item_activated_1);
        spinner.setAdapter(adapter);
    }

    private String elegido(Spinner spinner, List<String> ids) {
        int position = spinner.getSelectedItemPosition();
        // getSelectedItemPosition returns -1 when nothing is selected. That value, and any
        // position beyond the id list, yields an empty string; for example, an empty equipment
        // list gives -1, so "" is sent.
        return position >= 0 && position < ids.size() ? ids.get(position) : "";
    }

    /**
     * Envia el resultado; la respuesta vuelve al hilo principal por el Handler.
     */
    private class TGuardar extends Thread {
        /**
         * Created when TGuardar is constructed in onClick on the main thread, so the Handler posts
         * to the main looper and the Runnable below may touch views.
         */
        private Handler GuardarHandler = new Handler();
        private Map<String, String> DATA;

        public TGuardar(Map<String, String> DATA) {
            this.DATA = DATA;
        }

        @Override
        public void run() {
            // Stays as the message when HTTP.post throws IOException, which covers no network,
            // timeouts and HTTP error statuses.
            String error = "Sin conexion con el servidor";
            try {
                JSONObject jsonObj = new JSONObject(HTTP.post(MainActivity.serverUrl, DATA).trim());
                // A reply with OK true clears the error. Otherwise the server's ERROR text is
                // shown, or a default when that key is absent.
                error = jsonObj.getBoolean("OK") ? null : jsonObj.optString("ERROR", "No se pudo guardar");
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                // Unparsable replies and a missing OK key end up here.
                error = "Error Con Servidor";
            }
            final String mensaje = error;
            GuardarHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mensaje == null) {
                        // Success closes the screen. A failure re-enables the button and keeps the
                        // form as it is for another try.
                        finish();
                    } else {
                        SDGuardarButton.setEnabled(true);
                        SnackBarShow(SDGuardarButton, R.color.colorStatusBad, mensaje, Snackbar.LENGTH_LONG);
                    }
                }
            });
        }
    }

    private void SnackBarShow(View viewSnack, int color, String Leyenda, int duration) {
        // The background colour is applied through Functions and the text is made white;
        // snackbar_text is the design library's id for the Snackbar's message view.
        Snackbar SB = Snackbar.make(viewSnack, Leyenda, duration);
        View sbView = SB.getView();
        new Functions().setViewBackgroundColor(ctx, sbView, color);
        TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);
        SB.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
