package brirora.bongos;
import android.content.pm.PackageManager;
import android.media.midi.MidiDevice;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiDeviceStatus;
import android.media.midi.MidiInputPort;
import android.media.midi.MidiManager;
import android.media.midi.MidiOutputPort;
import android.media.midi.MidiReceiver;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import brirora.piano.solo.hd.R;
import com.batalmid.mid.MidiTrack;
import com.batalmid.mid.event.Controller;
import com.un4seen.bass.BASS;
import com.un4seen.bass.BASSMIDI;
import java.io.IOException;

import utilidades.ConstantesYBancos;

public class PianoActivity extends AppCompatActivity implements View.OnClickListener {

    static long intervaloTiempo = 20000L;
    // canal MIDI de salida, empezando en 1
    int canalMidiSalida;
    boolean escuchaMidiActiva;
    boolean midiOutActivado;
    int indiceActual;
    int valorActual;
    int valorPrevio;
    int contador;
    float factor;
    String cadenaSettingsMidi;
    int keyCount;
    private Runnable tareaPendiente;

    //=============================================================
    // MANEJO DE MIDI OUT FICHERO STREAM

    public class ClaseMidi{


        /**
         * Chord events written to the file use their own channels, kept apart from single notes on
         * channel 0.
         */
        private int CANAL_ACCOMP_A=5;
        private int CANAL_ACCOMP_B=6;

        private int bancoActual=1;

        // tipos de evento que se escriben en el fichero
        private int tipoNota=0;
        private int tipoAcordeMayor=1;
        private int tipoAcordeMenor=2;

        //======================================================================
        //  variables del paso de midi
        private MidiTrack pistaAcompanamiento;

        public void paraTodasNotasFicheroMidi(int tipo)
    {
        int canal=0;

        // Single notes go on channel 0 and major chords on CANAL_ACCOMP_A. Every other tipo, minor
        // chords included, falls through to CANAL_ACCOMP_B.
        if(tipo==tipoNota)
        {
            canal=0;
        }
        else if(tipo==tipoAcordeMayor)
        {
            canal=CANAL_ACCOMP_A;
        }
        else canal=CANAL_ACCOMP_B;


        // Elapsed time is scaled by 480/500 to get the event time. For example, 1000 becomes 960.
        long tiempo=  (long) (tiempoTranscurrido()*480.0f/(500.0f));
        Controller controller=new Controller(tiempo,canal, ConstantesYBancos.EVENTO_PARA_TODAS_NOTAS, 0);
        pistaAcompanamiento.insertEvent(controller);
        ConstantesYBancos.Logg("se escribe el evento parar todas las notas");



    }


    //=====================================================================================================
    //  pausa y reactiva  BASS
    public void pausaBass(){

        BASS.BASS_Pause();
    }

    public void reanudaBASS(){
        BASS.BASS_Start();

    }

        // stream de los toques
        int indiceInstrumento =0;
        // stream del archivo
        int canal=0;
        //=====================================================================
        //  toca un acorde

    public void tocaAcorde(int nota, boolean lado, boolean octava){

        int notaTocada=nota;
        if(octava)notaTocada=nota+12;

        // All three notes go out in one StreamEvents call, so they start together.
        BASSMIDI.BASS_MIDI_EVENT[] notas=new BASSMIDI.BASS_MIDI_EVENT[3];
        BASSMIDI.BASS_MIDI_EVENT e1 = new BASSMIDI.BASS_MIDI_EVENT();
        e1.event= BASSMIDI.MIDI_EVENT_NOTE;
        e1.param= BASS.Utils.MAKEWORD(notaTocada,127);
        notas[0]=e1;


        //segunda nota
         int notaTocada2=nota;
        // A major chord (lado true) stacks a major third (+4) on the root and a minor chord a
        // minor third (+3), and the fifth is +7. octava raises all three by 12. For example, root
        // 60 major gives 60, 64, 67, and with octava 72, 76, 79.
        if(lado){
            if(octava)notaTocada2=nota+16;
            else notaTocada2=nota+4;
        }
        else{
            if(octava)notaTocada2=nota+15;
            else notaTocada2=nota+3;
        }
        BASSMIDI.BASS_MIDI_EVENT game2 = new BASSMIDI.BASS_MIDI_EVENT();
        game2.event = BASSMIDI.MIDI_EVENT_NOTE;
        game2.param = BASS.Utils.MAKEWORD(notaTocada2, 127);
        notas[1]=game2;
        int notaTocada3=nota+7;
        if(octava)notaTocada3=nota+19;
        BASSMIDI.BASS_MIDI_EVENT notaf = new BASSMIDI.BASS_MIDI_EVENT();
        notaf.event = BASSMIDI.MIDI_EVENT_NOTE;
        notaf.param = BASS.Utils.MAKEWORD(notaTocada3, 127);
        notas[2]=notaf;

        // Octave chords play on the touch stream and the others on the file stream. bancoActual is
        // passed as the MIDI channel.
        if(octava) {
            BASSMIDI.BASS_MIDI_StreamEvents(indiceInstrumento , bancoActual, notas, 3);
        }
        else{
            BASSMIDI.BASS_MIDI_StreamEvents(canal , bancoActual, notas, 3);
        }

            boolean escribeFichero=estaGrabando();

        // Only the root, with its octave shift, is written to the file, tagged with the chord
        // type.
        if(escribeFichero){
            if (lado){

                agregaNotaFicheroMidi(notaTocada,tipoAcordeMayor);
            }
            else{
                agregaNotaFicheroMidi(notaTocada,tipoAcordeMenor);
            }
        }
    }

