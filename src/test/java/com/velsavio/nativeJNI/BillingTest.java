/*
 * Drives whole purchases through the launcher activity against MarketBillingService and checks
 * three things: what the engine is told, what lands in SharedPreferences, and what analytics
 * records. Each test starts the game with GameTest.startGame, asks for an item through
 * cocojava.requestInAppPurchase, and waits with GameTest.await until the CocoJNI log holds the
 * expected MsetInAppResponce call. The market's switches are static, so resetMarket restores them
 * and the default locale after every test.
 */
package com.velsavio.nativeJNI;

import static com.velsavio.nativeJNI.GameTest.await;
import static com.velsavio.nativeJNI.GameTest.engineCalls;
import static com.velsavio.nativeJNI.GameTest.startGame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.android.vending.billing.MarketBillingService;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    /**
     * Captured when the test object is built, so the locale changed by the French-Canada test can
     * be put back.
     */
    private final Locale mLocale = Locale.getDefault();

    @After
    public void resetMarket() {
        MarketBillingService.setSelling(false);
        MarketBillingService.setBillingSupported(true);
        Locale.setDefault(mLocale);
    }

    private static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, 0);
    }

    private static void buy(String productId, boolean managed, int answer) throws Exception {
        // Callback 3 and self 4 only need to come back unchanged; buy("coins", false, 1), for
        // example, waits for MsetInAppResponce[1, 3, 4, coins].
        cocojava.requestInAppPurchase(productId, 3, 4, managed);
        String told = "MsetInAppResponce[" + answer + ", 3, 4, " + productId + "]";
        await(() -> engineCalls().contains(told));
    }

    @Test
    public void theUnpaidMarketCancelsAndNothingIsCounted() throws Exception {
        startGame();
        // The market is not selling by default, so the engine is told -1 and no count is stored
        // for coins.
        buy("coins", false, -1);
        assertFalse(prefs("INAPP_PURCHASED").contains("coins"));
    }

    @Test
    public void aSaleIsCountedTrackedAndAManagedItemStaysOwned() throws Exception {
        MarketBillingService.setSelling(true);
        ActivityController<? extends Activity> controller = startGame();
        buy("coins", false, 1);
        // One sale of an unmanaged item counts once, both in the running tally and in the history.
        assertEquals(1, prefs("INAPP_PURCHASED").getInt("coins", 0));
        assertEquals(1, prefs("INAPP_PURCHASED_HISTORY").getInt("coins", 0));
        assertEquals("BuyEvents/Bought/coins/1", ShadowLog.getLogsForTag("GoogleAnalyticsTracker").get(0).msg);

        buy("sword", true, 1);
        assertEquals(1, ((InAppActivity) controller.get()).isPurchaseReallyOwned("sword"));

        // Destroying and relaunching checks that ownership of the managed sword survives a
        // restart; await is needed because the owned list is reloaded beside the UI thread.
        controller.pause().stop().destroy();
        ShadowLog.clear();
        InAppActivity game = (InAppActivity) startGame().get();
        await(() -> game.isPurchaseReallyOwned("sword") == 1);
        buy("sword", true, 1);
        // Buying an already owned managed item still answers 1 but leaves INAPP_PURCHASED at 1,
        // not 2.
        assertEquals(1, prefs("INAPP_PURCHASED_OWNED").getInt("sword", 0));
        assertEquals(1, prefs("INAPP_PURCHASED").getInt("sword", 0));
    }

    @Test
    public void refusedBillingShowsHelpAndDismissingTellsTheEngineZero() throws Exception {
        MarketBillingService.setBillingSupported(false);
        // A locale with both a language and a country shows in the help link as hl=fr&dl=ca.
        Locale.setDefault(Locale.CANADA_FRENCH);
        Activity game = startGame().get();
        cocojava.requestInAppPurchase("coins", 3, 4, false);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Can't make purchases", shadowOf(dialog).getTitle().toString());
        // After the dismissal, the engine is told 0 and the activity has started a view of the
        // help link for the current locale.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        await(() -> engineCalls().contains("MsetInAppResponce[0, 3, 4, coins]"));
        assertEquals("http://market.android.com/support/bin/answer.py?answer=1050566&hl=fr&dl=ca",
                shadowOf(game).getNextStartedActivity().getDataString());
    }
}
