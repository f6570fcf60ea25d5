package brirora.lib.notificaciones;

/**
 * A reminder: its title and text are posted once "intervalo" days have passed since the app was
 * last used. A repeatable reminder comes back after each later use; otherwise it is posted once.
 */
public class NotificacionEvento {

    final String titulo;
    final String texto;
    final int intervalo;
    int icono;
    boolean repetible;

    public NotificacionEvento(String titulo, String texto, int intervalo) {
        this.titulo = titulo;
        this.texto = texto;
        this.intervalo = intervalo;
    }

    public NotificacionEvento setIconoDentroNotificacion(int icono) {
        this.icono = icono;
        return this;
    }

    public NotificacionEvento setRepetible(boolean repetible) {
        this.repetible = repetible;
        return this;
    }
}
