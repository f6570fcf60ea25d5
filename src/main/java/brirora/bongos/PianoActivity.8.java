package brirora.bongos;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.SystemClock;
import android.os.Vibrator;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import com.batalmid.mid.MidiTrack;
import com.un4seen.bass.BASS;
import com.un4seen.bass.BASSMIDI;
import java.util.Timer;
import java.util.TimerTask;

import utilidades.ConstantesYBancos;
import utilidades.Cuadrado;

/**
 * Activity with two scrolling piano strips and two chord strips. Touches on the strips are turned
 * into notes sent to the local MIDI player and, when present, to the MIDI output controller.
 */
public class PianoActivity extends AppCompatActivity implements View.OnClickListener {
	static long tiempoLimite = 20000L;
	Cuadrado[] teclasBlancasVisibles;
	Cuadrado[] teclasNegrasVisibles;
	TextView[] etiquetasSuperiores;
	TextView[] etiquetasInferiores;
	MyHSV scrollPianoPrimero;
	MyHSV scrollPianoSegundo;
	ImageView[] imagenesTeclasNormales;
	ImageView[] imagenesTeclasSegun;
	ImageView[] imagenesAcordesMayores;
	ImageView[] imagenesAcordesMenores;
	ClaseMidi reproductorMidi;
	MidiIn controladorMidiInput;

	private boolean reanudado;

	Vibrator vibrador;
	boolean vibracionActivada;
	ToggleButton toggleReproducir;
	int duracionVibracion;

	RelativeLayout bigPianoLayout;
	RelativeLayout contenedorPianoSegundo;
	RelativeLayout chordMajorLayout;
	RelativeLayout chordMinorLayout;

	int estadoActual;

	//Numero de teclas de pantalla completa
	int numeroTeclas;

	Boolean pianoAcordesActivo;

	float factorEscala;

	int numeroTotalTeclas;

	/**
	 * Slot per pointer id holding the key that pointer is on, or -1 for none. Pointer ids are used
	 * directly as indexes, so the array must be longer than the highest pointer id seen.
	 */
	int[] punteros;
	int[] punterosSegundo;

	int desplazamientoTeclas;


	// Touch events

