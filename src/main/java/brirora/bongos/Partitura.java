/*
 * Turns a MIDI performance into a two-staff score with a readable written rhythm. The static
 * factory `de` reads every track, rescales ticks to 480 per quarter, pairs note-ons with note-offs
 * into `Nota` objects, and collects time signatures, the first key signature and the tempo map.
 * The constructor then builds the measures, builds a beat grid and quantizes every note onto it,
 * estimates the key when the file gives none, and fills each measure's treble and bass lists with
 * rhythm-split events. The order matters: `compases` must exist before the beat map is built, and
 * `sf` must be set before the staves are built, because spelling and accidentals read it.
 * `segundosDe` and `tickDe` convert between ticks and seconds using the tempo map that `de` copies
 * in after construction.
 */
package brirora.bongos;

import com.batalmid.mid.MidiFile;
import com.batalmid.mid.MidiTrack;
import com.batalmid.mid.event.ChannelEvent;
import com.batalmid.mid.event.MidiEvent;
import com.batalmid.mid.event.NoteOff;
import com.batalmid.mid.event.NoteOn;
import com.batalmid.mid.event.meta.KeySignature;
import com.batalmid.mid.event.meta.Tempo;
import com.batalmid.mid.event.meta.TimeSignature;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** Reduce una interpretacion a dos pentagramas con ritmo escrito legible. */
public class Partitura {

    /** Resolución del motor; cualquier MIDI se reescala a este valor. */
    public static final int TPQN = 480;

    /** Orden de los sostenidos y de los bemoles en la armadura (letra 0 = do ... 6 = si). */
    static final int[] sharpOrder = {3, 0, 4, 1, 5, 2, 6};
    /**
     * Read from the end, this is the reverse of `sharpOrder`, so the first n entries are the
     * letters flattened by a signature of n flats.
     */
    static final int[] flatOrder = {6, 2, 5, 1, 4, 0, 3};

    /** Semitonos sobre el do de cada nota 0..6 en una escala mayor. */
    static final int[] majorSteps = {0, 2, 4, 5, 7, 9, 11};

    /** Perfiles tonales mayor y menor para 0..11 semitonos sobre la tónica. */
    static final double[] majorProfile =
            {6.35, 2.23, 3.48, 2.33, 4.38, 4.09, 2.52, 5.19, 2.39, 3.66, 2.29, 2.88};
    static final double[] minorProfile =
            {6.33, 2.68, 3.52, 5.38, 2.6, 3.53, 2.54, 4.75, 3.98, 2.69, 3.34, 3.17};
    /** Armadura (quintas) para tónica 0..11 en mayor; menor = la de su tercera menor. */
    static final int[] keyFifths = {0, -5, 2, -3, 4, -1, 6, 1, -4, 3, -2, 5};

    /** Figuras de mayor a menor duración, con su nombre y si llevan puntillo. */
    static final int[] figureTicks = {1920, 1440, 960, 720, 480, 360, 240, 180, 120, 60};
    /**
     * Parallel to `figureTicks` and `figureDotted`: index 1 is 1440 ticks, a dotted half (960 ×
     * 1.5), and index 9 is 60 ticks, an eighth of a quarter.
     */
    static final String[] figureNames =
            {"redonda", "blanca", "blanca", "negra", "negra", "corchea", "corchea",
                    "semicorchea", "semicorchea", "fusa"};
    static final boolean[] figureDotted =
            {false, true, false, true, false, true, false, true, false, false};

    /**
     * A sounding note spanning ticks [ini, fin), with `nota` as the MIDI pitch; `de` only keeps
     * notes whose end is after their start.
     */
    public static final class Nota {
        public int ini;
        public int fin;
        public int nota;

        public Nota(int ini, int fin, int nota) {
            this.ini = ini;
            this.fin = fin;
            this.nota = nota;
        }
    }

    public static final class Cabeza {
        public final int nota;   // número MIDI
        public final int letra;  // 0 = do ... 6 = si
        public final int alt;    // alteración escrita de la nota
        public final int oct;
        public final int pos;    // posición diatónica respecto al do central

