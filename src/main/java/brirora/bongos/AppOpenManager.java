/*
 * Keeps one app-open ad ready and shows it whenever an activity of the app starts. The cargando,
 * mostrando and anuncio fields carry state between the load callbacks and onActivityStarted.
 * Construction registers the callbacks and starts the first load. Each dismissal clears the ad and
 * loads the next one.
 */
package brirora.bongos;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

import brirora.lib.iap.GestorCompras;

/**
 * App-open ad: loaded once the ads are initialised, shown when an activity of the app comes to the
 * front, never for premium users. A shown or failed ad is loaded again for the next time.
 */
public class AppOpenManager implements Application.ActivityLifecycleCallbacks {

    private static final String ID_ANUNCIO = "ca-app-pub-XXXXXXXXXXXXXXXX/AD_UNIT_ID_APP_OPEN";

    private final MyApplication aplicacion;
    private AppOpenAd anuncio;
    private boolean cargando;
    private boolean mostrando;

    public AppOpenManager(MyApplication aplicacion) {
        this.aplicacion = aplicacion;
        aplicacion.registerActivityLifecycleCallbacks(this);
        carga();
    }

    private void carga() {
        // Loads only when no load is running, no ad is held and the user isn't premium, so
        // repeated starts never stack requests.
        if (cargando || anuncio != null || GestorCompras.get().esPremium()) return;
        cargando = true;
        AppOpenAd.load(aplicacion, ID_ANUNCIO, new AdRequest.Builder().build(), new AppOpenAd.AppOpenAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull AppOpenAd ad) {
                cargando = false;
                anuncio = ad;
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError error) {
                // The ad stays null, so the next activity start calls carga again and retries.
                cargando = false;
            }
        });
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        // With no ad held, one already showing, or a premium user, an activity start only asks for
        // a load, which carga itself skips when it isn't needed.
        if (anuncio == null || mostrando || GestorCompras.get().esPremium()) {
            carga();
            return;
        }
        // Set before show so that any activity start during the ad skips a second show until it is
        // dismissed.
        mostrando = true;
        anuncio.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                mostrando = false;
                // Clearing the ad lets carga pass its guard and fetch a fresh one.
                anuncio = null;
                carga();
            }
        });
        anuncio.show(activity);
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
    }
}
