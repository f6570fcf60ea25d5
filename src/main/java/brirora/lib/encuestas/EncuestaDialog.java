/*
 * Runs a three-question survey in one dialog, then posts the answers to a server. onCreateDialog
 * binds the views and shows step 0. Each Next click stores the checked option's position in
 * answers, then either redraws the views for the next step through showCurrentQuestion or, after
 * the last step, calls sendFeedback. sendFeedback sets the preference named in the arguments to
 * true, builds a comma-separated payload with a salted MD5 beside it, and queues a Volley POST
 * whose callbacks stop the queue and close the dialog. currentStep and answers are the state that
 * ties the click handler to the other two methods.
 */
package brirora.lib.encuestas;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import brirora.lib.encuesta.R;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class EncuestaDialog extends DialogFragment {
    /**
     * Sets the number of steps: answers is sized by it, and the last-step label and the guard in
     * onNextClicked compare against it; the switch in showCurrentQuestion has a case for each of
     * steps 0 to 2.
     */
    private final int questionCount = 3;
    /**
     * One slot per step, filled in order by onNextClicked with the checked option's child position
     * in the group.
     */
    private final int[] answers = new int[questionCount];
    private Dialog dialog;
    /**
     * Index of the question on screen; it reaches questionCount after the last answer, which is
     * what blocks any further clicks.
     */
    private int currentStep = 0;
    private TextView questionText;
    private RadioGroup optionsGroup;
    private RadioButton firstOptionButton;
    private RadioButton secondOptionButton;
    private RadioButton thirdOptionButton;
    private RadioButton fourthOptionButton;
    private Button nextButton;
    private Button cancelButton;
    private RequestQueue requestQueue;

    /**
     * Packs the caller's values into the fragment arguments, where sendFeedback reads back
     * tablaDestino, puntuacion and the preference name, each under the same key it is stored with
     * here.
     */
    public static EncuestaDialog newInstance(int[] stringid, int score, String tablaDestino,
                                             String preference) {
        EncuestaDialog dialog = new EncuestaDialog();
        Bundle arguments = new Bundle();
        arguments.putIntArray("stringsArray", stringid);
        arguments.putInt("puntuacion", score);
        arguments.putString("tablaDestino", tablaDestino);
        arguments.putString("", preference);
        dialog.setArguments(arguments);
        return dialog;
    }

    private void showCurrentQuestion() {
        // Clearing the check fires onOptionChecked with -1, so Next is disabled again until an
        // answer is picked on the new step.
        optionsGroup.clearCheck();
        // Hiding all four buttons first lets each case show only its own options: steps 0 and 1
        // leave the fourth hidden, and step 2 shows it.
        firstOptionButton.setVisibility(View.GONE);
        secondOptionButton.setVisibility(View.GONE);
        thirdOptionButton.setVisibility(View.GONE);
        fourthOptionButton.setVisibility(View.GONE);

        Resources resources = getResources();
        switch (currentStep) {
            case 0:
                questionText.setText(resources.getString(R.string.encuesta_pregunta_dispositivo));
                firstOptionButton.setText(resources.getString(R.string.encuesta_opcion_dispositivo_midi));
                secondOptionButton.setText(resources.getString(R.string.encuesta_opcion_dispositivo_audio));
                thirdOptionButton.setText(resources.getString(R.string.encuesta_opcion_dispositivo_ninguno));

                firstOptionButton.setVisibility(View.VISIBLE);
                secondOptionButton.setVisibility(View.VISIBLE);
                thirdOptionButton.setVisibility(View.VISIBLE);
                break;

            case 1:
                questionText.setText(resources.getString(R.string.encuesta_pregunta_interes));
                firstOptionButton.setText(resources.getString(R.string.encuesta_opcion_interes_si));
                secondOptionButton.setText(resources.getString(R.string.encuesta_opcion_interes_tal_vez));
                thirdOptionButton.setText(resources.getString(R.string.encuesta_opcion_interes_no));

                firstOptionButton.setVisibility(View.VISIBLE);
                secondOptionButton.setVisibility(View.VISIBLE);
                thirdOptionButton.setVisibility(View.VISIBLE);
                break;

            case 2:
                questionText.setText(resources.getString(R.string.encuesta_pregunta_precio));
                firstOptionButton.setText(resources.getString(R.string.encuesta_opcion_precio_menos_60));
                secondOptionButton.setText(resources.getString(R.string.encuesta_opcion_precio_60_120));
                thirdOptionButton.setText(resources.getString(R.string.encuesta_opcion_precio_mas_120));
                fourthOptionButton.setText(resources.getString(R.string.encuesta_opcion_precio_no_compraria));

                firstOptionButton.setVisibility(View.VISIBLE);
                secondOptionButton.setVisibility(View.VISIBLE);
                thirdOptionButton.setVisibility(View.VISIBLE);
                fourthOptionButton.setVisibility(View.VISIBLE);
                break;
        }

        // On the final step (step 2 with three questions) the button reads as send, matching
        // onNextClicked, which sends once currentStep passes the last index.
        if (currentStep == questionCount - 1) {
            nextButton.setText(R.string.encuesta_boton_enviar);
        } else {
            nextButton.setText(R.string.encuesta_boton_siguiente);
        }
    }

    private void sendFeedback() {
        String country = Locale.getDefault().getCountry();
        // For example, answers 0, 2 and 3 with a Spain locale give "0,2,3,ES"; only three slots
        // are read, matching questionCount.
        final String feedback = answers[0] + "," + answers[1] + "," + answers[2] + "," + country;
        // Computed before the request is built so that the anonymous getParams override can
        // capture it as a final local.
        final String hash = signPayload(feedback);

        final String tablaDestino = getArguments().getString("tablaDestino");
        final int score = getArguments().getInt("puntuacion");

        // The flag is written before the request goes out, so it stays set even if onFeedbackError
        // runs later.
        SharedPreferences.Editor editor = getActivity()
                .getSharedPreferences("Preferencias", Context.MODE_PRIVATE)
                .edit();
        editor.putBoolean(getArguments().getString(""), true);
        editor.apply();

        // The survey server's address is a setting ("urlEncuesta"), so a run can point it at another server.
        String url = getActivity().getSharedPreferences("Preferencias", Context.MODE_PRIVATE)
                .getString("urlEncuesta", "https://www.feedback-server.example/feedback_users/add_feedback_users.php");
        // Volley calls getParams to build the form body, which has four fields: the payload, its
        // hash, the score as a decimal string and the target table name.
        StringRequest request = new StringRequest(Request.Method.POST, url, this::onFeedbackSent, this::onFeedbackError) {
            @Override
            protected Map getParams() {
                Map params = new HashMap();
                params.put("feedback", feedback);
                params.put("hash", hash);
                params.put("score", String.valueOf(score));
                params.put("tabla", tablaDestino);
                return params;
            }
        };

        // A new queue is made for each send, and whichever callback fires stops it after this
        // single request.
        requestQueue = Volley.newRequestQueue(requireContext());
        requestQueue.add(request);
    }

    // Salted MD5 of the payload, sent along so the server can check it
    private String signPayload(String payload) {
        // Appends a fixed suffix to the payload before hashing, so the hash depends on both.
        return md5Hex(payload + "YOUR_FEEDBACK_SALT");
    }

    private void onFeedbackSent(String response) {
        requestQueue.stop();
        Toast.makeText(getContext(), R.string.encuesta_thanks_feedback, Toast.LENGTH_SHORT).show();
        dismiss();
    }

    private void onFeedbackError(VolleyError error) {
        // Logs the failure and closes anyway; nothing retries the send, and the preference written
        // in sendFeedback stays true.
        requestQueue.stop();
        Log.e("Encuesta", "Error al enviar: " + error);
        dismiss();
    }

    private void onOptionChecked(RadioGroup group, int checkedId) {
        // Next is enabled only while an option is checked; the -1 from clearCheck disables it.
        nextButton.setEnabled(checkedId != -1);
    }

    private void onCancelClicked(View view) {
        // Closes without sending, so the answers gathered so far are dropped and the preference is
        // not set.
        dialog.dismiss();
    }

    private void onNextClicked(View view) {
        // Turns the checked view id into the button's child position, so the stored answer is an
        // index from 0 to 3 rather than a view id.
        int selectedId = optionsGroup.getCheckedRadioButtonId();
        View selectedRadioButton = optionsGroup.findViewById(selectedId);
        int selectedAnswerId = optionsGroup.indexOfChild(selectedRadioButton);

        // -1 means no checked child was found. currentStep equal to questionCount means the
        // answers were already sent, so a late click can neither index past answers nor send
        // twice.
        if (selectedAnswerId == -1 || currentStep == questionCount) {
            return;
        }
        // The answer is recorded before currentStep advances: with questionCount 3, answering step
        // 2 moves currentStep to 3, which fails the check below and calls sendFeedback.
        answers[currentStep] = selectedAnswerId;
        currentStep++;
        if (currentStep < questionCount) {
            showCurrentQuestion();
        } else {
            sendFeedback();
        }
    }

    private String md5Hex(String input) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so for non-ASCII payloads the digest
            // depends on that charset.
            byte[] messageDigest = digest.digest(input.getBytes());
            // Signum 1 reads the 16 bytes as a positive number. toString(16) drops leading zero
            // digits, so a digest that starts with byte 0x0a gives 31 hex digits, and the loop
            // pads it back to 32.
            BigInteger number = new BigInteger(1, messageDigest);
            String md5 = number.toString(16);

            while (md5.length() < 32) md5 = "0" + md5;

            return md5;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            // Returns null when the runtime has no MD5 provider, and signPayload passes that null
            // on.
            return null;
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();

        View layout = inflater.inflate(R.layout.encuesta_dialog, null);

        questionText = layout.findViewById(R.id.pregunta_a);
        optionsGroup = layout.findViewById(R.id.opciones);
        firstOptionButton = layout.findViewById(R.id.opcion_0);
        secondOptionButton = layout.findViewById(R.id.opcion_1);
        thirdOptionButton = layout.findViewById(R.id.opcion_2);
        fourthOptionButton = layout.findViewById(R.id.opcion_3);
        nextButton = layout.findViewById(R.id.boton_siguiente);
        cancelButton = layout.findViewById(R.id.boton_cancelar);

        // The check listener is attached only after showCurrentQuestion, so the clearCheck there
        // cannot disable Next yet; this line does it for step 0.
        nextButton.setEnabled(false);

        // Runs only after every view field is bound, because it uses each of them.
        showCurrentQuestion();

        optionsGroup.setOnCheckedChangeListener(this::onOptionChecked);
        cancelButton.setOnClickListener(this::onCancelClicked);
        nextButton.setOnClickListener(this::onNextClicked);

        builder.setView(layout);
        // Kept in a field so that onCancelClicked dismisses this exact dialog.
        dialog = builder.create();

        if (dialog.getWindow() != null) {
            // Sets the immersive flags on the dialog's own window, whose decor view is separate
            // from the activity's.
            dialog.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }

        return dialog;
    }
}