	public boolean procesaPulsacionPianoGrande(View view, MotionEvent evento) {
		if (pianoAcordesActivo && teclasBlancasVisibles != null) {
			ConstantesYBancos.Logg("Altura de piano grande al tocar "+bigPianoLayout.getHeight() + " y scrollpiano primer es "+scrollPianoPrimero.getHeight());
			int action = evento.getAction();
			int actionCode = action & MotionEvent.ACTION_MASK;
			int index = evento.getActionIndex();
			int nTecla;
			if (actionCode == MotionEvent.ACTION_DOWN) {
				nTecla = dameTeclaEvento((int) evento.getX(index), (int) evento.getY(index), false, true);
				if (nTecla != -1) {
					reproductorMidi.tocaNota(nTecla); // Reproducir tecla
					vibraTecla();
					ponImagenTeclaPresionada(nTecla, false,0,true);
					if (controladorMidiInput != null)
						controladorMidiInput.enviaNotaOn(nTecla, 127);
					punteros[0] = nTecla;
					return true;
				} else {
					return false; // No necesitamos más procesar
				}
			} else if (actionCode == MotionEvent.ACTION_POINTER_DOWN) {
				int idPuntero = evento.getPointerId(index);
				nTecla = dameTeclaEvento((int) evento.getX(index),
						(int) evento.getY(index), false, true);
				if (nTecla != -1) {
					// ver cuántos punteros están en esta nota. Si es menos
					// de 2, la tocamos
					int nDedos = dimeNumeroDedosEnTecla(evento, nTecla, true);
					// A count of 2 or more means another finger already holds this key, so the
					// note is not played again. The pointer is still recorded so its later moves
					// and release are tracked.
					if (nDedos < 2) {
						reproductorMidi.tocaNota(nTecla); // Reproducir
						// tecla
						dimeNumeroDedosEnTecla(evento, nTecla, true);
						vibraTecla();
						ponImagenTeclaPresionada(nTecla, false,0,true);
						// enviar a midiOutputs
						if (controladorMidiInput != null)
							controladorMidiInput.enviaNotaOn(nTecla, 127);
					}
					punteros[idPuntero] = nTecla;
					return true;
				} else {
					return false; // No necesitamos más procesar
				}
			} else if (actionCode == MotionEvent.ACTION_POINTER_UP) {
				int idPuntero = evento.getPointerId(index);
				nTecla = dameTeclaEvento((int) evento.getX(index),
						(int) evento.getY(index), false, true);
				if (nTecla != -1) {
					int nDedos = dimeNumeroDedosEnTecla(evento, nTecla, true);
					// The event still contains the finger being lifted, so a count of 1 means it
					// was the only finger on this key. Only then is the note stopped, so the key
					// keeps sounding while another finger holds it.
					if (nDedos == 1) {
						reproductorMidi.paraNota(nTecla);
						if (controladorMidiInput != null)
							controladorMidiInput.enviaNotaOff(nTecla);
						ponImagenTeclaNormal(nTecla);
					}
					punteros[idPuntero] = -1;
				}
				return true;
			} else if (actionCode == MotionEvent.ACTION_MOVE) {
				int pos;
				for (int i = 0; i < evento.getPointerCount(); i++) {
					// Objetivo: la tecla que toca ahora por este puntero no
					// tiene un punteroClick de más!!!
					int idPuntero = evento.getPointerId(i);
					nTecla = dameTeclaEvento((int) evento.getX(i),
							(int) evento.getY(i), false, true);
					if (nTecla != -1) {
						// Si la tecla que toca ahora es distinta a la guardada
						if (nTecla != punteros[idPuntero]) {
							int nDedos = dimeNumeroDedosEnTecla(evento, nTecla,
									true);
							// Plays the new key only if this pointer is the only one on it, so
							// entering a key another finger already holds does not retrigger it.
							if (nDedos == 1) {
								reproductorMidi.tocaNota(nTecla); // Reproducir
								// tecla
								vibraTecla();
								ponImagenTeclaPresionada(nTecla, false,0,true);
								if (controladorMidiInput != null)
									controladorMidiInput
											.enviaNotaOn(nTecla, 127);
							}
							// Si estaba el puntero en tecla, mirar cuantas
							// veces EN ESTA NOTA sigue quedando el puntero
							// si es 0, quitar la nota
							pos = punteros[idPuntero];
							// The key this pointer left is released only when no pointer remains
							// on it.
							if (pos != -1 && dimeNumeroDedosEnTecla(evento, pos, true) == 0) {
								// quitar interfaz
								ponImagenTeclaNormal(punteros[idPuntero]);
								// Quitar sonido
								reproductorMidi.paraNota(punteros[idPuntero]);
								// Parar MIDI OUT
								if (controladorMidiInput != null)
									controladorMidiInput
											.enviaNotaOff(punteros[idPuntero]);
							}
							// Luego poner lo nuevo
							punteros[idPuntero] = nTecla; // guardamos
															// para
															// comprobar
							// en próximas veces
						}
					} else { // si no está en tecla, quitar nota
						// A pointer that slid off every key releases its last key and is marked as
						// on no key.
						pos = punteros[idPuntero];
						if (pos != -1) {
							ponImagenTeclaNormal(pos);
							// Quitar sonido
							reproductorMidi.paraNota(punteros[idPuntero]);
							// Parar MIDI OUT
							if (controladorMidiInput != null)
								controladorMidiInput
										.enviaNotaOff(punteros[idPuntero]);
						}
						punteros[idPuntero] = -1;
					}
				}
				return true;
			} else if (actionCode == MotionEvent.ACTION_UP) {
				// Valor de primera tecla presionada e index
				// (puntero)
				nTecla = dameTeclaEvento((int) evento.getX(index),
						(int) evento.getY(index), false, true);
				if (nTecla != -1) {
					ponImagenTeclaNormal(nTecla);
					// Quitar sonido
					reproductorMidi.paraNota(nTecla);
					// The last finger is up, so every pointer slot is cleared, not only the one
					// for this event.
					for (int i = 0; i < punteros.length; i++) {
						punteros[i] = -1;
					}

					// Unless reanudado is set, all notes and all MIDI output notes are also
					// stopped as a catch-all for anything the per-pointer tracking missed.
					if (!reanudado) {
						// Quitar sonido por si acaso
						reproductorMidi.paraTodasNotas();

						// Parar MIDI OUT
						if (controladorMidiInput != null)
							controladorMidiInput.paraTodasNotasMac();
					}

					// Quitar imágenes de teclas remanentes (por si
					// acaso)
					quitaTeclasRemanentes();
					// Terminamos
					return false;
				} else {
					// No procesado (no se pulsó nota)
					return false;
				}
			}
			// Action codes not handled above are consumed without changing notes or pointer slots.
			return true;
		}
		// Nothing is handled while the chord piano is off or before the key areas exist.
		return false;
	}

