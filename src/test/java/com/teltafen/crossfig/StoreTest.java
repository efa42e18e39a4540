/*
 * Tests hint purchases through two store paths chosen by the recorded installer package. One is a
 * bound billing service offering four priced packs, and the other is a purchasing listener read
 * out of PuzzleActivity by reflection. Each test sets the installer before opening a screen. The
 * totals in the messages add the bought pack to the 5 daily hints awarded on first opening.
 */
package com.teltafen.crossfig;

import static com.teltafen.crossfig.Ui.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.internal.model.PurchaseUpdatesResponseBuilder;
import com.amazon.device.iap.internal.model.ReceiptBuilder;
import com.amazon.device.iap.internal.model.UserDataBuilder;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.RequestId;
import com.android.vending.billing.BillingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    /**
     * Pack SKUs are this prefix followed by the hint count, so the 40-hint pack is SKU + 40.
     */
    private static final String SKU = "com.teltafen.crossfig.hint";

    private Application m_app;

    @Before
    public void setUp() {
        runTasksInline();
        m_app = RuntimeEnvironment.getApplication();
    }

    private void installedBy(String installer) {
        m_app.getPackageManager().setInstallerPackageName(m_app.getPackageName(), installer);
    }

    // Google Play as the installer, its billing service the stand-in
    private BillingService googlePlay() {
        // Robolectric's package manager then reports this package as the installer of the app.
        installedBy("com.android.vending");
        Map<String, String> prices = new LinkedHashMap<String, String>();
        prices.put(SKU + 15, "$0.99");
        prices.put(SKU + 40, "$1.99");
        prices.put(SKU + 100, "$3.99");
        prices.put(SKU + 250, "$7.99");
        // The four packs go into a LinkedHashMap in the order the store popup is checked to list
        // them.
        BillingService service = new BillingService(m_app, prices);
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        bind.setPackage("com.android.vending");
        // Binding the billing intent now connects to this service object.
        shadowOf(m_app).setComponentNameAndServiceForBindServiceForIntent(
            bind, new ComponentName("com.android.vending", "BillingService"), service);
        return service;
    }

    @Test
    public void hintButtonOpensTheStoreWithFourPacks() {
        googlePlay();
        PuzzleActivity activity = open(0, "Easy").get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.hint_button).getVisibility());
        tap(activity.findViewById(R.id.hint_button));

        assertEquals("\u00D75 current hints", text(inPopup(R.id.unused_hints)));
        int[] entries = {R.id.store_entry_1, R.id.store_entry_2, R.id.store_entry_3, R.id.store_entry_4};
        String[] packs = {"15 hints", "40 hints", "100 hints", "250 hints"};
        String[] prices = {"$0.99", "$1.99", "$3.99", "$7.99"};
        for (int i = 0; i < 4; i++) {
            View entry = inPopup(entries[i]);
            assertEquals("\u00D7" + packs[i].split(" ")[0], text(entry.findViewById(R.id.buy_hints)));
            assertEquals("(" + packs[i] + ")", text(entry.findViewById(R.id.buy_text)));
            assertEquals(prices[i], text(entry.findViewById(R.id.buy_price)));
        }

        tap(inPopup(R.id.store_entry_2));
        // Tapping a pack starts the purchase through an intent sender.
        assertNotNull(shadowOf(activity).getLastIntentSenderRequest());
    }

    @Test
    public void boughtPackIsConsumedOnResumeAndLasts() {
        BillingService service = googlePlay();
        // A purchase made before the screen opens is found and consumed on resume, giving 5 plus
        // 40, or 45 hints.
        service.buy(SKU + 40);
        open(0, "Easy");
        assertEquals("Paid Hints", alertTitle());
        assertTrue(shadowOf(alert()).getMessage().toString().contains("bought 40 hints, giving you a total of 45"));

        AlertDialog paid = alert();
        PuzzleActivity activity = open(0, "Easy").get();
        // A second opening shows no new dialog, so the pack was not counted twice.
        assertSame(paid, alert());    // consumed once
        tap(activity.findViewById(R.id.hint_button));
        assertEquals("\u00D745 current hints", text(inPopup(R.id.unused_hints)));
        // Forty-five paid hints keep the advert.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());
    }

    @Test
    public void twoHundredFiftyPaidHintsRemoveTheAdvertForGood() {
        googlePlay().buy(SKU + 250);
        PuzzleActivity activity = open(0, "Easy").get();
        // Two hundred fifty paid hints hide the advert.
        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());

        // With the installer cleared, the advert stays hidden on the chooser and on another puzzle
        // too.
        installedBy(null);
        ChooseActivity chooser = Robolectric.buildActivity(ChooseActivity.class).setup().get();
        assertEquals(View.GONE, chooser.findViewById(R.id.adView).getVisibility());
        activity = open(1, "Easy").get();
        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
    }

    @Test
    public void amazonPurchaseUpdateAddsItsHints() throws Exception {
        installedBy("com.amazon.venezia");
        PuzzleActivity activity = open(0, "Easy").get();
        // Reflection reaches the private listener field so the test can feed it a response
        // directly.
        Field purchase = PuzzleActivity.class.getDeclaredField("m_purchase");
        purchase.setAccessible(true);
        PurchasingListener store = (PurchasingListener)purchase.get(activity);

        PurchaseUpdatesResponse response = new PurchaseUpdatesResponseBuilder()
            .setRequestId(new RequestId())
            .setRequestStatus(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL)
            .setUserData(new UserDataBuilder().setUserId("user").setMarketplace("US").build())
            .setReceipts(Collections.singletonList(new ReceiptBuilder().setReceiptId("r1")
                .setSku(SKU + 100).setProductType(ProductType.CONSUMABLE).setPurchaseDate(new Date()).build()))
            .setHasMore(false)
            .build();
        // The listener receives one successful update with a single consumable receipt for the
        // 100-hint pack.
        store.onPurchaseUpdatesResponse(response);
        // Runs work the listener posted to the main looper, such as showing the dialog, before the
        // checks.
        ShadowLooper.idleMainLooper();
        assertEquals("Paid Hints", alertTitle());
        // Five daily hints plus 100 bought gives 105.
        assertTrue(shadowOf(alert()).getMessage().toString().contains("bought 100 hints, giving you a total of 105"));
    }
}
