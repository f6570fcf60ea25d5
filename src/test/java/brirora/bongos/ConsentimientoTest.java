/*
 * Runs the consent screen under Robolectric, once per answer button, and reads back what each
 * click wrote to the "Preferencias" preferences and how the screen ended.
 */
package brirora.bongos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import brirora.piano.solo.hd.R;

@RunWith(RobolectricTestRunner.class)
public class ConsentimientoTest {

    /** Each answer is stored under "consentimiento" and the screen closes with RESULT_OK. */
    @Test
    public void answersAreStoredAndTheScreenCloses() {
        // setup() takes the activity through create, start and resume, so its buttons exist and
        // respond to performClick.
        Consentimiento yes = Robolectric.buildActivity(Consentimiento.class).setup().get();
        yes.findViewById(R.id.aceptaSi).performClick();
        assertEquals(1111, yes.getSharedPreferences("Preferencias", Context.MODE_PRIVATE).getInt("consentimiento", 0));
        assertEquals(Activity.RESULT_OK, shadowOf(yes).getResultCode());
        assertTrue(yes.isFinishing());

        // A second instance shares the same app preferences, so reading 1112 shows the "no" click
        // overwrote the 1111 written above.
        Consentimiento no = Robolectric.buildActivity(Consentimiento.class).setup().get();
        no.findViewById(R.id.aceptaNo).performClick();
        assertEquals(1112, no.getSharedPreferences("Preferencias", Context.MODE_PRIVATE).getInt("consentimiento", 0));
    }
}
