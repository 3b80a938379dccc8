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
import android.database.sqlite.SQLiteStatement;
import android.graphics.Color;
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
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import cl.fenvaro.transelecon.Bd.Bd;
import cl.fenvaro.transelecon.Listas.ListaCompromisos;
import cl.fenvaro.transelecon.Listas.ListaRecorridos;
import cl.fenvaro.transelecon.MainActivity;
import cl.fenvaro.transelecon.R;
import cl.fenvaro.transelecon.Utils.ConnectionDetector;
import cl.fenvaro.transelecon.Utils.ExpandableListAdapter;
import cl.fenvaro.transelecon.Utils.Functions;
import cl.fenvaro.transelecon.Utils.HTTP;
import cl.fenvaro.transelecon.Utils.WakeLocker;

import com.diegocarloslima.fgelv.lib.WrapperExpandableListAdapter;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host activity must be an AppCompatActivity with a support action bar, because onCreateView
 * and the menu handler cast getActivity() and set its subtitle. Work that touches views runs on
 * the main thread through Handlers created there. The two inner thread classes read and write this
 * fragment's fields directly.
 */
public class  Recorridos extends Fragment {
    //Elements
    private  ExpandableListView     FRECBodyExpList;
    /**
     * Built once in adapter_exp. Its group views read Recorridos_array by position, so the list is
     * refreshed by changing the displayed lists in place and then calling notifyDataSetChanged,
     * never by assigning new list objects.
     */
    private  ExpandableListAdapter  FRECBodyExpAdapter;

    /**
     * Status overlay with a progress bar and a message. It is shown while loading or when nothing
     * is listed. Its top margin is set to the header height whenever the header is visible, so the
     * header stays uncovered.
     */
    private  RelativeLayout         FRECStatusRelative;
    private  ProgressBar            FRECStatusProgress;
    private  TextView               FRECStatusText;
    private  TextView               FRECFooterText;


    private  LinearLayout           FRECHeaderLinear;
    private  TextView               FRECHeaderCiudadText;
    private  TextView               FRECHeaderLineaText;

    //
    private Dialog dialogSearchItem;
    /**
     * Adapter of the picker dialog that is currently open. Item clicks read the chosen name from
     * this adapter rather than from the full list, because typing in the search box filters it and
     * shifts positions.
     */
    private ArrayAdapter listAdapter;





    /**
     * Kept from onCreateOptionsMenu so the two mode items can swap visibility.
     * onOptionsItemSelected dereferences it, so the menu must have been created first.
     */
    private Menu menu_rec;

    /**
     * Taken from the container in onCreateView. The loaders, dialogs and database handles all use
     * it.
     */
    public   Context    ctx             = null;
    /**
     * Being static, it is shared by every instance of this class and holds whichever root view was
     * inflated last.
     */
    private  static View FMMRootView    ;
    private  Bd         BD;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    private  ConnectionDetector cd;
    private  Functions          funciones;

    /**
     * Run flag shared by the loader loops and run_update. It is set to false on pause, stop, view
     * destruction, at the start of getRecorridos and when switching to "Todos" in
     * onOptionsItemSelected. While it is false, run_update leaves the lists alone and the polling
     * loop exits.
     */
    private  Boolean    thread_live_TD= false;
    
    /**
     * Action string used both by the BroadcastFrag filter registered in onResume and by the
     * intents that BroFrame sends.
     */
    public  static final String ACTION = "Pentacrono.FragCOM";
    private  boolean isOK= false;



    private ArrayList<String>       Compromisos_Id = new ArrayList<String>();
    private ArrayList<ListaCompromisos> Compromisos_array = new ArrayList<ListaCompromisos>();
    private ArrayList<ArrayList<?>> CompromisosDetalle_array = new ArrayList<ArrayList<?>>();


     /**
      * Parallel lists filled by loadHeader(0), in name order: index i of the id list matches index
      * i of the name list. Pickers map a chosen name back to its id with indexOf, so duplicate
      * names always resolve to the first match.
      */
     final List<String> Ciudades_id= new ArrayList<String>();
     final List<String> Ciudades_nombre= new ArrayList<String>();
    /**
     * Id of the chosen city as a string, or null until a city is chosen. It is parsed with
     * Integer.parseInt before the city's lines are reloaded.
     */
    private String ID_CIUDAD;
    final List<String> Lineas_id= new ArrayList<String>();
    final List<String> Lineas_nombre= new ArrayList<String>();
    private String ID_LINEA;
    

    private String  nombre_empresa;
    private String  servidor_empresa;
    private String  basedato_empresa;

    /**
     * Displayed set. Recorridos_Id and Recorridos_array are parallel and keyed "line_variant", and
     * Recorridos_array_array_hijos holds each entry's route rows at the same index. The entries
     * are the same objects as in the base set, so a setter called through either set is seen in
     * both.
     */
    public  ArrayList<ListaRecorridos>        Recorridos_array                  = new ArrayList<ListaRecorridos>();
    private ArrayList<String>                 Recorridos_Id                     = new ArrayList<String>();
    private ArrayList<ArrayList<?>>           Recorridos_array_array_hijos      = new ArrayList<ArrayList<?>>();
    private ArrayList<ArrayList<?>>           Recorridos_array_array_hijos_clean   = new ArrayList<ArrayList<?>>();

    /**
     * Base set built by an op 0 loader, with the same three-list layout and key format as the
     * displayed set. It has one entry per variant that owns at least one active route, in
     * variant-name order. The displayed set is rebuilt only from this set.
     */
    public  ArrayList<ListaRecorridos>      Recorridos_arrayO               = new ArrayList<ListaRecorridos>();
    private ArrayList<String>               Recorridos_IdO                  = new ArrayList<String>();
    private ArrayList<ArrayList<?>>         Recorridos_array_array_hijosO   = new ArrayList<ArrayList<?>>();




    private String  modo       = "activos";
    /**
     * mylocation holds the latest fix. incioGps and the listener replace it, and the loader reads
     * it for its city filter and poll requests. It stays null when no provider yields a position.
     */
    private LocationManager myLocationManager=null;
    private Location mylocation=null;
    private LocationListener myLocationListener=null;

