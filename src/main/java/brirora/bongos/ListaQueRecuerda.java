package brirora.bongos;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * Lista con scroll que recuerda su sitio: fija() anota la posición al elegir una fila,
 * paraGuardar() da la que hay que guardar y vuelveA() vuelve a ella cuando la lista ya está
 * pintada.
 */
public class ListaQueRecuerda extends ScrollView {

	private int fijada = -1;

	public ListaQueRecuerda(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void fija() {
		fijada = getScrollY();
	}

	public int paraGuardar() {
		return fijada >= 0 ? fijada : getScrollY();
	}

	// Las filas se miden después, así que el salto espera a la siguiente pasada.
	public void vuelveA(final int y) {
		fijada = -1;
		post(() -> scrollTo(0, y));
	}

	public void alPrincipio() {
		fijada = -1;
		scrollTo(0, 0);
	}
}
