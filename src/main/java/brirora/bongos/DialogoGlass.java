package brirora.bongos;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

/**
 * Shows the app's dialogs in its glass style: a translucent dark rounded panel behind the
 * builder's content, with its texts in white.
 */
public class DialogoGlass {

	public static AlertDialog muestraDialogoGlass(AlertDialog.Builder builder) {
		AlertDialog dialogo = builder.create();
		dialogo.show();
		if (dialogo.getWindow() != null) {
			GradientDrawable fondo = new GradientDrawable();
			fondo.setColor(Color.argb(230, 38, 50, 56));
			fondo.setCornerRadius(24 * dialogo.getContext().getResources().getDisplayMetrics().density);
			dialogo.getWindow().setBackgroundDrawable(fondo);
			pintaTextos(dialogo.getWindow().getDecorView());
		}
		return dialogo;
	}

	private static void pintaTextos(View vista) {
		if (vista instanceof TextView) {
			((TextView) vista).setTextColor(Color.WHITE);
		} else if (vista instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) vista).getChildCount(); i++) {
				pintaTextos(((ViewGroup) vista).getChildAt(i));
			}
		}
	}
}
