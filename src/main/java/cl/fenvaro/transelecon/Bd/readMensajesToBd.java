package cl.fenvaro.transelecon.Bd;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import cl.fenvaro.transelecon.R;
import cl.fenvaro.transelecon.Utils.HTTP;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Actualiza en el servidor el status del mensaje,indicando que ya fue leido.
 */
public class readMensajesToBd extends AsyncTask<Void, Integer, String> {


    private Bd mBD;
    private String mServerUrl;//url

    private Context mCtx;
    private Runnable mRunCallback;
    private String midsMsn;

    /**
     * Constructor de la clase readMensajesToBd.
     *
     * @param url    Url del del servicdor.
     * @param bd     Acceso a la base de datos.
     * @param ctx    Contexto en donde se ejecuta en la asynctask.
     * @param runcb  Funcion que se ejecuta despues de terminada la asynckTask.
     * @param idsMsn Id del mensaje que se debe actualizar.
     */
    public readMensajesToBd(Context ctx, String url, Bd bd, String idsMsn, Runnable runcb) {
        mBD = bd;
        mServerUrl = url;
        mCtx = ctx;
        mRunCallback = runcb;
        midsMsn = idsMsn;

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

    }

    @Override
    protected String doInBackground(Void... params) {

        // Null is returned when the post throws IOException. onPostExecute ignores the result
        // either way.
        String result = null;


        //  Lee el token guardado (no se envia en la consulta)
        SharedPreferences prefs =
                mCtx.getSharedPreferences(mCtx.getString(R.string.SharedPreferences),
                        Context.MODE_PRIVATE);
        String token = prefs.getString("TOKEN", "");


        Map<String, String> data = new HashMap<String, String>();

        // The server is told first, and the local row is marked read only when the reply has OK
        // true.
        data.put("tipo", "MENSAJES_LEIDOS");
        data.put("idsMsn", midsMsn);

        try {
            result = HTTP.post(mServerUrl, data);
            Log.i("readMensajesToBd", result);
            if (result != null) {

                try {
                    JSONObject o = new JSONObject(result.trim());
                    Boolean ok = o.getBoolean("OK");

                    if (ok) {
                        // Here the database write runs on the background thread, not in
                        // onPostExecute.
                        mBD = new Bd(mCtx);
                        mBD.abrir("Escribir");

                        // Escapa comillas simples para el literal SQL
                        mBD.Bd_query_transaccion("update mensajes set LEIDO_M='true' where CID_MD ='" + midsMsn.replace("'", "''") + "' ");

                        mBD.close();
                    }
                } catch (JSONException e) {
                    // Malformed JSON or a missing "OK" leaves the local row unread. The callback
                    // still runs.
                    Log.i("MENSAJES", e.getMessage());
                }
            }
        } catch (IOException e1) {
            result = null;
        }


        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        // Runs whatever the outcome of the request.
        mRunCallback.run();
    }

    @Override
    protected void onCancelled() {
    }
}
