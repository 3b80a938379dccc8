package cl.fenvaro.transelecon.Fragments;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cl.fenvaro.transelecon.Bd.Bd;
import cl.fenvaro.transelecon.Listas.ListaCompromisos;
import cl.fenvaro.transelecon.Listas.ListaMaquinasMapa;
import cl.fenvaro.transelecon.Listas.ListaRecorridos;
import cl.fenvaro.transelecon.R;
import cl.fenvaro.transelecon.Utils.ConnectionDetector;
import cl.fenvaro.transelecon.Utils.ExpandableListAdapter;
import cl.fenvaro.transelecon.Utils.Functions;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.ui.IconGenerator;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Map fragment for routes: a filter panel picks a city and a line, and a "Buscar" broadcast moves
 * the camera to a searched place and marks it.
 */
public class MapaRecorrido extends Fragment implements OnMapReadyCallback,GoogleMap.OnMapClickListener,GoogleMap.OnMapLongClickListener,GoogleMap.OnMyLocationButtonClickListener,GoogleMap.OnMarkerClickListener,GoogleMap.OnMarkerDragListener, GoogleMap.OnCameraChangeListener{
    /** Broadcast and threads messages */
    public static final String ACTION =  "mybus.FragCOM";
    public Context ctx = null;
    private TCompromisos TTCompromisos;
    private Boolean thread_live_TD = false;
    private Bd BD, BD2;
    private Functions funciones;
    private ConnectionDetector cd;
    private boolean isOK = false;
    private Menu menu_mapa;
    /** SUPER CAMPOS */
    private Dialog dialogSearchItem;
    private DatePickerDialog FMRHeaderFechaDPD;
    private ArrayAdapter listAdapter;
    /** XML Fields */
    private static View FMMRootView;
    private LinearLayout FMRHeaderLinear;
    private TextView FMRHeaderPersonaText, FMRHeaderFechaText;
    private RelativeLayout FMRStatusRelative;
    private TextView FMRStatusText;
    private ProgressBar FMRStatusProgress;
    private ExpandableListView FMRRecorridosExpList;
    private ExpandableListAdapter FMRRecorridosExpAdapter;
    private TextView FMRFooterText;
    private MapView FMRMapaMapView;
    private GoogleMap FMRMapa;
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
    private ArrayList<String> Compromisos_Id = new ArrayList<>();
    private ArrayList<ListaCompromisos> Compromisos_array =  new ArrayList<>();
    private ArrayList<ArrayList<?>> CompromisosDetalle_array =new ArrayList<>();
    private LocationManager  myLocationManager  = null;
    private Location mylocation                 = null;
    private LocationListener myLocationListener = null;
    private Marker yomarker                     = null;
    private double lat                          = Double.parseDouble("-32.751405");
    private double lon                          = Double.parseDouble("-70.722695");
    private double lat_ant                      = Double.parseDouble("-32.751405");
    private double lon_ant                      = Double.parseDouble("-70.722695");

    /** Filtros **/
    private CharSequence[] myList = {};
    /**
     * Sized from myList when the object is built, so it has length 0, and giving myList a new
     * array later does not resize it.
     */
    private boolean bl[] = new boolean[myList.length];
    private Get_Maquinas_HTTP GMMH;
    private ArrayList<String> Lineas_Nombre = new ArrayList<>();
    private ArrayList<String> Lineas_Server = new ArrayList<>();
    private ArrayList<String> Lineas_Id     = new ArrayList<>();
    private ArrayList<ListaRecorridos> Recorridos_array =  new ArrayList<>();

    private ArrayList<String> Recorridos_Id                     = new ArrayList<>();
    ArrayList<HashMap<String, String>> Servers                  = new ArrayList<HashMap<String, String>>();
    private ArrayList<String> Maquinas_Id                       = new ArrayList<>();
    private ArrayList<ListaMaquinasMapa> Maquinas_array                = new ArrayList<ListaMaquinasMapa>();

