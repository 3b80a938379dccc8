package cl.fenvaro.transelecon.Fragments;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cl.fenvaro.transelecon.Bd.Bd;
import cl.fenvaro.transelecon.R;
import cl.fenvaro.transelecon.Utils.Functions;
import cl.fenvaro.transelecon.Utils.WakeLocker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import java.util.ArrayList;
import java.util.List;

/**
 * Map screen for routes. It shows the user's position, picks the city whose bounding box contains
 * that position, and loads that city's lines into the filters. Map setup happens in onMapReady and
 * location setup in incioGps.
 */
public class MapaRecorrido extends Fragment implements OnMapReadyCallback,GoogleMap.OnMapClickListener,GoogleMap.OnMapLongClickListener,GoogleMap.OnMyLocationButtonClickListener,GoogleMap.OnMarkerClickListener,GoogleMap.OnMarkerDragListener,GoogleMap.OnCameraChangeListener{

    public Context ctx=null;
    private MapView FMRMapaMapView;
    private Functions funciones;
    private ProgressBar FMRStatusProgress;
    private RelativeLayout FMRStatusRelative;
    private TextView FMRStatusText;
    private Boolean thread_live_TD=false;
    private boolean isOK=false;
    private LocationManager myLocationManager=null;
    private Location mylocation=null;
    private LocationListener myLocationListener = null;
    private Marker yomarker =null;
    private GoogleMap FMRMapa;
    /**
     * Fallback position in degrees, used for the own marker, the camera and the city lookup
     * whenever no last known location is found.
     */
    private double lat = Double.parseDouble("-32.751405");
    private double lon = Double.parseDouble("-70.722695");

    private TextView FRECFiltrosCiudadText,FRECFiltrosRecorridoText;

    private ArrayList<String> Lineas_Id=new ArrayList<String>();
    final List<String> CiudadesF_id= new ArrayList<String>();
    final List<String> CiudadesF_nombre= new ArrayList<String>();
    final List<String> CiudadesF_pos= new ArrayList<String>();

    final List<String> LineasF_id= new ArrayList<String>();
    final List<String> LineasF_nombre= new ArrayList<String>();

    private Boolean map_ready;

    private SharedPreferences prefs ;

    private Menu menu_mapa;
    private Marker iramarker =null;
    private boolean modo_iti=false;

    private ArrayList<Marker> Controles_Marker=new ArrayList<Marker>();

    /**
     * Both hold ids as strings and are reset to an empty string when nothing is selected.
     */
    private String ID_CIUDAD="";
    private String ID_LINEA="";

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Listeners are registered here, after FMRMapa is assigned, because every callback below
        // uses it.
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

        // The map type comes from the "mtipo" preference. Any value other than the four listed
        // leaves the map's default type.
        if (prefs.getString("mtipo", "normal").equals("normal")) {
            FMRMapa.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        } else if (prefs.getString("mtipo", "normal").equals("hibrido")) {
            FMRMapa.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        } else if (prefs.getString("mtipo", "normal").equals("satelite")) {
            FMRMapa.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
        } else if (prefs.getString("mtipo", "normal").equals("terrain")) {
            FMRMapa.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
        }

        // Custom contents are built only for route markers, meaning markers that are not the own
        // marker, not the destination marker and not a control marker.
        FMRMapa.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter()
        {
            @Override
            public View getInfoContents(Marker marker)
            {
                String idirmarker= iramarker!=null?iramarker.getId():"";
                String iyomarker  =yomarker!=null?yomarker.getId():"";

                // indexOf gives -1 for a marker that is not a control marker. The size check only
                // skips the search on an empty list.
                int  indemark=Controles_Marker.size()>0?Controles_Marker.indexOf(marker):-1;

                if(marker!=null) {
                    if(!iyomarker.equals(marker.getId()) && !idirmarker.equals(marker.getId()) && indemark==-1) {
                        View v = getActivity().getLayoutInflater().inflate(R.layout.info_window_layout, null);
                        if (v != null) {

                            TextView MR_info_nrec = (TextView) v.findViewById(R.id.MR_info_nrec);
                            TextView MR_info_tdemi = (TextView) v.findViewById(R.id.MR_info_tdemi);
                            TextView MR_info_mdemi = (TextView) v.findViewById(R.id.MR_info_mdemi);
                            TextView MR_info_vel = (TextView) v.findViewById(R.id.MR_info_vel);

                            // A route marker's title must hold exactly four ';'-separated fields,
                            // e.g. "A;B;C;D" fills the four texts in order. Any other count leaves
                            // the layout's own texts.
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

                        // Outside itinerary mode, touching the own, destination or a control
                        // marker resets the menu to search mode. Returning null below then gives
                        // the map's default contents.
                        if (!modo_iti) {
                            menu_mapa.findItem(R.id.action_search).setVisible(true);
                            menu_mapa.findItem(R.id.action_opMaq).setVisible(false);
                            menu_mapa.findItem(R.id.action_cerrar_itine).setVisible(false);


                            if (Lineas_Id.size() > 0) {
                                menu_mapa.findItem(R.id.action_lineas).setVisible(true);
                            }else{
                                menu_mapa.findItem(R.id.action_lineas).setVisible(true);
                            }

                            menu_mapa.findItem(R.id.action_rec_activos).setVisible(false);
                            menu_mapa.findItem(R.id.action_rec_todos).setVisible(false);
                        }else{

                            // In itinerary mode only the own and destination markers show the
                            // notice; control markers show nothing.
                            if(indemark==-1) {
                                SnackBarShow(FMRMapaMapView, R.color.colorStatusInfo, "En modo Itinerario", -1);
                            }
                        }
                    }

                }


                return null;
            }

            @Override
            public View getInfoWindow(Marker arg0)
            {
                return null;
            }
        });


