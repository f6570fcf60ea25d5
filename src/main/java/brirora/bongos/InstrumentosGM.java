package brirora.bongos;

/**
 * Nombres de los 128 programas General MIDI y su relación con los bancos de sonido del programa
 * (los packs de ConstantesYBancos.nombresSFPiano, 0..20; el 21 es la percusión).
 */
final class InstrumentosGM {

	static final int BANCO_PERCUSION = 21;

	private static final String[] NOMBRES = {
			"Acoustic Grand Piano", "Bright Acoustic Piano", "Electric Grand Piano", "Honky-tonk Piano",
			"Electric Piano 1", "Electric Piano 2", "Harpsichord", "Clavinet",
			"Celesta", "Glockenspiel", "Music Box", "Vibraphone", "Marimba", "Xylophone", "Tubular Bells", "Dulcimer",
			"Drawbar Organ", "Percussive Organ", "Rock Organ", "Church Organ", "Reed Organ", "Accordion", "Harmonica", "Tango Accordion",
			"Acoustic Guitar (nylon)", "Acoustic Guitar (steel)", "Electric Guitar (jazz)", "Electric Guitar (clean)",
			"Electric Guitar (muted)", "Overdriven Guitar", "Distortion Guitar", "Guitar Harmonics",
			"Acoustic Bass", "Electric Bass (finger)", "Electric Bass (pick)", "Fretless Bass",
			"Slap Bass 1", "Slap Bass 2", "Synth Bass 1", "Synth Bass 2",
			"Violin", "Viola", "Cello", "Contrabass", "Tremolo Strings", "Pizzicato Strings", "Orchestral Harp", "Timpani",
			"String Ensemble 1", "String Ensemble 2", "Synth Strings 1", "Synth Strings 2",
			"Choir Aahs", "Voice Oohs", "Synth Voice", "Orchestra Hit",
			"Trumpet", "Trombone", "Tuba", "Muted Trumpet", "French Horn", "Brass Section", "Synth Brass 1", "Synth Brass 2",
			"Soprano Sax", "Alto Sax", "Tenor Sax", "Baritone Sax", "Oboe", "English Horn", "Bassoon", "Clarinet",
			"Piccolo", "Flute", "Recorder", "Pan Flute", "Blown Bottle", "Shakuhachi", "Whistle", "Ocarina",
			"Lead 1 (square)", "Lead 2 (sawtooth)", "Lead 3 (calliope)", "Lead 4 (chiff)",
			"Lead 5 (charang)", "Lead 6 (voice)", "Lead 7 (fifths)", "Lead 8 (bass + lead)",
			"Pad 1 (new age)", "Pad 2 (warm)", "Pad 3 (polysynth)", "Pad 4 (choir)",
			"Pad 5 (bowed)", "Pad 6 (metallic)", "Pad 7 (halo)", "Pad 8 (sweep)",
			"FX 1 (rain)", "FX 2 (soundtrack)", "FX 3 (crystal)", "FX 4 (atmosphere)",
			"FX 5 (brightness)", "FX 6 (goblins)", "FX 7 (echoes)", "FX 8 (sci-fi)",
			"Sitar", "Banjo", "Shamisen", "Koto", "Kalimba", "Bagpipe", "Fiddle", "Shanai",
			"Tinkle Bell", "Agogo", "Steel Drums", "Woodblock", "Taiko Drum", "Melodic Tom", "Synth Drum", "Reverse Cymbal",
			"Guitar Fret Noise", "Breath Noise", "Seashore", "Bird Tweet", "Telephone Ring", "Helicopter", "Applause", "Gunshot"
	};

	/** Programa GM que suena con cada pack, en el orden de ConstantesYBancos.nombresSFPiano. */
	private static final int[] PROGRAMA_DE_PACK = {
			0, 1, 3, 6, 5, 38, 19, 24, 29, 25, 13, 80, 46, 65, 40, 21, 71, 52, 104, 105, 58
	};

	private InstrumentosGM() {
	}

	static String nombre(int programa, boolean percusion) {
		if (percusion) return "Drums";
		return NOMBRES[programa & 127];
	}

	/** El pack del mismo programa; si no lo hay, el de su familia GM (8 programas); si no, el piano. */
	static int bancoAcompanamiento(int programa) {
		for (int i = 0; i < PROGRAMA_DE_PACK.length; i++) {
			if (PROGRAMA_DE_PACK[i] == programa) return i;
		}
		for (int i = 0; i < PROGRAMA_DE_PACK.length; i++) {
			if (PROGRAMA_DE_PACK[i] / 8 == programa / 8) return i;
		}
		return 0;
	}

	static int programaDeBanco(int banco) {
		return banco == BANCO_PERCUSION ? 0 : PROGRAMA_DE_PACK[banco];
	}

	/** El pack que se elige para tocar la parte del usuario. */
	static int packElegible(int programa) {
		return bancoAcompanamiento(programa);
	}
}
