package brirora.lib.exploradorficheros;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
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

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Activity that lets the user pick a file. Below API 30 it browses external storage from its root;
 * from API 30 it opens the system folder picker and lists that folder. The choice is returned with
 * "nombre_archivo", or is copied to a destination path in import modes.
 */
public class ExploradorFicheros extends AppCompatActivity implements View.OnClickListener {

    String currentPath;
    String rootPath;

    File[] currentFiles;
    DocumentFile[]  documentFiles;
    String[] fileNames;
    ScrollView scrollView;
    ImageView[] iconViews;
    LinearLayout [] rowLayouts;
    LinearLayout listLayout;
    TextView titleView;

    //Indica si se muestra el directorio raiz
    Boolean isRootDirectory = false;

    boolean importMp3Mode;
    boolean importSf2Mode;

    private Handler handler = new Handler();

    /**
     * Tells the folder picker result apart in onActivityResult.
     */
    final int REQUEST_TREE_PICK = 334;
    /**
     * Matched in onRequestPermissionsResult to build the list after a grant.
     */
    final int REQUEST_STORAGE_PERMISSION = 111;



    //Parámetros de inicializacion pasados por el usuario
    String []extensions= {"jpg","png"};
    //Ruta Destino donde guardar los mp3
    String destinationPath="";

    /**
     * Copies src to dst in 1 KiB chunks, creating or overwriting dst. The nested finally blocks
     * close both streams even when a read or write throws.
     */
    public static void copyFile(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * Turns a document tree URI into a file system path; any URI whose first path segment is not
     * "tree" gives null.
     */
    public static String getRealPathFromContentUri(Uri content) {

        if (!"tree".equalsIgnoreCase(content.getPathSegments().get(0))) {
            return null;
        }

        // Example: last segment "primary:Music/Sounds" gives volume "primary" and directory
        // "/Music/Sounds"; "primary:" splits to one part, so directory is "".
        String[] pathData = content.getLastPathSegment().split(":");
        String volume = pathData[0];
        String directory = pathData.length > 1 ? "/"+pathData[1] : "";

        // "primary" maps to the shared external storage root and "home" to the public Documents
        // folder.
        if ("primary".equalsIgnoreCase(volume)) {

            return Environment.getExternalStorageDirectory().getAbsolutePath() + directory;

        } else if ("home".equalsIgnoreCase(volume)) {

            return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath() + directory;
        } else {

            // Otros volúmenes (p. ej. tarjeta SD): la ruta se forma bajo el directorio de almacenamiento

            String base;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                base = Environment.getStorageDirectory().getAbsolutePath();
            }
            else {
                base = "/storage";
            }
            // Example: volume "ABCD-1234" with directory "/Music" gives base + "/ABCD-1234/Music".
            return base +"/" + volume + directory;
        }
    }

    /**
     * True on API 30 as well, not only above it.
     */
    public static boolean versionMayor30() {

        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }

