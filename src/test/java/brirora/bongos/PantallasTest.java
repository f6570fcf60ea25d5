package brirora.bongos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import brirora.lib.social.Social;
import brirora.piano.solo.hd.R;

@RunWith(RobolectricTestRunner.class)
public class PantallasTest {

    /**
     * The VIP offer as the piano's showVipPrompt opens it (billing never connects here, so only this call reaches
     * it): the stored price is shown, buy answers RESULT_OK, back RESULT_CANCELED.
     */
    @Test
    public void vipOfferShowsThePriceAndAnswers() {
        Activity piano = Robolectric.buildActivity(Consentimiento.class).setup().get();
        new brirora.lib.bannervip.MuestraCartelVip().openVipforResult(piano, 766, new int[]{-1}, "2,99 €", false);
        org.robolectric.shadows.ShadowActivity.IntentForResult pedida = shadowOf(piano).getNextStartedActivityForResult();
        assertEquals(766, pedida.requestCode);

        Activity compra = Robolectric.buildActivity(brirora.lib.bannervip.CartelVip.class, pedida.intent).setup().get();
        assertEquals("2,99 €", ((TextView) compra.findViewById(R.id.lib_vip_precio)).getText().toString());
        compra.findViewById(R.id.lib_vip_comprar).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(compra).getResultCode());