        Cabeza(int nota, int letra, int alt, int oct) {
            this.nota = nota;
            this.letra = letra;
            this.alt = alt;
            this.oct = oct;
            // With middle C (MIDI 60, octave 4, letter 0), pos is 0; the G above (letter 4, octave
            // 4) gives 4, and the C an octave higher gives 7.
            pos = (oct - 4) * 7 + letra;
        }
    }

    /** Un símbolo del compás: conjunto de notas simultáneas con su ritmo escrito. */
    public static final class Evento {
        public int ini;
        public int dur;
        /**
         * Empty for rests; every tied part of one chord shares the same list of noteheads.
         */
        public List<Cabeza> notas = new ArrayList<>();
        /**
         * Either a figure name from `figureNames`, a triplet "negra"/"corchea", or "compas" for a
         * rest that fills a whole empty measure.
         */
        public String fig;
        public boolean pun;
        public boolean tres;
        public boolean liga;          // ata hacia la siguiente parte
        public boolean ligadaDesde;   // parte final de una ligadura
        /**
         * Filled by `addAccidentals`, which marks only the noteheads whose alteration must be
         * printed.
         */
        public List<int[]> acc = new ArrayList<>(); // {posición, alteración} a dibujar
        public boolean abajo;
        /**
         * 0 for the treble staff (pitches 60 and above) and 1 for the bass staff.
         */
        public int pent;
    }

    public static final class Compas {
        /**
         * The measure covers ticks [ini, fin) in the engine's 480-per-quarter resolution.
         */
        public final int ini;
        public final int fin;
        public final int num;
        public final int den;
        public final List<Evento> sol = new ArrayList<>();
        public final List<Evento> fa = new ArrayList<>();

        Compas(int ini, int fin, int num, int den) {
            this.ini = ini;
            this.fin = fin;
            this.num = num;
            this.den = den;
        }

        public int tiempo() {
            // For example, 6/8 gives 720 ticks per beat and 3/4 gives 480.
            return beatTicks(num, den);
        }
    }

    public final List<Compas> compases = new ArrayList<>();
    /** Resolución original del MIDI (ticks por negra). */
    public int resolucion = TPQN;
    /** Tramos de tempo (tick → microsegundos por negra). */
    public final TreeMap<Integer, Integer> tempos = new TreeMap<>();
    /**
     * Key signature as a count of fifths: positive for sharps, negative for flats.
     */
    public int sf;

    public Partitura(List<Nota> lista, List<int[]> compasesSrc, Integer armaduraSrc,
                     int fin) {
        // Ties on start time are broken by pitch, so chords come out low to high.
        Collections.sort(lista, (a, b) -> a.ini != b.ini
                ? Integer.compare(a.ini, b.ini) : Integer.compare(a.nota, b.nota));
        buildMeasures(compasesSrc, fin);
        // Maps each beat start to {beat length, grid subdivisions}; quantizing can change some of
        // these entries to triplets before the staves read them.
        TreeMap<Integer, int[]> mapa = buildBeatMap();
        List<Nota> cuant = quantizeNotes(lista, mapa);
        // A key signature from the file takes precedence; otherwise the key is inferred from the
        // quantized durations.
        sf = armaduraSrc != null ? armaduraSrc : estimateKey(cuant);
        buildStaves(cuant, mapa);
    }

