package cl.fenvaro.transelecon.Fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import cl.fenvaro.transelecon.Listas.ListaCompromisos;
import cl.fenvaro.transelecon.Listas.ListaMaquinasMapa;
import cl.fenvaro.transelecon.MainActivity;
import cl.fenvaro.transelecon.R;
import cl.fenvaro.transelecon.Utils.ConnectionDetector;
import cl.fenvaro.transelecon.Utils.ExpandableListAdapter;
import cl.fenvaro.transelecon.Utils.Functions;
import cl.fenvaro.transelecon.Utils.HTTP;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.ui.IconGenerator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Map fragment that loads commitments, sends alarms and suggestions, and draws a machine's
 * itinerary control points. Network work runs on Thread subclasses, and each result is posted back
 * through a Handler to update views.
 */
public class MapaRecorrido extends Fragment implements OnMapReadyCallback, GoogleMap.OnMapClickListener, GoogleMap.OnMapLongClickListener, GoogleMap.OnMyLocationButtonClickListener, GoogleMap.OnMarkerClickListener, GoogleMap.OnMarkerDragListener, GoogleMap.OnCameraChangeListener {


    private TextView FMRHeaderFechaText;
    private LinearLayout FMRHeaderLinear;
    private Menu menu_mapa;
    private MapView FMRMapaMapView;
    private GoogleMap FMRMapa;
    private ExpandableListAdapter FMRRecorridosExpAdapter;
    private RelativeLayout FMRStatusRelative;
    private TextView FMRStatusText;
    private ProgressBar FMRStatusProgress;
    private Functions funciones;
    private SharedPreferences prefs;
    private ConnectionDetector cd;
    private String ID_PERSONA;
    public Context ctx = null;

    //------------------- carga compromiso ---------------------
    private Boolean thread_live_TD = false;
    private ArrayList<String> Compromisos_Id = new ArrayList<String>();
    private ArrayList<ListaCompromisos> Compromisos_array = new ArrayList<ListaCompromisos>();
    private ArrayList<ArrayList<?>> CompromisosDetalle_array = new ArrayList<ArrayList<?>>();
    //-------------- Maquinas ------------------------
    private double lat = Double.parseDouble("-32.751405");
    private double lon = Double.parseDouble("-70.722695");
    private ArrayList<String> Maquinas_Id = new ArrayList<String>();
    private ArrayList<ListaMaquinasMapa> Maquinas_array = new ArrayList<ListaMaquinasMapa>();
    private String id_maquina = "";
    //------------ Itinerario -------------------------
    private ArrayList<Marker> Controles_Marker = new ArrayList<Marker>();

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // findItem returns null for ids absent from the menu, so the menu passed in must already
        // contain every id below.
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

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        //------------------- BroadCast ---------------------
        getActivity().registerReceiver(BroadcastFrag, new IntentFilter("mybus.FragCOM"));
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
     * Sends a broadcast whose action is tipo. The imei argument travels in the "TIPO" extra and
     * msn in "MSN", so receivers must read those keys.
     */
    static void BroFrame(Context contexto, String tipo, String msn, String imei) {
        Intent broadcas_Frame = new Intent(tipo);
        broadcas_Frame.putExtra("TIPO", imei);
        broadcas_Frame.putExtra("MSN", msn);
        contexto.sendBroadcast(broadcas_Frame);
    }

    private void SnackBarShow(View viewSnackbar, int color, String msn, int duracion) {
        // color is a color resource id that Functions applies to the snackbar background. The text
        // is forced to white for contrast.
        Snackbar snackbar = Snackbar.make(viewSnackbar, msn, duracion);
        View snackbarview = snackbar.getView();
        new Functions().setViewBackgroundColor(getContext(), snackbarview, color);
        TextView texto_snackbar = (TextView) snackbarview.findViewById(R.id.snackbar_text);
        texto_snackbar.setTextColor(Color.WHITE);
        snackbar.show();
    }

