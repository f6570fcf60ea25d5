/*
 * Immutable holder of string settings: three ordered network names for a regular slot and three
 * for a final slot, the t_sin_anuncios times (general, initial and final), the anuncio_home and
 * anuncio_final values, and cross-promotion store and image URLs. Every value is kept exactly as
 * passed, with no parsing or checks, so any numeric or boolean meaning must be derived by the
 * caller.
 */
package utilidades;

public class JSONParametros {

    private String t_sin_anuncios;
    private String t_sin_anuncios_inicial;
    private String t_sin_anuncios_final;

    private String anuncio_home;
    private String anuncio_final;

    private String primera_red;
    private String primera_red_final;
    private String segunda_red_final;
    private String tercera_red_final;
    private String segunda_red;
    private String tercera_red;

    private String url_imagen_cross;
    private String url_cross_gp;

    /**
     * Argument order differs from field order: regular networks, final networks, the store URL
     * before the image URL, the three times, then home and final. Swapping two adjacent strings
     * still compiles, so check call sites against this order.
     */
    public JSONParametros(String primera_red, String segunda_red, String tercera_red, String primera_red_final, String segunda_red_final, String tercera_red_final, String url_cross_gp, String url_imagen_cross, String t_sin_anuncios, String t_sin_anuncios_inicial, String t_sin_anuncios_final, String anuncio_home, String anuncio_final) {
        this.primera_red = primera_red;
        this.segunda_red = segunda_red;
        this.tercera_red = tercera_red;
        this.primera_red_final = primera_red_final;
        this.segunda_red_final = segunda_red_final;
        this.tercera_red_final = tercera_red_final;
        this.url_cross_gp = url_cross_gp;
        this.url_imagen_cross = url_imagen_cross;
        this.t_sin_anuncios = t_sin_anuncios;
        this.t_sin_anuncios_inicial = t_sin_anuncios_inicial;
        this.t_sin_anuncios_final = t_sin_anuncios_final;
        this.anuncio_home = anuncio_home;
        this.anuncio_final = anuncio_final;

    }

    public String damePrimeraRed() {
        return primera_red;
    }
    public String damePrimeraRedFinal() {
        return primera_red_final;
    }

    public String dameSegundaRed() {
        return segunda_red;
    }
    public String dameSegundaRedFinal() {
        return segunda_red_final;
    }

    public String dameSiAnuncioFinal() {
        return anuncio_final;
    }

    public String dameSiAnuncioHome() {
        return anuncio_home;
    }



    public String dameTerceraRed() {
        return tercera_red;
    }

    public String dameTerceraRedFinal() {
        return tercera_red_final;
    }

    /**
     * Returns the general time, separate from the initial and final times returned by the two
     * methods below.
     */
    public String dameTiempoSinAnuncios() {
        return t_sin_anuncios;
    }

    public String dameTiempoSinAnunciosFinal() {
        return t_sin_anuncios_final;
    }

    public String dameTiempoSinAnunciosInicial() {
        return t_sin_anuncios_inicial;
    }

    public String dameUrlCrossGP() {
        return url_cross_gp;
    }

    public String dameUrlImagenCross() {
        return url_imagen_cross;
    }
}
