/*
 * Holds one entry with its map state, built by one of two constructors that fill different field
 * groups. The first takes tipo, the LatLng list and the desde, hasta, dias and url_map_inside
 * values. The second takes check_recorrido, the tida, tvuelta, mida and mvuelta values, and an
 * existing Polyline. Fields the chosen constructor skips stay null, or 0 for mIcon, until a setter
 * fills them. Setters exist only for the Polyline, the four t/m values, the check flag, the icon,
 * the visibility flags, crecorrido_from_maq, crs_rs and update.
 */
package cl.fenvaro.transelecon.Listas;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;

import java.util.ArrayList;

public class ListaRecorridos {
    private String vpuertolinea;
    private String nombre_linea;
    private String nombre_recorrido;
    private String color_linea;
    private String color_recorrido;
    private String id_recorrido;
    private String sentido_ida;
    private String sentido_vuelta;
    private Boolean check_recorrido;
    private String tida;
    private String tvuelta;
    private String mida;
    private String mvuelta;
    private Polyline polilinea;
    private int mIcon;
    private String tipo;
    private String servidor;
    /**
     * The list passed to the first constructor is stored itself, not copied. Later changes made
     * through get_puntos or by the caller affect this object too.
     */
    private ArrayList<LatLng> puntos;
    private String desde;
    private String hasta;
    private String dias;
    private String url_map_inside;
    private Boolean showLinear;
    private String maqs2;
    private Boolean visible;
    private String tipo_detalle_variante;
    /**
     * No constructor sets crecorrido_from_maq; it stays null until set_crecorrido_from_maq is
     * called.
     */
    private String crecorrido_from_maq;
    private String crs_rs;
    /**
     * Both constructors start update at -1 rather than the int default 0. A value of -1 therefore
     * marks an object on which set_update has not been called, unless -1 itself is passed.
     */
    private int update;
    private Boolean visibleConTS;


    /**
     * Sets showLinear and check_recorrido to false, visible to true and visibleConTS to false. It
     * leaves tida, tvuelta, mida, mvuelta and polilinea null. Many adjacent parameters are
     * Strings, so a swapped argument compiles and lands in the wrong field.
     */
    public ListaRecorridos(String vpuertolinea,String tipo, String id_recorrido, String nombre_recorrido, String color_recorrido, String nombre_linea, ArrayList<LatLng> puntos, String color_linea, String sentido_ida, String sentido_vuelta,String desde,String hasta,String dias,String url_map_inside,String servidor,String maqs2,String tipo_detalle_variante,String crs_rs){
        this.vpuertolinea = vpuertolinea;
        this.tipo = tipo;
        this.id_recorrido = id_recorrido;
        this.nombre_recorrido = nombre_recorrido;
        this.nombre_linea = nombre_linea;
        this.color_recorrido = color_recorrido;
        this.puntos = puntos;
        this.color_linea = color_linea;
        this.sentido_ida = sentido_ida;
        this.sentido_vuelta = sentido_vuelta;
        this.desde = desde;
        this.hasta = hasta;
        this.dias = dias;
        this.url_map_inside = url_map_inside;
        this.showLinear = false;
        this.servidor = servidor;
        this.maqs2 = maqs2;
        this.visible = true;
        this.check_recorrido = false;
        this.tipo_detalle_variante = tipo_detalle_variante;
        this.crs_rs = crs_rs;
        this.update = -1;
        this.visibleConTS = false;

    }