    /**
     * The dialog cannot be cancelled by back or outside touch. func runs only on the positive
     * button, after the dialog closes. An empty Titulo leaves the dialog without a title.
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

    @Override
    public void onMarkerDragStart(Marker marker) {
    }

    @Override
    public void onMarkerDrag(Marker marker) {
    }

    private class Set_alarma extends Thread {
        String id_maquina;
        /**
         * Handler() binds to the looper of the thread that builds this object. Set_alarma must
         * therefore be constructed on the main thread, so that run_Set_alarma touches views there.
         */
        Handler Handler_Set_alarma = new Handler();


        public Set_alarma(String id_maquina) {
            this.id_maquina = id_maquina;
        }

        public void run() {
            // With no connection, nothing is sent and no snackbar is shown. An IOException from
            // the post is also dropped without feedback.
            if (new ConnectionDetector(ctx).isConnectingToInternet()) {
                Map<String, String> map = new HashMap<String, String>();
                String imei = getActivity().getSharedPreferences("TransFenvaro", Context.MODE_PRIVATE).getString("Imei", String.valueOf(0));
                map.put("tipo", "ALA");
                map.put("id_maquina", id_maquina);
                map.put("imei", imei);
                // Sends the fragment-level lat/lon fields, which keep their initial values unless
                // changed elsewhere.
                map.put("lat", "" + lat);
                map.put("lon", "" + lon);
                try {
                    String respuesta = HTTP.post(MainActivity.serverUrl, map);
                    // A delay of 0 only queues the runnable on the Handler's looper, moving the
                    // result off this worker thread.
                    Handler_Set_alarma.postDelayed(new run_Set_alarma(respuesta), 0);
                } catch (IOException e) {
                }
            }
        }

        private class run_Set_alarma implements Runnable {
            private String response;

            public run_Set_alarma(String response) {
                this.response = response.trim();
            }

