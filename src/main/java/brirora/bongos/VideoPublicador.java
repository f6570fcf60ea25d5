package brirora.bongos;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import brirora.piano.solo.hd.R;

/**
 * Publica una sesión como video: pregunta la red (y con ella el formato), mezcla la
 * sesión a WAV con el {@link Mezclador}, pinta cada cuadro con {@link VideoEstiloApp},
 * lo codifica a .mp4 (H.264 + AAC con MediaCodec y MediaMuxer) y lo ofrece para
 * compartir; la app elegida llega a {@link VideoEleccion}.
 */
public class VideoPublicador {

    /** Quien convierte la sesión en un WAV (FragmentoSesiones). */
    public interface Mezclador {
        /** Empieza a mezclar nombreBase.mid en wavSalida y vuelve enseguida. */
        void mezcla(String nombreBase, File wavSalida);

        /** -1 si falló, 0..99 mientras mezcla, 100 al terminar. */
        int progresoMezcla();

        void cancelaMezcla();
    }

    /** Lo elegido en las opciones: la red y si el video va en vertical. */
    public interface AlElegir {
        void elegido(String red, boolean vertical);
    }

    // Cada opción de R.array.video_redes: su red y su formato.
    private static final String[] REDES = {"youtube", "youtube_shorts", "tiktok", "instagram"};
    private static final boolean[] VERTICAL = {false, true, true, true};
    private static final int CUADROS_POR_SEGUNDO = 30;
    private static final long ESPERA_US = 10000;

    private final Activity actividad;
    private final Mezclador mezclador;
    private volatile boolean cancelado;
    private ProgressBar barra;
    private AlertDialog dialogo;

    public VideoPublicador(Activity actividad, Mezclador mezclador) {
        this.actividad = actividad;
        this.mezclador = mezclador;
    }

    static void registrarEvento(Context context, String evento, Bundle parametros) {
        AnaliticaLecciones.registrarEvento(context, evento, parametros);
    }

    void muestraOpciones(String nombre, AlElegir alElegir) {
        DialogoGlass.muestraDialogoGlass(new AlertDialog.Builder(actividad)
                .setTitle(nombre)
                .setItems(R.array.video_redes, (d, i) -> alElegir.elegido(REDES[i], VERTICAL[i])));
    }

