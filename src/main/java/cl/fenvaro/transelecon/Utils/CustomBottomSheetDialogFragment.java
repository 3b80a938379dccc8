/*
 * Shows a bottom sheet that lists the phone's paired Bluetooth devices and lets the user pick one,
 * saving its MAC and label in shared preferences under BT_DMAC and BT_DNOM. The sheet is built
 * only when the fragment was created with Caller "BT". setupDialog inflates the layout, wires the
 * list and the search icon, restores the saved choice and registers a receiver for ACTION
 * broadcasts; onDestroyView unregisters that receiver. serchBtDispositivos refills two parallel
 * lists through BLT, and BroFrame lets other code push connection status text into the open sheet.
 */
package cl.fenvaro.transelecon.Utils;

import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.design.widget.CoordinatorLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cl.fenvaro.transelecon.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class CustomBottomSheetDialogFragment extends BottomSheetDialogFragment {

    private Context ctx;
    public static final String ACTION = "Pentacrono.FragSheatDialog";
    private String Caller = "";
    /**
     * Dismisses the fragment when the sheet is dragged fully hidden, so the dialog does not stay
     * open with no visible sheet.
     */
    private BottomSheetBehavior.BottomSheetCallback mBottomSheetBehaviorCallback = new BottomSheetBehavior.BottomSheetCallback() {

        @Override
        public void onStateChanged(View bottomSheet, int newState) {
            if (newState == BottomSheetBehavior.STATE_HIDDEN) dismiss();
        }

        @Override
        public void onSlide(View bottomSheet, float slideOffset) {

        }
    };
    private RelativeLayout DispositivosBtStatusRelativeLayout = null;
    private TextView DispositivosBtStatusTextView = null;
    private ProgressBar DispositivosBtStatusProgress = null;
    private TextView DispositivosBtSeleccionadoTextView = null;
    private TextView DispositivosBtConectadoTextView = null;
    private ImageView DispositivosBtSearchImageView = null;
    private ListView  DispositivosBtListView = null;
    private ArrayAdapter listAdapter = null;
    private Functions funciones = null;

    /**
     * These parallel lists are filled together, so one index gives the same device in both; the
     * list view's adapter is backed by Dispositivos_nombre.
     */
    private final List<String> Dispositivos_mac = new ArrayList<String>();
    private final List<String> Dispositivos_nombre = new ArrayList<String>();


    /**
     * The no-argument form leaves Caller empty, so setupDialog builds no content and registers no
     * receiver.
     */
    public CustomBottomSheetDialogFragment() {
    }

    public CustomBottomSheetDialogFragment(String Caller) {
        this.Caller = Caller;
    }




    @Override
    public void onDestroyView() {
        super.onDestroyView();
         try{
             // Exceptions are swallowed because the receiver is registered only when Caller is
             // "BT", and unregistering a receiver that was never registered throws.
             getActivity().unregisterReceiver(BroadcastFrag);
         }catch (Exception e){}

    }

    private final BroadcastReceiver BroadcastFrag = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both extras must be present, and BroFrame always puts them in; only TIPO "BT_STATUS"
            // changes the view, setting the connection text to MSN.
            String MSN      = intent.getExtras().getString("MSN").toString().trim();
            String TIPO     = intent.getExtras().getString("TIPO").toString().trim();
            if(TIPO.equals("BT_STATUS")){
            DispositivosBtConectadoTextView.setText(MSN);
            }
        }
    };



    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);

        // Kept in fields for serchBtDispositivos, which also runs from callbacks after setup has
        // finished.
        ctx = getContext();
        funciones = new Functions();

        if(Caller.equals("BT")){
            View contentView = View.inflate(getContext(), R.layout.content_dialog_bottom_sheet_bt, null);
            dialog.setContentView(contentView);

            // The content's parent is the sheet container, whose layout params carry the
            // BottomSheetBehavior; the callback is attached only when that behavior exists.
            CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) ((View) contentView.getParent()).getLayoutParams();
            CoordinatorLayout.Behavior behavior = layoutParams.getBehavior();
            if (behavior != null && behavior instanceof BottomSheetBehavior) {
                ((BottomSheetBehavior) behavior).setBottomSheetCallback(mBottomSheetBehaviorCallback);
            }

            DispositivosBtStatusRelativeLayout  = (RelativeLayout) contentView.findViewById(R.id.DispositivosBtStatusRelativeLayout);
            DispositivosBtStatusTextView        = (TextView) contentView.findViewById(R.id.DispositivosBtStatusTextView);
            DispositivosBtStatusProgress        = (ProgressBar) contentView.findViewById(R.id.DispositivosBtStatusProgress);
            DispositivosBtSeleccionadoTextView  = (TextView) contentView.findViewById(R.id.DispositivosBtSeleccionadoTextView);
            DispositivosBtConectadoTextView     = (TextView) contentView.findViewById(R.id.DispositivosBtConectadoTextView);
            DispositivosBtSearchImageView       = (ImageView) contentView.findViewById(R.id.DispositivosBtSearchImageView);
            DispositivosBtListView              = (ListView) contentView.findViewById(R.id.DispositivosBtListView);


            DispositivosBtListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> adapter, View v, int positon, long id) {

                    // The file name is the string resource's value. Every reader of BT_DMAC and
                    // BT_DNOM uses this same expression.
                    SharedPreferences sharedPreferences = getActivity().getSharedPreferences(getString(R.string.SharedPreferences), Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    // The tapped position indexes both parallel lists, which stay aligned with the
                    // rows because the adapter displays Dispositivos_nombre.
                    editor.putString("BT_DMAC", Dispositivos_mac.get(positon));
                    editor.putString("BT_DNOM", Dispositivos_nombre.get(positon));
                    editor.apply();


                    DispositivosBtSeleccionadoTextView.setText(Dispositivos_nombre.get(positon));
                }
            });


            // The first search runs one second after setup, unless the sheet was closed by then,
            // and the search icon repeats it on demand.
            new Handler().postDelayed(new Runnable() {
                        public void run() {
                            if (getActivity() != null)
                                serchBtDispositivos();
                        }
                    }, 1000L);

            DispositivosBtSearchImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    serchBtDispositivos();
                }
            });


            // Restores the last choice so that reopening the sheet shows it; an empty saved MAC
            // means no device was picked yet.
            SharedPreferences ShPr          = getActivity().getSharedPreferences(getString(R.string.SharedPreferences), Context.MODE_PRIVATE);
            String mac                      = ShPr.getString("BT_DMAC", "");
            String name                     = ShPr.getString("BT_DNOM", "");
            if (mac.equals("")) {
                DispositivosBtSeleccionadoTextView.setText("Ningun Dispositivo");
            } else {
                DispositivosBtSeleccionadoTextView.setText(name);
            }

            // Registered last, after the views exist, because a status broadcast writes straight
            // into DispositivosBtConectadoTextView.
            getActivity().registerReceiver(BroadcastFrag, new IntentFilter(ACTION));


        }

    }

    private void serchBtDispositivos() {

        // Hides the list and shows the status block with its spinner while the lists are rebuilt.
        DispositivosBtStatusTextView.setText("Buscando Dispositivos");
        funciones.showHideViewEfect(ctx, DispositivosBtListView, false);
        funciones.showHideViewEfect(ctx, DispositivosBtStatusRelativeLayout, true);
        funciones.showHideViewEfect(ctx, DispositivosBtStatusTextView, true);
        funciones.showHideViewEfect(ctx, DispositivosBtStatusProgress, true);

        // Cleared so that repeated searches do not duplicate rows.
        Dispositivos_mac.clear();
        Dispositivos_nombre.clear();


        BLT bt = new BLT();
        if(bt.isAdapter()) {
            // A false result means the adapter was off and enabling was only requested, so the
            // user is asked to retry with the search icon.
            if(bt.isAdapterEnable()){

                // Listar dispositivos internos pareados
                Set<BluetoothDevice> pairedDevices = bt.getDispoPaired();
                if (pairedDevices.size() > 0) {
                    for (BluetoothDevice device : pairedDevices) {
                        Dispositivos_mac.add(device.getAddress());
                        // Each row label joins the name and the MAC, so a device named X gives "X
                        // | 00:11:22:33:44:55", while the MAC alone goes to the parallel list.
                        Dispositivos_nombre.add(device.getName() + " | " + device.getAddress());
                    }
                }

                listAdapter = new ArrayAdapter<String>(getActivity(),android.R.layout.simple_list_item_1, Dispositivos_nombre);
                DispositivosBtListView.setAdapter(listAdapter);

                // The outcome is shown one second later: with no paired devices the status text
                // changes but the spinner stays; otherwise the status block hides and the list
                // appears.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        if (Dispositivos_mac.size() == 0) {
                            DispositivosBtStatusTextView.setText("Sin Dispositivos Pareados");
                            funciones.showHideViewEfect(ctx, DispositivosBtStatusRelativeLayout, true);
                            funciones.showHideViewEfect(ctx, DispositivosBtStatusTextView, true);
                            funciones.showHideViewEfect(ctx, DispositivosBtStatusProgress, true);

                        } else {
                            funciones.showHideViewEfect(ctx, DispositivosBtStatusRelativeLayout, false);
                            funciones.showHideViewEfect(ctx, DispositivosBtListView, true);
                        }
                    }
                }, 1000L);

            }else{
                DispositivosBtStatusTextView.setText("Bt Apagado . Reintenta");
                funciones.showHideViewEfect(ctx, DispositivosBtStatusRelativeLayout, true);
                funciones.showHideViewEfect(ctx, DispositivosBtStatusTextView, true);
                funciones.showHideViewEfect(ctx, DispositivosBtStatusProgress, true);
            }
        }else{
            // Reached when the device has no Bluetooth adapter at all.
            DispositivosBtStatusTextView.setText("Sin Dispositivos BT Interno");
            funciones.showHideViewEfect(ctx, DispositivosBtStatusRelativeLayout, true);
            funciones.showHideViewEfect(ctx, DispositivosBtStatusTextView, true);
            funciones.showHideViewEfect(ctx, DispositivosBtStatusProgress, true);
        }

    }



    /**
     * Sends the broadcast the sheet's receiver listens for when action is ACTION; TIPO "BT_STATUS"
     * makes MSN the displayed connection text, and any other TIPO is ignored by this sheet.
     */
    static void BroFrame(Context context,String action,String MSN,String TIPO){
        Intent intent = new Intent(action);
        intent.putExtra("TIPO",TIPO);
        intent.putExtra("MSN",MSN);
        context.sendBroadcast(intent);
    }
}
