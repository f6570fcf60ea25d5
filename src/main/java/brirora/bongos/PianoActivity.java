package brirora.bongos;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import brirora.lib.metronome.Metronome;
import brirora.lib.notificaciones.NotificacionEvento;
import brirora.lib.notificaciones.NotificacionHelper;
import brirora.lib.splash.MyAnimationController;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.material.navigation.NavigationView;
import com.google.android.ump.ConsentInformation;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import utilidades.ConstantesYBancos;
import utilidades.Cuadrado;
import utilidades.JSONParametros;

/**
 * Main piano screen: builds the keyboards, sound, ads, billing and notifications, and handles
 * clicks for its buttons.
 */
public class PianoActivity extends AppCompatActivity implements View.OnClickListener {
	public static final int MODE_AUTOCHORDS = 1;
	public static final int MODE_DUAL_PIANO = 2;
	public static final int MODE_SOLO = 0;
	public static final String SELECTED_MODE_KEY = "selected_mode";
	static long longDelayMs = 75000L;
	static long mediumDelayMs = 45000L;
	static long shortDelayMs = 20000L;
	FrameLayout layoutInferior;
	AdSize adSize;
	FrameLayout layoutBotonesInferiores;
	AdView adView;
	NavigationView navigationView;
	FrameLayout adContainer;
	DrawerLayout drawerLayout;
	InterstitialAd anuncioAdmob;
	Button botonVolumen;
	Button botonOctavaAbajo;
	int adHeightPx;
	boolean escuchaMidiActiva;
	boolean midiOutActivado;
	Button botonOctavaArriba;
	FrameLayout layoutRaiz;
	Button botonParar;
	NotificacionHelper notificacionHelper;
	Button botonGrabar;
	Cuadrado[] teclas;
	Button botonReproducir;
	Cuadrado[] teclasSegundo;
	Button botonSubirNota;
	private MaxInterstitialAd anuncioMax;
	Cuadrado[] teclasAcordesMayores;
	Button botonBajarNota;
	Cuadrado[] teclasAcordesMenores;
	TextView[] textosNotas;
	TextView[] textosNotasSegundo;
	ToggleButton recordToggle;
	private Handler manejadorTareas;
	ToggleButton playToggle;
	Runnable tareaPendiente;
	Button botonMetronomo;
	Button botonMezclar;
	Button botonTransponer;
	Button botonAcordes;
	JSONParametros jsonParametros;
	MyHSV bigPianoScroll;
	MyHSV scrollPianoSegundo;
	String destinationPackageName;
	String crossImageUrl;
	ImageView[] imagenesTeclasNormales;
	ImageView[] imagenesTeclasSegun;
	ImageView[] imagenesAcordesMayores;
	ImageView[] imagenesAcordesMenores;
	private FirebaseAnalytics analytics;
	private MyAnimationController animationController;
	ClaseMidi midiPlayer;
	private Runnable pendingTask;
	List listaSkus;
	List listaCompras;
	private BillingClient billingClient;
	MidiIn midiIn;
	String tokenCompra;
	Metronome metronome;
	LinearLayout controlPanel;
	private boolean reanudado;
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
	Efectos efectosSegundo;
	RelativeLayout chordMajorLayout;
	RelativeLayout chordMinorLayout;
	Button botonPrueba;
	FrameLayout layoutAnuncios;
	private ConsentInformation infoConsentimiento;
	FrameLayout layoutModoTeclas;
	ImageView imagenLogo;
	int canal;
	int adSlot = 1;
	long lastDownloadTime = 0L;
	boolean seekingMp3 = false;
	boolean enPausa = false;
	Boolean modoMayorActivo;
	Boolean anuncioBloqueado;
	int adTimerCount;
	Boolean pianoAcordesActivo;
	int posicionActual;
	private Handler handler;
	int desplazamiento;
	int alto;
	int[] ordenRedes;
	int[] notasActivas;
	private Gson gson;
	int volumenPrincipal;
	int volumenSecundario;
	Boolean haVotado;
	long tiempoUltimoAnuncio;
	int adShowCount;
	String skuId;
	Boolean esPremium;
	final int codigoInicial;
	final int codigoFinal;
	Boolean billingConectado;
	int contadorAnuncios;
	private Handler uiHandler;
	double durationMs;
	long mp3TotalMs;
	float anchoTecla;
	String nombreArchivo;
	final int umbralPitch;
	final int maxPitchSteps;
	boolean centralActivado;
	private final AtomicBoolean anunciosInicializados;
	final float sensibilidadBend;
	final float umbralBend;
	int valorRelease;
	long intervaloMinimoMs;
	long ultimoToqueMs;
	private PurchasesUpdatedListener purchasesUpdatedListener;
	float currentPitch;
	boolean clickEnCross;
	boolean dentroApp;
	int anuncioInicialNuevo;
	int finalAdIndex;
	String imageFileName;
	Boolean appInstalled;
	boolean imageSaved;
	private Runnable ocultaBarrasSistema;
	int[] teclaPorPuntero;
	int[] teclaPorPunteroSegundo;
	int lastStatusCode;
	int lastStatusCount;

