package cl.fenvaro.transelecon.Fragments;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cl.fenvaro.transelecon.Bd.Bd;
import cl.fenvaro.transelecon.Listas.ListaRecorridos;
import cl.fenvaro.transelecon.R;
import cl.fenvaro.transelecon.Utils.ExpandableListAdapter;
import cl.fenvaro.transelecon.Utils.Functions;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import java.util.ArrayList;

public class MapaRecorrido extends Fragment implements OnMapReadyCallback,
                                                      GoogleMap.OnMapClickListener, GoogleMap.OnMapLongClickListener,
                                                      GoogleMap.OnMyLocationButtonClickListener,
                                                      GoogleMap.OnMarkerClickListener, GoogleMap.OnMarkerDragListener,
                                                      GoogleMap.OnCameraChangeListener {

    private ExpandableListAdapter FMRRecorridosExpAdapter;
    private GoogleMap FMRMapa;
    private Menu menu_mapa;

    private Bd BD;
    private Functions funciones;

    private ProgressBar FMRStatusProgress;
    private TextView FMRStatusText;
    private RelativeLayout FMRStatusRelative;


    public Context ctx = null;


    private ArrayList<ListaRecorridos> Recorridos_array = new ArrayList<ListaRecorridos>();// guarda los recorridos actuales mas sus polilineas
    private ArrayList<String> Recorridos_Id = new ArrayList<String>();// guarda las id de los recorridos

    private class Get_Bd_todo extends Thread {
        private int op=0;
        /**
         * The Handler binds to the looper of the thread that builds this object, so every runnable
         * posted through it runs there and not on this worker thread; build it on the main thread.
         */
        Handler Handler_Bd_todo=new Handler();
        private class run_Bd_todo implements Runnable {
            private int op;
            private Cursor c;
            private boolean continua=false;
            public run_Bd_todo(Cursor cc,int op,boolean c) {  this.op=op;this.c=cc; this.continua=c; }
            public void run() {
                // Pass 1 with routes found starts pass 2; pass 2 only reports the result.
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
                // The database is closed after every op value, including ones other than 1 or 2.
                BD.close();
            }
        }
        private class run_hay_recorridos implements Runnable {
            private int op;
            private Cursor c;
            public run_hay_recorridos(Cursor cursor,int op_) { this.op=op_;this.c=cursor; }
            public void run() {
                // The outcome depends only on whether any route ids were already collected, not on
                // the cursor's contents.
                if (Recorridos_Id.size()>0)
                    Handler_Bd_todo.postDelayed(new run_Bd_todo(c,op,true), 0);
                else
                    Handler_Bd_todo.postDelayed(new run_Bd_todo(c,op,false), 0);
            }
        }

        private void hay_recorrido(final Boolean hayRecorridos) {
            // This Handler is created while a posted runnable runs, so it uses that same looper.
            new Handler().postDelayed(new Runnable() {
                /* espera 700 ms antes de actualizar el menu y las vistas de estado */
                @Override
                public void run() {
                    // Both branches leave the menu items in the same visibility state; menu_mapa
                    // must already be set when this runs.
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
                // GoogleMap calls must run on the main thread, which is why this runs as a posted
                // runnable.
                Polyline polyline1 = FMRMapa.addPolyline(plo);
                LR.set_polilinea(polyline1);
                // Both lists grow together in one step, so index i in Recorridos_array and in
                // Recorridos_Id always refers to the same route.
                Recorridos_array.add(LR);
                Recorridos_Id.add(ID);
            }
        }

        private class run_mensaje implements Runnable {
            private String msn;
            private boolean visible=true;
            public run_mensaje(String mensaje,boolean visible) {
                // A null message throws here, even when visible is false.
                this.msn=mensaje.trim();
                this.visible=visible;
            }
            public void run() {
                // With visible false, the status text is left unchanged.
                if (visible)
                    FMRStatusText.setText(msn);
            }
        }
    }

}
