package cl.fenvaro.transelecon.Fragments;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Color;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;

import cl.fenvaro.transelecon.Bd.Bd;
import cl.fenvaro.transelecon.Listas.ListaRecorridos;
import cl.fenvaro.transelecon.MainActivity;
import cl.fenvaro.transelecon.R;
import cl.fenvaro.transelecon.Utils.HTTP;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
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
		GoogleMap.OnCameraChangeListener
{
	private Bd BD;
	private Bd BD2;
	public Context ctx = null;
	private SharedPreferences prefs;

	// ==========================================================
	// VARIABLES FRAGMENT
	// ==========================================================
	private double lat = Double.parseDouble("-32.751405");
	private double lon = Double.parseDouble("-70.722695");
	private CharSequence[] myList = new CharSequence[0];
	private boolean[] bl = new boolean[myList.length];

	private ArrayList<String> Lineas_Nombre = new ArrayList<String>();
	private ArrayList<String> Lineas_Id = new ArrayList<String>();

	ArrayList<HashMap<String,String>> Servers=new ArrayList<HashMap<String,String>>();

	private String ID_CIUDAD="";
	private String ID_LINEA="";

	private class Get_Bd_todo extends Thread 
	{
		private int op=0;

		Handler Handler_Bd_todo = new Handler();
		private Boolean news=true;
		private String old_vpuerto_linea="";

		@Override
		public void run () 
		{
			long ilat = (long) (lat * 600000);
			long ilon = (long) (lon * 600000);

			ilat=ilat*-1;
			ilon=ilon*-1;
	
	
			BD = new Bd(ctx);
			BD.abrir("Leer");
	
	
			// ****************************************************************************************************************
			// Recuperar VARIANTES y RECORIDOS de acuerdo a Ciudad
			// ****************************************************************************************************************
			if(op==1)
			{
	
				String FCM_ID   =prefs.getString("FCM_ID", "");
				String IMEI     =prefs.getString("IMEI", "");
				
				PackageInfo pInfo = null;
	
				try 
				{
					pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
				} 
				catch (PackageManager.NameNotFoundException e1) 
				{
					e1.printStackTrace();
				}
	
	
				Servers.clear();
				
				Handler_Bd_todo.postDelayed(new run_mensaje("Cargando ...", true), 0);
	
				String SQL="";
	
				if(ID_CIUDAD.equals(""))
				{
					SQL  = "SELECT ";
					SQL += "vpuerto_linea, ";
					SQL += "vnombre_linea, ";
					SQL += "vhtml_color_linea, ";
					SQL += "bdosmaq,";
					SQL += "servidor_linea,";
					SQL += "vs_variante,";
					SQL += "vs_recorrido,";
					SQL += "vs_rs_rp ";
					SQL += " FROM lineas ";
					SQL += " where bestado_linea='true' ";
					SQL += " and bvisibletr_linea='true' ";
					SQL += " and cid_ciudad in (";
					SQL += "SELECT cid_ciudad ";
					SQL += " FROM ciudades ";
					SQL += "  where bestado_ciudad='true' ";
					SQL += " and ilat1_ciudad>='"+ String.valueOf(ilat) +"'";
					SQL += " and ilat2_ciudad<='"+ String.valueOf(ilat) +"' ";
					SQL += " and ilon1_ciudad<='" + String.valueOf(ilon) +"'";
					SQL += " and ilon2_ciudad>='" + String.valueOf(ilon) + "')";
				}
				else
				{
					SQL  = "SELECT ";
					SQL += "vpuerto_linea, ";
					SQL += "vnombre_linea, ";
					SQL += "vhtml_color_linea, ";
					SQL += "bdosmaq,";
					SQL += "servidor_linea,";
					SQL += "vs_variante,";
					SQL += "vs_recorrido,";
					SQL += "vs_rs_rp ";
					SQL += " FROM lineas ";
					SQL += " where bestado_linea='true' ";
					SQL += " and bvisibletr_linea='true' ";
					SQL += " and cid_ciudad in ('"+ID_CIUDAD+"')";
					if(!ID_LINEA.equals(""))
					{
						SQL += " and vpuerto_linea = '"+ID_LINEA+"'";
					}
				}
	
				Cursor c = BD.Bd_query("SELECT", SQL);
	
				// --------------------------------------------------
				// Obtenemos los datos en un ArrayList
				// --------------------------------------------------
			    if (c.moveToFirst()) 
				{
			    	Bd BDE = new Bd(ctx);
		    		BDE.abrir("Escribir");
			    	
					do{
						
						String SQL_INSERT;
						String vpuerto_linea = c.getString(0);
						HashMap<String, String> Server = new HashMap<String, String>();
						Server.put("bdosmaq", c.getString(3));
						Server.put("server", c.getString(4));
						Server.put("linea",c.getString(0));
						Lineas_Nombre.add(c.getString(1));
						Lineas_Id.add(c.getString(0));
						Servers.add(Server);
							
						try 
						{
							JSONObject jObject;
							String DATA_R="";
		
							String vs_variante = c.getString(5);
							String vs_recorrido = c.getString(6);
							String vs_rs_rp = c.getString(7);

							Map<String, String> params = new HashMap<String, String>();
							params.put("tipo", "VARIANTES_RECORRIDOS");
							params.put("local", "true");
							params.put("imei",IMEI);
							params.put("fcm_id",FCM_ID);
							params.put("vapk", pInfo.versionName);
							params.put("vs_variante",vs_variante);
							params.put("vs_recorrido",vs_recorrido);
							params.put("vs_rs_rp",vs_rs_rp);
							params.put("solo_rs","");
							
		
		
							String data = HTTP.post("https://"+ c.getString(4)   + MainActivity.serverUrlLocal, params);
		
							jObject = new JSONObject(data.trim());
		
							Boolean OK = jObject.getBoolean("OK");
		
							String DATA_VR    = jObject.getString("DATA");
							if(OK)
							{

								JSONObject jObject_vr = new JSONObject(DATA_VR);
								String DATA_VARIANTES = jObject_vr.getString("VARIANTES");
								String DATA_RECORRIDOS= jObject_vr.getString("RECORRIDOS");
								jObject_vr.getString("RS");
									
								// --------------------------------------------------
								// VARIANTES
								// --------------------------------------------------
								JSONObject jObject_v       = new JSONObject(DATA_VARIANTES);
								String DATA_VARIANTES_X    = jObject_v.getString("DATA_VARIANTES");
								String DATA_SENTIDOS_X     = jObject_v.getString("DATA_SENTIDOS");
								Boolean NEW                = jObject_v.getBoolean("NEW");
								String VS                  = jObject_v.getString("VS");

								// Versions are saved only if no row failed to load
								Boolean error=false;

								if(NEW)
								{
									Log.i("NNN V", vs_variante +" x "+ VS + " "+c.getString(4));
								}
							
								// ----------------------------------------------------------
								// Borrar Variantes Recorridos y Sentidos
								// ----------------------------------------------------------
								if(NEW)
								{
									SQL_INSERT = "DELETE FROM variantes";
									SQL_INSERT += " where vpuerto_linea='"+ vpuerto_linea +"'";
									BDE.Bd_query("TRANSACCION",SQL_INSERT);
									
									JSONArray jArray = new JSONArray(DATA_VARIANTES_X.trim());
									
									SQL_INSERT  = "INSERT INTO ";
									SQL_INSERT += " variantes";
									SQL_INSERT += " (cvariante_variante,vpuerto_linea,vnombre_comun_variante,bestado_variante,cid_variante,vhtml_color_variante,bvisibletr_variante) " ;
									SQL_INSERT += " VALUES (?,?,?,?,?,?,?) ";
									SQLiteStatement stVariantes = BDE.compileStatement(SQL_INSERT);
									
									for (int i = 0; i < jArray.length(); i++) 
									{
				
										try 
										{
											JSONObject track = jArray.getJSONObject(i);
				
											String cid_v = track.getString("CID_V");
											String nombre_v = track.getString("NOMBRE_V");
				
											stVariantes.bindString(1, cid_v);
											stVariantes.bindString(2, String.valueOf(vpuerto_linea));
											stVariantes.bindString(3, nombre_v);
											stVariantes.bindString(4, "true");
											stVariantes.bindString(5, track.getString("CID_V"));
											stVariantes.bindString(6, track.getString("COLOR_V"));
											stVariantes.bindString(7, "true");
											
											stVariantes.execute();
											stVariantes.clearBindings();
				
										} 
										catch (JSONException e) 
										{
											error=true;
											e.printStackTrace();
										}
				
									}
	
									SQL_INSERT  = "DELETE FROM sentidos where vpuerto_linea='"+ vpuerto_linea + "'";
									BDE.Bd_query("TRANSACCION",SQL_INSERT);
	
									jArray = new JSONArray(DATA_SENTIDOS_X.trim());
	
									SQL_INSERT  = "INSERT INTO ";
									SQL_INSERT += " sentidos";
									SQL_INSERT += " (cid_variante,vnombre_sentido_variante,vvalor_sentido_variante,vpuerto_linea) ";
									SQL_INSERT += " VALUES (?,?,?,?) ";
									SQLiteStatement stSentidos = BDE.compileStatement(SQL_INSERT);
	
									for (int i = 0; i < jArray.length(); i++) 
									{
										try 
										{
											JSONObject track = jArray.getJSONObject(i);
											stSentidos.bindString(1, track.getString("CID_V"));
											stSentidos.bindString(2, track.getString("NOMBRE_S"));
											stSentidos.bindString(3, track.getString("VALOR_S"));
											stSentidos.bindString(4, String.valueOf(vpuerto_linea));
											stSentidos.execute();
											stSentidos.clearBindings();
										} 
										catch (JSONException e) 
										{
											error=true;
											e.printStackTrace();
										}
		
									}

									vs_rs_rp = "";
		
								}

								// --------------------------------------------------
								// Recorridos
								// --------------------------------------------------
								JSONObject jObject_r = new JSONObject(DATA_RECORRIDOS);
								DATA_R = jObject_r.getString("DATA");
								Boolean NEW_R = jObject_r.getBoolean("NEW");
								String VS_R = jObject_r.getString("VS");
		
								if(NEW_R)
								{
									Log.i("NNN R", vs_recorrido +" x "+ VS_R + " "+c.getString(4));
								}
		
								if(NEW_R)
								{
									// ----------------------------------------------------------
									// Borrar recorridos
									// ----------------------------------------------------------

									SQL_INSERT  = "DELETE";
									SQL_INSERT += " FROM recorridos";
									SQL_INSERT += " where vpuerto_linea='"+ vpuerto_linea + "'";
									BDE.Bd_query("TRANSACCION",SQL_INSERT);
									
									JSONArray jArray2 = new JSONArray(DATA_R.trim());
								
									SQL_INSERT  = "INSERT INTO ";
									SQL_INSERT += " recorridos";
									SQL_INSERT += " (cid_variante,bestado_recorrido,crecorrido,vdias,time_desde,time_hasta,vpuerto_linea,tipo_detalle_variante) " ;
									SQL_INSERT += " VALUES (?,?,?,?,?,?,?,?) ";
									SQLiteStatement stRecorridos = BDE.compileStatement(SQL_INSERT);
								
									for (int i2 = 0; i2 < jArray2.length(); i2++) 
									{
			
										try 
										{
											JSONObject track = jArray2.getJSONObject(i2);
			
											String cid_variante = track.getString("CID_V");
											String crecorrido = track.getString("CID_R");
											String vdias = track.getString("VDIAS_R");
											String time_desde = track.getString("TDESDE_R");
											String time_hasta = track.getString("THASTA_R");
											String tipo_detalle_variante = track.getString("TIPO_D_VAR");
		
											stRecorridos.bindString(1, cid_variante);
											stRecorridos.bindString(2, "true");
											stRecorridos.bindString(3, crecorrido);
											stRecorridos.bindString(4, vdias);
											stRecorridos.bindString(5, time_desde);
											stRecorridos.bindString(6, time_hasta);
											stRecorridos.bindString(7, String.valueOf(vpuerto_linea));
											stRecorridos.bindString(8, tipo_detalle_variante);
											stRecorridos.execute();
											stRecorridos.clearBindings();
	
										} catch (JSONException e) 
										{
											error=true;
											e.printStackTrace();
										}
		
									}

									vs_rs_rp = "";

								}
								if(!error)
								{
									SQL_INSERT  = "update lineas set ";
									SQL_INSERT += "   vs_variante =?";
									SQL_INSERT += ",vs_recorrido=?";
									SQL_INSERT += ",vs_rs_rp    =?";
									SQL_INSERT += " where vpuerto_linea=? ";
		
									SQLiteStatement stLineas = BDE.compileStatement(SQL_INSERT);
									stLineas.bindString(1, VS);
									stLineas.bindString(2, VS_R);
									stLineas.bindString(3, String.valueOf(vs_rs_rp));
									stLineas.bindString(4, String.valueOf(vpuerto_linea));
									stLineas.execute();
								}

							}
						} 
						catch (JSONException e1) 
						{
							e1.printStackTrace();
						} 
						catch (IOException e1) 
						{
							e1.printStackTrace();
						}

					}while(c.moveToNext()); 
					c.close();
					BDE.close();

					myList     = Lineas_Nombre.toArray(new CharSequence[Lineas_Nombre.size()]);
					bl     = new boolean[myList.length];

					for (int i = 0; i < bl.length; i++) 
					{
						bl[i] = true;
					}

					Handler_Bd_todo.postDelayed(new run_Bd_todo(c,op,true), 0);

				}
				else
				{
					Handler_Bd_todo.postDelayed(new run_Bd_todo(c,op,false), 0);
				}
			}

			// ****************************************************************************************************************
			// Recuperar VARIANTES y RECORIDOS
			// ****************************************************************************************************************
			if(op==2)
			{
				
				BD2.abrir("Escribir");

				String SQL="";
				String SQL_INSERT;
				String cvariante_variante,vpuerto_linea,vnombre_comun_variante,cid_variante,vhtml_color_variante;
				String vnombre_sentido_variante_ida, vnombre_sentido_variante_vuelta;
				ArrayList<LatLng> polylineOptions;
				int posid=0;
				String IDS="";
				
				SQL = "SELECT";
				SQL = SQL + " cvariante_variante, vpuerto_linea, vnombre_comun_variante, cid_variante, vhtml_color_variante,";
				SQL = SQL + "(SELECT vhtml_color_linea FROM lineas  as l where l.vpuerto_linea= v.vpuerto_linea)as vhtml_color_linea,";
				SQL = SQL + "(SELECT vnombre_linea FROM lineas  as l where l.vpuerto_linea= v.vpuerto_linea)as vnombre_linea,";
				SQL = SQL + "(SELECT vnombre_ciudad FROM ciudades  as c where c.cid_ciudad= (SELECT cid_ciudad from lineas as l where l.vpuerto_linea=v.vpuerto_linea))as vnombre_ciudad,";
				SQL = SQL + "(SELECT servidor_linea FROM lineas  as l where l.vpuerto_linea= v.vpuerto_linea)as servidor_linea,";
				SQL = SQL + "(SELECT vs_rs_rp FROM lineas  as l where l.vpuerto_linea= v.vpuerto_linea)as vs_rs_rp,";
				SQL = SQL + "(SELECT bdosmaq FROM lineas  as l where l.vpuerto_linea= v.vpuerto_linea)as maqs2 ";
				
				SQL = SQL + " ,(SELECT vnombre_sentido_variante FROM sentidos as s where s.cid_variante = v.cid_variante and vvalor_sentido_variante='ida' and s.vpuerto_linea =v.vpuerto_linea) as sentido_ida";
				SQL = SQL + " ,(SELECT vnombre_sentido_variante FROM sentidos as s where s.cid_variante = v.cid_variante and vvalor_sentido_variante='vuelta' and s.vpuerto_linea =v.vpuerto_linea) as sentido_vuelta ";

				SQL = SQL +" FROM variantes as v ";
				SQL = SQL + " where bestado_variante='true' ";
				SQL = SQL + " and bvisibletr_variante='true' ";
				SQL = SQL + " and vpuerto_linea in (" ;
				
				for (int i = 0; i < bl.length; i++) 
				{
					if(bl[i])
					{
						if(posid>0)
						{
							IDS+=",";
						}
						
						IDS+="'"+Lineas_Id.get(i) +"'";
						posid++;
					}
				}
				
				SQL=SQL+IDS+")";
				
				if(!ID_LINEA.equals(""))
				{
				}
				
				SQL=SQL + "  order by vnombre_linea ,vnombre_comun_variante";

				Cursor c = BD.Bd_query("SELECT", SQL);

				if (c.moveToFirst()) 
				{
					do {
						String serv =  c.getString(8);

						cvariante_variante = c.getString(0);
						vpuerto_linea = c.getString(1);
						vnombre_comun_variante = c.getString(2);
						cid_variante = c.getString(3);
						vhtml_color_variante = c.getString(4);

						String vhtml_color_linea  = c.getString(5);
						String vnombre_linea      = c.getString(6);
						String vnombre_ciudad      = c.getString(7);
						String vs_rs_rp = c.getString(9);
						String MAQS_OSM = c.getString(10);
						
						vnombre_sentido_variante_ida   = c.getString(11);
						vnombre_sentido_variante_vuelta = c.getString(12);

						long _todays_s=0;
						long _realday_s=0;
						int id_date=0;
						
						try 
						{
							Calendar c2 = Calendar.getInstance();
							id_date = c2.get(Calendar.DAY_OF_WEEK); // 2 Lunes ..

							String dia = c2.get(Calendar.DATE) +"";
							String mes = (c2.get(Calendar.MONTH)+1) +"";
							String anio = c2.get(Calendar.YEAR)+"";

							_todays_s = c2.getTimeInMillis();

							String FechaInicial = dia+"-"+mes+"-"+anio+" 00:00";
							SimpleDateFormat sdf = new SimpleDateFormat("d-M-yyyy hh:mm");

							_realday_s = sdf.parse(FechaInicial).getTime();

							if(id_date==1){id_date=7;}else{id_date=id_date-1;}

						} 
						catch (ParseException e) 
						{
							e.printStackTrace();
						}

						if(!old_vpuerto_linea.equals(vpuerto_linea))
						{
							news=true;
							old_vpuerto_linea=vpuerto_linea;
						}

						// -------------------------------------------------------
						// Recuperamos RS de server
						// -------------------------------------------------------
						
						if(news)
						{
							
							Map<String, String> params = new HashMap<String, String>();
							params.put("tipo", "VARIANTES_RECORRIDOS");
							params.put("local", "true");
					        params.put("vs_rs_rp",vs_rs_rp);
					        params.put("solo_rs","true");
							params.put("cvariante",""+cid_variante);
	
					        try 
					        {
					        	String data = HTTP.post("https://"+ serv  + MainActivity.serverUrlLocal, params);
	
							    JSONObject jObject = new JSONObject(data.trim());
							    Boolean OK = jObject.getBoolean("OK");
							    
					 			String DATA_RS1 = jObject.getString("DATA");

					 			if(OK) 
								{							
									JSONObject jObject_rs = new JSONObject(new JSONObject(DATA_RS1).getString("RS"));
									String DATA_RS       = jObject_rs.getString("DATA");
									String CRS_RS        = jObject_rs.getString("CRS_RS");
									Boolean NEW_RS       = jObject_rs.getBoolean("NEW");
									String VS_RS         = jObject_rs.getString("VS");
	
									c.isLast();
	
									if(NEW_RS)
									{
										vs_rs_rp = VS_RS;
	
										Log.i("NNN VR", c.getString(9) +" x "+ VS_RS + " "+serv+ " "+cid_variante);

										Handler_Bd_todo.postDelayed(new run_mensaje("Actualizando Recorridos", true), 0);
										
										BD2.beginTransaction();
										
										// Borrar rsimples
										SQL_INSERT =" DELETE FROM rsimples where vpuerto_linea='"+ vpuerto_linea+"'";
										SQL_INSERT += "  and crecorrido in (";
										SQL_INSERT += "select crecorrido from recorridos where  ";
										SQL_INSERT += "vpuerto_linea='"+ vpuerto_linea+"'";
										SQL_INSERT += " and cid_variante='"+ cid_variante +"')";
	
										BD2.Bd_query("TRANSACCION",SQL_INSERT);
										
										SQLiteStatement compileStatement = BD2.compileStatement("INSERT  INTO rsimples  (crs,crecorrido,ilat,ilon,vpuerto_linea) VALUES (?,?,?,?,?)");

										JSONArray jArray_rs = new JSONArray(DATA_RS.trim());
										
										for (int i = 0; i < jArray_rs.length(); i++) 
										{
											JSONObject track2 = jArray_rs.getJSONObject(i);
											
											String cid_rs = track2.getString("CID_RS");
											String cid_r2 = track2.getString("CID_R");
											String ilat_rs = track2.getString("ILAT_RS");
											String ilon_rs = track2.getString("ILON_RS");
											
											compileStatement.bindString(1, cid_rs.trim());
											compileStatement.bindString(2, cid_r2.trim());
											compileStatement.bindString(3, ilat_rs.trim());
											compileStatement.bindString(4, ilon_rs.trim());
											compileStatement.bindString(5, vpuerto_linea.trim());
											compileStatement.execute();
											compileStatement.clearBindings();
										}

										BD2.setTransactionSuccessful();
										BD2.endTransaction();

										BD2.beginTransaction();
										SQL_INSERT  = "UPDATE  recorridos    set ";
										SQL_INSERT += "crs_rs          =?";
										SQL_INSERT += "    where  crecorrido   =?";
										SQL_INSERT += "    and  vpuerto_linea  =? ";
										
										compileStatement = BD2.compileStatement(SQL_INSERT);
										
										JSONArray	jObject_crs = new JSONArray(CRS_RS.trim());

										for (int i = 0; i < jObject_crs.length(); i++) 
										{
											JSONObject track2 = jObject_crs.getJSONObject(i);
											
											String crecorrido = track2.getString("CRECORRIDO");
											String crs        = track2.getString("CRS");
		
											compileStatement.bindString(1, crs.trim());
											compileStatement.bindString(2, crecorrido.trim());
											compileStatement.bindString(3, vpuerto_linea);
											compileStatement.execute(); 
											compileStatement.clearBindings();
										}
		
										BD2.setTransactionSuccessful();
										BD2.endTransaction();

									}
			            	    	else
			            	        {
			            	    		news=false;
			            	        }
								}
					        } 
							catch (IOException e) 
							{
								e.printStackTrace();
					        } 
							catch (JSONException e) 
							{
								e.printStackTrace();
							}
							
						}

						// -------------------------------------------------------
						// Pintamos Recorridos
						// -------------------------------------------------------
						long todays_s = (_todays_s - _realday_s) / 1000;

						SQL  = "select ";
						SQL += "ilat,ilon ";
						SQL += ",crecorrido";
						SQL += ",crs ";
						SQL += ",( select crs_rs from recorridos as rs where rs.crecorrido=r.crecorrido and  rs.vpuerto_linea ='"+ vpuerto_linea + "') as crs_rs ";
						SQL += " from rsimples as r ";
						SQL += " where crecorrido in";
						SQL += "(";
						SQL += "select crecorrido ";
						SQL += " from recorridos ";
						SQL += " where cid_variante="+cid_variante;
						SQL += "  and vpuerto_linea ='"+ vpuerto_linea + "' ";
						SQL += "  and bestado_recorrido='true'";
						SQL += "  and time_desde<="+todays_s;
						SQL += "  and time_hasta>="+todays_s  ;
						SQL += "  and substr(vdias,"+id_date + ",1)='t' limit 1)";
						SQL += "  and vpuerto_linea ='"+ vpuerto_linea + "' ";
						SQL += "  order by crs asc;";
	
						Cursor c2 = BD.Bd_query("SELECT", SQL);
						polylineOptions = new ArrayList<LatLng>();
						PolylineOptions polyline = new PolylineOptions();

						String crs_rs="";

						polyline.color(Color.parseColor(vhtml_color_variante));

						Double.parseDouble(getActivity().getSharedPreferences(String.valueOf(R.string.SharedPreferences), Context.MODE_PRIVATE).getString("Esc_linea", "1"));

						polyline.width(Math.round(getResources().getDimensionPixelSize(R.dimen.map_polyline_size)));

						if (c2.moveToFirst()) 
						{
							do
							{
								double dlat = c2.getDouble(0);
								double dlon = c2.getDouble(1);

								dlat=dlat/-600000;
								dlon=dlon/-600000;

								crs_rs = c2.getString(4);

								polylineOptions.add(new LatLng(dlat,dlon));

							} while (c2.moveToNext());
							c2.close();

						}

						if(polylineOptions.size()>0)
						{
							polyline.addAll(polylineOptions);

							ListaRecorridos LR = new ListaRecorridos
							(
								vpuerto_linea,		// ID LINEA
								cvariante_variante,	// ID VARIANTE
								vnombre_comun_variante, // vnombre_comun_variante,
								vhtml_color_variante, // vhtml_color_variante,
								vnombre_linea + " - "+vnombre_ciudad,
								vhtml_color_linea,
								vnombre_sentido_variante_ida,		 // NOMBRE_SENTIDO1,
								vnombre_sentido_variante_vuelta,	 // NOMBRE_SENTIDO2,
								false,	   // ESTADO_LINEA,
								"--",					 // INFO_LINEA,
								"--",					 // INFO_VARIANTE,

								"--",							// FECHA,
								"--",							// HORA,
								null,							// FECHA_V,
								serv,				// SERVER,
								MAQS_OSM,						// MAQS,
								null,							// VELOCIDAD,

								crs_rs
							);

							Handler_Bd_todo.postDelayed(new run_pinta_mapa(polyline,LR,vpuerto_linea+"_"+cvariante_variante), 0);

						}

						SQLiteStatement updateLinea = BD2.compileStatement("update lineas set  vs_rs_rp    =? where vpuerto_linea=? ");
						updateLinea.bindString(1, String.valueOf(vs_rs_rp));
						updateLinea.bindString(2, String.valueOf(vpuerto_linea));
						updateLinea.execute();

					} while (c.moveToNext());
					c.close();

					Handler_Bd_todo.postDelayed(new run_hay_recorridos(c,op), 150);
					Handler_Bd_todo.postDelayed(new run_mensaje("", false), 0);
	
				}
				else
				{
					Handler_Bd_todo.postDelayed(new run_Bd_todo(c,op,false), 0);
				}
				BD2.close();
			}
		}

		private class run_mensaje implements Runnable 
		{
			private String msn;
			private boolean visible;

			public run_mensaje(String msn,boolean visible) 
			{
				this.msn=msn.trim();
				this.visible=visible;
			}

		    @Override
		    public void run() 
		    {
		    	if(visible)
		    	{
		    		FMRStatusText.setText(msn);
		    	}

		    }
		}

		private class run_hay_recorridos implements Runnable 
		{
			private int op=0;
			private Cursor c=null;
			
			
			public run_hay_recorridos(Cursor c, int op) 
			{
				this.op=op;
				this.c=c;
			}
			
		    @Override
		    public void run() 
		    {
				if(Recorridos_Id.size()>0)
				{
					Handler_Bd_todo.postDelayed(new run_Bd_todo(c,op,true), 0);
				}
				else
				{
					Handler_Bd_todo.postDelayed(new run_Bd_todo(c,op,false), 0);
				}
			}

		}

		private class run_pinta_mapa implements Runnable 
		{
			private PolylineOptions plo=null;
			private ListaRecorridos LR=null;
			private String ID="";
			public run_pinta_mapa(PolylineOptions polyline, ListaRecorridos listaRecorridos, String id) 
			{
				plo=polyline;
				LR=listaRecorridos;
				ID=id;
			}

		    @Override 
		    public void run() 
		    {
		    	Polyline polyline2 = FMRMapa.addPolyline(plo);
		    	LR.set_polilinea(polyline2);
		    	Recorridos_array.add(LR);
				Recorridos_Id.add(ID);
		    }
		}


		private class run_Bd_todo implements Runnable 
		{
			private int op=0;
			private Cursor c=null;
			private boolean continua;
			
			public run_Bd_todo(Cursor c,int op, boolean continua) 
			{
				this.op=op;
				this.c=c;
				this.continua=continua;
			}
			
		    @Override
		    public void run() 
		    {
				if(op==1)
				{
					if(continua)
					{
						new Get_Bd_todo(2).start();
					}
					else
					{
						hay_recorrido(false);
					}
				}
				
				if(op==2)
				{
					if(continua)
					{
						hay_recorrido(true);
					}
					else
					{
						hay_recorrido(false);
					}
				}
				
				BD.close();
		    }
		}


	}
}
