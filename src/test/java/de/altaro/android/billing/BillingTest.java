/*
 * Robolectric tests that start each billing process through the fixture's sdk and record every
 * billing callback as a string of kind, process type, response code and, for purchase and p4s, the
 * message. Tests wait with SdkFixture.idleUntil until the record grows and then check entries by
 * position, so each test relies on the order in which callbacks arrive. setUp registers the
 * recorder globally after the device is registered, and tearDown removes it before the fixture
 * closes.
 */
package de.altaro.android.billing;

import android.app.Activity;

import de.altaro.android.billing.event.BillingEvent;
import de.altaro.android.billing.event.BillingListener;
import de.altaro.android.billing.model.P4sModel;
import de.altaro.android.billing.util.Base64;
import de.altaro.android.billing.util.IabResult;
import de.altaro.android.sdk.SdkFixture;
import de.altaro.android.sdk.util.SdkUtil;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Billing set up through {@link de.altaro.android.sdk.MyPassSdk} for each store, reaching the unpaid answers of
 * the store stand-ins and of the P4S stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    /**
     * Copy-on-write, so callbacks can add entries while the test thread polls the list inside
     * idleUntil.
     */
    private final List<String> results = new CopyOnWriteArrayList<>();
    /**
     * Entries read like "pending GOOGLE_PLAY 3"; for purchase and p4s entries the tests compare
     * only a prefix.
     */
    private final BillingListener recorder = new BillingListener() {
        @Override
        public void setupFinished(BillingEvent event, IabResult result) {
            results.add("setup " + event.getType() + " " + result.getResponseCode());
        }

        @Override
        public void pendingFinished(BillingEvent event, IabResult result) {
            results.add("pending " + event.getType() + " " + result.getResponseCode());
        }

        @Override
        public void purchaseFinished(BillingEvent event, IabResult result) {
            results.add("purchase " + event.getType() + " " + result.getResponseCode() + " " + result.getMessage());
        }

        @Override
        public void p4sFinished(BillingEvent event, IabResult result) {
            results.add("p4s " + event.getType() + " " + result.getResponseCode() + " " + result.getMessage());
        }
    };

    private SdkFixture fixture;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        fixture = new SdkFixture(false);
        fixture.registerDevice();
        // setup() takes the activity through create, start and resume, so the billing processes
        // get a live Activity.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        fixture.sdk.addGlobalBillingListener(recorder);
    }

    @After
    public void tearDown() {
        fixture.sdk.removeGlobalBillingListener(recorder);
        fixture.close();
    }

    @Test
    public void googlePlayWithoutBillingServiceFailsAndP4sRefusesItsReceipt() {
        fixture.sdk.setBillingProcess(activity, "cHVibGljIGtleQ==");
        BillingProcess google = fixture.sdk.getBillingProcess();
        // Setup does not succeed here, yet the purchase flow below still reports through the
        // listener.
        assertFalse(google.isSetupSuccessfully());

        SdkUtil.setP4sData(google);
        google.startPurchaseFlow("de.caldetix.lokin.plus.month");
        // Read without waiting, so this pending entry is recorded during startPurchaseFlow itself.
        assertEquals("pending GOOGLE_PLAY 3", results.get(0));

        // as after a purchase at Google Play
        google.getBillingModel().setProductId("de.caldetix.lokin.plus.month");
        // The receipt is filled by hand on the process's own P4S model: the JSON, its Base64 form,
        // a signature and the product type.
        P4sModel receipt = google.getBillingModel().getP4sModel();
        receipt.setSignedReceiptJson("{\"productId\":\"de.caldetix.lokin.plus.month\"}");
        receipt.setSignedReceiptBase64(Base64.encode(receipt.getSignedReceiptJson().getBytes()));
        receipt.setSignature("c2lnbmF0dXJl");
        receipt.setProductType("subs");
        google.startP4sMigration(receipt);

        // The P4S answer arrives later, so the test waits for a second entry.
        SdkFixture.idleUntil("P4S answer", () -> results.size() > 1);
        assertTrue(results.get(1), results.get(1).startsWith("p4s GOOGLE_PLAY 6 RECEIPT_INVALID"));
        // kept to be sent again
        assertTrue(fixture.session.getP4sModelMap().has("de.caldetix.lokin.plus.month"));
    }

    @Test
    public void amazonSetsUpForTheSandboxUserWhoseFailedPurchaseIsReported() {
        fixture.sdk.setAmazonBillingProcess(activity, "amazon-app-key");
        // Waits for the exact setup entry with code 0 before it checks the session.
        SdkFixture.idleUntil("Amazon setup", () -> results.contains("setup AMAZON 0"));
        assertTrue(fixture.session.isSubscriptionAvailable());

        fixture.sdk.getBillingProcess(BillingProcessType.AMAZON).startPurchaseFlow("de.caldetix.lokin.plus.month");

        SdkFixture.idleUntil("Amazon purchase", () -> results.size() > 1);
        // Index 1 holds only if the setup entry was the only one recorded before the purchase
        // answer.
        assertTrue(results.get(1), results.get(1).startsWith("purchase AMAZON 6"));
    }

    @Test
    public void ipxStatusOfAnUnpaidProductIsNotSubscribed() {
        fixture.sdk.setIpxBillingProcess(activity);
        // Besides the global recorder, the same listener is added to the IPX process itself.
        fixture.sdk.getBillingProcess(BillingProcessType.IPX).addBillingListener(recorder);

        fixture.sdk.getIpxBillingProcessInterface().callGetProductStatus("lokin-plus-month");

        SdkFixture.idleUntil("IPX status", () -> !results.isEmpty());
        // The status query answers through purchaseFinished, with code 6 and NOT_SUBSCRIBED.
        assertTrue(results.get(0), results.get(0).startsWith("purchase IPX 6 NOT_SUBSCRIBED"));
    }
}
