/*
 * Wraps one SQLite database file: an inner open helper creates thirteen tables the first time the
 * file is opened and, when the stored schema version is below VERSION_DB, drops and recreates them
 * all and then empties two preference keys. A caller builds a Bd with a Context and calls abrir to
 * open the connection for writing or reading. It then runs SQL through the query helpers or a
 * compiled statement, optionally bracketing the work with beginTransaction,
 * setTransactionSuccessful and endTransaction, and finally calls close. Every method other than
 * abrir works on the BD field, so abrir must come first.
 */
package cl.fenvaro.transelecon.Bd;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import cl.fenvaro.transelecon.R;

public class Bd {


    /**
     * Built anew on each abrir call; the connection it hands out is kept in BD below.
     */
    private SQLiteHelper SqlHelper;
    /**
     * Null until abrir runs with a recognized option; every query, statement and transaction
     * method dereferences it.
     */
    private SQLiteDatabase BD;
    /**
     * Used by the helper to locate the file and by onUpgrade to reach the shared preferences.
     */
    private Context CTX;
    private static final String NOMBRE_DB ="bdmybus.db";
    /**
     * Raising this number makes the next abrir run onUpgrade, which discards every table's rows
     * along with its schema.
     */
    private static final int VERSION_DB = 8;

    /**
     * Public so the message tasks can build their SQL against the same table name.
     */
    public final static String ID_TABLA_MENSAJES = "mensajes";
    private final static String ID_TABLA_EMPRESAS = "empresas";
    private final static String ID_TABLA_CIUDADES = "ciudades";
    private final static String ID_TABLA_LINEAS = "lineas";
    private final static String ID_TABLA_VARIANTES = "variantes";
    private final static String ID_TABLA_SENTIDOS = "sentidos";
    private final static String ID_TABLA_RECORRIDOS = "recorridos";
    private final static String ID_TABLA_RSIMPLES = "rsimples";

    //tablas
    public class SQLiteHelper extends SQLiteOpenHelper {

        /**
         * The column types only set SQLite affinities; the sync tasks insert every value as a
         * quoted literal and leave the conversion to SQLite.
         */
        String sqlCreate_EMPRESA="CREATE TABLE empresas (id_empresa TEXT, nombre_empresa TEXT)";
        String sqlCreate_CIUDADES="CREATE TABLE ciudades (cid_ciudad INTEGER, vnombre_ciudad TEXT,bestado_ciudad TEXT,ilat1_ciudad REAL,ilon1_ciudad REAL,ilat2_ciudad REAL,ilon2_ciudad REAL,url_map_inside TEXT)";
        String sqlCreate_LINEAS="CREATE TABLE lineas (vpuerto_linea TEXT, vnombre_linea TEXT,bestado_linea TEXT,vhtml_color_linea TEXT,cid_ciudad INTEGER,bvisibletr_linea TEXT,bdosmaq TEXT,servidor_linea TEXT,bdato_linea TEXT,vs_variante TEXT,vs_recorrido TEXT,vs_rs_rp TEXT)";
        String sqlCreate_VARIANTES="CREATE TABLE variantes (cid_variante INTEGER,cvariante_variante INTEGER, vpuerto_linea TEXT,vnombre_comun_variante TEXT,bestado_variante TEXT,vhtml_color_variante TEXT,bvisibletr_variante TEXT)";
        String sqlCreate_SENTIDOS="CREATE TABLE sentidos (cid_variante INTEGER,vnombre_sentido_variante TEXT, vvalor_sentido_variante TEXT ,vpuerto_linea TEXT)";
        String sqlCreate_RECORRIDOS="CREATE TABLE recorridos (crecorrido INTEGER, cid_variante INTEGER,bestado_recorrido TEXT,vdias TEXT,time_desde REAL,time_hasta REAL,vpuerto_linea TEXT,tipo_detalle_variante TEXT,crs_rs TEXT)";
        String sqlCreate_RSIMPLES="CREATE TABLE rsimples (crs INTEGER, crecorrido INTEGER,ilat REAL,ilon REAL,vpuerto_linea TEXT)";
        String sqlCreate_MENSAJES="CREATE TABLE mensajes (CID_MD INTEGER, CID_M INTEGER, CID_D INTEGER,LEIDO_M TEXT,TITULO_M TEXT,SUBTITULO_M TEXT,CUERPO_M TEXT,FECHA_M TEXT)";
        String sqlCreate_PERSONAS="CREATE TABLE personas (id_persona TEXT, nombre_persona TEXT, rut_persona TEXT)";
        String sqlCreate_TIPO_INCUMPLIMIENTO="CREATE TABLE tipo_incumplimiento (id_tipo_incumplimiento TEXT, nombre_tipo_incumplimiento TEXT)";
        String sqlCreate_TIPO_OPORTUNIDAD_MEJORA="CREATE TABLE tipo_oportunidad_mejora (id_tipo_opmejora TEXT, nombre_opmejora TEXT)";
        String sqlCreate_CRITICIDAD_MEJORA="CREATE TABLE criticidad_mejora (id_criticidad_mejora TEXT, nombre_criticidad_mejora TEXT)";
        String sqlCreate_EQUIPOS="CREATE TABLE equipos (id_equipo TEXT, nombre_equipo TEXT)";

