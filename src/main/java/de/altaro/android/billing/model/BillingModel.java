/*
 * Holds the settings for one purchase: the public key given at construction, a product id and
 * type, a consume flag and an optional P4sModel with server-side identity data. Values pass
 * through plain setters and getters with no checks. toString prints every field, including the
 * public key and the P4sModel's own toString.
 */
package de.altaro.android.billing.model;

public final class BillingModel {

    private P4sModel p4sModel;

    private String publicKey;

    private String productId;

    private String productType;

    private boolean productConsume;

    public BillingModel(String publicKey) {
        this.publicKey = publicKey;
    }

    /**
     * Chains to the one-argument constructor so the key is set the same way. With the other
     * constructor p4sModel stays null until setP4sModel is called.
     */
    public BillingModel(String publicKey, P4sModel p4sModel) {
        this(publicKey);
        this.p4sModel = p4sModel;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    public String getProductType() {
        return productType;
    }

    public void setProductType(String productType) {
        this.productType = productType;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public boolean isProductConsume() {
        return productConsume;
    }

    public void setProductConsume(boolean productConsume) {
        this.productConsume = productConsume;
    }

    public P4sModel getP4sModel() {
        return p4sModel;
    }

    public void setP4sModel(P4sModel p4sModel) {
        this.p4sModel = p4sModel;
    }

    @Override
    public String toString() {
        return "BillingModel{" +
                "publicKey='" + publicKey + '\'' +
                ", productType='" + productType + '\'' +
                ", productId='" + productId + '\'' +
                ", productConsume=" + productConsume +
                ", p4sModel=" + p4sModel +
                '}';
    }
}
