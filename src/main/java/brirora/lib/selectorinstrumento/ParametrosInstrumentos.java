package brirora.lib.selectorinstrumento;

import java.io.Serializable;

/**
 * Settings of one SelectorInstrumento screen. It travels to the screen inside the intent.
 */
public class ParametrosInstrumentos implements Serializable {

    // Ad unit of the rewarded ad that unlocks a locked item; empty for the app's default unit.
    String codigoRewarded = "";
    // Path of the user's own sound font; when set, it is shown instead of a marked pack.
    String archivoUsuario = "";
    // Int preference in "Preferencias" that receives the chosen item's value.
    String clavePack = "";
    // Result extra set to true when ads cannot be filled for want of consent; empty skips the check.
    String claveDialogoPersonalizado = "";
    Boolean esVIP = false;
    boolean portrait = false;
    boolean mostrarCategoriaPrincipal = true;
    boolean centrado = false;

    public void setCodigoRewarded(String codigoRewarded) {
        this.codigoRewarded = codigoRewarded;
    }

    public void setArchivoUsuario(String archivoUsuario) {
        this.archivoUsuario = archivoUsuario;
    }

    public void setClavePack(String clavePack) {
        this.clavePack = clavePack;
    }

    public void setClaveDialogoPersonalizado(String claveDialogoPersonalizado) {
        this.claveDialogoPersonalizado = claveDialogoPersonalizado;
    }

    public void setEsVIP(Boolean esVIP) {
        this.esVIP = esVIP;
    }

    public void setPortrait(boolean portrait) {
        this.portrait = portrait;
    }

    public void setMostrarCategoriaPrincipal(boolean mostrarCategoriaPrincipal) {
        this.mostrarCategoriaPrincipal = mostrarCategoriaPrincipal;
    }

    public void setCentrado(boolean centrado) {
        this.centrado = centrado;
    }
}