	/**
	 * Same pointer tracking as procesaPulsacionPianoGrande, for the second strip. It uses
	 * punterosSegundo, passes false to the key lookups and restores keys with
	 * ponImagenTeclaNormalSegun.
	 */
	public boolean procesaPulsacionPianoSegundo(View view, MotionEvent evento) {
		if (pianoAcordesActivo && teclasNegrasVisibles != null) {
			int action = evento.getAction();
			int actionCode = action & MotionEvent.ACTION_MASK;
			int index = evento.getActionIndex();
			int nTecla;
			if (actionCode == MotionEvent.ACTION_DOWN) {
				nTecla = dameTeclaEvento((int) evento.getX(index), (int) evento.getY(index), false, false);
				if (nTecla != -1) {
					reproductorMidi.tocaNota(nTecla); // Reproducir tecla
					vibraTecla();
					ponImagenTeclaPresionada(nTecla, false,0,false);
					if (controladorMidiInput != null)
						controladorMidiInput.enviaNotaOn(nTecla, 127);
					punterosSegundo[0] = nTecla;
					return true;
				} else {
					return false; // No necesitamos más procesar
				}
			} else if (actionCode == MotionEvent.ACTION_POINTER_DOWN) {
				int idPuntero = evento.getPointerId(index);
				nTecla = dameTeclaEvento((int) evento.getX(index),
						(int) evento.getY(index), false, false);
				if (nTecla != -1) {
					// ver cuántos punteros están en esta nota. Si es menos
					// de 2, la tocamos
					int nDedos = dimeNumeroDedosEnTecla(evento, nTecla, false);
					if (nDedos < 2) {
						reproductorMidi.tocaNota(nTecla); // Reproducir
						// tecla
						dimeNumeroDedosEnTecla(evento, nTecla, false);
						vibraTecla();
						ponImagenTeclaPresionada(nTecla, false,0,false);
						if (controladorMidiInput != null)
							controladorMidiInput.enviaNotaOn(nTecla, 127);
					}
					punterosSegundo[idPuntero] = nTecla;
					return true;
				} else {
					return false; // No necesitamos más procesar
				}
			} else if (actionCode == MotionEvent.ACTION_POINTER_UP) {
				int idPuntero = evento.getPointerId(index);
				nTecla = dameTeclaEvento((int) evento.getX(index),
						(int) evento.getY(index), false, false);
				if (nTecla != -1) {
					int nDedos = dimeNumeroDedosEnTecla(evento, nTecla, false);
					if (nDedos == 1) {
						reproductorMidi.paraNota(nTecla);
						if (controladorMidiInput != null)
							controladorMidiInput.enviaNotaOff(nTecla);
						ponImagenTeclaNormalSegun(nTecla);
					}
					punterosSegundo[idPuntero] = -1;
				}
				return true;
			} else if (actionCode == MotionEvent.ACTION_MOVE) {
				int pos;
				for (int i = 0; i < evento.getPointerCount(); i++) {
					// Objetivo: la tecla que toca ahora por este puntero no
					// tiene un punteroClick de más!!!
					int idPuntero = evento.getPointerId(i);
					nTecla = dameTeclaEvento((int) evento.getX(i),
							(int) evento.getY(i), false, false);
					if (nTecla != -1) {
						// Si la tecla que toca ahora es distinta a la guardada
						if (nTecla != punterosSegundo[idPuntero]) {
							int nDedos = dimeNumeroDedosEnTecla(evento, nTecla,
									false);
							if (nDedos == 1) {
								reproductorMidi.tocaNota(nTecla); // Reproducir
								// tecla
								vibraTecla();
								ponImagenTeclaPresionada(nTecla, false,0,false);
								if (controladorMidiInput != null)
									controladorMidiInput
											.enviaNotaOn(nTecla, 127);
							}
							// Si estaba el puntero en tecla, mirar cuantas
							// veces EN ESTA NOTA sigue quedando el puntero
							// si es 0, quitar la nota
							pos = punterosSegundo[idPuntero];
							if (pos != -1 && dimeNumeroDedosEnTecla(evento, pos, false) == 0) {
								// quitar interfaz
								ponImagenTeclaNormalSegun(punterosSegundo[idPuntero]);
								// Quitar sonido
								reproductorMidi.paraNota(punterosSegundo[idPuntero]);
								// Parar MIDI OUT
								if (controladorMidiInput != null)
									controladorMidiInput
											.enviaNotaOff(punterosSegundo[idPuntero]);
							}
							// Luego poner lo nuevo
							punterosSegundo[idPuntero] = nTecla; // guardamos
																// para
																// comprobar
							// en próximas veces
						}
					} else { // si no está en tecla, quitar nota
						pos = punterosSegundo[idPuntero];
						if (pos != -1) {
							ponImagenTeclaNormalSegun(pos);
							// Quitar sonido
							reproductorMidi.paraNota(punterosSegundo[idPuntero]);
							// Parar MIDI OUT
							if (controladorMidiInput != null)
								controladorMidiInput
										.enviaNotaOff(punterosSegundo[idPuntero]);
						}
						punterosSegundo[idPuntero] = -1;
					}
				}
				return true;
			} else if (actionCode == MotionEvent.ACTION_UP) {
				// Valor de primera tecla presionada e index
				// (puntero)
				nTecla = dameTeclaEvento((int) evento.getX(index),
						(int) evento.getY(index), false, false);
				if (nTecla != -1) {
					ponImagenTeclaNormalSegun(nTecla);
					reproductorMidi.paraNota(nTecla);
					for (int i = 0; i < punterosSegundo.length; i++) {
						punterosSegundo[i] = -1;
					}

					if (!reanudado) {
						// Quitar sonido por si acaso
						reproductorMidi.paraTodasNotas();

						// Parar MIDI OUT
						if (controladorMidiInput != null)
							controladorMidiInput.paraTodasNotasMac();
					}

					// Quitar imágenes de teclas remanentes (por si
					// acaso)
					quitaTeclasRemanentes();
					// Terminamos
					return false;
				} else {
					// No procesado (no se pulsó nota)
					return false;
				}
			}
			return true;
		}
		return false;
	}


