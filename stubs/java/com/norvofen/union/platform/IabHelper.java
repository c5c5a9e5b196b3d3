/*
 * Stand-in for the Google Play in-app billing helper (not rebuilt here): no store, no network.
 * Every answer is posted on the main looper. Setup succeeds, the inventory holds no purchase, and a
 * purchase flow answers unpaid ("User canceled"). Only a test's own call to approveNextPurchase()
 * makes the next purchase succeed (and its consume succeed); after that one it answers unpaid again.
 */
package com.norvofen.union.platform;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class IabHelper {
    private static final String ITEM_TYPE_INAPP = "inapp";
    private static boolean approveNextPurchase = false;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean debugLog = false;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public static class IabAsyncInProgressException extends Exception {
    }

    /* Test-only: makes the next launchPurchaseFlow answer paid. No main code calls it. */
    public static void approveNextPurchase() {
        approveNextPurchase = true;
    }

    public IabHelper(Context ctx, String base64PublicKey) {
    }

    public void enableDebugLogging(boolean enable) {
        debugLog = enable;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        answer("startSetup", new Runnable() {
            @Override
            public void run() {
                listener.onIabSetupFinished(new IabResult(0, "Setup successful."));
            }
        });
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus,
            final QueryInventoryFinishedListener listener) {
        answer("queryInventoryAsync " + moreItemSkus, new Runnable() {
            @Override
            public void run() {
                listener.onQueryInventoryFinished(new IabResult(0, "Inventory refresh successful."), new Inventory());
            }
        });
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
            final OnIabPurchaseFinishedListener listener, String extraData) {
        if (!approveNextPurchase) {
            answer("launchPurchaseFlow " + sku + ": unpaid", new Runnable() {
                @Override
                public void run() {
                    listener.onIabPurchaseFinished(new IabResult(1, "User canceled."), null);
                }
            });
            return;
        }
        approveNextPurchase = false;
        Map<String, String> info = new LinkedHashMap<String, String>();
        info.put("productId", sku);
        info.put("orderId", "LOCAL." + System.currentTimeMillis());
        info.put("developerPayload", extraData);
        info.put("purchaseToken", UUID.randomUUID().toString());
        final Purchase purchase = new Purchase(ITEM_TYPE_INAPP, sku, new JSONObject(info).toString(), "");
        answer("launchPurchaseFlow " + sku + ": paid", new Runnable() {
            @Override
            public void run() {
                listener.onIabPurchaseFinished(new IabResult(0, "Success"), purchase);
            }
        });
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
            throws IabAsyncInProgressException {
        answer("consumeAsync " + purchase.getSku(), new Runnable() {
            @Override
            public void run() {
                listener.onConsumeFinished(purchase, new IabResult(0, "Successful consume of sku " + purchase.getSku()));
            }
        });
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void disposeWhenFinished() {
        answer("disposeWhenFinished", null);
    }

    private void answer(String call, Runnable answer) {
        if (debugLog)
            Log.d("IabHelper", call);
        if (answer != null)
            handler.post(answer);
    }
}
