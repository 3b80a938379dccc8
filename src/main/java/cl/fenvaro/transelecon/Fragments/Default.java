/*
 * Shows one person's commitments for a chosen day in a floating-group expandable list, and lets
 * the user pick a result for each open one. onCreateView binds the views, sets the header to
 * today, wires the person and date pickers and builds the adapter. If prefs hold a company id,
 * onResume runs getPersonasToBd and then starts a TCompromisos thread. That thread sends the
 * request off the UI thread and hands the new lists to CompromisosRunnable, which swaps them into
 * the three lists the adapter reads. onPause, onStop and onDestroyView call onSPD, which stops
 * delivery by clearing thread_live_TD and TTCompromisos.
 */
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
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.view.menu.MenuPopupHelper;
import android.support.v7.widget.PopupMenu;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import cl.fenvaro.transelecon.Bd.Bd;
import cl.fenvaro.transelecon.Bd.getCriticidadMejoraToBd;
import cl.fenvaro.transelecon.Bd.getPersonasToBd;
import cl.fenvaro.transelecon.Bd.getTipoIncumplimientoToBd;
import cl.fenvaro.transelecon.Bd.getTipoOportunidadMejoraToBd;
import cl.fenvaro.transelecon.Listas.ListaCompromisos;
import cl.fenvaro.transelecon.Listas.ListaCompromisosControles;
import cl.fenvaro.transelecon.MainActivity;
import cl.fenvaro.transelecon.R;
import cl.fenvaro.transelecon.ScrollyDefaultActiviy;
import cl.fenvaro.transelecon.Utils.ConnectionDetector;
import cl.fenvaro.transelecon.Utils.ExpandableListAdapter;
import cl.fenvaro.transelecon.Utils.Functions;
import cl.fenvaro.transelecon.Utils.HTTP;
import cl.fenvaro.transelecon.Utils.WakeLocker;

