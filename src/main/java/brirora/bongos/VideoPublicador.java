package brirora.bongos;

import android.app.Activity;
import android.content.Context;

import java.io.File;

/**
 * Publica una sesión como vídeo. Aquí solo está lo que el listado necesita para compilar:
 * la mezcla (Mezclador, que hace FragmentoSesiones) y la entrada que usa
 * PublishVideoClickListener; el vídeo en sí lo hace el publicador de vídeo (issue 7).
 */
public class VideoPublicador {

	/** Renderiza una sesión a WAV y cuenta cómo va: -1 fallo, 0..99 en curso, 100 hecho. */
	public interface Mezclador {
		void mezcla(String baseName, File wavOut);

		int progresoMezcla();

		void cancelaMezcla();
	}

	/** Lo elegido en las opciones del vídeo. */
	public interface AlElegir {
		void elegido(Context ctx, File f);
	}

	final Activity actividad;
	final Mezclador mezclador;

	public VideoPublicador(Activity actividad, Mezclador mezclador) {
		this.actividad = actividad;
		this.mezclador = mezclador;
	}

	public void muestraOpciones(String nombreSesion, AlElegir alElegir) {
		// Las opciones y el vídeo llegan con el publicador de vídeo (issue 7).
	}

	public void genera(String nombre, Context ctx, File f, String titulo) {
		// Las opciones y el vídeo llegan con el publicador de vídeo (issue 7).
	}
}
