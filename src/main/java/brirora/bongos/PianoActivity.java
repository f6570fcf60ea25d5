package brirora.bongos;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.AudioManager;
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
import android.os.SystemClock;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowMetrics;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import brirora.lib.bannervip.MuestraCartelVip;
import brirora.lib.exploradorficheros.ExploradorFicherosInicializador;
import brirora.lib.metronome.Metronome;
import brirora.lib.notificaciones.NotificacionEvento;
import brirora.lib.notificaciones.NotificacionHelper;
import brirora.lib.selectorinstrumento.ParametrosInstrumentos;
import brirora.lib.selectorinstrumento.SelectorInstrumento;
import brirora.lib.showcase.MaterialShowcaseSequence;
import brirora.lib.showcase.MaterialShowcaseView;
import brirora.lib.showcase.ShowcaseConfig;
import brirora.lib.social.ParametrosSociales;
import brirora.lib.social.Social;
import brirora.lib.splash.AnimationHelper;
import brirora.lib.splash.MyAnimationController;
import brirora.piano.solo.hd.R;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkInitializationConfiguration;
import com.batalmid.mid.MidiFile;
import com.batalmid.mid.MidiTrack;
import com.batalmid.mid.event.Controller;
import com.batalmid.mid.event.NoteOff;
import com.batalmid.mid.event.NoteOn;
import com.batalmid.mid.event.PitchBend;
import com.batalmid.mid.event.meta.Tempo;
import com.batalmid.mid.event.meta.TimeSignature;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.material.navigation.NavigationView;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.un4seen.bass.BASS;
import com.un4seen.bass.BASSMIDI;
import com.un4seen.bass.BASS_FX;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import org.json.JSONException;
import org.json.JSONObject;

import utilidades.ConstantesYBancos;
import utilidades.ControlVoto;
import utilidades.Cuadrado;
import utilidades.JSONParametros;
import utilidades.VolleySingleton;

/**
 * Implements View.OnClickListener so that one onClick switch serves every button registered with
 * setOnClickListener(this) in onCreate; a view registered that way whose id has no case, such as
 * contenedorAncho, does nothing on a click.
 */
public class PianoActivity extends AppCompatActivity implements View.OnClickListener {
	/**
	 * The mode values are stored under SELECTED_MODE_KEY and are also the row positions of the
	 * mode dialog in onClick (solo, auto chords, two pianos), so the dialog's which argument can
	 * be stored and passed to estableceVisibilidadModos unchanged.
	 */
	public static final int MODE_AUTOCHORDS = 1;
	public static final int MODE_DUAL_PIANO = 2;
	public static final int MODE_SOLO = 0;
	public static final String SELECTED_MODE_KEY = "selected_mode";
	static long longDelayMs = 75000L;
	static long mediumDelayMs = 45000L;
	static long shortDelayMs = 20000L;
	FrameLayout fondoRueda;
	AdSize adSize;
	FrameLayout layoutBotonesInferiores;
	AdView adView;
	NavigationView navigationView;
	FrameLayout adContainer;
	DrawerLayout drawerLayout;
	InterstitialAd anuncioAdmob;
	Button botonEfectos;
	Button botonDesplazarDerechaRapidoSegundo;
	int adHeightPx;
	/**
	 * Loaded in onResume from "checkMidiIn"; while it is false, MidiIn's receive handlers ignore
	 * notes, pedal and pitch bend coming from the device.
	 */
	boolean escuchaMidiActiva;
	/**
	 * Loaded in onResume from "checkMidiOut"; while it is false, MidiIn sends nothing to the
	 * device.
	 */
	boolean midiOutActivado;
	Button botonDesplazarIzquierda;
	FrameLayout ventanaBotonesTop;
	Button botonDesplazarIzquierdaSegundo;
	NotificacionHelper notificacionHelper;
	Button botonDesplazarDerechaRapido;
	Cuadrado[] teclas;
	Button botonInstrumento;
	Cuadrado[] teclasSegundo;
	Button botonDesplazarIzquierdaRapido;
	private MaxInterstitialAd anuncioMax;
	Cuadrado[] teclasAcordesMayores;
	Button botonDesplazarDerecha;
	Cuadrado[] teclasAcordesMenores;
	TextView[] textosNotas;
	TextView[] textosNotasSegundo;
	ToggleButton recordToggle;
	ToggleButton playToggle;
	Runnable tareaPendiente;
	Button botonDesplazarIzquierdaRapidoSegundo;
	Button botonPararNotas;
	Button botonDesplazarDerechaSegundo;
	Button botonModo;
	JSONParametros jsonParametros;
	/**
	 * Horizontal scroll containers of the two keyboards. The arrow buttons, scrollCentroPiano and
	 * desplazaTeclado move them, and getKeyOffsets reads their width and scroll position.
	 */
	MyHSV bigPianoScroll;
	MyHSV scrollPianoSegundo;
	String destinationPackageName;
	String crossImageUrl;
	/**
	 * Key images with one slot per key index from 0 to keyCount - 1, rebuilt by createKeyViews:
	 * the two keyboards here and the two chord rows below. Their tags record the drawable last set
	 * by the pon*Imagen* methods, which quitaTeclasRemanentes compares with the resting drawable.
	 */
	ImageView[] imagenesTeclasNormales;
	ImageView[] imagenesTeclasSegundo;
	ImageView[] imagenesAcordesMayores;
	ImageView[] imagenesAcordesMenores;
	private FirebaseAnalytics analytics;
	private MyAnimationController animationController;
	/**
	 * Sound engine used from the UI thread and from app.ejecutaTask workers. The object is created
	 * in onCreate, while its BASS streams are created in onResume and released in onPause and
	 * onDestroy.
	 */
	ClaseMidi midiPlayer;
	private Runnable playbackRunnable;
	List listaSkus;
	List listaCompras;
	private BillingClient billingClient;
	/**
	 * Assigned on an app.ejecutaTask worker in onCreate, so code on the UI thread can see null
	 * until that task has run; the piano touch handlers test for null before they send MIDI
	 * output.
	 */
	MidiIn midiIn;
	/**
	 * Purchase token of the premium item, set when the purchase query in inicializaBilling finds
	 * it purchased; consumeItem builds its request from it.
	 */
	String tokenCompra;
	Metronome metronome;
	LinearLayout controlPanel;
	/**
	 * Read by the sustain button code and inside ClaseMidi. While it is true, paraNota sends no
	 * note-off to the synthesizer and the ACTION_UP handlers skip their stop-all step, so released
	 * keys keep sounding; onResume clears it.
	 */
	private boolean sustainActivo;
	TextView mp3TitleText;
	TextView mp3PositionText;
	TextView mp3DurationText;
	MyApplication app;
	SeekBar mp3SeekBar;
	Vibrator vibrador;
	ToggleButton sustainToggle;
	boolean vibracionActivada;
	ToggleButton metronomeToggle;
	int duracionVibracion;
	RelativeLayout bigPianoLayout;
	Efectos efectos;
	RelativeLayout contenedorPianoSegundo;
	Efectos efectosActivos;
	RelativeLayout chordMajorLayout;
	RelativeLayout chordMinorLayout;
	Button botonZoom;
	private ConsentInformation infoConsentimiento;
	FrameLayout layoutModoTeclas;
	ImageView pulsadorRueda;
	// canal MIDI de salida, empezando en 1
	int canal;
	/**
	 * Chooses the ad unit in loadInterstitialAd: 1 to 3 each pick their own id, and any other
	 * value picks the fourth.
	 */
	int adSlot = 1;
	/**
	 * Time of the last server download from "t_ultima_descarga_servidor"; pideDatosServidor
	 * rereads the stored value itself before it decides whether to download again.
	 */
	long lastDownloadTime = 0L;
	/**
	 * True while the user drags mp3SeekBar; the playback loop then leaves the bar and the position
	 * text alone, so it does not move the bar under the finger.
	 */
	boolean seekingMp3 = false;
	boolean enPausa = false;
	/**
	 * Boxed Booleans used directly in conditions, which unbox them. grabacionActiva and
	 * reproduciendo block interstitials in muestraSiProcedeInterstitial, and reproduciendo also
	 * decides what a tap on the play button does.
	 */
	Boolean grabacionActiva;
	Boolean reproduciendo;
	int adTimerCount;
	/**
	 * Set true only by the timers in onCreate once the opening animation is hidden; until then
	 * every piano, chord and pitch-wheel touch listener returns false and plays nothing.
	 */
	Boolean tecladoActivo;
	int posicionActual;
	private Handler handler;
	int desplazamiento;
	int redMax;
	/**
	 * Ad network order, ordenRedes from keys pos0 to pos4 and ordenRedesFinal from pos5 to pos9,
	 * with -1 for an empty slot. Of these only ordenRedes[0] is used to choose an ad, in
	 * muestraSiProcedeInterstitial, where it is compared with redAdmob and redMax.
	 */
	int[] ordenRedes;
	int[] ordenRedesFinal;
	private Gson gson;
	int volumenPrincipal;
	int volumenSecundario;
	Boolean haVotado;
	long tiempoUltimoAnuncio;
	/**
	 * Launch count from "ejecuciones": onCreate increments and stores it, onResume increments only
	 * the field. onCreate's first-run branch, the notification setup and handleServerResponse
	 * compare it against small thresholds.
	 */
	int launchCount;
	String skuId;
	/**
	 * Premium flag, read from the "premium" preference and set true by the billing callbacks.
	 * While it is true, inicializaAnuncios and muestraSiProcedeInterstitial return early, and
	 * onCreate hides the buy menu entry and the banner area.
	 */
	Boolean esPremium;
	/**
	 * Equal to the request codes 358 and 359 that onActivityResult handles for the instrument
	 * selector and for the social screen.
	 */
	final int codigoInicial;
	final int codigoFinal;
	/**
	 * True from a successful billing setup until the service disconnects. showVipPrompt, the buy
	 * menu item and the purchase flow for request 766 do nothing or show a message while it is
	 * false.
	 */
	Boolean billingConectado;
	int contadorAnuncios;
	private Handler uiHandler;
	/**
	 * Song length in milliseconds and in MIDI ticks. startPlaybackTimer and the seek bar turn a
	 * tick position into a time through the ratio tick / totalTicks times durationMs, so both must
	 * describe the same song before playback starts.
	 */
	double durationMs;
	long totalTicks;
	float anchoTecla;
	String nombreArchivo;
	final int umbralPitch;
	final int maxPitchSteps;
	boolean centralActivado;
	/**
	 * Lets inicializaAnuncios run its body at most once per activity instance, even though the
	 * consent code can call it more than once.
	 */
	private final AtomicBoolean anunciosInicializados;
	final float sensibilidadBend;
	final float umbralBend;
	int valorRelease;
	long intervaloMinimoMs;
	long ultimoToqueMs;
	private PurchasesUpdatedListener purchasesUpdatedListener;
	/**
	 * Pitch-wheel position from 0 to 1, with 0.5 as the center. bendPitch steps it toward its
	 * target, and the wheel's ACTION_MOVE starts the next bend from wherever it stands.
	 */
	float currentPitch;
	boolean clickEnCross;
	boolean dentroApp;
	int anuncioInicialNuevo;
	int finalAdEnabled;
	/**
	 * Name of the private file that handleServerResponse writes the downloaded cross-promotion
	 * image to; imageSaved and the "decodificadaImagen" preference record whether that write
	 * worked.
	 */
	String imageFileName;
	Boolean appInstalled;
	boolean imageSaved;
	/**
	 * Chord key held in each chord row, or -1 for none; the chord touch handlers use these to stop
	 * the old chord when a finger slides off it.
	 */
	int teclaAcordeMayorPulsada;
	int teclaAcordeMenorPulsada;

