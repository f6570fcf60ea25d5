/*
 * Manages sound bank files and detects a new install version. Banks are copied from the APK assets
 * into either the app's internal Banks folder or the external-storage Banks folder, both built
 * from ConstantesYBancos suffixes. They are checked for existence by name and deleted in bulk, and
 * both copy methods share the copyFile stream loop. Project audio files are listed from the
 * external Audio folder in name order. dimeSiActualizacionOPrimeraEjecucion compares the installed
 * version code with the one saved in the "Preferencias" preferences and stores the newer one.
 */
package utilidades;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/////con ficheros///
public class Ficheros {

    //borrar todos los bancos
    public static void borraBancos(Context context) {

        ///borrar en ext
        if (context.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            // External banks are deleted only when write-storage permission is granted; the
            // internal copies below are deleted either way.
            File dir = new File(Environment.getExternalStorageDirectory() + ConstantesYBancos.pathBancoExterno);
            if (dir.exists()) {
                File[] archivos = dir.listFiles();
                // listFiles returns null when the path is not a directory or cannot be read.
                if (archivos != null) {
                    for (int i = 0; i < archivos.length; i++) {
                        // Delete results are ignored; a file that cannot be removed stays and the
                        // loop carries on.
                        archivos[i].delete();
                    }
                }

            }
        }

        ////borrar en internos
        File dirInterno = new File(context.getFilesDir() + ConstantesYBancos.pathBancoInterno);
        if (dirInterno.exists()) {
            File[] archivos = dirInterno.listFiles();
            for (int i = 0; i < archivos.length; i++) {
                archivos[i].delete();
            }

        }
    }

    //comprueba si existe el mismo banco copiado en directorios internos
    public static boolean compruebaSiExisteBankInterno(Context context, String nombreBanco) {
        File file = new File(context.getFilesDir() + ConstantesYBancos.pathBancoInterno + nombreBanco);
        if (!file.exists()) {
            return false;
        }
        return true;
    }

    //comprueba si existe en dir externos
    public static boolean compruebaSiExisteBankSD(String nombreBanco) {
        File file = new File(Environment.getExternalStorageDirectory() + ConstantesYBancos.pathBancoExterno + nombreBanco);

        if (!file.exists()) {

            return false;
        }
        return true;
    }


    ///copiar de assets a directorios internos
    public static boolean copiaArchivosDirectorioInterno(Context context, String nombreBanco) {
        // mkdirs creates the Banks folder and any missing parents so the FileOutputStream below
        // can create the target file.
        File dir = new File(context.getFilesDir() + ConstantesYBancos.pathBancoInterno);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        try {
            InputStream is = context.getAssets().open(nombreBanco);

            File outfile = new File(context.getFilesDir() + ConstantesYBancos.pathBancoInterno + nombreBanco);
            // Both streams are closed even if copying fails, and an existing file of the same name
            // is overwritten from the start.
            try (is; OutputStream os = new FileOutputStream(outfile)) {
                copyFile(is, os);
            }

        } catch (IOException | NullPointerException e) {
            // A missing asset, a write error or a null yields false; bytes already written stay in
            // the output file.
            return false;

        }
        return true;
    }

    //copia un banco en external dir
    public static boolean copiaBancoSD(Context context, String nombreBanco) {
        File dir = new File(Environment.getExternalStorageDirectory() + ConstantesYBancos.pathBancoExterno);
        if (!dir.exists()) {
            dir.mkdirs();

        }

        try {

            InputStream is = context.getAssets().open(nombreBanco);

            File outfile = new File(Environment.getExternalStorageDirectory() + ConstantesYBancos.pathBancoExterno + nombreBanco);
            try (is; OutputStream os = new FileOutputStream(outfile)) {
                copyFile(is, os);
            }


        } catch (FileNotFoundException e) {
            // AssetManager.open reports a missing asset this way, as does an output file that
            // cannot be created; both print a trace and return false.
            e.printStackTrace();
            return false;

        } catch (IOException e) {
            return false;
        }

        return true;


    }

    public static void copyFile(InputStream in, OutputStream out) throws IOException {
        // Copies in 1024-byte chunks until read returns -1, writing only the count read, e.g. a
        // 2500-byte asset goes as 1024, 1024 and 452. Neither stream is closed here.
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    //para comparar y poner en orden alfabético
    private static int compareByName(File f1, File f2) {
        // String.compareTo is case-sensitive, so names starting with uppercase letters sort before
        // lowercase ones.
        return f1.getName().compareTo(f2.getName());
    }

    //obtiene lista de archivos para un proyecto
    public static File [] dameArchivosAudioProyecto(String nombreProyecto){
        File [] archivos;
        // The extra "/" after the Audio suffix yields a double slash, which java.io.File collapses
        // when it normalizes the path.
        File dir = new File(Environment.getExternalStorageDirectory() + ConstantesYBancos.pathAudioExterno+"/"+nombreProyecto);
        if (dir.exists()){
            archivos = dir.listFiles();
            if (archivos!=null){
                //ordena la lista alfabéticamente usando el método estático compareByName
                Arrays.sort( archivos, Ficheros::compareByName );
                return archivos;
            }
        }

        // Null means either a missing folder or a failed listing, so callers must check for it.
        return null;
    }

    //////dimeSiActualizacionOPrimeraEjecucion
    public static boolean dimeSiActualizacionOPrimeraEjecucion(Context context) {
        int codigoVersion;
        try {
            // If the package lookup fails, the call is treated as an update.
            codigoVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return true;
        }

        SharedPreferences prefs = context.getSharedPreferences("Preferencias", Context.MODE_PRIVATE);
        // The default of -1 makes the first run report true, since any real version code is
        // greater.
        int versionGuardada = prefs.getInt("lastVersion", -1);
        if (codigoVersion > versionGuardada) {
            // commit writes synchronously, so a later call with the same code returns false; a
            // lower code after a downgrade also returns false.
            prefs.edit().putInt("lastVersion", codigoVersion).commit();
            return true;
        } else {
            return false;
        }

    }
}
