package brirora.bongos;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import brirora.lib.splash.MyAnimationController;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkInitializationConfiguration;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.gson.Gson;
import com.un4seen.bass.BASS;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import utilidades.ConstantesYBancos;
import utilidades.Cuadrado;
import utilidades.JSONParametros;

public class PianoActivity extends AppCompatActivity implements View.OnClickListener {

    Cuadrado[] teclasBlancasVisibles;
    AdView adView;//Anuncio de banner
    final int maxPitchSteps;

    int finalAdIndex;

    int keyCount;
    private Handler uiHandler;

    private BillingClient billingClient;
    Cuadrado[] teclasNegrasVisibles;

    boolean imageSaved;

    float currentPitch;
    Runnable pitchRunnable;

    String imageFileName;

    JSONParametros parametrosJson;
    int anuncioInicialNuevo;

    private Gson gson;
    private Handler manejadorTareas;
    Cuadrado[] lowerKeysLeft;
    Cuadrado[] lowerKeysRight;
    int adTimerCount;
    String crossImageUrl;
    List listItems;
    Boolean appInstalled;
    String destinationPackageName;

    long lastActivityMs = 0L;

    /**
     * Ad timing values in milliseconds. They are replaced by server values in
     * handleServerResponse.
     */
    static long tiempoSinAnuncios = 75000L;
    static long adFreeDurationFinal = 45000L;
    static long adFreeDurationInitial = 20000L;

    ClaseMidi midiPlayer;
    MidiIn midiIn;

    private MyAnimationController animationController;
    int[] ordenRedes;
    int[] notasActivas;
    int indiceRed;
    int percentageFinal;

    ImageView[] imagenesTeclasSegun;
    ImageView[] imagenesTeclasNormales;
    ImageView[] imagenesAcordesMayores;
    ImageView[] imagenesAcordesMenores;
    int modoActual;
    int duracionVibracion;
    Boolean pianoAcordesActivo;
    float anchoTecla;
    int adShowCount;
    int bajo;
    int alto;
    FrameLayout adContainer;
    int lastStatusCode;
    int lastStatusCount;

