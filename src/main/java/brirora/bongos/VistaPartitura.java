/*
 * Draws a two-staff score (pen 0 above, pen 1 below) by packing bars into rows, recording each row
 * once into a Picture, and replaying from the row that holds the clock's tick. recalcular sizes
 * one staff space from the available height, fills rows greedily with anchoCompas widths, then
 * construirFila records the header, staves, each bar through distribuirCompas and dibujarVoz, and
 * finally the ties. Every drawing helper writes to the shared field lienzo, which construirFila
 * sets only while a row is recording. Each row keeps (tick, x) landmarks and drawn-note records,
 * which onDraw uses to place the cursor and recolor sounding heads, and onTouchEvent uses to turn
 * a tap into a jump tick. onDraw rebuilds the layout lazily after the rows are cleared or the size
 * or padding changes.
 */
package brirora.bongos;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Picture;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Dibuja la partitura con la fuente Bravura (claves, notas, plicas, silencios), ligaduras,
 * tresillos y controles (salto al tocar un punto, maximizar).
 * El contenido se pagina en filas de compases (una en vista normal, dos o más en vista maximizada);
 * las filas se prerrenderizan con {@link Picture}.
 */
public class VistaPartitura extends View {

	/** Fuente de reloj: el tick de reproducción actual. */
	public interface Reloj { long tick(); }

	/** Oye los saltos solicitados al pulsar un punto de la partitura. */
	public interface AlSaltar { void salta(long tick); }

	/**
	 * Packed ARGB ints with a fully opaque alpha byte.
	 */
	static final int colorFondo = 0xfffbf8f1;
	static final int colorTinta = 0xff1b1b1b;
	static final int colorResaltado = 0xff00a8bf;
	static final int colorCursor = 0xff4dd0e1;
	static final int colorGris = 0xff777777;

	/**
	 * Indexed as [flag count - 1][stem down ? 1 : 0] by dibujarPlica.
	 */
	static final int[][] glifosBanderas =
			{{0xE240, 0xE241}, {0xE242, 0xE243}, {0xE244, 0xE245}};
	/**
	 * Per pen, the diatonic position of the staff's bottom line: posicionY puts pos == offset at y
	 * + 4 spaces, and offset + 8 on the top line.
	 */
	static final int[] offsetsClave = {2, -10};
	/**
	 * Per pen, the middle-line position: an average position at or above it turns stems down, and
	 * stem or beam ends are stretched to reach it.
	 */
	static final int[] umbralPlica = {6, -6};
	/**
	 * Rows are [pen][i] for the i-th accidental of the key signature; dibujarCabecera reads at
	 * most |sf| entries, so sf must stay within -7..7.
	 */
	static final int[][] posSostenidos = {{10, 7, 11, 8, 5, 9, 6}, {-4, -7, -3, -6, -9, -5, -8}};
	static final int[][] posBemoles = {{6, 9, 5, 8, 4, 7, 3}, {-8, -5, -9, -6, -10, -7, -11}};

	/** Evento dibujado, con lo necesario para resaltarlo al vuelo. */
	static final class EventoDibujado {
		Partitura.Evento evento;
		float x;
		/**
		 * Parallel to evento.notas: head i was drawn at (x + desfases[i], ys[i]) in row
		 * coordinates, which onDraw reuses to overdraw it in the highlight color.
		 */
		float[] ys;
		float[] desfases;
		int glifo;
	}

	/** Una fila de compases ya dibujada (Picture) con su índice de puntos de salto. */
	static final class FilaCompases {
		/**
		 * Inclusive indices into partitura.compases.
		 */
		int primerCompas, ultimoCompas;
		/**
		 * Horizontal span of the content after the header; posicionCursor falls back to these
		 * ends.
		 */
		float xInicio, xFin;
		/**
		 * tickFin is the end of the last bar, so indiceFila picks the first row whose tickFin
		 * exceeds a tick.
		 */
		long tickInicio, tickFin;
		/**
		 * Each entry is {tick, x * 100}, added slot by slot in bar order, so both tick and x rise
		 * along the list; posicionCursor and onTouchEvent rely on that order.
		 */
		final List<long[]> hitos = new ArrayList<>();
		final List<EventoDibujado> eventosDibujados = new ArrayList<>();
		Picture imagen;
	}

	private final Paint pinturaTexto = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint pinturaLinea = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint pinturaRelleno = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint pinturaNumero = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint pinturaCursor = new Paint();
	private final Paint pinturaBoton = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Partitura partitura;
	private Reloj reloj;
	private AlSaltar oyenteSalto;
	private Runnable accionBoton;
	private boolean animada, esMaximizada;
	/**
	 * Pixel length of one staff space; every layout figure is a multiple of it, fixed by
	 * recalcular.
	 */
	private float escala;
	/**
	 * Margins are in staff spaces above the upper staff and below the lower one; ajustarMargenes
	 * resets them for each score.
	 */
	private float margenSuperior = 4f;
	private float margenInferior = 2f;
	/**
	 * Valid only while construirFila records a Picture; every draw helper dereferences it.
	 */
	private Canvas lienzo;
	private final List<FilaCompases> filas = new ArrayList<>();
	/**
	 * Size and padding fingerprint from the last layout, compared in onDraw to decide whether to
	 * rebuild.
	 */
	private int anchoAnterior, altoAnterior, hashAnterior;

	public VistaPartitura(Context c) {
		super(c);
		inicializarPinceles(c);
	}

	public VistaPartitura(Context c, AttributeSet a) {
		super(c, a);
		inicializarPinceles(c);
	}

	/** Fija la partitura a mostrar. */
	public void ponPartitura(Partitura p) {
		// Margins are recomputed first because the row height, and so escala, depends on them;
		// clearing the rows makes onDraw rebuild.
		partitura = p;
		ajustarMargenes();
		filas.clear();
		requestLayout();
		invalidate();
	}

	/** Fija la fuente de reloj para animar el cursor. */
	public void ponReloj(Reloj r) {
		reloj = r;
	}

	/** Fija el oyente de los saltos solicitados por el usuario. */
	public void alSaltar(AlSaltar o) {
		oyenteSalto = o;
	}

	/** Fija la acción del botón maximizar; su presencia activa el icono de control. */
	public void alTocarBoton(Runnable r) {
		accionBoton = r;
	}

	/** Habilita/deshabilita el redibujado continuo del cursor. */
	public void anima(boolean a) {
		animada = a;
		// Starts the frame loop; onDraw keeps reposting while animada is true.
		if (a) postInvalidateOnAnimation();
	}

