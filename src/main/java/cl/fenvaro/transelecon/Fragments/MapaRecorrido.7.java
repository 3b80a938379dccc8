package cl.fenvaro.transelecon.Fragments;
import android.content.Context;
import android.os.Handler;
import android.support.v4.app.Fragment;
import cl.fenvaro.transelecon.Listas.ListaMaquinasMapa;
import cl.fenvaro.transelecon.Listas.ListaRecorridos;
import cl.fenvaro.transelecon.MainActivity;
import cl.fenvaro.transelecon.R;
import cl.fenvaro.transelecon.Utils.ConnectionDetector;
import cl.fenvaro.transelecon.Utils.HTTP;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapaRecorrido extends Fragment implements
        OnMapReadyCallback,
        GoogleMap.OnMapClickListener,
        GoogleMap.OnMapLongClickListener,
        GoogleMap.OnMyLocationButtonClickListener,
        GoogleMap.OnMarkerClickListener,
        GoogleMap.OnMarkerDragListener,
        GoogleMap.OnCameraChangeListener {

    private ConnectionDetector cd;

    public Context ctx = null;

    private Boolean thread_live_TD=false;
    /**
     * lat_ant starts equal to lat, so the first cycle does not count as a position change.
     */
    private double lat=Double.parseDouble("-32.751405"), lon=Double.parseDouble("-70.722695");
    private double lat_ant=Double.parseDouble("-32.751405"), lon_ant=Double.parseDouble("-70.722695");
    private ArrayList<ListaRecorridos> Recorridos_array=new ArrayList<ListaRecorridos>();
    private ArrayList<String> Recorridos_Id=new ArrayList<String>();

    /**
     * Each entry is read by the keys "server", "linea" and "bdosmaq".
     */
    ArrayList<HashMap<String, String>> Servers = new ArrayList<HashMap<String, String>>();

    private ArrayList<String> Maquinas_Id = new ArrayList<>();
    private ArrayList<ListaMaquinasMapa> Maquinas_array = new ArrayList<>();

    private String id_maquina="";
    private boolean modo_iti = false;

    // Polls every server for machine positions and route times while the thread is live
    public class Get_Maquinas_HTTP extends Thread {
        /**
         * Handler() binds to the Looper of the thread that constructs this object, so
         * Get_Maquinas_HTTP must be created on a thread with a Looper, and every runnable posted
         * below runs there, not on this polling thread.
         */
        private Handler Handler_Get_data_mis_maquinas = new Handler();
        public String str_demi= "";
        private ArrayList<String> arrayMaquinas = new ArrayList<String>();

        public void run() {


            int sleep_time=4500;
            // The IMEI defaults to "0" when none has been stored.
            String imei = getActivity().getSharedPreferences(String.valueOf(R.string.SharedPreferences), ctx.MODE_PRIVATE).getString("IMEI", "0");
            Boolean update_data=true, algun_recorrido_marcado=false;

            // The flag is checked only once per cycle, so stopping can take a full cycle of
            // requests and sleeps.
            while (thread_live_TD) {
                update_data = true;

                if (cd.isConnectingToInternet()) {
                    Boolean posicion_actualizada=false;
                    // lat_ant/lon_ant are updated once per cycle, before the server loop, so every
                    // server in a cycle that follows a move gets an empty strdemi.
                    if (lat_ant!=lat || lon_ant!=lon) {
                        lat_ant=lat;
                        lon_ant=lon;
                        posicion_actualizada=true;
                    }
                    String str_recorridos="", str_maquinas="";

                    // arrayMaquinas holds only the machine keys seen in the current cycle.
                    arrayMaquinas.clear();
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

                            params.put("2maqs", serv.get("bdosmaq"));

                            if (posicion_actualizada == false)
                                params.put("strdemi", str_demi);
                            else
                                params.put("strdemi", "");

                            if (!modo_iti){
                                params.put("inumero", "");
                            }else{
                                String imachine = "";
                                // If id_maquina is not in Maquinas_Id, indexOf gives -1, the
                                // lookup throws, and inumero is sent empty.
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

                            // For this server's line, str_maquinas collects every route id and
                            // str_recorridos only the checked ones. Example: routes A, B, C with
                            // only B checked gives cvars "B". With nothing checked on any line it
                            // gives "A,B,C".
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

                            // When routes are checked on some other line but none on this one,
                            // cvars stays empty and this server is skipped.
                            if (!algun_recorrido_marcado && str_recorridos.equals("")) {
                                str_recorridos = str_maquinas;
                            }
                            params.put("cvars", str_recorridos);

                            if (!str_recorridos.equals("")) {
                                try {

                                    String jsonStr = HTTP.post("https://" + serv.get("server")+ MainActivity.serverUrlLocal, params);

                                    // An empty reply counts as a failure for this cycle, but the
                                    // loop still moves on to the next server.
                                    if (jsonStr.equals("")) {
                                        update_data = false;
                                    } else {

                                        // The reply must hold a boolean OK and a string DATA that
                                        // is itself JSON. A missing key throws JSONException.
                                        JSONObject jsonObject = new JSONObject (jsonStr.trim());
                                        Boolean ok = jsonObject.getBoolean("OK");
                                        String data = jsonObject.getString("DATA");

                                        if (ok) {

                                            JSONObject data_server = new JSONObject(data.trim());

                                            // str_demi is shared by all servers. While the
                                            // position is unchanged, the next server in the same
                                            // cycle is sent the MSI of the previous one.
                                            str_demi = data_server.getString("MSI");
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

                                                    // Machine key format is linea_cvariante_inumero, for
                                                    // example "L1_5_23". Maquinas_Id holds these keys in
                                                    // the same order as Maquinas_array.
                                                    arrayMaquinas.add(serv.get("linea") + "_" + cvariante + "_" +inumero);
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

                                                    // The key linea_cvariante must already be in
                                                    // Recorridos_Id. Otherwise get(-1) throws and the
                                                    // outer catch abandons this cycle.
                                                    Recorridos_array.get(Recorridos_Id.indexOf(serv.get("linea")+"_"+cvariante)).set_visibleConTs(true); // Si encontre una maquina, el recorrido es verdadero
                                                }
                                                JSONArray MAQS_INFO = new JSONArray(infos);
                                                //looping through MAQS_INFOS
                                                for (int i = 0; i < MAQS_INFO.length(); i++) {
                                                    JSONObject c_mes = MAQS_INFO.getJSONObject(i);

                                                    String tiempo = c_mes.getString("TIEMPO");
                                                    String distancia = c_mes.getString("DISTANCIA");
                                                    String sentido = c_mes.getString("SENTIDO");
                                                    // INFOS variants are prefixed with the line here to
                                                    // match the Recorridos_Id format, unlike the raw
                                                    // CVARIANTE in the MAQS loop.
                                                    String cvariante = serv.get("linea") + "_" + c_mes.getString("CVARIANTE");

                                                    if(Recorridos_Id.contains(cvariante)){
                                                        ListaRecorridos recorrido = Recorridos_array.get(Recorridos_Id.indexOf(cvariante));
                                                        // SENTIDO "1" fills the ida fields. Any other value,
                                                        // including empty, fills the vuelta fields.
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
                            // Step "3" is posted after every server, including servers skipped for
                            // having no routes.
                            Handler_Get_data_mis_maquinas.postDelayed(new run_data_mis_maquinas("3",""),0);
                            try{
                                // The 500 ms pause is added per server. With 3 servers a cycle
                                // takes at least 4500 + 3 × 500 = 6000 ms plus request time.
                                Thread.sleep(500);
                            }catch(Exception e){
                                e.getLocalizedMessage();
                            }

                        }
                    }catch(Exception e){
                        e.printStackTrace();
                    }

                }

                // Step "2" is posted only when no server failed this cycle. It is also posted when
                // there is no connection, because update_data is reset to true at the start of
                // each cycle and only a failed request clears it.
                if (update_data){
                    Handler_Get_data_mis_maquinas.postDelayed(new run_data_mis_maquinas("2",""),0);
                }

                try{
                    Thread.sleep(sleep_time);
                }catch(Exception e){
                    e.getLocalizedMessage();
                }
            }
        }
    }

}
