package de.altaro.android.billing;

/**
 * The stores a {@link BillingProcess} can sell through. UNSPECIFIED stands for a store the SDK does not know.
 */
public enum BillingProcessType {
    GOOGLE_PLAY,
    AMAZON,
    IPX,
    UNSPECIFIED
}
