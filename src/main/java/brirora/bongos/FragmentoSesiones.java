/*
 * Lists the recorded sessions, which are the .mid files in the app's private files directory,
 * sorted by name, as glass rows. Tapping a row returns the chosen file to the calling activity;
 * each row's popup menu can rename, delete, publish as video, or export to the Download folder.
 * MP3, OGG and WAV exports follow a fixed path: exportWithPermissionCheck, then startExport, whose
 * worker thread decodes through BASSMIDI into an encoder and writes progressFraction.
 * muestraProgreso's polling thread reads that value to move the bar and close the dialog, and
 * muestraDialogoExportar then offers to share the file. As a VideoPublicador.Mezclador, mezcla
 * sets the one-shot pendingFilePath before calling startExport, which renders a WAV there with no
 * dialogs and reports through progresoMezcla. onPause waits on the app's task runner for the last
 * export thread, then stops and frees BASS.
 */
package brirora.bongos;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import brirora.lib.anuncios.GestorAnuncios;
import brirora.piano.solo.hd.R;

import com.un4seen.bass.BASS;
import com.un4seen.bass.BASSMIDI;
import com.un4seen.bass.BASSenc;
import com.un4seen.bass.BASSenc_MP3;
import com.un4seen.bass.BASSenc_OGG;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Timer;
import java.util.TimerTask;

import utilidades.ConstantesYBancos;

/**
 * Shown as a tab of the sessions screen; a VideoPublicador can also use it to render a session's
 * audio to a WAV file.
 */
public class FragmentoSesiones extends Fragment implements VideoPublicador.Mezclador {
	/**
	 * Its position is saved under "scrollPantallaSesiones" in onPause and finishWithSession, and
	 * restored in onActivityCreated.
	 */
	ListaQueRecuerda scrollBar;
	TextView titleView;
	/**
	 * Emptied and refilled by refreshSessionList on every change.
	 */
	LinearLayout listContainer;
	MyApplication app; // the export thread reads files, prefs and assets through it, as the fragment may be detached by then
	/**
	 * Base names without ".mid", sorted; null when no .mid exists. Row and menu indexes point into
	 * this array, so creaListaFicheros must be followed by refreshSessionList after any change on
	 * disk.
	 */
	String[] sessionNames;
	/**
	 * Decode stream of the export under way. cargaFuenteCodificacion attaches fonts to this field
	 * rather than to a parameter, so the field must be assigned before that call.
	 */
	int streamHandle;
	private int progressValue; // Percent 0..100 of export/dialog animation. Distinct from progressFraction (0f..1f).
	private ProgressBar progressBar;
	private AlertDialog progressDialog;

	/**
	 * Format codes passed through the menus, startExport and muestraDialogoExportar; they choose
	 * the file extension and the share MIME type.
	 */
	public final int FORMATO_MP3 = 0;
	public final int FORMATO_OGG = 1;
	public final int FORMATO_MID = 2;
	public final int FORMATO_WAV = 3;

	/**
	 * requestCodeGeneral is used by checkStoragePermission; the other two are used by
	 * exportWithPermissionCheck. onRequestPermissionsResult takes no action on any of them, so the
	 * user picks the option again after granting.
	 */
	final int requestCodeGeneral = 1305;
	final int requestCodeMp3 = 1306;
	final int requestCodeOther = 1307;

	/**
	 * Index into sessionNames that the context-menu export items act on.
	 */
	int selectedIndex;

	/**
	 * One-element array rebuilt by each cargaFuenteCodificacion call; its element stays null when
	 * no font loaded.
	 */
	private BASSMIDI.BASS_MIDI_FONTEX[] midiFonts;

	/**
	 * Set by creaListaFicheros; setUserVisibleHint shows the no_files toast when it is false.
	 */
	Boolean hasFiles = false;

	private Handler handler = new Handler();

	// --- Video publication (mix WAV solicitado por VideoPublicador) ---
	VideoPublicador publisher;
	private volatile String pendingFilePath = null; // fichero WAV destino si es una mezcla
	private volatile int mixProgress = 0;           // 0..99 mientras BASS codifica, 100 al cerrar
	private volatile boolean mixFailed = false;
	private Thread hiloExportacion; // hilo de la ultima exportacion; onPause espera a que acabe
	/**
	 * Written on the UI side (the progress dialog's Cancel button or cancelaMezcla) and read by
	 * the encode loop between chunks. The loop puts it back to false when it acts on it, so the
	 * next export starts uncancelled.
	 */
	volatile boolean cancelRequested = false;
	volatile float progressFraction = 0;   // 0f..1f, reported by the BASS encode thread; drives the export dialog UI
	private Handler uiHandler = new Handler();     // posts progress ticks to the UI thread

	/** Convierte progressFraction (0..1) a porcentaje (0..100) para el dialogo de progreso. */
	private int getProgressPercent() {
		// Truncates, so 0.437f gives 43. It reaches 100 only when the fraction is exactly 1f,
		// which the export thread sets on finish and on cancel; that is what ends
		// muestraProgreso's loop.
		return (int)(progressFraction * 100);
	}
	

	public static FragmentoSesiones newInstance()
	{
		return new FragmentoSesiones();
	}
	
