// Stand-in for the BASSenc_OGG add-on's Java binding (com.un4seen.bass.BASSenc_OGG): there is no Ogg Vorbis
// encoder here, so the file gets the raw 16-bit stereo sample data fed through it (see BASSenc).
package com.un4seen.bass;

public class BASSenc_OGG {
	public static int BASS_Encode_OGG_StartFile(int handle, String options, int flags, String filename) {
		return BASSenc.start(handle, filename, false);
	}
}
