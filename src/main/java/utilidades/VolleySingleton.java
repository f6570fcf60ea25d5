/*
 * Lazily creates one process-wide Volley request queue from the application context, so an
 * activity passed in is not retained. getInstance is synchronized. The first construction also
 * installs a default in-memory CookieManager, which keeps cookies across HttpURLConnection-based
 * requests.
 */
package utilidades;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import java.net.CookieHandler;
import java.net.CookieManager;

public final class VolleySingleton {

    private static Context _context;
    private static VolleySingleton instance;
    private RequestQueue requestQueue;

    private VolleySingleton(Context context) {
        _context = context;
        requestQueue = getRequestQueue();
        CookieHandler.setDefault( new CookieManager());
    }

    public static synchronized VolleySingleton getInstance(Context context) {
        if (null == instance) {
            instance = new VolleySingleton(context.getApplicationContext());
        }
        return instance;
    }

    public RequestQueue getRequestQueue() {
        if (null == requestQueue) {
            requestQueue = Volley.newRequestQueue(_context.getApplicationContext());
        }
        return requestQueue;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        getRequestQueue().add(request);
    }
}
