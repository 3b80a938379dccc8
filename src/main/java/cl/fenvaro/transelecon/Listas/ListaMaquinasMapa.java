/*
 * Tracks one item shown on the map: its String data, its heading, the icon and Marker used to draw
 * it, and a flag telling whether that icon is current. The heading carries the only logic here.
 * set_angulo_maquina snaps it to a 45-degree step kept in Angdeff and clears rendered_icono
 * whenever that step changes, so a false rendered_icono means the heading step has moved since the
 * flag was last set; set_rendered_icono sets it again. The other setters only replace a field.
 */
package cl.fenvaro.transelecon.Listas;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.Marker;

public class ListaMaquinasMapa {

    private String numero_maquina;
    private String latitud_maquina;
    private String longitud_maquina;
    private String velocidad_maquina;
    private String t_demi_maquina;
    private String m_demi_maquina;
    private String detencion_maquina;
    private String id_recorrido;
    private String linea;
    private String server;
    private String ctipomaqacc;

    /**
     * angulo_maquina keeps the raw value passed in, while Angdeff keeps the snapped step. The
     * constructor sets angulo_maquina directly, so Angdeff stays 0 until the first
     * set_angulo_maquina call, whatever the starting angle.
     */
    private int angulo_maquina;

    private float Angdeff = 0.0f;

    private BitmapDescriptor icono_maquina;
    private Marker marker_maquina;
    /**
     * rendered_icono is a Boolean wrapper holding whatever the constructor receives, null
     * included, until set_angulo_maquina or set_rendered_icono changes it.
     */
    private Boolean rendered_icono;

    public ListaMaquinasMapa(String numero_maquina, String latitud_maquina, String longitud_maquina, String velocidad_maquina, String t_demi_maquina, String m_demi_maquina, String detencion_maquina, int angulo_maquina,String id_recorrido, BitmapDescriptor icono_maquina,Marker marker_maquina,Boolean rendered_icono,String linea,String server,String ctipomaqacc){
       this.numero_maquina = numero_maquina;
       this.latitud_maquina = latitud_maquina;
       this.longitud_maquina = longitud_maquina;
       this.velocidad_maquina = velocidad_maquina;
       this.t_demi_maquina = t_demi_maquina;
       this.m_demi_maquina = m_demi_maquina;
       this.detencion_maquina = detencion_maquina;
       this.angulo_maquina = angulo_maquina;
       this.id_recorrido = id_recorrido;
       this.icono_maquina = icono_maquina;
       this.marker_maquina = marker_maquina;
       this.rendered_icono = rendered_icono;
       this.linea = linea;
       this.server = server;
       this.ctipomaqacc = ctipomaqacc;



    }

    public String get_numero_maquina(){
        return this.numero_maquina;
    }

    public String get_linea(){
        return this.linea;
    }

    public String get_server(){
        return  this.server;
    }

    public String get_latitud_maquina(){
        return this.latitud_maquina;
    }

    public String get_longitud_maquina(){
        return this.longitud_maquina;
    }

    public String get_velocidad_maquina(){
        return this.velocidad_maquina;
    }

    public String get_t_demi_maquina(){
        return this.t_demi_maquina;
    }

    public String get_m_demi_maquina(){
        return this.m_demi_maquina;
    }

    public String get_detencion_maquina(){
        return this.detencion_maquina;
    }

    public int get_angulo_maquina() {
        return this.angulo_maquina;
    }

    public String get_id_recorrido(){
        return this.id_recorrido;
    }

    public BitmapDescriptor get_icono_maquina(){
        return this.icono_maquina;
    }

    public Marker get_marker_maquina(){
        return this.marker_maquina;
    }

    public Boolean get_rendered_icono(){
        return this.rendered_icono;
    }

    /**
     * Returns the snapped step boxed as a Float: one of 0, 45, 90, 135, 180, 225, 270 or 315.
     */
    public Float get_Angdeff(){
        return this.Angdeff;
    }

    public String get_ctipomaqacc(){
        return this.ctipomaqacc;
    }

    public void set_numero_maquina(String numero){
        this.numero_maquina = numero;
    }

    public void set_latitud_maquina(String latitud){
        this.latitud_maquina = latitud;
    }

    public  void set_longitud_maquina(String longitud){
        this.longitud_maquina = longitud;
    }

    public void set_velocidad_maquina(String velocidad){
        this.velocidad_maquina = velocidad;
    }

    public void set_t_demi_maquina(String t_demi){
        this.t_demi_maquina = t_demi;
    }

    public void set_m_demi_maquina(String m_demi){
        this.m_demi_maquina = m_demi;
    }

    public void set_detencion_maquina(String detencion){
        this.detencion_maquina = detencion;
    }

    /**
     * Snaps the int to a multiple of 45. Each interval (22.5, 67.5], (67.5, 112.5] and so on up to
     * 337.5 maps to its centre. Anything else maps to 0, including 0 to 22, 338 to 359, negatives,
     * and 360 or more. Example: 100 lies in (67.5, 112.5] and gives 90; 22 gives 0 and 23 gives
     * 45.
     */
    public void set_angulo_maquina(int angulo) {
        float newAngdeff = 0.0f;
        if(angulo > 22.5 && angulo <= 67.5){
            newAngdeff = 45.0f;
        }
        if(angulo > 67.5 && angulo <= 112.5){
            newAngdeff = 90.0f;
        }
        if(angulo > 112.5 && angulo <= 157.5){
            newAngdeff = 135.0f;
        }
        if(angulo > 157.5 && angulo <= 202.5){
            newAngdeff = 180.0f;
        }
        if(angulo > 202.5 && angulo <= 247.5){
            newAngdeff = 225.0f;
        }
        if(angulo > 247.5 && angulo <= 292.5){
            newAngdeff = 270.0f;
        }
        if(angulo > 292.5 && angulo <= 337.5){
            newAngdeff = 315.0f;
        }
        // Exact float equality works here because both sides come from the same constants.
        // rendered_icono is cleared only when the step differs from the stored one: a move from
        // 100 to 110 keeps it (both 90), while 110 to 113 flips it to false (90 to 135).
        if(newAngdeff != this.Angdeff){
            this.Angdeff = newAngdeff;
            this.rendered_icono = false;
        }
        this.angulo_maquina = angulo;
    }

    public void set_id_recorrido(String id){
        this.id_recorrido = id;
    }

    public void set_icono_maquina(BitmapDescriptor icono){
        this.icono_maquina = icono;
    }

    public void set_marker_maquina(Marker marker){
        this.marker_maquina = marker;
    }

    public void set_rendered_icono(Boolean rendered_icono){this.rendered_icono = rendered_icono;}

    public void set_ctipomaqacc(String ctipomaqacc){this.ctipomaqacc = ctipomaqacc;}

}
