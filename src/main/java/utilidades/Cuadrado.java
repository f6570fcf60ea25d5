package utilidades;

/**
 * Rectángulo de pulsación de una tecla: esquina (x, y), ancho y alto en píxeles del teclado,
 * ensanchado por un margen a cada lado.
 */
public class Cuadrado {

    int x;
    int y;
    int ancho;
    int alto;
    int margen;

    public Cuadrado(int x, int y, int ancho, int alto, int margen) {
        this.x = x;
        this.y = y;
        this.ancho = ancho;
        this.alto = alto;
        this.margen = margen;
    }

    // Borde izquierdo y superior dentro, derecho e inferior fuera: dos teclas contiguas no
    // comparten el punto de unión.
    public boolean puntoDentroCuadrado(int px, int py) {
        return px >= x - margen && px < x + ancho + margen && py >= y - margen && py < y + alto + margen;
    }
}