    /**
     * Construye la partitura de un MIDI reescalado a {@link #TPQN}. Solo toma notas
     * de las pistas indicadas; sin lista, toma todas salvo las del canal 9.
     */
    public static Partitura de(InputStream entrada, List<Integer> pistas)
            throws IOException {
        MidiFile mid = new MidiFile(entrada);
        // With a file resolution of 96, esc is 5, so a tick of 96 becomes 480.
        double esc = (double) TPQN / mid.getResolution();
        List<Nota> notas = new ArrayList<>();
        List<int[]> compases = new ArrayList<>();
        Integer armadura = null;
        TreeMap<Integer, Integer> tempos = new TreeMap<>();
        int fin = 0;
        List<MidiTrack> pistasMid = mid.getTracks();
        for (int t = 0; t < pistasMid.size(); t++) {
            // Pending note-ons are kept per track, so a note-off in one track never closes a note
            // opened in another.
            HashMap<Integer, ArrayDeque<Integer>> pendientes = new HashMap<>();
            int finPista = 0;
            for (MidiEvent evento : pistasMid.get(t).getEvents()) {
                int tick = (int) Math.round(evento.getTick() * esc);
                finPista = Math.max(finPista, tick);
                fin = Math.max(fin, tick);
                // Tempo, time and key meta events are taken from every track, because the track
                // filter below only applies to notes.
                if (evento instanceof Tempo) {
                    tempos.put(tick, ((Tempo) evento).getMpqn());
                } else if (evento instanceof TimeSignature) {
                    TimeSignature ts = (TimeSignature) evento;
                    compases.add(new int[]{tick, ts.getNumerator(),
                                           ts.getRealDenominator()});
                } else if (evento instanceof KeySignature && armadura == null) {
                    armadura = ((KeySignature) evento).getKey();
                }
                if (pistas != null && !pistas.contains(t)) {
                    continue;
                }
                boolean on = evento instanceof NoteOn;
                if (!on && !(evento instanceof NoteOff)) {
                    continue;
                }
                int canal = ((ChannelEvent) evento).getChannel();
                // The drum channel is skipped only when no track list is given; an explicit list
                // keeps its drums.
                if (canal == 9 && pistas == null) {
                    continue;
                }
                int nota = on ? ((NoteOn) evento).getNoteValue()
                              : ((NoteOff) evento).getNoteValue();
                // A note-on with velocity 0 counts as a note-off.
                boolean encender = on && ((NoteOn) evento).getVelocity() > 0;
                // Unique per channel and pitch: channel 1, note 60 gives 188, and the pitch is
                // recovered with % 128 below.
                int clave = canal * 128 + nota;
                ArrayDeque<Integer> cola = pendientes.get(clave);
                if (encender) {
                    if (cola == null) {
                        pendientes.put(clave, cola = new ArrayDeque<>());
                    }
                    // The FIFO queue pairs repeated onsets of the same pitch with their note-offs
                    // in order: first on, first off.
                    cola.addLast(tick);
                } else if (cola != null && !cola.isEmpty()) {
                    int inicio = cola.pollFirst();
                    // Notes that collapse to zero length after rounding are dropped.
                    if (tick > inicio) {
                        notas.add(new Nota(inicio, tick, nota));
                    }
                }
            }
            // Notes still sounding when the track ends are closed at that track's last event tick.
            for (Map.Entry<Integer, ArrayDeque<Integer>> e : pendientes.entrySet()) {
                for (int inicio : e.getValue()) {
                    if (finPista > inicio) {
                        notas.add(new Nota(inicio, finPista, e.getKey() % 128));
                    }
                }
            }
        }
        // Guarantees a tempo entry at tick 0: the first tempo is copied back to the start, or
        // 500000 µs per quarter (120 bpm) is used when the file has none.
        if (tempos.isEmpty() || tempos.firstKey() > 0) {
            tempos.put(0, tempos.isEmpty() ? 500000 : tempos.firstEntry().getValue());
        }
        Partitura part = new Partitura(notas, compases, armadura, fin);
        // The tempo map is added after construction because building the score itself never reads
        // it.
        part.tempos.putAll(tempos);
        // Ticks are already rescaled; this only records the file's original quarter resolution.
        part.resolucion = mid.getResolution();
        return part;
    }

    /**
     * Marca las alteraciones a dibujar: las que difieren de la armadura o de la
     * última alteración de esa misma nota en la lista.
     */
    private void addAccidentals(List<Evento> evts) {
        // Keyed by letter and octave; the method runs once per measure and staff, so alterations
        // carry over only within that list.
        HashMap<Integer, Integer> lastAlt = new HashMap<>();
        for (Evento e : evts) {
            // A tied continuation shows no accidental and does not update the remembered
            // alteration either.
            if (e.notas.isEmpty() || e.ligadaDesde) {
                continue;
            }
            for (Cabeza c : e.notas) {
                int key = 0;
                // Finds the alteration the signature gives this letter: with sf = 2, letters 3 and
                // 0 (F and C) get +1.
                for (int i = 0; i < Math.abs(sf); i++) {
                    int[] stepArr = sf > 0 ? sharpOrder : flatOrder;
                    if (stepArr[i] == c.letra) {
                        key = sf > 0 ? 1 : -1;
                    }
                }
                // Letter 3 in octave 4 gives key 304, so the same letter in another octave is
                // tracked separately.
                int refKey = c.letra * 100 + c.oct;
                int ref = lastAlt.containsKey(refKey) ? lastAlt.get(refKey) : key;
                // In D major an F natural (alt 0 against key 1) gets its natural sign; a second F
                // natural in the same octave later in the list gets none.
                if (c.alt != ref) {
                    e.acc.add(new int[]{c.pos, c.alt});
                }
                lastAlt.put(refKey, c.alt);
            }
        }
    }