import com.diegocarloslima.fgelv.lib.FloatingGroupExpandableListView;
import com.diegocarloslima.fgelv.lib.WrapperExpandableListAdapter;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Default extends Fragment
{
    /**
     * Intent action BroadcastFrag listens for. It is registered in onResume and unregistered in
     * onSPD, so broadcasts sent with it through BroFrame arrive only while the fragment is
     * resumed.
     */
    public static final String ACTION	= "Pentacrono.FragCOM";

    private Functions funciones;

    /**
     * The newest fetch thread. CompromisosRunnable applies a result only when its own thread is
     * still this one, so replacing or nulling the field makes any older thread's late messages do
     * nothing.
     */
    private TCompromisos TTCompromisos;
    /**
     * Adapter of the currently open person dialog. The item click handler reads the clicked string
     * through it, because the click position counts rows of the filtered list, not of the full
     * list.
     */
    private ArrayAdapter listAdapter;
    private RelativeLayout FCOMStatusRelative;
    private ProgressBar    FCOMStatusProgress;
    private TextView       FCOMStatusText;
    private LinearLayout             FCOMHeaderLinear;
    private TextView                 FCOMHeaderPersonaText;
    private TextView                 FCOMHeaderFechaText;
    private DatePickerDialog                FCOMHeaderFechaDPD;
    private FloatingGroupExpandableListView FCOMCompromisosExpList;
    private TextView                        FCOMFooterText;
    private ExpandableListAdapter           FCOMCompromisosExpAdapter;

    /**
     * These three lists are the ones handed to ExpandableListAdapter in adapter_exp. Step "1" of
     * CompromisosRunnable refills them in place with clear and addAll on the UI thread rather than
     * assigning new lists.
     */
    private ArrayList<String>                   Compromisos_Id=new ArrayList<>();
    private ArrayList<ListaCompromisos>         Compromisos_array = new ArrayList<>();
    /**
     * Indexed by group position in getChildView, and each entry is cast to
     * ArrayList<ListaCompromisosControles>. Step "1" clears it together with the other two lists.
     */
    private ArrayList<ArrayList<?>>             CompromisosDetalle_array = new ArrayList<>();
    /**
     * id_persona sent with each request. It is null until a person is picked from the dialog, and
     * onCreateView resets it to null.
     */
    private String  ID_PERSONA;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    private Bd  BD;
    private ConnectionDetector cd;
    private String nombre_empresa;
    private String servidor_empresa;
    private String basedato_empresa;
    /**
     * Set true by onResume when a company id exists and false by onSPD. Handler messages change
     * views only while it is true.
     */
    private Boolean thread_live_TD=false;
    /**
     * True only if the last onResume found a company id. The person and date pickers start a new
     * fetch only when it is set. onResume clears it first, so a company removed from prefs turns
     * the pickers' fetches off.
     */
    private boolean isOK=false;
    /**
     * Person dialog currently shown. dialogSearchItem() does nothing while this is non-null, which
     * keeps at most one open. Both the item pick and the Cerrar button set it back to null.
     */
    private Dialog dialogSearchItem;
    /**
     * Taken from the container in onCreateView. container must not be null there, because
     * getContext is called on it.
     */
    public Context ctx=null;
    public Default()
    {

    }
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Needed for the system to call onCreateOptionsMenu and onOptionsItemSelected below.
        setHasOptionsMenu(true);

    }
    /**
     * Static, so all instances share one slot, and each onCreateView overwrites it with the newly
     * inflated root.
     */
    private static View FMMRootView;
    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        ctx=container.getContext();
        cd=new ConnectionDetector(ctx);
        FMMRootView = inflater.inflate(R.layout.fragment_default, container, false);
        funciones = new Functions();
        FCOMStatusRelative = (RelativeLayout) FMMRootView.findViewById(R.id.FCOStatusRelativee);
        FCOMStatusProgress = (ProgressBar) FMMRootView.findViewById(R.id.FCOStatusProgress);
        FCOMStatusText = (TextView) FMMRootView.findViewById(R.id.FRECStatusText);
        FCOMHeaderLinear = (LinearLayout)FMMRootView.findViewById(R.id.FCOMHeaderLinear);
        FCOMHeaderPersonaText = (TextView)FMMRootView.findViewById(R.id.FCOMHeaderPersonaText);
        FCOMHeaderFechaText = (TextView)FMMRootView.findViewById(R.id.FCOMHeaderFechaText);
        FCOMCompromisosExpList = (FloatingGroupExpandableListView) FMMRootView.findViewById(R.id.FCOMCompromisosExpList);
        FCOMFooterText = (TextView) FMMRootView.findViewById(R.id.FCOMFooterText);

        // The loading panel stays up until step "1" of the first fetch decides what to show, or
        // until onResume finds no company.
        FCOMStatusRelative.setVisibility(View.VISIBLE);
        FCOMStatusText.setText("Cargando ...");
        FCOMStatusText.setVisibility(View.VISIBLE);
        FCOMStatusProgress.setVisibility(View.VISIBLE);

        BD=new Bd(ctx);
        // The file name is the string's text. Any other code reading these prefs must open the
        // same name.
        prefs = this.getActivity().getSharedPreferences(getString(R.string.SharedPreferences), Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        BD=new Bd(ctx);
        // Each tap re-reads the whole personas table, ordered by name, into three parallel lists
        // that share indexes: id, the display text "nombre | rut", and the bare name shown in the
        // header.
        FCOMHeaderPersonaText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                final List<String> Personas_id = new ArrayList<>();
                final List<String> Personas_nombreRut = new ArrayList<>();
                final List<String> Personas_nombre = new ArrayList<>();
                BD.abrir("Leer");
                Cursor c = BD.Bd_query("SELECT", "select id_persona,nombre_persona, rut_persona from personas order by nombre_persona asc ;");
                // An empty cursor leaves all three lists empty.
                if (c.moveToFirst())
                {
                    do
                    {
                        Personas_id.add(c.getString(0));
                        Personas_nombreRut.add(c.getString(1) + " | " + c.getString(2));
                        Personas_nombre.add(c.getString(1));
                    }
                    while (c.moveToNext());
                }
                c.close();
                BD.close();
                // With no persons stored, the header falls back to "Seleccione" and the person is
                // cleared. The dialog still opens, with no rows.
                if (Personas_id.size() == 0)
                {
                    FCOMHeaderPersonaText.setText("Seleccione");
                    ID_PERSONA = null;
                }
                // The dismiss listener runs for both the pick and the Cerrar close. It refreshes
                // the personas table so the next opening sees current rows, and its callback does
                // nothing.
                dialogSearchItem(ctx, "Seleccione Persona", Personas_nombreRut, new AdapterView.OnItemClickListener()
                {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                    {
                        // getItem gives the display string of the filtered row, and indexOf maps
                        // it back to the full list. For example, typing "ana" may leave "Ana |
                        // 1-9" at position 0 while it sits at index 3 in Personas_nombreRut.
                        // indexOf returns 3, which selects that person's name and id. Duplicate
                        // display strings always resolve to the first match.
                        FCOMHeaderPersonaText.setText(Personas_nombre.get(Personas_nombreRut.indexOf(listAdapter.getItem(position))));
                        ID_PERSONA = Personas_id.get(Personas_nombreRut.indexOf(listAdapter.getItem(position)));
                        // dismiss fires the dismiss listener above. Setting the field to null
                        // afterwards lets the next tap build a new dialog.
                        dialogSearchItem.dismiss();
                        dialogSearchItem = null;
                        // A fresh thread replaces TTCompromisos, so results from any earlier
                        // thread are dropped by the identity check in CompromisosRunnable.
                        if (isOK)
                        {
                            TTCompromisos = new TCompromisos(servidor_empresa, basedato_empresa);
                            TTCompromisos.start();
                        }
                    }
                }, new DialogInterface.OnDismissListener()
                {
                    @Override
                    public void onDismiss(DialogInterface dialog)
                    {

                        // Missing ids arrive as empty strings.
                        String ID_USUARIO = prefs.getString("ID_USUARIO", "");
                        String ID_EMPRESA = prefs.getString("ID_EMPRESA", "");
                        new getPersonasToBd(ID_USUARIO, ID_EMPRESA, MainActivity.serverUrl, BD, ctx, new Runnable()
                        {
                            @Override
                            public void run()
                            {
                            }
                        }).execute();
                    }
                });

            }

        });
        Calendar calendar= Calendar.getInstance();
        // Today as dd/MM/yyyy with zero-padded day and month. Calendar.MONTH is 0-based, hence the
        // +1. For example, day 5 and MONTH 2 give "05/03/" followed by the year. The fetch reads
        // the date back from this header text through dateFormate, so the format must stay
        // dd/MM/yyyy.
        String FECHA_ACTUAL= ((""+calendar.get(calendar.DAY_OF_MONTH)).length()==1?"0"+ calendar.get(calendar.DAY_OF_MONTH):""+calendar.get(calendar.DAY_OF_MONTH))+"/"+((""+(calendar.get(calendar.MONTH)+1)).length()==1?"0"+(calendar.get(calendar.MONTH)+1):""+(calendar.get(calendar.MONTH)+1))+"/"+calendar.get(calendar.YEAR);
        // The picker opens on today. Its month argument is the 0-based Calendar value, and
        // onDateSet pads the chosen day and month the same way as FECHA_ACTUAL before writing them
        // to the header.
        FCOMHeaderFechaDPD=DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener()
        {
            @Override
            public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth)
            {
                String day   = ("" + dayOfMonth).length() == 1 ? "0" + dayOfMonth : "" + dayOfMonth;
                String month = ("" + (monthOfYear + 1)).length() == 1 ? "0" + (monthOfYear + 1) : "" + (monthOfYear + 1);
                FCOMHeaderFechaText.setText(day + "/" + month + "/" + year);
                // Picking a date refetches only when a company id is set.
                if (isOK)
                {
                    TTCompromisos = new Default.TCompromisos(servidor_empresa, basedato_empresa);
                    TTCompromisos.start();
                }
            }
        }, calendar.get(calendar.YEAR), // Initial year selection
                calendar.get(calendar.MONTH) , // Initial month selection
                calendar.get(calendar.DAY_OF_MONTH)  // Inital day selection
        );
        FCOMHeaderFechaDPD.setTitle("Fecha");
        FCOMHeaderFechaText.setText(FECHA_ACTUAL);
        FCOMHeaderFechaText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Shown through the activity's platform FragmentManager rather than this support
                // fragment's own manager.
                FCOMHeaderFechaDPD.show(getActivity().getFragmentManager(), "Datepickerdialog");
            }
        });

        // Tints the spinner with the accent colour on Lollipop and older.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
            FCOMStatusProgress.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.colorAccent), PorterDuff.Mode.SRC_IN);

        }
        // A recreated view starts with no person chosen.
        ID_PERSONA=null;

        // Needs ctx, funciones and FCOMCompromisosExpList, all assigned above.
        adapter_exp();

        // These three tasks are handed the user and company ids from prefs, the server URL and BD
        // each time the view is created. Their completion callbacks do nothing.
        String ID_USUARIO = prefs.getString("ID_USUARIO", "");
        String ID_EMPRESA = prefs.getString("ID_EMPRESA", "");
        new getCriticidadMejoraToBd(ID_USUARIO, ID_EMPRESA, MainActivity.serverUrl, BD, ctx, new Runnable()
        {
            @Override
            public void run()
            {

            }
        }).execute();
        new getTipoIncumplimientoToBd(ID_USUARIO, ID_EMPRESA, MainActivity.serverUrl, BD, ctx, new Runnable()
        {
            @Override
            public void run()
            {

            }
        }).execute();
        new getTipoOportunidadMejoraToBd(ID_USUARIO, ID_EMPRESA, MainActivity.serverUrl, BD, ctx, new Runnable()
        {
            @Override
            public void run()
            {

            }
        }).execute();

        return FMMRootView;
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
    public void  onResume()
    {
        super.onResume();
        // Releases a WakeLocker lock that is still held when the fragment comes back to the
        // foreground.
        if(WakeLocker.isHeld())
        {
            WakeLocker.release();
        }
        // Starts false so that only the branch with a company id enables fetching.
        isOK=false;
        Log.i("TD","onResume");
        // Both receivers stay registered until onSPD. onSPD can run up to three times per cycle
        // (pause, stop, destroy view). The later unregisterReceiver calls throw
        // IllegalArgumentException, which its catch swallows.
        getActivity().registerReceiver(BroadcastFrag, new IntentFilter(Default.ACTION));
        getActivity().registerReceiver(ConnectivityChangeReceiverFrag, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        String ID_EMPRESA  = prefs.getString("ID_EMPRESA", "");
        String ID_USUARIO  = prefs.getString("ID_USUARIO", "");
        // With no company, "Sin Empresa" is shown, the spinner is hidden and no fetch starts. The
        // pickers also stay inert because isOK is false.
        if(ID_EMPRESA.equals(""))
        {
            FCOMStatusText.setText("Sin Empresa");
            funciones.showHideViewEfect(ctx, FCOMStatusRelative, true);
            funciones.showHideViewEfect(ctx, FCOMStatusProgress, false);
            funciones.relativeReziseMarginTopEfect(ctx, FCOMStatusRelative, 0, 0);
        }
        else
        {
            isOK=true;
            thread_live_TD=true;
            // Persons are refreshed first, and the first fetch of this resume starts in the
            // completion callback.
            new getPersonasToBd(ID_USUARIO, ID_EMPRESA, MainActivity.serverUrl, BD, ctx, new Runnable()
            {
                @Override
                public void run()
                {
                    // onSPD nulls TTCompromisos on pause, so each resume normally starts exactly
                    // one fetch. If a picker already started one before this callback ran, no
                    // second thread is added.
                    if(TTCompromisos==null)
                    {
                        TTCompromisos=new TCompromisos(servidor_empresa,basedato_empresa);
                        TTCompromisos.start();
                    }

                }
            }).execute();

        }

    }
    /**
     * Shared stop step for pause, stop and view destruction. Clearing the flag and nulling
     * TTCompromisos makes every pending handler message skip its view work. The interrupt is sent
     * to the thread, but nothing in run checks for it.
     */
    private void onSPD()
    {
        thread_live_TD=false;
        if(TTCompromisos!=null) {
            TTCompromisos.interrupt();
        }
        TTCompromisos=null;
        try
        {
            getActivity().unregisterReceiver(BroadcastFrag);
            getActivity().unregisterReceiver(ConnectivityChangeReceiverFrag);
        }
        catch(Exception e){}

    }
    @Override
    public void  onPause()
    {
        super.onPause();
        onSPD();
    }
    @Override
    public void onStop()
    {
        super.onStop();
        onSPD();
    }
    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        onSPD();
    }

    /**
     * Turns the header's dd/MM/yyyy into yyyy-MM-dd by swapping the first and third parts: "a/b/c"
     * becomes "c-b-a". Text with fewer than two slashes throws ArrayIndexOutOfBoundsException.
     */
    private String dateFormate(String fecha)
    {
        String[] FECHA_Array=fecha.split("/");
        return FECHA_Array[2]+"-"+FECHA_Array[1]+"-"+FECHA_Array[0];
    }
    /**
     * Builds the group/child adapter over the shared lists, using list_recorridos for group rows
     * and list_compromisos_controles for child rows. getGroupView fills each row's texts and
     * status icon. The adapter is wrapped in WrapperExpandableListAdapter because
     * FloatingGroupExpandableListView takes that wrapper.
     */
    private void  adapter_exp()
    {

        FCOMCompromisosExpAdapter=new ExpandableListAdapter(ctx,Compromisos_Id,Compromisos_array,CompromisosDetalle_array, R.layout.list_recorridos,R.layout.list_compromisos_controles)
        {
            @Override
            public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
            {
                // super supplies the inflated or recycled row. Each lookup below is null-checked,
                // so a row layout without one of these ids is skipped rather than failing.
                View view = super.getGroupView(groupPosition, isExpanded, convertView, parent);
                if (Compromisos_array.size() > 0)
                {
                    if (Compromisos_array.get(groupPosition) != null)
                    {
                        ListaCompromisos compromiso = Compromisos_array.get(groupPosition);
                        TextView FCOMCompromisosActividadText   = (TextView)view.findViewById(R.id.FCOMCompromisosActividadText);
                        if (FCOMCompromisosActividadText != null) FCOMCompromisosActividadText.setText(compromiso.get_nom_act_compromiso());
                        TextView FCOMCompromisosEquipoText      = (TextView)view.findViewById(R.id.FCOMCompromisosEquipoText);
                        if (FCOMCompromisosEquipoText != null) FCOMCompromisosEquipoText.setText(compromiso.get_nom_equi_compromiso());
                        TextView FCOMCompromisosFPrograText     = (TextView)view.findViewById(R.id.FCOMCompromisosFPrograText);
                        if (FCOMCompromisosFPrograText != null) FCOMCompromisosFPrograText.setText(compromiso.get_fpla_compromiso());
                        TextView FCOMCompromisosFDesdeText      = (TextView)view.findViewById(R.id.FCOMCompromisosFDesdeText);
                        if (FCOMCompromisosFDesdeText != null) FCOMCompromisosFDesdeText.setText(compromiso.get_fini_compromiso());
                        TextView FCOMCompromisosFHastaText      = (TextView)view.findViewById(R.id.FCOMCompromisosFHastaText);
                        if (FCOMCompromisosFHastaText != null) FCOMCompromisosFHastaText.setText(compromiso.get_ffin_compromiso());
                        ImageView FCOMCompromisosMasImageView   = (ImageView)view.findViewById(R.id.FCOMCompromisosMasImageView);
                        if (FCOMCompromisosMasImageView != null) {
                            // Codes "10", "11" and "13" get a fixed icon, colour and snackbar. Any
                            // other state gets the menu icon. The listener is replaced on every
                            // bind because rows are recycled and would otherwise keep an earlier
                            // row's action.
                            if (compromiso.get_id_estado_conmpromiso().equals("10")) //No aplica
                            {
                                FCOMCompromisosMasImageView.setImageResource(R.drawable.ic_not_interested_white_24dp);
                                funciones.setImageViewColorFilter(ctx,FCOMCompromisosMasImageView,R.color.colorStatusAB);
                                FCOMCompromisosMasImageView.setOnClickListener(new View.OnClickListener()
                                {
                                    @Override
                                    public void onClick(View v)
                                    {
                                        SnackBarShow(v, R.color.colorStatusAB, "Compromiso No Aplica", Snackbar.LENGTH_SHORT);
                                    }
                                });
                            }
                            else if(compromiso.get_id_estado_conmpromiso().equals("11"))//No Cumplido
                            {
                                FCOMCompromisosMasImageView.setImageResource(R.drawable.ic_clear_black_24dp);
                                funciones.setImageViewColorFilter(ctx,FCOMCompromisosMasImageView,R.color.colorStatusBad);
                                FCOMCompromisosMasImageView.setOnClickListener(new View.OnClickListener()
                                {
                                    @Override
                                    public void onClick(View v)
                                    {
                                        SnackBarShow(v, R.color.colorStatusBad, "Compromiso No Cumplido", Snackbar.LENGTH_SHORT);
                                    }
                                });
                            }
                            else if(compromiso.get_id_estado_conmpromiso().equals("13"))//Cumplido
                            {
                                FCOMCompromisosMasImageView.setImageResource(R.drawable.ic_done_black_24dp);
                                funciones.setImageViewColorFilter(ctx,FCOMCompromisosMasImageView,R.color.colorStatusOk);
                                FCOMCompromisosMasImageView.setOnClickListener(new View.OnClickListener()
                                {
                                    @Override
                                    public void onClick(View v)
                                    {
                                        SnackBarShow(v, R.color.colorStatusOk, "Compromiso Cumplido", Snackbar.LENGTH_SHORT);
                                    }
                                });
                            }
                            else
                            {
                                FCOMCompromisosMasImageView.setImageResource(R.drawable.ic_more_vert_black_24dp);
                                funciones.setImageViewColorFilter(ctx, FCOMCompromisosMasImageView, R.color.colorAccent);
                                // The group position is stored as text on the icon so the click
                                // handler can find which row was tapped. The row is re-read from
                                // Compromisos_array at click time, so the position refers to
                                // whatever list is current then.
                                FCOMCompromisosMasImageView.setTag("" + groupPosition);
                                FCOMCompromisosMasImageView.setOnClickListener(new View.OnClickListener()
                                {
                                    @Override
                                    public void onClick(View v)
                                    {
                                        final int POSITION=Integer.parseInt(v.getTag().toString());
                                        final ListaCompromisos Compromiso_elegido=Compromisos_array.get(POSITION);
                                        PopupMenu popup = new PopupMenu(ctx, v);
                                        MenuInflater inflater = popup.getMenuInflater();
                                        inflater.inflate(R.menu.popup_mas_compromisos, popup.getMenu());

                                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                            public boolean onMenuItemClick(MenuItem item)
                                            {


                                                // Each item starts ScrollyDefaultActiviy with the
                                                // commitment id, its activity name, the option code
                                                // and caller "Default". Other item ids start
                                                // nothing, but the handler still returns true.
                                                if (item.getItemId() == R.id.action_popup_mas_compromisos_cumplido)
                                                {
                                                    Intent start_scrolly_def_inten = new Intent(ctx, ScrollyDefaultActiviy.class);
                                                    start_scrolly_def_inten.putExtra("id_compromiso",Compromiso_elegido.get_id_compromiso());
                                                    start_scrolly_def_inten.putExtra("actividad",Compromiso_elegido.get_nom_act_compromiso());
                                                    // id_opcion 1, 2 and 3 match the cumplido, no
                                                    // cumplido and no aplica items.
                                                    start_scrolly_def_inten.putExtra("id_opcion", "1");
                                                    start_scrolly_def_inten.putExtra("caller", "Default");

                                                    startActivity(start_scrolly_def_inten);
                                                }
                                                if (item.getItemId() == R.id.action_popup_mas_compromisos_nocumplido)
                                                {
                                                    Intent start_scrolly_def_inten = new Intent(ctx,ScrollyDefaultActiviy.class);
                                                    start_scrolly_def_inten.putExtra("id_compromiso",Compromiso_elegido.get_id_compromiso());
                                                    start_scrolly_def_inten.putExtra("actividad",Compromiso_elegido.get_nom_act_compromiso());
                                                    start_scrolly_def_inten.putExtra("id_opcion","2");
                                                    start_scrolly_def_inten.putExtra("caller","Default");

                                                    startActivity(start_scrolly_def_inten);
                                                }
                                                if (item.getItemId() == R.id.action_popup_mas_compromisos_noaplica)
                                                {
                                                    Intent start_scrolly_def_inten = new Intent(ctx, ScrollyDefaultActiviy.class);
                                                    start_scrolly_def_inten.putExtra("id_compromiso",Compromiso_elegido.get_id_compromiso());
                                                    start_scrolly_def_inten.putExtra("actividad",Compromiso_elegido.get_nom_act_compromiso());
                                                    start_scrolly_def_inten.putExtra("id_opcion","3");
                                                    start_scrolly_def_inten.putExtra("caller","Default");

                                                    startActivity(start_scrolly_def_inten);
                                                }
                                                return true;
                                            }
                                        });


                                        // MenuPopupHelper shows the popup's inflated menu with its
                                        // icons forced visible, anchored on the tapped icon. The
                                        // cast relies on the support PopupMenu's menu being a
                                        // MenuBuilder.
                                        Menu menu = popup.getMenu();
                                        MenuPopupHelper menuHelper = new MenuPopupHelper(getContext(), (MenuBuilder) menu, v);
                                        menuHelper.setForceShowIcon(true);
                                        menuHelper.show();
                                    }
                                });

                            }
                        }
                    }

                }
                return view;
            }

            @Override
            public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
            {
                // Child rows are returned as super built them. The detail entry is looked up only
                // when the outer list is non-empty and the group slot is non-null, and it is cast
                // to ArrayList<ListaCompromisosControles>.
                View view = super.getChildView(groupPosition, childPosition, isLastChild, convertView, parent);
                if (CompromisosDetalle_array.size() > 0)
                {
                    if (CompromisosDetalle_array.get(groupPosition) != null)
                    {
                        ArrayList<ListaCompromisosControles> TdetalleCompromisos = (ArrayList<ListaCompromisosControles>) CompromisosDetalle_array.get(groupPosition);
                        ListaCompromisosControles detallecompromisos = TdetalleCompromisos.get(childPosition);
                    }
                }

                return view;
            }
        };
        WrapperExpandableListAdapter wrapperAdapter = new WrapperExpandableListAdapter(FCOMCompromisosExpAdapter);
        FCOMCompromisosExpList.setAdapter(wrapperAdapter);
        // Returning false leaves group taps to the list, which then expands or collapses the group
        // itself.
        FCOMCompromisosExpList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener()
        {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id)
            {

                return false;
            }
        });

    }

    /**
     * Builds and shows a non-cancelable dialog with a searchable list, or does nothing if one is
     * already open. Typing filters the rows with ArrayAdapter's filter, which keeps rows whose
     * text or any space-separated word starts with the typed prefix, ignoring case. Only an item
     * pick (through the caller's listener) or Cerrar closes it, and both paths null
     * dialogSearchItem.
     */
    private void dialogSearchItem(Context ctx, String TITLE, List<String> listCombobox,final AdapterView.OnItemClickListener mItemListClickListener, DialogInterface.OnDismissListener mOnDismissListener)
    {
        if(dialogSearchItem==null)
        {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View convertView = inflater.inflate(R.layout.searchable_list_dialog, null);
            final ListView _listViewItems = (ListView) convertView.findViewById(R.id.listItems);

            // Replaces the field each time a dialog is built, so the item listener always reads
            // the adapter of the visible dialog.
            listAdapter = new ArrayAdapter(getActivity(), android.R.layout.simple_list_item_1, listCombobox);
            _listViewItems.setAdapter(listAdapter);
            _listViewItems.setTextFilterEnabled(true);
            _listViewItems.setOnItemClickListener(mItemListClickListener);
            final SearchManager searchManager = (SearchManager) getActivity().getSystemService(getActivity().SEARCH_SERVICE);
            final SearchView _searchView = (SearchView) convertView.findViewById(R.id.search);
            _searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
            _searchView.setIconifiedByDefault(false);
            _searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
            {
                public boolean onQueryTextSubmit(String query)
                {
                    _searchView.clearFocus();
                    return false;
                }

                public boolean onQueryTextChange(String newText)
                {
                    // Empty text clears the filter and brings back every row.
                    if (TextUtils.isEmpty(newText))
                    {
                        ((ArrayAdapter) _listViewItems.getAdapter()).getFilter().filter(null);
                    } else {
                        ((ArrayAdapter) _listViewItems.getAdapter()).getFilter().filter(newText);
                    }
                    return false;
                }
            });
            _searchView.setOnCloseListener(new SearchView.OnCloseListener() {
                public boolean onClose()
                {
                    return false;
                }
            });
            // Keeps focus and the keyboard away from the search box when the dialog opens.
            _searchView.clearFocus();
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(_searchView.getWindowToken(), 0);

            AlertDialog.Builder builder;
            // On Lollipop and older the dialog uses the app's AppCompat dialog style.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP)
            {
                builder = new AlertDialog.Builder(ctx, R.style.AppCompatAlertDialogStyle);
            } else {
                builder = new AlertDialog.Builder(ctx);
            }
            builder.setTitle(TITLE);
            builder.setCancelable(false);
            builder.setPositiveButton("Cerrar", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int whichButton) {

                    // Cleared before dismiss so a new dialog can be built, even while the dismiss
                    // listener runs.
                    dialogSearchItem = null;
                    dialog.dismiss();
                }
            });
            builder.setView(convertView);
            dialogSearchItem = builder.create();
            // Set on the dialog itself, so it fires for every way the dialog closes.
            dialogSearchItem.setOnDismissListener(mOnDismissListener);
            dialogSearchItem.show();
            // Tints the title and its divider through the platform's internal ids, looked up by
            // name. This happens after show because those views exist only once the dialog is
            // shown. Any failure is caught and printed, and the dialog stays usable.
            try
            {
                Resources resources = dialogSearchItem.getContext().getResources();
                int alertTitleId = resources.getIdentifier("alertTitle", "id", "android"); //Get title id
                TextView alertTitle = (TextView) dialogSearchItem.getWindow().getDecorView().findViewById(alertTitleId);
                funciones.setTextColor(ctx, alertTitle, R.color.colorAccent);
                int titleDividerId = resources.getIdentifier("titleDivider", "id", "android");
                View titleDivider = dialogSearchItem.getWindow().getDecorView().findViewById(titleDividerId);
                funciones.setViewBackgroundColor(ctx, titleDivider, R.color.colorAccent);
            }
            catch(Exception e){e.printStackTrace();}
        }
    }
    /**
     * Handles Default.ACTION broadcasts while the fragment is resumed. Both the MSN and TIPO
     * extras must be present, because toString is called on each and a missing one throws.
     */
    private final BroadcastReceiver BroadcastFrag = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String MSN  = intent.getExtras().getString("MSN").toString().trim();
            String TIPO = intent.getExtras().getString("TIPO").toString().trim();
        }
    };
    /**
     * accion is used as the intent action. Pass Default.ACTION to reach BroadcastFrag; tipo
     * travels in TIPO and msn in MSN.
     */
    static void BroFrame(Context ctx,String accion, String msn, String tipo)
    {
        Intent FIntent = new Intent(accion);
        FIntent.putExtra("TIPO",tipo);
        FIntent.putExtra("MSN", msn);
        ctx.sendBroadcast(FIntent);
    }
    /**
     * Registered for CONNECTIVITY_ACTION in onResume and unregistered in onSPD, alongside
     * BroadcastFrag.
     */
    private final BroadcastReceiver ConnectivityChangeReceiverFrag=new BroadcastReceiver()
    {

        @Override
        public void onReceive(Context context, Intent intent) {

        }
    };
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
    }

    @Override
    public void onStart()
    {
        super.onStart();

    }
    /**
     * One network fetch per instance. A Thread can be started only once, so every caller
     * constructs a new one and stores it in TTCompromisos before start.
     */
    public class TCompromisos extends Thread
    {
        private String mServidor;
        private String mBaseDatos;
        /**
         * A Handler built in a field initializer binds to the looper of the thread that constructs
         * TCompromisos. Construction must therefore happen on the UI thread for the posted
         * runnables to touch views there.
         */
        private Handler CompromisosHandler=new Handler();
        private Snackbar CompromisosSnackbar;
        // null mientras no llegue una respuesta valida; las listas del adapter no se tocan
        private ArrayList<String>           Compromisos_Id_nuevos;
        private ArrayList<ListaCompromisos> Compromisos_array_nuevos;

        public TCompromisos(String Servidor, String BaseDatos)
        {
            mServidor=Servidor;
            mBaseDatos=BaseDatos;
        }

        /**
         * Runs off the UI thread. All view changes go through CompromisosHandler, and the new
         * lists are filled here; step "1" copies them into the shared ones on the UI thread.
         */
        @Override
        public void run()
        {
            Boolean ok=true;
            // Without a connection no request is made and the new lists stay null. Step "1" is
            // still posted, so the status panel is refreshed from the lists already shown.
            if (cd.isConnectingToInternet())
            {
                // Step "0" shows the loading panel right away.
                CompromisosHandler.postDelayed(new CompromisosRunnable("0", ""), 0);
                Map<String, String> DATA = new HashMap<String, String>();
                // Falls back to a placeholder user id when prefs hold none.
                String ID_USUARIO  = prefs.getString("ID_USUARIO", "12345678-9");
                DATA.put("tipo", "COMPROMISOS");
                DATA.put("id_usuario", ID_USUARIO);
                DATA.put("id_persona", ID_PERSONA);
                // The date is read from the header text, so the last picked or initial date is
                // what gets sent.
                DATA.put("fecha",dateFormate(FCOMHeaderFechaText.getText().toString()));
                String result;
                try
                {
                    result = HTTP.post(MainActivity.serverUrl, DATA);
                    JSONObject jsonObj = new JSONObject(result.trim());
                    // getBoolean and getString throw JSONException when OK or COMPROMISOS is
                    // missing, which lands in the catch below.
                    Boolean resp_estado = jsonObj.getBoolean("OK");
                    String resp_estado_MSN = jsonObj.getString("COMPROMISOS");
                    // The lists are replaced only after the response parsed and held both OK and
                    // COMPROMISOS. An IOException or malformed JSON before this point leaves the
                    // previous list in place.
                    Compromisos_Id_nuevos = new ArrayList<>();
                    Compromisos_array_nuevos = new ArrayList<>();

                    // When OK is false the new lists stay empty but non-null. Step "1" then clears
                    // the shown list and displays "Sin Default".
                    if (resp_estado)
                    {
                        // COMPROMISOS holds a JSON array encoded as a string, so it is parsed a
                        // second time. Each element must have all seven keys. A missing key throws
                        // after earlier rows were added, and those rows are still applied in step
                        // "1" because the lists are already non-null.
                        JSONArray jsonCompromisos = new JSONArray(resp_estado_MSN);
                        JSONObject Datacom;
                        int totalCompromisos = jsonCompromisos.length();
                        for (int i = 0; i < totalCompromisos; i++)
                        {
                            Datacom = jsonCompromisos.getJSONObject(i);
                            String id_compromiso=Datacom.getString("ID_COMPROMISO");
                            String fpla_compromiso=Datacom.getString("FPLA_COMPROMISO");
                            String fini_compromiso=Datacom.getString("FINI_COMPROMISO");
                            String ffin_compromiso=Datacom.getString("FFIN_COMPROMISO");
                            String nom_act_compromiso=Datacom.getString("NOM_ACT_COMPROMISO");
                            String nom_equi_compromiso=Datacom.getString("NOM_EQUI_COMPROMISO");
                            String id_estado_conmpromiso=Datacom.getString("ID_ESTADO_COMPROMISO");
                            Compromisos_Id_nuevos.add(id_compromiso);
                            Compromisos_array_nuevos.add(new ListaCompromisos(id_compromiso, fpla_compromiso, fini_compromiso, ffin_compromiso, nom_act_compromiso, nom_equi_compromiso,id_estado_conmpromiso));
                        }
                    }
                    else
                    {
                        ok=false;
                    }
                }
                catch (IOException e)
                {
                    ok=false;
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                    ok=false;
                }
            }

            // Posted whatever the outcome. The one-second delay keeps the loading panel up for at
            // least that long before step "1" updates it.
            CompromisosHandler.postDelayed(new CompromisosRunnable("1", ""), 1000);
        }
        /**
         * Carries step "0" (show loading) or "1" (apply results and set the status) from the
         * worker to the handler's thread.
         */
        private class CompromisosRunnable implements Runnable
        {
            private String tipo;
            private String data;
            public CompromisosRunnable(String tipo, String data)
            {
                this.tipo=tipo;
                this.data=data;
            }
            @Override
            public void run()
            {
                // onSPD clears this flag, so messages that arrive after pause, stop or view
                // destruction change no views. Only the newest fetch (TTCompromisos) shows.
                if (thread_live_TD && TTCompromisos == TCompromisos.this)
                {
                    if(tipo.equals("0"))
                    {
                        // Posted to the header so its height is measured first. The status panel's
                        // top margin is then set to that height, placing the panel below the
                        // header.
                        FCOMHeaderLinear.post(new Runnable()
                        {
                            @Override
                            public void run() {
                                funciones.relativeReziseMarginTopEfect(ctx, FCOMStatusRelative, 0, FCOMHeaderLinear.getHeight());
                            }
                        });
                        FCOMStatusText.setText("Cargando ...");
                        funciones.showHideViewEfect(ctx, FCOMStatusRelative, true);
                        funciones.showHideViewEfect(ctx, FCOMStatusProgress, true);
                    }

                    if(tipo.equals("1"))
                    {
                        // null means no response got as far as creating the lists, either for lack
                        // of a connection or because of an exception before that point. In that
                        // case the rows on screen are kept.
                        if (Compromisos_Id_nuevos != null)
                        {
                            Compromisos_Id.clear();
                            Compromisos_array.clear();
                            CompromisosDetalle_array.clear();
                            Compromisos_Id.addAll(Compromisos_Id_nuevos);
                            Compromisos_array.addAll(Compromisos_array_nuevos);
                        }
                        // The lists were changed in place, so the adapter is told to rebuild its
                        // rows.
                        FCOMCompromisosExpAdapter.notifyDataSetChanged();
                        // An empty result shows "Sin Default" without the spinner. Otherwise the
                        // whole status panel is hidden.
                        if(Compromisos_Id.size()==0)
                        {
                            FCOMStatusText.setText("Sin Default");
                            funciones.showHideViewEfect(ctx, FCOMStatusRelative, true);
                            funciones.showHideViewEfect(ctx, FCOMStatusProgress, false);
                        }
                        else
                        {
                            FCOMStatusText.setText("");
                            funciones.showHideViewEfect(ctx, FCOMStatusRelative, false);
                            funciones.showHideViewEfect(ctx, FCOMStatusProgress, false);
                        }
                    }

                }
            }

        }

    }
    @Override
    public void onCreateOptionsMenu(final Menu menu,MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        return super.onOptionsItemSelected(item);
    }
    /**
     * color is a colour resource id applied to the bar's background. The message text is forced to
     * white.
     */
    private void SnackBarShow(View viewSnack,int color, String Leyenda, int duration)
    {
        final Snackbar SB=Snackbar.make(viewSnack, Leyenda, duration);
        View sbView = SB.getView();
        Functions funciones=new Functions();
        funciones.setViewBackgroundColor(getContext(),sbView,color);
        TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);
        SB.show();
    }
    /**
     * Titulo and onAccept must not be null. An empty title leaves the dialog untitled; onAccept
     * runs when the positive button is pressed, after the dialog is cancelled.
     */
    private void AlertShow(String Titulo,String Mensaje, String SI, String NO,final Runnable onAccept)
    {
        android.support.v7.app.AlertDialog.Builder builder;
        builder = new android.support.v7.app.AlertDialog.Builder(ctx, R.style.AppCompatAlertDialogStyle);
        if(!Titulo.equals("")) builder.setTitle(Titulo);
        builder.setMessage(Mensaje)
                .setCancelable(false)
                .setPositiveButton(SI, new DialogInterface.OnClickListener()
                {
                    public void onClick(final DialogInterface dialog, final int id)
                    {
                        dialog.cancel();
                        onAccept.run();
                    }
                })
                .setNegativeButton(NO, new DialogInterface.OnClickListener()
                {
                    public void onClick(final DialogInterface dialog, final int id)
                    {
                        // The negative button only cancels, and onAccept does not run.
                        dialog.cancel();

                    }
                });
        android.support.v7.app.AlertDialog alert = builder.create();
        alert.show();

    }


}
