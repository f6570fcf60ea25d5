// Stand-in for the BASSenc add-on's Java binding (com.un4seen.bass.BASSenc): an encoder on a channel writes the
// sample data that BASS.BASS_ChannelGetData hands out to its file as it comes; a PCM encoder puts a WAV header in
// front (16-bit stereo at the channel's rate), filled in when it stops. Outside encoder programs cannot be started.
package com.un4seen.bass;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class BASSenc {
	public static final int BASS_ENCODE_PCM = 0x40;

	static final List<Object[]> encoders = new ArrayList<>();   // {handle, channel, file, wav, rate}

	/** With BASS_ENCODE_PCM, cmdline is the name of the WAV file to write. */
	public static int BASS_Encode_Start(int handle, String cmdline, int flags, Object proc, Object user) {
		if ((flags & BASS_ENCODE_PCM) == 0) return BASS.fail(BASS.ERR_NOTAVAIL, 0);
		return start(handle, cmdline, true);
	}

	/** Stops the encoder, or all the encoders of a channel, and closes their files. */
	public static boolean BASS_Encode_Stop(int handle) {
		synchronized (BASS.class) {
			return stop(handle) ? BASS.ok(true) : BASS.fail(BASS.ERR_HANDLE, false);
		}
	}

	static int start(int chan, String file, boolean wav) {
		synchronized (BASS.class) {
			BASS.Chan c = BASS.chans.get(chan);
			if (c == null) return BASS.fail(BASS.ERR_HANDLE, 0);
			try {
				RandomAccessFile f = new RandomAccessFile(file, "rw");
				f.setLength(0);
				if (wav) f.write(new byte[44]);
				int h = BASS.next++;
				encoders.add(new Object[]{h, chan, f, wav, c.rate});
				return BASS.ok(h);
			} catch (IOException e) {
				return BASS.fail(BASS.ERR_FILEOPEN, 0);
			}
		}
	}

	static void feed(int chan, ByteBuffer buffer, int n) {
		byte[] b = new byte[n];
		ByteBuffer d = buffer.duplicate();
		d.clear();
		d.get(b);
		for (Object[] e : encoders)
			if ((int) e[1] == chan) {
				try {
					((RandomAccessFile) e[2]).write(b);
				} catch (IOException x) {
					throw new IllegalStateException(x);
				}
			}
	}

	static boolean stop(int handle) {
		boolean any = false;
		for (Object[] e : new ArrayList<>(encoders)) {
			if ((int) e[0] != handle && (int) e[1] != handle) continue;
			encoders.remove(e);
			any = true;
			try (RandomAccessFile f = (RandomAccessFile) e[2]) {
				if ((boolean) e[3]) {
					int data = (int) f.length() - 44, rate = (int) e[4];
					ByteBuffer h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
					h.put("RIFF".getBytes()).putInt(36 + data).put("WAVEfmt ".getBytes()).putInt(16)
							.putShort((short) 1).putShort((short) 2).putInt(rate).putInt(rate * 4)
							.putShort((short) 4).putShort((short) 16).put("data".getBytes()).putInt(data);
					f.seek(0);
					f.write(h.array());
				}
			} catch (IOException x) {
				throw new IllegalStateException(x);
			}
		}
		return any;
	}
}
