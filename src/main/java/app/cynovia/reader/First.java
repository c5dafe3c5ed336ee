/*
 * The launch screen. It counts the launch, initialises the literature database singleton, and
 * copies bundled databases from assets when they are absent. It also starts the billing
 * connection, then routes to onboarding, the PIN screen or the main screen. Routing depends on an
 * onboarding flag and on whether a stored PIN is exactly four characters long. Every route sets
 * NEW_TASK and CLEAR_TASK, so this activity does not stay behind the next screen.
 */
package app.cynovia.reader;

import static app.cynovia.reader.extras.ReaderUtils.getBooleanPref;
import static app.cynovia.reader.extras.ReaderUtils.getStringPref;
import static app.cynovia.reader.extras.ReaderUtils.incrementLaunchCount;
import static app.cynovia.reader.extras.ReaderUtils.logDebug;
import static app.cynovia.reader.extras.ReaderUtils.saveBooleanPref;

import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;

import app.cynovia.reader.extras.LiteratureDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import app.singletons.BillingManager;

public class First extends AppCompatActivity {

    /**
     * Copies each named asset to its getDatabasePath location in 1 KB chunks, skipping any file
     * that already exists, so an existing database is never overwritten. copying holds the file
     * being written so the catch block knows what to delete.
     */
    private void copyDatabasesFromAssets() {
        File copying = null;
        try {
            AssetManager am = getAssets();

            String[] dbNames = {"literature.db", "main.db"};
            for (String name : dbNames) {
                String path = getDatabasePath(name).getAbsolutePath();
                File file = new File(path);
                // Only missing files are copied, so a database already on disk keeps its contents
                // across launches.
                if (!file.exists()) {
                    copying = file;
                    byte[] buffer = new byte[1024];
                    int length;
                    InputStream is = am.open(name);
                    OutputStream os = new FileOutputStream(path);

                    // read returns -1 at end of stream, which ends the loop.
                    while ((length=is.read(buffer))>0){
                        os.write(buffer,0,length);
                    }

                    os.close();
                    os.flush();
                    is.close();
                    // Cleared once a copy finishes, so an IOException on a later asset cannot
                    // delete a completed database.
                    copying = null;
                    logDebug("FirstJava", "Copied: " + name);
                }
            }
        } catch (IOException e) {
            // A partly copied database is removed, so the next launch copies it again.
            if (copying != null) copying.delete();
            logDebug("First", "copyDatabaseFromAssets: " + e);
            e.printStackTrace();
        }
    }

    /**
     * A PIN of exactly four characters sends the user to PinActivity with the action extra 5; any
     * other length, including an empty string, goes straight to MainActivity.
     */
    private void startNextScreen() {
        //If there is a pin dont go directly
        Intent myIntent;
        if (getStringPref(this, "PIN").length() == 4) {
            myIntent = new Intent(this, PinActivity.class);
            myIntent.putExtra("action", 5);
        } else
            myIntent = new Intent(First.this, MainActivity.class);
        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(myIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Counted on each onCreate of this activity.
        incrementLaunchCount(this);

        //Copy the database at this stage
        LiteratureDatabase.getInstance().init(this);
        copyDatabasesFromAssets();
        BillingManager.getInstance().startBillingConnection(this);

        // requestWindowFeature must come before setContentView, or Android throws an
        // AndroidRuntimeException.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_first);

        // Until the onboarding-complete flag is true, every launch goes to AllAboardActivity
        // instead of the PIN or main screen.
        boolean isAppOnBoard = getBooleanPref(this, "isAppOnBoardingComplete");
        if (!isAppOnBoard) {
            Intent myIntent = new Intent(this, AllAboardActivity.class);
            myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            //Show on boarding and save it
            saveBooleanPref(this, "isAppOnBoarding", true);
            startActivity(myIntent);
        } else {
            startNextScreen();
        }
    }
}
