/*
 * Synchronizes the local mensajes table with the server, tracking progress through a version
 * string kept under VSMEN in shared preferences. doInBackground sends the stored version and the
 * stored IMEI value. On an OK reply it clears the table when the version is "-1" and inserts each
 * message whose CID_MD is not yet stored. It then saves the reply's VS as the new version and
 * posts the collected ids back as received. All network and database work runs on the worker
 * thread; onPostExecute only invokes the callback.
 */
package cl.fenvaro.transelecon.Bd;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import cl.fenvaro.transelecon.R;
import cl.fenvaro.transelecon.Utils.HTTP;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class getMensajesToBd extends AsyncTask<Void, Integer, String> {
    private Bd mBD;
    private String mServerUrl;
    private Context mCtx;
    private Runnable mRunCallback;

    /**
     * Starts at "-1", the value that makes doInBackground empty the table before inserting; it is
     * reloaded from preferences when the task runs.
     */
    private String VSMEN ="-1";

    /**
     * _BD is replaced by a fresh connection opened in doInBackground.
     */
    public getMensajesToBd(Context _CTX, String _SERVER_URL, Bd _BD, Runnable pRunCallback) {
        super();
        mBD=_BD;
        mServerUrl=_SERVER_URL;
        mCtx= _CTX;
        mRunCallback = pRunCallback;

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(Void... voids) {

        String response = null;
        SharedPreferences preferences = mCtx.getSharedPreferences( mCtx.getString(R.string.SharedPreferences), Context.MODE_PRIVATE);
        // A missing key yields "-1", so the first sync on a device starts from an empty table; a
        // missing IMEI is sent as "0".
        VSMEN = preferences.getString("VSMEN", "-1");
        String _IMEI=preferences.getString("IMEI", "0");

        Map<String, String> parametros = new HashMap<String, String>();
        parametros.put("tipo", "MENSAJES");
        parametros.put("vsmen", VSMEN);
        parametros.put("imei", _IMEI);

        try {
            response = HTTP.post(mServerUrl, parametros);
            Log.i("getMensajesToBd", response);
            if (response != null) {
                // la conexion abierta, para cerrarla si un elemento falla
                Bd bdAbierta = null;
                try {
                    String idsMsn = "";

                    JSONObject jsonObj = new JSONObject(response.trim());
                    Boolean jsonOK = jsonObj.getBoolean("OK");
                    // TOKEN_BAD, DATA and VS are all required: a reply without any of them throws
                    // JSONException before OK is checked, and nothing is stored.
                    Boolean jsonTOKEN = jsonObj.getBoolean("TOKEN_BAD");
                    String jsonBD = jsonObj.getString("DATA");
                    String jsonVS = jsonObj.getString("VS");
                    if (jsonOK) {
                        mBD = new Bd(mCtx);
                        mBD.abrir("Escribir");
                        bdAbierta = mBD;
                        // When the version is "-1", old rows are deleted so the table holds
                        // exactly what this reply delivers.
                        if (VSMEN.equals("-1")) {
                            String _QUERY="delete from "+Bd.ID_TABLA_MENSAJES;
                            mBD.Bd_query_transaccion(_QUERY);

                        }
                        JSONArray jsonTemp = new JSONArray(jsonBD.trim());



                        for (int i = 0; i < jsonTemp.length(); i++) {

                            JSONObject c = jsonTemp.getJSONObject(i);

                            String json_CID_MD= c.getString("CID_MD");
                            String json_CID_M= c.getString("CID_M");
                            String json_CID_D= c.getString("CID_D");
                            String json_LEIDO_M= c.getString("LEIDO_M");
                            String json_TITULO_M= c.getString("TITULO_M");
                            String json_SUBTITULO_M= c.getString("SUBTITULO_M");
                            String json_CUERPO_M= c.getString("CUERPO_M");
                            String json_FECHA_M= c.getString("FECHA_M");

                            // The loop only sets the flag, so one or several rows with this CID_MD
                            // both count as already stored.
                            Boolean control_id=false;
                            //verificamos si existe id_md
                            String _QUERY="select CID_MD " +
                                    " from "+Bd.ID_TABLA_MENSAJES+" where CID_MD='"+json_CID_MD.replace("'", "''")+"' ";

                            Cursor _c=mBD.Bd_query_select(_QUERY);

                            if (_c.moveToFirst()) {

                                do {
                                    control_id=true;
                                } while (_c.moveToNext());
                            }
                            _c.close();

                            // Messages already present are left as they are, so a changed LEIDO_M
                            // or body on the server does not reach an existing row.
                            if (!control_id){

                                // comillas simples duplicadas para el literal SQL
                                String _QUERY_I="insert into "+Bd.ID_TABLA_MENSAJES+"(CID_MD,CID_M,CID_D,LEIDO_M,TITULO_M,SUBTITULO_M,CUERPO_M,FECHA_M)"+
                                        "values ('"+json_CID_MD.replace("'", "''")+"','"+json_CID_M.replace("'", "''")+"','"+json_CID_D.replace("'", "''")+"','"+json_LEIDO_M.replace("'", "''")+"','"+json_TITULO_M.replace("'", "''")+"','"+json_SUBTITULO_M.replace("'", "''")+"','"+json_CUERPO_M.replace("'", "''")+"','"+json_FECHA_M.replace("'", "''")+"')";
                                mBD.Bd_query_transaccion(_QUERY_I);

                            }

                            // Every id in the reply is collected, new or already stored; example:
                            // ids 7, 9 and 7 give "7,9,7".
                            if (idsMsn.equals(""))
                                idsMsn = json_CID_MD;
                            else
                                idsMsn += ","+json_CID_MD;

                        }

                        SharedPreferences.Editor editor = preferences.edit();
                        // The version advances only after every element was processed; if any
                        // element lacks a key, the JSONException skips this step and the next sync
                        // sends the old version again.
                        editor.putString("VSMEN", jsonVS);
                        editor.apply();
                        mBD.close();

                        // se informan al servidor los mensajes recibidos en un solo lote
                        if (!idsMsn.equals("")) {
                            Map<String, String> parametros2 = new HashMap<String, String>();
                            parametros2.put("tipo", "MENSAJES_RECIBIDOS");
                            parametros2.put("idsMsn", idsMsn);

                            try {
                                response = HTTP.post(mServerUrl, parametros2);
                                Log.i("MENSAJES_RECIBIDOS", response);
                            } catch (IOException e) {
                                response = null;
                            }
                        }

                        mBD.close();
                    }
                } catch (JSONException e) {
                    // bdAbierta stays null when the failure comes before abrir, so the connection
                    // is closed only if it was opened.
                    Log.i("MENSAJES", e.getMessage());
                    if (bdAbierta != null) bdAbierta.close();
                }
            }
        } catch (IOException e) {
            // A failed first POST leaves both the table and VSMEN untouched.
            response = null;
        }



        return response;
    }

    @Override
    protected void onCancelled() {

    }

    @Override
    protected void onPostExecute(String result) {
        // The result is ignored; the callback runs after success and failure alike.
        mRunCallback.run();
    }

}