	/**
	 * Sorts the array in place with String.compareTo, which is case-sensitive and by character
	 * code, and returns the same array; null passes straight through. Names that start with the
	 * yyyyMMdd_HHmmss stamp therefore sort oldest first.
	 */
	public static String[] ordenaFicheros(String[] ficheros)
	{
		if (ficheros!=null)
		{
			Arrays.sort(ficheros, new Comparator() {
			    public int compare(Object o1, Object o2) {
			    	return compareStrings((String) o1, (String) o2);
			    }
			    public int compareStrings (String o1, String o2) {   
			    	return o1.compareTo(o2);
			    }
			});
			
		}
		return ficheros;
	}
	
	/**
	 * Reads the user's four sound settings, with defaults 40, 25, 0 and 85, and sends the same
	 * events to all 16 MIDI channels, so every channel of the export gets the same settings.
	 */
	private void applyMidiControllers(int stream) {
		SharedPreferences cfg = app.getSharedPreferences("Preferencias", Context.MODE_PRIVATE);
		int reverbValue = cfg.getInt("valorReverb", 40);
		int chorusValue = cfg.getInt("valorChorus", 25);
		int transposeRaw = cfg.getInt("valorTranspose", 0);
		int releaseValue = cfg.getInt("valorRelease", 85);

		// The stored transpose is a signed offset around 0, and the event receives it shifted by
		// 100: -2 becomes 98, and 0 becomes 100.
		int trasposeMidi = transposeRaw + 100;

		// Eventos BASSMIDI: reverb, chorus, transposicion y release
		for (int ch = 0; ch < 16; ch++) {
			BASSMIDI.BASS_MIDI_StreamEvent(stream, ch, BASSMIDI.MIDI_EVENT_REVERB, reverbValue);
			BASSMIDI.BASS_MIDI_StreamEvent(stream, ch, BASSMIDI.MIDI_EVENT_CHORUS, chorusValue);
			BASSMIDI.BASS_MIDI_StreamEvent(stream, ch, BASSMIDI.MIDI_EVENT_TRANSPOSE, trasposeMidi);
			BASSMIDI.BASS_MIDI_StreamEvent(stream, ch, BASSMIDI.MIDI_EVENT_RELEASE, releaseValue);
		}
	}

	/** Convierte dp a píxeles usando la densidad del dispositivo. */
	private int dpToPx(int dp) {
		// With density 2.75, 16 dp gives round(44.0) = 44 px.
		return Math.round(dp * getResources().getDisplayMetrics().density);
	}

