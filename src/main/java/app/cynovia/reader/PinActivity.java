/*
 * Handles one PIN task per launch, picked by the integer "action" extra, which is 5 when the extra
 * is absent. onCreate reads the action and sets the title. Every OK tap then goes through
 * onOkClick, which checks the length and then either stores the entry or compares it with the
 * string preference "PIN". A change (action 4) takes two taps: the first must match the stored PIN
 * and sets currentPinChecked, and the second stores the new value.
 */
package app.cynovia.reader;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.cynovia.reader.extras.ReaderUtils;

import es.dmoral.toasty.Toasty;

/**
 * PIN screen. The "action" extra picks the job: 1 sets a new PIN, 3 removes it, 4 changes it
 * (current PIN first, then the new one) and 5 asks for it at launch before opening MainActivity.
 */
public class PinActivity extends AppCompatActivity {

    private int action;
    /**
     * Set only by action 4 once the current PIN has matched; after that, the next OK saves the
     * entry instead of checking it.
     */
    private boolean currentPinChecked = false;
    private EditText pinField;
    private TextView titleView;

    private String storedPin() {
        return ReaderUtils.getStringPref(this, "PIN");
    }

    private void onOkClick(View view) {
        String entered = pinField.getText().toString();
        // The length check comes first, so an entry of the wrong length never reaches the
        // comparison or the store.
        if (entered.length() != 4) {
            Toasty.error(this, getString(R.string.pin_must_be_four)).show();
            return;
        }

        // Setting a PIN, or the second step of a change, stores the entry without comparing it
        // with anything.
        if (action == 1 || (action == 4 && currentPinChecked)) {
            ReaderUtils.saveStringPref(this, "PIN", entered);
            setResult(Activity.RESULT_OK);
            finish();
            return;
        }

        if (!entered.equals(storedPin())) {
            Toasty.error(this, getString(R.string.pin_wrong)).show();
            pinField.setText("");
            return;
        }

        if (action == 3) {
            ReaderUtils.saveStringPref(this, "PIN", "");
            setResult(Activity.RESULT_OK);
            finish();
        } else if (action == 4) {
            currentPinChecked = true;
            pinField.setText("");
            titleView.setText(R.string.pin_enter_new);
        } else {
            // Any other action, including the default 5, opens MainActivity in a new task and
            // clears the old one, so back does not return to this screen.
            Intent myIntent = new Intent(this, MainActivity.class);
            myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(myIntent);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pin);

        action = getIntent().getIntExtra("action", 5);
        titleView = findViewById(R.id.textViewPinTitle);
        pinField = findViewById(R.id.editTextPin);
        Button okButton = findViewById(R.id.buttonPinOk);

        titleView.setText(action == 1 ? R.string.pin_enter_new : R.string.pin_enter_current);
        okButton.setOnClickListener(this::onOkClick);
    }
}
