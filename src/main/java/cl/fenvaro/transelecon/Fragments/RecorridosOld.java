package cl.fenvaro.transelecon.Fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import cl.fenvaro.transelecon.Bd.Bd;
import cl.fenvaro.transelecon.DetalleRecorridoActivity;
import cl.fenvaro.transelecon.Listas.ListaCompromisos;
import cl.fenvaro.transelecon.Listas.ListaRecorridos;
import cl.fenvaro.transelecon.MainActivity;
import cl.fenvaro.transelecon.R;
import cl.fenvaro.transelecon.Utils.ConnectionDetector;
import cl.fenvaro.transelecon.Utils.ExpandableListAdapter;
import cl.fenvaro.transelecon.Utils.Functions;
import cl.fenvaro.transelecon.Utils.HTTP;
import cl.fenvaro.transelecon.Utils.WakeLocker;

import com.diegocarloslima.fgelv.lib.FloatingGroupExpandableListView;
import com.diegocarloslima.fgelv.lib.WrapperExpandableListAdapter;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host must be an AppCompatActivity with a support action bar, because onCreateView and
 * onOptionsItemSelected cast getActivity() and set the subtitle to match modo. onCreateOptionsMenu
 * also expects the host's menu to already contain the route and search items that it hides or
 * shows.
 */
public class RecorridosOld extends Fragment {

    private LinearLayout FRECHeaderLinear;
    private TextView FRECHeaderCiudadText, FRECHeaderLineaText, FRECStatusText, FRECFooterText;
    private FloatingGroupExpandableListView FRECBodyExpList;
    private Bd BD;
    /**
     * Status overlay (progress bar plus FRECStatusText) laid over the list. Loaders and the poller
     * show it with "Cargando ..." or "Sin Recorridos" and hide it once routes are on screen.
     */
    private RelativeLayout FRECStatusRelative;
    private ProgressBar FRECStatusProgress;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    /**
     * Used both to register BroadcastFrag in onResume and as the action that BroFrame broadcasts
     * with; the two must match for the receiver to fire.
     */
    public static final String ACTION = "Pentacrono.FragCOM";
    /**
     * Taken from the container in onCreateView and null before that. Every Bd, adapter and view
     * effect call in this class uses it, so no loader or poller may start before the view exists.
     */
    public Context ctx = null;
    private ExpandableListAdapter FRECBodyExpAdapter;
    /**
     * Shared run flag: onResume sets it and onSPD clears it. Get_Maquinas_HTTP keeps looping only
     * while it is true, and the runnables posted by TCompromisos and the poller skip their UI work
     * when it is false.
     */
    private Boolean thread_live_TD = false;
    private Functions funciones;
    /**
     * True from onResume until the fragment is paused again; the picker handlers start a route
     * load only while it is set.
     */
    private boolean isOK = false;
    /**
     * Filled by TCompromisos from a COMPROMISOS reply. Compromisos_Id and Compromisos_array are
     * parallel by index and are cleared together before each parsed reply is applied.
     */
    private ArrayList<String> Compromisos_Id = new ArrayList<>();
    private ArrayList<ListaCompromisos> Compromisos_array = new ArrayList<>();
    private ArrayList<ArrayList<?>> CompromisosDetalle_array = new ArrayList<>();
    /**
     * Parallel lists: index i of Ciudades_id belongs to index i of Ciudades_nombre, and the same
     * holds for the two Lineas lists. The pickers map a chosen name back to its id with indexOf,
     * so when two names are equal the first id is used.
     */
    final List<String> Ciudades_id = new ArrayList<String>();
    final List<String> Ciudades_nombre = new ArrayList<String>();
    final List<String> Lineas_id = new ArrayList<String>();
    final List<String> Lineas_nombre = new ArrayList<String>();
    /**
     * These lists are handed to the adapter in adapter_exp. For each index i, Recorridos_Id holds
     * the key "linea_cvariante", Recorridos_array holds the group row and
     * Recorridos_array_array_hijos holds that group's SUB routes. The adapter keeps these exact
     * objects, so they are emptied and refilled in place rather than reassigned.
     */
    public ArrayList<ListaRecorridos> Recorridos_array = new ArrayList<>();
    private ArrayList<String> Recorridos_Id = new ArrayList<>();
    private ArrayList<ArrayList<?>> Recorridos_array_array_hijos = new ArrayList<>();
    /**
     * The adapter receives this list for its children, and nothing in this class adds to it. The
     * group click handler reads a group's children from Recorridos_array_array_hijos instead.
     */
    private ArrayList<ArrayList<?>> Recorridos_array_array_hijos_clean = new ArrayList<>();
    /**
     * Master catalogue built by the loader. Recorridos_IdO, Recorridos_arrayO and
     * Recorridos_array_array_hijosO are parallel, with one TITULO entry per variant that has
     * active routes, keyed "linea_cvariante". Get_Bd_recorridos, getRecorridos and the poller lock
     * on Recorridos_arrayO while changing or walking them.
     */
    public ArrayList<ListaRecorridos> Recorridos_arrayO = new ArrayList<>();
    private ArrayList<String> Recorridos_IdO = new ArrayList<>();
    private ArrayList<ArrayList<?>> Recorridos_array_array_hijosO = new ArrayList<>();
    /**
     * Kept so that onSPD can interrupt these threads and null the fields. A null GetMaquinasHTTP
     * is what tells incioGps and run_bd_recorridos to start a new poller.
     */
    private TCompromisos TTCompromisos;
    private Get_Maquinas_HTTP GetMaquinasHTTP;
    private String modo = "activos";
    /**
     * ID_LINEA holds the line's vpuerto_linea, because loadHeader fills Lineas_id from that
     * column. ID_CIUDAD holds cid_ciudad and must parse as an int before it is passed to
     * loadHeader.
     */
    private String ID_CIUDAD, ID_LINEA, nombre_empresa, servidor_empresa, basedato_empresa;
    /**
     * Non-null while a picker dialog is open. dialogSearchItem() builds nothing while it is set,
     * so every path that closes the picker sets it back to null.
     */
    private Dialog dialogSearchItem;
    /**
     * Adapter of the open picker. Item clicks read the clicked item from it rather than from the
     * source list, because once the search filter is applied, positions no longer match
     * Ciudades_nombre or Lineas_nombre.
     */
    private ArrayAdapter listAdapter;
    private ConnectionDetector cd;
    /**
     * Captured in onCreateOptionsMenu so that onOptionsItemSelected can swap which of the two mode
     * items is visible.
     */
    private Menu menu_rec;
    /**
     * incioGps replaces both the manager and the listener on each call and seeds mylocation from a
     * last known fix. The loader's bounding-box query and the poller's lat/lon parameters both
     * read mylocation.
     */
    private LocationManager myLocationManager = null;
    private Location mylocation = null;
    private LocationListener myLocationListener = null;
    /**
     * One map per line row read by the loader, with keys "server" (servidor_linea) and "linea"
     * (vpuerto_linea). The poller receives a copy of it.
     */
    private ArrayList<HashMap<String, String>> Servers = new ArrayList<>();
    /**
     * False until the first incioGps(0). That first call runs a full load; later calls only
     * restart the poller, as long as routes are already listed.
     */
    private Boolean creado = false;
    /**
     * gbr is the loader thread that is running. gbr_op is the load generation that getRecorridos
     * increments; each loader compares it with the value it was started with and stops once they
     * differ.
     */
    private Get_Bd_recorridos gbr = null;
    private int gbr_op = 0;

    /**
     * Empty public constructor, which the framework needs in order to re-create the fragment.
     */
    public RecorridosOld() {
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected would not be called for
        // this fragment.
        setHasOptionsMenu(true);
    }

    /**
     * Static, so every instance of this class shares the last inflated root; each onCreateView
     * overwrites it.
     */
    private static View FMMRootView;

