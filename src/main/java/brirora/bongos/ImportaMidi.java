package brirora.bongos;

import android.content.Context;

import com.batalmid.mid.MidiFile;
import com.batalmid.mid.MidiTrack;
import com.batalmid.mid.event.ChannelEvent;
import com.batalmid.mid.event.Controller;
import com.batalmid.mid.event.MidiEvent;
import com.batalmid.mid.event.NoteOff;
import com.batalmid.mid.event.NoteOn;
import com.batalmid.mid.event.PitchBend;
import com.batalmid.mid.event.ProgramChange;
import com.batalmid.mid.event.meta.InstrumentName;
import com.batalmid.mid.event.meta.KeySignature;
import com.batalmid.mid.event.meta.Tempo;
import com.batalmid.mid.event.meta.Text;
import com.batalmid.mid.event.meta.TimeSignature;
import com.batalmid.mid.event.meta.TrackName;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Convierte un MIDI (cada instrumento en su pista y canal) en uno con la parte
 * del usuario en dos pistas — mano derecha y mano izquierda — en las pistas 1
 * y 2.
 *
 * <p>Los demás instrumentos se conservan como acompañamiento a partir de la
 * pista {@link #PRIMERA_PISTA_ACOMPANAMIENTO}, cada uno en su canal y con su
 * <em>Program Change</em>.
 *
 * <p>La partitura guarda su cabecera JSON en un evento de texto de la primera
 * pista, con {@code "origen":"piano-midi"}. El original se guarda aparte para
 * poder rehacer la conversión con otra elección de pistas.
 */
public final class ImportaMidi {

    /** Marca que identifica a los MIDI creados al convertir, en su cabecera de texto. */
    public static final String ORIGEN = "piano-midi";

    /** Versión de la conversión. */
    public static final int VERSION = 2;

    /** Dónde viven las partituras importadas, dentro de la carpeta de datos del programa. */
    public static final String CARPETA = "midis";
    /**
     * Las partituras originales, guardadas sin tocar para poder rehacer la
     * conversión.
     */
    public static final String ORIGINALES = "midis/.originales";

    /** Número de la primera pista de acompañamiento; las anteriores quedan vacías salvo la 0, la 1 y la 2. */
    public static final int PRIMERA_PISTA_ACOMPANAMIENTO = 8;

    /** Tamaño máximo que aceptamos. */
    public static final int MAX_BYTES = 8 * 1024 * 1024;

    /** Las extensiones que aceptamos. El {@code .kar} es un MIDI con texto encima. */
    private static final String[] EXTENSIONES = {".mid", ".midi", ".kar", ".smf"};

    /**
     * Un canal de la partitura original: una voz que puede sonar sola.
     */
    public static final class Pista {
        public int pista;
        public int canal;
        /** Programa GM del primer {@code ProgramChange}; -1 si nunca fijó ninguno. */
        public int programa = -1;
        /** Nombre de la pista en el MIDI, si lo trae. */
        public String nombre = "";
        /** Número de notas que suenan (velocidad 0 cuenta como silencio). */
        public int notas;
        /** Altura media de las notas, en semitonos MIDI; 0 si está en silencio. */
        public int notaMedia;

        /** Una misma pista puede traer varios canales: no basta con el número. */
        public String clave() {
            // For example "3:0". These keys are stored in "elegidas" and compared as text in
            // convierte.
            return pista + ":" + canal;
        }

        /**
         * ¿Puede llevar notas del usuario? Se excluyen la percusión y las
         * guitarras y bajos.
         */
        public boolean elegible() {
            // Channel 9, counting from 0, is the General MIDI percussion channel. Programs 24 to
            // 39 are the GM guitars and basses.
            if (canal == 9) return false;                         // percusión
            if (programa >= 24 && programa <= 39) return false;   // guitarras y bajos
            return true;
        }
    }

    /** ¿Es esto un MIDI de verdad (cabecera "MThd")? */
    public static boolean esMidi(byte[] bytes) {
        // The MThd chunk takes 14 bytes (tag, length and six data bytes), so at least one more
        // byte must follow it.
        return bytes != null && bytes.length > 14
                && bytes[0] == 'M' && bytes[1] == 'T' && bytes[2] == 'h' && bytes[3] == 'd';
    }

    /** El fichero supera {@link #MAX_BYTES}. */
    public static final class DemasiadoGrande extends IOException {
        public DemasiadoGrande(long bytes) {
            super("El fichero es demasiado grande para ser un MIDI: "
                    + bytes + " bytes (máximo " + MAX_BYTES + ")");
        }
    }

    /** Lee el flujo entero y lo cierra; más de {@link #MAX_BYTES} se rechaza. */
    public static byte[] leeTodo(InputStream in) throws IOException {
        return leeTodo(in, -1);
    }

    /**
     * Lee el flujo entero y lo cierra; más de {@link #MAX_BYTES} se rechaza. Si
     * el tamaño declarado ya supera el máximo, no se lee ni un byte.
     */
    public static byte[] leeTodo(InputStream in, long bytesDeclarados) throws IOException {
        if (bytesDeclarados > MAX_BYTES) {
            // The stream is closed even when it is rejected, so the caller never has to close it.
            try { in.close(); } catch (Exception ignored) {}
            throw new DemasiadoGrande(bytesDeclarados);
        }
        try (InputStream es = in) {
            // The buffer is one byte larger than the declared size, so a stream that matches its
            // declared size never fills it, and a longer one forces growth and the size check.
            // Without a declared size, reading starts at 64 KiB.
            byte[] buf = new byte[bytesDeclarados > 0 ? (int) bytesDeclarados + 1 : 64 * 1024];
            int n = 0, leido;
            while ((leido = es.read(buf, n, buf.length - n)) > 0) {
                n += leido;
                if (n == buf.length) {
                    // Growth doubles up to 64 KiB × 2^7 = 8 MiB, then stops at MAX_BYTES + 1. Only
                    // filling that final buffer makes n exceed MAX_BYTES, so a file of exactly 8
                    // MiB is still accepted.
                    if (n > MAX_BYTES) {
                        throw new DemasiadoGrande(n);
                    }
                    buf = Arrays.copyOf(buf, (int) Math.min(buf.length * 2L, MAX_BYTES + 1));
                }
            }
            return n == buf.length ? buf : Arrays.copyOf(buf, n);
        }
    }

    /** ¿Tiene pinta de MIDI? El {@code .kar} también vale: es un MIDI con texto encima. */
    public static boolean extensionValida(String nombre) {
        // A missing name or extension is accepted; only esMidi checks the content.
        if (nombre == null) return true;   // sin nombre no sabemos
        String n = nombre.trim().toLowerCase(Locale.ROOT);
        int i = n.lastIndexOf('.');
        if (i < 0) return true;            // sin extensión no sabemos
        String ext = n.substring(i);
        for (String e : EXTENSIONES) {
            if (e.equals(ext)) return true;
        }
        return false;
    }

    /** Carpeta donde se guardan las partituras importadas, y se crea a la primera. */
    public static File carpeta(Context ctx) {
        File dir = new File(ctx.getFilesDir(), CARPETA);
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }

    /** Dónde se guarda la partitura original de un MIDI, aunque aún no exista. */
    public static File original(Context ctx, String nombre) {
        File dir = new File(ctx.getFilesDir(), ORIGINALES);
        if (!dir.exists()) dir.mkdirs();
        return new File(dir, nombre);
    }

    /** ¿Apunta a una partitura importada? */
    public static boolean esRutaImportada(String ruta) {
        // This is the relative path format that guarda returns.
        return ruta != null && ruta.startsWith(CARPETA + "/");
    }

    /**
     * Rehace la conversión de un archivo importado con una versión anterior,
     * con las mismas pistas elegidas. Devuelve si se ha rehecho.
     */
    public static boolean actualizaSiHaceFalta(Context ctx, String rutaRelativa) {
        try {
            JSONObject cabecera = infoDe(new File(ctx.getFilesDir(), rutaRelativa));
            // A header with no "version" counts as version 1, so it is rebuilt.
            if (cabecera == null || cabecera.optInt("version", 1) >= VERSION) return false;
            // The original is found by file name alone, under ORIGINALES.
            if (!original(ctx, new File(rutaRelativa).getName()).exists()) return false;
            JSONArray elegidas = cabecera.optJSONArray("elegidas");
            if (elegidas == null || elegidas.length() == 0) return false;
            List<String> claves = new ArrayList<>();
            for (int i = 0; i < elegidas.length(); i++) claves.add(elegidas.optString(i));
            reconvierte(ctx, rutaRelativa, claves);
            return true;
        } catch (Exception e) {
            // Any failure is logged, and the imported file is left as it was.
            FirebaseCrashlytics.getInstance().recordException(e);
            return false;
        }
    }

    /**
     * Todas las voces (pista y canal) con notas de un MIDI. El orden es el de
     * la partitura.
     */
    public static List<Pista> pistas(MidiFile midi) {
        List<Pista> salida = new ArrayList<>();
        List<MidiTrack> pistas = midi.getTracks();

        for (int p = 0; p < pistas.size(); p++) {
            // Por canal, porque una misma pista puede mezclar varios instrumentos.
            Map<Integer, Pista> canales = new LinkedHashMap<>();
            Map<Integer, long[]> sumas = new LinkedHashMap<>();   // canal -> {suma de alturas}
            String nombrePista = "";

            for (MidiEvent e : pistas.get(p).getEvents()) {
                // Only the first TrackName or InstrumentName in the track is used.
                if (e instanceof TrackName && nombrePista.isEmpty()) {
                    nombrePista = ((TrackName) e).getTrackName().trim();
                } else if (e instanceof InstrumentName && nombrePista.isEmpty()) {
                    nombrePista = ((InstrumentName) e).getName().trim();
                }
                if (!(e instanceof ChannelEvent)) continue;

                int c = ((ChannelEvent) e).getChannel();
                Pista voz = canales.get(c);
                if (voz == null) {
                    voz = new Pista();
                    voz.pista = p;
                    voz.canal = c;
                    canales.put(c, voz);
                }
                // Only the first ProgramChange counts; later changes are ignored.
                if (e instanceof ProgramChange && voz.programa < 0) {
                    voz.programa = ((ProgramChange) e).getProgramNumber();
                }
                // A NoteOn with velocity 0 acts as a note-off, so it is not counted.
                if (e instanceof NoteOn && ((NoteOn) e).getVelocity() > 0) {
                    voz.notas++;
                    long[] s = sumas.get(c);
                    if (s == null) { s = new long[1]; sumas.put(c, s); }
                    s[0] += ((NoteOn) e).getNoteValue();
                }
            }

            for (Pista voz : canales.values()) {
                // Channels with no sounding notes are left out here. Because of that, convierte
                // never copies them to the output either, not even as accompaniment.
                if (voz.notas == 0) continue;          // canal mudo: no hay nada que ofrecer
                // General MIDI plays program 0, piano, when no program has been set.
                if (voz.programa < 0) voz.programa = 0; // GM: sin cambio de programa, piano
                // The name belongs to the track, so every channel in the same track gets it.
                voz.nombre = nombrePista;
                // Integer division: notes 60, 64 and 67 add up to 191, giving a mean of 191 / 3 =
                // 63.
                voz.notaMedia = (int) (sumas.get(voz.canal)[0] / voz.notas);
                salida.add(voz);
            }
        }
        return salida;
    }

    /**
     * Sugiere qué pistas son la parte del usuario. Si entre las elegibles hay
     * exactamente dos de piano (programa 0-7) con notas medias separadas al
     * menos 7 semitonos, se devuelven las dos. Si no, una sola: la de piano con
     * más notas o, si no hay piano, la elegible con más notas.
     */
    public static List<Pista> porDefecto(List<Pista> todas) {
        Pista melodia = null;
        List<Pista> pianos = new ArrayList<>();
        for (Pista candidata : todas) {
            if (!candidata.elegible()) continue;

            // Un piano gana a lo que no lo es; entre iguales, la que tiene más notas.
            if (melodia == null
                  || (candidata.programa <= 7 && melodia.programa > 7)
                  || (candidata.programa <= 7) == (melodia.programa <= 7)
                      && candidata.notas > melodia.notas) {
                melodia = candidata;
            }

            if (candidata.programa <= 7) pianos.add(candidata);
        }

        // Dos pianos a distinta altura: uno para cada mano.
        if (pianos.size() == 2
                && Math.abs(pianos.get(0).notaMedia - pianos.get(1).notaMedia) >= 7) {
            return pianos;
        }

        List<Pista> una = new ArrayList<>();
        if (melodia != null) una.add(melodia);
        return una;
    }

    /**
     * Convierte un MIDI ya descargado y lo guarda en la carpeta del programa.
     *
     * @param elegidas claves ({@link Pista#clave()}) de las pistas con notas del
     *                 usuario; el resto pasa a ser acompañamiento.
     * @return la ruta relativa a la carpeta de datos del programa.
     */
    public static String guarda(Context ctx, byte[] original, String titulo,
                                List<String> elegidas)
            throws IOException, JSONException {

        String base = nombreSeguro(titulo);
        String nombre = base + ".mid";
        File dir = carpeta(ctx);
        // Repeated titles become "Name.mid", "Name (2).mid", "Name (3).mid" and so on. The
        // original copy uses the same file name, which is how reconvierte and actualizaSiHaceFalta
        // find it.
        for (int i = 2; new File(dir, nombre).exists(); i++) nombre = base + " (" + i + ").mid";

        // El original se guarda por si más adelante se quiere rehacer la conversión.
        File copia = original(ctx, nombre);
        // The original is written before converting, so it remains even if the conversion throws.
        try (FileOutputStream out = new FileOutputStream(copia)) {
            out.write(original);
        }

        // The header title is the cleaned name, not the raw title.
        convierte(original, elegidas, base, new File(dir, nombre));
        return CARPETA + "/" + nombre;
    }

    /**
     * Rehace la conversión de un MIDI ya importado, con otras pistas como parte
     * del usuario, usando la partitura original guardada al importar.
     *
     * @param rutaRelativa ruta relativa a la carpeta de datos del programa
     */
    public static void reconvierte(Context ctx, String rutaRelativa, List<String> elegidas)
            throws IOException, JSONException {
        File fichero = new File(ctx.getFilesDir(), rutaRelativa);
        JSONObject cabecera = infoDe(fichero);
        File copia = original(ctx, fichero.getName());
        if (!copia.exists()) throw new FileNotFoundException(copia.getPath());

        byte[] datos;
        try (InputStream in = new FileInputStream(copia)) { datos = leeTodo(in); }

        String titulo = cabecera != null ? cabecera.optString("titulo", fichero.getName())
                                         : fichero.getName();
        convierte(datos, elegidas, titulo, fichero);
    }

    /**
     * @param elegidas claves ({@link Pista#clave()}) de las pistas con notas del
     *                 usuario; el resto pasa a ser acompañamiento.
     */
    public static void convierte(byte[] original, List<String> elegidas,
                                 String titulo, File destino)
            throws IOException, JSONException {

        MidiFile midi = new MidiFile(new ByteArrayInputStream(original));
        // Sea cual sea la partitura, la dejamos a 480 PPQ.
        double escala = (double) Partitura.TPQN / midi.getResolution();

        List<Pista> todas = pistas(midi);

        // Tempo, compás y tonalidad de todas las pistas van a la pista 0.
        MidiTrack pistaTempo = new MidiTrack();
        List<double[]> cambios = new ArrayList<>();
        for (MidiTrack pista : midi.getTracks()) {
            for (MidiEvent e : pista.getEvents()) {
                // Ticks are rescaled and rounded. With 96 PPQ the scale is 5.0, so tick 100
                // becomes 500. Tempo events from every track are merged as they are, duplicates
                // included.
                long t = Math.round(e.getTick() * escala);
                if (e instanceof Tempo) {
                    pistaTempo.insertEvent(new Tempo(t, 0, ((Tempo) e).getMpqn()));
                } else if (e instanceof TimeSignature) {
                    TimeSignature c = (TimeSignature) e;
                    pistaTempo.insertEvent(new TimeSignature(t, 0, c.getNumerator(),
                            c.getRealDenominator(), c.getMeter(), c.getDivision()));
                } else if (e instanceof KeySignature) {
                    KeySignature ks = (KeySignature) e;
                    pistaTempo.insertEvent(new KeySignature(t, 0, ks.getKey(), ks.getScale()));
                }
            }
        }

        MidiTrack manoDerecha = new MidiTrack();
        MidiTrack manoIzquierda = new MidiTrack();

        // Las pistas elegidas, de la más aguda a la más grave.
        List<Pista> pistasManos = new ArrayList<>();
        for (Pista p : todas) if (elegidas.contains(p.clave())) pistasManos.add(p);
        // Sorted from highest to lowest mean pitch, so index 0 is the right hand and sets the main
        // program.
        Collections.sort(pistasManos, (a, b) -> Integer.compare(b.notaMedia, a.notaMedia));
        manoDerecha.insertEvent(new TrackName(0, 0, "Mano derecha"));
        manoIzquierda.insertEvent(new TrackName(0, 0, "Mano izquierda"));

        // Una sola pista con notas a ambos lados del do central se reparte entre las dos manos.
        boolean repartirUnaVoz = pistasManos.size() == 1 && isBalancedTwoHands(midi, pistasManos.get(0));

        // Con varias pistas, la más aguda va a la derecha y las demás a la izquierda.
        for (int i = 0; i < pistasManos.size(); i++) {
            Pista p = pistasManos.get(i);
            // With a split, every note first goes to the right hand, and copyChannelEvents moves
            // the low ones to the left.
            MidiTrack mano = pistasManos.size() < 2 || i == 0 ? manoDerecha : manoIzquierda;
            if (repartirUnaVoz) mano = manoDerecha;

            // Las notas de las manos van al canal 0.
            copyChannelEvents(midi.getTracks().get(p.pista), p.canal, 0, escala, mano, repartirUnaVoz ? manoIzquierda : null);
        }

        // La primera pista elegida fija el programa principal.
        int programaPrincipal = pistasManos.isEmpty() ? 0 : pistasManos.get(0).programa;

        List<MidiTrack> pistasMotor = new ArrayList<>();
        JSONArray acompanamiento = new JSONArray();
        // La batería siempre en el canal 9. El resto, en canales libres por orden;
        // cuando se acaban, se reutiliza el canal del mismo banco.
        Map<Integer, Integer> canalDeBanco = new LinkedHashMap<>();
        int siguiente = 1;
        for (Pista pista : todas) {
            if (elegidas.contains(pista.clave())) continue;

            int slot = pista.canal == 9 ? InstrumentosGM.BANCO_PERCUSION
                                        : InstrumentosGM.bancoAcompanamiento(pista.programa);
            int canal;
            if (slot == InstrumentosGM.BANCO_PERCUSION) {
                canal = 9;
            } else {
                if (siguiente == 9) siguiente++;
                // Accompaniment takes channels 1 to 15 in order and skips 9, which leaves 14
                // voices; channel 0 is kept for the hands. After that, a voice shares the first
                // channel given to its bank, or channel 1 if that bank has none yet.
                if (siguiente <= 15) {
                    canal = siguiente++;
                } else {
                    Integer previo = canalDeBanco.get(slot);
                    canal = previo != null ? previo : 1;
                }
            }
            // Only the first channel of each bank is recorded, so later voices of a full bank all
            // land on that channel.
            if (!canalDeBanco.containsKey(slot)) canalDeBanco.put(slot, canal);

            MidiTrack copia = new MidiTrack();
            String nombre = pista.nombre.isEmpty()
                    ? InstrumentosGM.nombre(pista.programa, pista.canal == 9)
                    : pista.nombre;
            copia.insertEvent(new TrackName(0, 0, nombre));
            // Percussion gets no ProgramChange, since channel 9 plays drums whatever the program.
            if (canal != 9) {
                copia.insertEvent(new ProgramChange(0, canal, InstrumentosGM.programaDeBanco(slot)));
            }
            copyChannelEvents(midi.getTracks().get(pista.pista), pista.canal, canal, escala, copia, null);
            pistasMotor.add(copia);

            JSONObject ref = new JSONObject();
            // The track number must match the order of addTrack below, after padding. The third
            // accompaniment voice, for example, becomes track 8 + 3 − 1 = 10.
            ref.put("pista", PRIMERA_PISTA_ACOMPANAMIENTO + pistasMotor.size() - 1);
            ref.put("nombre", nombre);
            ref.put("programa", pista.programa);
            ref.put("canal", canal);
            ref.put("banco", slot);
            // The source key ties each accompaniment track to its voice in the original.
            ref.put("original", pista.clave());
            ref.put("elegible", pista.elegible());
            acompanamiento.put(ref);
        }

        JSONObject cabecera = new JSONObject();
        cabecera.put("origen", ORIGEN);
        cabecera.put("version", VERSION);
        cabecera.put("titulo", titulo);
        cabecera.put("fuente", destino.getName());
        // These are the keys that actualizaSiHaceFalta reads back to rebuild with the same choice.
        cabecera.put("elegidas", new JSONArray(elegidas));      // qué pistas eran del usuario
        cabecera.put("programa", programaPrincipal);
        // El nombre de la parte junta los de las pistas elegidas, sin repetirlos.
        StringBuilder nombreParte = new StringBuilder();
        for (Pista voz : pistasManos) {
            String nombre = voz.nombre.trim().isEmpty()
                    ? InstrumentosGM.nombre(voz.programa < 0 ? 0 : voz.programa, false)
                    : voz.nombre.trim();
            // Repeats are detected by substring, so a name already contained in the joined text is
            // also skipped.
            int en = nombreParte.indexOf(nombre);
            if (en < 0) nombreParte.append(nombreParte.length() > 0 ? " + " : "").append(nombre);
        }
        cabecera.put("nombre_parte", nombreParte.toString());
        cabecera.put("pack", InstrumentosGM.packElegible(programaPrincipal));
        // Two hands when one voice is split or when two or more voices are chosen.
        cabecera.put("manos", repartirUnaVoz || pistasManos.size() >= 2 ? 2 : 1);
        cabecera.put("acompanamiento", acompanamiento);
        // The header goes at tick 0 of track 0, which is the only place infoDe and esImportado
        // search. They match the quoted string "piano-midi".
        pistaTempo.insertEvent(new Text(0, 0, cabecera.toString()));

        MidiFile salida = new MidiFile(Partitura.TPQN);
        salida.addTrack(pistaTempo);   // pista 0: tempo y cabecera
        salida.addTrack(manoDerecha);        // pistas 1 y 2: mano derecha e izquierda
        salida.addTrack(manoIzquierda);

        // Pistas vacías hasta la primera de acompañamiento.
        while (salida.getTrackCount() < PRIMERA_PISTA_ACOMPANAMIENTO) {
            salida.addTrack(new MidiTrack());
        }
        for (MidiTrack voz : pistasMotor) salida.addTrack(voz);

        // The output is written to a ".nuevo" file and then renamed, so a failed write never
        // leaves a half-written file at destino. If the rename fails, the ".nuevo" file stays
        // behind and an exception is thrown.
        File tmp = new File(destino.getPath() + ".nuevo");
        salida.writeToFile(tmp);
        if (!tmp.renameTo(destino)) throw new IOException("no se puede guardar " + destino);
    }

    /**
     * Copia las notas, el pedal, el volumen, el panorama, la expresión y el
     * pitch bend de un canal, reasignados a otro. Si hay pista izquierda, las
     * notas por debajo del do central van a ella.
     */
    private static void copyChannelEvents(MidiTrack fuente, int canalOrigen, int canalDestino,
                                          double escala, MidiTrack comunes, MidiTrack izquierda) {
        // Mano de cada nota al sonar, para que su NoteOff caiga en la misma pista.
        Map<Integer, Boolean> soloIzq = new HashMap<>();
        for (MidiEvent e : fuente.getEvents()) {
            // Only channel events of the source channel are copied. Meta events are dropped here,
            // since tempo and signatures go to track 0 separately.
            if (!(e instanceof ChannelEvent) || ((ChannelEvent) e).getChannel() != canalOrigen) continue;
            long tick = Math.round(e.getTick() * escala);

            if (e instanceof NoteOn || e instanceof NoteOff) {
                int nota = (e instanceof NoteOn) ? ((NoteOn) e).getNoteValue() : ((NoteOff) e).getNoteValue();

                int vel = e instanceof NoteOn ? ((NoteOn) e).getVelocity() : 0;

                MidiTrack destino;
                if (izquierda != null) {
                    // The hand is fixed when the note starts, and its note-off reuses that entry.
                    // A note below 60 therefore ends in the same track it began in. A note-off
                    // with no earlier start goes to the common track.
                    if (vel > 0) soloIzq.put(nota, nota < 60);
                    Boolean esIzq = soloIzq.get(nota);
                    destino = (esIzq != null && esIzq) ? izquierda : comunes;
                } else {
                    destino = comunes;
                }

                // Note-offs are written as NoteOn with velocity 0, so the output carries no
                // NoteOff events.
                destino.insertEvent(new NoteOn(tick, canalDestino, nota, vel));
            } else if (e instanceof Controller) {
                Controller c = (Controller) e;
                switch (c.getControllerType()) {
                    case 64: // sustain (pedal)
                    case 7:  // Main Volume
                    case 10: // Pan
                    case 11: // Expression
                        comunes.insertEvent(new Controller(tick, canalDestino,
                                c.getControllerType(), c.getValue()));
                        // Pedal, volume, pan and expression are copied into both hands so each
                        // track sounds the same on its own. Pitch bend goes only to the common
                        // track, and all other controllers are dropped.
                        if (izquierda != null) izquierda.insertEvent(new Controller(tick, canalDestino,
                                c.getControllerType(), c.getValue()));
                        break;
                    default:
                        break;
                }
            } else if (e instanceof PitchBend) {
                PitchBend p = (PitchBend) e;
                comunes.insertEvent(new PitchBend(tick, canalDestino,
                        p.getLeastSignificantBits(), p.getMostSignificantBits()));
            }
        }
    }

    /**
     * ¿La voz tiene notas a ambos lados del do central (60), al menos un 15 %
     * de sus notas en cada lado?
     */
    private static boolean isBalancedTwoHands(MidiFile midi, Pista p) {
        int agudas = 0, graves = 0;
        for (MidiEvent e : midi.getTracks().get(p.pista).getEvents()) {
            if (e instanceof NoteOn && ((NoteOn) e).getChannel() == p.canal
                    && ((NoteOn) e).getVelocity() > 0) {
                if (((NoteOn) e).getNoteValue() >= 60) agudas++; else graves++;
            }
        }
        int total = agudas + graves;
        // With 100 notes, each side needs at least 15. A voice with 10 low notes and 90 high ones
        // is not split.
        return total > 0 && agudas >= total * 0.15 && graves >= total * 0.15;
    }

    /** Muta un nombre de fichero a algo que el sistema acepte en cualquier sitio. */
    public static String nombreSeguro(String titulo) {
        String s = titulo == null ? "MIDI" : titulo;
        int punto = s.lastIndexOf('.');
        // The extension is removed only when the dot is not the first character, so "Song.mid"
        // becomes "Song".
        if (punto > 0) s = s.substring(0, punto);
        // Slashes and other separators are removed, so the result cannot point outside the folder.
        s = s.replaceAll("[^\\p{L}\\p{N} _\\-()&',.!]", "").trim();
        if (s.isEmpty()) s = "MIDI";
        // Cut to 60 characters, then trimmed again in case the cut ends on a space.
        return s.length() > 60 ? s.substring(0, 60).trim() : s;
    }

    /**
     * Lee la cabecera de texto de un archivo importado. {@code null} si no lo
     * es o no se puede leer. Solo se mira la primera pista.
     */
    public static JSONObject infoDe(File archivo) {
        if (archivo == null || !archivo.exists()) return null;
        try (InputStream in = new FileInputStream(archivo)) {
            MidiFile midi = new MidiFile(in);
            if (midi.getTrackCount() == 0) return null;
            for (MidiEvent e : midi.getTracks().get(0).getEvents()) {
                if (e instanceof Text) {
                    String texto = ((Text) e).getText();
                    if (texto != null && texto.contains("\"" + ORIGEN + "\"")) return new JSONObject(texto);
                }
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /** ¿Este MIDI ya salió de aquí? */
    public static boolean esImportado(MidiFile midi) {
        if (midi == null || midi.getTrackCount() == 0) return false;
        for (MidiEvent e : midi.getTracks().get(0).getEvents()) {
            if (e instanceof Text) {
                String texto = ((Text) e).getText();
                if (texto != null && texto.contains("\"" + ORIGEN + "\"")) return true;
            }
        }
        return false;
    }

}