	/** Pone la vista en modo maximizado (varias filas) o normal (una fila). */
	public void ponMaximizada(boolean m) {
		// Rows are cleared only on a real change, because the number of visible rows changes
		// escala and so the whole layout.
		if (m != esMaximizada) {
			esMaximizada = m;
			filas.clear();
			invalidate();
		}
	}

	/** Indica si la vista está maximizada. */
	public boolean maximizada() {
		return esMaximizada;
	}

	/** Obtiene la partitura mostrada, o nula si aún no se ha fijado. */
	public Partitura partitura() {
		return partitura;
	}

	private void inicializarPinceles(Context c) {
		Typeface fuente = null;
		try {
			fuente = Typeface.createFromAsset(c.getAssets(), "fonts/Bravura.otf");
		} catch (Exception ignorada) {
			// Fuente ausente o ilegible: se usa la predeterminada.
		}
		pinturaTexto.setTypeface(fuente);
		pinturaTexto.setColor(colorTinta);
		pinturaLinea.setStyle(Paint.Style.STROKE);
		pinturaLinea.setColor(colorTinta);
		pinturaRelleno.setColor(colorTinta);
		pinturaNumero.setColor(colorGris);
		pinturaCursor.setColor(colorCursor);
		// Alpha 204 of 255 leaves the button slightly translucent over the score.
		pinturaBoton.setColor(Color.argb(204, 38, 42, 46));
	}

	/** Ajusta los márgenes sobre y bajo los pentagramas según las notas más extremas. */
	private void ajustarMargenes() {
		// The highest position on the upper staff and the lowest on the lower staff set the two
		// margins.
		int max = Integer.MIN_VALUE, min = Integer.MAX_VALUE;
		if (partitura != null) {
			for (Partitura.Compas compas : partitura.compases) {
				for (Partitura.Evento evento : compas.sol)
					for (Partitura.Cabeza cabeza : evento.notas) max = Math.max(max, cabeza.pos);
				for (Partitura.Evento evento : compas.fa)
					for (Partitura.Cabeza cabeza : evento.notas) min = Math.min(min, cabeza.pos);
			}
		}
		// Example: a highest position of 16 gives 1.6 + 6 / 2 = 4.6 spaces; results are held
		// between 2.5 and 8, and 2.5 is used when the upper staff has no notes.
		margenSuperior = max == Integer.MIN_VALUE ? 2.5f : Math.max(2.5f, Math.min(8f, 1.6f + (max - 10) / 2f));
		// Mirror image below: a lowest position of -16 gives 4.6 spaces, clamped to 1.5..8,
		// defaulting to 1.5.
		margenInferior = min == Integer.MAX_VALUE ? 1.5f : Math.max(1.5f, Math.min(8f, 1.6f + (-10 - min) / 2f));
	}

	/** Calcula las filas de compases y las prerrenderiza (Picture). */
	private void recalcular() {
		filas.clear();
		// Leaves filas empty, so onDraw only paints the background until the view has a size.
		if (partitura == null || getWidth() == 0 || alturaDisponible() <= 0) return;
		int filasVisibles = filasVisibles();
		// Example: 600 px of height, one visible row and margins 4 and 2 give a row of 4 + 10 + 4
		// + 2 = 20 spaces, so escala is 30 px.
		escala = alturaDisponible() / (filasVisibles * alturaFila());
		// The left margin leaves room for the brace that dibujarCabecera draws 1.9 spaces left of
		// the staff start.
		float izquierda = getPaddingLeft() + escala * 2.6f;
		float derecha = getPaddingRight() + escala * 1.2f;
		float anchoUtil = getWidth() - izquierda - derecha;
		boolean primera = true;
		for (int inicio = 0; inicio < partitura.compases.size(); ) {
			FilaCompases fila = new FilaCompases();
			fila.primerCompas = inicio;
			// Only the first row's header carries the time signature, so it is wider than the
			// rest.
			float disponible = anchoUtil - anchoCabecera(primera), usado = 0;
			int fin = inicio;
			for (; fin < partitura.compases.size(); fin++) {
				float ancho = anchoCompas(partitura.compases.get(fin)) * escala;
				// A row always takes its first bar even when that bar alone is too wide; later
				// bars are added only while they fit.
				if (fin > inicio && usado + ancho > disponible) break;
				usado += ancho;
			}
			fila.ultimoCompas = fin - 1;
			fila.tickInicio = partitura.compases.get(fila.primerCompas).ini;
			fila.tickFin = partitura.compases.get(fila.ultimoCompas).fin;
			construirFila(fila, izquierda, anchoUtil, primera);
			filas.add(fila);
			inicio = fin;
			primera = false;
		}
		// Stored so onDraw can tell whether the layout is stale.
		anchoAnterior = getWidth();
		altoAnterior = getHeight();
		hashAnterior = hashDimensiones();
	}