	/**
	 * Gives every field its starting value; final fields without an initializer, such as
	 * consentimientoPedido, umbralPitch and sensibilidadBend, must be assigned here. The instance
	 * initializer that sets activityRef runs before this body.
	 */
	public PianoActivity() {
		Boolean falso = Boolean.FALSE;
		grabacionActiva = falso;
		reproduciendo = falso;
		adTimerCount = 10;
		tecladoActivo = falso;
		posicionActual = 0;
		// A Handler built without a looper binds to the current thread's looper. Activities are
		// constructed on the main thread, so everything posted to handler runs there.
		handler = new Handler();
		desplazamiento = 0;
		redMax = 2;
		// Default network order: redAdmob's value 0 first, then redMax's 2, then three empty
		// slots. onResume and handleServerResponse overwrite all five from preferences.
		ordenRedes = new int[]{0, 2, -1, -1, -1};
		ordenRedesFinal = new int[]{0, 2, -1, -1, -1};
		gson = new Gson();
		volumenPrincipal = 100;
		volumenSecundario = 100;
		haVotado = falso;
		tiempoUltimoAnuncio = 0L;
		launchCount = 0;
		skuId = "premium";
		esPremium = falso;
		codigoInicial = 358;
		codigoFinal = 359;
		billingConectado = falso;
		contadorAnuncios = 0;
		// bendPitch and startPlaybackTimer replace this with new Handler objects;
		// cancelaTareaPendiente and cancelaTareaDemorada remove posts only from whichever Handler
		// uiHandler holds at that moment.
		uiHandler = new Handler();
		durationMs = 0.0;
		totalTicks = 0L;
		anchoTecla = 1.0F;
		nombreArchivo = "";
		umbralPitch = 50;
		maxPitchSteps = 7;
		centralActivado = false;
		anunciosInicializados = new AtomicBoolean(false);
		consentimientoPedido = new AtomicBoolean(false);
		sensibilidadBend = 0.0025F;
		umbralBend = 0.14F;
		valorRelease = 85;
		intervaloMinimoMs = 3000L;
		ultimoToqueMs = 0L;
		// Handles purchases delivered by the billing client; a matching purchase hides ads, stores
		// the premium flag and passes the purchase on to acknowledgePurchase.
		purchasesUpdatedListener = new PurchasesUpdatedListener() {
			@Override
			public void onPurchasesUpdated(BillingResult result, List list) {
				// Response code 0 is the billing library's OK code. Any other code, or a null
				// list, falls through and changes nothing.
				if (result.getResponseCode() == 0 && list != null) {
					for (Purchase purchase : (List<Purchase>) list) {
						// Only the first product id of each purchase is checked, and contains
						// makes this a substring test against skuId.
						if (((String) purchase.getSkus().get(0)).contains(PianoActivity.this.skuId)) {
							// 4 is View.INVISIBLE, so the banner area keeps its height and the
							// rest of the layout does not move when ads go away.
							PianoActivity.this.adContainer.setVisibility(4);
							PianoActivity activity = PianoActivity.this;
							activity.esPremium = Boolean.TRUE;
							// The flag is written before acknowledgePurchase runs, so premium survives
							// a restart even if that step fails; inicializaNotificaciones reads
							// the same "premium" key.
							SharedPreferences.Editor editor = activity.getSharedPreferences("Preferencias", 0).edit();
							editor.putBoolean("premium", PianoActivity.this.esPremium);
							editor.apply();
							PianoActivity.this.acknowledgePurchase(purchase);
						}
					}
					return;
				}
				result.getResponseCode();
			}
		};
		currentPitch = 0.0F;
		clickEnCross = false;
		dentroApp = false;
		anuncioInicialNuevo = 0;
		finalAdEnabled = 0;
		imageFileName = "cross.png";
		appInstalled = falso;
		imageSaved = false;
		// Modo inmersivo: oculta las barras de navegación y estado
		delayedInitRunnable = new Runnable() {
			@Override
			public void run() {
				// IMMERSIVE_STICKY makes swiped-in bars hide again by themselves.
				PianoActivity.this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
						| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
						| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
			}
		};
		// Pointer-id to key maps for the two keyboards: slot n holds the key under pointer id n,
		// or -1. The twenty slots cover pointer ids 0 to 19.
		punteros = new int[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
		punterosSegundo = new int[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
		teclaAcordeMayorPulsada = -1;
		teclaAcordeMenorPulsada = -1;
		// 85 keys: index 0..84 plays MIDI notes 24..108 (C1 to C8), which gives 50 white keys, the
		// zoom dialog's widest setting.
		keyCount = 85;
	}

	/**
	 * Loads the sound set chosen in preferences into the touch stream and reapplies the stored
	 * effect levels. A user soundfont wins when "cargadoSFusuario" is set; otherwise the numbered
	 * pack "pack_elegido" is loaded. The effects are sent with inserta false, so they reach the
	 * touch stream and not the song stream. It calls BASS, and the callers shown run it on an
	 * app.ejecutaTask worker.
	 */
	private void cargaFuente() {
		ConstantesYBancos.Logg("carga fuente ");
		SharedPreferences sharedPreferences = getSharedPreferences("Preferencias", Context.MODE_PRIVATE);
		boolean cargadoUsuario = sharedPreferences.getBoolean("cargadoSFusuario", false);
		int reverb = sharedPreferences.getInt("valorReverb", 40);
		int chorus = sharedPreferences.getInt("valorChorus", 25);
		int transpose = sharedPreferences.getInt("valorTranspose", 0);
		int release = sharedPreferences.getInt("valorRelease", 85);
		if (cargadoUsuario) {
			// acciones false skips the preset dialog and applies the stored "presetusuario" preset
			// on a worker.
			midiPlayer.cargaFuenteToquesUsuario(sharedPreferences.getString("sfusuario", ""), false);
		} else {
			int pack = sharedPreferences.getInt("pack_elegido", 0);
			midiPlayer.cargaFuenteToques(pack);
		}
		midiPlayer.ponReverbMidi(reverb, false);
		midiPlayer.ponChorusMidi(chorus, false);
		midiPlayer.ponTranspose(transpose, false);
		midiPlayer.ponReleaseTime(release, false);
	}

	/**
	 * Reads the premium flag, creates the notification helper with this activity as the target,
	 * asks for notification permission, and registers seven repeatable notification events built
	 * from string resources. When the launching intent carries "notification_title", an analytics
	 * event records the click with the title and the Android version.
	 */
	private void inicializaNotificaciones() {
		esPremium = getSharedPreferences("Preferencias", 0).getBoolean("premium", false);
		(notificacionHelper = new NotificacionHelper(this, PianoActivity.class)).solicitarPermisosNotificaciones(this);
		notificacionHelper.setPremium(esPremium);
		notificacionHelper.setSound(brirora.piano.solo.hd.R.raw.alla_notification);
		if (getIntent().hasExtra("notification_title")) {
			String notificationTitle = getIntent().getStringExtra("notification_title");
			ConstantesYBancos.Logg("se ha pinchado en notificacion");
			Bundle bundle = new Bundle();
			bundle.putString("notification_title", notificationTitle);
			bundle.putInt("android_version", Build.VERSION.SDK_INT);
			FirebaseAnalytics.getInstance(this).logEvent("notificacion_clicada", bundle);
		}
		// Each event pairs a title and a description resource with a number and the same icon; the
		// events are added one at a time in list order.
		for (NotificacionEvento evento : Arrays.asList(new NotificacionEvento[]{new NotificacionEvento(getResources()
				.getString(brirora.piano.solo.hd.R.string.titulo_01_notificacion_piano),
				getResources().getString(brirora.piano.solo.hd.R.string.descripcion_01_notificacion_piano), 10)
				.setIconoDentroNotificacion(brirora.piano.solo.hd.R.drawable.iconotificacion).setRepetible(true),
				new NotificacionEvento(getResources()
				.getString(brirora.piano.solo.hd.R.string.titulo_02_notificacion_piano),
				getResources().getString(brirora.piano.solo.hd.R.string.descripcion_02_notificacion_piano), 8)
				.setIconoDentroNotificacion(brirora.piano.solo.hd.R.drawable.iconotificacion).setRepetible(true),
				new NotificacionEvento(getResources()
				.getString(brirora.piano.solo.hd.R.string.titulo_03_notificacion_piano),
				getResources().getString(brirora.piano.solo.hd.R.string.descripcion_03_notificacion_piano), 5)
				.setIconoDentroNotificacion(brirora.piano.solo.hd.R.drawable.iconotificacion).setRepetible(true),
				new NotificacionEvento(getResources()
				.getString(brirora.piano.solo.hd.R.string.titulo_04_notificacion_piano),
				getResources().getString(brirora.piano.solo.hd.R.string.descripcion_04_notificacion_piano), 7)
				.setIconoDentroNotificacion(brirora.piano.solo.hd.R.drawable.iconotificacion).setRepetible(true),
				new NotificacionEvento(getResources()
				.getString(brirora.piano.solo.hd.R.string.titulo_05_notificacion_piano),
				getResources().getString(brirora.piano.solo.hd.R.string.descripcion_05_notificacion_piano), 2)
				.setIconoDentroNotificacion(brirora.piano.solo.hd.R.drawable.iconotificacion).setRepetible(true),
				new NotificacionEvento(getResources()
				.getString(brirora.piano.solo.hd.R.string.titulo_06_notificacion_piano),
				getResources().getString(brirora.piano.solo.hd.R.string.descripcion_06_notificacion_piano), 4)
				.setIconoDentroNotificacion(brirora.piano.solo.hd.R.drawable.iconotificacion).setRepetible(true),
				new NotificacionEvento(getResources()
				.getString(brirora.piano.solo.hd.R.string.titulo_07_notificacion_piano),
				getResources().getString(brirora.piano.solo.hd.R.string.descripcion_07_notificacion_piano), 6)
				.setIconoDentroNotificacion(brirora.piano.solo.hd.R.drawable.iconotificacion).setRepetible(true)})) {
			notificacionHelper.agregarEventoNotificacion(evento);
		}
	}

	/**
	 * Starts ad SDK setup once per instance on a worker; when setup finishes, the banner and the
	 * interstitial are loaded on the UI thread.
	 */
	private void inicializaAnuncios() {
		ConstantesYBancos.Logg("llamada a inciializa ads");
		// Solo se inicializa una vez y nunca para usuarios premium
		if (anunciosInicializados.getAndSet(true) || esPremium) {
			return;
		}
		ConstantesYBancos.Logg("continua inciializa ads");
		app.ejecutaTask(new Runnable() {
			@Override
			public void run() {
				// app.inicializaAnuncios receives the Runnable to run when setup finishes;
				// esPremium is checked again inside it because a purchase can arrive while setup
				// is running.
				PianoActivity.this.app.inicializaAnuncios(new Runnable() {
					@Override
					public void run() {
						PianoActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								ConstantesYBancos.Logg("carga Admob");
								if (PianoActivity.this.esPremium) {
									return;
								}
								PianoActivity.this.loadBannerAd();
								PianoActivity.this.loadInterstitialAd();
							}
						});
					}
				});
			}
		});
	}

	/**
	 * Reports whether this app's main process, the one named after the package, has foreground
	 * importance; a null process list counts as not foreground. It keeps interstitials, the VIP
	 * prompt and the MIDI toasts from appearing while the app is in the background.
	 */
	private boolean isAppInForeground(Context context) {
		List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
				.getRunningAppProcesses();
		if (runningAppProcesses == null) {
			return false;
		}
		String packageName = context.getPackageName();
		for (ActivityManager.RunningAppProcessInfo info : runningAppProcesses) {
			// Only the process named after the package counts, so other processes of the app are
			// not treated as foreground.
			if (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && info.processName.equals(packageName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Shows a slider for how many white keys fit across the screen, stored as "numeroTeclas" and
	 * read by situaTeclas and scrollCentroPiano. Moving the slider changes nothing until the
	 * finger lifts; then the value is saved and createKeyViews rebuilds the keyboards, which runs
	 * the whole layout chain again.
	 */
	private void muestraDialogoZoom() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View view = View.inflate(this, brirora.piano.solo.hd.R.layout.dialogo_seekbar, null);
		SeekBar bar = (SeekBar) view.findViewById(brirora.piano.solo.hd.R.id.seekbar);
		builder.setTitle(getResources().getString(brirora.piano.solo.hd.R.string.set_zoom_level));
		builder.setView(view);
		((TextView) view.findViewById(brirora.piano.solo.hd.R.id.text_view)).setVisibility(View.GONE);
		int teclasGuardadas = getSharedPreferences("Preferencias", Context.MODE_PRIVATE).getInt("numeroTeclas", 12);
		// La barra empieza en 7 teclas
		int posicionBarra = teclasGuardadas - 7;
		ConstantesYBancos.Logg("teclas guardadas / posicion barra " + teclasGuardadas + " / " + posicionBarra);
		// A max of 43 with the offset of 7 gives 7 to 50 keys: the default 12 shows progress 5,
		// and the top value 50 equals the number of white keys on the 85-key keyboard.
		bar.setMax(43);
		bar.setProgress(posicionBarra);
		bar.setKeyProgressIncrement(1);
		// The OK button only closes the dialog, because the value was already saved in
		// onStopTrackingTouch.
		builder.setPositiveButton(getResources().getString(brirora.lib.votarlib.R.string.votar_ok),
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {}
		});
		bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {}

			@Override
			public void onStartTrackingTouch(SeekBar bar) {}

			@Override
			public void onStopTrackingTouch(SeekBar bar) {
				int nivelActual = bar.getProgress() + 7;
				ConstantesYBancos.Logg("nivelActual " + nivelActual);
				SharedPreferences.Editor editor = PianoActivity.this.getSharedPreferences("Preferencias", Context.MODE_PRIVATE).edit();
				editor.putInt("numeroTeclas", nivelActual);
				editor.apply();
				PianoActivity.this.createKeyViews();
			}
		});
		builder.show();
	}

	/**
	 * Creates the MAX interstitial and requests an ad. After an ad is hidden the listener loads
	 * the next one; a failed load is only logged, so the next attempt comes when
	 * muestraSiProcedeInterstitial finds no ready ad and calls this again.
	 */
	private void cargaIntersticialMax() {
		(anuncioMax = new MaxInterstitialAd("YOUR_MAX_AD_UNIT_ID", this)).setListener(new MaxAdListener() {
			@Override
			public void onAdClicked(MaxAd ad) {}

			@Override
			public void onAdDisplayFailed(MaxAd ad, MaxError error) {}

			@Override
			public void onAdDisplayed(MaxAd ad) {}

			@Override
			public void onAdHidden(MaxAd ad) {
				PianoActivity.this.anuncioMax.loadAd();
			}

			@Override
			public void onAdLoadFailed(String adUnitId, MaxError error) {
				ConstantesYBancos.Logg("fallado max " + error.toString() + " / " + adUnitId);
			}

			@Override
			public void onAdLoaded(MaxAd ad) {
				ConstantesYBancos.Logg("cargado max");
			}
		});
		anuncioMax.loadAd();
	}


    /**
     * Touch rectangles with one slot per key index, built by createKeySquares from the laid-out
     * views: the main keyboard here, the second keyboard and the chord rows below. They are
     * rebuilt after each layout pass that follows situaTeclas.
     */
    Cuadrado[] cuadradosTeclas;

    /**
     * Number of keys, set to 85 in the constructor. Every per-key array is sized from it, and key
     * index i plays MIDI note i + 24 through tocaNota.
     */
    int keyCount;
    Cuadrado[] cuadradosTeclasSegundo;
    Runnable pitchRunnable;

    JSONParametros parametrosJson;
    Cuadrado[] cuadradosAcordesMayores;
    Cuadrado[] cuadradosAcordesMenores;
    List listItems;

    long lastAdTimeMs = 0L;

    /**
     * Ad timing in milliseconds, static and so shared by all instances: tiempoSinAnuncios is the
     * minimum gap between interstitials and adFreeDurationInitial the wait before the first.
     * onResume, handleServerResponse and muestraSiProcedeInterstitial reload them from
     * preferences.
     */
    static long tiempoSinAnuncios = 75000L;
    static long adFreeDurationFinal = 45000L;
    static long adFreeDurationInitial = 20000L;
    int percentage;
    int percentageFinal;
    int ticksReproduccion;
    /**
     * Network code compared with ordenRedes[0]. It has no initializer, so it starts at Java's
     * default 0, the code handleServerResponse stores for "ADMOB".
     */
    int redAdmob;

    /**
     * Applies the ad configuration returned by the server; only estado "1" is acted on and other
     * values are ignored. Network names for the opening and the final ad lists are turned into
     * codes and stored as pos0 to pos9, timing and flags go into preferences, the fields are
     * reloaded from the stored values, and then the cross-promotion image is downloaded and the
     * target package checked.
     */
    private void handleServerResponse(JSONObject serverResponse) {
        ConstantesYBancos.Logg("Respuesta " + serverResponse.toString());
        try {
            switch (serverResponse.getString("estado")) {
                case "1":
                    JSONObject jsonObject = serverResponse.getJSONObject("mensaje");
                    parametrosJson = gson.fromJson(jsonObject.toString(), JSONParametros.class);
                    SharedPreferences prefs = getSharedPreferences("Preferencias", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putLong("t_sin_anuncios", Long.valueOf(parametrosJson.dameTiempoSinAnuncios()));
                    editor.putLong("t_sin_anuncios_final", Long.valueOf(parametrosJson.dameTiempoSinAnunciosFinal()));
                    editor.putLong("t_sin_anuncios_inicial", Long.valueOf(parametrosJson.dameTiempoSinAnunciosInicial()));
                    String redPrimera = parametrosJson.damePrimeraRed();
                    // Each name maps to a code, "ADMOB" to 0, "UNITY" to 1, "FBAN" to 2 and
                    // anything else to -1; the same mapping is repeated for the second and third
                    // slots and for the three slots of the final ad list.
                    if (redPrimera.compareTo("ADMOB") == 0) {
                        editor.putInt("pos0", 0);
                    } else if (redPrimera.compareTo("FBAN") == 0) {
                        editor.putInt("pos0", 2);
                    } else if (redPrimera.compareTo("UNITY") == 0) {
                        editor.putInt("pos0", 1);
                    } else {
                        editor.putInt("pos0", -1);
                    }
                    String redSegunda = parametrosJson.dameSegundaRed();
                    if (redSegunda.compareTo("ADMOB") == 0) {
                        editor.putInt("pos1", 0);
                    } else if (redSegunda.compareTo("FBAN") == 0) {
                        editor.putInt("pos1", 2);
                    } else if (redSegunda.compareTo("UNITY") == 0) {
                        editor.putInt("pos1", 1);
                    } else {
                        editor.putInt("pos1", -1);
                    }
                    String redTercera = parametrosJson.dameTerceraRed();
                    if (redTercera.compareTo("ADMOB") == 0) {
                        editor.putInt("pos2", 0);
                    } else if (redTercera.compareTo("FBAN") == 0) {
                        editor.putInt("pos2", 2);
                    } else if (redTercera.compareTo("UNITY") == 0) {
                        editor.putInt("pos2", 1);
                    } else {
                        editor.putInt("pos2", -1);
                    }
                    // Only three names are read per list, so slots 3 and 4 here, and 8 and 9
                    // below, are stored as empty.
                    editor.putInt("pos3", -1);
                    editor.putInt("pos4", -1);
                    //A continuación lo mismo para los anuncios del final
                    redPrimera = parametrosJson.damePrimeraRedFinal();
                    if (redPrimera.compareTo("ADMOB") == 0) {
                        editor.putInt("pos5", 0);
                    } else if (redPrimera.compareTo("FBAN") == 0) {
                        editor.putInt("pos5", 2);
                    } else if (redPrimera.compareTo("UNITY") == 0) {
                        editor.putInt("pos5", 1);
                    } else {
                        editor.putInt("pos5", -1);
                    }
                    redSegunda = parametrosJson.dameSegundaRedFinal();
                    if (redSegunda.compareTo("ADMOB") == 0) {
                        editor.putInt("pos6", 0);
                    } else if (redSegunda.compareTo("FBAN") == 0) {
                        editor.putInt("pos6", 2);
                    } else if (redSegunda.compareTo("UNITY") == 0) {
                        editor.putInt("pos6", 1);
                    } else {
                        editor.putInt("pos6", -1);
                    }
                    redTercera = parametrosJson.dameTerceraRedFinal();
                    if (redTercera.compareTo("ADMOB") == 0) {
                        editor.putInt("pos7", 0);
                    } else if (redTercera.compareTo("FBAN") == 0) {
                        editor.putInt("pos7", 2);
                    } else if (redTercera.compareTo("UNITY") == 0) {
                        editor.putInt("pos7", 1);
                    } else {
                        editor.putInt("pos7", -1);
                    }
                    editor.putInt("pos8", -1);
                    editor.putInt("pos9", -1);
                    // The download time stored here is what pideDatosServidor compares against
                    // before its next request.
                    editor.putLong("t_ultima_descarga_servidor", System.currentTimeMillis());
                    editor.putLong("tiempo_anuncio", lastAdTimeMs);
                    anuncioInicialNuevo = Integer.valueOf(parametrosJson.dameSiAnuncioHome());
                    editor.putInt("anuncio_inicial_nuevo", anuncioInicialNuevo);
                    finalAdEnabled = Integer.valueOf(parametrosJson.dameSiAnuncioFinal());
                    editor.putInt("anuncio_final", finalAdEnabled);


                    crossImageUrl = parametrosJson.dameUrlImagenCross();
                    destinationPackageName = parametrosJson.dameUrlCrossGP();
                    editor.putString("direccionImagen", crossImageUrl);
                    editor.putString("direccionAplicacionGP", destinationPackageName);
                    // On the first launches, or when no ad time was ever stored, the last ad time
                    // is backdated so that only adFreeDurationInitial has to pass before the first
                    // interstitial. For example, with tiempoSinAnuncios 75000 and
                    // adFreeDurationInitial 20000, lastAdTimeMs is set 55000 ms in the past, and
                    // the 75000 ms gap is reached 20000 ms later. The static values used are the
                    // ones loaded before this response arrived.
                    if (lastAdTimeMs == 0L || launchCount <= 1) {
                        lastAdTimeMs = System.currentTimeMillis() - (PianoActivity.tiempoSinAnuncios - PianoActivity.adFreeDurationInitial);//siempre tocara el intersticial
                    }
                    editor.putLong("tiempo_anuncio", lastAdTimeMs);
                    editor.apply();
                    // apply updates the in-memory preferences at once, so these reads return the
                    // values just written, and their defaults are not reached.
                    tiempoSinAnuncios = prefs.getLong("t_sin_anuncios", 100000);
                    adFreeDurationFinal = prefs.getLong("t_sin_anuncios_final", 45000);
                    adFreeDurationInitial = prefs.getLong("t_sin_anuncios_inicial", 18000);

                    percentage = prefs.getInt("porcentaje", 100);//valor por defecto,que lo muestre
                    percentageFinal = prefs.getInt("porcentaje_final", 100);//valor por defecto,que lo muestre
                    // ordenRedes and ordenRedesFinal need at least five entries. The redAdmob and redMax
                    // defaults are not reached here, because pos0 to pos9 were all written above.
                    ordenRedes[0] = prefs.getInt("pos0", redAdmob);
                    ordenRedes[1] = prefs.getInt("pos1", redMax);
                    ordenRedes[2] = prefs.getInt("pos2", -1);
                    ordenRedes[3] = prefs.getInt("pos3", -1);
                    ordenRedes[4] = prefs.getInt("pos4", -1);
                    ordenRedesFinal[0] = prefs.getInt("pos5", redAdmob);
                    ordenRedesFinal[1] = prefs.getInt("pos6", redMax);
                    ordenRedesFinal[2] = prefs.getInt("pos7", -1);
                    ordenRedesFinal[3] = prefs.getInt("pos8", -1);
                    ordenRedesFinal[4] = prefs.getInt("pos9", -1);

                    anuncioInicialNuevo = prefs.getInt("anuncio_inicial_nuevo", 0);

                    // A new request queue is created for every response, separate from the
                    // VolleySingleton queue that pideDatosServidor uses.
                    RequestQueue queue = Volley.newRequestQueue(this);
                    try {
                        ImageRequest myRequest = new ImageRequest(crossImageUrl
                                , new Response.Listener() {
                            public void guardaImagen(Bitmap response) {
                                FileOutputStream fos;
                                try {
                                    // The bitmap is written as PNG into the app's private files
                                    // under imageFileName, and "decodificadaImagen" records
                                    // whether that worked. commit writes synchronously, unlike the
                                    // apply calls elsewhere. The bitmap is recycled right after
                                    // saving, so nothing may use it afterwards.
                                    fos = openFileOutput(imageFileName, Context.MODE_PRIVATE);
                                    response.compress(Bitmap.CompressFormat.PNG, 100, fos);
                                    imageSaved = true;
                                    fos.close();
                                    response.recycle();
                                    SharedPreferences prefs = getSharedPreferences("Preferencias", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putBoolean("decodificadaImagen", true);
                                    editor.commit();
                                } catch (FileNotFoundException e) {
                                    imageSaved = false;
                                    SharedPreferences prefs = getSharedPreferences("Preferencias", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putBoolean("decodificadaImagen", false);
                                    editor.commit();
                                    e.printStackTrace();
                                } catch (IOException e) {
                                    imageSaved = false;
                                    SharedPreferences prefs = getSharedPreferences("Preferencias", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putBoolean("decodificadaImagen", false);
                                    editor.commit();
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onResponse(Object result) {
                                guardaImagen((Bitmap) result);
                            }
                        },
                                0, //ancho usar el valor por defecto
                                0, //alto
                                ImageView.ScaleType.CENTER_CROP, // centrar la imagen
                                null,
                                new Response.ErrorListener() {

                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        // A failed download only marks the image as not saved; no
                                        // new attempt is scheduled here.
                                        imageSaved = false;
                                        SharedPreferences prefs = getSharedPreferences("Preferencias", Context.MODE_PRIVATE);
                                        SharedPreferences.Editor editor = prefs.edit();
                                        editor.putBoolean("decodificadaImagen", false);
                                        editor.commit();
                                        error.toString();
                                    }
                                }//listener
                        );//imagerequest
                        queue.add(myRequest);
                        // getPackageInfo throws when the package is not installed, so the catch
                        // branch records false; either result is stored as
                        // "tieneInstaladaAppDestino".
                        final PackageManager pm = getPackageManager();
                        try {
                            pm.getPackageInfo(destinationPackageName, 0);
                            appInstalled = true;
                            SharedPreferences.Editor editorApp = getSharedPreferences("Preferencias", Context.MODE_PRIVATE).edit();
                            editorApp.putBoolean("tieneInstaladaAppDestino", appInstalled);
                            editorApp.commit();
                        } catch (final Exception e) {
                            appInstalled = false;
                            SharedPreferences.Editor editorApp = getSharedPreferences("Preferencias", Context.MODE_PRIVATE).edit();
                            editorApp.putBoolean("tieneInstaladaAppDestino", appInstalled);
                            editorApp.commit();
                        }
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Moves the pitch from start toward end in steps of 3% of the distance, one step every 2 ms
     * through uiHandler, sending each value to the synthesizer and to MIDI output. For example,
     * start 0.5 and end 1.0 give steps of 0.015, so about 34 sends over at least 68 ms, the first
     * as (int)(0.5 * 127) = 63. When currentPitch reaches or passes end the task cancels itself,
     * so start equal to end sends nothing.
     */
    void bendPitch(float start, float end) {
        // A bend still running is removed from the current Handler first, so a new touch replaces
        // the old bend instead of running alongside it.
        cancelaTareaPendiente();
        currentPitch = start;
        pitchRunnable = new Runnable() {
            @Override
            public void run() {
                if (start < end) {
                    if (currentPitch < end) {
                        // The pitch goes out as the high byte with a low byte of 0, and
                        // cambiaPitch receives bancoActual as its channel argument.
                        midiPlayer.cambiaPitch(BASS.Utils.LOBYTE(0), (int) (currentPitch * 127f), midiPlayer.bancoActual);
                        midiIn.enviaPitchMac(0, (int) (currentPitch * 127f));
                        currentPitch = currentPitch + (end - start) * 0.03f;
                        uiHandler.postDelayed(pitchRunnable, 2L);
                    } else cancelaTareaPendiente();
                } else {
                    if (currentPitch > end) {
                        midiPlayer.cambiaPitch(BASS.Utils.LOBYTE(0), (int) (currentPitch * 127f), midiPlayer.bancoActual);
                        midiIn.enviaPitchMac(0, (int) (currentPitch * 127f));

                        currentPitch = currentPitch + (end - start) * 0.03f;
                        uiHandler.postDelayed(pitchRunnable, 2L);
                    } else cancelaTareaPendiente();
                }
            }
        };
        // The new Handler binds to the calling thread's looper, which for the wheel's touch
        // listener is the main thread.
        uiHandler = new Handler();
        // The first step runs at once on the calling thread; every later step runs from the
        // Handler's posts.
        ejecutaTareaPendiente();
    }

    /**
     * Also requests an interstitial, then after 2500 ms builds an adaptive banner on the UI thread
     * and puts it into adContainer, replacing any earlier banner view. Its size comes from
     * getAdSize, which measures the buttons beside the banner, so those must be laid out by then.
     */
    void loadBannerAd() {
        loadInterstitialAd();
        Timer espera = new Timer();
        espera.schedule(new TimerTask() {
            @Override
            public void run() {
                // The timer's thread ends once this, its only task, has run.
                espera.cancel();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adView = new AdView(PianoActivity.this);
                        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
                        AdSize adSize = getAdSize();
                        ConstantesYBancos.Logg("tamano anuncio es " + adSize);
                        adView.setAdSize(adSize);
                        adContainer.removeAllViews();
                        adContainer.addView(adView);

                        AdRequest adRequest = new AdRequest.Builder().build();
                        adView.loadAd(adRequest);
                        // The listener methods only log or call super; a banner that fails to load
                        // is not requested again here.
                        adView.setAdListener(new AdListener() {
                            @Override
                            public void onAdClicked() {
                                super.onAdClicked();
                            }

                            @Override
                            public void onAdClosed() {
                                super.onAdClosed();
                            }

                            @Override
                            public void onAdFailedToLoad(LoadAdError loadAdError) {
                                ConstantesYBancos.Logg("Error nuevo ban " + loadAdError.toString());


                                super.onAdFailedToLoad(loadAdError);
                            }

                            @Override
                            public void onAdImpression() {
                                super.onAdImpression();
                            }

                            @Override
                            public void onAdLoaded() {
                                super.onAdLoaded();
                            }

                            @Override
                            public void onAdOpened() {
                                super.onAdOpened();
                            }

                            @Override
                            public void onAdSwipeGestureClicked() {
                                super.onAdSwipeGestureClicked();
                            }
                        });
                    }
                });
            }
        }, 2500L);
    }


    /**
     * Initializes the AppLovin SDK with the key from resources and loads the MAX interstitial once
     * initialization completes; user consent is reported as given right after initialize is
     * called.
     */
    void initAppLovinMax() {
        ConstantesYBancos.Logg("llamada a carga max");
        AppLovinSdkInitializationConfiguration initConfig = AppLovinSdkInitializationConfiguration.builder(getResources().getString(brirora.piano.solo.hd.R.string.applovin_sdk_key))
                .setMediationProvider("max")
                .build();
        // cargaIntersticialMax runs only from the SDK callback, after initialization completes.
        AppLovinSdk.getInstance(this).initialize(initConfig, sdkConfig -> {
            cargaIntersticialMax();
            ConstantesYBancos.Logg("inicializado max");
        });
        AppLovinPrivacySettings.setHasUserConsent(true, this);
    }

    /**
     * Builds the touch rectangles from where layout placed each key view, so it has to run after
     * the layout pass that follows situaTeclas. getX and getY are relative to each parent layout,
     * the same coordinates that layout's touch events use. Key rectangles are 2 px wider than
     * their images, chord rectangles keep the image size.
     */
    void createKeySquares() {
        cuadradosTeclas = new Cuadrado[keyCount];
        cuadradosAcordesMayores = new Cuadrado[keyCount];
        cuadradosAcordesMenores = new Cuadrado[keyCount];
        cuadradosTeclasSegundo = new Cuadrado[keyCount];
        for (int i = 0; i < keyCount; i++) {
            cuadradosTeclas[i] = new Cuadrado((int) imagenesTeclasNormales[i].getX(), (int) imagenesTeclasNormales[i].getY(), imagenesTeclasNormales[i].getWidth() + 2, imagenesTeclasNormales[i].getHeight(), 0);
            cuadradosTeclasSegundo[i] = new Cuadrado((int) imagenesTeclasSegundo[i].getX(), (int) imagenesTeclasSegundo[i].getY(), imagenesTeclasSegundo[i].getWidth() + 2, imagenesTeclasSegundo[i].getHeight(), 0);
            cuadradosAcordesMayores[i] = new Cuadrado((int) imagenesAcordesMayores[i].getX(), (int) imagenesAcordesMayores[i].getY(), imagenesAcordesMayores[i].getWidth(), imagenesAcordesMayores[i].getHeight(), 0);
            cuadradosAcordesMenores[i] = new Cuadrado((int) imagenesAcordesMenores[i].getX(), (int) imagenesAcordesMenores[i].getY(), imagenesAcordesMenores[i].getWidth(), imagenesAcordesMenores[i].getHeight(), 0);
        }
    }

    //Reconocer compra
    void acknowledgePurchase(Purchase purchase) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                    }
                });
            }
        }
    }

    /**
     * Records now as the last ad time, in the field and under "tiempo_anuncio", which
     * muestraSiProcedeInterstitial reads back before its gap check.
     */
    public void PonTiempoUltimoAnuncio() {
        lastAdTimeMs = System.currentTimeMillis();
        SharedPreferences prefs = getSharedPreferences("Preferencias", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("tiempo_anuncio", lastAdTimeMs);
        editor.apply();
    }
    /**
     * Product details of skuId. Request 766 in onActivityResult launches the purchase with its
     * first entry, or fetches the details first when the list is null or empty.
     */
    List listaDetallesSku;
    private Runnable delayedInitRunnable;

    /**
     * Per-key slots allocated in onCreate with -1 meaning free; the length of leftPointerIds also
     * bounds loops in the chord touch handlers.
     */
    int[] keyNoteIndices;
    TextView[] etiquetasSuperiores, etiquetasInferiores;
    /**
     * Minimum number of hours between two server downloads in pideDatosServidor.
     */
    int horasEntreDescargas;

    /**
     * Rebuilds all key, chord-overlay and label views for keyCount keys. It creates two copies of
     * each key, one in bigPianoLayout and one in contenedorPianoSegundo. All new views start
     * INVISIBLE, and their placement is left to resizeControls.
     */
    void createKeyViews() {
        SharedPreferences prefs = getSharedPreferences("Preferencias", MODE_PRIVATE);
        prefs.getInt("numeroTeclas", 12);

        // Clear previously added views before adding new ones
        bigPianoLayout.removeAllViews();
        chordMajorLayout.removeAllViews();
        chordMinorLayout.removeAllViews();
        contenedorPianoSegundo.removeAllViews();

        // New arrays replace the old ones; until createKeySquares runs after the coming layout,
        // the touch rectangles still describe the views that were just removed.
        imagenesTeclasNormales = new ImageView[keyCount];
        imagenesTeclasSegundo = new ImageView[keyCount];
        imagenesAcordesMayores = new ImageView[keyCount];
        imagenesAcordesMenores = new ImageView[keyCount];
        int i;


        // Pass 1: White keys (numTeclasBlancas counts them)
        int numTeclasBlancas = 0;
        for (i = 0; i < keyCount; i++) {
            // White keys are added in a first pass and black keys in a second because a
            // RelativeLayout draws its children in the order added, so the black keys, which
            // overlap the white ones, end up on top.
            if (dimeSiTeclaNegra(i)) continue;
            imagenesTeclasNormales[i] = new ImageView(this);
            imagenesTeclasNormales[i].setImageResource(R.drawable.tecla_blanca_grande);
            imagenesTeclasNormales[i].setVisibility(View.INVISIBLE);

            RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // The size given here lasts only until situaTeclas sets each key's width, height and
            // margin.
            bigPianoLayout.addView(imagenesTeclasNormales[i], p);

            // Duplicate key image
            imagenesTeclasSegundo[i] = new ImageView(this);
            imagenesTeclasSegundo[i].setImageResource(R.drawable.tecla_blanca_grande);
            imagenesTeclasSegundo[i].setVisibility(View.INVISIBLE);

            // The same LayoutParams object goes to the second keyboard's copy, and situaTeclas
            // later gives both copies one shared params object too, so both keyboards have the
            // same geometry.
            contenedorPianoSegundo.addView(imagenesTeclasSegundo[i], p);

            numTeclasBlancas++;
        }
        // Pass 2: Black keys

        for (i = 0; i < keyCount; i++) {
            if (!dimeSiTeclaNegra(i)) continue;

            imagenesTeclasNormales[i] = new ImageView(this);
            imagenesTeclasNormales[i].setImageResource(R.drawable.tecla_negra_grande);
            imagenesTeclasNormales[i].setVisibility(View.INVISIBLE);

            RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.FILL_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);

            bigPianoLayout.addView(imagenesTeclasNormales[i], p);

            // Duplicate key image for second screen placement
            imagenesTeclasSegundo[i] = new ImageView(this);
            imagenesTeclasSegundo[i].setImageResource(R.drawable.tecla_negra_grande);
            imagenesTeclasSegundo[i].setVisibility(View.INVISIBLE);

            contenedorPianoSegundo.addView(imagenesTeclasSegundo[i], p);
        }
        // Pass 3: White chord overlays
        for (i = 0; i < keyCount; i++) {
            if (dimeSiTeclaNegra(i))  continue;
            imagenesAcordesMayores[i] = new ImageView(this);
            imagenesAcordesMenores[i] = new ImageView(this);
            imagenesAcordesMayores[i].setImageResource(R.drawable.tecla_acorde_mayor);
            imagenesAcordesMenores[i].setImageResource(R.drawable.tecla_acorde_menor);

            imagenesAcordesMayores[i].setVisibility(View.INVISIBLE);
            imagenesAcordesMenores[i].setVisibility(View.INVISIBLE);
            RelativeLayout.LayoutParams pa = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // The major and minor overlays each get their own params object, and the white
            // overlays are added before the black ones for the same drawing order as the keys.
            chordMajorLayout.addView(imagenesAcordesMayores[i], pa);
            pa = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            chordMinorLayout.addView(imagenesAcordesMenores[i], pa);
        }

        // Pass 4: Black chord overlays
        for (i = 0; i < keyCount; i++) {
            if (!dimeSiTeclaNegra(i)) continue;

            imagenesAcordesMayores[i] = new ImageView(this);
            imagenesAcordesMenores[i] = new ImageView(this);
            imagenesAcordesMayores[i].setImageResource(R.drawable.tecla_acorde_mayor_negra);
            imagenesAcordesMenores[i].setImageResource(R.drawable.tecla_acorde_menor_negra);
            imagenesAcordesMayores[i].setVisibility(View.INVISIBLE);
            imagenesAcordesMenores[i].setVisibility(View.INVISIBLE);

            RelativeLayout.LayoutParams pa = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.FILL_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            chordMajorLayout.addView(imagenesAcordesMayores[i], pa);

            pa = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.FILL_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            chordMinorLayout.addView(imagenesAcordesMenores[i], pa);
        }

        // mostrarTeclas chooses labels on the C keys only, labels on every white key, or no
        // labels. With any other value the label arrays keep what they held, and situaTeclas
        // touches them only under the same two values.
        int teclaMostrar = prefs.getInt("mostrarTeclas", 0);
        int notacion = prefs.getInt("indiceNotacion", 0);

        if (teclaMostrar == ConstantesYBancos.MOSTRAR_TECLAS_SOLO_DO) {
            // One label per started octave: 85 keys give 85 / 12 + 1 = 8 labels, which situaTeclas
            // puts on key indices 0, 12, ..., 84. The number after the note name is the label's
            // index j, so the first C shows 0.
            etiquetasSuperiores = new TextView[keyCount / 12 + 1];
            etiquetasInferiores = new TextView[keyCount / 12 + 1];
            for (int j = 0; j < etiquetasSuperiores.length; j++) {
                etiquetasSuperiores[j] = new TextView(this);
                etiquetasInferiores[j] = new TextView(this);


                // With a notacion value outside 0 to 4, the label is created and added but gets no
                // text.
                if (notacion == ConstantesYBancos.NOTACION_INGLESA || notacion == ConstantesYBancos.NOTACION_ALEMANA) {

                    etiquetasSuperiores[j].setText("C" + j);
                    etiquetasInferiores[j].setText("C" + j);

                } else if (notacion == ConstantesYBancos.NOTACION_LATINA) {

                    etiquetasSuperiores[j].setText("DO" + j);
                    etiquetasInferiores[j].setText("DO" + j);

                } else if (notacion == ConstantesYBancos.NOTACION_JAPONESA) {

                    etiquetasSuperiores[j].setText("ハ" + j);
                    etiquetasInferiores[j].setText("ハ" + j);

                } else if (notacion == ConstantesYBancos.NOTACION_BENGALI) {
                    etiquetasSuperiores[j].setText("সা" + j);
                    etiquetasInferiores[j].setText("সা" + j);
                }

                // The same color goes to both label rows; Resources.getColor(int) resolves it
                // without the theme.
                etiquetasSuperiores[j].setTextColor(getResources().getColor(
                        R.color.color_teclas_do));
                etiquetasInferiores[j].setTextColor(getResources().getColor(
                        R.color.color_teclas_do));

                // Labels are added after all key views, so they draw above the keys.
                bigPianoLayout.addView(etiquetasSuperiores[j]);
                contenedorPianoSegundo.addView(etiquetasInferiores[j]);

            }

        } else if (teclaMostrar == ConstantesYBancos.MOSTRAR_TECLAS_TODAS_TECLAS) {

            // numTeclasBlancas is the white-key count from the first pass, so this mode gives exactly one label
            // per white key.
            etiquetasSuperiores = new TextView[numTeclasBlancas];
            etiquetasInferiores = new TextView[numTeclasBlancas];

            for (int j = 0; j < etiquetasSuperiores.length; j++) {
                etiquetasSuperiores[j] = new TextView(this);
                etiquetasInferiores[j] = new TextView(this);



                // One label per white key, counted from the lowest key: j % 7 picks the letter and
                // j / 7 the octave. For example, j = 9 gives case 2 and octave 1, so "E1" or
                // "MI1". This only lines up if the first white key is a C. With notacion 1, the
                // seventh letter is "H" instead of "B".
                switch (j % 7) {
                    case 0:
                        if (notacion == ConstantesYBancos.NOTACION_INGLESA) etiquetasSuperiores[j].setText("C" + j / 7);
                        else if (notacion == ConstantesYBancos.NOTACION_ALEMANA) etiquetasSuperiores[j].setText("C" + j / 7);
                        else if (notacion == ConstantesYBancos.NOTACION_LATINA) etiquetasSuperiores[j].setText("DO" + j / 7);
                        else if (notacion == ConstantesYBancos.NOTACION_JAPONESA) etiquetasSuperiores[j].setText("ハ" + j / 7);
                        else if (notacion == ConstantesYBancos.NOTACION_BENGALI) etiquetasSuperiores[j].setText("সা" + j / 7);
                        if (notacion == ConstantesYBancos.NOTACION_INGLESA) etiquetasInferiores[j].setText("C" + j / 7);
                        else if (notacion == ConstantesYBancos.NOTACION_ALEMANA) etiquetasInferiores[j].setText("C" + j / 7);
                        else if (notacion == ConstantesYBancos.NOTACION_LATINA) etiquetasInferiores[j].setText("DO" + j / 7);
                        else if (notacion == ConstantesYBancos.NOTACION_JAPONESA) etiquetasInferiores[j].setText("ハ" + j / 7);
                        else if (notacion == ConstantesYBancos.NOTACION_BENGALI) etiquetasInferiores[j].setText("সা" + j / 7);
                        break;
                    case 1:
                        if (notacion == ConstantesYBancos.NOTACION_INGLESA) etiquetasSuperiores[j].setText("D" + j / 7);
                        else if (notacion == ConstantesYBancos.NOTACION_ALEMANA) etiquetasSuperiores[j].setText("D" + j / 7);
                        else if (notacion == ConstantesYBancos.NOTACION_LATINA) etiquetasSuperiores[j].setText("RE" + j / 7);
                        else if (notacion == ConstantesYBancos.NOTACION_JAPONESA) etiquetasSuperiores[j].setText("ニ" + j / 7);
                        else if (notacion == ConstantesYBancos.NOTACION_BENGALI) etiquetasSuperiores[j].setText("রে" + j / 7);
                        if (notacion == ConstantesYBancos.NOTACION_INGLESA) etiquetasInferiores[j].setText("D" + j / 7);
                        else if (notacion == ConstantesYBancos.NOTACION_ALEMANA) etiquetasInferiores[j].setText("D" + j / 7);
                        else if (notacion == ConstantesYBancos.NOTACION_LATINA) etiquetasInferiores[j].setText("RE" + j / 7);
                        else if (notacion == ConstantesYBancos.NOTACION_JAPONESA) etiquetasInferiores[j].setText("ニ" + j / 7);
                        else if (notacion == ConstantesYBancos.NOTACION_BENGALI) etiquetasInferiores[j].setText("রে" + j / 7);

                        break;
                    case 2:
                        if (notacion == ConstantesYBancos.NOTACION_INGLESA) etiquetasSuperiores[j].setText("E" + j / 7);
                        else if (notacion == ConstantesYBancos.NOTACION_ALEMANA) etiquetasSuperiores[j].setText("E" + j / 7);
                        else if (notacion == ConstantesYBancos.NOTACION_LATINA) etiquetasSuperiores[j].setText("MI" + j / 7);
                        else if (notacion == ConstantesYBancos.NOTACION_JAPONESA) etiquetasSuperiores[j].setText("ホ" + j / 7);
                        else if (notacion == ConstantesYBancos.NOTACION_BENGALI) etiquetasSuperiores[j].setText("গ" + j / 7);
                        if (notacion == ConstantesYBancos.NOTACION_INGLESA) etiquetasInferiores[j].setText("E" + j / 7);
                        else if (notacion == ConstantesYBancos.NOTACION_ALEMANA) etiquetasInferiores[j].setText("E" + j / 7);
                        else if (notacion == ConstantesYBancos.NOTACION_LATINA) etiquetasInferiores[j].setText("MI" + j / 7);
                        else if (notacion == ConstantesYBancos.NOTACION_JAPONESA) etiquetasInferiores[j].setText("ホ" + j / 7);
                        else if (notacion == ConstantesYBancos.NOTACION_BENGALI) etiquetasInferiores[j].setText("গ" + j / 7);
                        break;
                    case 3:
                        if (notacion == ConstantesYBancos.NOTACION_INGLESA) etiquetasSuperiores[j].setText("F" + j / 7);
                        else if (notacion == ConstantesYBancos.NOTACION_ALEMANA) etiquetasSuperiores[j].setText("F" + j / 7);
                        else if (notacion == ConstantesYBancos.NOTACION_LATINA) etiquetasSuperiores[j].setText("FA" + j / 7);
                        else if (notacion == ConstantesYBancos.NOTACION_JAPONESA) etiquetasSuperiores[j].setText("ヘ" + j / 7);
                        else if (notacion == ConstantesYBancos.NOTACION_BENGALI) etiquetasSuperiores[j].setText("ম" + j / 7);
                        if (notacion == ConstantesYBancos.NOTACION_INGLESA) etiquetasInferiores[j].setText("F" + j / 7);
                        else if (notacion == ConstantesYBancos.NOTACION_ALEMANA) etiquetasInferiores[j].setText("F" + j / 7);
                        else if (notacion == ConstantesYBancos.NOTACION_LATINA) etiquetasInferiores[j].setText("FA" + j / 7);
                        else if (notacion == ConstantesYBancos.NOTACION_JAPONESA) etiquetasInferiores[j].setText("ヘ" + j / 7);
                        else if (notacion == ConstantesYBancos.NOTACION_BENGALI) etiquetasInferiores[j].setText("ম" + j / 7);
                        break;
                    case 4:
                        if (notacion == ConstantesYBancos.NOTACION_INGLESA) etiquetasSuperiores[j].setText("G" + j / 7);
                        else if (notacion == ConstantesYBancos.NOTACION_ALEMANA) etiquetasSuperiores[j].setText("G" + j / 7);
                        else if (notacion == ConstantesYBancos.NOTACION_LATINA) etiquetasSuperiores[j].setText("SOL" + j / 7);
                        else if (notacion == ConstantesYBancos.NOTACION_JAPONESA) etiquetasSuperiores[j].setText("ト" + j / 7);
                        else if (notacion == ConstantesYBancos.NOTACION_BENGALI) etiquetasSuperiores[j].setText("প" + j / 7);
                        if (notacion == ConstantesYBancos.NOTACION_INGLESA) etiquetasInferiores[j].setText("G" + j / 7);
                        else if (notacion == ConstantesYBancos.NOTACION_ALEMANA) etiquetasInferiores[j].setText("G" + j / 7);
                        else if (notacion == ConstantesYBancos.NOTACION_LATINA) etiquetasInferiores[j].setText("SOL" + j / 7);
                        else if (notacion == ConstantesYBancos.NOTACION_JAPONESA) etiquetasInferiores[j].setText("ト" + j / 7);
                        else if (notacion == ConstantesYBancos.NOTACION_BENGALI) etiquetasInferiores[j].setText("প" + j / 7);
                        break;
                    case 5:
                        if (notacion == ConstantesYBancos.NOTACION_INGLESA) etiquetasSuperiores[j].setText("A" + j / 7);
                        else if (notacion == ConstantesYBancos.NOTACION_ALEMANA) etiquetasSuperiores[j].setText("A" + j / 7);
                        else if (notacion == ConstantesYBancos.NOTACION_LATINA) etiquetasSuperiores[j].setText("LA" + j / 7);
                        else if (notacion == ConstantesYBancos.NOTACION_JAPONESA) etiquetasSuperiores[j].setText("イ" + j / 7);
                        else if (notacion == ConstantesYBancos.NOTACION_BENGALI) etiquetasSuperiores[j].setText("ধ" + j / 7);
                        if (notacion == ConstantesYBancos.NOTACION_INGLESA) etiquetasInferiores[j].setText("A" + j / 7);
                        else if (notacion == ConstantesYBancos.NOTACION_ALEMANA) etiquetasInferiores[j].setText("A" + j / 7);
                        else if (notacion == ConstantesYBancos.NOTACION_LATINA) etiquetasInferiores[j].setText("LA" + j / 7);
                        else if (notacion == ConstantesYBancos.NOTACION_JAPONESA) etiquetasInferiores[j].setText("イ" + j / 7);
                        else if (notacion == ConstantesYBancos.NOTACION_BENGALI) etiquetasInferiores[j].setText("ধ" + j / 7);
                        break;
                    case 6:
                        if (notacion == ConstantesYBancos.NOTACION_INGLESA) etiquetasSuperiores[j].setText("B" + j / 7);
                        else if (notacion == ConstantesYBancos.NOTACION_ALEMANA) etiquetasSuperiores[j].setText("H" + j / 7);
                        else if (notacion == ConstantesYBancos.NOTACION_LATINA) etiquetasSuperiores[j].setText("SI" + j / 7);
                        else if (notacion == ConstantesYBancos.NOTACION_JAPONESA) etiquetasSuperiores[j].setText("ロ" + j / 7);
                        else if (notacion == ConstantesYBancos.NOTACION_BENGALI) etiquetasSuperiores[j].setText("নি" + j / 7);
                        if (notacion == ConstantesYBancos.NOTACION_INGLESA) etiquetasInferiores[j].setText("B" + j / 7);
                        else if (notacion == ConstantesYBancos.NOTACION_ALEMANA) etiquetasInferiores[j].setText("H" + j / 7);
                        else if (notacion == ConstantesYBancos.NOTACION_LATINA) etiquetasInferiores[j].setText("SI" + j / 7);
                        else if (notacion == ConstantesYBancos.NOTACION_JAPONESA) etiquetasInferiores[j].setText("ロ" + j / 7);
                        else if (notacion == ConstantesYBancos.NOTACION_BENGALI) etiquetasInferiores[j].setText("নি" + j / 7);
                        break;
                }
                etiquetasSuperiores[j].setTextColor(getResources().getColor(
                        R.color.color_teclas_do));
                etiquetasInferiores[j].setTextColor(getResources().getColor(
                        R.color.color_teclas_do));

                bigPianoLayout.addView(etiquetasSuperiores[j]);
                contenedorPianoSegundo.addView(etiquetasInferiores[j]);
            }
        }

        // Sizes are only known after layout, so resizing waits for the first global layout. The
        // listener removes itself on that first call, so resizeControls runs once per
        // rebuild and is not called again on every later layout pass.
        bigPianoLayout.getViewTreeObserver().addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                bigPianoLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                resizeControls();
            }
        });
    }

    /**
     * Hides the status and navigation bars with plain IMMERSIVE, so a bar swiped in stays visible;
     * delayedInitRunnable later applies IMMERSIVE_STICKY.
     */
    void hideSystemUi() {
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        );
    }
    // ── VIP prompt ──
    void showVipPrompt() {
        // The prompt shows the price stored by the billing callbacks and returns through request
        // code 766, where onActivityResult starts the purchase.
        if (!billingConectado) return;
        SharedPreferences prefs = getSharedPreferences("Preferencias", MODE_PRIVATE);
        String precio = prefs.getString("precioPremium", "");
        new MuestraCartelVip().openVipforResult(this, 766, new int[]{-1}, precio, false);
    }

    /**
     * Requests an interstitial for the unit chosen by adSlot. On success the ad is kept in
     * anuncioAdmob and its show callbacks attached; on failure anuncioAdmob is cleared, so
     * muestraSiProcedeInterstitial asks again on its next call.
     */
    void loadInterstitialAd() {
        String idAnuncio;

        switch (adSlot) {
            case 1:
                idAnuncio = "ca-app-pub-XXXXXXXXXXXXXXXX/AD_UNIT_ID_1";
                break;
            case 2:
                idAnuncio = "ca-app-pub-XXXXXXXXXXXXXXXX/AD_UNIT_ID_2";
                break;
            case 3:
                idAnuncio = "ca-app-pub-XXXXXXXXXXXXXXXX/AD_UNIT_ID_3";
                break;
            default:
                idAnuncio = "ca-app-pub-XXXXXXXXXXXXXXXX/AD_UNIT_ID_4";
                break;
        }

        getSharedPreferences("Preferencias", MODE_PRIVATE);
        AdRequest peticionAnuncio = new AdRequest.Builder().build();

        final InterstitialAdLoadCallback callbackAdmob = new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd admobAd) {
                anuncioAdmob = admobAd;
                iniciaListenerInterst();
                ConstantesYBancos.Logg("Intesrti normal cargado");


            }

            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                anuncioAdmob = null;
                ConstantesYBancos.Logg( "Intesrti normal FALLADO " + adError.toString());
            }

        };
        InterstitialAd.load(PianoActivity.this, idAnuncio, peticionAnuncio, callbackAdmob);

    }

    /**
     * Reapplies the sticky immersive flags 500 ms later, after the window regains focus or a
     * volume key has brought the bars back.
     */
    void scheduleInitDelayed() {
        handler.postDelayed(delayedInitRunnable, 500);
    }
    int contadorTeclas;

    void startPlaybackTimer() {
        // Reset the position UI from a background thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Switch to UI thread for any UI changes
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mp3PositionText.setText("00:00");
                        mp3SeekBar.setProgress(0);
                    }
                });
            }
        }).start();
        // The progress loop: while reproduciendo holds, it turns the stream's current tick into
        // minutes and seconds, updates the text and the seek bar on the UI thread unless the user
        // is dragging, and posts itself again; once reproduciendo is false it removes itself and
        // hides controlPanel.
        playbackRunnable = new Runnable() {
            @Override
            public void run() {
                if (reproduciendo) {
                    // Elapsed time comes from the tick ratio. For example, tick 3000 with
                    // totalTicks 6000 and durationMs 120000 gives progreso 0.5 and 60000 ms, shown
                    // as 01:00. Minutes wrap at 60, so times of an hour or more show only the
                    // minutes past the hour.
                    final double tickActual = midiPlayer.dameTickActual();
                    double progreso = 1.0 * tickActual / totalTicks;
                    double tiempoActualMs = progreso * durationMs;
                    int segundosTotales = (int) (tiempoActualMs / 1000);
                    int segundos = segundosTotales % 60;
                    int minutos = (segundosTotales / 60) % 60;

                    // Limitar límite de duración
                    if (minutos * 60000 + segundos * 1000 > durationMs) {
                        ticksReproduccion = 0;
                        mp3SeekBar.setProgress(0);
                        minutos = 0;
                        segundos = 0;
                    }

                    // The task re-posts itself every 500 ms while a song plays (reproduciendo).
                    // Once it is false, the else branch stops the loop.
                    uiHandler.postDelayed(playbackRunnable, 500);
                    final int finalSegundos1 = segundos;
                    final int finalMinutos1 = minutos;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!seekingMp3) {
                                mp3PositionText.setText(String.format("%02d:%02d", finalMinutos1, finalSegundos1));
                                // The bar uses the same tick ratio scaled to its max: tick 3000 of
                                // 6000 on a bar with max 100 gives progress 50.
                                float progresoSeek = (float) (1.0 * tickActual / totalTicks * 1.0 * mp3SeekBar.getMax());
                                mp3SeekBar.setProgress((int) progresoSeek);
                            }


                        }
                    });
                    // ticksReproduccion counts ticks of this loop and is reset to 0 only when the
                    // duration limit is passed.
                    ticksReproduccion++;
                }else {
                    // When playback has stopped, the repeating task is cancelled and the control
                    // panel is hidden.
                    cancelaTareaDemorada();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            controlPanel.setVisibility(View.GONE);
                        }
                    });
                }
            }
        };

        // The Handler must exist before ejecutaTareaDemorada, because playbackRunnable re-posts itself
        // through uiHandler. It is bound to the looper of the calling thread, so this method has
        // to be called from a thread that has one.
        uiHandler = new Handler();
        ejecutaTareaDemorada();
    }
    Button botonOpciones;

    /** Calcula el tamaño del banner adaptativo según el ancho disponible */
    public AdSize getAdSize() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int anchoPantalla = metrics.widthPixels;
        // On Android 11 and newer the window width is used, minus the width of the buttons beside
        // the banner once adContainer exists; onCreate calls this before setContentView, while
        // adContainer is still null and findViewById would find nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowMetrics wm = getWindowManager().getCurrentWindowMetrics();
            anchoPantalla = adContainer == null
                    ? wm.getBounds().width()
                    : wm.getBounds().width() - findViewById(R.id.botonesEnBanner).getWidth();
        }
        // The adaptive banner size takes dp: 1800 px at density 3 gives 600 dp.
        int anchoAd = (int) (anchoPantalla / metrics.density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, anchoAd);
    }
    FrameLayout contenedorAncho;
    private final AtomicBoolean consentimientoPedido;

    /**
     * With opcionesPrivacidad true the privacy options form is shown, and once it closes the
     * method runs again with false. Otherwise the consent status is refreshed, a form is loaded
     * and shown if one is required, and ads start only when canRequestAds allows it.
     */
    public void compruebaConsentimiento (boolean opcionesPrivacidad){

        // opcionesPrivacidad: vuelve a mostrar el formulario de opciones de privacidad
        ConsentInformation consentInformation = infoConsentimiento = UserMessagingPlatform.getConsentInformation(this);

        ConsentRequestParameters params = new ConsentRequestParameters.Builder().build();



        if (opcionesPrivacidad ) {
            consentimientoPedido.set(false);
            UserMessagingPlatform.showPrivacyOptionsForm(this, formError -> compruebaConsentimiento(false));

        } else {
            consentInformation.requestConsentInfoUpdate(this, params, () -> {

                UserMessagingPlatform.loadAndShowConsentFormIfRequired(this, loadAndShowError -> {
                    if (loadAndShowError != null) {

                        ConstantesYBancos.Logg("mensaje de cmp"+ String.format("%s: %s", loadAndShowError.getErrorCode(),
                                loadAndShowError.getMessage()));
                    }
                    // Consent has been gathered.
                    if (infoConsentimiento.canRequestAds()) {
                      inicializaAnuncios();

                    }
                });
            }, formError -> ConstantesYBancos.Logg( "Mensaje de CMP " + String.format("%s: %s", formError.getErrorCode(),
                    formError.getMessage())));

            // This check uses the status already known from an earlier session, so a returning
            // user can get ads before the refresh finishes; it and the form callback can both
            // reach inicializaAnuncios, whose AtomicBoolean lets only the first through.
            if (infoConsentimiento.canRequestAds()) {
                inicializaAnuncios();
            }
        }

    }

    /**
     * Sets the top margin so that buttons of height alturaBotones sit centered in the banner
     * height: adHeightPx 150 and buttons of 120 give 15. Taller buttons give a negative margin.
     * The layout's params must be MarginLayoutParams or the cast fails.
     */
    public void centraBotones(int idLayout, int alturaBotones) {
        LinearLayout layoutBotones = findViewById(idLayout);
        ViewGroup.LayoutParams params = layoutBotones.getLayoutParams();
        // centra verticalmente los botones dentro del alto del banner
        ((ViewGroup.MarginLayoutParams) params).setMargins(0, (int) ((adHeightPx - alturaBotones) / 2f), 0, 0);
        layoutBotones.setLayoutParams(params);
    }

    /**
     * Shows the views of one mode: solo keeps only the main keyboard, auto chords adds the chord
     * rows, and dual piano adds the second keyboard and its button bar; other values change no
     * visibility. The keys are then re-placed by situaTeclas after the next layout, because
     * showing or hiding rows changes the heights it reads.
     */
    public void estableceVisibilidadModos(int modo) {
        if (modo == MODE_SOLO) {
            findViewById(R.id.layout_piano_acordes).setVisibility(View.GONE);
            layoutModoTeclas.setVisibility(View.GONE);
            scrollPianoSegundo.setVisibility(View.GONE);
        } else if (modo == MODE_AUTOCHORDS) {
            layoutModoTeclas.setVisibility(View.GONE);
            scrollPianoSegundo.setVisibility(View.GONE);
            findViewById(R.id.layout_piano_acordes).setVisibility(View.VISIBLE);
        } else if (modo == MODE_DUAL_PIANO) {
            findViewById(R.id.layout_piano_acordes).setVisibility(View.GONE);
            layoutModoTeclas.setVisibility(View.VISIBLE);
            scrollPianoSegundo.setVisibility(View.VISIBLE);
        }

        View contenido = findViewById(android.R.id.content);
        contenido.requestLayout();
        contenido.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                contenido.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                situaTeclas();
            }
        });
    }

    /**
     * Shows an interstitial when the user is not premium, the app is in the foreground, nothing is
     * recording or playing, and more than tiempoSinAnuncios ms have passed since the stored last
     * ad time. When no ad was shown it asks ControlVoto for a rating prompt and, when that returns
     * false, opens the VIP prompt; afterwards it requests any missing ads. Exceptions are logged
     * and not rethrown.
     */
    public void muestraSiProcedeInterstitial() {
        if (!esPremium) {
            try {
                if (isAppInForeground(this)  && !grabacionActiva && !reproduciendo) {
                    SharedPreferences prefs = getSharedPreferences("Preferencias", MODE_PRIVATE);
                    tiempoSinAnuncios = prefs.getLong("t_sin_anuncios", 15_000);
                    lastAdTimeMs = prefs.getLong("tiempo_anuncio", 0L);

                    ConstantesYBancos.Logg("tiempo sin anuncioes es "+tiempoSinAnuncios+" y prikmera red es "+ordenRedes[0]+ " y tiempo "+(System.currentTimeMillis()-lastAdTimeMs));

                    // For example, with tiempoSinAnuncios 60000 and the last ad 45000 ms ago,
                    // nothing happens; at 61000 ms the networks are tried.
                    if (System.currentTimeMillis() - lastAdTimeMs > tiempoSinAnuncios) {
                        ConstantesYBancos.Logg("entramos en bucle  anuncios");
                        boolean admobMostrado = false;
                        boolean maxMostrado = false;

                        // ordenRedes[0] picks the preferred network, and the other network is the
                        // fallback. If ordenRedes[0] is neither redAdmob nor redMax, no ad is shown and
                        // the vote or VIP prompt follows.
                        if (ordenRedes[0]==redAdmob){
                            if (anuncioAdmob != null) {
                                anuncioAdmob.show(this);
                                admobMostrado = true;
                            } else if (anuncioMax != null && anuncioMax.isReady()) {
                                anuncioMax.showAd(this);
                                maxMostrado = true;
                            }
                        }else if (ordenRedes[0]==redMax){
                            if (anuncioMax != null && anuncioMax.isReady()) {
                                ConstantesYBancos.Logg("Se deberia mostrar max en max");
                                anuncioMax.showAd(this);
                                maxMostrado = true;
                            } else if (anuncioAdmob != null) {
                                ConstantesYBancos.Logg("Se deberia mostrar admob en max");
                                anuncioAdmob.show(this);
                                admobMostrado = true;
                            }

                        }
                        ConstantesYBancos.Logg("ningun anuncio");
                        if (!admobMostrado && !maxMostrado) {
                            // The VIP prompt opens only when pideVoto returns false.
                            if (!ControlVoto.pideVoto(false, this, this)) {

                                showVipPrompt();
                            }
                        } else {
                            // The ad time is stored right after show is called, so another call
                            // during the ad fails the gap check and does not show a second one.
                            PonTiempoUltimoAnuncio();
                        }
                    }

                    // Missing ads are requested even when the gap was not reached, so one can be
                    // ready for the next call.
                    if (anuncioAdmob == null) loadInterstitialAd();
                    if (anuncioMax == null || !anuncioMax.isReady()) cargaIntersticialMax();

                }
            }catch (Exception e){
                ConstantesYBancos.Logg("error en muestrasiprocede "+e.toString());
            }
        }
    }




    /**
     * Consumes the purchase held in tokenCompra, which only the purchase query in
     * inicializaBilling sets; the result is only logged.
     */
    public void consumeItem() {
        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(tokenCompra).build();

        ConsumeResponseListener listener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    ConstantesYBancos.Logg( "item consumido");

                }
            }
        };

        billingClient.consumeAsync(consumeParams, listener);
    }

    /**
     * Attaches show callbacks to the loaded interstitial: when it shows, the field is cleared so
     * the same ad cannot be shown twice and the time is recorded; when it is dismissed, the time
     * is recorded again and the next ad is requested.
     */
    public void iniciaListenerInterst (){
        if (anuncioAdmob!= null) {
            anuncioAdmob.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    // Called when fullscreen content is dismissed.
                    PonTiempoUltimoAnuncio();
                    loadInterstitialAd();
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    // Called when fullscreen content is shown.

                    anuncioAdmob = null;
                    PonTiempoUltimoAnuncio();

                }
            });
        }
    }

    void ejecutaTareaDemorada() {
        // Runs playbackRunnable directly on the calling thread, not through uiHandler.
        playbackRunnable.run();
    }

    void ejecutaTareaPendiente() {pitchRunnable.run();}

    /**
     * Removes pending playback posts only from the Handler that uiHandler holds right now.
     */
    void cancelaTareaDemorada() {
        uiHandler.removeCallbacks(playbackRunnable);
    }

    void cancelaTareaPendiente() {
        if (uiHandler != null && pitchRunnable != null) {
            uiHandler.removeCallbacks(pitchRunnable);
        }
    }


    /**
     * Connects the billing client with purchasesUpdatedListener. When setup succeeds it marks
     * billing as connected, fetches the premium item's details to store its price as
     * "precioPremium", and queries owned purchases to restore esPremium and tokenCompra. onCreate
     * calls it from an app.ejecutaTask worker.
     */
    public void inicializaBilling () {


        billingClient = BillingClient.newBuilder(this)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {

                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {

                    billingConectado = true;
                    listItems = null;
                    listItems = new ArrayList();
                    listItems.add(skuId);

                    SkuDetailsParams.Builder params = SkuDetailsParams
                            .newBuilder();

                    // to add SkuList and SkuType
                    params.setSkusList(listItems).setType(
                            BillingClient.SkuType.INAPP);
                    // leo la informacion del producto
                    billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(BillingResult billingResult,
                                                         List list) {

                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                for (int i = 0; i < list.size(); i++){
                                    // listaDetallesSku is created anew on every pass, so after the
                                    // loop it holds only the last entry returned.
                                    listaDetallesSku = null;
                                    listaDetallesSku = new ArrayList<>();
                                    listaDetallesSku.add((SkuDetails) list.get(i));

                                    if ((((SkuDetails) list.get(i)).getSku().compareTo(skuId)) == 0){

                                        SharedPreferences sharedPref = getSharedPreferences("Preferencias", MODE_PRIVATE);
                                        SharedPreferences.Editor editorTeclas = sharedPref.edit();
                                        editorTeclas.putString("precioPremium", ((SkuDetails) list.get(i)).getPrice());
                                        editorTeclas.apply();
                                    }

                                }
                            }
                        }
                    });

                    billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.SkuType.INAPP).build(), new PurchasesResponseListener() {
                        @Override
                        public void onQueryPurchasesResponse(BillingResult billingResult, List list) {
                            if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {

                                for (int i = 0;i<list.size();i++){
                                    // A purchase counts only when skuId is among its product ids
                                    // and its state is PURCHASED, so pending purchases do not
                                    // grant premium.
                                    if (((Purchase) list.get(i)).getSkus().contains(skuId)
                                            && ((Purchase) list.get(i)).getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                        ConstantesYBancos.Logg("token de test es "+(tokenCompra == null ? "null" : "***"));
                                        esPremium = true;

                                        tokenCompra =((Purchase) list.get(i)).getPurchaseToken();
                                        SharedPreferences sharedPref = getSharedPreferences("Preferencias", MODE_PRIVATE);
                                        SharedPreferences.Editor editor = sharedPref.edit();
                                        editor.putBoolean("premium", esPremium);
                                        editor.apply();


                                    }
                                }
                            }
                        }
                    });
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                billingConectado = false;
            }
        });
    }

    /**
     * Maps a touch point to a key index from 0 to keyCount - 1, or -1 when no rectangle contains
     * it. filaAcordes switches to the cuadradosAcordesMayores rectangles. If any rectangle array is shorter
     * than keyCount, the method returns 0 instead of -1.
     */
    public int dameTeclaEvento (int  x, int y, boolean filaAcordes, boolean pianoGrande){
        int numTecla = -1;
        try {
            if (!filaAcordes) {

                for (int i = 0; i < keyCount; i++) {
                    // Black keys are tested before white keys, so a point inside both a black and
                    // a white rectangle resolves to the black key. With pianoGrande the rectangles
                    // come from cuadradosTeclas, otherwise from cuadradosTeclasSegundo, for
                    // every key index.
                    if (dimeSiTeclaNegra(i) && (pianoGrande ? cuadradosTeclas[i].puntoDentroCuadrado(x, y) : cuadradosTeclasSegundo[i].puntoDentroCuadrado(x, y))) {
                        numTecla = i;
                        break;
                    }
                }

                if (numTecla == -1) {
                    for (int i = 0; i < keyCount; i++) {
                        if (!dimeSiTeclaNegra(i) && (pianoGrande ? (cuadradosTeclas[i].puntoDentroCuadrado(x, y)) : cuadradosTeclasSegundo[i].puntoDentroCuadrado(x, y))) {
                            numTecla = i;
                            break;
                        }
                    }
                }
            } else {

                // Both chord rows are hit-tested with the major rectangles; situaTeclas gives the
                // minor overlays the same sizes and margins, so their rectangles would be the
                // same.
                for (int i = 0; i < keyCount; i++) {

                    if (dimeSiTeclaNegra(i)  && cuadradosAcordesMayores[i].puntoDentroCuadrado(x, y)) {

                        numTecla = i;

                        break;
                    }
                }
                if (numTecla == -1) {
                    for (int i = 0; i < keyCount; i++) {
                        if (!dimeSiTeclaNegra(i)  && cuadradosAcordesMayores[i].puntoDentroCuadrado(x, y)) {
                            numTecla = i;
                            break;
                        }
                    }
                }
            }
        } catch (ArrayIndexOutOfBoundsException fueraLimite){
            numTecla = 0;
        }

        return numTecla;
    }

    /**
     * Counts the pointers of the event whose position maps to tecla. During ACTION_POINTER_DOWN
     * the new pointer is already in the event, and during ACTION_POINTER_UP the lifting pointer
     * still is, which the keyboard touch handlers rely on.
     */
    public int dimeNumeroDedosEnTecla(MotionEvent event, int tecla, boolean pianoGrande) {
        int numDedos = 0;
        // Each pointer is tested with the normal, non-filaAcordes rectangles, after its coordinates
        // are truncated to int.
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (dameTeclaEvento((int) event.getX(i), (int) event.getY(i), false, pianoGrande) == tecla) {
                numDedos++;
            }
        }
        return numDedos;
    }

    /**
     * Key index 0 plays MIDI note 24, a C, so positions 1, 3, 6, 8 and 10 in each group of 12 are
     * the sharps. For example, index 13 reduces to 1 and is black, index 16 reduces to 4 and is
     * white. A negative index keeps a negative remainder and counts as white.
     */
    public boolean dimeSiTeclaNegra(int tecla) {
        if (tecla >= 12) {
            tecla %= 12;
        }
        // posiciones de las teclas negras dentro de la octava
        return tecla == 1 || tecla == 3 || tecla == 6 || tecla == 8 || tecla == 10;
    }


    /**
     * Every control is sized as a square whose side is ventanaBotonesTop's height, so this must run after
     * layout; before that the heights are 0. Any exception hides animationController instead of
     * propagating.
     */
    void resizeControls () {
        try {
            Point variableAuxiliarPunto = new Point();
            getWindowManager().getDefaultDisplay().getRealSize(
                    variableAuxiliarPunto);
            // The toolbar height becomes every button's side, and contenedorAncho's width sets the
            // outer margins.
            float alturaDisponible = ventanaBotonesTop.getHeight();

            float anchoDisponible = contenedorAncho.getWidth();


            ViewGroup.LayoutParams params22 = layoutModoTeclas.getLayoutParams();
            params22.height = (int) alturaDisponible;
            layoutModoTeclas.setLayoutParams(params22);

            float alturaDeseada = alturaDisponible * 1;
            // One percent of the toolbar width separates neighbouring buttons: a 1000 px toolbar
            // gives 10 px.
            int margenBotones = (int) (0.01f * ventanaBotonesTop.getWidth());

            // Half the width left over beside one square button. For example, width 1000 and
            // height 120 give 440, which is used as the outer margin of botonOpciones,
            // botonInstrumento and metronomeToggle.
            int diferenciaMedia = (int) ((anchoDisponible - alturaDeseada) / 2f);


            ViewGroup.LayoutParams params2 = botonOpciones
                    .getLayoutParams();
            params2.height = (int) alturaDeseada;
            params2.width = (int) alturaDeseada;
            ((ViewGroup.MarginLayoutParams)params2).setMargins(diferenciaMedia,0,0,0);
            botonOpciones.setLayoutParams(params2);

            ViewGroup.LayoutParams params22b = playToggle
                    .getLayoutParams();
            params22b.height = (int) alturaDeseada;
            params22b.width = (int) alturaDeseada;
            ((ViewGroup.MarginLayoutParams)params22b).setMargins(margenBotones,0,0,0);
            playToggle.setLayoutParams(params22b);

            ViewGroup.LayoutParams params22a = recordToggle
                    .getLayoutParams();
            params22a.height = (int) alturaDeseada;
            params22a.width = (int) alturaDeseada;
            ((ViewGroup.MarginLayoutParams)params22a).setMargins(margenBotones,0,margenBotones*2,0);
            recordToggle.setLayoutParams(params22a);

            // The banner's buttons are centered with the new button height before the other
            // buttons are sized.
            centraBotones(R.id.botonesEnBanner, (int) alturaDeseada);

            ViewGroup.LayoutParams params37 = botonInstrumento
                    .getLayoutParams();
            params37.height = (int) alturaDeseada;
            params37.width = (int) alturaDeseada;
            ((ViewGroup.MarginLayoutParams)params37).setMargins(diferenciaMedia,0,0,0);
            botonInstrumento.setLayoutParams(params37);

           ViewGroup.LayoutParams params38 = sustainToggle
                    .getLayoutParams();
            params38.height = (int) alturaDeseada;
            params38.width = (int) alturaDeseada;
            ((ViewGroup.MarginLayoutParams)params38).setMargins(margenBotones,0,0,0);
            sustainToggle.setLayoutParams(params38);


            ViewGroup.LayoutParams params39 = botonPararNotas.getLayoutParams();
            params39.height = (int) alturaDeseada;
            params39.width = (int) alturaDeseada;
            ((ViewGroup.MarginLayoutParams)params39).setMargins(margenBotones,0,0,0);
            botonPararNotas.setLayoutParams(params39);

            ViewGroup.LayoutParams params40 = botonDesplazarIzquierdaRapido
                    .getLayoutParams();
            params40.height = (int) alturaDeseada;
            params40.width = (int) alturaDeseada;
            ((ViewGroup.MarginLayoutParams)params40).setMargins(0,0,margenBotones,0);
            botonDesplazarIzquierdaRapido.setLayoutParams(params40);

            ViewGroup.LayoutParams params41 = botonDesplazarIzquierda
                    .getLayoutParams();
            params41.height = (int) alturaDeseada;
            params41.width = (int) alturaDeseada;
            ((ViewGroup.MarginLayoutParams)params41).setMargins(0,0,margenBotones,0);
            botonDesplazarIzquierda.setLayoutParams(params41);

            ViewGroup.LayoutParams params42 = botonZoom.getLayoutParams();
            params42.height = (int) alturaDeseada;
            params42.width = (int) alturaDeseada;
            botonZoom.setLayoutParams(params42);

            ViewGroup.LayoutParams params43 = botonDesplazarDerecha
                    .getLayoutParams();
            params43.height = (int) alturaDeseada;
            params43.width = (int) alturaDeseada;
            ((ViewGroup.MarginLayoutParams)params43).setMargins(margenBotones,0,0,0);
            botonDesplazarDerecha.setLayoutParams(params43);

            ViewGroup.LayoutParams params44 = botonDesplazarDerechaRapido.getLayoutParams();
            params44.height = (int) alturaDeseada;
            params44.width = (int) alturaDeseada;
            ((ViewGroup.MarginLayoutParams)params44).setMargins(margenBotones,0,0,0);
            botonDesplazarDerechaRapido.setLayoutParams(params44);

            ViewGroup.LayoutParams params44a = botonDesplazarIzquierdaRapidoSegundo
                    .getLayoutParams();
            params44a.height = (int) alturaDeseada;
            params44a.width = (int) alturaDeseada;
            ((ViewGroup.MarginLayoutParams)params44a).setMargins(0,0,margenBotones,0);
            botonDesplazarIzquierdaRapidoSegundo.setLayoutParams(params44a);

            ViewGroup.LayoutParams params45 = botonDesplazarIzquierdaSegundo
                    .getLayoutParams();
            params45.height = (int) alturaDeseada;
            params45.width = (int) alturaDeseada;
            ((ViewGroup.MarginLayoutParams)params45).setMargins(0,0,margenBotones,0);
            botonDesplazarIzquierdaSegundo.setLayoutParams(params45);

            ViewGroup.LayoutParams params46 = layoutBotonesInferiores

                    .getLayoutParams();
            params46.height = (int) alturaDeseada;
            params46.width = (int) alturaDeseada;
            layoutBotonesInferiores.setLayoutParams(params46);

            ViewGroup.LayoutParams params47 = botonDesplazarDerechaSegundo

                    .getLayoutParams();
            params47.height = (int) alturaDeseada;
            params47.width = (int) alturaDeseada;
            ((ViewGroup.MarginLayoutParams)params47).setMargins(margenBotones,0,0,0);
            botonDesplazarDerechaSegundo.setLayoutParams(params47);

            ViewGroup.LayoutParams params48 = botonModo
                    .getLayoutParams();
            params48.height = (int) alturaDeseada;
            params48.width = (int) alturaDeseada;
            ((ViewGroup.MarginLayoutParams)params48).setMargins(margenBotones,0,0,0);
            botonModo.setLayoutParams(params48);

            ViewGroup.LayoutParams params49 = botonDesplazarDerechaRapidoSegundo
                    .getLayoutParams();
            params49.height = (int) alturaDeseada;
            params49.width = (int) alturaDeseada;
            ((ViewGroup.MarginLayoutParams)params49).setMargins(0,0,margenBotones,0);
            botonDesplazarDerechaRapidoSegundo.setLayoutParams(params49);

            ViewGroup.LayoutParams params50 = botonEfectos
                    .getLayoutParams();
            params50.height = (int) alturaDeseada;
            params50.width = (int) alturaDeseada;
            ((ViewGroup.MarginLayoutParams)params50).setMargins(0,0,margenBotones,0);
            botonEfectos.setLayoutParams(params50);

            ViewGroup.LayoutParams params51 = metronomeToggle
                    .getLayoutParams();
            params51.height = (int) alturaDeseada;
            params51.width = (int) alturaDeseada;
            ((ViewGroup.MarginLayoutParams)params51).setMargins(0,0,diferenciaMedia,0);
            metronomeToggle.setLayoutParams(params51);

            ViewGroup.LayoutParams params52 = pulsadorRueda
                    .getLayoutParams();
            // The wheel knob is 80% of the button size and its track that width times 177/36 tall:
            // a 120 px button gives a 96 px knob and a 472 px track.
            float faktor = (float) 0.8;
            params52.height = (int) (alturaDeseada*faktor);
            params52.width = (int) (alturaDeseada*faktor);
            pulsadorRueda.setLayoutParams(params52);

            ViewGroup.LayoutParams params53 = fondoRueda

                    .getLayoutParams();

            params53.height = (int) (faktor*alturaDeseada*177/36);
            params53.width = (int) (alturaDeseada*faktor);
            fondoRueda.setLayoutParams(params53);

            // situaTeclas places the keys for the new heights; centering waits for the last key's
            // next layout, because the scroll range depends on the laid-out keyboard width.
            situaTeclas();

            ImageView ultimaImagenNormal = imagenesTeclasNormales[imagenesTeclasNormales.length -1];
            ultimaImagenNormal.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            imagenesTeclasNormales[imagenesTeclasNormales.length -1].getViewTreeObserver()
                                    .removeOnGlobalLayoutListener(this);

                            scrollCentroPiano();
                        }
                    });

        } catch (Exception e){
            animationController

                    .setVisible(false, 800);
        }

    }
	int contadorToques;
	boolean esBloqueado;


	/**
	 * Runs a one-item guided tour pointing at the play button. Its sequence id "tutorial" is the
	 * one onCreate checks with hasFired to choose between this tour and the VIP prompt.
	 */
	public void muestraSiProcedeTipInicial() {

		ShowcaseConfig config = new ShowcaseConfig();
		config.setDelay(200);

		MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(this, "tutorial");
		sequence.setConfig(config);

		sequence.addSequenceItem(
				new MaterialShowcaseView.Builder(this)
						.setTarget(playToggle)
						.setShapePadding(25)
						.setDismissText(getResources().getString(brirora.lib.votarlib.R.string.votar_ok))
						.setContentText(getResources().getString(brirora.lib.showcase.R.string.showcase_lessons_content))
						.setTitleText(getResources().getString(brirora.lib.showcase.R.string.showcase_lessons_title))
						.withCircleShape()
						.setDismissOnTargetTouch(true)
						.setTargetTouchable(true)
						.build()
		);

		sequence.start();


	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		boolean backpressed;
		if (requestCode == 11) { //el click vuelve de playear mi música o hace uno simple
			if (resultCode == Activity.RESULT_OK) {
				// The custom-dialog extra means the screen asked for the consent options; the play
				// and record buttons are restored and no song starts.
				if (data.getBooleanExtra(ConstantesYBancos.claveDialogoPersonalizado, false)) { //pedimos cambiar el consentimiento 
					compruebaConsentimiento(true);
					playToggle.setChecked(false);
					playToggle.setEnabled(true);
					recordToggle.setEnabled(true);
					return;
				}

				// codigo and demo_premium are passed to PlaybackStarter; the file name is only
				// stored in preferences below.
				int codigo = data.getIntExtra("codigo", 0); //buscamos el código


				// Both toggles stay disabled and unchecked while the song starts; when backpressed is
				// true no playback thread starts, so they are enabled again below.
				playToggle.setEnabled(false);
				recordToggle.setEnabled(false);
				recordToggle.setChecked(false);
				playToggle.setChecked(false);

				String nombreFicheroReproducir = data.getStringExtra("nombre_archivo");
				backpressed = data.getBooleanExtra("backpressed", false);
				boolean demoPremium = data.getBooleanExtra("demo_premium", false);
				// The chosen file name is stored before PlaybackStarter starts, and it is stored even
				// when the list was left with back.
				SharedPreferences prefs = getSharedPreferences("Preferencias", MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("nombre_archivo_reproducir", nombreFicheroReproducir);
				editor.apply();


				if (!backpressed) {
					// PlaybackStarter runs on its own thread, so this callback returns at once instead
					// of blocking the UI thread during playback.
					Thread myThread = new Thread(new PlaybackStarter(this, codigo, demoPremium));
					myThread.start();
				} else {
					playToggle.setEnabled(true);
					recordToggle.setEnabled(true);
				}
			} else {
				playToggle.setChecked(false);
				playToggle.setEnabled(true);
				recordToggle.setEnabled(true);
				// Clearing reproduciendo makes the next play tap open the list again instead of
				// taking the stop branch.
				reproduciendo = false;
			}
		} else if (requestCode == 358) {
			ConstantesYBancos.Logg("se pide cambio de instrumento");
			if (resultCode == Activity.RESULT_OK) {
				boolean instrumentovip = data.getBooleanExtra("pulsado_vip", false);
				ConstantesYBancos.Logg("instrumentovip es " + instrumentovip);
				// A tap on a locked instrument opens the VIP prompt instead of loading a sound.
				if (instrumentovip) {
					showVipPrompt();
				} else {
					if (data.getBooleanExtra(ConstantesYBancos.claveDialogoPersonalizado, false)) { //pedimos cambiar el consentimiento 
						compruebaConsentimiento(true);
					} else {
						// Loading the sound set calls BASS, so it runs on an app.ejecutaTask
						// worker while the interstitial check stays on the UI thread.
						app.ejecutaTask(new Runnable() {
							@Override
							public void run() {
								cargaFuente();
							}
						});
						muestraSiProcedeInterstitial();
					}


				}
			}


		} else if (requestCode == 359) {
			if (resultCode == Activity.RESULT_OK) {
				if (data.getBooleanExtra(ConstantesYBancos.claveDeterminarVotarSocial, false)) {
					ControlVoto.pideVoto(true, this, this);
				}
			}
		} else if (requestCode == 769) {
			// Returning from the MIDI settings is one of the points where an interstitial may
			// appear.
			muestraSiProcedeInterstitial();
		} else if (requestCode == 765) { //canción importada de usuario
			if (resultCode == RESULT_OK) {
				String nombre_archivo = data.getStringExtra("nombre_archivo");
				// acciones true makes the synthesizer list the soundfont's presets in a dialog so
				// the user can pick one.
				midiPlayer.cargaFuenteToquesUsuario(nombre_archivo,true);
			}
		} else if (requestCode == 770) {
			// The keyboards are rebuilt whenever the settings screen closes, so label and notation
			// choices, which createKeyViews reads, take effect.
			createKeyViews();
			// A settings row asks for one of the piano's own actions once the screen has closed.
			int accion = data == null ? SettingsGeneral.ACCION_NINGUNA
					: data.getIntExtra(SettingsGeneral.EXTRA_ACCION, SettingsGeneral.ACCION_NINGUNA);
			if (accion == SettingsGeneral.ACCION_VIP) {
				procesaPulsacionNavigation(R.id.comprar);
			} else if (accion == SettingsGeneral.ACCION_VELOCIDAD) {
				procesaPulsacionNavigation(R.id.playbackSpeed);
			} else if (accion == SettingsGeneral.ACCION_SOUNDFONT) {
				procesaPulsacionNavigation(R.id.importarSF);
			} else if (accion == SettingsGeneral.ACCION_MIDI) {
				procesaPulsacionNavigation(R.id.midiIn);
			} else if (accion == SettingsGeneral.ACCION_SOCIAL) {
				procesaPulsacionNavigation(R.id.social);
			} else if (accion == SettingsGeneral.ACCION_PRIVACIDAD) {
				compruebaConsentimiento(true);
			}
		} else if (requestCode == 766) { //se pulsa para pedir premium
			try {
				// The purchase starts only for an OK result with billing connected. With details
				// cached the flow launches at once; otherwise the details are fetched and the flow
				// launches from their callback. Any exception shows an error toast.
				if ((resultCode == Activity.RESULT_OK) && (billingConectado)) {
					if (listaDetallesSku != null && listaDetallesSku.size() != 0) {
						BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
								.setSkuDetails((SkuDetails) listaDetallesSku.get(0))
								.build();
						BillingResult responseCode = billingClient.launchBillingFlow(this, billingFlowParams);
						responseCode.getResponseCode();
					} else {
						listItems = null;
						listaDetallesSku = null;
						listItems = new ArrayList();
						listaDetallesSku = new ArrayList();
						listItems.add(skuId);
						SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
						params.setSkusList(listItems).setType("inapp");
						billingClient.querySkuDetailsAsync(params.build(),
								new SkuDetailsResponseListener() {
									@Override
									public void onSkuDetailsResponse(BillingResult billingResult,
											List skuDetailsList) {
										// Process the result.

										if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
											// The flow is launched inside the loop, once per
											// returned detail entry, always with entry 0.
											for (int i = 0; i < skuDetailsList.size(); ++i) {
												listaDetallesSku.add(skuDetailsList.get(i));
												if ((((SkuDetails) skuDetailsList.get(i))).getSku().compareTo(skuId) == 0) {
													SharedPreferences preferencias = getSharedPreferences(
															"Preferencias", MODE_PRIVATE);
													SharedPreferences.Editor editor = preferencias.edit();
													editor.putString("precioPremium",
															((SkuDetails) skuDetailsList.get(i)).getPrice());
													editor.apply();
												}

												//ahora tenemos que lanzar la pantalla de compra
												BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
														.setSkuDetails((SkuDetails) listaDetallesSku.get(0))
														.build();
												BillingResult responseCode = billingClient.launchBillingFlow(PianoActivity.this, billingFlowParams);
												responseCode.getResponseCode();
											}
										}
									}
								}
						);
					}
				}
			} catch (Exception ex) {
				Toast.makeText(this.getApplicationContext(), "Error", Toast.LENGTH_SHORT).show();
			}
		} else if (requestCode == 2317) { // entramos en elección fx fondo
			ConstantesYBancos.Logg("BBB pues entramos en eleccionfx");
			if (resultCode == RESULT_OK) {
				SharedPreferences prefs = getSharedPreferences("Preferencias", MODE_PRIVATE);
				// The selector stored its choice under "fx_elegido", the key given to setClavePack
				// in the fxButton case.
				int eleccion_efecto = prefs.getInt("fx_elegido", 0);
				// The cases EFECTO_EQ to EFECTO_COMPRESOR are the ids passed to anadeInstrumento in the fxButton
				// case. The default 0 matches no case, so nothing opens.
				switch (eleccion_efecto) {
					case ConstantesYBancos.EFECTO_EQ:
						startActivity(new Intent(this, Ecualizador.class));
						break;
					case ConstantesYBancos.EFECTO_DELAY:
						startActivity(new Intent(this, Delay.class));
						break;
					case ConstantesYBancos.EFECTO_REVERB:
						// The first time reverb is opened a flag is stored; the dialog then offers
						// six reverb settings with the stored "tipoReverb" checked, and
						// ReverbOptionListener handles the choice.
						if (!prefs.getBoolean("isActivadoAlgunaVezReverb", false)) {

							SharedPreferences.Editor editor = prefs.edit();
							editor.putBoolean("isActivadoAlgunaVezReverb", true);
							editor.apply();

						}



						String[] reverbOptions =
								{
										getResources().getString(R.string.reverb_disabled),
										getResources().getString(R.string.reverb_small_room),
										getResources().getString(R.string.reverb_medium_room),
										getResources().getString(R.string.reverb_large_room),
										getResources().getString(R.string.reverb_church),
										getResources().getString(R.string.reverb_cathedral),

								};
						int tiporeverb = prefs.getInt("tipoReverb", 0);
						androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
						builder.setSingleChoiceItems(reverbOptions, tiporeverb, new ReverbOptionListener(this, prefs
						));
						builder.show();
						break;
					case ConstantesYBancos.EFECTO_COMPRESOR:
						startActivity(new Intent(this, Compresor.class));
						break;
				}
				ConstantesYBancos.Logg("Has elegido efecto " + eleccion_efecto);

			} else {
				ConstantesYBancos.Logg("No has elegido ningún efecto");
			}
		}
	}



	@Override
	public void onClick(View v) {
		switch (v.getId()) {

			case R.id.sustainButton:
				// sustainActivo keeps the sustain state, and botonPararNotas is enabled only while
				// sustain is on.
				sustainActivo = sustainToggle.isChecked();
				if (sustainActivo) {
					botonPararNotas.setEnabled(true);
					midiPlayer.cambiaPedal(true, false);
				} else {
					// Turning sustain off stops every note sounding in the synthesizer and on the
					// MIDI device before the pedal is released.
					midiPlayer.paraTodasNotas();
					midiIn.paraTodasNotasMac();
					midiPlayer.cambiaPedal(false, false);
					botonPararNotas.setEnabled(false);
				}
				break;

			case R.id.metronomeButton:
				// A tap while stopped opens the metronome dialog, which is given the toggle; a tap
				// while running stops the metronome and unchecks the toggle.
				if (!metronome.isPlayingMetronome()) {
					metronome.muestraDialogoMetronomo(this, metronomeToggle);
				} else {

					metronome.setEstaPlayingMetronome(false);

					metronomeToggle.setChecked(false);

				}
				break;
			case R.id.handButton:
				midiPlayer.paraTodasNotas();
				midiIn.paraTodasNotasMac();
				break;
			case R.id.record:
				// grabacionActiva tracks recording, which always starts at a fixed tempo of 120.
				// Play stays disabled while recording.
				if (!grabacionActiva) {
					// The tempo must stay 120 for the file timing to match: the recorder turns
					// milliseconds into ticks assuming 500 ms per quarter note.
					int tempo = 120;
					midiPlayer.iniciaArchivoMidi(tempo); // iniciamos la grabación
					grabacionActiva = true;
					playToggle.setEnabled(false);
				} else {
					grabacionActiva = false;
					playToggle.setEnabled(true);
					if (midiPlayer.dimeNumeroTeclasGrabadas() != 0) { //hemos grabado algo

						// grabaArchivoMidi writes a .mid file named by date and time into the
						// app's files directory.
						midiPlayer.grabaArchivoMidi();
					} else { //no se ha tocado nada

						Toast.makeText(getApplicationContext(), R.string.no_sound,
								Toast.LENGTH_SHORT).show();
						playToggle.setEnabled(true);

					}

				}
				break;
			case R.id.play://Play
				// reproduciendo selects the action: when false a tap opens the play list, and
				// when true it stops playback.
				if (!reproduciendo) { //pedimos ListadoPlay

					// Both toggles stay disabled while the list is open; onActivityResult for code
					// 11 enables them again unless a song is starting.
					playToggle.setChecked(true); //marcamos en programa que estamos en play
					playToggle.setEnabled(false);
					recordToggle.setEnabled(false);
					Intent intent = new Intent(this, ListadoPlayParaFragmentos.class).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivityForResult(intent, 11);
					intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				} else {    //paramos la reproducción
					if (reproduciendo) {


						// Stopping frees the song stream, so the next tap on play opens the list
						// and creates a new stream.
						midiPlayer.paraStreamReproduccion();
						// Key images are reset after 250 ms rather than at once, so pressed images
						// the song's filter posted to the UI thread just before the stop are reset
						// as well.
						quitaTeclasRemanentesConDelay(250);
						midiIn.paraTodasNotasMac();
						reproduciendo = false;
						recordToggle.setEnabled(true);
						muestraSiProcedeInterstitial();
					}
				}
				break;

			case R.id.selectorInstrumento:

				// The premium flag is reread because a purchase may have completed since it was
				// last read, and the selector is told through setEsVIP.
				SharedPreferences prefs = getSharedPreferences("Preferencias", MODE_PRIVATE);
				esPremium = prefs.getBoolean("premium", false);


				String archivoUsuario = prefs.getString("sfusuario", "");

				ParametrosInstrumentos prueba = new ParametrosInstrumentos();
				prueba.setCodigoRewarded("ca-app-pub-0000000000000000/0000000000");
				prueba.setArchivoUsuario(archivoUsuario);
				prueba.setClavePack("pack_elegido");
				prueba.setClaveDialogoPersonalizado(ConstantesYBancos.claveDialogoPersonalizado);
				prueba.setEsVIP(esPremium);
				prueba.setPortrait(false);
				prueba.setMostrarCategoriaPrincipal(false);
				SelectorInstrumento selectorInstrumento = new SelectorInstrumento(this, prueba);

				selectorInstrumento.addCategoria(0, R.string.main_category, true, -1);
				selectorInstrumento.addCategoria(2, R.string.subcategory_keyboard, false, 0);
				selectorInstrumento.addCategoria(3, R.string.subcategory_strings, false, 0);
				selectorInstrumento.addCategoria(4, R.string.subcategory_wind, false, 0);
				selectorInstrumento.addCategoria(5, R.string.subcategory_others, false, 0);
				selectorInstrumento.addCategoria(1, R.string.subcategory_all, false, 0);


				//Todos los instrumentos
				selectorInstrumento.anadeInstrumento(0, 0, getString(R.string.instrumento_piano), R.drawable.grand_piano, false, false, 0, 0, 1, 2);
				// In these calls the sixth argument is esBloqueado for some instruments and false
				// for others, and the last argument takes the values 2 to 5, the ids passed to
				// addCategoria for the subcategories above.
				selectorInstrumento.anadeInstrumento(1, 1, getString(R.string.instrumento_bright_piano), R.drawable.grand_piano_bright, false, esBloqueado, 0, 0, 1, 2);
				selectorInstrumento.anadeInstrumento(2, 2, getString(R.string.instrumento_piano_electrico), R.drawable.electric_piano, false, esBloqueado, 0, 0, 1, 2);
				selectorInstrumento.anadeInstrumento(3, 3, getString(R.string.harpsichord), R.drawable.harpsichord, false, esBloqueado, 0, 0, 1, 2);
				selectorInstrumento.anadeInstrumento(4, 4, getString(R.string.instrumento_fmpiano), R.drawable.hellertion, true, false, R.raw.fm_piano, 0, 1, 2);
				selectorInstrumento.anadeInstrumento(5, 5, getString(R.string.synthesizer), R.drawable.synthesizer, false, esBloqueado, 0, 0, 1, 2);
				selectorInstrumento.anadeInstrumento(6, 6, getString(R.string.instrumento_organo), R.drawable.pipe_organ, false, false, 0, 0, 1, 2);
				selectorInstrumento.anadeInstrumento(7, 7, getString(R.string.classical_guitar), R.drawable.icon_guitar_classical, false, esBloqueado, 0, 0, 1, 3);
				selectorInstrumento.anadeInstrumento(8, 8, getString(R.string.distortedguitar), R.drawable.icono_blr_guitarra_overdrive, false, esBloqueado, 0, 0, 1, 3);
				selectorInstrumento.anadeInstrumento(9, 9, getString(R.string.acousticguitar), R.drawable.icono_blr_guitarra_acustica, true, false, R.raw.demo_guitar_accoustic, 0, 1, 3);
				selectorInstrumento.anadeInstrumento(12, 12, getString(R.string.harp), R.drawable.harp, true, false, R.raw.harp, 0, 1, 3);
				selectorInstrumento.anadeInstrumento(14, 14, getString(R.string.violin), R.drawable.icon_piano_violin, false, esBloqueado, 0, 0, 1, 3);
				selectorInstrumento.anadeInstrumento(18, 18, getString(R.string.sitar), R.drawable.sitar, false, esBloqueado, 0, 0, 1, 3);
				selectorInstrumento.anadeInstrumento(19, 19, getString(R.string.banjo), R.drawable.banjo, false, esBloqueado, 0, 0, 1, 3);
				selectorInstrumento.anadeInstrumento(13, 13, getString(R.string.instrumento_sax), R.drawable.alto_saxophone, false, esBloqueado, 0, 0, 1, 4);
				selectorInstrumento.anadeInstrumento(16, 16, getString(R.string.clarinet), R.drawable.alto_clarinet, false, esBloqueado, 0, 0, 1, 4);
				selectorInstrumento.anadeInstrumento(20, 20, getString(R.string.tuba), R.drawable.icon_blr_tuba, false, esBloqueado, 0, 0, 1, 4);
				selectorInstrumento.anadeInstrumento(10, 10, getString(R.string.xylophone), R.drawable.xylophone, false, esBloqueado, 0, 0, 1, 5);
				selectorInstrumento.anadeInstrumento(11, 11, getString(R.string.ochobit), R.drawable.portable_gaming_device, true, false, R.raw.game_bits, 0, 1, 5);
				selectorInstrumento.anadeInstrumento(15, 15, getString(R.string.accordion), R.drawable.accordion, false, esBloqueado, 0, 0, 1, 5);
				selectorInstrumento.anadeInstrumento(17, 17, getString(R.string.choir), R.drawable.group, true, false, R.raw.choirs, 0, 1, 5);

				// The selector returns with request code 358.
				selectorInstrumento.muestraPantallaInstrumentos(358, 6);
				break;


			// The effects selector stores its choice under "fx_elegido" and returns with request
			// code 2317.
			case R.id.fxButton:

				ParametrosInstrumentos param = new ParametrosInstrumentos();
				param.setClavePack("fx_elegido");
				param.setCentrado(true);
				param.setMostrarCategoriaPrincipal(false);

				SelectorInstrumento selectorEfectos = new SelectorInstrumento(this, param);

				selectorEfectos.addCategoria(0, R.string.accordion, true, -1);
				selectorEfectos.addCategoria(1, R.string.fx, false, 0);

				selectorEfectos.anadeInstrumento(ConstantesYBancos.EFECTO_EQ, ConstantesYBancos.EFECTO_EQ, getResources().getString(R.string.equalization), R.drawable.efecto_ecualiz, false, false, 0, 0, 1);

				selectorEfectos.anadeInstrumento(ConstantesYBancos.EFECTO_DELAY, ConstantesYBancos.EFECTO_DELAY, getResources().getString(R.string.delay_sin_ms), R.drawable.efecto_delay, false, false, 0, 0, 1);

				selectorEfectos.anadeInstrumento(ConstantesYBancos.EFECTO_REVERB, ConstantesYBancos.EFECTO_REVERB, getResources().getString(R.string.reverb), R.drawable.efecto_reverb, false, false, 0, 0, 1);

				selectorEfectos.anadeInstrumento(ConstantesYBancos.EFECTO_COMPRESOR, ConstantesYBancos.EFECTO_COMPRESOR, getResources().getString(R.string.compressor), R.drawable.efecto_compresor, false, false, 0, 0, 1);


				selectorEfectos.muestraPantallaInstrumentos(2317, 4);
				break;
			case R.id.zoomButton:
				muestraDialogoZoom();
				break;

			// The opening animation covers the screen while the mode changes and is hidden 800 ms
			// after a choice or a cancel.
			case R.id.modo_piano:
				//mostramos selector de modo: solo, auto chords, 2 pianos
				animationController.setVisible(true, 0);
				String[] opcionesModo = new String[]{getString(R.string.modo_solo), getString(R.string.modo_autochords), getString(R.string.modo_dos_pianos)};
				// The checked row comes from the same key the dialog writes, so the current mode
				// is shown selected.
				int seleccionActual = getSharedPreferences("Preferencias", MODE_PRIVATE).getInt(SELECTED_MODE_KEY, MODE_SOLO);
				androidx.appcompat.app.AlertDialog.Builder alertBuilder = new androidx.appcompat.app.AlertDialog.Builder(this);
				alertBuilder.setTitle(getResources().getString(R.string.select_mode))
						.setSingleChoiceItems(opcionesModo, seleccionActual, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, final int which) {
								SharedPreferences.Editor editor = getSharedPreferences("Preferencias", MODE_PRIVATE).edit();
								editor.putInt(SELECTED_MODE_KEY, which);
								editor.apply();
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// The dialog callback already runs on the UI thread; the
										// posted Runnable runs after the dismiss below.
										estableceVisibilidadModos(which);
										animationController.setVisible(false, 800);
									}
								});
								dialog.dismiss();
							}
						});
				// Cancelling (back, a tap outside) hides the overlay too, as picking an item does.
				alertBuilder.setOnCancelListener(d -> animationController.setVisible(false, 800));
				androidx.appcompat.app.AlertDialog dialog = alertBuilder.create();
				dialog.show();
				break;

		}

	}
    String cadenaSettingsMidi;
    int adRetryCount;
    int[] leftPointerIds;
    long initialDelayMs;   // retardo antes de ocultar la animación inicial
    long showStartTime;
    int numIntentosMidiDevices;

    /**
     * Sets up launch counting, the sound engine objects, the ad size and a worker task for MIDI,
     * billing, the server request, consent and notifications, then the layout, the splash timers,
     * the buttons and the touch listeners. The views must be found before createKeyViews, which
     * needs bigPianoLayout, both chord layouts and the second keyboard.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        app = (MyApplication) getApplicationContext();
        hideSystemUi();

        SharedPreferences prefs = getSharedPreferences("Preferencias",Context.MODE_PRIVATE);
        // Read here only to start the field; pideDatosServidor rereads the stored value itself.
        lastDownloadTime = prefs.getLong("t_ultima_descarga_servidor", 0); // 0 valor por defecto si no existe

        // launchCount is read before the increment further down, so 0 here means the very first
        // launch.
        launchCount = prefs.getInt("ejecuciones", 0);
        SharedPreferences.Editor editor = prefs.edit();

        metronome = new Metronome(PianoActivity.this);
        midiPlayer = new ClaseMidi();

        // adContainer is still null here, so on Android 11 and newer getAdSize measures the whole
        // window; the resulting banner height sizes the container after setContentView.
        adSize = getAdSize();
        if (adSize != null)
            adHeightPx = adSize.getHeightInPixels(this);
        else
            adHeightPx = 0;

        app.ejecutaTask(new Runnable() {

            @Override
            public void run() {

                // MIDI setup, billing and the server request run on the worker; the consent form
                // needs the activity, so it is posted back to the UI thread.
                midiIn = new MidiIn();
                midiIn.inicializaMIDI();

                analytics = FirebaseAnalytics.getInstance(PianoActivity.this);

                inicializaBilling();
                //solicitud al servidor
                pideDatosServidor();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        //Primero comprobamos los mensajes de consentimiento
                        compruebaConsentimiento(false);
                    }
                });

                int androidVersion = Build.VERSION.SDK_INT;
                if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
                    //en la version 33 o superior solo tras varias ejecuciones
                    if(launchCount > 2){
                        inicializaNotificaciones();
                    }
                }else{
                    inicializaNotificaciones();

                }

                ConstantesYBancos.Logg("DESPUESN DE CONSENTIMIENTO EN EL  PORIMER EJECUTA TASK");

                //EN ESTA PARTE VAMOS A DETECTAR QUE SE HA PINCHADO EN UNA NOTIFICACION Y VA A ENVIARNOS
                //UN EVENTO

                if (getIntent().hasExtra("notification_title")) {
                    String notificationTitle = getIntent().getStringExtra("notification_title");
                    ConstantesYBancos.Logg("se ha pinchado en notificacion");

                    Bundle params = new Bundle();
                    params.putString("notification_title", notificationTitle);
                    params.putInt("android_version", androidVersion);

                    FirebaseAnalytics.getInstance(PianoActivity.this)
                            .logEvent("notificacion_clicada", params);

                }

            }
        });

        // On the very first launch the last ad time is backdated as in handleServerResponse, and
        // the rewarded-instruments flag is stored as true, which the next line reads into
        // esBloqueado.
        if (launchCount == 0) {
            lastAdTimeMs = System.currentTimeMillis()-(tiempoSinAnuncios-adFreeDurationInitial); // tiempo del último anuncio
            esBloqueado=true;
            editor.putBoolean("mostramosInstrumentosRewarded", true);
            editor.apply(); // para aplicar los cambios
        }
        esBloqueado = prefs.getBoolean("mostramosInstrumentosRewarded", false);

        cadenaSettingsMidi = getResources().getString(R.string.no_midi_devices);

        super.onCreate(savedInstanceState);

        launchCount++;
        editor.putInt("ejecuciones", launchCount);
        editor.apply(); // para aplicar los cambios

        esPremium = prefs.getBoolean("premium", false);

        setContentView(R.layout.activity_main_drawerlayout);

        adContainer =  findViewById(R.id.barrasuperior);

        vibrador = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        ViewGroup.LayoutParams params = adContainer.getLayoutParams();
        params.height = adHeightPx;
        adContainer.setLayoutParams(params);

        // Non-premium users get the splash hidden after initialDelayMs + 600 ms, followed by the
        // first-run tour or the VIP prompt; premium users get it hidden after initialDelayMs with
        // no prompt. Both paths enable the keyboard at that moment.
        if (!esPremium) {

            new java.util.Timer().schedule(
                new java.util.TimerTask() {
                    @Override
                    public void run() {
                        // Dentro de run(), si necesitas modificar la UI, debes usar runOnUiThread()
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                animationController.setVisible(false, 800);

                                tecladoActivo = true;
                                //si entramos al tutorial, ahora hay que mostrar el tip inicial
                                MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(
                                        PianoActivity.this, "tutorial"
                                );

                                if (!sequence.hasFired()) {
                                    muestraSiProcedeTipInicial();
                                }else{ //si no se entra en tutorial, significa que tenemos que comprobar la frecuencia
                                    // The VIP prompt needs isAppInForeground and more than 25 s
                                    // since lastAdTimeMs. On the first run the backdating above
                                    // already puts that gap past 55 s.
                                    if(isAppInForeground(PianoActivity.this)&& System.currentTimeMillis()-lastAdTimeMs>25 * 1000) {
                                        showVipPrompt();
                                    }
                                }
                            }
                        });

                    }
                }, initialDelayMs+600);
            showStartTime = System.currentTimeMillis();
        } else {
            adContainer.setVisibility(View.INVISIBLE);
            new java.util.Timer().schedule(
                    new java.util.TimerTask() {
                        @Override
                        public void run() {
                            // Dentro de run(), si necesitas modificar la UI, debes usar runOnUiThread()
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    animationController.setVisible(false, 800);

                                    tecladoActivo = true;
                                }
                            });

                        }
                    }, initialDelayMs);
        }

        FrameLayout sceneContainer = findViewById(R.id.FrameLayout1);

        // animationController is created after the timers were scheduled, but the timers post
        // their work to the UI thread, which cannot run it before onCreate returns, so the
        // controller exists by then.
        animationController = AnimationHelper.inflateAndCreateController(this, sceneContainer);

        animationController.setVisible(true, 0);

        setVolumeControlStream(AudioManager.STREAM_MUSIC); // Los botones de volumen controlan la música

        // BOTONES SUPERIORES
        recordToggle = findViewById(R.id.record);
        recordToggle.setOnClickListener(this);

        playToggle = findViewById(R.id.play);
        playToggle.setOnClickListener(this);

        botonModo = findViewById(R.id.modo_piano);
        botonModo.setOnClickListener(this);

        metronomeToggle = findViewById(R.id.metronomeButton);
        metronomeToggle.setOnClickListener(this);

        sustainToggle = findViewById(R.id.sustainButton);
        sustainToggle.setOnClickListener(this);

        botonEfectos = findViewById(R.id.fxButton);
        botonEfectos.setOnClickListener(this);

        botonPararNotas = findViewById(R.id.handButton);
        botonPararNotas.setOnClickListener(this);
        // The stop-notes button starts disabled; the sustain button enables it only while sustain
        // is on.
        botonPararNotas.setEnabled(false);

        botonZoom=findViewById(R.id.zoomButton);
        botonZoom.setOnClickListener(this);

        layoutModoTeclas = findViewById(R.id.segundaBarra);
        layoutBotonesInferiores = findViewById(R.id.zoomButtonB);

        // BOTONES INFERIORES
        botonDesplazarIzquierda = findViewById(R.id.desplazarTecladoIzquierda);
        // Slow scroll steps are 0.25% of the keyboard layout's width per call: a 5000 px keyboard
        // moves 12.5 px, and the target is truncated to int.
        botonDesplazarIzquierda.setOnTouchListener(
                new RepeatListener(400, 25,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {bigPianoScroll.smoothScrollTo((int) (bigPianoScroll.getScrollX() - bigPianoLayout.getWidth() * .0025f ), 0);//mover
                        }
                        }
                )
        );

        botonDesplazarDerecha = findViewById(R.id.desplazarTecladoDerecha);
        botonDesplazarDerecha.setOnTouchListener(
                new RepeatListener(400, 25,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Desplazamiento suave en el primer teclado
                                int currentX = bigPianoScroll.getScrollX();
                                // Moving right is clamped: when the next step would pass the end,
                                // the target becomes the layout width minus the visible width, so
                                // this button stops at the last key.
                                if (currentX + bigPianoLayout.getWidth() * .0025f + bigPianoScroll.getWidth() > bigPianoLayout.getWidth()) {
                                    bigPianoScroll.smoothScrollTo(bigPianoLayout.getWidth() - bigPianoScroll.getWidth(), 0);//final
                                } else {
                                    bigPianoScroll.smoothScrollTo((int) (bigPianoScroll.getScrollX() + bigPianoLayout.getWidth() * .0025f ), 0);//mover
                                }
                            }
                        }
                )
        );

        botonDesplazarIzquierdaRapido = findViewById(R.id.desplazarTecladoIzquierdaRapido);
        // Fast steps are 14% of the layout width: a 5000 px keyboard moves 700 px.
        botonDesplazarIzquierdaRapido.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Desplazamiento amplio en el primer teclado
                        bigPianoScroll.smoothScrollTo((int) (bigPianoScroll.getScrollX() - bigPianoLayout.getWidth() * .14f), 0);//mover
                    }
                }
        );

        botonDesplazarDerechaRapido  = findViewById(R.id.desplazarTecladoDerechaRapido);
        botonDesplazarDerechaRapido.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int currentX = bigPianoScroll.getScrollX();
                        if (currentX + bigPianoLayout.getWidth() * .14f + bigPianoScroll.getWidth()
                                > bigPianoLayout.getWidth()) {
                            bigPianoScroll.smoothScrollTo(bigPianoLayout.getWidth() - bigPianoScroll.getWidth(), 0);//final
                        } else {//mover
                            bigPianoScroll.smoothScrollTo((int) (bigPianoScroll.getScrollX() + bigPianoLayout.getWidth() * .14f), 0);
                        }
                    }
                }
        );

        // The second keyboard's buttons repeat the same steps on scrollPianoSegundo, measured on
        // contenedorPianoSegundo's width.
        botonDesplazarIzquierdaSegundo = findViewById(R.id.desplazarTecladoIzquierdaB);
        botonDesplazarIzquierdaSegundo.setOnTouchListener(
                new RepeatListener(400, 25,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                scrollPianoSegundo.smoothScrollTo((int) (scrollPianoSegundo.getScrollX() - contenedorPianoSegundo.getWidth() * .0025f ), 0);//mover
                            }
                        }
                )
        );

        botonDesplazarDerechaSegundo = findViewById(R.id.desplazarTecladoDerechaB);
        botonDesplazarDerechaSegundo.setOnTouchListener(
                new RepeatListener(400, 25,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Movimiento progresivo
                                int currentX = scrollPianoSegundo.getScrollX();
                                if (currentX + contenedorPianoSegundo.getWidth() * .0025f + scrollPianoSegundo.getWidth() > contenedorPianoSegundo.getWidth()) {
                                    scrollPianoSegundo.smoothScrollTo(contenedorPianoSegundo.getWidth() - scrollPianoSegundo.getWidth(), 0);//final
                                } else {
                                    scrollPianoSegundo.smoothScrollTo((int) (scrollPianoSegundo.getScrollX() + contenedorPianoSegundo.getWidth() * .0025f ), 0);//mover
                                }
                            }
                        }
                )
        );

        botonDesplazarIzquierdaRapidoSegundo = findViewById(R.id.desplazarTecladoIzquierdaRapidoB);
        botonDesplazarIzquierdaRapidoSegundo.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Paso rápido para el segundo teclado
                        scrollPianoSegundo.smoothScrollTo((int) (scrollPianoSegundo.getScrollX() - contenedorPianoSegundo.getWidth() * .14f), 0);
                    }
                }
        );

        botonDesplazarDerechaRapidoSegundo = findViewById(R.id.desplazarTecladoDerechaRapidoB);
        botonDesplazarDerechaRapidoSegundo.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opción de paso rápido para el segundo teclado
                        int currentX = scrollPianoSegundo.getScrollX();
                        if (currentX + contenedorPianoSegundo.getWidth() * .14f + scrollPianoSegundo.getWidth() > contenedorPianoSegundo.getWidth()) {
                            scrollPianoSegundo.smoothScrollTo(contenedorPianoSegundo.getWidth() - scrollPianoSegundo.getWidth(), 0);//final
                        } else {//mover
                            scrollPianoSegundo.smoothScrollTo((int) (scrollPianoSegundo.getScrollX() + contenedorPianoSegundo.getWidth() * .14f), 0);
                        }
                    }
                }
        );
        botonInstrumento = findViewById(R.id.selectorInstrumento);
        botonInstrumento.setOnClickListener(this);
        botonOpciones = findViewById(R.id.options);
        botonOpciones.setOnClickListener(this);
        bigPianoLayout = findViewById(R.id.piano_solo);
        contenedorPianoSegundo = findViewById(R.id.piano_solob);

        // ------------------------Onclick para los pianos-------------------------------
        bigPianoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return procesaPulsacionPianoGrande(v, event);
            }
        });

        contenedorPianoSegundo.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return procesaPulsacionPianoSegundo(v, event);
            }
        });

        chordMajorLayout = findViewById(R.id.ventana_acordes_mayores);
        chordMajorLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return procesaPulsacionPianoAcordesMayores(v, event);
            }
        });

        chordMinorLayout = findViewById(R.id.ventana_acordes_menores);
        chordMinorLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                return procesaPulsacionPianoAcordesMenores(v, event);
             }
        });


        ventanaBotonesTop = findViewById(R.id.ventanaBotonesTop);
        contenedorAncho=findViewById(R.id.ventanaBotonesLeft);
        contenedorAncho.setOnClickListener(this);
        bigPianoScroll = findViewById(R.id.scrollPianoGrande);
        scrollPianoSegundo = findViewById(R.id.scrollSegundoPiano);

        leftPointerIds = new int[keyCount];
        keyNoteIndices = new int[keyCount];
        for (int i = 0; i < keyCount; i++) {
            leftPointerIds[i] = -1;   // -1 = tecla libre
            keyNoteIndices[i] = -1;   // -1 = tecla libre

        }

        createKeyViews();

        drawerLayout = findViewById(R.id.drawer_layout);
        // The drawer cannot be opened by a swipe; only the options button opens it.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);


        // Establecer el listener para manejar opciones de menú
        navigationView = findViewById(R.id.navview);
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                // Manejar la pulsación de opciones de menú
                procesaPulsacionNavigation(item.getItemId());
                return true;
            }
        });
        // A null tint list keeps each menu icon's own colors.
        navigationView.setItemIconTintList(null);

        if (navigationView != null) {
            navigationView.setOnApplyWindowInsetsListener((v, insets) -> insets);
        }

        //si es premium se borra la opcion
        if(esPremium)
            navigationView.getMenu().findItem(R.id.comprar).setVisible(false);

        // Botones del menú
        final Button options = (Button) findViewById(R.id.options);

        // Establecer el OnClickListener para el botón de opciones
        options.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // options is the same view as botonOpciones, so this listener replaces the
                // activity listener set on it earlier, and the options button opens the drawer.
                drawerLayout.openDrawer(Gravity.START);
            }
        });

        controlPanel = findViewById(R.id.controlMP3);
        // The song bar stays hidden until playback or the video code shows it.
        controlPanel.setVisibility(View.GONE);

        mp3TitleText    = findViewById(R.id.tituloCancionMp3);
        mp3PositionText = findViewById(R.id.posicionActualMp3);
        mp3DurationText = findViewById(R.id.duracionMP3);
        mp3SeekBar      = findViewById(R.id.barraMP3);

        // Dragging only updates the time label; the stream moves once, when the finger lifts, to
        // the tick at the same fraction of totalTicks, and leftover key images and MIDI notes are
        // cleared.
        mp3SeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                try {
                    // The label is updated only while reproduciendo is true. Any exception,
                    // including unboxing or missing duration, is swallowed.
                    if (reproduciendo) {// solo en MP3
                        // For example, progress 30 of 100 with durationMs 200000 gives 60 s, shown
                        // as 01:00.
                        float ratio = (seekBar.getProgress() * 1.0f) / seekBar.getMax();
                        float s = (float)(ratio * durationMs) / 1000f;
                        mp3PositionText.setText(String.format("%02d:%02d",
                                (int)(s / 60 % 60),
                                (int) s % 60));
                    }
                } catch (Exception ignored) {}
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                seekingMp3 = true;   // marcamos que se está arrastrando la barra
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                try {
                    if (reproduciendo) {
                        float ratio = (seekBar.getProgress() * 1.0f) / seekBar.getMax();
                        // The seek target uses totalTicks, while the label above uses durationMs.
                        double newTick = ratio * totalTicks;          // tiempo destino
                        midiPlayer.ponPosicionStreamArchivo(newTick); // mueve el stream
                        // Notes and images from before the jump are cleared, since their note-offs
                        // may lie in the part that was skipped.
                        quitaTeclasRemanentes();
                        quitaTeclasRemanentesAcordes();
                        midiIn.paraTodasNotasMac();
                    }
                } catch (Exception ignored) {}
                /* marcamos que ya NO estamos arrastrando */
                seekingMp3 = false;
            }
        });

        fondoRueda = findViewById(R.id.fondoRueda);
        pulsadorRueda = findViewById(R.id.pulsadorRueda);

        // The pitch-wheel track turns a touch into a position from 0 at the bottom to 1 at the top
        // and moves the knob to it; the pitch bends from the center on touch, follows the finger
        // on move, and glides back to the center on release.
        fondoRueda.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (!tecladoActivo)
                    return false;
                final int action = event.getAction() & MotionEvent.ACTION_MASK;

                float posicion = 1 - event.getY() / v.getHeight(); // posicion relativa medida desde abajo

                ConstantesYBancos.Logg("event.gety / event.getrawy / v.gety   v.getheight  " + event.getY()+ " / " + event.getRawY() +" / " + v.getY()+" / " +v.getHeight());

                if (posicion < 0)
                    posicion = 0.0f;

                if (posicion > 1.0f) {
                    posicion = 1.0f;
                }

                // The knob is centered on the touch: with a 400 px track and a touch at y 100,
                // posicion is 0.75 and the knob top goes to 100 minus half its height.
                pulsadorRueda.setY((1 - posicion) * v.getHeight() - pulsadorRueda.getHeight() / 2);

                switch (action) {
                    case MotionEvent.ACTION_DOWN:

                        // Every new touch starts its bend from 0.5, the center, not from the
                        // previous position.
                        bendPitch(0.5f,posicion);

                        return true;

                    case MotionEvent.ACTION_MOVE:

                        bendPitch(currentPitch, posicion);

                        return true;

                    case MotionEvent.ACTION_POINTER_DOWN:
                        break;

                    case MotionEvent.ACTION_UP:
                        // On release the knob returns to the middle of the track and the pitch
                        // glides from the last position back to 0.5.
                        pulsadorRueda.setY(v.getHeight() / 2 - pulsadorRueda.getHeight() / 2);
                        bendPitch(posicion, 0.5f);//volvemos a 0.5 al soltar

                        break;
                }

                // Only ACTION_DOWN and ACTION_MOVE consume the event; every other action returns
                // false.
                return false;

            }
        });

        anchoTecla = 1.0f;

        // The playback speed is stored as 1.0 on every creation, so a new session starts with the
        // speed dialog at 1X.
        editor.putFloat("velocidadReproduccion", 1.0f);
        editor.apply();

    }


    @Override
    protected void onDestroy() {

        // The banner is destroyed on the UI thread, while BASS and the MIDI device are released on
        // a worker like the other sound calls.
        super.onDestroy();
        // Destruye el Banner antes de cerrar
        if (adView != null) {
            adView.destroy();
        }
        app.ejecutaTask(new Runnable() {
            @Override
            public void run() {
                midiPlayer.destruyeBass();
                midiIn.cierraMidiDevice();

            }
        });
    }

    @Override
    public boolean onKeyDown(final int keyCode, KeyEvent event) {
        // Volume keys can bring the system bars back, so the sticky immersive flags are reapplied
        // 500 ms later.
        if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) || (keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
            handler.postDelayed(delayedInitRunnable, 500);

        }
        return super.onKeyDown(keyCode, event);
    }
    float factorEscala;
    boolean abiertoSettingsMidi;
    @Override
    protected void onPause()
    {
        // Pausing ends what is playing or recording: playback state is reset with the keys cleared
        // after 250 ms, the recording flags are reset without writing a file, BASS is torn down on
        // a worker, and the metronome stops. onResume rebuilds the sound engine.
        enPausa=true;
        if(midiIn!=null)
            midiIn.paraTodasNotasMac();
        if(reproduciendo){
            reproduciendo=false;
            playToggle.setChecked(false);
            recordToggle.setEnabled(true);
            quitaTeclasRemanentesConDelay(250);

        }
        if(grabacionActiva){
            grabacionActiva=false;
            recordToggle.setChecked(false);
            playToggle.setEnabled(true);
        }
        app.ejecutaTask(new Runnable() {
            @Override
            public void run() {
                // The effects object is dropped with the old stream; onResume creates a new one
                // for the new stream.
                midiPlayer.destruyeBass();
                efectos=null;
            }
        });
        if(metronome!=null)metronome.setEstaPlayingMetronome(false);
        metronomeToggle.setChecked(false);
        SharedPreferences ajustes = getSharedPreferences("Preferencias",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor= ajustes.edit();
        // The vote flag is saved here and read back in onResume.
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
        // The worker rebuilds the engine in order: start BASS if needed, create the touch stream,
        // load the sound set into it, apply the effects and make sure the stream plays.
        // cargaFuente and Efectos both need the stream created first.
        app.ejecutaTask(new Runnable() {
            @Override
            public void run() {
                if(!midiPlayer.isBassStarted()) midiPlayer.inicializaBass();
                midiPlayer.creaStreamToques();
                cargaFuente();
                efectos=new Efectos(midiPlayer.indiceInstrumento,PianoActivity.this);
                efectos.ponTodosEfectos();
                if(midiPlayer.estaIniciadoStreamToques()!=1) midiPlayer.reanudaStramToques();
            }
        });
        // Sustain is always off after a resume, matching the touch stream that was just rebuilt.
        sustainActivo=false;
        sustainToggle.setChecked(false);
        abiertoSettingsMidi=false;
        if(adView!=null) adView.resume();
        SharedPreferences ajustes = getSharedPreferences("Preferencias",
                Context.MODE_PRIVATE);
        // The MIDI output channel counts from 1, the form the status-byte sums in MidiIn expect.
        canal = ajustes.getInt("selectorCanal",1);
        escuchaMidiActiva=ajustes.getBoolean("checkMidiIn", true);
        midiOutActivado=ajustes.getBoolean("checkMidiOut",true);
        // Ad timing and network order are reloaded so values stored by handleServerResponse or
        // PonTiempoUltimoAnuncio are in effect after every resume.
        lastAdTimeMs = ajustes.getLong("tiempo_anuncio",0);
        enPausa=false;
        tiempoSinAnuncios=ajustes.getLong("t_sin_anuncios",60000);
        adFreeDurationFinal=ajustes.getLong("t_sin_anuncios_final",30000);
        adFreeDurationInitial=ajustes.getLong("t_sin_anuncios_inicial",20000);
        percentage = ajustes.getInt("porcentaje",100);
        percentageFinal = ajustes.getInt("porcentaje_final",100);
        // ordenRedes and ordenRedesFinal must be allocated with at least five slots before onResume.
        // Keys pos0 to pos4 fill the first, pos5 to pos9 the second, and -1 marks an empty slot.
        ordenRedes[0] = ajustes.getInt("pos0",redAdmob);
        ordenRedes[1] = ajustes.getInt("pos1",redMax);
        ordenRedes[2] = ajustes.getInt("pos2",-1);
        ordenRedes[3] = ajustes.getInt("pos3",-1);
        ordenRedes[4] = ajustes.getInt("pos4",-1);
        ordenRedesFinal[0] = ajustes.getInt("pos5",redAdmob);
        ordenRedesFinal[1] = ajustes.getInt("pos6",redMax);
        ordenRedesFinal[2] = ajustes.getInt("pos7",-1);
        ordenRedesFinal[3] = ajustes.getInt("pos8",-1);
        ordenRedesFinal[4] = ajustes.getInt("pos9",-1);
        anuncioInicialNuevo=ajustes.getInt("anuncio_inicial_nuevo",0);
        crossImageUrl = ajustes.getString("direccionImagen", "");
        destinationPackageName = ajustes.getString("direccionAplicacionGP", "");
        imageSaved = ajustes.getBoolean("decodificadaImagen", false);
        clickEnCross = ajustes.getBoolean("clickEnCross", false);
        appInstalled = ajustes.getBoolean("tieneInstaladaAppDestino", false);
        lastDownloadTime = ajustes.getLong("t_ultima_descarga_servidor", 0);
        haVotado=ajustes.getBoolean("havotado",false);
        // The stored mode is applied on every resume, which also re-places the keys after layout.
        estableceVisibilidadModos(ajustes.getInt(SELECTED_MODE_KEY,MODE_SOLO));
        vibracionActivada = ajustes.getBoolean("estadoVibracion", false);
        duracionVibracion = ajustes.getInt("valorVibracion", 25);
        // launchCount grows by one on every resume.
        launchCount++;
    }
    @Override
    public void onWindowFocusChanged(boolean hasFocus){
        super.onWindowFocusChanged(hasFocus);
        // Esto se llama cuando la ventana obtiene el foco (despues de onResume())
        if(hasFocus){
            scheduleInitDelayed();
        }
    }
    /**
     * Requests the ad configuration unless the last download is younger than horasEntreDescargas
     * hours. It is a GET with an empty JSON body and JSON headers, a 30 s timeout, one retry and
     * no cache, sent on the shared VolleySingleton queue; the reply goes to handleServerResponse,
     * and errors are ignored.
     */
    public void pideDatosServidor() {
        // --- Validar si ya se descargó recientemente ---
        SharedPreferences prefs = getSharedPreferences("Preferencias", MODE_PRIVATE);
        // The gap below is horasEntreDescargas * 3600000 in int arithmetic: 24 hours give
        // 86,400,000 ms, and values above 596 hours overflow.
        lastDownloadTime = prefs.getLong("t_ultima_descarga_servidor", 0);

        // Convertir horas a milisegundos
        if (System.currentTimeMillis() - lastDownloadTime < horasEntreDescargas * 3600000) {
            return;
        }
        // URL de solicitud Parametros: a setting ("urlConfiguracion"), so a run can point it at another server
        String url=prefs.getString("urlConfiguracion", "https://www.config-server.example/apps_config/json/piano.json");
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
                        } catch (Exception e) {
                        }
                    }
                }
        ) {
            @Override
            public String getBodyContentType() {
                // The content type carries Volley's parameter encoding, and getHeaders adds JSON
                // Content-Type and Accept headers.
                return "application/json; charset=" + getParamsEncoding();
            }
            @Override
            public Map getHeaders() {
                Map headers = new HashMap();
                headers.put("Content-Type", "application/json; charset=utf-8");
                headers.put("Accept", "application/json");
                return headers;
            }
        };
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(
                30000, // timeout en milisegundos
                1, // número de reintentos
                1f // multiplicador para reintentos
        ));
        jsonRequest.setShouldCache(false);
        // Agregar a la cola de Volley
        VolleySingleton.getInstance(this).addToRequestQueue(jsonRequest);
    }
    /**
     * Restores the resting image of one main-keyboard key and tags it with that drawable. Indices
     * at or above keyCount are ignored, which lets the song and MIDI callers pass notes up to
     * keyCount + 24; those callers check the lower bound themselves.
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
     * Same for one chord overlay; mayor selects the major or the minor row.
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
    /**
     * Same as ponImagenTeclaNormal for the second keyboard.
     */
    public void ponImagenTeclaNormalSegun(int tecla) {
        if (tecla >= keyCount)
            return;
        if (dimeSiTeclaNegra(tecla)) {
            imagenesTeclasSegundo[tecla].setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                    R.drawable.tecla_negra_grande, getTheme()));
            imagenesTeclasSegundo[tecla].setTag(R.drawable.tecla_negra_grande);
        } else {
            imagenesTeclasSegundo[tecla].setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                    R.drawable.tecla_blanca_grande, getTheme()));
            imagenesTeclasSegundo[tecla].setTag(R.drawable.tecla_blanca_grande);
        }
    }
    /**
     * When notaExterna is false, only one row is redrawn, the normal row if pianoGrande is
     * set, else the second row. When it is true, both rows are redrawn, with the play variant if
     * pista is 1 and playb otherwise.
     */
    public void ponImagenTeclaPresionada(int tecla,boolean notaExterna,int pista, boolean pianoGrande ) {
        if (tecla >= keyCount)
            return;
        // Pressed drawables: the _pres image for a local touch, _pres_play for notes from song
        // track 1 or a MIDI device, and _pres_playb for other song tracks.
        if (dimeSiTeclaNegra(tecla)) {
            if(!notaExterna){
                if(pianoGrande) imagenesTeclasNormales[tecla].setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                        R.drawable.tecla_negra_grande_pres, getTheme()));
                else imagenesTeclasSegundo[tecla].setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                        R.drawable.tecla_negra_grande_pres, getTheme()));
            }
            else{
                if(pista==1){
                    imagenesTeclasNormales[tecla].setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                            R.drawable.tecla_negra_grande_pres_play, getTheme()));
                    imagenesTeclasSegundo[tecla].setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                            R.drawable.tecla_negra_grande_pres_play, getTheme()));
                }
                else{
                    imagenesTeclasNormales[tecla].setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                            R.drawable.tecla_negra_grande_pres_playb, getTheme()));
                    imagenesTeclasSegundo[tecla].setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                            R.drawable.tecla_negra_grande_pres_playb, getTheme()));
                }
            }
        } else {
            if(!notaExterna) {
                if(pianoGrande)imagenesTeclasNormales[tecla].setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                        R.drawable.tecla_blanca_grande_pres, getTheme()));
                else imagenesTeclasSegundo[tecla].setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                        R.drawable.tecla_blanca_grande_pres, getTheme()));
            }
            else{
                if(pista==1){
                    imagenesTeclasNormales[tecla].setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                            R.drawable.tecla_blanca_grande_pres_play, getTheme()));
                    imagenesTeclasSegundo[tecla].setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                            R.drawable.tecla_blanca_grande_pres_play, getTheme()));
                }
                else{
                    imagenesTeclasNormales[tecla].setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                            R.drawable.tecla_blanca_grande_pres_playb, getTheme()));
                    imagenesTeclasSegundo[tecla].setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                            R.drawable.tecla_blanca_grande_pres_playb, getTheme()));
                }
            }
        }
        imagenesTeclasNormales[tecla].setTag(R.drawable.tecla_blanca_grande_pres);//mismo tag en todos los casos
        imagenesTeclasSegundo[tecla].setTag(R.drawable.tecla_blanca_grande_pres);
    }
    /**
     * Only tecla and mayor decide the image; notaExterna and pista do not change it.
     */
    public void ponImagenTeclaPresionadaAcordes(int tecla,boolean notaExterna,int pista,boolean mayor) {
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
    /**
     * Closes the drawer, then runs the chosen menu action; the settings result in onActivityResult
     * also calls this with a menu id.
     */
    public void procesaPulsacionNavigation(int itemId){
        drawerLayout.closeDrawer(GravityCompat.START);
        Intent settingsIntent;
        switch(itemId){
            case R.id.comprar:{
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
                myIntent.putExtra("cadenaPasarSettingsMidi", cadenaSettingsMidi);
                startActivityForResult(myIntent, 769);
            }
            break;
    		case R.id.settings:{//abre el activity settings
                settingsIntent = new Intent(this,SettingsGeneral.class);
                startActivityForResult(settingsIntent,770);
            }
			break;
            case R.id.playbackSpeed: {
                // Speeds are shown as labels such as "1.25X"; removing the X gives the float that
                // is stored and passed to ponVelocidad.
                final String[] opciones={"0.25X","0.5X","0.75X","1X","1.25X","1.5X","2X"};
                SharedPreferences ajustes = getSharedPreferences("Preferencias",
                        Context.MODE_PRIVATE);
                // onCreate stores 1.0 on every creation, so "1X" is normally checked; a stored
                // value that matches no label leaves -1, and no row is checked.
                float velocidadActual=ajustes.getFloat("velocidadReproduccion",3);
                int indiceValorActual=-1;
                for(int i=0,tamaño=opciones.length;i<tamaño;i++){
                    if(Float.valueOf(opciones[i].replace("X",""))==velocidadActual)
                        indiceValorActual=i;
                }
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
                builder.setSingleChoiceItems(opciones, indiceValorActual, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SharedPreferences ajustes1 = getSharedPreferences("Preferencias",
                                Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = ajustes1.edit();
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
     * Single-finger chord row: ACTION_DOWN on a chord key plays a major chord an octave above the
     * key index on the touch stream, ACTION_UP stops it, and sliding onto another key stops the
     * held chord without starting a new one. For example, chord key 48 plays notes 60, 64 and 67.
     */
    public boolean procesaPulsacionPianoAcordesMayores(View v, MotionEvent evento) {
        if(!tecladoActivo|| cuadradosTeclas==null)
            return false;
        int action=(evento.getAction()&MotionEvent.ACTION_MASK);
        int pointerIndex=evento.getActionIndex();
        int teclaPulsada;
        if(action==MotionEvent.ACTION_DOWN){
            teclaPulsada=dameTeclaEvento((int)evento.getX(pointerIndex),(int)evento.getY(pointerIndex),true,false);
            if(teclaPulsada!=-1){
                midiPlayer.tocaAcorde(teclaPulsada,true,true);
                vibraTecla();
                ponImagenTeclaPresionadaAcordes(teclaPulsada,false, 0, true);
                teclaAcordeMayorPulsada=teclaPulsada;

                return true;
            }
            else
                return false;
        }
        else if(action==MotionEvent.ACTION_UP){
            teclaPulsada=dameTeclaEvento((int)evento.getX(pointerIndex),(int)evento.getY(pointerIndex),true,false);
            if(teclaPulsada!=-1){
                ponImagenTeclaNormalAcordes(teclaPulsada,true);
                midiPlayer.paraAcorde(teclaPulsada,true,true);
                for (int c = 0, tamaño = leftPointerIds.length; c < tamaño; c++)
                    teclaAcordeMayorPulsada = -1;
            }
            return false;
        }
        else if(action==MotionEvent.ACTION_MOVE){
            teclaPulsada=dameTeclaEvento((int)evento.getX(0),(int)evento.getY(0),true,false);//tecla bajo el primer puntero
            // Moving off the held key ends the chord and returns false; no chord starts on the new
            // key.
            if(teclaPulsada!=teclaAcordeMayorPulsada){
                if(teclaAcordeMayorPulsada!=-1){
                    ponImagenTeclaNormalAcordes(teclaAcordeMayorPulsada,true);
                    midiPlayer.paraAcorde(teclaAcordeMayorPulsada,true,true);
                }
                teclaAcordeMayorPulsada=-1;
                return false;
            }
            return true;

        }
        return true;
    }
    //menores mismo proceso
    public boolean procesaPulsacionPianoAcordesMenores(View v, MotionEvent evento) {
        if(!tecladoActivo|| cuadradosTeclas==null)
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
                // The minor row tracks its held key in teclaAcordeMenorPulsada, separate from
                // teclaAcordeMayorPulsada for the major row, so one chord in each row can sound at once.
                teclaAcordeMenorPulsada=teclaPulsada;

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
                    teclaAcordeMenorPulsada = -1;
            }
            return false;
        }
        else if(action==MotionEvent.ACTION_MOVE){
            teclaPulsada=dameTeclaEvento((int)evento.getX(0),(int)evento.getY(0),true,false);//tecla bajo el primer puntero
            if(teclaPulsada!=teclaAcordeMenorPulsada){
                if(teclaAcordeMenorPulsada!=-1){
                    ponImagenTeclaNormalAcordes(teclaAcordeMenorPulsada,false);
                    midiPlayer.paraAcorde(teclaAcordeMenorPulsada,false,true);
                }
                teclaAcordeMenorPulsada=-1;
                return false;
            }
            return true;
        }
        return true;
    }

	static long tiempoLimite = 20000L;

	int estadoActual;

	//Numero de teclas de pantalla completa
	int numeroTeclas;

	int[] punteros;
	int[] punterosSegundo;

	int desplazamientoTeclas;


	// Touch events

	public boolean procesaPulsacionPianoGrande(View view, MotionEvent evento) {
		// Multi-touch for the main keyboard: the key under each pointer is kept in punteros by
		// pointer id, so a key sounds once however many fingers rest on it and stops when the last
		// leaves. POINTER_DOWN plays only if no other pointer is on that key, POINTER_UP stops
		// only if the lifting pointer was the last one, and MOVE starts the new key and releases
		// the old one as a finger slides. ACTION_UP clears every slot and, unless sustain is on,
		// stops all notes.
		if (tecladoActivo && cuadradosTeclas != null) {
			ConstantesYBancos.Logg("Altura de piano grande al tocar "+bigPianoLayout.getHeight() + " y scrollpiano primer es "+bigPianoScroll.getHeight());
			int action = evento.getAction();
			int actionCode = action & MotionEvent.ACTION_MASK;
			int index = evento.getActionIndex();
			int nTecla;
			// The first finger of a gesture is stored in slot 0.
			if (actionCode == MotionEvent.ACTION_DOWN) {
				nTecla = dameTeclaEvento((int) evento.getX(index), (int) evento.getY(index), false, true);
				if (nTecla != -1) {
					midiPlayer.tocaNota(nTecla); // Reproducir tecla
					vibraTecla();
					ponImagenTeclaPresionada(nTecla, false,0,true);
					if (midiIn != null)
						midiIn.enviaNotaOn(nTecla, 127);
					punteros[0] = nTecla;
					return true;
				} else {
					return false; // No necesitamos más procesar
				}
			} else if (actionCode == MotionEvent.ACTION_POINTER_DOWN) {
				int idPuntero = evento.getPointerId(index);
				nTecla = dameTeclaEvento((int) evento.getX(index),
						(int) evento.getY(index), false, true);
				if (nTecla != -1) {
					// ver cuántos punteros están en esta nota. Si es menos
					// de 2, la tocamos
					int nDedos = dimeNumeroDedosEnTecla(evento, nTecla, true);
					// nDedos already includes the new pointer, so a value under 2 means no other
					// finger was on this key.
					if (nDedos < 2) {
						midiPlayer.tocaNota(nTecla); // Reproducir
						// tecla
						dimeNumeroDedosEnTecla(evento, nTecla, true);
						vibraTecla();
						ponImagenTeclaPresionada(nTecla, false,0,true);
						// enviar a midiOutputs
						if (midiIn != null)
							midiIn.enviaNotaOn(nTecla, 127);
					}
					punteros[idPuntero] = nTecla;
					return true;
				} else {
					return false; // No necesitamos más procesar
				}
			} else if (actionCode == MotionEvent.ACTION_POINTER_UP) {
				int idPuntero = evento.getPointerId(index);
				nTecla = dameTeclaEvento((int) evento.getX(index),
						(int) evento.getY(index), false, true);
				if (nTecla != -1) {
					// nDedos still includes the lifting pointer, so 1 means it was the only finger
					// on the key.
					int nDedos = dimeNumeroDedosEnTecla(evento, nTecla, true);
					if (nDedos == 1) {
						midiPlayer.paraNota(nTecla);
						if (midiIn != null)
							midiIn.enviaNotaOff(nTecla);
						ponImagenTeclaNormal(nTecla);
					}
					punteros[idPuntero] = -1;
				}
				return true;
			} else if (actionCode == MotionEvent.ACTION_MOVE) {
				int pos;
				for (int i = 0; i < evento.getPointerCount(); i++) {
					// Objetivo: la tecla que toca ahora por este puntero no
					// tiene un punteroClick de más!!!
					int idPuntero = evento.getPointerId(i);
					nTecla = dameTeclaEvento((int) evento.getX(i),
							(int) evento.getY(i), false, true);
					// A pointer still on the key stored for it changes nothing; one on a new key
					// starts that key and releases the old one; one off every key releases its
					// key.
					if (nTecla != -1) {
						// Si la tecla que toca ahora es distinta a la guardada
						if (nTecla != punteros[idPuntero]) {
							int nDedos = dimeNumeroDedosEnTecla(evento, nTecla,
									true);
							if (nDedos == 1) {
								midiPlayer.tocaNota(nTecla); // Reproducir
								// tecla
								vibraTecla();
								ponImagenTeclaPresionada(nTecla, false,0,true);
								if (midiIn != null)
									midiIn
											.enviaNotaOn(nTecla, 127);
							}
							// Si estaba el puntero en tecla, mirar cuantas
							// veces EN ESTA NOTA sigue quedando el puntero
							// si es 0, quitar la nota
							pos = punteros[idPuntero];
							// The old key is released only when no pointer of the event remains on
							// it.
							if (pos != -1 && dimeNumeroDedosEnTecla(evento, pos, true) == 0) {
								// quitar interfaz
								ponImagenTeclaNormal(punteros[idPuntero]);
								// Quitar sonido
								midiPlayer.paraNota(punteros[idPuntero]);
								// Parar MIDI OUT
								if (midiIn != null)
									midiIn
											.enviaNotaOff(punteros[idPuntero]);
							}
							// Luego poner lo nuevo
							punteros[idPuntero] = nTecla; // guardamos
															// para
															// comprobar
							// en próximas veces
						}
					} else { // si no está en tecla, quitar nota
						pos = punteros[idPuntero];
						if (pos != -1) {
							ponImagenTeclaNormal(pos);
							// Quitar sonido
							midiPlayer.paraNota(punteros[idPuntero]);
							// Parar MIDI OUT
							if (midiIn != null)
								midiIn
										.enviaNotaOff(punteros[idPuntero]);
						}
						punteros[idPuntero] = -1;
					}
				}
				return true;
			} else if (actionCode == MotionEvent.ACTION_UP) {
				// Valor de primera tecla presionada e index
				// (puntero)
				nTecla = dameTeclaEvento((int) evento.getX(index),
						(int) evento.getY(index), false, true);
				// When the last finger lifts outside every key, nothing is reset and false is
				// returned.
				if (nTecla != -1) {
					ponImagenTeclaNormal(nTecla);
					// Quitar sonido
					midiPlayer.paraNota(nTecla);
					// Parar MIDI OUT
					if (midiIn != null)
						midiIn.enviaNotaOff(nTecla);
					for (int i = 0; i < punteros.length; i++) {
						punteros[i] = -1;
					}

					// Unless sustainActivo is set, all notes and all MIDI output notes are also
					// stopped as a catch-all for anything the per-pointer tracking missed.
					if (!sustainActivo) {
						// Quitar sonido por si acaso
						midiPlayer.paraTodasNotas();

						// Parar MIDI OUT
						if (midiIn != null)
							midiIn.paraTodasNotasMac();
					}

					// Quitar imágenes de teclas remanentes (por si
					// acaso)
					quitaTeclasRemanentes();
					// Terminamos
					return false;
				} else {
					// No procesado (no se pulsó nota)
					return false;
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Same logic as procesaPulsacionPianoGrande for the second keyboard, with punterosSegundo, the
	 * second keyboard's rectangles and its image methods.
	 */
	public boolean procesaPulsacionPianoSegundo(View view, MotionEvent evento) {
		if (tecladoActivo && cuadradosTeclasSegundo != null) {
			int action = evento.getAction();
			int actionCode = action & MotionEvent.ACTION_MASK;
			int index = evento.getActionIndex();
			int nTecla;
			if (actionCode == MotionEvent.ACTION_DOWN) {
				nTecla = dameTeclaEvento((int) evento.getX(index), (int) evento.getY(index), false, false);
				if (nTecla != -1) {
					midiPlayer.tocaNota(nTecla); // Reproducir tecla
					vibraTecla();
					ponImagenTeclaPresionada(nTecla, false,0,false);
					if (midiIn != null)
						midiIn.enviaNotaOn(nTecla, 127);
					punterosSegundo[0] = nTecla;
					return true;
				} else {
					return false; // No necesitamos más procesar
				}
			} else if (actionCode == MotionEvent.ACTION_POINTER_DOWN) {
				int idPuntero = evento.getPointerId(index);
				nTecla = dameTeclaEvento((int) evento.getX(index),
						(int) evento.getY(index), false, false);
				if (nTecla != -1) {
					// ver cuántos punteros están en esta nota. Si es menos
					// de 2, la tocamos
					int nDedos = dimeNumeroDedosEnTecla(evento, nTecla, false);
					if (nDedos < 2) {
						midiPlayer.tocaNota(nTecla); // Reproducir
						// tecla
						dimeNumeroDedosEnTecla(evento, nTecla, false);
						vibraTecla();
						ponImagenTeclaPresionada(nTecla, false,0,false);
						if (midiIn != null)
							midiIn.enviaNotaOn(nTecla, 127);
					}
					punterosSegundo[idPuntero] = nTecla;
					return true;
				} else {
					return false; // No necesitamos más procesar
				}
			} else if (actionCode == MotionEvent.ACTION_POINTER_UP) {
				int idPuntero = evento.getPointerId(index);
				nTecla = dameTeclaEvento((int) evento.getX(index),
						(int) evento.getY(index), false, false);
				if (nTecla != -1) {
					int nDedos = dimeNumeroDedosEnTecla(evento, nTecla, false);
					if (nDedos == 1) {
						midiPlayer.paraNota(nTecla);
						if (midiIn != null)
							midiIn.enviaNotaOff(nTecla);
						ponImagenTeclaNormalSegun(nTecla);
					}
					punterosSegundo[idPuntero] = -1;
				}
				return true;
			} else if (actionCode == MotionEvent.ACTION_MOVE) {
				int pos;
				for (int i = 0; i < evento.getPointerCount(); i++) {
					// Objetivo: la tecla que toca ahora por este puntero no
					// tiene un punteroClick de más!!!
					int idPuntero = evento.getPointerId(i);
					nTecla = dameTeclaEvento((int) evento.getX(i),
							(int) evento.getY(i), false, false);
					if (nTecla != -1) {
						// Si la tecla que toca ahora es distinta a la guardada
						if (nTecla != punterosSegundo[idPuntero]) {
							int nDedos = dimeNumeroDedosEnTecla(evento, nTecla,
									false);
							if (nDedos == 1) {
								midiPlayer.tocaNota(nTecla); // Reproducir
								// tecla
								vibraTecla();
								ponImagenTeclaPresionada(nTecla, false,0,false);
								if (midiIn != null)
									midiIn
											.enviaNotaOn(nTecla, 127);
							}
							// Si estaba el puntero en tecla, mirar cuantas
							// veces EN ESTA NOTA sigue quedando el puntero
							// si es 0, quitar la nota
							pos = punterosSegundo[idPuntero];
							if (pos != -1 && dimeNumeroDedosEnTecla(evento, pos, false) == 0) {
								// quitar interfaz
								ponImagenTeclaNormalSegun(punterosSegundo[idPuntero]);
								// Quitar sonido
								midiPlayer.paraNota(punterosSegundo[idPuntero]);
								// Parar MIDI OUT
								if (midiIn != null)
									midiIn
											.enviaNotaOff(punterosSegundo[idPuntero]);
							}
							// Luego poner lo nuevo
							punterosSegundo[idPuntero] = nTecla; // guardamos
																// para
																// comprobar
							// en próximas veces
						}
					} else { // si no está en tecla, quitar nota
						pos = punterosSegundo[idPuntero];
						if (pos != -1) {
							ponImagenTeclaNormalSegun(pos);
							// Quitar sonido
							midiPlayer.paraNota(punterosSegundo[idPuntero]);
							// Parar MIDI OUT
							if (midiIn != null)
								midiIn
										.enviaNotaOff(punterosSegundo[idPuntero]);
						}
						punterosSegundo[idPuntero] = -1;
					}
				}
				return true;
			} else if (actionCode == MotionEvent.ACTION_UP) {
				// Valor de primera tecla presionada e index
				// (puntero)
				nTecla = dameTeclaEvento((int) evento.getX(index),
						(int) evento.getY(index), false, false);
				if (nTecla != -1) {
					ponImagenTeclaNormalSegun(nTecla);
					midiPlayer.paraNota(nTecla);
					if (midiIn != null)
						midiIn.enviaNotaOff(nTecla);
					for (int i = 0; i < punterosSegundo.length; i++) {
						punterosSegundo[i] = -1;
					}

					if (!sustainActivo) {
						// Quitar sonido por si acaso
						midiPlayer.paraTodasNotas();

						// Parar MIDI OUT
						if (midiIn != null)
							midiIn.paraTodasNotasMac();
					}

					// Quitar imágenes de teclas remanentes (por si
					// acaso)
					quitaTeclasRemanentesSegun();
					// Terminamos
					return false;
				} else {
					// No procesado (no se pulsó nota)
					return false;
				}
			}
			return true;
		}
		return false;
	}


	/**
	 * Resets every main-keyboard key whose tag differs from its resting drawable and reports
	 * whether any was reset. Keys never tagged, fresh from createKeyViews, are skipped. Any
	 * exception, such as arrays not yet built, returns false.
	 */
	public boolean quitaTeclasRemanentes() {
		try {
			boolean eliminada = false;
			// Mirar las que se ven y poner la imagen normal. Solo si están
			// pulsadas
			for (int i = 0; i < keyCount; i++) {
				if (dimeSiTeclaNegra(i)) { // ES NEGRA
					if (imagenesTeclasNormales[i].getTag() != null) {
						if (((int) imagenesTeclasNormales[i].getTag()) != brirora.piano.solo.hd.R.drawable.tecla_negra_grande) {
							ponImagenTeclaNormal(i);
							eliminada = true;
						}
					}
				} else { // ES BLANCA
					if (imagenesTeclasNormales[i].getTag() != null) {
						if (((int) imagenesTeclasNormales[i].getTag()) != brirora.piano.solo.hd.R.drawable.tecla_blanca_grande) {
							ponImagenTeclaNormal(i);
							eliminada = true;
						}
					}
				}
			}
			return eliminada;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Same check for both chord rows, testing the major and the minor overlay of each key
	 * separately.
	 */
	public boolean quitaTeclasRemanentesAcordes() {
		try {
			boolean eliminada = false;
			// Mirar las que se ven y poner la imagen normal. Solo si están
			// pulsadas
			for (int i = 0; i < keyCount; i++) {
				if (dimeSiTeclaNegra(i)) { // ES NEGRA
					if (imagenesAcordesMayores[i].getTag() != null) {
						if (((int) imagenesAcordesMayores[i].getTag()) != brirora.piano.solo.hd.R.drawable.tecla_acorde_mayor_negra) {
							ponImagenTeclaNormalAcordes(i,true);
							eliminada = true;
						}
					}
					if (imagenesAcordesMenores[i].getTag() != null) {
						if (((int) imagenesAcordesMenores[i].getTag()) != brirora.piano.solo.hd.R.drawable.tecla_acorde_menor_negra) {
							ponImagenTeclaNormalAcordes(i,false);
							eliminada = true;
						}
					}
				} else { // ES BLANCA
					if (imagenesAcordesMayores[i].getTag() != null) {
						if (((int) imagenesAcordesMayores[i].getTag()) != brirora.piano.solo.hd.R.drawable.tecla_acorde_mayor) {
							ponImagenTeclaNormalAcordes(i,true);
							eliminada = true;
						}
					}
					if (imagenesAcordesMenores[i].getTag() != null) {
						if (((int) imagenesAcordesMenores[i].getTag()) != brirora.piano.solo.hd.R.drawable.tecla_acorde_menor) {
							ponImagenTeclaNormalAcordes(i,false);
							eliminada = true;
						}
					}
				}
			}
			return eliminada;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Clears all three image sets on the UI thread after milisegundos; each call makes its own
	 * Timer, cancelled from inside its only task.
	 */
	public void quitaTeclasRemanentesConDelay(int milisegundos) {
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				timer.cancel();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						quitaTeclasRemanentes();
						quitaTeclasRemanentesAcordes();
                        quitaTeclasRemanentesSegun();
					}
				});
			}
		}, milisegundos); // 1000 ms = 1 sec
	}

	/**
	 * Same as quitaTeclasRemanentes for the second keyboard.
	 */
	public boolean quitaTeclasRemanentesSegun() {
		try {
			boolean eliminada = false;
			// Mirar las que se ven y poner la imagen normal. Solo si están
			// pulsadas
			for (int i = 0; i < keyCount; i++) {
				if (dimeSiTeclaNegra(i)) { // ES NEGRA
					if (imagenesTeclasSegundo[i].getTag() != null) {
						if (((int) imagenesTeclasSegundo[i].getTag()) != brirora.piano.solo.hd.R.drawable.tecla_negra_grande) {
							ponImagenTeclaNormalSegun(i);
							eliminada = true;
						}
					}
				} else { // ES BLANCA
					if (imagenesTeclasSegundo[i].getTag() != null) {
						if (((int) imagenesTeclasSegundo[i].getTag()) != brirora.piano.solo.hd.R.drawable.tecla_blanca_grande) {
							ponImagenTeclaNormalSegun(i);
							eliminada = true;
						}
					}
				}
			}
			return eliminada;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Scrolls both keyboards to 0.01 × (50 − numTeclas) of the layout width: with 12 visible keys
	 * that is 38% of the width, and with all 50 visible it is 0.
	 */
	public void scrollCentroPiano() {
		int numTeclas = getSharedPreferences("Preferencias", Context.MODE_PRIVATE).getInt("numeroTeclas", 12);
		bigPianoScroll.scrollTo(
				(int) (-0.42f * bigPianoLayout.getWidth() / 42 * (numTeclas - 50)),
				0);
		scrollPianoSegundo.scrollTo(
				(int) (-0.42f * contenedorPianoSegundo.getWidth() / 42 * (numTeclas - 50)),
				0);
	}

	/**
	 * Gives every key and chord view its pixel size and margin from the real screen width and the
	 * chosen number of visible white keys, shows the labels, and asks for layout; after that
	 * layout, createKeySquares rebuilds the touch rectangles from the new positions.
	 */
	public void situaTeclas() {
		// get screen size
		Display disp = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		disp.getRealSize(size);
		int anchoPantalla = size.x;

		int alturaTopLayout = chordMajorLayout.getHeight();
		int alturaPianoNormal = bigPianoLayout.getHeight();
		ConstantesYBancos.Logg("altura de piano grande es "+alturaPianoNormal);

		SharedPreferences preferencias = this.getSharedPreferences(
				"Preferencias", Context.MODE_PRIVATE);
		numeroTeclas = preferencias.getInt("numeroTeclas",
				12);

		// For example, a 2400 px screen with 12 visible keys gives white keys 200 px wide.
		float anchoTeclaBlanca = anchoPantalla * 1.0f / numeroTeclas * 1.0f;

		// ajuste con PIANO NORMAL QUE ES EL QUE SE USA PARA LEER LOS CLICKS
		int altoTeclaBlanca = alturaPianoNormal;
		// Black keys are 255/387 of the white height and 82.5% of the white width: a 387 px
		// keyboard with 200 px white keys gives black keys 255 by 165 px.
		int altoTeclaNegra = (int) (altoTeclaBlanca * 255 / 387.0);
		int anchoTeclaNegra = (int) (0.825f * anchoTeclaBlanca);

		// Altura de las etiquetas en el piano normal
		int encimaTeclas = (int) (altoTeclaBlanca * 0.8f);

		// Ajustar para las etiquetas superiores
		int mostrarTeclas = preferencias.getInt("mostrarTeclas", 0);

		int nBlanca = 0;
		int nEtiqueta = 0;
		for (int i = 0; i < keyCount; i++) {

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			if (!dimeSiTeclaNegra(i)) { // Propiedades de blanca
				int anchoTeclaBlancaPx = (int) anchoTeclaBlanca;
				params.width = anchoTeclaBlancaPx;
				params.height = altoTeclaBlanca;
				// Each white key starts nBlanca white widths from the left, so the keys tile with
				// no gaps: the third white key starts at 400 px.
				params.setMargins((int) (nBlanca * anchoTeclaBlanca), 0, 0, 0);

				// La etiqueta está a un ancho de tecla del margen de la
				// izquierda, y a la altura del piano de arriba
				float xEtiqueta = (int) ((nBlanca + 1) * anchoTeclaBlanca - anchoTeclaBlanca);
				// In C-only mode labels are used in order through nEtiqueta on indices divisible
				// by 12; in all-keys mode the label index is nBlanca, since every white index
				// passes the i % 12 test.
				if (mostrarTeclas == ConstantesYBancos.MOSTRAR_TECLAS_SOLO_DO) {
					// enseñar etiqueta si es múltiplo de 12
					if (i % 12 == 0) {
						// la fuente es una cuarta parte del ancho de tecla
						etiquetasSuperiores[nEtiqueta].setTextSize(
								TypedValue.COMPLEX_UNIT_PX,
								anchoTeclaBlanca / 4f);
						etiquetasSuperiores[nEtiqueta].setX(xEtiqueta);
						etiquetasSuperiores[nEtiqueta].setWidth(anchoTeclaBlancaPx);
						etiquetasSuperiores[nEtiqueta]
								.setGravity(Gravity.CENTER_HORIZONTAL);
						etiquetasSuperiores[nEtiqueta]
								.setY(encimaTeclas);
						etiquetasSuperiores[nEtiqueta]
								.setVisibility(View.VISIBLE);

						// Ponemos lo mismo en la de abajo
						etiquetasInferiores[nEtiqueta].setTextSize(
								TypedValue.COMPLEX_UNIT_PX,
								anchoTeclaBlanca / 4f);
						etiquetasInferiores[nEtiqueta].setX(xEtiqueta);
						etiquetasInferiores[nEtiqueta]
								.setWidth(anchoTeclaBlancaPx);
						etiquetasInferiores[nEtiqueta]
								.setGravity(Gravity.CENTER_HORIZONTAL);
						etiquetasInferiores[nEtiqueta]
								.setY(encimaTeclas);
						etiquetasInferiores[nEtiqueta]
								.setVisibility(View.VISIBLE);

						nEtiqueta++;
					}

				} else if (mostrarTeclas == ConstantesYBancos.MOSTRAR_TECLAS_TODAS_TECLAS) {
					if (i % 12 == 0 || i % 12 == 2 || i % 12 == 4 || i % 12 == 5
							|| i % 12 == 7 || i % 12 == 9 || i % 12 == 11) {
						// la fuente es una cuarta parte del ancho de tecla
						etiquetasSuperiores[nBlanca].setTextSize(
								TypedValue.COMPLEX_UNIT_PX,
								anchoTeclaBlanca / 4f);
						etiquetasSuperiores[nBlanca].setX(xEtiqueta);
						etiquetasSuperiores[nBlanca].setWidth(anchoTeclaBlancaPx);
						etiquetasSuperiores[nBlanca]
								.setGravity(Gravity.CENTER_HORIZONTAL);
						etiquetasSuperiores[nBlanca]
								.setY(encimaTeclas);
						etiquetasSuperiores[nBlanca]
								.setVisibility(View.VISIBLE);

						// Ponemos lo mismo en la de abajo
						etiquetasInferiores[nBlanca].setTextSize(
								TypedValue.COMPLEX_UNIT_PX,
								anchoTeclaBlanca / 4f);
						etiquetasInferiores[nBlanca].setX(xEtiqueta);
						etiquetasInferiores[nBlanca]
								.setWidth(anchoTeclaBlancaPx);
						etiquetasInferiores[nBlanca]
								.setGravity(Gravity.CENTER_HORIZONTAL);
						etiquetasInferiores[nBlanca]
								.setY(encimaTeclas);
						etiquetasInferiores[nBlanca]
								.setVisibility(View.VISIBLE);
					}
				}
				nBlanca++;
			} else { // Propiedades de negra
				params.width = anchoTeclaNegra;
				params.height = altoTeclaNegra;
				// A black key is centered on the border before the next white key: with 200 px
				// whites and a 165 px black after the first white, its left edge is 200 − 82 = 118
				// px. The small negative top margin lifts it by 3.6% of its height.
				params.setMargins(
						(int) (nBlanca * anchoTeclaBlanca - anchoTeclaNegra / 2),
						(int) (-0.036f * altoTeclaNegra), 0, 0);
			}

			imagenesTeclasNormales[i].setLayoutParams(params);
			imagenesTeclasNormales[i].setScaleType(ImageView.ScaleType.FIT_XY);
			imagenesTeclasNormales[i].setAdjustViewBounds(false);
			imagenesTeclasNormales[i].setVisibility(View.VISIBLE);
			// Both keyboards get the same params object, so their keys line up exactly.
			imagenesTeclasSegundo[i].setLayoutParams(params);
			imagenesTeclasSegundo[i].setScaleType(ImageView.ScaleType.FIT_XY);
			imagenesTeclasSegundo[i].setAdjustViewBounds(false);
			imagenesTeclasSegundo[i].setVisibility(View.VISIBLE);
		}

		// Tamaño dinámico de los acordes
		nBlanca = 0;
		for (int i = 0; i < keyCount; i++) {
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);

			RelativeLayout.LayoutParams paramsAcordeMenor = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			if (!dimeSiTeclaNegra(i)) {
				// Propiedades de acordes blancas
				int anchoTeclaBlancaPx = (int) anchoTeclaBlanca;
				int margenIzquierdoBlanca = (int) (nBlanca * anchoTeclaBlanca);
				params.width = anchoTeclaBlancaPx;
				params.height = alturaTopLayout;
				params.setMargins(margenIzquierdoBlanca, 0, 0, 0);

				paramsAcordeMenor.width = anchoTeclaBlancaPx;
				paramsAcordeMenor.height = alturaTopLayout;
				paramsAcordeMenor.setMargins(margenIzquierdoBlanca, 0, 0, 0);

				nBlanca++;

			} else {
				// Black chord overlays are 70% of the black key width and 1.5 times the chord row
				// height, centered the same way as the keys.
				float anchoTeclaNegraSombra = anchoTeclaNegra * 0.7f;
				int altoTeclaNegraSombra = (int) (alturaTopLayout * 1.5f);
				int margenIzquierdoNegra = (int) (nBlanca * anchoTeclaBlanca - anchoTeclaNegraSombra / 2.0f);
				int margenSuperiorNegra = (int) (-0.036f * altoTeclaNegra);
				params.width = (int) anchoTeclaNegraSombra;
				params.height = altoTeclaNegraSombra;
				params.setMargins(margenIzquierdoNegra, margenSuperiorNegra, 0, 0);

				paramsAcordeMenor.width = (int) anchoTeclaNegraSombra;
				paramsAcordeMenor.height = altoTeclaNegraSombra;
				paramsAcordeMenor.setMargins(margenIzquierdoNegra, margenSuperiorNegra, 0, 0);

			}

			imagenesAcordesMayores[i].setLayoutParams(params);
			imagenesAcordesMayores[i].setScaleType(ImageView.ScaleType.FIT_XY);
			imagenesAcordesMayores[i].setAdjustViewBounds(false);
			imagenesAcordesMayores[i].setVisibility(View.VISIBLE);

			imagenesAcordesMenores[i].setLayoutParams(paramsAcordeMenor);
			imagenesAcordesMenores[i].setScaleType(ImageView.ScaleType.FIT_XY);
			imagenesAcordesMenores[i].setAdjustViewBounds(false);
			imagenesAcordesMenores[i].setVisibility(View.VISIBLE);
		}

		// requestLayout on all four containers applies the new params; the rectangles are built
		// only after that pass, when getX and getY return the new positions.
		bigPianoLayout.requestLayout();
		contenedorPianoSegundo.requestLayout();
		chordMajorLayout.requestLayout();
		chordMinorLayout.requestLayout();

		// Llamada a crear el cuadrado de casos
		bigPianoLayout.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						bigPianoLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						createKeySquares();
					}
				});

	}

	/**
	 * Vibrates for the stored duration only when a Vibrator exists and vibration is enabled, both
	 * loaded in onCreate and onResume.
	 */
	public void vibraTecla() {
		if (vibrador != null && vibracionActivada) {
			vibrador.vibrate(duracionVibracion);
		}
	}

	/**
	 * Wraps the BASS MIDI streams: indiceInstrumento is the stream for live notes, created by
	 * creaStreamToques, and canal is the song stream, created by iniciaStreamFichero. It also
	 * records live playing into two MidiTracks, a header with time signature and tempo and a note
	 * track, timed from marcaTiempo. Inside this class canal means the song stream handle and
	 * hides the activity's MIDI output channel field of the same name.
	 */
	public class ClaseMidi {
		// Read by SoundFontChoiceListener and SoundFontLoader.
		final PianoActivity activity = PianoActivity.this;

		private MidiTrack pistaCabecera;
		private MidiTrack pistaAcompanamiento;

		BASSMIDI.BASS_MIDI_FONTEX[] fuentesSonido;
		// stream de los toques
		int indiceInstrumento = 0;
		// stream del archivo
		int canal = 0;
		/**
		 * Handle of the soundfont loaded last, freed when the next one is loaded and in
		 * destruyeBass.
		 */
		int canalAnterior = 0;
		/**
		 * Passed as the MIDI channel of every live note event on the touch stream.
		 */
		private int bancoActual = 1;
		private boolean grabando = false;
		/**
		 * Record types: tipoNota writes to file channel 0, tipoNotaAcordeA to canalAcordeA (5) and
		 * tipoNotaAcordeB to canalAcordeB (6). Chords are recorded as their root note on 5 or 6,
		 * and filtroMidi turns such notes back into full chords when the file plays.
		 */
		private int tipoNota = 0;
		private int tipoNotaAcordeA = 1;
		private int tipoNotaAcordeB = 2;
		private int canalAcordeA = 5;
		private int canalAcordeB = 6;
		/**
		 * True while the song's pedal event is down; filtroMidi then drops note-offs so the song's
		 * notes keep sounding.
		 */
		boolean sinSonido = false;

		// Al terminar la reproducción se paran las notas y se pulsa el botón de reproducir
		BASS.SYNCPROC finReproduccion = new BASS.SYNCPROC() {
			@Override
			public void SYNCPROC(int handle, int channel, int data, Object user) {
				midiIn.paraTodasNotasMac();
				// The click waits 500 ms on its own thread and then runs on the UI thread; while
				// reproduciendo is true, that click takes the stop branch of onClick.
				Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {
						SystemClock.sleep(500);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								playToggle.performClick();
							}
						});
					}
				});
				thread.start();
				BASS.BASS_ChannelStop(canal);
			}
		};
		/**
		 * Runs for each event of the song stream, and its return value decides whether the stream
		 * plays the event: true plays it, false drops it. Notes on the chord channels are dropped
		 * and replayed as chords, other notes are mirrored to MIDI output and to the key images,
		 * and pedal and stop-all events update the display state.
		 */
		BASSMIDI.MIDIFILTERPROC filtroMidi=new BASSMIDI.MIDIFILTERPROC() {

			@Override
			public boolean MIDIFILTERPROC(int handle, int track, BASSMIDI.BASS_MIDI_EVENT event, boolean seeking,Object user) {
				if(handle==canal){
				if (event.event==BASSMIDI.MIDI_EVENT_NOTE)
				{
				   if (event.chan==canalAcordeA || event.chan==canalAcordeB){
				   // A velocity above 0 starts the chord and 0 ends it. The recorded root is
				   // already an octave up, so octava false is passed, and the image index is the
				   // note minus 12.
				   if (BASS.Utils.HIBYTE(event.param)>0){
					if (event.chan==canalAcordeA){
					tocaAcorde(BASS.Utils.LOBYTE(event.param),true,false);}
					else{
					tocaAcorde(BASS.Utils.LOBYTE(event.param),false,false);}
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
					  // Song notes map to key indices by subtracting 24, the offset tocaNota adds:
					  // note 60 lights key 36. MIDI output gets the shifted index because
					  // enviaNotaOn adds the 24 back.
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
				      // While the song's pedal is down, note-offs are dropped so the notes ring
				      // on.
				      if (BASS.Utils.HIBYTE(event.param)==0 && sinSonido)//ha llegado un evento note off y tenemos sustain
					  {
					  ConstantesYBancos.Logg("Se manda parar la nota ");
					  return false;
					  }
				      return true;
				      }//else acorde
				}//if note
				else if (event.event==15){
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
	    /**
	     * Milliseconds since iniciaArchivoMidi reset the time base.
	     */
	    private long tiempoTranscurrido() { return System.currentTimeMillis() - marcaTiempo;}
		private void reiniciaMarcaTiempo() {
			marcaTiempo = System.currentTimeMillis();
		}

	    /**
	     * Writes a note-on at the elapsed time converted to ticks. The file has 480 ticks per
	     * quarter and recording runs at 120 BPM, 500 ms per quarter, so ticks = ms × 480 / 500:
	     * 1000 ms gives tick 960. Velocity is always 127.
	     */
	    public void agregaNotaFicheroMidi( int numeroTecla, int tipoNota) {
	        final int canal =
	        (tipoNota == this.tipoNota) ? 0 : (tipoNota == tipoNotaAcordeA) ? canalAcordeA : canalAcordeB;

            final long tiempo = (long) (tiempoTranscurrido() * 480f / 500F);
			final int velocidadTecla = 127;
			final NoteOn noteOn = new NoteOn(tiempo, canal, numeroTecla, velocidadTecla);
	        pistaAcompanamiento.insertEvent(noteOn);

	    }
	    /**
	     * Like agregaNotaFicheroMidi but with the device's velocity; banco is not used and the
	     * channel is always 0.
	     */
	    public void agregaNotaYVelocidadFicheroMidi(int numeroTecla , int banco,int velocidadTecla){
	        long tiempo = tiempoTranscurrido();
	        tiempo = (long) (tiempo * 480F / 500F);
	        int canal =  0;
			final NoteOn noteOn = new NoteOn(tiempo, canal, numeroTecla, velocidadTecla);
	        pistaAcompanamiento.insertEvent(noteOn);
	    }
/**
 * Writes a sustain controller event; pulsado true, used when recording starts with the pedal
 * already down, puts it at tick 25 instead of the current time.
 */
public void agregaPedalFichero(int canalPedal ,int valorPedal,boolean pulsado){
	 long tiempo=0;
	 if (!pulsado){
	tiempo = tiempoTranscurrido();
	        tiempo = (long) (tiempo * 480F / 500F);
	         }
		else{tiempo=25L;}
	 final int CONTROL_PEDAL = 64;
	 Controller controlPedal =
	 new Controller(tiempo,  canalPedal , CONTROL_PEDAL, valorPedal);
	 pistaAcompanamiento.insertEvent(controlPedal);
	 ConstantesYBancos.Logg("se inserta pedal en fichero");
	}

public void agregaPitchFichero(int canal , int lsb, int msb){
    long tiempo = tiempoTranscurrido();
    tiempo = (long) (tiempo * 480F / 500F);
    PitchBend pitchBend = new PitchBend(tiempo, canal , lsb, msb);
    pistaAcompanamiento.insertEvent(pitchBend);
}
/**
 * Sends pedal down (127) or up (0) as event 15 on the touch stream and records it; pedalReanudado
 * is passed on as agregaPedalFichero's fixed-time flag.
 */
public void cambiaPedal(boolean pulsado,boolean pedalReanudado){
int valorPedal=0;
 if (pulsado)
  { valorPedal = 127;} 
 BASSMIDI.BASS_MIDI_StreamEvent(indiceInstrumento,tipoNota,15, valorPedal);
 ConstantesYBancos.Logg("Pedal "+valorPedal);
 if (estaGrabando())
  {
  agregaPedalFichero(tipoNota, valorPedal,pedalReanudado);
  ConstantesYBancos.Logg("grabamos pedal en fichero "+valorPedal);
  }
}
public void cambiaPitch(int lsb ,int msb , int canal){
    // MAKEWORD puts lsb in the low byte and msb in the high byte, then the result is halved. For
    // example, lsb 0 and msb 64 give 16384, which halves to 8192.
    int valorPitch=BASS.Utils.MAKEWORD(lsb,msb);
	valorPitch = valorPitch / 2;
  Log.d("AAA","pitch es "+valorPitch+" / "+lsb+" / "+msb);
	BASSMIDI.BASS_MIDI_StreamEvent(indiceInstrumento,canal, 4, valorPitch);
  if (estaGrabando()){
    // The recording stores the raw lsb/msb pair on the tipoNota channel, whatever canal was passed.
    agregaPitchFichero(tipoNota, lsb , msb);
  }
}

/**
 * Loads built-in soundfont pack indice from the assets and makes it both the default font and the
 * touch stream's font, then frees the previous font handle. The stream is started first when it is
 * not playing. A failed load leaves hfont 0, which is still remembered as the current font.
 */
public void cargaFuenteToques(int indice)
{
	if (BASS.BASS_ChannelIsActive(indiceInstrumento)!=1)
	{
		BASS.BASS_ChannelPlay(indiceInstrumento, false);
	}
	String nombreFuente
	= ConstantesYBancos.dameNombrePresetPorNumero(indice);
	ConstantesYBancos.Logg("nombre pack actual es "+nombreFuente);
    int hfont = BASSMIDI.BASS_MIDI_FontInit(
				new BASS.Asset(getAssets(), nombreFuente), 0);    BASSMIDI.BASS_MIDI_FONT[] fuentes = {new BASSMIDI.BASS_MIDI_FONT()};
    if (hfont != 0) {
      BASSMIDI.BASS_MIDI_FONT f = fuentes[0];
			f.font = hfont;
			f.preset = -1; // use all presets
			f.bank = 0;    // use default bank(s)
			BASSMIDI.BASS_MIDI_StreamSetFonts(0, fuentes, 1); // set default soundfont
	  BASSMIDI.BASS_MIDI_StreamSetFonts(indiceInstrumento, fuentes, 1); // apply to current stream
   }
	if (canalAnterior!=0)
    {
    BASSMIDI.BASS_MIDI_FontFree(canalAnterior);
    }
    ConstantesYBancos.Logg("numero de streams "+BASS.BASS_GetConfig(41));
    canalAnterior=hfont;
}
/**
 * Loads a soundfont file chosen by the user. A missing file clears the stored choice and shows a
 * toast; running out of memory does the same and goes on with handle 0. With acciones true,
 * presets 0 to 126 of bank 0 are listed for the user; otherwise the stored "presetusuario" preset
 * is applied on a worker together with the effects, and the previous font is freed.
 */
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
		return;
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
	  // The first loop counts presets so the arrays can be sized; the second fills names and
	  // preset numbers in the same order.
	  for (int i=0;i<127;i++){
		  if (BASSMIDI.BASS_MIDI_FontGetPreset(hfont, i, 0)!=null){
			  c=c+1;
		  }
	  }
	  final String[] nombresPresets = new String[c];
	  final int[] indices = new int[c];
	  c=0;
	  for (int i=0;i<127;i++){
		  if (BASSMIDI.BASS_MIDI_FontGetPreset(
				  hfont, i, 0)!=null){
			  nombresPresets[c]=BASSMIDI.BASS_MIDI_FontGetPreset(hfont, i, 0);
			  indices[c]=i;
			  c=c+1;
		  }
	  }
	  AlertDialog.Builder builder = new AlertDialog.Builder(PianoActivity.this);
				  builder.setTitle(R.string.select_preset);
				  builder.setItems(nombresPresets, new SoundFontChoiceListener(this
						  , hfont, indices,path, nombresPresets,reverb
						  , chorus, transpose, releasetime, hfont)
				  );
		  builder.show();} else {
		  final int hfont0 = hfont;
		 app.ejecutaTask(new Runnable() {
            @Override
            public void run() {
               SharedPreferences preferences
				= getSharedPreferences("Preferencias", Context.MODE_PRIVATE);
                final int indice=preferences.getInt("presetusuario", 0);
                // The file's preset indice is mapped onto preset 0 of bank 0 of the stream.
                fuentesSonido[0]=new BASSMIDI.BASS_MIDI_FONTEX();
				fuentesSonido[0].font=hfont0;
				fuentesSonido[0].spreset=indice;
				fuentesSonido[0].sbank=0;
				fuentesSonido[0].dbank=  0;
				fuentesSonido[0].dpreset=0;
				fuentesSonido[0].dbanklsb=0;
				BASSMIDI.BASS_MIDI_StreamSetFonts(0,fuentesSonido,BASSMIDI.BASS_MIDI_FONT_EX | 1);
				// set default soundfont
				BASSMIDI.BASS_MIDI_StreamSetFonts(indiceInstrumento, fuentesSonido,BASSMIDI.BASS_MIDI_FONT_EX | 1); // apply to current stream
				midiPlayer.ponReverbMidi(reverb, false);
				midiPlayer.ponChorusMidi(chorus, false);
				  midiPlayer.ponTranspose(transpose, false);
				  midiPlayer.ponReleaseTime(releasetime, false);
BASSMIDI.BASS_MIDI_FontFree(canalAnterior);
	canalAnterior=hfont0;
            }
        });
	
  }
}
/**
 * Creates the live-note stream, keeps its handle in indiceInstrumento and starts it; every live
 * note, pedal and effect call with inserta false goes to this handle.
 */
public void creaStreamToques(){
  int ch = BASSMIDI.BASS_MIDI_StreamCreate(2, 0, 0);
  indiceInstrumento= ch;
	BASS.BASS_ChannelSetAttribute(ch, 73736, 70f); // limit CPU usage to 70%
	BASS.BASS_ChannelSetAttribute(ch, 13, 0); 
	BASS.BASS_ChannelSetAttribute(ch, 73731, 130);
	BASS.BASS_ChannelPlay(ch, false);
	
}
/**
 * Song length in seconds, from its length in bytes.
 */
public double dameDuracionInicial(){
	long longitudBytes =BASS.BASS_ChannelGetLength(canal, BASS.BASS_POS_BYTE);
	double tiempo= BASS.BASS_ChannelBytes2Seconds(canal, longitudBytes);
	return tiempo;
}
/**
 * dameDuracionTicks, dameTickActual and ponPosicionStreamArchivo all use position mode 2, so a
 * value from one can be passed to another.
 */
public long dameDuracionTicks(){
	return BASS.BASS_ChannelGetLength(canal, 2);
}
public long dameTickActual(){
	return BASS.BASS_ChannelGetPosition(canal, 2);
}
/**
 * Stops both streams, frees the current font, then stops and frees BASS; onResume calls
 * inicializaBass again when BASS is not started.
 */
public void destruyeBass() {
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
/**
 * Ends the recording with a note-off at the current time, so the track lasts up to the moment of
 * stopping, and writes the header and note tracks at 480 ticks per quarter to a file named
 * yyyyMMdd_HHmmss.mid. grabando is cleared even when writing fails.
 */
public void grabaArchivoMidi(){
	
	long tiempo = tiempoTranscurrido();
    tiempo = (long) (tiempo * 480F / 500F);
    int canal = 0;
	final NoteOff noteOff = new NoteOff(tiempo, canal, 0, 0);
    pistaAcompanamiento.insertEvent(noteOff);
    
    Date currentDate = new Date();
    SimpleDateFormat dateformat = new SimpleDateFormat("yyyyMMdd_HHmmss");
    String dateNowStr = dateformat.format(currentDate);
	
	MidiFile midiFile = new MidiFile(480);
	 midiFile.addTrack(pistaCabecera);
	  midiFile.addTrack(pistaAcompanamiento);
	  
	  File f = new File(PianoActivity.this.getFilesDir() + "//"  + dateNowStr + ".mid");
		try {
			midiFile.writeToFile(f);
			Toast.makeText(PianoActivity.this, R.string.file_saved,
                    Toast.LENGTH_SHORT).show();}
		catch (IOException e) { 
			e.printStackTrace();
			Toast.makeText(PianoActivity.this, R.string.error,
                    Toast.LENGTH_SHORT).show();}
		grabando=false;
}
public void iniciaArchivoMidi(int bpm){
	
	  // Any previous recording is discarded. The header track gets 4/4 and a tempo of bpm BPM.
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
	    t.setBpm(bpm);
	    pistaCabecera.insertEvent(ts);
	    pistaCabecera.insertEvent(t);
	    // The time base restarts here, so the first event recorded lands near tick 0.
	    reiniciaMarcaTiempo();
	    grabando=true;
	    // A pedal already held, on screen or on the MIDI device, is recorded at tick 25, so the
	    // recording starts sustained.
	    if (sustainActivo){
		cambiaPedal(true,true);}
	    if (midiIn.pedalPulsado){
	    cambiaPedal(true,true);}
	}
/**
 * Opens a song as the song stream: bundled songs are read from "music/" or, for premium,
 * "musicpremium/" into a buffer, and user songs are opened from the files directory. It then
 * installs filtroMidi, starts playback, registers finReproduccion for the end, and applies the
 * stored effect levels to the song stream with inserta true.
 */
public void iniciaStreamFichero(String nombre,boolean assets,boolean premium){
	sinSonido=false;
	if (assets){
		try {
			InputStream input;
			if (!premium){
				input = getAssets().open("music/"+nombre);}
			else {
				input = getAssets().open("musicpremium/"+nombre);}
			// available() sizes the buffer and bounds the byte-by-byte copy, and the stream is
			// created from the buffer up to its filled position.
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
	BASSMIDI.BASS_MIDI_StreamSetFilter(canal, false, filtroMidi, null);
} catch (Exception e) {}
BASS.BASS_ChannelPlay(canal, false);
BASS.BASS_ChannelSetSync(canal, BASS.BASS_SYNC_END|BASS.BASS_SYNC_MIXTIME,0, finReproduccion,0);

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
/**
 * Initializes BASS on the default device at 44100 Hz after setting three config values, then
 * starts it and loads the FLAC plugin; if initialization fails nothing else runs.
 */
public void inicializaBass() {
	BASS.BASS_SetConfig(27, 4);
	BASS.BASS_SetConfig(53, 4);
	BASS.BASS_SetConfig(62, -1);
			if (!BASS.BASS_Init(-1,44100, 0)) return;
			BASS.BASS_Start();
			BASS.BASS_PluginLoad("libbassflac.so", 0);
BASS_FX.BASS_FX_GetVersion();
}
public boolean isBassStarted(){
	return BASS.BASS_IsStarted() != 0;
}
/**
 * Releases the three notes of a chord with velocity 0, using the note numbers tocaAcorde played:
 * with octava the root is num + 12 on the touch stream, without it num on the song stream. Only
 * the root is recorded, on the chord channel chosen by mayor.
 */
public void paraAcorde(int num,boolean mayor,boolean octava){
	int sumo=0;
	if (octava){
	sumo=12;}
	BASSMIDI.BASS_MIDI_EVENT evento1 = new BASSMIDI.BASS_MIDI_EVENT();
	evento1.event = BASSMIDI.MIDI_EVENT_NOTE;
	evento1.param =  BASS.Utils.MAKEWORD(num+sumo,0);
	int segundanota=0;
	if (mayor){
	if (octava){segundanota=(num+4+sumo);}
	else{segundanota=(num+4);}}
	else{
	if (octava){segundanota=(num+3+sumo);}
	else{segundanota=(num+3);}
	}
	BASSMIDI.BASS_MIDI_EVENT evento2 = new BASSMIDI.BASS_MIDI_EVENT();
	evento2.event = BASSMIDI.MIDI_EVENT_NOTE;
	evento2.param =  BASS.Utils.MAKEWORD(segundanota,0);
	int tercernota=0;
	if (octava){tercernota=(num+7+sumo);}
	else{tercernota=(num+7);}
	BASSMIDI.BASS_MIDI_EVENT[] eventos = {
			evento1, evento2,
			new BASSMIDI.BASS_MIDI_EVENT()
	};
	eventos[2].event = BASSMIDI.MIDI_EVENT_NOTE;
	eventos[2].param =  BASS.Utils.MAKEWORD(tercernota,0);
	if (octava){
	BASSMIDI.BASS_MIDI_StreamEvents(indiceInstrumento, bancoActual, eventos, 3);}
	else{
	BASSMIDI.BASS_MIDI_StreamEvents(canal, bancoActual, eventos, 3);}
	if (estaGrabando())
	{
	if (mayor){
	paraNotaFicheroMidi(num+sumo,tipoNotaAcordeA);}
	else{
	paraNotaFicheroMidi(num+sumo,tipoNotaAcordeB);}
	}
}
/**
 * Releases a live note at index + 24 unless sustain is on, in which case the note keeps sounding
 * until paraTodasNotas; the release is recorded either way.
 */
public void paraNota( int numeroTecla) {
	numeroTecla=numeroTecla+24;
	if (!sustainActivo)
    {
    BASSMIDI.BASS_MIDI_StreamEvent(indiceInstrumento, bancoActual, BASSMIDI.MIDI_EVENT_NOTE, BASS.Utils.MAKEWORD(numeroTecla,0));
    }
	if (estaGrabando())
	{
        paraNotaFicheroMidi(numeroTecla, tipoNota);
    }
}
/**
 * Device notes use their own MIDI numbers with no offset; pedalPulsado is not used.
 */
public void paraNotaDevice( int nota,boolean pedalPulsado){
BASSMIDI.BASS_MIDI_StreamEvent(indiceInstrumento, bancoActual, BASSMIDI.MIDI_EVENT_NOTE, BASS.Utils.MAKEWORD(nota,0));
if (estaGrabando()){
paraNotaFicheroMidi(nota, tipoNota);
}
}
public void paraNotaFicheroMidi(int numeroTecla,int tipoNota) {
    int canal  = (tipoNota == this.tipoNota) ? 0 : (tipoNota == tipoNotaAcordeA) ? canalAcordeA : canalAcordeB;
    long tiempo = tiempoTranscurrido();
    tiempo = (long) (tiempo * 480F / 500F);
	final NoteOff noteOff = new NoteOff(tiempo, canal, numeroTecla, 0);
    pistaAcompanamiento.insertEvent(noteOff);

}
/**
 * Stops and frees the song stream; canal keeps the freed handle.
 */
public void paraStreamReproduccion() {
	  BASS.BASS_ChannelStop(canal);
	 BASS.BASS_StreamFree(canal);
	 
}
public void paraStreamToques() {
    BASS.BASS_ChannelStop(indiceInstrumento);
	}
 /**
  * Sends event 18 to stop all live notes and, while recording, writes a stop-all controller on
  * channel 0.
  */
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



        /**
         * Same values as canalAcordeA/B and tipoNotaAcordeA/B above, used by
         * paraTodasNotasFicheroMidi and tocaAcorde.
         */
        private int CANAL_ACCOMP_A=5;
        private int CANAL_ACCOMP_B=6;
        private int tipoAcordeMayor=1;
        private int tipoAcordeMenor=2;

        /**
         * Writes EVENTO_PARA_TODAS_NOTAS as a controller at the current tick on the channel of
         * record type tipo: 0 for notes, 5 for major chords, and 6 for any other type.
         */
        public void paraTodasNotasFicheroMidi(int tipo)
    {
        int canal=0;

        if(tipo==tipoNota)
        {
            canal=0;
        }
        else if(tipo==tipoAcordeMayor)
        {
            canal=CANAL_ACCOMP_A;
        }
        else canal=CANAL_ACCOMP_B;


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
        //=====================================================================
        //  toca un acorde

    public void tocaAcorde(int nota, boolean mayor, boolean octava){

        // With octava the chord goes to the live stream an octave above nota; without it, as
        // filtroMidi calls it, the chord goes to the song stream at nota itself.
        int notaTocada=nota;
        if(octava)notaTocada=nota+12;

        BASSMIDI.BASS_MIDI_EVENT[] notas=new BASSMIDI.BASS_MIDI_EVENT[3];
        BASSMIDI.BASS_MIDI_EVENT evento1 = new BASSMIDI.BASS_MIDI_EVENT();
        evento1.event= BASSMIDI.MIDI_EVENT_NOTE;
        evento1.param= BASS.Utils.MAKEWORD(notaTocada,127);
        notas[0]=evento1;


        //segunda nota
         int notaTocada2=nota;
        // A major chord (mayor true) stacks a major third (+4) on the root and a minor chord a
        // minor third (+3), and the fifth is +7. octava raises all three by 12. For example, root
        // 60 major gives 60, 64, 67, and with octava 72, 76, 79.
        if(mayor){
            if(octava)notaTocada2=nota+16;
            else notaTocada2=nota+4;
        }
        else{
            if(octava)notaTocada2=nota+15;
            else notaTocada2=nota+3;
        }
        BASSMIDI.BASS_MIDI_EVENT evento2 = new BASSMIDI.BASS_MIDI_EVENT();
        evento2.event = BASSMIDI.MIDI_EVENT_NOTE;
        evento2.param = BASS.Utils.MAKEWORD(notaTocada2, 127);
        notas[1]=evento2;
        int notaTocada3=nota+7;
        if(octava)notaTocada3=nota+19;
        BASSMIDI.BASS_MIDI_EVENT evento3 = new BASSMIDI.BASS_MIDI_EVENT();
        evento3.event = BASSMIDI.MIDI_EVENT_NOTE;
        evento3.param = BASS.Utils.MAKEWORD(notaTocada3, 127);
        notas[2]=evento3;

        if(octava) {
            BASSMIDI.BASS_MIDI_StreamEvents(indiceInstrumento , bancoActual, notas, 3);
        }
        else{
            BASSMIDI.BASS_MIDI_StreamEvents(canal , bancoActual, notas, 3);
        }

            boolean escribeFichero=estaGrabando();

        // Only the root is recorded, on channel 5 for major and 6 for minor, and filtroMidi
        // rebuilds the chord on playback.
        if(escribeFichero){
            if (mayor){

                agregaNotaFicheroMidi(notaTocada,tipoAcordeMayor);
            }
            else{
                agregaNotaFicheroMidi(notaTocada,tipoAcordeMenor);
            }
        }
    }

    /**
     * Plays key index nota as MIDI note nota + 24 at velocity 127 on the live stream and records
     * it while recording: key 36 is note 60.
     */
    public void tocaNota( final int nota){
        int notaTocada=nota+24;
        int velocidadInicial=127;
        BASSMIDI.BASS_MIDI_StreamEvent(indiceInstrumento, bancoActual, BASSMIDI.MIDI_EVENT_NOTE, BASS.Utils.MAKEWORD(notaTocada, velocidadInicial));
        boolean escribeFichero=estaGrabando();
        if( escribeFichero )
            agregaNotaFicheroMidi(notaTocada ,tipoNota);
    }




    /**
     * Plays a device note at its own number and velocity and records it; tocaNotaVelocidad does
     * exactly the same.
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
            BASS.BASS_ChannelSetPosition(canal, (long) posicion, 2);
        }

        /**
         * inserta false applies the level to the live stream's bancoActual channel, true to
         * channel 0 of the song stream; ponChorusMidi, ponTranspose and ponReleaseTime follow the
         * same rule.
         */
        public void ponReverbMidi(int reverbValor, boolean inserta){

            if(!inserta)
                BASSMIDI.BASS_MIDI_StreamEvent(indiceInstrumento ,bancoActual, BASSMIDI.MIDI_EVENT_REVERB, reverbValor);
            else
                BASSMIDI.BASS_MIDI_StreamEvent(canal, 0, BASSMIDI.MIDI_EVENT_REVERB, reverbValor);
        }

        public void ponChorusMidi(int chorusValor, boolean inserta){
            if(!inserta)
                BASSMIDI.BASS_MIDI_StreamEvent(indiceInstrumento ,bancoActual, BASSMIDI.MIDI_EVENT_CHORUS, chorusValor);
            else
                BASSMIDI.BASS_MIDI_StreamEvent(canal, 0, BASSMIDI.MIDI_EVENT_CHORUS, chorusValor);
        }

        public void ponTranspose(int semitonos, boolean inserta ){
            // The stored offset is sent plus 100: 0 semitones becomes 100 and −2 becomes 98.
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

        /**
         * Logs the live stream's current release value, then applies the new one by the inserta
         * rule.
         */
        public void ponReleaseTime(int releaseTime, boolean inserta ){
            ConstantesYBancos.Logg("release time es "+(long)BASSMIDI.BASS_MIDI_StreamGetEvent(indiceInstrumento ,bancoActual, BASSMIDI.MIDI_EVENT_RELEASE));
            if(!inserta)
                BASSMIDI.BASS_MIDI_StreamEvent(indiceInstrumento ,bancoActual, BASSMIDI.MIDI_EVENT_RELEASE,releaseTime);
            else
                BASSMIDI.BASS_MIDI_StreamEvent(canal, 0, BASSMIDI.MIDI_EVENT_RELEASE,releaseTime);


        }
	}
	 
	 int pendiente;


    static long intervaloTiempo = 20000L;
    int indiceActual;
    int valorActual;
    int valorPrevio;
    int contador;
    float factor;

    /**
     * Connects to an attached MIDI device: notes, pedal and pitch bend received from it are played
     * through midiPlayer and shown on the keys, and local playing is sent to it. In the Android
     * MIDI API the app sends through the device's input port, puertoEntrada, and receives from its
     * output port, puertoSalida.
     */
    public class MidiIn{

        MidiInputPort  puertoEntrada;
        MidiOutputPort puertoSalida;
        MidiManager gestorMidi;
        MidiDevice dispositivoAbierto;
        /**
         * True while the device's sustain pedal is down; enviaNotaOff sends no note-offs then, and
         * iniciaArchivoMidi records the pedal.
         */
        boolean pedalPulsado=false;


        /**
         * Closes both ports and the device, then clears the port fields so the send methods skip
         * while nothing is open.
         */
        public void cierraMidiDevice(){
            try {
                if(puertoEntrada!=null) puertoEntrada.close();
                if(puertoSalida!=null) puertoSalida.close();
                if(dispositivoAbierto!=null) dispositivoAbierto.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            puertoEntrada = null;
            puertoSalida = null;
        }

        //===================================================================
        //  MANEJO ENTRADA MIDI
        //==================================================================
        //========================================================
        //  inicializamos MIDI si está disponible

        @RequiresApi(api = Build.VERSION_CODES.M)
        public void inicializaMIDI(){


            // Without the MIDI feature nothing is set up and gestorMidi stays null, so
            // abreDispositivo does nothing. Otherwise the first device present is opened, and
            // callbacks on the main looper open each newly added device and report removed ones.
            if (!getPackageManager().hasSystemFeature(
                    PackageManager.FEATURE_MIDI)) {

            }
            else{

                gestorMidi=(MidiManager) getSystemService(MIDI_SERVICE);
                MidiDeviceInfo[] devices = gestorMidi.getDevices();
                if(devices.length!=0){
                    abreDispositivo(devices[0]);
                }


                // A newly added device is opened whatever is open now; abreDispositivo closes the
                // previous one first, so the latest device is the one in use.
                gestorMidi.registerDeviceCallback(new MidiManager.DeviceCallback() {
                    @Override
                    public void onDeviceAdded(MidiDeviceInfo device) {

                        int numeroPuertoEntrada = device.getInputPortCount();
                        int numeroPuertoSalida = device.getOutputPortCount();

                        Bundle propiedades_dispositivo = device.getProperties();
                        String fabricante=  propiedades_dispositivo.getString("manufacturer");
                        String producto= propiedades_dispositivo.getString("product");
                        cadenaSettingsMidi=fabricante+" - "+producto;
                        abreDispositivo(device);

                    }

                    @Override
                    public void onDeviceRemoved(MidiDeviceInfo device) {

                        cadenaSettingsMidi=  getResources().getString(R.string.no_midi_devices);

                        // The toast is shown only when isAppInForeground(...) returns true.
                        if(isAppInForeground(PianoActivity.this))runOnUiThread(new Runnable() {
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
            // Opens a device asynchronously, with the listener on the main looper. The listener
            // keeps the device, shows a toast when the app is in the foreground, opens the input
            // port at the index of the first TYPE_INPUT entry of the port list and, when the list
            // has an output entry, output port 0 with a MidiDataReceiver attached.
            if(gestorMidi!=null)
            {
                Handler handler = new Handler(getMainLooper());
                gestorMidi.openDevice(info, new MidiManager.OnDeviceOpenedListener() {
                    @RequiresApi(api = Build.VERSION_CODES.M)
                    @Override
                    public void onDeviceOpened(MidiDevice device) {
                        // A null device means the open failed, and the current connection is left
                        // as it is.
                        if (device != null) {
                            // The device opened before, with its ports, is closed first.
                            cierraMidiDevice();
                            dispositivoAbierto = device;

                            Bundle propiedades_dispositivo = info.getProperties();
                            String fabricante=  propiedades_dispositivo.getString("manufacturer");
                            String producto= propiedades_dispositivo.getString("product");
                            cadenaSettingsMidi=fabricante+" - "+producto;

                            if(isAppInForeground(PianoActivity.this))runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(PianoActivity.this,getResources().getString(R.string.dispositivo_conectado),Toast.LENGTH_SHORT).show();
                            }
                            });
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
                    // A message is its status byte and its data bytes: two for program change
                    // and channel pressure (0xC0 to 0xDF), three for the other channel messages.
                    // System bytes and data bytes with no status before them are passed one by
                    // one, so the next status byte is still found.
                    int longitud;
                    // i advances by each message's length, so several messages in one buffer are
                    // handled in turn.
                    for(int i=offset; i<offset+count;i=i+longitud){
                        int estado = data[i] & 0xFF;
                        longitud = (estado < 0x80 || estado >= 0xF0) ? 1 : (estado >= 0xC0 && estado <= 0xDF) ? 2 : 3;
                        // Java bytes are signed, so status bytes 0x80 to 0xFF are negative;
                        // comparing with (byte) casts of the limits keeps both sides in that
                        // signed range.
                        if ( (data[i] >= (byte) 0x90)&&(data[i] <= (byte) 0x9f)) {
                            byte pitch = data[i + 1];
                            byte velocity = data[i + 2];


                            // Data bytes are 0 to 127, so pitch >= 0 holds for well-formed
                            // messages; a note-on with velocity 0 is handled as a note-off, as
                            // MIDI allows.
                            if (pitch >= 0) {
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
                            // The two data bytes are the pitch-bend low and high bytes and go to
                            // cambiaPitch on channel tipoNota.
                            onMIDIRecibidaPitch(firstByte,secondByte);

                        }
                        else if ((data[i] >= (byte) 0xb0)&&(data[i] <= (byte) 0xbf)&&(data[i+1]==64)) {
                            // Controller 64 is the sustain pedal. A value above 0 presses it; 0
                            // releases it and stops every note sounding from the device.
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

            // Device input is ignored while "checkMidiIn" is off. Note 60 lights key 36 on both
            // keyboards with the track-1 image.
            if(escuchaMidiActiva) {
                midiPlayer.tocaNotaDevice(nota, velocidad);
                ConstantesYBancos.Logg("nota recibida on " + nota + " -" + velocidad);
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

            // Releases the note in the synthesizer and resets the main keyboard's image of key
            // nota − 24.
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

            if(puertoEntrada!=null&&midiOutActivado) {
                // Three bytes of the 32-byte buffer are sent: status, note and a fixed velocity of
                // 127.
                byte[] buffer =  new byte[32];
                int velocidad=127;



                // canal counts from 1, so adding 0x8F gives a note-on status byte for
                // the zero-based channel. For example, channel 1 gives 0x90 and channel 3 gives
                // 0x92.
                buffer[0] = (byte) (canal + 0x8F);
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

        /**
         * canal + 0x7F is a note-off status: channel 1 gives 0x80.
         */
        public void paraNotaMac( int nota){
            if(puertoEntrada!=null&&midiOutActivado) {
                byte[] buffer = new byte[32];
                int velocidad=0;

                buffer[0] = (byte) (canal + 0x7F);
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

            enviaNotaMac(nota+24);

        }


        public void enviaNotaOff(int nota){
            if(!pedalPulsado) {
                paraNotaMac(nota + 24);
            }
        }




        public void paraTodasNotasMac(){

            if(puertoEntrada!=null&&midiOutActivado) {

                byte[] buffer =  new byte[32];
                int controlador=ConstantesYBancos.EVENTO_PARA_TODAS_NOTAS;
                int valor=0;

                buffer[0] = (byte) (canal + 0xAF);
                buffer[1] = (byte) (controlador & 0xff);
                buffer[2] = (byte) (valor & 0xff);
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

                buffer[0] = (byte) (canal + 0xDF);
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

	// --- Video de una sesión: lo que usan VideoInstantaneaPiano, VideoEstiloApp y VideoDatos ---

	/** La actividad viva, para la hebra del video. */
	static java.lang.ref.Reference activityRef;
	{
		activityRef = new java.lang.ref.WeakReference(this);
	}

	/**
	 * Marcas de pedal que lee VideoDatos: canal, controlador de pulsar y de soltar (el valor es
	 * la tecla). La grabación de este piano no las escribe.
	 */
	static final int controladorVolumen = 15, codigoModoJugar = 20, codigoModoLibre = 21;
	/** Canales de los acordes mayores y menores, los mismos que usa ClaseMidi. */
	static final int ChannelOctave = 5, ChannelOctaveBlack = 6;

	View obtieneContenidoRaiz() {
		return findViewById(android.R.id.content);
	}

	boolean esVistaLista() {
		return bigPianoScroll != null && obtieneContenidoRaiz().getWidth() > 0;
	}

	/** Deja el piano como antes del video: teclas sueltas, pedal apagado y sin la barra de la canción. */
	void restauraVista() {
		quitaTeclasRemanentes();
		quitaTeclasRemanentesSegun();
		quitaTeclasRemanentesAcordes();
		sustainToggle.setPressed(false);
		controlPanel.setVisibility(View.GONE);
	}

	void showSongInfo(int modoGrabado, String titulo, String duracionTexto) {
		if (modoGrabado >= 0) estableceVisibilidadModos(modoGrabado);
		mp3TitleText.setText(titulo);
		mp3DurationText.setText(duracionTexto);
		controlPanel.setVisibility(View.VISIBLE);
	}

	boolean[] estanVisiblesScrolls() {
		return new boolean[]{bigPianoScroll.isShown(), scrollPianoSegundo.isShown()};
	}

	/**
	 * [0] ancho visible del teclado de la mano, [1] su desplazamiento máximo, [2] el actual, y
	 * desde [3] los bordes izquierdo y derecho de cada tecla (los que le dio situaTeclas).
	 */
	float[] getKeyOffsets(int mano) {
		MyHSV scroll = mano == 1 ? bigPianoScroll : scrollPianoSegundo;
		ImageView[] imagenes = mano == 1 ? imagenesTeclasNormales : imagenesTeclasSegundo;
		float[] r = new float[3 + 2 * keyCount];
		for (int n = 0; n < keyCount; n++) {
			RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) imagenes[n].getLayoutParams();
			r[3 + 2 * n] = p.leftMargin;
			r[4 + 2 * n] = p.leftMargin + p.width;
			r[1] = Math.max(r[1], r[4 + 2 * n]);
		}
		r[0] = scroll.getWidth();
		r[1] = Math.max(0, r[1] - r[0]);
		r[2] = scroll.getScrollX();
		return r;
	}

	/**
	 * Zona de la vista que cambia en el video, en coordenadas de obtieneContenidoRaiz(): 1 y 2
	 * los teclados, 5 la barra de la canción, 6 las filas de acordes, 7 el pedal. 3 y 4 (nada
	 * más se mueve con el teclado aquí) y las vistas ocultas quedan vacías.
	 */
	android.graphics.Rect rectanguloDeVista(int i) {
		View[] vistas = {null, bigPianoScroll, scrollPianoSegundo, null, null, controlPanel,
				findViewById(R.id.layout_piano_acordes), sustainToggle};
		android.graphics.Rect r = new android.graphics.Rect();
		View v = vistas[i];
		if (v != null && v.isShown()) {
			int[] a = new int[2], b = new int[2];
			v.getLocationInWindow(a);
			obtieneContenidoRaiz().getLocationInWindow(b);
			r.set(a[0] - b[0], a[1] - b[1], a[0] - b[0] + v.getWidth(), a[1] - b[1] + v.getHeight());
		}
		return r;
	}

	void ponImagenTecla(int tecla, int mano, boolean encendida) {
		if (encendida) ponImagenTeclaPresionada(tecla, false, 0, mano == 1);
		else if (mano == 1) ponImagenTeclaNormal(tecla);
		else ponImagenTeclaNormalSegun(tecla);
	}

	void pintaTeclaAcorde(int tecla, boolean mayor, boolean encendida) {
		if (encendida) ponImagenTeclaPresionadaAcordes(tecla, false, 0, mayor);
		else ponImagenTeclaNormalAcordes(tecla, mayor);
	}

	/** El pedal de la grabación, mostrado en el botón de sustain sin tocar el sonido. */
	void ponAcordeEnReproduccion(int tecla, boolean encendida) {
		sustainToggle.setPressed(encendida);
	}

	void desplazaTeclado(int mano, int x) {
		(mano == 1 ? bigPianoScroll : scrollPianoSegundo).scrollTo(x, 0);
	}

	void actualizaProgreso(String texto, int ms, int totalMs) {
		mp3PositionText.setText(texto);
		mp3SeekBar.setMax(totalMs);
		mp3SeekBar.setProgress(ms);
	}

	void dibujaPianoEn(android.graphics.Canvas canvas) {
		obtieneContenidoRaiz().draw(canvas);
	}

	void dibujaRectangulos(android.graphics.Canvas canvas, List<android.graphics.Rect> rectangulos) {
		for (android.graphics.Rect r : rectangulos) {
			canvas.save();
			canvas.clipRect(r);
			obtieneContenidoRaiz().draw(canvas);
			canvas.restore();
		}
	}
}