    private boolean cam_sigue_yo    = false;
    private boolean cam_sigue_maq   = false;
    private boolean mueve_mapa      = false;
    private Marker marker_visible   = null;
    private float zoom_ant          = 0;
    private boolean desde_buscar    = false;
    private double Esc_zoom_icono   = 1;
    private Marker iramarker         = null;
    private String id_maquina       = "";
    private boolean modo_iti        = false;
    private ArrayList<String>           Iconos_Id = new ArrayList<>();
    private ArrayList<BitmapDescriptor> Iconos    = new ArrayList<BitmapDescriptor>();
    private ArrayList<Marker> Controles_Marker    = new ArrayList<>();

    private String ID_CIUDAD = "";
    private String ID_LINEA = "";
    /**
     * CiudadesF_id, CiudadesF_nombre and CiudadesF_pos are parallel lists: index i in each must
     * describe the same city, and pos holds "lat;lon".
     */
    final List<String> CiudadesF_id = new ArrayList<>();
    final List<String> CiudadesF_nombre = new ArrayList<>();
    final List<String> CiudadesF_pos = new ArrayList<>();
    /**
     * LineasF_id and LineasF_nombre are parallel in the same way, one index per line.
     */
    final List<String> LineasF_id = new ArrayList<>();
    final List<String> LineasF_nombre = new ArrayList<>();


/********************************************************************************************************************************* */
    /** Broadcast filter */
    private final BroadcastReceiver BroadcastFrag = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // If the extras bundle or the MSN or TIPO key is missing, this throws, since toString
            // is called on the result.
            String msn = intent.getExtras().getString("MSN").toString().trim(); // MSN: "lat;lon;texto" para el tipo Buscar
            String tipo = intent.getExtras().getString("TIPO").toString().trim();// Segun el tipo se activa una funcion
            Log.i("ASD", tipo);
            // Only TIPO "Buscar" acts; any other type is just logged.
            if (tipo.equals("Buscar")){
                final String msn2 = msn;
                //MARKER AL USUARIO
                desde_buscar = true;
                cam_sigue_maq    = false;
                cam_sigue_yo     = false;
                marker_visible   = null;
                mueve_mapa         = false;

                // The map work runs 1200 ms later on this thread's looper, so FMRMapa must be
                // non-null by then or the task throws.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Needs at least three parts; a ';' inside the text would cut the label at
                        // that point.
                        String[] locparts = msn2.split(";");
                        Double lat = Double.parseDouble(locparts[0]);
                        Double lon = Double.parseDouble(locparts[1]);

                        float zoom = FMRMapa.getCameraPosition().zoom;
                        // Only the bearing carries over; zoom is fixed at 14 below. The person
                        // marker is set 0.004 degrees north-east of the target, e.g. -32.751405
                        // becomes -32.747405, so the two markers do not overlap.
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
                        // Only one searched-place marker is kept at a time; the earlier one is
                        // removed before a new one is added.
                        iramarker = null;
                        if (iramarker==null){
                            IconGenerator iconFactory = new IconGenerator(ctx);
                            iconFactory.setStyle(3);
                            // The third MSN part is both the marker's label and its snippet.
                            Bitmap icon = iconFactory.makeIcon(locparts[2]);
                            Marker nomarker = FMRMapa.addMarker(new MarkerOptions().position(new LatLng(lat, lon))
                                    .icon(BitmapDescriptorFactory.fromBitmap(icon))
                                    .flat(false)
                                    .snippet(locparts[2]));
                            iramarker = nomarker;
                        }


                        /** CAMBIAR PROPIEDADES POR DEFECTO **/
                        desde_buscar = false;
                        // Both filter IDs are emptied before getRecorridos, so it runs with "" for
                        // city and line.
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
        @Override
        public void onReceive(Context context, Intent intent) {
            final Handler handler = new Handler();
            // Only logs the state; a new detector is built for each broadcast.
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
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Throws if the fragment is added without a container, since container is null then.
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
        // MapView needs the lifecycle forwarded by hand; onResume is called at once so the map
        // starts drawing without waiting for the fragment's own resume.
        FMRMapaMapView.onCreate(savedInstanceState);
        FMRMapaMapView.onResume();
        try {
            // Must run before BitmapDescriptorFactory is used for markers; a failure is only
            // printed and setup goes on.
            MapsInitializer.initialize(getActivity().getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }

        FMRFooterText = (TextView) FMMRootView.findViewById(R.id.FMRFooterText);

        FMRStatusRelative.setVisibility(View.VISIBLE);
        FMRStatusText.setText("Cargando ...");
        FMRStatusText.setVisibility(View.VISIBLE);
        FMRStatusProgress.setVisibility(View.VISIBLE);

        BD = new Bd(ctx);
        // The file name is the decimal form of the resource id, not the text of the string, so
        // changing that id changes which file is read.
        prefs       = getActivity().getSharedPreferences(String.valueOf(R.string.SharedPreferences), Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        BD   = new Bd(ctx);
        BD2  = new Bd(ctx);

        // The accent tint is set by hand only on API 21 and below.
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
            FMRStatusProgress.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.colorAccent), PorterDuff.Mode.SRC_IN);
        }

        ID_PERSONA = null;
        adapter_exp();
        map_ready = false;

        //CARGAR FILTROS - CLICKS
        FRECFiltrosCiudadText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // SELECCIONAR Ciudad
                dialogSearchItem(ctx, "Seleccione Ciudad", CiudadesF_nombre, new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> listView, View view, int position, long rowId) {
                        // position is an index into the adapter, so indexOf maps the chosen name
                        // back into the parallel lists. With duplicate names, the first match
                        // wins.
                        FRECFiltrosCiudadText.setText(CiudadesF_nombre.get(CiudadesF_nombre.indexOf(listAdapter.getItem(position))));
                        ID_CIUDAD = CiudadesF_id.get(CiudadesF_nombre.indexOf(listAdapter.getItem(position)));

                        //Ir a coordenada seccionada
                        String[] arr_loc = CiudadesF_pos.get(CiudadesF_nombre.indexOf(listAdapter.getItem(position))).split(";");
                        // Overwrites the fields lat and lon; the city position also becomes the
                        // person marker's spot.
                        lat                    = Double.parseDouble(arr_loc[0]);
                        lon                    = Double.parseDouble(arr_loc[1]);
                        yoMarker(new LatLng(lat,lon));
                        // Keeps the current zoom and bearing; only the target and the 45-degree
                        // tilt change.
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
                        // Set to null so a later dialogSearchItem call starts a new dialog; the
                        // dismiss listener does nothing.
                        dialogSearchItem = null;

                        // Lines load only when isOK is true. parseInt throws if ID_CIUDAD is not
                        // numeric.
                        if (isOK){
                            loadFiltros(Integer.parseInt(ID_CIUDAD), new Runnable() { @Override
                                public void run() {
                                // Picks the first line by default, which throws if loadFiltros
                                // leaves LineasF_nombre empty.
                                FRECFiltrosRecorridoText.setText(LineasF_nombre.get(0));
                                ID_LINEA = LineasF_id.get(0);
                            } });

                        }
                    }
                }, new DialogInterface.OnDismissListener() {
                    @Override public void onDismiss(DialogInterface dialog) { }});
            }
        });
        //CARGAR FILTROS - CLICKS
        FRECFiltrosRecorridoText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // SELECCIONAR LINEA
                dialogSearchItem(ctx, "Seleccione Recorrido", LineasF_nombre, new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> listView, View view, int position, long rowId) {
                        FRECFiltrosRecorridoText.setText(LineasF_nombre.get(LineasF_nombre.indexOf(listAdapter.getItem(position))));
                        // Same name-to-index mapping as for cities; no camera move for a line.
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
            @Override
            public void onClick(View v) {
                // Shows the status overlay and hides the filters before the search. ID_CIUDAD and
                // ID_LINEA may still be "" if nothing was picked.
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
            @Override
            public void onClick(View v) {
                funciones.showHideViewEfect(ctx, FMRFiltroRelative, false);
            }
        });


        return FMMRootView;
    }

}
