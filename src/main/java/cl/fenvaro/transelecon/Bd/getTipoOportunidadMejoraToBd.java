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

/**
 *  actualiza los tipo de oportunidad de mejora
 */
public class getTipoOportunidadMejoraToBd extends AsyncTask<Void, Integer, String> {

    private String mServerUrl;//url
    private String mIdUsuario;
    private String mIdEmpresa;
    private Bd mBD;
    private Context mCtx;
    private Runnable mRunCallback;

    /**
     * Constructor  que recibe los parametro para la consulta.
     *
     * @param id_usuario Identificador de la usuario.
     * @param id_empresa Identificador de la empresa
     * @param url     Url del del servicdor.
     * @param bd      Acceso a la base de datos.
     * @param ctx     Contexto en donde se ejecuta en la asynctask.
     * @param runnable Funcion que se ejecuta al finalizar el async raskl
     */
    public getTipoOportunidadMejoraToBd(String id_usuario, String id_empresa, String url, Bd bd, Context ctx,Runnable runnable) {

        mIdUsuario = id_usuario;
        mIdEmpresa = id_empresa;
        mBD = bd;
        mServerUrl = url;
        mCtx = ctx;
        mRunCallback=runnable;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

    }

    @Override
    protected String doInBackground(Void... params) {
        // Stays null when the post throws IOException. onPostExecute then skips the update and
        // only runs the callback.
        String result =null;

        Map<String, String> data = new HashMap<String, String>();

        data.put("tipo", "TOMEJORA");
        data.put("id_usuario", mIdUsuario);
        data.put("id_empresa", mIdEmpresa);

        try {
            result = HTTP.post(mServerUrl, data);

        } catch (IOException e1) {
            // sin conexion: se devuelve null
        }


        return result;
    }
    
    @Override
    protected void onPostExecute(String result) {

        if (result != null) {
            try {
                JSONObject o = new JSONObject(result.trim());

                // Both keys are read before the delete, so a reply without "OK" or "TOMEJORA"
                // leaves the table untouched.
                final Boolean ok = o.getBoolean("OK");
                String sd = o.getString("TOMEJORA");

                // With OK false, the table is not touched.
                if (ok) {
                    JSONArray res = new JSONArray(sd.trim());
                    // A new Bd is opened here, and the one given to the constructor is not used
                    // for the writes. This code runs on the UI thread.
                    mBD = new Bd(mCtx);
                    mBD.abrir("Escribir");

                    // LimpiarTablas tabla
                    mBD.Bd_query("TRANSACCION", "DELETE FROM tipo_oportunidad_mejora");

                    // Every row is deleted and rebuilt from the reply's array.
                    for (int i = 0; i < res.length(); i++) {
                        try {
                            JSONObject json_data = res.getJSONObject(i);



                            // A row missing either key is logged and skipped, and the remaining
                            // rows are still inserted. Quotes are doubled in the insert, so a'b is
                            // written as 'a''b'.
                            String sId_tipo_oportunidad_mejora = json_data.getString("ID_TOMEJORA");
                            String sNombre_tipo_oportunidad_mejora = json_data.getString("NOM_TOMEJORA");


                            // Escapa comillas simples para el literal SQL
                            mBD.Bd_query("TRANSACCION", "INSERT INTO  tipo_oportunidad_mejora (" +
                                    "id_tipo_opmejora," +
                                    "nombre_opmejora" +
                                    ")  " +
                                    "VALUES " +
                                    "('" + sId_tipo_oportunidad_mejora.replace("'", "''") + "'," +
                                    "'" + sNombre_tipo_oportunidad_mejora.replace("'", "''") + "') ");


                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    mBD.close();
                }
            } catch (JSONException e) {
            }
        }
        // Runs on every path, including no connection, OK false and malformed JSON.
        mRunCallback.run();//ejecuta la funcion de retorno
    }


    @Override
    protected void onCancelled() {
    }




}
