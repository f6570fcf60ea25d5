package brirora.lib.notificaciones;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import brirora.piano.solo.hd.R;

/**
 * Reminder notifications. The time of the last use of the app is kept in preferences; once an
 * event's interval (in days) has passed since then, its notification is posted, and tapping it
 * opens the activity given to the constructor with the extra "notification_title". The check
 * runs when inicializaComprobacionIntervalos is called and again, on the main thread's Handler,
 * when the next event falls due. Premium users get no reminders.
 */
public class NotificacionHelper {

    static final String PREFERENCIAS = "NotificacionHelper";
    static final String CLAVE_ULTIMO_USO = "ultimo_uso";
    static final String CLAVE_AVISO = "aviso_";
    static final String CANAL = "recordatorios";
    static final long DIA_MS = 24L * 60 * 60 * 1000;
    static final int CODIGO_PERMISO = 1201;

    private final Context contexto;
    private final Class<?> destino;
    private final SharedPreferences prefs;
    private final Handler handler = new Handler(Looper.getMainLooper());
    // events are added from a background task while the activity may already run a check
    private final List<NotificacionEvento> eventos = new CopyOnWriteArrayList<>();
    private boolean premium;
    private int sonido;

    private final Runnable comprobacion = new Runnable() {
        @Override
        public void run() {
            inicializaComprobacionIntervalos();
        }
    };

    public NotificacionHelper(Activity activity, Class<?> destino) {
        this.contexto = activity.getApplicationContext();
        this.destino = destino;
        this.prefs = contexto.getSharedPreferences(PREFERENCIAS, Context.MODE_PRIVATE);
    }

    /** From API 33 posting needs the runtime permission: ask for it if it is not granted. */
    public void solicitarPermisosNotificaciones(final Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ActivityCompat.requestPermissions(activity,
                            new String[]{Manifest.permission.POST_NOTIFICATIONS}, CODIGO_PERMISO);
                }
            });
        }
    }

    public void setPremium(boolean premium) {
        this.premium = premium;
    }

    /** Raw resource played with the notifications. */
    public void setSound(int sonido) {
        this.sonido = sonido;
    }

    public void agregarEventoNotificacion(NotificacionEvento evento) {
        eventos.add(evento);
    }

    public void actualizarUltimoUso() {
        prefs.edit().putLong(CLAVE_ULTIMO_USO, System.currentTimeMillis()).apply();
    }

    /**
     * Posts every event whose interval has passed since the last use and that has not been
     * posted for that use yet (a non-repeatable one only once ever), then schedules the next check
     * for the earliest event still pending.
     */
    public void inicializaComprobacionIntervalos() {
        handler.removeCallbacks(comprobacion);
        if (premium) return;
        long ahora = System.currentTimeMillis();
        long ultimoUso = prefs.getLong(CLAVE_ULTIMO_USO, ahora);
        long proxima = Long.MAX_VALUE;
        for (int i = 0; i < eventos.size(); i++) {
            NotificacionEvento evento = eventos.get(i);
            String clave = CLAVE_AVISO + evento.titulo;
            if (prefs.getLong(clave, -1) == ultimoUso || (!evento.repetible && prefs.contains(clave))) {
                continue;
            }
            long vence = ultimoUso + evento.intervalo * DIA_MS;
            if (vence <= ahora) {
                publica(evento, i);
                prefs.edit().putLong(clave, ultimoUso).apply();
            } else {
                proxima = Math.min(proxima, vence);
            }
        }
        if (proxima != Long.MAX_VALUE) {
            handler.postDelayed(comprobacion, proxima - ahora);
        }
    }

    private void publica(NotificacionEvento evento, int id) {
        NotificationManager gestor = (NotificationManager) contexto.getSystemService(Context.NOTIFICATION_SERVICE);
        Uri uriSonido = Uri.parse("android.resource://" + contexto.getPackageName() + "/" + sonido);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && gestor.getNotificationChannel(CANAL) == null) {
            NotificationChannel canal = new NotificationChannel(CANAL,
                    contexto.getString(R.string.notificaciones_canal), NotificationManager.IMPORTANCE_DEFAULT);
            canal.setSound(uriSonido, new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
            gestor.createNotificationChannel(canal);
        }
        Intent intent = new Intent(contexto, destino)
                .putExtra("notification_title", evento.titulo)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        Notification notificacion = new NotificationCompat.Builder(contexto, CANAL)
                .setSmallIcon(evento.icono)
                .setContentTitle(evento.titulo)
                .setContentText(evento.texto)
                .setSound(uriSonido) // below API 26 the sound goes on the notification itself
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(contexto, id, intent, flags))
                .build();
        gestor.notify(id, notificacion);
    }
}
