/*
 * Decides when to show the in-app rating survey and records when it was shown, using the private
 * "Preferencias" shared preferences. pideVoto lets an unforced request through only after enough
 * launches, at least DIAS_SIN_VOTAR days since the last request, and while neither the feedback
 * nor the review flag is set. When the survey is shown it stamps the time with
 * ponTiempoUltimoVoto, which hanPasadoDias reads on the next request. The flag keys are also
 * handed to the survey library.
 */
package utilidades;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.fragment.app.FragmentActivity;

import brirora.lib.encuestas.EncuestaLib;
import brirora.piano.solo.hd.R;

import java.util.concurrent.TimeUnit;

/////control voto///////
public class ControlVoto {

    public static String CLAVE_RESENA = "voto_resena";
    public static String CLAVE_FEEDBACK = "voto_feedback";
    //si no ha votado y estamos en este límite pide votar.
    public static int NUMERO_EJECUCIONES_HASTA_MOSTRAR = 5;
    //días mínimos entre una petición de voto y la siguiente
    public static int DIAS_SIN_VOTAR = 2;

    public static boolean haVotado(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences("Preferencias", Context.MODE_PRIVATE);
        boolean haDadoFeedback= prefs.getBoolean(CLAVE_FEEDBACK,false);
        boolean haEscritoResena= prefs.getBoolean(CLAVE_RESENA,false);
        boolean pulsado;
        if (haDadoFeedback ||haEscritoResena){
            pulsado = true;
        }else{pulsado = false;}
        return pulsado;
    }
    ////lee cuando se pidió voto por última vez
    public static boolean hanPasadoDias(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences("Preferencias", Context.MODE_PRIVATE);
        // With no stored time the default 0 makes the elapsed span decades long, so the first
        // request always passes this check.
        long tiempo = prefs.getLong("ultimo_voto",0);
        long elapsedTime = System.currentTimeMillis() -tiempo;
        // toDays truncates: 47 hours gives 1 day, below the limit of 2, so the method returns
        // false.
        long diasTranscurridos = TimeUnit.MILLISECONDS.toDays(elapsedTime);

        if (diasTranscurridos>=DIAS_SIN_VOTAR){
            return true;
        }else{
            return false;
        }
    }

    //para pedir voto por aquí
    public static  boolean pideVoto(boolean forzarVoto, FragmentActivity activity, Context context) {
        SharedPreferences prefs = context.getSharedPreferences("Preferencias", Context.MODE_PRIVATE);
        int numeroEjecucionesVotar = prefs.getInt("ejecuciones", 0);
        // An unforced call continues only when the "ejecuciones" count has reached the limit, e.g.
        // 5 of 5; a forced call skips this, the day check and the already-voted check.
        if (forzarVoto == false && numeroEjecucionesVotar >= NUMERO_EJECUCIONES_HASTA_MOSTRAR) {

        } else if (forzarVoto == false) {
            return false;
        } else {
        }
        if (forzarVoto == false) {
            if (hanPasadoDias(context)){
            }else{return false;}
        }
        if (haVotado(context) == false || forzarVoto) {
        } else {
            return false;
        }
        ////////////////////VOTA LIB//////////////////////////////////////
        EncuestaLib.newInstance(new int[]{R.string.votar_calidad_de_sonido,
                R.string.votar_mas_lecciones,
                R.string.votar_cantidad_de_estilos,
                R.string.votar_aspecto_visual,
                R.string.votar_carga_mas_rapida,
                R.string.votar_latencia_tiempo_de_respuesta
        }, "piano", CLAVE_FEEDBACK, CLAVE_RESENA).show(activity.getSupportFragmentManager(), "DialogFragmentTag");
        ////poner tiempo ultimo voto.
        ponTiempoUltimoVoto(context);
        return true;
    }

    /**
     * apply writes to disk asynchronously, but the in-memory preferences already hold the new time
     * for the next hanPasadoDias.
     */
    public static void ponTiempoUltimoVoto(Context context){
        SharedPreferences.Editor prefsEd = context.getSharedPreferences("Preferencias", Context.MODE_PRIVATE).edit();
        prefsEd.putLong("ultimo_voto", System.currentTimeMillis());
        prefsEd.apply();
    }

}
