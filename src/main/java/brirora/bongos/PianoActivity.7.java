package brirora.bongos;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import brirora.lib.exploradorficheros.ExploradorFicherosInicializador;
import brirora.lib.metronome.Metronome;
import brirora.lib.notificaciones.NotificacionHelper;
import brirora.lib.social.ParametrosSociales;
import brirora.lib.social.Social;
import brirora.piano.solo.hd.R;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.ads.AdView;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONObject;

import utilidades.ConstantesYBancos;
import utilidades.Cuadrado;
import utilidades.JSONParametros;
import utilidades.VolleySingleton;

public class PianoActivity extends AppCompatActivity implements View.OnClickListener {

    int[] notasActivas;
    int[] ordenRedes;
    final int maxPitchSteps;
    JSONParametros parametrosJson;
    String destinationPackageName;
    String crossImageUrl;
    boolean imageSaved,clickEnCross,vibracionActivada;
    int modoActual;
    Boolean appInstalled;//la app destino esta instalada
    private Handler uiHandler;
    private boolean reanudado;
    long lastDownloadTime;
    Boolean modoMayorActivo,anuncioBloqueado,pianoAcordesActivo,billingConectado;
    DrawerLayout drawerLayout;
    float factorEscala;
    MidiIn midiIn;
    ClaseMidi midiPlayer;
    String cadenaSettingsMidi;
    boolean abiertoSettingsMidi;
    Metronome metronome;
    int alto;
    int bajo;
    int duracionVibracion;
    boolean enPausa;
    Cuadrado[] teclasBlancasVisibles;
    Cuadrado[] lowerKeysRight;
    NotificacionHelper notificacionHelper;
    ToggleButton metronomeToggle;
    AdView adView;
    ToggleButton playToggle,recordToggle;
    ToggleButton sustainToggle;
    int percentageFinal;
    Efectos efectos;
    int canal;
    int anuncioInicialNuevo;
    int horasEntreDescargas;
    int keyCount;
    int[] leftPointerIds;
    int lastStatusCode;
    int lastStatusCount;
    ImageView [] imagenesTeclasNormales;
    ImageView [] imagenesTeclasSegun;
    ImageView [] imagenesAcordesMayores;
    ImageView [] imagenesAcordesMenores;
    MyApplication app;
    boolean midiOutActivado,escuchaMidiActiva;
    /**
     * These are overwritten in every onResume from preferences whose defaults differ (60000,
     * 30000, 20000), so these initial values apply only before the first resume. Being static,
     * they are shared by all instances.
     */
    static long tiempoSinAnuncios=75000,adFreeDurationFinal=45000,adFreeDurationInitial=20000;
    Boolean haVotado;
    long lastActivityMs=0;
    int indiceRed;
    int adShowCount;
    @Override
    protected void onPause()
    {
        // enPausa is set first so other code sees the paused state before teardown begins.
        enPausa=true;
        // Stops every note held through MIDI input so none keeps sounding while the activity is
        // paused.
        if(midiIn!=null)
            midiIn.paraTodasNotasMac();
        // Whichever of playback or recording is active is switched off, and the other toggle is
        // re-enabled, so neither is left half-running across the pause.
        if(anuncioBloqueado){
            anuncioBloqueado=false;
            playToggle.setChecked(false);
            recordToggle.setEnabled(true);
            // Leftover pressed-key images are cleared after a 250 ms delay.
            quitaTeclasRemanentesConDelay(250);

        }
        if(modoMayorActivo){
            modoMayorActivo=false;
            recordToggle.setChecked(false);
            playToggle.setEnabled(true);
        }
        // Audio teardown runs through app.ejecutaTask. efectos is cleared in the same task, so
        // onResume's task rebuilds it after the engine is back up.
        app.ejecutaTask(new Runnable() {
            @Override
            public void run() {
                midiPlayer.destruyeBass();
                efectos=null;
            }
        });
        if(metronome!=null)metronome.setEstaPlayingMetronome(false);
        metronomeToggle.setChecked(false);
        SharedPreferences ajustes = getSharedPreferences("Preferencias",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor= ajustes.edit();
        // Unboxing haVotado relies on onResume having set it from preferences first.
        editor.putBoolean("havotado",haVotado);
        editor.apply();
        if(adView!=null)adView.pause();
        if(notificacionHelper!=null){
            notificacionHelper.actualizarUltimoUso();
            notificacionHelper.inicializaComprobacionIntervalos();
        }
        super.onPause();
    }
    @Override
    protected void onResume()
    {
        super.onResume();
        if(notificacionHelper!=null){
            notificacionHelper.actualizarUltimoUso();
            notificacionHelper.inicializaComprobacionIntervalos();
        }
        // Order matters: start the engine, create the stream, load the sound, then build effects
        // for the current instrument index, and resume the stream only if it is not already
        // running.
        app.ejecutaTask(new Runnable() {
            @Override
            public void run() {
                if(!midiPlayer.isBassStarted()) midiPlayer.inicializaBass();
                midiPlayer.creaStreamToques();
                inicializaSonido();
                efectos=new Efectos(midiPlayer.indiceInstrumento,PianoActivity.this);
                efectos.ponTodosEfectos();
                if(midiPlayer.estaIniciadoStreamToques()!=1) midiPlayer.reanudaStramToques();
            }
        });
        reanudado=false;
        sustainToggle.setChecked(false);
        abiertoSettingsMidi=false;
        if(adView!=null) adView.resume();
        SharedPreferences ajustes = getSharedPreferences("Preferencias",
                Context.MODE_PRIVATE);
        canal = ajustes.getInt("selectorCanal",1);
        escuchaMidiActiva=ajustes.getBoolean("checkMidiIn", true);
        midiOutActivado=ajustes.getBoolean("checkMidiOut",true);
        // Settings are reloaded on every resume, so changes made in SettingsGeneral or
        // SettingsMidi apply on return.
        lastActivityMs = ajustes.getLong("tiempo_anuncio",0);
        enPausa=false;
        tiempoSinAnuncios=ajustes.getLong("t_sin_anuncios",60000);
        adFreeDurationFinal=ajustes.getLong("t_sin_anuncios_final",30000);
        adFreeDurationInitial=ajustes.getLong("t_sin_anuncios_inicial",20000);
        indiceRed = ajustes.getInt("porcentaje",100);
        percentageFinal = ajustes.getInt("porcentaje_final",100);
        // ordenRedes and notasActivas must be allocated with at least five slots before onResume.
        // Keys pos0 to pos4 fill the first, pos5 to pos9 the second, and -1 marks an empty slot.
        ordenRedes[0] = ajustes.getInt("pos0",alto);
        ordenRedes[1] = ajustes.getInt("pos1",bajo);
        ordenRedes[2] = ajustes.getInt("pos2",-1);
        ordenRedes[3] = ajustes.getInt("pos3",-1);
        ordenRedes[4] = ajustes.getInt("pos4",-1);
        notasActivas[0] = ajustes.getInt("pos5",bajo);
        notasActivas[1] = ajustes.getInt("pos6",alto);
        notasActivas[2] = ajustes.getInt("pos7",-1);
        notasActivas[3] = ajustes.getInt("pos8",-1);
        notasActivas[4] = ajustes.getInt("pos9",-1);
        anuncioInicialNuevo=ajustes.getInt("anuncio_inicial_nuevo",0);
        crossImageUrl = ajustes.getString("direccionImagen", "");
        destinationPackageName = ajustes.getString("direccionAplicacionGP", "");
        imageSaved = ajustes.getBoolean("decodificadaImagen", false);
        clickEnCross = ajustes.getBoolean("clickEnCross", false);
        appInstalled = ajustes.getBoolean("tieneInstaladaAppDestino", false);
        lastDownloadTime = ajustes.getLong("t_ultima_descarga_servidor", 0);
        haVotado=ajustes.getBoolean("havotado",false);
        estableceVisibilidadModos(ajustes.getInt("selected_mode",0));
        vibracionActivada = ajustes.getBoolean("estadoVibracion", false);
        duracionVibracion = ajustes.getInt("valorVibracion", 25);
        // adShowCount grows by one on every resume.
        adShowCount++;
    }
    @Override
    public void onWindowFocusChanged(boolean hasFocus){
        super.onWindowFocusChanged(hasFocus);
        // Esto se llama cuando la ventana obtiene el foco (despues de onResume())
        if(hasFocus){
            // This runs on every focus gain, not once per resume, for example again after a dialog
            // closes.
            scheduleInitDelayed();
        }
    }
    public void pideDatosServidor() {
        // --- Validar si ya se descargó recientemente ---
        SharedPreferences prefs = getSharedPreferences("Preferencias", MODE_PRIVATE);
        // The timestamp is read again from preferences instead of trusting the field, so the
        // latest stored value decides.
        lastDownloadTime = prefs.getLong("t_ultima_descarga_servidor", 0);

        // Convertir horas a milisegundos
        if (System.currentTimeMillis() - lastDownloadTime < horasEntreDescargas * 3600000) {
            // Skips the request while fewer than horasEntreDescargas hours have passed since the
            // last stored download time, e.g. 6 hours gives a 21,600,000 ms window.
            return;
        }
        // URL de solicitud Parametros
        String url="https://www.config-server.example/apps_config/json/piano.json";
        // Cuerpo JSON de la petición
        JSONObject jsonParams = new JSONObject();
        // Crear petición GET
        JSONObject[] ultimaRespuesta = new JSONObject[1];
        JsonObjectRequest jsonRequest = new JsonObjectRequest(

                Request.Method.GET,
                url,
                jsonParams,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonResponse) {
                        handleServerResponse(jsonResponse);
                        ultimaRespuesta[0] = jsonResponse;
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        try {
                            NetworkResponse response = error.networkResponse;
                        } catch (Exception e2) {
                        }
                    }
                }
        ) {
            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8" + getParamsEncoding();
            }
            @Override
            public Map getHeaders() {
                Map headers = new HashMap();
                headers.put("Content-Type", "application/json; charset=utf-8");
                headers.put("Accept", "application/json");
                return headers;
            }
        };
        // Volley adds timeout times multiplier after each failure, so with 1 retry and multiplier
        // 1 the first try waits 30 s and the retry 60 s, about 90 s at most.
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(
                30000, // timeout en milisegundos
                1, // número de reintentos
                1f // multiplicador para reintentos
        ));
        // With caching off, every request that passes the time check reaches the server.
        jsonRequest.setShouldCache(false);
        // Agregar a la cola de Volley
        VolleySingleton.getInstance(this).addToRequestQueue(jsonRequest);
    }
    /**
     * Indices at or above keyCount are ignored. The tag records which drawable is shown.
     */
    public void ponImagenTeclaNormal(int tecla) {
        if (tecla >= keyCount)
            return;
        if (dimeSiTeclaNegra(tecla)) {
            imagenesTeclasNormales[tecla].setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                    R.drawable.tecla_negra_grande, getTheme()));
            imagenesTeclasNormales[tecla].setTag(R.drawable.tecla_negra_grande);
        } else {
            imagenesTeclasNormales[tecla].setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                    R.drawable.tecla_blanca_grande, getTheme()));
            imagenesTeclasNormales[tecla].setTag(R.drawable.tecla_blanca_grande);
        }
    }
    /**
     * mayor selects both the row (major or minor chord images) and the drawable. Black and white
     * keys get different images.
     */
    public void ponImagenTeclaNormalAcordes(int tecla,boolean mayor) {
        if (tecla >= keyCount)
            return;
        if(mayor){
            if (dimeSiTeclaNegra(tecla)) {
                imagenesAcordesMayores[tecla].setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                        R.drawable.tecla_acorde_mayor_negra, getTheme()));
                imagenesAcordesMayores[tecla].setTag(R.drawable.tecla_acorde_mayor_negra);
            } else {
                imagenesAcordesMayores[tecla].setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                        R.drawable.tecla_acorde_mayor, getTheme()));
                imagenesAcordesMayores[tecla].setTag(R.drawable.tecla_acorde_mayor);
            }
        }
        else{
            if (dimeSiTeclaNegra(tecla)) {
                imagenesAcordesMenores[tecla].setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                        R.drawable.tecla_acorde_menor_negra, getTheme()));
                imagenesAcordesMenores[tecla].setTag(R.drawable.tecla_acorde_menor_negra);
            } else {
                imagenesAcordesMenores[tecla].setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                        R.drawable.tecla_acorde_menor, getTheme()));
                imagenesAcordesMenores[tecla].setTag(R.drawable.tecla_acorde_menor);
            }
        }
    }
    public void ponImagenTeclaNormalSegun(int tecla) {
        if (tecla >= keyCount)
            return;
        if (dimeSiTeclaNegra(tecla)) {
            imagenesTeclasSegun[tecla].setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                    R.drawable.tecla_negra_grande, getTheme()));
            imagenesTeclasSegun[tecla].setTag(R.drawable.tecla_negra_grande);
        } else {
            imagenesTeclasSegun[tecla].setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                    R.drawable.tecla_blanca_grande, getTheme()));
            imagenesTeclasSegun[tecla].setTag(R.drawable.tecla_blanca_grande);
        }
    }
    /**
     * When formaBool is false, only one row is redrawn, the normal row if qwertyActivoBoolean is
     * set, else the second row. When it is true, both rows are redrawn, with the play variant if
     * itemSeleccionado is 1 and playb otherwise.
     */
    public void ponImagenTeclaPresionada(int tecla,boolean formaBool,int itemSeleccionado, boolean qwertyActivoBoolean ) {
        if (tecla >= keyCount)
            return;
        if (dimeSiTeclaNegra(tecla)) {
            if(!formaBool){
                if(qwertyActivoBoolean) imagenesTeclasNormales[tecla].setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                        R.drawable.tecla_negra_grande_pres, getTheme()));
                else imagenesTeclasSegun[tecla].setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                        R.drawable.tecla_negra_grande_pres, getTheme()));
            }
            else{
                if(itemSeleccionado==1){
                    imagenesTeclasNormales[tecla].setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                            R.drawable.tecla_negra_grande_pres_play, getTheme()));
                    imagenesTeclasSegun[tecla].setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                            R.drawable.tecla_negra_grande_pres_play, getTheme()));
                }
                else{
                    imagenesTeclasNormales[tecla].setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                            R.drawable.tecla_negra_grande_pres_playb, getTheme()));
                    imagenesTeclasSegun[tecla].setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                            R.drawable.tecla_negra_grande_pres_playb, getTheme()));
                }
            }
        } else {
            if(!formaBool) {
                if(qwertyActivoBoolean)imagenesTeclasNormales[tecla].setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                        R.drawable.tecla_blanca_grande_pres, getTheme()));
                else imagenesTeclasSegun[tecla].setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                        R.drawable.tecla_blanca_grande_pres, getTheme()));
            }
            else{
                if(itemSeleccionado==1){
                    imagenesTeclasNormales[tecla].setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                            R.drawable.tecla_blanca_grande_pres_play, getTheme()));
                    imagenesTeclasSegun[tecla].setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                            R.drawable.tecla_blanca_grande_pres_play, getTheme()));
                }
                else{
                    imagenesTeclasNormales[tecla].setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                            R.drawable.tecla_blanca_grande_pres_playb, getTheme()));
                    imagenesTeclasSegun[tecla].setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                            R.drawable.tecla_blanca_grande_pres_playb, getTheme()));
                }
            }
        }
        // Every pressed variant gets this same tag, so code that reads the tag learns only that
        // the key is pressed, not its colour, play variant or which row was drawn.
        imagenesTeclasNormales[tecla].setTag(R.drawable.tecla_blanca_grande_pres);//mismo tag en todos los casos
        imagenesTeclasSegun[tecla].setTag(R.drawable.tecla_blanca_grande_pres);
    }
    /**
     * mayor alone decides which chord row and pressed drawable are used.
     */
    public void ponImagenTeclaPresionadaAcordes(int tecla,boolean formaBool,int itemSeleccionado,boolean mayor) {
        if (tecla >= keyCount)
            return;
        if(mayor){
            imagenesAcordesMayores[tecla].setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                    R.drawable.tecla_acorde_mayor_presionada, getTheme()));
            imagenesAcordesMayores[tecla].setTag(R.drawable.tecla_acorde_mayor_presionada);
        }
        else{
            imagenesAcordesMenores[tecla].setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                    R.drawable.tecla_acorde_menor_presionada, getTheme()));
            imagenesAcordesMenores[tecla].setTag(R.drawable.tecla_acorde_menor_presionada);
        }
    }
    public void procesaPulsacionNavigation(int itemId){
        // The drawer closes before any action, so dialogs and new screens open over the keyboard.
        drawerLayout.closeDrawer(GravityCompat.START);
        Intent tmp;
        switch(itemId){
            case R.id.comprar:{
                // Purchases are offered only once billing is connected; otherwise the user is told
                // to update Google Play Services.
                if(billingConectado){
                    showVipPrompt();
                }
                else{
                    Toast.makeText(getApplicationContext(),"Please, update Google Play Services in order to purchase items",Toast.LENGTH_SHORT).show();
                }
            }
            break;
            case R.id.importarSF:{
                ExploradorFicherosInicializador ficherosInicializador = new ExploradorFicherosInicializador
                        (this,getResources().getString(R.string.importar_soundfont),new String[]{"sf2"},true,false,"",765);
                ficherosInicializador.muestraVentanaExplorador();
            }
            break;
            case R.id.midiIn: {
                abiertoSettingsMidi = true;
                Intent myIntent = new Intent(PianoActivity.this,SettingsMidi.class);
                // abiertoSettingsMidi marks that the MIDI settings screen was opened. onResume
                // clears it on return.
                myIntent.putExtra("cadenaPasarSettingsMidi", cadenaSettingsMidi);
                startActivityForResult(myIntent, 769);
            }
            break;
    		case R.id.settings:{//abre el activity settings
                tmp = new Intent(this,SettingsGeneral.class);
                startActivityForResult(tmp,770);
            }
			break;
            case R.id.playbackSpeed: {
                final String[] opciones={"0.25X","0.5X","0.75X","1X","1.25X","1.5X","2X"};
                SharedPreferences ajustes = getSharedPreferences("Preferencias",
                        Context.MODE_PRIVATE);
                // The stored default 3 matches none of the options, so on first use
                // indiceValorActual stays -1 and no item is preselected.
                float velocidadActual=ajustes.getFloat("velocidadReproduccion",3);
                int indiceValorActual=-1;
                for(int i=0,tamaño=opciones.length;i<tamaño;i++){
                    // Exact float comparison works because stored speeds are always parsed from
                    // these same strings.
                    if(Float.valueOf(opciones[i].replace("X",""))==velocidadActual)
                        indiceValorActual=i;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setSingleChoiceItems(opciones, indiceValorActual, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SharedPreferences ajustes1 = getSharedPreferences("Preferencias",
                                Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = ajustes1.edit();
                        // Stores the numeric speed, e.g. "1.25X" is saved as 1.25.
                        editor.putFloat("velocidadReproduccion",Float.valueOf(opciones[which].replace("X","")));
                        editor.apply();
                        midiPlayer.ponVelocidad(Float.valueOf(opciones[which].replace("X","")));
                        dialog.dismiss();
                    }
                });
                builder.show();
            }
            break;
    		case R.id.social:{
        	    ParametrosSociales sociales=new ParametrosSociales();
                Social compartidor=new Social(this,sociales,ConstantesYBancos.claveDeterminarVotarSocial);
                compartidor.muestraSocial(359);
            }
        	break;
	    }
    }
    /**
     * Touch handler for the major-chord row. It does nothing unless chord mode is on and the
     * visible keys are set up.
     */
    public boolean procesaPulsacionPianoAcordesMayores(View v, MotionEvent evento) {
        if(!pianoAcordesActivo|| teclasBlancasVisibles==null)
            return false;
        // ACTION_MASK strips the pointer index bits, so extra fingers arrive as
        // ACTION_POINTER_DOWN/UP, match no branch here and fall through to the final return.
        int action=(evento.getAction()&MotionEvent.ACTION_MASK);
        int pointerIndex=evento.getActionIndex();
        int teclaPulsada;
        if(action==MotionEvent.ACTION_DOWN){
            teclaPulsada=dameTeclaEvento((int)evento.getX(pointerIndex),(int)evento.getY(pointerIndex),true,false);
            // A touch that lands on no key (-1) is left unconsumed.
            if(teclaPulsada!=-1){
                midiPlayer.tocaAcorde(teclaPulsada,true,true);
                vibraTecla();
                ponImagenTeclaPresionadaAcordes(teclaPulsada,false, 0, true);
                lastStatusCode=teclaPulsada;

                return true;
            }
            else
                return false;
        }
        else if(action==MotionEvent.ACTION_UP){
            // On release, the chord at the key under the lifting pointer is stopped and its image
            // restored.
            teclaPulsada=dameTeclaEvento((int)evento.getX(pointerIndex),(int)evento.getY(pointerIndex),true,false);
            if(teclaPulsada!=-1){
                ponImagenTeclaNormalAcordes(teclaPulsada,true);
                midiPlayer.paraAcorde(teclaPulsada,true,true);
                for (int c = 0, tamaño = leftPointerIds.length; c < tamaño; c++)
                    lastStatusCode = -1;
            }
            return false;
        }
        else if(action==MotionEvent.ACTION_MOVE){
            teclaPulsada=dameTeclaEvento((int)evento.getX(0),(int)evento.getY(0),true,false);//tecla bajo el primer puntero
            // When the first pointer leaves the held key, that chord is stopped and tracking is
            // cleared. Sliding onto another key does not start a new chord; only a fresh
            // ACTION_DOWN does.
            if(teclaPulsada!=lastStatusCode){
                if(lastStatusCode!=-1){
                    ponImagenTeclaNormalAcordes(lastStatusCode,true);
                    midiPlayer.paraAcorde(lastStatusCode,true,true);
                }
                lastStatusCode=-1;
                return false;
            }
            return true;

        }
        // Any other action is consumed without changing sound or key images.
        return true;
    }
    //menores mismo proceso
    public boolean procesaPulsacionPianoAcordesMenores(View v, MotionEvent evento) {
        if(!pianoAcordesActivo|| teclasBlancasVisibles==null)
            return false;
        int action=(evento.getAction()&MotionEvent.ACTION_MASK);
        int pointerIndex=evento.getActionIndex();
        int teclaPulsada;
        if(action==MotionEvent.ACTION_DOWN){
            teclaPulsada=dameTeclaEvento((int)evento.getX(pointerIndex),(int)evento.getY(pointerIndex),true,false);
            if(teclaPulsada!=-1){
                midiPlayer.tocaAcorde(teclaPulsada,false,true);
                vibraTecla();
                ponImagenTeclaPresionadaAcordes(teclaPulsada,false, 0, false);
                // The minor row tracks its held key in lastStatusCount, separate from
                // lastStatusCode for the major row, so one chord in each row can sound at once.
                lastStatusCount=teclaPulsada;

                return true;
            }
            else
                return false;
        }
        else if(action==MotionEvent.ACTION_UP){
            teclaPulsada=dameTeclaEvento((int)evento.getX(pointerIndex),(int)evento.getY(pointerIndex),true,false);
            if(teclaPulsada!=-1){
                ponImagenTeclaNormalAcordes(teclaPulsada,false);
                midiPlayer.paraAcorde(teclaPulsada,false,true);
                for (int c = 0, tamaño = leftPointerIds.length; c < tamaño; c++)
                    lastStatusCount = -1;
            }
            return false;
        }
        else if(action==MotionEvent.ACTION_MOVE){
            teclaPulsada=dameTeclaEvento((int)evento.getX(0),(int)evento.getY(0),true,false);//tecla bajo el primer puntero
            if(teclaPulsada!=lastStatusCount){
                if(lastStatusCount!=-1){
                    ponImagenTeclaNormalAcordes(lastStatusCount,false);
                    midiPlayer.paraAcorde(lastStatusCount,false,true);
                }
                lastStatusCount=-1;
                return false;
            }
            return true;
        }
        return true;
    }
}
