/*
 * Carries twelve String values for one entry, set together by the constructor, and each value has
 * its own getter and setter. No field is parsed, validated or derived from another, so the object
 * holds exactly what the caller last passed, nulls and empty strings included. Any numeric use of
 * these values needs parsing by the caller.
 */
package cl.fenvaro.transelecon.Listas;

public class ListaCompromisosControles {
    private String vorden;
    private String ncontrol;
    private String sentido;
    private String Lat1Control;
    private String Lon1Control;
    private String Lat2Control;
    private String Lon2Control;
    private String horaProgra;
    private String horaReal;
    private String multa;
    private String ctipo;
    private String ntipo;

    /**
     * All twelve parameters are Strings, so swapping two arguments compiles and silently stores
     * values in the wrong fields. The order is vorden, ncontrol, sentido, the four Lat/Lon values,
     * horaProgra, horaReal, multa, ctipo, ntipo.
     */
    public ListaCompromisosControles(String vorden, String ncontrol, String sentido, String lat1Control, String lon1Control, String lat2Control, String lon2Control, String horaProgra, String horaReal, String multa, String ctipo, String ntipo) {
        this.vorden = vorden;
        this.ncontrol = ncontrol;
        this.sentido = sentido;
        // The parameters are lower-case (lat1Control) while the fields start upper-case
        // (Lat1Control). The getters and setters use the upper-case form.
        this.Lat1Control = lat1Control;
        this.Lon1Control = lon1Control;
        this.Lat2Control = lat2Control;
        this.Lon2Control = lon2Control;
        this.horaProgra = horaProgra;
        this.horaReal = horaReal;
        this.multa = multa;
        this.ctipo = ctipo;
        this.ntipo = ntipo;
    }

    public String get_vorden(){
        return this.vorden;
    }

    public String get_ncontrol(){
        return this.ncontrol;
    }

    public String get_sentido(){
        return this.sentido;
    }

    public String get_Lat1Control(){
        return this.Lat1Control;
    }

    public String get_Lon1Control(){
        return this.Lon1Control;
    }

    public String get_Lat2Control(){
        return this.Lat2Control;
    }

    public String get_Lon2Control(){
        return this.Lon2Control;
    }

    public String get_horaProgra(){
        return this.horaProgra;
    }

    public String get_horaReal(){
        return this.horaReal;
    }

    public String get_multa(){
        return this.multa;
    }

    public String get_ctipo(){return  this.ctipo;}

    public String get_ntipo(){return this.ntipo;}

    /**
     * Each setter replaces one field with no checks. One object can therefore be updated field by
     * field after construction instead of being rebuilt.
     */
    public void set_vorden(String vorden) {
        this.vorden = vorden;
    }

    public void set_ncontrol(String ncontrol) {
        this.ncontrol = ncontrol;
    }

    public void set_sentido(String sentido) {
        this.sentido = sentido;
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

    public void set_horaProgra(String horaProgra) {
        this.horaProgra = horaProgra;
    }

    public void set_horaReal(String horaReal) {
        this.horaReal = horaReal;
    }

    public void set_multa(String multa) {
        this.multa = multa;
    }

    public void set_ctipo(String ctipo) {
        this.ctipo = ctipo;
    }

    public void set_ntipo(String ntipo) {
        this.ntipo = ntipo;
    }
}