    /**
     * False until incioGps(0) runs the first full load. After that, a resume that still has
     * displayed rows only restarts the polling loop (loader op 1).
     */
    private Boolean creado = false;
    /**
     * The Update_recorridos pass that is running, or null. run_bd_recorridos starts a new pass
     * only while this is null, and the pass sets it back to null when its run ends.
     */
    private Update_recorridos Udr = null;


    
    public Recorridos() {
        // Required empty public constructor

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Required so that onCreateOptionsMenu and onOptionsItemSelected are called for this
        // fragment.
        setHasOptionsMenu(true);
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState) {
        // The container must be non-null here, because the context comes from it rather than from
        // the activity.
        ctx=container.getContext();
        cd = new ConnectionDetector(ctx);
        FMMRootView=inflater.inflate(R.layout.fragment_recorrido, container, false);
        funciones=new Functions();



        FRECStatusRelative = (RelativeLayout)FMMRootView.findViewById(R.id.FMRStatusRelative);
        FRECStatusProgress = (ProgressBar)FMMRootView.findViewById(R.id.FMRStatusProgress) ;
        FRECStatusText     = (TextView)FMMRootView.findViewById(R.id.FRECStatusText);

        FRECHeaderLinear      = (LinearLayout)FMMRootView.findViewById(R.id.FRECHeaderLinear);
        FRECHeaderCiudadText  = (TextView)FMMRootView.findViewById(R.id.FRECHeaderCiudadText);
        FRECHeaderLineaText   = (TextView)FMMRootView.findViewById(R.id.FRECHeaderLineaText);
        // The header starts hidden because the fragment opens in "activos" mode, which needs no
        // line choice.
        FRECHeaderLinear.setVisibility(View.GONE);


        ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle("Activos");

        FRECBodyExpList        = (ExpandableListView)FMMRootView.findViewById(R.id.FRECBodyExpList);
        FRECFooterText   = (TextView)FMMRootView.findViewById(R.id.FRECFooterText);
        // The overlay starts visible with "Cargando ..." and stays that way until
        // run_bd_recorridos hides it or replaces the text.
        FRECStatusRelative.setVisibility(View.VISIBLE);
        FRECStatusText.setText("Cargando ...");
        FRECStatusText.setVisibility(View.VISIBLE);
        FRECStatusProgress.setVisibility(View.VISIBLE);
        BD= new Bd(ctx);
        //--------------------------------------------------------Preferencias
        prefs = getActivity().getSharedPreferences( getString(R.string.SharedPreferences),Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
     
       //-------------------------------------------------------------------
        FRECHeaderCiudadText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogSearchItem(ctx,"Seleccione Ciudad",Ciudades_nombre,new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
                        // getItem returns the item from the filtered list, and indexOf maps it
                        // back to its index in the full parallel lists. For example, with names
                        // [A, B, C] filtered down to [C], position 0 gives C, index 2 and
                        // therefore Ciudades_id.get(2).
                        FRECHeaderCiudadText.setText(  Ciudades_nombre.get(  Ciudades_nombre.indexOf(  listAdapter.getItem(position)  )  ));
                        ID_CIUDAD= Ciudades_id.get( Ciudades_nombre.indexOf(  listAdapter.getItem(position)  ));

                        dialogSearchItem.dismiss();
                        // Cleared so that the next dialogSearchItem call builds a fresh dialog;
                        // that method does nothing while this field is non-null.
                        dialogSearchItem=null;

                        if (isOK){
                            // loadHeader with the parsed city id refills Lineas_id and
                            // Lineas_nombre before the callback reads them, and the callback runs
                            // on the main thread.
                            loadHeader(Integer.parseInt(ID_CIUDAD),new Runnable() {
                                @Override
                                public void run() {
                                    // The previous line does not belong to the new city, so the
                                    // choice is reset before deciding whether to auto-pick one.
                                    ID_LINEA=null;
                                    FRECHeaderLineaText.setText("Seleccione");
                                    if(Lineas_id.size()==1){
                                        funciones.showHideViewEfect(ctx, FRECStatusRelative, true, null);
                                        funciones.showHideViewEfect(ctx, FRECStatusProgress, true, null);
                                        FRECStatusText.setText("Cargando ... ");
                                        FRECHeaderLineaText.setText(Lineas_nombre.get(0));
                                        ID_LINEA=Lineas_id.get(0);
                                        if (isOK){
                                            // getRecorridos runs on the main thread 300 ms later,
                                            // after the overlay has been shown with "Cargando
                                            // ...".
                                            new Handler().postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    getRecorridos(ID_LINEA);
                                                }
                                            },300);
                                        }
                                    }
                                    else{
                                        // With zero lines or several lines the line picker opens;
                                        // with zero it shows an empty list.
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



        // Picking a line shows the loading overlay, stores the line's vpuerto_linea and reloads
        // the list for it 300 ms later. The name-to-id mapping works the same way as in the city
        // picker.
        FRECHeaderLineaText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogSearchItem(ctx, "Seleccione Linea", Lineas_nombre, new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        funciones.showHideViewEfect(ctx, FRECStatusRelative, true, null);
                        funciones.showHideViewEfect(ctx, FRECStatusProgress, true, null);
                        FRECStatusText.setText("Cargando ... ");
                        FRECHeaderLineaText.setText(Lineas_nombre.get(Lineas_nombre.indexOf(listAdapter.getItem(position))));

                        ID_LINEA = Lineas_id.get(Lineas_nombre.indexOf(listAdapter.getItem(position)));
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


        // On Lollipop and older, the indeterminate progress drawable is tinted with the accent
        // colour by hand.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
            FRECStatusProgress.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.colorAccent), android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ID_CIUDAD=null;
        ID_LINEA=null;


        // The adapter must exist before any loader or reload runs, since getRecorridos, run_update
        // and run_bd_recorridos all call notifyDataSetChanged on it.
        adapter_exp();



        // Id 0 fills only the city lists. The empty callback means nothing is chosen automatically
        // at this point.
        loadHeader(0, new Runnable() {
            @Override
            public void run() {


            }
        });



        return FMMRootView;
    }




    /**
     * Runs on the main looper after 250 ms. id_ciuda 0 reloads the city lists, any positive value
     * reloads the line lists of that city, and a negative value reloads nothing. runCallback runs
     * after the lists are refreshed.
     */
    public void loadHeader(final int id_ciuda,final Runnable runCallback){
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {


                // A separate Bd instance is opened for reading and closed on every call,
                // independent of the BD field.
                Bd bd= new Bd(ctx);
                bd.abrir("Leer");

                if (id_ciuda==0) {
                    Ciudades_id.clear();
                    Ciudades_nombre.clear();


                    //FETCH DATOS CIUDADES LOCALES
                    String QUERY="" +
                            "SELECT cid_ciudad ,vnombre_ciudad,url_map_inside " +
                            " FROM ciudades  as c  " +
                            " where bestado_ciudad='true' " +
                            " and (select count(*) from lineas as l where l.cid_ciudad=c.cid_ciudad and bvisibletr_linea='true')>0 " +
                            " order by vnombre_ciudad asc  ";
                    // Cities are listed only when they are active and own at least one line that
                    // is visible in this list, sorted by name.
                    Cursor c = bd.Bd_query("SELECT",QUERY);
                    if (c.moveToFirst()) {
                        do {
                            Ciudades_id.add(c.getString(0));
                            Ciudades_nombre.add(c.getString(1));
                        } while(c.moveToNext());
                        c.close();
                    }


                    // With no cities, the label is reset and the chosen id dropped, so a later
                    // line reload cannot use a stale city.
                    if (Ciudades_id.size() == 0) {
                        FRECHeaderCiudadText.setText("Seleccione");
                        ID_CIUDAD = null;

                    }
                }

                if (id_ciuda>0) {
                    Lineas_id.clear();
                    Lineas_nombre.clear();


                    //FETCH DATOS LINEAS LOCALES
                    String QUERY2 = "" +
                    "SELECT vpuerto_linea ,vnombre_linea  " +
                    " FROM lineas  as l  " +

                    " where bestado_linea='true' " +
                    " and bvisibletr_linea ='true' " +
                    " and cid_ciudad ='"+id_ciuda+"' order by vnombre_linea asc  " +
                    "";
                    
                    // Only active, visible lines of the city are read, sorted by name. The city id
                    // is an int, so it goes into the SQL without escaping.
                    Cursor c2 = bd.Bd_query("SELECT", QUERY2);


                    if (c2.moveToFirst()) {
                        do {
                            Lineas_id.add(c2.getString(0));
                            Lineas_nombre.add(c2.getString(1));

                        } while(c2.moveToNext());
                        c2.close();
                    }

                    if (Lineas_id.size() == 0) {
                        FRECHeaderLineaText.setText("Seleccione");
                        ID_LINEA=null;
                    }
                }
                bd.close();
                // The callback runs on the main thread after the lists are refreshed and the
                // database is closed, so it may read the lists and change views.
                if (runCallback!=null) {
                    runCallback.run();
                }
            }
        }, 250);

    }






    @Override
    public void onResume() {
        super.onResume();
        if (WakeLocker.isHeld()){WakeLocker.release();}
        isOK=false;
        //----> INICIO BROADCAST
        Log.i("TD", "onResume");
        // Both receivers are registered on every resume and unregistered in onSPD, which runs on
        // every pause, so each resume registers them again.
        getActivity().registerReceiver(BroadcastFrag, new IntentFilter(ACTION));
        getActivity().registerReceiver(ConnectivityChangeReceiverFrag,new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        //----> INICIO BROADCAST
        isOK=true;
        // Must be true before the loader starts, or its polling loop and every run_update post
        // would stop at once.
        thread_live_TD=true;
        FRECStatusText.setText("Cargando ... ");
        funciones.showHideViewEfect(ctx, FRECStatusProgress, true);



        // The overlay is shown again when nothing is listed, or on the first resume if it is
        // hidden. A resume with rows already displayed keeps the list in view.
        if (    (FRECStatusRelative.getVisibility()==View.GONE && !creado ) || Recorridos_array.size()==0  ){
            funciones.showHideViewEfect(ctx, FRECStatusRelative, true);
            funciones.showHideViewEfect(ctx, FRECStatusProgress, true);
        }



        // After 700 ms, when the header has been laid out and has a height, the overlay is aligned
        // under it. Location is then requested, and loading starts through incioGps(0).
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                if (FRECHeaderLinear.getVisibility()==View.VISIBLE) {
                    if ((((RelativeLayout.LayoutParams) FRECStatusRelative.getLayoutParams()).topMargin != FRECHeaderLinear.getHeight())) {
                        funciones.relativeReziseMarginTopEfect(ctx, FRECStatusRelative, 0, FRECHeaderLinear.getHeight());
                    }
                }
                incioGps(0);

            }
        }, 700);


    }


    /**
     * Shared teardown for pause, stop and view destruction. It stops the loops, interrupts the
     * loader, bumps the generation, removes the location listener and unregisters both receivers.
     */
    private  void  onSPD(){
        thread_live_TD=false;
        // Interrupting wakes the loader from its sleep. Bumping gbr_op makes both its loop
        // condition and any rebuild it has already posted see a newer generation and stop.
        if (gbr!=null){
            gbr.interrupt();
            gbr=null;
        }
        gbr_op=gbr_op+1;
        // El GPS se suelta aqui; incioGps(0), que onResume agenda, lo vuelve a pedir.
        if (myLocationListener!=null){
            myLocationManager.removeUpdates(myLocationListener);
        }
        // Unregistering throws when a receiver is not registered. onSPD runs from onPause, onStop
        // and onDestroyView in turn, so the later calls end up here and the exception is ignored.
        try{
            getActivity().unregisterReceiver(BroadcastFrag);
            getActivity().unregisterReceiver(ConnectivityChangeReceiverFrag);
        }catch (Exception e){}
    }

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



