package brirora.bongos;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import brirora.piano.solo.hd.R;
import com.batalmid.mid.MidiFile;
import com.batalmid.mid.MidiTrack;
import com.batalmid.mid.event.Controller;
import com.batalmid.mid.event.NoteOff;
import com.batalmid.mid.event.NoteOn;
import com.batalmid.mid.event.PitchBend;
import com.batalmid.mid.event.meta.Tempo;
import com.batalmid.mid.event.meta.TimeSignature;
import com.un4seen.bass.BASS;
import com.un4seen.bass.BASSMIDI;
import com.un4seen.bass.BASS_FX;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;

import utilidades.ConstantesYBancos;

public  class PianoActivity extends AppCompatActivity implements View.OnClickListener {
	 ClaseMidi midiPlayer;
	 MyApplication app;
	 int keyCount;
	 MidiIn midiIn;
	 
	 int pendiente;
	 int modoActual;
	 float anchoTecla;
	 
	 private boolean reanudado;
	 
	  public class ClaseMidi {

	    int indiceInstrumento = 0,canal = 0,
				canalAnterior=0;
	    private int bancoActual = 1;
	    private boolean grabando = false;
	    private int tipoNota = 0;
	    private int tipoNotaAcordeA = 1;
		private int tipoNotaAcordeB = 2;
		private int canalAcordeA = 5;
		private int canalAcordeB = 6;
		boolean sinSonido=false;
		BASSMIDI.BASS_MIDI_FONTEX[] fuentesSonido;
		BASSMIDI.MIDIFILTERPROC filtroMidi=new BASSMIDI.MIDIFILTERPROC() {

			@Override
			public boolean MIDIFILTERPROC(int handle, int track, BASSMIDI.BASS_MIDI_EVENT event, boolean seeking,Object user) {
				// The filter is installed only on the playback stream. Returning true lets
				// BASSMIDI play the event, and returning false drops it. Event types not handled
				// below are dropped.
				if(handle==canal){
				if (event.event==1)
				{
				   // Chord channels are never played directly. Their notes go through
				   // tocaAcorde/paraAcorde, and the original event is dropped.
				   if (event.chan==canalAcordeA || event.chan==canalAcordeB){
				   // A note event with velocity (high byte) 0 is a release. The low byte is the
				   // key.
				   if (BASS.Utils.HIBYTE(event.param)>0){
					if (event.chan==canalAcordeA){
					tocaAcorde(BASS.Utils.LOBYTE(event.param),true,false);}
					else{
					tocaAcorde(BASS.Utils.LOBYTE(event.param),false,false);}
					// Chord notes map to key index note-12, and playback notes map to note-24.
					// Images change only for indexes 0..keyCount+24.
					if (BASS.Utils.LOBYTE(event.param)-12>=0 && BASS.Utils.LOBYTE(event.param)-12<=keyCount+24){
					if (event.chan==canalAcordeA){
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								ponImagenTeclaPresionadaAcordes(BASS.Utils.LOBYTE(event.param)-12,true,track,true);
							}
						});}
					else{
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								ponImagenTeclaPresionadaAcordes(BASS.Utils.LOBYTE(event.param)-12,true,track,false);
							}
						});}
						}
					
					}else{
					if (event.chan==canalAcordeA){
					paraAcorde(BASS.Utils.LOBYTE(event.param),true,false);}
					else{
					paraAcorde(BASS.Utils.LOBYTE(event.param),false,false);}
					if (BASS.Utils.LOBYTE(event.param)-12>=0 && BASS.Utils.LOBYTE(event.param)-12<=keyCount+24){
					if (event.chan==canalAcordeA){
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ponImagenTeclaNormalAcordes(BASS.Utils.LOBYTE(event.param)-12,true);
						}
					});}else{
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ponImagenTeclaNormalAcordes(BASS.Utils.LOBYTE(event.param)-12,false);
						}
					});}}
					
					}
					return false;}
				else{ 
					  if (BASS.Utils.HIBYTE(event.param)>0){
				      PianoActivity.this.midiIn.enviaNotaOn(BASS.Utils.LOBYTE(event.param)-24, BASS.Utils.HIBYTE(event.param));
				      }else{
					  PianoActivity.this.midiIn.enviaNotaOff(BASS.Utils.LOBYTE(event.param)-24);
				      }
				      if (BASS.Utils.LOBYTE(event.param)-24>=0 && BASS.Utils.LOBYTE(event.param)-24<=PianoActivity.this.keyCount+24)
				      {
					  if (BASS.Utils.HIBYTE(event.param)>0){
						  final int nota = BASS.Utils.LOBYTE(event.param)-24;
						  runOnUiThread(new Runnable() {
							  @Override
							  public void run() {
								  ponImagenTeclaPresionada(nota,true,track,false);
							  }
						  });
					  }
					  else
					  {
						  final int nota=BASS.Utils.LOBYTE(event.param)-24;
						  runOnUiThread(new Runnable() {
							  @Override
							  public void run() {
								  ponImagenTeclaNormal(nota);
								  ponImagenTeclaNormalSegun(nota);
							  }
						  });
					  }
				      }
				      // While sustain is held, the release still reaches midiIn and the key image,
				      // but it is dropped from the stream so the note keeps sounding.
				      if (BASS.Utils.HIBYTE(event.param)==0 && sinSonido)//ha llegado un evento note off y tenemos sustain
					  {
					  ConstantesYBancos.Logg("Se manda parar la nota ");
					  return false;
					  }
				      return true;
				      }//else acorde
				}//if note
				else if (event.event==15){
				// The flag tracks the incoming sustain state. The event is then dropped so only
				// the filter's own release handling applies.
				if (event.param>0){
				sinSonido=true;}else{sinSonido=false;}
				Log.d("AAA","evento sustain "+sinSonido);
				return false;

			}
				  else if (event.event==4){
				  return true;}
				else if (event.event==62){
				 return true;}
				else if (event.event==64){
				Log.d("AAA","evento control parar todas notas");
				return true;
			}
				else if (event.event==18){
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
					// Notes off resets the images of every key, 0..keyCount-1.
					for (int i=0;i<keyCount;i++){
					ponImagenTeclaNormal(i);
					ponImagenTeclaNormalSegun(i);
					}
					}
					});
				ConstantesYBancos.Logg("Evento notes OFF "+event.chan);
				return true;}
				else {
					ConstantesYBancos.Logg("Evento "+event.event);
				}
			}
			return false;
			}
		};
		long marcaTiempo = 0;
	    private long tiempoTranscurrido() { return System.currentTimeMillis() - marcaTiempo;}
		private void reiniciaMarcaTiempo() {
			marcaTiempo = System.currentTimeMillis();
		}
	    private MidiTrack pistaCabecera;
		private MidiTrack pistaAcompanamiento;

	    public void agregaNotaFicheroMidi( int numeroTecla, int tipoNota) {
	        // tipoNota 0 maps to channel 0 and tipoNotaAcordeA (1) maps to channel 5. Any other
	        // value maps to channel 6, matching the filter's chord channels.
	        final int canal =
	        (tipoNota == this.tipoNota) ? 0 : (tipoNota == tipoNotaAcordeA) ? canalAcordeA : canalAcordeB;

            // Elapsed ms becomes ticks at 480 per quarter with 500 ms per quarter, i.e. 120 BPM.
            // For example, 1000 ms gives 960 ticks.
            final long tiempo = (long) (tiempoTranscurrido() * 480f / 500F);
			final int velocidadTecla = 127;
			final NoteOn noteOn = new NoteOn(tiempo, canal, numeroTecla, velocidadTecla);
	        pistaAcompanamiento.insertEvent(noteOn);

	    }
	    public void agregaNotaYVelocidadFicheroMidi(int numeroTecla , int banco,int velocidadTecla){
	        long tiempo = tiempoTranscurrido();
	        tiempo = (long) (tiempo * 480F / 500F);
	        int canal =  0;
			final NoteOn noteOn = new NoteOn(tiempo, canal, numeroTecla, velocidadTecla);
	        pistaAcompanamiento.insertEvent(noteOn);
	    }
