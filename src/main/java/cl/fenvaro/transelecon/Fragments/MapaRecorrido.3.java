package cl.fenvaro.transelecon.Fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import cl.fenvaro.transelecon.Listas.ListaCompromisosControles;
import cl.fenvaro.transelecon.Listas.ListaMaquinasMapa;
import cl.fenvaro.transelecon.Listas.ListaRecorridos;
import cl.fenvaro.transelecon.R;
import cl.fenvaro.transelecon.Utils.ExpandableListAdapter;
import cl.fenvaro.transelecon.Utils.Functions;

import com.diegocarloslima.fgelv.lib.WrapperExpandableListAdapter;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import java.util.ArrayList;

public class MapaRecorrido
        extends Fragment
        implements
        OnMapReadyCallback,
        GoogleMap.OnMapClickListener,
        GoogleMap.OnMapLongClickListener,
        GoogleMap.OnMyLocationButtonClickListener,
        GoogleMap.OnMarkerClickListener,
        GoogleMap.OnMarkerDragListener,
        GoogleMap.OnCameraChangeListener


{

    /**
     * Must be set before adapter_exp, getRecorridos or the click handlers run, since they inflate
     * views and read resources through it.
     */
    public  Context ctx = null;
    private MapView FMRMapaMapView;
    private GoogleMap FMRMapa;

    private RelativeLayout FMRStatusRelative;
    private ProgressBar FMRStatusProgress;
    private TextView FMRStatusText;

    private Functions funciones;

    private ExpandableListView FMRRecorridosExpList = null;
    private ExpandableListAdapter FMRRecorridosExpAdapter;

    private TCompromisos TTCompromisos;
    private Boolean thread_live_TD = false;
    private ArrayList<ArrayList<?>> CompromisosDetalle_array = new ArrayList();

    private Get_Maquinas_HTTP GMMH;

    private Marker yomarker = null;
    private double lat = Double.parseDouble("-32.751405");
    private double lon = Double.parseDouble("-70.722695");

    /////////////////////////////////////////////////////////////////////////

    private void onSPD()
    {

        // This is called from onPause, onStop and onDestroyView, so it must tolerate repeated
        // calls. The null checks and the swallowed unregister exception, thrown when the receiver
        // is not registered, make a second call harmless.
        thread_live_TD =  false;

        if (TTCompromisos != null)
            TTCompromisos.interrupt();
        TTCompromisos = null;

        if (GMMH != null)
            GMMH.interrupt();
        GMMH = null;

        try {
            getActivity().unregisterReceiver(ConnectivityChangeReceiverFrag);
        } catch (Exception ignored) {}
    }

    /////////////////////////////////////////////////////////////////////////

    @Override
    public void onPause()
    {
        super.onPause();

        // MapView needs each lifecycle event forwarded to it from the hosting fragment.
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

        // The map view is destroyed with the fragment's view, not in onDestroy.
        FMRMapaMapView.onDestroy();

        try {
            // BroadcastFrag is only unregistered here, while the connectivity receiver is
            // unregistered on every pause and stop.
            getActivity().unregisterReceiver(BroadcastFrag);
        } catch (Exception ignored) {}

        onSPD();
    }

    /////////////////////////////////////////////////////////////////////////

    private CharSequence myList[] = {};
    /**
     * Sized from myList, which is empty here, and resized with it in limpiaRecorridos.
     */
    private boolean bl[] = new boolean[myList.length];

    private ArrayList<String> Lineas_Nombre = new ArrayList<String>();
    private ArrayList<String> Lineas_Server = new ArrayList<String>();
    private ArrayList<String> Lineas_Id = new ArrayList<String>();

    private ArrayList<ListaRecorridos> Recorridos_array = new ArrayList<ListaRecorridos>();
    private ArrayList<String> Recorridos_Id = new ArrayList<String>();

    private ArrayList<String> Maquinas_Id = new ArrayList<String>();
    private ArrayList<ListaMaquinasMapa> Maquinas_array = new ArrayList<ListaMaquinasMapa>();

    // escala de los iconos del mapa respecto del original
    private double Esc_zoom_icono = 1.;

    // dd/mm/yyyy -> yyyy-mm-dd
    private String dateFormate(String fecha){
        String fechaAux;
        String[] IDaux;

        String delims = "/";
        IDaux = fecha.split(delims);

        // Requires at least three "/"-separated parts, otherwise ArrayIndexOutOfBoundsException.
        // Parts [day, month, year] are joined as year-month-day with no padding or validation.
        fechaAux = IDaux[2]+"-"+IDaux[1]+"-"+IDaux[0];
        return fechaAux;
    }

    /////////////////////////////////////////////////////////////////////////

    public void getRecorridos()
    {

        funciones.showHideViewEfect(ctx, FMRStatusRelative, true);
        funciones.showHideViewEfect(ctx, FMRStatusProgress, true);

        // The status panel is moved down by the map height only when it is not already there.
        if (((RelativeLayout.LayoutParams) FMRStatusRelative.getLayoutParams()).topMargin != FMRMapaMapView.getHeight())
        {
            funciones.relativeReziseMarginTopEfect(ctx, FMRStatusRelative, 0, FMRMapaMapView.getHeight());
        }

        FMRStatusText.setText("Cargando ...");

        Handler mHandler = new Handler();

        // The reload waits 500 ms and then posts to the map view, so clearing and the new load
        // start on the UI thread. The map polylines and markers removed in limpiaRecorridos must
        // be touched from there.
        mHandler.postDelayed(new Runnable()
        {

            public void run() {

                FMRMapaMapView.post(new Runnable()
                {

                    public void run()
                    {

                        // Old routes, lines and machine markers are cleared before the load thread
                        // starts.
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

        // With vp == 0 the line lists are emptied too. myList and bl are rebuilt together so bl
        // always has one flag per myList entry.
        if (vp == 0)
        {
            // Lineas:
            Lineas_Nombre.clear();
            Lineas_Server.clear();
            Lineas_Id.clear();

            // Converting the now empty name list gives a zero-length array.
            myList = Lineas_Nombre.toArray(new CharSequence[Lineas_Nombre.size()]);
            bl = new boolean[myList.length];
        }


        // Recorridos
        Recorridos_Id.clear();

        // Polylines are removed from the map before the list is cleared, for the same reason as
        // the machine markers.
        for (ListaRecorridos entry : Recorridos_array)
            entry.get_polilinea().remove();
        Recorridos_array.clear();

        FMRRecorridosExpAdapter.notifyDataSetChanged();

        // The flag and GMMH are reset so that a later getMaquinas call starts a new thread.
        // getMaquinas only starts one while GMMH is null.
        thread_live_TD = false;

        if (GMMH != null)
            GMMH.interrupt();
        GMMH = null;

        limpiaMaquinas();

    }

    /////////////////////////////////////////////////////////////////////////

    private void getMaquinas()
    {

        // At most one Get_Maquinas_HTTP runs at a time; a non-null GMMH means one is already
        // running.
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


        // The ids are copied first so that removing from Maquinas_Id inside the loop cannot throw
        // ConcurrentModificationException. Maquinas_Id and Maquinas_array are parallel lists, so
        // the same index is removed from both. indexOf finds the first match, so duplicate ids are
        // each removed in turn.
        ArrayList<String> MaquinasId = new ArrayList<String>();

        for (String entry : Maquinas_Id)
            MaquinasId.add(entry);


        for (String maquinaid : MaquinasId)
        {

            int index = Maquinas_Id.indexOf(maquinaid);

            // The marker is removed from the map before the entry is dropped. Otherwise it stays
            // drawn with no reference left to remove it.
            Maquinas_array.get(index).get_marker_maquina().remove();
            Maquinas_Id.remove(index);
            Maquinas_array.remove(index);

        }


        Maquinas_array.clear();
        Maquinas_Id.clear();

    }

    /////////////////////////////////////////////////////////////////////////

    private boolean modo_iti = false;

    private void adapter_exp()
    {

        FMRRecorridosExpAdapter = new ExpandableListAdapter(ctx, Recorridos_Id, Recorridos_array, CompromisosDetalle_array, R.layout.recorridos_view, R.layout.list_compromisos_controles)
        {

            @Override
            public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
            {

                // Returns null when there are no routes or the entry at this position is null.
                if (Recorridos_array.size() > 0)
                {

                    if (Recorridos_array.get(groupPosition) != null)
                    {

                        ListaRecorridos rc = Recorridos_array.get(groupPosition);

                        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                        if (rc.get_visibleConTs()) {


                            // A new row is inflated on every call; convertView is not reused.
                            View v = inflater.inflate(R.layout.recorridos_view, null);

                            v.setTag(rc.get_vpuertolinea() + "_" + rc.get_idRecorrido());

                            if (rc.get_checkRecorrido()) {
                                funciones.setViewBackgroundColor(ctx, v, R.color.colorAccent);
                            } else {
                                // Unselected rows alternate colour by even or odd position; a
                                // selected row always uses the accent colour.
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
                                // Color.parseColor throws IllegalArgumentException unless the
                                // route colour is a format it accepts, such as "#RRGGBB". The same
                                // applies to the line colour below.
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

                            v.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(final View v)
                                {

                                    // In itinerary mode, row clicks only show a notice and never
                                    // change the selection.
                                    if (!modo_iti) {

                                        Handler mHandler = new Handler();
                                        // A zero delay still defers the toggle until after the
                                        // current click has been dispatched. Row views are rebuilt
                                        // by notifyDataSetChanged at the end.
                                        mHandler.postDelayed(new Runnable() {

                                            public void run() {

                                                String tag_rc = (String) v.getTag();
                                                // The tag set on the row is looked up in
                                                // Recorridos_Id, so Recorridos_Id entries must use
                                                // the same vpuertolinea + "_" + idRecorrido form. A
                                                // tag not in the list gives -1 and the next line
                                                // throws.
                                                int PosicionRecorrido = Recorridos_Id.indexOf(tag_rc);
                                                boolean CheckRecorrido = Recorridos_array.get(PosicionRecorrido).get_checkRecorrido();

                                                int conRecCheck = 0;

                                                if (CheckRecorrido) {

                                                    Recorridos_array.get(PosicionRecorrido).set_checkRecorrido(false);
                                                    Recorridos_array.get(PosicionRecorrido).get_polilinea().setVisible(false);

                                                    for (ListaRecorridos entry : Recorridos_array) {
                                                        if (entry.get_checkRecorrido())
                                                            conRecCheck++;
                                                    }

                                                    // ninguno seleccionado: se muestran todos
                                                    if (conRecCheck == 0) {
                                                        for (ListaRecorridos entry : Recorridos_array) {
                                                            entry.get_polilinea().setWidth(Math.round(getResources().getDimensionPixelSize(R.dimen.map_polyline_size)));
                                                            entry.get_polilinea().setVisible(true);

                                                            entry.set_mida("--");
                                                            entry.set_tida("--");
                                                            entry.set_mvuelta("--");
                                                            entry.set_tvuelta("--");
                                                        }
                                                    }

                                                } else {

                                                    // Only unselected routes are hidden and reset here.
                                                    // Routes already selected keep their state, so
                                                    // several routes can be selected and shown at once.
                                                    for (ListaRecorridos entry : Recorridos_array) {
                                                        if (!entry.get_checkRecorrido()) {
                                                            entry.set_checkRecorrido(false);
                                                            entry.get_polilinea().setWidth(Math.round(getResources().getDimensionPixelSize(R.dimen.map_polyline_size)));
                                                            entry.get_polilinea().setVisible(false);

                                                            entry.set_mida("--");
                                                            entry.set_tida("--");
                                                            entry.set_mvuelta("--");
                                                            entry.set_tvuelta("--");
                                                        }
                                                    }

                                                    Recorridos_array.get(PosicionRecorrido).get_polilinea().setVisible(true);
                                                    // The selected route is drawn at twice the normal
                                                    // width. For example, a map_polyline_size of 4 px
                                                    // gives 8 px.
                                                    Recorridos_array.get(PosicionRecorrido).get_polilinea().setWidth(Math.round(getResources().getDimensionPixelSize(R.dimen.map_polyline_size)) * 2);
                                                    Recorridos_array.get(PosicionRecorrido).set_checkRecorrido(true);

                                                }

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
                                        SnackBarShow(FMRMapaMapView, R.color.colorStatusInfo, "En modo Itinerario", -1);
                                    }


                                }
                            });

                            return v;

                        } else {
                            // Routes with get_visibleConTs() false still occupy a group position
                            // but show an empty placeholder layout.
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

                View v = super.getChildView(groupPosition, childPosition, isLastChild, convertView2, parent);

                if (CompromisosDetalle_array.size() > 0)
                {

                    if (CompromisosDetalle_array.get(groupPosition) != null)
                    {

                        // Each inner list of CompromisosDetalle_array is indexed by the same group
                        // position as Recorridos_array. Its elements must be
                        // ListaCompromisosControles or the cast throws.
                        ListaCompromisosControles cc = (ListaCompromisosControles) CompromisosDetalle_array.get(groupPosition).get(childPosition);

                    }

                }


                return v;

            }

        };

        // The list is given the wrapper, while notifyDataSetChanged is always called on the inner
        // FMRRecorridosExpAdapter.
        WrapperExpandableListAdapter wrapperAdapter = new WrapperExpandableListAdapter(FMRRecorridosExpAdapter);

        FMRRecorridosExpList.setAdapter(wrapperAdapter);

        FMRRecorridosExpList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener()
        {
            @Override
            public boolean onGroupClick(final ExpandableListView parent, final View v, int groupPosition, final long id)
            {
                // Returning false lets ExpandableListView run its default expand or collapse for
                // the group.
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
        // The first value is computed from the width and is passed as the width to
        // createScaledBitmap.
        int altoII = (int) Math.round(iconoyo.getWidth() * Esc_zoom_icono), anchoII = (int) Math.round(iconoyo.getHeight() * Esc_zoom_icono);

        iconoyo2 = Bitmap.createScaledBitmap(iconoyo, altoII, anchoII, false);

        // lat and lon keep the last point passed in and start at the defaults set on the fields.
        lat = punto.latitude;
        lon = punto.longitude;

        // Only one position marker is ever created; later calls just move it.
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


}
