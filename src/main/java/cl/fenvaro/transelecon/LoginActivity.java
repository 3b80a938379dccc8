/*
 * Signs a user in against a remote server and, on success, replaces six locally cached reference
 * tables with the lists the server returns. onCreate wires the button to attemptLogin, which
 * checks that both fields are non-empty and that a connection exists before starting a
 * UserLoginTask. The task animates the button, posts the user name, an MD5 hex of the password and
 * the type "CHK" to MainActivity.serverUrl, then parses the JSON reply on the UI thread. A true OK
 * flag clears and refills the tables through Bd and, when at least one company came back, records
 * the session in SharedPreferences and finishes the activity; other outcomes show a red Snackbar.
 * mAuthTask is the shared guard that lets only one task run at a time.
 */
package cl.fenvaro.transelecon;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cl.fenvaro.transelecon.Bd.Bd;
import cl.fenvaro.transelecon.Utils.ConnectionDetector;
import cl.fenvaro.transelecon.Utils.Functions;
import cl.fenvaro.transelecon.Utils.HTTP;

import com.dd.processbutton.iml.ActionProcessButton;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A login screen that offers login via user/password.
 */
public class LoginActivity extends AppCompatActivity {

    // UI references.
    private EditText LoginUser;
    private EditText LoginPass;
    private ActionProcessButton btnSignIn;
    /**
     * Created and opened in write mode only inside onPostExecute after a successful reply, then
     * closed once the inserts are done.
     */
    private Bd BD;
    /**
     * Holds this activity so the inner task can build Bd with an activity context.
     */
    private Context ctx;
    private Functions funciones;
    /**
     * Keep track of the login task to ensure we can cancel it if requested.
     */
    private UserLoginTask mAuthTask = null;

    // Id to identity READ_CONTACTS permission request.
    private static final int REQUEST_READ_CONTACTS = 0;

    // LOG
    private static final String TAG = "LoginActivity";

    // Dummy credentials
    private static final String[] DUMMY_CREDENTIALS = new String[]{
            "foo@example.com:hello", "bar@example.com:world"
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        ctx = this;
        funciones = new Functions();

        // EditText
        LoginUser = (EditText) findViewById(R.id.LoginUser);
        LoginPass = (EditText) findViewById(R.id.LoginPass);

        // Button
        btnSignIn = (ActionProcessButton) findViewById(R.id.btnSignIn);
        // ENDLESS mode with a four-colour scheme; the task later feeds it 0, then 20, 40, 60 and
        // 80 while waiting, 100 when the reply arrives, and 0 again on any failure.
        btnSignIn.setMode(ActionProcessButton.Mode.ENDLESS);
        btnSignIn.setColorScheme(
                getResources().getColor(R.color.colorAccent),
                getResources().getColor(R.color.colorPrimary),
                getResources().getColor(R.color.colorAccent2),
                getResources().getColor(R.color.colorPrimaryDark));
        btnSignIn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                attemptLogin();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Sends the whole task to the background instead of returning to a previous screen, and
        // finishes this activity so it is not left on the stack.
        moveTaskToBack(true);
        finish();
    }