public void agregaPedalFichero(int canalPedal ,int valorPedal,boolean pulsado){
	 long tiempo=0;
	 if (!pulsado){
	tiempo = tiempoTranscurrido();
	        tiempo = (long) (tiempo * 480F / 500F);
	         }
		else{tiempo=25L;}
	 // Controller 64 is the MIDI sustain (damper) pedal.
	 final int CONTROL_PEDAL = 64;
	 Controller controlPedal =
	 new Controller(tiempo,  canalPedal , CONTROL_PEDAL, valorPedal);
	 pistaAcompanamiento.insertEvent(controlPedal);
	 ConstantesYBancos.Logg("se inserta pedal en fichero");
	}

public void agregaPitchFichero(int canal , int val, int p){
    long tiempo = tiempoTranscurrido();
    tiempo = (long) (tiempo * 480F / 500F);
    PitchBend pitchBend = new PitchBend(tiempo, canal , val, p);
    pistaAcompanamiento.insertEvent(pitchBend);
}
public void cambiaPedal(boolean pulsado,boolean pedalReanudado){
int id=0;
 // The pedal is either fully down (127) or up (0).
 if (pulsado)
  { id = 127;} 
 BASSMIDI.BASS_MIDI_StreamEvent(indiceInstrumento,tipoNota,15, id);
 ConstantesYBancos.Logg("Pedal "+id);
 if (estaGrabando())
  {
  agregaPedalFichero(tipoNota, id,pedalReanudado);
  ConstantesYBancos.Logg("grabamos pedal en fichero "+id);
  }
}
public void cambiaPitch(int val ,int p , int canal){
    // MAKEWORD puts val in the low byte and p in the high byte, then the result is halved. For
    // example, val 0 and p 64 give 16384, which halves to 8192.
    int id=BASS.Utils.MAKEWORD(val,p);
	id = id / 2;
  Log.d("AAA","pitch es "+id+" / "+val+" / "+p);
	BASSMIDI.BASS_MIDI_StreamEvent(indiceInstrumento,canal, 4, id);
  if (estaGrabando()){
    // The recording stores the raw val/p pair on the tipoNota channel, whatever canal was passed.
    agregaPitchFichero(tipoNota, val , p);
  }
}