    public void tocaNota( final int nota){
        // Key indices are offset by 24, so key 0 plays MIDI note 24. The MIDI-in handlers subtract
        // the same 24 to find the key.
        int notaTocada=nota+24;
        int velocidadInicial=127;
        BASSMIDI.BASS_MIDI_StreamEvent(indiceInstrumento, bancoActual, BASSMIDI.MIDI_EVENT_NOTE, BASS.Utils.MAKEWORD(notaTocada, velocidadInicial));
        boolean escribeFichero=estaGrabando();
        if( escribeFichero )
            agregaNotaFicheroMidi(notaTocada ,tipoNota);
    }




    /**
     * The note arrives as a MIDI note number, so no key offset is added here.
     */
    public void tocaNotaDevice(final int nota, int velocidad){

        int notaNum= nota;
        int velocidadInicial=velocidad;
        BASSMIDI.BASS_MIDI_StreamEvent(indiceInstrumento, bancoActual, BASSMIDI.MIDI_EVENT_NOTE, BASS.Utils.MAKEWORD(notaNum,velocidadInicial));
        boolean escribeFichero=estaGrabando();
        if( escribeFichero )
            agregaNotaYVelocidadFicheroMidi(notaNum ,tipoNota, velocidadInicial);
    }

    //========================================================
    //  toca nota con velocidad medida
    public void tocaNotaVelocidad(final int nota, int velocidad){

        int notaNum= nota;
        int velocidadInicial=velocidad;
        BASSMIDI.BASS_MIDI_StreamEvent(indiceInstrumento, bancoActual, BASSMIDI.MIDI_EVENT_NOTE, BASS.Utils.MAKEWORD(notaNum,velocidadInicial));
        boolean escribeFichero=estaGrabando();
        if( escribeFichero )
            agregaNotaYVelocidadFicheroMidi(notaNum ,tipoNota, velocidadInicial);
    }

        public void ponPosicionStreamArchivo(double posicion){
            // Mode 2 is BASS_POS_MIDI_TICK, so posicion is a tick count and its fraction is
            // dropped.
            BASS.BASS_ChannelSetPosition(canal, (long) posicion, 2);
        }

        public void ponReverbMidi(int reverbValor, boolean inserta){

            // When inserta is false the event goes to the touch stream on channel bancoActual;
            // when true it goes to the file stream on channel 0. The chorus, transpose and release
            // setters follow the same rule.
            if(!inserta)
                BASSMIDI.BASS_MIDI_StreamEvent(indiceInstrumento ,bancoActual, BASSMIDI.MIDI_EVENT_REVERB, reverbValor);
            else
                BASSMIDI.BASS_MIDI_StreamEvent(canal, 0, BASSMIDI.MIDI_EVENT_REVERB, reverbValor);
        }

        public void ponChorusMidi(int reverbValor, boolean inserta){
            if(!inserta)
                BASSMIDI.BASS_MIDI_StreamEvent(indiceInstrumento ,bancoActual, BASSMIDI.MIDI_EVENT_CHORUS, reverbValor);
            else
                BASSMIDI.BASS_MIDI_StreamEvent(canal, 0, BASSMIDI.MIDI_EVENT_CHORUS, reverbValor);
        }