        // From Android M, location is a runtime permission. map_ready becomes true only once the
        // my-location layer is enabled. Without both grants, the permissions are requested with
        // code 1 and map_ready is left as it was.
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

        // This runs even while permission is pending. incioGps registers updates only when both
        // permissions are held, and otherwise falls back to lat/lon.
        incioGps(0);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Drops any wake lock held through WakeLocker once the screen is visible again.
        if (WakeLocker.isHeld()) {
            WakeLocker.release();
        }


        isOK=false;
        Log.i("TD", "onResume");

        getActivity().registerReceiver(ConnectivityChangeReceiverFrag, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));


        isOK=true;

        thread_live_TD = true;

        // A ready map is only resumed, and location restarts 500 ms later with op 1, which loads
        // machines. Otherwise getMapAsync leads to onMapReady and incioGps(0).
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
     * With op 0 (first start), it places the own marker, centers the camera at zoom 16 and loads
     * the filters. With op 1 it calls getMaquinas after 250 ms. With op 2 (provider switched on),
     * it only re-registers updates and rereads the last known location. With every op, the alert
     * is shown when no location is found.
     */
    private void incioGps(final int op){
        Log.i("OP",op+"");
        // Cleared so a fix from an earlier call is never reused. The position comes only from
        // getLastKnownLocation below.
        mylocation=null;
        // The old listener is removed before it is replaced, so each restart keeps a single
        // registration. myLocationManager is set whenever myLocationListener is, since both are
        // assigned in this method.
        if(myLocationListener!=null){
            myLocationManager.removeUpdates(myLocationListener);
        }
        final int id=op;
        myLocationManager = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);
        myLocationListener = new LocationListener() {
            // Incoming fixes are ignored; the position is read once per call to incioGps.
            @Override
            public void onLocationChanged(Location location) {
            }
            @Override
            public void onProviderEnabled(final String provider) {
                // Once the GPS provider is switched on, location restarts 2 s later with op 2.
                // Other providers are only logged.
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(provider.equals("gps")){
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
        };                   boolean isGPSEnabled = myLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);                   boolean isNetworkEnabled = myLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);                   if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {                       if (getActivity().checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&                               getActivity().checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {                           if (isGPSEnabled) {                               myLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,                                       1000,                                       1, myLocationListener);                               mylocation = myLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);                               if (mylocation == null) {                                   if (isNetworkEnabled) {                                       myLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 1, myLocationListener);                                       mylocation = myLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);                                   }                               }                           } else if (isNetworkEnabled) {                               myLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 1, myLocationListener);                               mylocation = myLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);                           }                           if (mylocation == null) {                               myLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,                                       1000,                                       1, myLocationListener);                               mylocation = myLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);                           }                       }                   } else {                       if (isGPSEnabled) {                           myLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,                                   1000,                                   1, myLocationListener);                           mylocation = myLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);                           if (mylocation == null) {                               if (isNetworkEnabled) {                                   myLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 1, myLocationListener);                                   mylocation = myLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);                               }                           }                       } else if (isNetworkEnabled) {                           myLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 1, myLocationListener);                           mylocation = myLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);                       }                       if (mylocation == null) {                           myLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,                                   1000,                                   1, myLocationListener);                           mylocation = myLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);                       }                   }                   if (mylocation == null ) {                       AlertShow("Atención","No logro Obtener su Posicion, Encienda Ubicacion por GPS o Redes, o pinche en el mapa","Configurar","Cerrar", new Runnable() {                           @Override                           public void run() {                               Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);                               ctx.startActivity(intent);                           }                       });                       if(id==0) {                           yoMarker(new LatLng(lat, lon));                           FMRMapa.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().zoom(16).target(new LatLng(lat, lon)).bearing(0).build()));                       }                   } else {                       if(id==0) {                           yoMarker(new LatLng(mylocation.getLatitude(), mylocation.getLongitude()));                           FMRMapa.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().zoom(16).target(new LatLng(mylocation.getLatitude(), mylocation.getLongitude())).bearing(0).build()));                       }                   }                   final Handler handler = new Handler();                   handler.postDelayed(new Runnable() {                       @Override                       public void run() {                           FMRMapaMapView.post(new Runnable() {                                         @Override                                                       public void run() {                                   if (id == 0) {                                       loadFiltros(0,new Runnable() {
                                           // Runs after the city scan and before any second pass
                                           // for lines. It shows the status panel without the
                                           // spinner, reading "Sin Recorridos".
                                           @Override
                                           public void run() {

                                               funciones.showHideViewEfect(ctx, FMRStatusRelative, true);
                                               funciones.showHideViewEfect(ctx, FMRStatusProgress, false);
                                               // Slides the panel to the bottom edge of the map
                                               // only when its top margin is not already there, so
                                               // repeated calls do not animate again.
                                               if(((RelativeLayout.LayoutParams) FMRStatusRelative.getLayoutParams()).topMargin!=FMRMapaMapView.getHeight()){
                                                   funciones.relativeReziseMarginTopEfect(ctx, FMRStatusRelative, 0, FMRMapaMapView.getHeight());
                                               }

                                               FMRStatusText.setText("Sin Recorridos");





                                           }
                                       });
                                   }

                                   if (id == 1) {
                                       getMaquinas();
                                   }

                                       }
                                   });
                           }                       }, 250);


    }
    /**
     * With id_ciuda 0, it rebuilds the city list from the current or fallback position and picks
     * the containing city. With a positive id, it rebuilds that city's line list. The work runs
     * 250 ms later, on the thread that called this method, against the local database.
     */
    public void loadFiltros(final int id_ciuda,final Runnable runCallback){

        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                Bd Bd=new Bd(ctx);
                Bd.abrir("Leer");


                int distlatmin=0;
                int distlonmin=0;
                int mciu_pos=-1;

                if(id_ciuda==0) {

                    // Database coordinates are degrees times -600000, stored as integers. The
                    // fallback lat -32.751405 gives about 19650843 and lon -70.722695 about
                    // 42433617; the int cast truncates the fraction.
                    distlatmin = mylocation!=null?(int) (mylocation.getLatitude() * 600000) * -1:(int) (lat * 600000) * -1;
                    distlonmin = mylocation!=null?(int) (mylocation.getLongitude() * 600000) * -1:(int) (lon * 600000) * -1;

                    CiudadesF_id.clear();
                    CiudadesF_nombre.clear();
                    // Only active cities with at least one visible line are listed, sorted by
                    // name.
                    Cursor CiudDistV = Bd.Bd_query("SELECT","SELECT cid_ciudad ,vnombre_ciudad,url_map_inside,ilat1_ciudad,ilon1_ciudad,ilat2_ciudad,ilon2_ciudad  " +
                            " FROM ciudades  as c  " +
                            " where bestado_ciudad='true'" +
                            " and (select count(*) from lineas as l where l.cid_ciudad=c.cid_ciudad and bvisibletr_linea='true')>0 "+
                            " order by vnombre_ciudad asc  ");
                    if (CiudDistV.moveToFirst()) {
                        do {


                            CiudadesF_id.add(CiudDistV.getString(0));
                            CiudadesF_nombre.add(CiudDistV.getString(1));

                            // Center of the box: each corner is turned back into degrees and the
                            // two are averaged. For example, 19650000 and 19660000 give -32.75 and
                            // -32.7667, so the center is -32.7583.
                            String lat_pos=""+((CiudDistV.getFloat(3)/-600000)+((CiudDistV.getFloat(5)/-600000)))/2;
                            String lon_pos=""+((CiudDistV.getFloat(4)/-600000)+((CiudDistV.getFloat(6)/-600000)))/2;
                            CiudadesF_pos.add(lat_pos+";"+lon_pos);



                            // Point-in-box test in scaled units: ilat2 <= lat <= ilat1 and ilon1
                            // <= lon <= ilon2. When several boxes match, the last one in name
                            // order wins.
                            if(CiudDistV.getInt(3)>=distlatmin &&    CiudDistV.getInt(5)<=distlatmin  && CiudDistV.getInt(4)<=distlonmin   &&  CiudDistV.getInt(6)>=distlonmin ){
                                mciu_pos=CiudDistV.getPosition();
                            }


                        } while (CiudDistV.moveToNext());
                        CiudDistV.close();
                    }

                    Log.i("PO",mciu_pos+"");

                    // With no listed cities, the selection is cleared and the filter reads
                    // "Seleccione".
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
                Bd.close();



                // The callback runs after the database is closed and before the second pass for
                // lines is queued.
                if (runCallback != null) runCallback.run();



                // A matched city becomes the selection, and its lines load in a second pass. With
                // a positive id, that pass skips the city scan, leaves mciu_pos at -1 and queues
                // nothing further. parseInt throws if the stored city id is not a decimal integer.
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
}
