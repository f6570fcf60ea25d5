package brirora.bongos;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import utilidades.ConstantesYBancos;

/**
 * Renderizador del video "estilo app": dibuja una copia del piano real
 * (obtenida con {@link VideoInstantaneaPiano}) sobre un fondo decorado.
 * <p>
 * Composición, de atrás hacia adelante:
 * <ol>
 *   <li>fondo degradado oscuro con partículas suaves que flotan (más visibles
 *       con el volumen de la música) y un brillo central,</li>
 *   <li>(modo vertical) cintas de notas cayendo hacia las teclas que las tocan,</li>
 *   <li>cuadro del piano duplicado, con un marco fino,</li>
 *   <li>(modo vertical) reflejo bajo el cuadro y título arriba.</li>
 * </ol>
 * El cuadro del piano se repinta solo en los rectángulos que cambian, salvo el
 * primer repintado, que lo dibuja entero.
 */
public class VideoEstiloApp extends VideoLienzo {

    private static final int[] colores = {0xFF4DD0E1, 0xFF9A5AFF, 0xFFF5C542, 0xFF5AC8FF};

    /** Segundos que tarda una cinta en caer hasta el cuadro. */
    private static final double tiempoCaida = 1.8;

    /** Zona del video donde se dibuja el cuadro del piano. */
    private final RectF areaDibujo = new RectF();
    private final Bitmap bitmapVideo;
    private final Canvas lienzoVideo;
    private final Bitmap bitmapFondo;
    private final Paint pincelVideo = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);

    /** Reflejo vertical del cuadro, en caché hasta el siguiente repintado. */
    private Bitmap bitmapReflejo;
    private boolean reflejoActualizado;

    // Partículas
    private static final class Particula {
        int tipoImagen;
        float posicionX, posicionY, radio, velocidad, amplitud, fase, alfa;
    }
    private final List<Particula> particulas = new ArrayList<>();

    // Seguimiento de la mano
    private boolean[] manoActiva = {true, false};
    private final float[][] rangosMano = new float[3][];          // ancho visible, desplazamiento máximo, posición inicial y bordes de cada tecla
    private final float[] posicionActual = new float[3];          // posición suavizada del teclado
    private final int[] ultimoValorMano = {-1, -1, -1};           // último desplazamiento enviado al piano

    // Último estado de teclas enviado al piano
    private final boolean[][] estadoTeclasMano = new boolean[3][85];
    private final boolean[][] estadoTeclasAcordes = new boolean[2][85];
    private final boolean[] estadoTeclas128 = new boolean[128];

    // Último tiempo mostrado
    private int ultimoTiempo = -1;
    private boolean repintarTodo = true;
    private double ultimoTiempoSeg = -1;      // para suavizar el seguimiento con el dt real

    // Imágenes de las partículas
    private final Bitmap[] bitmapsParticulas = new Bitmap[4];

    private final VideoInstantaneaPiano piano;

    // Rectángulo y pinceles auxiliares
    private final RectF areaParticula = new RectF();
    private final Paint pincelCintas = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pincelBorde = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final int duracionMs;
    private final String duracionTexto;
    private final int modoGrabado;
    private final float escala;
    // Estadísticas de tiempo
    private long tiempoTotalRepintado;
    private long contadorRepintados;


    public VideoEstiloApp(Context context, VideoDatos datos, int anchoLienzo, int altoLienzo, VideoInstantaneaPiano piano) {
        super(context, datos, anchoLienzo, altoLienzo);
        this.piano = piano;
        modoGrabado = datos.modoGrabado;
        duracionMs = (int) (duracionMusica * 1000.0);
        duracionTexto = formatearTiempo(duracionMusica);
        // Ocupar la mayor parte del decorado, pero sin agrandarse por encima del
        // cuadro real.
        float maximo = Math.min(1f, vertical
                ? (anchoLienzo - 6 * u) / piano.anchoPantalla
                : Math.min((float) anchoLienzo / piano.anchoPantalla,
                        (altoLienzo - 6 * u) / piano.altoPantalla));
        int ancho = Math.max(1, Math.round(piano.anchoPantalla * maximo));
        int altura = Math.max(1, Math.round(piano.altoPantalla * maximo));
        escala = maximo;
        bitmapVideo = Bitmap.createBitmap(ancho, altura, Bitmap.Config.ARGB_8888);
        lienzoVideo = new Canvas(bitmapVideo);
        // The piano draws in its own full-size coordinates, and this scale shrinks that drawing
        // into the smaller bitmap.
        lienzoVideo.scale(maximo, maximo);
        float izquierda = (anchoLienzo - ancho) / 2f;
        // In portrait the frame is centred at 60% of the height. This leaves room above for the
        // falling ribbons and title, and below for the reflection.
        float arriba = vertical
                ? altoLienzo * 0.6f - altura / 2f
                : (altoLienzo - altura) / 2f;
        areaDibujo.set(izquierda, arriba, izquierda + ancho, arriba + altura);

        // The shader is shifted to the frame's position, so a drawRoundRect with pincelVideo
        // paints the bitmap exactly inside areaDibujo with rounded corners.
        Shader shader = new BitmapShader(bitmapVideo, Shader.TileMode.CLAMP,//para ubicar la imagen en la vista con pintura
                Shader.TileMode.CLAMP);
        Matrix matriz = new Matrix();
        matriz.setTranslate(areaDibujo.left, areaDibujo.top);
        shader.setLocalMatrix(matriz);
        pincelVideo.setShader(shader);

        pincelBorde.setStyle(Paint.Style.STROKE);
        pincelBorde.setStrokeWidth(u * 0.35f);
        pincelBorde.setColor(0x33ffffff);

        // Fondo degradado oscuro, pintado una sola vez.
        bitmapFondo = Bitmap.createBitmap(anchoLienzo, altoLienzo, Bitmap.Config.ARGB_8888);
        Paint pincelFondo = new Paint();
        pincelFondo.setShader(new LinearGradient(0, 0, anchoLienzo * 0.6f, altoLienzo,
                new int[]{0xFF141618, 0xFF0F2426, 0xFF0B0C0E}, new float[]{0f, 0.5f, 1f},
                Shader.TileMode.CLAMP));
        new Canvas(bitmapFondo).drawRect(0, 0, anchoLienzo, altoLienzo, pincelFondo);

        inicializarRecursos();

        // Se pasa al piano la información de la canción.
        String titulo = datos.titulo;

        piano.ejecutarEnUi(estado -> {
            estado.showSongInfo(modoGrabado, titulo, duracionTexto);

        });
        try {
            // Espera un poco para que el piano se actualice.
            long tiempo = modoGrabado >= 0 ? 700 : 150;
            Thread.sleep(tiempo);
        } catch (InterruptedException x) {
            Thread.currentThread().interrupt();
        }

        // Preparar la geometría inicial del teclado visible y su estado de fondo.
        piano.ejecutarEnUi(estado -> {
            estado.situaTeclas();
            manoActiva = estado.estanVisiblesScrolls();
            rangosMano[1] = estado.getKeyOffsets(1);
            rangosMano[2] = estado.getKeyOffsets(2);
            for (int i = 1; i <= 7; i++) {
                rectsMano[i] = estado.rectanguloDeVista(i);
            }

        });
        for (int i = 1; i <= 2; i++) {
            // Each hand starts at the offset stored in its range array at index 2, or at 0 when
            // that hand has no ranges.
            posicionActual[i] = (rangosMano[i] != null) ? rangosMano[i][2] : 0;
        }

    }

    private void actualizarEstado(double segundo) {

        // Cálculos en esta hebra
        // Teclas de cada mano que suenan en este instante
        boolean[][] iluminarPiano = new boolean[3][85];
        for (VideoDatos.NoteSpan nota : datos.notes) {
            // The early break assumes each list is sorted by startSec. Unsorted notes after a
            // later one would be skipped.
            if (nota.startSec > segundo) break;
            if (segundo < nota.endSec)
                iluminarPiano[manoEfectiva(nota.hand)][nota.note] = true;
        }
        boolean[][] iluminarAcordes = new boolean[2][85];
        for (VideoDatos.NoteSpan acorde : datos.extraNotes) {
            if (acorde.startSec > segundo) break;
            if (segundo < acorde.endSec) {
                // Chord notes use hand directly as index 0 or 1, without manoEfectiva.
                iluminarAcordes[acorde.hand][acorde.note] = true;
            }
        }

        boolean[] iluminarPedal = new boolean[128];
        for (VideoDatos.NoteSpan pedal : datos.pedalNotes) {
            if (pedal.startSec > segundo) break;
            if (segundo < pedal.endSec)
                if (pedal.note < 128) {
                    iluminarPedal[pedal.note] = true;
                }
        }
        // Tiempo transcurrido desde el cuadro anterior, para suavizar el
        // movimiento del teclado según el dt real.
        double deltaTiempo = ultimoTiempoSeg < 0 ? 0 : segundo - ultimoTiempoSeg;
        ultimoTiempoSeg = segundo;
        int[] valor = {0, 0, 0};
        for (int mano = 1; mano <= 2; mano++) {
            // An inactive hand, or one without ranges, keeps valor 0 and is never scrolled.
            if (!manoActiva[mano - 1] || rangosMano[mano] == null) continue;
            float posObjetivo = calcularPosicionMano(mano, segundo);
            if (deltaTiempo <= 0) {
                posicionActual[mano] = posObjetivo;
            } else {
                float d = posObjetivo - posicionActual[mano];
                // This is exponential smoothing with a 0.22 s time constant, so the speed does not
                // depend on the frame rate. At 30 fps the keyboard covers 1-exp(-0.152) ≈ 14% of
                // the remaining distance each frame.
                posicionActual[mano] += (float) (d * (1 - Math.exp(-deltaTiempo / 0.22)));
            }

            valor[mano] = Math.round(posicionActual[mano]);
        }

        // The time is rounded down to 250 ms steps, so the progress display repaints at most four
        // times a second. For example, 3.7 s gives 14*250 = 3500.
        int tiempoEnMs = (int) (segundo * 4)*250;
        String tiempoTexto = formatearTiempo(segundo);

        List<Rect> rectangulosBanda = new ArrayList<>();
        // The first call always repaints, because repintarTodo starts true.
        boolean hayCambios = this.repintarTodo;


        // Hand 1st and 2nd
        for (int i = 1; i <= 2; i++) {
            boolean pintarKey = false;
            for (int k = 0; k < 85 && !pintarKey; k++) {
                pintarKey = estadoTeclasMano[i][k] != iluminarPiano[i][k];
            }
            boolean pintarOffset = manoActiva[i - 1] && (valor[i] != ultimoValorMano[i]);
            if (pintarKey || pintarOffset) {
                agregarRectangulo(rectangulosBanda, i == 1 ? 1 : 2);
                hayCambios = true;
            }
            // A scroll change also dirties rectangles 3 or 4 as well as the hand's keyboard
            // rectangle.
            if (pintarOffset) agregarRectangulo(rectangulosBanda, i == 1 ? 3 : 4);
        }
        //Acordes
        boolean pintarAcordes = false;
        for (int c = 0; c < 2 && !pintarAcordes; c++) {
            for (int k = 0; k < 85 && !pintarAcordes; k++) {
                pintarAcordes = iluminarAcordes[c][k] != estadoTeclasAcordes[c][k];
            }
        }
        if (pintarAcordes) {
            agregarRectangulo(rectangulosBanda, 6);
            hayCambios = true;
        }
        // Pedal
        boolean pintarPedal = false;
        for (int i = 0; i < 128 && !pintarPedal; i++) {
            pintarPedal = iluminarPedal[i] != estadoTeclas128[i];
        }
        if (pintarPedal) {
            agregarRectangulo(rectangulosBanda, 7);
            hayCambios = true;
        }
        if (tiempoEnMs != ultimoTiempo) {
            agregarRectangulo(rectangulosBanda, 5);
            hayCambios = true;
        }
        if (hayCambios) {
                // The flag is read before it is cleared, so only the first repaint clears to black
                // and draws the whole piano. Later repaints copy only the dirty rectangles.
                final boolean borrarFondo = this.repintarTodo;
                this.repintarTodo = false;
            final long iniTime=System.currentTimeMillis();
            // The last-sent state arrays are updated only inside this action, so they hold exactly
            // what the activity received. The rectangles are copied into bitmapVideo only after
            // all key, scroll and progress changes have been applied.
            piano.ejecutarEnUi(estado -> {
                for (int i = 1; i <= 2; i++) {
                    for (int k = 0; k < 85; k++) {
                        if (iluminarPiano[i][k] != estadoTeclasMano[i][k]) {
                            estado.ponImagenTecla(k, i, iluminarPiano[i][k]);
                            estadoTeclasMano[i][k] = iluminarPiano[i][k];
                        }
                    }
                }
                for (int c = 0; c < 2; c++) {
                    for (int k = 0; k < 85; k++) {
                        if (iluminarAcordes[c][k] != estadoTeclasAcordes[c][k]) {
                            estado.pintaTeclaAcorde(k, c == 1, iluminarAcordes[c][k]);
                            estadoTeclasAcordes[c][k] = iluminarAcordes[c][k];
                        }
                    }
                }
                for (int k = 0; k < 128; k++) {
                    if (iluminarPedal[k] != estadoTeclas128[k]) {
                        estado.ponAcordeEnReproduccion(k, iluminarPedal[k]);
                        estadoTeclas128[k] = iluminarPedal[k];
                    }
                }
                for (int i = 1; i <= 2; i++) {
                    if (manoActiva[i - 1] && valor[i] != ultimoValorMano[i]) {
                        estado.desplazaTeclado(i, valor[i]);
                        ultimoValorMano[i] = valor[i];
                    }
                }

                if (tiempoEnMs != ultimoTiempo) {
                    estado.actualizaProgreso(tiempoTexto, tiempoEnMs, duracionMs);
                    ultimoTiempo = tiempoEnMs;
                }
                if (borrarFondo) {
                    lienzoVideo.drawColor(Color.BLACK);
                    estado.dibujaPianoEn(lienzoVideo);
                } else {
                    estado.dibujaRectangulos(lienzoVideo, rectangulosBanda);
                }

            });
            // El cuadro ha cambiado: el reflejo hay que regenerarlo.
            reflejoActualizado = false;

            // The measured time includes waiting for the main thread. The average is logged every
            // 60 repaints.
            tiempoTotalRepintado+=(System.currentTimeMillis()-iniTime);
            contadorRepintados+=1;
            if(contadorRepintados%60==0)
                ConstantesYBancos.Logg("video app: "+(tiempoTotalRepintado/contadorRepintados)+ " ms por repintado de la pantalla, "+contadorRepintados+ " repintados hasta el segundo "+(int)segundo);

        }


    }

    /**
     * Agrega un rectángulo que necesita pintarse, si existe y no está vacío.
     *
     * @param rectangulosBanda La lista de regiones que hay que repintar.
     * @param rectIndex        Índice del rectángulo de la vista a añadir.
     */
    private void agregarRectangulo(List rectangulosBanda, int rectIndex) {
        // Rectangles the view never reported, or empty ones, are left out of the repaint list.
        Rect rect = rectsMano[rectIndex];
        if (rect != null && !rect.isEmpty())
            rectangulosBanda.add(rect);
    }

    private boolean ambasManosActivas() {
        return manoActiva[0] && manoActiva[1];
    }

    //Los rectángulos de las manos para uso en la vista -esto se obtiene solo una vez-
    private final Rect[] rectsMano = new Rect[8];

    private static String formatearTiempo(double seg) {
        // Negative times show as 00:00. Locale.US keeps ASCII digits. For example, 125.9 s gives
        // "02:05".
        int totales = (int) Math.max(0, seg);
        return String.format(Locale.US, "%02d:%02d", totales / 60, totales % 60);
    }

    /**
     * Calcula hacia qué offset conviene mover el teclado de la mano: sigue el
     * rango de las notas de esa mano que suenan o van a sonar en los próximos
     * 0,8 segundos.
     */
    private float calcularPosicionMano(int mano, double segundo) {
        // Layout of the range array: [0] visible width, [1] maximum offset, [2] initial offset,
        // then a left/right pair per key. Key n is at 3+2n and 4+2n.
        float[] rango = rangosMano[mano];
        float anchoVista = rango[0], maxOffset = rango[1];
        float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
        for (VideoDatos.NoteSpan nota : datos.notes) {
            // The window covers notes sounding now or starting within the next 0.8 s.
            if (nota.startSec > segundo + 0.8) break;
            if (nota.endSec < segundo) continue;
            if (manoEfectiva(nota.hand) != mano) continue;
            float izquierda = rango[3 + nota.note * 2];
            float derecha = rango[4 + nota.note * 2];
            // la tecla tiene ancho nulo y es "invisible": no toma parte del rango
            if (derecha <= izquierda) continue;
            if (izquierda < min) min = izquierda;
            if (derecha > max) max = derecha;
        }
        float actual = posicionActual[mano];
        float margen = anchoVista * 0.06f;
        // The keyboard stays put when no note needs it, or when every needed key is already inside
        // the view with a 6% margin. For example, a 1000-px view has a 60-px margin.
        if (min == Float.MAX_VALUE
                || (min >= actual + margen && max <= actual + anchoVista - margen))
            return actual;
        float objetivo;
        // If the span plus both margins fits, it is centred. Otherwise its left end is shown. The
        // result is clamped to the range from 0 to maxOffset.
        if (max - min + margen * 2 <= anchoVista) {
            objetivo = (min + max) / 2 - anchoVista / 2;      // cabe: centrar
        } else {
            objetivo = min - margen;                          // no cabe: el borde izquierdo
        }
        return Math.max(0, Math.min(maxOffset, objetivo));
    }

    /**
     * Mueve las partículas, repinta el fondo degradado y dibuja el brillo del
     * centro (proporcional al volumen).
     */
    private void pintarParticulas(Canvas canvas, double segundo) {
        // The background bitmap overwrites the whole canvas, so nothing from the previous frame
        // survives.
        canvas.drawBitmap(bitmapFondo, 0, 0, null);
        float volumen = datos.nivel(segundo);
        // Transparencia global: más volumen, más brillo general.
        float alfaGlobal = 0.8f + 0.6f * volumen;
        for (Particula p : particulas) {
            double recorrido = p.posicionY - p.velocidad * segundo;
            // The double modulo keeps the result non-negative as recorrido decreases. Particles
            // wrap over a height of alto+4r and start 2r above the top, so they enter and leave
            // fully out of view.
            float y = (float) (((recorrido % (alto + 4 * p.radio)) + (alto + 4 * p.radio)) % (alto + 4 * p.radio)) - 2 * p.radio;
            float x = p.posicionX + p.amplitud * (float) Math.sin(segundo * 0.8 + p.fase);
            float radio = p.radio * 1.3f;
            areaParticula.set(x - radio, y - radio, x + radio, y + radio);
            pincelBitmap.setAlpha(Math.round(255 * Math.min(1, p.alfa * alfaGlobal)));
            canvas.drawBitmap(bitmapsParticulas[p.tipoImagen], null, areaParticula, pincelBitmap);
        }
        // The shared paint is restored to full opacity for later users.
        pincelBitmap.setAlpha(255);
        // Brillo central bajo el cuadro, que crece con el volumen sonoro.
        float radioBrillo = areaDibujo.width() * (0.62f + 0.06f * volumen);
        relleno.setShader(new RadialGradient(areaDibujo.centerX(), areaDibujo.centerY(), radioBrillo,
                new int[]{conAlfa(acento, 0.16f + 0.14f * volumen), conAlfa(acento, 0.04f), 0x00000000},
                new float[]{0f, 0.55f, 1f}, Shader.TileMode.CLAMP));
        canvas.drawCircle(areaDibujo.centerX(), areaDibujo.centerY(), radioBrillo, relleno);
        relleno.setShader(null);
    }

    /**
     * Las notas visibles dentro de la ventana de caída bajan hacia la tecla que
     * tocan, como rectángulos redondeados con un degradado vertical.
     */
    private void pintarCintas(Canvas canvas, double segundo) {
        // This is pixels per second. A note starting now sits at the frame's top edge, and one
        // starting tiempoCaida later sits at y=0. For example, top=900 gives 500 px/s.
        double velocidad = areaDibujo.top / tiempoCaida;
        // Factor para pasar de coordenadas de la vista capturada a coordenadas
        // del video.
        float razon = areaDibujo.width() / bitmapVideo.getWidth() * this.escala;
        float radio = u * 0.7f;
        for (VideoDatos.NoteSpan nota : datos.notes) {
            if (nota.startSec > segundo + tiempoCaida) break;
            // A note that has ended stays as a short stub on the frame edge for 0.5 s.
            if (nota.endSec < segundo - 0.5) continue;
            int mano = manoEfectiva(nota.hand);
            float[] rango = rangosMano[mano];
            Rect rect = rectsMano[mano == 2 ? 2 : 1];
            if (rango == null || rect == null || rect.isEmpty()) continue;
            float izquierda = rango[3 + nota.note * 2];
            float derecha = rango[4 + nota.note * 2];
            if (derecha <= izquierda) continue;  // la tecla tiene ancho nulo y es "invisible"
            // The key position is relative to the hand's rectangle, minus the current smoothed
            // scroll.
            float left = rect.left + 2 + izquierda - posicionActual[mano];//el desplazamiento se hace en la vista capturada a bitmap
            float right = left + (derecha - izquierda);
            // Keys scrolled outside the hand's visible rectangle get no ribbon.
            if (right < rect.left || left > rect.right) continue;
            left = areaDibujo.left + left * razon;
            right = areaDibujo.left + right * razon;
            float baseY = (float) (areaDibujo.top - (nota.startSec - segundo) * velocidad);
            float topY = (float) (areaDibujo.top - (nota.endSec - segundo) * velocidad);
            // The note has not yet entered from the top of the canvas.
            if (baseY <= 0) continue;
            baseY = Math.min(baseY, areaDibujo.top);
            // The base stops at the frame's edge. Each ribbon is at least 1.2u tall and is clipped
            // at y=0.
            topY = Math.max(0, Math.min(topY, baseY - u * 1.2f));
            float anchura = right - left;
            // The ribbon is inset by 14% on each side, so neighbouring keys' ribbons do not touch.
            left += anchura * 0.14f;
            right -= anchura * 0.14f;
            areaParticula.set(left, topY, right, baseY);
            // Con las dos manos activas, las notas de la segunda mano van en violeta.
            int color = (nota.hand == 2 && ambasManosActivas()) ? 0xFF9A5AFF : acento;
            pincelCintas.setShader(new LinearGradient(0, areaParticula.top, 0, areaParticula.bottom,
                    conAlfa(color, 0.05f), conAlfa(color, 0.42f), Shader.TileMode.CLAMP));
            canvas.drawRoundRect(areaParticula, radio, radio, pincelCintas);
        }
        pincelCintas.setShader(null);
    }

    /**
     * Reflejo vertical del cuadro bajo él, desvaneciéndose. Solo se regenera
     * cuando el cuadro se ha repintado.
     */
    private void pintarReflejo(Canvas canvas) {
        int alto = bitmapVideo.getHeight();
        // The reflection is 42% of the frame's height. Its bitmap is created once and reused.
        int refleAlto = Math.max(1, Math.round(alto * 0.42f));
        if (bitmapReflejo == null)
            bitmapReflejo = Bitmap.createBitmap(bitmapVideo.getWidth(), refleAlto,
                    Bitmap.Config.ARGB_8888);

        if (!reflejoActualizado) {
            bitmapReflejo.eraseColor(Color.TRANSPARENT);
            Canvas reflejoCanvas = new Canvas(bitmapReflejo);
            reflejoCanvas.save();
            // Because of the vertical flip, drawing at -alto puts the frame's bottom row at the
            // reflection's top.
            reflejoCanvas.scale(1f, -1f);
            reflejoCanvas.drawBitmap(bitmapVideo, 0, -alto, null);
            reflejoCanvas.restore();
            Paint mascara = new Paint();
            mascara.setShader(new LinearGradient(0, 0, 0, refleAlto,
                    0x59000000, 0x00000000, Shader.TileMode.CLAMP));
            // DST_IN keeps the flipped image only where the mask has alpha. The top is about 35%
            // opaque and fades to nothing at the bottom.
            mascara.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            reflejoCanvas.drawRect(0, 0, bitmapReflejo.getWidth(), refleAlto, mascara);
            reflejoActualizado = true;
        }
        canvas.drawBitmap(bitmapReflejo, areaDibujo.left, areaDibujo.bottom + u * 0.8f, null);
    }

    private void pintarTitulo(Canvas canvas) {
        texto.setTextAlign(Paint.Align.CENTER);
        texto.setTypeface(fuenteNegrita);
        texto.setTextSize(u * 6.5f);
        texto.setColor(0xFFFFFFFF);
        texto.setShadowLayer(u * 1.5f, 0, u * 0.3f, 0xCC000000);
        canvas.drawText(cabe(datos.titulo, texto, ancho - u * 10), ancho / 2f, alto * 0.1f, texto);
        texto.clearShadowLayer();
    }

    // Caches

    /**
     * Prepara los bitmaps de las partículas (un punto con halo) y las semillas
     * iniciales de las flotantes, con una semilla fija para que la disposición
     * sea siempre la misma.
     */
    private void inicializarRecursos() {
        // El bitmap de cada partícula: círculo sólido con halo suave alrededor.
        for (int i = 0; i < colores.length; i++) {
            // Each particle image is 166 px, scaled to the particle's size when drawn.
            int tam = 166;
            Bitmap bitmap = Bitmap.createBitmap(tam, tam, Bitmap.Config.ARGB_8888);
            Paint pincel = new Paint(Paint.ANTI_ALIAS_FLAG);
            int color = colores[i];
            pincel.setShader(new RadialGradient(tam / 2f, tam / 2f, tam / 2f,
                    new int[]{conAlfa(color, 1f), conAlfa(color, 0.85f),
                            conAlfa(color, 0.35f), 0x00000000},
                    new float[]{0f, 0.55f, 0.75f, 1f}, Shader.TileMode.CLAMP));
            new Canvas(bitmap).drawCircle(tam / 2f, tam / 2f, tam / 2f, pincel);
            bitmapsParticulas[i] = bitmap;
        }
        // Partículas flotantes: mezcla de cercanas (grandes, rápidas) y lejanas.
        Random rnd = new Random(3);
        float[] distancias = {0.4f, 0.7f, 1.0f};
        for (int i = 0; i < 24; i++) {
            // Depth z makes nearer particles larger, faster and more opaque.
            float z = distancias[rnd.nextInt(3)];
            Particula p = new Particula();
            p.tipoImagen = rnd.nextInt(colores.length);
            p.radio = u * (0.6f + z) * (1.7f + rnd.nextFloat() * 2.6f);
            p.posicionX = rnd.nextFloat() * ancho;
            p.posicionY = rnd.nextFloat() * alto;
            p.velocidad = u * (2.5f + 5.5f * z);
            p.amplitud = u * (1 + rnd.nextFloat() * 2);
            p.fase = rnd.nextFloat() * 6.28f;
            p.alfa = (0.22f + rnd.nextFloat() * 0.19f) * z;
            particulas.add(p);
        }
    }

    private int manoEfectiva(int hand) {
        // If only the second hand's keyboard is visible, every note goes to hand 2. Otherwise,
        // with one hand visible, every note goes to hand 1.
        if (ambasManosActivas()) return hand;
        if (manoActiva[1] && !manoActiva[0]) return 2;
        return 1;
    }

    @Override
    public void libera() {
        // limpiar only posts the restore to the main thread. The bitmaps are recycled without
        // waiting for it.
        piano.limpiar();

        bitmapVideo.recycle();
        bitmapFondo.recycle();
        if (bitmapReflejo != null) bitmapReflejo.recycle();
        for (Bitmap b : bitmapsParticulas) if (b != null) b.recycle();
    }

    @Override
    protected void pintaMusica(Canvas canvas, final double segundo) {
        // The piano state is brought up to date before drawing, so this frame shows this second's
        // keys and scroll.
        actualizarEstado(segundo);
        pintarParticulas(canvas, segundo);
        if (vertical) pintarCintas(canvas, segundo);

        // The frame goes on top of particles and ribbons. The thin border follows the same rounded
        // outline.
        canvas.drawRoundRect(areaDibujo, u * 3, u * 3, pincelVideo);
        canvas.drawRoundRect(areaDibujo, u * 3, u * 3, pincelBorde);

        if (vertical) {
            pintarReflejo(canvas);
            pintarTitulo(canvas);
        }
    }
}
