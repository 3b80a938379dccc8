/*
 * Shows one message that arrives as JSON in the "ListaMensajeObjeto" extra, deserialised with Gson
 * into ListaMensajes, and fills the toolbar title, subtitle, body and date from it. If the message
 * is not yet read, onCreate cancels the notification whose id is the message's CID parsed as an
 * integer and starts a readMensajesToBd task against MainActivity.serverUrl. The toolbar delete
 * action asks for confirmation, then starts a deleteMensajesToBd task and passes it a Runnable
 * that finishes this screen. All loading happens synchronously in onCreate.
 */
package cl.fenvaro.transelecon;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cl.fenvaro.transelecon.Bd.Bd;
import cl.fenvaro.transelecon.Bd.deleteMensajesToBd;
import cl.fenvaro.transelecon.Bd.readMensajesToBd;
import cl.fenvaro.transelecon.Listas.ListaMensajes;
import cl.fenvaro.transelecon.Utils.ConnectionDetector;
import cl.fenvaro.transelecon.Utils.Functions;

import com.google.gson.Gson;

public class MensajeActivity extends AppCompatActivity {

    // LOG
    private static final String TAG = "MM";

    // CONSTANTE PARA LOS BROADCAST RECEIVER
    public static final String ACTION = "conductorestransidea.MM";

    // Delarar objetos
    private RelativeLayout MMStatus_relative;
    private ProgressBar MMStatus_progress;
    private TextView MMStatus_text;
    // objeto que presentará el mensaje informativo en la pantalla(ver como Toast).
    private Snackbar Snackbar;
    // LinearLayout Contenido
    private LinearLayout MMContent_linear;
    // TextView Mensaje Subtitulo
    private TextView MM_Subtitulo;
    // TextView Mensaje Cuerpo
    private TextView MM_Cuerpo;
    // TextView Mensaje Fecha
    private TextView MM_Fecha;
    // Objets Context
    private Context ctx;
    // Object ConnectionDetector
    private ConnectionDetector cd;

    // Objetos ListaMensaje
    private ListaMensajes mensaje = null;

    // Cabezera cargada
    private boolean carga_cabezera = false;

    // Objeto Funciones
    private Functions funciones;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mensaje);

        // A failure while enabling the up arrow is logged and the screen continues;
        // android.R.id.home in onOptionsItemSelected is what closes it.
        try {
            // Mostrar boton atras en la Toolbar
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Inicializar
        ctx = this;
        funciones = new Functions();
        cd = new ConnectionDetector(ctx);

        getSupportActionBar().setSubtitle("");

        // Status Relative
        MMStatus_relative = (RelativeLayout) findViewById(R.id.MM_status_relative);
        // Progres Bar Propiedades
        MMStatus_progress = (ProgressBar) findViewById(R.id.MM_status_progress);
        // Status TexView
        MMStatus_text = (TextView) findViewById(R.id.MM_status_textview);
        // Estado Visible - Cargando
        MMStatus_relative.setVisibility(View.VISIBLE);
        // The loading overlay is shown here and hidden again once the four fields are filled, all
        // within onCreate.
        MMStatus_progress.setVisibility(View.VISIBLE);
        MMStatus_text.setVisibility(View.VISIBLE);
        MMStatus_text.setText("Cargando ...");

        // Tints both the determinate and indeterminate drawables, so the bar has the status colour
        // in either mode.
        funciones.setProgressDeterminateDrawableColor(ctx, MMStatus_progress, R.color.colorStatusOk);
        funciones.setProgressIndeterminateDrawableColor(ctx, MMStatus_progress, R.color.colorStatusOk);

        // Content Linear
        MMContent_linear = (LinearLayout) findViewById(R.id.MM_content_linear);

        // Mensaje Subtilo
        MM_Subtitulo = (TextView) findViewById(R.id.MM_Subtitulo);
        // Mensaje Cuerpo
        MM_Cuerpo = (TextView) findViewById(R.id.MM_Cuerpo);
        // Mensaje Fecha
        MM_Fecha = (TextView) findViewById(R.id.MM_Fecha);

        // Obtencion del objeto
        mensaje = new Gson().fromJson(getIntent().getExtras().getString("ListaMensajeObjeto"), ListaMensajes.class);

        // Completar datos
        getSupportActionBar().setTitle(mensaje.get_TITULO_M());
        // The title goes to the action bar while subtitle, body and date go to the content
        // TextViews.
        MM_Subtitulo.setText(mensaje.get_SUBTITULO_M());
        MM_Cuerpo.setText(mensaje.get_CUERPO_M());
        MM_Fecha.setText(mensaje.get_FECHA_M());

        // Cargado - Quitar Barra Progreso
        MMStatus_relative.setVisibility(View.GONE);


        // Marca como leido el mensaje
        if (!mensaje.get_LEIDO_M()){

            // Elimina el mensaje de la lista (notificaciones)
            NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(NOTIFICATION_SERVICE);
            // Integer.parseInt throws NumberFormatException if the CID is not numeric, which would
            // end onCreate before the read task starts.
            notificationManager.cancel(Integer.parseInt(mensaje.get_CID_M()));

            // Uses the CID_MD value, not the CID used for the notification; the completion
            // Runnable does nothing.
            readMensajesToBd readMensaje = new readMensajesToBd(ctx,MainActivity.serverUrl,new Bd(ctx), mensaje.get_CID_MD(), new Runnable() {
                @Override
                public void run() {
                    // Acciones despues de ejecutar asynctask
                }
            });
            readMensaje.execute();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.toolbar_mensaje, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the delete item and the up arrow are handled here; other items go to the
        // superclass.
        int id = item.getItemId();
        switch (id) {
            case R.id.action_toolbar_mm_eliminar:
                // Eliminar Mensaje
                funciones.showDialogConfirm(ctx, "Estas Seguro ?",
                        "Si", "No", new Runnable() {
                            @Override
                            public void run() {
                                // Si presion si
                                deleteMensajesToBd deleteMensaje = new deleteMensajesToBd(ctx, MainActivity.serverUrl, new Bd(ctx), mensaje.get_CID_MD(), new Runnable() {
                                    @Override
                                    public void run() {
                                        // Runs from the delete task's callback, so the screen
                                        // closes only through that callback, not when the dialog
                                        // is confirmed.
                                        MensajeActivity.this.finish();
                                    }
                                });
                                deleteMensaje.execute();

                            }
                        }, null);
                // Returns as soon as the dialog is shown; nothing is deleted unless the positive
                // option runs its Runnable, and null is passed for the negative one.
                return true;

            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        // Adds nothing to the superclass; the message is not reloaded on resume.
        super.onResume();

    }



}
