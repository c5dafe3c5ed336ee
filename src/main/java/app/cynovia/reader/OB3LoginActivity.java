/*
 * Runs a sign-in screen that logs a reader in, either by email with a four-character emailed code
 * or through a Google account, against a single login endpoint. The shared mode counter drives the
 * flow. sendLoginRequest posts it with the email, code and accountId, and onLoginResponse reads
 * the reply according to the mode and moves it on: 1 requests a code, 2 checks it, 3 fetches the
 * account, and 4 logs in with a Google email. A mode 3 or 4 reply carries the account record,
 * which is stored in preferences before a sync starts and the activity finishes with LOGIN=1.
 * Closing finishes with LOGIN=0.
 */
package app.cynovia.reader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import app.cynovia.reader.extras.LiteratureDatabase;
import app.cynovia.reader.extras.ReaderUtils;

import app.singletons.RequestQueueManager;
import app.singletons.SyncManager;

import com.airbnb.lottie.LottieAnimationView;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import es.dmoral.toasty.Toasty;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OB3LoginActivity extends AppCompatActivity {
    TextView resendTimerText;
    LinearLayout resendLayout;
    Button signUpButton;
    private Context context;
    private int accountId = 0;
    private EditText emailField;
    private EditText codeField;
    /**
     * Read through toString in getParams, which Volley calls when it builds the request body, so
     * the request carries the mode current at that moment, not the mode at the time
     * sendLoginRequest ran.
     */
    private AtomicInteger mode;
    /**
     * Static, so the last address typed or returned by Google is shared by every instance of this
     * activity and outlives a recreated instance within the same process.
     */
    private static String email = "";
    private String verificationCode = "";
    /**
     * Reset to 0 on every button press and sent as bypassverificationcode; nothing in this class
     * sets any other value.
     */
    private int bypassCode;
    private ActivityResultLauncher<Intent> signInLauncher;

    /**
     * Handles the Google sign-in result. With RESULT_OK the account is read from the returned
     * intent and, if that task has already succeeded, its email is sent in mode 4; a task that has
     * not succeeded is dropped with no message. Any other result code is still tried when the
     * intent carries a googleSignInAccount extra. Without that extra, only a warning toast and a
     * Crashlytics report are produced.
     */
    private void onSignInResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(result.getData());
            if (task.isSuccessful()) {
                try {
                    GoogleSignInAccount account = task.getResult(ApiException.class);
                    email = account.getEmail();
                    mode.set(4);
                    sendLoginRequest();
                } catch (ApiException e) {
                    FirebaseCrashlytics.getInstance().log("activityResult" + result.getResultCode());
                    FirebaseCrashlytics.getInstance().recordException(e);
                    Toasty.warning(context, "Oops, something went wrong. Please try again or manually type in an email address!", Toast.LENGTH_LONG).show();
                    ReaderUtils.logDebug("OB3LoginActivity", "signInResult:failed code=" + e.getStatusCode());
                }
            }
        } else {
            if (result.getData() != null && result.getData().hasExtra("googleSignInAccount")) {
                try {
                    GoogleSignInAccount account = GoogleSignIn.getSignedInAccountFromIntent(result.getData()).getResult(ApiException.class);
                    email = account.getEmail();
                    mode.set(4);
                    sendLoginRequest();
                } catch (ApiException e) {
                    Toasty.warning(context, "Oops, something went wrong. Please try again or manually type in an email address!", Toast.LENGTH_LONG).show();
                    FirebaseCrashlytics.getInstance().log("activityResult" + result.getResultCode());
                    FirebaseCrashlytics.getInstance().recordException(e);
                    ReaderUtils.logDebug("OB3LoginActivity", "signInResult:failed code=" + e.getStatusCode());
                }
            } else {
                Toasty.warning(context, "Oops, something went wrong. Please try again or manually type in an email address!", Toast.LENGTH_LONG).show();
                FirebaseCrashlytics.getInstance().log("activityResult Something Really Went Wrong - Investigate OB3Login Activity");
                FirebaseCrashlytics.getInstance().recordException(new RuntimeException());
            }
        }
    }

    /**
     * RESULT_OK with LOGIN=0 tells the caller the screen was closed without signing in, as against
     * LOGIN=1 from onLoginResponse.
     */
    private void onCloseClick(View view) {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("LOGIN", 0);
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }

    /**
     * One button serves both steps. Mode 1 validates the email before asking for a code, and mode
     * 2 checks the code length before verification. The code is trimmed only for that check, so "
     * 1234 " passes and is sent with its spaces. In modes 3 and 4 the request goes out without
     * checks.
     */
    private void onSignUpClick(View view) {
        bypassCode = 0;
        email = emailField.getText().toString();
        verificationCode = codeField.getText().toString();
        if (mode.get() == 1) {
            if (email.isEmpty()) {
                Toasty.warning(context, "Email address cannot be empty").show();
                emailField.requestFocus();
                return;
            }
            if (!ReaderUtils.isValidEmail(email)) {
                Toasty.warning(context, "Email address is not valid").show();
                emailField.requestFocus();
                return;
            }
        } else if (mode.get() == 2) {
            // The code field is disabled during the check and re-enabled if the check fails;
            // sendLoginRequest disables both fields again before sending.
            codeField.setEnabled(false);
            if (verificationCode.trim().length() != 4) {
                Toasty.warning(context, "Please enter a valid verification code").show();
                codeField.requestFocus();
                codeField.setEnabled(true);
                return;
            }
        }
        sendLoginRequest();
    }

    /**
     * The literature database is initialised with this activity before SyncManager starts syncAll.
     */
    private void syncAfterLogin() {
        LiteratureDatabase.getInstance().init(this);
        SyncManager.getInstance(context).syncAll();
    }

    /**
     * Called from the short-lived thread started in onLoginResponse; it only hands syncAfterLogin
     * to the main thread, so the worker thread itself does no sync work.
     */
    private void syncOnUiThread() {
        runOnUiThread(this::syncAfterLogin);
    }

    /**
     * Setting mode 1 again with the stored email asks the server for a fresh code. The resend row
     * reacts only after the countdown has enabled it.
     */
    private void onResendCodeClick(View view) {
        mode.set(1);
        sendLoginRequest();
    }

    /**
     * Every reply first re-enables input and resets accountId to 0, so a mode 3 request carries
     * only an id set by the CodeMatched branch below.
     */
    private void onLoginResponse(String response) {
        setLoadingVisible(Boolean.FALSE);
        emailField.setEnabled(true);
        codeField.setEnabled(true);
        accountId = 0;
        // Modes 3 and 4 expect a JSON array whose first object has id, email and nickname; these
        // are stored as the account and the activity finishes. Malformed JSON or a missing key
        // lands in the JSONException branch, which shows a warning and keeps the screen open in
        // the same mode.
        if (mode.get() == 3 || mode.get() == 4) {
            ReaderUtils.logDebug("OB3LoginActivity", "runOnlineAction: " + response);
            try {
                JSONArray jsonArray = new JSONArray(response);
                JSONObject jsonObject = jsonArray.getJSONObject(0);
                int id = jsonObject.getInt("id");
                String accountEmail = jsonObject.getString("email");
                String nickname = jsonObject.getString("nickname");
                ReaderUtils.saveIntPref(context, "account_id", id);
                ReaderUtils.saveStringPref(context, "email", accountEmail);
                ReaderUtils.saveStringPref(context, "nickname", nickname);
                // A nickname of one character or less counts as unset and gets the generic
                // greeting.
                if (nickname.length() > 1) {
                    String message = "Welcome back " + nickname + "!";
                    Toasty.success(context, message).show();
                } else {
                    String message = "Signed in!";
                    Toasty.success(context, message).show();
                }
                Thread loadThread = new Thread(this::syncOnUiThread);
                loadThread.start();
                Intent resultIntent = new Intent();
                resultIntent.putExtra("LOGIN", 1);
                setResult(Activity.RESULT_OK, resultIntent);
                finish();
                ReaderUtils.logDebug("OB3LoginActivity", "runOnlineAction: account_id = " + id);
            } catch (JSONException e) {
                Toasty.warning(context, "Error, please try again...", Toast.LENGTH_SHORT, true).show();
                e.printStackTrace();
            }
        } else {
            // Otherwise the reply is a plain-text status matched in this order. CodeSent switches
            // to mode 2, shows the code field and locks the resend row behind a 5 s countdown.
            if (response.contains("CodeSent")) {
                Toasty.success(context, "Please check your email for the verification code. Do not forget your spam folders!").show();
                codeField.setVisibility(View.VISIBLE);
                signUpButton.setText(R.string.validate_code);
                mode.set(2);
                resendLayout.setVisibility(View.VISIBLE);
                resendLayout.setEnabled(false);
                resendTimerText.setVisibility(View.VISIBLE);
                resendLayout.setAlpha(0.5f);
                resendLayout.setOnClickListener(this::onResendCodeClick);
                // Ticks about once a second with the remaining milliseconds, and l / 1000
                // truncates, so 4300 ms left shows "( 4 )". onFinish then enables the row and
                // restores full opacity.
                new CountDownTimer(5000, 1000) {
                    @Override
                    public void onTick(long l) {
                        String count = "( " + (l / 1000) + " )";
                        resendTimerText.setText(count);
                    }

                    @Override
                    public void onFinish() {
                        resendTimerText.setText("");
                        resendTimerText.setVisibility(View.GONE);
                        resendLayout.setEnabled(true);
                        resendLayout.setAlpha(1f);
                    }
                }.start();
            } else if (response.contains("CodeSendError")) {
                Toasty.warning(context, "Error. If error persists, contact developers or simply skip this step!", Toast.LENGTH_SHORT, true).show();
                emailField.requestFocus();
                emailField.setEnabled(true);
            } else if (response.contains("CodeMisMatched")) {
                Toasty.warning(context, "The verification code is not valid!", Toast.LENGTH_SHORT, true).show();
                codeField.requestFocus();
                codeField.setEnabled(true);
            } else if (response.startsWith("CodeMatched")) {
                try {
                    accountId = Integer.parseInt(response.substring(11));
                    ReaderUtils.saveIntPref(context, "account_id", accountId);
                    ReaderUtils.saveStringPref(context, "email", email);
                    mode.set(3);
                    sendLoginRequest();
                } catch (NumberFormatException nfe) {
                    Toasty.warning(context, "An error occurred, contact developers!", Toast.LENGTH_LONG).show();
                    nfe.printStackTrace();
                }
                ReaderUtils.logDebug("OB3LoginActivity", response);
            } else {
                // Any other reply text is shown to the user as it is.
                Toasty.warning(context, response, Toast.LENGTH_SHORT, true).show();
            }
        }
    }

    /**
     * A network or HTTP failure leaves the mode unchanged, so pressing the button again repeats
     * the same step.
     */
    private void onLoginError(VolleyError error) {
        setLoadingVisible(Boolean.FALSE);
        emailField.setEnabled(true);
        codeField.setEnabled(true);
        Toasty.warning(context, "Error, please try again...", Toast.LENGTH_SHORT, true).show();
        ReaderUtils.logDebug("OB3LoginActivity", "runOnlineAction: " + error);
    }

    /**
     * A Google account that is already signed in presets the email and mode 4. The sign-in intent
     * is launched in every case, and a successful result in onSignInResult overwrites both values.
     */
    private void onGoogleSignInClick(GoogleSignInClient googleSignInClient, View view) {
        if (ReaderUtils.isClickTooSoon(context)) {
            return;
        }
        GoogleSignInAccount acct = GoogleSignIn.getLastSignedInAccount(OB3LoginActivity.this);
        if (acct != null) {
            email = acct.getEmail();
            mode.set(4);
            ReaderUtils.logDebug("OB3LoginActivity", "activityResult " + email);
        }
        Intent signInIntent = googleSignInClient.getSignInIntent();
        signInLauncher.launch(signInIntent);
    }

    /**
     * Disables both fields and shows the loading overlay until onLoginResponse or onLoginError
     * re-enables them. The parameters are gathered later in getParams, so accountId, email,
     * verificationCode and mode must already hold the values for this step.
     */
    private void sendLoginRequest() {
        ReaderUtils.logDebug("OB3LoginActivity", "runOnlineAction");

        emailField.setEnabled(false);
        codeField.setEnabled(false);

        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                "https://backend.example/android/1/login.php",
                this::onLoginResponse,
                this::onLoginError) {
            @Override
            protected Map<String, String> getParams() {

                // below line we are creating a map for storing
                // our values in key and value pair.
                Map<String, String> params = new HashMap<String, String>();

                // on below line we are passing our key
                // and value pair to our parameters.
                params.put("serversecret", "YOUR_SERVER_SECRET");
                params.put("account_id", String.valueOf(accountId));
                params.put("email", email);
                params.put("verificationcode", verificationCode);
                params.put("mode", mode.toString());
                params.put("bypassverificationcode", String.valueOf(bypassCode));

                // at last we are returning our params.
                return params;
            }
        };
        setLoadingVisible(Boolean.TRUE);
        RequestQueueManager.getInstance(context).addRequest(stringRequest);
    }

    /**
     * The options request the email scope, since onSignInResult and onGoogleSignInClick read the
     * account's email.
     */
    private void setupGoogleSignIn() {
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();
        GoogleSignInClient googleSignInClient = GoogleSignIn.getClient(this, gso);
        SignInButton normalSignInButton = findViewById(R.id.sign_in_button);
        normalSignInButton.setColorScheme(SignInButton.COLOR_DARK);
        normalSignInButton.setSize(SignInButton.SIZE_STANDARD);
        // The second setSize call replaces the first, so the button is drawn in the wide size.
        normalSignInButton.setSize(SignInButton.SIZE_WIDE);
        normalSignInButton.setOnClickListener(view -> onGoogleSignInClick(googleSignInClient, view));
    }

    /**
     * Hiding makes the overlay INVISIBLE, which keeps its layout space, while the animation
     * becomes GONE.
     */
    void setLoadingVisible(Boolean visible) {
        LinearLayout linearLayout = findViewById(R.id.linearLayoutOverlay);
        LottieAnimationView animationView = findViewById(R.id.lottieAnimation);
        if (visible) {
            linearLayout.setVisibility(View.VISIBLE);
            animationView.setVisibility(View.VISIBLE);
        } else {
            linearLayout.setVisibility(View.INVISIBLE);
            animationView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ob_login);
        context = this;
        setLoadingVisible(Boolean.FALSE);

        // registerForActivityResult has to be called while the activity is being created, before
        // it is started, so the launcher is made here and used later by the Google button.
        signInLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onSignInResult);

        // 1: email entry, 2: code entry, 3: code verified, 4: Google account
        mode = new AtomicInteger(1);

        signUpButton = findViewById(R.id.buttonSignUp);
        emailField = findViewById(R.id.editTextEmailAddress);
        codeField = findViewById(R.id.editVerificationCode);

        resendTimerText = findViewById(R.id.tvResendTime);
        resendLayout = findViewById(R.id.llResendCode);

        ImageView imageView = findViewById(R.id.imageViewCross);
        imageView.setOnClickListener(this::onCloseClick);
        // Any edit to the email, even after a code was sent, goes back to mode 1 and hides the
        // code field and resend row, so the next press requests a code for the edited address.
        emailField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                ReaderUtils.logDebug("OB3LoginActivity", "afterTextChanged");
                mode.set(1);
                signUpButton.setText("Email Sign Up");
                codeField.setVisibility(View.INVISIBLE);
                resendLayout.setVisibility(View.GONE);
            }
        });
        signUpButton.setOnClickListener(this::onSignUpClick);
        setupGoogleSignIn();
    }
}