    private static int floorKeyOrFirst(TreeMap<Integer, int[]> beatMap, int t) {
        Integer k = beatMap.floorKey(t);
        // A tick before the first beat falls back to the first beat.
        return k != null ? k : beatMap.firstKey();
    }

    private List<Nota> quantizeNotes(List<Nota> lista, TreeMap<Integer, int[]> beatMap) {
        Map<Integer, List<Integer>> entradasPorTiempo = new HashMap<>();
        for (Nota nota : lista) {
            // Onsets are grouped by the beat that contains them, so each beat is tested for
            // triplets on its own.
            int ts = floorKeyOrFirst(beatMap, nota.ini);
            List<Integer> xs = entradasPorTiempo.get(ts);
            if (xs == null) {
                entradasPorTiempo.put(ts, xs = new ArrayList<>());
            }
            xs.add(nota.ini);
        }
        for (Map.Entry<Integer, List<Integer>> e : entradasPorTiempo.entrySet()) {
            int ts = e.getKey();
            int[] ct = beatMap.get(ts);
            // Only plain quarter beats are tested for triplets; compound and half-note beats keep
            // their grid.
            if (ct == null || ct[0] != TPQN) {
                continue;
            }
            double err3 = gridError(e.getValue(), ts, ct[0], 3);
            double err4 = gridError(e.getValue(), ts, ct[0], 4);
            // Onsets at 0, 160 and 320 give a triplet error of 0 and a sixteenth error of 40 + 40
            // = 80, which exceeds 20 × 3 = 60, so the beat switches to {480, 3}.
            if (err3 < 0.5 * err4 && err4 > 20 * e.getValue().size()) {
                beatMap.put(ts, new int[]{ct[0], 3});
            }
        }
        List<Nota> result = new ArrayList<>();
        for (Nota nota : lista) {
            // Start and end are each snapped to the grid of the beat that contains them.
            int i = snapTick(beatMap, nota.ini);
            int f = snapTick(beatMap, nota.fin);
            if (f <= i) {
                int floorKey = floorKeyOrFirst(beatMap, i);
                int[] ct = beatMap.get(floorKey);
                // A note whose end snaps onto its start is stretched by one grid step, for example
                // 120 ticks on a {480, 4} beat.
                f = i + (int) Math.round((double) ct[0] / ct[1]);
            }
            result.add(new Nota(i, f, nota.nota));
        }
        return result;
    }

    /**
     * Returns {letter, alteration, octave}. It tries the key's own scale note first, then a
     * natural, then a sharp (only when the key is not flat), then a flat. MIDI 66 in key 2 becomes
     * F sharp {3, 1, 4}; in key -1 it becomes G flat {4, -1, 4}.
     */
    static int[] spellNote(int midi, int key) {
        int pc = midi % 12;
        int baseOct = midi / 12 - 1;
        int ref = baseOct;
        int[] alterations = new int[7];
        for (int i = 0; i < Math.abs(key); i++) {
            int[] stepArr = key > 0 ? sharpOrder : flatOrder;
            alterations[stepArr[i]] = key > 0 ? 1 : -1;
        }
        for (int l = 0; l < 7; l++) {
            int effective = ((majorSteps[l] + alterations[l]) % 12 + 12) % 12;
            if (effective == pc) {
                int oct = ref;
                // B sharp sounds as the next octave's C, so it is written one octave lower: in key
                // 7, MIDI 60 becomes B sharp 3.
                if (l == 6 && alterations[l] == 1) {
                    oct = ref - 1;
                } else if (l == 0 && alterations[l] == -1) {
                    oct = ref + 1;
                }
                return new int[]{l, alterations[l], oct};
            }
        }
        for (int l = 0; l < 7; l++) {
            if (majorSteps[l] == pc) {
                return new int[]{l, 0, ref};
            }
        }
        if (key >= 0) {
            for (int l = 0; l < 7; l++) {
                if (majorSteps[l] == pc - 1) {
                    return new int[]{l, 1, ref};
                }
            }
        }
        // Every black key is a semitone below one of the naturals, so for black keys this search
        // finds a flat spelling.
        for (int l = 0; l < 7; l++) {
            if (majorSteps[l] == (pc + 1) % 12) {
                return new int[]{l, -1, ref};
            }
        }
        return new int[]{0, 0, ref};
    }

