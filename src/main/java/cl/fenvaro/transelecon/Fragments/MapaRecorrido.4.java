package cl.fenvaro.transelecon.Fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;
import cl.fenvaro.transelecon.Listas.ListaMaquinasMapa;
import cl.fenvaro.transelecon.R;
import cl.fenvaro.transelecon.Utils.ConnectionDetector;
import cl.fenvaro.transelecon.Utils.Functions;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import java.util.ArrayList;
import java.util.List;

public class MapaRecorrido extends Fragment implements OnMapReadyCallback,

        GoogleMap.OnMapClickListener,
        GoogleMap.OnMapLongClickListener,
        GoogleMap.OnMyLocationButtonClickListener,
        GoogleMap.OnMarkerClickListener,
        GoogleMap.OnMarkerDragListener,
        GoogleMap.OnCameraChangeListener{

    public Context ctx = null;

    //variables globales Maps
    private MapView FMRMapaMapView;
    private GoogleMap FMRMapa;
    private Location mylocation = null;
    private Marker yomarker = null;
    /**
     * Default centre, used until a location or a tap replaces it.
     */
    private double lat = Double.parseDouble("-32.751405"), lon = Double.parseDouble("-70.722695");
    private Functions funciones;
    private ArrayAdapter listAdapter;
    private Menu menu_mapa;
    private ConnectionDetector cd;

    // variables globales Lineas
    private CharSequence[] myList = {};
    /**
     * bl is sized from myList only once, when the fragment is built. Whenever myList is replaced,
     * bl must be reassigned to the same length, or the multi-choice dialog gets a checked array
     * that does not match its items.
     */
    private boolean[] bl = new boolean[myList.length];
    private ArrayList<String> Lineas_Id = new ArrayList<>();
    private ArrayList<String> Recorridos_Id = new ArrayList<>();
    private ArrayList<String> Maquinas_Id = new ArrayList<>();
    private ArrayList<ListaMaquinasMapa> Maquinas_array = new ArrayList<>();

    private boolean cam_sigue_yo = false, cam_sigue_maq = false, mueve_mapa = false;
    private Marker marker_visible = null;
    private float zoom_ant = 0;
    private boolean desde_buscar = false;
    private double Esc_zoom_icono = 1.0;

    // iterario
    private Marker iramarker=null; // marker puesto al costado de mi posicion cuando abro el itinerario
    /**
     * An empty string means no machine is selected.
     */
    private String id_maquina ="";
    private boolean modo_iti = false;

    private ArrayList<String> Iconos_Id = new ArrayList<>();
    private ArrayList<BitmapDescriptor> Iconos = new ArrayList<>();

    private Dialog dialogSearchItem;

    private ProgressBar FMRStatusProgress ;
    private TextView FMRStatusText ;
    private RelativeLayout FMRStatusRelative ;

    @Override
    public boolean onMyLocationButtonClick() {
        if (modo_iti == false) {
            if (mylocation == null) {
                SnackBarShow(FMRMapaMapView, R.color.colorStatusBad, "Sin Ubicacion", -1);
            }

            // Only with a known location does this reset the menu, move the user's marker and
            // reload routes. Otherwise only the error snackbar is shown.
            if (mylocation != null) {
                id_maquina="";
                ((Menu) menu_mapa).findItem(R.id.action_search).setVisible(true);
                ((Menu) menu_mapa).findItem(R.id.action_lineas).setVisible(true);
                ((Menu) menu_mapa).findItem(R.id.action_opMaq).setVisible(false);
                ((Menu) menu_mapa).findItem(R.id.action_cerrar_itine).setVisible(false);
                ((Menu) menu_mapa).findItem(R.id.action_rec_activos).setVisible(false);
                ((Menu) menu_mapa).findItem(R.id.action_rec_todos).setVisible(false);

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
                SnackBarShow(FMRMapaMapView, R.color.colorStatusBad, "No obtengo su posicion, Intende de nuevo", -1);
            }

            marker_visible = null;
            cam_sigue_maq = false;
            cam_sigue_yo = true;
            mueve_mapa=false;
        } else {
            SnackBarShow(FMRMapaMapView, R.color.colorStatusInfo, "Modo Itinerario", -1);
        }
        // Returning false keeps the map's default behaviour, which also moves the camera to the
        // device location.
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

    public void onmapclick(LatLng lng) {

        if (modo_iti == false) {
            boolean mueve_maps =false;

            // A reload is needed when the tapped point is at least 0.02 degrees from the stored
            // lat/lon on either axis. For example, going from -32.75 to -32.73 reloads. lat/lon
            // are overwritten on every move, so the distance is measured from the previous point
            // only.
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

            // While following, with a machine selected or in drag mode, a tap only leaves that
            // state and restores the menu. A further tap is needed to move the user's marker.
            if (cam_sigue_maq || (marker_visible != null) || cam_sigue_yo || mueve_mapa) {
                // Leaving drag mode reloads only when no routes are loaded yet.
                if (mueve_mapa && (Recorridos_Id.size()==0) ){
                    getRecorridos();
                }
                marker_visible = null;
                cam_sigue_maq = false;
                cam_sigue_yo = false;
                mueve_mapa=false;
                id_maquina="";
                ((Menu) menu_mapa).findItem(R.id.action_search).setVisible(true);
                ((Menu) menu_mapa).findItem(R.id.action_opMaq).setVisible(false);
                ((Menu) menu_mapa).findItem(R.id.action_cerrar_itine).setVisible(false);
                // The lines action is shown only when lines exist.
                if (Lineas_Id.size()>0) {
                ((Menu) menu_mapa).findItem(R.id.action_lineas).setVisible(true);
                }
                ((Menu) menu_mapa).findItem(R.id.action_rec_activos).setVisible(false);
                ((Menu) menu_mapa).findItem(R.id.action_rec_todos).setVisible(false);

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
                // lat/lon are overwritten only after mueve_maps was computed from their previous
                // values.
                this.lat = lng.latitude;
                this.lon = lng.longitude;
                yoMarker(lng);
                if (mueve_maps){
                    getRecorridos();
                }
            }
        } else {
            // In itinerary mode a tap only moves the user's marker, with no camera move and no
            // reload.
            yoMarker(lng);
        }
    }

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
                // Any marker other than the user's own or iramarker is treated as a machine. It is
                // followed, and its id is stored.
                if (!marker.getId().equals(iramarkerId)) {

                    marker_visible = marker;
                    cam_sigue_yo = false;
                    cam_sigue_maq = true;
                    mueve_mapa=false;

                     ((Menu) menu_mapa).findItem(R.id.action_search).setVisible(false);
                     ((Menu) menu_mapa).findItem(R.id.action_lineas).setVisible(false);
                    ((Menu) menu_mapa).findItem(R.id.action_opMaq).setVisible(true);
                    ((Menu) menu_mapa).findItem(R.id.action_cerrar_itine).setVisible(false);
                    ((Menu) menu_mapa).findItem(R.id.action_rec_activos).setVisible(false);
                    ((Menu) menu_mapa).findItem(R.id.action_rec_todos).setVisible(false);

                    for (ListaMaquinasMapa lm : Maquinas_array) {
                        if (lm.get_marker_maquina().getId().equals(marker.getId())) {
                            // Maquinas_array and Maquinas_Id are parallel lists, so the index
                            // found in one picks the id in the other. Both must be filled and
                            // cleared together, in the same order.
                            int chk = Maquinas_array.indexOf(lm);
                            id_maquina = Maquinas_Id.get(chk);
                            break;
                        }
                    }
                    return false;
                } else {
                    // Tapping the itinerary-side marker removes it.
                    iramarker.remove();
                    iramarker=null;
                }
            }
        }
    // false keeps the map's default marker handling: centring on the marker and opening its info
    // window.
    return false;
    }

    @Override
    public void onCameraChange(final CameraPosition position) {

        if (zoom_ant != position.zoom){

            // Above zoom 11, re-animates to the same target, bearing and zoom with tilt forced
            // back to 45. This is skipped while following a machine or coming from a search.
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
            // zoom_ant is updated before the posted runnables run. The tilt animation they start
            // fires onCameraChange again with the same zoom, so that call takes the pan-only
            // branch instead of looping.
            zoom_ant = position.zoom;

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    double zoom_iconos = Esc_zoom_icono;

                    // Icon scale by zoom band: below 10 gives 0.2, 10 to under 13 gives 0.4, 13 to
                    // under 15 gives 0.6, 15 to under 17 gives 0.8, and 17 or more gives 1. For
                    // example, zoom 14.5 gives 0.6.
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
                    // Drops the cached icons and clears every machine's rendered flag, so icons
                    // are produced again at the new scale.
                    Iconos_Id.clear();
                    Iconos.clear();
                    for (ListaMaquinasMapa d : Maquinas_array) {
                        d.set_rendered_icono(false);
                    }
                }
            }, 0);

        }else{
            if (mueve_mapa) { //mapa se mueve, user soltó
                yoMarker(position.target);
            }
        }
    }

    @Override
    public void onMarkerDragEnd(Marker marker) {

        if (modo_iti == false) {
            boolean mueve_maps =false;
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

                // Ending a drag always leaves follow, selection and drag modes, then recentres on
                // the drop point.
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
            SnackBarShow(FMRMapaMapView, R.color.colorStatusInfo, "Modo Itinerario", -1);
        }
    }

    private void dialogSearchItem(final Context ctx , String titulo , List<String> valores_lista , AdapterView.OnItemClickListener onItemClickListener , DialogInterface.OnDismissListener onDismissListener ) {

        // The dialog is built only while no instance exists. The Cerrar button sets it back to
        // null before dismissing, so the next call can build it again.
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
                    // Filtering with null brings back the full list when the query is emptied.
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

            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(_searchView.getWindowToken(), 0);

            AlertDialog.Builder builder;
            // API 21 and below use the AppCompat dialog style; newer versions use the default.
            if (Build.VERSION.SDK_INT <= 21) {
                builder = new AlertDialog.Builder(ctx, R.style.AppCompatAlertDialogStyle);
            } else {
                builder = new AlertDialog.Builder(ctx);
            }

            builder.setTitle(titulo);
            // Not cancelable, so back or an outside tap cannot close it without also clearing
            // dialogSearchItem.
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

            // Colours the title and divider through framework view ids looked up by name. Any
            // failure is only logged, and the dialog stays up with default colours.
            try {
                Resources resources = dialogSearchItem.getContext().getResources();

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

    public void multidialog() {
        AlertDialog.Builder alertdialogbuilder = new AlertDialog.Builder(getActivity());
        alertdialogbuilder.setTitle("Lineas")
                .setMultiChoiceItems(myList, bl, new DialogInterface.OnMultiChoiceClickListener() {
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                    }
                })
                .setPositiveButton("Cerrar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Without a connection, closing the dialog reloads nothing, and the checks
                        // stay in bl for next time.
                        if (cd.isConnectingToInternet()) {

                            funciones.showHideViewEfect(ctx, FMRStatusRelative, true);
                            funciones.showHideViewEfect(ctx, FMRStatusProgress, true);

                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) FMRStatusRelative.getLayoutParams();
                            // The status panel is moved only when it is not already at the map's
                            // height.
                            if (params.topMargin != FMRMapaMapView.getHeight()) {
                                funciones.relativeReziseMarginTopEfect(ctx, FMRStatusRelative, 0, FMRMapaMapView.getHeight());
                            }
                            FMRStatusText.setText("Cargando ...");

                            // After 500 ms, work is posted to the map view so it runs on its UI
                            // thread. Routes are cleared before the load starts.
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    FMRMapaMapView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            limpiaRecorridos(1);
                                            Get_Bd_todo get_bd_todo = new Get_Bd_todo(2);
                                            get_bd_todo.start();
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

}