    //---------------------------------->FETCHES
    private void incioGps(final int op){
        // op 0, from onResume, also starts or restarts the loader 500 ms later. Any other op, such
        // as the 2 sent from onProviderEnabled, only renews the listener and mylocation.
        Log.i("OP",op+"");


        // The old fix is dropped first, so mylocation ends up null when no provider or permission
        // yields a last known position.
        mylocation= null;

        // The previous listener is removed before a new one replaces it, so this fragment never
        // leaves more than one of its own listeners registered.
        if (myLocationListener!=null){
            myLocationManager.removeUpdates(myLocationListener);
        }
        //LOCATION GPS
        myLocationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        // The listener only stores fixes. When GPS is switched on, it re-runs incioGps(2) after 2
        // s so that the GPS last known position gets read.
        myLocationListener= new LocationListener() {
            @Override public void onLocationChanged(Location location) {mylocation=location;}
            @Override public void onProviderEnabled(final String provider){
                new Handler().postDelayed(new Runnable() {@Override  public void run() {       if (provider.equals(LocationManager.GPS_PROVIDER)) {incioGps(2);     }} }, 2000);
                Log.i("onProviderEnabled",provider+"");
            }
            @Override public void onProviderDisabled(String provider) {}
            @Override   public void onStatusChanged(String provider, int status, Bundle extras) {}
        };



        // OBTENER LOCACION
        boolean gpsEnabled = myLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkEnabled = myLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        // Below Android 6 no runtime check is needed. From Android 6 on, the same steps run only
        // when both coarse and fine location are granted; otherwise nothing is requested and
        // mylocation stays null.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (gpsEnabled) {
                myLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,1000, 1,myLocationListener);
                mylocation = myLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (mylocation == null){
                    if (networkEnabled) {
                        myLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,1000, 1,myLocationListener);
                        mylocation  = myLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    }
                }
            }else{
                if (networkEnabled) {
                    myLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,1000, 1,myLocationListener);
                    mylocation  = myLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                }
            }
            // As a last try, GPS updates are requested and the network last known fix is read
            // again.
            if (mylocation == null){
                myLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,1000, 1,myLocationListener);
                mylocation  = myLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
        }else{
            if ( getActivity().checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED && getActivity().checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                if (gpsEnabled) {
                    myLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,1000, 1,myLocationListener);
                    mylocation = myLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    if (mylocation == null){
                        if (networkEnabled) {
                            myLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,1000, 1,myLocationListener);
                            mylocation  = myLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                        }
                    }
                }else{
                    if (networkEnabled) {
                        myLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,1000, 1,myLocationListener);
                        mylocation  = myLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    }
                }
                if (mylocation == null){
                    myLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,1000, 1,myLocationListener);
                    mylocation  = myLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                }
            }
        }



        // Without a fix, the user is offered the location settings screen, but loading still goes
        // on. In "activos" mode the queries then use 0 as both coordinates, unless the listener
        // delivers a fix before the loader builds them.
        if (mylocation == null){
            AlertShow("Atención","No logro Obtener su Posicion, Encienda Ubicacion por GPS o Redes, o pinche en el mapa","Configurar","Cerrar",new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    ctx.startActivity(intent);
                }
            });
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                // If an earlier load already built displayed rows, only a new polling loader (op
                // 1) starts, under a fresh generation and reusing the base set. Otherwise creado
                // is set and the full load runs through getRecorridos.
                if (op==0){
                    if (creado && Recorridos_array.size()!=0){
                        if (gbr!=null){gbr.interrupt();gbr=null;}
                        gbr_op=gbr_op+1;
                        thread_live_TD=true;
                        gbr = new Get_recorridos(ID_LINEA,gbr_op,1);
                        gbr.start();
                    }else{
                        creado=true;
                        getRecorridos(ID_LINEA);
                    }
                }

            }
        }, 500);

    }


    private  String dateFormate(String fecha){
        String[] parts = fecha.split("/");
        return parts[2]+"-"+parts[1]+"-"+parts[0];
    }


    private void getRecorridos(final String ID_LINEA){
        // Clearing the run flag first makes pending run_update posts and the update pass skip
        // their work while the lists are emptied.
        thread_live_TD=false;
        Recorridos_array.clear();
        Recorridos_array_array_hijos.clear();
        Recorridos_Id.clear();
        Recorridos_arrayO.clear();
        Recorridos_array_array_hijosO.clear();
        Recorridos_IdO.clear();
        FRECBodyExpAdapter.notifyDataSetChanged();
        // The generation is bumped before the 500 ms delay, so a rebuild that the old loader posts
        // in the meantime fails its gbr_op check and is dropped.
        gbr_op=gbr_op+1;

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // After the delay, the old loader is interrupted and an op 0 loader starts with
                // the generation current at that moment, with the run flag set again.
                if (gbr!=null){gbr.interrupt();gbr=null;}
                thread_live_TD=true;
                gbr = new Get_recorridos(ID_LINEA,gbr_op,0);
                gbr.start();
            }
        }, 500);
    }


    private void adapter_exp(){
        // The group view is overridden to fill each row from Recorridos_array; the child view
        // keeps the parent adapter's behaviour.
        FRECBodyExpAdapter = new ExpandableListAdapter(ctx, Recorridos_Id, Recorridos_array, Recorridos_array_array_hijos_clean, R.layout.recorridos_view, R.layout.list_recorridos_detalle) {
            @Override
            public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
                // The bounds check skips filling the view when the displayed list is shorter than
                // the position being drawn, as happens while it is cleared and rebuilt.
                View v = super.getGroupView(groupPosition, isExpanded, convertView, parent);
                if (Recorridos_array.size()>0 && Recorridos_array.size()>groupPosition && Recorridos_array.get(groupPosition)!=null) {
                    ListaRecorridos lr = Recorridos_array.get(groupPosition);

                    // Rows alternate backgrounds by position: groups 0, 2 and 4 get
                    // colorPrimaryLight3, and groups 1, 3 and 5 get colorSecondary.
                    if (groupPosition%2==0){
                        funciones.setViewBackgroundColor(ctx, v, R.color.colorPrimaryLight3);
                    }else{
                        funciones.setViewBackgroundColor(ctx, v, R.color.colorSecondary);
                    }

                    TextView nombre_r = (TextView) v.findViewById(R.id.nombre_r);
                    if (nombre_r!=null){
                        nombre_r.setText(lr.get_nombreRecorrido());
                    }

                    TextView linea_r = (TextView) v.findViewById(R.id.linea_r);
                    if (linea_r!=null){
                        linea_r.setText(lr.get_nombreLinea());
                        if (lr.get_checkRecorrido()){
                            funciones.setTextColor(ctx, linea_r, R.color.colorPrimaryDark);
                        }else{
                            funciones.setTextColor(ctx, linea_r, R.color.colorPrimaryDark);
                        }
                    }

                    TextView color_r = (TextView) v.findViewById(R.id.color_r);
                    if (color_r!=null){
                        // Colours are stored as HTML colour strings and parsed with
                        // Color.parseColor. Both colour swatches are then hidden.
                        color_r.setBackgroundColor(Color.parseColor(lr.get_colorRecorrido()));
                        color_r.setVisibility(View.GONE);
                    }

                    TextView color_l = (TextView) v.findViewById(R.id.color_l);
                    if (color_l!=null){
                        color_l.setBackgroundColor(Color.parseColor(lr.get_colorLinea()));
                        color_l.setVisibility(View.GONE);
                    }

                    TextView nida = (TextView) v.findViewById(R.id.nida);
                    // Direction names, times and distances are written only when non-empty, so a
                    // blank value leaves the text the view already holds.
                    if (nida!=null && lr.get_sentido_ida()!=null && !lr.get_sentido_ida().equals("")){
                        nida.setText(lr.get_sentido_ida());
                    }

                    TextView nvuelta = (TextView) v.findViewById(R.id.nvuelta);
                    if (nvuelta!=null && lr.get_sentido_vuelta()!=null && !lr.get_sentido_vuelta().equals("")){
                        nvuelta.setText(lr.get_sentido_vuelta());
                    }

                    TextView tida = (TextView) v.findViewById(R.id.tida);
                    if (tida!=null){
                        if (lr.get_tida()!=null && !lr.get_tida().equals("")){
                            tida.setText(lr.get_tida());
                        }
                        funciones.setTextColor(ctx, tida, R.color.colorLetraDark);
                    }

                    TextView tvuelta = (TextView) v.findViewById(R.id.tvuelta);
                    if (tvuelta!=null){
                        if (lr.get_tvuelta()!=null && !lr.get_tvuelta().equals("")){
                            tvuelta.setText(lr.get_tvuelta());
                        }
                        funciones.setTextColor(ctx, tvuelta, R.color.colorLetraDark);
                    }

                    TextView mida = (TextView) v.findViewById(R.id.mida);
                    if (mida!=null){
                        if (lr.get_mida()!=null && !lr.get_mida().equals("")){
                            mida.setText(lr.get_mida());
                        }
                        funciones.setTextColor(ctx, mida, R.color.colorLetraDark);
                    }

                    TextView mvuelta = (TextView) v.findViewById(R.id.mvuelta);
                    if (mvuelta!=null){
                        if (lr.get_mvuelta()!=null && !lr.get_mvuelta().equals("")){
                            mvuelta.setText(lr.get_mvuelta());
                        }
                        funciones.setTextColor(ctx, mvuelta, R.color.colorLetraDark);
                    }

                    LinearLayout update_r = (LinearLayout) v.findViewById(R.id.update_r);
                    TextView update_text_r = (TextView) v.findViewById(R.id.update_text_r);
                    ProgressBar update_progress_r = (ProgressBar) v.findViewById(R.id.update_progress_r);

                    // -2: sin actualización, -1: en revisión, >=0: porcentaje de avance
                    if (lr.get_update()==-2){
                        funciones.showHideViewEfect(ctx, update_r, false);
                    }
                    if (lr.get_update()==-1){
                        funciones.showHideViewEfect(ctx, update_r, true);
                        update_text_r.setText("En Revisión ...");
                        if (!update_progress_r.isIndeterminate()){
                            update_progress_r.setIndeterminate(true);
                        }
                        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                            update_progress_r.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.colorAccent), PorterDuff.Mode.SRC_IN);
                        }
                    }
                    if (lr.get_update()>=0){
                        funciones.showHideViewEfect(ctx, update_r, true);
                        update_text_r.setText("Actualizando ...");
                        if (!update_progress_r.isIndeterminate()){
                            update_progress_r.setIndeterminate(false);
                        }
                        // Update_recorridos posts 0 when it starts writing a variant's points and
                        // 100 when it has inserted them, and the bar shows that value.
                        update_progress_r.setProgress(lr.get_update());
                    }
                }
                return v;
            }

            @Override
            public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
                return super.getChildView(groupPosition, childPosition, isLastChild, convertView, parent);
            }
        };

        // The list view is given the fgelv wrapper around the adapter rather than the adapter
        // itself.
        WrapperExpandableListAdapter wrapperAdapter = new WrapperExpandableListAdapter(FRECBodyExpAdapter);
        FRECBodyExpList.setAdapter(wrapperAdapter);
        // Returning false leaves expanding and collapsing on group click to the list view's
        // default handling.
        FRECBodyExpList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                return false;
            }
        });
    }


    // Escapa comillas simples en valores que se concatenan en sentencias SQL
    private String escaparSql(String valor){
        // Worked example: ab'c becomes ab''c, which SQLite reads back as ab'c inside a quoted
        // literal. Null is returned as null, and concatenation then writes the text null into the
        // statement.
        return valor==null ? null : valor.replace("'", "''");
    }




    /**
     * Background pass, started at most once while Udr is non-null. For each line it asks the
     * server for newer simplified-path (rsimples) data for every variant in the -1 ("En Revisión")
     * state in its copies of the base set (Recorridos_IdO / Recorridos_arrayO, copied at
     * construction), rewrites the local rsimples rows and route crs_rs values, and reports
     * progress through run_update.
     */
    public  class  Update_recorridos extends Thread{

        /**
         * Created when the pass is constructed, which happens inside run_bd_recorridos on the main
         * thread, so every run_update post runs there.
         */
        private Handler Handler_Update = new Handler();
        /**
         * Per-line state: whether the server still reports new path data for the current line. It
         * decides whether later variants of the line are requested and whether the line's vs_rs_rp
         * is saved.
         */
        private Boolean news=true;
        /**
         * Generation this pass belongs to. When gbr_op changes, the pass ends at its next check.
         */
        private int   cbgr;
        // Copias tomadas en el hilo principal al crear la pasada: una recarga op 0 vacia y rearma
        // las listas del fragmento mientras esta pasada las recorre. Las de Servers* las ocultan.
        private ArrayList<HashMap<String,String> > ServersData= new ArrayList<HashMap<String,String> >(Recorridos.this.ServersData);
        private ArrayList<ArrayList<String>> ServersCvars= new ArrayList<ArrayList<String>>(Recorridos.this.ServersCvars);
        private ArrayList<String> ServersId= new ArrayList<String>(Recorridos.this.ServersId);
        private ArrayList<String> Recorridos_IdO_copia= new ArrayList<String>(Recorridos_IdO);
        private ArrayList<ListaRecorridos> Recorridos_arrayO_copia= new ArrayList<ListaRecorridos>(Recorridos_arrayO);


        public Update_recorridos(int v) {
            this.cbgr=v;
        }


        @Override
        public void run() {
            // One handle for reading and one for writing. Both are closed when the loop ends,
            // including after an early break.
            Bd BDR= new Bd(ctx);
            BDR.abrir("Leer");


            Bd BDW= new Bd(ctx);
            BDW.abrir("Escribir");



            // Worked example for one line whose variants A, B and C are all at -1. A sets news and
            // is requested; a NEW true reply rewrites its rows and posts 0, 100 and -2. If B's
            // reply is NEW false, news turns false and B gets -2. C is then marked -2 without any
            // request, and the line's version is not saved.
            for (HashMap<String,String>  ser: ServersData) {
                if ( !thread_live_TD ||  isInterrupted() || gbr_op!=cbgr ){break;}
                news=false;
                    // vs_rs_rp_new starts as the stored version and is replaced by the VS of each
                    // successful reply.
                    String linea  = ser.get("linea");
                    String server = ser.get("server");
                    String vs_rs_rp = ser.get("vs_rs_rp");
                    String vs_rs_rp_new= ser.get("vs_rs_rp");

                    // ServersCvars is indexed like ServersId, so idx picks out this line's list of
                    // variant ids.
                    int idx=  ServersId.indexOf(linea) ;    if (ServersCvars.size()>idx){
                        int revisados=0;
                        for (String cvariante : ServersCvars.get( idx ) ) {
                            String id = linea+"_"+cvariante;
                            if (  !thread_live_TD || isInterrupted() || gbr_op!=cbgr  ){break;}

                            // Only variants present in the base-set copy and currently at -1 are
                            // handled. Variants in any other state are passed over without a
                            // request.
                            if (Recorridos_IdO_copia.contains(id) ){
                                int id_tg=  Recorridos_IdO_copia.indexOf(id) ;
                                if (  Recorridos_arrayO_copia.get( id_tg ).get_update()==-1  ){
                                    if (revisados == 0) {news=true;}revisados++;
                                    if (news) {
                                        // An empty server name skips the request and leaves the
                                        // variant's state unchanged.
                                        if (!server.equals("")) {

                                            // The request sends the line's stored rs version with
                                            // solo_rs and the variant id. From the reply, only the
                                            // RS object inside DATA is read.
                                            Map<String, String> ha = new HashMap<>();
                                            ha.put("tipo", "VARIANTES_RECORRIDOS");
                                            ha.put("local", "true");
                                            ha.put("vs_rs_rp", vs_rs_rp);
                                            ha.put("solo_rs","true");
                                            ha.put("cvariante",cvariante+"");
                                            String html= null;
                                            try {
                                                // An IOException or JSONException ends the work on
                                                // this variant only. news keeps its value, so later
                                                // variants of the line are still requested.
                                                html = HTTP.post("https://" + server + MainActivity.serverUrlLocal, ha).trim();
                                                JSONObject jsonr = new JSONObject(html);
                                                Boolean ok = jsonr.getBoolean("OK");
                                                String data = jsonr.getString("DATA");
                                            if (ok){
                                                String rs=   new JSONObject(data).getString("RS");
                                                JSONObject jr = new JSONObject(rs);
                                                String data_rs=jr.getString("DATA");
                                                String crs_rs=jr.getString("CRS_RS");
                                                Boolean new_sync= jr.getBoolean("NEW");
                                                vs_rs_rp_new=jr.getString("VS");


                                                // The variant's points are replaced in one
                                                // transaction. First, every rsimples row of its
                                                // routes on this line is deleted; then each point in
                                                // DATA is inserted through one compiled statement,
                                                // rebound for every row.
                                                if (new_sync){

                                                    Log.i("Update",linea+" "+cvariante+" "+server+" "+vs_rs_rp+" "+vs_rs_rp_new);
                                                    news=true;
                                                    Handler_Update.postDelayed(new run_update(id,0,linea,cvariante), 0);
                                                    //----------------->COMIENZO
                                                    String query_sp03="";
                                                    BDW.beginTransaction();
                                                    // RS
                                                    query_sp03= query_sp03+" "+
                                                            " DELETE FROM rsimples where vpuerto_linea='"+escaparSql(linea)+"'" +
                                                            " "+
                                                            " and crecorrido in (select crecorrido from recorridos where  vpuerto_linea='"+escaparSql(linea)+"' and cid_variante='"+escaparSql(cvariante)+"')";
                                                    BDW.Bd_query("TRANSACCION",query_sp03);
                                                    SQLiteStatement statement = BDW.compileStatement(" INSERT  INTO rsimples  (crs,crecorrido,ilat,ilon,vpuerto_linea) VALUES (?,?,?,?,?)");
                                                    JSONArray jarray = new JSONArray(data_rs.trim());
                                                    for (int i = 0; i < jarray.length(); i++) {
                                                        JSONObject  jobject  = jarray.getJSONObject(i);
                                                        String cid_rs        = jobject.getString("CID_RS");
                                                        String cid_r         = jobject.getString("CID_R");
                                                        String ilat_rs       = jobject.getString("ILAT_RS");
                                                        String ilon_rs       = jobject.getString("ILON_RS");
                                                        statement.bindString(1,  cid_rs.trim());
                                                        statement.bindString(2,  cid_r.trim());
                                                        statement.bindString(3,  ilat_rs.trim());
                                                        statement.bindString(4,  ilon_rs.trim());
                                                        statement.bindString(5, linea);
                                                        statement.execute();
                                                        statement.clearBindings();
                                                    }


                                                    // The 100 is posted before the commit. Posts run
                                                    // later on the main thread, after this thread moves
                                                    // on.
                                                    Handler_Update.postDelayed(new run_update(id,100,linea,cvariante), 0);
                                                    BDW.setTransactionSuccessful();
                                                    BDW.endTransaction();




                                                    // A second transaction writes each route's CRS value
                                                    // into recorridos.crs_rs. That is the point id which
                                                    // run_update and the loader turn into positionc.
                                                    BDW.beginTransaction();
                                                    SQLiteStatement statement2 = BDW.compileStatement("" +
                                                            " UPDATE  recorridos    set " +
                                                            "crs_rs          =?    where  crecorrido   =?    and  vpuerto_linea  =? " +
                                                            "");
                                                    JSONArray jarray2 = new JSONArray(crs_rs.trim());
                                                    for (int i = 0; i < jarray2.length(); i++) {
                                                        JSONObject  jobject2  = jarray2.getJSONObject(i);
                                                        String cid_r         = jobject2.getString("CRECORRIDO");
                                                        statement2.bindString(1,  jobject2.getString("CRS").trim());
                                                        statement2.bindString(2,  cid_r.trim());
                                                        statement2.bindString(3,  linea);
                                                        statement2.execute();
                                                        statement2.clearBindings();
                                                    }
                                                    BDW.setTransactionSuccessful();
                                                    BDW.endTransaction();
                                                    //----------------->FIN UPDATE


                                                }else { news=false;Handler_Update.postDelayed(new run_update(id,-2,linea,cvariante), 0);}
                                                // Every successful reply ends with -2. That makes
                                                // run_update hide the indicator and reload this
                                                // variant's routes and points from the database.
                                                Handler_Update.postDelayed(new run_update(id,-2,linea,cvariante), 0);

                                            }
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }

                                        }
                                    }else {Handler_Update.postDelayed(new run_update(id,-2,linea,cvariante), 0);}
                                }
                            }
                        }
                    }
                    // Una pasada detenida a mitad de la linea no guarda la version: las variantes que
                    // faltaron se piden en la proxima pasada.
                    if ( !thread_live_TD ||  isInterrupted() || gbr_op!=cbgr ){break;}
                    // Only the list was copied, so these maps are the same objects as in the
                    // fragment's ServersData. The new version is therefore seen by later passes
                    // until an op 0 loader rebuilds the list, and it is also saved to lineas.
                    if ( news && ServersId.contains(linea)  ){  ServersData.get( ServersId.indexOf(linea) ).put("vs_rs_rp", vs_rs_rp_new)  ;
                                                                Log.i("vs_rs_rp_new",linea+" "+vs_rs_rp_new);
                                                                BDW.Bd_query("TRANSACCION", "update lineas set " +
                                                                        "  vs_rs_rp    ='"+escaparSql(vs_rs_rp_new)+"'"+
                                                                        " where vpuerto_linea='" + escaparSql(linea) + "' ");}
            }

            BDW.close();
            BDR.close();
            // Clearing Udr lets the next run_bd_recorridos("1") that finds displayed rows start a
            // new pass.
            Udr =null;
        }

        /**
         * Applies one state value to one variant on the main thread. It does nothing once
         * thread_live_TD is false, so posts queued before a reload or pause are dropped.
         */
        private class run_update implements Runnable {
            private String id;
            private int valor;
            private String id_linea;
            private String cvariante;


            public run_update(String id, int valor,String id_linea,String cvariante) {
                this.id=id;
                this.valor=valor;
                this.id_linea=id_linea;
                this.cvariante=cvariante;
            }
            @Override
            public void run() {
                if ( thread_live_TD ) {

                    // Both sets are updated, because a variant can be in the base set without
                    // being displayed.
                    if (Recorridos_IdO.contains(id)) {
                        int index = Recorridos_IdO.indexOf(id);
                        Recorridos_arrayO.get(index).set_update(valor);
                    }

                    if (Recorridos_Id.contains(id)) {
                        int index = Recorridos_Id.indexOf(id);
                        Recorridos_array.get(index).set_update(valor);
                    }


                    // On -2, the variant's route rows are read again from the database and replace
                    // its children in both sets, so newly written points reach the list. Each
                    // route row becomes a SUB entry that copies names, colours and servers from
                    // the variant entry x.
                    if (valor == -2 && Recorridos_IdO.contains(id)) {
                        int indexO = Recorridos_IdO.indexOf(id);
                        ListaRecorridos x = Recorridos_arrayO.get(indexO);
                            Bd BDR = new Bd(ctx);
                            BDR.abrir("Leer");

                            Cursor c = BDR.Bd_query("SELECT",
                                    "select crecorrido, time_desde,time_hasta,vdias,tipo_detalle_variante , crs_rs " +
                                            "from recorridos as r  " +
                                            "where cid_variante='" + escaparSql(cvariante) + "'  and bestado_recorrido='true' and vpuerto_linea ='" + escaparSql(id_linea) + "' ");
                            ArrayList<ListaRecorridos> subDetalle_array = new ArrayList<ListaRecorridos>();
                            if (c.moveToFirst()) {
                                do {
                                    ArrayList<LatLng> sub_recorrido_array = new ArrayList<LatLng>();
                                    sub_recorrido_array.clear();
                                    String id_recorrido = c.getString(0);
                                    String time_d = c.getString(1);
                                    String time_h = c.getString(2);
                                    String dia = c.getString(3);
                                    String r_detalle_variante = c.getString(4);
                                    String crs_rs = c.getString(5);
                                    String positionc="0";

                                    Cursor sub_c = BDR.Bd_query("SELECT",
                                            "select ilat,ilon ,crs,crecorrido from rsimples  " +
                                                    "where crecorrido='" + escaparSql(id_recorrido) + "'  and vpuerto_linea ='" + escaparSql(id_linea) + "' order by crs asc;");
                                    if (sub_c.moveToFirst()) {
                                        do {
                                            double lat = sub_c.getDouble(0);
                                            double lon = sub_c.getDouble(1);
                                            int crs = sub_c.getInt(2);
                                            // Stored points are integers. Dividing by -600000
                                            // reverses the scaling used when the loader builds its
                                            // queries; for example, 20070000 / -600000 gives
                                            // -33.45.
                                            sub_recorrido_array.add(new LatLng(lat / -600000, lon / -600000));
                                            // positionc becomes the cursor index of the point
                                            // whose crs equals the route's crs_rs. With crs values
                                            // 10, 11 and 12 and crs_rs "11" it is "1"; with no
                                            // match or an empty crs_rs it stays "0".
                                            if (crs_rs!=null && !crs_rs.equals("")){
                                                if (crs==Integer.parseInt(crs_rs)){
                                                    positionc=""+sub_c.getPosition();
                                                }
                                            }
                                        } while (sub_c.moveToNext());
                                        sub_c.close();
                                    }
                                    subDetalle_array.add(new ListaRecorridos(id_linea, "SUB", id_recorrido, x.get_nombreRecorrido(), x.get_colorRecorrido(), x.get_nombreLinea(), sub_recorrido_array, x.get_colorLinea(), x.get_sentido_ida(), x.get_sentido_vuelta(), time_d, time_h, dia, x.get_url_map_inside(), x.get_servidor(), x.get_maqs2(), r_detalle_variante,positionc));

                                } while (c.moveToNext());
                                c.close();
                            }
                            // set keeps the children at the same index as the variant's entry in
                            // Recorridos_IdO.
                            Recorridos_array_array_hijosO.set(indexO, subDetalle_array);
                            if (Recorridos_Id.contains(id)) {
                                int index = Recorridos_Id.indexOf(id);
                                Recorridos_array_array_hijos.set(index, subDetalle_array);
                            }

                            BDR.close();
                    }


                    FRECBodyExpAdapter.notifyDataSetChanged();
                }
            }
        }


    }










      /**
       * Loader thread. op 0 syncs the tables with each line's server, rebuilds the base set and
       * the per-line server lists, then polls; op 1 goes straight to polling over the base set
       * already in memory. cbgr is the generation it was started with.
       */
      public  class  Get_recorridos extends Thread{

        private Handler Handler_Bd_recorridos = new Handler();
        private String vpuerto_linea;
        private int   cbgr;
        /**
         * Set when a poll reports an active variant that is not displayed. It triggers a rebuild
         * and is reset right after the rebuild is posted.
         */
        private Boolean news=false;

        private  int op;

          public Get_recorridos(String vpuerto_linea, int cbgr,int op) {
              this.vpuerto_linea=vpuerto_linea;
              this.cbgr=cbgr;
              this.op=op;


          }

        /**
         * UI changes are never made directly from this thread; they are posted to
         * Handler_Bd_recorridos, which was created on the thread that constructed the loader. Both
         * constructions, in incioGps and getRecorridos, happen inside a Handler runnable on the
         * main thread.
         */
        @Override
        public void run() {
            // Only op 0 runs the sync and build steps below. op 1 goes directly to the polling
            // part.
            if (op==0){
                //---------------------------->TIPO, local, imei, fcm_id,vapk,  vs_variante,vs_recorrido,vs_rs_rp
                String fcm_id = prefs.getString("FCM_ID","").toString();
                String imei   = prefs.getString("IMEI","").toString();

                PackageInfo pInfo=null;
                try {
                    pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }



                Bd BDR= new Bd(ctx);
                BDR.abrir("Leer");

                //--------------------------------------------------------LINEAS
                String QUERY="" +
                        "SELECT  " +
                        "vpuerto_linea, vnombre_linea, vhtml_color_linea, bdosmaq,servidor_linea," +
                        "vs_variante,vs_recorrido,vs_rs_rp  " +
                        "FROM lineas  " +
                        "where bestado_linea='true'  and bvisibletr_linea='true'";


                // In "activos" mode, the lines are limited to cities whose stored bounds contain
                // the scaled position. Each degree value is multiplied by 600000, truncated to a
                // long and negated, so latitude -33.45 becomes 20070000. Without a fix, both
                // values stay 0.
                if (!modo.equals("activos")) {      } else {
                    double lat=0;
                    double lon=0;
                    if (mylocation!=null){  lat=       (long)(mylocation.getLatitude()*600000)*-1; lon=    (long)(mylocation.getLongitude()*600000)*-1;   }
                    QUERY="" +
                            "SELECT  " +
                            "vpuerto_linea, vnombre_linea, vhtml_color_linea, bdosmaq,servidor_linea," +
                            "vs_variante,vs_recorrido,vs_rs_rp  " +
                            "FROM lineas  " +
                            "where bestado_linea='true'  and bvisibletr_linea='true' " +
                            "and vpuerto_linea in (select vpuerto_linea    from lineas   where  cid_ciudad in (select cid_ciudad from ciudades  where bestado_ciudad='true'  and ilat1_ciudad>='" + lat + "' and ilat2_ciudad<='" + lat + "'  and ilon1_ciudad<='" + lon + "' and ilon2_ciudad>='" + lon + "') ) "; }

                if (modo.equals("todos")){
                    QUERY=QUERY+"   and vpuerto_linea ='"+escaparSql(vpuerto_linea)+"';";
                }



                Cursor c = BDR.Bd_query("SELECT",QUERY);


                // The writer handle is opened only when at least one line needs syncing.
                if (c.moveToFirst()) {
                    Bd BDW= new Bd(ctx);
                    BDW.abrir("Escribir");
                    do {

                        String vpuerto_linea_ = c.getString(0);
                        String servidor_ = c.getString(4);
                        String vs_variante2=null;
                        String vs_recorrido2=null;
                        String vs_rs_rp2=null;
                        // Indica si las versiones de la linea se deben guardar
                        boolean actualizar_vs=true;
                        // Each line is asked, with its three stored versions, whether its
                        // variants, routes and points changed. DATA holds VARIANTES, RECORRIDOS
                        // and RS objects; RS must be present, and the other two are read for NEW,
                        // VS and their data.
                        try {
                            vs_variante2  = c.getString(5);
                            vs_recorrido2 = c.getString(6);
                            vs_rs_rp2     = c.getString(7);

                            Map<String, String> han = new HashMap<>();
                            han.put("tipo", "VARIANTES_RECORRIDOS");

                            han.put("local","true");
                            han.put("imei",imei);
                            han.put("fcm_id",fcm_id);
                            han.put("vapk",pInfo.versionName);
                            han.put("vs_variante",vs_variante2);
                            han.put("vs_recorrido",vs_recorrido2);
                            han.put("vs_rs_rp",vs_rs_rp2);

                            han.put("solo_rs","");

                            // A failed request or an unparsable reply for one line is caught
                            // below. The loop then moves to the next line without saving versions
                            // for the failed one.
                            String html=HTTP.post(  "https://"+servidor_+ MainActivity.serverUrlLocal, han);
                            JSONObject jsonr = new JSONObject(html.trim());
                            Boolean ok = jsonr.getBoolean("OK");
                            String data = jsonr.getString("DATA");
                            if (ok){JSONObject j04 = new JSONObject(data  );

                                       String vars2    =j04.getString("VARIANTES");
                                       String recs2    =j04.getString("RECORRIDOS");
                                       j04.getString("RS");

                                      JSONObject jv = new JSONObject(vars2);
                                      String data_variantes2=jv.getString("DATA_VARIANTES");
                                      String data_sentidos2=jv.getString("DATA_SENTIDOS");
                                      Boolean new_vars= jv.getBoolean("NEW");
                                      String vs_var=jv.getString("VS");
                                      // On NEW, the line's variants and directions are deleted and
                                      // reinserted from DATA_VARIANTES and DATA_SENTIDOS. A row
                                      // that fails to parse is skipped and clears actualizar_vs.
                                      if (new_vars) {
                                          String query_sp=""+
                                                  " DELETE  FROM variantes where vpuerto_linea='"+  escaparSql(vpuerto_linea_) +"'";
                                          BDW.Bd_query("TRANSACCION", query_sp);
                                          JSONArray jarray = new JSONArray(data_variantes2.trim());
                                          for(int i=0;i<jarray.length();i++) {
                                              try {
                                                  JSONObject jobject = jarray.getJSONObject(i);
                                                  String cvariante_v = jobject.getString("CID_V"); //OJO MEZCLA CID Y CVARIANTE
                                                  String nombre_comun_variante = jobject.getString("NOMBRE_V");
                                                  String cid_variante = jobject.getString("CID_V");
                                                  String vhtml_color_variante = jobject.getString("COLOR_V");
                                                  String active_view = "true";
                                                  String active_state = "true";
                                                  query_sp = "" +
                                                          "INSERT INTO  variantes (cvariante_variante,vpuerto_linea,vnombre_comun_variante,bestado_variante,cid_variante,vhtml_color_variante,bvisibletr_variante) " +
                                                          "" +
                                                          " VALUES ('" + escaparSql(cvariante_v) + "','" + escaparSql(vpuerto_linea_) + "','" + escaparSql(nombre_comun_variante) + "','" + active_state + "','" + escaparSql(cid_variante) + "','" + escaparSql(vhtml_color_variante) + "','" + active_view + "') ";
                                                  BDW.Bd_query("TRANSACCION", query_sp);
                                              } catch (JSONException e) {  e.printStackTrace();  actualizar_vs=false;          }
                                          }

                                          query_sp=""+
                                                  " DELETE  FROM sentidos where vpuerto_linea='"+  escaparSql(vpuerto_linea_) +"'";
                                          BDW.Bd_query("TRANSACCION", query_sp);
                                          JSONArray jarray2 = new JSONArray(data_sentidos2.trim());
                                          for(int i2=0;i2<jarray2.length();i2++) {
                                              try {
                                                  JSONObject jobject2 = jarray2.getJSONObject(i2);
                                                  query_sp = "" +
                                                          "INSERT INTO  sentidos (cid_variante,vnombre_sentido_variante,vvalor_sentido_variante,vpuerto_linea) " +
                                                          " VALUES ('" + escaparSql(jobject2.getString("CID_V")) + "','" + escaparSql(jobject2.getString("NOMBRE_S")) + "','" + escaparSql(jobject2.getString("VALOR_S")) + "','" + escaparSql(vpuerto_linea_) + "') ";
                                                  BDW.Bd_query("TRANSACCION", query_sp);
                                              } catch (JSONException e) {  e.printStackTrace();  actualizar_vs=false;          }
                                          }
                                          // When the variant set changed, the line's rs version is
                                          // saved as an empty string instead of the stored value.
                                          vs_rs_rp2 ="";

                                      }



                                      JSONObject jr = new JSONObject(recs2);
                                      String data_recs=     jr.getString("DATA");
                                      Boolean new_recs= jr.getBoolean("NEW");
                                      String vs_rec=jr.getString("VS");
                                      // Routes follow the same pattern: on NEW, they are deleted
                                      // and reinserted as active, and the rs version is emptied.
                                      if (new_recs) {
                                          String query_sp2=""+
                                                  " DELETE FROM recorridos where vpuerto_linea='"+  escaparSql(vpuerto_linea_) +"'";
                                          BDW.Bd_query("TRANSACCION", query_sp2);
                                          JSONArray jarray3 = new JSONArray(data_recs.trim());
                                          for(int i3=0;i3<jarray3.length();i3++) {
                                              try {
                                                  JSONObject jobject3 = jarray3.getJSONObject(i3);
                                                  String cvariante_r    = jobject3.getString("CID_V");
                                                  String cid_r    = jobject3.getString("CID_R");
                                                  String vdias_r       = jobject3.getString("VDIAS_R");
                                                  String tdesde_r       = jobject3.getString("TDESDE_R");
                                                  String thasta_r       = jobject3.getString("THASTA_R");
                                                  String d_var       = jobject3.getString("TIPO_D_VAR");
                                                  query_sp2 = "" +
                                                          "INSERT INTO  recorridos (cid_variante,bestado_recorrido,crecorrido,vdias,time_desde,time_hasta,vpuerto_linea,tipo_detalle_variante) " +
                                                          " VALUES " +
                                                          "('" + escaparSql(cvariante_r) + "','" + "true" + "','" + escaparSql(cid_r) + "','" + escaparSql(vdias_r) + "','" + escaparSql(tdesde_r) + "','" + escaparSql(thasta_r) + "','" + escaparSql(vpuerto_linea_) + "','" + escaparSql(d_var) + "') ";
                                                  BDW.Bd_query("TRANSACCION", query_sp2);
                                              } catch (JSONException e) {  e.printStackTrace();  actualizar_vs=false;          }
                                          }
                                          vs_rs_rp2 ="";

                                      }


                                      // The three versions are saved only when every row parsed. A
                                      // line with a bad row therefore sends its old versions again
                                      // on the next sync.
                                      if (actualizar_vs){
                                          BDW.Bd_query("TRANSACCION", "update lineas set " +
                                                  "   vs_variante ='"+escaparSql(vs_var)+"',"+
                                                  "  vs_recorrido='"+escaparSql(vs_rec)+"',"+
                                                  "  vs_rs_rp    ='"+escaparSql(vs_rs_rp2)+"'"+
                                                  " where vpuerto_linea='" + escaparSql(vpuerto_linea_) + "' ");
                                      }


                                    }
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    } while (c.moveToNext());
                    c.close();
                    BDW.close();
                }
                BDR.close();

                // The per-line server lists are rebuilt from scratch on every op 0 run, and the
                // polling loop and update pass read them afterwards.
                ServersCvars.clear();
                ServersData.clear();
                ServersId.clear();

                Bd BDR2= new Bd(ctx);
                BDR2.abrir("Leer");
                Bd BDW2= new Bd(ctx);
                BDW2.abrir("Escribir");

                // HIJOS
                String QUERY2="" +
                        " SELECT cvariante_variante, vpuerto_linea, vnombre_comun_variante, cid_variante, vhtml_color_variante " +
                        " ,(SELECT vhtml_color_linea FROM lineas  as l where l.vpuerto_linea= v.vpuerto_linea)as vhtml_color_linea " +
                        " ,(SELECT vnombre_linea FROM lineas  as l where l.vpuerto_linea= v.vpuerto_linea)as vnombre_linea " +
                        " ,(SELECT vnombre_ciudad FROM ciudades  as c where c.cid_ciudad= (SELECT cid_ciudad from lineas as l where l.vpuerto_linea=v.vpuerto_linea))as vnombre_ciudad " +
                        " ,(SELECT vnombre_sentido_variante FROM sentidos as s where s.cid_variante = v.cid_variante and vvalor_sentido_variante='ida' and s.vpuerto_linea =v.vpuerto_linea) as sentido_ida " +
                        ",(SELECT vnombre_sentido_variante FROM sentidos as s where s.cid_variante = v.cid_variante and vvalor_sentido_variante='vuelta' and s.vpuerto_linea =v.vpuerto_linea) as sentido_vuelta " +
                        ",(SELECT url_map_inside FROM ciudades  as c where c.cid_ciudad= (SELECT cid_ciudad from lineas as l where l.vpuerto_linea=v.vpuerto_linea))as url_map_inside " +
                        " ,(SELECT servidor_linea FROM lineas  as l where l.vpuerto_linea= v.vpuerto_linea)as servidor_linea " +
                        " ,(SELECT bdosmaq FROM lineas  as l where l.vpuerto_linea= v.vpuerto_linea)as maqs2 " +
                        " ,(SELECT vs_rs_rp FROM lineas  as l where l.vpuerto_linea= v.vpuerto_linea)as vs_rs_rp " +
                        "  FROM variantes as v " +
                        "  where bestado_variante='true' " +
                        "  and bvisibletr_variante='true' ";


                if (!modo.equals("activos")) {   } else {
                    double lat=0;
                    double lon=0;
                    if (mylocation!=null){  lat=       (long)(mylocation.getLatitude()*600000)*-1; lon=    (long)(mylocation.getLongitude()*600000)*-1;   }
                    //DE MI LATITUD
                    QUERY2=QUERY2 +
                            " and vpuerto_linea in (select vpuerto_linea    from lineas   where  cid_ciudad in (select cid_ciudad from ciudades  where bestado_ciudad='true'  and ilat1_ciudad>='" + lat + "' and ilat2_ciudad<='" + lat + "'  and ilon1_ciudad<='" + lon + "' and ilon2_ciudad>='" + lon + "') )";
                }

                if (modo.equals("todos")){
                    QUERY2=QUERY2+"   and vpuerto_linea ='"+escaparSql(vpuerto_linea)+"';";
                }


                // Variants are read in name order, and that order becomes the order of the base
                // set.
                QUERY2=QUERY2+" order by vnombre_comun_variante; ";
                Cursor c2 = BDR2.Bd_query("SELECT",QUERY2);

                if (c2.moveToFirst()) {
                    do {
                        //GET VARIABLES
                        String id_sub                  = c2.getString(0);
                        String LINEAID                 = c2.getString(1);
                        String nombre_comun_variante   = c2.getString(2);
                        String cid_variante            = c2.getString(3);
                        String vhtml_color_variante    = c2.getString(4);
                        // The display name joins the line name and the city name, so line "10" in
                        // city "X" shows as "10 - X".
                        String vnombre_linea           = c2.getString(6)+" - "+c2.getString(7);
                        String vhtml_color_linea       = c2.getString(5);
                        String sentido_ida             = c2.getString(8);
                        String sentido_vuelta          = c2.getString(9);
                        String url_map_inside          = c2.getString(10);
                        String servidor                = c2.getString(11);
                        String maq2                    = c2.getString(12);
                        String vs_rs_rp                = c2.getString(13);

                        Log.i("CV", id_sub + " " + cid_variante + " " + nombre_comun_variante + " " + vnombre_linea + " " + sentido_ida);


                        // ServersId, ServersData and ServersCvars stay parallel. A line's first
                        // variant adds the line id, a map with its server and rs version, and a
                        // new list of variant ids; later variants only append to that list.
                        // Variants without routes are still added here.
                        if (!ServersId.contains(LINEAID) ) {
                            HashMap<String, String> hash = new HashMap<>();
                            hash.put("server",servidor);
                            hash.put("linea",LINEAID);
                            hash.put("vs_rs_rp",vs_rs_rp);
                            ServersId.add(LINEAID);
                            ServersData.add(hash);

                            ArrayList<String> cvars = new ArrayList<>();
                            cvars.add(id_sub);
                            ServersCvars.add(cvars);
                        }else{
                            ArrayList<String> cvars = ServersCvars.get(ServersId.indexOf(LINEAID));
                            cvars.add(id_sub);
                        }




                        Cursor sub_c = BDR2.Bd_query("SELECT",
                                "select crecorrido, time_desde,time_hasta,vdias,tipo_detalle_variante , crs_rs  from recorridos as r  where cid_variante='" + escaparSql(cid_variante) + "'  and bestado_recorrido='true' and vpuerto_linea ='" + escaparSql(LINEAID) + "' ");
                        // A variant enters the base set only when it has at least one active
                        // route. Each route becomes a SUB child carrying its points and positionc,
                        // computed as in run_update.
                        if (sub_c.moveToFirst()) {
                            ArrayList<ListaRecorridos> subDetalle_array = new ArrayList<ListaRecorridos>();
                            do {

                                ArrayList<LatLng>         sub_recorrido_array = new ArrayList<LatLng>();

                                sub_recorrido_array.clear();
                                String id_recorrido =   sub_c.getString(0);
                                String time_d       =   sub_c.getString(1);
                                String time_h       =   sub_c.getString(2);
                                String dia          =   sub_c.getString(3);
                                String r_detalle_variante  =   sub_c.getString(4);
                                String crs_rs=sub_c.getString(5);
                                String positionc="0";


                                Cursor sub_c2 = BDR2.Bd_query("SELECT",
                                        "select ilat,ilon ,crs,crecorrido from rsimples  " +
                                                "where crecorrido='" + escaparSql(id_recorrido) + "'  and vpuerto_linea ='" + escaparSql(LINEAID) + "' order by crs asc;");
                                if (sub_c2.moveToFirst()) {
                                    do {
                                            double lat  = sub_c2.getDouble(0) ;
                                            double lon  = sub_c2.getDouble(1) ;
                                            int crs=     sub_c2.getInt(2);

                                            sub_recorrido_array.add(new LatLng(lat/-600000,lon/-600000));

                                        if (crs_rs!=null && !crs_rs.equals("")){
                                            if (crs==Integer.parseInt(crs_rs)){
                                                positionc=""+sub_c2.getPosition();
                                            }
                                        }

                                    } while (sub_c2.moveToNext());
                                    sub_c2.close();
                                }
                                subDetalle_array.add(new ListaRecorridos(LINEAID, "SUB", id_recorrido, nombre_comun_variante, vhtml_color_variante, vnombre_linea, sub_recorrido_array, vhtml_color_linea, sentido_ida, sentido_vuelta,time_d,time_h,dia,url_map_inside,servidor,maq2, r_detalle_variante,positionc));
                            } while (sub_c.moveToNext());
                            sub_c.close();
                            // The key is the line id, an underscore and the variant id, so line
                            // "L1" with variant "3" gives "L1_3". The id, entry and children are
                            // appended together, which keeps the three indexes equal.
                            Recorridos_IdO.add(LINEAID+"_"+id_sub);
                            Recorridos_arrayO.add(new ListaRecorridos(LINEAID, "TITULO", id_sub, nombre_comun_variante, vhtml_color_variante, vnombre_linea, null, vhtml_color_linea, sentido_ida, sentido_vuelta,null,null,null,null,servidor,maq2, null,null));
                            Recorridos_array_array_hijosO.add(subDetalle_array);
                        }

                        // The loop also stops early when the thread is interrupted or a newer
                        // generation exists, leaving the base set partly built.
                        if (!(c2.moveToNext()) || isInterrupted() || gbr_op!=cbgr){break;}
                    } while (true);
                    c2.close();
                }

                BDW2.close();
                BDR2.close();
            }

            // With no base entries, the loader posts op "0" and ends. Otherwise it polls for as
            // long as the run flag holds, it is not interrupted and its generation is still
            // current.
            if (Recorridos_IdO.size()>0) {
                ArrayList<HashMap<String,String>> ServersDt;
                // Copia: la op 0 de un cargador nuevo vacia y rearma ServersData mientras este ciclo la recorre.
                ServersDt = new ArrayList<HashMap<String,String>>(ServersData);
              while (thread_live_TD && !isInterrupted() && gbr_op==cbgr) {

                  // lineas and lcrs are parallel for each poll. For every server that answered,
                  // they hold the line id and that line's active variant ids (cvars) with the
                  // matching route ids (crecs).
                  ArrayList<String> lineas = new ArrayList<String>();
                  ArrayList<  HashMap<String, ArrayList<String>> > lcrs= new ArrayList<  HashMap<String, ArrayList<String>> >();


                  for (HashMap<String,String>  ser: ServersDt){
                      // Servers are skipped while there is no connection, and a 50 ms pause
                      // follows each server either way.
                      if (cd.isConnectingToInternet()) {
                      String server = ser.get("server");
                      HashMap<String, String> ha = new HashMap<>();
                      ha.put("tipo", "DATA");
                      // The poll sends the position in plain degrees when a fix exists, and no
                      // position otherwise.
                      ha.put("recstatus", "true");
                      if (mylocation!= null) {
                          ha.put("lat", Double.toString(mylocation.getLatitude()));
                          ha.put("lon", Double.toString(mylocation.getLongitude()));
                      }
                      try {
                          String html = HTTP.post("https://" + server + MainActivity.serverUrlLocal, ha);
                          JSONObject jsonr = new JSONObject(html.trim());
                          Boolean ok = jsonr.getBoolean("OK");
                          String data = jsonr.getString("DATA");
                          // A reply with an empty DATA array leaves the line out of lineas, so in
                          // "activos" mode none of its variants is displayed after the next
                          // rebuild.
                          if (ok && !data.trim().equals("[]")) {
                              JSONObject j04 = new JSONObject(data.trim());
                              String infos_ = j04.getString("INFOS");
                              String maqs_ = j04.getString("MAQS");
                              ArrayList<String> cvarianteArraylist = new ArrayList<>();
                              ArrayList<String> crecorridoArraylist = new ArrayList<>();
                              JSONArray jarry5 = new JSONArray(maqs_);
                              for (int ix = 0; ix < jarry5.length(); ix++) {
                                  JSONObject jobject6 = jarry5.getJSONObject(ix);
                                  String cvariante = jobject6.getString("CVARIANTE");
                                  String crecorrido = jobject6.getString("CRECORRIDO");
                                  cvarianteArraylist.add(cvariante);
                                  crecorridoArraylist.add(crecorrido);
                                  // news is set only when the server names an active variant that
                                  // is not in the displayed set. A displayed variant that stops
                                  // being active does not set it.
                                  if (!Recorridos_Id.contains(ser.get("linea") + "_" + cvariante)) {
                                      news = true;
                                  }
                              }
                              lineas.add(ser.get("linea"));


                              HashMap<String, ArrayList<String>> cvars_crecs = new HashMap<>();
                              cvars_crecs.put("cvars", cvarianteArraylist);
                              cvars_crecs.put("crecs", crecorridoArraylist);
                              lcrs.add(cvars_crecs);
                              Log.i("RR", news+" "+infos_);
                              // INFOS rows carry a time and a distance per variant. SENTIDO "1"
                              // fills the ida fields and any other value fills the vuelta fields,
                              // in each set where the key exists.
                              JSONArray jarry4 = new JSONArray(infos_);
                              for (int ix1 = 0; ix1 < jarry4.length(); ix1++) {

                                  JSONObject jobject6 = jarry4.getJSONObject(ix1);
                                  String tiempo = jobject6.getString("TIEMPO");
                                  String distancia = jobject6.getString("DISTANCIA");
                                  String sentido = jobject6.getString("SENTIDO");
                                  String cvariante = jobject6.getString("CVARIANTE");

                                  if (Recorridos_Id.contains((ser.get("linea") + "_" + cvariante))) {
                                      //----------->LISTA SINGULAR
                                      if (sentido.trim().equals("1")) {
                                          Recorridos_array.get(Recorridos_Id.indexOf((ser.get("linea") + "_" + cvariante))).set_mida(distancia);
                                          Recorridos_array.get(Recorridos_Id.indexOf((ser.get("linea") + "_" + cvariante))).set_tida(tiempo);
                                      } else {
                                          Recorridos_array.get(Recorridos_Id.indexOf((ser.get("linea") + "_" + cvariante))).set_mvuelta(distancia);
                                          Recorridos_array.get(Recorridos_Id.indexOf((ser.get("linea") + "_" + cvariante))).set_tvuelta(tiempo);
                                      }
                                  }

                                  if (Recorridos_IdO.contains(ser.get("linea") + "_" + cvariante)) {
                                      //-------------->LISTA BASE
                                      if (sentido.trim().equals("1")) {
                                          Recorridos_arrayO.get(Recorridos_IdO.indexOf((ser.get("linea") + "_" + cvariante))).set_mida(distancia);
                                          Recorridos_arrayO.get(Recorridos_IdO.indexOf((ser.get("linea") + "_" + cvariante))).set_tida(tiempo);
                                      } else {
                                          Recorridos_arrayO.get(Recorridos_IdO.indexOf((ser.get("linea") + "_" + cvariante))).set_mvuelta(distancia);
                                          Recorridos_arrayO.get(Recorridos_IdO.indexOf((ser.get("linea") + "_" + cvariante))).set_tvuelta(tiempo);
                                      }
                                  }
                              }

                          }
                      } catch (IOException e) {
                          // sin respuesta del servidor; se reintenta en el siguiente ciclo
                      } catch (JSONException e) {
                          e.printStackTrace();
                      }
                  }
                      try {Thread.sleep(50);} catch (Exception e) {e.getLocalizedMessage();}
                  }

                  if (news) {
                      // El rearmado corre en el hilo principal, donde el adaptador lee estas listas,
                      // y lo descarta una generacion nueva.
                      Handler_Bd_recorridos.post(new Runnable() {
                          @Override
                          public void run() {
                              if (gbr_op!=cbgr){return;}

                              Recorridos_Id.clear();
                              Recorridos_array.clear();
                              Recorridos_array_array_hijos.clear();

                              for (ListaRecorridos lr : Recorridos_arrayO) {
                                  String idlinea = lr.get_vpuertolinea();
                                  String idrecorrido = lr.get_idRecorrido();

                                  String key = idlinea+"_"+idrecorrido;
                                  // In "activos" mode, an entry is kept when its line answered and
                                  // its variant is in that line's cvars; the !contains check stops
                                  // duplicates. Example: cvars ["3","5"], crecs ["77","80"] and
                                  // base keys L1_3, L1_4, L1_5 keep L1_3 with crecorrido 77 and
                                  // L1_5 with 80.
                                  if (modo.equals("activos") && lineas.contains(idlinea)) {
                                      int idx_linea = lineas.indexOf(idlinea);
                                      //PREGUNTO SI ESTA ACTIVA
                                      if (lcrs.get(idx_linea).get("cvars").contains(idrecorrido) && !Recorridos_Id.contains(key)) {
                                          int idx_cvar = lcrs.get(idx_linea).get("cvars").indexOf(idrecorrido);
                                          String crecorrido= lcrs.get(idx_linea).get("crecs").get(idx_cvar) ;

                                          Recorridos_Id.add(key);
                                          Recorridos_array.add(Recorridos_arrayO.get(Recorridos_IdO.indexOf(key)));
                                          Recorridos_array_array_hijos.add(Recorridos_array_array_hijosO.get(Recorridos_IdO.indexOf(key)));
                                          Recorridos_array.get(Recorridos_Id.indexOf(key)).set_crecorrido_from_maq(crecorrido);

                                      }

                                  }
                                  if (modo.equals("todos")) {
                                      Recorridos_Id.add(key);
                                      Recorridos_array.add(Recorridos_arrayO.get(Recorridos_IdO.indexOf(key)));
                                      Recorridos_array_array_hijos.add(Recorridos_array_array_hijosO.get(Recorridos_IdO.indexOf(key)));
                                      Recorridos_array.get(Recorridos_Id.indexOf(key)).set_crecorrido_from_maq("-1");
                                  }
                              }
                              FRECBodyExpAdapter.notifyDataSetChanged();
                          }
                      });
                      // news is reset right after posting, so the next rebuild waits until another
                      // unknown active variant appears.
                      news=false;
                      // Posted on the same handler after the rebuild, so it runs after the rebuild
                      // and sees the rebuilt lists.
                      Handler_Bd_recorridos.postDelayed(new run_bd_recorridos("1"), 0);
                  }




                  Handler_Bd_recorridos.postDelayed(new run_bd_recorridos("1"), 0);
                  // Sleeps 5 s between polls. An interrupt during the sleep is caught, and the
                  // loop condition then decides whether to continue.
                  try {Thread.sleep(5000);} catch (Exception e) {e.getLocalizedMessage();}

              }
            }else{
                 Handler_Bd_recorridos.postDelayed(new run_bd_recorridos("0"), 0);
             }




        }


        private class run_mensaje implements Runnable {
            private String msn;
            private boolean visible;
            public run_mensaje(String mensaje,boolean visible) {
                this.msn=mensaje.trim();
                this.visible=visible;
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
         * op "0" means nothing was loaded: the lists are cleared and "Sin Recorridos" is shown. op
         * "1" refreshes the list. With displayed rows, it hides the overlay and, if no pass is
         * running, starts Update_recorridos for the current generation; with none, it shows "Sin
         * Recorridos".
         */
        private class run_bd_recorridos implements Runnable {
            private String   op;
            public run_bd_recorridos(String op) {this.op=op;}
            @Override
            public void run() {


                if (op.equals("0")){

                        Recorridos_Id.clear();
                        Recorridos_array.clear();
                        Recorridos_array_array_hijos.clear();
                        FRECBodyExpAdapter.notifyDataSetChanged();
                        funciones.showHideViewEfect(ctx, FRECStatusRelative, true, null);
                        funciones.showHideViewEfect(ctx, FRECStatusProgress, false, null);
                        FRECStatusText.setText("Sin Recorridos");


                }
                if (op.equals("1")) {
                    FRECBodyExpAdapter.notifyDataSetChanged();

                    if (Recorridos_Id.size()>0) {
                        if (FRECStatusRelative.getVisibility()==View.VISIBLE) {
                            funciones.showHideViewEfect(ctx, FRECStatusRelative, false, null);
                            funciones.showHideViewEfect(ctx, FRECStatusProgress, false, null);
                        }
                        if (Udr==null){
                            Log.i("Udr","Udr");
                            Udr = new Update_recorridos(gbr_op);
                            Udr.start();
                        }
                    }else{
                        funciones.showHideViewEfect(ctx, FRECStatusRelative, true, null);
                        funciones.showHideViewEfect(ctx, FRECStatusProgress, false, null);
                        FRECStatusText.setText("Sin Recorridos");
                    }
                }





            }

        }

    }



    //----------------------------------------------------------> FUNCIONES


    private String timeToText(int a){
        String time="";

        if (a==0){
            time="00:00:00";
        } else if (a==86399) {
            time="23:59:59";
        }else{
            int h_d=Math.round( a/3600);
            int h_h=3600*h_d;
            int m_d=Math.round( (h_h-a)/60 );
            int m_h=60*m_d;
            int s_d=h_h+m_h-a;
            String h= h_d+"";
            String m= m_d+"";
            String s= s_d+"";
            if (h.length()==1){h="0"+h;}
            if (m.length()==1){m="0"+m;}
            if (s.length()==1){s="0"+s;}
            time=h+":"+m+":"+s;
        }
        return time;
    }




    private void dialogSearchItem(Context ctx, String title, List<String> list, final AdapterView.OnItemClickListener onClickItem, final DialogInterface.OnDismissListener onDismissListener){
        // Builds and shows a picker only when none is open; otherwise the call does nothing. The
        // adapter is built over list, and typing in the search box filters it, with an empty query
        // clearing the filter.
        if (dialogSearchItem == null){

            AlertDialog.Builder dialogBuilder;
            View dialogView  = getActivity().getLayoutInflater().inflate(R.layout.searchable_list_dialog, null);
            final ListView _listViewItems = (ListView)dialogView.findViewById(R.id.listItems);
            listAdapter =new ArrayAdapter(getActivity(),android.R.layout.simple_list_item_1,list);
            _listViewItems.setAdapter(listAdapter);
            _listViewItems.setTextFilterEnabled(true);
            _listViewItems.setOnItemClickListener(onClickItem);
            SearchManager searchManager =(SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
            final SearchView _searchView =(SearchView)dialogView.findViewById(R.id.search);
            _searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
            _searchView.setIconifiedByDefault(false);
            _searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener(){
                @Override
                public boolean onQueryTextSubmit(String query){
                    _searchView.clearFocus();
                    return false;
                }
                @Override
                public boolean onQueryTextChange(String newText){
                    if (TextUtils.isEmpty(newText)) {
                        ((ArrayAdapter)_listViewItems.getAdapter()).getFilter().filter(null);
                    }else {
                        ((ArrayAdapter)_listViewItems.getAdapter()).getFilter().filter(newText);
                    }
                    return false;
                }
            });
            _searchView.setOnCloseListener(new SearchView.OnCloseListener(){
                @Override
                public boolean onClose(){return false;}
            });
            _searchView.clearFocus();

            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService (Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(_searchView.getWindowToken(), 0);

            if (android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                dialogBuilder   = new AlertDialog.Builder(ctx, R.style.AppCompatAlertDialogStyle);
            } else {
                dialogBuilder   = new AlertDialog.Builder(ctx);
            }




            dialogBuilder.setTitle(title);
            // Not cancelable, so the dialog closes only through an item click or the Cerrar
            // button, and both of those clear dialogSearchItem.
            dialogBuilder.setCancelable(false);
            dialogBuilder.setPositiveButton("Cerrar", new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which){
                    dialogSearchItem = null;
                    dialog.dismiss();
                }
            });
            dialogBuilder.setView(dialogView);
            dialogSearchItem = dialogBuilder.create();
            dialogSearchItem.setOnDismissListener(onDismissListener);
            dialogSearchItem.show();



            //----------------------------->COLORES
            try {
                // The title and divider are looked up by platform ids and tinted with the accent
                // colour. Any exception here is printed and ignored, leaving the default colours.
                Resources resources = dialogSearchItem.getContext().getResources();
                int alertTitleId = resources.getIdentifier("alertTitle", "id", "android");
                TextView alertTitle = (TextView) dialogSearchItem.getWindow().getDecorView().findViewById(alertTitleId);
                funciones.setTextColor(ctx, alertTitle, R.color.colorAccent);

                int titleDividerId = resources.getIdentifier("titleDivider", "id", "android");
                View titleDivider = dialogSearchItem.getWindow().getDecorView().findViewById(titleDividerId);
                funciones.setViewBackgroundColor(ctx, titleDivider, R.color.colorAccent);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }


    //-------------------------------------------MENU

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();


        if (id == R.id.action_rec_todos) {
            funciones.showHideViewEfect(ctx, FRECHeaderLinear, true, new Runnable() {
                @Override
                public void run() {

                }
            });


            // A cleared run flag and a new generation stop the running loader, the update pass and
            // any pending posts before the lists are emptied.
            gbr_op=gbr_op+1;
            thread_live_TD=false;
            Recorridos_array.clear();
            Recorridos_array_array_hijos.clear();
            Recorridos_Id.clear();
            Recorridos_arrayO.clear();
            Recorridos_array_array_hijosO.clear();
            Recorridos_IdO.clear();
            FRECBodyExpAdapter.notifyDataSetChanged();
            FRECStatusText.setText("Cargando ... ");
            funciones.showHideViewEfect(ctx, FRECStatusProgress, true);
            if (FRECStatusRelative.getVisibility()==View.GONE ){funciones.showHideViewEfect(ctx, FRECStatusRelative, true);funciones.showHideViewEfect(ctx, FRECStatusProgress, true);}

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    if (    (((RelativeLayout.LayoutParams) FRECStatusRelative.getLayoutParams()).topMargin!=FRECHeaderLinear.getHeight())) {
                        funciones.relativeReziseMarginTopEfect(ctx,FRECStatusRelative,0,FRECHeaderLinear.getHeight());
                    }
                    if (Ciudades_id.size()==1){
                        FRECHeaderCiudadText.setText(Ciudades_nombre.get(0));
                        ID_CIUDAD=Ciudades_id.get(0);
                        loadHeader(Integer.parseInt(ID_CIUDAD),new Runnable() {
                            @Override
                            public void run() {
                                ID_LINEA=null;
                                FRECHeaderLineaText.setText("Seleccione");
                                if(Lineas_id.size()==1){
                                    funciones.showHideViewEfect(ctx, FRECStatusRelative, true, null);
                                    funciones.showHideViewEfect(ctx, FRECStatusProgress, true, null);
                                    FRECStatusText.setText("Cargando ... ");
                                    FRECHeaderLineaText.setText(Lineas_nombre.get(0));
                                    ID_LINEA=Lineas_id.get(0);
                                    if (isOK){
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                getRecorridos(ID_LINEA);
                                            }
                                        },300);
                                    }
                                }
                                else{
                                    FRECHeaderLineaText.callOnClick();
                                }
                            }
                        });
                    }else{
                        // With zero cities or several, the overlay is hidden and no load starts
                        // until a city and line are picked from the header.
                        FRECStatusRelative.setVisibility(View.GONE);
                    }
                }
            }, 700);



            menu_rec.findItem(R.id.action_rec_todos).setVisible(false);
            menu_rec.findItem(R.id.action_rec_activos).setVisible(true);
            modo="todos";
            ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle("Todos");

            return true;
        }


        // Back to "activos": after 700 ms the overlay margin is reset to 0, the header is hidden
        // and a full reload starts. modo is already "activos" by then, so ID_LINEA no longer
        // filters.
        if (id == R.id.action_rec_activos) {
            FRECStatusText.setText("Cargando ... ");
            funciones.showHideViewEfect(ctx, FRECStatusProgress, true);
            if (FRECStatusRelative.getVisibility()==View.GONE ){funciones.showHideViewEfect(ctx, FRECStatusRelative, true);funciones.showHideViewEfect(ctx, FRECStatusProgress, true);}

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    funciones.relativeReziseMarginTopEfect(ctx,FRECStatusRelative,0, 0);
                    funciones.showHideViewEfect(ctx, FRECHeaderLinear, false, new Runnable() {
                        @Override
                        public void run() {

                        }
                    });
                    getRecorridos(ID_LINEA);
                }
            }, 700);



            menu_rec.findItem(R.id.action_rec_todos).setVisible(true);
            menu_rec.findItem(R.id.action_rec_activos).setVisible(false);
            modo="activos";
            ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle("Activos");
            return true;
        }


        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu_rec=menu;
        menu.findItem(R.id.action_search).setVisible(false);
        menu.findItem(R.id.action_opMaq).setVisible(false);
        menu.findItem(R.id.action_cerrar_itine).setVisible(false);
        menu.findItem(R.id.action_lineas).setVisible(false);
        menu.findItem(R.id.action_rec_activos).setVisible(false);
        menu.findItem(R.id.action_rec_todos).setVisible(true);
        menu.findItem(R.id.action_toolbar_fm_buscar).setVisible(false);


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
    public void onAttach(Activity activity) {super.onAttach(activity);}


    @Override
    public void onStart() {super.onStart();}


    //------>BROADCAST
    private final BroadcastReceiver BroadcastFrag = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {

            String FM_Msn     = intent.getExtras().getString("MSN").toString().trim();
            String FM_Tipo    = intent.getExtras().getString("TIPO").toString().trim();


        }
    };
    /**
     * Sends an intent with action ACCION and the TIPO and MSN extras. BroadcastFrag receives it
     * only when ACCION equals ACTION and the fragment is resumed.
     */
    static  void BroFrame(Context ctx,String ACCION, String FM_Msn,String FM_Tipo){
        Intent intent=new Intent(ACCION);
        intent.putExtra("TIPO",FM_Tipo);
        intent.putExtra("MSN",FM_Msn);
        ctx.sendBroadcast(intent);
    }

    private final BroadcastReceiver ConnectivityChangeReceiverFrag = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
        }
    };

    private int gbr_op=0;
    /**
     * The loader thread that is running, or null. It is interrupted and replaced on every restart.
     */
    private Get_recorridos gbr=null;


    /**
     * Per-line server data rebuilt by each op 0 loader. ServersId holds line ids; ServersData
     * holds, at the same index, a map with server, linea and vs_rs_rp; ServersCvars holds that
     * line's variant ids. The polling loop and Update_recorridos work on copies of these lists.
     */
    private  ArrayList<HashMap<String,String> > ServersData= new ArrayList<HashMap<String,String> >();
    private  ArrayList<ArrayList<String>> ServersCvars= new ArrayList<>();
    private  ArrayList<String> ServersId= new ArrayList<>();

    //---------------------------------------SNACK MESSAGE
    private void SnackBarShow(View v, int color,String menseje,int duration){
        Snackbar snackbar=  Snackbar.make(v, menseje, duration);
        View Snackview = snackbar.getView();
        Functions aux= new Functions();
        aux.setViewBackgroundColor(getContext(),Snackview, color);
        TextView tv = (TextView) Snackview.findViewById(R.id.snackbar_text);
        tv.setTextColor(Color.WHITE);
        snackbar.show();
    }

    //---------------------------------------MESSAGES
    private void  AlertShow(String title,String men,String accept,String cancel,final Runnable func){
        android.support.v7.app.AlertDialog.Builder alertDialogBuilder;

            alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(ctx, R.style.AppCompatAlertDialogStyle);

        // An empty title leaves the dialog untitled. func runs after the positive button closes
        // the dialog, so it must not be null.
        if (!title.equals("")) {alertDialogBuilder.setTitle(title);}
        alertDialogBuilder
                .setMessage(men)
                .setCancelable(false)
                .setPositiveButton(accept, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        dialog.cancel();
                        func.run();
                    }
                })
                .setNegativeButton(cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        dialog.cancel();
                    }
                });

        android.support.v7.app.AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

}
