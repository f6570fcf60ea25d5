// Stand-in for the BASSenc_MP3 add-on's Java binding (com.un4seen.bass.BASSenc_MP3): there is no MP3 encoder here,
// so the file gets the raw 16-bit stereo sample data fed through it (see BASSenc).
package com.un4seen.bass;

public class BASSenc_MP3 {
	public static int BASS_Encode_MP3_StartFile(int handle, String options, int flags, String filename) {
		return BASSenc.start(handle, filename, false);
	}
}
