package cl.fenvaro.transelecon.Fragments;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import cl.fenvaro.transelecon.Bd.Bd;
import cl.fenvaro.transelecon.Buscar;
import cl.fenvaro.transelecon.Listas.ListaRecorridos;
import cl.fenvaro.transelecon.R;
import cl.fenvaro.transelecon.Utils.ConnectionDetector;
import cl.fenvaro.transelecon.Utils.ExpandableListAdapter;
import cl.fenvaro.transelecon.Utils.Functions;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.Marker;
import java.util.ArrayList;
import java.util.List;

/**
 * Clase Encargada del Mapa, y las acciones en el.
 */
public class MapaRecorrido extends Fragment implements OnMapReadyCallback, GoogleMap.OnMapClickListener,
		GoogleMap.OnMapLongClickListener, GoogleMap.OnMyLocationButtonClickListener, GoogleMap.OnMarkerClickListener,
		GoogleMap.OnMarkerDragListener, GoogleMap.OnCameraChangeListener {

	private Bd BD;
	private MapView FMRMapaMapView;
	private ExpandableListAdapter FMRRecorridosExpAdapter;
	private RelativeLayout FMRStatusRelative;
	private ProgressBar FMRStatusProgress;
	private TextView FMRStatusText;
	private RelativeLayout FMRFiltroRelative;
	private Menu menu_mapa;

	public Context ctx = null;
	private Marker yomarker = null;
	private Functions funciones;
	private ArrayList<ListaRecorridos> Recorridos_array = new ArrayList<ListaRecorridos>();
	private boolean cam_sigue_yo=false,cam_sigue_maq=false,mueve_mapa=false;
	private Marker marker_visible=null;
	private String id_maquina="";
	private boolean modo_iti=false;
	private ArrayList<Marker> Controles_Marker = new ArrayList<Marker>() ;


	@Override
	public boolean onOptionsItemSelected(MenuItem mitem) {
		mitem.getItemId();
		
		switch (mitem.getItemId()) {

		//Cerrar Itinerario
		case R.id.action_cerrar_itine:
			((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Mapa");
			id_maquina="";
			modo_iti=false;
			marker_visible.hideInfoWindow();
			marker_visible=null;
			cam_sigue_maq=false;
			cam_sigue_yo=false;
			mueve_mapa=false;
			// Outside itinerary mode the user marker is draggable again and shows its
			// instructions. Itinerary mode blanks them and locks the marker.
			yomarker.setTitle("Arrastra El Mapa");
			yomarker.setSnippet("... luego pincha en el mapa");
			yomarker.setDraggable(true);
			
			funciones.showHideViewEfect(ctx, FMRStatusRelative,
					true);
			funciones.showHideViewEfect(ctx, FMRStatusProgress,
					true);
			// The panel is animated from a top margin of 0 to the map height only when it is not
			// already there, so repeated opens do not replay the effect.
			if (((RelativeLayout.LayoutParams) FMRStatusRelative
					.getLayoutParams()).topMargin != FMRMapaMapView
					.getHeight()) {
				funciones
						.relativeReziseMarginTopEfect(
								ctx,
								FMRStatusRelative,
								0,
								FMRMapaMapView
										.getHeight());
			}
			FMRStatusText.setText("Cargando ...");
			
			
			// A 0 ms delay still defers the menu and route changes until after this handler
			// returns, so the "Cargando ..." panel shows first.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					
					menu_mapa.findItem(R.id.action_search).setVisible(true);
					menu_mapa.findItem(R.id.action_lineas).setVisible(true);
					menu_mapa.findItem(R.id.action_opMaq).setVisible(false);
					menu_mapa.findItem(R.id.action_cerrar_itine).setVisible(false);
					menu_mapa.findItem(R.id.action_rec_activos).setVisible(false);
					menu_mapa.findItem(R.id.action_rec_todos).setVisible(false);
					
					//Limpiar la variable y ir a todos
					for(ListaRecorridos lr: Recorridos_array){
						lr.set_checkRecorrido(false);
						// Closing the itinerary restores every route to the base width and makes
						// it visible again. This undoes the doubling and hiding done when the
						// itinerary opened.
						lr.get_polilinea().setWidth(Math.round(getResources().getDimensionPixelSize(R.dimen.map_polyline_size)));
						lr.get_polilinea().setVisible(true);
						// "--" is the placeholder for outbound and return times until new ones are
						// loaded.
						lr.set_mida("--");
						lr.set_tida("--");
						lr.set_mvuelta("--");
						lr.set_tvuelta("--");
					}
					
					// The markers are removed from the map before the list is cleared. Clearing
					// alone would leave them drawn with no reference to remove them later.
					for (int i=0;i<Controles_Marker.size();i++) {
						Controles_Marker.get(i).remove();
					}
					Controles_Marker.clear();
					
					
					// The status panel stays visible for 700 ms after the reset before it is
					// hidden again.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
					
							funciones.showHideViewEfect(ctx, FMRStatusRelative,false);
							// A failure to refresh the list adapter is only printed, so the panel
							// has already been hidden either way.
							try{FMRRecorridosExpAdapter.notifyDataSetChanged();}catch(Exception ex){ex.printStackTrace();}
						
						}
					},  700);
							
				}
	},  0);
			
			
			break;
			
			
			
		//Mostrar Lineas y Filtrar
		case R.id.action_lineas:
			// This only shows the filter panel. Filtering happens elsewhere.
			funciones.showHideViewEfect(ctx, FMRFiltroRelative, true);
			break;
		
		
			
			
			
		//opciones de Las maquinas
		case R.id.action_opMaq:
			// Bus options do nothing until a machine has been chosen. Closing the itinerary resets
			// id_maquina to "", which disables them again.
			if(!id_maquina.equals("")){
				
		        final CharSequence[] items = {"Itinerario (Programado)", "Sugerencias al Autobus"};
		        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		        builder.setTitle("Opciones Autobus");
		        builder.setItems(items, new DialogInterface.OnClickListener() {
		          public void onClick(DialogInterface dialog, int item) {

		        	  if(item==0){
		        			((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Modo Itinerario");
		        			// The camera-follow flags are cleared so the camera does not jump
		        			// while the itinerary is shown.
		        			modo_iti=true;
		        			cam_sigue_maq=false;
		        			cam_sigue_yo=false;
		        			mueve_mapa=false;
		        			yomarker.setDraggable(false);
		        			yomarker.setTitle("");
		        			yomarker.setSnippet("");
		        			
		        			funciones.showHideViewEfect(ctx, FMRStatusRelative,true);
		        			funciones.showHideViewEfect(ctx, FMRStatusProgress,true);
		        			if (((RelativeLayout.LayoutParams) FMRStatusRelative.getLayoutParams()).topMargin != FMRMapaMapView.getHeight()) {
		        				funciones.relativeReziseMarginTopEfect(ctx,FMRStatusRelative,0, FMRMapaMapView.getHeight());
		        			}
		        			FMRStatusText.setText("Cargando ...");
		        			
		        			
		        			new Handler().postDelayed(new Runnable() {
		        				@Override
		        				public void run() {
		        					// The itinerary load starts on its own thread before the menu
		        					// and the route list are switched to itinerary mode.
		        					new Get_itinerario(id_maquina).start();
		        					menu_mapa.findItem(R.id.action_search).setVisible(false);
		        					menu_mapa.findItem(R.id.action_lineas).setVisible(false);
		        					menu_mapa.findItem(R.id.action_opMaq).setVisible(false);
		        					menu_mapa.findItem(R.id.action_cerrar_itine).setVisible(true);
		        					menu_mapa.findItem(R.id.action_rec_activos).setVisible(false);
		        					menu_mapa.findItem(R.id.action_rec_todos).setVisible(false);
		        					
		        					// id_maquina must hold at least two "_"-separated parts, or
		        					// ss[1] throws. ss[0] is matched against the line port and
		        					// ss[1] against the route id.
		        					String[] ss = id_maquina.split("_");
									//Filtrar Siempre para quedarse solo con su itinerario
		        					for(ListaRecorridos lr: Recorridos_array){
		        						if(lr.get_vpuertolinea().equals(ss[0]) && lr.get_idRecorrido().equals(ss[1])){
			        						lr.set_checkRecorrido(true);
			        						// The machine's route is drawn at twice the normal
			        						// polyline width and kept visible. Every other route
			        						// is reset to normal width and hidden.
			        						lr.get_polilinea().setWidth(Math.round(getResources().getDimensionPixelSize(R.dimen.map_polyline_size)*2));
			        						lr.get_polilinea().setVisible(true);
			        						lr.set_mida("--");
											lr.set_tida("--");
											lr.set_mvuelta("--");
											lr.set_tvuelta("--");
		        						}
		        						else{
		    								lr.set_checkRecorrido(false);
		    								lr.get_polilinea().setWidth(Math.round(getResources().getDimensionPixelSize(R.dimen.map_polyline_size)));
		    								lr.get_polilinea().setVisible(false);
		    								lr.set_mida("--");
		    								lr.set_tida("--");
		    								lr.set_mvuelta("--");
		    								lr.set_tvuelta("--");
		    							}
		    						}
		        					
		        					try{FMRRecorridosExpAdapter.notifyDataSetChanged();}catch(Exception ex){ex.printStackTrace();}
		        					
		        				}
		        			}, 0);
		        			
		        	  }
		        	  else if(item==1){
		        		  // Each time the suggestion path runs, BD is replaced with a new handle
		        		  // opened for reading.
		        		  BD = new Bd(ctx);
		      	          BD.abrir("Leer");
		      	          
		      	          final List<String> Ciudad_Id = new ArrayList<String>();
		      	          List<String> Ciudad_array = new ArrayList<String>();
		      	          final List<String> Linea_Id = new ArrayList<String>();
		      	          final List<String> Linea_Nombre = new ArrayList<String>();
		      	          final List<String> Linea_Server = new ArrayList<String>();
		      	          final List<String> Recorrido_Id = new ArrayList<String>();
		      	          final List<String> Recorrido_Nombre = new ArrayList<String>();
		      	          
		      				//Get Diseno de la ventana
						 	LayoutInflater inflater = getActivity().getLayoutInflater();
						 	
						    //Asignar el xml del dialog a la vista
						 	final View vista_dia = inflater.inflate(R.layout.dialog_sugerencia,null);
						 	
							final Spinner FSSpinnerCiudades2Combo = (Spinner) vista_dia.findViewById(R.id.SuCiudad);
							final Spinner FSSpinnerlineas2Combo = (Spinner) vista_dia.findViewById(R.id.SuLinea);
							final Spinner FSSpinnerRecorridos2Combo = (Spinner) vista_dia.findViewById(R.id.SuRecorrido);
							final EditText FSSpinnerNombre = (EditText) vista_dia.findViewById(R.id.SuNombre);
							final EditText FSSpinnerSugerencia = (EditText) vista_dia.findViewById(R.id.SuSugerencia);
							final EditText FSSpinnerCorreo = (EditText) vista_dia.findViewById(R.id.SuCorreo);


		        			// The suggestion path also reads ss[2] when sending, so here
		        			// id_maquina needs at least three "_"-separated parts.
		        			final String[] ss = id_maquina.split("_");
		          		    //Ciudad
		          	        String sqlciudades = "SELECT cid_ciudad ,vnombre_ciudad "+
		          					" FROM ciudades as c "+ 
		          		        	" where bestado_ciudad='true' "+
		          		        	" and (select count(*) from lineas as l where l.cid_ciudad=c.cid_ciudad and bvisibletr_linea='true')>0 " +
		          		        	" and cid_ciudad=(select cid_ciudad from lineas l where l.vpuerto_linea="+DatabaseUtils.sqlEscapeString(ss[0])+") "+
		          		        	" order by vnombre_ciudad asc "+
		          		        	" ";
		          		        	 
		          		    Cursor cur_Ciudades = BD.Bd_query("SELECT",sqlciudades);
		          		    Ciudad_Id.clear();
		          		    Ciudad_array.clear();
		          		        		
		          		    // If no city matches, no adapter or listener is attached, and all the
		          		    // lists stay empty.
		          		    if (cur_Ciudades.moveToFirst()) {
		          		        do {
		          		        	String cciudad = cur_Ciudades.getString(0);
		          		        	String vnciudad = cur_Ciudades.getString(1);
		          		        	
		          		            Ciudad_Id.add(cciudad);
		          		            Ciudad_array.add(vnciudad);
		          		            
		          		        }while(cur_Ciudades.moveToNext());
		          		        
		          		        cur_Ciudades.close();
		          		        
		          		        ArrayAdapter<String> dataAdapter_ciudad = new ArrayAdapter<String>
										(ctx,android.R.layout.simple_spinner_item, Ciudad_array);
		          		        dataAdapter_ciudad.setDropDownViewResource(android.R.layout.simple_list_item_activated_1);
		          		        FSSpinnerCiudades2Combo.setAdapter(dataAdapter_ciudad);
		          		        // A Spinner reports its initial selection once its adapter is set.
		          		        // So this listener fills the line spinner for the first city
		          		        // without user action, and the line listener then fills the route
		          		        // spinner the same way.
		          		        FSSpinnerCiudades2Combo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
									 
		          		    	    @Override
		          		    		public void onItemSelected(
		          		    			AdapterView<?> parent, View arg1,int arg2, long arg3) {
		          		    				
		          		    			// The lists are cleared before refilling so that
		          		    			// reselecting a city does not add duplicates. They stay
		          		    			// the same objects, because the send handler holds
		          		    			// references to them.
		          		    			Linea_Id.clear();
		          		    			Linea_Nombre.clear();
		          		    			Linea_Server.clear();
		          		    			
		          		    			String sqllineas = "SELECT vpuerto_linea ,vnombre_linea,servidor_linea "+
		        		        	              		" FROM lineas "+ 
		        		        	              		" where bestado_linea='true' "+
		        		        	              		" and bvisibletr_linea ='true' "+
		        		        	              		" and cid_ciudad="+DatabaseUtils.sqlEscapeString(Ciudad_Id.get(arg2))+" "+
		        		        	              		" and vpuerto_linea="+DatabaseUtils.sqlEscapeString(ss[0])+" "+
		        		        	              		" order by vnombre_linea asc "+
		        		        	              		" ";
		        		        	              	 
		        		        	    Cursor cur_lineas = BD.Bd_query("SELECT",sqllineas);
		        		        	    
		        		        	    if (cur_lineas.moveToFirst()) {
		        		        	        do {
		        		        	        	String vpuerto_linea = cur_lineas.getString(0);
		        		        	        	String vnombre_linea = cur_lineas.getString(1);
		        		        	        	String servidor_linea = cur_lineas.getString(2);
		        		        	            
		        		        	            Linea_Id.add(vpuerto_linea);
		        		        	            Linea_Nombre.add(vnombre_linea);
		        		        	            Linea_Server.add(servidor_linea);
		        		        	        }while(cur_lineas.moveToNext());
		        		        	        
		        		        	        cur_lineas.close();
		        		        	        
		        		        	        ArrayAdapter<String> dataAdapter_linea = new ArrayAdapter<String>
											  		(ctx,android.R.layout.simple_spinner_item, Linea_Nombre);
		        		        	        dataAdapter_linea.setDropDownViewResource(android.R.layout.simple_list_item_activated_1);
		        		        	        FSSpinnerlineas2Combo.setAdapter(dataAdapter_linea);
		        		        	        
		        		        	        FSSpinnerlineas2Combo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
		        		        	          
		        		        	          @Override
		        		        	          public void onItemSelected(
		        		        	            AdapterView<?> parent, View view, int position,
		        		        	            long id) {
		        		        	          
		        		        	        	 Recorrido_Id.clear();
		        		        	        	 Recorrido_Nombre.clear();
		        		        	        	
		        		        	        	 String sqlrecorridos = "SELECT cvariante_variante ,vnombre_comun_variante "+
		        	        		              		" FROM variantes "+ 
		        	        		              		" where bestado_variante='true' "+
		        	        		              		" and   bvisibletr_variante ='true' "+
		        	        		              		" and   vpuerto_linea="+DatabaseUtils.sqlEscapeString(Linea_Id.get(position))+" "+
		        	        		              		" and 	 cvariante_variante="+DatabaseUtils.sqlEscapeString(ss[1])+" "+
		        	        		              		" order by vnombre_comun_variante asc "+
		        	        		              		" ";

		        	        		            final Cursor cur_recorrido = BD.Bd_query("SELECT",sqlrecorridos);
		        	        		            
		        	        		            if (cur_recorrido.moveToFirst()) {
		        	        		                do {
		        	        		                	String cvariante_variante = cur_recorrido.getString(0);
		        	        		                	String vnombre_comun_variante = cur_recorrido.getString(1);
		        	        		                    
		        	        		                    Recorrido_Id.add(cvariante_variante);
		        	        		                    Recorrido_Nombre.add(vnombre_comun_variante);
		        	        		                }while(cur_recorrido.moveToNext());
		        	        		                
		        	        		                cur_recorrido.close();
		        	        		                
		        	        		                ArrayAdapter<String> dataAdapter_recorrido = new ArrayAdapter<String>
													  	(ctx,android.R.layout.simple_spinner_item, Recorrido_Nombre);

		        	        		                dataAdapter_recorrido.setDropDownViewResource(android.R.layout.simple_list_item_activated_1);
		        	        		                FSSpinnerRecorridos2Combo.setAdapter(dataAdapter_recorrido);
		        	        		            }
		        	        		            
		        		        	          }

		        		        	          @Override
		        		        	          public void onNothingSelected(AdapterView<?> arg0) {
		        		        	          }
		        		        	        });
		        		        	    }
		        		        	    
		        		            }
		        		
		  		    	    	 @Override
		  		    	    	 public void onNothingSelected(AdapterView<?> arg0) {
		  		    	    	 }
		  		    	  	});
		          		    }
		          		            
  
		      				// These are aliases of the same lists, not copies. The send handler
		      				// sees whatever the spinner listeners last loaded.
		      				final List<String> recorridoIds_final = Recorrido_Id;
		      				final List<String> servidores_final = Linea_Server;
				    	        
		      				final AlertDialog.Builder alertDialogBuilder_sugerencia = new AlertDialog.Builder(ctx);
		      				
		      					alertDialogBuilder_sugerencia.setView(vista_dia);
		      					alertDialogBuilder_sugerencia.setTitle("Ingrese una Sugerencia");
		      					alertDialogBuilder_sugerencia.setCancelable(false);
		      					alertDialogBuilder_sugerencia.setNegativeButton("Cancelar",
		  					          new DialogInterface.OnClickListener() {
		  					          @Override
									public void onClick(
											DialogInterface dialog,
											int which) {
		  						            dialog.cancel();
		  					          }});
		  					        
		  					// The empty listener still matters: it makes the dialog create the
		  					// "Enviar" button, which gets its real handler after show().
		  					alertDialogBuilder_sugerencia.setNeutralButton("Enviar",
		  				          new DialogInterface.OnClickListener() {
		  				        	@Override
									public void onClick(
											DialogInterface dialog,
											int which) {
		  						          }});
		  					
								final AlertDialog alertDialog_sugerencia = alertDialogBuilder_sugerencia.create();
		  			 		
								alertDialog_sugerencia.show();
								// The click listener is replaced only after show(), because
								// getButton() has nothing to return before then. Unlike the
								// setNeutralButton listener, this one does not dismiss the dialog,
								// so a failed validation leaves the form open for correction.
								alertDialog_sugerencia.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
	 					              @Override
	 					              public void onClick(View view) {

	 					                    ConnectionDetector cd = new ConnectionDetector(ctx);
	 		 					           		if(cd.isConnectingToInternet()){
	 					            			new Handler().postDelayed(new Runnable() {
	 					            				
	 					            				@Override
	 					            				public void run() {
	 													// The lists are parallel to the spinner adapters, so
	 													// a spinner position indexes the id list and the
	 													// server list directly. vpuerto_linea and
	 													// serv_cuidad both use the line spinner's position.
	 													String	vpuerto_linea=Linea_Id.get(FSSpinnerlineas2Combo.getSelectedItemPosition());
	 													final String	cvariante_variante=recorridoIds_final.get(FSSpinnerRecorridos2Combo.getSelectedItemPosition());
	 													final String	serv_cuidad=servidores_final.get(	FSSpinnerlineas2Combo.getSelectedItemPosition());
	 													
	 													// Every check runs, even after one has failed, so
	 													// several toasts can show at once. An empty name
	 													// fails both the empty check and the 3-character
	 													// check. length() counts spaces, so "   " passes the
	 													// minimum.
	 													boolean validar =true;
	 													 if(FSSpinnerNombre.getText().toString().equals("")){
	 														Toast.makeText(ctx, "Ingrese un nombre", Toast.LENGTH_LONG).show();
	 														validar=false;
	 												        }
	 													 if(FSSpinnerNombre.getText().length()<3){
	 														Toast.makeText(ctx, "Ingrese un nombre con 3 letras con minimo", Toast.LENGTH_LONG).show();
	 														validar=false;
	 												        }
	 													if(FSSpinnerSugerencia.getText().toString().equals("")){
	 														Toast.makeText(ctx, "Ingrese una sugerencia", Toast.LENGTH_LONG).show();
	 														validar=false;
	 												        }
	 													if(FSSpinnerSugerencia.getText().length()<10){
	 														Toast.makeText(ctx, "Ingrese una sugerencia con 10 letras con minimo", Toast.LENGTH_LONG).show();
	 														validar=false;
	 												        }
	 													 
	 													if(validar){
	 														Toast.makeText(ctx, "Enviando... ", Toast.LENGTH_SHORT).show();
	 														// The send starts 1000 ms after the "Enviando..."
	 														// toast. The text fields are read when the Runnable
	 														// runs, not when the button was pressed.
	 														new Handler().postDelayed(new Runnable() {
	 							            				@Override
	 							            				public void run() {
	 															Sent_sugerencia sent_sugerencia = new Sent_sugerencia(	alertDialog_sugerencia,
	 																													serv_cuidad,
	 																													cvariante_variante,
	 																													FSSpinnerNombre.getText().toString(),
	 																													FSSpinnerSugerencia.getText().toString(),
	 																													FSSpinnerCorreo.getText().toString(),
	 																													ss[2]);
	 															sent_sugerencia.start();
	 							            				}}, 1000);
	 													}

	 					            				}}, 0);
	 					            		} else {
	 					                        Toast.makeText(ctx, "Sin Internet", Toast.LENGTH_LONG).show();
	 					                    }
	 					              }
	 					            });
		      					
		        		        
		        	  }
		          }
		        });
		        builder.setNegativeButton("Cancelar",
				          new DialogInterface.OnClickListener() {
				          @Override
							public void onClick(
									DialogInterface dialog,
									int which) {
				            dialog.cancel();
				          }});
		        
		        AlertDialog alert = builder.create();

		        alert.show();
				
			}
			break;    
		
			
		case R.id.action_search:
			Intent intent = new Intent(ctx,Buscar.class);
			startActivity(intent);
			break;
			
			
		default:
			break;
		}

		// The superclass result is returned for every item, including the ones handled here.
		return super.onOptionsItemSelected(mitem);
	}



}
