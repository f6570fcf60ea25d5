/*
 * Attaches and tunes up to four audio effects (peaking equalizer, DX8 echo, Freeverb reverb and
 * compressor) on one BASS channel, keeping each effect's handle in a field so later calls can
 * replace or remove it. ponTodosEfectos is the entry point: it loads the saved settings from the
 * "Preferencias" SharedPreferences, fills bandGains, builds the equalizer, and then adds reverb,
 * delay and compressor only if their saved flags allow it. Every set or remove call acts on
 * whatever streamChannel holds at that moment. cambiaEcualizacion only works after
 * inicializaEcualizacion has created eqFx.
 */
package brirora.bongos;

import android.content.Context;
import android.content.SharedPreferences;

import com.un4seen.bass.BASS;
import com.un4seen.bass.BASS_FX;

import utilidades.ConstantesYBancos;

public class Efectos {

    private int streamChannel;// El canal donde meteremos los efectos
    //--Variables booleanas--
    //--Rverb
    boolean everActivatedReverb;

    //-- Delay
    boolean everActivatedDelay,isDelayActive;

    //--Ecualizacion
    boolean everActivatedEq;

    //--Compress
    boolean everActivatedCompress,isCompressActive;
    //--Enteros
    //--Reverb
    int reverbType;
    //--Delay
    int delayMix;
    /**
     * Echo delay in milliseconds, passed to both the left and right delays; the saved default is
     * 250.
     */
    int delayFeedback;
    int delayDelay;
    /**
     * Compressor settings read in ponTodosEfectos; when nothing is saved, gain is 0 and threshold
     * is -15.
     */
    int gainCompress, thresholdCompress;
    /**
     * Saved defaults are a ratio of 3, an attack of 10 and a release of 200.
     */
    float ratioCompress, attackCompress, releaseCompress;
    // -- El número de bandas del ecualizador es igual al número de freqs de esta tabla--
    final float[] bandFrequencies = {63, 150, 400, 1000, 2400, 15000};
    /**
     * Gain in dB for each band, matched by index to bandFrequencies, so both arrays must keep the
     * same length. cambiaEcualizacion does not write here, so a later inicializaEcualizacion puts
     * back these stored values.
     */
    int[] bandGains = {0, 0, 0, 0, 0, 0};//Las ganancias iniciales del ecualizador
    /**
     * Arguments are dry mix, wet mix, room size, damp, width, mode and channel; presets 1 to 5 are
     * picked by reverbType1Id to reverbType5Id.
     */
    PresetReverb reverbPreset1  = new PresetReverb(0.89f,0.89f,0.30f,0.50f,1f,0,0);
    PresetReverb reverbPreset2  = new PresetReverb(0.89f,0.89f,0.75f,0.50f,0.7f,0,0);
    PresetReverb reverbPreset3  = new PresetReverb(0.89f,0.89f,0.85f,0.50f,0.9f,0,0);
    PresetReverb reverbPreset4  = new PresetReverb(0.89f,0.89f,0.90f,0.30f,1f,0,0);
    PresetReverb reverbPreset5  = new PresetReverb(1f,1f,0.99f,0.30f,1f,0,0);
    //-- Handlers para los 4 tipos posibles de efecto
    private int delayFx, reverbFx, eqFx, compressFx;
    //--Los tipos de reverb
    final int reverbTypeOff=0;
    /**
     * Saved "tipoReverb" values; 0 (reverbTypeOff) means no reverb, and any value outside 1 to 5
     * keeps the library's default Freeverb parameters.
     */
    final int reverbType1Id=1;
    final int reverbType2Id=2;
    final int reverbType3Id=3;
    final int reverbType4Id=4;
    final int reverbType5Id=5;
    /**
     * Used only to open the SharedPreferences in ponTodosEfectos.
     */
    Context context;


    public Efectos(int streamChannel, Context context) {
        this.streamChannel = streamChannel;
        this.context = context;
    }

    /**
     * Band is an index from 0 to 5 into bandFrequencies. lBand is set before the read so the read
     * returns that band's own center and bandwidth, and only the gain is changed before writing
     * back.
     */
    public void cambiaEcualizacion(int banda,int gainDb){
        BASS_FX.BASS_BFX_PEAKEQ eq= new BASS_FX.BASS_BFX_PEAKEQ();
        eq.lBand = banda;
        BASS.BASS_FXGetParameters(eqFx, eq);
        eq.fGain = gainDb;
        BASS.BASS_FXSetParameters(eqFx, eq);
    }