    /**
     * Sums, in ticks, how far each onset lies from the nearest multiple of tiempo/div after the
     * beat start; for example, 160 on a sixteenth grid of 120 is 40 away.
     */
    private static double gridError(List<Integer> ticks, int tiempoIni, int tiempo, int div) {
        double paso = (double) tiempo / div;
        double err = 0;
        for (int t : ticks) {
            double v = (t - tiempoIni) / paso;
            err += Math.abs(v - Math.round(v)) * paso;
        }
        return err;
    }

    /**
     * Weights each pitch class by its total sounding time and returns the signature of whichever
     * of the 24 rotated major/minor profiles has the highest Pearson correlation. With no notes
     * every correlation is 0, so the result is C major (0).
     */
    static int estimateKey(List<Nota> notas) {
        double[] pesos = new double[12];
        for (Nota nt : notas) {
            pesos[nt.nota % 12] += nt.fin - nt.ini;
        }
        int bestKey = 0;
        double best = -2;
        for (int tonic = 0; tonic < 12; tonic++) {
            for (int modo = 0; modo < 2; modo++) {
                double[] profile = modo == 0 ? majorProfile : minorProfile;
                double[] p = new double[12];
                double mp = 0;
                double mo = 0;
                for (int i = 0; i < 12; i++) {
                    p[i] = profile[((i - tonic) % 12 + 12) % 12];
                    mp += p[i] / 12;
                    mo += pesos[i] / 12;
                }
                double sxy = 0;
                double sxx = 0;
                double syy = 0;
                for (int i = 0; i < 12; i++) {
                    sxy += (p[i] - mp) * (pesos[i] - mo);
                    sxx += (p[i] - mp) * (p[i] - mp);
                    syy += (pesos[i] - mo) * (pesos[i] - mo);
                }
                // The 1e-9 floor avoids division by zero when all weights are equal.
                double r = sxy / Math.max(1e-9, Math.sqrt(sxx * syy));
                if (r > best) {
                    best = r;
                    // A minor key takes the signature of its relative major three semitones up: A
                    // minor (9) maps to 0, so no accidentals, and E minor (4) maps to 7, one
                    // sharp.
                    bestKey = keyFifths[modo == 1 ? (tonic + 3) % 12 : tonic];
                }
            }
        }
        return bestKey;
    }

    private void buildMeasures(List<int[]> compasesSrc, int fin) {
        // Changes are {tick, numerator, denominator}; a 4/4 change is inserted at tick 0 when the
        // file does not start with one.
        List<int[]> cambios = new ArrayList<>(compasesSrc);
        Collections.sort(cambios, (a, b) -> Integer.compare(a[0], b[0]));
        if (cambios.isEmpty() || cambios.get(0)[0] != 0) {
            cambios.add(0, new int[]{0, 4, 4});
        }
        int indice = 0;
        while (indice < cambios.size()) {
            int ini = cambios.get(indice)[0];
            int num = Math.max(1, cambios.get(indice)[1]);
            int den = Math.max(1, cambios.get(indice)[2]);
            indice++;
            int hasta = indice < cambios.size() ? cambios.get(indice)[0] : Integer.MAX_VALUE;
            // Measure length in ticks: 3/4 gives 1440, 6/8 gives 1440 and 4/4 gives 1920.
            int tiempo = num * TPQN * 4 / den;
            // Measures are added while their start lies before the next change; the last segment
            // stops once a measure reaches `fin`, so at least one measure always exists.
            while (ini < hasta) {
                int compasFin = ini + tiempo;
                compases.add(new Compas(ini, compasFin, num, den));
                ini = compasFin;
                if (indice == cambios.size() && compasFin >= fin) {
                    break;
                }
            }
        }
    }