	/** Prerrenderiza una fila de compases en su Picture. */
	private void construirFila(FilaCompases fila, float izquierda, float anchoUtil, boolean primera) {
		fila.imagen = new Picture();
		// The recording is exactly one row tall plus 2 px, so onDraw can stack rows at whole
		// multiples of the row height.
		lienzo = fila.imagen.beginRecording(getWidth(), (int) (alturaFila() * escala) + 2);
		// yS is the top line of the upper staff; the lower staff starts 10 spaces lower, leaving a
		// 6-space gap.
		float yS = margenSuperior * escala;
		float yF = yS + escala * 10f;
		Partitura.Compas compas = partitura.compases.get(fila.primerCompas);
		float inicioContenido = dibujarCabecera(izquierda, yS, yF,
				primera ? new int[] {compas.num, compas.den} : null);
		pinturaNumero.setTextSize(escala * 1.1f);
		// 1-based number of the row's first bar, drawn above the upper staff.
		lienzo.drawText(String.valueOf(fila.primerCompas + 1), izquierda - 0.2f * escala,
				yS - escala * 1.6f, pinturaNumero);
		float derecha = izquierda + anchoUtil;
		dibujarPentagrama(izquierda, derecha, yS);
		dibujarPentagrama(izquierda, derecha, yF);
		int cantidad = 1 + (fila.ultimoCompas - fila.primerCompas);
		float[] anchos = new float[cantidad];
		float anchoTotal = 0f;
		// Relative widths from anchoCompas, used below to share out the row's real width.
		for (int i = 0; i < cantidad; i++)
			anchoTotal += anchos[i] = anchoCompas(partitura.compases.get(fila.primerCompas + i));
		fila.xInicio = inicioContenido;
		fila.xFin = derecha;
		Map<Partitura.Evento, Float> xs = new HashMap<>();
		Map<Partitura.Evento, Float> ys = new HashMap<>();
		List<Partitura.Evento> eventosSol = new ArrayList<>();
		List<Partitura.Evento> eventosFa = new ArrayList<>();
		float x = inicioContenido;
		for (int i = 0; i < cantidad; i++) {
			// Bars share the space from the content start to the right edge in proportion to their
			// widths; for example widths 10 and 15 over 500 px give 200 px and 300 px.
			float siguiente = x + (derecha - inicioContenido) * anchos[i] / anchoTotal;
			Partitura.Compas actual = partitura.compases.get(fila.primerCompas + i);
			Map<Integer, Float> posiciones = distribuirCompas(x, siguiente, yS, yF, actual, fila);
			for (Partitura.Evento evento : actual.sol) {
				// Events with no x still go into the lists, so tie adjacency is judged on the full
				// sequence, but only placed events get entries in xs and ys.
				Float xe = posiciones.get(evento.ini);
				if (xe != null) {
					xs.put(evento, xe);
					ys.put(evento, yS);
				}
				eventosSol.add(evento);
			}
			for (Partitura.Evento evento : actual.fa) {
				Float xe = posiciones.get(evento.ini);
				if (xe != null) {
					xs.put(evento, xe);
					ys.put(evento, yF);
				}
				eventosFa.add(evento);
			}
			x = siguiente;
		}
		// Ties are drawn after every bar is placed so a tie can reach a note in the next bar of
		// the same row; each staff is passed separately.
		dibujarLigaduras(eventosSol, xs, ys);
		dibujarLigaduras(eventosFa, xs, ys);
		fila.imagen.endRecording();
		// Clearing lienzo marks that no row is recording any more.
		lienzo = null;
	}

	/** Dibuja un compás completo; devuelve el mapa tick→x. */
	private Map<Integer, Float> distribuirCompas(float ini, float fin, float yS, float yF,
	                                             Partitura.Compas compas, FilaCompases fila) {
		// Start ticks from both staves are merged so simultaneous notes share one x and line up
		// vertically.
		TreeSet<Integer> inicios = new TreeSet<>();
		Set<Integer> conAccidentes = new HashSet<>();
		for (List<Partitura.Evento> voz : new List[] {compas.sol, compas.fa})
			for (Partitura.Evento evento : voz)
				if (!"compas".equals(evento.fig)) {
					inicios.add(evento.ini);
					if (!evento.acc.isEmpty()) conAccidentes.add(evento.ini);
				}
		// A bar holding only whole-bar figures still gets one slot at its start.
		if (inicios.isEmpty()) inicios.add(compas.ini);
		List<Integer> lista = new ArrayList<>(inicios);
		// Total width in relative units: 0.8 of padding, plus for each slot the anchoPorDuracion
		// of the gap to the next start (or to the bar end), plus 1 unit where an accidental needs
		// room.
		float total = 0.8f;
		for (int i = 0; i < lista.size(); i++) {
			int proximo = i + 1 < lista.size() ? lista.get(i + 1) : compas.fin;
			total += anchoPorDuracion(proximo - lista.get(i))
					+ (conAccidentes.contains(lista.get(i)) ? 1f : 0f);
		}
		// paso turns relative units into pixels, so escala * paso is the pixel size of one unit
		// and the slots fill the bar from ini to fin.
		float paso = (fin - ini) / (total * escala);
		Map<Integer, Float> posiciones = new HashMap<>();
		float x = ini + 0.6f * escala * paso;
		for (int i = 0; i < lista.size(); i++) {
			int tick = lista.get(i);
			// A slot with an accidental is shifted right by one unit so the accidental sits in
			// front of the head.
			if (conAccidentes.contains(tick)) x += 1f * escala * paso;
			posiciones.put(tick, x);
			// x is kept in hundredths of a pixel inside the long pair, truncated.
			fila.hitos.add(new long[] {tick, (long) (x * 100)});
			int proximo = i + 1 < lista.size() ? lista.get(i + 1) : compas.fin;
			x += anchoPorDuracion(proximo - tick) * escala * paso;
		}
		dibujarVoz(0, compas.sol, posiciones, yS, compas, ini, fin, fila);
		dibujarVoz(1, compas.fa, posiciones, yF, compas, ini, fin, fila);
		// Closing barline at the bar's right edge, from the upper staff's top line to the lower
		// staff's bottom line.
		dibujarLinea(fin, yS, fin, yF + 4 * escala, 0.16f * escala); // Barra de cierre.
		return posiciones;
	}