	/**
	 * A view's tag holds the id of the drawable it currently shows. Any key whose tag is not its
	 * normal drawable is reset. Null tags are skipped. Returns whether at least one key was reset,
	 * and returns false if any exception is thrown.
	 */
	public boolean quitaTeclasRemanentes() {
		try {
			boolean eliminada = false;
			// Mirar las que se ven y poner la imagen normal. Solo si están
			// pulsadas
			for (int i = 0; i < numeroTotalTeclas; i++) {
				if (dimeSiTeclaNegra(i)) { // ES NEGRA
					if (imagenesTeclasNormales[i].getTag() != null) {
						// The tag must be an Integer. Any other type throws here and ends the scan
						// through the catch.
						if (((int) imagenesTeclasNormales[i].getTag()) != brirora.piano.solo.hd.R.drawable.tecla_negra_grande) {
							ponImagenTeclaNormal(i);
							eliminada = true;
						}
					}
				} else { // ES BLANCA
					if (imagenesTeclasNormales[i].getTag() != null) {
						if (((int) imagenesTeclasNormales[i].getTag()) != brirora.piano.solo.hd.R.drawable.tecla_blanca_grande) {
							ponImagenTeclaNormal(i);
							eliminada = true;
						}
					}
				}
			}
			return eliminada;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Same scan for the chord overlays. Major and minor images are checked separately, so one key
	 * can be reset twice.
	 */
	public boolean quitaTeclasRemanentesAcordes() {
		try {
			boolean eliminada = false;
			// Mirar las que se ven y poner la imagen normal. Solo si están
			// pulsadas
			for (int i = 0; i < numeroTotalTeclas; i++) {
				if (dimeSiTeclaNegra(i)) { // ES NEGRA
					if (imagenesAcordesMayores[i].getTag() != null) {
						if (((int) imagenesAcordesMayores[i].getTag()) != brirora.piano.solo.hd.R.drawable.tecla_acorde_mayor_negra) {
							ponImagenTeclaNormalAcordes(i,true);
							eliminada = true;
						}
					}
					if (imagenesAcordesMenores[i].getTag() != null) {
						if (((int) imagenesAcordesMenores[i].getTag()) != brirora.piano.solo.hd.R.drawable.tecla_acorde_menor_negra) {
							ponImagenTeclaNormalAcordes(i,false);
							eliminada = true;
						}
					}
				} else { // ES BLANCA
					if (imagenesAcordesMayores[i].getTag() != null) {
						if (((int) imagenesAcordesMayores[i].getTag()) != brirora.piano.solo.hd.R.drawable.tecla_acorde_mayor) {
							ponImagenTeclaNormalAcordes(i,true);
							eliminada = true;
						}
					}
					if (imagenesAcordesMenores[i].getTag() != null) {
						if (((int) imagenesAcordesMenores[i].getTag()) != brirora.piano.solo.hd.R.drawable.tecla_acorde_menor) {
							ponImagenTeclaNormalAcordes(i,false);
							eliminada = true;
						}
					}
				}
			}
			return eliminada;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * The delay runs on a Timer thread, and the reset is posted back to the UI thread because
	 * views may only be changed there.
	 */
	public void quitaTeclasRemanentesConDelay(int milisegundos) {
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						quitaTeclasRemanentes();
						quitaTeclasRemanentesAcordes();
                        quitaTeclasRemanentesSegun();
					}
				});
			}
		}, milisegundos); // 1000 ms = 1 sec
	}

	public boolean quitaTeclasRemanentesSegun() {
		try {
			boolean eliminada = false;
			// Mirar las que se ven y poner la imagen normal. Solo si están
			// pulsadas
			for (int i = 0; i < numeroTotalTeclas; i++) {
				if (dimeSiTeclaNegra(i)) { // ES NEGRA
					if (imagenesTeclasSegun[i].getTag() != null) {
						if (((int) imagenesTeclasSegun[i].getTag()) != brirora.piano.solo.hd.R.drawable.tecla_negra_grande) {
							ponImagenTeclaNormal(i);
							eliminada = true;
						}
					}
				} else { // ES BLANCA
					if (imagenesTeclasSegun[i].getTag() != null) {
						if (((int) imagenesTeclasSegun[i].getTag()) != brirora.piano.solo.hd.R.drawable.tecla_blanca_grande) {
							ponImagenTeclaNormal(i);
							eliminada = true;
						}
					}
				}
			}
			return eliminada;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Scroll offset is 0.01 × width × (50 − keys). For example, 12 keys on a 2000 px wide layout
	 * gives 0.01 × 2000 × 38 = 760 px. At 50 keys the offset is 0, and above 50 it goes negative.
	 */
	public void scrollCentroPiano() {
		int numTeclas = getSharedPreferences("Preferencias", Context.MODE_PRIVATE).getInt("numeroTeclas", 12);
		scrollPianoPrimero.scrollTo(
				(int) (-0.42f * bigPianoLayout.getWidth() / 42 * (numTeclas - 50)),
				0);
		scrollPianoSegundo.scrollTo(
				(int) (-0.42f * contenedorPianoSegundo.getWidth() / 42 * (numTeclas - 50)),
				0);
	}

	/**
	 * Reads layout heights, so it only gives sizes after the layouts have been measured. Width
	 * comes from the real display size, including system bars.
	 */
	public void situaTeclas() {
		// get screen size
		Display disp = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		disp.getRealSize(size);
		int anchoPantalla = size.x;

		int alturaTopLayout = chordMajorLayout.getHeight();
		int alturaPianoNormal = bigPianoLayout.getHeight();
		ConstantesYBancos.Logg("altura de piano grande es "+alturaPianoNormal);

		SharedPreferences preferencias = this.getSharedPreferences(
				"Preferencias", Context.MODE_PRIVATE);
		numeroTeclas = preferencias.getInt("numeroTeclas",
				12);

		// Width of one white key, for example 1920 px / 12 keys = 160 px.
		float anchoTeclaBlanca = anchoPantalla * 1.0f / numeroTeclas * 1.0f;

		// ajuste con PIANO NORMAL QUE ES EL QUE SE USA PARA LEER LOS CLICKS
		int altoTeclaBlanca = alturaPianoNormal;
		// Black keys are 255/387 of the white height, for example 387 → 255 and 600 → 395.
		int altoTeclaNegra = (int) (altoTeclaBlanca * 255 / 387.0);
		// For example, 160 px white → 132 px black.
		int anchoTeclaNegra = (int) (0.825f * anchoTeclaBlanca);

		// Altura de las etiquetas en el piano normal
		int encimaTeclas = (int) (altoTeclaBlanca * 0.8f);

		// Ajustar para las etiquetas superiores
		int mostrarTeclas = preferencias.getInt("mostrarTeclas", 0);

		int nBlanca = 0;
		int nEtiqueta = 0;
		// nBlanca counts the white keys placed so far, so each white key starts at nBlanca × white
		// width.
		for (int i = 0; i < numeroTotalTeclas; i++) {

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			if (!dimeSiTeclaNegra(i)) { // Propiedades de blanca
				int anchoTeclaBlancaPx = (int) anchoTeclaBlanca;
				params.width = anchoTeclaBlancaPx;
				params.height = altoTeclaBlanca;
				params.setMargins((int) (nBlanca * anchoTeclaBlanca), 0, 0, 0);

				// La etiqueta está a un ancho de tecla del margen de la
				// izquierda, y a la altura del piano de arriba
				float xEtiqueta = (int) ((nBlanca + 1) * anchoTeclaBlanca - anchoTeclaBlanca);
				// Assumes key index 0 is a C. nEtiqueta counts only the labels used, so the labels
				// are filled from index 0 upward.
				if (mostrarTeclas == ConstantesYBancos.MOSTRAR_TECLAS_SOLO_DO) {
					// enseñar etiqueta si es múltiplo de 12
					if (i % 12 == 0) {
						// la fuente es una cuarta parte del ancho de tecla
						etiquetasSuperiores[nEtiqueta].setTextSize(
								TypedValue.COMPLEX_UNIT_PX,
								anchoTeclaBlanca / 4f);
						etiquetasSuperiores[nEtiqueta].setX(xEtiqueta);
						etiquetasSuperiores[nEtiqueta].setWidth(anchoTeclaBlancaPx);
						etiquetasSuperiores[nEtiqueta]
								.setGravity(Gravity.CENTER_HORIZONTAL);
						etiquetasSuperiores[nEtiqueta]
								.setY(encimaTeclas);
						etiquetasSuperiores[nEtiqueta]
								.setVisibility(View.VISIBLE);

						// Ponemos lo mismo en la de abajo
						etiquetasInferiores[nEtiqueta].setTextSize(
								TypedValue.COMPLEX_UNIT_PX,
								anchoTeclaBlanca / 4f);
						etiquetasInferiores[nEtiqueta].setX(xEtiqueta);
						etiquetasInferiores[nEtiqueta]
								.setWidth(anchoTeclaBlancaPx);
						etiquetasInferiores[nEtiqueta]
								.setGravity(Gravity.CENTER_HORIZONTAL);
						etiquetasInferiores[nEtiqueta]
								.setY(encimaTeclas);
						etiquetasInferiores[nEtiqueta]
								.setVisibility(View.VISIBLE);

						nEtiqueta++;
					}

				} else if (mostrarTeclas == ConstantesYBancos.MOSTRAR_TECLAS_TODAS_TECLAS) {
					// Pitch classes 0, 2, 4, 5, 7, 9 and 11 are the white keys. These labels are
					// indexed by the white-key count, so the label arrays need one entry per white
					// key.
					if (i % 12 == 0 || i % 12 == 2 || i % 12 == 4 || i % 12 == 5
							|| i % 12 == 7 || i % 12 == 9 || i % 12 == 11) {
						// la fuente es una cuarta parte del ancho de tecla
						etiquetasSuperiores[nBlanca].setTextSize(
								TypedValue.COMPLEX_UNIT_PX,
								anchoTeclaBlanca / 4f);
						etiquetasSuperiores[nBlanca].setX(xEtiqueta);
						etiquetasSuperiores[nBlanca].setWidth(anchoTeclaBlancaPx);
						etiquetasSuperiores[nBlanca]
								.setGravity(Gravity.CENTER_HORIZONTAL);
						etiquetasSuperiores[nBlanca]
								.setY(encimaTeclas);
						etiquetasSuperiores[nBlanca]
								.setVisibility(View.VISIBLE);

						// Ponemos lo mismo en la de abajo
						etiquetasInferiores[nBlanca].setTextSize(
								TypedValue.COMPLEX_UNIT_PX,
								anchoTeclaBlanca / 4f);
						etiquetasInferiores[nBlanca].setX(xEtiqueta);
						etiquetasInferiores[nBlanca]
								.setWidth(anchoTeclaBlancaPx);
						etiquetasInferiores[nBlanca]
								.setGravity(Gravity.CENTER_HORIZONTAL);
						etiquetasInferiores[nBlanca]
								.setY(encimaTeclas);
						etiquetasInferiores[nBlanca]
								.setVisibility(View.VISIBLE);
					}
				}
				nBlanca++;
			} else { // Propiedades de negra
				params.width = anchoTeclaNegra;
				params.height = altoTeclaNegra;
				// Centred on the boundary with the previous white key. For example, with nBlanca =
				// 1, white = 160 and black = 132: left = 160 − 66 = 94. The top margin lifts the
				// key by 3.6 % of its height (255 → −9).
				params.setMargins(
						(int) (nBlanca * anchoTeclaBlanca - anchoTeclaNegra / 2),
						(int) (-0.036f * altoTeclaNegra), 0, 0);
			}

			imagenesTeclasNormales[i].setLayoutParams(params);
			imagenesTeclasNormales[i].setScaleType(ImageView.ScaleType.FIT_XY);
			imagenesTeclasNormales[i].setAdjustViewBounds(false);
			imagenesTeclasNormales[i].setVisibility(View.VISIBLE);
			// Both strips share the same LayoutParams, so they always get identical key geometry.
			imagenesTeclasSegun[i].setLayoutParams(params);
			imagenesTeclasSegun[i].setScaleType(ImageView.ScaleType.FIT_XY);
			imagenesTeclasSegun[i].setAdjustViewBounds(false);
			imagenesTeclasSegun[i].setVisibility(View.VISIBLE);
		}

		// Tamaño dinámico de los acordes
		nBlanca = 0;
		for (int i = 0; i < numeroTotalTeclas; i++) {
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);

			RelativeLayout.LayoutParams paramsAcordeMenor = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			if (!dimeSiTeclaNegra(i)) {
				// Propiedades de acordes blancas
				int anchoTeclaBlancaPx = (int) anchoTeclaBlanca;
				int margenIzquierdoBlanca = (int) (nBlanca * anchoTeclaBlanca);
				params.width = anchoTeclaBlancaPx;
				params.height = alturaTopLayout;
				params.setMargins(margenIzquierdoBlanca, 0, 0, 0);

				paramsAcordeMenor.width = anchoTeclaBlancaPx;
				paramsAcordeMenor.height = alturaTopLayout;
				paramsAcordeMenor.setMargins(margenIzquierdoBlanca, 0, 0, 0);

				nBlanca++;

			} else {
				// Black chord overlays are 70 % of a black key's width and 1.5 times the chord
				// strip height, centred the same way as black keys.
				float anchoTeclaNegraSombra = anchoTeclaNegra * 0.7f;
				int altoTeclaNegraSombra = (int) (alturaTopLayout * 1.5f);
				int margenIzquierdoNegra = (int) (nBlanca * anchoTeclaBlanca - anchoTeclaNegraSombra / 2.0f);
				int margenSuperiorNegra = (int) (-0.036f * altoTeclaNegra);
				params.width = (int) anchoTeclaNegraSombra;
				params.height = altoTeclaNegraSombra;
				params.setMargins(margenIzquierdoNegra, margenSuperiorNegra, 0, 0);

				paramsAcordeMenor.width = (int) anchoTeclaNegraSombra;
				paramsAcordeMenor.height = altoTeclaNegraSombra;
				paramsAcordeMenor.setMargins(margenIzquierdoNegra, margenSuperiorNegra, 0, 0);

			}

			imagenesAcordesMayores[i].setLayoutParams(params);
			imagenesAcordesMayores[i].setScaleType(ImageView.ScaleType.FIT_XY);
			imagenesAcordesMayores[i].setAdjustViewBounds(false);
			imagenesAcordesMayores[i].setVisibility(View.VISIBLE);

			imagenesAcordesMenores[i].setLayoutParams(paramsAcordeMenor);
			imagenesAcordesMenores[i].setScaleType(ImageView.ScaleType.FIT_XY);
			imagenesAcordesMenores[i].setAdjustViewBounds(false);
			imagenesAcordesMenores[i].setVisibility(View.VISIBLE);
		}

		bigPianoLayout.requestLayout();
		contenedorPianoSegundo.requestLayout();
		chordMajorLayout.requestLayout();
		chordMinorLayout.requestLayout();

		// Llamada a crear el cuadrado de casos
		bigPianoLayout.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						bigPianoLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						createKeySquares();
					}
				});

	}

	/**
	 * Vibrates only when a vibrator exists and vibration is enabled.
	 */
	public void vibraTecla() {
		if (vibrador != null && vibracionActivada) {
			vibrador.vibrate(duracionVibracion);
		}
	}

	/**
	 * Holds the sound fonts, channel indexes and recording state for playback through BASS.
	 */
	public class ClaseMidi {
		private MidiTrack pistaCabecera;
		private MidiTrack pistaAcompanamiento;

		BASSMIDI.BASS_MIDI_FONTEX[] fuentesSonido;
		int indiceInstrumento = 0;
		int canal = 0;
		int canalAnterior = 0;
		private int bancoActual = 1;
		private boolean grabando = false;
		private int tipoNota = 0;
		private int tipoNotaAcordeA = 1;
		private int tipoNotaAcordeB = 2;
		private int canalAcordeA = 5;
		private int canalAcordeB = 6;
		boolean sinSonido = false;

		// Al terminar la reproducción se paran las notas y se pulsa el botón de reproducir
		BASS.SYNCPROC finReproduccion = new BASS.SYNCPROC() {
			@Override
			public void SYNCPROC(int handle, int channel, int data, Object user) {
				controladorMidiInput.paraTodasNotasMac();
				// The wait runs on its own thread so the callback does not block. The click is
				// then posted to the UI thread because it changes a view.
				Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {
						SystemClock.sleep(500);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								toggleReproducir.performClick();
							}
						});
					}
				});
				thread.start();
				BASS.BASS_ChannelStop(canal);
			}
		};
	}
}
