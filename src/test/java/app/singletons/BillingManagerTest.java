package app.singletons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import app.AppState;
import app.cynovia.reader.extras.ReaderUtils;

import com.android.billingclient.api.BillingClient;

import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void connect() {
        AppState.fresh(context, AppState.CLOSED_PORT);
        BillingClient.resetForTest();
        BillingManager.getInstance().startBillingConnection(context);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void backToUnpaid() {
        BillingClient.resetForTest();
        BillingManager.getInstance().startBillingConnection(context);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void freeByDefaultAndPremiumAfterAPurchase() {
        assertFalse(ReaderUtils.isPremiumUser(context));
        assertFalse(BillingManager.getInstance().findProduct("annual").purchased);

        BillingClient.completePurchaseForTest("annual", "ORDER-1");
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(ReaderUtils.isPremiumUser(context));
        Calendar expiry = Calendar.getInstance();
        expiry.add(Calendar.MONTH, 12);
        assertEquals(ReaderUtils.formatDateFromSeconds(String.valueOf(expiry.getTimeInMillis() / 1000)),
                ReaderUtils.getStringPref(context, "annualEXPIRY"));
        assertTrue(ReaderUtils.getBooleanPref(context, "annualPURCHASED"));
    }
}
