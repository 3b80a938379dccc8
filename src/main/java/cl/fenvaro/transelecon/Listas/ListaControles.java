/*
 * Bundles the data for one entry together with the map Polygon and Marker kept for it, so code
 * that works on those map objects can reach them from the same record. The constructor fills all
 * fourteen fields at once, and every field has a getter and a setter. Nothing is derived,
 * validated or kept in sync between fields, for example between the long timecontrol and the
 * String hcontrol.
 */
package cl.fenvaro.transelecon.Listas;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;

public class ListaControles {
    private String ncontrol;
    private String hcontrol;
    /**
     * This is the only numeric field. Every other value except the Polygon and Marker, including
     * coordinates and minutes, is kept as an unparsed String.
     */
    private long timecontrol;
    private String min_ma_control;
    private String tipo_ma_control;
    private String min_control;
    private String tipo_control;
    private String vorden;
    private String Lat1Control;
    private String Lon1Control;
    private String Lat2Control;
    private String Lon2Control;
    /**
     * Polygon and Marker are stored by reference as passed. Changes a caller makes through the
     * getters therefore act on the same map instances this record holds.
     */
    private Polygon Poligono;
    private Marker MTitulo;

    /**
     * Fourteen parameters, eleven of them Strings, nine in a row after timecontrol, so a misordered
     * call compiles and stores the wrong values. Polygon and Marker may be passed before they exist
     * if callers set them later.
     */
    public ListaControles(String ncontrol, String hcontrol, long timecontrol, String min_ma_control, String tipo_ma_control, String min_control, String tipo_control, String vorden, String Lat1Control, String Lon1Control, String Lat2Control, String Lon2Control, Polygon Poligono, Marker MTitulo) {
        this.ncontrol = ncontrol;
        this.hcontrol = hcontrol;
        this.timecontrol = timecontrol;
        this.min_ma_control = min_ma_control;
        this.tipo_ma_control = tipo_ma_control;
        this.min_control = min_control;
        this.tipo_control = tipo_control;
        this.vorden = vorden;
        this.Lat1Control = Lat1Control;
        this.Lon1Control = Lon1Control;
        this.Lat2Control = Lat2Control;
        this.Lon2Control = Lon2Control;
        this.Poligono = Poligono;
        this.MTitulo = MTitulo;
    }

    public String get_ncontrol() {
        return ncontrol;
    }

    public String get_hcontrol() {
        return hcontrol;
    }

    /**
     * Returns the long given to the constructor or to the last set_timecontrol call. It has no
     * link to hcontrol, so changing one does not update the other.
     */
    public long get_timecontrol() {
        return timecontrol;
    }

    public String get_min_ma_control() {
        return min_ma_control;
    }

    public String get_tipo_ma_control() {
        return tipo_ma_control;
    }

    public String get_min_control() {
        return min_control;
    }

    public String get_tipo_control() {
        return tipo_control;
    }

    public String get_vorden() {
        return vorden;
    }

    public String get_Lat1Control() {
        return Lat1Control;
    }

    public String get_Lon1Control() {
        return Lon1Control;
    }

    public String get_Lat2Control() {
        return Lat2Control;
    }

    public String get_Lon2Control() {
        return Lon2Control;
    }

    public Polygon get_Poligono() {
        return Poligono;
    }

    public Marker get_MTitulo() {
        return MTitulo;
    }

    public void set_ncontrol(String ncontrol) {
        this.ncontrol = ncontrol;
    }

    public void set_hcontrol(String hcontrol) {
        this.hcontrol = hcontrol;
    }

    public void set_timecontrol(long timecontrol) {
        this.timecontrol = timecontrol;
    }

    public void set_min_ma_control(String min_ma_control) {
        this.min_ma_control = min_ma_control;
    }

    public void set_tipo_ma_control(String tipo_ma_control) {
        this.tipo_ma_control = tipo_ma_control;
    }

    public void set_min_control(String min_control) {
        this.min_control = min_control;
    }

    public void set_tipo_control(String tipo_control) {
        this.tipo_control = tipo_control;
    }

    public void set_vorden(String vorden) {
        this.vorden = vorden;
    }

    public void set_Lat1Control(String Lat1Control) {
        this.Lat1Control = Lat1Control;
    }

    public void set_Lon1Control(String Lon1Control) {
        this.Lon1Control = Lon1Control;
    }

    public void set_Lat2Control(String Lat2Control) {
        this.Lat2Control = Lat2Control;
    }

    public void set_Lon2Control(String Lon2Control) {
        this.Lon2Control = Lon2Control;
    }

    /**
     * The parameter is lower-case poligono, so the bare assignment reaches the field Poligono.
     * Renaming the parameter to Poligono would turn this into a self-assignment that leaves the
     * field unchanged.
     */
    public void set_Poligono(Polygon poligono) {
        Poligono = poligono;
    }

    /**
     * Only the stored reference is swapped. The Marker held before is not touched, and this record
     * no longer refers to it.
     */
    public void set_MTitulo(Marker MTitulo) {
        this.MTitulo = MTitulo;
    }
}
