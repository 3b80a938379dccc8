/*
 * Reports a comma-separated list of message ids to the server as deleted and, only when the
 * reply's OK flag is true, removes the rows with those CID_MD values from the local mensajes
 * table. Both the network call and the database work run in doInBackground on a worker thread;
 * onPostExecute then runs the callback on the main thread whatever the outcome.
 */
package cl.fenvaro.transelecon.Bd;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.database.sqlite.SQLiteStatement;
import android.os.AsyncTask;
import android.util.Log;

import cl.fenvaro.transelecon.R;
import cl.fenvaro.transelecon.Utils.HTTP;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class deleteMensajesToBd extends AsyncTask<Void, Integer, String> {
    private Bd mBD;
    private String mServerUrl;
    private Context mCtx;
    private Runnable mRunCallback;
    private String midsMsn;

    /**
     * _idsMsn must not be null, because doInBackground splits it; _BD is replaced by a fresh
     * connection when the server confirms.
     */
    public deleteMensajesToBd(Context _CTX, String _SERVER_URL, Bd _BD,String _idsMsn, Runnable pRunCallback) {
        super();
        mBD=_BD;
        mServerUrl=_SERVER_URL;
        mCtx= _CTX;
        mRunCallback = pRunCallback;
        midsMsn=_idsMsn;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(Void... voids) {

        String response = null;

        SharedPreferences preferences = mCtx.getSharedPreferences( mCtx.getString(R.string.SharedPreferences), Context.MODE_PRIVATE);
        String token = preferences.getString("TOKEN", "");
        Map<String, String> parametros = new HashMap<String, String>();
        parametros.put("tipo", "MENSAJES_ELIMINADOS");
        parametros.put("idsMsn", midsMsn);

        try {
            // An IOException here skips the local delete entirely and makes the result null.
            response = HTTP.post(mServerUrl, parametros);
            Log.i("deleteMensajesToBd", response);
            if (response != null) {
                try {
                    // The reply must be a JSON object with a boolean OK; a malformed body or a
                    // missing key throws JSONException, which is swallowed, so the local rows stay
                    // while the raw response is still returned.
                    JSONObject jsonObj = new JSONObject(response.trim());
                    Boolean jsonOK = jsonObj.getBoolean("OK");
                    if (jsonOK) {
                        // A new connection is opened instead of using the constructor's Bd, and
                        // this task closes it itself.
                        mBD = new Bd(mCtx);
                        mBD.abrir("Escribir");
                        // midsMsn is a comma list such as "12,15"; each id is bound and deleted in
                        // turn.
                        String _QUERY="delete from  "+Bd.ID_TABLA_MENSAJES+" "+" where CID_MD = ? ";
                        try {
                            SQLiteStatement stmt = mBD.compileStatement(_QUERY);
                            try {
                                // Example: "12, 15" splits into "12" and " 15", which trim to 12
                                // and 15; the one statement is rebound and run once per id, and an
                                // id with no matching row deletes nothing.
                                for (String id : midsMsn.split(",")) {
                                    stmt.bindString(1, id.trim());
                                    stmt.executeUpdateDelete();
                                }
                            } finally {
                                // The finally block releases the statement even when a delete
                                // throws, before the connection is closed below.
                                stmt.close();
                            }
                        } catch (SQLException e) {
                            // An SQLException stops the remaining ids and is swallowed; the
                            // connection is still closed afterwards.
                            e.printStackTrace();
                        }

                        mBD.close();
                    }
                } catch (JSONException e) {
                }
            }
        } catch (IOException e) {
            response = null;
        }
        return response;
    }

    @Override
    protected void onCancelled() {

    }

    @Override
    protected void onPostExecute(String result) {
        // The result string is ignored; the callback runs after success and after every failure.
        mRunCallback.run();
    }


}
