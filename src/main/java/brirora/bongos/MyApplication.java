/*
 * Runs the app's background work and its ad start-up. Every task passed to ejecutaTask runs on one
 * worker thread created in onCreate, so tasks run one at a time in the order they were queued.
 * inicializaAnuncios starts the mobile ads SDK and, once it reports ready, builds the app-open ad
 * manager and runs the caller's callback on the main thread.
 */
package brirora.bongos;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.multidex.MultiDex;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import utilidades.ConstantesYBancos;

public class MyApplication extends Application {

    /**
     * Static, so the manager outlives any one activity; each completed ad initialization replaces
     * it.
     */
    private static AppOpenManager appOpenManager;


    Executor executor;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex must be installed here, before onCreate, so classes in secondary dex files can
        // load.
        MultiDex.install(this);
    }

    public void ejecutaTask(Runnable runnable){
        // Needs onCreate to have run first; before that the executor is still null.
        executor.execute(runnable);
    }

    public void inicializaAnuncios(Runnable onReady){
            ConstantesYBancos.Logg("se llama a inicializar anuncios");

            MobileAds.initialize(this, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(final InitializationStatus initializationStatus) {
                    // The SDK callback's thread is not assumed, so the manager and onReady are
                    // moved to the main looper.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                                ConstantesYBancos.Logg("App open manager pa dentro");
                                appOpenManager= new AppOpenManager(MyApplication.this);
                                onReady.run();

                        }
                    });
                }


            });
    }

    @Override
    public void onCreate() {
        super.onCreate();

        executor = Executors.newSingleThreadExecutor();
    }
}