    /**
     * Parte una duración en figuras estándar que no cruzan el pulso salvo si
     * empiezan en él; en pulsos divididos en tres escribe tresillos.
     */
    private static List<Object[]> splitDurations(int t0, int dur, int compasIni, int tiempo,
                     TreeMap<Integer, int[]> beatMap) {
        List<Object[]> out = new ArrayList<>();
        while (dur > 0) {
            int local = t0 - compasIni;
            int beatIni = compasIni + (local / tiempo) * tiempo;
            int[] ct = beatMap.get(beatIni);
            int denPulso = ct != null ? ct[1] : 4;
            // A triplet beat is cut into thirds, for example 160 ticks for a 480 beat; a
            // two-thirds "negra" is used only when the part starts on the beat.
            if (denPulso == 3) {
                int terc = tiempo / 3;
                int hasta = Math.min(dur, beatIni + tiempo - t0);
                int ticks = hasta >= 2 * terc && t0 == beatIni
                        ? 2 * terc : (hasta >= terc ? terc : Math.max(hasta, 1));
                out.add(new Object[]{t0, ticks, ticks >= 2 * terc ? "negra" : "corchea",
                                     false, true});
                dur -= ticks;
                t0 += ticks;
                continue;
            }
            int pick = -1;
            for (int i = 0; i < figureTicks.length; i++) {
                if (figureTicks[i] > dur) {
                    continue;
                }
                int figTiempo = figureTicks[i];
                boolean figPun = figureDotted[i];
                int maxPart = tiempo;
                // A plain figure shorter than the beat must start on a multiple of its own length.
                // A dotted one must start on twice its undotted length when that is under half a
                // beat, and otherwise on the beat.
                if (figTiempo < tiempo) {
                    if (!figPun) {
                        maxPart = figTiempo;
                    } else {
                        int sinPuntillo = figTiempo * 2 / 3;
                        maxPart = sinPuntillo < tiempo / 2 ? sinPuntillo * 2 : tiempo;
                    }
                }
                if (local % Math.max(1, Math.min(maxPart, tiempo)) != 0) {
                    continue;
                }
                if (figTiempo < tiempo && (t0 - beatIni) + figTiempo > tiempo) {
                    continue;
                }
                if (figTiempo > tiempo && local % tiempo != 0) {
                    continue;
                }
                // In 4/4 at local 240 with 480 left, the quarter and the dotted eighth both need
                // to start on the beat, so the eighth (240) is chosen and then chosen again for
                // the rest.
                pick = i;
                break;
            }
            int ticks;
            String fig;
            boolean pun;
            if (pick < 0) {
                // When no figure fits, up to 60 ticks are written as a thirty-second ("fusa").
                ticks = Math.min(dur, 60);
                fig = "fusa";
                pun = false;
            } else {
                ticks = figureTicks[pick];
                fig = figureNames[pick];
                pun = figureDotted[pick];
            }
            out.add(new Object[]{t0, ticks, fig, pun, false});
            dur -= ticks;
            t0 += ticks;
        }
        return out;
    }

    private static int snapTick(TreeMap<Integer, int[]> beatMap, int t) {
        int k = floorKeyOrFirst(beatMap, t);
        int[] ct = beatMap.get(k);
        double paso = (double) ct[0] / ct[1];
        // Rounds to the nearest grid step of the containing beat: on a {480, 3} beat the step is
        // 160, so tick 170 snaps to 160.
        long vecesPaso = Math.round((t - k) / paso);
        return (int) Math.round(k + vecesPaso * paso);
    }

    private TreeMap<Integer, int[]> buildBeatMap() {
        TreeMap<Integer, int[]> beatMap = new TreeMap<>();
        for (Compas cp : compases) {
            int tiempo = cp.tiempo();
            // A quarter beat gets a sixteenth grid (480/4), a dotted quarter gets 720/6 = 120
            // ticks, and any other beat length is halved, for example 480 for a 960 half-note
            // beat.
            int denPulso = tiempo == TPQN ? 4 : (tiempo == 720 ? 6 : 2);
            for (int t = cp.ini; t < cp.fin; t += tiempo) {
                beatMap.put(t, new int[]{tiempo, denPulso});
            }
        }
        return beatMap;
    }

