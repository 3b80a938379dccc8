package cl.fenvaro.transelecon.Fragments;

import android.os.Handler;
import android.support.v4.app.Fragment;
import cl.fenvaro.transelecon.Listas.ListaMaquinasMapa;
import cl.fenvaro.transelecon.Listas.ListaRecorridos;
import cl.fenvaro.transelecon.Utils.ExpandableListAdapter;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import java.util.ArrayList;

public class MapaRecorrido extends Fragment implements OnMapReadyCallback, GoogleMap.OnMapClickListener,
        GoogleMap.OnMapLongClickListener, GoogleMap.OnMyLocationButtonClickListener,
        GoogleMap.OnMarkerClickListener, GoogleMap.OnMarkerDragListener, GoogleMap.OnCameraChangeListener {

    private GoogleMap FMRMapa;
    private ExpandableListAdapter FMRRecorridosExpAdapter;

    private Boolean thread_live_TD=false;
    private ArrayList<ListaRecorridos> Recorridos_array = new ArrayList<ListaRecorridos>();
    private ArrayList<String> Recorridos_Id = new ArrayList<String>();
    private ArrayList<String> Maquinas_Id = new ArrayList<String>();
    private ArrayList<ListaMaquinasMapa> Maquinas_array = new ArrayList<ListaMaquinasMapa>();

    private boolean cam_sigue_maq=false;
    private Marker marker_visible=null;
    private boolean modo_iti=false;

    public class Get_Maquinas_HTTP extends Thread{
        private ArrayList<String> arrayMaquinas=new ArrayList<String>();

        private class run_data_mis_maquinas implements Runnable{
            private String tipo;
            private String data;
            /**
             * tipo selects the branch: "1" updates the single machine whose id is data, "2" prunes
             * machines and refreshes the list and camera, and "3" only refreshes the list.
             */
            public run_data_mis_maquinas(String tipo, String data){
                this.tipo=tipo;
                this.data=data;
            }
            @Override
            public void run() {
                // Every branch is skipped once thread_live_TD is false, so callbacks still queued
                // after that point change neither the map nor the lists.
                if(thread_live_TD) {
                    if (tipo.equals("1")) {
                        String titulo_aux = "";
                        // data must be present in Maquinas_Id, because indexOf returns -1
                        // otherwise and every get below would throw.
                        String detencion = Maquinas_array.get(Maquinas_Id.indexOf(data)).get_detencion_maquina();
                        String aux_v_totem;
                        // When a stop value exists it takes the last title field in place of the
                        // speed.
                        if (detencion.equals(""))
                            aux_v_totem = Maquinas_array.get(Maquinas_Id.indexOf(data)).get_velocidad_maquina();
                        else
                            aux_v_totem = Maquinas_array.get(Maquinas_Id.indexOf(data)).get_detencion_maquina();

                        // Routes are keyed as linea + "_" + id_recorrido, for example "10_3". An
                        // unknown route leaves the title empty.
                        if (Recorridos_Id.indexOf(Maquinas_array.get(Maquinas_Id.indexOf(data)).get_linea() + "_" + Maquinas_array.get(Maquinas_Id.indexOf(data)).get_id_recorrido()) >= 0) {
                            // The title is semicolon-separated: route name;t_demi;m_demi;speed or
                            // stop, for example "Centro;5;300;40".
                            titulo_aux = Recorridos_array.get(Recorridos_Id.indexOf(Maquinas_array.get(Maquinas_Id.indexOf(data)).get_linea() + "_" + Maquinas_array.get(Maquinas_Id.indexOf(data)).get_id_recorrido())).get_nombreRecorrido() + ";" + Maquinas_array.get(Maquinas_Id.indexOf(data)).get_t_demi_maquina() + ";" + Maquinas_array.get(Maquinas_Id.indexOf(data)).get_m_demi_maquina() + ";" + aux_v_totem;
                        }

                        if (Maquinas_array.get(Maquinas_Id.indexOf(data)).get_marker_maquina() == null) {
                            // Latitude and longitude are parsed from strings, so non-numeric text
                            // throws NumberFormatException. With flat and a 0.5 anchor, the icon
                            // lies on the map and rotates about its centre.
                            Marker Mas = FMRMapa.addMarker(new MarkerOptions().position(new LatLng(Double.parseDouble(Maquinas_array.get(Maquinas_Id.indexOf(data)).get_latitud_maquina()), Double.parseDouble(Maquinas_array.get(Maquinas_Id.indexOf(data)).get_longitud_maquina()))).title(titulo_aux).flat(true).anchor(0.5f, 0.5f).draggable(false).icon(Maquinas_array.get(Maquinas_Id.indexOf(data)).get_icono_maquina()));
                            Maquinas_array.get(Maquinas_Id.indexOf(data)).set_marker_maquina(Mas);
                        } else {
                            Maquinas_array.get(Maquinas_Id.indexOf(data)).get_marker_maquina().setPosition(new LatLng(Double.parseDouble(Maquinas_array.get(Maquinas_Id.indexOf(data)).get_latitud_maquina()), Double.parseDouble(Maquinas_array.get(Maquinas_Id.indexOf(data)).get_longitud_maquina())));
                            Maquinas_array.get(Maquinas_Id.indexOf(data)).get_marker_maquina().setTitle(titulo_aux);

                            // The rendered flag ensures get_icono2 runs once per machine, not on
                            // every position update.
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
                        for (String temp : Maquinas_Id) {
                            if (!arrayMaquinas.contains(temp))
                                temp_array.add(temp);
                        }
                        // Ids are collected first and removed afterwards, because removing while
                        // iterating Maquinas_Id would throw ConcurrentModificationException.
                        for (String temp : temp_array) {
                            int index_maq_temp = Maquinas_Id.indexOf(temp);
                            Maquinas_array.get(index_maq_temp).get_marker_maquina().remove();
                            // Maquinas_Id and Maquinas_array are parallel lists, so both must drop
                            // the same index to stay aligned.
                            Maquinas_Id.remove(index_maq_temp);
                            Maquinas_array.remove(index_maq_temp);
                        }

                        if (modo_iti) {
                            if(marker_visible!=null) {
                                // Hiding and reshowing the window makes it redraw with the updated
                                // title.
                                marker_visible.hideInfoWindow();
                                marker_visible.showInfoWindow();
                            }
                        }

                        if (marker_visible != null && cam_sigue_maq) {
                            marker_visible.hideInfoWindow();
                            marker_visible.showInfoWindow();
                            float cam_zoom = FMRMapa.getCameraPosition().zoom;
                            float cam_rot = FMRMapa.getCameraPosition().bearing;
                            // Following keeps the current zoom and bearing but always forces a 45
                            // degree tilt.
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

    private class Get_Bd_todo extends Thread {
        private int op=0;
        private Boolean news=true;
        private String old_vpuerto_linea="";
        Handler Handler_Bd_todo= new Handler();

        public Get_Bd_todo(int i){
            op=i;
        }
    }
}
