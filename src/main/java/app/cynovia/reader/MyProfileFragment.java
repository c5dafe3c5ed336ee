/*
 * Shows the signed-in reader's profile: the account number, nickname and email fields filled from
 * stored preferences, and buttons to sign out or delete the account. The text watchers only raise
 * the nicknameChanged and emailChanged flags. The real save happens in onLayoutChanged, which the
 * global layout listener runs on every layout pass, and it posts a changed field to the server
 * only once the soft keyboard has closed; a successful reply then copies the value into
 * preferences. Sign-out and deletion both need a confirmation dialog and end in performSignOut,
 * which clears the stored account, signs out of Google and navigates up after a short delay.
 */
package app.cynovia.reader;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import app.cynovia.reader.extras.AnalyticsEvent;
import app.cynovia.reader.extras.ReaderUtils;

import app.singletons.RequestQueueManager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

import es.dmoral.toasty.Toasty;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;

public class MyProfileFragment extends Fragment {
    /**
     * True means the field holds an edit that has not been posted yet; each flag is cleared only
     * after updateField has queued its request.
     */
    private boolean nicknameChanged = false;
    private boolean emailChanged = false;
    private EditText nicknameField;
    private EditText emailField;
    private Context context;
    private View rootView;
    /**
     * Kept as one instance so onDestroyView removes the same object it registered; a new method
     * reference there would be a different object and would not be found for removal.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = this::onLayoutChanged;

    /**
     * Posts the stored account id to the delete endpoint through the shared Volley queue. The
     * result arrives later in onDeleteAccountResponse; a network failure only shows an error toast
     * and leaves the local account in place.
     */
    private void deleteAccount() {
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                "https://backend.example/android/1/deleteaccount.php",
                this::onDeleteAccountResponse,
                error -> Toasty.error(context, R.string.oops, Toast.LENGTH_LONG, true).show()
        ) {
            // Volley calls this when it builds the POST body, so the account id is read at send
            // time, not when the request object is created.
            @Override
            protected Map<String, String> getParams() {

                // below line we are creating a map for storing
                // our values in key and value pair.
                Map<String, String> params = new HashMap<String, String>();

                // on below line we are passing our key
                // and value pair to our parameters.
                params.put("serversecret", "YOUR_SERVER_SECRET");

                params.put("accountid", String.valueOf(ReaderUtils.getAccountId(context)));

                // at last we are returning our params.
                return params;
            }
        };
        RequestQueueManager.getInstance(context).addRequest(stringRequest);
    }

    private void onDeleteAccountResponse(String response) {
        // The reply is matched by substring: any body containing "error" counts as a failure and
        // keeps the user signed in. Anything else, an empty body included, counts as a finished
        // deletion and takes the delete path of performSignOut, since any action other than 1
        // means deletion.
        if (response.contains("error")) {
            Toasty.error(context, R.string.oops, Toast.LENGTH_LONG, true).show();
        } else {
            performSignOut(2);
        }
    }

    /**
     * Runs on every global layout pass, so with both flags false it does nothing but clear focus.
     * It infers the keyboard from the gap between the root view height and the visible window
     * frame. For example, a 2000 px root with a visible frame from 0 to 1200 gives heightDiff 800,
     * which counts as keyboard open. A gap under 100 px counts as closed.
     */
    private void onLayoutChanged() {
        Rect rect = new Rect();
        //rect will be populated with the coordinates of your view that area still visible.
        rootView.getWindowVisibleDisplayFrame(rect);

        // check if the nickname or the email field has focus and things are back to normal
        int heightDiff = rootView.getRootView().getHeight() - (rect.bottom - rect.top);
        // While the keyboard is up the user may still be typing: changes are sent once it closes.
        if (heightDiff >= 100) return;
        // Only the request is queued here and the reply is not awaited; a later edit raises the
        // flag again and leads to one more upload.
        if (nicknameChanged) {
            updateField("nickname", nicknameField.getText().toString());
            nicknameChanged = false;
            nicknameField.clearFocus();
        }

        // An invalid address is not sent and the flag stays set, so the check and the warning come
        // back on each later layout pass until the text is valid.
        if (emailChanged) {
            if (!ReaderUtils.isValidEmail(emailField.getText().toString())) {
                Toasty.warning(context, R.string.enter_valid_email, Toast.LENGTH_SHORT).show();
                return;
            }
            updateField("email", emailField.getText().toString());
            emailChanged = false;
            emailField.clearFocus();
        }
        // Focus is also cleared from a field that was focused but not edited, once the keyboard is
        // down.
        if (heightDiff < 100) {
            if (emailField.hasFocus()) {
                emailField.clearFocus();
            }
            if (nicknameField.hasFocus()) {
                nicknameField.clearFocus();
            }
        }
    }

    /**
     * Positive-button callback of the sign-out dialog; action 1 selects the plain sign-out path in
     * performSignOut.
     */
    private void onSignOutConfirmed(MaterialDialog dialog, DialogAction which) {
        performSignOut(1);
    }

    /**
     * Returns early when ReaderUtils reports the click came too soon after the last one. The
     * dialog appears only when the stored account id is 1 or more, so after performSignOut has
     * stored 0 the button does nothing.
     */
    private void onSignOutClick(View view) {
        if (ReaderUtils.isClickTooSoon(context)) {
            return;
        }
        if (ReaderUtils.getAccountId(context) >= 1) {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(context)
                    .title(R.string.confirm_sign_out).content(R.string.confirm_sign_out_long).positiveColor(getResources().getColor(R.color.PastelRed))
                    .negativeColor(getResources().getColor(R.color.disabledItem)).positiveText(R.string.yes).negativeText(R.string.no)
                    .onPositive(this::onSignOutConfirmed);
            // requireNonNull turns a missing v_alert drawable into an immediate
            // NullPointerException instead of a dialog without an icon.
            Drawable icon = Objects.requireNonNull(ResourcesCompat.getDrawable(requireActivity().getResources(), R.drawable.v_alert, null));
            builder.icon(icon).maxIconSize(50).show();
        }
    }

    private void onDeleteConfirmed(MaterialDialog dialog, DialogAction which) {
        deleteAccount();
    }

    /**
     * Has the same guards as sign-out, but the colours are swapped: the confirm (positive) button
     * gets the muted colour and cancel gets the red one.
     */
    private void onDeleteAccountClick(View view) {
        if (ReaderUtils.isClickTooSoon(context)) {
            return;
        }
        if (ReaderUtils.getAccountId(context) >= 1) {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(context)
                    .title(R.string.warning).content(R.string.confirm_delete_long).positiveColor(getResources().getColor(R.color.disabledItem))
                    .negativeColor(getResources().getColor(R.color.PastelRed)).positiveText(R.string.confirm_delete).negativeText(R.string.cancel)
                    .onPositive(this::onDeleteConfirmed);
            Drawable icon = Objects.requireNonNull(ResourcesCompat.getDrawable(requireActivity().getResources(), R.drawable.v_alert, null));
            builder.icon(icon).maxIconSize(50).show();
        }
    }

    /**
     * Runs 1500 ms after performSignOut through the Handler and leaves this screen with the
     * navigation controller found from rootView.
     */
    private void dismissAndNavigate(ProgressDialog dialog) {
        dialog.dismiss();
        Navigation.findNavController(rootView).navigateUp();
    }

    /**
     * Only a reply containing "success" updates the preference, so after a failure the stored
     * value and the field text differ until the next successful save.
     */
    private void onUpdateFieldResponse(String field, String fieldValue, String response) {
        if (!response.contains("success")) {
            Toasty.error(context, R.string.server_error, Toast.LENGTH_LONG, true).show();
        } else {
            ReaderUtils.saveStringPref(context, field, fieldValue);
        }
    }

    // action 1 signs out, any other value deletes the account
    private void performSignOut(int action) {
        // The message defaults to the deletion text and switches to the sign-out text only for
        // action 1.
        String progressString = getResources().getString(R.string.deleting_account);
        if (action == 1) {
            progressString = getResources().getString(R.string.signing_out);
        }
        // show progress and collapse screen
        ProgressDialog dialog = ProgressDialog.show(context, progressString, progressString, true);
        // new Handler() posts to the calling thread, which is the main thread here since this is
        // reached from dialog and Volley callbacks. The preferences below are cleared right away,
        // not after the delay.
        new Handler().postDelayed(() -> {
            dismissAndNavigate(dialog);
        }, 1500);

        // Account id 0 is what both click handlers treat as signed out, since they need at least
        // 1.
        ReaderUtils.saveIntPref(context, "account_id", 0);
        ReaderUtils.saveStringPref(context, "nickname", "");
        ReaderUtils.saveStringPref(context, "email", "");

        // signOut returns a Task that is not observed here, so a Google sign-out failure goes
        // unnoticed while the local account is already cleared.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).build();
        GoogleSignInClient googleSignInClient = GoogleSignIn.getClient(context, gso);
        googleSignInClient.signOut();

        // Only the deletion path shows the tooltip. A NullPointerException from it is printed and
        // swallowed, so the sign-out steps above still stand.
        if (action != 1) {
            try {
                ReaderUtils.maybeShowTooltip(context, rootView, getResources().getString(R.string.account_purged));
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Posts a BOTTOM_NAV_HIDE event on the default EventBus, then installs this layout's toolbar
     * as the activity's action bar. The cast assumes the host is MainActivity and throws
     * ClassCastException otherwise.
     */
    private void setupToolbar() {
        TextView toolbarTitle = rootView.findViewById(R.id.textViewTitleToolBarLight);
        EventBus.getDefault().post(new AnalyticsEvent("BOTTOM_NAV_HIDE", "", new Bundle()));

        Toolbar toolbar = rootView.findViewById(R.id.toolbar);
        // By default it's automatically set to app_name. Remove that.
        toolbar.setTitle("");
        ((MainActivity) requireActivity()).setSupportActionBar(toolbar);

        // The navigation icon is read after up navigation is enabled, which is what sets it;
        // requireNonNull fails fast if it is still missing, and the icon is then tinted with
        // iconTintInverse.
        Objects.requireNonNull(((MainActivity) requireActivity()).getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        toolbarTitle.setText("My Profile");
        Drawable upArrow = Objects.requireNonNull(toolbar.getNavigationIcon());
        upArrow.setColorFilter(getResources().getColor(R.color.iconTintInverse), PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Posts one profile field and its new value together with the account id. The same field name
     * is then the preference key in onUpdateFieldResponse, so the names passed here ("nickname",
     * "email") must match the keys read in onCreateView.
     */
    private void updateField(String field, String fieldValue) {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://backend.example/android/1/updatefield.php",
                response -> {
                    onUpdateFieldResponse(field, fieldValue, response);
                }, error -> Toasty.error(context, R.string.server_error, Toast.LENGTH_LONG, true).show()) {
            @Override
            protected Map<String, String> getParams() {

                // below line we are creating a map for storing
                // our values in key and value pair.
                Map<String, String> params = new HashMap<String, String>();

                // on below line we are passing our key
                // and value pair to our parameters.
                params.put("serversecret", "YOUR_SERVER_SECRET");
                params.put("accountid", String.valueOf(ReaderUtils.getAccountId(context)));
                params.put("field", field);
                params.put("field_value", fieldValue);

                // at last we are returning our params.
                return params;
            }
        };
        RequestQueueManager.getInstance(context).addRequest(stringRequest);
    }

    /**
     * rootView must be assigned before setupToolbar and the listener setup, because both read it;
     * context comes from the inflated view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_my_profile, container, false);
        context = rootView.getContext();
        setupToolbar();

        rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        TextView tvAccountId = rootView.findViewById(R.id.tvAccountID);

        tvAccountId.setText("Account # " + ReaderUtils.getAccountId(context));

        // set up text watcher to update nickname and email when exiting out them
        nicknameField = rootView.findViewById(R.id.editNickname);
        emailField = rootView.findViewById(R.id.editEmail);

        // pre-initialize fields with the stored values
        nicknameField.setText(ReaderUtils.getStringPref(context, "nickname").trim());
        String email = "";
        // The stored email is shown only when it passes isValidEmail; otherwise the field starts
        // empty.
        if (ReaderUtils.isValidEmail(ReaderUtils.getStringPref(context, "email"))) {
            email = ReaderUtils.getStringPref(context, "email");
        }
        emailField.setText(email);
        // The watchers are attached after the fields are filled, so the setText calls above do not
        // raise the changed flags.
        nicknameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                nicknameChanged = true;
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        emailField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                emailChanged = true;
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        View signoutButton = rootView.findViewById(R.id.buttonSignOut);
        signoutButton.setOnClickListener(this::onSignOutClick);

        View deleteAccount = rootView.findViewById(R.id.buttonDeleteAccount);
        deleteAccount.setOnClickListener(this::onDeleteAccountClick);

        // Both flags start false for each new view, whatever an earlier view left behind.
        nicknameChanged = false;
        emailChanged = false;
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Leaving the screen ends the typing, so a change still waiting for the keyboard to close
        // is sent now.
        onLayoutChanged();
        // Attaching the view moved the listener to the window's observer, and the view is already
        // detached here.
        requireActivity().getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        super.onDestroyView();
    }
}
