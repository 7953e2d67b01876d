/*
 * Stand-in for Amazon In-App Purchasing v1 (in-app-purchasing-1.0.3.jar, not served here). There is no Amazon
 * Appstore, so it answers as the SDK's sandbox with a user who bought nothing: the user id is given, the purchase
 * updates hold no receipts and every purchase request fails. Answers reach the registered observer on the main
 * thread.
 */
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public final class PurchasingManager {

    private static final String USER_ID = "sandbox-" + UUID.randomUUID();
    private static final AtomicInteger REQUESTS = new AtomicInteger();
    private static volatile BasePurchasingObserver observer;

    private PurchasingManager() {
    }

    public static void registerObserver(final BasePurchasingObserver purchasingObserver) {
        observer = purchasingObserver;
        post(new Runnable() {
            @Override
            public void run() {
                purchasingObserver.onSdkAvailable(true);
            }
        });
    }

    public static String initiateGetUserIdRequest() {
        final String requestId = nextRequestId();
        post(new Runnable() {
            @Override
            public void run() {
                observer.onGetUserIdResponse(new GetUserIdResponse(requestId,
                        GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL, USER_ID));
            }
        });
        return requestId;
    }

    public static String initiatePurchaseUpdatesRequest(Offset offset) {
        final String requestId = nextRequestId();
        post(new Runnable() {
            @Override
            public void run() {
                observer.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(requestId,
                        PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL, USER_ID,
                        Collections.<Receipt>emptySet(), Collections.<String>emptySet(), false, Offset.BEGINNING));
            }
        });
        return requestId;
    }

    public static String initiatePurchaseRequest(String sku) {
        final String requestId = nextRequestId();
        post(new Runnable() {
            @Override
            public void run() {
                observer.onPurchaseResponse(new PurchaseResponse(requestId, USER_ID, null,
                        PurchaseResponse.PurchaseRequestStatus.FAILED));
            }
        });
        return requestId;
    }

    private static String nextRequestId() {
        return String.valueOf(REQUESTS.incrementAndGet());
    }

    private static void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }
}