        public void ponTranspose(int semitonos, boolean inserta ){
            // BASSMIDI transpose uses 100 as no change, so a semitone offset is shifted by 100.
            // For example, -12 becomes 88 and +5 becomes 105.
            int semiFinal=semitonos+100;
            if(!inserta)
                BASSMIDI.BASS_MIDI_StreamEvent(indiceInstrumento ,bancoActual, BASSMIDI.MIDI_EVENT_TRANSPOSE,semiFinal);
            else
                BASSMIDI.BASS_MIDI_StreamEvent(canal, 0, BASSMIDI.MIDI_EVENT_TRANSPOSE,semiFinal);

        }

        public void reanudaStramToques(){
            BASS.BASS_ChannelPlay(indiceInstrumento, false);
        }

        public void ponVelocidad(float velocidadEntrada){
            BASS.BASS_ChannelSetAttribute(canal, 73736, velocidadEntrada);
        }

        public void ponReleaseTime(int releaseTime, boolean inserta ){
            // This logs the release value currently set, before it is changed.
            ConstantesYBancos.Logg("release time es "+(long)BASSMIDI.BASS_MIDI_StreamGetEvent(indiceInstrumento ,bancoActual, BASSMIDI.MIDI_EVENT_RELEASE));
            if(!inserta)
                BASSMIDI.BASS_MIDI_StreamEvent(indiceInstrumento ,bancoActual, BASSMIDI.MIDI_EVENT_RELEASE,releaseTime);
            else
                BASSMIDI.BASS_MIDI_StreamEvent(canal, 0, BASSMIDI.MIDI_EVENT_RELEASE,releaseTime);


        }
    }



    ClaseMidi midiPlayer=null;

    public class MidiIn{

        MidiInputPort  puertoEntrada;
        MidiOutputPort puertoSalida;
        MidiManager gestorMidi;
        boolean pedalPulsado=false;


        public void cierraMidiDevice(){

        }

        //===================================================================
        //  MANEJO ENTRADA MIDI
        //==================================================================
        //========================================================
        //  inicializamos MIDI si está disponible

        @RequiresApi(api = Build.VERSION_CODES.M)
        public void inicializaMIDI(){


            // Without the MIDI feature nothing is set up. gestorMidi stays null and
            // abreDispositivo then does nothing.
            if (!getPackageManager().hasSystemFeature(
                    PackageManager.FEATURE_MIDI)) {

            }
            else{

                gestorMidi=(MidiManager) getSystemService(MIDI_SERVICE);
                MidiDeviceInfo[] devices = gestorMidi.getDevices();
                // At start-up only the first listed device is opened. Devices added later are
                // opened from the callback.
                if(devices.length!=0){
                    abreDispositivo(devices[0]);
                }


                // Device callbacks are delivered on the main looper.
                gestorMidi.registerDeviceCallback(new MidiManager.DeviceCallback() {
                    @Override
                    public void onDeviceAdded(MidiDeviceInfo device) {

                        int numeroPuertoEntrada = device.getInputPortCount();
                        int numeroPuertoSalida = device.getOutputPortCount();

                        Bundle propiedades_dispositivo = device.getProperties();
                        String fabricante=  propiedades_dispositivo.getString("manufacturer");
                        String producto= propiedades_dispositivo.getString("product");
                        // The label is set before the device opens. On any removal it is reset to
                        // the no-devices text, whichever device left.
                        cadenaSettingsMidi=fabricante+" - "+producto;
                        abreDispositivo(device);

                    }

                    @Override
                    public void onDeviceRemoved(MidiDeviceInfo device) {

                        cadenaSettingsMidi=  getResources().getString(R.string.no_midi_devices);

                        // The toast is shown only when alto(...) returns true.
                        if(alto(PianoActivity.this))runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(PianoActivity.this,getResources().getString(R.string.midi_desconectado),Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                    @Override
                    public void onDeviceStatusChanged(MidiDeviceStatus status) {

                    }
                },new Handler(getMainLooper()));

            }
        }
        //===================================================================
        // Abrimos el dispositivo MIDI

        public void abreDispositivo(final MidiDeviceInfo info){
            if(gestorMidi!=null)
            {
                Handler handler = new Handler(getMainLooper());
                gestorMidi.openDevice(info, new MidiManager.OnDeviceOpenedListener() {
                    @RequiresApi(api = Build.VERSION_CODES.M)
                    @Override
                    public void onDeviceOpened(MidiDevice device) {
                        if (device != null) {

                            Bundle propiedades_dispositivo = info.getProperties();
                            String fabricante=  propiedades_dispositivo.getString("manufacturer");
                            String producto= propiedades_dispositivo.getString("product");
                            cadenaSettingsMidi=fabricante+" - "+producto;

                            if(alto(PianoActivity.this))runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(PianoActivity.this,getResources().getString(R.string.dispositivo_conectado),Toast.LENGTH_SHORT).show();
                            }
                            });
                            // The device's first input port is where this app writes notes to the
                            // device, which is why the send methods use puertoEntrada.
                            MidiDeviceInfo.PortInfo[] todosPuertos = info.getPorts();
                            for(int i=0; i<todosPuertos.length;i++)
                            {
                                final int tipoPuerto= todosPuertos[i].getType();
                                if(tipoPuerto==MidiDeviceInfo.PortInfo.TYPE_INPUT)
                                {

                                    puertoEntrada = (device.openInputPort(i));

                                    break;

                                }
                            }

                            for(int i=0; i<todosPuertos.length;i++)
                            {
                                final int tipoPuerto= todosPuertos[i].getType();
                                if(tipoPuerto==MidiDeviceInfo.PortInfo.TYPE_OUTPUT)
                                {

                                    puertoSalida=  (device.openOutputPort(0));
                                    // Bytes arriving from the device are parsed by
                                    // MidiDataReceiver.
                                    if(puertoSalida!=null ) puertoSalida.connect(new MidiDataReceiver());

                                    break;

                                }
                            }








                        }
                    }
                }, handler);
            }





        }
        class MidiDataReceiver extends MidiReceiver {