    //Guarda el momento actual como tiempo del último anuncio.
    public void PonTiempoUltimoAnuncio(){

        long tiempoActual = System.currentTimeMillis();

        SharedPreferences preferences = this.getSharedPreferences("Preferencias", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("tiempo_anuncio",tiempoActual);
        editor.apply();
    }

    /**
     * Keeps fileNames parallel to currentFiles. When the listing fails, fileNames keeps its
     * previous contents, which is why buildFileList also checks currentFiles.
     */
    public void creaListaFicheros(){
        currentFiles = null;

        currentFiles=dameArchivosOrdenados(currentPath);

        if(currentFiles !=null) {

            fileNames = new String[currentFiles.length];
            //LLena la lista de nombres con todos los files
            for (int i = 0; i < currentFiles.length; i++)
                fileNames[i] = currentFiles[i].getName();
        }
    }

    /**
     * Below API 30, lists dirPath with directories included, sorted by name. From API 30, dirPath
     * is ignored and only files of the app's external files directory with a wanted extension are
     * listed. Null means nothing to show.
     */
    public File[] dameArchivosOrdenados(String dirPath) {
        File []filteredFiles=null;

        if(!versionMayor30()) {
            File f = new File(dirPath);

            if (!f.exists()) {
                return null;
            }

            File[] files = f.listFiles();
            if (files == null) {
                return null;
            }

            //Ordena el array
            Arrays.sort(files, new Comparator() {
                public int compareNames(Object o1, Object o2) {
                    File f1 = (File) o1;
                    File f2 = (File) o2;
                    // String.compareTo is case-sensitive, so names starting in upper case sort
                    // before lower-case ones.
                    return f1.getName().compareTo(f2.getName());
                }

                public int compare(Object o1, Object o2) {
                    return compareNames(o1, o2);
                }
            });

            return files;
        }
        else {
            //Obtiene el directorio de ficheros de la memoria externa,

            File[] externalDirs = getExternalFilesDirs(null);

            if(externalDirs ==null)
                return null;

            File externalFilesDir=null;

            //Debe contener la palabra files
            for(int i=0;i< externalDirs.length;i++){
                String ruta=externalDirs[i].toString();

                if(ruta.contains("files")){
                    externalFilesDir=externalDirs[i];
                }
            }

            //Si no encuentra el directorio devuelve un null
            if(externalFilesDir==null) {
                return null;
            }

            //Obtiene un array con todos los ficheros que contenga el directorio
            File[] objetos= externalFilesDir.listFiles();

            int contador=0;

            //Recorre el array de objetos para ver cuantos ficheros con las extensiones buscadas contiene
            for(int i = 0; i< objetos.length; i++) {

                //Si es la extensión buscada, y además no es un directorio, incrementa el contador
                for(String s:extensions){
                    if (objetos[i].toString().endsWith(s)&& !objetos[i].isDirectory()) {
                        contador++;
                    }
                }
            }

            //En caso de que no haya ficheros adecuados, muestra un mensaje de alerta
            if (contador == 0) {
                // The toast is shown here, so callers get null without needing to report the empty
                // case.
                Toast.makeText(getApplicationContext(), R.string.explorador_no_files, Toast.LENGTH_LONG).show();
                return null;
            }

            //Se inicializa el array con el tamaño exacto
            filteredFiles = new File[contador];

            // The fill pass must use exactly the same test as the counting pass, or the index runs
            // past the array sized from contador.
            contador = 0;
            //Recorre el array de objetos y llena el array con los ficheros adecuados
            for(int i = 0; i< objetos.length; i++) {

                for(String s:extensions) {
                    if (objetos[i].toString().endsWith(s) && !objetos[i].isDirectory()) {

                        filteredFiles[contador] = objetos[i];
                        contador++;
                    }
                }
            }
            //Ordena el array
            Arrays.sort(filteredFiles, new Comparator() {
                public int compareNames(Object o1, Object o2) {
                    File f1 = (File) o1;
                    File f2 = (File) o2;
                    return f1.getName().compareTo(f2.getName());
                }

                public int compare(Object o1, Object o2) {
                    return compareNames(o1, o2);
                }
            });
        }

        return filteredFiles;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Only the folder picker result is handled; a cancelled picker closes this screen as well.
        if(requestCode ==REQUEST_TREE_PICK){
            if (resultCode == RESULT_OK) {

                if(intent!=null) {

                    Uri uri = intent.getData();

                    try {
                        DocumentFile documentFile = DocumentFile.fromTreeUri(this, uri);
                        DocumentFile[] files = null;
                        //Obtiene todos los ficheros del directorio

                        files = documentFile.listFiles();
                        // documentFiles refers to the same array as files, so the in-place sort
                        // below also orders documentFiles; the click handler and fileNames rely on
                        // that shared order.
                        documentFiles=files;

                        //Los ordena
                        Arrays.sort(files,new Comparator() {
                            public int compareNames(Object o1, Object o2) {
                                DocumentFile f1 = (DocumentFile) o1;
                                DocumentFile f2 = (DocumentFile) o2;
                                return f1.getName().compareTo(f2.getName());
                            }

                            public int compare(Object o1, Object o2) {
                                return compareNames(o1, o2);
                            }
                        });

                        //En caso de que no haya ficheros adecuados, muestra un mensaje de alerta
                        if(files.length==0) {
                            Toast.makeText(getApplicationContext(), R.string.explorador_no_suitable_files, Toast.LENGTH_LONG).show();
                            super.onBackPressed();
                        }
                        else {

                            fileNames = new String[documentFiles.length];
                            //LLena la lista de nombres con todos los files
                            for (int i=0;i<documentFiles.length; i++)
                                fileNames[i] = documentFiles[i].getName();

                            buildDocumentList();
                        }
                    } catch (Exception e) {
                        // Sin listado no hay nada que mostrar: avisa y cierra, como buildDocumentList
                        Toast.makeText(getApplicationContext(), R.string.explorador_no_files, Toast.LENGTH_LONG).show();
                        super.onBackPressed();
                    }
                }
            }
            else
                super.onBackPressed();
        }
    }

    @Override
    public void onClick(View view) {
        //Si se pulsa sobre la carpeta atrás, en la ruta actual, se va al directorio anterior
        for(int i=0;i<rowLayouts.length;i++){

            if(view==rowLayouts[i]){

                if(i==0){

                    // Below API 30 ".." moves up one directory; from API 30 it closes the screen.
                    if(!versionMayor30()){
                        // Drops the last path component, e.g. "/storage/emulated/0/Music" becomes
                        // "/storage/emulated/0".
                        int position=currentPath.lastIndexOf("/");

                        String nuevaRutaActual=currentPath.substring(0,position);

                        currentPath=nuevaRutaActual;
                        creaListaFicheros();
                        buildFileList();
                    }else{
                        //Lanza el menu anterior
                        super.onBackPressed();
                    }
                }
                else {
                    // From API 30 a row never opens a directory; every row goes to selection.
                    if (!versionMayor30() && currentFiles[i - 1].isDirectory()) {
                        currentPath = currentPath + "/" + currentFiles[i - 1].getName();
                        //Crear la nueva lista ficheros
                        creaListaFicheros();
                        buildFileList();
                    }
                    else{

                        // Import mode copies the chosen file to destinationPath and returns
                        // RESULT_OK with no extras.
                        if (importMp3Mode){

                            if (!versionMayor30()) {
                                Intent intent = new Intent();

                                File origenFile = new File(currentFiles[i - 1].getAbsolutePath());
                                File destinoFile = new File(destinationPath);

                                try {
                                    copyFile(origenFile,destinoFile);

                                } catch (IOException e) {
                                    // A failed copy closes the screen with RESULT_CANCELED.
                                    setResult(RESULT_CANCELED, intent);
                                    finish();
                                    overridePendingTransition(0, 0);
                                    return;
                                }

                                // The result must be set before finish() for the caller to receive
                                // it.
                                setResult(RESULT_OK, intent);
                                finish();
                                // Zero animations close the screen with no transition.
                                overridePendingTransition(0, 0);
                            }
                            else{

                                Intent resultIntent=new Intent();

                                // Abre un flujo de entrada desde el archivo seleccionado
                                try (InputStream inputStream = getContentResolver().openInputStream(documentFiles[i-1].getUri());

                                     // Salida
                                     OutputStream outputStream = new FileOutputStream(destinationPath)) {

                                    // Copiar de flujo entrada a salida
                                    byte[] buffer = new byte[1024];
                                    int length;
                                    while ((length = inputStream.read(buffer)) > 0) {
                                        outputStream.write(buffer, 0, length);
                                    }

                                    setResult(RESULT_OK, resultIntent);

                                    finish();
                                    overridePendingTransition(0,0);

                                } catch (IOException e) {
                                    e.printStackTrace();
                                    setResult(RESULT_CANCELED, resultIntent);
                                    finish();
                                    overridePendingTransition(0,0);
                                }
                            }

                        }
                        else {

                            if(!versionMayor30()){
                                Intent intent=new Intent();
                                //Añade el parametro con el directorio seleccionado, para que sea recogido por la actividad.

                                //Pasa el archivo creado como parámetro

                                File archivo=new File(currentFiles[i-1].getAbsolutePath());

                                intent.putExtra("nombre_archivo",archivo.getAbsolutePath());

                                setResult(RESULT_OK,intent);
                                finish();
                                overridePendingTransition(0, 0);
                            }
                            else{
                                //Si se ha elegido sf2 copia en la carpeta files
                                if (importSf2Mode){

                                    //Obtiene el directorio en local
                                    File externalDir = getExternalFilesDirs(null)[0];

                                    //Si encuentra el directorio y puede copia allí
                                    if(externalDir!=null){

                                        try (InputStream inputStream = getContentResolver().openInputStream(documentFiles[i-1].getUri());

                                             // Salida
                                             OutputStream outputStream = new FileOutputStream(externalDir + "/" + documentFiles[i-1].getName())) {

                                            // Copiar de flujo entrada a salida
                                            byte[] buffer = new byte[1024];
                                            int length;
                                            while ((length = inputStream.read(buffer)) > 0) {
                                                outputStream.write(buffer, 0, length);
                                            }

                                            Intent intent = new Intent();
                                            intent.putExtra("nombre_archivo", externalDir + "/" + documentFiles[i-1].getName());

                                            setResult(RESULT_OK, intent);

                                            finish();
                                            overridePendingTransition(0,0);

                                        } catch (IOException e) {
                                            e.printStackTrace();
                                            setResult(RESULT_CANCELED);
                                            finish();
                                            overridePendingTransition(0,0);
                                        }
                                    }

                                }
                                else{

                                    Intent intent=new Intent();
                                    //Añade el parametro con el archivo seleccionado, para que sea recogido por la actividad.
                                    intent.putExtra("nombre_archivo", getRealPathFromContentUri(documentFiles[i-1].getUri()));

                                    // Set before leaving so the result reaches the caller.
                                    setResult(RESULT_OK, intent);

                                    super.onBackPressed();

                                    overridePendingTransition(0,0);
                                }
                            }
                        }
                    }
                }
            }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Ocultar la barra de navegación al iniciar la actividad
        hideSystemUi();
        super.onCreate(savedInstanceState);

        setContentView(R.layout.listado_ficheros);

        // Ocultar de nuevo la interfaz del sistema
        scheduleHideUi();

        Intent intent = getIntent();

        //Lee los parámetros pasados a la actividad (getExtras.get())
        String pie=intent.getStringExtra("pie_pasar");
        // Callers must pass "extensiones_pasar"; both list builders loop over it to filter rows.
        extensions=intent.getStringArrayExtra("extensiones_pasar");
        importMp3Mode=intent.getBooleanExtra("importar_mp3_pasar",false);
        importSf2Mode=intent.getBooleanExtra("importar_sf2_pasar",false);
        // Used as the output file path in MP3 import mode.
        destinationPath=intent.getStringExtra("ruta_destino_mp3_pasar");

        //Añadir el titulo del dialogo.
        titleView =  findViewById(R.id.titleListado);

        titleView.setText(pie);

        //Añadir el listado al cuerpo del layout
        listLayout= findViewById(R.id.listado);

        //Añadir el ScrollView
        scrollView=findViewById(R.id.scrollBarra);

        //Asegura que el scroll queda situado al final.
        scrollView.fullScroll(View.FOCUS_DOWN);
        scrollView.setSmoothScrollingEnabled(true);

        //Si la version es menor de 30, usa el método estándard, si no accede con SAF.
        if(!versionMayor30()) {

            //Solicita permisos de acceso a la memoria si fuera necesario.
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                // Permission is not granted
                // Should we show an explanation?
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(getResources().getString(R.string.explorador_permiso_acceso_sd));
                    builder.setPositiveButton(getResources().getString(R.string.explorador_yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //request for permission.
                            ActivityCompat.requestPermissions(ExploradorFicheros.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE_PERMISSION);
                        }
                    });
                    builder.setNegativeButton(getResources().getString(R.string.explorador_no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Deja todo como estaba y regresa al menu
                            dialog.cancel();

                            Intent i = new Intent();
                            setResult(RESULT_CANCELED, i);
                            finish();
                            overridePendingTransition(0, 0);
                        }
                    });
                    builder.show();

                } else {
                    //Request Permission
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE_PERMISSION);
                }


            } else {
                // With permission already granted, the list is built at once; otherwise it is
                // built in onRequestPermissionsResult.
                rootPath = Environment.getExternalStorageDirectory().toString();
                currentPath = rootPath;

                //Crear la lista ficheros
                creaListaFicheros();

                buildFileList();
            }
        }else{
            //Como la version es mayor de 29 usa el Acceso SAF

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                StorageManager sm = (StorageManager) getSystemService(STORAGE_SERVICE);

                StorageVolume volume = sm.getPrimaryStorageVolume();
                Intent intentUri = volume.createOpenDocumentTreeIntent();
                Uri startDir = intentUri.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI);

                String uriTexto = startDir.toString();
                // Example: an initial URI ending in "/root/primary" becomes
                // ".../document/primary%3A/", where %3A is an encoded ":".
                uriTexto = uriTexto.replace("/root/", "/document/");
                uriTexto += "%3A/";
                startDir = Uri.parse(uriTexto);

                intentUri.putExtra(DocumentsContract.EXTRA_INITIAL_URI, startDir);

                //Lanza la vista de SAF
                try {
                    startActivityForResult(intentUri, REQUEST_TREE_PICK);
                    // The time is stored only after the picker has launched without throwing.
                    PonTiempoUltimoAnuncio();
                } catch (ActivityNotFoundException e) {
                    // With no picker app, the screen stays open without a list.
                    Toast.makeText(this, getString(R.string.explorador_no_app), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Volume keys can bring the system bars back, so hiding is queued again; super still runs
        // so the volume changes.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            // Vuelve a ocultar la barra de navegación cuando se toca el botón de volumen
            handler.postDelayed(hideUiRunnable, 0);
            return super.onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case REQUEST_STORAGE_PERMISSION: {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission is granted.
                    rootPath = Environment.getExternalStorageDirectory().toString();
                    currentPath = rootPath;

                    //Crear la lista ficheros
                    creaListaFicheros();

                    buildFileList();

                } else {
                    Intent i = new Intent();
                    setResult(RESULT_CANCELED,i);
                    finish();
                    overridePendingTransition(0, 0);

                    Toast.makeText(getApplicationContext(), R.string.explorador_debes_dar_permiso, Toast.LENGTH_LONG).show();

                }
                return;
            }
        }

    }

    //Al volver a la actividad
    @Override
    protected void onResume() {
        super.onResume();

        // Ocultar de nuevo la interfaz del sistema
        scheduleHideUi();
    }

    /**
     * Rebuilds every row from currentFiles and fileNames, replacing the earlier rows and arrays.
     */
    void buildFileList(){


        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        // Uses the real display size, including system bar areas, so sizes match the immersive
        // full-screen window.
        display.getRealSize(size);
        int width = size.x;

        //Asegura que el scroll queda situado al Inicio.
        scrollView.fullScroll(View.FOCUS_UP);

        LinearLayout filaIcono;
        ImageView img;

        //Libera el array
        iconViews =null;
        rowLayouts=null;

        //Borra todos los elementos anteriores
        listLayout.removeAllViews();

        //Comprueba si se está en el directorio inicial
        if(currentPath.compareTo(rootPath)!=0) {
            isRootDirectory = false;
        }else {
            isRootDirectory = true;
        }
        //Añade el elemento ".." a la lista, si es necesario
        //Debe tener en cuenta que currentFiles puede no estar definido
        int numFilas;
        // If the listing failed, only the ".." row is built.
        if(fileNames!=null && currentFiles != null) {
            numFilas = fileNames.length + 1;
        }else
            numFilas = 1;

        //Inicializa el array
        iconViews =new ImageView[numFilas];

        //Inicializa el array
        rowLayouts=new LinearLayout[numFilas];

        //Crea una fila para ".." y otra por cada fichero
        for(int i=0;i<numFilas;i++){

            //Crea un linearLayout y le añade un TextView
            LinearLayout hlayout = new LinearLayout(this);
            hlayout.setOrientation(LinearLayout.HORIZONTAL);

            //Primero meto el anterior para que me ponga espacio
            LinearLayout viewAnterior = new LinearLayout(this);
            viewAnterior.setLayoutParams(new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 0.3F));
            hlayout.addView(viewAnterior);

            //Crea un textView para el nombre
            TextView textView = new TextView(this);
            //Le añade el nombre del directorio
            if(i==0)
                textView.setText("..");
            else
                textView.setText(fileNames[i-1]);

            //Pone el texto en blanco
            int blanco = getResources().getColor(R.color.lib_explorador_color_blanco);
            textView.setTextColor(blanco);

            //Crea una imagen indicando si es un directorio o no
            img = new ImageView(this);

            if(i==0)
                img.setImageResource(R.drawable.ui_lib_explorador_flecha);
            else
            if(currentFiles[i-1].isDirectory())
                img.setImageResource(R.drawable.ui_lib_explorador_carpeta);
            else
                img.setImageResource(R.drawable.ui_lib_explorador_doc);

            img.setAdjustViewBounds(true);
            img.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

            //Separa la imagen del texto por pesos: imagen 1, texto 5.

            filaIcono = new LinearLayout(this);

            textView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 5));
            // Weights spacer 0.3, icon 1 and text 5 share the row width.
            filaIcono.setLayoutParams(new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            // Example: a 1080 px wide display gives icons 43 px tall (1080/25) and rows with 10 px
            // of top and bottom padding (1080/100).
            img.setLayoutParams(new LinearLayout.LayoutParams(width, width/25, 0));

            filaIcono.addView(img);

            //Centra la imagen
            filaIcono.setGravity(Gravity.CENTER);
            hlayout.addView(filaIcono);

            hlayout.addView(textView);

            //Centra tanto la imagen como el texto.
            hlayout.setGravity(Gravity.CENTER_VERTICAL);

            hlayout.setPadding(0,width/100,0,width/100);

            hlayout.setOnClickListener(this);

            //Añade el módulo imagen al array
            iconViews[i] = img;
            // Hidden rows stay in rowLayouts, so row i still maps to currentFiles[i-1] and onClick
            // keeps the right index.
            rowLayouts[i] = hlayout;

            //Si no es ".." y no es un directorio oculta la fila.
            //Sólo ocultará la fila si la extension no es la buscada

            if(i!=0 && !currentFiles[i-1].isDirectory()){
                Boolean encontrada=false;

                //Busca si el nombre contiene alguna de las extensiones
                for(String s:extensions){
                    if (currentFiles[i - 1].getName().contains(s)) {
                        encontrada=true;
                        break;
                    }
                }

                if(!encontrada)
                    rowLayouts[i].setVisibility(View.GONE);
            }

            //Finalmente lo añade al listado.
            listLayout.addView(hlayout);
        }

        //Y si es root oculta ".."
        if(isRootDirectory) {
            rowLayouts[0].setVisibility(View.GONE);
        }
    }

    /**
     * Builds the rows for the picked folder from documentFiles and fileNames. Every entry gets the
     * document icon and ".." is never hidden.
     */
    void buildDocumentList(){
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getRealSize(size);
        int width = size.x;

        //Asegura que el scroll queda situado al Inicio.
        scrollView.fullScroll(View.FOCUS_UP);

        LinearLayout filaIcono;
        ImageView img;

        //Borra todos los elementos anteriores
        iconViews =null;
        rowLayouts=null;

        listLayout.removeAllViews();

        // Without a listing there is nothing to show, so the screen closes.
        if(fileNames==null || documentFiles ==null){

            Toast.makeText(getApplicationContext(), R.string.explorador_no_files, Toast.LENGTH_LONG).show();
            super.onBackPressed();
            return;
        }

        int numFilas=fileNames.length + 1;

        //Inicializa el array
        iconViews =new ImageView[numFilas];

        //Inicializa el array
        rowLayouts=new LinearLayout[numFilas];

        //Crea una fila para ".." y otra por cada fichero
        for(int i=0;i<numFilas;i++){

            //Crea un linearLayout y le añade un TextView
            LinearLayout hlayout = new LinearLayout(this);
            hlayout.setOrientation(LinearLayout.HORIZONTAL);

            //Primero meto el anterior para que me ponga espacio
            LinearLayout viewAnterior = new LinearLayout(this);
            viewAnterior.setLayoutParams(new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 0.3F));
            hlayout.addView(viewAnterior);

            //Crea un textView para el nombre
            TextView textView = new TextView(this);

            //Pone el texto en blanco
            int blanco = getResources().getColor(R.color.lib_explorador_color_blanco);
            textView.setTextColor(blanco);

            //Le añade el nombre del directorio
            if(i==0)
                textView.setText("..");
            else
                textView.setText(fileNames[i-1]);

            //Crea una imagen para la fila
            img = new ImageView(this);

            if(i==0)
                img.setImageResource(R.drawable.ui_lib_explorador_flecha);
            else

                img.setImageResource(R.drawable.ui_lib_explorador_doc);

            img.setAdjustViewBounds(true);
            img.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

            //Separa la imagen del texto por pesos: imagen 1, texto 5.

            filaIcono = new LinearLayout(this);

            textView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 5));
            filaIcono.setLayoutParams(new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            img.setLayoutParams(new LinearLayout.LayoutParams(width, width/25, 0));

            filaIcono.addView(img);

            //Centra la imagen
            filaIcono.setGravity(Gravity.CENTER);
            hlayout.addView(filaIcono);

            hlayout.addView(textView);

            //Centra tanto la imagen como el texto.
            hlayout.setGravity(Gravity.CENTER_VERTICAL);

            hlayout.setPadding(0,width/100,0,width/100);

            hlayout.setOnClickListener(this);

            //Añade el módulo imagen al array
            iconViews[i] = img;
            // Rows hidden by the filter stay in rowLayouts, so row i still maps to
            // documentFiles[i-1] in onClick.
            rowLayouts[i] = hlayout;

            //Oculta las filas que no pasen el filtro de extension

            if(i!=0){
                Boolean encontrada=false;

                //Busca si el nombre contiene alguna de las extensiones
                for(String s:extensions){
                    if (fileNames[i - 1].contains(s)) {
                        encontrada=true;
                        break;
                    }
                }

                if(!encontrada)
                    rowLayouts[i].setVisibility(View.GONE);

            }

            //Finalmente lo añade al listado.
            listLayout.addView(hlayout);
        }
    }

    /**
     * Plain IMMERSIVE is set at creation; the queued runnable later switches to IMMERSIVE_STICKY.
     */
    void hideSystemUi() {
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE);
    }

    // Runnable para ocultar la interfaz del sistema
    private final Runnable hideUiRunnable = new Runnable() {
        @Override
        public void run() {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    };

    /**
     * A zero delay still runs after the current message, so the flags are applied once the current
     * step has finished.
     */
    void scheduleHideUi() {
        handler.postDelayed(hideUiRunnable, 0);
    }
}
