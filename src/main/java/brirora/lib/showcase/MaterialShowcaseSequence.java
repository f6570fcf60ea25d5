/*
 * Chains tips so that closing each one shows the next. Once the chain has been seen to the end, it
 * records this in the "material_showcase" preferences under "disparada_" plus the sequence id, for
 * example "disparada_main".
 */
package brirora.lib.showcase;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows its tips one after another, each when the previous one is dismissed. Once the last one
 * has been dismissed the sequence id is marked as fired and the sequence is never shown again.
 */
public class MaterialShowcaseSequence {

    static final String PREFERENCIAS = "material_showcase";
    static final String CLAVE_DISPARADA = "disparada_";

    private final Activity activity;
    private final String idSecuencia;
    private final SharedPreferences prefs;
    private final List<MaterialShowcaseView> items = new ArrayList<>();
    private ShowcaseConfig config = new ShowcaseConfig();
    private int siguiente;

    public MaterialShowcaseSequence(Activity activity, String idSecuencia) {
        this.activity = activity;
        this.idSecuencia = idSecuencia;
        this.prefs = activity.getSharedPreferences(PREFERENCIAS, Context.MODE_PRIVATE);
    }

    public void setConfig(ShowcaseConfig config) {
        this.config = config;
    }

    public void addSequenceItem(MaterialShowcaseView item) {
        items.add(item);
    }

    public boolean hasFired() {
        return prefs.getBoolean(CLAVE_DISPARADA + idSecuencia, false);
    }

    /**
     * Once fired, start does nothing; otherwise it restarts from the first item, so a chain left
     * unfinished is shown again from the beginning the next time.
     */
    public void start() {
        if (hasFired()) return;
        siguiente = 0;
        muestraSiguiente();
    }

    private void muestraSiguiente() {
        // With no items the flag is set at once on start; this is the only place the flag is
        // written, after the last tip has closed.
        if (siguiente == items.size()) {
            prefs.edit().putBoolean(CLAVE_DISPARADA + idSecuencia, true).apply();
            return;
        }
        MaterialShowcaseView item = items.get(siguiente++);
        // Each item's alCerrar is replaced here, and config.delay is read per item, so a later
        // setConfig changes the delay of tips not yet shown.
        item.alCerrar = new Runnable() {
            @Override
            public void run() {
                muestraSiguiente();
            }
        };
        item.muestra(activity, config.delay);
    }
}