    /**
     * Muestra el progreso y hace el video en otra hebra: VideoEstiloApp espera al hilo
     * principal en cada cuadro.
     */
    void genera(String nombre, String red, boolean vertical, String titulo) {
        barra = new ProgressBar(actividad, null, android.R.attr.progressBarStyleHorizontal);
        dialogo = DialogoGlass.muestraDialogoGlass(new AlertDialog.Builder(actividad)
                .setTitle(R.string.video_mezclando)
                .setView(barra)
                .setCancelable(false)
                .setNegativeButton(android.R.string.cancel, (d, i) -> cancelado = true));
        File wav = new File(actividad.getCacheDir(), nombre + ".wav");
        File carpeta = new File(actividad.getFilesDir(), "videos");
        carpeta.mkdirs();
        File mp4 = new File(carpeta, nombre + ".mp4");
        mezclador.mezcla(nombre, wav);
        new Thread(() -> {
            boolean hecho = false;
            try {
                hecho = esperaMezcla() && creaVideo(nombre, titulo, vertical, wav, mp4);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            wav.delete();
            if (!hecho) mp4.delete();
            final boolean ok = hecho;
            actividad.runOnUiThread(() -> {
                dialogo.dismiss();
                if (ok) comparte(mp4, red);
                else if (!cancelado) Toast.makeText(actividad, R.string.video_error, Toast.LENGTH_SHORT).show();
            });
        }).start();
    }

    private boolean esperaMezcla() throws InterruptedException {
        int progreso;
        while ((progreso = mezclador.progresoMezcla()) >= 0 && progreso < 100) {
            // Tras cancelar, la mezcla deja de informar: no se espera más.
            if (cancelado) {
                mezclador.cancelaMezcla();
                return false;
            }
            final int p = progreso;
            actividad.runOnUiThread(() -> barra.setProgress(p));
            Thread.sleep(100);
        }
        return progreso == 100;
    }

    private boolean creaVideo(String nombre, String titulo, boolean vertical, File wav, File mp4) throws IOException {
        VideoDatos datos = VideoDatos.loadSong(actividad, nombre, wav);
        datos.titulo = titulo;
        VideoInstantaneaPiano piano = VideoInstantaneaPiano.crearSiDisponible(actividad);
        if (piano == null) return false;
        actividad.runOnUiThread(() -> {
            dialogo.setTitle(R.string.video_creando);
            barra.setProgress(0);
        });
        VideoLienzo lienzo = new VideoEstiloApp(actividad, datos, vertical ? 720 : 1280, vertical ? 1280 : 720, piano);
        try {
            return codifica(lienzo, mp4);
        } finally {
            lienzo.libera();
        }
    }

    /**
     * Bucle de codificación síncrono: por cada cuadro, su imagen en YUV420 semiplanar al
     * codificador de video y el audio hasta ese instante (mono, 16 bits) al de AAC; lo que
     * salga de ambos va al multiplexor en cuanto los dos han dado su formato.
     */
    private boolean codifica(VideoLienzo lienzo, File mp4) throws IOException {
        VideoDatos datos = lienzo.datos;
        int ancho = lienzo.ancho, alto = lienzo.alto;
        MediaFormat formatoVideo = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, ancho, alto);
        formatoVideo.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        formatoVideo.setInteger(MediaFormat.KEY_BIT_RATE, 4000000);
        formatoVideo.setInteger(MediaFormat.KEY_FRAME_RATE, CUADROS_POR_SEGUNDO);
        formatoVideo.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        MediaFormat formatoAudio = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, datos.frecuencia(), 1);
        formatoAudio.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        formatoAudio.setInteger(MediaFormat.KEY_BIT_RATE, 128000);

