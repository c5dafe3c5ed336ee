package app.singletons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import app.AppState;
import app.cynovia.data.SkuProduct;
import app.cynovia.reader.extras.AnalyticsEvent;
import app.cynovia.reader.extras.ReaderUtils;

import com.android.billingclient.api.BillingClient;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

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
        EventBus.getDefault().register(this);
    }

    private final List<String> billing = new ArrayList<>();

    @Subscribe
    public void onEvent(AnalyticsEvent e) {
        if (e.name.equals("BILLING") && !e.category.equals("SKU_REFRESHED")) billing.add(e.category);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static String monthsFromNow(int months) {
        Calendar expiry = Calendar.getInstance();
        expiry.add(Calendar.MONTH, months);
        return ReaderUtils.formatDateFromSeconds(String.valueOf(expiry.getTimeInMillis() / 1000));
    }

    private static SkuProduct product(String sku) {
        return BillingManager.getInstance().findProduct(sku);
    }

    @After
    public void backToUnpaid() {
        EventBus.getDefault().unregister(this);
        BillingClient.resetForTest();
        BillingManager.getInstance().startBillingConnection(context);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void purchasesAreAcknowledgedOrConsumedAndEveryOutcomeIsPosted() {
        for (SkuProduct p : BillingManager.getInstance().getProducts())
            assertTrue(p.sku, p.price != null && !p.purchased);

        String monthly = BillingClient.completePurchaseForTest("monthly", "ORDER-M").getPurchaseToken();
        idle();
        assertEquals(List.of(monthly), BillingClient.acknowledgedTokensForTest());
        assertEquals(monthsFromNow(1), product("monthly").expiry);
        assertEquals(List.of("PURCHASED"), billing);

        String lifetime = BillingClient.completePurchaseForTest("lifetime", "ORDER-L").getPurchaseToken();
        idle();
        assertEquals(List.of(lifetime), BillingClient.consumedTokensForTest());
        assertTrue(product("lifetime").purchased);
        assertEquals("Never", product("lifetime").expiry);

        BillingClient.deliverResultForTest(BillingClient.BillingResponseCode.USER_CANCELED);
        BillingClient.deliverResultForTest(BillingClient.BillingResponseCode.ERROR);
        idle();
        assertEquals(List.of("PURCHASED", "PURCHASED", "USER_CANCELLED", "ERROR"), billing);
    }

    @Test
    public void aRelaunchRestoresOnlyTheSubscriptionBought() {
        assertFalse(ReaderUtils.isPremiumUser(context));
        BillingClient.completePurchaseForTest("monthly", "ORDER-M");
        idle();
        BillingManager.getInstance().startBillingConnection(context);
        idle();
        assertTrue(ReaderUtils.isPremiumUser(context));
        assertEquals(monthsFromNow(1), product("monthly").expiry);
        assertFalse(product("quarterly").purchased);
        assertFalse(product("annual").purchased);
        assertFalse(ReaderUtils.getBooleanPref(context, "annualPURCHASED"));
    }
}
