/*
 * Shows a prompt that leads to the survey and remembers that the prompt has been shown. Before
 * showing it, a caller is expected to call seHaMostradoEncuesta on the same instance. That call
 * loads the stored "yamostrado" flag into alreadyAnswered, which onCreateDialog checks to skip the
 * prompt. Both buttons write the flag as true, and the OK button also opens EncuestaDialog with
 * values from this fragment's arguments before closing the prompt.
 */
package brirora.lib.encuestas;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import brirora.lib.encuesta.R;

public class EncuestaLib extends DialogFragment {
    Dialog dialog;
    private int score = 0;
    private boolean alreadyAnswered = false;
    private Handler handler = new Handler();
    private Button cancelButton;
    private Button okButton;

    public EncuestaLib() {
    }

    /**
     * Stores the values as fragment arguments. This class reads back only stringsArray,
     * tablaDestino and dadoPuntuaci, when OK opens the survey.
     */
    public static EncuestaLib newInstance(int[] stringid, String tablaDestino, String preferenciaPuntuaci, String preferenciaResen) {
        EncuestaLib frag = new EncuestaLib();
        Bundle args = new Bundle();
        args.putIntArray("stringsArray", stringid);
        args.putString("tablaDestino", tablaDestino);
        args.putString("dadoPuntuaci", preferenciaPuntuaci);
        args.putString("escritoResen", preferenciaResen);
        frag.setArguments(args);
        return frag;
    }

    void hideSystemUi() {
        // These flags apply to the host activity's window; further down, the dialog's own window
        // gets the same flags.
        getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |// hide nav +
                View.SYSTEM_UI_FLAG_FULLSCREEN | // hide status bar
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY); // asi si el usuario hace gesto, se oculta pero no se queda visible la UI
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        hideSystemUi();

        // alreadyAnswered stays false unless seHaMostradoEncuesta has run on this instance first.
        if (alreadyAnswered) {
            Log.d("AAA", "Ya se ha mostrado y contestado, no se vuelve a mostrar.");
            // onCreateDialog must return a non-null dialog, so a plain empty one is returned after
            // the dismiss.
            dismiss();
            return new Dialog(getActivity());
        } else {
            // One editor is shared by both click listeners, and each listener applies its own
            // write.
            final SharedPreferences.Editor editor = getActivity()
                    .getSharedPreferences("Preferencias", Context.MODE_PRIVATE)
                    .edit();

            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            // Get the layout inflater
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View rootView = inflater.inflate(R.layout.encuesta_main, null);

            //pillo los objetos del layout
            cancelButton = (Button) rootView.findViewById(R.id.votar_boton_cancel);
            okButton = (Button) rootView.findViewById(R.id.votar_boton_ok);

            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //recuerdo que ya lo ha mostrado
                    editor.putBoolean("yamostrado", true);
                    editor.apply();

                    int[] stringsArray = getArguments().getIntArray("stringsArray");
                    String tablaDestino = getArguments().getString("tablaDestino");

                    // score is never assigned in this class, so 0 is passed. The dadoPuntuaci
                    // preference name becomes the key that EncuestaDialog sets true when it sends.
                    DialogFragment votarFeedbackFragment = EncuestaDialog.newInstance(stringsArray, score, tablaDestino, getArguments().getString("dadoPuntuaci"));
                    // The survey is added to the activity's fragment manager, not a child manager
                    // of this fragment, so it can stay up after this prompt is dismissed below.
                    votarFeedbackFragment.show(getActivity().getSupportFragmentManager(), "votar feedback");

                    dialog.dismiss();
                }

            });

            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Declining also marks the prompt as shown, so later checks through
                    // seHaMostradoEncuesta report true.
                    editor.putBoolean("yamostrado", true);
                    editor.apply();

                    dialog.dismiss();
                }
            });

            // Set the layout for the dialog
            // Null was passed as the parent view because its going in the dialog layout
            builder.setView(rootView);

            // Create the AlertDialog object and return it
            dialog = builder.create();

            // keep the dialog window in immersive mode too
            if (dialog.getWindow() != null) {
                // The dialog window gets the immersive flags as well, so showing the prompt does
                // not bring the system bars back.
                dialog.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            }

            return dialog;
        }
    }

    public boolean seHaMostradoEncuesta(Context c) {
        //recuerda si ya se ha mostrado
        SharedPreferences prefs = c.getSharedPreferences("Preferencias", Context.MODE_PRIVATE);

        // Reads false when the flag has never been written, and caches the result for the next
        // onCreateDialog on this instance.
        this.alreadyAnswered = prefs.getBoolean("yamostrado", false);

        return alreadyAnswered;
    }
}
