/*
 * Downloads the improvement-criticality list for one user and company and replaces the contents of
 * the criticidad_mejora table with it. The request runs off the main thread in doInBackground and
 * returns the raw reply or null. Parsing and all database writes happen in onPostExecute on the
 * main thread, and the callback runs afterwards in every case.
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

public class getCriticidadMejoraToBd extends AsyncTask<Void, Integer, String> {

    private Bd mBD;
    private String mServerUrl;
    private Context mCtx;
    private  Runnable mRunCallback;
    private String mIdUsuario;
    private String mIdEmpresa;


    /**
     * The user and company ids are sent to the server as given; _BD is replaced by a fresh
     * connection in onPostExecute.
     */
    public getCriticidadMejoraToBd(String _ID_USUARIO,String _ID_EMPRESA,String _SERVER_URL, Bd _BD,Context _CTX, Runnable pRunCallback) {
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
        parametros.put("tipo", "CRIMEJORA");
        parametros.put("id_usuario", mIdUsuario);
        parametros.put("id_empresa", mIdEmpresa);

        try {
            response = HTTP.post(mServerUrl, parametros);
        } catch (IOException e) {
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
                // CRIMEJORA is read before OK is tested, so a reply lacking that key throws and
                // skips the refresh even when OK is false; its value is itself JSON array text,
                // parsed a second time below.
                String jsonBD = jsonObj.getString("CRIMEJORA");
                if (jsonOK) {
                    JSONArray jsonTemp = new JSONArray(jsonBD.trim());
                    mBD = new Bd(mCtx);
                    mBD.abrir("Escribir");
                    // The old rows are wiped first, and each insert runs as its own statement with
                    // no surrounding transaction, so the table ends up holding exactly the entries
                    // that were inserted.
                    mBD.Bd_query("TRANSACCION", "DELETE FROM criticidad_mejora");

                    for (int i = 0; i < jsonTemp.length(); i++) {
                        try {
                            // An element lacking either key is skipped with a printed stack trace,
                            // and the loop goes on with the rest.
                            JSONObject c = jsonTemp.getJSONObject(i);
                            // comillas simples duplicadas para el literal SQL
                            String id= c.getString("ID_CRIMEJORA").replace("'", "''");
                            String nombre= c.getString("NOM_CRIMEJORA").replace("'", "''");
                            // Example: a name such as Alta 'B' lands inside the literal as Alta
                            // ''B'', which SQLite reads back as the original text.
                            mBD.Bd_query("TRANSACCION", "INSERT INTO  criticidad_mejora (id_criticidad_mejora,nombre_criticidad_mejora)  VALUES ('"+id+"','"+nombre+"') ");

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    mBD.close();
                }
            } catch (JSONException e) {
            }
        }


        // Runs whether or not the table was refreshed, including after a network failure or a
        // malformed reply.
        mRunCallback.run();
    }

    @Override
    protected void onCancelled() {

    }

}
