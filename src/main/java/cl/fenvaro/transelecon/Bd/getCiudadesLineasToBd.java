/*
 * Keeps the local ciudades and lineas tables in step with the server, using two version strings
 * stored in the app's SharedPreferences. doInBackground posts the stored versions and passes the
 * raw reply, or null after an I/O failure, to onPostExecute. onPostExecute parses the reply and
 * handles each part in turn: it empties the table, refills it from DATA and stages the new version
 * in a single editor. Both staged versions are applied together at the end. The caller's Runnable
 * is the only signal a caller gets that the task has finished.
 */
package cl.fenvaro.transelecon.Bd;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteStatement;
import android.os.AsyncTask;

import cl.fenvaro.transelecon.R;
import cl.fenvaro.transelecon.Utils.HTTP;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the stored city and line versions (vsciu, vslin) and, for each part the server reports as
 * NEW, replaces the local ciudades or lineas rows and stores the server's version. The request runs
 * in the background; the database writes happen in onPostExecute on the main thread.
 */
public class getCiudadesLineasToBd extends AsyncTask<Void, Integer, String> {

    private Bd mBD;
    private String mServerUrl;
    private Context mCtx;
    private Runnable mRunCallback;
    /**
     * Same preferences file the rest of the app uses, named by the SharedPreferences string
     * resource; it holds vsciu and vslin between runs.
     */
    private SharedPreferences mPrefs;

    public getCiudadesLineasToBd(String _SERVER_URL, Bd _BD, Context _CTX, Runnable pRunCallback) {
        super();
        mBD = _BD;
        mServerUrl = _SERVER_URL;
        mCtx = _CTX;
        mRunCallback = pRunCallback;
        mPrefs = mCtx.getSharedPreferences(mCtx.getString(R.string.SharedPreferences), Context.MODE_PRIVATE);
    }

    @Override
    protected String doInBackground(Void... voids) {

        String response = null;
        Map<String, String> parametros = new HashMap<String, String>();
        parametros.put("tipo", "CIUDADES_LINEAS");
        // Until an update has succeeded, no version is stored, so the default empty string is sent
        // for that part.
        parametros.put("vsciu", mPrefs.getString("vsciu", ""));
        parametros.put("vslin", mPrefs.getString("vslin", ""));

        try {
            response = HTTP.post(mServerUrl, parametros);
        } catch (IOException e) {
            // A network failure and an HTTP error status both arrive here as IOException from
            // HTTP.post and become null, which onPostExecute skips.
            response = null;
        }
        return response;
    }

    @Override
    protected void onPostExecute(String result) {
        if (result != null) {
            try {
                // trim strips whitespace around the reply before parsing. A missing OK, CIUDADES
                // or LINEAS key throws JSONException, which is caught below, and nothing is
                // written.
                JSONObject jsonObj = new JSONObject(result.trim());
                if (jsonObj.getBoolean("OK")) {
                    JSONObject ciudades = jsonObj.getJSONObject("CIUDADES");
                    JSONObject lineas = jsonObj.getJSONObject("LINEAS");
                    // The database is opened only after the reply is known to be OK and to hold
                    // both parts.
                    mBD = new Bd(mCtx);
                    mBD.abrir("Escribir");
                    SharedPreferences.Editor editor = mPrefs.edit();

                    if (ciudades.getBoolean("NEW")) {
                        // The whole table is emptied before refilling, so rows missing from DATA
                        // disappear; a part marked NEW with an empty DATA leaves the table empty.
                        mBD.Bd_query("TRANSACCION", "DELETE FROM ciudades");
                        // One compiled statement is reused for every row: bind, execute, then
                        // clearBindings before the next row, and a single close after the loop.
                        // Every value, the coordinates included, is bound as text.
                        SQLiteStatement st = mBD.compileStatement("INSERT INTO ciudades (cid_ciudad,vnombre_ciudad,bestado_ciudad,ilat1_ciudad,ilon1_ciudad,ilat2_ciudad,ilon2_ciudad,url_map_inside) VALUES (?,?,?,?,?,?,?,?)");
                        JSONArray jsonTemp = ciudades.getJSONArray("DATA");
                        for (int i = 0; i < jsonTemp.length(); i++) {
                            JSONObject c = jsonTemp.getJSONObject(i);
                            st.bindString(1, c.getString("CID_CIUDAD"));
                            st.bindString(2, c.getString("NOMBRE_CIUDAD"));
                            st.bindString(3, c.getString("ESTADO_CIUDAD"));
                            st.bindString(4, c.getString("ILAT1"));
                            st.bindString(5, c.getString("ILON1"));
                            st.bindString(6, c.getString("ILAT2"));
                            st.bindString(7, c.getString("ILON2"));
                            st.bindString(8, c.getString("URL_MAP_INSIDE"));
                            st.execute();
                            st.clearBindings();
                        }
                        st.close();
                        // Only staged here; it reaches the stored preferences at apply below.
                        editor.putString("vsciu", ciudades.getString("VS"));
                    }

                    if (lineas.getBoolean("NEW")) {
                        mBD.Bd_query("TRANSACCION", "DELETE FROM lineas");
                        // The per-line versions start empty, so the line's variants, routes and
                        // shapes are downloaded again.
                        SQLiteStatement st = mBD.compileStatement("INSERT INTO lineas (vpuerto_linea,vnombre_linea,bestado_linea,vhtml_color_linea,cid_ciudad,bvisibletr_linea,bdosmaq,servidor_linea,bdato_linea,vs_variante,vs_recorrido,vs_rs_rp) VALUES (?,?,?,?,?,?,?,?,?,'','','')");
                        JSONArray jsonTemp = lineas.getJSONArray("DATA");
                        for (int i = 0; i < jsonTemp.length(); i++) {
                            JSONObject c = jsonTemp.getJSONObject(i);
                            st.bindString(1, c.getString("VPUERTO_LINEA"));
                            st.bindString(2, c.getString("NOMBRE_LINEA"));
                            st.bindString(3, c.getString("ESTADO_LINEA"));
                            st.bindString(4, c.getString("COLOR_LINEA"));
                            st.bindString(5, c.getString("CID_CIUDAD"));
                            st.bindString(6, c.getString("VISIBLETR_LINEA"));
                            st.bindString(7, c.getString("DOSMAQ"));
                            st.bindString(8, c.getString("SERVIDOR_LINEA"));
                            st.bindString(9, c.getString("DATO_LINEA"));
                            st.execute();
                            st.clearBindings();
                        }
                        st.close();
                        editor.putString("vslin", lineas.getString("VS"));
                    }
                    // Reached only when both parts parse. A JSONException in either part skips it,
                    // so neither version is saved, and the next run sends the old versions and
                    // receives that data again.
                    editor.apply();
                    mBD.close();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Called whether the download and parse worked or not.
        mRunCallback.run();
    }
}