public void cargaFuenteToques(int indice)
{
	// The live stream is restarted if it is not playing, before the new font is attached.
	if (BASS.BASS_ChannelIsActive(indiceInstrumento)!=1)
	{
		BASS.BASS_ChannelPlay(indiceInstrumento, false);
	}
	String nombrefontejcmod
	= ConstantesYBancos.dameNombrePresetPorNumero(indice);
	ConstantesYBancos.Logg("nombre pack actual es "+nombrefontejcmod);
    int b = BASSMIDI.BASS_MIDI_FontInit(
				new BASS.Asset(getAssets(), nombrefontejcmod), 0);    BASSMIDI.BASS_MIDI_FONT[] fuentes = {new BASSMIDI.BASS_MIDI_FONT()};
    if (b != 0) {
      BASSMIDI.BASS_MIDI_FONT f = fuentes[0];
			f.font = b;
			f.preset = -1; // use all presets
			f.bank = 0;    // use default bank(s)
			BASSMIDI.BASS_MIDI_StreamSetFonts(0, fuentes, 1); // set default soundfont
	  BASSMIDI.BASS_MIDI_StreamSetFonts(indiceInstrumento, fuentes, 1); // apply to current stream
   }
	// The previous font is freed only after the new one is set on both the default and the live
	// stream. canalAnterior holds a font handle, not a channel.
	if (canalAnterior!=0)
    {
    BASSMIDI.BASS_MIDI_FontFree(canalAnterior);
    }
    ConstantesYBancos.Logg("numero de streams "+BASS.BASS_GetConfig(41));
    canalAnterior=b;
}
public void cargaFuenteToquesUsuario(String path,boolean acciones ){
	SharedPreferences preferences
    = getSharedPreferences("Preferencias", Context.MODE_PRIVATE);
                  final int reverb = preferences.getInt("valorReverb", 40);
                  final int chorus = preferences.getInt("valorChorus", 25);
                  final int transpose = preferences.getInt("valorTranspose", 0);
                  final int releasetime = preferences.getInt("valorRelease", 85);
	int hfont;
	File file=new File(path);
	if (!file.exists()){
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("sfusuario", "");
		editor.putBoolean("cargadoSFusuario", false);
		editor.apply();
		try{
			Toast.makeText(getApplicationContext(),getResources().getString(R.string.sf_no_existe)
					, Toast.LENGTH_SHORT).show();
		}catch (Exception e)
		{return;}
	}
	if (BASS.BASS_ChannelIsActive(indiceInstrumento)!=1)
{
	BASS.BASS_ChannelPlay(indiceInstrumento, false);
}
try{
	hfont=  BASSMIDI.BASS_MIDI_FontInit(path, 0);
}catch (OutOfMemoryError e){
	SharedPreferences.Editor editor = preferences.edit();
	editor.putString("sfusuario", "");
	editor.putBoolean("cargadoSFusuario", false);
	editor.apply();
	Toast.makeText(getApplicationContext(),getResources().getString(R.string.memoria)
			, Toast.LENGTH_SHORT).show();
	hfont = 0;}
fuentesSonido=new BASSMIDI.BASS_MIDI_FONTEX[1];
if (acciones){
int c=0;
	  // The first pass counts presets 0..126 in bank 0 to size the arrays. The second pass fills
	  // names and preset numbers at the same positions.
	  for (int i=0;i<127;i++){
		  if (BASSMIDI.BASS_MIDI_FontGetPreset(hfont, i, 0)!=null){
			  c=c+1;
		  }
	  }
	  final int reverb0 = reverb;
	  final int chorus0 = chorus;
	  final int transpose0 = transpose;
	  final int releasetime0 = releasetime;
	  final int hfont0 = hfont;
	  final String[] presets0 = new String[c];
	  final int[] indices = new int[c];
	  c=0;
	  for (int i=0;i<127;i++){
		  if (BASSMIDI.BASS_MIDI_FontGetPreset(
				  hfont, i, 0)!=null){
			  presets0[c]=BASSMIDI.BASS_MIDI_FontGetPreset(hfont, i, 0);
			  indices[c]=i;
			  c=c+1;
		  }
	  }
	  AlertDialog.Builder builder = new AlertDialog.Builder(PianoActivity.this);
				  builder.setTitle(R.string.select_preset);
				  builder.setItems(presets0, new SoundFontChoiceListener(this
						  , hfont0, indices,path, presets0,reverb0
						  , chorus0, transpose0, releasetime0, hfont)
				  );
		  builder.show();} else {
		  final int reverb0 = reverb;
		  final int chorus0 = chorus;
		  final int transpose0 = transpose;
		  final int releasetime0 = releasetime;
		  final int hfont0 = hfont;
		 app.ejecutaTask(new Runnable() {
            @Override
            public void run() {
               SharedPreferences preferences
				= getSharedPreferences("Preferencias", Context.MODE_PRIVATE);
                // The preset last stored under "presetusuario" is applied without showing the
                // chooser.
                final int indice=preferences.getInt("presetusuario", 0);
                fuentesSonido[0]=new BASSMIDI.BASS_MIDI_FONTEX();
				fuentesSonido[0].font=hfont0;
				fuentesSonido[0].spreset=indice;
				fuentesSonido[0].sbank=0;
				fuentesSonido[0].dbank=  0;
				fuentesSonido[0].dpreset=0;
				fuentesSonido[0].dbanklsb=0;
				BASSMIDI.BASS_MIDI_StreamSetFonts(0,fuentesSonido,16777217);
				// set default soundfont
				BASSMIDI.BASS_MIDI_StreamSetFonts(indiceInstrumento, fuentesSonido,16777217); // apply to current stream
				midiPlayer.ponReverbMidi(reverb0, false);
				midiPlayer.ponChorusMidi(chorus0, false);
				  midiPlayer.ponTranspose(transpose0, false);
				  midiPlayer.ponReleaseTime(releasetime0, false);
// The old font is freed after the new one is set, then its handle is replaced.
BASSMIDI.BASS_MIDI_FontFree(canalAnterior);
	canalAnterior=hfont0;
            }
        });
	
  }
}
public void creaStreamToques(){
  // The live stream gets two MIDI channels, 0 and 1, which are tipoNota and bancoActual.
  int ch = BASSMIDI.BASS_MIDI_StreamCreate(2, 0, 0);
  indiceInstrumento= ch;
	BASS.BASS_ChannelSetAttribute(ch, 73736, 70f); // limit CPU usage to 70%
	BASS.BASS_ChannelSetAttribute(ch, 13, 0); 
	BASS.BASS_ChannelSetAttribute(ch, 73731, 130);
	BASS.BASS_ChannelPlay(ch, false);
	
}
public double dameDuracionInicial(){
	long b =BASS.BASS_ChannelGetLength(canal, BASS.BASS_POS_BYTE);
	double tiempo= BASS.BASS_ChannelBytes2Seconds(canal, b);
	return tiempo;
}
public long dameDuracionTicks(){
	return BASS.BASS_ChannelGetLength(canal, 2);
}
public long dameTickActual(){
	return BASS.BASS_ChannelGetPosition(canal, 2);
}
public void destruyeBass() {
    // Both streams are stopped and the font is freed before BASS itself is stopped and freed.
    paraStreamReproduccion();
    paraStreamToques();
    BASSMIDI.BASS_MIDI_FontFree(canalAnterior);
    if (!BASS.BASS_Stop()) return;
    if (!BASS.BASS_Free()) 	return;	
}
public int dimeNumeroTeclasGrabadas(){
	return pistaAcompanamiento.getSize();
}
public boolean estaGrabando(){
	return grabando;
}
public int estaIniciadoStreamToques(){
	return BASS.BASS_ChannelIsActive(indiceInstrumento);
}
public void grabaArchivoMidi(){
	
	long tiempo = tiempoTranscurrido();
    tiempo = (long) (tiempo * 480F / 500F);
    int canal = 0;
	// A closing NoteOff at the current time sets where the track ends.
	final NoteOff noteOff = new NoteOff(tiempo, canal, 0, 0);
    pistaAcompanamiento.insertEvent(noteOff);
    
    Date currentDate = new Date();
    SimpleDateFormat dateformat = new SimpleDateFormat("yyyyMMdd_HHmmss");
    String dateNowStr = dateformat.format(currentDate);
	
	MidiFile midiFile = new MidiFile(480);
	 midiFile.addTrack(pistaCabecera);
	  midiFile.addTrack(pistaAcompanamiento);
	  
	  // Files are named by the second they are saved, so two saves in the same second share a
	  // name.
	  File f = new File(PianoActivity.this.getFilesDir() + "//"  + dateNowStr + ".mid");
		try {
			midiFile.writeToFile(f);
			Toast.makeText(PianoActivity.this, R.string.file_saved,
                    Toast.LENGTH_SHORT).show();}
		catch (IOException e) { 
			e.printStackTrace();
			Toast.makeText(PianoActivity.this, R.string.error,
                    Toast.LENGTH_SHORT).show();}
		// Recording stops whether or not the write succeeded.
		grabando=false;
}
public void iniciaArchivoMidi(int val){
	
	  // Any previous recording is discarded. The header track gets 4/4 and a tempo of val BPM.
	  if (pistaCabecera!=null){
	    pistaCabecera = null;}
	  if (pistaAcompanamiento!=null){
		  pistaAcompanamiento = null;}
	    pistaCabecera = new MidiTrack();
	    pistaAcompanamiento = new MidiTrack();
	    TimeSignature ts = new TimeSignature();
		final int numerator = 4;
		final int denominator = 4;
		final int clocksPerMetronomeTick = 24;
		final int num32ndsPerQuarter = 8;
		ts.setTimeSignature(numerator, denominator, clocksPerMetronomeTick, num32ndsPerQuarter);

		Tempo t = new Tempo();
	    t.setBpm(val);
	    pistaCabecera.insertEvent(ts);
	    pistaCabecera.insertEvent(t);
	    // The clock is reset before recording starts, so the first event is timed from this call.
	    reiniciaMarcaTiempo();
	    grabando=true;
	    // A pedal already held, or a resumed session, is recorded at the start as pedal down.
	    if (reanudado){
		cambiaPedal(true,true);}
	    if (midiIn.pedalPulsado){
	    cambiaPedal(true,true);}
	}