	public PianoActivity() {
		Boolean falso = Boolean.FALSE;
		modoMayorActivo = falso;
		anuncioBloqueado = falso;
		adTimerCount = 10;
		pianoAcordesActivo = falso;
		posicionActual = 0;
		handler = new Handler();
		desplazamiento = 0;
		alto = 2;
		ordenRedes = new int[]{0, 2, -1, -1, -1};
		notasActivas = new int[]{0, 2, -1, -1, -1};
		gson = new Gson();
		volumenPrincipal = 100;
		volumenSecundario = 100;
		haVotado = falso;
		tiempoUltimoAnuncio = 0L;
		adShowCount = 0;
		skuId = "premium";
		esPremium = falso;
		codigoInicial = 358;
		codigoFinal = 359;
		billingConectado = falso;
		contadorAnuncios = 0;
		uiHandler = new Handler();
		durationMs = 0.0;
		mp3TotalMs = 0L;
		anchoTecla = 1.0F;
		nombreArchivo = "";
		umbralPitch = 50;
		maxPitchSteps = 7;
		centralActivado = false;
		anunciosInicializados = new AtomicBoolean(false);
		sensibilidadBend = 0.0025F;
		umbralBend = 0.14F;
		valorRelease = 85;
		intervaloMinimoMs = 3000L;
		ultimoToqueMs = 0L;
		// Handles purchases delivered by the billing client; a matching purchase hides ads, stores
		// the premium flag and passes the purchase on to gestionaCompra.
		purchasesUpdatedListener = new PurchasesUpdatedListener() {
			@Override
			public void onPurchasesUpdated(BillingResult result, List list) {
				// 0 is BillingResponseCode.OK; any other code, or a null list, is ignored, so
				// nothing is persisted on cancel or error.
				if (result.getResponseCode() == 0 && list != null) {
					for (Purchase purchase : (List<Purchase>) list) {
						// Only the first SKU of each purchase is checked, and any SKU containing
						// skuId counts as premium.
						if (((String) purchase.getSkus().get(0)).contains(PianoActivity.this.skuId)) {
							// 4 is INVISIBLE, so the ad area keeps its space in the layout.
							PianoActivity.this.layoutAnuncios.setVisibility(4);
							PianoActivity activity = PianoActivity.this;
							activity.esPremium = Boolean.TRUE;
							// The flag is written before gestionaCompra runs, so premium survives
							// a restart even if that step fails; inicializaNotificaciones reads
							// the same "premium" key.
							SharedPreferences.Editor editor = activity.getSharedPreferences("Preferencias", 0).edit();
							editor.putBoolean("premium", PianoActivity.this.esPremium);
							editor.apply();
							PianoActivity.this.gestionaCompra(purchase);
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
		finalAdIndex = 0;
		imageFileName = "cross.png";
		appInstalled = falso;
		imageSaved = false;
		// Modo inmersivo: oculta las barras de navegación y estado
		ocultaBarrasSistema = new Runnable() {
			@Override
			public void run() {
				// 5894 is HIDE_NAVIGATION, FULLSCREEN, the three LAYOUT_* flags (STABLE,
				// HIDE_NAVIGATION, FULLSCREEN) and IMMERSIVE_STICKY combined, so swiped-in bars
				// hide again by themselves.
				PianoActivity.this.getWindow().getDecorView().setSystemUiVisibility(5894);
			}
		};
		// One slot per pointer id, up to 20 simultaneous touches; -1 means that pointer holds no
		// key.
		teclaPorPuntero = new int[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
		teclaPorPunteroSegundo = new int[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
		lastStatusCode = -1;
		lastStatusCount = -1;
	}

	/**
	 * Loads the user's own sound font when one was chosen, otherwise the selected built-in pack,
	 * then reapplies the stored reverb, chorus, transpose and release.
	 */
	private void cargaFuente() {
		ConstantesYBancos.Logg("carga fuente ");
		SharedPreferences sharedPreferences = getSharedPreferences("Preferencias", 0);
		boolean cargadoUsuario = sharedPreferences.getBoolean("cargadoSFusuario", false);
		int reverb = sharedPreferences.getInt("valorReverb", 40);
		int chorus = sharedPreferences.getInt("valorChorus", 25);
		int transpose = sharedPreferences.getInt("valorTranspose", 0);
		// The release default of 85 matches the valorRelease field default.
		int release = sharedPreferences.getInt("valorRelease", 85);
		if (cargadoUsuario) {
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

	private void inicializaNotificaciones() {
		// The premium flag is read from preferences before the helper is built so the helper gets
		// the stored state.
		esPremium = getSharedPreferences("Preferencias", 0).getBoolean("premium", false);
		(notificacionHelper = new NotificacionHelper(this, PianoActivity.class)).solicitarPermisosNotificaciones(this);
		notificacionHelper.setPremium(esPremium);
		notificacionHelper.setSound(brirora.piano.solo.hd.R.raw.alla_notification);
		// Opening from a notification logs its title and the Android SDK level to analytics.
		if (getIntent().hasExtra("notification_title")) {
			String stringExtra = getIntent().getStringExtra("notification_title");
			ConstantesYBancos.Logg("se ha pinchado en notificacion");
			Bundle bundle = new Bundle();
			bundle.putString("notification_title", stringExtra);
			bundle.putInt("android_version", Build.VERSION.SDK_INT);
			FirebaseAnalytics.getInstance(this).logEvent("notificacion_clicada", bundle);
		}
		// All seven notification events are repeatable and share the same icon.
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
				PianoActivity.this.app.inicializaAnuncios(new Runnable() {
					@Override
					public void run() {
						// The SDK callback is handed back to the UI thread before the banner and
						// interstitial loads, which touch views.
						PianoActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								ConstantesYBancos.Logg("carga Admob");
								// esPremium is checked again because a purchase can land while the
								// ad SDK is still initializing; without this a banner and
								// interstitial would load after the purchase.
								if (PianoActivity.this.esPremium) {
									return;
								}
								PianoActivity.this.cargaBannerAdmob();
								PianoActivity.this.cargaIntersticialAdmob();
							}
						});
					}
				});
			}
		});
	}

	private boolean isAppInForeground(Context context) {
		// "activity" is the ActivityManager service name.
		List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = ((ActivityManager) context.getSystemService("activity"))
				.getRunningAppProcesses();
		// A null process list is treated as not in the foreground.
		if (runningAppProcesses == null) {
			return false;
		}
		String packageName = context.getPackageName();
		for (ActivityManager.RunningAppProcessInfo info : runningAppProcesses) {
			// 100 is IMPORTANCE_FOREGROUND; only the process named after the package counts, so
			// other processes of the app are not treated as foreground.
			if (info.importance == 100 && info.processName.equals(packageName)) {
				return true;
			}
		}
		return false;
	}

	private void muestraDialogoZoom() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View view = View.inflate(this, brirora.piano.solo.hd.R.layout.dialogo_seekbar, null);
		SeekBar bar = (SeekBar) view.findViewById(brirora.piano.solo.hd.R.id.seekbar);
		builder.setTitle(getResources().getString(brirora.piano.solo.hd.R.string.set_zoom_level));
		builder.setView(view);
		((TextView) view.findViewById(brirora.piano.solo.hd.R.id.text_view)).setVisibility(8);
		int teclasGuardadas = getSharedPreferences("Preferencias", 0).getInt("numeroTeclas", 12);
		// La barra empieza en 7 teclas
		int posicionBarra = teclasGuardadas - 7;
		ConstantesYBancos.Logg("teclas guardadas / posicion barra " + teclasGuardadas + " / " + posicionBarra);
		bar.setMax(43);
		bar.setProgress(posicionBarra);
		bar.setKeyProgressIncrement(1);
		// The OK button does nothing itself because the value is already stored in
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
				// The zoom is saved and the keyboard rebuilt only when the finger lifts, not on
				// every step of the drag.
				int nivelActual = bar.getProgress() + 7;
				ConstantesYBancos.Logg("nivelActual " + nivelActual);
				SharedPreferences.Editor editor = PianoActivity.this.getSharedPreferences("Preferencias", 0).edit();
				editor.putInt("numeroTeclas", nivelActual);
				editor.apply();
				PianoActivity.this.actualizaTeclado();
			}
		});
		builder.show();
	}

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
				// A fresh interstitial is requested as soon as one closes so the next one is
				// ready; after a failed load nothing retries.
				PianoActivity.this.anuncioMax.loadAd();
			}

			@Override
			public void onAdLoadFailed(String adUnitId, MaxError error) {
				// Load failures are only logged.
				ConstantesYBancos.Logg("fallado max " + error.toString() + " / " + adUnitId);
			}

			@Override
			public void onAdLoaded(MaxAd ad) {
				ConstantesYBancos.Logg("cargado max");
			}
		});
		anuncioMax.loadAd();
	}
}
