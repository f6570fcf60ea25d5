// Stand-in for the BASS_FX add-on's Java binding (com.un4seen.bass.BASS_FX): no audio is output. It names the
// effect types and their parameter structures; BASS.BASS_ChannelSetFX creates them and BASS.BASS_FXSetParameters /
// BASS_FXGetParameters keep and give back their values.
package com.un4seen.bass;

public class BASS_FX {
	public static final int BASS_FX_BFX_PEAKEQ = 21, BASS_FX_BFX_COMPRESSOR2 = 22, BASS_FX_BFX_FREEVERB = 23;

	/** The version of this stand-in, 1.0 as major << 24 | minor << 16. */
	public static int BASS_FX_GetVersion() { return 1 << 24; }

	/** One band of a peaking equaliser; each lBand keeps its own values. */
	public static class BASS_BFX_PEAKEQ {
		public int lBand, lChannel;
		public float fBandwidth, fCenter, fGain;
	}

	public static class BASS_BFX_COMPRESSOR2 {
		public float fGain, fThreshold, fRatio, fAttack, fRelease;
		public int lChannel;
	}

	public static class BASS_BFX_FREEVERB {
		public float fDryMix, fWetMix, fRoomSize, fDamp, fWidth;
		public int lMode, lChannel;
	}
}