    /**
     * Adds rests (events without noteheads) covering the given span, split like notes.
     */
    private void addEvents(List<Evento> out, int t0, int dur, int compasIni, int tiempo,
                           TreeMap<Integer, int[]> beatMap, int pent) {
        for (Object[] s : splitDurations(t0, dur, compasIni, tiempo, beatMap)) {
            Evento e = new Evento();
            e.ini = (int) s[0];
            e.dur = (int) s[1];
            e.fig = (String) s[2];
            e.pun = (boolean) s[3];
            e.tres = (boolean) s[4];
            e.pent = pent;
            out.add(e);
        }
    }

    /**
     * Notes on one staff that share an onset; `fin` is their latest end, later clipped to the next
     * group's onset.
     */
    private static final class Grupo {
        int inicio;
        int fin;
        final List<Nota> notas = new ArrayList<>();
    }

    /**
     * Duración del pulso en ticks: negra con puntillo en compases compuestos de
     * corchea; si no, la figura del denominador.
     */
    static int beatTicks(int numerador, int denominador) {
        // 6/8, 9/8 and 12/8 give 720 ticks per beat; 3/8 has no dotted beat and gives 240.
        if (denominador == 8 && numerador % 3 == 0 && numerador >= 6) {
            return 720;
        }
        return TPQN * 4 / denominador;
    }

    private void buildStaves(List<Nota> lista, TreeMap<Integer, int[]> beatMap) {
        List<Nota> sorted = new ArrayList<>(lista);
        Collections.sort(sorted, (a, b) -> {
            if (a.ini != b.ini) {
                return Integer.compare(a.ini, b.ini);
            }
            if (a.fin != b.fin) {
                return Integer.compare(a.fin, b.fin);
            }
            return Integer.compare(a.nota, b.nota);
        });

        for (int staff = 0; staff < 2; staff++) {
            List<Grupo> grupos = new ArrayList<>();
            for (Nota nt : sorted) {
                // Staff 0 takes pitches 60 and above; staff 1 takes the rest.
                if ((nt.nota >= 60) != (staff == 0)) {
                    continue;
                }
                Grupo ultimo = grupos.isEmpty() ? null : grupos.get(grupos.size() - 1);
                if (ultimo != null && ultimo.inicio == nt.ini) {
                    ultimo.notas.add(nt);
                    ultimo.fin = Math.max(ultimo.fin, nt.fin);
                } else {
                    Grupo gr = new Grupo();
                    gr.inicio = nt.ini;
                    gr.fin = nt.fin;
                    gr.notas.add(nt);
                    grupos.add(gr);
                }
            }
            // Clipping each group at the next onset keeps groups from overlapping and makes their
            // ends increase, so one forward pointer over the measures is enough. Shorter notes in
            // a chord are drawn with the group's length.
            for (int i = 0; i + 1 < grupos.size(); i++) {
                grupos.get(i).fin = Math.min(grupos.get(i).fin,
                        grupos.get(i + 1).inicio);
            }
            int gp = 0;
            for (Compas cp : compases) {
                List<Evento> dest = staff == 0 ? cp.sol : cp.fa;
                int tiempo = cp.tiempo();
                List<Grupo> activos = new ArrayList<>();
                // Groups that ended before this measure are skipped for all later measures.
                while (gp < grupos.size() && grupos.get(gp).fin <= cp.ini) {
                    gp++;
                }
                for (int j = gp; j < grupos.size()
                        && grupos.get(j).inicio < cp.fin; j++) {
                    activos.add(grupos.get(j));
                }
                // A measure with nothing sounding on this staff gets a single whole-measure rest.
                if (activos.isEmpty()) {
                    Evento e = new Evento();
                    e.ini = cp.ini;
                    e.dur = cp.fin - e.ini;
                    e.fig = "compas";
                    e.pent = staff;
                    dest.add(e);
                    continue;
                }
                int cursor = cp.ini;
                for (Grupo gr : activos) {
                    int gi = Math.max(gr.inicio, cp.ini);
                    int gf = Math.min(gr.fin, cp.fin);
                    // The gap before the group is filled with rests.
                    if (gi > cursor) {
                        addEvents(dest, cursor, gi - cursor, cp.ini, tiempo, beatMap, staff);
                    }
                    List<Cabeza> cabezas = new ArrayList<>();
                    List<Nota> tonos = new ArrayList<>(gr.notas);
                    Collections.sort(tonos, (a, b) -> Integer.compare(a.nota, b.nota));
                    for (Nota nt : tonos) {
                        // Each notehead is spelled against the current key signature `sf`.
                        int[] sp = spellNote(nt.nota, sf);
                        cabezas.add(new Cabeza(nt.nota, sp[0], sp[1], sp[2]));
                    }
                    List<Object[]> partes = splitDurations(gi, gf - gi, cp.ini, tiempo, beatMap);
                    for (int p = 0; p < partes.size(); p++) {
                        Object[] s = partes.get(p);
                        boolean ultima = p == partes.size() - 1;
                        Evento e = new Evento();
                        e.ini = (int) s[0];
                        e.dur = (int) s[1];
                        e.fig = (String) s[2];
                        e.pun = (boolean) s[3];
                        e.tres = (boolean) s[4];
                        e.notas = cabezas;
                        e.pent = staff;
                        // Each part ties to the next one, and the last part ties over the barline
                        // when the group continues into the next measure.
                        e.liga = !ultima || gr.fin > cp.fin && gf == cp.fin;
                        // A group from 1440 to 2400 in 4/4 becomes a tied quarter in the first
                        // measure, and its part starting at 1920 in the next measure is marked as
                        // tied-from.
                        e.ligadaDesde = p > 0 || gr.inicio < cp.ini;
                        dest.add(e);
                    }
                    cursor = gf;
                }
                if (cursor < cp.fin) {
                    addEvents(dest, cursor, cp.fin - cursor, cp.ini, tiempo, beatMap, staff);
                }
                // Accidentals are decided after the whole measure is filled, since they depend on
                // earlier notes in that measure.
                addAccidentals(dest);
            }
        }
    }

