/*
 * Hands out one BillingProcess per distinct BillingProcessData and keeps each in a static map, so
 * repeated requests for equal data get the same instance until it is removed. getBillingProcess
 * checks its input, returns a cached process when one exists, and otherwise builds a Google Play,
 * IPX or Amazon process from the type, or a do-nothing process for any other type. Processes in
 * this package call removeBillingProcess, for example from onDestroy, so the next request builds a
 * fresh instance.
 */
package de.altaro.android.billing.internal;

import android.content.Intent;
import android.text.TextUtils;

import de.dalrelor.logger.Level;
import de.altaro.android.billing.BillingProcess;
import de.altaro.android.billing.BillingProcessData;
import de.altaro.android.billing.BillingProcessType;
import de.altaro.android.billing.event.BillingListener;
import de.altaro.android.billing.model.BillingModel;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * BillingProcessFactory
 * <p/>
 * <ul>
 * <li>Build/return billing process based on BillingProcessData</li>
 * <li>Caches a single process per BillingProcessData</li>
 * </ul>
 */
public final class BillingProcessFactory {

    private final static String TAG = BillingProcessFactory.class.getSimpleName();

    /**
     * Static and shared by every caller of the single factory instance; lookups and removals go
     * through HashMap, so they match keys by BillingProcessData equals and hashCode, not by object
     * identity.
     */
    private static final Map<BillingProcessData, BillingProcess> billingProcesses = new HashMap<>();

    private BillingProcessFactory() {
        // singleton pattern
    }

    /**
     * The holder class is initialised by the JVM on the first call here, so the one instance is
     * created lazily and exactly once.
     */
    public static BillingProcessFactory getInstance() {
        return BillingProcessFactoryHolder.INSTANCE;
    }

    /**
     * @return an instance of BillingProcess that maps to its type
     */
    public BillingProcess getBillingProcess(final BillingProcessData data) {

        // Rejected up front because a null key would otherwise be cached and switched on.
        if (data == null) {
            throw new IllegalArgumentException("null BillingProcessData given to BillingProcessFactory ");
        }

        // A hit skips construction entirely, so type-specific validation below runs only the first
        // time a given data value is seen.
        BillingProcess billingProcess = billingProcesses.get(data);

        if (billingProcess != null) {
            LogUtil.log(Level.DEBUG, "BillingProcess retrieved from cache");
        } else {
            switch (data.getType()) {
                case GOOGLE_PLAY:
                    // Google Play needs both an activity and a non-empty key, because the key
                    // becomes the public key of the BillingModel that GoogleBillingProcess hands
                    // to its IabHelper.
                    if (data.getReceiverActivity() == null || TextUtils.isEmpty(data.getKey())) {
                        throw new IllegalArgumentException("Invalid data provided for instantiating GoogleBillingProcess");
                    }
                    billingProcess = new GoogleBillingProcess(data.getReceiverActivity(), new BillingModel(data.getKey()));
                    break;
                case IPX:
                    // No check is made here; the IpxBillingProcess constructor itself throws
                    // IllegalArgumentException when the receiver activity is null.
                    billingProcess = new IpxBillingProcess(data.getReceiverActivity());
                    break;
                case AMAZON:
                    billingProcess = new AmazonBillingProcess(data.getReceiverActivity(), data.getKey());
                    break;
                // Any type without its own case, such as UNSPECIFIED, gets a process whose
                // operations do nothing.
                default:
                    billingProcess = new VoidBillingProcess();
                    break;
            }

            // The process is cached only after construction succeeds, so data that made a
            // constructor throw leaves no entry behind.
            billingProcesses.put(data, billingProcess);
        }

        return billingProcess;
    }

    // package private so that the billing processes of this package can remove themselves
    void removeBillingProcess(final BillingProcessData billingProcessData) {
        // A null key is ignored; VoidBillingProcess and IpxBillingProcess both return null from
        // getBillingProcessData, so passing their data here removes nothing.
        if (billingProcessData != null) {
            billingProcesses.remove(billingProcessData);
        }
    }

    /**
     * Intentially private to be usable by this instance only. Used as initial return value if the process type is
     * unknown.
     */
    private static class VoidBillingProcess extends BillingProcess {

        /**
         * Reports UNSPECIFIED as its type; every override below returns false, an empty list or
         * null, or does nothing.
         */
        private VoidBillingProcess() {
            super(BillingProcessType.UNSPECIFIED);
        }

        @Override
        public boolean isSubscriptionAvailable() {
            return false;
        }

        @Override
        public List<BillingListener> getBillingListener() {
            return Collections.emptyList();
        }

        @Override
        public void addBillingListener(BillingListener billingListener) {

        }

        @Override
        public void removeBillingListener(BillingListener billingListener) {

        }

        @Override
        public boolean isSubscriptionSupported() {
            return false;
        }

        @Override
        public void onDestroy() {

        }

        @Override
        public void onPurchaseResult(int requestCode, int resultCode, Intent data) {

        }

        @Override
        public void startPurchaseFlow(String productInStore) {

        }

        @Override
        public void setup() {

        }

        @Override
        public BillingProcessData getBillingProcessData() {
            return null;
        }
    }

    private static class BillingProcessFactoryHolder {
        private static final BillingProcessFactory INSTANCE = new BillingProcessFactory();
    }


}
