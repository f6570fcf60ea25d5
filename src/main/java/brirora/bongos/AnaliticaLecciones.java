package brirora.bongos;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Envia metricas por lecciones MIDI sin datos personales.
 *
 * El nombre de la leccion es el nombre del MIDI y no depende del idioma.
 */
public final class AnaliticaLecciones {
     /**
      * Filled once by cargarCanciones and kept for the life of the process, even when the asset
      * listing failed and the list is partial or empty.
      */
     private static List cancionesCache;

     /**
      * Imported files are reported under fixed values, so their own names are never sent. A null
      * name leaves only "modo" in the bundle.
      */
     static Bundle crearParametros(Context context, String nombreMidi, String modo, boolean premium) {
          Bundle params = new Bundle();
          if (ImportaMidi.esRutaImportada(nombreMidi)) {
               params.putString("leccion", "midi_importado");
               params.putString("nivel", "importado");
               params.putString("acceso", "gratis");
          } else if (nombreMidi != null) {
               // The level letter is read from the name without its extension. For example, "aMy
               // Song - Intro.mid" gives level "beginner" and lesson "my_song_intro".
               String leccion = nombreMidi.replace(".mid", "");
               params.putString("leccion", normalizarLeccion(leccion));
               params.putString("nivel", nivelLeccion(leccion));
               int indice = indiceCancion(context, nombreMidi);
               // indiceCancion returns 0 when the name is not listed, so "numero" is left out
               // rather than sent as 0.
               if (indice > 0) params.putLong("numero", indice);
               params.putString("acceso", estadoAcceso(context, nombreMidi, premium));
          }
          if (modo != null) params.putString("modo", modo);
          return params;
     }

     /**
      * Clasifica el acceso a la leccion: premium, gratis (incluida en assets), desbloqueada o bloqueada.
      */
     private static String estadoAcceso(Context context, String nombreMidi, boolean premium) {
          // Order matters: premium wins over everything, and bundled files count as free before
          // the unlock flag stored under the MIDI name is read.
          if (premium) return "premium";
          if (existeEnAssets(context, nombreMidi)) return "gratis";
          if (context.getSharedPreferences("Preferencias", Context.MODE_PRIVATE).getBoolean(nombreMidi, false)) {
               return "desbloqueada";
          }
          return "bloqueada";
     }

     /**
      * Confirma si el archivo viene instalado en la carpeta music de assets.
      */
     private static boolean existeEnAssets(Context context, String nombreMidi) {
          try {
               String[] assets = context.getAssets().list("music");
               return assets != null && Arrays.asList(assets).contains(nombreMidi);
          } catch (Exception ignored) {
               // Any listing failure counts as not bundled, so the lesson falls through to the
               // unlock check.
               return false;
          }
     }

     /**
      * Incrementa y guarda el contador local de intentos.
      */
     static long incrementarIntentos(Context context, String nombreMidi, String modo) {
          SharedPreferences prefs = context.getSharedPreferences("Preferencias", Context.MODE_PRIVATE);
          // getIntentos must build this same key. Counters are kept separately per mode and file
          // name.
          String clave = "leccion_intentos_" + modo + "_" + nombreMidi;
          long intentos = prefs.getLong(clave, 0) + 1;
          prefs.edit().putLong(clave, intentos).apply();
          return intentos;
     }

     /**
      * Lee el contador local de intentos.
      */
     static long getIntentos(Context context, String nombreMidi, String modo) {
          return context.getSharedPreferences("Preferencias", Context.MODE_PRIVATE)
                  .getLong("leccion_intentos_" + modo + "_" + nombreMidi, 0);
     }

     /**
      * Envia el evento; los fallos de analitica se registran en Crashlytics.
      */
     static void registrarEvento(Context context, String nombre, Bundle params) {
          try {
               FirebaseAnalytics.getInstance(context).logEvent(nombre, params);
          } catch (Exception e) {
               FirebaseCrashlytics.getInstance().recordException(e);
          }
     }

     /** Quita la letra de nivel y deja minusculas, digitos y guiones bajos (maximo 100 caracteres). */
     static String normalizarLeccion(String nombreMidi) {
          // Only names longer than one character lose their first (level) letter. An empty name
          // stays empty.
          String leccion = nombreMidi.length() > 1 ? nombreMidi.substring(1) : nombreMidi;
          leccion = leccion.toLowerCase(Locale.ROOT)
                  .replace(" - ", "_")
                  .replaceAll("[^a-z0-9]+", "_")
                  .replaceAll("^_+|_+$", "");
          // Firebase Analytics limits string parameter values to 100 characters.
          return leccion.length() > 100 ? leccion.substring(0, 100) : leccion;
     }

     /** Posicion (desde 1) dentro de la lista ordenada de canciones; 0 si no esta. */
     private static int indiceCancion(Context context, String nombreMidi) {
          // indexOf gives -1 when the name is absent, so the +1 turns that into 0 and a found name
          // into its 1-based position.
          return cargarCanciones(context).indexOf(nombreMidi) + 1;
     }

     /**
      * Carga una sola vez la lista ordenada de canciones de music y musicpremium.
      */
     private static synchronized List cargarCanciones(Context context) {
          if (cancionesCache == null) {
               List canciones = new ArrayList();
               try {
                    String[] activos = context.getAssets().list("music");
                    String[] premium = context.getAssets().list("musicpremium");
                    if (activos != null) canciones.addAll(Arrays.asList(activos));
                    if (premium != null) canciones.addAll(Arrays.asList(premium));
               } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
               }
               // Positions follow natural String order across both folders combined. A name
               // present in both folders appears twice and reports its first position.
               Collections.sort(canciones);
               cancionesCache = canciones;
          }
          return cancionesCache;
     }

     /** Clasifica por la letra inicial del nombre de la leccion. */
     private static String nivelLeccion(String leccion) {
          // Only lowercase letters match, so 'A' or any other first character reports "otro".
          if (leccion.isEmpty()) return "otro";
          switch (leccion.charAt(0)) {
               case 'a':
                    return "beginner";
               case 'b':
                    return "intermediate";
               case 'c':
                    return "advanced";
               case 'd':
                    return "expert";
               case 'e':
                    return "extended";
               default:
                    return "otro";
          }
     }

     /** Convierte el indicador de mano en una palabra comprensible para el panel de Firebase. */
     static String nombreMano(int mano) {
          if (mano == 1) return "derecha";
          if (mano == 2) return "izquierda";
          // Any value other than 1 or 2, including 0, means both hands.
          return "las_dos";
     }
}
