/*
 * Lets the user pick a .sf2 soundfont and returns its path to the caller in the "nombre_archivo"
 * extra with RESULT_OK. Below API 30 it first obtains WRITE_EXTERNAL_STORAGE and then browses from
 * the external storage root: creaListaFicheros fills the parallel currentFiles and fileNames
 * arrays for currentDir, and rebuildFileRows turns them into clickable rows. On API 30 and above
 * it opens the system folder picker; onActivityResult lists the chosen tree into documentFiles and
 * fileNames, and rebuildDocumentRows builds the rows. A tap then copies the document into the
 * app's external files directory and returns that copy's path. A refused permission or a "no" in
 * the rationale dialog returns RESULT_CANCELED.
 */
package brirora.bongos;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;

import brirora.piano.solo.hd.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;

import utilidades.ConstantesYBancos;

public class ImportarSFNuevo extends AppCompatActivity implements View.OnClickListener {

    TextView titleView;
    LinearLayout listContainer;
    ScrollView scrollView;
    /**
     * iconViews and rowLayouts are rebuilt on every listing. Position 0 is the ".." row, and
     * position i > 0 belongs to entry i - 1 of fileNames and of currentFiles or documentFiles;
     * onClick depends on this alignment.
     */
    ImageView[] iconViews;
    String fileNames[];
    LinearLayout rowLayouts[];
    /**
     * initialDir is the browsing root. currentDir is the directory listed now; it grows by "/name"
     * on descent and loses its last segment on "..".
     */
    String initialDir;
    String currentDir;
    File currentFiles[];
    /**
     * Filled only on the API 30+ path, from the folder picked in the system picker, and sorted by
     * name.
     */
    DocumentFile[] documentFiles;

    private Handler handler = new Handler();
    /**
     * onActivityResult and onRequestPermissionsResult match on these codes to tell the picker
     * result from the permission answer.
     */
    final int openTreeRequestCode = 334;
    final int permissionRequestCode = 111;
    /**
     * True while currentDir equals initialDir. rebuildFileRows then hides the ".." row, so
     * browsing cannot climb above the root.
     */
    Boolean atInitialDir = false;

    // Hides the system UI again when posted to the handler.
    @SuppressLint("NewApi")
    private Runnable immersiveRunnable = new Runnable() {
        public void run() {
            final int newVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE;

            getWindow().getDecorView().setSystemUiVisibility(newVisibility);
        }
    };

    public static boolean versionMayor30() {
        //retorna true si la version de android es 30 o superior
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R;
    }

    /**
     * Stores the current time in milliseconds under "tiempo_anuncio" in "Preferencias". apply
     * writes in the background, unlike the commit used by the other activities.
     */
    public void PonTiempoUltimoAnuncio() {

        long lasTimeMillis = System.currentTimeMillis();
        SharedPreferences ajustes = getSharedPreferences("Preferencias", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = ajustes.edit();
        editor.putLong("tiempo_anuncio", lasTimeMillis);
        editor.apply();

    }

    /**
     * When listing fails, currentFiles becomes null but fileNames keeps the previous names.
     * rebuildFileRows only counts names while currentFiles is non-null, so the stale names are not
     * shown.
     */
    public void creaListaFicheros() {
        currentFiles = null;
        currentFiles = dameArchivosOrdenados(currentDir);
        if (currentFiles == null) return;

        fileNames = new String[currentFiles.length];
        for (int i = 0; i < currentFiles.length; i++) {
            fileNames[i] = currentFiles[i].getName();
        }
    }

    /**
     * Below API 30 this lists every entry of path, directories included, sorted by name. It
     * returns null when the path does not exist or cannot be listed.
     */
    public File[] dameArchivosOrdenados(String path) {
        File[] archivos = null;
        if (!versionMayor30()) {
            File fileDir = new File(path);
            if (fileDir.exists()) {
                archivos = fileDir.listFiles();
            } else {
                return null;
            }
            if (archivos == null) return null;
            // String.compareTo is case-sensitive and compares character codes, so "Zeta.sf2" sorts
            // before "alpha.sf2".
            Arrays.sort(archivos, new Comparator<File>() {
                @Override
                public int compare(File f1, File f2) {
                    return f1.getName().compareTo(f2.getName());
                }
            });
        } else {
            File actual = null;
            // The API 30+ branch ignores path and searches the app's external files directories
            // instead.
            File[] files = getExternalFilesDirs(null);
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    // Each directory whose path contains "files" replaces the previous match, so
                    // the last match in the array wins. With no match the method returns null.
                    if (files[i].toString().contains("files")) {
                        actual = files[i];
                    }
                }
                if (actual == null) return null;
                File archivosTodos[] = actual.listFiles();
                int numeroSoundfonts = 0;
                // Two passes over the listing: the first counts regular files whose path ends with
                // "sf2" to size the array, and the second fills it. The suffix test is
                // case-sensitive, so names ending in ".SF2" are left out here.
                for (int i = 0; i < archivosTodos.length; i++) {
                    if (archivosTodos[i].toString().endsWith("sf2")) {
                        if (!archivosTodos[i].isDirectory()) {
                            numeroSoundfonts++;
                        }
                    }
                }
                // With no matching file the user sees a toast and the caller gets null, just as
                // for a missing directory.
                if (numeroSoundfonts == 0) {
                    Toast.makeText(
                            getApplicationContext(), R.string.no_sf2_files, Toast.LENGTH_LONG).show();
                    return null;
                }

                archivos = new File[numeroSoundfonts];
                numeroSoundfonts = 0;
                for (int i = 0; i < archivosTodos.length; i++) {
                    if (archivosTodos[i].toString().endsWith("sf2")) {
                        if (!archivosTodos[i].isDirectory()) {
                            archivos[numeroSoundfonts++] = archivosTodos[i];
                        }
                    }
                }
                Arrays.sort(archivos, new Comparator<File>() {
                    @Override
                    public int compare(File f1, File f2) {
                        return f1.getName().compareTo(f2.getName());
                    }
                });

            }
        }

