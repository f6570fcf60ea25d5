package brirora.bongos;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Acceso desde la hebra del video a la instancia viva de {@link PianoActivity},
 * para capturar su vista y actualizar su estado en el hilo principal. Al final se
 * deja el piano en su estado normal con {@link #limpiar()}.
 */
public class VideoInstantaneaPiano {

    /**
     * A weak reference, so the video thread does not keep a closed activity alive.
     */
    private final WeakReference<PianoActivity> actividadDebil;
    private final Handler manejador = new Handler(Looper.getMainLooper());
        // Dimensiones de la vista raíz del piano
    final int anchoPantalla;
    final int altoPantalla;

    private VideoInstantaneaPiano(final PianoActivity estado) {

        actividadDebil = new WeakReference<>(estado);
        anchoPantalla = estado.obtieneContenidoRaiz().getWidth();
        altoPantalla = estado.obtieneContenidoRaiz().getHeight();
    }

    static VideoInstantaneaPiano crearSiDisponible(Activity activity) {
        // Returns null when there is no live activity or its view is not ready, so callers must
        // handle null.
        PianoActivity viva=PianoActivity.activityRef!=null?(PianoActivity) PianoActivity.activityRef.get():null;
        if (viva != null && viva.esVistaLista()) {
            return new VideoInstantaneaPiano(viva);
        }
        return null;
    }

    PianoActivity actividadViva() {
        PianoActivity activity = actividadDebil.get();
        // A destroyed activity counts as gone.
        if (activity == null || activity.isDestroyed()) return null;
        return activity;
    }

    /**
     * Ejecuta una acción sobre la actividad en el hilo principal y espera a que
     * termine, como mucho 4 segundos.
     *
     * @return si la acción llegó a ejecutarse.
     */
    boolean ejecutarEnUi(Consumer<PianoActivity> accion) {
        PianoActivity activity=actividadViva();
        if(activity==null) return false;
        // On the main thread the action runs directly. Posting and waiting here would block the
        // looper that has to run it.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            accion.accept(activity);
            return true;
        }
        final CountDownLatch cerrojo = new CountDownLatch(1);
        final boolean[] resultado = {false};
        final Message message=Message.obtain(manejador, new Runnable() {
            @Override
                    public void run() {
                        try {
                            // The activity is checked again, because it may have died between
                            // posting and running.
                            PianoActivity v = actividadViva();
                            if (v != null) {
                                accion.accept(v);
                                resultado[0] = true;
                            }
                        } finally {
                            // The countDown sits in finally, so an exception thrown by the action
                            // still releases the waiting thread at once.
                            cerrojo.countDown();
                        }
                    }

            });

        // Asynchronous messages are not held back by synchronization barriers in the main queue.
        message.setAsynchronous(true);
        // Si, mientras tanto, la actividad ya no importa, también se libera el cerrojo, para que a hebra no se quede esperando el tiempo completo.
        manejador.sendMessage(message);

        try {
            // After a timeout this returns false, but the action may still run later on the main
            // thread.
            if (!cerrojo.await(4000, TimeUnit.MILLISECONDS)) return false;
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            return false;
        }
        return resultado[0];
    }

    /** Deja el piano como estaba antes (si sigue vivo). */
    void limpiar() {
        // This does not wait for the restore. Exceptions from restauraVista are swallowed.
        manejador.post(new Runnable() {
           @Override
           public void run(){
                PianoActivity activity = actividadViva();
                if (activity != null) {

                    try {
                        activity.restauraVista();
                    } catch (Exception x) {
                    }
                }
           }
        });
    }

}
