package brirora.lib.anuncios;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import brirora.lib.iap.GestorCompras;

/**
 * The app's ad manager, one for the whole process: the ad clock ("tiempo_anuncio" in
 * "Preferencias", which the interstitial rule reads), the rewarded ad and the consent check.
 */
public class GestorAnuncios {

    static final String CODIGO_REWARDED = "ca-app-pub-0000000000000000/0000000000";

    private static GestorAnuncios instancia;

    private final Reloj reloj = new Reloj();
    private final Rewarded rewarded = new Rewarded();
    private final Consentimiento consentimiento = new Consentimiento();
    private boolean eligiendoArchivos = false;

    public static GestorAnuncios get() {
        if (instancia == null) {
            instancia = new GestorAnuncios();
        }
        return instancia;
    }

    public Reloj reloj() {
        return reloj;
    }

    public Rewarded rewarded() {
        return rewarded;
    }

    public Consentimiento consentimiento() {
        return consentimiento;
    }

    /**
     * true just before leaving for a file picker or a share chooser, false on coming back. Leaving
     * and coming back both restart the ad clock, so no interstitial follows straight after the
     * other app; a false without a true before it changes nothing.
     */
    public void setEligiendoArchivos(boolean eligiendo) {
        if (eligiendo || eligiendoArchivos) {
            reloj.PonTiempoUltimoAnuncio();
        }
        eligiendoArchivos = eligiendo;
    }

    // The manager is reached without a Context (get()), so it uses the process's Application, found
    // as the purchase state finds it.
    static Context contexto() {
        return GestorCompras.aplicacion();
    }

    public class Reloj {

        //Guarda el momento actual como tiempo del último anuncio.
        public void PonTiempoUltimoAnuncio() {
            SharedPreferences.Editor editor = contexto().getSharedPreferences("Preferencias", Context.MODE_PRIVATE).edit();
            editor.putLong("tiempo_anuncio", System.currentTimeMillis());
            editor.apply();
        }
    }

    public class Rewarded {

        private RewardedAd anuncio;
        private boolean cargando = false;
        private String codigo = CODIGO_REWARDED;

        /** Loads a rewarded ad unless one is already loaded or loading. */
        public void precargaSiNecesario() {
            if (anuncio != null || cargando) {
                return;
            }
            cargando = true;
            final String codigoPedido = codigo;
            RewardedAd.load(contexto(), codigoPedido, new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
                @Override
                public void onAdLoaded(RewardedAd ad) {
                    cargando = false;
                    // An ad of a unit that was replaced meanwhile is not kept.
                    if (codigoPedido.equals(codigo)) {
                        anuncio = ad;
                    }
                }

                @Override
                public void onAdFailedToLoad(LoadAdError error) {
                    cargando = false;
                }
            });
        }

        /**
         * Shows the loaded rewarded ad; alGanar is told when the user earns the reward. codigoAnuncio
         * is the ad unit, null for the app's default one; a different unit drops the ad loaded for
         * the previous one. Returns false when no ad is ready, so nothing is shown.
         */
        public boolean muestra(Activity actividad, OnUserEarnedRewardListener alGanar, String codigoAnuncio) {
            if (codigoAnuncio != null && !codigoAnuncio.equals(codigo)) {
                codigo = codigoAnuncio;
                anuncio = null;
            }
            if (anuncio == null) {
                return false;
            }
            RewardedAd mostrado = anuncio;
            anuncio = null;
            mostrado.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    reloj.PonTiempoUltimoAnuncio();
                    precargaSiNecesario();
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError error) {
                    precargaSiNecesario();
                }
            });
            mostrado.show(actividad, alGanar);
            return true;
        }
    }

    public class Consentimiento {

        /**
         * True when ads cannot be filled for want of consent: the GDPR applies and the user has not
         * consented to purpose 1 of the IAB TCF (storing and reading information on the device).
         * The consent platform keeps both in the default shared preferences.
         */
        public boolean sinFillPorConsentimiento(Activity actividad) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(actividad);
            if (prefs.getInt("IABTCF_gdprApplies", 0) != 1) {
                return false;
            }
            return !prefs.getString("IABTCF_PurposeConsents", "").startsWith("1");
        }
    }
}