        /**
         * abrir always passes the database name, no cursor factory and VERSION_DB.
         */
        public SQLiteHelper(Context context, String nombre, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, nombre, factory, version);
        }

        /**
         * Runs only when the database file does not exist yet, creating all thirteen tables empty;
         * onUpgrade reuses the same statements, so both paths yield one schema.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(sqlCreate_EMPRESA);
            db.execSQL(sqlCreate_CIUDADES);
            db.execSQL(sqlCreate_LINEAS);
            db.execSQL(sqlCreate_VARIANTES);
            db.execSQL(sqlCreate_SENTIDOS);
            db.execSQL(sqlCreate_RECORRIDOS);
            db.execSQL(sqlCreate_RSIMPLES);
            db.execSQL(sqlCreate_MENSAJES);
            db.execSQL(sqlCreate_PERSONAS);
            db.execSQL(sqlCreate_TIPO_INCUMPLIMIENTO);
            db.execSQL(sqlCreate_TIPO_OPORTUNIDAD_MEJORA);
            db.execSQL(sqlCreate_CRITICIDAD_MEJORA);
            db.execSQL(sqlCreate_EQUIPOS);
        }

        /**
         * Called whenever the file's stored version is below VERSION_DB, whatever the gap; it
         * rebuilds rather than migrates, so every cached row is lost.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            //Se elimina la versión anterior de la tabla
            db.execSQL("DROP TABLE IF EXISTS empresas");
            db.execSQL("DROP TABLE IF EXISTS ciudades");
            db.execSQL("DROP TABLE IF EXISTS lineas");
            db.execSQL("DROP TABLE IF EXISTS variantes");
            db.execSQL("DROP TABLE IF EXISTS sentidos");
            db.execSQL("DROP TABLE IF EXISTS recorridos");
            db.execSQL("DROP TABLE IF EXISTS rsimples");
            db.execSQL("DROP TABLE IF EXISTS mensajes");
            db.execSQL("DROP TABLE IF EXISTS personas");
            db.execSQL("DROP TABLE IF EXISTS tipo_incumplimiento");
            db.execSQL("DROP TABLE IF EXISTS tipo_oportunidad_mejora");
            db.execSQL("DROP TABLE IF EXISTS criticidad_mejora");
            db.execSQL("DROP TABLE IF EXISTS equipos");


            //Se crea la nueva versión de la tabla
            db.execSQL(sqlCreate_EMPRESA);
            db.execSQL(sqlCreate_CIUDADES);
            db.execSQL(sqlCreate_LINEAS);
            db.execSQL(sqlCreate_VARIANTES);
            db.execSQL(sqlCreate_SENTIDOS);
            db.execSQL(sqlCreate_RECORRIDOS);
            db.execSQL(sqlCreate_RSIMPLES);
            db.execSQL(sqlCreate_MENSAJES);
            db.execSQL(sqlCreate_PERSONAS);
            db.execSQL(sqlCreate_TIPO_INCUMPLIMIENTO);
            db.execSQL(sqlCreate_TIPO_OPORTUNIDAD_MEJORA);
            db.execSQL(sqlCreate_CRITICIDAD_MEJORA);
            db.execSQL(sqlCreate_EQUIPOS);

            // The file name is the text of R.string.SharedPreferences. Every class uses the same
            // expression, which is what makes them share one preferences file.
            SharedPreferences preferences=CTX.getSharedPreferences(CTX.getString(R.string.SharedPreferences), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            // Both keys are overwritten with empty strings right after the rebuild; apply writes
            // them asynchronously.
            editor.putString("vsciu","");
            editor.putString("vslin","");
            editor.apply();
        }
    }



    public Bd(Context _CTX) {
        CTX=_CTX;
    }

    /**
     * The option is compared case-sensitively: "Escribir" opens read-write, "Leer" goes through
     * getReadableDatabase, and any other value leaves BD as it was, which is null on a new
     * instance. Opening is what triggers onCreate or onUpgrade. A null option throws
     * NullPointerException.
     */
    public Bd abrir(String _OPTION){
        SqlHelper= new SQLiteHelper(CTX,NOMBRE_DB,null,VERSION_DB);

        if(_OPTION.equals("Escribir")){
            BD=SqlHelper.getWritableDatabase();
        }else if (_OPTION.equals("Leer")){
            BD=SqlHelper.getReadableDatabase();
        }
        return this;
    }

