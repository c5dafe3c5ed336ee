/*
 * Checks PinActivity in each mode chosen by its action extra: 1 sets a PIN, 4 changes it, 3
 * removes it and 5 guards launch. The PIN is kept in the PIN string preference, which the tests
 * read back after each entry. enter() types digits and presses OK, so each call is one submission.
 * A multi-step mode such as change therefore takes successive calls on the same activity.
 */
package app.cynovia.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import app.cynovia.reader.extras.ReaderUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PinActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private PinActivity open(int action) {
        Intent intent = new Intent(context, PinActivity.class).putExtra("action", action);
        // setup() takes the activity through create, start and resume so its views can be used at
        // once.
        return Robolectric.buildActivity(PinActivity.class, intent).setup().get();
    }

    private void enter(PinActivity pin, String digits) {
        ((EditText) pin.findViewById(R.id.editTextPin)).setText(digits);
        pin.findViewById(R.id.buttonPinOk).performClick();
    }

    @Test
    public void setANewPin() {
        PinActivity pin = open(1);
        enter(pin, "12");
        assertFalse(pin.isFinishing());
        // Two digits are refused with the must-be-four message, and the screen stays open.
        assertEquals(context.getString(R.string.pin_must_be_four), ShadowToast.getTextOfLatestToast());
        enter(pin, "1234");
        assertEquals("1234", ReaderUtils.getStringPref(context, "PIN"));
        assertEquals(Activity.RESULT_OK, shadowOf(pin).getResultCode());
        // A four-digit PIN is stored, the result is OK, and the activity finishes.
        assertTrue(pin.isFinishing());
    }

    @Test
    public void changeAskesForTheCurrentPinFirst() {
        ReaderUtils.saveStringPref(context, "PIN", "1234");
        PinActivity pin = open(4);
        enter(pin, "9999");
        // A wrong current PIN shows the wrong-PIN message.
        assertEquals(context.getString(R.string.pin_wrong), ShadowToast.getTextOfLatestToast());
        enter(pin, "1234");
        // The right current PIN keeps the screen open for the new PIN.
        assertFalse(pin.isFinishing());
        enter(pin, "5678");
        assertEquals("5678", ReaderUtils.getStringPref(context, "PIN"));
        // The new PIN replaces the old one and the screen closes.
        assertTrue(pin.isFinishing());
    }

    @Test
    public void removeTakesTheRightPin() {
        ReaderUtils.saveStringPref(context, "PIN", "1234");
        PinActivity pin = open(3);
        enter(pin, "4321");
        // A wrong PIN leaves the stored one as it was.
        assertEquals("1234", ReaderUtils.getStringPref(context, "PIN"));
        enter(pin, "1234");
        // The right PIN clears the stored value to an empty string.
        assertEquals("", ReaderUtils.getStringPref(context, "PIN"));
        assertEquals(Activity.RESULT_OK, shadowOf(pin).getResultCode());
    }

    @Test
    public void atLaunchTheRightPinOpensTheMainScreen() {
        ReaderUtils.saveStringPref(context, "PIN", "1234");
        PinActivity pin = open(5);
        enter(pin, "1111");
        // A wrong PIN at launch starts nothing.
        assertEquals(null, shadowOf(pin).getNextStartedActivity());
        enter(pin, "1234");
        // The right PIN starts MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(pin).getNextStartedActivity().getComponent().getClassName());
    }
}
