/*
 * Shows bus routes and live bus positions on a map around a reference point, which the user sets
 * by location fix, tap, drag, city filter or a search broadcast. onResume asks for the map, and
 * onMapReady configures it and calls incioGps(0), which places the own marker and loads the city
 * and line filters from the local database. getRecorridos then clears state and starts Get_Bd_todo
 * pass 1, which syncs line, variant and route tables from each line's server into SQLite, and pass
 * 2, which builds one polyline per variant that has an active route. When routes exist,
 * hay_recorrido starts Get_Maquinas_HTTP, a loop that polls each line server and posts marker and
 * list updates back to the main thread. Several pairs of id and object lists must stay
 * index-aligned, and thread_live_TD both stops the loop and turns its posted updates into no-ops
 * after onSPD.
 */
package cl.fenvaro.transelecon.Fragments;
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
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import cl.fenvaro.transelecon.Bd.Bd;
import cl.fenvaro.transelecon.Buscar;
import cl.fenvaro.transelecon.Listas.ListaCompromisos;
import cl.fenvaro.transelecon.Listas.ListaCompromisosControles;
import cl.fenvaro.transelecon.Listas.ListaMaquinasMapa;
import cl.fenvaro.transelecon.Listas.ListaRecorridos;
import cl.fenvaro.transelecon.MainActivity;
import cl.fenvaro.transelecon.R;
import cl.fenvaro.transelecon.Utils.ConnectionDetector;
import cl.fenvaro.transelecon.Utils.ExpandableListAdapter;
import cl.fenvaro.transelecon.Utils.Functions;
import cl.fenvaro.transelecon.Utils.HTTP;
import cl.fenvaro.transelecon.Utils.WakeLocker;
import com.diegocarloslima.fgelv.lib.WrapperExpandableListAdapter;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.ui.IconGenerator;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the map callbacks itself, so every listener that onMapReady registers lands on a
 * method of this class. Most fields below are read and written both on the main thread and on the
 * worker threads declared at the end. Workers hand results to views and markers only through
 * runnables posted back to the main looper.
 */
public class MapaRecorrido extends Fragment implements OnMapReadyCallback,GoogleMap.OnMapClickListener,GoogleMap.OnMapLongClickListener,GoogleMap.OnMyLocationButtonClickListener,GoogleMap.OnMarkerClickListener,GoogleMap.OnMarkerDragListener, GoogleMap.OnCameraChangeListener{
    /** Broadcast and threads messages */
    public static final String ACTION =  "mybus.FragCOM";
    /**
     * Context of the view container, set in onCreateView. Helpers, dialogs and workers all use it,
     * so nothing that needs it may run before the view exists.
     */
    public Context ctx = null;
    private TCompromisos TTCompromisos;
    /**
     * Liveness flag for background work. getMaquinas and onResume set it true; limpiaRecorridos
     * and onSPD set it false. The polling loop ends when it reads false, and the runnables posted
     * by that loop and by TCompromisos check it first, so results that arrive after a pause are
     * dropped.
     */
    private Boolean thread_live_TD = false;
    /**
     * BD gets a fresh handle from each Get_Bd_todo pass and is closed on the main thread by
     * run_Bd_todo. BD2 carries the writes of pass 2 and is closed at the end of that pass.
     */
    private Bd BD, BD2;
    private Functions funciones;
    private ConnectionDetector cd;
    /**
     * Set false and then true inside onResume. The city picker loads the lines of the chosen city
     * only while it is true.
     */
    private boolean isOK = false;
    /**
     * Captured in onCreateOptionsMenu. Many handlers toggle item visibility through it, so they
     * rely on the options menu having been created first.
     */
    private Menu menu_mapa;
    /** SUPER CAMPOS */
    private Dialog dialogSearchItem;
    private DatePickerDialog FMRHeaderFechaDPD;
    /**
     * Adapter of the open picker dialog; dialogSearchItem, just above, is non-null only while that
     * dialog is open. Filtering changes list positions, so the click handlers turn a position into
     * text with getItem and then into an index of the unfiltered list with indexOf.
     */
    private ArrayAdapter listAdapter;
    /** XML Fields */
    private static View FMMRootView;
    private LinearLayout FMRHeaderLinear;
    private TextView FMRHeaderPersonaText, FMRHeaderFechaText;
    private RelativeLayout FMRStatusRelative;
    private TextView FMRStatusText;
    private ProgressBar FMRStatusProgress;
    private ExpandableListView FMRRecorridosExpList = null;
    private ExpandableListAdapter FMRRecorridosExpAdapter;
    private TextView FMRFooterText;
    private MapView FMRMapaMapView;
    /**
     * Null until onMapReady. yoMarker, every camera move and every marker or polyline added by the
     * workers' posted runnables need it set.
     */
    private GoogleMap FMRMapa;
    /**
     * True once the my-location layer is enabled. onResume uses it to choose between restarting
     * location and machine polling, and asking for the map again through getMapAsync.
     */
    private Boolean map_ready;
    private RelativeLayout FMRFiltroRelative;
    private TextView FRECFiltrosCiudadText, FRECFiltrosRecorridoText;
    private Button FRECFiltrosBuscarButton;
    private ImageButton FRECFiltrosCerrarImageButton;

    /** Shared preferences */
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;

    /** Parametro de clase */
    private String ID_PERSONA;
    private String nombre_empresa, basedato_empresa;
    private String servidor_empresa;
    /**
     * Commitment data filled by TCompromisos on its worker thread. CompromisosDetalle_array is
     * also the child data handed to the expandable list adapter in adapter_exp.
     */
    private ArrayList<String> Compromisos_Id = new ArrayList<>();
    private ArrayList<ListaCompromisos> Compromisos_array =  new ArrayList<>();
    private ArrayList<ArrayList<?>> CompromisosDetalle_array =new ArrayList<>();
    /**
     * The manager and the listener are replaced on every incioGps call, which removes the old
     * listener first. The listener ignores location updates, so mylocation changes only when
     * incioGps reads a last known location.
     */
    private LocationManager  myLocationManager  = null;
    private Location mylocation                 = null;
    private LocationListener myLocationListener = null;
    /**
     * Own position marker. yoMarker creates it once and afterwards only moves it. The info window
     * adapter, onMarkerClick and the itinerary menu actions compare marker ids against it.
     */
    private Marker yomarker                     = null;
    /**
     * Reference point for route lookup, polling and alarms. It starts at fixed coordinates and is
     * rewritten by yoMarker, the location button, map taps, drags and the city picker.
     */
    private double lat                          = Double.parseDouble("-32.751405");
    private double lon                          = Double.parseDouble("-70.722695");
    /**
     * Position last sent by the polling loop. When lat or lon differ from it at the start of a
     * cycle, it is updated, and every server in that cycle gets an empty strdemi.
     */
    private double lat_ant                      = Double.parseDouble("-32.751405");
    private double lon_ant                      = Double.parseDouble("-70.722695");

    /** Filtros **/
    private CharSequence[] myList = {};
    /**
     * myList holds the line names and bl their check flags, both for multidialog. Pass 2 of
     * Get_Bd_todo pairs bl[i] with Lineas_Id.get(i), so both arrays must match Lineas_Id in length
     * and order. limpiaRecorridos(0) empties them, and pass 1 refills them with every flag set
     * true.
     */
    private boolean bl[] = new boolean[myList.length];
    /**
     * The single machine polling thread. getMaquinas starts one only while this is null;
     * limpiaRecorridos and onSPD interrupt it and set it to null.
     */
    private Get_Maquinas_HTTP GMMH;
    /**
     * Parallel lists built row by row in pass 1 of Get_Bd_todo from the lineas table; index i
     * describes one line.
     */
    private ArrayList<String> Lineas_Nombre = new ArrayList<>();
    private ArrayList<String> Lineas_Server = new ArrayList<>();
    private ArrayList<String> Lineas_Id     = new ArrayList<>();
    /**
     * Route objects. Index i matches Recorridos_Id.get(i), whose value is the line id plus "_"
     * plus the variant id. run_pinta_mapa appends to both lists together and limpiaRecorridos
     * clears both, so the polling loop, the icon builders and the row clicks all rely on that
     * alignment.
     */
    private ArrayList<ListaRecorridos> Recorridos_array = new ArrayList<ListaRecorridos>();// guarda los recorridos actuales mas sus polilineas

    private ArrayList<String> Recorridos_Id = new ArrayList<String>();// guarda las id de los recorridos
    /**
     * One map per line from pass 1, with keys bdosmaq, server and linea. The polling loop sends
     * one request per entry in each cycle.
     */
    ArrayList<HashMap<String, String>> Servers                  = new ArrayList<HashMap<String, String>>();
    /**
     * Machine keys of the form line_variant_number, index-aligned with Maquinas_array. The polling
     * loop adds entries; the type 2 runnable and limpiaMaquinas remove them at the same index from
     * both lists.
     */
    private ArrayList<String> Maquinas_Id                       = new ArrayList<>();
    private ArrayList<ListaMaquinasMapa> Maquinas_array                = new ArrayList<ListaMaquinasMapa>();

    /**
     * Camera modes. cam_sigue_yo is set after the location button. cam_sigue_maq is set with
     * marker_visible while a tapped machine is followed. mueve_mapa is set when the own marker was
     * tapped, so that panning drags it. A map tap while any of these is set only clears them
     * instead of moving the marker.
     */
    private boolean cam_sigue_yo    = false;
    private boolean cam_sigue_maq   = false;
    private boolean mueve_mapa      = false;
    private Marker marker_visible   = null;
    /**
     * Zoom seen at the last zoom change. onCameraChange compares against it to tell a zoom from a
     * pan.
     */
    private float zoom_ant          = 0;
    /**
     * True from a search broadcast until its delayed runnable ends, so onCameraChange does not
     * re-animate the tilt during the search animation.
     */
    private boolean desde_buscar    = false;
    // escala de los iconos del mapa respecto del original
    private double Esc_zoom_icono   = 1;
    private Marker iramarker=null; // marker puesto al costado de mi posicion cuando abro el itinerario
    /**
     * Key of the last tapped machine, line_variant_number. The machine options split it on "_":
     * part 0 is the line, part 1 the variant and part 2 the number.
     */
    private String id_maquina       = "";
    /**
     * Itinerary mode. While true, map taps only move the own marker; the location button, drag end
     * and route rows show a notice instead of acting; marker taps do nothing; and the polling loop
     * also sends the followed machine's number.
     */
    private boolean modo_iti        = false;
    /**
     * Icon cache: Iconos.get(i) is the descriptor for key Iconos_Id.get(i). onCameraChange clears
     * both on a zoom change so icons are redrawn at the new scale.
     */
    private ArrayList<String>           Iconos_Id = new ArrayList<>();
    private ArrayList<BitmapDescriptor> Iconos    = new ArrayList<BitmapDescriptor>();
    /**
     * Control markers of the loaded itinerary. run_Get_itinerario replaces them and closing
     * itinerary mode removes them. The info window adapter skips them when choosing the machine
     * layout.
     */
    private ArrayList<Marker> Controles_Marker    = new ArrayList<>();