	/** Dibuja los eventos de una voz: silencios, notas, vigas, plicas y tresillos. */
	private void dibujarVoz(int pen, List<Partitura.Evento> eventos, Map<Integer, Float> xs,
	                        float y, Partitura.Compas compas, float ini, float fin, FilaCompases fila) {
		// A staff whose only event is a whole-bar figure gets one centered glyph and nothing else.
		if (eventos.size() == 1 && "compas".equals(eventos.get(0).fig)) {
			dibujarGlifo(0xE4E3, (ini + fin) / 2 - 0.6f * escala, y + escala, colorTinta);
			return;
		}
		// The ticks value from compas.tiempo() sets the beat length used to group beams and
		// triplets.
		int tiempo = compas.tiempo();
		Map<Integer, List<Partitura.Evento>> grupos = new HashMap<>();
		for (Partitura.Evento evento : eventos) {
			// Integer division floors to the start of the event's beat: with the bar at 480 and a
			// beat of 240, an event at 840 falls in the beat at 720.
			int pulso = compas.ini + (evento.ini - compas.ini) / tiempo * tiempo;
			// Only note events with at least one flag can be beamed; rests and longer figures are
			// never grouped.
			if (!evento.notas.isEmpty() && numeroBanderas(evento.fig) > 0) {
				List<Partitura.Evento> vigaje = grupos.get(pulso);
				if (vigaje == null) grupos.put(pulso, vigaje = new ArrayList<>());
				vigaje.add(evento);
			}
		}
		Set<Partitura.Evento> conVigas = new HashSet<>();
		for (List<Partitura.Evento> vigaje : grupos.values())
			if (vigaje.size() >= 2) conVigas.addAll(vigaje);
		for (Partitura.Evento evento : eventos) {
			Float x = xs.get(evento.ini);
			// Events whose start tick has no slot are not drawn.
			if (x == null) continue;
			if (evento.notas.isEmpty()) dibujarSilencio(evento, x, y);
			else dibujarNotas(evento, x, y, pen, fila);
		}
		// Beams come after the heads because dibujarNotas sets evento.abajo per chord and
		// dibujarVigas then overwrites it with one direction for the whole group.
		for (List<Partitura.Evento> vigaje : grupos.values())
			if (vigaje.size() >= 2) dibujarVigas(vigaje, xs, y, pen);
		// Whole notes get no stem, and beamed notes already got theirs from dibujarVigas.
		for (Partitura.Evento evento : eventos)
			if (!evento.notas.isEmpty() && !conVigas.contains(evento)
					&& !"redonda".equals(evento.fig)) dibujarPlica(evento, xs.get(evento.ini), y, pen);
		// A TreeMap keeps the triplet groups in beat order.
		Map<Integer, List<Partitura.Evento>> grupos3 = new TreeMap<>();
		for (Partitura.Evento evento : eventos)
			if (evento.tres) {
				int pulso = compas.ini + (evento.ini - compas.ini) / tiempo * tiempo;
				List<Partitura.Evento> grupo = grupos3.get(pulso);
				if (grupo == null) grupos3.put(pulso, grupo = new ArrayList<>());
				grupo.add(evento);
			}
		for (List<Partitura.Evento> grupo : grupos3.values()) {
			float inicioX = xs.get(grupo.get(0).ini);
			// The bracket span ends one notehead width (1.18 spaces) past the last event's x.
			float finX = xs.get(grupo.get(grupo.size() - 1).ini) + 1.18f * escala;
			boolean encima = true;
			float maxSup = Float.MAX_VALUE, maxInf = -Float.MAX_VALUE;
			for (Partitura.Evento evento : grupo) {
				if (evento.notas.isEmpty()) continue;
				// One stem-down note puts the triplet mark below the group; the search keeps the
				// highest head (smallest y) and the lowest head (largest y).
				if (evento.abajo) encima = false;
				maxSup = Math.min(maxSup, posicionY(y, pen, evento.notas.get(evento.notas.size() - 1).pos));
				maxInf = Math.max(maxInf, posicionY(y, pen, evento.notas.get(0).pos));
			}
			// Groups of rests fall back to the staff's top line, or its bottom line when placed
			// below.
			float referencia = encima ? (maxSup == Float.MAX_VALUE ? y : maxSup) : (maxInf == -Float.MAX_VALUE ? y + 4 * escala : maxInf);
			// Above: 4.8 spaces over the highest head and at least 1.2 spaces over the staff;
			// below: 5.5 spaces under the lowest head.
			float cy = encima ? Math.min(referencia - 4.8f * escala, y - 1.2f * escala) : referencia + 5.5f * escala;
			dibujarTexto(0xE883, (inicioX + finX) / 2 - 0.45f * escala, cy, colorTinta, 0.9f, 0.9f);
		}
	}

	/** Interpola, para el tick del reloj, la x de la fila donde cae el cursor. */
	private float posicionCursor(FilaCompases fila, long tick) {
		List<long[]> hitos = fila.hitos;
		if (hitos.isEmpty()) return fila.xInicio;
		// Before the first landmark the cursor rests on it.
		if (tick <= hitos.get(0)[0]) return hitos.get(0)[1] / 100f;
		for (int i = 0; i < hitos.size(); i++) {
			long inicio = hitos.get(i)[0];
			long proximo = i + 1 < hitos.size() ? hitos.get(i + 1)[0] : fila.tickFin;
			float xa = hitos.get(i)[1] / 100f;
			float xp = i + 1 < hitos.size() ? hitos.get(i + 1)[1] / 100f : fila.xFin;
			// Linear interpolation inside the landmark span: landmarks (480, 100 px) and (720, 200
			// px) put tick 600 at 150 px; the last span runs to tickFin and xFin, and Math.max
			// keeps a zero-length span from dividing by zero.
			if (tick < proximo)
				return xa + (xp - xa) * (tick - inicio) / Math.max(1L, proximo - inicio);
		}
		// Ticks at or past the row's end pin the cursor to its right edge.
		return fila.xFin;
	}

	/** Coordenada y del renglón correspondiente a una posición diatónica. */
	private float posicionY(float y, int pen, int pos) {
		// Each diatonic step is half a space: on pen 0 (offset 2), pos 2 lies on the bottom line
		// at y + 4 spaces and pos 10 on the top line at y.
		return y + 4 * escala - escala * (pos - offsetsClave[pen]) / 2f;
	}

	/** Altura de una fila de compases en unidades de escala. */
	private float alturaFila() {
		// Upper staff top to lower staff top is 10 spaces, plus the lower staff's own 4 spaces,
		// plus both margins.
		return margenSuperior + 10f + 4f + margenInferior;
	}

	/** Altura del área de contenido descontando los paddings de la vista. */
	private int alturaDisponible() {
		return getHeight() - getPaddingTop() - getPaddingBottom();
	}

	/** Ancho que ocupa la cabecera de la primera/otras filas. */
	private float anchoCabecera(boolean primera) {
		// Mirrors each x advance in dibujarCabecera (0.8 + 3.2 for the brace and clefs, 1 or 0.95
		// per accidental plus 0.6, 2.2 for the time signature, 0.6 after); if the two drift apart,
		// the row packing in recalcular misjudges the space.
		float fa = 4f + (partitura.sf != 0 ? Math.abs(partitura.sf)
				* (partitura.sf > 0 ? 1f : 0.95f) + 0.6f : 0f) + (primera ? 2.2f : 0f) + 0.6f;
		return fa * escala;
	}

	/** Ancho relativo de un espaciado según su duración (con un mínimo de 60 ticks). */
	static float anchoPorDuracion(int ticks) {
		// The square root makes long gaps grow slowly: 120 ticks give 3.0 units and 480 ticks give
		// 4.3, while anything under 60 ticks counts as 60 (about 2.62).
		return (float) Math.sqrt(Math.max(ticks, 60) / 120.0) * 1.3f + 1.7f;
	}

