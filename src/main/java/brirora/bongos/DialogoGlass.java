package brirora.bongos;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;

import androidx.appcompat.app.AlertDialog;

/**
 * Shows the app's dialogs in its glass style: a translucent light rounded panel behind the
 * builder's content.
 */
public class DialogoGlass {

	public static AlertDialog muestraDialogoGlass(AlertDialog.Builder builder) {
		AlertDialog dialogo = builder.create();
		dialogo.show();
		if (dialogo.getWindow() != null) {
			GradientDrawable fondo = new GradientDrawable();
			fondo.setColor(Color.argb(235, 250, 250, 250));
			fondo.setCornerRadius(24 * dialogo.getContext().getResources().getDisplayMetrics().density);
			dialogo.getWindow().setBackgroundDrawable(fondo);
		}
		return dialogo;
	}
}