    /**
     * Filter ids. An empty ID_CIUDAD makes pass 1 pick lines by the position; an empty ID_LINEA
     * means all lines of the chosen city.
     */
    private String ID_CIUDAD = "";
    private String ID_LINEA = "";
    final List<String> CiudadesF_id = new ArrayList<>();
    final List<String> CiudadesF_nombre = new ArrayList<>();
    final List<String> CiudadesF_pos = new ArrayList<>();
    final List<String> LineasF_id = new ArrayList<>();
    final List<String> LineasF_nombre = new ArrayList<>();


/********************************************************************************************************************************* */
    /** Broadcast filter */
    private final BroadcastReceiver BroadcastFrag = new BroadcastReceiver() {
        // Registered in onActivityCreated and unregistered in onDestroyView. Receivers registered
        // this way run on the main thread, so the Handler created inside posts there as well.
        @Override
        public void onReceive(Context context, Intent intent) {
            // BroFrame puts both extras. A missing extras bundle or a missing key makes these
            // calls throw.
            final String msn = intent.getExtras().getString("MSN").toString().trim(); // MSN: "lat;lon;texto" para el tipo Buscar
            String tipo = intent.getExtras().getString("TIPO").toString().trim();// Segun el tipo se activa una funcion
            Log.i("ASD", tipo);
            // Only the Buscar type acts; any other type is just logged.
            if (tipo.equals("Buscar")){
                //MARKER AL USUARIO
                desde_buscar = true;
                // Follow modes are cleared so that neither the polling runnable nor a map tap
                // moves the camera away while the search result is shown.
                cam_sigue_maq    = false;
                cam_sigue_yo     = false;
                marker_visible   = null;
                mueve_mapa         = false;

                // Runs 1200 ms later on the main looper. The message needs three parts separated
                // by semicolons; with fewer, the index lookups below throw.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        String[] locparts = msn.split(";");
                        Double lat = Double.parseDouble(locparts[0]);
                        Double lon = Double.parseDouble(locparts[1]);

                        // Keeps the current bearing for the animation. The own marker then goes
                        // 0.004 degrees north and east of the searched point: for -33.000, -71.000
                        // it lands at -32.996, -70.996. yoMarker also copies that offset point
                        // into lat and lon, which getRecorridos then searches around.
                        float bearing = FMRMapa.getCameraPosition().bearing;

                        /**MARKER PARA LA PERSONA**/
                        yoMarker(new LatLng(lat + .004, lon +.004 ));
                        /** Animacion **/
                        FMRMapa.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                                .target(new LatLng(lat, lon)) // Centro de la Camara
                                .tilt(45) // Inclinacion de la camara (max 90 grados)
                                .bearing(bearing) // Orientacion de la camara
                                .zoom(14) // Nivel de Zoom
                                .build()));

                        /** MARKER PARA EL LUGAR BUSCADO**/
                        if(iramarker != null){
                            iramarker.remove();
                        }
                        // Setting the field to null after the removal makes the creation block
                        // below run on every search, so each search leaves exactly one destination
                        // marker.
                        iramarker = null;
                        if (iramarker==null){
                            // Red bubble icon carrying the third part of the message, which is
                            // also used as the snippet.
                            IconGenerator iconFactory = new IconGenerator(ctx);
                            iconFactory.setStyle(IconGenerator.STYLE_RED);
                            Bitmap icon = iconFactory.makeIcon(locparts[2]);
                            iramarker = FMRMapa.addMarker(new MarkerOptions().position(new LatLng(lat, lon))
                                    .icon(BitmapDescriptorFactory.fromBitmap(icon))
                                    .flat(false)
                                    .snippet(locparts[2]));
                        }


                        /** CAMBIAR PROPIEDADES POR DEFECTO **/
                        desde_buscar = false;
                        // Filters are reset so pass 1 of Get_Bd_todo selects lines by the new
                        // position rather than by a previously chosen city.
                        ID_LINEA     = "";
                        ID_CIUDAD    = "";
                        funciones.showHideViewEfect(ctx, FMRFiltroRelative, false); // Esconder filtros

                        getRecorridos();
                    }
                }, 1200);


            }
        }
    };

    /**
     * LISTENER QUE CAPTURA EL ESTADO DE LA RED
     */
    private final BroadcastReceiver ConnectivityChangeReceiverFrag = new BroadcastReceiver() {
        // Only logs connectivity changes. It is registered in onResume and unregistered in onSPD.
        @Override
        public void onReceive(Context context, Intent intent) {
            if(new ConnectionDetector(ctx).isConnectingToInternet()) {
                Log.v("INTERNET FRAG", "CONECTADO");
            }
            else {
                Log.v("INTERNET FRAG", "NO CONECTADO");
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu and onOptionsItemSelected to be called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The container's context becomes ctx; every later use of ctx depends on this assignment.
        ctx = container.getContext();
        cd = new ConnectionDetector(ctx); //Clase que detecta el estado de la red (WIFI-MOBILE)
        /** Inflate the layout for this fragment */
        FMMRootView = inflater.inflate(R.layout.fragment_mapa_recorridos, container, false);
        funciones = new Functions();
        FMRStatusRelative = (RelativeLayout) FMMRootView.findViewById(R.id.FMRStatusRelative);
        FMRStatusProgress = (ProgressBar) FMMRootView.findViewById(R.id.FMRStatusProgress);
        FMRStatusText = (TextView) FMMRootView.findViewById(R.id.FRECStatusText);
        FMRHeaderLinear = (LinearLayout) FMMRootView.findViewById(R.id.FMRHeaderLinear);
        FMRHeaderPersonaText = (TextView) FMMRootView.findViewById(R.id.FMRHeaderPersonaText);
        FMRHeaderFechaText = (TextView) FMMRootView.findViewById(R.id.FMRHeaderFechaText);
        FMRFiltroRelative = (RelativeLayout) FMMRootView.findViewById(R.id.FMRFiltroRelative);
        FRECFiltrosCiudadText =  (TextView) FMMRootView.findViewById(R.id.FRECFiltrosCiudadText);
        FRECFiltrosRecorridoText =  (TextView) FMMRootView.findViewById(R.id.FRECFiltrosRecorridoText);
        FRECFiltrosBuscarButton = (Button) FMMRootView.findViewById(R.id.FRECFiltrosBuscarButton);
        FRECFiltrosCerrarImageButton =  (ImageButton) FMMRootView.findViewById(R.id.FRECFiltrosCerrarImageButton);

        FMRRecorridosExpList = (ExpandableListView) FMMRootView.findViewById(R.id.FMRRecorridosExpList);
        FMRMapaMapView = (MapView) FMMRootView.findViewById(R.id.FMRMapaMapView);
        // A MapView inside a fragment needs the host lifecycle forwarded by hand. onCreate and
        // onResume are forwarded here, and onPause, onStop and onDestroy below. MapsInitializer
        // prepares factories such as BitmapDescriptorFactory; a failure is only printed.
        FMRMapaMapView.onCreate(savedInstanceState);
        FMRMapaMapView.onResume();
        try {
            MapsInitializer.initialize(getActivity().getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }

        FMRFooterText = (TextView) FMMRootView.findViewById(R.id.FMRFooterText);

        // The status overlay starts shown with a loading text, until the first filter callback or
        // route load replaces it.
        FMRStatusRelative.setVisibility(View.VISIBLE);
        FMRStatusText.setText("Cargando ...");
        FMRStatusText.setVisibility(View.VISIBLE);
        FMRStatusProgress.setVisibility(View.VISIBLE);

        BD = new Bd(ctx);
        // The file name is the text of the string, the same in every class.
        prefs       = getActivity().getSharedPreferences(getString(R.string.SharedPreferences), Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        BD   = new Bd(ctx);
        BD2  = new Bd(ctx);

        // On Lollipop and older the progress drawable is tinted by hand with the accent colour.
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
            FMRStatusProgress.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.colorAccent), PorterDuff.Mode.SRC_IN);
        }

        // adapter_exp binds the route list before any data exists, and map_ready false makes
        // onResume call getMapAsync.
        ID_PERSONA = null;
        adapter_exp();
        map_ready = false;

        //CARGAR FILTROS - CLICKS
        FRECFiltrosCiudadText.setOnClickListener(new View.OnClickListener() {
            // City picker. Choosing a city moves the own marker and the camera to the city's
            // centre and, once the fragment has resumed, loads that city's lines.
            @Override
            public void onClick(View v) {
                // SELECCIONAR Ciudad
                dialogSearchItem(ctx, "Seleccione Ciudad", CiudadesF_nombre, new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> listView, View view, int position, long rowId) {
                        // The clicked position refers to the filtered list, so the name is taken
                        // from the adapter and then located in the full list. For example, with
                        // names [A, B, C] and filter text matching only C, position 0 gives C and
                        // index 2, and that index is used for both the id and the centre.
                        FRECFiltrosCiudadText.setText(CiudadesF_nombre.get(CiudadesF_nombre.indexOf(listAdapter.getItem(position))));
                        ID_CIUDAD = CiudadesF_id.get(CiudadesF_nombre.indexOf(listAdapter.getItem(position)));

                        //Ir a coordenada seccionada
                        String[] arr_loc = CiudadesF_pos.get(CiudadesF_nombre.indexOf(listAdapter.getItem(position))).split(";");
                        // Centre string built in loadFiltros as "lat;lon". yoMarker stores it into
                        // lat and lon, so the next search uses the city centre.
                        lat                    = Double.parseDouble(arr_loc[0]);
                        lon                    = Double.parseDouble(arr_loc[1]);
                        yoMarker(new LatLng(lat,lon));
                        float zoom             = FMRMapa.getCameraPosition().zoom;
                        float bearing          = FMRMapa.getCameraPosition().bearing;
                        FMRMapa.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                                .target(new LatLng(lat,lon)) // Centro de la Camara
                                .tilt(45) // Inclinacion de la camara (max 90 grados)
                                .bearing(bearing) // Orientacion de la camara
                                .zoom(zoom) // Nivel de Zoom
                                .build()));

                        //CERRAR DIALOGO
                        dialogSearchItem.dismiss();
                        // Cleared after the dismiss because dialogSearchItem() builds a new dialog
                        // only while the field is null.
                        dialogSearchItem = null;

                        if (isOK){
                            loadFiltros(Integer.parseInt(ID_CIUDAD), new Runnable() { @Override
                                public void run() {
                                FRECFiltrosRecorridoText.setText(LineasF_nombre.get(0));
                                ID_LINEA = LineasF_id.get(0);
                            } });

                        }
                    }
                }, new DialogInterface.OnDismissListener() {
                    // No-op dismiss listener. The field is cleared by the click handlers and by
                    // the Cerrar button.
                    @Override public void onDismiss(DialogInterface dialog) { }});
            }
        });
        //CARGAR FILTROS - CLICKS
        FRECFiltrosRecorridoText.setOnClickListener(new View.OnClickListener() {
            // Line picker over the lines of the current city. Choosing a line only sets the
            // filter; the Buscar button applies it.
            @Override
            public void onClick(View v) {
                // SELECCIONAR LINEA
                dialogSearchItem(ctx, "Seleccione Recorrido", LineasF_nombre, new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> listView, View view, int position, long rowId) {
                        // Same filtered-position mapping as the city picker: adapter text, then
                        // indexOf into the full name list, then the id at that index.
                        FRECFiltrosRecorridoText.setText(LineasF_nombre.get(LineasF_nombre.indexOf(listAdapter.getItem(position))));
                        ID_LINEA = LineasF_id.get(LineasF_nombre.indexOf(listAdapter.getItem(position)));


                        //CERRAR DIALOGO
                        dialogSearchItem.dismiss();
                        dialogSearchItem = null;

                    }
                }, new DialogInterface.OnDismissListener() {
                    @Override public void onDismiss(DialogInterface dialog) { }});

            }
        });
        //CARGAR FILTROS - CLICKS
        FRECFiltrosBuscarButton.setOnClickListener(new View.OnClickListener() {
            // Applies the chosen filters: hides the panel, shows the loading overlay and reloads
            // routes. While a city id is set, pass 1 uses ID_CIUDAD and ID_LINEA instead of the
            // position.
            @Override
            public void onClick(View v) {
                funciones.showHideViewEfect(ctx, FMRStatusRelative, true);
                funciones.showHideViewEfect(ctx, FMRStatusProgress, true);
                funciones.showHideViewEfect(ctx, FMRFiltroRelative, false);
                //ACA SE DEBE BUSCAR EL RECORRIDO
                Log.i("PO", ID_CIUDAD+ " " + ID_LINEA);

                getRecorridos();

            }
        });
        //CERRAR FILTROS - CLICKS
        FRECFiltrosCerrarImageButton.setOnClickListener(new View.OnClickListener() {
            // Hides the filter panel without changing the filters.
            @Override
            public void onClick(View v) {
                funciones.showHideViewEfect(ctx, FMRFiltroRelative, false);
            }
        });


        return FMMRootView;
    }


    /**
     * Runs on the main thread once the map is ready. It wires all map listeners to this fragment,
     * applies the map type from the mtipo preference, installs the info window adapter, enables
     * the location layer when permitted and starts the first location pass with incioGps(0).
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        FMRMapa=googleMap;
        UiSettings settings = FMRMapa.getUiSettings();
        settings.setMyLocationButtonEnabled(true);
        FMRMapa.getUiSettings().setZoomControlsEnabled(true);
        FMRMapa.setOnMapClickListener(this);
        FMRMapa.setOnMapLongClickListener(this);
        FMRMapa.setOnMyLocationButtonClickListener(this);
        FMRMapa.setOnMarkerClickListener(this);
        FMRMapa.setOnMarkerDragListener(this);
        FMRMapa.setOnCameraChangeListener(this);

        // Values other than normal, hibrido, satelite and terrain leave the map's default type.
        if (prefs.getString("mtipo", "normal").equals("normal")) {
            FMRMapa.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        } else if (prefs.getString("mtipo", "normal").equals("hibrido")) {
            FMRMapa.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        } else if (prefs.getString("mtipo", "normal").equals("satelite")) {
            FMRMapa.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
        } else if (prefs.getString("mtipo", "normal").equals("terrain")) {
            FMRMapa.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
        }

        // Custom contents are built only for machine (bus) markers, meaning markers that are not
        // the own marker, not the destination marker and not a control marker.
        FMRMapa.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter()
        {
            @Override
            public View getInfoContents(Marker marker)
            {
                String idirmarker= iramarker!=null?iramarker.getId():"";
                String iyomarker  =yomarker!=null?yomarker.getId():"";

                // Index of the marker among the control markers; -1 when it is absent or the list
                // is empty.
                int  indemark=Controles_Marker.size()>0?Controles_Marker.indexOf(marker):-1;

                if(marker!=null) {
                    // Machine markers get the custom layout. The polling runnable builds their
                    // title as name;time;distance;speed, and only a title with exactly four parts
                    // fills the four fields; otherwise the layout keeps its default texts.
                    if(!iyomarker.equals(marker.getId()) && !idirmarker.equals(marker.getId()) && indemark==-1) {
                        View v = getActivity().getLayoutInflater().inflate(R.layout.info_window_layout, null);
                        if (v != null) {

                            TextView MR_info_nrec = (TextView) v.findViewById(R.id.MR_info_nrec);
                            TextView MR_info_tdemi = (TextView) v.findViewById(R.id.MR_info_tdemi);
                            TextView MR_info_mdemi = (TextView) v.findViewById(R.id.MR_info_mdemi);
                            TextView MR_info_vel = (TextView) v.findViewById(R.id.MR_info_vel);

                            if (marker.getTitle() != null && !marker.getTitle().equals("")) {
                                String datos[] = marker.getTitle().split(";");
                                if (datos.length == 4) {
                                    MR_info_nrec.setText(datos[0]);
                                    MR_info_tdemi.setText(datos[1]);
                                    MR_info_mdemi.setText(datos[2]);
                                    MR_info_vel.setText(datos[3]);
                                }
                            }

                        }

                        return v;
                    }else{

                        // Own, destination and control markers fall back to the default contents
                        // from title and snippet. Outside itinerary mode, tapping them also
                        // restores the normal menu.
                        if (!modo_iti) {
                            menu_mapa.findItem(R.id.action_search).setVisible(true);
                            menu_mapa.findItem(R.id.action_opMaq).setVisible(false);
                            menu_mapa.findItem(R.id.action_cerrar_itine).setVisible(false);


                            // Both branches show the lines item, so it is visible whether or not
                            // lines were loaded.
                            if (Lineas_Id.size() > 0) {
                                menu_mapa.findItem(R.id.action_lineas).setVisible(true);
                            }else{
                                menu_mapa.findItem(R.id.action_lineas).setVisible(true);
                            }

                            menu_mapa.findItem(R.id.action_rec_activos).setVisible(false);
                            menu_mapa.findItem(R.id.action_rec_todos).setVisible(false);
                        }else{

                            // In itinerary mode the notice is shown for the own and destination
                            // markers, but not for control markers.
                            if(indemark==-1) {
                                SnackBarShow(FMRMapaMapView, R.color.colorStatusInfo, "En modo Itinerario", Snackbar.LENGTH_SHORT);
                            }
                        }
                    }

                }


                // Returning null makes the map draw its default contents for this marker.
                return null;
            }

            @Override
            public View getInfoWindow(Marker arg0)
            {
                // Null here keeps the default window frame; only the contents come from
                // getInfoContents.
                return null;
            }
        });


        // From Android M both location permissions are checked at runtime. When they are missing,
        // a request is made and map_ready stays false, so the next onResume asks for the map
        // again.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (getActivity().checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    getActivity().checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
            ) {
                FMRMapa.setMyLocationEnabled(true);

                map_ready=true;
            } else {
                requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION,
                                android.Manifest.permission.ACCESS_COARSE_LOCATION},
                        1);
            }
        }else{
            FMRMapa.setMyLocationEnabled(true);
            map_ready=true;
        }

        // Runs even without the permission. op 0 places the own marker, centres the camera and
        // loads the city filters.
        incioGps(0);

    }

    /**
     * Releases the WakeLocker lock when held and registers the connectivity receiver. If the map
     * is already set up, it resumes the MapView and, 500 ms later, calls incioGps(1), which
     * restarts location and machine polling. Otherwise getMapAsync leads to onMapReady and
     * incioGps(0).
     */
    @Override
    public void onResume() {
        super.onResume();
        if (WakeLocker.isHeld()) {
            WakeLocker.release();
        }


        isOK=false;
        Log.i("TD", "onResume");

        getActivity().registerReceiver(ConnectivityChangeReceiverFrag, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));


        isOK=true;

        // Set before polling restarts, so the loop started by incioGps(1) does not stop at once.
        thread_live_TD = true;

        if(map_ready){

            FMRMapaMapView.onResume();

            final Handler handler2 = new Handler();
            handler2.postDelayed(new Runnable() {
                @Override
                public void run() {
                    incioGps(1);
                }
            }, 500);
        }else{
            FMRMapaMapView.getMapAsync(this);
        }
    }

    /**
     * Re-registers location updates and reads a last known location. op 0 is the first load and
     * also moves the own marker and camera and loads the city filters. op 1 comes after a resume
     * and only starts polling through getMaquinas. op 2 comes from the listener when GPS is
     * switched on and only refreshes the fix.
     */
    private void incioGps(final int op){
        Log.i("OP",op+"");
        mylocation=null;
        // The previous listener is removed first, so repeated calls do not stack location updates.
        if(myLocationListener!=null){
            myLocationManager.removeUpdates(myLocationListener);
        }
        // Provider order from here on. With GPS on, it requests GPS updates and reads the GPS fix,
        // then the network fix if there is none. With only the network on, it uses the network. If
        // there is still no fix, it requests GPS updates and reads the network fix again. On
        // Android M and later this needs both permissions. With no fix, an alert offers the
        // location settings and op 0 falls back to the stored lat and lon. Then, 250 ms later on
        // the map view's queue, op 0 loads the city filters and op 1 calls getMaquinas.
        myLocationManager = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);
        // Only provider enabling is handled: 2000 ms after the GPS provider turns on, incioGps(2)
        // runs again. Location updates are requested but ignored here.
        myLocationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
            }
            @Override
            public void onProviderEnabled(final String provider) {
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(provider.equals(LocationManager.GPS_PROVIDER)){
                            incioGps(2);
                        }
                    }
                }, 2000);
                Log.i("onProviderEnabled",provider+"");
            }
            @Override
            public void onProviderDisabled(String provider) {
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }
        };                   boolean isGPSEnabled = myLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);                   boolean isNetworkEnabled = myLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);                   if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {                       if (getActivity().checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&                               getActivity().checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {                           if (isGPSEnabled) {                               myLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,                                       1000,                                       1, myLocationListener);                               mylocation = myLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);                               if (mylocation == null) {                                   if (isNetworkEnabled) {                                       myLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 1, myLocationListener);                                       mylocation = myLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);                                   }                               }                           } else if (isNetworkEnabled) {                               myLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 1, myLocationListener);                               mylocation = myLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);                           }                           if (mylocation == null) {                               myLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,                                       1000,                                       1, myLocationListener);                               mylocation = myLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);                           }                       }                   } else {                       if (isGPSEnabled) {                           myLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,                                   1000,                                   1, myLocationListener);                           mylocation = myLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);                           if (mylocation == null) {                               if (isNetworkEnabled) {                                   myLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 1, myLocationListener);                                   mylocation = myLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);                               }                           }                       } else if (isNetworkEnabled) {                           myLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 1, myLocationListener);                           mylocation = myLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);                       }                       if (mylocation == null) {                           myLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,                                   1000,                                   1, myLocationListener);                           mylocation = myLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);                       }                   }                   if (mylocation == null ) {                       AlertShow("Atención","No logro Obtener su Posicion, Encienda Ubicacion por GPS o Redes, o pinche en el mapa","Configurar","Cerrar", new Runnable() {                           @Override                           public void run() {                               Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);                               ctx.startActivity(intent);                           }                       });                       if(op==0) {                           yoMarker(new LatLng(lat, lon));                           FMRMapa.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().zoom(16).target(new LatLng(lat, lon)).bearing(0).build()));                       }                   } else {                       if(op==0) {                           yoMarker(new LatLng(mylocation.getLatitude(), mylocation.getLongitude()));                           FMRMapa.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().zoom(16).target(new LatLng(mylocation.getLatitude(), mylocation.getLongitude())).bearing(0).build()));                       }                   }                   final Handler handler = new Handler();                   handler.postDelayed(new Runnable() {                       @Override                       public void run() {                           FMRMapaMapView.post(new Runnable() {                                         @Override                                                       public void run() {                                   if (op == 0) {                                       loadFiltros(0,new Runnable() {
                                           @Override
                                           public void run() {

                                               // Callback of the first city load. It shows the
                                               // overlay without progress, slides it to the map's
                                               // height and shows "Sin Recorridos". It runs before
                                               // loadFiltros' automatic city selection, and a later
                                               // route load replaces the text.
                                               funciones.showHideViewEfect(ctx, FMRStatusRelative, true);
                                               funciones.showHideViewEfect(ctx, FMRStatusProgress, false);
                                               if(((RelativeLayout.LayoutParams) FMRStatusRelative.getLayoutParams()).topMargin!=FMRMapaMapView.getHeight()){
                                                   funciones.relativeReziseMarginTopEfect(ctx, FMRStatusRelative, 0, FMRMapaMapView.getHeight());
                                               }

                                               FMRStatusText.setText("Sin Recorridos");





                                           }
                                       });
                                   }

                                   // getMaquinas does nothing while a polling thread already
                                   // exists.
                                   if (op == 1) {
                                       getMaquinas();
                                   }

                                       }
                                   });
                           }                       }, 250);


    }
    public void loadFiltros(final int id_ciuda,final Runnable runCallback){

        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                Bd Bd=new Bd(ctx);
                Bd.abrir("Leer");


                // mciu_pos stays -1 unless the city query runs and a box contains the position, so
                // the automatic selection below happens only for id 0.
                int ilat_actual=0;
                int ilon_actual=0;
                int mciu_pos=-1;

                if(id_ciuda==0) {

                    // The position is turned into the stored integer form by multiplying by 600000
                    // and negating, so lat -32.751405 becomes about 19650843. Without a fix, the
                    // stored lat and lon are used.
                    ilat_actual = mylocation!=null?(int) (mylocation.getLatitude() * 600000) * -1:(int) (lat * 600000) * -1;
                    ilon_actual = mylocation!=null?(int) (mylocation.getLongitude() * 600000) * -1:(int) (lon * 600000) * -1;

                    CiudadesF_id.clear();
                    CiudadesF_nombre.clear();
                    // Active cities with at least one visible line, sorted by name. Columns 3 to 6
                    // are the box corners in the same negated integer form.
                    Cursor CiudDistV = Bd.Bd_query("SELECT","SELECT cid_ciudad ,vnombre_ciudad,url_map_inside,ilat1_ciudad,ilon1_ciudad,ilat2_ciudad,ilon2_ciudad  " +
                            " FROM ciudades  as c  " +
                            " where bestado_ciudad='true'" +
                            " and (select count(*) from lineas as l where l.cid_ciudad=c.cid_ciudad and bvisibletr_linea='true')>0 "+
                            " order by vnombre_ciudad asc  ");
                    if (CiudDistV.moveToFirst()) {
                        do {


                            CiudadesF_id.add(CiudDistV.getString(0));
                            CiudadesF_nombre.add(CiudDistV.getString(1));

                            // The centre is the mean of the two corners after dividing each by
                            // -600000. For ilat1 19800000 and ilat2 19500000 the centre is (-33.0
                            // + -32.5) / 2 = -32.75.
                            String lat_pos=""+((CiudDistV.getFloat(3)/-600000)+((CiudDistV.getFloat(5)/-600000)))/2;
                            String lon_pos=""+((CiudDistV.getFloat(4)/-600000)+((CiudDistV.getFloat(6)/-600000)))/2;
                            CiudadesF_pos.add(lat_pos+";"+lon_pos);



                            // Box test in negated units: ilat1 >= point >= ilat2 and ilon1 <=
                            // point <= ilon2. When boxes overlap, the last matching row in name
                            // order wins.
                            if(CiudDistV.getInt(3)>=ilat_actual &&    CiudDistV.getInt(5)<=ilat_actual  && CiudDistV.getInt(4)<=ilon_actual   &&  CiudDistV.getInt(6)>=ilon_actual ){
                                mciu_pos=CiudDistV.getPosition();
                            }


                        } while (CiudDistV.moveToNext());
                        CiudDistV.close();
                    }

                    Log.i("PO",mciu_pos+"");

                    // With no cities, the picker shows a prompt and the city filter is emptied.
                    if(CiudadesF_id.size()==0){
                        FRECFiltrosCiudadText.setText("Seleccione");
                        ID_CIUDAD="";
                    }


                }


                //RECUPERAMOS DATOS
                if (id_ciuda > 0) {
                    LineasF_id.clear();
                    LineasF_nombre.clear();

                    LineasF_id.add("");
                    LineasF_nombre.add("Todos");

                    FRECFiltrosRecorridoText.setText("Todos");
                    ID_LINEA="";

                    // Active, visible lines of the city, sorted by name. Column 0 is the line's
                    // vpuerto_linea value, which serves as the line id everywhere else.
                    Cursor LineasV = Bd.Bd_query("SELECT","SELECT vpuerto_linea ,vnombre_linea " +
                            " FROM lineas  as l  " +
                            " where bestado_linea='true'" +
                            " and bvisibletr_linea ='true'" +
                            " and cid_ciudad ='" + id_ciuda + "'" +
                            " order by vnombre_linea asc  ");
                    if (LineasV.moveToFirst()) {
                        do {

                            LineasF_id.add(LineasV.getString(0));
                            LineasF_nombre.add(LineasV.getString(1));

                        } while (LineasV.moveToNext());
                        LineasV.close();
                    }


                    if(LineasF_id.size()==0){
                        FRECFiltrosRecorridoText.setText("Seleccione");
                        ID_LINEA="";
                    }

                }
                // The handle is closed before the callback, so the callback may start other
                // database work.
                Bd.close();



                if (runCallback != null) runCallback.run();



                if(mciu_pos>=0) {
                    FRECFiltrosCiudadText.setText(CiudadesF_nombre.get(mciu_pos));
                    ID_CIUDAD=CiudadesF_id.get(mciu_pos);

                    loadFiltros(Integer.parseInt(ID_CIUDAD),new Runnable() {
                        @Override
                        public void run() {

                        }
                    });
                }

            }
        }, 250);




    }

    /////////////////////////////////////////////////////////////////////////

    private void onSPD()
    {

        // onSPD stops background work: it clears this flag, interrupts both workers, removes
        // location updates and unregisters the connectivity receiver. It runs from onPause, onStop
        // and onDestroyView, so it must tolerate repeats; the caught exception covers
        // unregistering a receiver that is no longer registered. The flag drops before the
        // interrupts, so a polling loop woken from sleep sees false and ends.
        thread_live_TD =  false;

        if (TTCompromisos != null)
            TTCompromisos.interrupt();
        TTCompromisos = null;

        if (GMMH != null)
            GMMH.interrupt();
        GMMH = null;

        // onResume vuelve a pedir la ubicacion (incioGps)
        if (myLocationListener != null)
            myLocationManager.removeUpdates(myLocationListener);

        try {
            getActivity().unregisterReceiver(ConnectivityChangeReceiverFrag);
        } catch (Exception ignored) {}
    }

    /////////////////////////////////////////////////////////////////////////

    @Override
    public void onPause()
    {
        super.onPause();

        // Forwarded to the MapView before the workers are stopped.
        FMRMapaMapView.onPause();

        onSPD();
    }

    /////////////////////////////////////////////////////////////////////////

    @Override
    public void onStop()
    {
        super.onStop();

        FMRMapaMapView.onStop();

        onSPD();
    }

    /////////////////////////////////////////////////////////////////////////

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        // BroadcastFrag is unregistered here, matching its registration in onActivityCreated, so
        // search results keep arriving while the fragment is only paused.
        FMRMapaMapView.onDestroy();

        try {
            getActivity().unregisterReceiver(BroadcastFrag);
        } catch (Exception ignored) {}

        onSPD();
    }

    /////////////////////////////////////////////////////////////////////////

    // dd/mm/yyyy -> yyyy-mm-dd
    private String dateFormate(String fecha){
        String[] IDaux;

        String delims = "/";
        IDaux = fecha.split(delims);

        // Splits on "/" and reverses the three parts. Input with fewer than three parts throws
        // ArrayIndexOutOfBoundsException.
        return IDaux[2]+"-"+IDaux[1]+"-"+IDaux[0];
    }

    /////////////////////////////////////////////////////////////////////////

    public void getRecorridos()
    {

        // Starts a full route reload. The overlay covers the map at once; 500 ms later, on the map
        // view's queue, limpiaRecorridos(0) clears lines, routes and machines and Get_Bd_todo pass
        // 1 starts. Pass 1 chains to pass 2, and pass 2 to machine polling.
        funciones.showHideViewEfect(ctx, FMRStatusRelative, true);
        funciones.showHideViewEfect(ctx, FMRStatusProgress, true);

        // The overlay slides by its top margin and is resized only when it is not already at the
        // map's height.
        if (((RelativeLayout.LayoutParams) FMRStatusRelative.getLayoutParams()).topMargin != FMRMapaMapView.getHeight())
        {
            funciones.relativeReziseMarginTopEfect(ctx, FMRStatusRelative, 0, FMRMapaMapView.getHeight());
        }

        FMRStatusText.setText("Cargando ...");

        Handler mHandler = new Handler();

        mHandler.postDelayed(new Runnable()
        {

            public void run() {

                FMRMapaMapView.post(new Runnable()
                {

                    public void run()
                    {

                        // Clearing comes first because pass 1 appends to the line and server lists
                        // and pass 2 appends routes, so leftovers would duplicate entries.
                        limpiaRecorridos(0);
                        new Get_Bd_todo(1).start();

                    }

                });

            }

        }, 500);

    }

    /////////////////////////////////////////////////////////////////////////

    private void limpiaRecorridos(int vp)
    {

        // vp 0 also empties the lines and the checklist, as needed before pass 1. Other values
        // keep them, as multidialog needs, so pass 2 can reuse the user's checks. Both paths
        // remove the route polylines, stop polling and remove the machine markers.
        if (vp == 0)
        {
            // Lineas:
            Lineas_Nombre.clear();
            Lineas_Server.clear();
            Lineas_Id.clear();

            // Rebuilt from the names that were just cleared, leaving both arrays empty.
            myList = Lineas_Nombre.toArray(new CharSequence[Lineas_Nombre.size()]);
            bl = new boolean[myList.length];
        }


        // Recorridos
        Recorridos_Id.clear();

        // Polylines are removed from the map before the objects are dropped; otherwise they would
        // stay drawn with no reference left to reach them.
        for (ListaRecorridos entry : Recorridos_array)
            entry.get_polilinea().remove();
        Recorridos_array.clear();

        FMRRecorridosExpAdapter.notifyDataSetChanged();

        // Stops the polling loop at its next check. Setting GMMH to null lets getMaquinas start a
        // fresh loop.
        thread_live_TD = false;

        if (GMMH != null)
            GMMH.interrupt();
        GMMH = null;

        limpiaMaquinas();

    }

    /////////////////////////////////////////////////////////////////////////

    private void getMaquinas()
    {

        // Starts polling only when no thread exists, setting the liveness flag first so the new
        // loop runs.
        if (GMMH == null)
        {

            thread_live_TD =  true;

            GMMH = new Get_Maquinas_HTTP();
            GMMH.start();

        }

    }

    /////////////////////////////////////////////////////////////////////////

    private void limpiaMaquinas()
    {


        // Removes every machine marker from the map and empties both machine lists. The ids are
        // copied first because the loop removes from Maquinas_Id while walking the keys. Each
        // removal uses the same index in both lists to keep them aligned.
        ArrayList<String> MaquinasId = new ArrayList<String>();

        for (String entry : Maquinas_Id)
            MaquinasId.add(entry);


        for (String maquinaid : MaquinasId)
        {

            int index = Maquinas_Id.indexOf(maquinaid);

            Maquinas_array.get(index).get_marker_maquina().remove();
            Maquinas_Id.remove(index);
            Maquinas_array.remove(index);

        }


        // Both lists are already empty after the loop; these calls guarantee it.
        Maquinas_array.clear();
        Maquinas_Id.clear();

    }

    /////////////////////////////////////////////////////////////////////////

    private void adapter_exp()
    {

        // Builds the route list adapter over the shared route lists. A group row shows a route
        // only when polling reported a machine on it; other routes get a placeholder row. Tapping
        // a row toggles which routes are drawn. The list itself receives a wrapper around this
        // adapter.
        FMRRecorridosExpAdapter = new ExpandableListAdapter(ctx, Recorridos_Id, Recorridos_array, CompromisosDetalle_array, R.layout.recorridos_view, R.layout.list_compromisos_controles)
        {

            @Override
            public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
            {

                // Guards against an empty list or a null entry; in that case the adapter returns
                // no view.
                if (Recorridos_array.size() > 0)
                {

                    if (Recorridos_array.get(groupPosition) != null)
                    {

                        ListaRecorridos rc = Recorridos_array.get(groupPosition);

                        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                        // visibleConTs is set by the polling loop when a machine of this route was
                        // reported.
                        if (rc.get_visibleConTs()) {


                            View v = inflater.inflate(R.layout.recorridos_view, null);

                            // The tag is line_variant, the same key form as Recorridos_Id, so the
                            // click handler can find the route the row was built for.
                            v.setTag(rc.get_vpuertolinea() + "_" + rc.get_idRecorrido());

                            // Checked routes use the accent colour; the others alternate between
                            // two colours by even and odd position.
                            if (rc.get_checkRecorrido()) {
                                funciones.setViewBackgroundColor(ctx, v, R.color.colorAccent);
                            } else {
                                if (groupPosition % 2 == 0) {
                                    funciones.setViewBackgroundColor(ctx, v, R.color.colorPrimaryLight3);
                                } else {
                                    funciones.setViewBackgroundColor(ctx, v, R.color.colorSecondary);
                                }
                            }

                            TextView tv;

                            tv = (TextView) v.findViewById(R.id.nombre_r);
                            TextView tvNombre = tv;
                            if (tv != null) {
                                tv.setText(rc.get_nombreRecorrido());
                            }
                            tv = (TextView) v.findViewById(R.id.linea_r);
                            if (tv != null) {
                                tv.setText(rc.get_nombreLinea());
                                if (rc.get_checkRecorrido()) {
                                    funciones.setTextColor(ctx, tvNombre, R.color.colorPrimaryDark);
                                } else {
                                    funciones.setTextColor(ctx, tvNombre, R.color.colorPrimaryDark);
                                }
                            }

                            tv = (TextView) v.findViewById(R.id.color_r);
                            if (tv != null) {
                                // Colours come from stored html strings; Color.parseColor throws
                                // for a malformed value.
                                tv.setBackgroundColor(Color.parseColor(rc.get_colorRecorrido()));
                            }
                            tv = (TextView) v.findViewById(R.id.color_l);
                            if (tv != null) {
                                tv.setBackgroundColor(Color.parseColor(rc.get_colorLinea()));
                            }

                            tv = (TextView) v.findViewById(R.id.nida);
                            if (tv != null) {
                                if (rc.get_sentido_ida() != null) {
                                    tv.setText(rc.get_sentido_ida());
                                }
                            }
                            tv = (TextView) v.findViewById(R.id.nvuelta);
                            if (tv != null) {
                                if (rc.get_sentido_vuelta() != null) {
                                    tv.setText(rc.get_sentido_vuelta());
                                }
                            }

                            tv = (TextView) v.findViewById(R.id.tida);
                            if (tv != null) {
                                tv.setText(rc.get_tida());
                                if (rc.get_checkRecorrido()) {
                                    funciones.setTextColor(ctx, tv, R.color.colorLetraDark);
                                } else {
                                    funciones.setTextColor(ctx, tv, R.color.colorLetraDark);
                                }
                            }
                            tv = (TextView) v.findViewById(R.id.tvuelta);
                            if (tv != null) {
                                tv.setText(rc.get_tvuelta());
                                if (rc.get_checkRecorrido()) {
                                    funciones.setTextColor(ctx, tv, R.color.colorLetraDark);
                                } else {
                                    funciones.setTextColor(ctx, tv, R.color.colorLetraDark);
                                }
                            }

                            tv = (TextView) v.findViewById(R.id.mida);
                            if (tv != null) {
                                tv.setText(rc.get_mida());
                                if (rc.get_checkRecorrido()) {
                                    funciones.setTextColor(ctx, tv, R.color.colorLetraDark);
                                } else {
                                    funciones.setTextColor(ctx, tv, R.color.colorLetraDark);
                                }
                            }
                            tv = (TextView) v.findViewById(R.id.mvuelta);
                            if (tv != null) {
                                tv.setText(rc.get_mvuelta());
                                if (rc.get_checkRecorrido()) {
                                    funciones.setTextColor(ctx, tv, R.color.colorLetraDark);
                                } else {
                                    funciones.setTextColor(ctx, tv, R.color.colorLetraDark);
                                }
                            }

                            // Outside itinerary mode a tap toggles the route. Unchecking hides its
                            // line, and when none remain checked, all lines return at normal width
                            // with times reset to "--". Checking hides every unchecked line and
                            // shows this one at double width. Routes already checked stay as they
                            // are, so several can be selected.
                            v.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(final View v)
                                {

                                    if (!modo_iti) {

                                        Handler mHandler = new Handler();
                                        mHandler.postDelayed(new Runnable() {

                                            public void run() {

                                                String tag_rc = (String) v.getTag();
                                                // The position comes from the tag, not from
                                                // groupPosition, because the tag holds the key of
                                                // the route the row was built for.
                                                int PosicionRecorrido = Recorridos_Id.indexOf(tag_rc);
                                                boolean CheckRecorrido = Recorridos_array.get(PosicionRecorrido).get_checkRecorrido();

                                                int conRecCheck = 0;

                                                if (CheckRecorrido) {

                                                    Recorridos_array.get(PosicionRecorrido).set_checkRecorrido(false);
                                                    Recorridos_array.get(PosicionRecorrido).get_polilinea().setVisible(false);

                                                    // Counts the remaining checked routes to decide
                                                    // whether to fall back to showing all of them.
                                                    for (ListaRecorridos entry : Recorridos_array) {
                                                        if (entry.get_checkRecorrido())
                                                            conRecCheck++;
                                                    }

                                                    // ninguno seleccionado: se muestran todos
                                                    if (conRecCheck == 0) {
                                                        for (ListaRecorridos entry : Recorridos_array) {
                                                            entry.get_polilinea().setWidth(getResources().getDimensionPixelSize(R.dimen.map_polyline_size));
                                                            entry.get_polilinea().setVisible(true);

                                                            entry.set_mida("--");
                                                            entry.set_tida("--");
                                                            entry.set_mvuelta("--");
                                                            entry.set_tvuelta("--");
                                                        }
                                                    }

                                                } else {

                                                    for (ListaRecorridos entry : Recorridos_array) {
                                                        if (!entry.get_checkRecorrido()) {
                                                            entry.set_checkRecorrido(false);
                                                            entry.get_polilinea().setWidth(getResources().getDimensionPixelSize(R.dimen.map_polyline_size));
                                                            entry.get_polilinea().setVisible(false);

                                                            entry.set_mida("--");
                                                            entry.set_tida("--");
                                                            entry.set_mvuelta("--");
                                                            entry.set_tvuelta("--");
                                                        }
                                                    }

                                                    Recorridos_array.get(PosicionRecorrido).get_polilinea().setVisible(true);
                                                    // Double width marks a selected route. While any
                                                    // route is checked, the polling loop also asks only
                                                    // for the checked routes.
                                                    Recorridos_array.get(PosicionRecorrido).get_polilinea().setWidth(getResources().getDimensionPixelSize(R.dimen.map_polyline_size) * 2);
                                                    Recorridos_array.get(PosicionRecorrido).set_checkRecorrido(true);

                                                }

                                                // Refreshes the row colours; an exception here is
                                                // printed and ignored.
                                                try {
                                                    FMRRecorridosExpAdapter.notifyDataSetChanged();
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }

                                            }

                                        }, 0);
                                    }
                                    else
                                    {
                                        SnackBarShow(FMRMapaMapView, R.color.colorStatusInfo, "En modo Itinerario", Snackbar.LENGTH_SHORT);
                                    }


                                }
                            });

                            return v;

                        } else {
                            // Placeholder for routes with no reported machine.
                            return inflater.inflate(R.layout.recorridos_null, null);
                        }

                    }
                    else
                    {
                        return null;
                    }

                }
                else
                {
                    return null;
                }

            }

            @Override
            public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView2, ViewGroup parent)
            {

                // The base adapter builds the child row, and the cast reads the commitment item at
                // that position.
                View v = super.getChildView(groupPosition, childPosition, isLastChild, convertView2, parent);

                if (CompromisosDetalle_array.size() > 0)
                {

                    if (CompromisosDetalle_array.get(groupPosition) != null)
                    {

                        ListaCompromisosControles cc = (ListaCompromisosControles) CompromisosDetalle_array.get(groupPosition).get(childPosition);

                    }

                }


                return v;

            }

        };

        // The list receives a wrapper around the adapter. Refresh calls elsewhere in this class
        // are made on the inner adapter.
        WrapperExpandableListAdapter wrapperAdapter = new WrapperExpandableListAdapter(FMRRecorridosExpAdapter);

        FMRRecorridosExpList.setAdapter(wrapperAdapter);

        // Returning false keeps the default expand and collapse behaviour.
        FMRRecorridosExpList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener()
        {
            @Override
            public boolean onGroupClick(final ExpandableListView parent, final View v, int groupPosition, final long id)
            {
                return false;
            }
        });
    }

    /////////////////////////////////////////////////////////////////////////

    public void yoMarker(LatLng punto)
    {

        // add a marker to the map indicating our current position
        Bitmap iconoyo = BitmapFactory.decodeResource(getResources(), R.drawable.ic_yo), iconoyo2;

        // The icon is scaled by Esc_zoom_icono on both sides. At 1.5, a 48x64 icon becomes 72x96.
        int anchoII = (int) Math.round(iconoyo.getWidth() * Esc_zoom_icono), altoII = (int) Math.round(iconoyo.getHeight() * Esc_zoom_icono);

        iconoyo2 = Bitmap.createScaledBitmap(iconoyo, anchoII, altoII, false);

        // The point is stored into lat and lon, which route lookup, polling and alarms use. The
        // icon is decoded and scaled on every call but applied only when the marker is first
        // created, so later calls only move it.
        lat = punto.latitude;
        lon = punto.longitude;

        // Created draggable so onMarkerDragEnd can reposition the reference point. The title and
        // snippet tell the user how to move it.
        if (yomarker == null) {

            yomarker = FMRMapa.addMarker(new MarkerOptions()
                            .position(punto)
                            .title("Arrastra El Mapa")
                            .snippet("... luego pincha en el mapa")
                            .icon(BitmapDescriptorFactory.fromBitmap(iconoyo2))
                            .flat(false)
                            .draggable(true)
                    );

        } else
            yomarker.setPosition(punto);


    }

    /////////////////////////////////////////////////////////////////////////



    @Override
    public boolean onMyLocationButtonClick() {
        // Outside itinerary mode and with a fix, it resets the menu, moves the own marker and
        // camera to the fix, reloads routes and sets the self-follow flag, which makes the next
        // map tap only clear the modes. Returning false lets the map also run its own centring on
        // the location.
        if (modo_iti == false) {
            if (mylocation == null) {
                SnackBarShow(FMRMapaMapView, R.color.colorStatusBad, "Sin Ubicacion", Snackbar.LENGTH_SHORT);
            }

            if (mylocation != null) {
                id_maquina="";
                menu_mapa.findItem(R.id.action_search).setVisible(true);
                menu_mapa.findItem(R.id.action_lineas).setVisible(true);
                menu_mapa.findItem(R.id.action_opMaq).setVisible(false);
                menu_mapa.findItem(R.id.action_cerrar_itine).setVisible(false);
                menu_mapa.findItem(R.id.action_rec_activos).setVisible(false);
                menu_mapa.findItem(R.id.action_rec_todos).setVisible(false);

                lat = mylocation.getLatitude();
                lon = mylocation.getLongitude();
                yoMarker(new LatLng(lat, lon));
                float zoom = FMRMapa.getCameraPosition().zoom;
                float bearing = FMRMapa.getCameraPosition().bearing;
                FMRMapa.animateCamera(CameraUpdateFactory.newCameraPosition(
                        new CameraPosition.Builder()
                                .target(new LatLng(lat, lon))
                                .tilt(45)
                                .bearing(bearing)
                                .zoom(zoom)
                                .build()));
                getRecorridos();

            } else {
                SnackBarShow(FMRMapaMapView, R.color.colorStatusBad, "No obtengo su posicion, Intende de nuevo", Snackbar.LENGTH_SHORT);
            }

            // These flags are reset even without a fix, so a press that finds no location still
            // switches to the self-follow state.
            marker_visible = null;
            cam_sigue_maq = false;
            cam_sigue_yo = true;
            mueve_mapa=false;
        } else {
            SnackBarShow(FMRMapaMapView, R.color.colorStatusInfo, "Modo Itinerario", Snackbar.LENGTH_SHORT);
        }
        return false;
    }

    @Override
    public void onMapLongClick(LatLng lng) {
        onmapclick(lng);
    }

    @Override
    public void onMapClick(LatLng lng) {
        onmapclick(lng);
    }

    /**
     * Outside itinerary mode, a tap while any follow mode is active only clears the modes and
     * resets the menu. Otherwise the tap moves the camera and own marker to the tapped point, and
     * routes reload when that point is far enough away. In itinerary mode the tap only moves the
     * own marker.
     */
    public void onmapclick(LatLng lng) {

        if (modo_iti == false) {
            boolean mueve_maps =false;

            // A tap counts as far when it differs from the stored point by at least 0.02 degrees
            // in latitude or longitude. From -33.000, a tap at -33.025 differs by 0.025 and
            // reloads; a tap at -33.010 differs by 0.010 and does not.
            if (lat<=lng.latitude) {
                if (lng.latitude - lat  >= Double.parseDouble("0.02") ){
                    mueve_maps=true;
                }
            }else{
                if (lat - lng.latitude  >= Double.parseDouble("0.02") ){
                    mueve_maps=true;
                }
            }

            if (lon<=lng.longitude) {
                if (lng.longitude - lon  >= Double.parseDouble("0.02") ){
                    mueve_maps=true;
                }
            }else{
                if (lon - lng.longitude  >= Double.parseDouble("0.02") ){
                    mueve_maps=true;
                }
            }

            if (cam_sigue_maq || (marker_visible != null) || cam_sigue_yo || mueve_mapa) {
                // After the own marker was tapped and then dragged by panning, a tap reloads
                // routes only when none are loaded.
                if (mueve_mapa && (Recorridos_Id.size()==0) ){
                    getRecorridos();
                }
                marker_visible = null;
                cam_sigue_maq = false;
                cam_sigue_yo = false;
                mueve_mapa=false;
                id_maquina="";
                menu_mapa.findItem(R.id.action_search).setVisible(true);
                menu_mapa.findItem(R.id.action_opMaq).setVisible(false);
                menu_mapa.findItem(R.id.action_cerrar_itine).setVisible(false);
                if (Lineas_Id.size()>0) {
                menu_mapa.findItem(R.id.action_lineas).setVisible(true);
                }
                menu_mapa.findItem(R.id.action_rec_activos).setVisible(false);
                menu_mapa.findItem(R.id.action_rec_todos).setVisible(false);

            } else {
                float zoom;
                zoom = FMRMapa.getCameraPosition().zoom;
                float bearing = FMRMapa.getCameraPosition().bearing;
                FMRMapa.animateCamera(CameraUpdateFactory.newCameraPosition(
                        new CameraPosition.Builder()
                                .target(lng)
                                .tilt(45)
                                .bearing(bearing)
                                .zoom(zoom)
                                .build()));
                // lat and lon are written here and again by yoMarker. The far check above used the
                // values from before this tap.
                this.lat = lng.latitude;
                this.lon = lng.longitude;
                yoMarker(lng);
                if (mueve_maps){
                    getRecorridos();
                }
            }
        } else {
            // In itinerary mode yoMarker still updates lat and lon, so polling and alarms use the
            // tapped point.
            yoMarker(lng);
        }
    }

    /**
     * Tapping the own marker starts drag-by-pan mode. Tapping any other marker except the
     * destination follows it and switches the menu to machine options. Tapping the destination
     * marker removes it. Returning false keeps the map's default behaviour of centring and showing
     * the info window.
     */
    @Override
    public boolean onMarkerClick(final Marker marker) {

        if (modo_iti == false) {
            boolean ya = false;
            if (yomarker != null) {
                if (yomarker.getId().equals(marker.getId())) {
                    ya = true;
                }
            }
            // clickeo en mi marker blanco
            if (ya) {
                marker_visible = null;
                cam_sigue_yo = false;
                cam_sigue_maq = false;
                mueve_mapa=true;
            } else {
                String iramarkerId="";
                if (iramarker!=null){
                    iramarkerId=iramarker.getId();
                }
                if (!marker.getId().equals(iramarkerId)) {

                    marker_visible = marker;
                    cam_sigue_yo = false;
                    cam_sigue_maq = true;
                    mueve_mapa=false;

                     menu_mapa.findItem(R.id.action_search).setVisible(false);
                     menu_mapa.findItem(R.id.action_lineas).setVisible(false);
                    menu_mapa.findItem(R.id.action_opMaq).setVisible(true);
                    menu_mapa.findItem(R.id.action_cerrar_itine).setVisible(false);
                    menu_mapa.findItem(R.id.action_rec_activos).setVisible(false);
                    menu_mapa.findItem(R.id.action_rec_todos).setVisible(false);

                    // Finds the machine key for the tapped marker. A marker with no machine entry
                    // leaves id_maquina at its previous value.
                    for (ListaMaquinasMapa lm : Maquinas_array) {
                        if (lm.get_marker_maquina().getId().equals(marker.getId())) {
                            int chk = Maquinas_array.indexOf(lm);
                            id_maquina = Maquinas_Id.get(chk);
                            break;
                        }
                    }
                    return false;
                } else {
                    // Tapping the searched-place marker (iramarker) removes it.
                    iramarker.remove();
                    iramarker=null;
                }
            }
        }
    return false;
    }

    /**
     * On a zoom change it may re-animate to force a 45 degree tilt, stores the zoom and recomputes
     * the icon scale. On a pan in drag-by-pan mode it moves the own marker to the camera target.
     * The tilt animation keeps the same zoom, so the callback it triggers takes the pan branch and
     * does not loop.
     */
    @Override
    public void onCameraChange(final CameraPosition position) {

        if (zoom_ant != position.zoom){

            // Tilt is forced only above zoom 11, and not while a machine is followed or a search
            // result is shown.
            if (position.zoom >11 && cam_sigue_maq == false && desde_buscar == false ) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        FMRMapa.animateCamera(CameraUpdateFactory.newCameraPosition(
                                new CameraPosition.Builder()
                                        .target(position.target)
                                        .tilt(45)
                                        .bearing(position.bearing)
                                        .zoom(position.zoom)
                                        .build()));
                    }
                }, 0);
            }
            zoom_ant = position.zoom;

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    double zoom_iconos = Esc_zoom_icono;

                    // Scale bands: below zoom 10 gives 0.2, below 13 gives 0.4, below 15 gives
                    // 0.6, below 17 gives 0.8, and otherwise 1. For example, zoom 14.5 gives 0.6.
                    if (position.zoom < 10){
                        zoom_iconos=0.2;
                    }else{
                        if (position.zoom < 13) {
                            zoom_iconos = 0.4;
                        }else{
                            if (position.zoom < 15) {
                                zoom_iconos = 0.6;
                            }else{
                                if (position.zoom < 17) {
                                    zoom_iconos = 0.8;
                                }else{
                                    zoom_iconos = 1;
                                }
                            }
                        }
                    }

                    Esc_zoom_icono=zoom_iconos;
                    // The icon cache is emptied and every machine is flagged unrendered, so the
                    // next polling update redraws each icon at the new scale.
                    Iconos_Id.clear();
                    Iconos.clear();
                    for (ListaMaquinasMapa d : Maquinas_array) {
                        d.set_rendered_icono(false);
                    }
                }
            }, 0);

        }else{
            if (mueve_mapa) { //mapa se mueve, user soltó
                // yoMarker also moves lat and lon with the camera, so polling and the next reload
                // follow the panned point.
                yoMarker(position.target);
            }
        }
    }

    /**
     * Handles the end of a drag of the own marker, the only marker this fragment creates as
     * draggable. It clears the follow modes, moves the camera and own marker to the drop point,
     * and reloads routes when that point is at least 0.02 degrees away in latitude or longitude.
     */
    @Override
    public void onMarkerDragEnd(Marker marker) {

        if (modo_iti == false) {
            boolean mueve_maps =false;
            // The comparison uses lat and lon from before the drag, because dragging does not call
            // yoMarker.
            double Nlat=lat,Nlon=lon;

            LatLng lng = new LatLng(marker.getPosition().latitude, marker.getPosition().longitude);

            if (Nlat<=lng.latitude) {
                if (lng.latitude - Nlat  >= Double.parseDouble("0.02") ){
                    mueve_maps=true;
                }
            }else{
                if (Nlat - lng.latitude  >= Double.parseDouble("0.02") ){
                    mueve_maps=true;
                }
            }

            if (Nlon<=lng.longitude) {
                if (lng.longitude - Nlon  >= Double.parseDouble("0.02") ){
                    mueve_maps=true;
                }
            }else{
                if (Nlon - lng.longitude  >= Double.parseDouble("0.02") ){
                    mueve_maps=true;
                }
            }

                marker_visible = null;
                cam_sigue_maq = false;
                cam_sigue_yo = false;
                mueve_mapa=false;
                float zoom = FMRMapa.getCameraPosition().zoom;
                float bearing = FMRMapa.getCameraPosition().bearing;
                FMRMapa.animateCamera(CameraUpdateFactory.newCameraPosition(
                        new CameraPosition.Builder()
                                .target(lng)
                                .tilt(45)
                                .bearing(bearing)
                                .zoom(zoom)
                                .build()));
                this.lat = lng.latitude;
                this.lon = lng.longitude;
                yoMarker(lng);
                if (mueve_maps){
                    getRecorridos();
                }
        } else {
            SnackBarShow(FMRMapaMapView, R.color.colorStatusInfo, "Modo Itinerario", Snackbar.LENGTH_SHORT);
        }
    }

    /**
     * Opens a searchable single-choice list dialog unless one is already open. Typing filters the
     * list through the adapter's filter, and the given click listener receives positions in the
     * filtered list. Back presses and outside taps cannot cancel the dialog, so only Cerrar or a
     * choice closes it.
     */
    private void dialogSearchItem(final Context ctx , String titulo , List<String> valores_lista , AdapterView.OnItemClickListener onItemClickListener , DialogInterface.OnDismissListener onDismissListener ) {

        if (dialogSearchItem == null)
        {

            LayoutInflater inflater = getActivity().getLayoutInflater();
            View convertView = inflater.inflate(R.layout.searchable_list_dialog, null);
            final ListView _listViewItems;

            _listViewItems = (ListView) convertView.findViewById(R.id.listItems);
            listAdapter = new ArrayAdapter( getActivity(),
                    android.R.layout.simple_list_item_1, valores_lista);

            _listViewItems.setAdapter(listAdapter);
            _listViewItems.setTextFilterEnabled(true);
            _listViewItems.setOnItemClickListener(onItemClickListener);

            SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
            final SearchView _searchView = (SearchView) convertView.findViewById(R.id.search);
            _searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
            _searchView.setIconifiedByDefault(false);
            _searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    _searchView.clearFocus();
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String query) {
                    // An empty query filters with null, which the ArrayAdapter filter treats as
                    // showing all items.
                    if (TextUtils.isEmpty(query)) {
                        ((ArrayAdapter) _listViewItems.getAdapter()).getFilter().filter(null);
                    } else {
                        ((ArrayAdapter) _listViewItems.getAdapter()).getFilter().filter(query);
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
            _searchView.clearFocus();

            // Keeps the keyboard hidden when the dialog opens.
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(_searchView.getWindowToken(), 0);

            AlertDialog.Builder builder;
            // Lollipop and older use the app's dialog style.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                builder = new AlertDialog.Builder(ctx, R.style.AppCompatAlertDialogStyle);
            } else {
                builder = new AlertDialog.Builder(ctx);
            }

            builder.setTitle(titulo);
            builder.setCancelable(false);
            builder.setPositiveButton("Cerrar", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialogSearchItem=null;
                    dialog.dismiss();
                }
            });

            builder.setView(convertView);
            dialogSearchItem = builder.create();
            dialogSearchItem.setOnDismissListener(onDismissListener);
            dialogSearchItem.show();

            try {
                Resources resources = dialogSearchItem.getContext().getResources();

                // The title and divider are found by their platform ids, looked up by name. Where
                // a platform lacks them, the error is caught and printed.
                int alertTitleId = resources.getIdentifier("alertTitle", "id", "android");
                TextView alertTitle = (TextView) dialogSearchItem.getWindow().getDecorView().findViewById(alertTitleId);
                funciones.setTextColor(ctx, alertTitle, R.color.colorAccent);

                int titleDividerId = resources.getIdentifier("titleDivider", "id", "android");
                View titleDivider = dialogSearchItem.getWindow().getDecorView().findViewById(titleDividerId);
                funciones.setViewBackgroundColor(ctx, titleDivider, R.color.colorAccent);
            }catch(Exception e){
                e.printStackTrace();
            }

        }

    }

    /**
     * Shows the line checklist from myList and bl. The dialog writes each toggle into bl itself,
     * so the empty listener is enough. When online, Cerrar reloads with limpiaRecorridos(1), which
     * keeps the lines and bl, and then runs pass 2 directly, so only the checked lines are drawn.
     */
    public void multidialog() {
        AlertDialog.Builder alertdialogbuilder = new AlertDialog.Builder(getActivity());
        alertdialogbuilder.setTitle("Lineas")
                .setMultiChoiceItems(myList, bl, new DialogInterface.OnMultiChoiceClickListener() {
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                    }
                })
                .setPositiveButton("Cerrar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Offline, Cerrar only closes the dialog and nothing reloads.
                        if (cd.isConnectingToInternet()) {

                            funciones.showHideViewEfect(ctx, FMRStatusRelative, true);
                            funciones.showHideViewEfect(ctx, FMRStatusProgress, true);

                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) FMRStatusRelative.getLayoutParams();
                            if (params.topMargin != FMRMapaMapView.getHeight()) {
                                funciones.relativeReziseMarginTopEfect(ctx, FMRStatusRelative, 0, FMRMapaMapView.getHeight());
                            }
                            FMRStatusText.setText("Cargando ...");

                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    FMRMapaMapView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            limpiaRecorridos(1);
                                            new Get_Bd_todo(2).start();
                                        }
                                    });
                                }
                            }, 500);
                        }
                    }
                });
        AlertDialog alertDialog = alertdialogbuilder.create();
        alertDialog.show();
    }


	/**
	 * Every handled item falls through to the superclass call, whose result is returned.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem mitem) {
		
		switch (mitem.getItemId()) {

		//Cerrar Itinerario
		case R.id.action_cerrar_itine:
			((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Mapa");
			// Leaving itinerary mode, after the title reset above. It clears the follow state,
			// lets the own marker be dragged again and hides the info window of marker_visible,
			// which the machine tap set before itinerary mode began. After the overlay shows, all
			// routes are reset to visible and unchecked, the control markers are removed, and the
			// overlay hides 700 ms later.
			id_maquina="";
			modo_iti=false;
			marker_visible.hideInfoWindow();
			marker_visible=null;
			cam_sigue_maq=false;
			cam_sigue_yo=false;
			mueve_mapa=false;
			yomarker.setTitle("Arrastra El Mapa");
			yomarker.setSnippet("... luego pincha en el mapa");
			yomarker.setDraggable(true);
			
			funciones.showHideViewEfect(ctx, FMRStatusRelative,
					true);
			funciones.showHideViewEfect(ctx, FMRStatusProgress,
					true);
			if (((RelativeLayout.LayoutParams) FMRStatusRelative
					.getLayoutParams()).topMargin != FMRMapaMapView
					.getHeight()) {
				funciones
						.relativeReziseMarginTopEfect(
								ctx,
								FMRStatusRelative,
								0,
								FMRMapaMapView
										.getHeight());
			}
			FMRStatusText.setText("Cargando ...");
			
			
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					
					menu_mapa.findItem(R.id.action_search).setVisible(true);
					menu_mapa.findItem(R.id.action_lineas).setVisible(true);
					menu_mapa.findItem(R.id.action_opMaq).setVisible(false);
					menu_mapa.findItem(R.id.action_cerrar_itine).setVisible(false);
					menu_mapa.findItem(R.id.action_rec_activos).setVisible(false);
					menu_mapa.findItem(R.id.action_rec_todos).setVisible(false);
					
					//Limpiar la variable y ir a todos
					for(ListaRecorridos lr: Recorridos_array){
						lr.set_checkRecorrido(false);
						lr.get_polilinea().setWidth(getResources().getDimensionPixelSize(R.dimen.map_polyline_size));
						lr.get_polilinea().setVisible(true);
						lr.set_mida("--");
						lr.set_tida("--");
						lr.set_mvuelta("--");
						lr.set_tvuelta("--");
					}
					
					for (int i=0;i<Controles_Marker.size();i++) {
						Controles_Marker.get(i).remove();
					}
					Controles_Marker.clear();
					
					
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
					
							funciones.showHideViewEfect(ctx, FMRStatusRelative,false);
							try{FMRRecorridosExpAdapter.notifyDataSetChanged();}catch(Exception ex){ex.printStackTrace();}
						
						}
					},  700);
							
				}
	},  0);
			
			
			break;
			
			
			
		//Mostrar Lineas y Filtrar
		case R.id.action_lineas:
			// Shows the city and line filter panel.
			funciones.showHideViewEfect(ctx, FMRFiltroRelative, true);
			break;
		
		
			
			
			
		//opciones de Las maquinas
		case R.id.action_opMaq:
			// Machine options need a tapped machine; with an empty id_maquina nothing opens. Item
			// 0 enters itinerary mode for that machine, and item 1 opens the suggestion form.
			if(!id_maquina.equals("")){
				
		        final CharSequence[] items = {"Itinerario (Programado)", "Sugerencias al Autobus"};
		        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		        builder.setTitle("Opciones Autobus");
		        builder.setItems(items, new DialogInterface.OnClickListener() {
		          public void onClick(DialogInterface dialog, int item) {

		        	  if(item==0){
		        			((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Modo Itinerario");
		        			// Itinerary mode freezes the own marker and clears the follow flags.
		        			// Get_itinerario then loads control markers for the machine from its
		        			// line server.
		        			modo_iti=true;
		        			cam_sigue_maq=false;
		        			cam_sigue_yo=false;
		        			mueve_mapa=false;
		        			yomarker.setDraggable(false);
		        			yomarker.setTitle("");
		        			yomarker.setSnippet("");
		        			
		        			funciones.showHideViewEfect(ctx, FMRStatusRelative,true);
		        			funciones.showHideViewEfect(ctx, FMRStatusProgress,true);
		        			if (((RelativeLayout.LayoutParams) FMRStatusRelative.getLayoutParams()).topMargin != FMRMapaMapView.getHeight()) {
		        				funciones.relativeReziseMarginTopEfect(ctx,FMRStatusRelative,0, FMRMapaMapView.getHeight());
		        			}
		        			FMRStatusText.setText("Cargando ...");
		        			
		        			
		        			new Handler().postDelayed(new Runnable() {
		        				@Override
		        				public void run() {
		        					new Get_itinerario(id_maquina).start();
		        					menu_mapa.findItem(R.id.action_search).setVisible(false);
		        					menu_mapa.findItem(R.id.action_lineas).setVisible(false);
		        					menu_mapa.findItem(R.id.action_opMaq).setVisible(false);
		        					menu_mapa.findItem(R.id.action_cerrar_itine).setVisible(true);
		        					menu_mapa.findItem(R.id.action_rec_activos).setVisible(false);
		        					menu_mapa.findItem(R.id.action_rec_todos).setVisible(false);
		        					
		        					// Keeps only the machine's own route: part 0 of the key is
		        					// compared with each route's line and part 1 with its id.
		        					String[] ss = id_maquina.split("_");
									//Filtrar Siempre para quedarse solo con su itinerario
		        					for(ListaRecorridos lr: Recorridos_array){
		        						if(lr.get_vpuertolinea().equals(ss[0]) && lr.get_idRecorrido().equals(ss[1])){
			        						lr.set_checkRecorrido(true);
			        						lr.get_polilinea().setWidth(getResources().getDimensionPixelSize(R.dimen.map_polyline_size)*2);
			        						lr.get_polilinea().setVisible(true);
			        						lr.set_mida("--");
											lr.set_tida("--");
											lr.set_mvuelta("--");
											lr.set_tvuelta("--");
		        						}
		        						else{
		    								lr.set_checkRecorrido(false);
		    								lr.get_polilinea().setWidth(getResources().getDimensionPixelSize(R.dimen.map_polyline_size));
		    								lr.get_polilinea().setVisible(false);
		    								lr.set_mida("--");
		    								lr.set_tida("--");
		    								lr.set_mvuelta("--");
		    								lr.set_tvuelta("--");
		    							}
		    						}
		        					
		        					try{FMRRecorridosExpAdapter.notifyDataSetChanged();}catch(Exception ex){ex.printStackTrace();}
		        					
		        				}
		        			}, 0);
		        			
		        	  }
		        	  else if(item==1){
		        		  // Each time the suggestion path runs, it opens its own handle for
		        		  // reading, closed when the dialog is dismissed.
		        		  final Bd BD = new Bd(ctx);
		      	          BD.abrir("Leer");
		      	          
		      	          final List<String> Ciudad_Id = new ArrayList<String>();
		      	          List<String> Ciudad_array = new ArrayList<String>();
		      	          final List<String> Linea_Id = new ArrayList<String>();
		      	          final List<String> Linea_Nombre = new ArrayList<String>();
		      	          final List<String> Linea_Server = new ArrayList<String>();
		      	          final List<String> Recorrido_Id = new ArrayList<String>();
		      	          final List<String> Recorrido_Nombre = new ArrayList<String>();
		      	          
		      				//Get Diseno de la ventana
						 	LayoutInflater inflater = getActivity().getLayoutInflater();
						 	
						    //Asignar el xml del dialog a la vista
						 	final View vista_dia = inflater.inflate(R.layout.dialog_sugerencia,null);
						 	
							// Three cascading spinners for city, line and route, each restricted
							// by the machine key so only the machine's city, line and variant can
							// be picked. A Spinner reports its first selection after layout, so
							// setting an adapter fills the next level on its own.
							final Spinner FSSpinnerCiudades2Combo = (Spinner) vista_dia.findViewById(R.id.SuCiudad);
							final Spinner FSSpinnerlineas2Combo = (Spinner) vista_dia.findViewById(R.id.SuLinea);
							final Spinner FSSpinnerRecorridos2Combo = (Spinner) vista_dia.findViewById(R.id.SuRecorrido);
							final EditText FSSpinnerNombre = (EditText) vista_dia.findViewById(R.id.SuNombre);
							final EditText FSSpinnerSugerencia = (EditText) vista_dia.findViewById(R.id.SuSugerencia);
							final EditText FSSpinnerCorreo = (EditText) vista_dia.findViewById(R.id.SuCorreo);


		        			// Values from the key go through DatabaseUtils.sqlEscapeString, which
		        			// quotes them as SQL string literals.
		        			final String[] ss = id_maquina.split("_");
		          		    //Ciudad
		          	        String sqlciudades = "SELECT cid_ciudad ,vnombre_ciudad "+
		          					" FROM ciudades as c "+ 
		          		        	" where bestado_ciudad='true' "+
		          		        	" and (select count(*) from lineas as l where l.cid_ciudad=c.cid_ciudad and bvisibletr_linea='true')>0 " +
		          		        	" and cid_ciudad=(select cid_ciudad from lineas l where l.vpuerto_linea="+DatabaseUtils.sqlEscapeString(ss[0])+") "+
		          		        	" order by vnombre_ciudad asc "+
		          		        	" ";
		          		        	 
		          		    Cursor cur_Ciudades = BD.Bd_query("SELECT",sqlciudades);
		          		    Ciudad_Id.clear();
		          		    Ciudad_array.clear();
		          		        		
		          		    if (cur_Ciudades.moveToFirst()) {
		          		        do {
		          		        	String cciudad = cur_Ciudades.getString(0);
		          		        	String vnciudad = cur_Ciudades.getString(1);
		          		        	
		          		            Ciudad_Id.add(cciudad);
		          		            Ciudad_array.add(vnciudad);
		          		            
		          		        }while(cur_Ciudades.moveToNext());
		          		        
		          		        cur_Ciudades.close();
		          		        
		          		        ArrayAdapter<String> dataAdapter_ciudad = new ArrayAdapter<String>
										(ctx,android.R.layout.simple_spinner_item, Ciudad_array);
		          		        dataAdapter_ciudad.setDropDownViewResource(android.R.layout.simple_list_item_activated_1);
		          		        FSSpinnerCiudades2Combo.setAdapter(dataAdapter_ciudad);
		          		        FSSpinnerCiudades2Combo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
									 
		          		    	    @Override
		          		    		public void onItemSelected(
		          		    			AdapterView<?> parent, View view,int position, long id) {
		          		    				
		          		    			// The line lists are cleared and refilled on each city
		          		    			// choice; Linea_Server stays parallel to the spinner
		          		    			// items.
		          		    			Linea_Id.clear();
		          		    			Linea_Nombre.clear();
		          		    			Linea_Server.clear();
		          		    			
		          		    			String sqllineas = "SELECT vpuerto_linea ,vnombre_linea,servidor_linea "+
		        		        	              		" FROM lineas "+ 
		        		        	              		" where bestado_linea='true' "+
		        		        	              		" and bvisibletr_linea ='true' "+
		        		        	              		" and cid_ciudad="+DatabaseUtils.sqlEscapeString(Ciudad_Id.get(position))+" "+
		        		        	              		" and vpuerto_linea="+DatabaseUtils.sqlEscapeString(ss[0])+" "+
		        		        	              		" order by vnombre_linea asc "+
		        		        	              		" ";
		        		        	              	 
		        		        	    Cursor cur_lineas = BD.Bd_query("SELECT",sqllineas);
		        		        	    
		        		        	    if (cur_lineas.moveToFirst()) {
		        		        	        do {
		        		        	        	String vpuerto_linea = cur_lineas.getString(0);
		        		        	        	String vnombre_linea = cur_lineas.getString(1);
		        		        	        	String servidor_linea = cur_lineas.getString(2);
		        		        	            
		        		        	            Linea_Id.add(vpuerto_linea);
		        		        	            Linea_Nombre.add(vnombre_linea);
		        		        	            Linea_Server.add(servidor_linea);
		        		        	        }while(cur_lineas.moveToNext());
		        		        	        
		        		        	        cur_lineas.close();
		        		        	        
		        		        	        ArrayAdapter<String> dataAdapter_linea = new ArrayAdapter<String>
											  		(ctx,android.R.layout.simple_spinner_item, Linea_Nombre);
		        		        	        dataAdapter_linea.setDropDownViewResource(android.R.layout.simple_list_item_activated_1);
		        		        	        FSSpinnerlineas2Combo.setAdapter(dataAdapter_linea);
		        		        	        
		        		        	        FSSpinnerlineas2Combo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
		        		        	          
		        		        	          @Override
		        		        	          public void onItemSelected(
		        		        	            AdapterView<?> parent, View view, int position,
		        		        	            long id) {
		        		        	          
		        		        	        	 Recorrido_Id.clear();
		        		        	        	 Recorrido_Nombre.clear();
		        		        	        	
		        		        	        	 String sqlrecorridos = "SELECT cvariante_variante ,vnombre_comun_variante "+
		        	        		              		" FROM variantes "+ 
		        	        		              		" where bestado_variante='true' "+
		        	        		              		" and   bvisibletr_variante ='true' "+
		        	        		              		" and   vpuerto_linea="+DatabaseUtils.sqlEscapeString(Linea_Id.get(position))+" "+
		        	        		              		" and 	 cvariante_variante="+DatabaseUtils.sqlEscapeString(ss[1])+" "+
		        	        		              		" order by vnombre_comun_variante asc "+
		        	        		              		" ";

		        	        		            final Cursor cur_recorrido = BD.Bd_query("SELECT",sqlrecorridos);
		        	        		            
		        	        		            if (cur_recorrido.moveToFirst()) {
		        	        		                do {
		        	        		                	String cvariante_variante = cur_recorrido.getString(0);
		        	        		                	String vnombre_comun_variante = cur_recorrido.getString(1);
		        	        		                    
		        	        		                    Recorrido_Id.add(cvariante_variante);
		        	        		                    Recorrido_Nombre.add(vnombre_comun_variante);
		        	        		                }while(cur_recorrido.moveToNext());
		        	        		                
		        	        		                cur_recorrido.close();
		        	        		                
		        	        		                ArrayAdapter<String> dataAdapter_recorrido = new ArrayAdapter<String>
													  	(ctx,android.R.layout.simple_spinner_item, Recorrido_Nombre);

		        	        		                dataAdapter_recorrido.setDropDownViewResource(android.R.layout.simple_list_item_activated_1);
		        	        		                FSSpinnerRecorridos2Combo.setAdapter(dataAdapter_recorrido);
		        	        		            }
		        	        		            
		        		        	          }

		        		        	          @Override
		        		        	          public void onNothingSelected(AdapterView<?> arg0) {
		        		        	          }
		        		        	        });
		        		        	    }
		        		        	    
		        		            }
		        		
		  		    	    	 @Override
		  		    	    	 public void onNothingSelected(AdapterView<?> arg0) {
		  		    	    	 }
		  		    	  	});
		          		    }
		          		            
  
				    	        
		      				// The form dialog cannot be cancelled by back presses or outside taps.
		      				final AlertDialog.Builder alertDialogBuilder_sugerencia = new AlertDialog.Builder(ctx);
		      				
		      					alertDialogBuilder_sugerencia.setView(vista_dia);
		      					alertDialogBuilder_sugerencia.setTitle("Ingrese una Sugerencia");
		      					alertDialogBuilder_sugerencia.setCancelable(false);
		      					alertDialogBuilder_sugerencia.setNegativeButton("Cancelar",
		  					          new DialogInterface.OnClickListener() {
		  					          @Override
									public void onClick(
											DialogInterface dialog,
											int which) {
		  						            dialog.cancel();
		  					          }});
		  					        
		  					alertDialogBuilder_sugerencia.setNeutralButton("Enviar",
		  				          new DialogInterface.OnClickListener() {
		  				        	@Override
									public void onClick(
											DialogInterface dialog,
											int which) {
		  						          }});
		  					
								final AlertDialog alertDialog_sugerencia = alertDialogBuilder_sugerencia.create();
								alertDialog_sugerencia.setOnDismissListener(new DialogInterface.OnDismissListener() {
								    @Override public void onDismiss(DialogInterface dialog) { BD.close(); }});
		  			 		
								alertDialog_sugerencia.show();
								// The click listener is replaced after show(), so pressing Enviar
								// does not close the dialog. It closes only after a successful
								// send or on Cancelar.
								alertDialog_sugerencia.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
	 					              @Override
	 					              public void onClick(View view) {

	 					                    ConnectionDetector cd = new ConnectionDetector(ctx);
	 		 					           		if(cd.isConnectingToInternet()){
	 					            			new Handler().postDelayed(new Runnable() {
	 					            				
	 					            				@Override
	 					            				public void run() {
	 													// A route spinner with no items reports -1, so
	 													// sending stops here.
	 													if(FSSpinnerRecorridos2Combo.getSelectedItemPosition()<0){
	 														Toast.makeText(ctx, "Sin Recorridos", Toast.LENGTH_LONG).show();
	 														return;
	 													}
	 													// The lists are parallel to the spinner adapters, so
	 													// a spinner position indexes the id list and the
	 													// server list directly. serv_cuidad uses the line
	 													// spinner's position.
	 													final String	cvariante_variante=Recorrido_Id.get(FSSpinnerRecorridos2Combo.getSelectedItemPosition());
	 													final String	serv_cuidad=Linea_Server.get(	FSSpinnerlineas2Combo.getSelectedItemPosition());
	 													
	 													// Every rule is checked, and each failure shows its
	 													// own toast. An empty name fails both name rules,
	 													// while a two-letter name fails only the length
	 													// rule. The suggestion needs at least 10 characters.
	 													boolean validar =true;
	 													 if(FSSpinnerNombre.getText().toString().equals("")){
	 														Toast.makeText(ctx, "Ingrese un nombre", Toast.LENGTH_LONG).show();
	 														validar=false;
	 												        }
	 													 if(FSSpinnerNombre.getText().length()<3){
	 														Toast.makeText(ctx, "Ingrese un nombre con 3 letras con minimo", Toast.LENGTH_LONG).show();
	 														validar=false;
	 												        }
	 													if(FSSpinnerSugerencia.getText().toString().equals("")){
	 														Toast.makeText(ctx, "Ingrese una sugerencia", Toast.LENGTH_LONG).show();
	 														validar=false;
	 												        }
	 													if(FSSpinnerSugerencia.getText().length()<10){
	 														Toast.makeText(ctx, "Ingrese una sugerencia con 10 letras con minimo", Toast.LENGTH_LONG).show();
	 														validar=false;
	 												        }
	 													 
	 													if(validar){
	 														Toast.makeText(ctx, "Enviando... ", Toast.LENGTH_SHORT).show();
	 														new Handler().postDelayed(new Runnable() {
	 							            				@Override
	 							            				public void run() {
	 															// ss[2] is the machine number part of the key. The
	 															// dialog is passed so the reply handler can close
	 															// it.
	 															Sent_sugerencia sent_sugerencia = new Sent_sugerencia(	alertDialog_sugerencia,
	 																													serv_cuidad,
	 																													cvariante_variante,
	 																													FSSpinnerNombre.getText().toString(),
	 																													FSSpinnerSugerencia.getText().toString(),
	 																													FSSpinnerCorreo.getText().toString(),
	 																													ss[2]);
	 															sent_sugerencia.start();
	 							            				}}, 1000);
	 													}

	 					            				}}, 0);
	 					            		} else {
	 					                        // Offline, nothing is sent and the dialog stays
	 					                        // open.
	 					                        Toast.makeText(ctx, "Sin Internet", Toast.LENGTH_LONG).show();
	 					                    }
	 					              }
	 					            });
		      					
		        		        
		        	  }
		          }
		        });
		        builder.setNegativeButton("Cancelar",
				          new DialogInterface.OnClickListener() {
				          @Override
							public void onClick(
									DialogInterface dialog,
									int which) {
				            dialog.cancel();
				          }});
		        
		        AlertDialog alert = builder.create();

		        alert.show();
				
			}
			break;    
		
			
		// Opens the search screen; its result arrives as a Buscar broadcast handled by
		// BroadcastFrag.
		case R.id.action_search:
			Intent intent = new Intent(ctx,Buscar.class);
			startActivity(intent);
			break;
			
			
		default:
			break;
		}

		// The superclass returns false for items it does not handle.
		return super.onOptionsItemSelected(mitem);
	}




    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Keeps the menu for later visibility changes. At first, search and lines are visible, and
        // machine options, itinerary close, the active and all route items and the toolbar search
        // are hidden. The items must exist in the menu passed in; otherwise findItem returns null.
        menu_mapa = menu;
        menu_mapa.findItem(R.id.action_search).setVisible(true);
        menu_mapa.findItem(R.id.action_opMaq).setVisible(false);
        menu_mapa.findItem(R.id.action_cerrar_itine).setVisible(false);
        menu_mapa.findItem(R.id.action_lineas).setVisible(true);
        menu_mapa.findItem(R.id.action_rec_activos).setVisible(false);
        menu_mapa.findItem(R.id.action_rec_todos).setVisible(false);
        menu_mapa.findItem(R.id.action_toolbar_fm_buscar).setVisible(false);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Registers BroadcastFrag for each created activity; onDestroyView unregisters it.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        //------------------- BroadCast ---------------------
        getActivity().registerReceiver(BroadcastFrag, new IntentFilter(ACTION));
        //--------------------------------------------------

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
     * Sends a broadcast whose action is accion. tipo travels in the "TIPO" extra and msn in
     * "MSN", so receivers must read those keys.
     */
    static void BroFrame(Context contexto, String accion, String msn, String tipo) {
        Intent broadcas_Frame = new Intent(accion);
        broadcas_Frame.putExtra("TIPO", tipo);
        broadcas_Frame.putExtra("MSN", msn);
        contexto.sendBroadcast(broadcas_Frame);
    }

    /**
     * Colours the snackbar background with the given colour resource and makes its text white.
     * R.id.snackbar_text is the design library's message view.
     */
    private void SnackBarShow(View viewSnackbar, int color, String msn, int duracion) {
        Snackbar snackbar = Snackbar.make(viewSnackbar, msn, duracion);
        View snackbarview = snackbar.getView();
        new Functions().setViewBackgroundColor(getContext(), snackbarview, color);
        TextView texto_snackbar = (TextView) snackbarview.findViewById(R.id.snackbar_text);
        texto_snackbar.setTextColor(Color.WHITE);
        snackbar.show();
    }

    /**
     * Non-cancelable yes/no alert; an empty title is left out. The positive button closes the
     * dialog and then runs func; the negative button only closes it.
     */
    private void AlertShow(String Titulo, String Mensaje, String SI, String NO, final Runnable func) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(ctx, R.style.AppCompatAlertDialogStyle);
        if (!Titulo.equals("")) builder.setTitle(Titulo);
        builder.setMessage(Mensaje)
                .setCancelable(false)
                .setPositiveButton(SI, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        func.run();
                    }
                })
                .setNegativeButton(NO, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        android.support.v7.app.AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Drag start and drag are not needed; only the drag end repositions the own marker.
     */
    @Override
    public void onMarkerDragStart(Marker marker) {
    }

    @Override
    public void onMarkerDrag(Marker marker) {
    }

    /**
     * Posts an alarm request (tipo ALA) for a machine, with the device id and the current point.
     * The Handler is created when the thread object is constructed, so the result runnable runs on
     * the constructing thread's looper.
     */
    private class Set_alarma extends Thread {
        String id_maquina;
        Handler Handler_Set_alarma = new Handler();


        public Set_alarma(String id_maquina) {
            this.id_maquina = id_maquina;
        }

        public void run() {
            // With no connection, nothing is sent and no snackbar is shown. An IOException from
            // the post shows the error snackbar.
            if (new ConnectionDetector(ctx).isConnectingToInternet()) {
                Map<String, String> map = new HashMap<String, String>();
                String imei = getActivity().getSharedPreferences(getString(R.string.SharedPreferences), Context.MODE_PRIVATE).getString("IMEI", String.valueOf(0));
                map.put("tipo", "ALA");
                map.put("id_maquina", id_maquina);
                map.put("imei", imei);
                // Sends the fragment's current lat/lon fields, last set by yoMarker, the city
                // filter or the location button.
                map.put("lat", "" + lat);
                map.put("lon", "" + lon);
                try {
                    String respuesta = HTTP.post(MainActivity.serverUrl, map);
                    Handler_Set_alarma.postDelayed(new run_Set_alarma(respuesta), 0);
                } catch (IOException e) {
                    Handler_Set_alarma.postDelayed(new run_Set_alarma(""), 0);
                }
            }
        }

        /**
         * Response "1" means sent. Anything else, including the empty string used after an
         * IOException, shows the error snackbar.
         */
        private class run_Set_alarma implements Runnable {
            private String response;

            public run_Set_alarma(String response) {
                this.response = response.trim();
            }

            public void run() {
                if (response.equals("1"))
                    SnackBarShow(FMRMapaMapView, R.color.colorStatusOk, "Enviada", Snackbar.LENGTH_SHORT);
                else
                    SnackBarShow(FMRMapaMapView, R.color.colorStatusBad, "Error al Enviar", Snackbar.LENGTH_SHORT);
            }
        }
    }

    /**
     * Fetches the machine's itinerary from its line server and draws control markers on the main
     * thread. The machine's number and server are read from the machine lists through its key, so
     * the machine must still be listed when the thread runs.
     */
    private class Get_itinerario extends Thread {
        String id_maquina;
        Handler Handler_Get_itinerario = new Handler();


        public Get_itinerario(String id_maquina) {
            this.id_maquina = id_maquina;
        }

        public void run() {
            if (new ConnectionDetector(ctx).isConnectingToInternet()) {
                Map<String, String> map = new HashMap<String, String>();

                String numero = Maquinas_array.get(Maquinas_Id.indexOf(id_maquina)).get_numero_maquina();
                String servidor = Maquinas_array.get(Maquinas_Id.indexOf(id_maquina)).get_server();

                // Request fields: tipo DATA, the machine number as inumero, and iti set to true.
                map.put("tipo", "DATA");
                map.put("inumero", numero);
                map.put("iti", "true");
                try {
                    // The URL is https, then the line server name, then the shared path
                    // MainActivity.serverUrlLocal.
                    String respuesta = HTTP.post("https://" + servidor + MainActivity.serverUrlLocal, map);
                    Handler_Get_itinerario.postDelayed(new run_Get_itinerario(respuesta), 0);
                } catch (IOException e) {
                }
            }
        }

        private class run_Get_itinerario implements Runnable {
            private String response;

            public run_Get_itinerario(String response) {
                this.response = response.trim();
            }

            /**
             * Old control markers are removed before parsing, even when the new response is "0" or
             * invalid. Repeated loads never stack markers, and an invalid reply leaves no control
             * markers; a network failure posts nothing, so the previous ones stay.
             */
            public void run() {
                //Borrando itinerario anterior
                for (int i = 0; i < Controles_Marker.size(); i++) {
                    Controles_Marker.get(i).remove();
                }
                Controles_Marker.clear();

                Log.i("ITI", "" + response.trim());

                // "0" means no itinerary. Otherwise the reply holds OK and DATA, where DATA is
                // JSON array text of controls, each with a scheduled time, a name, a position and
                // a direction.
                if (!response.trim().equals("0")) {
                    try {
                        JSONObject data = new JSONObject(response.trim());
                        Boolean ok = data.getBoolean("OK");
                        String DATA = data.getString("DATA");


                        if (ok) {
                            JSONArray array = new JSONArray(DATA);
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject jobj = array.getJSONObject(i);
                                String ctime = jobj.getString("fmarcada_programada_s");
                                String control = jobj.getString("nombre_control");
                                Double lat = Double.parseDouble(jobj.getString("latm"));
                                Double lon = Double.parseDouble(jobj.getString("lonm"));
                                String sentido = jobj.getString("sentido");

                                // Icon style depends on the direction of travel
                                IconGenerator iconFactory = new IconGenerator(ctx);
                                // Direction "1" gets an orange bubble and any other value a purple
                                // one. The bubble text is the scheduled time, and the title is the
                                // control name.
                                if (sentido.equals("1"))
                                    iconFactory.setStyle(IconGenerator.STYLE_ORANGE);
                                else
                                    iconFactory.setStyle(IconGenerator.STYLE_PURPLE);

                                // Each marker is kept in Controles_Marker so the next load, or
                                // closing itinerary mode, can remove it. The info window adapter
                                // treats members of this list as non-machine markers.
                                Marker marker_control = FMRMapa.addMarker(new MarkerOptions()
                                        .position(new LatLng(lat, lon))
                                        .icon(BitmapDescriptorFactory.fromBitmap(iconFactory.makeIcon(ctime)))
                                        .flat(false)
                                        .title(control)
                                );
                                Controles_Marker.add(marker_control);
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }


                // The overlay is hidden 700 ms later whether or not parsing succeeded.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        funciones.showHideViewEfect(ctx, FMRStatusRelative, false);
                    }
                }, 700);
            }
        }
    }

    /**
     * Posts a suggestion (tipo SUG) with the device id to the line server. Only a reply with OK
     * true dismisses the dialog, and the dialog's dismiss listener then closes the form's database
     * handle.
     */
    public class Sent_sugerencia extends Thread {
        private Dialog dl;
        Handler Handler_Sent_sugerencia = new Handler();
        private String server, cvariante, nombre, sugerencia, correo, maquina;

        public Sent_sugerencia(Dialog dl, String server, String cvariante, String nombre, String sugerencia, String correo, String maquina) {
            this.dl = dl;
            this.server = server;
            this.cvariante = cvariante;
            this.nombre = nombre;
            this.sugerencia = sugerencia;
            this.correo = correo;
            this.maquina = maquina;
        }

        public void run() {
            Map<String, String> map = new HashMap<String, String>();
            String imei = getActivity().getSharedPreferences(getString(R.string.SharedPreferences), Context.MODE_PRIVATE).getString("IMEI", String.valueOf(0));
            map.put("tipo", "SUG");
            map.put("imei", imei);
            map.put("cvariante", cvariante);
            map.put("nombre", nombre);
            map.put("sugerencia", sugerencia);
            map.put("correo", correo);
            map.put("maquina", maquina);
            map.put("local", "true");
            try {
                String respuesta = HTTP.post("https://" + server + MainActivity.serverUrlLocal, map);
                Handler_Sent_sugerencia.postDelayed(new run_Sent_sugerencia(respuesta, dl), 0);
            } catch (IOException e) {
            }
        }

        private class run_Sent_sugerencia implements Runnable {
            private String response;
            private Dialog dl;

            public run_Sent_sugerencia(String response, Dialog dl) {
                this.dl = dl;
                this.response = response;

            }

            /**
             * A reply that is not JSON, or that lacks OK, is printed and nothing else happens, so
             * the dialog stays open.
             */
            public void run() {
                try {
                    JSONObject data = new JSONObject(response.trim());
                    Boolean OK = data.getBoolean("OK");
                    if (OK) {
                        SnackBarShow(FMRMapaMapView, R.color.colorStatusOk, "Correcto", Snackbar.LENGTH_SHORT);
                        dl.dismiss();
                    } else
                        SnackBarShow(FMRMapaMapView, R.color.colorStatusBad, "Error Intente de nuevo", Snackbar.LENGTH_SHORT);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Loads commitments for a person and a date. It shows the loading state, posts a COMPROMISOS
     * request, rebuilds the commitment lists from the reply and, 1000 ms later, refreshes the list
     * and the status text.
     */
    public class TCompromisos extends Thread {
        private Handler CompromisosHandler = new Handler();
        private String mServidor;
        private String mBaseDatos;

        private Snackbar CompromisosSnackbar;


        public TCompromisos(String mServidor, String mBaseDatos) {
            this.mServidor = mServidor;
            this.mBaseDatos = mBaseDatos;

        }


        public void run() {
            Boolean exito = true;

            if (cd.isConnectingToInternet()) {
                // Type "0" shows loading. Both it and the final type "1" are dropped when the
                // liveness flag is false.
                CompromisosHandler.postDelayed(new CompromisosRunnable("0", ""), 0);
                Map<String, String> map = new HashMap<String, String>();
                String id_usuario = prefs.getString("ID_USUARIO", "12345678-9");
                map.put("tipo", "COMPROMISOS");
                map.put("id_usuario", id_usuario);
                map.put("id_persona", ID_PERSONA);
                // The header text must hold a dd/mm/yyyy date; dateFormate turns it into the form
                // that is sent.
                map.put("fecha", dateFormate(FMRHeaderFechaText.getText().toString()));

                try {
                    // Posted to the general server URL, not to a line server.
                    String respuesta = HTTP.post(MainActivity.serverUrl, map);
                    JSONObject data = new JSONObject(respuesta.trim());
                    Boolean ok = data.getBoolean("OK");
                    String datos = data.getString("COMPROMISOS");

                    // The lists are cleared only after the request and the top-level parse
                    // succeed, so a network or parse failure keeps the previous commitments.
                    Compromisos_Id.clear();
                    Compromisos_array.clear();
                    CompromisosDetalle_array.clear();


                    if (ok) {
                        JSONArray array = new JSONArray(datos);
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject jobj = array.getJSONObject(i);
                            String ID_COMPROMISO = jobj.getString("ID_COMPROMISO");
                            String FPLA_COMPROMISO = jobj.getString("FPLA_COMPROMISO");
                            String FINI_COMPROMISO = jobj.getString("FINI_COMPROMISO");
                            String FFIN_COMPROMISO = jobj.getString("FFIN_COMPROMISO");
                            String NOM_ACT_COMPROMISO = jobj.getString("NOM_ACT_COMPROMISO");
                            String NOM_EQUI_COMPROMISO = jobj.getString("NOM_EQUI_COMPROMISO");
                            String ID_ESTADO_COMPROMISO = jobj.getString("ID_ESTADO_COMPROMISO");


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
            // Posted whether or not the request ran, so the status settles about a second after
            // the thread finishes.
            CompromisosHandler.postDelayed(new CompromisosRunnable("1", ""), 1000);
        }

        private class CompromisosRunnable implements Runnable {
            private String tipo, data;

            public CompromisosRunnable(String tipo, String data) {
                this.tipo = tipo;
                this.data = data;


            }

            public void run() {
                if (thread_live_TD) {
                    if (tipo.equals("0")) {
                        FMRHeaderLinear.post(new Runnable() {
                            @Override
                            public void run() {
                                funciones.relativeReziseMarginTopEfect(ctx, FMRStatusRelative, 0, FMRHeaderLinear.getHeight());
                            }
                        });

                        FMRStatusText.setText("Cargando ...");
                        funciones.showHideViewEfect(ctx, FMRStatusRelative, true);
                        funciones.showHideViewEfect(ctx, FMRStatusProgress, true);
                    }

                    if (tipo.equals("1")) {
                        FMRRecorridosExpAdapter.notifyDataSetChanged();
                        // An empty result keeps the overlay and its text; otherwise both the
                        // overlay and the progress hide.
                        if (Compromisos_Id.size() == 0) {
                            FMRStatusText.setText("Sin Default");
                            funciones.showHideViewEfect(ctx, FMRStatusRelative, true);
                            funciones.showHideViewEfect(ctx, FMRStatusProgress, false);
                        } else {
                            FMRStatusText.setText("");
                            funciones.showHideViewEfect(ctx, FMRStatusRelative, false);
                            funciones.showHideViewEfect(ctx, FMRStatusProgress, false);
                        }
                    }

                }

            }
        }
    }


    // Polls every server for machine positions and route times while the thread is live
    public class Get_Maquinas_HTTP extends Thread {
        /**
         * Created with the thread object, which getMaquinas constructs on the main thread. Every
         * run_data_mis_maquinas post therefore runs there and may touch markers and views.
         */
        private Handler Handler_Get_data_mis_maquinas = new Handler();
        /**
         * Last MSI per line key. It is empty until a line's server answers OK, and its value is
         * sent back as strdemi while the position is unchanged.
         */
        public HashMap<String, String> str_demi = new HashMap<String, String>();
        /**
         * Keys reported in the current cycle; the type 2 runnable removes machines missing from
         * it.
         */
        private ArrayList<String> arrayMaquinas = new ArrayList<String>();

        public void run() {


            // Each cycle sleeps 4500 ms after its requests, plus 500 ms after each server. With
            // three servers that is about 6 seconds between cycle starts, not counting request
            // time.
            int sleep_time=4500;
            String imei = getActivity().getSharedPreferences(getString(R.string.SharedPreferences), Context.MODE_PRIVATE).getString("IMEI", "0");
            Boolean update_data=true, algun_recorrido_marcado=false;

            while (thread_live_TD) {
                // Reset every cycle. Any failed request below sets it false, so stale machines are
                // not pruned on partial data. Offline cycles keep it true, so type 2 runs against
                // the previous cycle's key list.
                update_data = true;

                if (cd.isConnectingToInternet()) {
                    Boolean posicion_actualizada=false;
                    if (lat_ant!=lat || lon_ant!=lon) {
                        lat_ant=lat;
                        lon_ant=lon;
                        posicion_actualizada=true;
                    }
                    String str_recorridos="", str_maquinas="";

                    arrayMaquinas.clear();
                    // Whether any route is checked at all decides, further down, how a line with
                    // no checked route is handled.
                    algun_recorrido_marcado = false;

                    //Marco si hay recorridos checkeados
                    for (int i = 0; i<Recorridos_Id.size(); i++){
                        if(Recorridos_array.get(i).get_checkRecorrido()){
                            algun_recorrido_marcado = true;
                            break;
                        }
                    }

                    try {


                        //Recorro los servidores de carga
                        for (HashMap<String, String> serv: Servers) {


                            Map<String, String> params = new HashMap<>();
                            params.put("tipo", "DATA");
                            params.put("lat", Double.toString(lat));
                            params.put("lon", Double.toString(lon));
                            params.put("sentido", "");
                            params.put("imei", imei);

                            // The line's bdosmaq value, as read in pass 1.
                            params.put("2maqs", serv.get("bdosmaq"));

                            if (posicion_actualizada == false)
                                params.put("strdemi", str_demi.get(serv.get("linea")));
                            else
                                params.put("strdemi", "");

                            // In itinerary mode the followed machine's number is sent; if its
                            // lookup fails, the number is empty.
                            if (!modo_iti){
                                params.put("inumero", "");
                            }else{
                                String imachine = "";
                                try{
                                    //Posición en la lista de la máquina marcada
                                    int index = Maquinas_Id.indexOf(id_maquina);
                                    imachine = Maquinas_array.get(index).get_numero_maquina();
                                }catch(Exception e){
                                    e.printStackTrace();
                                }
                                params.put("inumero", imachine);

                            }

                            str_recorridos = "";
                            str_maquinas = "";
                            int countCV = 0;
                            int countR = 0;

                            // Builds two comma lists for this server's line: every route variant
                            // id, and the checked ones. Routes 10, 11 and 12 with 11 checked give
                            // "10,11,12" and "11".
                            for (int i = 0; i < Recorridos_Id.size(); i++) {
                                if (Recorridos_array.get(i).get_vpuertolinea().equals(serv.get("linea"))){
                                    String id_recorrido = Recorridos_array.get(i).get_idRecorrido();

                                    //Concateno los id completos
                                    if (countR == 0) {
                                        str_maquinas = str_maquinas + id_recorrido;
                                    } else {
                                        str_maquinas = str_maquinas + "," + id_recorrido;
                                    }
                                    countR++;

                                    //Concateno los id de los recorridos
                                    if (Recorridos_array.get(i).get_checkRecorrido()) {
                                        if (countCV == 0) {
                                            str_recorridos = str_recorridos + id_recorrido;
                                        } else {
                                            str_recorridos = str_recorridos + "," + id_recorrido;
                                        }
                                        countCV++;
                                    }
                                }
                            }

                            // With nothing checked anywhere, all of the line's routes are
                            // requested. If routes of another line are checked, this line's list
                            // stays empty and its server is skipped.
                            if (!algun_recorrido_marcado && str_recorridos.equals("")) {
                                str_recorridos = str_maquinas;
                            }
                            params.put("cvars", str_recorridos);

                            if (!str_recorridos.equals("")) {
                                try {

                                    String jsonStr = HTTP.post("https://" + serv.get("server")+ MainActivity.serverUrlLocal, params);

                                    // An empty body, like OK false below, counts as a failure for
                                    // the cycle.
                                    if (jsonStr.equals("")) {
                                        update_data = false;
                                    } else {

                                        // DATA is itself JSON text holding MSI, INFOS and MAQS.
                                        JSONObject jsonObject = new JSONObject (jsonStr.trim());
                                        Boolean ok = jsonObject.getBoolean("OK");
                                        String data = jsonObject.getString("DATA");

                                        if (ok) {

                                            JSONObject data_server = new JSONObject(data.trim());

                                            // str_demi keeps one MSI per line, so while the
                                            // position is unchanged each server is sent back
                                            // the MSI it returned last.
                                            str_demi.put(serv.get("linea"), data_server.getString("MSI"));
                                            String infos = data_server.getString("INFOS");

                                            JSONArray MAQS = null;
                                            String maqs = data_server.getString("MAQS");
                                            // Route times are only read when the server returned machines
                                            if(!maqs.trim().equals("[]")) {
                                                MAQS = new JSONArray(maqs);

                                                //looping through All Machines
                                                for (int i = 0; i < MAQS.length(); i++) {
                                                    JSONObject c_mes = MAQS.getJSONObject(i);

                                                    String inumero = c_mes.getString("INUMERO");
                                                    String lat_s = c_mes.getString("LAT");
                                                    String lon_s = c_mes.getString("LON");
                                                    String velocidad = c_mes.getString("VELOCIDAD");
                                                    String tiempo = c_mes.getString("TIEMPO");
                                                    String distancia = c_mes.getString("DISTANCIA");
                                                    boolean detenido = c_mes.getBoolean("DETENIDO");
                                                    String tdetencion = c_mes.getString("TDETENCION");
                                                    String str_detencion = "";
                                                    if (detenido) {
                                                        str_detencion = "Detenido " + tdetencion;

                                                    }
                                                    int angulo = c_mes.getInt("ANGULO");
                                                    String cvariante = c_mes.getString("CVARIANTE");
                                                    String ctipomaqacc = c_mes.getString("CTIPOMAQACC");

                                                    arrayMaquinas.add(serv.get("linea") + "_" + cvariante + "_" +inumero);
                                                    // Known machines get their fields updated. New ones
                                                    // are added with an icon built at angle 0 and no
                                                    // marker; the type 1 runnable posted next creates or
                                                    // moves the marker on the main thread.
                                                    if (Maquinas_Id.contains(serv.get("linea") + "_" + cvariante + "_" +inumero)) {
                                                        Maquinas_array.get(Maquinas_Id.indexOf(serv.get("linea") + "_" + cvariante + "_" +inumero)).set_latitud_maquina(lat_s);
                                                        Maquinas_array.get(Maquinas_Id.indexOf(serv.get("linea") + "_" + cvariante + "_" +inumero)).set_longitud_maquina(lon_s);
                                                        Maquinas_array.get(Maquinas_Id.indexOf(serv.get("linea") + "_" + cvariante + "_" +inumero)).set_velocidad_maquina(velocidad);
                                                        Maquinas_array.get(Maquinas_Id.indexOf(serv.get("linea") + "_" + cvariante + "_" +inumero)).set_t_demi_maquina(tiempo);
                                                        Maquinas_array.get(Maquinas_Id.indexOf(serv.get("linea") + "_" + cvariante + "_" +inumero)).set_m_demi_maquina(distancia);
                                                        Maquinas_array.get(Maquinas_Id.indexOf(serv.get("linea") + "_" + cvariante + "_" +inumero)).set_detencion_maquina(str_detencion);
                                                        Maquinas_array.get(Maquinas_Id.indexOf(serv.get("linea") + "_" + cvariante + "_" +inumero)).set_angulo_maquina(angulo);
                                                        Maquinas_array.get(Maquinas_Id.indexOf(serv.get("linea") + "_" + cvariante + "_" +inumero)).set_ctipomaqacc(ctipomaqacc);

                                                    } else {
                                                        Maquinas_Id.add(serv.get("linea") + "_" + cvariante + "_" +inumero);
                                                        Maquinas_array.add(new ListaMaquinasMapa(inumero, lat_s, lon_s, velocidad, tiempo, distancia, str_detencion, angulo, cvariante, get_icono2(serv.get("linea") + "_" + cvariante, 0f, ctipomaqacc), null, true,  serv.get("linea"),  serv.get("server"), ctipomaqacc));
                                                    }
                                                    Handler_Get_data_mis_maquinas.postDelayed(new run_data_mis_maquinas("1",serv.get("linea") + "_" + cvariante + "_" +inumero), 0);

                                                    // Marks the machine's route as visible in the list.
                                                    // A key missing from Recorridos_Id makes get(-1)
                                                    // throw; the outer catch takes it, which ends this
                                                    // cycle's pass over the servers.
                                                    Recorridos_array.get(Recorridos_Id.indexOf(serv.get("linea")+"_"+cvariante)).set_visibleConTs(true); // Si encontre una maquina, el recorrido es verdadero
                                                }
                                                JSONArray MAQS_INFO = new JSONArray(infos);
                                                //looping through MAQS_INFOS
                                                for (int i = 0; i < MAQS_INFO.length(); i++) {
                                                    JSONObject c_mes = MAQS_INFO.getJSONObject(i);

                                                    String tiempo = c_mes.getString("TIEMPO");
                                                    String distancia = c_mes.getString("DISTANCIA");
                                                    String sentido = c_mes.getString("SENTIDO");
                                                    String cvariante = serv.get("linea") + "_" + c_mes.getString("CVARIANTE");

                                                    // Per-route times and distances: direction "1" fills
                                                    // the ida fields and any other value the vuelta
                                                    // fields. Unknown routes are ignored.
                                                    if(Recorridos_Id.contains(cvariante)){
                                                        if(sentido.trim().equals("1")){
                                                            Recorridos_array.get(Recorridos_Id.indexOf(cvariante)).set_mida(distancia);
                                                            Recorridos_array.get(Recorridos_Id.indexOf(cvariante)).set_tida(tiempo);
                                                        }else{
                                                            Recorridos_array.get(Recorridos_Id.indexOf(cvariante)).set_mvuelta(distancia);
                                                            Recorridos_array.get(Recorridos_Id.indexOf(cvariante)).set_tvuelta(tiempo);
                                                        }

                                                    }
                                                }
                                            }
                                        } else {
                                            update_data = false;
                                        }
                                    }

                                }catch (IOException e) {
                                    update_data = false;
                                }catch (JSONException e) {
                                    e.printStackTrace();
                                    update_data = false;
                                }
                            }
                            // Type 3 refreshes the list after each server, whether or not its
                            // request succeeded.
                            Handler_Get_data_mis_maquinas.postDelayed(new run_data_mis_maquinas("3",""),0);
                            try{
                                Thread.sleep(500);
                            }catch(Exception e){
                                e.getLocalizedMessage();
                            }

                        }
                    }catch(Exception e){
                        e.printStackTrace();
                    }

                }

                if (update_data){
                    Handler_Get_data_mis_maquinas.postDelayed(new run_data_mis_maquinas("2",""),0);
                }

                try{
                    // An interrupt from onSPD or limpiaRecorridos ends the sleep early, and the
                    // flag check at the loop head then stops the thread.
                    Thread.sleep(sleep_time);
                }catch(Exception e){
                    e.getLocalizedMessage();
                }
            }
        }

        /**
         * Draws a cached arrow icon for a route id: a route-coloured upper arrow, a line-coloured
         * inner triangle, a black base and outline, and up to five letters of the route name. The
         * width is three marker sizes and the height five, both times Esc_zoom_icono, so a 20 px
         * size at scale 0.6 gives a 36 by 60 bitmap.
         */
        private  BitmapDescriptor get_icono(String id){

            int tamano = getResources().getDimensionPixelSize(R.dimen.map_markerMaq_size);

            if ( Iconos_Id.contains(id)==false ) {
                int iconWidth = (int) Math.round(tamano * 3 * Esc_zoom_icono);
                int iconHeight = (int) Math.round(tamano * 5 * Esc_zoom_icono);

                Point point1;
                Point point2;
                Point point3;
                Point point4;
                Point point5;
                Point point6;
                Point point7;
                Point point8;
                Point point9;
                Point point10;
                Path path;
                Bitmap canvasBitmap;
                Canvas canvas;

                canvasBitmap = Bitmap.createBitmap(iconWidth, iconHeight, Bitmap.Config.ARGB_8888);
                canvas = new Canvas(canvasBitmap);

                // The points use integer division. For a 36 by 60 bitmap, iconHeight / 5 is 12, so
                // point2 is (36, 36) and point8 is (18, 24).
                point1 = new Point(Math.round(iconWidth / 2), 0);
                point2 = new Point(iconWidth, Math.round(iconHeight / 5) * 3);
                point3 = new Point(iconWidth, iconHeight);
                point4 = new Point(Math.round((iconWidth / 4) * 3), Math.round(iconHeight / 5) * 4);
                point5 = new Point(Math.round((iconWidth / 4) * 1), Math.round(iconHeight / 5) * 4);
                point6 = new Point(0, iconHeight);
                point7 = new Point(0, Math.round(iconHeight / 5) * 3);
                point8 = new Point(Math.round(iconWidth / 2), Math.round(iconHeight / 5) * 2);

                point9 = new Point(Math.round((iconWidth / 4) * 3), Math.round(iconHeight / 5) * 3);
                point10 = new Point(Math.round((iconWidth / 4) * 1), Math.round(iconHeight / 5) * 3);

                Paint p = new Paint();

                path = new Path();
                path.moveTo(point1.x, point1.y);
                path.lineTo(point2.x, point2.y);
                path.lineTo(point10.x, point10.y);
                path.lineTo(point8.x, point8.y);
                path.lineTo(point9.x, point9.y);
                path.lineTo(point7.x, point7.y);
                path.lineTo(point1.x, point1.y);
                path.close();
                p.setColor(Color.BLACK);

                if ( Recorridos_array.get( Recorridos_Id.indexOf(id) ) !=null ) {
                    p.setColor(Color.parseColor(Recorridos_array.get( Recorridos_Id.indexOf(id) ).get_colorRecorrido()));
                }

                p.setStyle(Paint.Style.FILL);
                p.setAntiAlias(true);
                canvas.drawPath(path, p);

                path = new Path();
                path.moveTo(point8.x, point8.y);
                path.lineTo(point10.x, point10.y);
                path.lineTo(point9.x, point9.y);
                path.lineTo(point8.x, point8.y);
                path.close();
                p.setColor(Color.BLACK);

                if ( Recorridos_array.get( Recorridos_Id.indexOf(id) ) !=null ) {
                    p.setColor(Color.parseColor(Recorridos_array.get( Recorridos_Id.indexOf(id) ).get_colorLinea()));
                }

                p.setStyle(Paint.Style.FILL);
                p.setAntiAlias(true);
                canvas.drawPath(path, p);

                path = new Path();
                path.moveTo(point7.x, point7.y);
                path.lineTo(point2.x, point2.y);
                path.lineTo(point3.x, point3.y);
                path.lineTo(point4.x, point4.y);
                path.lineTo(point5.x, point5.y);
                path.lineTo(point6.x, point6.y);
                path.lineTo(point7.x, point7.y);
                path.close();

                p.setColor(Color.BLACK);
                p.setStyle(Paint.Style.FILL);
                p.setAntiAlias(true);
                canvas.drawPath(path, p);

                path = new Path();
                path.moveTo(point1.x, point1.y);
                path.lineTo(point2.x, point2.y);
                path.lineTo(point3.x, point3.y);
                path.lineTo(point4.x, point4.y);
                path.lineTo(point5.x, point5.y);
                path.lineTo(point6.x, point6.y);
                path.lineTo(point7.x, point7.y);
                path.lineTo(point1.x, point1.y);
                path.close();

                p.setStrokeWidth(2);
                p.setColor(Color.BLACK);
                p.setStyle(Paint.Style.STROKE);
                p.setAntiAlias(true);
                canvas.drawPath(path, p);

                p.setStyle(Paint.Style.FILL);
                p.setColor(Color.WHITE);
                p.setTextAlign(Paint.Align.CENTER);
                p.setTextSize(Math.round((tamano * 1) * Esc_zoom_icono));

                String txt = "";
                if ( Recorridos_array.get( Recorridos_Id.indexOf(id) ) !=null ) {
                    txt = Recorridos_array.get(Recorridos_Id.indexOf(id)).get_nombreRecorrido();
                    // Names longer than five characters are cut, so "Ruta 101" prints as "Ruta ".
                    if (txt.length() > 5) {
                        txt = txt.substring(0, 5);
                    }
                }

                canvas.drawText(txt, Math.round(iconWidth / 2), Math.round((iconHeight / 5) * 4), p);

                Iconos.add(BitmapDescriptorFactory.fromBitmap(canvasBitmap));
                Iconos_Id.add(id);
            }
            return Iconos.get(Iconos_Id.indexOf(id));
        }

        /**
         * Builds a cached machine icon keyed by route id, angle and accessibility code. On a
         * canvas twice the size of the decoded bus image, it draws a line-coloured band, a
         * route-coloured band under it, the bus image, the accessibility image when the code is
         * "2", and a route-coloured pointer rotated by the angle around the centre. The result is
         * scaled by Esc_zoom_icono.
         */
        private  BitmapDescriptor get_icono2(String id, float orientacion, String discapacidad) {

            int tamano = getResources().getDimensionPixelSize(R.dimen.map_markerMaq_size);

            // The key includes the float angle as text, so angles 0 and 12.5 for route 7_3 are
            // cached as "7_3_0.0_1" and "7_3_12.5_1".
            if (Iconos_Id.contains(id + "_" + orientacion + "_" + discapacidad) == false) {

                float ratio = 1;
                int ancho = Math.round(tamano * ratio);
                int alto = Math.round(tamano * ratio);

                Bitmap icon_micro = decodeSampledBitmapFromResource(getResources(), R.drawable.icon_micro, ancho, alto);
                Bitmap icon_disc = decodeSampledBitmapFromResource(getResources(), R.drawable.disca2, ancho, alto);

                Point p1, p2, p3, p4;
                Path path;
                Bitmap canvasBitmap;
                Bitmap canvasBitmap2;
                Canvas canvas;

                canvasBitmap = Bitmap.createBitmap(icon_micro.getWidth() * 2, icon_micro.getHeight() * 2, Bitmap.Config.ARGB_8888);
                canvas = new Canvas(canvasBitmap);

                Paint p = new Paint();

                // With a 32 by 32 bus image the canvas is 64 by 64, and 64 / 6 is 10 in integer
                // division. The bands therefore span x from 21 to 39, with the top band at y 15 to
                // 20 and the route band at y 20 to 35.
                p1 = new Point((int) Math.round((canvasBitmap.getWidth() / 6) * 2.1), (int) Math.round((canvasBitmap.getHeight() / 6) * 1.5));
                p2 = new Point((int) Math.round((canvasBitmap.getWidth() / 6) * 3.9), (int) Math.round((canvasBitmap.getHeight() / 6) * 1.5));
                p3 = new Point((int) Math.round((canvasBitmap.getWidth() / 6) * 3.9), Math.round((canvasBitmap.getHeight() / 6) * 2));
                p4 = new Point((int) Math.round((canvasBitmap.getWidth() / 6) * 2.1), Math.round((canvasBitmap.getHeight() / 6) * 2));
                path = new Path();
                path.moveTo(p1.x, p1.y);
                path.lineTo(p2.x, p2.y);
                path.lineTo(p3.x, p3.y);
                path.lineTo(p4.x, p4.y);
                path.lineTo(p1.x, p1.y);
                path.close();
                if (Recorridos_array.get(Recorridos_Id.indexOf(id)) != null) {
                    p.setColor(Color.parseColor(Recorridos_array.get(Recorridos_Id.indexOf(id)).get_colorLinea()));
                }
                p.setStyle(Paint.Style.FILL);

                canvas.drawPath(path, p);

                p1 = new Point((int) Math.round((canvasBitmap.getWidth() / 6) * 2.1), Math.round((canvasBitmap.getHeight() / 6) * 2));
                p2 = new Point((int) Math.round((canvasBitmap.getWidth() / 6) * 3.9), Math.round((canvasBitmap.getHeight() / 6) * 2));
                p3 = new Point((int) Math.round((canvasBitmap.getWidth() / 6) * 3.9), (int) Math.round((canvasBitmap.getHeight() / 6) * 3.5));
                p4 = new Point((int) Math.round((canvasBitmap.getWidth() / 6) * 2.1), (int) Math.round((canvasBitmap.getHeight() / 6) * 3.5));
                path = new Path();
                path.moveTo(p1.x, p1.y);
                path.lineTo(p2.x, p2.y);
                path.lineTo(p3.x, p3.y);
                path.lineTo(p4.x, p4.y);
                path.lineTo(p1.x, p1.y);
                path.close();
                if (Recorridos_array.get(Recorridos_Id.indexOf(id)) != null) {
                    p.setColor(Color.parseColor(Recorridos_array.get(Recorridos_Id.indexOf(id)).get_colorRecorrido()));
                }
                p.setStyle(Paint.Style.FILL);

                canvas.drawPath(path, p);

                // On the 64 px canvas the bus image is drawn at (15, 15), over the two bands.
                canvas.drawBitmap(icon_micro, (int) ((canvasBitmap.getWidth() / 6) * 1.5), (int) ((canvasBitmap.getHeight() / 6) * 1.5), null);

                if (discapacidad.equals("2")) {
                    canvas.drawBitmap(icon_disc, (canvasBitmap.getWidth() / 6) * 4, (int) ((canvasBitmap.getHeight() / 6) * 1.5), null);
                }

                p1 = new Point(Math.round(canvasBitmap.getWidth() / 2), 0);
                p2 = new Point((int) Math.round((canvasBitmap.getWidth() / 6) * 3.5), Math.round(canvasBitmap.getHeight() / 6));
                p3 = new Point((int) Math.round((canvasBitmap.getWidth() / 6) * 2.5), Math.round(canvasBitmap.getHeight() / 6));
                Point p5 = new Point(Math.round(canvasBitmap.getWidth() / 2), Math.round(canvasBitmap.getHeight() / 2));
                path = new Path();
                path.moveTo(p1.x, p1.y);
                path.lineTo(p2.x, p2.y);
                path.lineTo(p3.x, p3.y);
                path.lineTo(p1.x, p1.y);
                path.close();
                if (Recorridos_array.get(Recorridos_Id.indexOf(id)) != null) {
                    p.setColor(Color.parseColor(Recorridos_array.get(Recorridos_Id.indexOf(id)).get_colorRecorrido()));
                }
                p.setStyle(Paint.Style.FILL);
                p.setAntiAlias(true);
                canvas.save();
                canvas.rotate(orientacion, p5.x, p5.y);
                canvas.drawPath(path, p);
                p.setStrokeWidth(2);
                p.setColor(Color.WHITE);
                p.setStyle(Paint.Style.STROKE);
                p.setAntiAlias(true);
                canvas.drawPath(path, p);

                // Scaling happens after drawing; at scale 0.6 a 64 px canvas becomes 38 px.
                canvasBitmap2 = Bitmap.createScaledBitmap(canvasBitmap, (int) Math.round(canvasBitmap.getWidth() * Esc_zoom_icono), (int) Math.round(canvasBitmap.getHeight() * Esc_zoom_icono), false);
                Iconos.add(BitmapDescriptorFactory.fromBitmap(canvasBitmap2));
                Iconos_Id.add(id + "_" + orientacion + "_" + discapacidad);
            }

            // A failed lookup is printed and null is returned.
            try {

                return Iconos.get(Iconos_Id.indexOf(id+"_"+orientacion+"_"+discapacidad));

            } catch (Exception error) {
                error.printStackTrace();
            }

            return null;
        }

        /** Funciones para la conversion de iconos */
        public  Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {

            // Two-pass decode: the first pass reads only the bounds, and the second decodes with
            // the sample size chosen from them.
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(res, resId, options);

            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

            options.inJustDecodeBounds = false;
            return BitmapFactory.decodeResource(res, resId, options);
        }
        public  int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {

            final int height = options.outHeight;
            final int width = options.outWidth;
            int inSampleSize = 1;

            // For a 200 by 200 image and a 48 by 48 request, the halves are 100. 100 >= 48 raises
            // the size to 2, 50 >= 48 raises it to 4, and 25 stops the loop, so a sample size of 4
            // decodes a 50 by 50 bitmap.
            if (height > reqHeight || width > reqWidth) {

                final int halfHeight = height / 2;
                final int halfWidth = width / 2;

                // Calculate the largest inSampleSize value that is a power of 2 and keeps both
                // height and width larger than the requested height and width.
                while ((halfHeight / inSampleSize) >= reqHeight
                        && (halfWidth / inSampleSize) >= reqWidth) {
                    inSampleSize *= 2;
                }
            }
            return inSampleSize;
        }

        /**
         * Main-thread updates from the polling loop. Type 1 creates or moves one machine's marker.
         * Type 2 refreshes the list, removes machines missing from this cycle and re-centres on a
         * followed machine. Type 3 only refreshes the list. Nothing happens after the liveness
         * flag drops.
         */
        private class run_data_mis_maquinas implements Runnable{
            private String tipo;
            private String data;
            public run_data_mis_maquinas(String tipo, String data){
                this.tipo=tipo;
                this.data=data;
            }
            @Override
            public void run() {
                if(thread_live_TD) {
                    if (tipo.equals("1")) {
                        String titulo_aux = "";
                        // A stopped machine shows its stop text in place of its speed.
                        String detencion = Maquinas_array.get(Maquinas_Id.indexOf(data)).get_detencion_maquina();
                        String aux_v_totem;
                        if (detencion.equals(""))
                            aux_v_totem = Maquinas_array.get(Maquinas_Id.indexOf(data)).get_velocidad_maquina();
                        else
                            aux_v_totem = Maquinas_array.get(Maquinas_Id.indexOf(data)).get_detencion_maquina();

                        // The title is route name;time;distance;speed, the four fields the info
                        // window adapter reads. When the route is not loaded, the title stays
                        // empty.
                        if (Recorridos_Id.indexOf(Maquinas_array.get(Maquinas_Id.indexOf(data)).get_linea() + "_" + Maquinas_array.get(Maquinas_Id.indexOf(data)).get_id_recorrido()) >= 0) {
                            titulo_aux = Recorridos_array.get(Recorridos_Id.indexOf(Maquinas_array.get(Maquinas_Id.indexOf(data)).get_linea() + "_" + Maquinas_array.get(Maquinas_Id.indexOf(data)).get_id_recorrido())).get_nombreRecorrido() + ";" + Maquinas_array.get(Maquinas_Id.indexOf(data)).get_t_demi_maquina() + ";" + Maquinas_array.get(Maquinas_Id.indexOf(data)).get_m_demi_maquina() + ";" + aux_v_totem;
                        }

                        if (Maquinas_array.get(Maquinas_Id.indexOf(data)).get_marker_maquina() == null) {
                            // Flat and anchored at the centre, so the icon lies on the map surface
                            // and turns when the map is rotated.
                            Marker Mas = FMRMapa.addMarker(new MarkerOptions().position(new LatLng(Double.parseDouble(Maquinas_array.get(Maquinas_Id.indexOf(data)).get_latitud_maquina()), Double.parseDouble(Maquinas_array.get(Maquinas_Id.indexOf(data)).get_longitud_maquina()))).title(titulo_aux).flat(true).anchor(0.5f, 0.5f).draggable(false).icon(Maquinas_array.get(Maquinas_Id.indexOf(data)).get_icono_maquina()));
                            Maquinas_array.get(Maquinas_Id.indexOf(data)).set_marker_maquina(Mas);
                        } else {
                            Maquinas_array.get(Maquinas_Id.indexOf(data)).get_marker_maquina().setPosition(new LatLng(Double.parseDouble(Maquinas_array.get(Maquinas_Id.indexOf(data)).get_latitud_maquina()), Double.parseDouble(Maquinas_array.get(Maquinas_Id.indexOf(data)).get_longitud_maquina())));
                            Maquinas_array.get(Maquinas_Id.indexOf(data)).get_marker_maquina().setTitle(titulo_aux);

                            // Icons are redrawn only when flagged unrendered, as after a zoom
                            // change, using the machine's angle from get_Angdeff.
                            if (!Maquinas_array.get(Maquinas_Id.indexOf(data)).get_rendered_icono()) {
                                Maquinas_array.get(Maquinas_Id.indexOf(data)).set_icono_maquina(get_icono2(Maquinas_array.get(Maquinas_Id.indexOf(data)).get_linea() + "_" + Maquinas_array.get(Maquinas_Id.indexOf(data)).get_id_recorrido(), Maquinas_array.get(Maquinas_Id.indexOf(data)).get_Angdeff(), Maquinas_array.get(Maquinas_Id.indexOf(data)).get_ctipomaqacc()));
                                Maquinas_array.get(Maquinas_Id.indexOf(data)).get_marker_maquina().setIcon(Maquinas_array.get(Maquinas_Id.indexOf(data)).get_icono_maquina());
                                Maquinas_array.get(Maquinas_Id.indexOf(data)).set_rendered_icono(true);
                            }
                        }
                    }

                    if (tipo.equals("2")) {
                        FMRRecorridosExpAdapter.notifyDataSetChanged();
                        // Si hay maquinas que ya no están activas:
                        ArrayList<String> temp_array = new ArrayList<String>();
                        // Missing keys are gathered first and then removed from both lists at the
                        // same index, so no list is modified while it is being iterated.
                        for (String temp : Maquinas_Id) {
                            if (!arrayMaquinas.contains(temp))
                                temp_array.add(temp);
                        }
                        for (String temp : temp_array) {
                            int index_maq_temp = Maquinas_Id.indexOf(temp);
                            Maquinas_array.get(index_maq_temp).get_marker_maquina().remove();
                            Maquinas_Id.remove(index_maq_temp);
                            Maquinas_array.remove(index_maq_temp);
                        }

                        // An open info window is a snapshot, so hiding and showing it again
                        // redraws it with the new title.
                        if (modo_iti) {
                            if(marker_visible!=null) {
                                marker_visible.hideInfoWindow();
                                marker_visible.showInfoWindow();
                            }
                        }

                        // While a machine is followed, each cycle that posts type 2 re-centres the
                        // camera on its marker, keeping zoom and bearing.
                        if (marker_visible != null && cam_sigue_maq) {
                            marker_visible.hideInfoWindow();
                            marker_visible.showInfoWindow();
                            float cam_zoom = FMRMapa.getCameraPosition().zoom;
                            float cam_rot = FMRMapa.getCameraPosition().bearing;
                            FMRMapa.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(marker_visible.getPosition()).tilt(45).bearing(cam_rot).zoom(cam_zoom).build()));
                        }
                    }
                    if (tipo.equals("3")) {
                        FMRRecorridosExpAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Route loader on a worker thread. op 1 syncs the line, variant and route tables from each
     * line server into SQLite and, when lines exist, chains to op 2. op 2 fetches route point sets
     * where needed and builds one polyline per variant with a route active now. Results reach the
     * main thread through Handler_Bd_todo, which is created with the thread object.
     */
    private class Get_Bd_todo extends Thread {
        private int op=0;
        /**
         * news and old_vpuerto_linea carry state across rows in pass 2. A new line sets news, so
         * its first variant asks the server for point sets. A reply with nothing new clears it,
         * and the later variants of that line then skip the request.
         */
        private Boolean news=true;
        private String old_vpuerto_linea="";
        Handler Handler_Bd_todo=new Handler();

        public Get_Bd_todo(int op){
            this.op=op;
        }

		@Override
		public void run () 
		{
			// Position in the negated integer form of the city boxes, as in loadFiltros.
			long ilat = (long) (lat * 600000);
			long ilon = (long) (lon * 600000);

			ilat=ilat*-1;
			ilon=ilon*-1;
	
	
			// A fresh read handle replaces BD; run_Bd_todo closes it on the main thread.
			BD = new Bd(ctx);
			BD.abrir("Leer");
	
	
			// ****************************************************************************************************************
			// Recuperar VARIANTES y RECORIDOS de acuerdo a Ciudad
			// ****************************************************************************************************************
			if(op==1)
			{
	
				// Device and messaging ids from preferences, sent with each sync request; empty
				// when not stored.
				String FCM_ID   =prefs.getString("FCM_ID", "");
				String IMEI     =prefs.getString("IMEI", "");
				
				PackageInfo pInfo = null;
	
				try 
				{
					pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
				} 
				catch (PackageManager.NameNotFoundException e1) 
				{
					e1.printStackTrace();
				}
	
	
				// Servers is rebuilt from the matched lines. The Lineas lists are appended below
				// after limpiaRecorridos(0) emptied them.
				Servers.clear();
				
				Handler_Bd_todo.postDelayed(new run_mensaje("Cargando ...", true), 0);
	
				String SQL="";
	
				// Without a chosen city, this takes the lines of any active city whose box
				// contains the position. With a city, it takes that city's lines, and only the
				// chosen line when ID_LINEA is set.
				if(ID_CIUDAD.equals(""))
				{
					SQL  = "SELECT ";
					SQL += "vpuerto_linea, ";
					SQL += "vnombre_linea, ";
					SQL += "vhtml_color_linea, ";
					SQL += "bdosmaq,";
					SQL += "servidor_linea,";
					SQL += "vs_variante,";
					SQL += "vs_recorrido,";
					SQL += "vs_rs_rp ";
					SQL += " FROM lineas ";
					SQL += " where bestado_linea='true' ";
					SQL += " and bvisibletr_linea='true' ";
					SQL += " and cid_ciudad in (";
					SQL += "SELECT cid_ciudad ";
					SQL += " FROM ciudades ";
					SQL += "  where bestado_ciudad='true' ";
					SQL += " and ilat1_ciudad>='"+ String.valueOf(ilat) +"'";
					SQL += " and ilat2_ciudad<='"+ String.valueOf(ilat) +"' ";
					SQL += " and ilon1_ciudad<='" + String.valueOf(ilon) +"'";
					SQL += " and ilon2_ciudad>='" + String.valueOf(ilon) + "')";
				}
				else
				{
					SQL  = "SELECT ";
					SQL += "vpuerto_linea, ";
					SQL += "vnombre_linea, ";
					SQL += "vhtml_color_linea, ";
					SQL += "bdosmaq,";
					SQL += "servidor_linea,";
					SQL += "vs_variante,";
					SQL += "vs_recorrido,";
					SQL += "vs_rs_rp ";
					SQL += " FROM lineas ";
					SQL += " where bestado_linea='true' ";
					SQL += " and bvisibletr_linea='true' ";
					SQL += " and cid_ciudad in ('"+ID_CIUDAD+"')";
					if(!ID_LINEA.equals(""))
					{
						SQL += " and vpuerto_linea = '"+ID_LINEA+"'";
					}
				}
	
				// Reads go through BD. A write handle for the sync is opened only when rows exist.
				Cursor c = BD.Bd_query("SELECT", SQL);
	
				// --------------------------------------------------
				// Obtenemos los datos en un ArrayList
				// --------------------------------------------------
			    if (c.moveToFirst()) 
				{
			    	// A separate write handle for the sync, closed after the last row.
			    	Bd BDE = new Bd(ctx);
		    		BDE.abrir("Escribir");
			    	
					do{
						
						String SQL_INSERT;
						String vpuerto_linea = c.getString(0);
						// Line and server entries are added before the sync request, so a line
						// whose sync fails is still listed and polled.
						HashMap<String, String> Server = new HashMap<String, String>();
						Server.put("bdosmaq", c.getString(3));
						Server.put("server", c.getString(4));
						Server.put("linea",c.getString(0));
						Lineas_Nombre.add(c.getString(1));
						Lineas_Id.add(c.getString(0));
						Servers.add(Server);
							
						try 
						{
							JSONObject jObject;
							String DATA_R="";
		
							String vs_variante = c.getString(5);
							String vs_recorrido = c.getString(6);
							String vs_rs_rp = c.getString(7);

							// The request carries the stored version strings. The server answers
							// each part with NEW and the current version VS, and NEW means the
							// local rows must be replaced.
							Map<String, String> params = new HashMap<String, String>();
							params.put("tipo", "VARIANTES_RECORRIDOS");
							params.put("local", "true");
							params.put("imei",IMEI);
							params.put("fcm_id",FCM_ID);
							params.put("vapk", pInfo.versionName);
							params.put("vs_variante",vs_variante);
							params.put("vs_recorrido",vs_recorrido);
							params.put("vs_rs_rp",vs_rs_rp);
							params.put("solo_rs","");
							
		
		
							// Reply shape: OK plus DATA, where DATA is JSON text with VARIANTES,
							// RECORDIDOS and RS, each again JSON text.
							String data = HTTP.post("https://"+ c.getString(4)   + MainActivity.serverUrlLocal, params);
		
							jObject = new JSONObject(data.trim());
		
							Boolean OK = jObject.getBoolean("OK");
		
							String DATA_VR    = jObject.getString("DATA");
							if(OK)
							{

								JSONObject jObject_vr = new JSONObject(DATA_VR);
								String DATA_VARIANTES = jObject_vr.getString("VARIANTES");
								String DATA_RECORRIDOS= jObject_vr.getString("RECORRIDOS");
								// getString throws when RS is absent, so such a reply skips the
								// rest of this line's sync.
								jObject_vr.getString("RS");
									
								// --------------------------------------------------
								// VARIANTES
								// --------------------------------------------------
								JSONObject jObject_v       = new JSONObject(DATA_VARIANTES);
								String DATA_VARIANTES_X    = jObject_v.getString("DATA_VARIANTES");
								String DATA_SENTIDOS_X     = jObject_v.getString("DATA_SENTIDOS");
								Boolean NEW                = jObject_v.getBoolean("NEW");
								String VS                  = jObject_v.getString("VS");

								// Versions are saved only if no row failed to load
								Boolean error=false;

								if(NEW)
								{
									Log.i("NNN V", vs_variante +" x "+ VS + " "+c.getString(4));
								}
							
								// ----------------------------------------------------------
								// Borrar Variantes Recorridos y Sentidos
								// ----------------------------------------------------------
								if(NEW)
								{
									// The line's variants are deleted and reinserted as active and
									// visible, reusing one prepared statement and clearing its
									// bindings between rows.
									SQL_INSERT = "DELETE FROM variantes";
									SQL_INSERT += " where vpuerto_linea='"+ vpuerto_linea +"'";
									BDE.Bd_query("TRANSACCION",SQL_INSERT);
									
									JSONArray jArray = new JSONArray(DATA_VARIANTES_X.trim());
									
									SQL_INSERT  = "INSERT INTO ";
									SQL_INSERT += " variantes";
									SQL_INSERT += " (cvariante_variante,vpuerto_linea,vnombre_comun_variante,bestado_variante,cid_variante,vhtml_color_variante,bvisibletr_variante) " ;
									SQL_INSERT += " VALUES (?,?,?,?,?,?,?) ";
									SQLiteStatement stVariantes = BDE.compileStatement(SQL_INSERT);
									
									for (int i = 0; i < jArray.length(); i++) 
									{
				
										try 
										{
											JSONObject track = jArray.getJSONObject(i);
				
											String cid_v = track.getString("CID_V");
											String nombre_v = track.getString("NOMBRE_V");
				
											stVariantes.bindString(1, cid_v);
											stVariantes.bindString(2, String.valueOf(vpuerto_linea));
											stVariantes.bindString(3, nombre_v);
											stVariantes.bindString(4, "true");
											stVariantes.bindString(5, track.getString("CID_V"));
											stVariantes.bindString(6, track.getString("COLOR_V"));
											stVariantes.bindString(7, "true");
											
											stVariantes.execute();
											stVariantes.clearBindings();
				
										} 
										catch (JSONException e) 
										{
											error=true;
											e.printStackTrace();
										}
				
									}
	
									// The direction names per variant are replaced the same way.
									SQL_INSERT  = "DELETE FROM sentidos where vpuerto_linea='"+ vpuerto_linea + "'";
									BDE.Bd_query("TRANSACCION",SQL_INSERT);
	
									jArray = new JSONArray(DATA_SENTIDOS_X.trim());
	
									SQL_INSERT  = "INSERT INTO ";
									SQL_INSERT += " sentidos";
									SQL_INSERT += " (cid_variante,vnombre_sentido_variante,vvalor_sentido_variante,vpuerto_linea) ";
									SQL_INSERT += " VALUES (?,?,?,?) ";
									SQLiteStatement stSentidos = BDE.compileStatement(SQL_INSERT);
	
									for (int i = 0; i < jArray.length(); i++) 
									{
										try 
										{
											JSONObject track = jArray.getJSONObject(i);
											stSentidos.bindString(1, track.getString("CID_V"));
											stSentidos.bindString(2, track.getString("NOMBRE_S"));
											stSentidos.bindString(3, track.getString("VALOR_S"));
											stSentidos.bindString(4, String.valueOf(vpuerto_linea));
											stSentidos.execute();
											stSentidos.clearBindings();
										} 
										catch (JSONException e) 
										{
											error=true;
											e.printStackTrace();
										}
		
									}

									// An empty vs_rs_rp is stored below, so pass 2 requests the
									// point sets of this line with an empty version.
									vs_rs_rp = "";
		
								}

								// --------------------------------------------------
								// Recorridos
								// --------------------------------------------------
								JSONObject jObject_r = new JSONObject(DATA_RECORRIDOS);
								DATA_R = jObject_r.getString("DATA");
								Boolean NEW_R = jObject_r.getBoolean("NEW");
								String VS_R = jObject_r.getString("VS");
		
								if(NEW_R)
								{
									Log.i("NNN R", vs_recorrido +" x "+ VS_R + " "+c.getString(4));
								}
		
								// The line's routes are replaced together with their schedule
								// fields: day string, time window and detail type.
								if(NEW_R)
								{
									// ----------------------------------------------------------
									// Borrar recorridos
									// ----------------------------------------------------------

									SQL_INSERT  = "DELETE";
									SQL_INSERT += " FROM recorridos";
									SQL_INSERT += " where vpuerto_linea='"+ vpuerto_linea + "'";
									BDE.Bd_query("TRANSACCION",SQL_INSERT);
									
									JSONArray jArray2 = new JSONArray(DATA_R.trim());
								
									SQL_INSERT  = "INSERT INTO ";
									SQL_INSERT += " recorridos";
									SQL_INSERT += " (cid_variante,bestado_recorrido,crecorrido,vdias,time_desde,time_hasta,vpuerto_linea,tipo_detalle_variante) " ;
									SQL_INSERT += " VALUES (?,?,?,?,?,?,?,?) ";
									SQLiteStatement stRecorridos = BDE.compileStatement(SQL_INSERT);
								
									for (int i2 = 0; i2 < jArray2.length(); i2++) 
									{
			
										try 
										{
											JSONObject track = jArray2.getJSONObject(i2);
			
											String cid_variante = track.getString("CID_V");
											String crecorrido = track.getString("CID_R");
											String vdias = track.getString("VDIAS_R");
											String time_desde = track.getString("TDESDE_R");
											String time_hasta = track.getString("THASTA_R");
											String tipo_detalle_variante = track.getString("TIPO_D_VAR");
		
											stRecorridos.bindString(1, cid_variante);
											stRecorridos.bindString(2, "true");
											stRecorridos.bindString(3, crecorrido);
											stRecorridos.bindString(4, vdias);
											stRecorridos.bindString(5, time_desde);
											stRecorridos.bindString(6, time_hasta);
											stRecorridos.bindString(7, String.valueOf(vpuerto_linea));
											stRecorridos.bindString(8, tipo_detalle_variante);
											stRecorridos.execute();
											stRecorridos.clearBindings();
	
										} catch (JSONException e) 
										{
											error=true;
											e.printStackTrace();
										}
		
									}

									vs_rs_rp = "";

								}
								// Stores the versions, binding VS, VS_R and the vs_rs_rp that may
								// have been emptied above.
								if(!error)
								{
									SQL_INSERT  = "update lineas set ";
									SQL_INSERT += "   vs_variante =?";
									SQL_INSERT += ",vs_recorrido=?";
									SQL_INSERT += ",vs_rs_rp    =?";
									SQL_INSERT += " where vpuerto_linea=? ";
		
									SQLiteStatement stLineas = BDE.compileStatement(SQL_INSERT);
									stLineas.bindString(1, VS);
									stLineas.bindString(2, VS_R);
									stLineas.bindString(3, String.valueOf(vs_rs_rp));
									stLineas.bindString(4, String.valueOf(vpuerto_linea));
									stLineas.execute();
								}

							}
						} 
						catch (JSONException e1) 
						{
							e1.printStackTrace();
						} 
						catch (IOException e1) 
						{
							e1.printStackTrace();
						}

					}while(c.moveToNext()); 
					c.close();
					BDE.close();

					// The checklist is rebuilt with every line checked, so pass 2 draws all lines.
					myList     = Lineas_Nombre.toArray(new CharSequence[Lineas_Nombre.size()]);
					bl     = new boolean[myList.length];

					for (int i = 0; i < bl.length; i++) 
					{
						bl[i] = true;
					}

					// run_Bd_todo reads only op and continua; it closes BD and starts pass 2.
					Handler_Bd_todo.postDelayed(new run_Bd_todo(c,op,true), 0);

				}
				else
				{
					// No matching line: run_Bd_todo closes BD and reports that there are no
					// routes.
					Handler_Bd_todo.postDelayed(new run_Bd_todo(c,op,false), 0);
				}
			}

			// ****************************************************************************************************************
			// Recuperar VARIANTES y RECORIDOS
			// ****************************************************************************************************************
			if(op==2)
			{
				
				// BD2 takes the writes of this pass; reads go through BD, opened above.
				BD2.abrir("Escribir");

				String SQL="";
				String SQL_INSERT;
				String cvariante_variante,vpuerto_linea,vnombre_comun_variante,cid_variante,vhtml_color_variante;
				String vnombre_sentido_variante_ida, vnombre_sentido_variante_vuelta;
				ArrayList<LatLng> puntos;
				int posid=0;
				String IDS="";
				
				// One row per visible variant of the checked lines, with the line's colour and
				// name, the city name, the server, the stored point-set version, bdosmaq, and the
				// ida and vuelta direction names.
				SQL = "SELECT";
				SQL = SQL + " cvariante_variante, vpuerto_linea, vnombre_comun_variante, cid_variante, vhtml_color_variante,";
				SQL = SQL + "(SELECT vhtml_color_linea FROM lineas  as l where l.vpuerto_linea= v.vpuerto_linea)as vhtml_color_linea,";
				SQL = SQL + "(SELECT vnombre_linea FROM lineas  as l where l.vpuerto_linea= v.vpuerto_linea)as vnombre_linea,";
				SQL = SQL + "(SELECT vnombre_ciudad FROM ciudades  as c where c.cid_ciudad= (SELECT cid_ciudad from lineas as l where l.vpuerto_linea=v.vpuerto_linea))as vnombre_ciudad,";
				SQL = SQL + "(SELECT servidor_linea FROM lineas  as l where l.vpuerto_linea= v.vpuerto_linea)as servidor_linea,";
				SQL = SQL + "(SELECT vs_rs_rp FROM lineas  as l where l.vpuerto_linea= v.vpuerto_linea)as vs_rs_rp,";
				SQL = SQL + "(SELECT bdosmaq FROM lineas  as l where l.vpuerto_linea= v.vpuerto_linea)as maqs2 ";
				
				SQL = SQL + " ,(SELECT vnombre_sentido_variante FROM sentidos as s where s.cid_variante = v.cid_variante and vvalor_sentido_variante='ida' and s.vpuerto_linea =v.vpuerto_linea) as sentido_ida";
				SQL = SQL + " ,(SELECT vnombre_sentido_variante FROM sentidos as s where s.cid_variante = v.cid_variante and vvalor_sentido_variante='vuelta' and s.vpuerto_linea =v.vpuerto_linea) as sentido_vuelta ";

				SQL = SQL +" FROM variantes as v ";
				SQL = SQL + " where bestado_variante='true' ";
				SQL = SQL + " and bvisibletr_variante='true' ";
				SQL = SQL + " and vpuerto_linea in (" ;
				
				// The IN list comes from the checked lines: ids A, B and C with flags true, false
				// and true give 'A','C'.
				for (int i = 0; i < bl.length; i++) 
				{
					if(bl[i])
					{
						if(posid>0)
						{
							IDS+=",";
						}
						
						IDS+="'"+Lineas_Id.get(i) +"'";
						posid++;
					}
				}
				
				SQL=SQL+IDS+")";
				
				if(!ID_LINEA.equals(""))
				{
				}
				
				SQL=SQL + "  order by vnombre_linea ,vnombre_comun_variante";

				Cursor c = BD.Bd_query("SELECT", SQL);

				if (c.moveToFirst()) 
				{
					do {
						String serv =  c.getString(8);

						cvariante_variante = c.getString(0);
						vpuerto_linea = c.getString(1);
						vnombre_comun_variante = c.getString(2);
						cid_variante = c.getString(3);
						vhtml_color_variante = c.getString(4);

						String vhtml_color_linea  = c.getString(5);
						String vnombre_linea      = c.getString(6);
						String vnombre_ciudad      = c.getString(7);
						String vs_rs_rp = c.getString(9);
						String maqs2 = c.getString(10);
						
						vnombre_sentido_variante_ida   = c.getString(11);
						vnombre_sentido_variante_vuelta = c.getString(12);

						long _todays_s=0;
						long _realday_s=0;
						int id_date=0;
						
						try 
						{
							Calendar c2 = Calendar.getInstance();
							id_date = c2.get(Calendar.DAY_OF_WEEK); // 2 Lunes ..

							String dia = c2.get(Calendar.DATE) +"";
							String mes = (c2.get(Calendar.MONTH)+1) +"";
							String anio = c2.get(Calendar.YEAR)+"";

							_todays_s = c2.getTimeInMillis();

							// Midnight of today in milliseconds, so that todays_s further down is
							// the number of seconds since midnight.
							String FechaInicial = dia+"-"+mes+"-"+anio+" 00:00";
							SimpleDateFormat sdf = new SimpleDateFormat("d-M-yyyy hh:mm");

							_realday_s = sdf.parse(FechaInicial).getTime();

							// Calendar counts Sunday as 1 through Saturday as 7. This maps Monday
							// to 1 through Sunday to 7, the position read in vdias below;
							// Wednesday, 4, becomes 3 and Sunday becomes 7.
							if(id_date==Calendar.SUNDAY){id_date=7;}else{id_date=id_date-1;}

						} 
						catch (ParseException e) 
						{
							e.printStackTrace();
						}

						if(!old_vpuerto_linea.equals(vpuerto_linea))
						{
							news=true;
							old_vpuerto_linea=vpuerto_linea;
						}

						// -------------------------------------------------------
						// Recuperamos RS de server
						// -------------------------------------------------------
						
						if(news)
						{
							
							// Asks only for point sets (solo_rs true) of this variant, sending the
							// line's stored version.
							Map<String, String> params = new HashMap<String, String>();
							params.put("tipo", "VARIANTES_RECORRIDOS");
							params.put("local", "true");
					        params.put("vs_rs_rp",vs_rs_rp);
					        params.put("solo_rs","true");
							params.put("cvariante",""+cid_variante);
	
					        try 
					        {
					        	String data = HTTP.post("https://"+ serv  + MainActivity.serverUrlLocal, params);
	
							    JSONObject jObject = new JSONObject(data.trim());
							    Boolean OK = jObject.getBoolean("OK");
							    
					 			String DATA_RS1 = jObject.getString("DATA");

					 			if(OK) 
								{							
									JSONObject jObject_rs = new JSONObject(new JSONObject(DATA_RS1).getString("RS"));
									String DATA_RS       = jObject_rs.getString("DATA");
									String CRS_RS        = jObject_rs.getString("CRS_RS");
									Boolean NEW_RS       = jObject_rs.getBoolean("NEW");
									String VS_RS         = jObject_rs.getString("VS");
	
									c.isLast();
	
									// With NEW_RS, the line's point rows for this variant's routes
									// are deleted and reinserted in one transaction, and then each
									// route's crs_rs is updated in a second one. The new version
									// is kept in vs_rs_rp and stored after the row.
									if(NEW_RS)
									{
										vs_rs_rp = VS_RS;
	
										Log.i("NNN VR", c.getString(9) +" x "+ VS_RS + " "+serv+ " "+cid_variante);

										Handler_Bd_todo.postDelayed(new run_mensaje("Actualizando Recorridos", true), 0);
										
										BD2.beginTransaction();
										
										// Borrar rsimples
										SQL_INSERT =" DELETE FROM rsimples where vpuerto_linea='"+ vpuerto_linea+"'";
										SQL_INSERT += "  and crecorrido in (";
										SQL_INSERT += "select crecorrido from recorridos where  ";
										SQL_INSERT += "vpuerto_linea='"+ vpuerto_linea+"'";
										SQL_INSERT += " and cid_variante='"+ cid_variante +"')";
	
										BD2.Bd_query("TRANSACCION",SQL_INSERT);
										
										// Each point row carries crs as its order key, the route
										// id and the integer coordinates, all trimmed.
										SQLiteStatement statement = BD2.compileStatement("INSERT  INTO rsimples  (crs,crecorrido,ilat,ilon,vpuerto_linea) VALUES (?,?,?,?,?)");

										JSONArray jArray_rs = new JSONArray(DATA_RS.trim());
										
										for (int i = 0; i < jArray_rs.length(); i++) 
										{
											JSONObject track2 = jArray_rs.getJSONObject(i);
											
											String cid_rs = track2.getString("CID_RS");
											String cid_r2 = track2.getString("CID_R");
											String ilat_rs = track2.getString("ILAT_RS");
											String ilon_rs = track2.getString("ILON_RS");
											
											statement.bindString(1, cid_rs.trim());
											statement.bindString(2, cid_r2.trim());
											statement.bindString(3, ilat_rs.trim());
											statement.bindString(4, ilon_rs.trim());
											statement.bindString(5, vpuerto_linea.trim());
											statement.execute();
											statement.clearBindings();
										}

										BD2.setTransactionSuccessful();
										BD2.endTransaction();

										BD2.beginTransaction();
										SQL_INSERT  = "UPDATE  recorridos    set ";
										SQL_INSERT += "crs_rs          =?";
										SQL_INSERT += "    where  crecorrido   =?";
										SQL_INSERT += "    and  vpuerto_linea  =? ";
										
										statement = BD2.compileStatement(SQL_INSERT);
										
										// CRS_RS pairs each route id with its crs value, which is
										// written into that route's row.
										JSONArray	jArray_crs = new JSONArray(CRS_RS.trim());

										for (int i = 0; i < jArray_crs.length(); i++) 
										{
											JSONObject track2 = jArray_crs.getJSONObject(i);
											
											String crecorrido = track2.getString("CRECORRIDO");
											String crs        = track2.getString("CRS");
		
											statement.bindString(1, crs.trim());
											statement.bindString(2, crecorrido.trim());
											statement.bindString(3, vpuerto_linea);
											statement.execute(); 
											statement.clearBindings();
										}
		
										BD2.setTransactionSuccessful();
										BD2.endTransaction();

									}
			            	    	else
			            	        {
			            	    		// Nothing new for this line, so its later variants skip
			            	    		// the request.
			            	    		news=false;
			            	        }
								}
					        } 
							catch (IOException e) 
							{
								e.printStackTrace();
					        } 
							catch (JSONException e) 
							{
								e.printStackTrace();
							}
							
						}

						// -------------------------------------------------------
						// Pintamos Recorridos
						// -------------------------------------------------------
						long todays_s = (_todays_s - _realday_s) / 1000;

						// todays_s, just above, is the number of seconds since midnight; at 08:30
						// it is 30600, and a route is active when time_desde <= 30600 <=
						// time_hasta. The query takes the points of the first route of this
						// variant that is active now, by state, time window and the day's letter
						// 't' in vdias, sorted by crs.
						SQL  = "select ";
						SQL += "ilat,ilon ";
						SQL += ",crecorrido";
						SQL += ",crs ";
						SQL += ",( select crs_rs from recorridos as rs where rs.crecorrido=r.crecorrido and  rs.vpuerto_linea ='"+ vpuerto_linea + "') as crs_rs ";
						SQL += " from rsimples as r ";
						SQL += " where crecorrido in";
						SQL += "(";
						SQL += "select crecorrido ";
						SQL += " from recorridos ";
						SQL += " where cid_variante="+cid_variante;
						SQL += "  and vpuerto_linea ='"+ vpuerto_linea + "' ";
						SQL += "  and bestado_recorrido='true'";
						SQL += "  and time_desde<="+todays_s;
						SQL += "  and time_hasta>="+todays_s  ;
						SQL += "  and substr(vdias,"+id_date + ",1)='t' limit 1)";
						SQL += "  and vpuerto_linea ='"+ vpuerto_linea + "' ";
						SQL += "  order by crs asc;";
	
						Cursor c2 = BD.Bd_query("SELECT", SQL);
						puntos = new ArrayList<LatLng>();
						PolylineOptions polyline = new PolylineOptions();

						String crs_rs="";

						// The variant's html colour; Color.parseColor throws for a malformed
						// value.
						polyline.color(Color.parseColor(vhtml_color_variante));

						Double.parseDouble(getActivity().getSharedPreferences(getString(R.string.SharedPreferences), Context.MODE_PRIVATE).getString("Esc_linea", "1"));

						polyline.width(getResources().getDimensionPixelSize(R.dimen.map_polyline_size));

						if (c2.moveToFirst()) 
						{
							do
							{
								double dlat = c2.getDouble(0);
								double dlon = c2.getDouble(1);

								// Stored points use the negated integer form, so 19650843 /
								// -600000 is -32.751405.
								dlat=dlat/-600000;
								dlon=dlon/-600000;

								crs_rs = c2.getString(4);

								puntos.add(new LatLng(dlat,dlon));

							} while (c2.moveToNext());
							c2.close();

						}

						// Only variants with points become routes. The polyline is added on the
						// main thread under the key line_variant.
						if(puntos.size()>0)
						{
							polyline.addAll(puntos);

							// The route starts unchecked with "--" times; its polyline is attached
							// when the main thread adds it.
							ListaRecorridos LR = new ListaRecorridos
							(
								vpuerto_linea,		// ID LINEA
								cvariante_variante,	// ID VARIANTE
								vnombre_comun_variante, // vnombre_comun_variante,
								vhtml_color_variante, // vhtml_color_variante,
								vnombre_linea + " - "+vnombre_ciudad,
								vhtml_color_linea,
								vnombre_sentido_variante_ida,		 // NOMBRE_SENTIDO1,
								vnombre_sentido_variante_vuelta,	 // NOMBRE_SENTIDO2,
								false,	   // check_recorrido,
								"--",					 // tida,
								"--",					 // tvuelta,

								"--",							// mida,
								"--",							// mvuelta,
								null,							// polilinea,
								serv,				// SERVER,
								maqs2,						// MAQS,
								null,							// tipo_detalle_variante,

								crs_rs
							);

							Handler_Bd_todo.postDelayed(new run_pinta_mapa(polyline,LR,vpuerto_linea+"_"+cvariante_variante), 0);

						}

						// Stores vs_rs_rp for the line on every row; it holds the new version when
						// NEW_RS came back.
						SQLiteStatement updateLinea = BD2.compileStatement("update lineas set  vs_rs_rp    =? where vpuerto_linea=? ");
						updateLinea.bindString(1, String.valueOf(vs_rs_rp));
						updateLinea.bindString(2, String.valueOf(vpuerto_linea));
						updateLinea.execute();

					} while (c.moveToNext());
					c.close();

					// run_hay_recorridos is queued after every run_pinta_mapa of this pass on the
					// same looper, so Recorridos_Id is complete when it checks. The empty message
					// with visible false changes nothing.
					Handler_Bd_todo.postDelayed(new run_hay_recorridos(c,op), 150);
					Handler_Bd_todo.postDelayed(new run_mensaje("", false), 0);
	
				}
				else
				{
					Handler_Bd_todo.postDelayed(new run_Bd_todo(c,op,false), 0);
				}
				// BD2 is closed at the end of pass 2.
				BD2.close();
			}
		}

        /**
         * Ends a pass on the main thread. op 1 with lines starts pass 2, op 1 without lines
         * reports no routes, and op 2 reports whether routes were drawn.
         */
        private class run_Bd_todo implements Runnable {
            private int op;
            private Cursor c;
            private boolean continua=false;
            public run_Bd_todo(Cursor c,int op,boolean continua) {  this.op=op;this.c=c; this.continua=continua; }
            public void run() {
                // The database is closed for every op value, including ones other than 1 or 2,
                // before pass 2 can open its own in the same field.
                BD.close();
                if (op ==1){
                    if (continua) new Get_Bd_todo(2).start();
                    else
                        hay_recorrido(false);
                }
                if (op ==2) {
                    if (continua)
                        hay_recorrido(true);
                    else
                        hay_recorrido(false);
                }
            }
        }
        /**
         * Decides whether pass 2 produced routes by checking Recorridos_Id on the main thread.
         */
        private class run_hay_recorridos implements Runnable {
            private int op;
            private Cursor c;
            public run_hay_recorridos(Cursor cursor,int op_) { this.op=op_;this.c=cursor; }
            public void run() {
                if (Recorridos_Id.size()>0)
                    Handler_Bd_todo.postDelayed(new run_Bd_todo(c,op,true), 0);
                else
                    Handler_Bd_todo.postDelayed(new run_Bd_todo(c,op,false), 0);
            }
        }

        /**
         * Final step of a load. With routes, the normal menu returns, the list refreshes, the
         * overlay hides and machine polling starts. Without routes, the overlay says there are
         * none here and everything is cleared again.
         */
        private void hay_recorrido(final Boolean hayRecorridos) {
            new Handler().postDelayed(new Runnable() {
                /* espera 700 ms antes de actualizar el menu y las vistas de estado */
                @Override
                public void run() {
                    if (hayRecorridos) {
                        menu_mapa.findItem(R.id.action_search).setVisible(true);
                        menu_mapa.findItem(R.id.action_lineas).setVisible(true);
                        menu_mapa.findItem(R.id.action_opMaq).setVisible(false);
                        menu_mapa.findItem(R.id.action_cerrar_itine).setVisible(false);
                        menu_mapa.findItem(R.id.action_rec_activos).setVisible(false);
                        menu_mapa.findItem(R.id.action_rec_todos).setVisible(false);

                        FMRRecorridosExpAdapter.notifyDataSetChanged();
                        funciones.showHideViewEfect(ctx,FMRStatusRelative,false);
                        funciones.showHideViewEfect(ctx,FMRStatusProgress,false);

                        getMaquinas();

                    } else {
                        FMRStatusText.setText("Sin Recorridos en este lugar");
                        funciones.showHideViewEfect(ctx,FMRStatusRelative,true);
                        funciones.showHideViewEfect(ctx,FMRStatusProgress,false);
                        limpiaRecorridos(0);
                        menu_mapa.findItem(R.id.action_search).setVisible(true);
                        menu_mapa.findItem(R.id.action_lineas).setVisible(true);
                        menu_mapa.findItem(R.id.action_opMaq).setVisible(false);
                        menu_mapa.findItem(R.id.action_cerrar_itine).setVisible(false);
                        menu_mapa.findItem(R.id.action_rec_activos).setVisible(false);
                        menu_mapa.findItem(R.id.action_rec_todos).setVisible(false);
                    }
                }
            }, 700);
        }
        /**
         * Adds the polyline on the main thread, where map objects must be created, then appends
         * the route and its key together so their indexes match.
         */
        private class run_pinta_mapa implements Runnable {
            private PolylineOptions plo;
            private ListaRecorridos LR;
            private String ID;
            public run_pinta_mapa(PolylineOptions plo,ListaRecorridos lr,String id) {
                this.plo=plo;
                this.LR=lr;
                this.ID=id;
            }
            public void run() {
                LR.set_polilinea(FMRMapa.addPolyline(plo));
                Recorridos_array.add(LR);
                Recorridos_Id.add(ID);
            }
        }

        /**
         * Sets the status text only when visible is true; with false, nothing changes.
         */
        private class run_mensaje implements Runnable {
            private String msn;
            private boolean visible=true;
            public run_mensaje(String mensaje,boolean visible) {
                this.msn=mensaje.trim();
                this.visible=visible;
            }
            public void run() {
                if (visible)
                    FMRStatusText.setText(msn);
            }
        }
    }
}