	/** Ancho relativo de un compás según sus figuras, accidentes y duraciones. */
	private float anchoCompas(Partitura.Compas compas) {
		TreeSet<Integer> inicios = new TreeSet<>();
		Set<Integer> conAccidentes = new HashSet<>();
		for (List<Partitura.Evento> voz : new List[] {compas.sol, compas.fa})
			for (Partitura.Evento evento : voz)
				if (!"compas".equals(evento.fig)) {
					inicios.add(evento.ini);
					if (!evento.acc.isEmpty()) conAccidentes.add(evento.ini);
				}
		// A bar with no placed starts gets the minimum width of 10 units.
		if (inicios.isEmpty()) return 10f;
		float anchoCompas = 0.8f;
		Integer anterior = null;
		for (int inicio : inicios) {
			// Adds the gap from the previous start; accidentals add one unit each, as in
			// distribuirCompas.
			if (anterior != null) anchoCompas += anchoPorDuracion(inicio - anterior);
			if (conAccidentes.contains(inicio)) anchoCompas += 1f;
			anterior = inicio;
		}
		// The gap from the last start to the bar end is added, plus 2 units of slack, never below
		// 10.
		return Math.max(10f, anchoCompas + anchoPorDuracion(compas.fin - anterior) + 2f);
	}

	/** Dibuja las plicas y vigas que unen un grupo de figuras. */
	private void dibujarVigas(List<Partitura.Evento> vigaje, Map<Integer, Float> xs, float y, int pen) {
		// Each chord contributes the average of its positions, and the group's mean of those
		// averages picks one stem direction for all members.
		float media = 0f;
		for (Partitura.Evento evento : vigaje) {
			float nota = 0f;
			for (Partitura.Cabeza cabeza : evento.notas) nota += cabeza.pos;
			media += nota / evento.notas.size();
		}
		boolean abajo = media / vigaje.size() >= umbralPlica[pen];
		float[][] puntas = new float[vigaje.size()][3];
		for (int i = 0; i < vigaje.size(); i++) {
			Partitura.Evento evento = vigaje.get(i);
			evento.abajo = abajo;
			float xb = xs.get(evento.ini);
			int posBaja = evento.notas.get(0).pos;
			int posAlta = evento.notas.get(evento.notas.size() - 1).pos;
			// puntas[i] holds the stem x (left edge of the head for down stems, right edge for
			// up), the y of the far head where the stem starts, and the y of the near head closest
			// to the beam.
			puntas[i][0] = abajo ? xb + escala * 0.06f : xb + escala * 1.12f;
			puntas[i][1] = posicionY(y, pen, abajo ? posAlta : posBaja);
			puntas[i][2] = posicionY(y, pen, abajo ? posBaja : posAlta);
		}
		float cota = posicionY(y, pen, umbralPlica[pen]), yViga;
		if (abajo) {
			float extremo = -Float.MAX_VALUE;
			for (float[] p : puntas) extremo = Math.max(extremo, p[2]);
			// The beam is flat: 3.5 spaces past the most extreme near head and at least at the
			// middle line, so every stem is stretched to it.
			yViga = Math.max(extremo + escala * 3.5f, cota);
		}
		else {
			float extremo = Float.MAX_VALUE;
			for (float[] p : puntas) extremo = Math.min(extremo, p[2]);
			yViga = Math.min(extremo - escala * 3.5f, cota);
		}
		for (float[] p : puntas) dibujarLinea(p[0], p[1], p[0], yViga, escala * 0.12f);
		// The first beam always spans the whole group.
		dibujarVigaBarra(puntas[0][0], puntas[puntas.length - 1][0], yViga, 0, abajo);
		// Levels 1 and 2 add the extra beams: each run of neighbors with more flags than the level
		// gets one bar, so eighth, sixteenth, sixteenth draws a level-1 bar only between the last
		// two.
		for (int nivel = 1; nivel <= 2; nivel++)
			for (int i = 0; i < vigaje.size(); ) {
				int banderas = numeroBanderas(vigaje.get(i).fig);
				if (banderas <= nivel) { i++; continue; }
				int j = i;
				while (j + 1 < vigaje.size()
						&& numeroBanderas(vigaje.get(j + 1).fig) > nivel) j++;
				if (j > i) dibujarVigaBarra(puntas[i][0], puntas[j][0], yViga, nivel, abajo);
				else {
					float largo = 1.1f * escala;
					// A lone short note gets a 1.1-space stub pointing back when it ends the group
					// or follows the previous note within 120 ticks, and pointing forward
					// otherwise.
					boolean alFinal = i == vigaje.size() - 1 || (i > 0
							&& vigaje.get(i).ini - vigaje.get(i - 1).ini <= 120);
					if (alFinal) dibujarVigaBarra(puntas[i][0] - largo, puntas[i][0], yViga, nivel, abajo);
					else dibujarVigaBarra(puntas[i][0], puntas[i][0] + largo, yViga, nivel, abajo);
				}
				i = j + 1;
			}
	}

	/** Dibuja un tramo de viga del nivel indicado entre dos x. */
	private void dibujarVigaBarra(float x0, float x1, float yViga, int nivel, boolean abajo) {
		float alto = 0.5f * escala;
		// Each level moves 0.75 spaces back toward the heads, so extra beams stack inward from the
		// stem ends; the bar is 0.5 spaces thick and reaches half a stem width past each stem.
		float cy = yViga + (abajo ? -1 : 1) * nivel * 0.75f * escala;
		float arriba = abajo ? cy - alto : cy;
		float debajo = !abajo ? cy + alto : cy;
		lienzo.drawRect(x0 - escala * 0.12f / 2, arriba, x1 + escala * 0.12f / 2, debajo, pinturaRelleno);
	}

	/** Cantidad de banderas horizontales de una figura con plica. */
	private static int numeroBanderas(String figura) {
		// Every other figure counts as unflagged, so it is neither beamed nor given a flag.
		switch (figura) {
			case "corchea": return 1;
			case "semicorchea": return 2;
			case "fusa": return 3;
			default: return 0;
		}
	}

	/** Dibuja un silencio de la figura e indicador de puntillo. */
	private void dibujarSilencio(Partitura.Evento evento, float xb, float y) {
		int glifo;
		// Rests hang 2 spaces below the staff top, except the whole-note rest at 1 space.
		float cy = 2f * escala;
		switch (evento.fig) {
			case "blanca": glifo = 0xE4E4; break;
			case "redonda": glifo = 0xE4E3; cy = escala; break;
			case "corchea": glifo = 0xE4E6; break;
			case "semicorchea": glifo = 0xE4E7; break;
			case "fusa": glifo = 0xE4E8; break;
			// Any figure not listed falls back to this glyph.
			default: glifo = 0xE4E5;
		}
		dibujarGlifo(glifo, xb, y + cy, colorTinta);
		if (evento.pun) dibujarGlifo(0xE1E7, xb + 1.5f * escala, y + 1.5f * escala, colorTinta);
	}

