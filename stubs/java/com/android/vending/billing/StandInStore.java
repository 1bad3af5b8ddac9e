// Stand-in for the store (Google Play's in-app billing service and its purchase screen): knows the
// six donation tiers as data and answers everything unpaid; only a test's markBought(sku) makes a
// tier bought. Put it on a Robolectric device with ShadowApplication's
// setComponentNameAndServiceForBindServiceForIntent (intent InAppBillingService.BIND, package
// com.android.vending); hand the purchase screen's answer back with ShadowActivity.receiveResult(
// purchaseScreen(), purchaseResultCode(), purchaseAnswer()).
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class StandInStore extends IInAppBillingService.Stub {
    private static final String[][] TIERS = {
            {"donation.tier.pixel", "Pixel Tier", "A single pixel of thanks.", "$0.99"},
            {"donation.tier.silver", "Silver Tier", "A silver coin for the codex.", "$1.99"},
            {"donation.tier.gold", "Gold Tier", "A gold bar for the codex.", "$4.99"},
            {"donation.tier.diamond", "Diamond Tier", "A diamond for the codex.", "$9.99"},
            {"donation.tier.platinum", "Platinum Tier", "A platinum bar for the codex.", "$19.99"},
            {"donation.tier.solarium", "Solarium Tier", "A solarium star for the codex.", "$49.99"},
    };

    private final Context context;
    /** Bought SKUs, each with the developer payload of its last buy request. */
    private final Map<String, String> bought = new HashMap<>();
    private String lastSku;
    private String lastPayload;
    private Intent lastScreen;

    public StandInStore(Context context) {
        this.context = context;
    }

    /** A test's own call: the tier counts as paid from now on. */
    public synchronized void markBought(String sku) {
        if (tier(sku) == null) throw new IllegalArgumentException("Unknown SKU " + sku);
        bought.put(sku, sku.equals(lastSku) ? lastPayload : "");
    }

    /** The purchase screen the last buy intent started (what ShadowActivity.receiveResult needs). */
    public synchronized Intent purchaseScreen() {
        if (lastScreen == null) throw new IllegalStateException("No buy request yet");
        return lastScreen;
    }

    /** The result code the purchase screen returns for the last buy request. */
    public synchronized int purchaseResultCode() {
        return bought.containsKey(lastSku) ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
    }

    /** The data the purchase screen returns: the purchase if the tier was marked bought. */
    public synchronized Intent purchaseAnswer() {
        purchaseScreen();
        if (!bought.containsKey(lastSku)) return new Intent().putExtra("RESPONSE_CODE", 1);
        return new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", purchaseJson(lastSku));
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 && "inapp".equals(type) ? 0 : 3;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            String[] t = tier(sku);
            if (t != null) {
                details.add(json("productId", t[0], "type", "inapp", "title", t[1],
                        "description", t[2], "price", t[3]));
            }
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", 0);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) {
        Bundle answer = new Bundle();
        if (tier(sku) == null) {
            answer.putInt("RESPONSE_CODE", 4); // item unavailable
            return answer;
        }
        lastSku = sku;
        lastPayload = developerPayload == null ? "" : developerPayload;
        lastScreen = new Intent("com.android.vending.billing.PURCHASE")
                .setPackage("com.android.vending").putExtra("sku", sku);
        answer.putInt("RESPONSE_CODE", 0);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, lastScreen,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type,
            String continuationToken) {
        ArrayList<String> items = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        for (String[] t : TIERS) {
            if (bought.containsKey(t[0])) {
                items.add(t[0]);
                data.add(purchaseJson(t[0]));
            }
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", 0);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        return answer;
    }

    private String purchaseJson(String sku) {
        return json("packageName", context.getPackageName(), "productId", sku,
                "developerPayload", bought.get(sku), "purchaseToken", "stand-in." + sku);
    }

    private static String[] tier(String sku) {
        for (String[] t : TIERS) {
            if (t[0].equals(sku)) return t;
        }
        return null;
    }

    private static String json(String... keysAndValues) {
        try {
            JSONObject o = new JSONObject();
            for (int i = 0; i < keysAndValues.length; i += 2) o.put(keysAndValues[i], keysAndValues[i + 1]);
            return o.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
