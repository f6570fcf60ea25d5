/*
 * Reads the component the user chose in a share chooser from the received intent, then logs its
 * package name and the intent's "red" extra as a video_app_elegida event through VideoPublicador.
 */
package brirora.bongos;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class VideoEleccion extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Registra la app elegida en el selector de compartir.
        ComponentName app;
        // A missing component, or any exception while reading it, ends the receiver without
        // logging anything.
        try {
            app = intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT);
            if (app == null) return;
        } catch (Exception e) {
            return;
        }
        Bundle parametros = new Bundle();
        parametros.putString("app", app.getPackageName());
        parametros.putString("red",
                intent.getStringExtra("red"));
        VideoPublicador.registrarEvento(context, "video_app_elegida", parametros);
    }
}
