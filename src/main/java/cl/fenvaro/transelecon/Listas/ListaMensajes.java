/*
 * Holds one message row as nine values, fixed by the constructor and read through getters. There
 * are no setters, so changing LEIDO_M or showFecha means building a new object.
 */
package cl.fenvaro.transelecon.Listas;

public class ListaMensajes {
    private String CID_MD;
    private String CID_M;
    private String CID_D;
    /**
     * LEIDO_M and showFecha are Boolean wrappers stored as passed, so their getters can return
     * null. Callers that unbox them need a non-null value.
     */
    private Boolean LEIDO_M;
    private String TITULO_M;
    private String SUBTITULO_M;
    private String CUERPO_M;
    private String FECHA_M;
    private Boolean showFecha;

    public ListaMensajes(String CID_MD, String CID_M, String CID_D, Boolean LEIDO_M, String TITULO_M, String SUBTITULO_M, String CUERPO_M, String FECHA_M, Boolean showFecha) {
        this.CID_MD = CID_MD;
        this.CID_M = CID_M;
        this.CID_D = CID_D;
        this.LEIDO_M = LEIDO_M;
        this.TITULO_M = TITULO_M;
        this.SUBTITULO_M = SUBTITULO_M;
        this.CUERPO_M = CUERPO_M;
        this.FECHA_M = FECHA_M;
        this.showFecha = showFecha;
    }

    public String get_CID_MD(){
        return this.CID_MD;
    }

    public String get_CID_M(){ return this.CID_M;}

    public String get_CID_D(){ return this.CID_D;}

    public Boolean get_LEIDO_M(){ return this.LEIDO_M;}

    public String get_TITULO_M(){
        return this.TITULO_M;
    }

    public  String get_SUBTITULO_M(){
        return this.SUBTITULO_M ;
    }

    public String get_CUERPO_M(){ return this.CUERPO_M;}

    public String get_FECHA_M(){ return this.FECHA_M;}

    public Boolean get_showFecha(){
        return this.showFecha;
    }
}