        Activity atras = Robolectric.buildActivity(brirora.lib.bannervip.CartelVip.class, pedida.intent).setup().get();
        atras.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(atras).getResultCode());
        assertTrue(atras.isFinishing());
    }

    /** Follow/contact: store page, share chooser, the social screen and rating; leaving the app restarts the ad clock. */
    @Test
    public void followContactButtonsOpenTheirTargets() {
        FollowContact seguir = Robolectric.buildActivity(FollowContact.class).setup().get();
        seguir.findViewById(R.id.buttonBriroraApps).performClick();
        Intent tienda = shadowOf(seguir).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tienda.getAction());
        assertTrue(tienda.getDataString().startsWith("https://play.google.com/store/apps/dev"));
        assertTrue(seguir.getSharedPreferences("Preferencias", Context.MODE_PRIVATE).getLong("tiempo_anuncio", 0) > 0);

        seguir.findViewById(R.id.botonTellFriends).performClick();
        Intent compartir = shadowOf(seguir).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, compartir.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) compartir.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        seguir.findViewById(R.id.botonFollow).performClick();
        assertEquals(Social.class.getName(), shadowOf(seguir).getNextStartedActivity().getComponent().getClassName());

        seguir.findViewById(R.id.botonRate).performClick();
        assertEquals("market", shadowOf(seguir).getNextStartedActivity().getData().getScheme());
        seguir.findViewById(R.id.backButton).performClick();
        assertTrue(seguir.isFinishing());
    }

    /** SoundFont import (ImportarSFNuevo, and the drawer's ExploradorFicheros): the folder picker, then the .sf2 row
     *  (other files hidden) is copied into the app's files and its path returned. */
    @Test
    public void importsAPickedSoundFont() throws Exception {
        File carpeta = Files.createTempDirectory("sf").toFile();
        byte[] sf2 = "RIFF\u0004\u0000\u0000\u0000sfbk".getBytes(StandardCharsets.ISO_8859_1);
        Files.write(new File(carpeta, "Piano.sf2").toPath(), sf2);
        Files.write(new File(carpeta, "notas.txt").toPath(), new byte[]{1});
        Robolectric.buildContentProvider(Carpeta.class).create("pruebas.documentos").get().raiz = carpeta;

        montaVolumenPrincipal();
        ImportarSFNuevo importar = Robolectric.buildActivity(ImportarSFNuevo.class).setup().get();
        Intent selector = shadowOf(importar).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, selector.getAction());
        shadowOf(importar).receiveResult(selector, Activity.RESULT_OK,
                new Intent().setData(DocumentsContract.buildTreeDocumentUri("pruebas.documentos", "raiz")));

        LinearLayout listado = importar.findViewById(R.id.listado);
        assertEquals(3, listado.getChildCount());
        assertEquals(View.GONE, listado.getChildAt(2).getVisibility());
        LinearLayout fila = (LinearLayout) listado.getChildAt(1);
        assertEquals("Piano.sf2", ((TextView) fila.getChildAt(2)).getText().toString());
        fila.performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(importar).getResultCode());
        File copia = new File(shadowOf(importar).getResultIntent().getStringExtra("nombre_archivo"));
        assertEquals(new File(importar.getExternalFilesDirs(null)[0], "Piano.sf2"), copia);
        assertArrayEquals(sf2, Files.readAllBytes(copia.toPath()));

        // the drawer's import goes through the file picker library the same way
        assertTrue(copia.delete());
        Activity piano = Robolectric.buildActivity(Consentimiento.class).setup().get();
        new brirora.lib.exploradorficheros.ExploradorFicherosInicializador(piano, "SoundFont", new String[]{"sf2"}, true, false, "", 765)
                .muestraVentanaExplorador();
        Activity explorador = Robolectric.buildActivity(brirora.lib.exploradorficheros.ExploradorFicheros.class,
                shadowOf(piano).getNextStartedActivityForResult().intent).setup().get();
        selector = shadowOf(explorador).getNextStartedActivity();
        shadowOf(explorador).receiveResult(selector, Activity.RESULT_OK,
                new Intent().setData(DocumentsContract.buildTreeDocumentUri("pruebas.documentos", "raiz")));
        View sf2Fila = PianoActivityTest.buscaTexto(explorador.getWindow().getDecorView(), "Piano.sf2");
        while (!sf2Fila.hasOnClickListeners()) sf2Fila = (View) sf2Fila.getParent();
        sf2Fila.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(explorador).getResultCode());
        assertArrayEquals(sf2, Files.readAllBytes(new File(shadowOf(explorador).getResultIntent().getStringExtra("nombre_archivo")).toPath()));

        // with no import asked for, the picker returns the chosen file's path without copying it
        new brirora.lib.exploradorficheros.ExploradorFicherosInicializador(piano, "SoundFont", new String[]{"sf2"}, false, false, "", 1)
                .muestraVentanaExplorador();
        explorador = Robolectric.buildActivity(brirora.lib.exploradorficheros.ExploradorFicheros.class,
                shadowOf(piano).getNextStartedActivityForResult().intent).setup().get();
        shadowOf(explorador).receiveResult(shadowOf(explorador).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(DocumentsContract.buildTreeDocumentUri("pruebas.documentos", "raiz")));
        ((View) PianoActivityTest.buscaTexto(explorador.getWindow().getDecorView(), "Piano.sf2").getParent()).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(explorador).getResultCode());
        assertTrue(shadowOf(explorador).getResultIntent().getStringExtra("nombre_archivo").endsWith("/Piano.sf2"));
    }

    /** The device's shared storage, whose root the folder picker opens on. */
    static void montaVolumenPrincipal() {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(StorageManager.class)).addStorageVolume(
                new StorageVolumeBuilder("emulated", Environment.getExternalStorageDirectory(), "Internal storage",
                        Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsPrimary(true).setIsEmulated(true).build());
    }

    /** The documents app's side of the picked folder: the tree "raiz" holding the files of a real directory, answered
     *  as DocumentsContract's tree, document and children addresses ask. */
    public static class Carpeta extends ContentProvider {
        File raiz;

        @Override
        public Cursor query(Uri uri, String[] columnas, String seleccion, String[] args, String orden) {
            String id = DocumentsContract.getDocumentId(uri);
            MatrixCursor c = new MatrixCursor(columnas);
            for (String doc : uri.getPath().endsWith("/children") ? raiz.list() : new String[]{id}) {
                MatrixCursor.RowBuilder fila = c.newRow();
                for (String columna : columnas) {
                    fila.add(columna.equals(Document.COLUMN_MIME_TYPE)
                            ? (doc.equals("raiz") ? Document.MIME_TYPE_DIR : "application/octet-stream") : doc);
                }
            }
            return c;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String modo) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(raiz, DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues valores) {
            return null;
        }

        @Override
        public int delete(Uri uri, String seleccion, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues valores, String seleccion, String[] args) {
            return 0;
        }
    }
}