    /**
     * Closes the connection opened by abrir; it returns null, not this, so the result is not meant
     * for chaining.
     */
    public Bd close(){
        BD.close();
        return null;
    }


    /**
     * _TYPE picks the path. "TRANSACCION" runs the SQL with execSQL and returns null, "SELECT"
     * returns a cursor the caller must close, and any other type does nothing and returns null. An
     * SQLException is printed and swallowed, so a failed statement also yields null, and on the
     * TRANSACCION path success and failure look the same.
     */
    public Cursor Bd_query(String _TYPE, String _QUERY){
        try{

            if (_TYPE.equals("TRANSACCION")){
                BD.execSQL(_QUERY);
                return null;
            } else if (_TYPE.equals("SELECT")){
                return BD.rawQuery(_QUERY,null);
            }

        }catch (SQLException e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Each call needs a matching endTransaction, and the work is committed only if
     * setTransactionSuccessful was called in between.
     */
    public Bd beginTransaction (){
        BD.beginTransaction();
        return null;
    }

    /**
     * The prepared statement can be rebound and run many times; its ? marks are bound by index
     * starting at 1, and the caller closes it.
     */
    public SQLiteStatement compileStatement(String _QUERY){
        return BD.compileStatement(_QUERY);
    }

    public Bd setTransactionSuccessful (){
        BD.setTransactionSuccessful();
        return null;
    }

    public Bd endTransaction (){
        BD.endTransaction();
        return null;
    }


    /**
     * Hands back the cursor open for the caller to close; returns null when SQLite rejects the
     * query.
     */
    public Cursor Bd_query_select(String _QUERY){
        try{

            return BD.rawQuery(_QUERY,null);

        }catch (SQLException e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same, with the values bound to the query's ? marks.
     */
    public Cursor Bd_query_select(String _QUERY, String[] _ARGS){
        try{

            // The arguments are bound in order, as strings; null is accepted when the query has no
            // marks.
            return BD.rawQuery(_QUERY,_ARGS);

        }catch (SQLException e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * true means execSQL finished without an SQLException; false means the exception was printed
     * and swallowed.
     */
    public Boolean Bd_query_transaccion(String _QUERY){
        try{

            BD.execSQL(_QUERY);
            return true;

        }catch (SQLException e){
            e.printStackTrace();
        }
        return false;
    }
}
