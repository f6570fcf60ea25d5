// Stand-in for the BASS audio library's Java binding (com.un4seen.bass.BASS): no audio is output. It keeps the
// engine state, channels, attributes, FX parameters and syncs, and moves each playing stream's position with the
// clock (SystemClock, timed on the main looper), so callers get real handles, lengths, positions and callbacks.
// Streams are 44.1 kHz (or the BASS_Init / stream rate) 16-bit stereo: 4 bytes per sample frame.
package com.un4seen.bass;

import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BASS {
	public static final int BASS_POS_BYTE = 0;          // the callers also pass 0 for a position in bytes
	static final int POS_MIDI_TICK = 2;                 // and 2 for a position in MIDI ticks
	static final int ATTRIB_MIDI_SPEED = 73736;         // and set the song speed (1 = as written) with 73736
	public static final int BASS_STREAM_DECODE = 0x100;
	public static final int BASS_SYNC_END = 1;
	public static final int BASS_SYNC_MIXTIME = 0x1000;
	public static final int BASS_FX_DX8_ECHO = 11;

	// error codes given by BASS_ErrorGetCode
	static final int ERR_FILEOPEN = 1, ERR_FORMAT = 2, ERR_HANDLE = 3, ERR_INIT = 4, ERR_ILLTYPE = 5,
			ERR_ILLPARAM = 6, ERR_ENDED = 7, ERR_DECODE = 8, ERR_NOTAVAIL = 9;
	static final int STOPPED = 0, PLAYING = 1, PAUSED = 3;  // BASS_ChannelIsActive; the callers test for 1

	static boolean init, started;
	static int err, freq = 44100, next = 1;             // next: the next handle of any kind
	static final Map<Integer, Integer> config = new HashMap<>();
	static final Map<Integer, Chan> chans = new HashMap<>();
	static final Map<Integer, Fx> fxs = new HashMap<>();

	static <T> T ok(T v) { err = 0; return v; }
	static <T> T fail(int code, T v) { err = code; return v; }

	public static synchronized boolean BASS_Init(int device, int freq, int flags) {
		init = true;
		BASS.freq = freq;
		setStarted(true);
		return ok(true);
	}

	public static synchronized boolean BASS_Start() {
		if (!init) return fail(ERR_INIT, false);
		setStarted(true);
		return ok(true);
	}

	public static synchronized boolean BASS_Stop() {
		if (!init) return fail(ERR_INIT, false);
		setStarted(false);
		return ok(true);
	}

	public static synchronized boolean BASS_Pause() { return BASS_Stop(); }

	public static synchronized boolean BASS_Free() {
		if (!init) return fail(ERR_INIT, false);
		for (Chan c : new ArrayList<>(chans.values())) free(c);
		BASSMIDI.fonts.clear();
		init = started = false;
		return ok(true);
	}

	/** 1 while output runs (after BASS_Init or BASS_Start), 0 when stopped, paused or freed. */
	public static synchronized int BASS_IsStarted() { return init && started ? 1 : 0; }

	public static synchronized boolean BASS_SetConfig(int option, int value) {
		config.put(option, value);
		return ok(true);
	}

	public static synchronized int BASS_GetConfig(int option) {
		Integer v = config.get(option);
		return v == null ? fail(ERR_ILLTYPE, -1) : ok(v);
	}

	/** No add-on can be loaded into the stand-in. */
	public static synchronized int BASS_PluginLoad(String file, int flags) { return fail(ERR_NOTAVAIL, 0); }

	public static synchronized int BASS_ErrorGetCode() { return err; }

	public static synchronized boolean BASS_ChannelPlay(int handle, boolean restart) {
		Chan c = chans.get(handle);
		if (c == null) return fail(ERR_HANDLE, false);
		if (c.decode) return fail(ERR_DECODE, false);
		c.advance();
		if (restart || c.pos >= c.song.lenSec) c.seek(0);
		c.active = PLAYING;
		c.schedule();
		return ok(true);
	}

	public static synchronized boolean BASS_ChannelStop(int handle) {
		Chan c = chans.get(handle);
		if (c == null) return fail(ERR_HANDLE, false);
		c.advance();
		c.active = STOPPED;
		c.schedule();
		return ok(true);
	}

	public static synchronized int BASS_ChannelIsActive(int handle) {
		Chan c = chans.get(handle);
		if (c == null) return fail(ERR_HANDLE, STOPPED);
		return ok(c.active == PLAYING && !c.decode && !started ? PAUSED : c.active);
	}

	public static synchronized boolean BASS_ChannelSetAttribute(int handle, int attrib, float value) {
		Chan c = chans.get(handle);
		if (c == null) return fail(ERR_HANDLE, false);
		c.advance();
		c.attribs.put(attrib, value);
		c.schedule();
		return ok(true);
	}

	public static synchronized long BASS_ChannelGetLength(int handle, int mode) {
		Chan c = chans.get(handle);
		if (c == null) return fail(ERR_HANDLE, -1L);
		if (c.song.lenTicks < 0) return fail(ERR_NOTAVAIL, -1L);   // a stream without a file has no end
		if (mode == BASS_POS_BYTE) return ok(c.bytes(c.song.lenSec));
		if (mode == POS_MIDI_TICK) return ok(c.song.lenTicks);
		return fail(ERR_ILLTYPE, -1L);
	}

	public static synchronized long BASS_ChannelGetPosition(int handle, int mode) {
		Chan c = chans.get(handle);
		if (c == null) return fail(ERR_HANDLE, -1L);
		c.advance();
		if (mode == BASS_POS_BYTE) return ok(c.bytes(c.pos));
		if (mode == POS_MIDI_TICK) return ok((long) c.song.tick(c.pos));
		return fail(ERR_ILLTYPE, -1L);
	}

	public static synchronized boolean BASS_ChannelSetPosition(int handle, long pos, int mode) {
		Chan c = chans.get(handle);
		if (c == null) return fail(ERR_HANDLE, false);
		double sec;
		if (mode == BASS_POS_BYTE) sec = pos / (c.rate * 4.0);
		else if (mode == POS_MIDI_TICK) sec = c.song.sec(pos);
		else return fail(ERR_ILLTYPE, false);
		if (pos < 0 || sec > c.song.lenSec) return fail(ERR_ILLPARAM, false);
		c.seek(sec);
		c.schedule();
		return ok(true);
	}

	public static synchronized double BASS_ChannelBytes2Seconds(int handle, long pos) {
		Chan c = chans.get(handle);
		return c == null ? fail(ERR_HANDLE, -1.0) : ok(pos / (c.rate * 4.0));
	}

	/**
	 * Decodes the next length bytes (whole sample frames) of a decode stream: silence, written from the buffer's
	 * start and passed to the stream's encoders. Gives the number of bytes, or -1 once the stream has ended.
	 */
	public static int BASS_ChannelGetData(int handle, ByteBuffer buffer, int length) {
		Chan c;
		int n;
		synchronized (BASS.class) {
			c = chans.get(handle);
			if (c == null) return fail(ERR_HANDLE, -1);
			if (!c.decode) return fail(ERR_NOTAVAIL, -1);
			long at = c.bytes(c.pos), left = c.song.lenTicks < 0 ? Long.MAX_VALUE : c.bytes(c.song.lenSec) - at;
			if (left <= 0) return fail(ERR_ENDED, -1);
			n = (int) Math.min(length & ~3, left);
			for (int i = 0; i < n; i++) buffer.put(i, (byte) 0);
			c.pos = n == left ? c.song.lenSec : (at + n) / (c.rate * 4.0);
			BASSenc.feed(handle, buffer, n);
		}
		c.deliver();
		return ok(n);
	}

	public static synchronized int BASS_ChannelSetSync(int handle, int type, long param, SYNCPROC proc, Object user) {
		Chan c = chans.get(handle);
		if (c == null) return fail(ERR_HANDLE, 0);
		int h = next++;
		c.syncs.add(new Object[]{h, type & ~BASS_SYNC_MIXTIME, proc, user});
		return ok(h);
	}

	public static synchronized int BASS_ChannelSetFX(int handle, int type, int priority) {
		if (!chans.containsKey(handle)) return fail(ERR_HANDLE, 0);
		Class<?> k = type == BASS_FX_DX8_ECHO ? BASS_DX8_ECHO.class
				: type == BASS_FX.BASS_FX_BFX_PEAKEQ ? BASS_FX.BASS_BFX_PEAKEQ.class
				: type == BASS_FX.BASS_FX_BFX_COMPRESSOR2 ? BASS_FX.BASS_BFX_COMPRESSOR2.class
				: type == BASS_FX.BASS_FX_BFX_FREEVERB ? BASS_FX.BASS_BFX_FREEVERB.class : null;
		if (k == null) return fail(ERR_ILLTYPE, 0);
		Fx fx = new Fx(handle, k);
		fx.params.put(0, fresh(k));    // the defaults: the structure's own initial values
		int h = next++;
		fxs.put(h, fx);
		return ok(h);
	}

	public static synchronized boolean BASS_ChannelRemoveFX(int handle, int fx) {
		Fx f = fxs.get(fx);
		if (f == null || f.chan != handle) return fail(ERR_HANDLE, false);
		fxs.remove(fx);
		return ok(true);
	}

	/** Keeps a copy of the parameters; a peaking EQ keeps one set per lBand. */
	public static synchronized boolean BASS_FXSetParameters(int handle, Object params) {
		Fx f = fxs.get(handle);
		if (f == null) return fail(ERR_HANDLE, false);
		if (params.getClass() != f.type) return fail(ERR_ILLPARAM, false);
		f.params.put(band(params), copy(params, fresh(f.type)));
		return ok(true);
	}

	public static synchronized boolean BASS_FXGetParameters(int handle, Object params) {
		Fx f = fxs.get(handle);
		if (f == null) return fail(ERR_HANDLE, false);
		Object kept = params.getClass() == f.type ? f.params.get(band(params)) : null;
		if (kept == null) return fail(ERR_ILLPARAM, false);
		copy(kept, params);
		return ok(true);
	}

	public static synchronized boolean BASS_StreamFree(int handle) {
		Chan c = chans.get(handle);
		if (c == null) return fail(ERR_HANDLE, false);
		free(c);
		return ok(true);
	}

	public static class Asset {
		final AssetManager manager;
		final String file;

		public Asset(AssetManager manager, String file) {
			this.manager = manager;
			this.file = file;
		}
	}

	public static class BASS_DX8_ECHO {
		public float fWetDryMix, fFeedback, fLeftDelay, fRightDelay;
	}

	public interface SYNCPROC {
		void SYNCPROC(int handle, int channel, int data, Object user);
	}

	public static class Utils {
		public static int LOBYTE(int n) { return n & 0xff; }

		public static int HIBYTE(int n) { return (n >> 8) & 0xff; }

		public static int MAKEWORD(int lo, int hi) { return (lo & 0xff) | (hi & 0xff) << 8; }
	}

	// ---- engine ----

	static int newChan(BASSMIDI.Song song, int flags, int freq) {
		if (!init) return fail(ERR_INIT, 0);
		Chan c = new Chan(next++, song, (flags & BASS_STREAM_DECODE) != 0, freq != 0 ? freq : BASS.freq);
		chans.put(c.handle, c);
		return ok(c.handle);
	}

	static void setStarted(boolean s) {
		for (Chan c : chans.values()) c.advance();
		started = s;
		for (Chan c : chans.values()) c.schedule();
	}

	static void free(Chan c) {
		c.h.removeCallbacks(c);
		BASSenc.stop(c.handle);
		fxs.values().removeIf(f -> f.chan == c.handle);
		chans.remove(c.handle);
	}

	static int band(Object params) {
		return params instanceof BASS_FX.BASS_BFX_PEAKEQ ? ((BASS_FX.BASS_BFX_PEAKEQ) params).lBand : 0;
	}

	static Object fresh(Class<?> k) {
		try {
			return k.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	static Object copy(Object from, Object to) {
		try {
			for (Field f : from.getClass().getFields()) f.set(to, f.get(from));
			return to;
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	static final class Fx {
		final int chan;
		final Class<?> type;
		final Map<Integer, Object> params = new HashMap<>();

		Fx(int chan, Class<?> type) {
			this.chan = chan;
			this.type = type;
		}
	}

	/** A stream. Its position is in seconds of the song as written; it runs at the speed attribute. */
	static final class Chan implements Runnable {
		final int handle, rate;
		final boolean decode;
		final BASSMIDI.Song song;
		final Handler h = new Handler(Looper.getMainLooper());
		final Map<Integer, Float> attribs = new HashMap<>();
		final Map<Long, Integer> events = new HashMap<>();   // (channel, event) -> last param
		final List<Object[]> syncs = new ArrayList<>();      // {handle, type, proc, user}
		BASSMIDI.MIDIFILTERPROC filter;
		Object filterUser, fonts;
		int active, idx;      // idx: the next song event to hand out
		double pos;
		long lastMs = SystemClock.uptimeMillis();

		Chan(int handle, BASSMIDI.Song song, boolean decode, int rate) {
			this.handle = handle;
			this.song = song;
			this.decode = decode;
			this.rate = rate;
			active = decode ? PLAYING : STOPPED;
		}

		long bytes(double sec) { return Math.round(sec * rate) * 4; }

		float speed() { return attribs.containsKey(ATTRIB_MIDI_SPEED) ? attribs.get(ATTRIB_MIDI_SPEED) : 1f; }

		boolean running() { return active == PLAYING && started && !decode; }

		void advance() {
			long now = SystemClock.uptimeMillis();
			if (running()) pos = Math.min(song.lenSec, pos + (now - lastMs) / 1000.0 * speed());
			lastMs = now;
		}

		void seek(double sec) {
			advance();
			pos = sec;
			for (idx = 0; idx < song.evs.size() && song.evs.get(idx).sec < sec - 1e-9; ) idx++;
		}

		/** Times the next call of run() for the next event or the end, while the stream plays. */
		void schedule() {
			h.removeCallbacks(this);
			double next = idx < song.evs.size() ? song.evs.get(idx).sec : song.lenSec;
			if (!running() || speed() <= 0 || Double.isInfinite(next)) return;
			h.postDelayed(this, (long) Math.max(0, Math.ceil((next - pos) / speed() * 1000)));
		}

		@Override
		public void run() { deliver(); }

		/** Hands the events whose time has come to the filter, keeps those it lets through, and ends the stream. */
		void deliver() {
			List<BASSMIDI.Ev> due = new ArrayList<>();
			List<Object[]> ends = new ArrayList<>();
			BASSMIDI.MIDIFILTERPROC f;
			Object user;
			synchronized (BASS.class) {
				if (chans.get(handle) != this) return;
				advance();
				while (idx < song.evs.size() && song.evs.get(idx).sec <= pos + 1e-9) due.add(song.evs.get(idx++));
				f = filter;
				user = filterUser;
			}
			for (BASSMIDI.Ev e : due) {
				BASSMIDI.BASS_MIDI_EVENT m = new BASSMIDI.BASS_MIDI_EVENT();
				m.event = e.event;
				m.param = e.param;
				m.chan = e.chan;
				if (f == null || f.MIDIFILTERPROC(handle, e.track, m, false, user))
					synchronized (BASS.class) { events.put(key(m.chan, m.event), m.param); }
			}
			synchronized (BASS.class) {
				if (active == PLAYING && pos >= song.lenSec) {
					active = STOPPED;
					for (Object[] s : syncs) if ((int) s[1] == BASS_SYNC_END) ends.add(s);
				}
				schedule();
			}
			for (Object[] s : ends) ((SYNCPROC) s[2]).SYNCPROC((int) s[0], handle, 0, s[3]);
		}

		static long key(int chan, int event) { return (long) chan << 32 | (event & 0xffffffffL); }
	}
}