    /**
     * The parameter order differs from the first constructor: there is no tipo, and color_linea
     * follows nombre_linea directly. This constructor leaves tipo, puntos, desde, hasta, dias and
     * url_map_inside null. It also leaves showLinear null, so get_showLinear returns null for
     * objects built here.
     */
    public ListaRecorridos(String vpuertolinea,String id_recorrido, String nombre_recorrido, String color_recorrido, String nombre_linea, String color_linea, String sentido_ida, String sentido_vuelta,Boolean check_recorrido, String tida, String tvuelta,String mida, String mvuelta, Polyline polilinea,String servidor,String maqs2,String tipo_detalle_variante,String crs_rs){
        this.vpuertolinea = vpuertolinea;
        this.id_recorrido = id_recorrido;
        this.nombre_recorrido = nombre_recorrido;
        this.nombre_linea = nombre_linea;
        this.color_recorrido = color_recorrido;
        this.color_linea = color_linea;
        this.sentido_ida = sentido_ida;
        this.sentido_vuelta = sentido_vuelta;
        this.check_recorrido = check_recorrido;
        this.tida = tida;
        this.tvuelta = tvuelta;
        this.mida = mida;
        this.mvuelta = mvuelta;
        this.polilinea = polilinea;
        this.servidor = servidor;
        this.maqs2 = maqs2;
        this.visible = true;
        this.tipo_detalle_variante = tipo_detalle_variante;
        this.crs_rs = crs_rs;
        this.update = -1;
        this.visibleConTS = false;
    }

    public String get_vpuertolinea(){
        return this.vpuertolinea;
    }

    public String get_nombreRecorrido(){
        return this.nombre_recorrido;
    }

    public String get_maqs2(){
        return this.maqs2;
    }

    public String get_idRecorrido(){
        return this.id_recorrido;
    }

    public String get_colorRecorrido(){
        return this.color_recorrido;
    }

    public String get_nombreLinea(){
        return this.nombre_linea;
    }

    public String get_colorLinea(){
        return this.color_linea;
    }

    public String get_sentido_ida(){
        return this.sentido_ida;
    }

    public String get_sentido_vuelta(){
        return  this.sentido_vuelta;
    }

    public Boolean get_checkRecorrido() {
        return this.check_recorrido;
    }

    /**
     * Returns the value it was given, not the previous one, so the result can be used inline in a
     * condition or an assignment.
     */
    public Boolean set_checkRecorrido(Boolean check) {
        this.check_recorrido = check;
        return check;
    }

    public String get_tida(){
        return this.tida;
    }

    public String get_tvuelta(){
        return this.tvuelta;
    }

    public String get_mida(){
        return this.mida;
    }

    public String get_mvuelta(){
        return this.mvuelta;
    }

    public Polyline get_polilinea(){
        return this.polilinea;
    }

    /**
     * mIcon is set only through set_Icon and is 0 until then.
     */
    public int get_Icon(){
        return this.mIcon;
    }

    public String get_tipo(){
        return this.tipo;
    }

    public String get_servidor() {return this.servidor;}

    public ArrayList<LatLng> get_puntos(){
        return this.puntos;
    }

    public String get_desde(){return this.desde;}

    public String get_hasta(){return this.hasta;}

    public String get_dias(){return this.dias;}

    public String get_url_map_inside(){return this.url_map_inside;}

    public String get_tipo_detalle_variante(){
        return this.tipo_detalle_variante;
    }

    public String get_crecorrido_from_maq(){
        return this.crecorrido_from_maq;
    }

    public String get_crs_rs(){
        return this.crs_rs;
    }

    public Boolean get_showLinear(){
        return this.showLinear;
    }

    public Boolean get_visible(){
        return this.visible;
    }

    public int get_update(){return this.update;}

    public Boolean get_visibleConTs(){
        return this.visibleConTS;
    }

    public void set_polilinea(Polyline polilinea){
        this.polilinea = polilinea;
    }

    public void set_tida(String tida){this.tida = tida;}

    public void set_tvuelta(String tvuelta){this.tvuelta = tvuelta;}

    public void set_mida(String mida){this.mida = mida;}

    public void set_mvuelta(String mvuelta){this.mvuelta = mvuelta;}

    public void set_Icon(int icon){
        this.mIcon = icon;
    }

    public void set_showLinear(Boolean linear){
        this.showLinear = linear;
    }

    public void set_visible(Boolean visible){
        this.visible = visible;
    }

    public void set_visibleConTs(Boolean visibleConTS){
        this.visibleConTS = visibleConTS;
    }

    public void set_crecorrido_from_maq(String crec){
        this.crecorrido_from_maq = crec;
    }

    public void set_crs_rs(String crs_rs){
        this.crs_rs = crs_rs;
    }

    public void set_update(int update) {this.update = update;}
}