    /**
     * Binds the views, wires the two picker headers, builds the list adapter and starts filling
     * the city list. No route is loaded here; that waits for onResume and incioGps. adapter_exp
     * must run before getRecorridos can be reached, because getRecorridos calls
     * notifyDataSetChanged on FRECBodyExpAdapter.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The container's context becomes ctx for the whole fragment, including the threads
        // started later.
        ctx = container.getContext();
        cd = new ConnectionDetector(ctx);


        FMMRootView = inflater.inflate(R.layout.fragment_recorrido, container, false);
        funciones = new Functions();

        FRECStatusRelative = (RelativeLayout) FMMRootView.findViewById(R.id.FMRStatusRelative);
        FRECStatusProgress = (ProgressBar) FMMRootView.findViewById(R.id.FMRStatusProgress);
        FRECStatusText = (TextView) FMMRootView.findViewById(R.id.FRECStatusText);
        FRECHeaderLinear = (LinearLayout) FMMRootView.findViewById(R.id.FRECHeaderLinear);
        FRECHeaderCiudadText = (TextView) FMMRootView.findViewById(R.id.FRECHeaderCiudadText);
        FRECHeaderLineaText = (TextView) FMMRootView.findViewById(R.id.FRECHeaderLineaText);
        FRECHeaderLinear.setVisibility(View.GONE);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle("Activos");

        FRECBodyExpList = (FloatingGroupExpandableListView) FMMRootView.findViewById(R.id.FRECBodyExpList);
        FRECFooterText = (TextView) FMMRootView.findViewById(R.id.FRECFooterText);
        // The overlay stays visible with "Cargando ..." until the first load or poll decides
        // whether routes exist.
        FRECStatusRelative.setVisibility(View.VISIBLE);
        FRECStatusText.setText("Cargando ...");
        FRECStatusText.setVisibility(View.VISIBLE);
        FRECStatusProgress.setVisibility(View.VISIBLE);

        BD = new Bd(ctx);

        prefs = getActivity().getSharedPreferences(getString(R.string.SharedPreferences), Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();


        // City picker. Choosing a city stores its name and id and reloads that city's lines. If
        // the city has exactly one line, that line is selected and its routes load 300 ms later;
        // otherwise the line picker opens.
        FRECHeaderCiudadText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {



                dialogSearchItem(ctx, "Seleccione Ciudad", Ciudades_nombre, new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View itemView,
                                            int postion, long id) {

                        // The clicked position is read from listAdapter, which reflects the search
                        // filter, and mapped back through indexOf. For example, with the filter
                        // "b" on [a, b, c], position 0 is "b", which gives index 1 and
                        // Ciudades_id.get(1).
                        FRECHeaderCiudadText.setText(Ciudades_nombre.get(Ciudades_nombre.indexOf(listAdapter.getItem(postion))));
                        ID_CIUDAD = Ciudades_id.get(Ciudades_nombre.indexOf(listAdapter.getItem(postion)));
                        dialogSearchItem.dismiss();
                        dialogSearchItem = null;

                        // The line list is reloaded for the new city only while the fragment is
                        // resumed.
                        if (isOK) {

                            // With a city id above 0, loadHeader fills Lineas_id and Lineas_nombre
                            // and then runs this callback on the main thread. An id that parsed to
                            // 0 would refill the city list instead.
                            loadHeader(Integer.parseInt(ID_CIUDAD), new Runnable() {
                                @Override
                                public void run() {
                                    // The previous line belongs to the old city, so it is cleared
                                    // before deciding whether to auto-select a line.
                                    ID_LINEA = null;
                                    FRECHeaderLineaText.setText("Seleccione");

                                    // A city with exactly one line loads straight away. With
                                    // several lines the picker opens; with zero lines it opens
                                    // with an empty list.
                                    if (Lineas_id.size() == 1) {

                                        funciones.showHideViewEfect(ctx, FRECStatusRelative, true, null);
                                        funciones.showHideViewEfect(ctx, FRECStatusProgress, true, null);
                                        FRECStatusText.setText("Cargando ... ");


                                        FRECHeaderLineaText.setText(Lineas_nombre.get(0));
                                        ID_LINEA = Lineas_id.get(0);

                                        if (isOK) {
                                            // getRecorridos runs 300 ms later on the main thread,
                                            // after the overlay has been shown.
                                            new Handler().postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    getRecorridos(ID_LINEA);
                                                }
                                            }, 300);
                                        }


                                    } else {
                                        // callOnClick fires the line header listener below, which
                                        // opens the line picker filled for the new city.
                                        FRECHeaderLineaText.callOnClick();
                                    }
                                }
                            });

                        }


                    }
                }, new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {


                    }
                });

            }
        });


        FRECHeaderLineaText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                dialogSearchItem(ctx, "Seleccione Linea", Lineas_nombre, new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View itemView,
                                            int postion, long id) {


                        // The loading state is shown before the dialog is dismissed, so the
                        // overlay is already visible when getRecorridos clears the list.
                        funciones.showHideViewEfect(ctx, FRECStatusRelative, true, null);
                        funciones.showHideViewEfect(ctx, FRECStatusProgress, true, null);
                        FRECStatusText.setText("Cargando ... ");


                        FRECHeaderLineaText.setText(Lineas_nombre.get(Lineas_nombre.indexOf(listAdapter.getItem(postion))));
                        // Same filtered-position mapping as in the city picker: the item is taken
                        // from listAdapter and its index is looked up in Lineas_nombre.
                        ID_LINEA = Lineas_id.get(Lineas_nombre.indexOf(listAdapter.getItem(postion)));


                        // The dialog is dismissed and the field cleared so that dialogSearchItem
                        // builds a new dialog next time.
                        dialogSearchItem.dismiss();
                        dialogSearchItem = null;


                        if (isOK) {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    getRecorridos(ID_LINEA);

                                }
                            }, 300);
                        }


                    }
                }, new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {


                    }
                });


            }
        });

// On Lollipop and older, the indeterminate progress drawable is tinted with colorAccent.
if(Build.VERSION.SDK_INT<=Build.VERSION_CODES.LOLLIPOP){
    FRECStatusProgress.getIndeterminateDrawable() .setColorFilter(getResources().getColor(R.color.colorAccent), android.graphics.PorterDuff.Mode.SRC_IN);
}

        ID_CIUDAD = null;
        ID_LINEA = null;
        // The adapter is bound to the shared lists now, so later loads only have to call
        // notifyDataSetChanged.
        adapter_exp();
        // An id of 0 makes loadHeader fill only the city list; the empty callback means nothing
        // else follows.
        loadHeader(0, new Runnable() {
            @Override
            public void run() {


            }
        });
        return FMMRootView;
    }


    /**
     * Runs 250 ms later on the Looper of the calling thread, opening its own Bd there, and calls
     * runCallback once the lists are filled. An id_ciuda of 0 refills the cities, a positive id
     * refills that city's lines, and a negative id refills neither but still runs the callback.
     */
    public void loadHeader(final int id_ciuda, final Runnable runCallback) {

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Bd bd = new Bd(ctx);
                bd.abrir("Leer");

                if (id_ciuda == 0) {
                    Ciudades_id.clear();
                    Ciudades_nombre.clear();
                    // Lists only cities with bestado_ciudad 'true' that have at least one line
                    // with bvisibletr_linea 'true', sorted by name. The flags are compared as the
                    // text 'true'.
                    Cursor query = bd.Bd_query("SELECT", "SELECT cid_ciudad ,vnombre_ciudad,url_map_inside  FROM ciudades  as c   where bestado_ciudad='true'  and (select count(*) from lineas as l where l.cid_ciudad=c.cid_ciudad and bvisibletr_linea='true')>0  order by vnombre_ciudad asc  ");
                    if (query.moveToFirst()) {
                        do {
                            Ciudades_id.add(query.getString(0));
                            Ciudades_nombre.add(query.getString(1));
                        } while (query.moveToNext());
                        query.close();
                    }

                    // When no city is found, the header label and ID_CIUDAD are reset so no
                    // earlier selection remains.
                    if (Ciudades_id.size() == 0) {
                        FRECHeaderCiudadText.setText("Seleccione");
                        ID_CIUDAD = null;
                    }
                }
                if (id_ciuda > 0) {

                    Lineas_id.clear();
                    Lineas_nombre.clear();
                    // Lists the lines of the chosen city whose bestado_linea and bvisibletr_linea
                    // are both 'true', sorted by name. The id column read here is vpuerto_linea.
                    Cursor query = bd.Bd_query("SELECT", "SELECT vpuerto_linea ,vnombre_linea  FROM lineas  as l   where bestado_linea='true'  and bvisibletr_linea ='true'  and cid_ciudad ='" + id_ciuda + "' order by vnombre_linea asc  ");
                    if (query.moveToFirst()) {
                        do {
                            Lineas_id.add(query.getString(0));
                            Lineas_nombre.add(query.getString(1));
                        } while (query.moveToNext());
                        query.close();
                    }

                    if (Lineas_id.size() == 0) {
                        FRECHeaderLineaText.setText("Seleccione");
                        ID_LINEA = null;
                    }

                }
                bd.close();
                if (runCallback != null) {
                    runCallback.run();
                }
            }
        }, 250);
    }

    /**
     * Re-arms the fragment after each pause. It registers both receivers, sets isOK and
     * thread_live_TD, and shows the loading state. After 700 ms it calls incioGps(0), which
     * chooses between a full load and a poller restart.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Releases the WakeLocker lock if it is still held when the fragment becomes visible.
        if (WakeLocker.isHeld()) {
            WakeLocker.release();
        }
        isOK = false;
        //registrando receiver
        Log.i("TD", "onResume");
        // Registered here and unregistered in onSPD, so each resume is matched by one successful
        // unregister.
        getActivity().registerReceiver(BroadcastFrag, new IntentFilter(ACTION));
        getActivity().registerReceiver(ConnectivityChangeReceiverFrag, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        isOK = true;
        // Set before any poller can start, because Get_Maquinas_HTTP leaves its loop as soon as it
        // reads false.
        thread_live_TD = true;
        FRECStatusText.setText("Cargando ... ");
        funciones.showHideViewEfect(ctx, FRECStatusProgress, true);
        // The overlay is forced visible on the first resume if it was hidden, and whenever nothing
        // has been loaded yet. On a later resume with routes already listed it is left as it is.
        if ((FRECStatusRelative.getVisibility() == View.GONE && !creado) || Recorridos_array.size() == 0) {

            funciones.showHideViewEfect(ctx, FRECStatusRelative, true);
            funciones.showHideViewEfect(ctx, FRECStatusProgress, true);

        }


        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                if (FRECHeaderLinear.getVisibility() == View.VISIBLE &&
                        ((RelativeLayout.LayoutParams) FRECStatusRelative.getLayoutParams()).topMargin != FRECHeaderLinear.getHeight()) {
                    funciones.relativeReziseMarginTopEfect(ctx, FRECStatusRelative, 0, FRECHeaderLinear.getHeight());
                }
                incioGps(0);
            }
        }, 700);


    }

    /**
     * Shared teardown. It stops the poller loop and posted UI work by clearing thread_live_TD,
     * interrupts the compromise and poller threads, stops location updates and unregisters both
     * receivers.
     */
    private void onSPD() {
        // Cleared first, so the poller exits at its next loop check even if the interrupt does not
        // land while it is sleeping.
        thread_live_TD = false;
        if (TTCompromisos != null) {
            TTCompromisos.interrupt();
        }
        TTCompromisos = null;

        // Interrupting the poller makes its Thread.sleep throw, and its catch then returns, which
        // ends the thread.
        if (GetMaquinasHTTP != null) {
            GetMaquinasHTTP.interrupt();
        }
        GetMaquinasHTTP = null;
        // quitando actualizaciones de ubicacion (onResume -> incioGps las pide de nuevo)
        if (myLocationListener != null) {
            myLocationManager.removeUpdates(myLocationListener);
        }
        //desRegistrando receiver
        try {

            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered. That happens on the second and third onSPD call of a pause, stop and
            // destroy sequence, and the empty catch absorbs it.
            getActivity().unregisterReceiver(BroadcastFrag);
            getActivity().unregisterReceiver(ConnectivityChangeReceiverFrag);

        } catch (Exception e) {


        }

    }

    /**
     * onSPD runs from onPause, onStop and onDestroyView, so it has to stay repeatable: one
     * teardown can call it three times.
     */
    @Override
    public void onPause() {
        super.onPause();
        onSPD();
    }

    @Override
    public void onStop() {
        super.onStop();
        onSPD();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        onSPD();
    }

    /**
     * Starts location updates and takes an immediate last known fix where one exists. After 500 ms
     * it acts on op: 0 either loads or restarts polling, while 2 (from onProviderEnabled) only
     * refreshes the location.
     */
    private void incioGps(final int op) {

        Log.i("OP", op + "");
        // mylocation is cleared first, so a fix from an earlier call cannot stand in when no
        // provider now has one.
        mylocation = null;
        // The earlier listener is removed before being replaced, so only one listener keeps
        // receiving updates.
        if (myLocationListener != null) {
            myLocationManager.removeUpdates(myLocationListener);
        }
        myLocationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        myLocationListener = new LocationListener() {

            @Override
            public void onLocationChanged(Location location) {


                // Later fixes overwrite mylocation, which the next load query and each poller pass
                // read.
                mylocation = location;


            }

            @Override
            public void onProviderDisabled(String provider) {


            }

            @Override
            public void onProviderEnabled(final String provider) {

                // When GPS is switched on, incioGps(2) runs 2 s later to request GPS updates and
                // take its fix without triggering another load; other providers are only logged.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (provider.equals(LocationManager.GPS_PROVIDER)) {
                            incioGps(2);
                        }

                    }
                }, 2000);
                Log.i("onProviderEnabled", provider + "");

            }

            @Override
            public void onStatusChanged(String provider, int status,
                                        Bundle extras) {


            }

        };

        boolean gps_enabled = myLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network_enabled = myLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        // On Android M and later, both coarse and fine location must be granted. Without them no
        // updates are requested, mylocation stays null and the alert below appears.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (getActivity().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED && getActivity().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                if (gps_enabled == true) {
                    // Updates come at most every 1000 ms and after 1 m of movement. The cached GPS
                    // fix is taken at once, so the load below does not have to wait for the first
                    // callback.
                    myLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 1.0F, this.myLocationListener);
                    mylocation = myLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

                    // If GPS has no cached fix, network updates are requested as well and the
                    // network's cached fix is used.
                    if (mylocation == null && network_enabled == true) {
                        //network_enabled
                        myLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000L, 1.0F, myLocationListener);

                        mylocation = myLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

                    }

                } else if (network_enabled == true) {
                    //network_enabled
                    myLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000L, 1.0F, myLocationListener);
                    mylocation = myLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                }


                // If there is still no fix, GPS updates are requested anyway so that a later fix
                // reaches the listener, while the immediate value is read from the network
                // provider's last known location.
                if (mylocation == null) {

                    myLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 1.0F, myLocationListener);

                    mylocation = myLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

                }
            }
        } else {


            // Below Android M, location permissions are granted at install, so the same provider
            // sequence runs without a runtime check.
            if (gps_enabled == true) {
                myLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 1.0F, myLocationListener);
                mylocation = myLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

                if (mylocation == null && network_enabled == true) {
                    //network_enabled
                    myLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000L, 1.0F, myLocationListener);

                    mylocation = myLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

                }

            } else if (network_enabled == true) {
                //network_enabled
                myLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000L, 1.0F, myLocationListener);
                mylocation = myLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }


            if (mylocation == null) {

                myLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 1.0F, myLocationListener);

                mylocation = myLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

            }
        }
        // With no fix from any provider, the user is offered the system location settings. Loading
        // still continues below, and in "activos" mode the bounding-box query then uses 0.0 for
        // both coordinates.
        if (mylocation == null) {

            AlertShow("Atención", "No logro Obtener su Posicion, Encienda Ubicacion por GPS o Redes, o pinche en el mapa", "Configurar", "Cerrar", new Runnable() {
                @Override
                public void run() {

                    Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    ctx.startActivity(myIntent);
                }
            });


        }


        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                // For op 0: if a load has already happened and routes are listed, only a missing
                // poller is restarted with the saved Servers. This is the case when returning from
                // DetalleRecorridoActivity after onPause has nulled it. Otherwise a full load
                // runs.
                if (op == 0) {
                    if (creado && Recorridos_array.size() != 0) {


                        if (GetMaquinasHTTP == null) {
                            Log.i("GetMaquinasHTTP", "GetMaquinasHTTP2");
                            GetMaquinasHTTP = new Get_Maquinas_HTTP(Servers);
                            GetMaquinasHTTP.start();
                            thread_live_TD = true;

                        }

                    } else {

                        creado = true;

                        getRecorridos(ID_LINEA);
                    }
                }

            }
        }, 500);


    }

    private void getRecorridos(final String ID_LINEA) {
        Recorridos_array.clear();
        Recorridos_array_array_hijos.clear();
        Recorridos_Id.clear();
        // Taken under the same monitor the poller and the loader use, so neither walks the master
        // lists while they are being cleared.
        synchronized (Recorridos_arrayO) {
            Recorridos_arrayO.clear();
            Recorridos_array_array_hijosO.clear();
            Recorridos_IdO.clear();
        }
        // The adapter is told at once so that it does not draw rows that were just removed.
        FRECBodyExpAdapter.notifyDataSetChanged();
        // each load gets a new number so older loader threads stop themselves
        gbr_op++;
        // gbr_op is read when this delayed runnable runs, not when getRecorridos was called. Two
        // calls within 500 ms therefore both start loaders numbered with the latest value, and the
        // second run interrupts the first.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (gbr != null) {
                    // The loader checks isInterrupted() between variants and between lines, so it
                    // stops after finishing its current variant.
                    gbr.interrupt();
                    gbr = null;
                }
                // Constructed on the main thread, so the loader's Handler posts its UI steps
                // there.
                gbr = new Get_Bd_recorridos(ID_LINEA, gbr_op);
                gbr.start();
            }
        }, 500);
    }

    /**
     * Fetches the user's compromises from MainActivity.serverUrl and fills the Compromisos lists.
     * Around the request it posts a "0" runnable that shows the loading state and, one second
     * after finishing, a "1" runnable that refreshes the list and the overlay.
     */
    public class TCompromisos extends Thread {
        private String mServidor, mBaseDatos;


        private Snackbar CompromisosSnackbar;
        /**
         * Binds to the Looper of the thread that constructs this object, so the object must be
         * created on the main thread for the UI runnables to run there.
         */
        private Handler CompromisosHandler = new Handler();


        public TCompromisos(String servidor, String baseDatos) {
            this.mServidor = servidor;
            this.mBaseDatos = baseDatos;
        }

        public void run() {
            Boolean exito = true;
            String respuesta;


            if (cd.isConnectingToInternet()) {
                // The "0" runnable goes out before the request, so the loading state appears while
                // the POST is in flight.
                CompromisosHandler.postDelayed(new CompromisosRunnable("0", ""), 0);
                HashMap<String, String> parametros = new HashMap<String, String>();
                Boolean OK;


                // If no ID_USUARIO is stored, the literal default from this call is sent instead.
                String idUsuario = prefs.getString("ID_USUARIO", "12345678-9");
                parametros.put("tipo", "COMPROMISOS");
                parametros.put("id_usuario", idUsuario);
                parametros.put("ID_CIUDAD", ID_CIUDAD);
                // dateFormate turns the line header text, split on "/", from "a/b/c" into "c-b-a".
                // It is called outside the try, and only IOException and JSONException are caught
                // below.
                parametros.put("fecha", dateFormate(FRECHeaderLineaText.getText().toString()));


                try {
                    // On IOException, exito becomes false and the compromise lists keep their
                    // previous contents.
                    respuesta = HTTP.post(MainActivity.serverUrl, parametros);

                    JSONObject jObject = new JSONObject(respuesta.trim());
                    OK = jObject.getBoolean("OK");
                    // getString throws JSONException when COMPROMISOS is missing, so the lists
                    // below are cleared only after a reply that has both OK and COMPROMISOS.
                    String COMPROMISOS = jObject.getString("COMPROMISOS");


                    Compromisos_Id.clear();
                    Compromisos_array.clear();
                    CompromisosDetalle_array.clear();
                    // When OK is false the lists stay empty, and the "1" runnable then shows "Sin
                    // Default".
                    if (OK) {
                        JSONArray jsonArray = new JSONArray(COMPROMISOS);

                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject c = jsonArray.getJSONObject(i);


                            // Every array element must carry all seven keys. A missing key throws
                            // JSONException, which ends parsing and keeps the entries already
                            // added.
                            String ID_COMPROMISO = c.getString("ID_COMPROMISO");
                            String FPLA_COMPROMISO = c.getString("FPLA_COMPROMISO");
                            String FINI_COMPROMISO = c.getString("FINI_COMPROMISO");
                            String FFIN_COMPROMISO = c.getString("FFIN_COMPROMISO");
                            String NOM_ACT_COMPROMISO = c.getString("NOM_ACT_COMPROMISO");
                            String NOM_EQUI_COMPROMISO = c.getString("NOM_EQUI_COMPROMISO");
                            String ID_ESTADO_COMPROMISO = c.getString("ID_ESTADO_COMPROMISO");


                            Compromisos_Id.add(ID_COMPROMISO);
                            Compromisos_array.add(new ListaCompromisos(ID_COMPROMISO, FPLA_COMPROMISO, FINI_COMPROMISO, FFIN_COMPROMISO, NOM_ACT_COMPROMISO, NOM_EQUI_COMPROMISO, ID_ESTADO_COMPROMISO));

                        }


                    } else {
                        exito = false;
                    }


                } catch (IOException e) {
                    exito = false;
                } catch (JSONException e) {
                    e.printStackTrace();
                    exito = false;
                }


            }

            // Posted whether or not there was connectivity, one second later. It refreshes the
            // list and sets the overlay from Compromisos_Id.
            CompromisosHandler.postDelayed(new CompromisosRunnable("1", ""), 1000);


        }

        /**
         * UI step of TCompromisos, chosen by tipo: "0" moves the overlay below the header and
         * shows loading, and "1" shows either "Sin Default" or nothing, depending on whether any
         * compromise was read.
         */
        private class CompromisosRunnable implements Runnable {

            private String tipo, data;


            public CompromisosRunnable(String tipo, String data) {
                this.tipo = tipo;
                this.data = data;

            }

            @Override
            public void run() {

                // Skipped once onSPD has cleared thread_live_TD, so a reply that arrives after a
                // pause does not touch the views.
                if (thread_live_TD) {
                    if (tipo.equals("0")) {
                        // Posted to the header view, so its height is read when that view next
                        // handles its queue, and the overlay is then moved below it.
                        FRECHeaderLinear.post(new Runnable() {
                            public void run() {

                                funciones.relativeReziseMarginTopEfect(ctx, FRECStatusRelative, 0, FRECHeaderLinear.getHeight());

                            }
                        });
                        FRECStatusText.setText("Cargando ...");
                        funciones.showHideViewEfect(ctx, FRECStatusRelative, true, null);
                        funciones.showHideViewEfect(ctx, FRECStatusProgress, true, null);


                    }
                    if (tipo.equals("1")) {
                        FRECBodyExpAdapter.notifyDataSetChanged();
                        // An empty result keeps the overlay up with its text and hides only the
                        // progress bar; otherwise both are hidden.
                        if (Compromisos_Id.size() == 0) {
                            FRECStatusText.setText("Sin Default");

                            funciones.showHideViewEfect(ctx, FRECStatusRelative, true, null);
                            funciones.showHideViewEfect(ctx, FRECStatusProgress, false, null);

                        } else {
                            FRECStatusText.setText("");


                            funciones.showHideViewEfect(ctx, FRECStatusRelative, false, null);
                            funciones.showHideViewEfect(ctx, FRECStatusProgress, false, null);
                        }


                    }


                }


            }
        }


    }


    /**
     * Loader thread with the same steps as Get_Bd_recorridos. It lists lines, syncs route points
     * from each line server when asked to, builds the master lists and then posts
     * run_bd_recorridos. It stops early once isInterrupted() is true or gbr_op no longer equals
     * the cbgr it was given.
     */
    public class Get_recorridos extends Thread {
        private String vpuerto_linea;
        private int cbgr;
        private Handler Handler_Bd_recorridos = new Handler();
        /**
         * Reset to true for each line. It drops to false once that line's server answers with NEW
         * false, and from then on the rest of the line's variants skip the request.
         */
        private Boolean news = true;


        public Get_recorridos(String vpuerto_linea, int cbgr) {
            this.vpuerto_linea = vpuerto_linea;
            this.cbgr = cbgr;
        }

        public void run() {


            Recorridos_Id.clear();
            Recorridos_array.clear();
            Recorridos_array_array_hijos.clear();

            // Two Bd handles: BDL opened with "Leer" serves the cursors, and BDE opened with
            // "Escribir" serves the transactions and version updates. Both are closed at the end
            // of run().
            Bd BDL = new Bd(ctx);
            BDL.abrir("Leer");
            Bd BDE = new Bd(ctx);
            BDE.abrir("Escribir");


            // Servers is rebuilt from scratch, with one entry added for each line row read below.
            Servers.clear();
            Boolean ACTIVOS = modo.equals("activos");
            String query_lineas = "select vpuerto_linea,vs_rs_rp,servidor_linea        from lineas  where 1=1 ";

            if (ACTIVOS) {

                // coordinates are stored negated and scaled by 600000
                Double ilat = 0.0, ilon = 0.0;
                if (mylocation != null) {
                    // For example, a latitude of -10.5 becomes -6300000 after scaling, is
                    // truncated to a long, negated to 6300000 and widened to a double. Without a
                    // fix both values stay 0.0.
                    ilat = ((long) (mylocation.getLatitude() * 600000)) * -1L + 0.0;
                    ilon = ((long) (mylocation.getLongitude() * 600000)) * -1L + 0.0;
                }

                // Keeps only the lines of active cities whose stored bounds hold the point:
                // ilat1_ciudad >= ilat >= ilat2_ciudad and ilon1_ciudad <= ilon <= ilon2_ciudad,
                // all compared in the negated and scaled form.
                query_lineas = "select vpuerto_linea,vs_rs_rp,servidor_linea        from lineas  where 1=1        " +
                        "and cid_ciudad in (select cid_ciudad from ciudades  where bestado_ciudad='true'  and ilat1_ciudad>='" + ilat + "' and ilat2_ciudad<='" + ilat + "'  and ilon1_ciudad<='" + ilon + "' and ilon2_ciudad>='" + ilon + "')";

            }


            Cursor queryL = BDL.Bd_query("SELECT", (modo.equals("todos")) ? query_lineas + "       and vpuerto_linea ='" + vpuerto_linea + "';" : query_lineas);
            if (queryL.moveToFirst()) {
                do {
                    // Each line starts by asking its server again, and its own vs_rs_rp and
                    // servidor_linea are read fresh from the row.
                    news = true;
                    vpuerto_linea = queryL.getString(0);
                    String vs_rs_rp = queryL.getString(1);
                    String servidor_linea = queryL.getString(2);

                    // An entry is added even when servidor_linea is empty, so the poller also gets
                    // one request URL for that line.
                    HashMap<String, String> Server = new HashMap<>();
                    Server.put("server", servidor_linea);
                    Server.put("linea", vpuerto_linea);
                    Servers.add(Server);


                    // Column order matters for the reads below: 0 cvariante, 2 common name, 3
                    // cid_variante, 4 variant colour, 5 line colour, 6 line name, 7 city name, 8
                    // and 9 outbound and return names, 10 url_map_inside, 11 servidor_linea, 12
                    // bdosmaq. Only visible, active variants are listed, sorted by line name and
                    // then variant name.
                    Cursor esta_maq = BDL.Bd_query("SELECT", " SELECT cvariante_variante, vpuerto_linea, vnombre_comun_variante, cid_variante, vhtml_color_variante  " +
                            ",(SELECT vhtml_color_linea FROM lineas  as l where l.vpuerto_linea= v.vpuerto_linea)as vhtml_color_linea  " +
                            ",(SELECT vnombre_linea FROM lineas  as l where l.vpuerto_linea= v.vpuerto_linea)as vnombre_linea  " +
                            ",(SELECT vnombre_ciudad FROM ciudades  as c where c.cid_ciudad= (SELECT cid_ciudad from lineas as l where l.vpuerto_linea=v.vpuerto_linea))as vnombre_ciudad  " +
                            ",(SELECT vnombre_sentido_variante FROM sentidos as s where s.cid_variante = v.cid_variante and vvalor_sentido_variante='ida' and s.vpuerto_linea =v.vpuerto_linea) as sentido_ida " +
                            ",(SELECT vnombre_sentido_variante FROM sentidos as s where s.cid_variante = v.cid_variante and vvalor_sentido_variante='vuelta' and s.vpuerto_linea =v.vpuerto_linea) as sentido_vuelta " +
                            ",(SELECT url_map_inside FROM ciudades  as c where c.cid_ciudad= (SELECT cid_ciudad from lineas as l where l.vpuerto_linea=v.vpuerto_linea))as url_map_inside  " +
                            ",(SELECT servidor_linea FROM lineas  as l where l.vpuerto_linea= v.vpuerto_linea)as servidor_linea  " +
                            ",(SELECT bdosmaq FROM lineas  as l where l.vpuerto_linea= v.vpuerto_linea)as maqs2   " +
                            "FROM variantes as v   where bestado_variante='true'  and bvisibletr_variante='true'  and vpuerto_linea ='" + vpuerto_linea + "'  order by vnombre_linea ,vnombre_comun_variante; ");
                    if (esta_maq.moveToFirst()) {
                        do {
                            String vcvariante = esta_maq.getString(0);
                            String vnombre_variante = esta_maq.getString(2);
                            String vid_variante = esta_maq.getString(3);
                            String vhtml_color_variante = esta_maq.getString(4);
                            String vnombre_linea_ciudad = esta_maq.getString(6) + " - " + esta_maq.getString(7);
                            String vhtml_color_linea = esta_maq.getString(5);
                            String sentido_ida = esta_maq.getString(8);
                            String sentido_vuelta = esta_maq.getString(9);
                            String url_map_inside = esta_maq.getString(10);
                            String servidor_linea_CV = esta_maq.getString(11);
                            String bdosmaq = esta_maq.getString(12);

                            Log.i("CV", vcvariante + " " + vid_variante + " " + vnombre_variante + " " + vnombre_linea_ciudad + " " + sentido_ida);

                            // The server is asked only while news is true and the line has a
                            // server address; otherwise the variant is built from the local tables
                            // as they are.
                            if (news && !servidor_linea.equals("")) {
                                String respuesta;
                                Boolean OK;
                                HashMap<String, String> parametros = new HashMap<String, String>();
                                parametros.put("tipo", "VARIANTES_RECORRIDOS");
                                parametros.put("local", "true");
                                parametros.put("vs_rs_rp", vs_rs_rp);
                                parametros.put("solo_rs", "true");
                                // The cvariante parameter carries cid_variante (column 3), not the
                                // cvariante_variante code used in the list keys.
                                parametros.put("cvariante", vid_variante + "");

                                try {
                                    respuesta = HTTP.post("http://" + servidor_linea + MainActivity.serverUrlLocal, parametros);

                                    JSONObject jObject = new JSONObject(respuesta.trim());
                                    OK = jObject.getBoolean("OK");
                                    String DATA = jObject.getString("DATA");
                                    if (OK) {


                                        JSONObject jo1;


                                        jo1 = new JSONObject(DATA);
                                        String DATA_RS = jo1.getString("RS");

                                        JSONObject c = new JSONObject(DATA_RS);
                                        String MIS_DATA = c.getString("DATA");
                                        String CRS_RS_MIS = c.getString("CRS_RS");
                                        Boolean NEW_MIS = c.getBoolean("NEW");
                                        // Example: the stored value is A and the server answers B
                                        // for each of three variants. The first two requests
                                        // revert vs_rs_rp to A, so every variant is asked against
                                        // A; only on the last variant does vs_rs_rp stay B, and
                                        // the version update below then writes B.
                                        String vs_rs_rp_anterior = vs_rs_rp;
                                        vs_rs_rp = c.getString("VS");
                                        // the new version is only kept once the last variant of the line is reached
                                        vs_rs_rp = (esta_maq.isLast()) ? vs_rs_rp : vs_rs_rp_anterior;
                                        // When NEW is true, the rsimples and crs_rs rows for this
                                        // variant's routes are replaced, each table in its own
                                        // transaction. When it is false, news stops further
                                        // requests for the line.
                                        if (NEW_MIS) {
                                            BDE.beginTransaction();
                                            // Posted at once, so the overlay shows "Actualizando
                                            // Recorridos" while the tables are being rewritten.
                                            Handler_Bd_recorridos.postDelayed(new run_mensaje("Actualizando Recorridos", true), 0);

                                            // The delete is limited to this line's points for the
                                            // routes of the current variant, so the points of
                                            // other variants survive.
                                            BDE.Bd_query("TRANSACCION", " DELETE FROM rsimples where vpuerto_linea='" + vpuerto_linea + "'  and crecorrido in (select crecorrido from recorridos where  vpuerto_linea='" + vpuerto_linea + "' and cid_variante='" + vid_variante + "')");
                                            SQLiteStatement stRsimples = BDE.compileStatement("INSERT  INTO rsimples  (crs,crecorrido,ilat,ilon,vpuerto_linea) VALUES (?,?,?,?,?)");
                                            JSONArray tiene_array = new JSONArray(MIS_DATA.trim());
                                            for (int s = 0; s < tiene_array.length(); s++) {


                                                JSONObject l = tiene_array.getJSONObject(s);
                                                String CID_RS = l.getString("CID_RS");
                                                String CID_R = l.getString("CID_R");
                                                String ILAT_RS = l.getString("ILAT_RS");
                                                String ILON_RS = l.getString("ILON_RS");

                                                // Values are bound as trimmed strings into a
                                                // statement compiled once and reused for every array
                                                // element.
                                                stRsimples.bindString(1, CID_RS.trim());
                                                stRsimples.bindString(2, CID_R.trim());
                                                stRsimples.bindString(3, ILAT_RS.trim());
                                                stRsimples.bindString(4, ILON_RS.trim());
                                                stRsimples.bindString(5, vpuerto_linea);
                                                stRsimples.execute();
                                                // Bindings are cleared after each execute, so no
                                                // value carries over to the next point.
                                                stRsimples.clearBindings();
                                            }


                                            BDE.setTransactionSuccessful();
                                            BDE.endTransaction();


                                            // crs_rs is replaced the same way, with a delete
                                            // limited to this variant's routes followed by batched
                                            // inserts, in a second transaction.
                                            BDE.beginTransaction();
                                            Handler_Bd_recorridos.postDelayed(new run_mensaje("Actualizando Recorridos", true), 0);

                                            BDE.Bd_query("TRANSACCION", " DELETE FROM crs_rs where vpuerto_linea='" + vpuerto_linea + "'  and crecorrido in (select crecorrido from recorridos                       " +
                                                    "where  vpuerto_linea='" + vpuerto_linea + "'                       and cid_variante='" + vid_variante + "')");


                                            SQLiteStatement stCrsRs = BDE.compileStatement("INSERT  INTO crs_rs  (crs,crecorrido,vpuerto_linea) VALUES (?,?,?)");
                                            JSONArray tiene_array_2 = new JSONArray(CRS_RS_MIS.trim());
                                            for (int s = 0; s < tiene_array_2.length(); s++) {

                                                JSONObject l = tiene_array_2.getJSONObject(s);
                                                String CRS = l.getString("CRS");
                                                String CRECORRIDO = l.getString("CRECORRIDO");
                                                stCrsRs.bindString(1, CRS.trim());
                                                stCrsRs.bindString(2, CRECORRIDO.trim());
                                                stCrsRs.bindString(3, vpuerto_linea);
                                                stCrsRs.execute();
                                                stCrsRs.clearBindings();
                                            }
                                            BDE.setTransactionSuccessful();
                                            BDE.endTransaction();


                                        } else {
                                            // NEW false means the local data for this line is
                                            // current, so later variants of the line skip the
                                            // request.
                                            news = false;
                                        }


                                    }


                                } catch (IOException e) {
                                    // Network or parse failures are only logged, and the variant
                                    // is still built from what the local tables hold. news stays
                                    // true, so the next variant asks the server again.
                                    e.printStackTrace();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }


                            }


                            double iLat = 0, iLon = 0;
                            int POSICION_RS = 0;
                            ArrayList<LatLng> puntos_recorrido = new ArrayList<>();
                            // Lists the variant's active routes with their time window, day
                            // string, detail type and the crs recorded for each route in crs_rs.
                            Cursor query2 = BDL.Bd_query("SELECT", "select crecorrido, time_desde,time_hasta,vdias,tipo_detalle_variante ,( select crs from crs_rs as rs where rs.crecorrido=r.crecorrido and  rs.vpuerto_linea ='" + vpuerto_linea + "') as crs_rs from recorridos as r  where cid_variante=" + vid_variante + "  and bestado_recorrido='true' and vpuerto_linea ='" + vpuerto_linea + "' ");
                            if (query2.moveToFirst()) {
                                ArrayList<ListaRecorridos> Recorridos_Sub = new ArrayList<>();
                                do {
                                    puntos_recorrido.clear();
                                    String Crecorrido = query2.getString(0);
                                    String vtime_desde = query2.getString(1);
                                    String vtime_hasta = query2.getString(2);
                                    String vdias = query2.getString(3);
                                    String tipo_detalle_variante = query2.getString(4);
                                    String param_crs_rs = query2.getString(5);
                                    POSICION_RS = 0;


                                    // Points of one route, ordered by crs, which makes the cursor
                                    // position match the point's place along the route.
                                    Cursor query3 = BDL.Bd_query("SELECT", "select ilat,ilon ,crs,crecorrido from rsimples  where crecorrido='" + Crecorrido + "'  and vpuerto_linea ='" + vpuerto_linea + "' order by crs asc;");
                                    if (query3.moveToFirst()) {
                                        do {

                                            iLat = query3.getDouble(0);
                                            iLon = query3.getDouble(1);
                                            int crs = query3.getInt(2);
                                            // Dividing by -600000 reverses the stored encoding:
                                            // 6300000 becomes -10.5.
                                            puntos_recorrido.add(new LatLng((iLat / -600000.0), (iLon / -600000.0)));
                                            // POSICION_RS becomes the cursor position of the point
                                            // whose crs equals the route's crs_rs value. It stays
                                            // 0 when there is no such value or no point matches.
                                            if (param_crs_rs != null && !param_crs_rs.equals("") && crs == Integer.parseInt(param_crs_rs))
                                                POSICION_RS = query3.getPosition();
                                        }
                                        while (query3.moveToNext());

                                        query3.close();
                                    }
                                    // Each route becomes a SUB child carrying its schedule fields
                                    // and POSICION_RS as text.
                                    Recorridos_Sub.add(new ListaRecorridos(vpuerto_linea, "SUB", Crecorrido, vnombre_variante, vhtml_color_variante, vnombre_linea_ciudad, puntos_recorrido, vhtml_color_linea, sentido_ida, sentido_vuelta, vtime_desde, vtime_hasta, vdias, url_map_inside, servidor_linea_CV, bdosmaq, tipo_detalle_variante, String.valueOf(POSICION_RS)));

                                }
                                while (query2.moveToNext());

                                query2.close();


                                // A variant gets a TITULO group, keyed "vpuerto_linea_cvariante",
                                // only when it has at least one active route; variants without
                                // routes never reach the master lists.
                                Recorridos_IdO.add(vpuerto_linea + "_" + vcvariante);
                                Recorridos_arrayO.add(new ListaRecorridos(vpuerto_linea, "TITULO", vcvariante, vnombre_variante, vhtml_color_variante, vnombre_linea_ciudad, puntos_recorrido, vhtml_color_linea, sentido_ida, sentido_vuelta, null, null, null, null, servidor_linea_CV, bdosmaq, null, null));
                                Recorridos_array_array_hijosO.add(Recorridos_Sub);
                            }


                            // The variant loop ends at the last row, on interrupt, or once a newer
                            // load has bumped gbr_op, and the cursor is closed on that path.
                            if (!esta_maq.moveToNext() || isInterrupted() || gbr_op != cbgr) {
                                esta_maq.close();
                                break;
                            }


                        } while (true);
                    }


                    // The version is written back for every line processed, even when no request
                    // was made, in which case the same value is stored again.
                    SQLiteStatement updateVersion = BDE.compileStatement("update lineas set  vs_rs_rp    =? where vpuerto_linea=? ");
                    updateVersion.bindString(1, String.valueOf(vs_rs_rp));
                    updateVersion.bindString(2, String.valueOf(vpuerto_linea));
                    updateVersion.execute();
                    updateVersion.close();

                    // The line loop uses the same three exit conditions as the variant loop.
                    if (!queryL.moveToNext() || isInterrupted() || gbr_op != cbgr) {
                        queryL.close();
                        break;
                    }

                } while (true);

            }


            // true leads to starting or updating the poller; false clears the list and shows "Sin
            // Recorridos".
            if (Recorridos_Id.size() > 0 || Recorridos_IdO.size() > 0) {

                Handler_Bd_recorridos.postDelayed(new run_bd_recorridos(true), 0);
            } else {

                Handler_Bd_recorridos.postDelayed(new run_bd_recorridos(false), 0);
            }
            BDE.close();
            BDL.close();


        }

        /**
         * UI step posted by the loader: it shows the progress bar and the given trimmed text. With
         * visible false it does nothing.
         */
        private class run_mensaje implements Runnable {

            private String msn;
            private boolean visible;

            public run_mensaje(String msn, boolean visible) {
                this.msn = msn.trim();
                this.visible = visible;
            }

            @Override
            public void run() {
                if (visible) {
                    funciones.showHideViewEfect(ctx, FRECStatusProgress, true, null);
                    FRECStatusText.setText(msn);
                }
            }
        }

        /**
         * Final UI step of a load. With routes, it keeps the overlay with progress up, because the
         * poller's "2" step hides it, and starts a poller or hands the current one the new
         * Servers. Without routes, it empties the shown lists and shows "Sin Recorridos".
         */
        private class run_bd_recorridos implements Runnable {

            private boolean hay;

            public run_bd_recorridos(Boolean hay) {
                this.hay = hay;

            }

            @Override
            public void run() {

                if (hay) {


                    // The overlay stays up until the poller's first pass decides what is shown.
                    funciones.showHideViewEfect(ctx, FRECStatusRelative, true, null);
                    funciones.showHideViewEfect(ctx, FRECStatusProgress, true, null);

                    // A poller that onSPD nulled is replaced by a new one; a running poller only
                    // gets the new server list through setServer.
                    if (GetMaquinasHTTP == null) {
                        Log.i("GetMaquinasHTTP", "GetMaquinasHTTP");
                        GetMaquinasHTTP = new Get_Maquinas_HTTP(Servers);
                        GetMaquinasHTTP.start();
                        thread_live_TD = true;

                    } else {

                        GetMaquinasHTTP.setServer(Servers);

                    }
                    if (modo.equals("todos")) {
                    } else {

                    }
                } else {
                    // Nothing was built, so the shown lists are emptied so that no rows from a
                    // previous load remain.
                    Recorridos_Id.clear();
                    Recorridos_array.clear();
                    Recorridos_array_array_hijos.clear();

                    FRECBodyExpAdapter.notifyDataSetChanged();
                    funciones.showHideViewEfect(ctx, FRECStatusRelative, true, null);
                    funciones.showHideViewEfect(ctx, FRECStatusProgress, false, null);
                    FRECStatusText.setText("Sin Recorridos");

                }


            }
        }


    }


    /**
     * Loader thread that getRecorridos starts with the current gbr_op. It empties the shown lists
     * through a posted runnable, then reads, syncs and builds the master lists on this thread,
     * appending to them under the Recorridos_arrayO monitor. It ends by posting run_bd_recorridos.
     * It must be constructed on the main thread so that its Handler posts there.
     */
    public class Get_Bd_recorridos extends Thread {
        private String vpuerto_linea;
        private int cbgr;
        private Handler Handler_Bd_recorridos = new Handler();
        private Boolean news = true;


        public Get_Bd_recorridos(String vpuerto_linea, int cbgr) {
            this.vpuerto_linea = vpuerto_linea;
            this.cbgr = cbgr;
        }

        public void run() {


            // las listas del adaptador solo se tocan en el hilo principal
            Handler_Bd_recorridos.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Recorridos_Id.clear();
                    Recorridos_array.clear();
                    Recorridos_array_array_hijos.clear();
                    FRECBodyExpAdapter.notifyDataSetChanged();
                }
            }, 0);

            // BDL with "Leer" serves the cursors and BDE with "Escribir" serves the rewrites; both
            // are closed at the end of run().
            Bd BDL = new Bd(ctx);
            BDL.abrir("Leer");
            Bd BDE = new Bd(ctx);
            BDE.abrir("Escribir");


            Servers.clear();
            Boolean ACTIVOS = modo.equals("activos");
            String query_lineas = "select vpuerto_linea,vs_rs_rp,servidor_linea        from lineas  where 1=1 ";

            if (ACTIVOS) {

                // coordinates are stored negated and scaled by 600000
                Double ilat = 0.0, ilon = 0.0;
                // Without a fix, both coordinates stay 0.0 and the bounding-box filter runs with
                // that point.
                if (mylocation != null) {
                    ilat = ((long) (mylocation.getLatitude() * 600000)) * -1L + 0.0;
                    ilon = ((long) (mylocation.getLongitude() * 600000)) * -1L + 0.0;
                }

                query_lineas = "select vpuerto_linea,vs_rs_rp,servidor_linea        from lineas  where 1=1        " +
                        "and cid_ciudad in (select cid_ciudad from ciudades  where bestado_ciudad='true'  and ilat1_ciudad>='" + ilat + "' and ilat2_ciudad<='" + ilat + "'  and ilon1_ciudad<='" + ilon + "' and ilon2_ciudad>='" + ilon + "')";

            }


            Cursor queryL = BDL.Bd_query("SELECT", (modo.equals("todos")) ? query_lineas + "       and vpuerto_linea ='" + vpuerto_linea + "';" : query_lineas);
            if (queryL.moveToFirst()) {
                do {
                    news = true;
                    vpuerto_linea = queryL.getString(0);
                    String vs_rs_rp = queryL.getString(1);
                    String servidor_linea = queryL.getString(2);

                    HashMap<String, String> Server = new HashMap<>();
                    Server.put("server", servidor_linea);
                    Server.put("linea", vpuerto_linea);
                    Servers.add(Server);


                    Cursor esta_maq = BDL.Bd_query("SELECT", " SELECT cvariante_variante, vpuerto_linea, vnombre_comun_variante, cid_variante, vhtml_color_variante  " +
                            ",(SELECT vhtml_color_linea FROM lineas  as l where l.vpuerto_linea= v.vpuerto_linea)as vhtml_color_linea  " +
                            ",(SELECT vnombre_linea FROM lineas  as l where l.vpuerto_linea= v.vpuerto_linea)as vnombre_linea  " +
                            ",(SELECT vnombre_ciudad FROM ciudades  as c where c.cid_ciudad= (SELECT cid_ciudad from lineas as l where l.vpuerto_linea=v.vpuerto_linea))as vnombre_ciudad  " +
                            ",(SELECT vnombre_sentido_variante FROM sentidos as s where s.cid_variante = v.cid_variante and vvalor_sentido_variante='ida' and s.vpuerto_linea =v.vpuerto_linea) as sentido_ida " +
                            ",(SELECT vnombre_sentido_variante FROM sentidos as s where s.cid_variante = v.cid_variante and vvalor_sentido_variante='vuelta' and s.vpuerto_linea =v.vpuerto_linea) as sentido_vuelta " +
                            ",(SELECT url_map_inside FROM ciudades  as c where c.cid_ciudad= (SELECT cid_ciudad from lineas as l where l.vpuerto_linea=v.vpuerto_linea))as url_map_inside  " +
                            ",(SELECT servidor_linea FROM lineas  as l where l.vpuerto_linea= v.vpuerto_linea)as servidor_linea  " +
                            ",(SELECT bdosmaq FROM lineas  as l where l.vpuerto_linea= v.vpuerto_linea)as maqs2   " +
                            "FROM variantes as v   where bestado_variante='true'  and bvisibletr_variante='true'  and vpuerto_linea ='" + vpuerto_linea + "'  order by vnombre_linea ,vnombre_comun_variante; ");
                    if (esta_maq.moveToFirst()) {
                        do {
                            String vcvariante = esta_maq.getString(0);
                            String vnombre_variante = esta_maq.getString(2);
                            String vid_variante = esta_maq.getString(3);
                            String vhtml_color_variante = esta_maq.getString(4);
                            String vnombre_linea_ciudad = esta_maq.getString(6) + " - " + esta_maq.getString(7);
                            String vhtml_color_linea = esta_maq.getString(5);
                            String sentido_ida = esta_maq.getString(8);
                            String sentido_vuelta = esta_maq.getString(9);
                            String url_map_inside = esta_maq.getString(10);
                            String servidor_linea_CV = esta_maq.getString(11);
                            String bdosmaq = esta_maq.getString(12);

                            Log.i("CV", vcvariante + " " + vid_variante + " " + vnombre_variante + " " + vnombre_linea_ciudad + " " + sentido_ida);

                            // A request is made per variant while news is true and the line has a
                            // server; once a reply says NEW false, the rest of the line uses local
                            // data.
                            if (news && !servidor_linea.equals("")) {
                                String respuesta;
                                Boolean OK;
                                HashMap<String, String> parametros = new HashMap<String, String>();
                                parametros.put("tipo", "VARIANTES_RECORRIDOS");
                                parametros.put("local", "true");
                                parametros.put("vs_rs_rp", vs_rs_rp);
                                parametros.put("solo_rs", "true");
                                parametros.put("cvariante", vid_variante + "");

                                try {
                                    respuesta = HTTP.post("http://" + servidor_linea + MainActivity.serverUrlLocal, parametros);

                                    JSONObject jObject = new JSONObject(respuesta.trim());
                                    OK = jObject.getBoolean("OK");
                                    String DATA = jObject.getString("DATA");
                                    if (OK) {


                                        JSONObject jo1;


                                        jo1 = new JSONObject(DATA);
                                        String DATA_RS = jo1.getString("RS");

                                        JSONObject c = new JSONObject(DATA_RS);
                                        String MIS_DATA = c.getString("DATA");
                                        String CRS_RS_MIS = c.getString("CRS_RS");
                                        Boolean NEW_MIS = c.getBoolean("NEW");
                                        // The new VS value is kept only on the last variant of the
                                        // line, so earlier requests keep sending the stored
                                        // version and the update below writes the final one.
                                        String vs_rs_rp_anterior = vs_rs_rp;
                                        vs_rs_rp = c.getString("VS");
                                        // the new version is only kept once the last variant of the line is reached
                                        vs_rs_rp = (esta_maq.isLast()) ? vs_rs_rp : vs_rs_rp_anterior;
                                        // NEW true rewrites rsimples and then crs_rs for this
                                        // variant's routes in two separate transactions.
                                        if (NEW_MIS) {
                                            BDE.beginTransaction();
                                            Handler_Bd_recorridos.postDelayed(new run_mensaje("Actualizando Recorridos", true), 0);

                                            BDE.Bd_query("TRANSACCION", " DELETE FROM rsimples where vpuerto_linea='" + vpuerto_linea + "'  and crecorrido in (select crecorrido from recorridos where  vpuerto_linea='" + vpuerto_linea + "' and cid_variante='" + vid_variante + "')");
                                            SQLiteStatement stRsimples = BDE.compileStatement("INSERT  INTO rsimples  (crs,crecorrido,ilat,ilon,vpuerto_linea) VALUES (?,?,?,?,?)");
                                            JSONArray tiene_array = new JSONArray(MIS_DATA.trim());
                                            for (int s = 0; s < tiene_array.length(); s++) {


                                                JSONObject l = tiene_array.getJSONObject(s);
                                                String CID_RS = l.getString("CID_RS");
                                                String CID_R = l.getString("CID_R");
                                                String ILAT_RS = l.getString("ILAT_RS");
                                                String ILON_RS = l.getString("ILON_RS");

                                                stRsimples.bindString(1, CID_RS.trim());
                                                stRsimples.bindString(2, CID_R.trim());
                                                stRsimples.bindString(3, ILAT_RS.trim());
                                                stRsimples.bindString(4, ILON_RS.trim());
                                                stRsimples.bindString(5, vpuerto_linea);
                                                stRsimples.execute();
                                                stRsimples.clearBindings();
                                            }


                                            BDE.setTransactionSuccessful();
                                            BDE.endTransaction();


                                            BDE.beginTransaction();
                                            Handler_Bd_recorridos.postDelayed(new run_mensaje("Actualizando Recorridos", true), 0);

                                            BDE.Bd_query("TRANSACCION", " DELETE FROM crs_rs where vpuerto_linea='" + vpuerto_linea + "'  and crecorrido in (select crecorrido from recorridos                       " +
                                                    "where  vpuerto_linea='" + vpuerto_linea + "'                       and cid_variante='" + vid_variante + "')");


                                            SQLiteStatement stCrsRs = BDE.compileStatement("INSERT  INTO crs_rs  (crs,crecorrido,vpuerto_linea) VALUES (?,?,?)");
                                            JSONArray tiene_array_2 = new JSONArray(CRS_RS_MIS.trim());
                                            for (int s = 0; s < tiene_array_2.length(); s++) {

                                                JSONObject l = tiene_array_2.getJSONObject(s);
                                                String CRS = l.getString("CRS");
                                                String CRECORRIDO = l.getString("CRECORRIDO");
                                                stCrsRs.bindString(1, CRS.trim());
                                                stCrsRs.bindString(2, CRECORRIDO.trim());
                                                stCrsRs.bindString(3, vpuerto_linea);
                                                stCrsRs.execute();
                                                stCrsRs.clearBindings();
                                            }
                                            BDE.setTransactionSuccessful();
                                            BDE.endTransaction();


                                        } else {
                                            news = false;
                                        }


                                    }


                                } catch (IOException e) {
                                    e.printStackTrace();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }


                            }


                            double iLat = 0, iLon = 0;
                            int POSICION_RS = 0;
                            ArrayList<LatLng> puntos_recorrido = new ArrayList<>();
                            // Active routes of the variant, with time window, day string, detail
                            // type and the crs recorded in crs_rs.
                            Cursor query2 = BDL.Bd_query("SELECT", "select crecorrido, time_desde,time_hasta,vdias,tipo_detalle_variante ,( select crs from crs_rs as rs where rs.crecorrido=r.crecorrido and  rs.vpuerto_linea ='" + vpuerto_linea + "') as crs_rs from recorridos as r  where cid_variante=" + vid_variante + "  and bestado_recorrido='true' and vpuerto_linea ='" + vpuerto_linea + "' ");
                            if (query2.moveToFirst()) {
                                ArrayList<ListaRecorridos> Recorridos_Sub = new ArrayList<>();
                                do {
                                    puntos_recorrido.clear();
                                    String Crecorrido = query2.getString(0);
                                    String vtime_desde = query2.getString(1);
                                    String vtime_hasta = query2.getString(2);
                                    String vdias = query2.getString(3);
                                    String tipo_detalle_variante = query2.getString(4);
                                    String param_crs_rs = query2.getString(5);
                                    POSICION_RS = 0;


                                    Cursor query3 = BDL.Bd_query("SELECT", "select ilat,ilon ,crs,crecorrido from rsimples  where crecorrido='" + Crecorrido + "'  and vpuerto_linea ='" + vpuerto_linea + "' order by crs asc;");
                                    if (query3.moveToFirst()) {
                                        do {

                                            iLat = query3.getDouble(0);
                                            iLon = query3.getDouble(1);
                                            int crs = query3.getInt(2);
                                            puntos_recorrido.add(new LatLng((iLat / -600000.0), (iLon / -600000.0)));
                                            // The route's crs_rs marks one point; its cursor
                                            // position becomes POSICION_RS, which stays 0 when
                                            // nothing matches.
                                            if (param_crs_rs != null && !param_crs_rs.equals("") && crs == Integer.parseInt(param_crs_rs))
                                                POSICION_RS = query3.getPosition();
                                        }
                                        while (query3.moveToNext());

                                        query3.close();
                                    }
                                    Recorridos_Sub.add(new ListaRecorridos(vpuerto_linea, "SUB", Crecorrido, vnombre_variante, vhtml_color_variante, vnombre_linea_ciudad, puntos_recorrido, vhtml_color_linea, sentido_ida, sentido_vuelta, vtime_desde, vtime_hasta, vdias, url_map_inside, servidor_linea_CV, bdosmaq, tipo_detalle_variante, String.valueOf(POSICION_RS)));

                                }
                                while (query2.moveToNext());

                                query2.close();


                                // The three master lists are appended together inside the
                                // Recorridos_arrayO monitor, so the poller, which locks the same
                                // object, never finds a key without its matching entry and
                                // children.
                                synchronized (Recorridos_arrayO) {
                                    Recorridos_IdO.add(vpuerto_linea + "_" + vcvariante);
                                    Recorridos_arrayO.add(new ListaRecorridos(vpuerto_linea, "TITULO", vcvariante, vnombre_variante, vhtml_color_variante, vnombre_linea_ciudad, puntos_recorrido, vhtml_color_linea, sentido_ida, sentido_vuelta, null, null, null, null, servidor_linea_CV, bdosmaq, null, null));
                                    Recorridos_array_array_hijosO.add(Recorridos_Sub);
                                }
                            }


                            // Stops after the current variant once the cursor ends, the thread is
                            // interrupted or a newer load has changed gbr_op.
                            if (!esta_maq.moveToNext() || isInterrupted() || gbr_op != cbgr) {
                                esta_maq.close();
                                break;
                            }


                        } while (true);
                    }


                    // Stores the line's version, which changes only when the last variant's reply
                    // carried a new VS.
                    SQLiteStatement updateVersion = BDE.compileStatement("update lineas set  vs_rs_rp    =? where vpuerto_linea=? ");
                    updateVersion.bindString(1, String.valueOf(vs_rs_rp));
                    updateVersion.bindString(2, String.valueOf(vpuerto_linea));
                    updateVersion.execute();
                    updateVersion.close();

                    if (!queryL.moveToNext() || isInterrupted() || gbr_op != cbgr) {
                        queryL.close();
                        break;
                    }

                } while (true);

            }


            // Chooses between the poller start or update and the "Sin Recorridos" state.
            if (Recorridos_Id.size() > 0 || Recorridos_IdO.size() > 0) {

                Handler_Bd_recorridos.postDelayed(new run_bd_recorridos(true), 0);
            } else {

                Handler_Bd_recorridos.postDelayed(new run_bd_recorridos(false), 0);
            }
            BDE.close();
            BDL.close();


        }

        /**
         * Shows the progress bar with the trimmed message when visible is true.
         */
        private class run_mensaje implements Runnable {

            private String msn;
            private boolean visible;

            public run_mensaje(String msn, boolean visible) {
                this.msn = msn.trim();
                this.visible = visible;
            }

            @Override
            public void run() {
                if (visible) {
                    funciones.showHideViewEfect(ctx, FRECStatusProgress, true, null);
                    FRECStatusText.setText(msn);
                }
            }
        }

        /**
         * Posted when loading ends. It keeps the overlay visible and starts or refreshes the
         * poller when routes were built, or clears the list and shows "Sin Recorridos" otherwise.
         */
        private class run_bd_recorridos implements Runnable {

            private boolean hay;

            public run_bd_recorridos(Boolean hay) {
                this.hay = hay;

            }

            @Override
            public void run() {

                // The overlay stays with its progress bar until the poller's "2" step hides it or
                // shows "Sin Recorridos".
                if (hay) {


                    funciones.showHideViewEfect(ctx, FRECStatusRelative, true, null);
                    funciones.showHideViewEfect(ctx, FRECStatusProgress, true, null);

                    if (GetMaquinasHTTP == null) {
                        Log.i("GetMaquinasHTTP", "GetMaquinasHTTP");
                        GetMaquinasHTTP = new Get_Maquinas_HTTP(Servers);
                        GetMaquinasHTTP.start();
                        thread_live_TD = true;

                    } else {

                        GetMaquinasHTTP.setServer(Servers);

                    }
                    if (modo.equals("todos")) {
                    } else {

                    }
                } else {
                    // The shown lists are emptied and the adapter notified before the empty state
                    // is shown.
                    Recorridos_Id.clear();
                    Recorridos_array.clear();
                    Recorridos_array_array_hijos.clear();

                    FRECBodyExpAdapter.notifyDataSetChanged();
                    funciones.showHideViewEfect(ctx, FRECStatusRelative, true, null);
                    funciones.showHideViewEfect(ctx, FRECStatusProgress, false, null);
                    FRECStatusText.setText("Sin Recorridos");

                }


            }
        }


    }


    /**
     * Splits on "/" and joins the three parts in reverse order with "-", so "a/b/c" gives "c-b-a".
     * Input with fewer than two slashes throws ArrayIndexOutOfBoundsException.
     */
    private String dateFormate(String datetime) {
        String[] separated = datetime.split("/");
        return separated[2] + "-" + separated[1] + "-" + separated[0];
    }


    /**
     * Polling thread. Each pass asks every server in its copy of Servers which variants are
     * active. It builds fresh shown lists from the master entries that match and posts them to the
     * main thread, then sleeps 5 s. It runs until thread_live_TD is false or an interrupt lands
     * during one of its sleeps.
     */
    public class Get_Maquinas_HTTP extends Thread {
        private Handler Handler_Get_data_mis_maquinas = new Handler();

        /**
         * This Servers shadows the fragment's field. The for-each below walks whatever list this
         * field holds when a pass starts, so a setServer call takes effect on the next pass.
         */
        private ArrayList<HashMap<String, String>> Servers = new ArrayList<>();

        public Get_Maquinas_HTTP(ArrayList<HashMap<String, String>> servers) {
            // copia propia: la recarga (Get_Bd_recorridos) vacia y llena la lista del fragmento en su hilo
            this.Servers = new ArrayList<>(servers);

        }

        /**
         * Called by run_bd_recorridos after a reload; it replaces the copy the next pass will use.
         */
        public void setServer(ArrayList<HashMap<String, String>> servers) {
            this.Servers = new ArrayList<>(servers);

        }


        public void run() {


            // The flag is checked once per pass, so after onSPD clears it the thread stops at the
            // end of the current pass unless the interrupt ends a sleep sooner.
            while (thread_live_TD) {
                int nServidor = 0;
                // listas de esta pasada (ocultan a las del adaptador): se llenan aqui y se pasan al hilo principal al final
                final ArrayList<String> Recorridos_Id = new ArrayList<>();
                final ArrayList<ListaRecorridos> Recorridos_array = new ArrayList<>();
                final ArrayList<ArrayList<?>> Recorridos_array_array_hijos = new ArrayList<>();
                // Only when at least one server answered OK are the shown lists replaced; if every
                // request fails, the previous rows stay on screen.
                boolean hayRespuesta = false;


                for (HashMap<String, String> ser : Servers) {


                    Boolean OK = true;
                    // Without connectivity no request is made for this server, but the counter,
                    // the 500 ms sleep and the "2" refresh still happen.
                    if (cd.isConnectingToInternet()) {
                        String respuesta;
                        HashMap<String, String> parametros = new HashMap<String, String>();
                        parametros.put("tipo", "DATA");
                        parametros.put("recstatus", "true");
                        // The location goes out as plain decimal degrees, not in the scaled form
                        // used by the local tables.
                        if (mylocation != null) {
                            parametros.put("lat", Double.toString(mylocation.getLatitude()));
                            parametros.put("lon", Double.toString(mylocation.getLongitude()));
                        }
                        try {
                            respuesta = HTTP.post("http://" + ser.get("server") + MainActivity.serverUrlLocal, parametros);

                            JSONObject jObject = new JSONObject(respuesta.trim());
                            OK = jObject.getBoolean("OK");
                            String DATA = jObject.getString("DATA");

                            if (OK) {
                                hayRespuesta = true;
                                if (nServidor == 0) {
                                    Recorridos_Id.clear();
                                    Recorridos_array.clear();
                                    Recorridos_array_array_hijos.clear();
                                }

                                // An empty "[]" DATA adds nothing for this server but still counts
                                // as a reply.
                                if (DATA.trim().equals("[]")) {
                                    OK = false;
                                } else {

                                    JSONObject d = new JSONObject(DATA.trim());
                                    String infos = d.getString("INFOS");
                                    String maqs = d.getString("MAQS");
                                    int i;
                                    String CVARIANTE = "", CRECORRIDO = "";
                                    ArrayList<String> CVARIANTE_detec = new ArrayList<>(), CRECORRIDO_detec = new ArrayList<>();

                                    // MAQS lists pairs of variant code and route id. The two lists
                                    // stay parallel, and indexOf later picks the first pair for a
                                    // variant that is reported twice.
                                    JSONArray tiene_array = new JSONArray(maqs);
                                    for (i = 0; i < tiene_array.length(); i++) {

                                        JSONObject jo1 = tiene_array.getJSONObject(i);
                                        CVARIANTE = jo1.getString("CVARIANTE");
                                        CRECORRIDO = jo1.getString("CRECORRIDO");

                                        CVARIANTE_detec.add(CVARIANTE);
                                        CRECORRIDO_detec.add(CRECORRIDO);


                                    }

                                    // The master lists are read under the same monitor the loader
                                    // and getRecorridos use.
                                    synchronized (Recorridos_arrayO) {
                                        for (ListaRecorridos re : Recorridos_arrayO) {
                                            // A master entry is taken when it belongs to this
                                            // server's line, when its get_idRecorrido() is one of
                                            // the reported CVARIANTE codes and when its key is not
                                            // already in this pass's list.
                                            if (re.get_vpuertolinea().equals(ser.get("linea")) && CVARIANTE_detec.contains(re.get_idRecorrido()) && !Recorridos_Id.contains(ser.get("linea") + "_" + re.get_idRecorrido())) {


                                                Recorridos_Id.add(ser.get("linea") + "_" + re.get_idRecorrido());
                                                // The entry and its children are fetched by the
                                                // key's index in Recorridos_IdO, so they are the
                                                // same objects the loader stored.
                                                Recorridos_array.add(Recorridos_arrayO.get(Recorridos_IdO.indexOf(ser.get("linea") + "_" + re.get_idRecorrido())));
                                                Recorridos_array_array_hijos.add(Recorridos_array_array_hijosO.get(Recorridos_IdO.indexOf(ser.get("linea") + "_" + re.get_idRecorrido())));
                                                // The route id reported with this variant is stored
                                                // on the shared master object, where it stays until
                                                // a later pass overwrites it; the click handler uses
                                                // it for detail type "4".
                                                Recorridos_array.get(Recorridos_Id.indexOf(ser.get("linea") + "_" + re.get_idRecorrido())).set_crecorrido_from_maq(CRECORRIDO_detec.get(CVARIANTE_detec.indexOf(re.get_idRecorrido())));
                                            }
                                        }
                                    }

                                    // Each INFOS entry carries the time and distance for one
                                    // variant and direction; entries for variants not in this
                                    // pass's list are ignored.
                                    tiene_array = new JSONArray(infos);
                                    for (i = 0; i < tiene_array.length(); i++) {

                                        JSONObject jo1 = tiene_array.getJSONObject(i);
                                        String TIEMPO = jo1.getString("TIEMPO");
                                        String DISTANCIA = jo1.getString("DISTANCIA");
                                        String SENTIDO = jo1.getString("SENTIDO");
                                        String CVARIANTE_ = ser.get("linea") + "_" + jo1.getString("CVARIANTE");

                                        if (Recorridos_Id.contains(CVARIANTE_)) {

                                            // SENTIDO "1" fills the outbound time and distance,
                                            // and any other value fills the return pair. For
                                            // example, SENTIDO "2" sets mvuelta and tvuelta.
                                            if (SENTIDO.trim().equals("1")) {

                                                Recorridos_array.get(Recorridos_Id.indexOf(CVARIANTE_)).set_mida(DISTANCIA);
                                                Recorridos_array.get(Recorridos_Id.indexOf(CVARIANTE_)).set_tida(TIEMPO);
                                            } else {

                                                Recorridos_array.get(Recorridos_Id.indexOf(CVARIANTE_)).set_mvuelta(DISTANCIA);
                                                Recorridos_array.get(Recorridos_Id.indexOf(CVARIANTE_)).set_tvuelta(TIEMPO);
                                            }
                                        }


                                    }


                                }
                            } else {


                            }


                        } catch (IOException e) {
                            OK = false;
                        } catch (JSONException e) {
                            OK = false;
                            e.printStackTrace();
                        }


                    }


                    // Counts the servers already visited in this pass.
                    nServidor++;
                    try {
                        // A 500 ms pause after each server. An interrupt from onSPD lands here or
                        // in the 5 s sleep, and the thread returns.
                        Thread.sleep(500);
                    } catch (Exception e) {
                        e.getLocalizedMessage();
                        return; // interrumpido por onSPD: este hilo termina
                    }


                    // Refreshes after each server against the fragment's lists, which still hold
                    // the previous pass until the swap below runs.
                    Handler_Get_data_mis_maquinas.postDelayed(new run_data_mis_maquinas("2", ""), 0);
                }

                // The swap is posted to the main thread and copies into the lists the adapter
                // holds instead of reassigning them, because the adapter keeps those exact
                // objects.
                if (hayRespuesta) {
                    Handler_Get_data_mis_maquinas.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // RecorridosOld.this is needed because this pass's local lists of the
                            // same names shadow the fragment's fields here.
                            RecorridosOld.this.Recorridos_Id.clear();
                            RecorridosOld.this.Recorridos_Id.addAll(Recorridos_Id);
                            RecorridosOld.this.Recorridos_array.clear();
                            RecorridosOld.this.Recorridos_array.addAll(Recorridos_array);
                            RecorridosOld.this.Recorridos_array_array_hijos.clear();
                            RecorridosOld.this.Recorridos_array_array_hijos.addAll(Recorridos_array_array_hijos);
                            FRECBodyExpAdapter.notifyDataSetChanged();
                        }
                    }, 0);
                }
                // Posted after the swap on the same Handler, so it runs after it and the overlay
                // check sees the new list.
                Handler_Get_data_mis_maquinas.postDelayed(new run_data_mis_maquinas("2", ""), 0);
                try {
                    // Passes repeat after 5 s on top of the 500 ms spent per server; with three
                    // servers a pass therefore takes about 6.5 s plus request time.
                    Thread.sleep(5000);
                } catch (Exception e) {
                    e.getLocalizedMessage();
                    return; // interrumpido por onSPD: este hilo termina
                }

            }
        }


        /**
         * UI step of the poller. Tipo "1" does nothing. Tipo "2" refreshes the list and hides the
         * overlay when rows exist, or shows "Sin Recorridos" when there are none and the overlay
         * was hidden. Inside this class Recorridos_Id is the fragment's list.
         */
        private class run_data_mis_maquinas implements Runnable {

            private String tipo, data;


            public run_data_mis_maquinas(String tipo, String data) {
                this.tipo = tipo;
                this.data = data;

            }

            @Override
            public void run() {

                // Skipped after onSPD, so a pass finishing during teardown does not touch the
                // views.
                if (thread_live_TD) {
                    if (tipo.equals("1")) {

                    }

                    if (tipo.equals("2")) {
                        FRECBodyExpAdapter.notifyDataSetChanged();
                        // With at least one row, both the overlay and its progress bar are hidden.
                        if (Recorridos_Id.size() > 0) {

                            funciones.showHideViewEfect(ctx, FRECStatusRelative, false, null);
                            funciones.showHideViewEfect(ctx, FRECStatusProgress, false, null);

                        } else {
                            // The empty state is shown only if the overlay was hidden. A visible
                            // overlay, such as the loading state left by run_bd_recorridos, keeps
                            // its current text and progress bar.
                            if (FRECStatusRelative.getVisibility() == View.GONE) {
                                funciones.showHideViewEfect(ctx, FRECStatusRelative, true, null);
                                funciones.showHideViewEfect(ctx, FRECStatusProgress, false, null);
                                FRECStatusText.setText("Sin Recorridos");
                            }

                        }


                    }


                }


            }
        }
    }

    /**
     * Builds the list adapter over the shared lists, with a group view that fills the variant's
     * texts and opens the current route on click. It wraps the adapter for the floating-group list
     * view and leaves group clicks to the default behaviour.
     */
    private void adapter_exp() {


        // The adapter gets the very list objects that later loads clear and refill, which is why
        // those loads only need notifyDataSetChanged.
        FRECBodyExpAdapter = new ExpandableListAdapter(ctx, Recorridos_Id, Recorridos_array, Recorridos_array_array_hijos_clean, R.layout.recorridos_view, R.layout.list_recorridos_detalle) {
            @Override
            public View getGroupView(final int groupPosition, boolean isExpanded, View view, ViewGroup parent) {
                view = super.getGroupView(groupPosition, isExpanded, view, parent);


                // The lists can change between a notify and a redraw, so a position past the end
                // returns the base view without filling it.
                if (Recorridos_array.size() > 0 && Recorridos_array.size() > groupPosition) {
                    if (Recorridos_array.get(groupPosition) != null) {

                        final ListaRecorridos elegido_padre = Recorridos_array.get(groupPosition);

                        // Even rows get colorPrimaryLight3 and odd rows colorSecondary.
                        if (groupPosition % 2 == 0) {
                            funciones.setViewBackgroundColor(ctx, view, R.color.colorPrimaryLight3);

                        } else {
                            funciones.setViewBackgroundColor(ctx, view, R.color.colorSecondary);

                        }

                        TextView nombre_recorrido = (TextView) view.findViewById(R.id.nombre_r);
                        if (nombre_recorrido != null) {
                            nombre_recorrido.setText(elegido_padre.get_nombreRecorrido());

                        }
                        TextView linea_recorrido = (TextView) view.findViewById(R.id.linea_r);
                        if (linea_recorrido != null) {
                            linea_recorrido.setText(elegido_padre.get_nombreLinea());
                            if (elegido_padre.get_checkRecorrido()) {
                                funciones.setTextColor(ctx,linea_recorrido,R.color.colorPrimaryDark);
                            } else {
                                funciones.setTextColor(ctx,linea_recorrido,R.color.colorPrimaryDark);
                            }

                        }
                        TextView color_recorrido = (TextView) view.findViewById(R.id.color_r);
                        if (color_recorrido != null) {
                            // Color.parseColor needs a "#RRGGBB" or "#AARRGGBB" string or a known
                            // colour name and throws IllegalArgumentException otherwise; it is
                            // called before the view is hidden.
                            color_recorrido.setBackgroundColor(Color.parseColor(elegido_padre.get_colorRecorrido()));
                            color_recorrido.setVisibility(View.GONE);

                        }
                        TextView color_linea = (TextView) view.findViewById(R.id.color_l);
                        if (color_linea != null) {
                            color_linea.setBackgroundColor(Color.parseColor(elegido_padre.get_colorLinea()));
                            color_linea.setVisibility(View.GONE);

                        }


                        TextView nida_recorrido = (TextView) view.findViewById(R.id.nida);
                        // Direction names are written only when they are present and non-empty.
                        if (nida_recorrido != null && elegido_padre.get_sentido_ida() != null && !elegido_padre.get_sentido_ida().equals("")) {
                            nida_recorrido.setText(elegido_padre.get_sentido_ida());

                        }
                        TextView nvuelta_recorrido = (TextView) view.findViewById(R.id.nvuelta);
                        if (nvuelta_recorrido != null && elegido_padre.get_sentido_vuelta() != null && !elegido_padre.get_sentido_vuelta().equals("")) {
                            nvuelta_recorrido.setText(elegido_padre.get_sentido_vuelta());

                        }


                        TextView tida_recorrido = (TextView) view.findViewById(R.id.tida);
                        if (tida_recorrido != null) {
                            // Times and distances come from the poller's INFOS and are written
                            // only when set; the text colour is applied either way.
                            if (elegido_padre.get_tida() != null && !elegido_padre.get_tida().equals(""))
                            tida_recorrido.setText(elegido_padre.get_tida());
                            funciones.setTextColor(ctx,tida_recorrido,R.color.colorLetraDark);
                        }
                        TextView tvuelta_recorrido = (TextView) view.findViewById(R.id.tvuelta);
                        if (tvuelta_recorrido != null) {
                            if (elegido_padre.get_tvuelta() != null && !elegido_padre.get_tvuelta().equals(""))
                                tvuelta_recorrido.setText(elegido_padre.get_tvuelta());
                            funciones.setTextColor(ctx,tvuelta_recorrido,R.color.colorLetraDark);

                        }


                        TextView mida_recorrido = (TextView) view.findViewById(R.id.mida);
                        if (mida_recorrido != null) {
                            if (elegido_padre.get_mida() != null && !elegido_padre.get_mida().equals(""))
                            mida_recorrido.setText(elegido_padre.get_mida());
                            funciones.setTextColor(ctx,mida_recorrido,R.color.colorLetraDark);
                        }
                        TextView mvuelta_recorrido = (TextView) view.findViewById(R.id.mvuelta);
                        if (mvuelta_recorrido != null) {
                            if (elegido_padre.get_mvuelta() != null && !elegido_padre.get_mvuelta().equals(""))
                                mvuelta_recorrido.setText(elegido_padre.get_mvuelta());
                            funciones.setTextColor(ctx,mvuelta_recorrido,R.color.colorLetraDark);
                        }

                        // On click, the current time picks the first child route that is valid
                        // now, and its data goes to DetalleRecorridoActivity. If no child
                        // qualifies, "No Habilitado" is shown.
                        view.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                try {

                                    // hijo stays null unless a child passes one of the two rules
                                    // below.
                                    ListaRecorridos hijo = null;
                                    int horaSegundos;
                                    Calendar now = Calendar.getInstance();
                                    int seg = now.get(Calendar.SECOND);
                                    int min = now.get(Calendar.MINUTE);
                                    int hor = now.get(Calendar.HOUR_OF_DAY);
                                    int dia = now.get(Calendar.DAY_OF_WEEK);
                                    // index into vdias: Monday = 0 ... Sunday = 6
                                    dia = (dia == Calendar.SUNDAY) ? 6 : (dia - Calendar.MONDAY);

                                    // Seconds since midnight; for example, 14:30:15 gives 14*3600
                                    // + 30*60 + 15 = 52215, which is compared with desde and hasta
                                    // parsed as ints.
                                    horaSegundos = (hor * 3600) + (min * 60) + seg;
                                    Log.i("ASD", horaSegundos + " " + hor + " " + min + " " + seg + " " + dia);


                                    // Children are checked in the order the loader stored them,
                                    // and the first match wins.
                                    for (ListaRecorridos h : (ArrayList<ListaRecorridos>) Recorridos_array_array_hijos.get(groupPosition)) {

                                        // Type "1" needs points, a time inside desde..hasta
                                        // inclusive and a 't' at the day index of vdias; on a
                                        // Wednesday, dia is 2, so substring(2, 3) is read. Type
                                        // "4" needs points and an id equal to the route the poller
                                        // reported for this variant. Other types never match.
                                        if (h.get_tipo().equals("SUB"))
                                            if ((h.get_tipo_detalle_variante().equals("1") && h.get_puntos().size() > 0 && horaSegundos >= Integer.parseInt(h.get_desde()) && horaSegundos <= Integer.parseInt(h.get_hasta()) && h.get_dias().substring(dia, dia + 1).equals("t")) || (h.get_tipo_detalle_variante().equals("4") && h.get_puntos().size() > 0 && h.get_idRecorrido().equals(elegido_padre.get_crecorrido_from_maq()))) {
                                                hijo = h;
                                                break;
                                            }

                                    }


                                    // Without a valid route the user gets a short info snackbar
                                    // and no activity starts.
                                    if (hijo != null) {


                                        // Group-level values (variant code, bdosmaq, server, line)
                                        // come from the TITULO row. Route-level values come from
                                        // the chosen child.
                                        Intent map = new Intent(ctx, DetalleRecorridoActivity.class);
                                        map.putExtra("id_recorrido", elegido_padre.get_idRecorrido());
                                        map.putExtra("maqs2", elegido_padre.get_maqs2());
                                        map.putExtra("servidor_linea", elegido_padre.get_servidor());
                                        map.putExtra("linea", elegido_padre.get_vpuertolinea());


                                        // Colours, names, schedule, map url and crs_rs are taken
                                        // from the chosen child route.
                                        map.putExtra("color_rec", hijo.get_colorRecorrido());
                                        map.putExtra("color_linea", hijo.get_colorLinea());
                                        map.putExtra("nombre_rec", hijo.get_nombreRecorrido());
                                        map.putExtra("nombre_linea", hijo.get_nombreLinea());
                                        map.putExtra("sentido_ida", hijo.get_sentido_ida());
                                        map.putExtra("sentido_vuelta", hijo.get_sentido_vuelta());
                                        map.putExtra("desde", hijo.get_desde());
                                        map.putExtra("hasta", hijo.get_hasta());
                                        map.putExtra("dias", hijo.get_dias());
                                        map.putExtra("url_map_inside", hijo.get_url_map_inside());
                                        map.putExtra("crs_rs", hijo.get_crs_rs());
                                        map.putExtra("alarma", "false");
                                        Bundle bundle = new Bundle();
                                        // LatLng is Parcelable, so the point list travels in the
                                        // bundle under "puntos".
                                        bundle.putParcelableArrayList("puntos", hijo.get_puntos());
                                        map.putExtras(bundle);
                                        startActivity(map);

                                    } else {

                                        SnackBarShow(FRECBodyExpList, R.color.colorStatusInfo, "No Habilitado", Snackbar.LENGTH_SHORT);

                                    }

                                } catch (Exception e) {
                                    // Any failure, such as a number that does not parse or a vdias
                                    // string shorter than the day index, is only logged, and
                                    // nothing opens.
                                    e.printStackTrace();
                                }
                            }
                        });


                    }
                }


                return view;
            }

            // Child rows use the base adapter's view with nothing added.
            @Override
            public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View view, ViewGroup parent) {
                view = super.getChildView(groupPosition, childPosition, isLastChild, view, parent);

                return view;
            }
        };
        // The floating-group list view is given the adapter through WrapperExpandableListAdapter.
        WrapperExpandableListAdapter wrapperAdapter = new WrapperExpandableListAdapter(FRECBodyExpAdapter);
        FRECBodyExpList.setAdapter(wrapperAdapter);
        // Returning false leaves expand and collapse to the list view's default handling.
        FRECBodyExpList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View view, int groupPosition, long id) {
                return false;
            }
        });


    }

    /**
     * Formats a count of seconds t as "hh:mm:ss", with exact strings returned for 0 and for 86399.
     */
    private String timeToText(int t) {

        if (t == 0) {

            return "00:00:00";
        } else if (t == 60 * 60 * 24 - 1) {

            return "23:59:59";
        } else {

            // For t = 3600: h = 1, m = round((3600 - 3600) / 60) = 0 and s = 0, giving "01:00:00";
            // each field shorter than two characters gets a leading zero.
            long h = Math.round(t / 3600), m = 0, s = 0;
            m = Math.round((h * 3600 - t) / 60);
            s = m * 60 + h * 3600 - t;
            return ((h + "").length() == 1 ? "0" + h : h + "") + ":" + ((m + "").length() == 1 ? "0" + m : m + "") + ":" + ((s + "").length() == 1 ? "0" + s : s + "");
        }

    }


    /**
     * Shows a non-cancelable dialog with a searchable list of items, passing clicks to
     * onItemClickListener and dismissal to onDismiss. It does nothing while dialogSearchItem
     * already holds a dialog, so callers must null that field when closing.
     */
    private void dialogSearchItem(Context context, String Title, List<String> items, AdapterView.OnItemClickListener
            onItemClickListener, DialogInterface.OnDismissListener onDismiss) {

        // Guards against stacking a second picker over one that is already open.
        if (dialogSearchItem == null) {
            View item_searchable_list_dialog = getActivity().getLayoutInflater().inflate(R.layout.searchable_list_dialog, null);
            final ListView _listViewItems = (ListView) item_searchable_list_dialog.findViewById(R.id.listItems);
            // The ArrayAdapter wraps the caller's list, so Ciudades_nombre or Lineas_nombre is
            // what the filter searches.
            listAdapter = new ArrayAdapter(getActivity(), android.R.layout.simple_list_item_1, items);
            _listViewItems.setAdapter(listAdapter);
            // Text filtering is driven by the SearchView listener below through the adapter's
            // Filter.
            _listViewItems.setTextFilterEnabled(true);
            _listViewItems.setOnItemClickListener(onItemClickListener);


            SearchManager searchManager =
                    (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
            final SearchView _searchView = (SearchView) item_searchable_list_dialog.findViewById(R.id.search);

            // The searchable info comes from the host activity's component, and the view is shown
            // expanded rather than as an icon.
            _searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
            _searchView.setIconifiedByDefault(false);


            _searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                // Returning false keeps the SearchView's default submit handling after the
                // keyboard closes.
                public boolean onQueryTextSubmit(String query) {
                    _searchView.clearFocus();  // close keyboard

                    return false;
                }

                public boolean onQueryTextChange(String newText) {
                    // filter the list by the typed text
                    if (TextUtils.isEmpty(newText)) {
                        ((ArrayAdapter) _listViewItems.getAdapter()).getFilter().filter(null);


                    } else {

                        ((ArrayAdapter) _listViewItems.getAdapter()).getFilter().filter(newText);
                    }


                    return false;
                }
            });


            _searchView.setOnCloseListener(new SearchView.OnCloseListener() {

                @Override
                public boolean onClose() {


                    return false;

                }
            });


            // Focus and keyboard are dropped so the list, not the search field, is what the user
            // sees first.
            _searchView.clearFocus();
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(_searchView.getWindowToken(), 0);


            AlertDialog.Builder alertDialog;
            // On Lollipop and older, the dialog uses AppCompatAlertDialogStyle.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP)
                alertDialog = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle);
            else
                alertDialog = new AlertDialog.Builder(context);

            alertDialog.setTitle(Title);

            // Not cancelable, so the only ways out are "Cerrar" and the item click handlers, each
            // of which clears dialogSearchItem.
            alertDialog.setCancelable(false);


            // Clears the field before dismissing, so the next call can build a new dialog.
            alertDialog.setPositiveButton("Cerrar", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    dialogSearchItem = null;
                    dialog.dismiss();
                }
            });


            alertDialog.setView(item_searchable_list_dialog);

            dialogSearchItem = alertDialog.create();


            // The caller's dismiss listener is attached to the created dialog before it is shown.
            dialogSearchItem.setOnDismissListener(onDismiss);

            dialogSearchItem.show();
            // Styles the title and divider by the platform ids "alertTitle" and "titleDivider".
            // getIdentifier returns 0 when an id does not exist, and any resulting failure is only
            // logged.
            try {

                Resources resources = dialogSearchItem.getContext().getResources();
                int alertTitleId = resources.getIdentifier("alertTitle", "id", "android");
                TextView alertTitle = (TextView) dialogSearchItem.getWindow().getDecorView().findViewById(alertTitleId);
                funciones.setTextColor(context, alertTitle, R.color.colorAccent);

                int titleDividerId = resources.getIdentifier("titleDivider", "id", "android");
                View titleDivider = dialogSearchItem.getWindow().getDecorView().findViewById(titleDividerId);
                funciones.setViewBackgroundColor(context, titleDivider, R.color.colorAccent);

            } catch (Exception e) {
                e.printStackTrace();
            }


        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.action_rec_todos) {


            // The header is shown first so its height can be read when the delayed step runs.
            funciones.showHideViewEfect(ctx, FRECHeaderLinear, true, new Runnable() {
                @Override
                public void run() {

                }
            });

            // The loading state is set at once; the overlay itself is shown only if it was hidden.
            FRECStatusText.setText("Cargando ... ");
            funciones.showHideViewEfect(ctx, FRECStatusProgress, true);
            if (FRECStatusRelative.getVisibility() == View.GONE) {

                funciones.showHideViewEfect(ctx, FRECStatusRelative, true);
                funciones.showHideViewEfect(ctx, FRECStatusProgress, true);

            }

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    if (((RelativeLayout.LayoutParams) FRECStatusRelative.getLayoutParams()).topMargin != FRECHeaderLinear.getHeight()) {
                        funciones.relativeReziseMarginTopEfect(ctx, FRECStatusRelative, 0, FRECHeaderLinear.getHeight());
                    }
                    // With exactly one city it is selected and its lines are loaded, as in the
                    // city picker. With none or several, the overlay is hidden so the user can use
                    // the city header.
                    if (Ciudades_id.size() == 1) {
                        FRECHeaderCiudadText.setText(Ciudades_nombre.get(0));
                        ID_CIUDAD = Ciudades_id.get(0);

                        // Same callback flow as the city picker: exactly one line loads after 300
                        // ms if the fragment is resumed, and otherwise the line picker opens.
                        loadHeader(Integer.parseInt(ID_CIUDAD), new Runnable() {
                            @Override
                            public void run() {
                                ID_LINEA = null;
                                FRECHeaderLineaText.setText("Seleccione");
                                if (Lineas_id.size() == 1) {

                                    funciones.showHideViewEfect(ctx, FRECStatusRelative, true, null);
                                    funciones.showHideViewEfect(ctx, FRECStatusProgress, true, null);
                                    FRECStatusText.setText("Cargando ... ");


                                    FRECHeaderLineaText.setText(Lineas_nombre.get(0));
                                    ID_LINEA = Lineas_id.get(0);

                                    if (isOK) {
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                getRecorridos(ID_LINEA);
                                            }
                                        }, 300);
                                    }


                                } else {
                                    FRECHeaderLineaText.callOnClick();
                                }
                            }
                        });


                    } else {


                        // The overlay is dropped so the header pickers are free to use.
                        FRECStatusRelative.setVisibility(View.GONE);


                    }

                }
            }, 700);


            // menu_rec was set in onCreateOptionsMenu, which runs before any item can be selected.
            menu_rec.findItem(R.id.action_rec_todos).setVisible(false);
            menu_rec.findItem(R.id.action_rec_activos).setVisible(true);
            // Assigned synchronously, before the delayed runnable above runs.
            modo = "todos";
            ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle("Todos");


            return true;
        }
        if (id == R.id.action_rec_activos) {


            FRECStatusText.setText("Cargando ... ");
            funciones.showHideViewEfect(ctx, FRECStatusProgress, true);
            if (FRECStatusRelative.getVisibility() == View.GONE) {
                funciones.showHideViewEfect(ctx, FRECStatusRelative, true);
                funciones.showHideViewEfect(ctx, FRECStatusProgress, true);

            }

            // The reload waits 700 ms, by which time modo is already "activos".
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {


                    // With the header gone, the overlay's top margin goes back to 0.
                    funciones.relativeReziseMarginTopEfect(ctx, FRECStatusRelative, 0, 0);

                    funciones.showHideViewEfect(ctx, FRECHeaderLinear, false, new Runnable() {
                        @Override
                        public void run() {

                        }
                    });

                    // In "activos" mode the line passed here does not filter the query.
                    getRecorridos(ID_LINEA);

                }
            }, 700);


            menu_rec.findItem(R.id.action_rec_todos).setVisible(true);
            menu_rec.findItem(R.id.action_rec_activos).setVisible(false);
            modo = "activos";
            ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle("Activos");


            return true;
        }


        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu_rec = menu;
        // Hides items that belong to other screens; findItem returns null for an id the host menu
        // lacks.
        menu.findItem(R.id.action_search).setVisible(false);
        menu.findItem(R.id.action_opMaq).setVisible(false);
        menu.findItem(R.id.action_cerrar_itine).setVisible(false);
        menu.findItem(R.id.action_lineas).setVisible(false);
        menu.findItem(R.id.action_rec_activos).setVisible(false);
        menu.findItem(R.id.action_rec_todos).setVisible(true);
        super.onCreateOptionsMenu(menu, inflater);


    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


    }


    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);


    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);


    }

    @Override
    public void onStart() {

        super.onStart();


    }

    /**
     * Registered for ACTION between onResume and onSPD.
     */
    private final BroadcastReceiver BroadcastFrag = new BroadcastReceiver() {


        @Override
        public void onReceive(Context context, Intent intent) {
            // Reads the MSN and TIPO extras that BroFrame puts into the intent.
            String msn = intent.getExtras().getString("MSN").toString().trim();
            String tipo = intent.getExtras().getString("TIPO").toString().trim();


        }

    };

    /**
     * Broadcasts ACTION2 with the TIPO and MSN extras; a fragment registered for that action in
     * onResume receives it.
     */
    static void BroFrame(Context ctx, String ACTION2, String msn, String tipo) {
        Intent intent = new Intent(ACTION2);
        intent.putExtra("TIPO", tipo);
        intent.putExtra("MSN", msn);
        ctx.sendBroadcast(intent);
    }


    /**
     * Registered for CONNECTIVITY_ACTION in onResume and unregistered with BroadcastFrag in onSPD.
     */
    private final BroadcastReceiver ConnectivityChangeReceiverFrag = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

        }


    };

    /**
     * Shows a snackbar anchored to vista, with its background set from the colour resource and
     * white text.
     */
    private void SnackBarShow(View vista, int color, String Msn, int time) {

        Snackbar mSnackBar;
        mSnackBar = Snackbar.make(vista, Msn, time);
        View view = mSnackBar.getView();
        new Functions().setViewBackgroundColor(getContext(),view,color);
        // R.id.snackbar_text is the design library's text view inside the snackbar layout.
        TextView textView = (TextView) view.findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);
        mSnackBar.show();
    }

    /**
     * Shows a non-cancelable alert. op1 closes it and runs runnable, op2 only closes it, and the
     * title is set only when it is not empty.
     */
    private void AlertShow(String title, String body, String op1, String op2, final Runnable runnable) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(ctx, R.style.AppCompatAlertDialogStyle);
        // An empty title leaves the dialog without a title row.
        if (!title.equals(""))
            builder.setTitle(title);

        // The positive button calls runnable.run(), so the runnable passed in must not be null.
        builder.setMessage(body).setCancelable(false).setPositiveButton(op1,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        runnable.run();
                    }
                }).setNegativeButton(op2, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        android.support.v7.app.AlertDialog alert = builder.create();
        alert.show();
    }
}
