/*
 * Lists the .mid files in the imported folder, newest first, below an import row, and returns the
 * chosen file to the activity. Tapping a row reads the score to see whether it uses two hands,
 * shows the lesson dialog (and the hand dialog when needed), saves scroll position and tab to
 * preferences, then calls setResult and finish. Importing goes through the system document picker:
 * onActivityResult reads and parses the file on a background thread and then saves it, either
 * directly or after the track dialog. Renaming, deleting and track changes go through a per-row
 * menu. Every change ends in recargarLista, which rebuilds the whole list from disk; background
 * threads hop back with runOnUiThread and check isAdded before using the fragment.
 */
package brirora.bongos;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.util.Consumer;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import brirora.lib.anuncios.GestorAnuncios;
import brirora.piano.solo.hd.R;

import com.batalmid.mid.MidiFile;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

// Listado de archivos MIDI importados. Al elegir uno abre el diálogo de
// lección y devuelve la ruta a la actividad.
// Importar añade archivos con el selector de Android (SAF).
public class FragmentoMidis extends Fragment {
	/**
	 * Put in the result under "codigo" so the receiving activity can tell which list answered; the
	 * picker uses its own code, 4711.
	 */
	public static final int CODIGO_LISTADO_MIDI = 2315;

	/**
	 * Refilled from disk by cargarArchivos on each reload, and the row order follows it.
	 */
	private final List<File> archivosMidi = new ArrayList<>();
	/**
	 * Stays null until onViewCreated, so recargarLista and abrirLeccionPendiente return early
	 * before then.
	 */
	private LinearLayout listaLayout;
	/**
	 * Optional view whose position is saved when a lesson is chosen and restored in onViewCreated.
	 */
	private ListaQueRecuerda barraScroll;
	public static FragmentoMidis newInstance() { return new FragmentoMidis(); }

	// Si la actividad llegó con el extra "abre_leccion" apuntando a un MIDI
	// importado, abre su diálogo de lección.
	private void abrirLeccionPendiente() {
		Activity activity = getActivity();
		if (activity == null || activity.getIntent() == null) return;
		String ruta = activity.getIntent().getStringExtra("abre_leccion");
		if (!ImportaMidi.esRutaImportada(ruta)) return;
		// The extra is removed first, so a later onViewCreated with the same intent finds nothing
		// and does not open the dialog again.
		activity.getIntent().removeExtra("abre_leccion");
		File archivo = new File(activity.getFilesDir(), ruta);
		if (!archivo.exists() || listaLayout == null) return;
		// Strips the last four characters as the extension, so "tema.mid" becomes "tema".
		String nombre = archivo.getName().substring(0, archivo.getName().length() - 4);
		// Posted to the list's queue rather than run now, and isAdded is checked again because the
		// fragment may detach before the post runs.
		listaLayout.post(() -> { if (isAdded()) abrirMidi(archivo, nombre); });
	}