    /**
     * Only changes the target for later calls; effects already set on the previous channel are not
     * moved.
     */
    public void cambiaStreamMix(int nuevoStreamMix){
        streamChannel = nuevoStreamMix;
    }
    /**
     * The old equalizer is removed first so that repeated calls don't stack equalizers on the
     * channel.
     */
    public void inicializaEcualizacion(){
        BASS.BASS_ChannelRemoveFX(streamChannel,eqFx);
        BASS.BASS_StreamFree(eqFx);
        // Priority 1000 is the lowest of the four effects (echo uses 1001, reverb 1002, compressor
        // 1003), which sets where the equalizer runs in the channel's effect order.
        eqFx=BASS.BASS_ChannelSetFX(streamChannel, BASS_FX.BASS_FX_BFX_PEAKEQ, 1000);
        // cambiamos n ganancias del ecualizador cuyas frecuencias están en bandFrequencies
        BASS_FX.BASS_BFX_PEAKEQ eq= new BASS_FX.BASS_BFX_PEAKEQ();
        eq.fBandwidth=1;//La ectrechez de las bandas
        // -1 applies each band to all channels of the stream.
        eq.lChannel=-1;
        // One struct is reused, and each pass writes a separate band. For example, index 2 gets a
        // center of 400 Hz and the gain in bandGains[2].
        for(int numBand=0;numBand<bandFrequencies.length;numBand++)
        {
            eq.lBand = numBand;
            eq.fCenter = bandFrequencies[numBand];
            eq.fGain = bandGains[numBand];
            BASS.BASS_FXSetParameters(eqFx, eq);
        }
    }
    /**
     * Detaches all four effects but keeps their handle values and does not free them.
     */
    public void paraTodosEfectos(){
        BASS.BASS_ChannelRemoveFX(streamChannel, reverbFx);
        BASS.BASS_ChannelRemoveFX(streamChannel, delayFx);
        BASS.BASS_ChannelRemoveFX(streamChannel, eqFx);
        BASS.BASS_ChannelRemoveFX(streamChannel, compressFx);
    }
    public void ponCompress(int gain, int threshold, float fRatio, float fAttack, float fRelease){
        // The old compressor is freed only if a handle exists, unlike the other pon methods, which
        // remove unconditionally.
        if(compressFx!=0) {
            BASS.BASS_ChannelRemoveFX(streamChannel, compressFx);
            BASS.BASS_StreamFree(compressFx);
        }
        compressFx=BASS.BASS_ChannelSetFX(streamChannel,BASS_FX.BASS_FX_BFX_COMPRESSOR2 ,1003);
        BASS_FX.BASS_BFX_COMPRESSOR2 parametros = new BASS_FX.BASS_BFX_COMPRESSOR2();
        // Reading the current parameters first fills any field not overwritten below with the
        // library's default.
        BASS.BASS_FXGetParameters(compressFx, parametros);
        parametros.fGain=gain;
        parametros.fThreshold =threshold;
        parametros.fRatio=fRatio;
        parametros.fAttack=fAttack;
        parametros.fRelease=fRelease;
        parametros.lChannel=-1;
        // The result and the last BASS error code are only logged; a failure is not reported to
        // the caller.
        boolean ok=BASS.BASS_FXSetParameters(compressFx, parametros);
        ConstantesYBancos.Logg("compres activado en midi "+ok+" "+BASS.BASS_ErrorGetCode()+ "    y streamcompress es "+compressFx);

    }
    /**
     * Removes any previous echo before adding a new one, so calling this again replaces the
     * settings rather than adding a second echo.
     */
    public void ponDelay(int wetMix, int fFeedback, int fdelay){
        BASS.BASS_ChannelRemoveFX(streamChannel, delayFx);
        BASS.BASS_StreamFree(delayFx);
        delayFx=BASS.BASS_ChannelSetFX(streamChannel, BASS.BASS_FX_DX8_ECHO, 1001);
        // Valores originales del DELAY
        BASS.BASS_DX8_ECHO delay = new BASS.BASS_DX8_ECHO();
        BASS.BASS_FXGetParameters(delayFx, delay);
        delay.fFeedback=fFeedback;
        // The same delay goes to both sides, so the echo has no stereo offset.
        delay.fLeftDelay=delay.fRightDelay=fdelay;
        delay.fWetDryMix=wetMix;
        boolean ok=BASS.BASS_FXSetParameters(delayFx, delay);
        ConstantesYBancos.Logg("eco activado en midi "+ok+" "+BASS.BASS_ErrorGetCode());

    }
    /**
     * The old reverb is always removed first, so passing reverbTypeOff simply turns reverb off.
     */
    public void ponReverb(int identificadorReverbType){
        BASS.BASS_ChannelRemoveFX(streamChannel, reverbFx);
        BASS.BASS_StreamFree(reverbFx);
        if(identificadorReverbType==reverbTypeOff)
            return;
        reverbFx=BASS.BASS_ChannelSetFX(streamChannel, BASS_FX.BASS_FX_BFX_FREEVERB, 1002);
        BASS_FX.BASS_BFX_FREEVERB eRev = new BASS_FX.BASS_BFX_FREEVERB();
        BASS.BASS_FXGetParameters(reverbFx, eRev);
        // Each case copies one preset into the struct. The preset's channel field is not used;
        // lChannel is set to -1 (all channels) instead.
        switch (identificadorReverbType) {
            case reverbType1Id:
                eRev.fDryMix=reverbPreset1.dryMix;
                eRev.fWetMix=reverbPreset1.wetMix;
                eRev.fRoomSize=reverbPreset1.roomSize;
                eRev.fDamp=reverbPreset1.damp;
                eRev.fWidth =reverbPreset1.width;
                eRev.lMode=reverbPreset1.mode;
                eRev.lChannel=-1;
                break;
            case reverbType2Id :
                eRev.fDryMix=reverbPreset2.dryMix;
                eRev.fWetMix=reverbPreset2.wetMix;
                eRev.fRoomSize=reverbPreset2.roomSize;
                eRev.fDamp=reverbPreset2.damp;
                eRev.fWidth =reverbPreset2.width;
                eRev.lMode=reverbPreset2.mode;
                eRev.lChannel=-1;
                break;
            case reverbType3Id:
                eRev.fDryMix=reverbPreset3.dryMix;
                eRev.fWetMix=reverbPreset3.wetMix;
                eRev.fRoomSize=reverbPreset3.roomSize;
                eRev.fDamp=reverbPreset3.damp;
                eRev.fWidth =reverbPreset3.width;
                eRev.lMode=reverbPreset3.mode;
                eRev.lChannel=-1;
                break;
            case reverbType4Id:
                eRev.fDryMix=reverbPreset4.dryMix;
                eRev.fWetMix=reverbPreset4.wetMix;
                eRev.fRoomSize=reverbPreset4.roomSize;
                eRev.fDamp=reverbPreset4.damp;
                eRev.fWidth =reverbPreset4.width;
                eRev.lMode=reverbPreset4.mode;
                eRev.lChannel=-1;
                break;
            case reverbType5Id:
                eRev.fDryMix=reverbPreset5.dryMix;
                eRev.fWetMix=reverbPreset5.wetMix;
                eRev.fRoomSize=reverbPreset5.roomSize;
                eRev.fDamp=reverbPreset5.damp;
                eRev.fWidth =reverbPreset5.width;
                eRev.lMode=reverbPreset5.mode;
                eRev.lChannel=-1;
                break;
        }
        // Runs even for an unknown type, leaving the reverb at the parameters read from the
        // library.
        BASS.BASS_FXSetParameters(reverbFx, eRev);
    }

