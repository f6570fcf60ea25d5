// Stand-in for the BASSMIDI add-on's Java binding (com.un4seen.bass.BASSMIDI): no audio is output. A MIDI file
// stream reads the Standard MIDI File (format 0/1, running status, tempo map) to know its events and its length in
// ticks and seconds; while it plays, the filter set on it gets each event as its time passes (see BASS.Chan).
// Sound fonts only load when the file or asset exists; their preset names are read from an SF2's "phdr" chunk.
// Event numbers follow the callers: 1 note (param: key | velocity << 8, velocity 0 = off), 4 pitch bend (0..16383),
// 15 sustain pedal, 18 all notes off, 23 reverb, 24 chorus, 27 release, 62 tempo (microseconds per quarter),
// 64 all sound off, 65537 transpose (100 = none); own choices: 2 program, 3 channel pressure, 5 key pressure,
// 100 any other controller (param: controller | value << 8).
package com.un4seen.bass;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BASSMIDI {
	public static final int BASS_MIDI_FONT_EX = 0x1000000;   // ORed into the count: the entries are BASS_MIDI_FONTEX
	public static final int MIDI_EVENT_NOTE = 1, MIDI_EVENT_REVERB = 23, MIDI_EVENT_CHORUS = 24,
			MIDI_EVENT_RELEASE = 27, MIDI_EVENT_TRANSPOSE = 65537;
	static final int EV_PROGRAM = 2, EV_CHANPRES = 3, EV_PITCH = 4, EV_KEYPRES = 5, EV_SUSTAIN = 15,
			EV_NOTESOFF = 18, EV_TEMPO = 62, EV_SOUNDOFF = 64, EV_CONTROL = 100;

	static final Map<Integer, Map<Integer, String>> fonts = new HashMap<>();   // font -> (bank << 16 | preset) -> name
	static Object defaultFonts;

	public static class BASS_MIDI_EVENT {
		public int event, param, chan;
	}

	public static class BASS_MIDI_FONT {
		public int font, preset, bank;
	}

	public static class BASS_MIDI_FONTEX {
		public int font, spreset, sbank, dpreset, dbank, dbanklsb;
	}

	/** Called for each event of the file as it is played; true keeps the event, false drops it. */
	public interface MIDIFILTERPROC {
		boolean MIDIFILTERPROC(int handle, int track, BASS_MIDI_EVENT event, boolean seeking, Object user);
	}

	/** A stream without a file, that events are sent to; it plays without end. */
	public static int BASS_MIDI_StreamCreate(int channels, int flags, int freq) {
		synchronized (BASS.class) {
			return BASS.newChan(new Song(480), flags, freq);
		}
	}

	/** length 0: to the end of the file. */
	public static int BASS_MIDI_StreamCreateFile(String file, long offset, long length, int flags, int freq) {
		byte[] d;
		try {
			d = Files.readAllBytes(new File(file).toPath());
		} catch (IOException e) {
			return BASS.fail(BASS.ERR_FILEOPEN, 0);
		}
		ByteBuffer b = ByteBuffer.wrap(d);
		return BASS_MIDI_StreamCreateFile(b, offset, length == 0 ? d.length - offset : length, flags, freq);
	}

	/** The file is the length bytes from offset in the buffer, whatever the buffer's position. */
	public static int BASS_MIDI_StreamCreateFile(ByteBuffer buffer, long offset, long length, int flags, int freq) {
		Song s;
		try {
			byte[] d = new byte[(int) length];
			for (int i = 0; i < d.length; i++) d[i] = buffer.get((int) offset + i);
			s = Song.read(ByteBuffer.wrap(d));
		} catch (RuntimeException e) {
			return BASS.fail(BASS.ERR_FORMAT, 0);
		}
		synchronized (BASS.class) {
			return BASS.newChan(s, flags, freq);
		}
	}

	public static boolean BASS_MIDI_StreamEvent(int handle, int chan, int event, int param) {
		synchronized (BASS.class) {
			BASS.Chan c = BASS.chans.get(handle);
			if (c == null) return BASS.fail(BASS.ERR_HANDLE, false);
			c.events.put(BASS.Chan.key(chan, event), param);
			return BASS.ok(true);
		}
	}

	/** Sends each event on its own chan; gives how many were sent. */
	public static int BASS_MIDI_StreamEvents(int handle, int mode, BASS_MIDI_EVENT[] events, int length) {
		synchronized (BASS.class) {
			for (int i = 0; i < length; i++)
				if (!BASS_MIDI_StreamEvent(handle, events[i].chan, events[i].event, events[i].param)) return -1;
			return BASS.ok(length);
		}
	}

	/** The last value of the event on the channel, from the file or sent; -1 if it never had one. */
	public static int BASS_MIDI_StreamGetEvent(int handle, int chan, int event) {
		synchronized (BASS.class) {
			BASS.Chan c = BASS.chans.get(handle);
			if (c == null) return BASS.fail(BASS.ERR_HANDLE, -1);
			Integer v = c.events.get(BASS.Chan.key(chan, event));
			return v == null ? BASS.fail(BASS.ERR_NOTAVAIL, -1) : BASS.ok(v);
		}
	}

	public static boolean BASS_MIDI_StreamSetFilter(int handle, boolean seeking, MIDIFILTERPROC proc, Object user) {
		synchronized (BASS.class) {
			BASS.Chan c = BASS.chans.get(handle);
			if (c == null) return BASS.fail(BASS.ERR_HANDLE, false);
			c.filter = proc;
			c.filterUser = user;
			return BASS.ok(true);
		}
	}

	/**
	 * Sets the fonts of a stream, or the default fonts with handle 0. The low 24 bits of count are the number
	 * of entries; BASS_MIDI_FONT_EX says they are BASS_MIDI_FONTEX rather than BASS_MIDI_FONT.
	 */
	public static boolean BASS_MIDI_StreamSetFonts(int handle, Object[] fonts, int count) {
		synchronized (BASS.class) {
			BASS.Chan c = BASS.chans.get(handle);
			if (handle != 0 && c == null) return BASS.fail(BASS.ERR_HANDLE, false);
			int n = count & 0xffffff;
			if (((count & BASS_MIDI_FONT_EX) != 0) != fonts instanceof BASS_MIDI_FONTEX[] || n > fonts.length)
				return BASS.fail(BASS.ERR_ILLPARAM, false);
			Object kept = java.util.Arrays.copyOf(fonts, n);
			if (c == null) defaultFonts = kept;
			else c.fonts = kept;
			return BASS.ok(true);
		}
	}

	public static int BASS_MIDI_FontInit(String file, int flags) {
		if (!new File(file).isFile()) return BASS.fail(BASS.ERR_FILEOPEN, 0);
		try (InputStream in = new FileInputStream(file)) {
			return addFont(in);
		} catch (IOException e) {
			return BASS.fail(BASS.ERR_FILEOPEN, 0);
		}
	}

	public static int BASS_MIDI_FontInit(BASS.Asset asset, int flags) {
		try (InputStream in = asset.manager.open(asset.file)) {
			return addFont(in);
		} catch (IOException e) {
			return BASS.fail(BASS.ERR_FILEOPEN, 0);
		}
	}

	public static boolean BASS_MIDI_FontFree(int handle) {
		synchronized (BASS.class) {
			return fonts.remove(handle) == null ? BASS.fail(BASS.ERR_HANDLE, false) : BASS.ok(true);
		}
	}

	/** The name of the preset in the bank of the font, or null if the font has none there. */
	public static String BASS_MIDI_FontGetPreset(int handle, int preset, int bank) {
		synchronized (BASS.class) {
			Map<Integer, String> f = fonts.get(handle);
			if (f == null) return BASS.fail(BASS.ERR_HANDLE, null);
			String name = f.get(bank << 16 | preset);
			return name == null ? BASS.fail(BASS.ERR_ILLPARAM, null) : BASS.ok(name);
		}
	}

	static int addFont(InputStream in) throws IOException {
		Map<Integer, String> presets = presets(new DataInputStream(in));
		synchronized (BASS.class) {
			int h = BASS.next++;
			fonts.put(h, presets);
			return BASS.ok(h);
		}
	}

	/** Preset names from the "phdr" chunk of an SF2 (RIFF "sfbk"); none for any other file. */
	static Map<Integer, String> presets(DataInputStream d) throws IOException {
		Map<Integer, String> m = new HashMap<>();
		byte[] id = new byte[4], rec = new byte[38];
		try {
			d.readFully(id);
			if (!new String(id, "US-ASCII").equals("RIFF")) return m;
			d.readInt();
			d.readFully(id);                                   // "sfbk"
			while (true) {
				d.readFully(id);
				String name = new String(id, "US-ASCII");
				int size = Integer.reverseBytes(d.readInt());
				if (name.equals("LIST")) {
					d.readFully(id);                           // list type; its chunks follow
				} else if (name.equals("phdr")) {
					for (int i = 0; i < size / 38 - 1; i++) {   // the last record only ends the list
						d.readFully(rec);
						int len = 0;
						while (len < 20 && rec[len] != 0) len++;
						int preset = (rec[20] & 0xff) | (rec[21] & 0xff) << 8, bank = (rec[22] & 0xff) | (rec[23] & 0xff) << 8;
						m.put(bank << 16 | preset, new String(rec, 0, len, "ISO-8859-1").trim());
					}
					return m;
				} else {
					for (long left = size + (size & 1); left > 0; ) {
						long k = d.skip(left);
						if (k <= 0) { d.readByte(); k = 1; }
						left -= k;
					}
				}
			}
		} catch (java.io.EOFException e) {
			return m;
		}
	}

	/** One event of a file: its tick, its time in seconds at speed 1 and its track. */
	static final class Ev {
		final long tick;
		final int track, chan, event, param;
		double sec;

		Ev(long tick, int track, int chan, int event, int param) {
			this.tick = tick;
			this.track = track;
			this.chan = chan;
			this.event = event;
			this.param = param;
		}
	}

	/** The events of a MIDI file in time order, and its tempo map: points {tick, second, seconds per tick}. */
	static final class Song {
		final List<Ev> evs = new ArrayList<>();
		final List<double[]> tempo = new ArrayList<>();
		final int ppq;            // 0 for SMPTE time, where tempo events do not change the timing
		long lenTicks = -1;
		double lenSec = Double.POSITIVE_INFINITY;

		Song(int ppq) {
			this(ppq, 0.5 / ppq);   // 120 beats per minute until a tempo event
		}

		Song(int ppq, double secPerTick) {
			this.ppq = ppq;
			tempo.add(new double[]{0, 0, secPerTick});
		}

		double sec(double tick) {
			double[] t = at(0, tick);
			return t[1] + (tick - t[0]) * t[2];
		}

		double tick(double sec) {
			double[] t = at(1, sec);
			return t[0] + (sec - t[1]) / t[2];
		}

		double[] at(int k, double v) {
			double[] r = tempo.get(0);
			for (double[] t : tempo) if (t[k] <= v) r = t;
			return r;
		}

		static Song read(ByteBuffer b) {
			if (b.getInt() != 0x4D546864) throw new IllegalArgumentException("not a MIDI file");   // "MThd"
			int hdr = b.getInt();
			b.getShort();                                      // format: 0 and 1 read alike
			int tracks = b.getShort() & 0xffff, div = b.getShort() & 0xffff;
			b.position(8 + hdr);
			Song s = (div & 0x8000) == 0 ? new Song(div) : new Song(0, 1.0 / (-(byte) (div >> 8) * (div & 0xff)));
			long end = 0;
			for (int trk = 0; trk < tracks && b.remaining() >= 8; ) {
				int id = b.getInt(), len = b.getInt(), stop = b.position() + len;
				if (id == 0x4D54726B) {                       // "MTrk"; other chunks are skipped
					long tick = 0;
					int status = 0;
					while (b.position() < stop) {
						tick += vlq(b);
						int c = b.get(b.position()) & 0xff;
						if (c == 0xFF) {
							b.get();
							int type = b.get() & 0xff, n = vlq(b), p = b.position();
							if (type == 0x51 && n == 3)
								s.evs.add(new Ev(tick, trk, 0, EV_TEMPO, (b.get(p) & 0xff) << 16 | (b.get(p + 1) & 0xff) << 8 | b.get(p + 2) & 0xff));
							b.position(p + n);
						} else if (c == 0xF0 || c == 0xF7) {
							b.get();
							int n = vlq(b);
							b.position(b.position() + n);
						} else {
							if (c >= 0x80) {
								status = c;
								b.get();
							}                                 // else running status
							int d1 = b.get() & 0x7f, d2 = (status & 0xE0) == 0xC0 ? 0 : b.get() & 0x7f;
							Ev e = event(tick, trk, status, d1, d2);
							if (e != null) s.evs.add(e);
						}
					}
					end = Math.max(end, tick);
					trk++;
				}
				b.position(stop);
			}
			s.evs.sort((x, y) -> Long.compare(x.tick, y.tick));   // stable: same-tick events keep track order
			for (Ev e : s.evs) {
				e.sec = s.sec(e.tick);
				if (e.event == EV_TEMPO && s.ppq > 0) s.tempo.add(new double[]{e.tick, e.sec, e.param / 1e6 / s.ppq});
			}
			s.lenTicks = end;
			s.lenSec = s.sec(end);
			return s;
		}

		static Ev event(long tick, int trk, int status, int d1, int d2) {
			int ch = status & 15;
			switch (status & 0xF0) {
				case 0x80: return new Ev(tick, trk, ch, MIDI_EVENT_NOTE, d1);
				case 0x90: return new Ev(tick, trk, ch, MIDI_EVENT_NOTE, d1 | d2 << 8);
				case 0xA0: return new Ev(tick, trk, ch, EV_KEYPRES, d1 | d2 << 8);
				case 0xB0:
					int e = d1 == 64 ? EV_SUSTAIN : d1 == 123 ? EV_NOTESOFF : d1 == 120 ? EV_SOUNDOFF
							: d1 == 91 ? MIDI_EVENT_REVERB : d1 == 93 ? MIDI_EVENT_CHORUS : EV_CONTROL;
					return new Ev(tick, trk, ch, e, e == EV_CONTROL ? d1 | d2 << 8 : d2);
				case 0xC0: return new Ev(tick, trk, ch, EV_PROGRAM, d1);
				case 0xD0: return new Ev(tick, trk, ch, EV_CHANPRES, d1);
				case 0xE0: return new Ev(tick, trk, ch, EV_PITCH, d1 | d2 << 7);
				default: return null;
			}
		}

		static int vlq(ByteBuffer b) {
			int v = 0, c;
			do {
				c = b.get() & 0xff;
				v = v << 7 | c & 0x7f;
			} while ((c & 0x80) != 0);
			return v;
		}
	}
}