public void iniciaStreamFichero(String nombre,boolean assets,boolean premium){
	sinSonido=false;
	if (assets){
		try {
			InputStream input;
			if (!premium){
				input = getAssets().open("music/"+nombre);}
			else {
				input = getAssets().open("musicpremium/"+nombre);}
			// The whole asset is read into memory. buffer.position() then gives the number of
			// bytes read, which is passed as the length.
			ByteBuffer buffer = ByteBuffer.allocate(input.available());
			while (input.available() > 0)
			{
				byte b = (byte) input.read();
				buffer.put(b);
			}
			input.close();
	    canal = BASSMIDI.BASS_MIDI_StreamCreateFile(buffer, 0, buffer.position(), 0, 0);
		BASS.BASS_ChannelSetAttribute(canal, 73731, 130);
		} catch (IOException e) {
			e.printStackTrace();
		}
	
}else{canal = BASSMIDI.BASS_MIDI_StreamCreateFile(getFilesDir() + "//" + nombre, 0, 0, 0, 0);
}
BASS.BASS_ChannelSetAttribute(canal, 13, 0);

try {
	// The filter is attached before play starts, so no event reaches the stream unfiltered.
	BASSMIDI.BASS_MIDI_StreamSetFilter(canal, false, filtroMidi, null);
} catch (Exception e) {}
BASS.BASS_ChannelPlay(canal, false);
BASS.BASS_ChannelSetSync(canal, BASS.BASS_SYNC_END|BASS.BASS_SYNC_MIXTIME,0, finSincro,0);

SharedPreferences preferences
	= getSharedPreferences("Preferencias", Context.MODE_PRIVATE);
final int reverb = preferences.getInt("valorReverb", 40);
final int chorus = preferences.getInt("valorChorus", 25);
final int transpose = preferences.getInt("valorTranspose", 0);
final int releasetime = preferences.getInt("valorRelease", 85);
midiPlayer.ponReverbMidi(reverb, true);
midiPlayer.ponChorusMidi(chorus, true);
midiPlayer.ponTranspose(transpose, true);
midiPlayer.ponReleaseTime(releasetime, true);
long tiempodur=BASS.BASS_ChannelGetLength(canal, BASS.BASS_POS_BYTE);
BASS.BASS_ChannelBytes2Seconds(canal, tiempodur);
}
public void inicializaBass() {
	BASS.BASS_SetConfig(27, 4);
	BASS.BASS_SetConfig(53, 4);
	BASS.BASS_SetConfig(62, -1);
			// If BASS fails to start on the default device at 44100 Hz, start and plugin loading
			// are skipped.
			if (!BASS.BASS_Init(-1,44100, 0)) return;
			BASS.BASS_Start();
			BASS.BASS_PluginLoad("libbassflac.so", 0);
BASS_FX.BASS_FX_GetVersion();
}
public boolean isBassStarted(){
	return BASS.BASS_IsStarted();
}
public void paraAcorde(int num,boolean uno,boolean octava){
	int sumo=0;
	if (octava){
	sumo=12;}
	BASSMIDI.BASS_MIDI_EVENT mid = new BASSMIDI.BASS_MIDI_EVENT();
	mid.event = 1;
	// Velocity 0 releases each note of the triad: root, root+4 (A) or root+3 (B), then root+7. For
	// example, root 60 gives 60, 64, 67 for A and 60, 63, 67 for B.
	mid.param =  BASS.Utils.MAKEWORD(num+sumo,0);
	int segundanota=0;
	if (uno){
	if (octava){segundanota=(num+4+sumo);}
	else{segundanota=(num+4);}}
	else{
	if (octava){segundanota=(num+3+sumo);}
	else{segundanota=(num+3);}
	}
	BASSMIDI.BASS_MIDI_EVENT mid2 = new BASSMIDI.BASS_MIDI_EVENT();
	mid2.event = 1;
	mid2.param =  BASS.Utils.MAKEWORD(segundanota,0);
	int tercernota=0;
	if (octava){tercernota=(num+7+sumo);}
	else{tercernota=(num+7);}
	BASSMIDI.BASS_MIDI_EVENT[] xx = {
			mid, mid2,
			new BASSMIDI.BASS_MIDI_EVENT()
	};
	xx[2].event = 1;
	xx[2].param =  BASS.Utils.MAKEWORD(tercernota,0);
	// With octava, the release goes to the live stream one octave up. Otherwise it goes to the
	// playback stream.
	if (octava){
	BASSMIDI.BASS_MIDI_StreamEvents(indiceInstrumento, bancoActual, xx, 3);}
	else{
	BASSMIDI.BASS_MIDI_StreamEvents(canal, bancoActual, xx, 3);}
	if (estaGrabando())
	{
	// Only the root note is written to the recording, on the chord's own channel.
	if (uno){
	paraNotaFicheroMidi(num+sumo,tipoNotaAcordeA);}
	else{
	paraNotaFicheroMidi(num+sumo,tipoNotaAcordeB);}
	}
}
public void paraNota( int numeroTecla) {
	// The key index becomes a MIDI note by adding 24. For example, index 36 becomes 60.
	numeroTecla=numeroTecla+24;
	// After a resume, the sound is not released, but the release is still recorded.
	if (!reanudado)
    {
    BASSMIDI.BASS_MIDI_StreamEvent(indiceInstrumento, bancoActual, 1, BASS.Utils.MAKEWORD(numeroTecla,0));
    }
	if (estaGrabando())
	{
        paraNotaFicheroMidi(numeroTecla, tipoNota);
    }
}
public void paraNotaDevice( int val,boolean suelto){
BASSMIDI.BASS_MIDI_StreamEvent(indiceInstrumento,bancoActual,1, BASS.Utils.MAKEWORD(val,0));
if (estaGrabando()){
paraNotaFicheroMidi(val, tipoNota);
}
}
public void paraNotaFicheroMidi(int numeroTecla,int tipoNota) {
    int canal  = (tipoNota == this.tipoNota) ? 0 : (tipoNota == tipoNotaAcordeA) ? canalAcordeA : canalAcordeB;
    long tiempo = tiempoTranscurrido();
    tiempo = (long) (tiempo * 480F / 500F);
	final NoteOff noteOff = new NoteOff(tiempo, canal, numeroTecla, 0);
    pistaAcompanamiento.insertEvent(noteOff);

}
public void paraStreamReproduccion() {
	  BASS.BASS_ChannelStop(canal);
	 BASS.BASS_StreamFree(canal);
	 
}
public void paraStreamToques() {
    BASS.BASS_ChannelStop(indiceInstrumento);
	}
 public void paraTodasNotas() {
    BASSMIDI.BASS_MIDI_StreamEvent(indiceInstrumento, bancoActual, 18, 0);
    if (grabando) {
    paraTodasNotasFicheroMidi(tipoNota); }
 }
 public void paraTodasNotasDevice(){
BASSMIDI.BASS_MIDI_StreamEvent(indiceInstrumento,bancoActual,18,0);
if (estaGrabando())
{
  paraTodasNotasFicheroMidi(tipoNota);
}
}
}

}
