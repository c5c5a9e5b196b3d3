/* Stand-in for the Google Play in-app billing helper (not rebuilt here): one purchase made by IabHelper. */
package com.norvofen.union.platform;

public class Purchase {
    private final String itemType;
    private final String sku;
    private final String originalJson;
    private final String signature;

    Purchase(String itemType, String sku, String originalJson, String signature) {
        this.itemType = itemType;
        this.sku = sku;
        this.originalJson = originalJson;
        this.signature = signature;
    }

    public String getItemType() {
        return itemType;
    }

    public String getSku() {
        return sku;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    @Override
    public String toString() {
        return "PurchaseInfo(type:" + itemType + "):" + originalJson;
    }
}
