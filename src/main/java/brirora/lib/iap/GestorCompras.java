package brirora.lib.iap;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * The purchase state as the piano's billing code keeps it in the preferences "Preferencias":
 * "premium" once the premium product is bought or restored, "precioPremium" once the store has
 * given its price.
 */
public class GestorCompras {

    private final SharedPreferences prefs;

    private GestorCompras(Context contexto) {
        prefs = contexto.getSharedPreferences("Preferencias", Context.MODE_PRIVATE);
    }

    /** The state is read from the preferences on each call, so nothing is cached here. */
    public static GestorCompras get() {
        return new GestorCompras(aplicacion());
    }

    /**
     * get() takes no Context and the application hands none over, so the running process's
     * Application is asked for through the framework's ActivityThread.
     */
    public static Application aplicacion() {
        try {
            return (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public boolean esPremium() {
        return prefs.getBoolean("premium", false);
    }

    /** Ready once billing has connected and the store has answered with the price. */
    public boolean estaListo() {
        return !precio().isEmpty();
    }

    public String precio() {
        return prefs.getString("precioPremium", "");
    }
}