	/** Dibuja las cabezas de un acorde con líneas adicionales, puntillos y alteraciones. */
	private void dibujarNotas(Partitura.Evento evento, float xb, float y, int pen, FilaCompases fila) {
		int n = evento.notas.size();
		float suma = 0;
		for (Partitura.Cabeza cabeza : evento.notas) suma += cabeza.pos;
		// Sets the direction for unbeamed notes; dibujarVigas later overrides it for beamed ones.
		// The heads are read as ordered from lowest to highest.
		evento.abajo = suma / n >= umbralPlica[pen];
		int posMin = evento.notas.get(0).pos;
		int posMax = evento.notas.get(n - 1).pos;
		int borde = offsetsClave[pen];
		for (int p = borde - 2; p >= posMin; p -= 2) {
			float ay = posicionY(y, pen, p);
			dibujarLinea(xb - 0.4f * escala, ay, xb + 1.5799999f * escala, ay, 0.16f * escala);
		}
		// Ledger lines above start one line over the top line (offset + 8) and step up while still
		// at or below the highest head.
		for (int p = borde + 10; p <= posMax; p += 2) {
			float ay = posicionY(y, pen, p);
			dibujarLinea(xb - 0.4f * escala, ay, xb + 1.5799999f * escala, ay, 0.16f * escala);
		}
		EventoDibujado dibujado = new EventoDibujado();
		dibujado.evento = evento;
		dibujado.x = xb;
		dibujado.glifo = codigoFigura(evento);
		dibujado.ys = new float[n];
		dibujado.desfases = new float[n];
		Integer previa = null;
		for (int i = 0; i < n; i++) {
			int pos = evento.notas.get(i).pos;
			float desfase = 0;
			// A head one step above the previous one is pushed one head width right for up stems
			// or left for down stems; resetting previa makes a three-note cluster alternate sides.
			if (previa != null && pos - previa == 1) {
				desfase = 1.18f * escala * (evento.abajo ? -1 : 1);
				previa = null;
			}
			else previa = pos;
			float y1 = posicionY(y, pen, pos);
			dibujarGlifo(dibujado.glifo, xb + desfase, y1, colorTinta);
			dibujado.ys[i] = y1;
			dibujado.desfases[i] = desfase;
			if (evento.pun) {
				// A head on a line (even distance from the bottom line) puts its dot in the space
				// above; the double modulo keeps negative distances right, so on pen 1 (bottom
				// -10) pos -6 puts the dot at -5.
				int puntoPos = pos + (((pos - borde) % 2 + 2) % 2 == 0 ? 1 : 0);
				dibujarGlifo(0xE1E7, xb + 1.68f * escala, posicionY(y, pen, puntoPos), colorTinta);
			}
		}
		// Works on a copy so evento.acc keeps its order; entries are {position, kind}, sorted from
		// the highest position down.
		List<int[]> guardas = new ArrayList<>(evento.acc);
		Collections.sort(guardas, (p, q) -> Integer.compare(q[0], p[0]));
		for (int i = 0; i < guardas.size(); i++) {
			int[] g = guardas.get(i);
			// Kinds 1 and -1 pick their own glyphs and any other value a third; neighbors
			// alternate between 1.15 and 2.05 spaces left of the head so stacked accidentals don't
			// collide.
			dibujarGlifo(g[1] == 1 ? 0xE262 : g[1] == -1 ? 0xE260 : 0xE261,
					xb - (1.15f + (i % 2) * 0.9f) * escala, posicionY(y, pen, g[0]), colorTinta);
		}
		// Recorded so onDraw can redraw these heads in the highlight color without re-rendering
		// the row.
		fila.eventosDibujados.add(dibujado);
	}

	/** Glifo musical de la figura (cabeza de nota). */
	private int codigoFigura(Partitura.Evento evento) {
		// Whole and half notes have their own heads; every other figure shares the third.
		return "redonda".equals(evento.fig) ? 0xE0A2 : "blanca".equals(evento.fig) ? 0xE0A3 : 0xE0A4;
	}

	/** Traza una plica con su bandera, desde la cabeza grave o más aguda según el umbral. */
	private void dibujarPlica(Partitura.Evento evento, float xb, float y, int pen) {
		int posBaja = evento.notas.get(0).pos;
		int posAlta = evento.notas.get(evento.notas.size() - 1).pos;
		float x, yDesde, yHasta;
		// Down stems sit on the head's left edge and run from the highest head to 3.5 spaces below
		// the lowest; up stems mirror this on the right edge.
		if (evento.abajo) {
			x = xb + escala * 0.06f;
			yDesde = posicionY(y, pen, posAlta);
			yHasta = posicionY(y, pen, posBaja) + escala * 3.5f;
		}
		else {
			x = xb + escala * 1.12f;
			yDesde = posicionY(y, pen, posBaja);
			yHasta = posicionY(y, pen, posAlta) - escala * 3.5f;
		}
		float cota = posicionY(y, pen, umbralPlica[pen]);
		// The stem is lengthened, never shortened, so it reaches at least the middle line.
		yHasta = evento.abajo ? Math.max(yHasta, cota) : Math.min(yHasta, cota);
		dibujarLinea(x, yDesde, x, yHasta, escala * 0.12f);
		int banderas = numeroBanderas(evento.fig);
		// The flag hangs at the stem's far end, centered on the stem's width.
		if (banderas > 0)
			dibujarGlifo(glifosBanderas[banderas - 1][evento.abajo ? 1 : 0],
					x - escala * 0.12f / 2, yHasta, colorTinta);
	}

