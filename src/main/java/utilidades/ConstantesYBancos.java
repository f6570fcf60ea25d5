/*
 * Holds app-wide constants in static fields: effect identifiers, compressor defaults, the ordered
 * list of sound bank file names, storage path suffixes, notation and key-display modes, preference
 * keys and two Android API-level checks. dameNombrePresetPorNumero turns a preset number into a
 * bank file name by indexing that list, so preset numbers are positions in the array. The path
 * fields are suffixes that other code appends to a base directory such as the external storage
 * root or the app's files directory.
 */
package utilidades;

import android.os.Build;

public class ConstantesYBancos {


    public static final int EFECTO_EQ = 1000;
    public static final int EFECTO_DELAY = 1001;
    public static final int EFECTO_REVERB = 1002;
    public static final int EFECTO_COMPRESOR = 1003;

    public static final float ATTACK_DEFECTO_COMP = 10;
    public static final float RATIO_DEFECTO_COMP = 3;
    public static final float RELEASE_DEFECTO_COMP = 200;
    public static final int GAIN_DEFECTO_COMP = 0;
    public static final int THRESHOLD_DEFECTO_COMP = -15;

    /**
     * Order matters: each entry's index is the preset number used by dameNombrePresetPorNumero, so
     * inserting a name shifts every later preset.
     */
    public static String[] nombresSFPiano = {
            "grand_piano.sf2pack",
            "piano_bright.sf2pack",
            "honktonk.sf2pack",
            "harpsichord.sf2pack",
            "fm_piano.sf2pack",
            "synth_bass.sf2pack",
            "church_organ.sf2pack",
            "guitar_spanish.sf2pack",
            "guitar_overdrive.sf2pack",
            "guitar_acoustic.sf2pack",
            "xylophone.sf2pack",
            "games.sf2pack",
            "harp.sf2pack",
            "alto_sax.sf2pack",
            "piano_violin.sf2pack",
            "accordion.sf2pack",
            "clarinet.sf2pack",
            "choirs.sf2pack",
            "sitar.sf2pack",
            "banjo.sf2pack",
            "tuba.sf3"

    };
    public static void Logg(String s)
    {
    }
    public static void Logb(String s)
    {
    }
    public static String claveDialogoPersonalizado = "claveDialogoPersonalizado";
    public static final int ID_DEMO = 0;
    public static final int ID_SESION = 1;

    ///////NOTACION///////////
    public static final int NOTACION_INGLESA = 0;
    public static final int NOTACION_ALEMANA = 1;
    public static final int NOTACION_LATINA = 2;
    public static final int NOTACION_JAPONESA = 3;
    public static final int NOTACION_BENGALI = 4;

    /**
     * Each path ends in a slash so a file name can be appended directly; external ones go after
     * the storage root, internal ones after the files directory.
     */
    public static String pathBancoExterno = "/PianoSoloHD/Banks/";
    public static String pathExportExterno = "/PianoSoloHD/Export/";
    public static String pathBancoInterno = "/Banks/";
    public static String pathAudioExterno = "/PianoSoloHD/Audio/";
    public static String pathMidiInterno = "/Midi/";
    public static String pathProyectosInterno = "/Projects/";
    public static String dameNombrePresetPorNumero(int presetNumero)
    {
        // Valid numbers are 0 to 20 for the 21 entries; 21 or a negative number throws
        // ArrayIndexOutOfBoundsException.
        return nombresSFPiano[presetNumero];
    }
    ///VOTOS///
    public static String claveDeterminarVotarSocial = "clave_votar_social";
    //para resolver cual es el evento que se repite en todas las teclas a la vez
    public static int EVENTO_PARA_TODAS_NOTAS = 123;
    /////para saber si la versión del sistema es >=30
    public static boolean versionMayor30()
    {
        // VERSION_CODES.R is API level 30, so this is true on 30 and every later level.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.R)
        {
            return true;
        }
        else
        {
            return false;
        }

    }
    /////para saber si la versión del sistema es >=33
    public static boolean versionMayor33()
    {
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU)
        {
            return true;
        }
        else
        {
            return false;
        }

    }

public static int MOSTRAR_TECLAS_SOLO_DO=0;
    public static int MOSTRAR_TECLAS_TODAS_TECLAS=1;
    public static int MOSTRAR_TECLAS_NO_MOSTRAR=2;


}