            @Override
            public void onSend(byte[] data, int offset, int count, long timestamp) {
                    // Every message is taken to be exactly three bytes long, a status byte
                    // followed by two data bytes, so the index advances by 3 each time.
                    for(int i=offset; i<offset+count;i=i+3){
                        // The comparison uses signed bytes. 0x90 to 0x9F become -112 to -97, which
                        // keeps their order, so the range test still matches note-on on all 16
                        // channels.
                        if ( (data[i] >= (byte) 0x90)&&(data[i] <= (byte) 0x9f)) {
                            byte pitch = data[i + 1];
                            byte velocity = data[i + 2];


                            // Data bytes are 0 to 127 and stay non-negative as signed bytes. A
                            // value of 0x80 or more reads as negative and is skipped.
                            if (pitch >= 0) {
                                // A note-on with velocity 0 is handled as a note-off, following
                                // the MIDI convention.
                                if (velocity > 0) onMIDIRecibidaOn(pitch, velocity);
                                else if (velocity == 0) onMIDIrecibidaOFF(pitch);
                            }
                        }
                        else if ( (data[i] >= (byte) 0x80)&&(data[i] <= (byte) 0x8f)) {
                            byte pitch = data[i + 1];
                            if (pitch >= 0)
                                onMIDIrecibidaOFF(pitch);

                        }
                        else if ( (data[i] >= (byte) 0xe0)&&(data[i] <= (byte) 0xef)) {
                                byte firstByte = data[i + 1];
                                byte secondByte = data[i + 2];
                                int pitchValue = BASS.Utils.MAKEWORD(firstByte, secondByte);
                            onMIDIRecibidaPitch(firstByte,secondByte);

                        }
                        else if ((data[i] >= (byte) 0xb0)&&(data[i] <= (byte) 0xbf)) {
                            // Any control change counts as the pedal, whatever its controller
                            // number. A value above 0 presses it; 0 releases it and stops every
                            // note sounding from the device.
                            if(data[i+2]>0)
                            {
                                pedalPulsado=true;
                                onMIDIRecibidoPedal(true);
                            }
                            else
                            {
                                pedalPulsado=false;
                                onMIDIRecibidoPedal(false);
                                midiPlayer.paraTodasNotasDevice();
                            }

                            utilidades.ConstantesYBancos.Logg("Recibida pedal "+count);
                        }
                    }
            }

        }


        //==========================================================================
        // Gestión de los eventos Midi Recibidos

