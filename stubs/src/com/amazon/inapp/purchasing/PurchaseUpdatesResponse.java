/*
 * Stand-in for Amazon In-App Purchasing v1 (in-app-purchasing-1.0.3.jar, not served here): one page of the user's
 * purchase updates.
 */
package com.amazon.inapp.purchasing;

import java.util.Set;

public final class PurchaseUpdatesResponse {

    public enum PurchaseUpdatesRequestStatus {
        SUCCESSFUL,
        FAILED
    }

    private final String requestId;
    private final PurchaseUpdatesRequestStatus status;
    private final String userId;
    private final Set<Receipt> receipts;
    private final Set<String> revokedSkus;
    private final boolean more;
    private final Offset offset;

    PurchaseUpdatesResponse(String requestId, PurchaseUpdatesRequestStatus status, String userId,
                            Set<Receipt> receipts, Set<String> revokedSkus, boolean more, Offset offset) {
        this.requestId = requestId;
        this.status = status;
        this.userId = userId;
        this.receipts = receipts;
        this.revokedSkus = revokedSkus;
        this.more = more;
        this.offset = offset;
    }

    public String getRequestId() {
        return requestId;
    }

    public PurchaseUpdatesRequestStatus getPurchaseUpdatesRequestStatus() {
        return status;
    }

    public String getUserId() {
        return userId;
    }

    public Set<Receipt> getReceipts() {
        return receipts;
    }

    public Set<String> getRevokedSkus() {
        return revokedSkus;
    }

    public boolean isMore() {
        return more;
    }

    public Offset getOffset() {
        return offset;
    }
}
