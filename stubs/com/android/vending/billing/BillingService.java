// Stand-in for Google Play's billing service, which can't be had here: a local
// IInAppBillingService that supports billing, lists the SKUs it is given with their prices, hands
// out a buy intent and owns nothing until a test's own call to buy() marks a SKU as bought;
// consumePurchase gives it up again.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class BillingService extends IInAppBillingService.Stub {
    private static final int RC_OK = 0;
    private static final int RC_UNAVAILABLE = 3;
    private static final int RC_NOT_OWNED = 8;

    private final Context m_context;
    private final Map<String, String> m_prices;
    private final Map<String, String> m_owned = new LinkedHashMap<String, String>();  // token to SKU

    public BillingService(Context context, Map<String, String> prices) {
        m_context = context;
        m_prices = prices;
    }

    public synchronized void buy(String sku) {
        m_owned.put("token" + sku + m_owned.size(), sku);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return "inapp".equals(type) ? RC_OK : RC_UNAVAILABLE;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (m_prices.containsKey(sku))
                details.add(json("productId", sku, "type", type, "price", m_prices.get(sku)));
        }
        Bundle bundle = response(RC_OK);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) {
        if (!m_prices.containsKey(sku))
            return response(RC_UNAVAILABLE);
        Intent intent = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
        Bundle bundle = response(RC_OK);
        bundle.putParcelable("BUY_INTENT",
                PendingIntent.getActivity(m_context, 0, intent, PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type,
            String continuationToken) {
        ArrayList<String> data = new ArrayList<String>();
        // Only the data list is filled, with just productId, purchaseState and purchaseToken, and
        // the continuation token passed in is ignored; Google Play's service also returns the item
        // and signature lists and a continuation token.
        for (Map.Entry<String, String> owned : m_owned.entrySet())
            data.add(json("productId", owned.getValue(), "purchaseState", 0, "purchaseToken", owned.getKey()));
        Bundle bundle = response(RC_OK);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        return bundle;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return m_owned.remove(purchaseToken) != null ? RC_OK : RC_NOT_OWNED;
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    private static String json(Object... pairs) {
        try {
            JSONObject json = new JSONObject();
            for (int i = 0; i < pairs.length; i += 2)
                json.put((String)pairs[i], pairs[i + 1]);
            return json.toString();
        }
        catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