        return archivos;
    }

    /**
     * Replaces all rows with the current listing: old views are removed and the list scrolls back
     * to the top before new rows are added.
     */
    void rebuildFileRows() {
        Display display = getWindowManager().getDefaultDisplay();
        // Obtiene el tamaño
        Point size = new Point();
        display.getRealSize(size);
        int width = size.x;
        scrollView.fullScroll(ScrollView.FOCUS_UP);
        iconViews = null;
        rowLayouts = null;
        listContainer.removeAllViews();
        // compareTo returns 0 only for identical strings, so a path that differs only by a
        // trailing slash counts as a different directory.
        if (currentDir.compareTo(initialDir) != 0) {
            atInitialDir = false;
        } else {
            atInitialDir = true;
        }
        // One row for ".." plus one row per name. Names only count while currentFiles is also
        // non-null; otherwise only the ".." row is built.
        int numberOfElements = 1;
        if (fileNames != null) {
            if (currentFiles != null) {
                numberOfElements += fileNames.length;
            }
        }

        iconViews = new ImageView[numberOfElements];
        rowLayouts = new LinearLayout[numberOfElements];
        LinearLayout fileRow;
        TextView textView;
        ImageView iconView;
        LinearLayout layoutForImageView;
        for (int i = 0; i < numberOfElements; i++) {
            fileRow = new LinearLayout(this);
            fileRow.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout linearInside = new LinearLayout(this);
            // Weights 0.3, 1 and 5 (total 6.3) split each row between a spacer, the icon cell and
            // the name, roughly 5%, 16% and 79% of its width.
            linearInside.setLayoutParams(new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.3f));
            fileRow.addView(linearInside);

            textView = new TextView(this);
            if (i == 0) {
                textView.setText("..");

            } else {
                textView.setText(fileNames[i - 1]);
            }
            iconView = new ImageView(this);
            //ponle la imagen segun el tipo de elemento

            if (i == 0) {
                iconView.setImageResource(R.drawable.icono_back);
            } else if (currentFiles[i - 1].isDirectory()) {
                iconView.setImageResource(R.drawable.icono_carpeta);
            } else {
                iconView.setImageResource(R.drawable.icono_archivo);
            }

            iconView.setAdjustViewBounds(true);
            iconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            layoutForImageView = new LinearLayout(this);
            textView.setLayoutParams(
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 5.0f));
            layoutForImageView.setLayoutParams(
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            // Icon size comes from the full physical screen width: 1080 px gives a height of 1080
            // / 25.0 = 43.2, truncated to 43 px, and the next rows get 1080 / 100 = 10 px of top
            // and bottom padding.
            iconView.setLayoutParams(new LinearLayout.LayoutParams(width, (int) (width / 25.0f), 0));
            layoutForImageView.addView(iconView);
            layoutForImageView.setGravity(Gravity.CENTER);
            fileRow.addView(layoutForImageView);
            fileRow.addView(textView);
            fileRow.setGravity(Gravity.CENTER_VERTICAL);
            fileRow.setPadding(0, width / 100, 0, width / 100);

            fileRow.setOnClickListener(this);
            iconViews[i] = iconView;
            rowLayouts[i] = fileRow;
            listContainer.addView(fileRow);
            // Entries that are neither directories nor have ".sf2" or ".SF2" in the name are
            // hidden rather than left out, so row positions still match currentFiles indices.
            if (i != 0) {
                if (!currentFiles[i - 1].isDirectory() && !currentFiles[i - 1].getName().
                        contains(".sf2") && !currentFiles[i - 1].getName().contains(".SF2")) {
                    rowLayouts[i].setVisibility(View.GONE);
                }
            }
        }
        // At the root the ".." row is still built and stays in rowLayouts, but it is hidden.
        if (atInitialDir) rowLayouts[0].setVisibility(View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A different request code, a cancelled picker or missing data leave the activity open
        // with no rows.
        if (requestCode == openTreeRequestCode && resultCode == RESULT_OK && data != null) {
            Uri treeUri = data.getData();
            //aqui ya tenemos el tree uri
            DocumentFile pickedDir = null;
            try {
                pickedDir = DocumentFile.fromTreeUri(this, treeUri);
                //ya tenemos el acceso al directorio
                documentFiles = pickedDir.listFiles();
                Arrays.sort(documentFiles, new Comparator<DocumentFile>() {
                    @Override
                    public int compare(DocumentFile f1, DocumentFile f2) {
                        return f1.getName().compareTo(f2.getName());
                    }
                });
                // An empty folder closes the activity with a toast. No result has been set, so the
                // caller receives RESULT_CANCELED.
                if (documentFiles.length == 0) {
                    Toast.makeText(
                            getApplicationContext(), R.string.no_sf2_files, Toast.LENGTH_LONG).show();
                    super.onBackPressed();
                    return;
                }
                // fileNames is kept parallel to documentFiles, so rebuildDocumentRows and onClick
                // can share the index i - 1.
                fileNames = new String[documentFiles.length];
                for (int i = 0; i < documentFiles.length; i++) {
                    fileNames[i] = documentFiles[i].getName();
                }
                rebuildDocumentRows();
            } catch (Exception e) {
                return;
            }
        }
        return;
    }

    @Override
    public void onClick(View v) {
        // The tapped row's position selects the action. Rows set to GONE are not displayed and so
        // cannot be tapped.
        for (int i = 0; i < rowLayouts.length; i++)
            if (v == rowLayouts[i]) {
                if (i == 0) {
                    if (!versionMayor30()) {
                        // Drops the last path segment; for example, "/storage/emulated/0/Music"
                        // becomes "/storage/emulated/0". This row is hidden at initialDir, so the
                        // trim never goes past the root.
                        currentDir = currentDir.substring(0, currentDir.lastIndexOf("/"));
                        creaListaFicheros();
                        rebuildFileRows();
                    } else {
                        // On API 30+ the ".." row closes the activity instead of moving up.
                        super.onBackPressed();
                    }
                } else {
                    //ver si es una carpeta lo del elemento i-1
                    if (!versionMayor30()) {
                        if (currentFiles[i - 1].isDirectory()) {
                            //si es una carpeta añadir a currentdir y volver a listar

                            currentDir = currentDir + "/" + currentFiles[i - 1].getName();
                            creaListaFicheros();
                            rebuildFileRows();
                        } else {
                            //si no lo es, devolver su ruta y cerrar la actividad con RESULT_OK
                            File file = new File(currentFiles[i - 1].getAbsolutePath());

                            Intent intentoVuelta = new Intent();
                            // Below API 30 the file is used in place, so the caller receives its
                            // original absolute path.
                            intentoVuelta.putExtra("nombre_archivo", file.getAbsolutePath());
                            setResult(RESULT_OK, intentoVuelta);
                            finish();
                            overridePendingTransition(0, 0);
                        }
                    } else {
                        //copia documentFiles[i-1] al getExternalFilesDirs(null)[0]
                        File pathAccesible = getExternalFilesDirs(null)[0];
                        if (pathAccesible != null) {
                            //  create streams
                            try (InputStream is =
                                        getContentResolver().openInputStream(
                                                documentFiles[i - 1].getUri());
                                 OutputStream os =
                                        new FileOutputStream(
                                                pathAccesible + "/" + documentFiles[i - 1].getName())) {

                                //  buffer for read and write data to file
                                byte[] buffer = new byte[1024];
                                int read;
                                // Copies in chunks of up to 1024 bytes until read returns no more
                                // bytes. try-with-resources closes both streams even when a read
                                // or write fails.
                                while ((read = is.read(buffer)) > 0) {
                                    os.write(buffer, 0, read);
                                }
                                // The result is set only after the whole copy has finished, so the
                                // caller never gets a partly written file's path.
                                Intent intentoVuelta = new Intent();
                                intentoVuelta.putExtra(
                                        "nombre_archivo",
                                        pathAccesible + "/" + documentFiles[i - 1].getName());
                                setResult(RESULT_OK, intentoVuelta);
                                finish();
                                overridePendingTransition(0, 0);
                            } catch (IOException e) {
                                // On a failed copy the error is logged and the activity stays open
                                // on the list, with no result set.
                                ConstantesYBancos.Logg("excepcion " + e.toString());
                                e.printStackTrace();
                            }
                        }
                        //getContentResolver y con sus input stream y su output stream copia el archivo
                        //Despues devuelve el path del archivo en la memoria accesible y un result ok
                    }
                }
            }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Applied before super.onCreate so the window starts fullscreen; scheduleHideSystemUi
        // later switches to the sticky flags.
        hideSystemUi();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.listado);
        scheduleHideSystemUi();
        titleView = (TextView) findViewById(R.id.titleListado);
        titleView.setText(getText(R.string.importar_soundfont));
        listContainer = (LinearLayout) findViewById(R.id.listado);
        scrollView = (ScrollView) findViewById(R.id.scrollBarra);
        // This scroll happens before any rows exist; each rebuild scrolls back to the top anyway.
        scrollView.fullScroll(ScrollView.FOCUS_DOWN);
        scrollView.setSmoothScrollingEnabled(true);
        if (!versionMayor30()) {
            // Below API 30 this replaces the importar_soundfont title set just above.
            titleView.setText(R.string.select_sf);
        }

        if (!versionMayor30()) {
            // Below API 30 the listing starts only once WRITE_EXTERNAL_STORAGE is granted, either
            // here or later in onRequestPermissionsResult.
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                // Should we show an explanation?
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // When the platform asks for an explanation, this dialog comes before the
                    // request. "Yes" requests the permission, and "no" ends the activity with
                    // RESULT_CANCELED.
                    AlertDialog.Builder dialogo = new AlertDialog.Builder(this);
                    dialogo.setMessage(getResources().getString(R.string.permiso_acceso_sd_sfont));

                    dialogo.setPositiveButton(
                            getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ActivityCompat.requestPermissions(ImportarSFNuevo.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            permissionRequestCode);
                                }
                            });
                    dialogo.setNegativeButton(
                            getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                    Intent intentoVuelta = new Intent();
                                    setResult(RESULT_CANCELED, intentoVuelta);
                                    finish();
                                    overridePendingTransition(0, 0);
                                }
                            });
                    dialogo.show();
                } else {
                    // No explanation needed; request the permission
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            permissionRequestCode);

                }

            } else {
                // Both root and current directory start at the external storage root, so the first
                // listing has atInitialDir true and a hidden ".." row.
                initialDir = Environment.getExternalStorageDirectory().toString();
                currentDir = Environment.getExternalStorageDirectory().toString();
                creaListaFicheros();
                rebuildFileRows();
            }
        } else {
            // This check always passes on this branch, because versionMayor30 already requires API
            // 30.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                //pedir el acceso al sistema de archivos
                StorageManager sm = (StorageManager) getSystemService(Context.STORAGE_SERVICE);
                // The picker intent targets the primary storage volume. Its initial URI is
                // rewritten by replacing "/root/" with "/document/" and appending "%3A/", and the
                // result is passed back as the picker's starting location.
                Intent intent = sm.getPrimaryStorageVolume().createOpenDocumentTreeIntent();
                Uri uri = intent.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI);
                String uriTexto = uri.toString();
                uriTexto = uriTexto.replace("/root/", "/document/");
                uriTexto += "%3A/";
                uri = Uri.parse(uriTexto);

                intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, uri);
                // The picker's answer arrives in onActivityResult with openTreeRequestCode.
                startActivityForResult(intent, openTreeRequestCode);
                // The timestamp is stored right after the picker is launched, not when a file is
                // chosen.
                PonTiempoUltimoAnuncio();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP: {
                // A volume key re-posts the sticky flags, and the event still goes to the
                // superclass, so the volume still changes.
                handler.postDelayed(immersiveRunnable, 0);
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case permissionRequestCode: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    initialDir = Environment.getExternalStorageDirectory().toString();
                    currentDir = Environment.getExternalStorageDirectory().toString();
                    creaListaFicheros();
                    rebuildFileRows();

                } else {
                    Intent intent = new Intent();
                    setResult(RESULT_CANCELED, intent);
                    finish();
                    overridePendingTransition(0, 0);
                    Toast.makeText(getApplicationContext(),
                            R.string.debes_dar_permiso, Toast.LENGTH_LONG).show();
                }
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-applies the sticky flags each time the activity returns to the foreground, for
        // example after the picker or the permission dialog.
        scheduleHideSystemUi();

    }

    /**
     * Builds rows for the picked tree: ".." plus one per fileNames entry. Every entry gets the
     * file icon, with no directory check.
     */
    void rebuildDocumentRows() {
        Display display = getWindowManager().getDefaultDisplay();
        // Obtiene el tamaño
        Point size = new Point();
        display.getRealSize(size);
        int width = size.x;
        scrollView.fullScroll(ScrollView.FOCUS_UP);
        iconViews = null;
        rowLayouts = null;
        listContainer.removeAllViews();
        int numberOfElements = 0;
        // A missing names array or document array means there is no usable listing, so the
        // activity closes with a toast and no result.
        if (fileNames == null) {
            Toast.makeText(
                    getApplicationContext(), R.string.no_sf2_files, Toast.LENGTH_LONG).show();
            super.onBackPressed();
            return;
        } else if (documentFiles == null) {
            Toast.makeText(
                    getApplicationContext(), R.string.no_sf2_files, Toast.LENGTH_LONG).show();
            super.onBackPressed();
            return;
        } else {
            numberOfElements += fileNames.length + 1;
        }
        iconViews = new ImageView[numberOfElements];
        rowLayouts = new LinearLayout[numberOfElements];
        LinearLayout fileRow;
        TextView textView;
        ImageView iconView;
        LinearLayout layoutForImageView;
        for (int i = 0; i < numberOfElements; i++) {
            fileRow = new LinearLayout(this);
            fileRow.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout linearInside = new LinearLayout(this);
            linearInside.setLayoutParams(new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.3f));
            fileRow.addView(linearInside);

            textView = new TextView(this);
            if (i == 0) {
                textView.setText("..");

            } else {
                textView.setText(fileNames[i - 1]);
            }
            iconView = new ImageView(this);
            //ponle la imagen segun el tipo de elemento
            if (i == 0) {
                iconView.setImageResource(R.drawable.icono_back);
            } else {
                iconView.setImageResource(R.drawable.icono_archivo);
            }

            iconView.setAdjustViewBounds(true);
            iconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            layoutForImageView = new LinearLayout(this);
            textView.setLayoutParams(
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 5.0f));
            layoutForImageView.setLayoutParams(
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            iconView.setLayoutParams(new LinearLayout.LayoutParams(width, (int) (width / 25.0f), 0));
            layoutForImageView.addView(iconView);
            layoutForImageView.setGravity(Gravity.CENTER);
            fileRow.addView(layoutForImageView);
            fileRow.addView(textView);
            fileRow.setGravity(Gravity.CENTER_VERTICAL);
            fileRow.setPadding(0, width / 100, 0, width / 100);

            fileRow.setOnClickListener(this);
            iconViews[i] = iconView;
            rowLayouts[i] = fileRow;
            listContainer.addView(fileRow);
            if (i != 0) {
                // Entries whose name lacks ".sf2" and ".SF2" are hidden, folders included, and row
                // positions stay aligned with documentFiles. The ".." row is never hidden here.
                if (!(fileNames[i - 1].contains(".sf2") || fileNames[i - 1].contains(".SF2"))) {
                    rowLayouts[i].setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Hides the status bar and lets content lay out behind both bars. The navigation bar itself
     * stays visible, because HIDE_NAVIGATION is not in these flags.
     */
    void hideSystemUi() {
        final int newVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_IMMERSIVE;
        getWindow().getDecorView().setSystemUiVisibility(newVisibility);
    }

    @SuppressLint("NewApi")
    void scheduleHideSystemUi() {
        // Even with zero delay the sticky flags wait until the current message, such as onCreate
        // or onResume, has finished.
        handler.postDelayed(immersiveRunnable, 0);
    }
}