	// Lógica para abrir el selector de archivos de Android limitado a MIDI.
	private void lanzarSelectorArchivos() {
		Intent selector = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		selector.addCategory(Intent.CATEGORY_OPENABLE);
		selector.setType("*/*");
		selector.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"audio/midi", "audio/x-midi", "audio/mid", "application/x-midi", "*/*"});

		// Set before leaving for the picker; onResume clears it on return, and the catch below
		// clears it if the picker cannot start.
		GestorAnuncios.get().setEligiendoArchivos(true);
		try {
			// The same number is matched in onActivityResult to recognise the picker's answer.
			startActivityForResult(selector, 4711);
		} catch (Exception e) {
			GestorAnuncios.get().setEligiendoArchivos(false);
			Toast.makeText(requireContext(), R.string.error_global, Toast.LENGTH_SHORT).show();
		}
	}

	// Lógica para mostrar cuadros de diálogo de error estándar.
	private void mostrarError(int mensaje) {
		// The message is a string resource id, and the dialog has only an OK button.
		AlertDialog.Builder error = new AlertDialog.Builder(requireActivity());
		error.setMessage(mensaje);
		error.setPositiveButton(R.string.ok, null);
		DialogoGlass.muestraDialogoGlass(error);
	}

	// Lógica para borrar un MIDI importado y su copia original.
	private void confirmarBorrado(final File archivo, String nombre) {
		final Activity actividad = requireActivity();
		AlertDialog.Builder dialogoBorrado = new AlertDialog.Builder(actividad);
		dialogoBorrado.setMessage(getString(R.string.confirm_delete_session, nombre));
		dialogoBorrado.setPositiveButton(R.string.delete, (d, w) -> {
			// Deletes the song and then its original copy, found by the same file name; the list
			// is reloaded afterwards so the row disappears.
			archivo.delete();
			ImportaMidi.original(actividad, archivo.getName()).delete();
			recargarLista();
		});
		dialogoBorrado.setNegativeButton(android.R.string.cancel, null);
		DialogoGlass.muestraDialogoGlass(dialogoBorrado);
	}

	// Fila con el botón para importar un MIDI desde el selector de archivos.
	static View crearBotonImportar(final Activity activity, Runnable alPulsar) {
		LinearLayout fila = new LinearLayout(activity);
		fila.setOrientation(LinearLayout.HORIZONTAL);
		fila.setGravity(Gravity.CENTER);
		fila.setPadding(VistasGlass.dpToPx(activity, 16), VistasGlass.dpToPx(activity, 10), VistasGlass.dpToPx(activity, 16), VistasGlass.dpToPx(activity, 10));
		GradientDrawable base = new GradientDrawable();
		base.setCornerRadius(VistasGlass.dpToPx(activity, 16));
		base.setColor(0x264DD0E1);
		base.setStroke(VistasGlass.dpToPx(activity, 2), 0xFF4DD0E1);
		fila.setBackground(new RippleDrawable(ColorStateList.valueOf(0x404DD0E1), base, null));
		LinearLayout.LayoutParams lpFila = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lpFila.bottomMargin = VistasGlass.dpToPx(activity, 14);
		fila.setLayoutParams(lpFila);

		TextView plus = new TextView(activity);
		plus.setText("+");
		plus.setTextColor(0xFF0E1A1C);
		plus.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
		plus.setGravity(Gravity.CENTER);
		plus.setIncludeFontPadding(false);
		GradientDrawable circulo = new GradientDrawable();
		circulo.setShape(GradientDrawable.OVAL);
		circulo.setColor(0xFF4DD0E1);
		plus.setBackground(circulo);
		int d = VistasGlass.dpToPx(activity, 36);
		LinearLayout.LayoutParams lpPlus = new LinearLayout.LayoutParams(d, d);
		lpPlus.rightMargin = VistasGlass.dpToPx(activity, 14);
		fila.addView(plus, lpPlus);

		LinearLayout textos = new LinearLayout(activity);
		textos.setOrientation(LinearLayout.VERTICAL);
		TextView titulo = new TextView(activity);
		titulo.setText(R.string.importar_midi);
		titulo.setTextColor(0xFF4DD0E1);
		titulo.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
		titulo.setTypeface(titulo.getTypeface(), Typeface.BOLD);
		// If the font cannot be loaded, the bold typeface set just above stays.
		try { titulo.setTypeface(ResourcesCompat.getFont(activity, brirora.lib.social.R.font.montserrat_bold)); } catch (Exception ignored) {}
		TextView sub = new TextView(activity);
		sub.setText(R.string.importar_midi_sub);
		sub.setTextColor(0xB3FFFFFF);
		sub.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
		textos.addView(titulo);
		textos.addView(sub);
		fila.addView(textos);

		fila.setClickable(true);
		fila.setOnClickListener(v -> alPulsar.run());
		return fila;
	}

	// Abre el diálogo de pistas para reconvertir el MIDI original con las
	// elegidas.
	private void elegirPistasYReconvertir(final File cancion) {
		final Activity actividad = requireActivity();
		// Tracks are read from the stored original copy, not from the listed song file.
		final File original = ImportaMidi.original(actividad, cancion.getName());
		new Thread(() -> {
			List<ImportaMidi.Pista> pistas = null;
			List<ImportaMidi.Pista> elegidas = new ArrayList<>();
			try {
				// The whole original is read into memory before MidiFile parses it.
				MidiFile midi = new MidiFile(new ByteArrayInputStream(ImportaMidi.leeTodo(new FileInputStream(original))));
				pistas = ImportaMidi.pistas(midi);
				// Las elegidas vienen del .info de la canción.
				JSONObject info = ImportaMidi.infoDe(cancion);
				// If the info or its "elegidas" array is missing, elegidas stays empty and the
				// dialog opens with nothing pre-marked.
				JSONArray clavesElegidas = info == null ? null : info.optJSONArray("elegidas");
				if (clavesElegidas != null) {
					for (ImportaMidi.Pista pista : pistas) {
						for (int i = 0; i < clavesElegidas.length(); i++) {
							// Matching compares each track's key with every stored key, and the
							// selection keeps the tracks' own order.
							if (pista.clave().equals(clavesElegidas.optString(i))) elegidas.add(pista);
						}
					}
				}
			} catch (Throwable fallo) {
				// A failure before parsing leaves pistas null, which leads to the error dialog. A
				// failure after parsing keeps the tracks along with whatever keys had matched so
				// far.
				FirebaseCrashlytics.getInstance().recordException(fallo);
			}
			final List<ImportaMidi.Pista> pistasFinal = pistas;
			actividad.runOnUiThread(() -> {
				// The fragment may have been detached while the thread ran.
				if (!isAdded()) return;
				if (pistasFinal == null) { mostrarError(R.string.error_importar_midi); return; }
				List<ImportaMidi.Pista> elegibles = new ArrayList<>();
				for (ImportaMidi.Pista pista : pistasFinal) if (pista.elegible()) elegibles.add(pista);
				// If no track is eligible, nothing is shown.
				if (elegibles.isEmpty()) return;
				mostrarSelectorPistas(elegibles, elegidas, nuevas -> {
					List<String> claves = new ArrayList<>();
					for (ImportaMidi.Pista pista : nuevas) claves.add(pista.clave());
					// Reconversion runs off the UI thread, and the list reloads afterwards whether
					// or not it succeeded.
					new Thread(() -> {
						try { ImportaMidi.reconvierte(actividad, "midis/" + cancion.getName(), claves); }
						catch (Throwable fallo) { FirebaseCrashlytics.getInstance().recordException(fallo); }
						actividad.runOnUiThread(() -> { if (isAdded()) recargarLista(); });
					}).start();
				});
			});
		}).start();
	}

	// Carga los archivos .mid de la carpeta de importados.
	private void cargarArchivos() {
		archivosMidi.clear();
		File carpeta = ImportaMidi.carpeta(requireContext());
		// The match is case-insensitive, so "SONG.MID" is listed too. listFiles returns null when
		// the folder cannot be listed, which leaves the list empty.
		File[] midis = carpeta.listFiles((dir, name) -> name.toLowerCase().endsWith(".mid"));
		if (midis != null) {
			archivosMidi.addAll(Arrays.asList(midis));
			// Más recién modificado arriba.
			Collections.sort(archivosMidi, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
		}
	}

	// Menú de una fila: “Cambiar pistas”, renombrar, borrar.
	private void mostrarMenuArchivo(final File archivo, final String nombre) {
		FragmentActivity activity = requireActivity();
		// Item indexes 0, 1 and 2 map to the branches below, so this array's order must match
		// them.
		String[] opciones = {getString(R.string.cambiar_pistas_midi), getString(R.string.rename), getString(R.string.delete)};
		AlertDialog.Builder opcionesDialog = new AlertDialog.Builder(activity);
		opcionesDialog.setTitle(nombre);
		opcionesDialog.setItems(opciones, (dd, which) -> {
			if (which == 0) elegirPistasYReconvertir(archivo);
			else if (which == 1) renombrarArchivo(archivo, nombre);
			else confirmarBorrado(archivo, nombre);
		});
		opcionesDialog.setNegativeButton(android.R.string.cancel, null);
		DialogoGlass.muestraDialogoGlass(opcionesDialog);
	}

	// Diálogo de multi-selección de pistas: las elegidas vienen arriba y el
	// mínimo es una.
	static AlertDialog crearDialogoPistas(Activity actividad, List<ImportaMidi.Pista> pistas, List<ImportaMidi.Pista> preElegidas, final Consumer<List<ImportaMidi.Pista>> alElegir) {
		Set<String> clavesElegidas = new HashSet<>();
		for (ImportaMidi.Pista pista : preElegidas) clavesElegidas.add(pista.clave());
		List<ImportaMidi.Pista> lista = new ArrayList<>(pistas);
		// Pre-chosen tracks come first, and within each group the track with more notes comes
		// first. Example: A(chosen, 10 notes), B(50), C(chosen, 30) sorts to C, A, B.
		lista.sort((a, b) -> {
			boolean ea = clavesElegidas.contains(a.clave()), eb = clavesElegidas.contains(b.clave());
			if (ea != eb) return ea ? -1 : 1;
			return Integer.compare(b.notas, a.notas);
		});
		String[] nombres = new String[lista.size()];
		final boolean[] marcadas = new boolean[lista.size()];
		Map<String, Integer> cuantos = new HashMap<>();
		for (int i = 0; i < lista.size(); i++) {
			ImportaMidi.Pista pista = lista.get(i);
			// The label is the instrument name for the track's program, prefixed by the track name
			// when that is not empty.
			String etiqueta = InstrumentosGM.nombre(pista.programa, false);
			if (!pista.nombre.isEmpty()) etiqueta = pista.nombre + "  ·  " + etiqueta;
			nombres[i] = etiqueta;
			// Counts how often each label occurs, for the numbering below.
			cuantos.merge(etiqueta, 1, Integer::sum);
			marcadas[i] = clavesElegidas.contains(pista.clave());
		}
		// Las etiquetas repetidas se numeran para distinguirlas.
		Map<String, Integer> enumeradas = new HashMap<>();
		for (int i = 0; i < nombres.length; i++) {
			// Only labels that occur more than once get a running number, taken from merge's
			// returned count. Two "Piano" labels become "Piano 1" and "Piano 2"; single labels
			// stay unchanged.
			if (cuantos.get(nombres[i]) > 1) nombres[i] += " " + enumeradas.merge(nombres[i], 1, Integer::sum);
		}
		AlertDialog.Builder dialogo = new AlertDialog.Builder(actividad);
		dialogo.setTitle(R.string.elige_pistas_midi);
		// The listener keeps marcadas in step with the checkboxes, and the OK button reads that
		// same array.
		dialogo.setMultiChoiceItems(nombres, marcadas, (d, which, marcada) -> marcadas[which] = marcada);
		dialogo.setPositiveButton(R.string.ok, (d, w) -> {
			List<ImportaMidi.Pista> elegidas = new ArrayList<>();
			for (int i = 0; i < lista.size(); i++) if (marcadas[i]) elegidas.add(lista.get(i));
			// Si no se marca ninguna, se usa la primera de la lista.
			if (elegidas.isEmpty()) elegidas.add(lista.get(0));
			alElegir.accept(elegidas);
		});
		dialogo.setNegativeButton(android.R.string.cancel, null);
		return DialogoGlass.muestraDialogoGlass(dialogo);
	}

	// Logica para obtener el nombre real del archivo seleccionado.
	private String obtenerNombreArchivo(Uri uri) {
		String nombre = null;
		try (Cursor cursor = requireActivity().getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
			if (cursor != null && cursor.moveToFirst()) nombre = cursor.getString(0);
		} catch (Exception ignored) {}
		// Falls back to the URI's last path segment when the provider gives no display name;
		// either way the result passes through nombreSeguro.
		return ImportaMidi.nombreSeguro(nombre == null ? uri.getLastPathSegment() : nombre);
	}

	// Renombrar archivo
	private void renombrarArchivo(final File archivo, String nombreActual) {
		final Activity actividad = requireActivity();
		EditText entrada = new EditText(actividad);
		entrada.setText(nombreActual);
		entrada.setSelectAllOnFocus(true);
		AlertDialog.Builder dialog = new AlertDialog.Builder(actividad);
		dialog.setTitle(R.string.rename);
		dialog.setView(entrada);
		dialog.setPositiveButton(R.string.ok, (d, w) -> {
			// The typed text is passed through nombreSeguro and ".mid" is appended, so "Mi tema"
			// becomes nombreSeguro("Mi tema") + ".mid".
			String nuevo = ImportaMidi.nombreSeguro(entrada.getText().toString()) + ".mid";
			File destino = new File(archivo.getParentFile(), nuevo);
			// An existing target is refused, and that includes keeping the current name, since the
			// target is then the file itself.
			if (destino.exists() || !archivo.renameTo(destino)) { mostrarError(R.string.error); return; }
			// El original se renombra junto con la canción.
			File originalViejo = ImportaMidi.original(actividad, archivo.getName());
			// The original is moved only after the song's rename has succeeded, and it keeps the
			// song's new file name.
			if (originalViejo.exists()) originalViejo.renameTo(ImportaMidi.original(actividad, nuevo));
			recargarLista();
		});
		dialog.setNegativeButton(android.R.string.cancel, null);
		DialogoGlass.muestraDialogoGlass(dialog);
	}

	/**
	 * Saves the list state and ends the activity with the chosen path, mode and hand. Nothing
	 * happens if the fragment is already detached.
	 */
	private void devolverResultado(String rutaMidi, String modoLeccion, int manoLeccion) {
		if (getActivity() == null) return;

		// Preferencias
		SharedPreferences.Editor editor = getActivity().getSharedPreferences("Preferencias", Context.MODE_PRIVATE).edit();
		// barraScroll.fija() runs before paraGuardar(), and that value is stored under
		// scrollPantallaMidis, which onViewCreated reads back.
		if (barraScroll != null) { barraScroll.fija(); editor.putInt("scrollPantallaMidis", barraScroll.paraGuardar()); }
		// Records tab 1 as the selected tab.
		editor.putInt("tabSeleccionada", 1);
		editor.apply();

		// IDA: se empaquetan los datos con un mensaje unico ("nombre_archivo")
		Intent data = new Intent();
		data.putExtra("nombre_archivo", rutaMidi); // Asi es como la otra activida sabe lo que elegiste
		data.putExtra("codigo", CODIGO_LISTADO_MIDI);
		data.putExtra("modo_leccion", modoLeccion);
		data.putExtra("mano", manoLeccion);

		// * RESULT_OK es el sello de "todo salio bien".
		getActivity().setResult(Activity.RESULT_OK, data);

		// VUELTA: finish() cierra esta activity y el control vuelve a donde estabamos.
		getActivity().finish();
		// Zero animations make the activity close without a transition.
		getActivity().overridePendingTransition(0, 0);
	}

	private void abrirMidi(final File archivo, final String nombre) {
		final String rutaInt = "midis/" + archivo.getName();
		boolean manos = false;
		try (FileInputStream stream = new FileInputStream(archivo)) {
			// Only twoHands is used. A parse failure leaves it false, so the hand dialog is
			// skipped and mano is 0.
			manos = MidiScore.parseStream(stream).twoHands;
		} catch (Exception e) {
			FirebaseCrashlytics.getInstance().recordException(e);
		}
		final boolean dosManos = manos;
		FragmentoDemos.showLessonDialog(requireActivity(), nombre, rutaInt, modo -> {
			// Listening mode, or a one-hand score, returns straight away with mano 0; otherwise
			// the hand dialog supplies the value.
			if (modo.equals("escuchar") || !dosManos) {
				devolverResultado(rutaInt, modo, 0);
			} else {
				FragmentoDemos.showHandDialog(requireActivity(), mano -> devolverResultado(rutaInt, modo, mano));
			}
		});
	}

	// Muestra el diálogo de elección de pistas.
	private void mostrarSelectorPistas(List<ImportaMidi.Pista> pistas, List<ImportaMidi.Pista> preElegidas, final Consumer<List<ImportaMidi.Pista>> alElegir) {
		// Static dialog builder bound to this fragment's activity.
		crearDialogoPistas(requireActivity(), pistas, preElegidas, alElegir);
	}

	// Guarda el MIDI importado con las pistas elegidas en otro hilo.
	private void guardarImportacion(final byte[] datos, final String nombre, List<ImportaMidi.Pista> elegidas) {
		final Activity actividad = requireActivity();
		final List<String> claves = new ArrayList<>();
		// Keys are collected on the UI thread before the background thread starts.
		for (ImportaMidi.Pista pista : elegidas) claves.add(pista.clave());
		new Thread(() -> {
			String archivoCorto = null;
			try {
				// A null result or an exception leaves archivoCorto null, and the UI step then
				// shows the import error.
				archivoCorto = ImportaMidi.guarda(actividad, datos, nombre, claves);
			} catch (Throwable fallo) {
				FirebaseCrashlytics.getInstance().recordException(fallo);
			}
			final String cortoFinal = archivoCorto;
			actividad.runOnUiThread(() -> {
				// Se avisa a la actividad para que refresque sus fragmentos.
				if (actividad instanceof ListadoPlayParaFragmentos && !actividad.isFinishing()) {
					((ListadoPlayParaFragmentos) actividad).refrescarFragmentos();
				}
				if (!isAdded()) return;
				if (cortoFinal == null) { mostrarError(R.string.error_importar_midi); return; }
				Bundle params = new Bundle();
				// Logs how many tracks were chosen for the import.
				params.putLong("pistas", claves.size());
				FirebaseAnalytics.getInstance(actividad).logEvent("importa_midi", params);
				recargarLista();
				Toast.makeText(actividad, R.string.midi_importado, Toast.LENGTH_SHORT).show();
			});
		}).start();
	}

	// Recarga únicamente la lista de la biblioteca.
	void recargarLista() {
		// Returns early until the view exists and the fragment is attached.
		if (listaLayout == null || getActivity() == null) return;
		cargarArchivos();
		listaLayout.removeAllViews();
		FragmentActivity activity = requireActivity();
		// The import row is always the first child, even when the folder holds no files.
		listaLayout.addView(crearBotonImportar(activity, this::lanzarSelectorArchivos));
		// Rows are added through lote, and fillRow is called once after the loop.
		VistasGlass.ViewBatch lote = new VistasGlass.ViewBatch(listaLayout);

		for (File archivo : archivosMidi) {
			final String rutaInt = "midis/" + archivo.getName();
			final String nombre = archivo.getName().substring(0, archivo.getName().length() - 4);

			LinearLayout row = VistasGlass.createRow(activity);
			row.addView(VistasGlass.createBadge(activity, "♪"));
			// The stars shown are read under the same "midis/" path that devolverResultado sends
			// back.
			row.addView(VistasGlass.createTitleBlock(activity, nombre, LessonProgress.starsText(LessonProgress.getBestStars(activity, rutaInt)), 0xFF4DD0E1));

			View moreBtn = VistasGlass.createIconView(activity, R.drawable.ic_more_vert, Color.WHITE);
			row.addView(moreBtn);
			// Tapping the row opens the lesson, while the more button opens the rename, delete and
			// track menu.
			row.setOnClickListener(v -> abrirMidi(archivo, nombre));
			moreBtn.setOnClickListener(v -> mostrarMenuArchivo(archivo, nombre));
			lote.addCell(row);
		}
		lote.fillRow();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful picker result with a URI is handled; a cancel does nothing.
		if (requestCode == 4711 && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
			Uri uri = data.getData();
			final Activity actividad = requireActivity();
			final String nombre = obtenerNombreArchivo(uri);
			// Filtro estricto de extensión
			if (!ImportaMidi.extensionValida(leerColumna(uri, OpenableColumns.DISPLAY_NAME))) {
				mostrarError(R.string.error_importar_midi);
				return;
			}
			// The size is -1 when the provider reports none, and it is passed to leeTodo.
			final long tamano = obtenerTamano(uri); // Recuperamos el tamaño
			new Thread(() -> {
				List<ImportaMidi.Pista> pistas = null;
				byte[] datosParaGuardar = null;
				try {
					datosParaGuardar = ImportaMidi.leeTodo(actividad.getContentResolver().openInputStream(uri), tamano);
					// The bytes must pass esMidi before parsing; otherwise pistas stays null and
					// the error dialog shows.
					if (ImportaMidi.esMidi(datosParaGuardar)) {
						MidiFile midi = new MidiFile(new ByteArrayInputStream(datosParaGuardar));
						pistas = ImportaMidi.pistas(midi);
					}
				} catch (Throwable fallo) {
					// Throwable: también se registran errores como la falta de memoria.
					FirebaseCrashlytics.getInstance().recordException(fallo);
				}

				final byte[] finalDatos = datosParaGuardar;
				final List<ImportaMidi.Pista> pistasFinal = pistas;

				actividad.runOnUiThread(() -> {
					// The tab may have been closed while the file was being read.
					if (!isAdded()) return; // La pestaña ya no existe: nada que mostrar

					if (finalDatos != null && pistasFinal != null) {
						List<ImportaMidi.Pista> elegibles = new ArrayList<>();
						for (ImportaMidi.Pista pista : pistasFinal) if (pista.elegible()) elegibles.add(pista);
						if (elegibles.isEmpty()) { mostrarError(R.string.midi_sin_pistas); return; }
						// A single eligible track is saved without a dialog. Otherwise the dialog
						// pre-marks porDefecto, which is computed from all tracks and not just the
						// eligible ones.
						if (elegibles.size() == 1) guardarImportacion(finalDatos, nombre, elegibles);
						else mostrarSelectorPistas(elegibles, ImportaMidi.porDefecto(pistasFinal), elegidas -> guardarImportacion(finalDatos, nombre, elegidas));
					} else {
						mostrarError(R.string.error_importar_midi);
					}
				});
			}).start();
		}
	}

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
		// Uses the shared "listado" layout; its title and container are looked up by id in
		// onViewCreated.
		return inflater.inflate(R.layout.listado, container, false);
	}

	// Logica para consultar en Android una columna concreta del archivo.
	private String leerColumna(Uri uri, String column) {
		try (Cursor cursor = requireActivity().getContentResolver().query(uri, new String[]{column}, null, null, null)) {
			// Returns null for no row, a null column, or any query exception.
			if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) return cursor.getString(0);
		} catch (Exception ignored) {}
		return null;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Returning from the picker clears the flag, and the reload picks up changes made while
		// away, such as new star ratings.
		GestorAnuncios.get().setEligiendoArchivos(false);
		recargarLista();
	}

	// Logica para obtener el tamaño real del archivo de forma segura.
	private long obtenerTamano(Uri uri) {
		try {
			String sizeStr = leerColumna(uri, OpenableColumns.SIZE);
			// -1 covers both a missing size and a value that is not numeric.
			return sizeStr == null ? -1 : Long.parseLong(sizeStr);
		} catch (NumberFormatException ignored) {}
		return -1;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		TextView tituloListado = view.findViewById(brirora.lib.social.R.id.titleListado);
		// The title view is optional in the layout.
		if (tituloListado != null) tituloListado.setText(R.string.pestana_midi);

		listaLayout = view.findViewById(brirora.lib.social.R.id.listado);
		barraScroll = view.findViewById(R.id.scrollBarra);

		// The list is built before vuelveA receives the saved position, so the content is already
		// there.
		recargarLista();

		if (barraScroll != null) {
			SharedPreferences prefs = requireActivity().getSharedPreferences("Preferencias", Context.MODE_PRIVATE);
			barraScroll.vuelveA(prefs.getInt("scrollPantallaMidis", 0));
		}
		// Runs last because it needs listaLayout, set above, to post the dialog.
		abrirLeccionPendiente();
	}
}
