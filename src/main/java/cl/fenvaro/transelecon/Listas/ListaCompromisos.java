/*
 * Holds one row of seven String values, all fixed at construction and read back through matching
 * getters; there are no setters, so a changed value needs a new object. Nothing is parsed or
 * checked, so null or empty strings pass through unchanged.
 */
package cl.fenvaro.transelecon.Listas;

public class ListaCompromisos {
    /**
     * The last field keeps the spelling id_estado_conmpromiso in its constructor parameter and in
     * its getter, so callers must use that exact name.
     */
    private String id_compromiso,fpla_compromiso,fini_compromiso,
    ffin_compromiso,nom_act_compromiso,nom_equi_compromiso,id_estado_conmpromiso;

    public ListaCompromisos(String id_compromiso, String fpla_compromiso, String fini_compromiso, String ffin_compromiso, String nom_act_compromiso, String nom_equi_compromiso, String id_estado_conmpromiso) {
        this.id_compromiso = id_compromiso;
        this.fpla_compromiso = fpla_compromiso;
        this.fini_compromiso = fini_compromiso;
        this.ffin_compromiso = ffin_compromiso;
        this.nom_act_compromiso = nom_act_compromiso;
        this.nom_equi_compromiso = nom_equi_compromiso;
        this.id_estado_conmpromiso = id_estado_conmpromiso;
    }

    public String get_id_compromiso() {return id_compromiso;}

    public String get_fpla_compromiso() {
        return fpla_compromiso;
    }

    public String get_fini_compromiso() {
        return fini_compromiso;
    }

    public String get_ffin_compromiso() {
        return ffin_compromiso;
    }

    public String get_nom_act_compromiso() {
        return nom_act_compromiso;
    }

    public String get_nom_equi_compromiso() {
        return nom_equi_compromiso;
    }

    public String get_id_estado_conmpromiso() {
        return id_estado_conmpromiso;
    }
}