        public void onMIDIRecibidaOn(int nota, int velocidad) {

            // Incoming events are ignored while escuchaMidiActiva is false.
            if(escuchaMidiActiva) {
                midiPlayer.tocaNotaDevice(nota, velocidad);
                ConstantesYBancos.Logg("nota recibida on " + nota + " -" + velocidad);
                // This maps the incoming MIDI note back to a key index. The key image only changes
                // when the result lies between 0 and keyCount + 24.
                final int notaTecla = nota - 24;
                if (notaTecla >= 0 && notaTecla <= keyCount + 24)

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ponImagenTeclaPresionada(notaTecla, true, 1, false);
                        }
                    });

            }
        }

        public void onMIDIrecibidaOFF(int nota) {

            if(escuchaMidiActiva) {
                midiPlayer.paraNotaDevice(nota,pedalPulsado);
                final int notaTecla = nota - 24;
                if (notaTecla >= 0 && notaTecla <= keyCount + 24)

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ponImagenTeclaNormal(notaTecla);
                        }
                    });
            }


        }

        public void onMIDIRecibidoPedal(boolean estado){
            if(escuchaMidiActiva)
            midiPlayer.cambiaPedal(estado,false);
        }

        public void onMIDIRecibidaPitch(int lsb, int msb){
            if(escuchaMidiActiva)
            midiPlayer.cambiaPitch(lsb, msb, midiPlayer.tipoNota);
        }

        //============================================================================
        //  ENVIA NOTAS A APARATOS MIDI
        //======================================================

        public void enviaNotaMac(int nota){

            // Output needs both an open device input port and midiOutActivado. The buffer holds 32
            // bytes, but only the first three are sent.
            if(puertoEntrada!=null&&midiOutActivado) {
                byte[] buffer =  new byte[32];
                int velocidad=127;



                // canalMidiSalida counts from 1, so adding 0x8F gives a note-on status byte for
                // the zero-based channel. For example, channel 1 gives 0x90 and channel 3 gives
                // 0x92.
                buffer[0] = (byte) (canalMidiSalida + 0x8F);
                buffer[1] = (byte) (nota & 0xff);
                buffer[2] = (byte) (velocidad & 0xff);
                int numBytes = 3;
                try {
                    puertoEntrada.send(buffer,0,numBytes);
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }

        }

        public void paraNotaMac( int nota){
            if(puertoEntrada!=null&&midiOutActivado) {
                byte[] buffer = new byte[32];
                int velocidad=0;

                // Adding 0x7F to the one-based channel gives a note-off status byte. For example,
                // channel 1 gives 0x80.
                buffer[0] = (byte) (canalMidiSalida + 0x7F);
                buffer[1] = (byte) (nota & 0xff);
                buffer[2] = (byte) (velocidad & 0xff);
                int numBytes = 3;
                try {

                    puertoEntrada.send(buffer,0,numBytes);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }

        public void enviaNotaOn(int nota, int velocidad){

            // The key index is converted to a MIDI note by the same +24 offset used for local
            // playback.
            enviaNotaMac(nota+24);

        }


        public void enviaNotaOff(int nota){
            // While the pedal is held, note-offs are not sent to the device, so its notes keep
            // sounding.
            if(!pedalPulsado) {
                paraNotaMac(nota + 24);
            }
        }




        public void paraTodasNotasMac(){

            if(puertoEntrada!=null&&midiOutActivado) {

                byte[] buffer =  new byte[32];
                int notaNum=123;
                int velocidad2=0;

                // Adding 0xAF gives a control change status byte (channel 1 is 0xB0). Controller
                // 123 with value 0 is the standard MIDI All Notes Off message.
                buffer[0] = (byte) (canalMidiSalida + 0xAF);
                buffer[1] = (byte) (notaNum & 0xff);
                buffer[2] = (byte) (velocidad2 & 0xff);
                int numBytes = 3;
                try {
                    puertoEntrada.send(buffer,0,numBytes);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }


        public void enviaPitchMac(int firstByte, int secondByte){
            if(puertoEntrada!=null&&midiOutActivado) {
                byte[] buffer = new byte[32];

                // Adding 0xDF gives a pitch bend status byte (channel 1 is 0xE0). The first data
                // byte is the low 7 bits and the second is the high 7 bits.
                buffer[0] = (byte) (canalMidiSalida + 0xDF);
                buffer[1] = (byte) (firstByte & 0xff);
                buffer[2] = (byte) (secondByte & 0xff);
                int numBytes = 3;
                try {
                    puertoEntrada.send(buffer,0,numBytes);
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        }

    }

}