	/** Extrae la fecha/hora legible del nombre de sesión (formato yyyyMMdd_HHmmss), o null. */
	private String formatSessionDate(String sessionName) {
		// Only names that start with eight digits, an underscore and six digits are parsed;
		// others, such as renamed sessions, get null. Parsing uses Locale.ROOT so the digit
		// pattern reads the same everywhere, while the output uses the device locale with a MEDIUM
		// date and SHORT time.
		if (sessionName == null || !sessionName.matches("^\\d{8}_\\d{6}.*")) return null;
		try {
			java.text.SimpleDateFormat in = new java.text.SimpleDateFormat("yyyyMMdd_HHmmss", java.util.Locale.ROOT);
			// The first 15 characters are the 8+1+6 stamp; any suffix after it is ignored.
			java.util.Date date = in.parse(sessionName.substring(0, 15));
			if (date == null) return null;
			return java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.MEDIUM, java.text.DateFormat.SHORT).format(date);
		} catch (Exception e) {
			return null;
		}
	}

	/** Menú glass (iconos) con las opciones de una sesión, anclado al botón ⋮. */
	private void showItemMenu(final View anchor, final int index) {
		// Inflated with no parent and measured UNSPECIFIED to get the popup's height before it is
		// shown, so the code can choose between opening downward and upward.
		View menuView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_menu_glass_sesiones, null);
		menuView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		int popupHeight = menuView.getMeasuredHeight();

		int[] loc = new int[2];
		anchor.getLocationOnScreen(loc);
		int buttonTop = loc[1];
		int screenHeight = getResources().getDisplayMetrics().heightPixels;
		// Example: a button top at 1800 with height 120 and a popup of 400 gives 2320, which is
		// more than a 2200 screen, so the menu opens upward.
		boolean fitsBelow = (buttonTop + popupHeight + anchor.getHeight()) <= screenHeight;

		final PopupWindow popup = new PopupWindow(menuView, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popup.setElevation(10);
		popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		// Each option closes the popup before acting. index was captured when the menu was built;
		// rename and delete rebuild the list, so any later popup gets fresh indexes.
		menuView.findViewById(R.id.opcion_rename).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				popup.dismiss();
				showRenameDialog(index);
			}
		});
		// The video option is handled by PublishVideoClickListener, which creates a
		// VideoPublicador with this fragment as its mixer.
		menuView.findViewById(R.id.opcion_publicar_video).setOnClickListener(
				new PublishVideoClickListener(this, popup, index));
		menuView.findViewById(R.id.opcion_export_mp3).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				popup.dismiss();
				exportWithPermissionCheck(sessionNames[index], FORMATO_MP3);
			}
		});
		menuView.findViewById(R.id.opcion_export_ogg).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				popup.dismiss();
				exportWithPermissionCheck(sessionNames[index], FORMATO_OGG);
			}
		});
		menuView.findViewById(R.id.opcion_export_wav).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				popup.dismiss();
				exportWithPermissionCheck(sessionNames[index], FORMATO_WAV);
			}
		});
		menuView.findViewById(R.id.opcion_export_midi).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				popup.dismiss();
				// MIDI export skips BASS and the progress dialog. If permission is missing, a
				// request starts and the user must tap again; otherwise muestraDialogoExportar
				// does the copy itself.
				if (!checkStoragePermission()) { return; }
				Toast.makeText(getActivity(), getString(R.string.exporting_midi_toast, sessionNames[index]),
						Toast.LENGTH_SHORT).show();
				muestraDialogoExportar(sessionNames[index], FORMATO_MID);
			}
		});
		menuView.findViewById(R.id.opcion_delete).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				popup.dismiss();
				confirmDeleteSession(index);
			}
		});

		if (fitsBelow) {
			popup.setAnimationStyle(R.style.Animation_Popup_UnrollDown);
			// Below the anchor, the popup overlaps it by 20 px. Above, it is lifted by its own
			// height plus the anchor's, minus 10; for example, 400 and 120 give a y offset of
			// -510, so its bottom sits near the button's top.
			popup.showAsDropDown(anchor, 0, -20);
		} else {
			popup.setAnimationStyle(R.style.Animation_Popup_UnrollUp);
			popup.showAsDropDown(anchor, 0, -(popupHeight + anchor.getHeight()) + 10);
		}
	}

	/** Pregunta por el nuevo nombre y renombra el .mid de la sesión. */
	private void showRenameDialog(final int index) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.rename);
		builder.setMessage(R.string.typenewname);

		final EditText input = new EditText(getActivity());
		// Prefilled with the current name and fully selected, so typing replaces it.
		input.setText(sessionNames[index]);
		input.setSelectAllOnFocus(true);
		input.setGravity(Gravity.CENTER);
		InputFilter filtro = new InputFilter() {
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
				// Each inserted chunk is kept only if all of it is letters, digits, underscore or
				// hyphen; otherwise the whole chunk is dropped, so pasting "my song" inserts
				// nothing. Deletions arrive as an empty source and always pass.
				if (source.equals("") || source.toString().matches("[a-zA-Z0-9_-]+")) return source;
				return "";
			}
		};
		input.setFilters(new InputFilter[] { filtro });
		builder.setView(input);

		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				try {
					String newName = input.getText().toString().trim();
					// A name that is empty after trimming closes the dialog without changes.
					if (newName.isEmpty()) return;
					File dir = getActivity().getFilesDir();
					File from = new File(dir, sessionNames[index] + ".mid");
					File to = new File(dir, newName + ".mid");
					// Another session's name is reported as an error rather than overwritten.
					if (!to.equals(from) && to.exists()) {
						Toast.makeText(getActivity().getApplicationContext(), R.string.error_global, Toast.LENGTH_SHORT).show();
						return;
					}
					// The list is then reread from the files directory, so it shows whatever name
					// the file ends up with.
					if (from.exists()) from.renameTo(to);
					creaListaFicheros();
					refreshSessionList();
				} catch (Exception e) {
					Toast.makeText(getActivity().getApplicationContext(), R.string.error_global, Toast.LENGTH_SHORT).show();
				}
			}
		});
		builder.setNegativeButton(R.string.cancelButtonText, null);
		DialogoGlass.muestraDialogoGlass(builder);
	}

	/** Elige la sesión: guarda scroll y pestaña, devuelve el .mid al reproductor y cierra. */
	private void finishWithSession(int index) {
		SharedPreferences prefs = getActivity().getSharedPreferences("Preferencias", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// The scroll position is stored so that this tab opens where it was left, and tab 2 is
		// recorded as the selected tab.
		scrollBar.fija();
		editor.putInt("scrollPantallaSesiones", scrollBar.paraGuardar());
		editor.putInt("tabSeleccionada", 2);
		editor.apply();

		Intent i = new Intent();
		// The caller gets the file name with its extension, plus the fixed code, in the result
		// extras.
		i.putExtra("nombre_archivo", sessionNames[index] + ".mid");
		i.putExtra("codigo", 2311);
		getActivity().setResult(Activity.RESULT_OK, i);
		getActivity().finish();
		// overridePendingTransition(0, 0) turns off the closing animation.
		getActivity().overridePendingTransition(0, 0);
	}

	/**
	 * Demanda confirmación antes de borrar la grabación; si acepta, borra el .mid y
	 * refresca la lista.
	 */
	private void confirmDeleteSession(final int index) {
		// Seguridad ante requests tardíos/de borrado cuando el fragment ya detached.
		if (getActivity() == null || getActivity().isFinishing()) { return; }
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.delete);
		builder.setMessage(getString(R.string.confirm_delete_session, sessionNames[index]));
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// deleteFile returns true only when a file was removed, so the toast appears only
				// then. The list is rebuilt either way.
				if (getActivity().deleteFile(sessionNames[index] + ".mid")) {
					Toast.makeText(getActivity().getApplicationContext(), R.string.file_deleted, Toast.LENGTH_SHORT).show();
				}
				creaListaFicheros();
				refreshSessionList();
			}
		});
		builder.setNegativeButton(R.string.no, null);
		DialogoGlass.muestraDialogoGlass(builder);
	}

	// startExport(sessionName, formato) no pide permiso.
	// Para una mezcla (formato WAV + pendingFilePath != null) codifica a ese path;
	// si falla el arranque de BASS o la codificacion, marca mixFailed en vez de mostrar Toast.
	private boolean startExport(final String sessionName, final int formato) {
		// Reads and clears the one-shot mix target, so only the call made right after mezcla sees
		// it and any later user export finds null. It is cleared before the thread starts.
		final String mezclaPath = pendingFilePath;
		pendingFilePath = null;
		final boolean isMix = (mezclaPath != null);

		// BASS is initialized only when not already started; onPause frees it, so the first export
		// after each pause initializes it again on the default device (-1) at 44100 Hz.
		if (BASS.BASS_IsStarted() == 0) {
			BASS.BASS_SetConfig(27, 4);
			BASS.BASS_SetConfig(53, 4);
			if (!BASS.BASS_Init(-1, 44100, 0)) {
				// For a mix, failures set mixFailed, which progresoMezcla reports as -1; a user
				// export shows an error toast instead.
				if (isMix) { mixFailed = true; return false; }
				Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_global), Toast.LENGTH_SHORT).show();
				return false;
			}
			if (!BASS.BASS_Start()) {
				if (isMix) { mixFailed = true; return false; }
				Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_global), Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		// Only user exports get the progress dialog; a mix reports through mixProgress.
		if (!isMix) {
			muestraProgreso();
		}

		final Runnable runnable = new Runnable() {
			public void run() {
				// The 20000-byte buffer is reused for every chunk and its contents are never read
				// here. Pulling data through the decode stream is what feeds the encoder attached
				// to that stream.
				ByteBuffer bb = ByteBuffer.allocateDirect(20000);

				String fuentePath = app.getFilesDir() + "/" + sessionName + ".mid";
				java.io.File fuenteEnteros = new File(app.getCacheDir(), "exportar_" + sessionName + ".mid");
				// Tries to write a copy of the session with whole chords into the cache directory
				// and decodes that copy if it succeeds, otherwise the original file. Every exit
				// path of this thread deletes the copy.
				if (ExportadorMidi.escribeConAcordesEnteros(new java.io.File(fuentePath), fuenteEnteros)) {
					fuentePath = fuenteEnteros.getAbsolutePath();
				} else {
					fuenteEnteros = null;
				}
				// The BASS_STREAM_DECODE flag means the stream is not played; its data comes out
				// only through ChannelGetData.
				streamHandle = BASSMIDI.BASS_MIDI_StreamCreateFile(fuentePath, 0, 0, BASS.BASS_STREAM_DECODE, 0);
				// Fonts and controllers both act on streamHandle, so they must follow its
				// creation.
				cargaFuenteCodificacion();
				applyMidiControllers(streamHandle);

				Efectos fx = new Efectos(streamHandle, app);
				fx.ponTodosEfectos();

				int encHandle = 0;
				if (formato == FORMATO_MP3)
					encHandle = BASSenc_MP3.BASS_Encode_MP3_StartFile(streamHandle, null, 0,
							Environment.getExternalStorageDirectory() + "/Download/" + sessionName + ".mp3");
				else if (formato == FORMATO_OGG)
					encHandle = BASSenc_OGG.BASS_Encode_OGG_StartFile(streamHandle, null, 0,
							Environment.getExternalStorageDirectory() + "/Download/" + sessionName + ".ogg");
				else if (formato == FORMATO_WAV) {
					// Mezcla WAV al path pedido; export normal al directorio de descargas y sessionName.wav
					String outPath = isMix ? mezclaPath
							: Environment.getExternalStorageDirectory() + "/Download/" + sessionName + ".wav";
					encHandle = BASSenc.BASS_Encode_Start(streamHandle, outPath, BASSenc.BASS_ENCODE_PCM, null, null);
				}

				// For a mix, a failed encoder start frees the stream, removes the temporary copy,
				// marks the failure and ends the thread, leaving mixProgress below 100.
				if (encHandle == 0 && isMix) {
					// No se pudo iniciar la codificacion de la mezcla; marcar fallo.
					mixFailed = true;
					BASS.BASS_StreamFree(streamHandle);
					if (fuenteEnteros != null) fuenteEnteros.delete();
					return;
				}

				// Progress is the byte position over this total length; for example, 2,500,000 of
				// 10,000,000 gives 0.25, which shows as 25 on the bar and sets mixProgress to 25.
				long len = BASS.BASS_ChannelGetLength(streamHandle, BASS.BASS_POS_BYTE);
				int b; // contador de bytes generados por la decodificacion
				do {
					// Cancel is checked before each chunk, so it takes effect within one
					// 20000-byte decode.
					if (isCancelRequested()) {

						setCancelRequested(false);
						BASSenc.BASS_Encode_Stop(streamHandle);
						BASS.BASS_StreamFree(streamHandle);
						if (fuenteEnteros != null) fuenteEnteros.delete();
						// 1f ends the progress thread's loop, as a finished export does.
						setProgressFraction(1f);

						// Rebuilds the output name from the format so the partial file in Download
						// can be removed.
						String fichero = "";
						if (formato == FORMATO_MP3) fichero = sessionName + ".mp3";
						else if (formato == FORMATO_OGG) fichero = sessionName + ".ogg";
						else if (formato == FORMATO_WAV) fichero = sessionName + ".wav";

						try {
							// The partial file is where the encoder wrote it.
							new File(isMix ? mezclaPath : Environment.getExternalStorageDirectory() + "/Download/" + fichero).delete();
							return;
						} catch (Exception e) {
							// fallo a borrar el fichero
						}
						break;
					}

					// Returns the number of bytes decoded, or -1 at the end or on error, which
					// ends the loop.
					b = BASS.BASS_ChannelGetData(streamHandle, bb, 20000); // decode some data
					float posFloat = BASS.BASS_ChannelGetPosition(streamHandle, BASS.BASS_POS_BYTE);
					float lenFloat = len;
					float progresoAccuFloat = posFloat / lenFloat;

					setProgressFraction(progresoAccuFloat);
					// Capped at 99 while decoding, so 100 always means the encoder was stopped and
					// the file closed.
					if (isMix) mixProgress = Math.min(99, (int) (progresoAccuFloat * 100));

				}
				while (b >= 0); // still getting data (b=-1 is error)

				// The encoder is stopped, which closes the output file, before the stream it is
				// attached to is freed.
				BASSenc.BASS_Encode_Stop(streamHandle);

				BASS.BASS_StreamFree(streamHandle);
				if (fuenteEnteros != null) fuenteEnteros.delete();

				// Setting 1f ends muestraProgreso's polling loop, which then closes the dialog.
				setProgressFraction(1f);

				if (isMix) {
					mixProgress = 100;
				} else {
					// A user export then shows the location and share dialog; for a mix,
					// VideoPublicador learns the outcome by polling progresoMezcla.
					muestraDialogoExportar(sessionName, formato);
				}
			}
		}; // Runnable

		// The thread is kept in a field so that onPause can join it before freeing BASS.
		hiloExportacion = new Thread(runnable);
		hiloExportacion.start();
		// Returns false on every path; callers in this class ignore the value.
		return false;
	}
	
	/** Pinta la lista de sesiones con filas glass. */
	void refreshSessionList() {
		// Rebuilt from scratch on each call; a null or empty sessionNames leaves the container
		// empty.
		listContainer.removeAllViews();
		if (sessionNames == null || sessionNames.length == 0) return;

		int textColor = getResources().getColor(R.color.blanco);
		int padH = dpToPx(16), padV = dpToPx(12);

		// Each row goes into a VistasGlass batch bound to listContainer, and fillRow is called
		// once after the loop.
		VistasGlass.ViewBatch cellBatch = new VistasGlass.ViewBatch(listContainer);
		for (int x = 0; x < sessionNames.length; x++) {
			LinearLayout row = VistasGlass.createRow(getActivity());
			row.addView(VistasGlass.createBadge(getActivity(), "♪"));
			// The subtitle comes from formatSessionDate and is null for unstamped names.
			// 0x99ffffff is white at 0x99/0xff, about 60% alpha.
			row.addView(VistasGlass.createTitleBlock(getActivity(), sessionNames[x],
					formatSessionDate(sessionNames[x]), 0x99ffffff));

			// A final copy of the loop index for the two lambdas.
			final int i = x;
			// La fila completa abre la sesión
			row.setOnClickListener(v -> finishWithSession(i));
			View more = VistasGlass.createIconView(getActivity(), R.drawable.ic_more_vert, android.graphics.Color.WHITE);
			row.addView(more);
			more.setOnClickListener(v -> showItemMenu(v, i));

			cellBatch.addCell(row);
		}
		cellBatch.fillRow();
	} // refreshSessionList()

	// ======================================================================
	// VideoPublicador.Mezclador — mezcla WAV a fichero
	// ======================================================================

	@Override
	public void mezcla(String baseName, File wavOut) {
		// Resets the failure flag and progress, then sets the target path. startExport reads and
		// clears that path, so it must be set immediately before the call.
		mixFailed = false;
		mixProgress = 0;
		pendingFilePath = wavOut.getAbsolutePath();
		startExport(baseName, FORMATO_WAV);
	}

	@Override
	public int progresoMezcla() {
		// Returns -1 on failure, 0..99 while rendering, and 100 once the WAV file is closed.
		if (mixFailed) return -1;
		return mixProgress;
	}

	@Override
	public void cancelaMezcla() {
		// Uses the same flag as the dialog's Cancel button; the encode loop then deletes the
		// partial WAV at the mix path.
		setCancelRequested(true);
	}

	/**
	 * Loads one SoundFont: the user's own file when "cargadoSFusuario" is set, otherwise the
	 * bundled asset for the chosen pack. It then attaches the font to streamHandle. It reads
	 * everything through app because it runs on the export thread.
	 */
	public void cargaFuenteCodificacion() {
		SharedPreferences prefe = app.getSharedPreferences("Preferencias", Context.MODE_PRIVATE);

		int packElegido = prefe.getInt("pack_elegido", 0);
		boolean sonidoUsuario = prefe.getBoolean("cargadoSFusuario", false);
		int sfHandle = 0;

		if (sonidoUsuario == true) {
			String rutaSF=prefe.getString("sfusuario", "");

			File f=new File(rutaSF);
			// A stored user font file that no longer exists clears both preferences, so later
			// loads fall back to the pack.
			if (!f.exists()) {
				SharedPreferences.Editor editor = prefe.edit();
				editor.putString("sfusuario", "");
				editor.putBoolean("cargadoSFusuario", false);
				editor.apply();

				try {
					// Toast.makeText may throw off the UI thread; in that case the method returns
					// with no font attached to the stream.
					Toast.makeText(app, app.getString(R.string.sf_no_existe), Toast.LENGTH_SHORT).show();
				} catch (Exception et) {
					return;
				}
			}

			// comprueba si tiene memoria suficiente y sino alerta
			try {
				// A large user font can exhaust memory; the catch clears the preferences so the
				// pack is used next time, and sfHandle stays 0.
				sfHandle = BASSMIDI.BASS_MIDI_FontInit(rutaSF, 0);
			}
			catch (OutOfMemoryError error) {
				SharedPreferences.Editor editor = prefe.edit();
				rutaSF = "";
				editor.putString("sfusuario", rutaSF);
				editor.putBoolean("cargadoSFusuario", false);
				editor.apply();

				Toast.makeText(app, app.getString(R.string.memoria), Toast.LENGTH_SHORT).show();
			}

		} else {
			// The pack number is mapped to an asset name and loaded from the app's assets through
			// BASS.Asset.
			String rutaSFPack = ConstantesYBancos.dameNombrePresetPorNumero(packElegido);

			sfHandle = BASSMIDI.BASS_MIDI_FontInit(new BASS.Asset(app.getAssets(), rutaSFPack), 0);
		}

		// When sfHandle is 0, the element stays null and StreamSetFonts is not called.
		midiFonts = new BASSMIDI.BASS_MIDI_FONTEX[1];

		if (sfHandle != 0) {
			midiFonts[0] = new BASSMIDI.BASS_MIDI_FONTEX();
			midiFonts[0].font = sfHandle;

			// elegimos preset usuario o el correspondiente
			if (sonidoUsuario == false) {
				// Pack fonts use source preset 0; user fonts use the stored "presetusuario". Both
				// take bank 0 and map to destination bank 0, preset 0.
				midiFonts[0].spreset = 0;
			} else {
				int presetUsuario=prefe.getInt("presetusuario",0);
				midiFonts[0].spreset = presetUsuario;
			}

			midiFonts[0].sbank = 0;
			midiFonts[0].dbank = 0;
			midiFonts[0].dpreset = 0;
			midiFonts[0].dbanklsb = 0;

			// A count of 1 combined with BASS_MIDI_FONT_EX says the array holds one FONTEX entry.
			BASSMIDI.BASS_MIDI_StreamSetFonts(streamHandle, midiFonts, 1|BASSMIDI.BASS_MIDI_FONT_EX);
		}
	}

	public void creaListaFicheros() {
		// fileList lists the same private directory that getFilesDir returns elsewhere. The first
		// pass counts the .mid files to size the array, and the second pass fills it.
		String[] files = getActivity().fileList();
		int cuantos = 0;
		for (int x = 0; x < files.length; x++) {
			if (files[x].endsWith(".mid")) cuantos++;
		}

		if (cuantos != 0) {
			String[] sessionNamesAux = new String[cuantos];

			int i = 0;
			for (int x = 0; x < files.length; x++) {
				if (files[x].endsWith(".mid")) {
					sessionNamesAux[i] = files[x].replace(".mid", "");
					i++;
				}
			}

			// With no .mid files, sessionNames becomes null rather than an empty array.
			sessionNames = ordenaFicheros(sessionNamesAux);
			hasFiles = true;
		} else {
			sessionNames = null;
			hasFiles = false;
		}
	} // creaListaFicheros()
	
	/**
	 * Works out the exported file's path for the message and for sharing; for MID it also does the
	 * copy here, on the calling thread. For audio formats it is called from the export thread
	 * after encoding ends.
	 */
	public void muestraDialogoExportar(final String sessionName, final int formato)
	{
		String locationMessage = "";
		
		if (formato == FORMATO_MP3) locationMessage = Environment.getExternalStorageDirectory() + "/Download/" + sessionName + ".mp3";
		else if (formato == FORMATO_OGG) locationMessage = Environment.getExternalStorageDirectory() + "/Download/" + sessionName + ".ogg";
		else if (formato == FORMATO_MID)
		{
			File sourceFile = new File(getActivity().getFilesDir() + "/" + sessionName + ".mid");
			File destFile = new File(Environment.getExternalStorageDirectory() + "/Download/" + sessionName + ".mid");
			// Copia a descargas con los acordes enteros; si no se puede, copia el .mid tal cual.
			if (ExportadorMidi.escribeConAcordesEnteros(sourceFile, destFile)) {
				locationMessage = destFile.getAbsolutePath();
			} else {
				try {
		        	// On a transfer error both channels are closed and the error is rethrown, so
		        	// the outer catch leaves the path empty.
		        	FileChannel src = new FileInputStream(getActivity().getFilesDir() + "/" + sessionName + ".mid").getChannel();
		        	FileChannel dst = new FileOutputStream(Environment.getExternalStorageDirectory() + "/Download/" + sessionName + ".mid").getChannel();
				try {
			        src.transferTo(0, src.size(), dst);
				} catch (IOException e) {
					if(src != null) {
						src.close();
					}
					if(dst != null) {
						dst.close();
					}
					e.printStackTrace();
					throw e;
				}
				src.close();
				dst.close();
		        locationMessage = Environment.getExternalStorageDirectory() + "/Download/" + sessionName + ".mid";
				} catch (IOException e) {
					e.printStackTrace();
					// An empty path makes the dialog show the location label with nothing after
					// it.
					locationMessage = "";
				}
			}
		} else if (formato == FORMATO_WAV) {
			locationMessage = Environment.getExternalStorageDirectory() + "/Download/" + sessionName + ".wav";
		}

		final String finalPath = locationMessage;

		// Retardo antes de mostrar el dialogo final de exportacion (ajustable)
		int shareDialogDelay=150;

		// After 150 ms on the Timer's thread, attachment is checked there and again on the UI
		// thread, since the fragment can detach between the two.
		Timer timer = new Timer();timer.schedule(new TimerTask() {
			@Override public void run() {
				// Evita NPE si el fragment no esta attached al mostrar el dialogo final
				Activity act = getActivity();
				if (act == null || act.isFinishing() || !isAdded()) { return; }
				act.runOnUiThread(new Runnable() {
					public void run() {
						if (isAdded() && getActivity() != null) {
							AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
							String dialogMessage = getResources().getString(R.string.location_message) + finalPath + "\n\n" + getResources().getString(R.string.share_mp3_ask);
							builder.setMessage(dialogMessage);
							builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int which)
								{
									File fileLocation = new File(finalPath);
									// The authority string must match the provider declared for
									// this app, or getUriForFile throws.
									Uri uri = androidx.core.content.FileProvider.getUriForFile(getActivity(), "brirora.piano.solo.hd.provider", fileLocation);
									Intent intent = new Intent(Intent.ACTION_SEND);
									if (formato == FORMATO_MP3) intent.setType("audio/mp3");
									else if (formato == FORMATO_OGG) intent.setType("audio/ogg");
									else if (formato == FORMATO_WAV) intent.setType("audio/wav");
									else intent.setType("audio/mid");
									intent.putExtra(Intent.EXTRA_STREAM, uri);
									GestorAnuncios.get().setEligiendoArchivos(true);
									startActivity(Intent.createChooser(intent, getString(R.string.share_mp3)));
								}
							});
							builder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int which)
								{
									dialog.cancel();
								}
							});
							if (!getActivity().isFinishing()) {
								DialogoGlass.muestraDialogoGlass(builder);
							}
						} // isAdded
					} // run
				});
			} // run
		}, shareDialogDelay);
	} // muestraDialogoExportar
	
	/**
	 * The dialog cannot be dismissed by back or by touching outside it; only its Cancel button
	 * sets cancelRequested. A polling thread reads the fraction every 100 ms into progressValue,
	 * posts bar updates, and closes the dialog once it reaches 100.
	 */
	public void muestraProgreso()
	{
		// A finished mix leaves the fraction at 1f, which would end this dialog's loop at once.
		setProgressFraction(0f);
		// Dialogo con la barra de progreso horizontal de la exportacion
		View layout = getLayoutInflater().inflate(R.layout.layout_progreso_glass, null);
		progressBar = (ProgressBar) layout.findViewById(R.id.barraProgresoHorizontal);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.mytheme);
		builder.setView(layout);
		
		builder.setCancelable(false);
		builder.setNegativeButton(getString(R.string.cancelButtonText), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton)
			{
				setCancelRequested(true);
			}
		});
		
		progressDialog = DialogoGlass.muestraDialogoGlass(builder);
		
		Thread thread = new Thread(new Runnable() {
			public void run() {
				while (progressValue<100)
				{
					progressValue=getProgressPercent();
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					uiHandler.post(new Runnable() {
						public void run() {
							// Actualiza la barra con el porcentaje actual
							if (progressBar != null) { progressBar.setProgress(progressValue); }
						}
					});
				}
				
				if (progressValue>=100)
				{
					// Captured so that this thread closes its own dialog, even if progressDialog
					// has since been replaced by a newer export.
					final Dialog finishedDialog = progressDialog;
					uiHandler.post (new Runnable() {
						public void run() {
							Activity activity = getActivity();
							if (finishedDialog != null && finishedDialog.isShowing() && activity != null && !activity.isFinishing() && !activity.isDestroyed()) { finishedDialog.dismiss(); }
						}
					});
				}
				// Both values return to 0 so that the next export's loop does not end at once.
				setProgressFraction(0f);
				progressValue=0;
			}

		});
		
		thread.start();			
		
	}
	
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		ConstantesYBancos.Logg("se deberia crear menu");
		
		// The menu is built only when storage permission is already granted; otherwise a request
		// starts and the menu stays empty.
		if (!checkStoragePermission()) return;
		
		menu.setHeaderTitle(getResources().getString(R.string.select_format_audio));
		
		// Item ids 1 to 4 are matched by the switch in onContextItemSelected; they are not format
		// codes. MIDI is item 3, while FORMATO_MID is 2.
		menu.add(0, 1, 1, "MP3");
		menu.add(0, 2, 2, "OGG");
		menu.add(0, 3, 3, "MIDI");
		menu.add(0, 4, 4, "WAV");
		
	}
	
	public boolean onContextItemSelected(MenuItem item)
	{
		
		switch (item.getItemId())
		{
			case 1:
				exportWithPermissionCheck(sessionNames[selectedIndex], FORMATO_MP3);
				break;
			case 2:
				exportWithPermissionCheck(sessionNames[selectedIndex], FORMATO_OGG);
				break;
			case 3:
				// MIDI checks permission itself because it does not go through
				// exportWithPermissionCheck.
				if (!checkStoragePermission()) return true;

				muestraDialogoExportar(sessionNames[selectedIndex], FORMATO_MID);
				break;
			case 4:
				exportWithPermissionCheck(sessionNames[selectedIndex], FORMATO_WAV);
				break;
		} // switch
		
		return true;
	}
 
	/**
	 * Where versionMayor33 is false and WRITE_EXTERNAL_STORAGE is missing, it either explains why
	 * in a dialog or requests the permission directly; in both cases no export starts. With the
	 * permission held, or on newer versions, startExport runs at once.
	 */
	void exportWithPermissionCheck(final String sessionName, final int formato)
	{
		if (!ConstantesYBancos.versionMayor33())
		{
			if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
			{
				if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE))
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setMessage(getResources().getString(R.string.permiso_exportar));
					builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							if (formato == FORMATO_MP3) {
								// MP3 requests use requestCodeMp3 and all other formats use
								// requestCodeOther.
								ActivityCompat.requestPermissions(getActivity(), new String[]
								{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCodeMp3);
							} else {
								ActivityCompat.requestPermissions(getActivity(), new String[]
								{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCodeOther);
							}
						}
					});
		
					builder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.cancel();
						}
					});
					DialogoGlass.muestraDialogoGlass(builder);
				}
				else
				{
					// No explanation needed, we can request the permission.
					if (formato == FORMATO_MP3) {
						ActivityCompat.requestPermissions(getActivity(), new String[]
						{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCodeMp3);
					} else {
						ActivityCompat.requestPermissions(getActivity(), new String[]
						{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCodeOther);
					}
				}
			}
			else
			{
				// we already have the permission
				startExport(sessionName, formato);
			}
		}
		else
		{
			startExport(sessionName, formato);
		}
	}
	
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Sin acción tras conceder o denegar el permiso
		switch (requestCode)
		{
			case requestCodeGeneral:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
				}
			}
			break;
			case requestCodeMp3 :
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
				}
			}
			break;
			case requestCodeOther :
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
				}
			}
			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, Bundle savedInstanceState) {
		// Only inflates the layout; the views are looked up in onActivityCreated, once getView is
		// available.
		View view = inflater.inflate(R.layout.listado, container, false);

		return view;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser)
	{
		// The hint can arrive before the fragment is attached, so the isAdded check comes before
		// any use of getActivity.
		super.setUserVisibleHint(isVisibleToUser);

		// solo cuando mostramos el tab
		if (!isAdded()) return;

		if(isVisibleToUser)
		{
			if (!hasFiles) Toast.makeText(getActivity().getApplicationContext(), R.string.no_files, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Cached for the export thread, which uses it instead of the fragment's activity.
		app = (MyApplication) getActivity().getApplicationContext();
		SharedPreferences prefs = getActivity().getSharedPreferences("Preferencias", Context.MODE_PRIVATE);

		// Must run before refreshSessionList, and before setUserVisibleHint reads hasFiles.
		creaListaFicheros(); //crear lista ficheros

		// set title list
		titleView = (TextView) getView().findViewById(brirora.lib.social.R.id.titleListado);
		// The title and list ids come from the brirora.lib.social resources, so the listado layout
		// must contain views with those ids.
		titleView.setText(getText(R.string.listadoSessions));

		listContainer = (LinearLayout) getView().findViewById(brirora.lib.social.R.id.listado);
		scrollBar = (ListaQueRecuerda) getView().findViewById(R.id.scrollBarra);

		// Scroll guardado
		int posicionScroll = prefs.getInt("scrollPantallaSesiones", 0);

		refreshSessionList();

		// Restored after the rows are added, so there is content to scroll to.
		scrollBar.vuelveA(posicionScroll);

		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onPause()
	{

		if (scrollBar!=null && getActivity()!=null)
		{
			int posicionScroll;

			SharedPreferences prefs = getActivity().getSharedPreferences("Preferencias", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();

			posicionScroll=scrollBar.paraGuardar();

			editor.putInt("scrollPantallaSesiones", posicionScroll);

			editor.apply();
		}

		// BASS is stopped and freed on every pause, once a running export has finished with it;
		// startExport initializes it again when needed.
		final Thread hilo = hiloExportacion;
		// The join and the release of BASS run through app.ejecutaTask, so a long export does not
		// block the pause.
		app.ejecutaTask(new Runnable() {
			public void run()
			{
				if (hilo != null) {
					try { hilo.join(); } catch (InterruptedException e) { }
				}
				BASS.BASS_Stop();
				BASS.BASS_Free();
			}
		});

		super.onPause();
	}
	
	// Permission check

	boolean checkStoragePermission() {
		// Returns true when writing is allowed; returns false when an explanation dialog or a
		// permission request has been started instead.
		if (!ConstantesYBancos.versionMayor33()) {
			if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setMessage(getResources().getString(R.string.permiso_exportar));
					builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCodeGeneral);
						}
					});
					builder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
					DialogoGlass.muestraDialogoGlass(builder);
				} else {
					// No explanation needed, we can request the permission.
					ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCodeGeneral);
				}

				return false;
			} else {
				return true;
			}
		} else {
			return true;
		}
	}

	/**
	 * Both accessors work on the volatile field, which is shared by the UI thread and the export
	 * thread.
	 */
	boolean isCancelRequested() {
		return cancelRequested;
	}

	void setCancelRequested(boolean newValue) {
		cancelRequested = newValue;
	}

	private void setProgressFraction(float newValue) {
		progressFraction = newValue;
	}


} // FragmentoSesiones