    /**
     * Attempts to sign in the account specified by the login form.
     * If there are form errors (missing fields), the
     * errors are presented and no actual login attempt is made.
     */
    private void attemptLogin() {
        // A running task keeps mAuthTask non-null until onPostExecute or onCancelled resets it, so
        // repeated taps are ignored while a request is in flight.
        if (mAuthTask != null) {
            return;
        }

        // Reset errors.
        LoginUser.setError(null);
        LoginPass.setError(null);

        // Store values at the time of the login attempt.
        String User = LoginUser.getText().toString();
        String Password = LoginPass.getText().toString();

        // Both fields are always checked so both can show their errors; focusView ends on the last
        // failing field, so with both empty the password field receives focus.
        boolean cancel = false;
        View focusView = null;

        // Check for a User, if the user entered one.
        if (TextUtils.isEmpty(User)) {
            LoginUser.setError(getString(R.string.error_field_required));
            focusView = LoginUser;
            cancel = true;
        }

        // Check for a Password, if the user entered one.
        if (TextUtils.isEmpty(Password)) {
            LoginPass.setError(getString(R.string.error_field_required));
            focusView = LoginPass;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt login and focus the
            // form field with an error.
            focusView.requestFocus();
        } else {

            // Check para saber si hay conexion a internet
            ConnectionDetector cd;
            // Connectivity is checked only after the form passes, so a missing-field error is
            // shown even when offline.
            cd = new ConnectionDetector(getApplicationContext());

            // Verificar si hay conexion a internet, si no hay muestra un Snackbar
            if (cd.isConnectingToInternet()) {

                // Show a progress spinner, and kick off a background task to
                // perform the user login attempt.
                mAuthTask = new UserLoginTask(User, Password);
                // doInBackground runs off the UI thread, while onPreExecute, onProgressUpdate and
                // onPostExecute run on the main thread and may touch the views.
                mAuthTask.execute((Void) null);

            } else {
                // mostrar error de internet
                Snackbar snackbar = Snackbar.make(LoginUser, R.string.error_not_internet, Snackbar.LENGTH_LONG);
                // Color Snackbar
                View sbView = snackbar.getView();
                // The same red styling is applied to the Snackbar built in onPostExecute.
                funciones.setViewBackgroundColor(LoginActivity.this, sbView, R.color.colorStatusBad);
                TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
                textView.setTextColor(Color.WHITE);
                snackbar.show();
            }
        }
    }

    /**
     * Returns true for any non-empty string.
     */
    private boolean isRutValid(String rut) {
        return rut.length() > 0;
    }

    /**
     * Returns true for any non-empty string.
     */
    private boolean isPasswordValid(String password) {
        return password.length() > 0;
    }

    // Escapa comillas simples para usar el valor dentro de un literal SQL
    private static String sqlEscape(String value) {
        // Doubles each single quote, so a'b becomes a''b, letting the value sit inside the
        // single-quoted literals built in onPostExecute.
        return value.replace("'", "''");
    }

    /**
     * Represents an asynchronous login task used to authenticate
     * the user.
     */
    public class UserLoginTask extends AsyncTask<Void, Integer, String> {

        /**
         * Captured at click time, so edits made while the task runs do not change what is sent.
         */
        private final String mUsuario;
        private final String mPassword;


        UserLoginTask(String usuario, String password) {
            mUsuario = usuario;
            mPassword = password;

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Progress 0 is the button's idle state; the fields are locked so the submitted values
            // stay on screen during the request.
            btnSignIn.setProgress(0);
            // Disable edittext
            LoginUser.setFocusable(false);
            // setFocusable(false) also clears focusable-in-touch-mode, which is why onPostExecute
            // and onCancelled restore input with setFocusableInTouchMode(true).
            LoginPass.setFocusable(false);
        }

        @Override
        protected String doInBackground(Void... params) {

            // Avance del progreso antes de la consulta
            boolean cargar = true;
            // Publishes 20, sleeps, 40, sleeps, 60, sleeps, 80, then mProgress reaches 100 and the
            // loop stops without a fourth sleep: four updates and about 900 ms before the request.
            // An interrupted sleep is ignored.
            int mProgress = 20;

            while (cargar) {
                publishProgress(mProgress);
                mProgress += 20;

                if (mProgress > 80) {
                    cargar = false;

                } else {
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                    }
                }
            }

            String respuesta = "";

            try {

                // Realiza la conexion al servidor
                Map<String, String> parametros = new HashMap<>();
                // The password is sent as its MD5 hex string, not as typed.
                parametros.put("tipo", "CHK");
                parametros.put("usuario", mUsuario);
                parametros.put("pass", md5(mPassword));
                // Whatever HTTP.post returns is handed straight to onPostExecute, including null.
                respuesta = HTTP.post(MainActivity.serverUrl, parametros);
                return respuesta;

            } catch (IOException e) {
            }