        MediaCodec[] codecs = {MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC),
                MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)};
        codecs[0].configure(formatoVideo, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codecs[1].configure(formatoAudio, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codecs[0].start();
        codecs[1].start();
        MediaMuxer muxer = new MediaMuxer(mp4.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        Salida salida = new Salida(muxer);

        Bitmap cuadro = Bitmap.createBitmap(ancho, alto, Bitmap.Config.ARGB_8888);
        Canvas lienzoCuadro = new Canvas(cuadro);
        int[] pixeles = new int[ancho * alto];
        byte[] yuv = new byte[ancho * alto * 3 / 2];
        int cuadros = (int) Math.ceil(lienzo.duracionMusica * CUADROS_POR_SEGUNDO);
        int frecuencia = datos.frecuencia();
        long muestras = Math.round(lienzo.duracionMusica * frecuencia);
        long muestra = 0;
        try {
            for (int n = 0; n < cuadros && !cancelado; n++) {
                double segundo = n / (double) CUADROS_POR_SEGUNDO;
                lienzo.pintaMusica(lienzoCuadro, segundo);
                cuadro.getPixels(pixeles, 0, ancho, 0, 0, ancho, alto);
                aYuv(pixeles, ancho, alto, yuv);
                int i = entrada(codecs[0], salida, 0);
                codecs[0].getInputBuffer(i).put(yuv);
                codecs[0].queueInputBuffer(i, 0, yuv.length, n * 1000000L / CUADROS_POR_SEGUNDO, 0);
                salida.drena(codecs[0], 0, false);
                // El audio hasta el final de este cuadro.
                long hasta = Math.min(muestras, (n + 1L) * frecuencia / CUADROS_POR_SEGUNDO);
                while (muestra < hasta) {
                    int j = entrada(codecs[1], salida, 1);
                    ByteBuffer buffer = codecs[1].getInputBuffer(j).order(ByteOrder.LITTLE_ENDIAN);
                    float[] ventana = new float[(int) Math.min(hasta - muestra, buffer.remaining() / 2)];
                    // muestras() toma una ventana centrada: el medio punto evita que el
                    // redondeo la corra una muestra.
                    datos.muestras((muestra + ventana.length / 2 + 0.5) / frecuencia, ventana);
                    for (float v : ventana) buffer.putShort((short) Math.round(Math.max(-1, Math.min(1, v)) * 32767));
                    codecs[1].queueInputBuffer(j, 0, ventana.length * 2, muestra * 1000000L / frecuencia, 0);
                    muestra += ventana.length;
                    salida.drena(codecs[1], 1, false);
                }
                final int progreso = (n + 1) * 100 / cuadros;
                actividad.runOnUiThread(() -> barra.setProgress(progreso));
            }
            if (cancelado) return false;
            for (int c = 0; c < 2; c++) {
                codecs[c].queueInputBuffer(entrada(codecs[c], salida, c), 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                salida.drena(codecs[c], c, true);
            }
            muxer.stop();
            return true;
        } finally {
            for (MediaCodec codec : codecs) {
                codec.stop();
                codec.release();
            }
            muxer.release();
            cuadro.recycle();
        }
    }

    /** Un búfer de entrada libre del codificador; mientras no lo haya, se vacía su salida. */
    private static int entrada(MediaCodec codec, Salida salida, int pista) {
        int i;
        while ((i = codec.dequeueInputBuffer(ESPERA_US)) < 0) salida.drena(codec, pista, false);
        return i;
    }

    /** La salida de los dos codificadores hacia el multiplexor. */
    private static final class Salida {
        final MediaMuxer muxer;
        final int[] pistas = {-1, -1};
        boolean iniciado;
        final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

        Salida(MediaMuxer muxer) {
            this.muxer = muxer;
        }

        /**
         * Escribe lo que el codificador tenga listo; hasta el fin si hastaElFin. Con su
         * formato dado y el multiplexor aún sin arrancar (falta el otro), no se saca nada más.
         */
        void drena(MediaCodec codec, int pista, boolean hastaElFin) {
            while (iniciado || pistas[pista] < 0) {
                int i = codec.dequeueOutputBuffer(info, ESPERA_US);
                if (i == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    if (!hastaElFin) return;
                } else if (i == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    pistas[pista] = muxer.addTrack(codec.getOutputFormat());
                    if (pistas[0] >= 0 && pistas[1] >= 0) {
                        muxer.start();
                        iniciado = true;
                    }
                } else if (i >= 0) {
                    if (info.size > 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0)
                        muxer.writeSampleData(pistas[pista], codec.getOutputBuffer(i), info);
                    codec.releaseOutputBuffer(i, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) return;
                }
            }
        }
    }

    /** ARGB a YUV420 semiplanar (NV12): el plano Y y luego U y V intercalados a media resolución. */
    private static void aYuv(int[] argb, int ancho, int alto, byte[] yuv) {
        int uv = ancho * alto;
        for (int y = 0; y < alto; y++) {
            for (int x = 0; x < ancho; x++) {
                int c = argb[y * ancho + x];
                int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
                yuv[y * ancho + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if ((y & 1) == 0 && (x & 1) == 0) {
                    yuv[uv++] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    yuv[uv++] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                }
            }
        }
    }

    /** Ofrece el video con el selector de apps; la elegida llega a VideoEleccion con la red. */
    private void comparte(File mp4, String red) {
        Intent envio = new Intent(Intent.ACTION_SEND)
                .setType("video/mp4")
                .putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(actividad, "brirora.piano.solo.hd.provider", mp4))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        PendingIntent aviso = PendingIntent.getBroadcast(actividad, 0,
                new Intent(actividad, VideoEleccion.class).putExtra("red", red),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        actividad.startActivity(Intent.createChooser(envio, actividad.getString(R.string.video_compartir),
                aviso.getIntentSender()));
    }
}
