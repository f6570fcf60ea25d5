// Stand-in for the MIDI file library (com.batalmid.mid): reads and writes Standard MIDI Files
// (format 0 and 1, running status, meta and sysex events) with its own small byte parser/writer.
package com.batalmid.mid;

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

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reads and writes Standard MIDI Files as lists of MidiEvent objects grouped in tracks. Writing
 * emits an MThd header (format 0 for one track, 1 otherwise), then each track as an MTrk chunk in
 * which every event gets its delta from the previous event's tick, closed by an End of Track.
 * Reading checks the MThd tag, skips any extra header bytes and non-MTrk chunks until the declared
 * number of tracks is read, and decodes each chunk with running status. Known channel and meta
 * types become typed events; any other meta or sysex event keeps its raw bytes, so it is written
 * back unchanged.
 */
public class MidiFile {

	private int mResolution;
	private final List<MidiTrack> mTracks = new ArrayList<>();

	public MidiFile(int resolution) {
		mResolution = resolution;
	}

	public MidiFile(File file) throws IOException {
		try (InputStream in = new FileInputStream(file)) {
			read(in);
		}
	}

	public MidiFile(InputStream in) throws IOException {
		read(in);
	}

	public int getResolution() {
		return mResolution;
	}

	public int getTrackCount() {
		return mTracks.size();
	}

	public List<MidiTrack> getTracks() {
		return mTracks;
	}

	public void addTrack(MidiTrack track) {
		mTracks.add(track);
	}

	/** Format 0 for a single track, 1 otherwise; each track ends with End of Track at its last tick. */
	public void writeToFile(File file) throws IOException {
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
			out.writeBytes("MThd");
			out.writeInt(6);
			out.writeShort(mTracks.size() == 1 ? 0 : 1);
			out.writeShort(mTracks.size());
			out.writeShort(mResolution);
			for (MidiTrack track : mTracks) {
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				long last = 0;
				for (MidiEvent e : track.getEvents()) {
					MidiEvent.writeVarLength(body, e.getTick() - last);
					last = e.getTick();
					body.write(e.toBytes());
				}
				body.write(new byte[] {0, (byte) 0xFF, 0x2F, 0});
				out.writeBytes("MTrk");
				out.writeInt(body.size());
				body.writeTo(out);
			}
		}
	}

	private void read(InputStream in) throws IOException {
		DataInputStream din = new DataInputStream(in);
		byte[] tag = new byte[4];
		din.readFully(tag);
		if (!"MThd".equals(new String(tag, StandardCharsets.ISO_8859_1)))
			throw new IOException("Not a MIDI file");
		int length = din.readInt();
		din.readUnsignedShort(); // format
		int count = din.readUnsignedShort();
		mResolution = din.readUnsignedShort();
		din.readFully(new byte[length - 6]);
		while (mTracks.size() < count) {
			din.readFully(tag);
			byte[] chunk = new byte[din.readInt()];
			din.readFully(chunk);
			// Chunks other than MTrk are skipped, as the format asks.
			if ("MTrk".equals(new String(tag, StandardCharsets.ISO_8859_1)))
				mTracks.add(readTrack(ByteBuffer.wrap(chunk)));
		}
	}

	private static MidiTrack readTrack(ByteBuffer b) throws IOException {
		MidiTrack track = new MidiTrack();
		long tick = 0;
		int status = 0;
		while (b.hasRemaining()) {
			tick += readVarLength(b);
			int start = b.position();
			int first = b.get() & 0xFF;
			if (first == 0xFF) {
				int type = b.get() & 0xFF;
				byte[] data = new byte[(int) readVarLength(b)];
				b.get(data);
				if (type == 0x2F)
					break;
				track.insertEvent(meta(tick, type, data, Arrays.copyOfRange(b.array(), start, b.position())));
			} else if (first == 0xF0 || first == 0xF7) {
				int length = (int) readVarLength(b);
				b.position(b.position() + length);
				track.insertEvent(new RawEvent(tick, Arrays.copyOfRange(b.array(), start, b.position())));
			} else {
				int d1;
				if (first >= 0x80) {
					status = first;
					d1 = b.get() & 0xFF;
				} else {
					// Running status: the byte read is already the first data byte.
					if (status == 0)
						throw new IOException("Data byte without status at " + start);
					d1 = first;
				}
				int type = status >> 4;
				int channel = status & 0x0F;
				int d2 = type == 0xC || type == 0xD ? 0 : b.get() & 0xFF;
				switch (type) {
					case 0x8: track.insertEvent(new NoteOff(tick, channel, d1, d2)); break;
					case 0x9: track.insertEvent(new NoteOn(tick, channel, d1, d2)); break;
					case 0xB: track.insertEvent(new Controller(tick, channel, d1, d2)); break;
					case 0xC: track.insertEvent(new ProgramChange(tick, channel, d1)); break;
					case 0xE: track.insertEvent(new PitchBend(tick, channel, d1, d2)); break;
					default: track.insertEvent(new ChannelEvent(tick, type, channel, d1, d2)); break;
				}
			}
		}
		return track;
	}

	private static MidiEvent meta(long tick, int type, byte[] d, byte[] raw) {
		switch (type) {
			case 0x01: return new Text(tick, 0, new String(d, StandardCharsets.UTF_8));
			case 0x03: return new TrackName(tick, 0, new String(d, StandardCharsets.UTF_8));
			case 0x04: return new InstrumentName(tick, 0, new String(d, StandardCharsets.UTF_8));
			case 0x51: return new Tempo(tick, 0, (d[0] & 0xFF) << 16 | (d[1] & 0xFF) << 8 | d[2] & 0xFF);
			case 0x58: return new TimeSignature(tick, 0, d[0] & 0xFF, 1 << (d[1] & 0xFF), d[2] & 0xFF, d[3] & 0xFF);
			case 0x59: return new KeySignature(tick, 0, d[0], d[1] & 0xFF);
			default: return new RawEvent(tick, raw);
		}
	}

	private static long readVarLength(ByteBuffer b) {
		long value = 0;
		int c;
		do {
			c = b.get() & 0xFF;
			value = value << 7 | c & 0x7F;
		} while ((c & 0x80) != 0);
		return value;
	}

	/** Meta and sysex events without a class of their own, kept as read so they are written back. */
	private static final class RawEvent extends MidiEvent {
		private final byte[] mBytes;

		RawEvent(long tick, byte[] bytes) {
			super(tick);
			mBytes = bytes;
		}

		@Override
		public byte[] toBytes() {
			return mBytes;
		}
	}
}