            // Reached on IOException; an empty string is not null, so onPostExecute tries to parse
            // it, gets a JSONException and shows the server-error Snackbar.
            return "";

        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // Each value published in doInBackground arrives here as the single element of values.
            btnSignIn.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(final String result) {
            // The guard is cleared first so a new attempt is possible whichever branch follows.
            mAuthTask = null;
            btnSignIn.setProgress(100);
            // Enable edittext
            LoginUser.setFocusableInTouchMode(true);
            LoginPass.setFocusableInTouchMode(true);

            // Snackbar error
            Snackbar snackbar = Snackbar.make(LoginUser, "", Snackbar.LENGTH_LONG);
            // Color Snackbar error
            View sbView = snackbar.getView();
            funciones.setViewBackgroundColor(getApplicationContext(), sbView, R.color.colorStatusBad);
            TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
            textView.setTextColor(Color.WHITE);

            // Procesa la informacion que retorna el servidor
            if (result != null) {

                String retorno = result.trim();
                try {
                    // All ten keys are read before OK is checked, and a missing key throws
                    // JSONException, so a failure reply lacking, say, EMPRESAS lands in the outer
                    // catch rather than the error-code branch. getString returns nested arrays as
                    // their JSON text, which is re-parsed below.
                    JSONObject jobject = new JSONObject(retorno);

                    Boolean ok = jobject.getBoolean("OK");
                    String error = jobject.getString("ERROR");
                    String empresas = jobject.getString("EMPRESAS");
                    String personas = jobject.getString("PERSONAS");
                    String tipo_incumplimiento = jobject.getString("TINCUMPLI");
                    String tipo_oportunidad_mejora = jobject.getString("TOMEJORA");
                    String criticidad_mejora = jobject.getString("CRIMEJORA");
                    String equipos = jobject.getString("EQUIPOS");
                    String nombre_usuario = jobject.getString("NOM");
                    String id_usuario = jobject.getString("ID_USUARIO");

                    // Si el usuario no puede iniciar sesion
                    if (!ok) {
                        btnSignIn.setProgress(0);
                        // Codes "0", "1" and "2" each show a message; any other code only resets
                        // the button and shows nothing.
                        if (error.equals("0")) {
                            // Error con el servidor
                            snackbar.setText("Error Con Servidor").show();
                        } else if (error.equals("1")) {
                            // Snackbar error
                            snackbar.setText(LoginActivity.this.getString(R.string.error_user_not_exist)).show();
                            // A missing user marks the user field and focuses it.
                            LoginUser.setError(LoginActivity.this.getString(R.string.error_user_not_exist));
                            LoginUser.requestFocus();
                        } else if (error.equals("2")) {
                            // Usuario o password incorrecto
                            // Snackbar error
                            snackbar.setText(LoginActivity.this.getString(R.string.error_incorrect_password)).show();
                            // A wrong password marks the password field and focuses it.
                            LoginPass.setError(LoginActivity.this.getString(R.string.error_incorrect_password));
                            LoginPass.requestFocus();
                        }

                    } else {

                        // Se abre la conexión con la base de datos en modo escribir
                        BD = new Bd(ctx);
                        // One open connection serves all the deletes and inserts that follow.
                        BD.abrir("Escribir");

                        // Borra todos los datos de las empresas
                        BD.Bd_query("TRANSACCION", "DELETE FROM empresas");
                        // Borra todos los datos de las personas
                        BD.Bd_query("TRANSACCION", "DELETE FROM personas");
                        // Borra todos los datos de tipo_incumplimiento
                        BD.Bd_query("TRANSACCION", "DELETE FROM tipo_incumplimiento");
                        // Borra todos los datos de tipo_oportunidad_mejora
                        BD.Bd_query("TRANSACCION", "DELETE FROM tipo_oportunidad_mejora");
                        // Borra todos los datos de criticidad_mejora
                        BD.Bd_query("TRANSACCION", "DELETE FROM criticidad_mejora");
                        // Borra todos los datos de equipos
                        BD.Bd_query("TRANSACCION", "DELETE FROM equipos");

                        // Poblar Empresa
                        String campos, valores;
                        // Kept after the loop because its length decides whether a session is
                        // stored.
                        JSONArray jempresas = new JSONArray(empresas.trim());

                        // Json - Almacenar empresas en la base de datos
                        for (int i = 0; i < jempresas.length(); i++) {
                            // Each item has its own try, so an entry missing a key is logged and
                            // skipped while the others are still inserted.
                            try {
                                JSONObject jasonObject = jempresas.getJSONObject(i);

                                String id_empresa = jasonObject.getString("ID_EMPRESA");
                                String nombre_empresa = jasonObject.getString("NOM_EMPRESA");

                                campos = "id_empresa,nombre_empresa";

                                // Each value is escaped and quoted, e.g. id 7 and name A'B give
                                // '7','A''B'.
                                valores = "'" + sqlEscape(id_empresa) + "','" + sqlEscape(nombre_empresa) + "'";
                                BD.Bd_query("TRANSACCION", "INSERT INTO  empresas (" + campos + ")  VALUES (" + valores + ") ");


                            } catch (JSONException e) {
                                e.printStackTrace();

                            }
                        }

                        // Poblar Personas
                        JSONArray jpersonas = new JSONArray(personas.trim());

                        // Json - Almacenar personas en la base de datos
                        for (int i = 0; i < jpersonas.length(); i++) {
                            try {
                                // Same per-item pattern as the company loop, with three columns
                                // per person.
                                JSONObject jasonObject = jpersonas.getJSONObject(i);

                                String id_persona = jasonObject.getString("ID_PERSONA");
                                String nombre_persona = jasonObject.getString("NOM_PERSONA");
                                String rut_persona = jasonObject.getString("RUT_PERSONA");


                                campos = "id_persona,nombre_persona,rut_persona";

                                valores = "'" + sqlEscape(id_persona) + "','" + sqlEscape(nombre_persona) + "','" + sqlEscape(rut_persona) + "'";
                                BD.Bd_query("TRANSACCION", "INSERT INTO  personas (" + campos + ")  VALUES (" + valores + ") ");


                            } catch (JSONException e) {
                                e.printStackTrace();

                            }
                        }

                        // Poblar Tipo_Incumplimiento
                        JSONArray ji = new JSONArray(tipo_incumplimiento.trim());

                        // Same per-item pattern: ID_TINCUMPLI and NOM_TINCUMPLI map to the two
                        // columns of tipo_incumplimiento.
                        for (int i = 0; i < ji.length(); i++) {
                            try {
                                JSONObject jasonObject = ji.getJSONObject(i);
                                String id_tincumpli = jasonObject.getString("ID_TINCUMPLI");
                                String nombre_trincumpli = jasonObject.getString("NOM_TINCUMPLI");
                                campos = "id_tipo_incumplimiento,nombre_tipo_incumplimiento";

                                valores = "'" + sqlEscape(id_tincumpli) + "','" + sqlEscape(nombre_trincumpli) + "'";
                                BD.Bd_query("TRANSACCION", "INSERT INTO  tipo_incumplimiento (" + campos + ")  VALUES (" + valores + ") ");


                            } catch (JSONException e) {
                                e.printStackTrace();

                            }
                        }

                        // Poblar Tipo_Oportunidad_Mejora
                        JSONArray jtom = new JSONArray(tipo_oportunidad_mejora.trim());

                        // ID_TOMEJORA and NOM_TOMEJORA map to the columns of
                        // tipo_oportunidad_mejora; a bad entry is logged and skipped.
                        for (int i = 0; i < jtom.length(); i++) {
                            try {
                                JSONObject jasonObject = jtom.getJSONObject(i);
                                String id_tomejora = jasonObject.getString("ID_TOMEJORA");
                                String nombre_tomejora = jasonObject.getString("NOM_TOMEJORA");
                                campos = "id_tipo_opmejora,nombre_opmejora";

                                valores = "'" + sqlEscape(id_tomejora) + "','" + sqlEscape(nombre_tomejora) + "'";
                                BD.Bd_query("TRANSACCION", "INSERT INTO  tipo_oportunidad_mejora (" + campos + ")  VALUES (" + valores + ") ");


                            } catch (JSONException e) {
                                e.printStackTrace();

                            }
                        }

                        // Poblar Criticidad_Mejora
                        JSONArray jcm = new JSONArray(criticidad_mejora.trim());

                        // ID_CRIMEJORA and NOM_CRIMEJORA map to the columns of criticidad_mejora;
                        // a bad entry is logged and skipped.
                        for (int i = 0; i < jcm.length(); i++) {
                            try {
                                JSONObject jasonObject = jcm.getJSONObject(i);
                                String id_cmejora = jasonObject.getString("ID_CRIMEJORA");
                                String nombre_cmejora = jasonObject.getString("NOM_CRIMEJORA");
                                campos = "id_criticidad_mejora,nombre_criticidad_mejora";

                                valores = "'" + sqlEscape(id_cmejora) + "','" + sqlEscape(nombre_cmejora) + "'";
                                BD.Bd_query("TRANSACCION", "INSERT INTO  criticidad_mejora (" + campos + ")  VALUES (" + valores + ") ");


                            } catch (JSONException e) {
                                e.printStackTrace();

                            }
                        }

                        // Poblar Equipos
                        JSONArray je = new JSONArray(equipos.trim());

                        // ID_EQUIPO and NOM_EQUIPO map to the columns of equipos; a bad entry is
                        // logged and skipped.
                        for (int i = 0; i < je.length(); i++) {
                            try {
                                JSONObject jasonObject = je.getJSONObject(i);
                                String id_equipo = jasonObject.getString("ID_EQUIPO");
                                String nombre_equipo = jasonObject.getString("NOM_EQUIPO");
                                campos = "id_equipo,nombre_equipo";

                                valores = "'" + sqlEscape(id_equipo) + "','" + sqlEscape(nombre_equipo) + "'";
                                BD.Bd_query("TRANSACCION", "INSERT INTO  equipos (" + campos + ")  VALUES (" + valores + ") ");


                            } catch (JSONException e) {
                                e.printStackTrace();

                            }
                        }

                        // Se cierra la conexión con la db
                        BD.close();

                        // Comprueba si se obtuvieron empresa realiza el registro en las preferencias
                        if (jempresas.length() != 0) {

                            // Obtener Preferencias
                            SharedPreferences sp = LoginActivity.this.getSharedPreferences(getString(R.string.SharedPreferences), MODE_PRIVATE);
                            // Session keys are written only when at least one company arrived;
                            // with zero companies the tables stay refilled but no session is
                            // recorded and the user remains on this screen.
                            SharedPreferences.Editor editor = sp.edit();

                            // Obtiene los datos del usuario logueado
                            editor.putBoolean("SESION", true);
                            editor.putString("ID_USUARIO",id_usuario);
                            editor.putString("NOM", nombre_usuario);
                            // ID_EMPRESA is reset to an empty string at every successful login.
                            editor.putString("ID_EMPRESA", "");

                            // Obtiene el rut del super_usuario_user
                            String rut_super_usuario = getString(R.string.super_usuario_user);
                            // SU is true only when the typed user exactly equals the
                            // super_usuario_user string resource.
                            if (mUsuario.equals(rut_super_usuario)) {
                                editor.putBoolean("SU", true);
                            } else {
                                editor.putBoolean("SU", false);
                            }

                            // Establece datos en las preferencias
                            editor.apply();

                            // Salir de LoginActivity
                            finish();

                        } else {

                            // El usuario no posee ninguna empresa
                            snackbar.setText("Usted no posee Empresa").show();
                            // Resets the button so the user can try again.
                            btnSignIn.setProgress(0);

                        }

                    }

                } catch (JSONException e) {
                    // Catches any parse failure in the reply or in an outer list, including the
                    // empty string from a failed request.
                    btnSignIn.setProgress(0);
                    e.printStackTrace();
                    // Error con el servidor
                    snackbar.setText("Error Con Servidor").show();
                }

            } else {
                // A null result, which only HTTP.post can produce, gets the same server-error
                // message.
                btnSignIn.setProgress(0);
                snackbar.setText("Error Con Servidor").show();
            }
        }

        @Override
        protected void onCancelled() {
            // Clears the guard and restores input so a new attempt can start; the button progress
            // is left as it was.
            mAuthTask = null;
            // Enable edittext
            LoginUser.setFocusableInTouchMode(true);
            LoginPass.setFocusableInTouchMode(true);
        }

        /**
         * Hashes the default-charset bytes of s and writes each of the 16 digest bytes as two
         * lowercase hex digits, giving 32 characters. 0xFF & b turns a negative byte such as -1
         * into 255 ("ff"), and the padding loop turns 0x0a ("a") into "0a". Returns an empty
         * string if MD5 is unavailable.
         */
        public final String md5(final String s) {
            final String MD5 = "MD5";
            try {
                // Create MD5 Hash
                MessageDigest digest = java.security.MessageDigest
                        .getInstance(MD5);
                digest.update(s.getBytes());
                byte messageDigest[] = digest.digest();

                // Create Hex String
                StringBuilder hexString = new StringBuilder();
                for (byte aData : messageDigest) {
                    String h = Integer.toHexString(0xFF & aData);
                    while (h.length() < 2)
                        h = "0" + h;
                    hexString.append(h);
                }
                return hexString.toString();

            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
            return "";
        }
    }
}