    /** Índice del compás que contiene un tick. */
    public int compasDe(long tick) {
        // Binary search for the last measure starting at or before the tick. Earlier ticks give 0
        // and later ones give the last index; in 4/4, tick 4000 gives index 2.
        int lo = 0;
        int hi = compases.size() - 1;
        while (lo < hi) {
            int medio = (lo + hi + 1) / 2;
            if (compases.get(medio).ini <= tick) {
                lo = medio;
            } else {
                hi = medio - 1;
            }
        }
        return lo;
    }

    /** Segundos transcurridos hasta un tick, con el mapa de tempos. */
    public double segundosDe(long tick) {
        double seg = 0;
        int prev = 0;
        int mpq = tempos.firstEntry().getValue();
        for (Map.Entry<Integer, Integer> e : tempos.entrySet()) {
            // Only tempo changes strictly before the tick contribute full segments.
            if (e.getKey() >= tick) {
                break;
            }
            // Seconds = ticks × µs per quarter / 1e6 / 480: at 500000, 960 ticks take 1.0 s.
            seg += (double) (e.getKey() - prev) * mpq / 1_000_000.0 / TPQN;
            prev = e.getKey();
            mpq = e.getValue();
        }
        return seg + (double) (tick - prev) * mpq / 1_000_000.0 / TPQN;
    }

    /** Tick de este motor alcanzado a un tiempo real, con el mapa de tempos. */
    public long tickDe(double segundos) {
        int prev = 0;
        double acum = 0;
        int mpq = tempos.firstEntry().getValue();
        for (Map.Entry<Integer, Integer> e : tempos.entrySet()) {
            // Accumulated time at this tempo change; the loop stops at the first change that lies
            // past the requested time.
            double seg = (double) (e.getKey() - prev) * mpq / 1_000_000.0 / TPQN + acum;
            if (seg > segundos) {
                break;
            }
            prev = e.getKey();
            mpq = e.getValue();
            acum = seg;
        }
        // Converts the leftover time at the current tempo: at 500000 µs per quarter, 1.5 s gives
        // tick 1440.
        return prev + Math.round((segundos - acum) * 1_000_000.0 * TPQN / mpq);
    }
}