            public void run() {
                // Only a trimmed body of exactly "1" counts as sent; any other text shows the
                // error snackbar.
                if (response.equals("1"))
                    SnackBarShow(FMRMapaMapView, R.color.colorStatusOk, "Enviada", Snackbar.LENGTH_SHORT);
                else
                    SnackBarShow(FMRMapaMapView, R.color.colorStatusBad, "Error al Enviar", Snackbar.LENGTH_SHORT);
            }
        }
    }

    private class Get_itinerario extends Thread {
        String id_maquina;
        /**
         * Bound to the constructing thread's looper, as in Set_alarma. Construct on the main
         * thread, because run_Get_itinerario adds map markers.
         */
        Handler Handler_Get_itinerario = new Handler();


        public Get_itinerario(String id_maquina) {
            this.id_maquina = id_maquina;
        }

        public void run() {
            if (new ConnectionDetector(ctx).isConnectingToInternet()) {
                Map<String, String> map = new HashMap<String, String>();

                // indexOf returns -1 for an id not in Maquinas_Id, and get(-1) throws. The id must
                // be listed, and Maquinas_Id and Maquinas_array must stay index-aligned.
                String numero = Maquinas_array.get(Maquinas_Id.indexOf(id_maquina)).get_numero_maquina();
                String servidor = Maquinas_array.get(Maquinas_Id.indexOf(id_maquina)).get_server();

                map.put("tipo", "DATA");
                map.put("inumero", numero);
                map.put("iti", "true");
                try {
                    // Each machine names its own host, so the request goes to that server over
                    // https rather than to MainActivity.serverUrl.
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
             * invalid. Repeated loads never stack markers, and a failed load leaves the map empty.
             */
            public void run() {
                //Borrando itinerario anterior
                for (int i = 0; i < Controles_Marker.size(); i++) {
                    Controles_Marker.get(i).remove();
                }
                Controles_Marker.clear();

                Log.i("ITI", "" + response.trim());

                // A body of "0" means no itinerary; parsing is skipped but the status panel is
                // still hidden below.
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
                                // These locals shadow the fragment's lat/lon fields. A non-numeric
                                // "latm" or "lonm" throws NumberFormatException, which the
                                // JSONException catch does not handle.
                                Double lat = Double.parseDouble(jobj.getString("latm"));
                                Double lon = Double.parseDouble(jobj.getString("lonm"));
                                String sentido = jobj.getString("sentido");

                                // Icon style depends on the direction of travel
                                IconGenerator iconFactory = new IconGenerator(ctx);
                                if (sentido.equals("1"))
                                    iconFactory.setStyle(7);
                                else
                                    iconFactory.setStyle(6);

                                Marker marker_control = FMRMapa.addMarker(new MarkerOptions()
                                        .position(new LatLng(lat, lon))
                                        .icon(BitmapDescriptorFactory.fromBitmap(iconFactory.makeIcon(ctime)))
                                        .flat(false)
                                        .title(control)
                                );
                                // Kept so the next load can remove exactly these markers.
                                Controles_Marker.add(marker_control);
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }


                // The status panel is hidden 700 ms after every itinerary result, whether or not
                // markers were drawn.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        funciones.showHideViewEfect(ctx, FMRStatusRelative, false);
                    }
                }, 700);
            }
        }
    }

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

        /**
         * No connectivity check here. An IOException leaves the dialog open with no message.
         */
        public void run() {
            Map<String, String> map = new HashMap<String, String>();
            String imei = getActivity().getSharedPreferences(String.valueOf(R.string.SharedPreferences), Context.MODE_PRIVATE).getString("IMEI", String.valueOf(0));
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

            public void run() {
                try {
                    JSONObject data = new JSONObject(response.trim());
                    Boolean OK = data.getBoolean("OK");
                    // The dialog is dismissed only on success, so after a failure the user can
                    // resend from the same dialog.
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
                // State "0" is queued first so the loading panel shows before the blocking request
                // starts.
                CompromisosHandler.postDelayed(new CompromisosRunnable("0", ""), 0);
                Map<String, String> map = new HashMap<String, String>();
                String id_usuario = prefs.getString("ID_USUARIO", "12345678-9");
                map.put("tipo", "COMPROMISOS");
                map.put("id_usuario", id_usuario);
                map.put("id_persona", ID_PERSONA);
                // The date sent is taken from the header text, so the header must hold the date to
                // query.
                map.put("fecha", dateFormate(FMRHeaderFechaText.getText().toString()));

                try {
                    String respuesta = HTTP.post(MainActivity.serverUrl, map);
                    JSONObject data = new JSONObject(respuesta.trim());
                    Boolean ok = data.getBoolean("OK");
                    String datos = data.getString("COMPROMISOS");

                    // The lists are cleared only after the post and the outer JSON both succeed.
                    // An IOException or malformed body keeps the previous commitments.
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


                            // Compromisos_Id and Compromisos_array grow together, so an index in
                            // one matches the other.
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
            // State "1" is always queued, 1000 ms later, even without a connection. The loading
            // panel is therefore always resolved.
            CompromisosHandler.postDelayed(new CompromisosRunnable("1", ""), 1000);
        }

        private class CompromisosRunnable implements Runnable {
            private String tipo, data;

            public CompromisosRunnable(String tipo, String data) {
                this.tipo = tipo;
                this.data = data;


            }

            public void run() {
                // View updates happen only while thread_live_TD is true; otherwise both states are
                // ignored.
                if (thread_live_TD) {
                    if (tipo.equals("0")) {
                        // Posting to the header waits until it is laid out, so getHeight() returns
                        // its measured height instead of 0.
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
                        // An empty list leaves the panel visible with "Sin Default" and no
                        // spinner. A non-empty list hides the panel.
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


    public class Get_Maquinas_HTTP extends Thread {
        private Handler Handler_Get_data_mis_maquinas = new Handler();
        public String str_demi = "";
        private ArrayList<String> arrayMaquinas = new ArrayList<String>();
    }
}