    /**
     * The equalizer is always rebuilt, but reverb needs only its "ever activated" flag. Delay and
     * compressor also need their "active" flag to be true.
     */
    public void ponTodosEfectos(){
        //-- Declare Shared Prenferences para guardar y recuperar las variables
        SharedPreferences sharedPreferences =
                context.getSharedPreferences("Preferencias", context.MODE_PRIVATE);
        //--Leemos que efectos han sido activados por el usuario alguna vez
        everActivatedEq =sharedPreferences.getBoolean("isActivadoAlgunaVezEQ",false);
        everActivatedReverb =sharedPreferences.getBoolean("isActivadoAlgunaVezReverb",false);
        everActivatedDelay =sharedPreferences.getBoolean("isActivadoAlgunaVezDelay",false);
        everActivatedCompress =sharedPreferences.getBoolean("isActivadoAlgunaVezCompres",false);
        isDelayActive = sharedPreferences.getBoolean("isDelayActivo",false);
        isCompressActive = sharedPreferences.getBoolean("isCompresActivo",false);
        /**----Inicializamos el ecualizador--------------*/
        bandGains[0] = sharedPreferences.getInt("ampBanda0",0);
        bandGains[1] = sharedPreferences.getInt("ampBanda1",0);
        bandGains[2] = sharedPreferences.getInt("ampBanda2",0);
        bandGains[3] = sharedPreferences.getInt("ampBanda3",0);
        bandGains[4] = sharedPreferences.getInt("ampBanda4",0);
        bandGains[5] = sharedPreferences.getInt("ampBanda5",0);
        // Must run after all six gains are loaded, because it reads bandGains.
        inicializaEcualizacion();
        /*//**@@@@@@@@@@@@@@@@@@ Inicilaizamos el efecto REVERB @@@@@@@@@@@@@@@@@@@@@@@@@*/
        if(everActivatedReverb){
            // A saved 0 here makes ponReverb remove the reverb and return.
            reverbType =sharedPreferences.getInt("tipoReverb",0);
            ponReverb(reverbType);
        }

        //-- Inicializamos efectos: DELAY:
        if(everActivatedDelay && isDelayActive){
            // Defaults when nothing is saved: a mix of 30, feedback of 30 and a delay of 250 ms.
            delayMix =sharedPreferences.getInt("delayMix",30);
            delayFeedback =sharedPreferences.getInt("delayFeedback",30);
            delayDelay =sharedPreferences.getInt("delayDelay",250);
            ponDelay(delayMix,delayFeedback,delayDelay);
        }
        //-- Iniuciamos compresion
        if(everActivatedCompress && isCompressActive){
            gainCompress = sharedPreferences.getInt("gainCompress",0);
            thresholdCompress = sharedPreferences.getInt("thresholdCompres",-15);
            ratioCompress = sharedPreferences.getFloat("ratioCompress",3);
            attackCompress = sharedPreferences.getFloat("attackCompress",10);
            releaseCompress = sharedPreferences.getFloat("releaseCompress",200);
            ponCompress(gainCompress,thresholdCompress, ratioCompress,attackCompress,releaseCompress);
        }
    }
    /**
     * Both removes and frees the handle; delayFx keeps its old value afterwards.
     */
    public void quitaDelay(){
        BASS.BASS_ChannelRemoveFX(streamChannel, delayFx);
        BASS.BASS_StreamFree(delayFx);
    }
    /**
     * Removes the equalizer without freeing it; cambiaEcualizacion still targets the same eqFx
     * afterwards.
     */
    public void quitaEfectoEq(){
        BASS.BASS_ChannelRemoveFX(streamChannel, eqFx);
    }
    public void quitaEfectoReverb(){
        BASS.BASS_ChannelRemoveFX(streamChannel, reverbFx);
        BASS.BASS_StreamFree(reverbFx);
    }

    /**
     * Covers reverb, equalizer and delay; the compressor stays attached.
     */
    public void quitaTodosEfectos(){
        BASS.BASS_ChannelRemoveFX(streamChannel, reverbFx);
        BASS.BASS_StreamFree(reverbFx);

        BASS.BASS_ChannelRemoveFX(streamChannel, eqFx);
        BASS.BASS_StreamFree(eqFx);

        BASS.BASS_ChannelRemoveFX(streamChannel, delayFx);
        BASS.BASS_StreamFree(delayFx);
    }

    /**
     * Holds the values that ponReverb copies into a Freeverb parameter struct.
     */
    public class PresetReverb {
        float dryMix;
        float wetMix;
        float roomSize;
        float damp;
        float width;
        int mode;
        int channel;

        public PresetReverb(float dryMix,float wetmix,float roomsize,float damp, float width, int mode,int channel){
            this.dryMix = dryMix;
            this.wetMix = wetmix;
            this.roomSize = roomsize;
            this.damp = damp;
            this.width = width;
            this.mode = mode;
            this.channel = channel;

        }
    }
}