    private void handleServerResponse(JSONObject serverResponse) {
        ConstantesYBancos.Logg("Respuesta " + serverResponse.toString());
        try {
            // Only estado "1" changes anything; any other value leaves fields and preferences as
            // they were. A JSONException here is only printed, and no edit is applied.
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
                    // Network codes are ADMOB 0, UNITY 1, FBAN 2, and -1 for any other name. pos0
                    // to pos2 hold the initial ad order and pos5 to pos7 the final one.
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
                    // The fourth and fifth slots of each order are always cleared to -1.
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
                    editor.putLong("t_ultima_descarga_servidor", System.currentTimeMillis());
                    editor.putLong("tiempo_anuncio", lastActivityMs);
                    anuncioInicialNuevo = Integer.valueOf(parametrosJson.dameSiAnuncioHome());
                    editor.putInt("anuncio_inicial_nuevo", anuncioInicialNuevo);
                    finalAdIndex = Integer.valueOf(parametrosJson.dameSiAnuncioFinal());
                    editor.putInt("anuncio_final", finalAdIndex);


                    crossImageUrl = parametrosJson.dameUrlImagenCross();
                    destinationPackageName = parametrosJson.dameUrlCrossGP();
                    editor.putString("direccionImagen", crossImageUrl);
                    editor.putString("direccionAplicacionGP", destinationPackageName);
                    if (lastActivityMs == 0L || adShowCount <= 1) {
                        // Backdates the last-ad time so the ad-free window looks nearly used up.
                        // With 75000 and 20000 ms it moves 55000 ms into the past, so the 75000 ms
                        // threshold is reached 20000 ms from now. It uses the static values from
                        // before they are reloaded below.
                        lastActivityMs = System.currentTimeMillis() - (PianoActivity.tiempoSinAnuncios - PianoActivity.adFreeDurationInitial);//siempre tocara el intersticial
                    }
                    // This later put replaces the tiempo_anuncio value put before the adjustment.
                    editor.putLong("tiempo_anuncio", lastActivityMs);
                    editor.apply();
                    // apply() updates the in-memory preferences at once, so these reads return the
                    // values just put. The defaults, which differ from the static initial values,
                    // only apply if a key is missing.
                    tiempoSinAnuncios = prefs.getLong("t_sin_anuncios", 100000);
                    adFreeDurationFinal = prefs.getLong("t_sin_anuncios_final", 45000);
                    adFreeDurationInitial = prefs.getLong("t_sin_anuncios_inicial", 18000);

                    // These keys are not written in this method, so they keep an earlier stored
                    // value or fall back to 100.
                    indiceRed = prefs.getInt("porcentaje", 100);//valor por defecto,que lo muestre
                    percentageFinal = prefs.getInt("porcentaje_final", 100);//valor por defecto,que lo muestre
                    // ordenRedes and notasActivas need at least five entries. The bajo and alto
                    // defaults are not reached here, because pos0 to pos9 were all written above.
                    ordenRedes[0] = prefs.getInt("pos0", bajo);
                    ordenRedes[1] = prefs.getInt("pos1", alto);
                    ordenRedes[2] = prefs.getInt("pos2", -1);
                    ordenRedes[3] = prefs.getInt("pos3", -1);
                    ordenRedes[4] = prefs.getInt("pos4", -1);
                    notasActivas[0] = prefs.getInt("pos5", bajo);
                    notasActivas[1] = prefs.getInt("pos6", alto);
                    notasActivas[2] = prefs.getInt("pos7", -1);
                    notasActivas[3] = prefs.getInt("pos8", -1);
                    notasActivas[4] = prefs.getInt("pos9", -1);

                    // Reads back the value stored from the server a few lines above.
                    anuncioInicialNuevo = prefs.getInt("anuncio_inicial_nuevo", 0);

                    // A new request queue is created on every successful server response.
                    RequestQueue queue = Volley.newRequestQueue(this);
                    try {
                        ImageRequest myRequest = new ImageRequest(crossImageUrl
                                , new Response.Listener() {
                            public void guardaImagen(Bitmap response) {
                                FileOutputStream fos;
                                try {
                                    // imageFileName must be set before the response arrives. The
                                    // bitmap is recycled once written, so nothing else may use it
                                    // afterwards.
                                    fos = openFileOutput(imageFileName, Context.MODE_PRIVATE);
                                    response.compress(Bitmap.CompressFormat.PNG, 100, fos);
                                    imageSaved = true;
                                    fos.close();
                                    response.recycle();
                                    SharedPreferences prefs = getSharedPreferences("Preferencias", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = prefs.edit();
                                    // decodificadaImagen always mirrors imageSaved. It is
                                    // committed synchronously so readers see the result of the
                                    // save at once.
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
                        final PackageManager pm = getPackageManager();
                        try {
                            // getPackageInfo throws when the package is not installed. Any
                            // exception, including a null name, is recorded as not installed.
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
     * Glides the pitch from start to end on uiHandler, replacing any glide already running. start
     * and end are fractions that are scaled by 127.
     */
    void bendPitch(float start, float end) {
        cancelaTareaPendiente();
        currentPitch = start;
        pitchRunnable = new Runnable() {
            @Override
            public void run() {
                if (start < end) {
                    if (currentPitch < end) {
                        // The value sent is currentPitch * 127, truncated toward zero.
                        midiPlayer.cambiaPitch(BASS.Utils.LOBYTE(0), (int) (currentPitch * 127f), midiPlayer.bancoActual);
                        midiIn.enviaPitchMac(0, (int) (currentPitch * 127f));
                        // Each tick moves 3% of the span. From 0 to 1 it sends 0.00, 0.03 … 0.99
                        // (34 sends, pitch ints 0 to 125) and stops at 1.02, so the end value
                        // itself is never sent.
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
        // A Handler built with no Looper binds to the calling thread's Looper, so bendPitch must
        // be called from a Looper thread such as the UI thread.
        uiHandler = new Handler();
        ejecutaTareaPendiente();
    }

    void loadBannerAd() {
        loadInterstitialAd();
        Timer espera = new Timer();
        // The banner is built 2500 ms after the interstitial load starts. The Timer runs on its
        // own thread, so view work is posted back to the UI thread.
        espera.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adView = new AdView(PianoActivity.this);
                        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
                        AdSize adSize = getAdSize();
                        ConstantesYBancos.Logg("tamano anuncio es " + adSize);
                        adView.setAdSize(adSize);
                        // Clearing the container keeps only one banner in it when this runs more
                        // than once.
                        adContainer.removeAllViews();
                        adContainer.addView(adView);

                        AdRequest adRequest = new AdRequest.Builder().build();
                        adView.loadAd(adRequest);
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


    void initAppLovinMax() {
        ConstantesYBancos.Logg("llamada a carga max");
        AppLovinSdkInitializationConfiguration initConfig = AppLovinSdkInitializationConfiguration.builder(getResources().getString(brirora.piano.solo.hd.R.string.applovin_sdk_key))
                .setMediationProvider("max")
                .build();
        // onMaxInitialized runs only from the SDK callback, after initialization completes.
        AppLovinSdk.getInstance(this).initialize(initConfig, sdkConfig -> {
            onMaxInitialized();
            ConstantesYBancos.Logg("inicializado max");
        });
        AppLovinPrivacySettings.setHasUserConsent(true, this);
    }

    void createKeySquares() {
        teclasBlancasVisibles = new Cuadrado[keyCount];
        lowerKeysLeft = new Cuadrado[keyCount];
        lowerKeysRight = new Cuadrado[keyCount];
        teclasNegrasVisibles = new Cuadrado[keyCount];
        for (int i = 0; i < keyCount; i++) {
            // Hit rectangles for white and black keys are 2 px wider than their images. All four
            // image arrays need at least keyCount entries and must already be laid out, or the
            // sizes read as 0.
            teclasBlancasVisibles[i] = new Cuadrado((int) imagenesTeclasNormales[i].getX(), (int) imagenesTeclasNormales[i].getY(), imagenesTeclasNormales[i].getWidth() + 2, imagenesTeclasNormales[i].getHeight(), 0);
            teclasNegrasVisibles[i] = new Cuadrado((int) imagenesTeclasSegun[i].getX(), (int) imagenesTeclasSegun[i].getY(), imagenesTeclasSegun[i].getWidth() + 2, imagenesTeclasSegun[i].getHeight(), 0);
            lowerKeysLeft[i] = new Cuadrado((int) imagenesAcordesMayores[i].getX(), (int) imagenesAcordesMayores[i].getY(), imagenesAcordesMayores[i].getWidth(), imagenesAcordesMayores[i].getHeight(), 0);
            lowerKeysRight[i] = new Cuadrado((int) imagenesAcordesMenores[i].getX(), (int) imagenesAcordesMenores[i].getY(), imagenesAcordesMenores[i].getWidth(), imagenesAcordesMenores[i].getHeight(), 0);
        }
    }

    //Reconocer compra
    void acknowledgePurchase(Purchase purchase) {
        // Pending purchases are skipped, and already acknowledged ones are not sent again. Play
        // Billing refunds purchases that are never acknowledged, and the result of this call is
        // ignored.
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
     * Marks now as the time of the last ad and saves it asynchronously for later sessions.
     */
    public void PonTiempoUltimoAnuncio() {
        lastActivityMs = System.currentTimeMillis();
        SharedPreferences prefs = getSharedPreferences("Preferencias", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("tiempo_anuncio", lastActivityMs);
        editor.apply();
    }


}