	/** Dibuja la cabecera de una fila; devuelve la x donde empieza el contenido. */
	private float dibujarCabecera(float xs, float yS, float yF, int[] compas) {
		float x = xs;
		// The brace is stretched vertically by the staff system's height in 4-space units: with
		// the lower staff 10 spaces below, that is 14 / 4 = 3.5.
		dibujarTexto(0xE000, x - 1.9f * escala, yF + 4 * escala, colorTinta,
				1.9f, (yF + 4 * escala - yS) / (4 * escala));
		// Vertical line joining both staves at the left edge.
		dibujarLinea(x, yS, x, yF + 4 * escala, 0.16f * escala);
		x += 0.8f * escala;
		// Clefs are placed at positions 4 on the upper staff and -4 on the lower, 3 spaces down
		// from each staff's top line.
		dibujarGlifo(0xE050, x, posicionY(yS, 0, 4), colorTinta);
		dibujarGlifo(0xE062, x, posicionY(yF, 1, -4), colorTinta);
		x += 3.2f * escala;
		if (partitura.sf != 0) {
			boolean sostenidos = partitura.sf > 0;
			for (int i = 0; i < Math.abs(partitura.sf); i++) {
				dibujarGlifo(sostenidos ? 0xE262 : 0xE260, x,
						posicionY(yS, 0, (sostenidos ? posSostenidos : posBemoles)[0][i]), colorTinta);
				dibujarGlifo(sostenidos ? 0xE262 : 0xE260, x,
						posicionY(yF, 1, (sostenidos ? posSostenidos : posBemoles)[1][i]), colorTinta);
				x += (sostenidos ? 1f : 0.95f) * escala;
			}
			x += 0.6f * escala;
		}
		if (compas != null) {
			for (float y : new float[] {yS, yF}) {
				float xi = x;
				// Each digit's glyph is the base code plus the digit value, and each digit
				// advances by its measured width; the numerator sits 1 space and the denominator 3
				// spaces below the staff top, on both staves.
				for (char c : String.valueOf(compas[0]).toCharArray())
					xi += dibujarGlifo(0xE080 + (c - '0'), xi, y + 1 * escala, colorTinta);
				xi = x;
				for (char c : String.valueOf(compas[1]).toCharArray())
					xi += dibujarGlifo(0xE080 + (c - '0'), xi, y + 3 * escala, colorTinta);
			}
			// A fixed advance of 2.2 spaces, the same figure anchoCabecera assumes.
			x += 2.2f * escala;
		}
		return x + 0.6f * escala;
	}

	/** Dibuja las cinco líneas de un pentagrama. */
	private void dibujarPentagrama(float desde, float hasta, float y) {
		// Five lines one space apart, starting at y.
		for (int i = 0; i < 5; i++)
			dibujarLinea(desde, y + i * escala, hasta, y + i * escala, escala * 0.13f);
	}

	/** Dibuja las ligaduras entre notas consecutivas de una voz. */
	private void dibujarLigaduras(List<Partitura.Evento> eventos, Map<Partitura.Evento, Float> xs,
	                              Map<Partitura.Evento, Float> ys) {
		List<Partitura.Evento> conNotas = new ArrayList<>();
		for (Partitura.Evento evento : eventos)
			if (!evento.notas.isEmpty()) conNotas.add(evento);
		Path trazo = new Path();
		for (int i = 0; i + 1 < conNotas.size(); i++) {
			Partitura.Evento evento = conNotas.get(i);
			Partitura.Evento siguiente = conNotas.get(i + 1);
			// A tie is drawn only from a placed event marked liga when the next event that has
			// notes starts exactly as this one ends.
			if (!evento.liga || !xs.containsKey(evento) || siguiente.ini != evento.ini + evento.dur) continue;
			float desde = xs.get(evento) + escala * 1.18f;
			float hasta = xs.containsKey(siguiente) ? xs.get(siguiente) : escala * 2.5f + desde;
			// Si la siguiente nota está en otra fila o no queda a la derecha, se dibuja una ligadura corta.
			if (!ys.get(evento).equals(ys.get(siguiente)) || hasta <= desde)
				hasta = desde + escala * 2.5f;
			for (Partitura.Cabeza cabeza : evento.notas) {
				float yNota = posicionY(ys.get(evento), evento.pent, cabeza.pos);
				// The arc bulges away from the stem: upward for down stems and downward for up
				// stems.
				float direccion = evento.abajo ? -1f : 1f;
				float yBase = yNota + 0.5f * escala * direccion;
				float curva = escala * 0.9f * direccion;
				trazo.reset();
				trazo.moveTo(desde, yBase);
				float tramo = (hasta - desde) * 0.25f;
				float yExterior = yBase + curva;
				float xControl2 = hasta - tramo;
				float xControl1 = desde + tramo;
				// Two cubic curves with shared control x's, an outer one 0.9 spaces deep and an
				// inner one 0.75 deep, close into a filled crescent per head.
				trazo.cubicTo(xControl1, yExterior, xControl2, yExterior, hasta, yBase);
				float yInterior = yBase + curva * 0.75f;
				trazo.cubicTo(xControl2, yInterior, xControl1, yInterior, desde, yBase);
				trazo.close();
				lienzo.drawPath(trazo, pinturaRelleno);
			}
		}
	}

	/** Dibuja un glifo de la fuente musical; devuelve su ancho. */
	private float dibujarGlifo(int glifo, float xb, float y, int color) {
		return dibujarTexto(glifo, xb, y, color, 1, 1);
	}

	/** Dibuja texto con escala horizontal y vertical independientes. */
	private float dibujarTexto(int glifo, float xb, float y, int color, float sx, float sy) {
		pinturaTexto.setColor(color);
		// Size is reset on every call because onDraw also changes this paint's size and color for
		// highlighting.
		pinturaTexto.setTextSize(escala * 4);
		// Character.toChars handles code points outside the 16-bit range.
		String simbolo = new String(Character.toChars(glifo));
		if (sx == 1 && sy == 1) lienzo.drawText(simbolo, xb, y, pinturaTexto);
		else {
			lienzo.save();
			// Scaling about the glyph's own anchor keeps it in place while stretched.
			lienzo.scale(sx, sy, xb, y);
			lienzo.drawText(simbolo, xb, y, pinturaTexto);
			lienzo.restore();
		}
		// The returned width includes the horizontal scale so callers can advance x by it.
		return pinturaTexto.measureText(simbolo) * sx;
	}

	/** Dibuja un segmento con su grosor. */
	private void dibujarLinea(float x0, float y0, float x1, float y1, float grosor) {
		// Stroke width is set on every call because pinturaLinea is shared and other code changes
		// it.
		pinturaLinea.setStrokeWidth(grosor);
		lienzo.drawLine(x0, y0, x1, y1, pinturaLinea);
	}

	/** Calcula el índice de la fila que contiene un tick. */
	private int indiceFila(long tick) {
		for (int i = 0; i < filas.size(); i++)
			if (tick < filas.get(i).tickFin) return i;
		return filas.size() - 1;
	}

