package brirora.bongos;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowMetrics;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import brirora.lib.splash.MyAnimationController;
import brirora.piano.solo.hd.R;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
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
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;
import com.google.gson.Gson;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import utilidades.ConstantesYBancos;
import utilidades.ControlVoto;
import utilidades.Cuadrado;
import utilidades.JSONParametros;

public class PianoActivity extends AppCompatActivity implements View.OnClickListener{ 

    // Billing
    private PurchasesUpdatedListener purchasesUpdatedListener;
    
    // Referencias UI
    ToggleButton sustainToggle;
    Button botonParar;
    ToggleButton recordToggle;
    ToggleButton playToggle;
    Button botonBajarNota;
    Button botonSubirNota;
    Button botonCentral;
    Button botonVolumen;
    Button botonGrabar;
    Button botonReproducir;

    Button botonPrueba;
    MyHSV visorAcordes;

    Button botonMezclar;
    Button botonOctavaArriba;
    Button botonOctavaAbajo;
    Button botonTransponer;
    Button botonAcordes;
    Button botonMetronomo;
    ToggleButton metronomeToggle;
    private Handler manejadorTareas;
    Runnable pitchRunnable;
    private Runnable pendingTask;
    FrameLayout layoutBotonesInferiores;

    /** Calcula el tamaño del banner adaptativo según el ancho disponible */
    public AdSize getAdSize() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int anchoPantalla = metrics.widthPixels;
        // From API 30 the width comes from the window bounds, minus the width of botonesEnBanner
        // once adContainer exists. Below 30 the full widthPixels is used with no subtraction.
        if (Build.VERSION.SDK_INT >= 30) {
            WindowMetrics wm = getWindowManager().getCurrentWindowMetrics();
            anchoPantalla = adContainer == null
                    ? wm.getBounds().width()
                    : wm.getBounds().width() - findViewById(R.id.botonesEnBanner).getWidth();
        }
        // Converts pixels to dp for the adaptive banner; for example 1080 px at density 2.75 gives
        // 392 dp.
        int anchoAd = (int) (anchoPantalla / metrics.density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, anchoAd);
    }
    FrameLayout layoutRaiz;
    FrameLayout contenedorAncho;
    FrameLayout layoutInferior;
    FrameLayout adContainer;
    InterstitialAd anuncioAdmob;

    long lastActivityMs = 0;
    float anchoTecla;
    static long tiempoSinAnuncios = 75_000;
    private MaxInterstitialAd anuncioMax;
    static long adFreeDurationInitial = 20_000;

    JSONParametros parametrosJson ;

    Boolean esPremium;
    int modoActual;
    private final AtomicBoolean consentimientoPedido;
    int indiceRed;
    int alto;
    int bajo;
    int[] ordenRedes;
    private Handler uiHandler;
    FrameLayout layoutModoTeclas;
    int altoBanner;

    Cuadrado[] teclasBlancasVisibles;
    Cuadrado[] teclasNegrasVisibles;
    Cuadrado[] lowerKeysLeft;
    int keyCount;
    ImageView[] imagenesTeclasNormales;
    private MyAnimationController animationController;
    private ConsentInformation infoConsentimiento;

    private BillingClient billingClient;
    String skuId;
    String tokenCompra;
    List listItems;
    List listaDetallesSku;
    Boolean modoMayorActivo;
    Boolean billingConectado;
    Boolean anuncioBloqueado;
    private Gson gson;
    int horasEntreDescargas ;
    ImageView imagenLogo;

    public void compruebaConsentimiento (boolean opcionesPrivacidad){

        // opcionesPrivacidad: vuelve a mostrar el formulario de opciones de privacidad
        ConsentInformation consentInformation = infoConsentimiento = UserMessagingPlatform.getConsentInformation(this);

        ConsentRequestParameters params = new ConsentRequestParameters.Builder().build();



        // Resets the request flag and reopens the privacy options form. When the form closes, with
        // or without error, the normal consent check runs again.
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

            // canRequestAds reflects consent stored from an earlier session, so ads can start
            // before the update callback runs. inicializaAnuncios can then run both here and in
            // the callback during one check.
            if (infoConsentimiento.canRequestAds()) {
                inicializaAnuncios();
            }
        }

    }

    public void centraBotones(int idLayout, int alturaBotones) {
        LinearLayout layoutBotones = findViewById(idLayout);
        ViewGroup.LayoutParams params = layoutBotones.getLayoutParams();
        // centra verticalmente los botones dentro del alto del banner
        ((ViewGroup.MarginLayoutParams) params).setMargins(0, (int) ((altoBanner - alturaBotones) / 2f), 0, 0);
        layoutBotones.setLayoutParams(params);
    }

    /**
     * 0 hides every mode panel, 1 shows only the chord layout, and 2 shows the key-mode layout and
     * the chord viewer. Any other value leaves visibility unchanged but still triggers the
     * relayout.
     */
    public void estableceVisibilidadModos(int modo) {
        if (modo == 0) {
            findViewById(R.id.layout_piano_acordes).setVisibility(View.GONE);
            layoutModoTeclas.setVisibility(View.GONE);
            visorAcordes.setVisibility(View.GONE);
        } else if (modo == 1) {
            layoutModoTeclas.setVisibility(View.GONE);
            visorAcordes.setVisibility(View.GONE);
            findViewById(R.id.layout_piano_acordes).setVisibility(View.VISIBLE);
        } else if (modo == 2) {
            findViewById(R.id.layout_piano_acordes).setVisibility(View.GONE);
            layoutModoTeclas.setVisibility(View.VISIBLE);
            visorAcordes.setVisibility(View.VISIBLE);
        }

        View contenido = findViewById(android.R.id.content);
        contenido.requestLayout();
        // The listener removes itself before calling situaTeclas, so keys are placed once per
        // call, after the new visibility has been measured.
        contenido.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                contenido.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                situaTeclas();
            }
        });
    }

    public void muestraSiProcedeInterstitial() {
        if (!esPremium) {
            try {
                if (puedeMostrarAnuncios(this)  && !modoMayorActivo && !anuncioBloqueado) {
                    SharedPreferences prefs = getSharedPreferences("Preferencias", MODE_PRIVATE);
                    // The stored value replaces the static default of 75_000 on every call; when
                    // nothing is stored, 15_000 is used.
                    tiempoSinAnuncios = prefs.getLong("t_sin_anuncios", 15_000);
                    lastActivityMs = prefs.getLong("tiempo_anuncio", 0L);

                    ConstantesYBancos.Logg("tiempo sin anuncioes es "+tiempoSinAnuncios+" y prikmera red es "+ordenRedes[0]+ " y tiempo "+(System.currentTimeMillis()-lastActivityMs));

                    // An interstitial is tried only when more than tiempoSinAnuncios ms have
                    // passed since the last shown ad. With no stored time, the elapsed value is
                    // the full current time, so the first call always qualifies.
                    if (System.currentTimeMillis() - lastActivityMs > tiempoSinAnuncios) {
                        ConstantesYBancos.Logg("entramos en bucle  anuncios");
                        boolean admobMostrado = false;
                        boolean maxMostrado = false;

                        // ordenRedes[0] picks the preferred network, and the other network is the
                        // fallback. If ordenRedes[0] is neither bajo nor alto, no ad is shown and
                        // the vote or VIP prompt follows.
                        if (ordenRedes[0]==bajo){
                            if (anuncioAdmob != null) {
                                anuncioAdmob.show(this);
                                admobMostrado = true;
                            } else if (anuncioMax != null && anuncioMax.isReady()) {
                                anuncioMax.showAd(this);
                                maxMostrado = true;
                            }
                        }else if (ordenRedes[0]==alto){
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
                            // When no ad could be shown, the rating request comes first; the VIP
                            // prompt appears only if pideVoto returns false.
                            if (!ControlVoto.pideVoto(false, this, this)) {

                                showVipPrompt();
                            }
                        } else {
                            // The last-ad time is stored only when an ad was actually shown, so a
                            // failed attempt does not restart the ad-free window.
                            PonTiempoUltimoAnuncio();
                        }
                    }

                    // Preloading runs after every attempt that passes the premium and blocking
                    // checks, so the next call has an ad ready. This also happens when the time
                    // window had not yet passed.
                    if (anuncioAdmob == null) loadInterstitialAd();
                    if (anuncioMax == null || !anuncioMax.isReady()) loadMaxInterstitialAd();

                }
            }catch (Exception e){
                ConstantesYBancos.Logg("error en muestrasiprocede "+e.toString());
            }
        }
    }




    public void consumeItem() {
        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(tokenCompra).build();

        ConsumeResponseListener listener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                // Only success is logged; a failed consume leaves the purchase unconsumed with no
                // retry here.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    ConstantesYBancos.Logg( "item consumido");

                }
            }
        };

        billingClient.consumeAsync(consumeParams, listener);
    }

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
        // Runs pendingTask directly on the calling thread, not through uiHandler.
        pendingTask.run();
    }

    void ejecutaTareaPendiente() {pitchRunnable.run();}

    void cancelaTareaDemorada() {
        // Unlike cancelaTareaPendiente there is no null check here, so uiHandler must already be
        // set.
        uiHandler.removeCallbacks(pendingTask);
    }

    void cancelaTareaPendiente() {
        if (manejadorTareas != null && pitchRunnable != null) {
            manejadorTareas.removeCallbacks(pitchRunnable);
        }
    }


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
                                    // The list is recreated on every iteration, so after the loop
                                    // it holds only the last SkuDetails returned.
                                    listaDetallesSku = null;
                                    listaDetallesSku = new ArrayList<>();
                                    listaDetallesSku.add((SkuDetails) list.get(i));

                                    // Only the product matching skuId stores its price under
                                    // "precioPremium".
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

                    // This query runs alongside the SKU details query, and its callback can arrive
                    // in either order.
                    billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.SkuType.INAPP).build(), new PurchasesResponseListener() {
                        @Override
                        public void onQueryPurchasesResponse(BillingResult billingResult, List list) {
                            if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {

                                for (int i = 0;i<list.size();i++){
                                    // Only completed purchases of skuId grant premium; pending
                                    // purchases are ignored. Nothing in this method sets premium
                                    // back to false.
                                    if (((Purchase) list.get(i)).getSkus().contains(skuId)
                                            && ((Purchase) list.get(i)).getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                        ConstantesYBancos.Logg("token de test es "+(tokenCompra == null ? "null" : "***"));
                                        esPremium = true;

                                        // The token kept here is the one consumeItem uses, so
                                        // consumeItem needs this query to have found a purchase
                                        // first.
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
                // Only the flag changes; the connection is not restarted here.
                billingConectado = false;
            }
        });
    }

    /**
     * Maps a touch point to a key index from 0 to keyCount - 1, or -1 when no rectangle contains
     * it. dedosAbajo switches to the lowerKeysLeft rectangles. If any rectangle array is shorter
     * than keyCount, the method returns 0 instead of -1.
     */
    public int dameTeclaEvento (int  x, int y, boolean dedosAbajo, boolean miniteclado){
        int numTecla = -1;
        try {
            if (!dedosAbajo) {

                for (int i = 0; i < keyCount; i++) {
                    // Black keys are tested before white keys, so a point inside both a black and
                    // a white rectangle resolves to the black key. With miniteclado the rectangles
                    // come from teclasBlancasVisibles, otherwise from teclasNegrasVisibles, for
                    // every key index.
                    if (dimeSiTeclaNegra(i) && (miniteclado ? teclasBlancasVisibles[i].puntoDentroCuadrado(x, y) : teclasNegrasVisibles[i].puntoDentroCuadrado(x, y))) {
                        numTecla = i;
                        break;
                    }
                }

                if (numTecla == -1) {
                    for (int i = 0; i < keyCount; i++) {
                        if (!dimeSiTeclaNegra(i) && (miniteclado ? (teclasBlancasVisibles[i].puntoDentroCuadrado(x, y)) : teclasNegrasVisibles[i].puntoDentroCuadrado(x, y))) {
                            numTecla = i;
                            break;
                        }
                    }
                }
            } else {

                for (int i = 0; i < keyCount; i++) {

                    if (dimeSiTeclaNegra(i)  && lowerKeysLeft[i].puntoDentroCuadrado(x, y)) {

                        numTecla = i;

                        break;
                    }
                }
                if (numTecla == -1) {
                    for (int i = 0; i < keyCount; i++) {
                        if (!dimeSiTeclaNegra(i)  && lowerKeysLeft[i].puntoDentroCuadrado(x, y)) {
                            numTecla = i;
                            break;
                        }
                    }
                }
            }
        } catch (ArrayIndexOutOfBoundsException fueraLimite){
            // An out-of-range rectangle array makes the touch count as key 0, not as a miss.
            numTecla = 0;
        }

        return numTecla;
    }

    public int dimeNumeroDedosEnTecla(MotionEvent event, int tecla, boolean miniteclado) {
        int numDedos = 0;
        // Each pointer is tested with the normal, non-dedosAbajo rectangles, after its coordinates
        // are truncated to int.
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (dameTeclaEvento((int) event.getX(i), (int) event.getY(i), false, miniteclado) == tecla) {
                numDedos++;
            }
        }
        return numDedos;
    }

    public boolean dimeSiTeclaNegra(int tecla) {
        // Reduces the index to its position within a 12-key octave; for example 13 gives 1 (black)
        // and 24 gives 0 (white). Negative indices such as -1 are never reduced and count as
        // white.
        if (tecla >= 12) {
            tecla %= 12;
        }
        // posiciones de las teclas negras dentro de la octava
        return tecla == 1 || tecla == 3 || tecla == 6 || tecla == 8 || tecla == 10;
    }


    /**
     * Every control is sized as a square whose side is layoutRaiz's height, so this must run after
     * layout; before that the heights are 0. Any exception hides animationController instead of
     * propagating.
     */
    void resizeControls () {
        try {
            Point variableAuxiliarPunto = new Point();
            getWindowManager().getDefaultDisplay().getRealSize(
                    variableAuxiliarPunto);
            float alturaDisponible = layoutRaiz.getHeight();

            float anchoDisponible = contenedorAncho.getWidth();


            ViewGroup.LayoutParams params22 = layoutModoTeclas.getLayoutParams();
            params22.height = (int) alturaDisponible;
            layoutModoTeclas.setLayoutParams(params22);

            float alturaDeseada = alturaDisponible * 1;
            // The spacing between buttons is 1% of the root width; for example 1080 px gives 10.
            int margenBotones = (int) (0.01f * layoutRaiz.getWidth());

            // Half the width left over beside one square button. For example, width 1000 and
            // height 120 give 440, which is used as the outer margin of botonCentral,
            // botonReproducir and metronomeToggle.
            int diferenciaMedia = (int) ((anchoDisponible - alturaDeseada) / 2f);


            ViewGroup.LayoutParams params2 = botonCentral
                    .getLayoutParams();
            params2.height = (int) alturaDeseada;
            params2.width = (int) alturaDeseada;
            ((ViewGroup.MarginLayoutParams)params2).setMargins(diferenciaMedia,0,0,0);
            botonCentral.setLayoutParams(params2);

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

            centraBotones(R.id.botonesEnBanner, (int) alturaDeseada);

            ViewGroup.LayoutParams params37 = botonReproducir
                    .getLayoutParams();
            params37.height = (int) alturaDeseada;
            params37.width = (int) alturaDeseada;
            ((ViewGroup.MarginLayoutParams)params37).setMargins(diferenciaMedia,0,0,0);
            botonReproducir.setLayoutParams(params37);

           ViewGroup.LayoutParams params38 = sustainToggle
                    .getLayoutParams();
            params38.height = (int) alturaDeseada;
            params38.width = (int) alturaDeseada;
            ((ViewGroup.MarginLayoutParams)params38).setMargins(margenBotones,0,0,0);
            sustainToggle.setLayoutParams(params38);


            ViewGroup.LayoutParams params39 = botonMezclar.getLayoutParams();
            params39.height = (int) alturaDeseada;
            params39.width = (int) alturaDeseada;
            ((ViewGroup.MarginLayoutParams)params39).setMargins(margenBotones,0,0,0);
            botonMezclar.setLayoutParams(params39);

            ViewGroup.LayoutParams params40 = botonSubirNota
                    .getLayoutParams();
            params40.height = (int) alturaDeseada;
            params40.width = (int) alturaDeseada;
            ((ViewGroup.MarginLayoutParams)params40).setMargins(0,0,margenBotones,0);
            botonSubirNota.setLayoutParams(params40);

            ViewGroup.LayoutParams params41 = botonOctavaArriba
                    .getLayoutParams();
            params41.height = (int) alturaDeseada;
            params41.width = (int) alturaDeseada;
            ((ViewGroup.MarginLayoutParams)params41).setMargins(0,0,margenBotones,0);
            botonOctavaArriba.setLayoutParams(params41);

            ViewGroup.LayoutParams params42 = botonPrueba.getLayoutParams();
            params42.height = (int) alturaDeseada;
            params42.width = (int) alturaDeseada;
            botonPrueba.setLayoutParams(params42);

            ViewGroup.LayoutParams params43 = botonBajarNota
                    .getLayoutParams();
            params43.height = (int) alturaDeseada;
            params43.width = (int) alturaDeseada;
            ((ViewGroup.MarginLayoutParams)params43).setMargins(margenBotones,0,0,0);
            botonBajarNota.setLayoutParams(params43);

            ViewGroup.LayoutParams params44 = botonGrabar.getLayoutParams();
            params44.height = (int) alturaDeseada;
            params44.width = (int) alturaDeseada;
            ((ViewGroup.MarginLayoutParams)params44).setMargins(margenBotones,0,0,0);
            botonGrabar.setLayoutParams(params44);

            ViewGroup.LayoutParams params44a = botonMetronomo
                    .getLayoutParams();
            params44a.height = (int) alturaDeseada;
            params44a.width = (int) alturaDeseada;
            ((ViewGroup.MarginLayoutParams)params44a).setMargins(0,0,margenBotones,0);
            botonMetronomo.setLayoutParams(params44a);

            ViewGroup.LayoutParams params45 = botonParar
                    .getLayoutParams();
            params45.height = (int) alturaDeseada;
            params45.width = (int) alturaDeseada;
            ((ViewGroup.MarginLayoutParams)params45).setMargins(0,0,margenBotones,0);
            botonParar.setLayoutParams(params45);

            ViewGroup.LayoutParams params46 = layoutBotonesInferiores

                    .getLayoutParams();
            params46.height = (int) alturaDeseada;
            params46.width = (int) alturaDeseada;
            layoutBotonesInferiores.setLayoutParams(params46);

            ViewGroup.LayoutParams params47 = botonTransponer

                    .getLayoutParams();
            params47.height = (int) alturaDeseada;
            params47.width = (int) alturaDeseada;
            ((ViewGroup.MarginLayoutParams)params47).setMargins(margenBotones,0,0,0);
            botonTransponer.setLayoutParams(params47);

            ViewGroup.LayoutParams params48 = botonAcordes
                    .getLayoutParams();
            params48.height = (int) alturaDeseada;
            params48.width = (int) alturaDeseada;
            ((ViewGroup.MarginLayoutParams)params48).setMargins(margenBotones,0,0,0);
            botonAcordes.setLayoutParams(params48);

            ViewGroup.LayoutParams params49 = botonOctavaAbajo
                    .getLayoutParams();
            params49.height = (int) alturaDeseada;
            params49.width = (int) alturaDeseada;
            ((ViewGroup.MarginLayoutParams)params49).setMargins(0,0,margenBotones,0);
            botonOctavaAbajo.setLayoutParams(params49);

            ViewGroup.LayoutParams params50 = botonVolumen
                    .getLayoutParams();
            params50.height = (int) alturaDeseada;
            params50.width = (int) alturaDeseada;
            ((ViewGroup.MarginLayoutParams)params50).setMargins(0,0,margenBotones,0);
            botonVolumen.setLayoutParams(params50);

            ViewGroup.LayoutParams params51 = metronomeToggle
                    .getLayoutParams();
            params51.height = (int) alturaDeseada;
            params51.width = (int) alturaDeseada;
            ((ViewGroup.MarginLayoutParams)params51).setMargins(0,0,diferenciaMedia,0);
            metronomeToggle.setLayoutParams(params51);

            ViewGroup.LayoutParams params52 = imagenLogo
                    .getLayoutParams();
            float faktor = (float) 0.8;
            params52.height = (int) (alturaDeseada*faktor);
            params52.width = (int) (alturaDeseada*faktor);
            imagenLogo.setLayoutParams(params52);

            ViewGroup.LayoutParams params53 = layoutInferior

                    .getLayoutParams();

            // The lower layout is 0.8 of the button side wide and 177/36 times that tall; for
            // example side 100 gives 80 by 393.
            params53.height = (int) (faktor*alturaDeseada*177/36);
            params53.width = (int) (alturaDeseada*faktor);
            layoutInferior.setLayoutParams(params53);

            situaTeclas();

            ImageView ultimaImagenNormal = imagenesTeclasNormales[imagenesTeclasNormales.length -1];
            // The piano is centred only after the last key image has been laid out, so the scroll
            // sees the final key positions.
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
}
