/*
 * Acts as the app's hub. On every resume it checks the SESION flag and sends the user to
 * LoginActivity until the flag is set. On the first resume with a session, it shows Compromisos,
 * starts the ciudades and lineas update, asks for a company if none is stored, and opens any
 * message the launching Intent points to. The drawer swaps fragments into content_frame through
 * mostrar, and the chosen company stays in the preferences as ID_EMPRESA, where other screens read
 * it. onNewIntent lets a message notification reach an instance that is already running.
 */
package cl.fenvaro.transelecon;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import cl.fenvaro.transelecon.Bd.Bd;
import cl.fenvaro.transelecon.Bd.getCiudadesLineasToBd;
import cl.fenvaro.transelecon.Fragments.Default;
import cl.fenvaro.transelecon.Fragments.MapaRecorrido;
import cl.fenvaro.transelecon.Fragments.Recorridos;
import cl.fenvaro.transelecon.Listas.ListaMensajes;
import cl.fenvaro.transelecon.Utils.CustomBottomSheetDialogFragment;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * Pantalla principal: sin sesion abre LoginActivity; con sesion muestra Compromisos, Recorridos y
 * Mapa desde el menu lateral, pide la empresa mientras no haya una y mantiene ciudades y lineas.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    // Servidor de la aplicacion y ruta que se agrega al servidor de cada linea
    public static String serverUrl = "https://localhost:18443/app";
    public static String serverUrlLocal = "/local";

    private DrawerLayout drawer_layout;
    private SharedPreferences prefs;
    /**
     * Guards the one-time start-up in onResume, so returning from other screens or dialogs neither
     * reloads Compromisos nor repeats the download. It is a plain field, so a recreated activity
     * starts again with false.
     */
    private boolean iniciado = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        prefs = getSharedPreferences(getString(R.string.SharedPreferences), MODE_PRIVATE);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        drawer_layout = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer_layout, toolbar, R.string.app_name, R.string.app_name);
        drawer_layout.addDrawerListener(toggle);
        toggle.syncState();
        ((NavigationView) findViewById(R.id.nav_view)).setNavigationItemSelectedListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume, not only in onCreate. Coming back from LoginActivity without a
        // session opens it again, and once a session exists the start-up below runs.
        if (!prefs.getBoolean("SESION", false)) {
            startActivity(new Intent(this, LoginActivity.class));
            return;
        }
        if (!iniciado) {
            iniciado = true;
            mostrar(new Default(), "Compromisos");
            // The callback does nothing here; the task writes the tables itself.
            new getCiudadesLineasToBd(serverUrl, new Bd(this), this, new Runnable() {
                @Override
                public void run() {
                }
            }).execute();
            // An empty ID_EMPRESA means no company has been chosen yet, so the picker opens right
            // away.
            if (prefs.getString("ID_EMPRESA", "").equals("")) {
                elegirEmpresa();
            }
            // getIntent may carry a notification's extras from the launch.
            abrirMensaje(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the new Intent. Before start-up, onResume reads that
        // Intent; after start-up, the message is opened here.
        setIntent(intent);
        if (iniciado) abrirMensaje(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.nav_compromisos) {
            mostrar(new Default(), "Compromisos");
        } else if (id == R.id.nav_recorridos) {
            mostrar(new Recorridos(), "Recorridos");
        } else if (id == R.id.nav_mapa) {
            mostrar(new MapaRecorrido(), "Mapa");
        } else if (id == R.id.nav_empresa) {
            elegirEmpresa();
        } else if (id == R.id.nav_bt) {
            new CustomBottomSheetDialogFragment("BT").show(getSupportFragmentManager(), "BT");
        }
        drawer_layout.closeDrawer(GravityCompat.START);
        return true;
    }

    private void mostrar(Fragment fragment, String titulo) {
        getSupportActionBar().setTitle(titulo);
        getSupportActionBar().setSubtitle(null);
        // replace drops whatever fragment content_frame held. commit is asynchronous, so the new
        // fragment attaches on a later frame.
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
    }

    /**
     * Lista las empresas guardadas al iniciar sesion; la elegida queda como ID_EMPRESA y
     * Compromisos se vuelve a cargar con ella.
     */
    private void elegirEmpresa() {
        // ids and nombres grow together, so the dialog's which index selects the id of the name
        // shown at that position. With no stored companies, the dialog has no items.
        final List<String> ids = new ArrayList<>();
        List<String> nombres = new ArrayList<>();
        Bd BD = new Bd(this).abrir("Leer");
        Cursor c = BD.Bd_query("SELECT", "select id_empresa, nombre_empresa from empresas order by nombre_empresa");
        while (c.moveToNext()) {
            ids.add(c.getString(0));
            nombres.add(c.getString(1));
        }
        c.close();
        BD.close();

        new AlertDialog.Builder(this)
                .setTitle("Seleccione Empresa")
                .setItems(nombres.toArray(new CharSequence[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putString("ID_EMPRESA", ids.get(which)).apply();
                        // apply updates the in-memory preferences at once, before the new
                        // Compromisos fragment is created.
                        mostrar(new Default(), "Compromisos");
                    }
                })
                .show();
    }

    /**
     * Desde la notificacion de un mensaje (FROM "MENSAJE", IDM = CID_M) abre ese mensaje.
     */
    private void abrirMensaje(Intent intent) {
        if (intent == null || !"MENSAJE".equals(intent.getStringExtra("FROM"))) return;
        // Removing FROM makes a later call with the same Intent object return early, so the
        // message is not opened twice.
        intent.removeExtra("FROM");
        Bd BD = new Bd(this).abrir("Leer");
        // IDM is bound as a query argument; if no row matches, nothing opens.
        Cursor c = BD.Bd_query_select("select CID_MD,CID_M,CID_D,LEIDO_M,TITULO_M,SUBTITULO_M,CUERPO_M,FECHA_M from " + Bd.ID_TABLA_MENSAJES + " where CID_M=?", new String[]{intent.getStringExtra("IDM")});
        if (c.moveToFirst()) {
            // LEIDO_M is stored as text and counts as read only when it equals "true". The message
            // reaches MensajeActivity as Gson JSON in the ListaMensajeObjeto extra.
            ListaMensajes mensaje = new ListaMensajes(c.getString(0), c.getString(1), c.getString(2), c.getString(3).equals("true"), c.getString(4), c.getString(5), c.getString(6), c.getString(7), true);
            startActivity(new Intent(this, MensajeActivity.class).putExtra("ListaMensajeObjeto", new Gson().toJson(mensaje)));
        }
        c.close();
        BD.close();
    }
}
