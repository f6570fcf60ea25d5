package brirora.bongos;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.widget.TextViewCompat;

/**
 * Shows the app's dialogs in its glass style: a translucent dark rounded panel behind the
 * builder's content, with its texts, a list's rows and their check boxes in white.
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
			// A list's rows are added after show, so each is painted as it comes.
			if (dialogo.getListView() != null) {
				dialogo.getListView().setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
					@Override
					public void onChildViewAdded(View padre, View hijo) {
						pintaTextos(hijo);
					}

					@Override
					public void onChildViewRemoved(View padre, View hijo) {
					}
				});
			}
		}
		return dialogo;
	}

	private static void pintaTextos(View vista) {
		if (vista instanceof TextView) {
			((TextView) vista).setTextColor(Color.WHITE);
			if (vista instanceof CheckedTextView) {
				// A choice list's box or circle is the row's start drawable.
				TextViewCompat.setCompoundDrawableTintList((TextView) vista, ColorStateList.valueOf(Color.WHITE));
			}
		} else if (vista instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) vista).getChildCount(); i++) {
				pintaTextos(((ViewGroup) vista).getChildAt(i));
			}
		}
	}
}
