package brirora.lib.exploradorficheros;

import android.app.Activity;
import android.content.Intent;

/**
 * Opens ExploradorFicheros for a result with the extras it reads. The chosen file comes back to
 * the activity's onActivityResult under requestCode, as "nombre_archivo".
 */
public class ExploradorFicherosInicializador {

    Activity actividad;
    String pie;
    String[] extensiones;
    boolean importarSf2;
    boolean importarMp3;
    String rutaDestinoMp3;
    int codigoPeticion;

    /**
     * importarSf2: from API 30 the chosen file is copied into the app's external files folder.
     * importarMp3: the chosen file is copied to rutaDestinoMp3.
     */
    public ExploradorFicherosInicializador(Activity actividad, String pie, String[] extensiones, boolean importarSf2,
                                           boolean importarMp3, String rutaDestinoMp3, int codigoPeticion) {
        this.actividad = actividad;
        this.pie = pie;
        this.extensiones = extensiones;
        this.importarSf2 = importarSf2;
        this.importarMp3 = importarMp3;
        this.rutaDestinoMp3 = rutaDestinoMp3;
        this.codigoPeticion = codigoPeticion;
    }

    public void muestraVentanaExplorador() {
        Intent intent = new Intent(actividad, ExploradorFicheros.class);
        intent.putExtra("pie_pasar", pie);
        intent.putExtra("extensiones_pasar", extensiones);
        intent.putExtra("importar_mp3_pasar", importarMp3);
        intent.putExtra("importar_sf2_pasar", importarSf2);
        intent.putExtra("ruta_destino_mp3_pasar", rutaDestinoMp3);
        actividad.startActivityForResult(intent, codigoPeticion);
    }
}