	/** Cantidad de filas que se muestran simultáneamente según el modo. */
	private int filasVisibles() {
		if (!esMaximizada) return 1;
		// One row per 150 dp of height, but at least two, so maximizing always shows more than the
		// normal view.
		float altoFila = 150f * getResources().getDisplayMetrics().density;
		return Math.max(2, (int) (alturaDisponible() / altoFila));
	}

	/** Huella de los paddings que afectan a la distribución de las filas. */
	private int hashDimensiones() {
		// This combines the four paddings. A change in any of them forces a recompute in onDraw.
		return getPaddingLeft() * 1000003
				+ getPaddingTop() * 1009
				+ getPaddingRight()
				+ getPaddingBottom() * 31;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(colorFondo);
		// Nothing more is drawn until a score is set.
		if (partitura == null) return;
		if (filas.isEmpty() || anchoAnterior != getWidth() ||
				altoAnterior != getHeight() || hashAnterior != hashDimensiones())
			recalcular();
		if (filas.isEmpty()) return;
		// Without a clock the view stays at tick 0, showing the first row.
		long tick = reloj != null ? reloj.tick() : 0;
		int indice = indiceFila(tick);
		int visibles = filasVisibles();
		float altoFila = alturaFila() * escala;
		// Draws the active row and as many following rows as fit, stopping at the last row.
		for (int visiblePos = 0; visiblePos < visibles && indice + visiblePos < filas.size(); visiblePos++) {
			FilaCompases fila = filas.get(indice + visiblePos);
			float offsetY = getPaddingTop() + visiblePos * altoFila;
			canvas.save();
			canvas.translate(0, offsetY);
			// Las filas siguientes a la activa se dibujan atenuadas.
			if (visiblePos > 0)
				canvas.saveLayerAlpha(0, 0, getWidth(), altoFila, 140);
			canvas.drawPicture(fila.imagen);
			if (visiblePos > 0) canvas.restore();
			// Resalte de la figura en curso sólo para la fila activa.
			if (visiblePos == 0) {
				pinturaTexto.setTextSize(escala * 4);
				pinturaTexto.setColor(colorResaltado);
				for (EventoDibujado dibujado : fila.eventosDibujados) {
					Partitura.Evento evento = dibujado.evento;
					// Only events sounding in [ini, ini + dur) are recolored; the saved
					// coordinates are row-relative, so they land correctly under the translation.
					if (tick < evento.ini || tick >= evento.ini + evento.dur) continue;
					String simbolo = new String(Character.toChars(dibujado.glifo));
					for (int i = 0; i < dibujado.ys.length; i++)
						canvas.drawText(simbolo, dibujado.x + dibujado.desfases[i], dibujado.ys[i], pinturaTexto);
				}
				// Cursor sólo en la fila activa.
				float xCursor = posicionCursor(fila, tick);
				// At least 3 px wide so the cursor stays visible at small scales.
				float grosorCursor = Math.max(3f, 0.3f * escala);
				canvas.drawRect(xCursor, 1.5f * escala, xCursor + grosorCursor,
						altoFila - 1.5f * escala, pinturaCursor);
			}
			canvas.restore();
		}
		// Botón maximizar/restaurar al final.
		if (accionBoton != null) dibujarIconoMaximizar(canvas);
		// Keeps requesting frames so the cursor follows the clock.
		if (animada) postInvalidateOnAnimation();
	}

	/** Dibuja el icono de maximizar/restaurar en la esquina superior izquierda. */
	private void dibujarIconoMaximizar(Canvas c) {
		float density = getResources().getDisplayMetrics().density;
		// A 36 dp rounded square, inset 4 dp from the padding corner.
		float tam = 36 * density;
		float m = 4 * density;
		c.save();
		c.translate(getPaddingLeft(), getPaddingTop());
		c.drawRoundRect(m, m, m + tam, m + tam, 8 * density, 8 * density, pinturaBoton);
		pinturaLinea.setColor(Color.WHITE);
		pinturaLinea.setStrokeWidth(2 * density);
		float x0 = m + 0.3f * tam, x1 = m + 0.7f * tam;
		if (esMaximizada) {
			// Both states share this diagonal; maximized adds a short stroke at its upper-left
			// end, normal adds two strokes forming a head at its upper-right end.
			c.drawLine(x0, x1, x1, x0, pinturaLinea);
			float h = x0 + tam * 0.15f;
			c.drawLine(x0, x0, h, x0, pinturaLinea);
		} else {
			c.drawLine(x0, x1, x1, x0, pinturaLinea);
			float h = tam * 0.15f;
			c.drawLine(x1, x0, x1 - h, x0, pinturaLinea);
			c.drawLine(x1, x0, x1, x0 + h, pinturaLinea);
		}
		// Restores the ink color, because pinturaLinea is shared with row recording and the next
		// layout would otherwise draw white lines.
		pinturaLinea.setColor(colorTinta);
		c.restore();
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		if (e.getActionMasked() == MotionEvent.ACTION_DOWN)
			return oyenteSalto != null || accionBoton != null;
		if (e.getActionMasked() != MotionEvent.ACTION_UP) return true;
		float density = getResources().getDisplayMetrics().density;
		// Detectar toque en el icono.
		if (accionBoton != null) {
			float ix = e.getX() - getPaddingLeft();
			// A 44 dp square from the padding corner, larger than the 36 dp button plus its 4 dp
			// inset, so taps near it still count.
			float tam = 44 * density;
			if (ix < tam && e.getY() - getPaddingTop() < tam) {
				accionBoton.run();
				performClick();
				return true;
			}
		}
		if (oyenteSalto != null && !filas.isEmpty()) {
			long tick = reloj != null ? reloj.tick() : 0;
			// Which visible row slot was tapped, measured in whole row heights from the top
			// padding.
			int relativa = (int) ((e.getY() - getPaddingTop()) / (alturaFila() * escala));
			// The slot is added to the active row index and clamped to the last row.
			int destino = Math.min(filas.size() - 1, indiceFila(tick) + Math.max(0, relativa));
			FilaCompases fila = filas.get(destino);
			long tickDestino = fila.tickInicio;
			// Takes the last landmark at or left of the tap; since x rises along the list, this is
			// the slot under the finger, or the row's first tick when the tap falls before every
			// landmark.
			for (long[] hito : fila.hitos) if (hito[1] / 100f <= e.getX()) tickDestino = hito[0];
			oyenteSalto.salta(tickDestino);
			performClick();
		}
		return true;
	}

	@Override
	public boolean performClick() {
		return super.performClick();
	}
}
