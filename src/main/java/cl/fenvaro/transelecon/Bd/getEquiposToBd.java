/*
 * Downloads the equipment list for one user and company and replaces the contents of the equipos
 * table with it. The POST runs on a worker thread in doInBackground and returns the raw reply or
 * null. onPostExecute parses it, rewrites the table on the main thread and then runs the callback
 * whatever happened.
 */
package cl.fenvaro.transelecon.Bd;

import android.content.Context;
import android.os.AsyncTask;

import cl.fenvaro.transelecon.Utils.HTTP;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class getEquiposToBd  extends AsyncTask<Void, Integer, String> {

    private Bd mBD;
    private String mServerUrl;
    private Context mCtx;
    private  Runnable mRunCallback;
    private String mIdUsuario;
    private String mIdEmpresa;


    /**
     * The user and company ids are sent unchanged; _BD is replaced by a new connection in
     * onPostExecute.
     */
    public getEquiposToBd(String _ID_USUARIO,String _ID_EMPRESA,String _SERVER_URL, Bd _BD,Context _CTX, Runnable pRunCallback) {
        super();
        mIdUsuario =_ID_USUARIO;
        mIdEmpresa=_ID_EMPRESA;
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
        Map<String, String> parametros = new HashMap<String, String>();
        parametros.put("tipo", "EQUIPOS");
        parametros.put("id_usuario", mIdUsuario);
        parametros.put("id_empresa", mIdEmpresa);

        try {
            response = HTTP.post(mServerUrl, parametros);
        } catch (IOException e) {
            // An IOException turns into a null result, and onPostExecute then leaves the table
            // untouched.
            response = null;
        }
        return response;
    }

    @Override
    protected void onPostExecute(String result) {
        if (result != null) {
            try {
                JSONObject jsonObj = new JSONObject(result.trim());
                Boolean jsonOK = jsonObj.getBoolean("OK");
                // EQUIPOS is read before OK is tested, so a reply lacking it throws JSONException
                // and skips the refresh; its value is JSON array text that is parsed again below.
                String jsonBD = jsonObj.getString("EQUIPOS");
                if (jsonOK) {
                    JSONArray jsonTemp = new JSONArray(jsonBD.trim());
                    mBD = new Bd(mCtx);
                    mBD.abrir("Escribir");
                    // Delete first, then one insert per element with no transaction around them,
                    // so the table holds only the elements that were stored.
                    mBD.Bd_query("TRANSACCION", "DELETE FROM equipos");

                    for (int i = 0; i < jsonTemp.length(); i++) {
                        try {
                            // A missing ID_EQUIPO or NOM_EQUIPO drops only that element; its stack
                            // trace is printed and the loop continues.
                            JSONObject c = jsonTemp.getJSONObject(i);
                            // comillas simples duplicadas para el literal SQL
                            String id= c.getString("ID_EQUIPO").replace("'", "''");
                            String nombre= c.getString("NOM_EQUIPO").replace("'", "''");
                            // Example: the pair "3" and Sala 'A' becomes VALUES ('3','Sala
                            // ''A''').
                            mBD.Bd_query("TRANSACCION", "INSERT INTO  equipos (id_equipo,nombre_equipo)  VALUES ('"+id+"','"+nombre+"') ");

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    mBD.close();
                }
            } catch (JSONException e) {
            }
        }


        // The callback runs after success, a network failure and a malformed reply alike.
        mRunCallback.run();
    }

    @Override
    protected void onCancelled() {

    }

}
