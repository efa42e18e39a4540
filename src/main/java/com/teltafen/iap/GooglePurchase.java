/*
 * Implements Purchase over the Google Play in-app billing service, API version 3, reached through
 * a bound IInAppBillingService. checkItems drops any earlier binding and binds on a background
 * task. When the connection arrives, processServiceConnection runs on another background task: it
 * checks billing support, reads owned purchases through processItem, loads prices through
 * extractPrices and reports entitlements to the listener. requestPurchase launches the store's buy
 * flow from an Activity, and the caller must pass the result to handleActivityResult, which parses
 * the returned purchase into the caller's licence list. m_service is null until connected, and
 * after release or disconnection.
 */
package com.teltafen.iap;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

import org.json.JSONObject;

public class GooglePurchase implements Purchase
{
	private static final String LOG_TAG = "Purchase";
	/**
	 * Developer payload passed to getBuyIntent.
	 */
	private static final String REQ_EXTRA = "Gx3";

	/**
	 * Billing response codes; getValue maps a missing code to the same value as RC_OK.
	 */
	private static final int RC_ALREADY_OWNED = 7;
	private static final int RC_OK = 0;

	private static final String RESP_CODE = "RESPONSE_CODE";

	private static final String ITEM_LIST = "ITEM_ID_LIST";
	private static final String DETS_LIST = "DETAILS_LIST";

	private static final String BUY_INTENT = "BUY_INTENT";
	private static final String BUY_DATA = "INAPP_PURCHASE_DATA";

	private static final String DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	/**
	 * Request code for the buy flow; handleActivityResult ignores results that carry any other
	 * code.
	 */
	private static final int REQ_CODE = (2500 + 32);

	private Context m_context = null;
	private SKU[] m_skuList = null;
	private volatile ServiceConnection m_serviceConn = null;
	private volatile IInAppBillingService m_service = null;
	/**
	 * Indexed like m_skuList and filled by extractPrices. getPrices returns this array itself, so
	 * a caller holding it sees later updates.
	 */
	private volatile String[] m_prices = null;

	public GooglePurchase(final Context context, final SKU[] iapList)
	{
		// The application context is kept so the service binding is not tied to the caller's
		// Activity.
		m_context = context.getApplicationContext();
		m_skuList = iapList;
		m_prices = new String[m_skuList.length];
		for (int i = 0; i < m_prices.length; i++)
			m_prices[i] = Purchase.UNKNOWN_PRICE;
	}


	@Override
	public void checkItems(PurchaseListener listener)
	{
		// Unbinds any earlier connection, so repeated calls do not stack bindings.
		release();
		m_serviceConn = new ServiceConnection()
		{
			@Override
			public void onServiceDisconnected(ComponentName name)
			{
				m_service = null;
			}


			@Override
			public void onServiceConnected(ComponentName name, IBinder service)
			{
				// Connection callbacks arrive on the main thread, and the billing calls block, so
				// the work moves to a background task; any exception there is swallowed.
				m_service = IInAppBillingService.Stub.asInterface(service);
				final PurchaseListener listenerTmp = listener;
				new AsyncTask<Void, Void, Void>()
				{
					@Override
					protected Void doInBackground(Void... args)
					{
						try
						{
							processServiceConnection(listenerTmp);
						}
						catch(final Exception e)
						{
							// Not supported
						}
						return null;
					}
				}.execute();
			}
 		};

		new AsyncTask<Void, Void, Void>()
		{
			@Override
			protected Void doInBackground(Void... params)
			{
				try
				{
					// Skips binding if release ran before this task started.
					if (m_serviceConn != null)
					{
						final Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
						serviceIntent.setPackage("com.android.vending");
						// Binds explicitly to the Play Store package. If binding fails,
						// onServiceConnected never runs and no listener callback follows.
						m_context.bindService(serviceIntent, m_serviceConn, Context.BIND_AUTO_CREATE);
					}
				}
				catch(final Exception e)
				{
					// Not supported
				}
				return null;
			}
		}.execute();
	}


	/**
	 * Must run off the main thread with m_service connected. If billing is unsupported, it returns
	 * without calling the listener. If the purchase or price query fails, the failure is logged
	 * and the listener still receives have, possibly with an empty list.
	 */
	private void processServiceConnection(final PurchaseListener listener)
	{
		// Check what the user has
		try
		{
			final String packageName = m_context.getPackageName();

			// Save all of the purchases that this user has
			int response = m_service.isBillingSupported(3, packageName, "inapp");
			if (response != RC_OK)
				return;

			final ArrayList<SKU> licenses = new ArrayList<SKU>();
			// A null continuation token fetches the first page of owned items, and only that page
			// is read.
			Bundle bundle = m_service.getPurchases(3, packageName, "inapp", null);
			response = getValue(bundle.get(RESP_CODE));
			if (response != RC_OK)
				Log.i(LOG_TAG, "Failed to get purchases, error: " + response);
			else
			{
				final ArrayList<String> dataList = bundle.getStringArrayList(DATA_LIST);
				if (dataList != null)
				{
					for (String data : dataList)
						processItem(data, listener, licenses);
				}
			}

			// Save all of the items in the store that can be bought and their prices
			final ArrayList<String> skuList = new ArrayList<String>();
			for (final SKU skuEnt : m_skuList)
				skuList.add(skuEnt.getId());
			bundle = new Bundle();
			bundle.putStringArrayList(ITEM_LIST, skuList);
			bundle = m_service.getSkuDetails(3, packageName, "inapp", bundle);
			response = getValue(bundle.get(RESP_CODE));
			if (response != RC_OK)
				Log.i(LOG_TAG, "Failed to get purchasable items, error: " +  response);
			else
				extractPrices(bundle.getStringArrayList(DETS_LIST));

			// Tell the listener which licences the user has
			listener.have(licenses.toArray(new SKU[licenses.size()]));
		}
		catch(final Exception e)
		{
		    Log.i(LOG_TAG, "Failed to get licensing info, exception: " + e.toString());
        }
	}


	/**
	 * Parses one purchase JSON and acts only if productId matches a configured SKU and
	 * purchaseState is 0, meaning purchased. Entitlements go into licenses. A consumable is
	 * consumed on the service and reported only when a listener is given, so with the null
	 * listener from handleActivityResult it is left unconsumed. Parse or service errors are logged
	 * and the item is skipped.
	 */
	private void processItem(final String dataString, final PurchaseListener listener, final ArrayList<SKU> licenses)
	{
		try
		{
			// Only process the items we buy
			final JSONObject json = new JSONObject(dataString);
			final String sku = json.optString("productId");
			final int state = json.optInt("purchaseState");
			final String token = json.optString("purchaseToken");

			for (final SKU item : m_skuList)
			{
				if (sku.equals(item.getId()) && state == 0)
				{
					switch (item.getType())
					{
					case Entitlement:
						if (licenses != null)
							licenses.add(item);
						break;

					case Consumable:
						if (listener != null)
						{
							// Consume the purchase so that it can be bought again
							int response = m_service.consumePurchase(3, m_context.getPackageName(), token);
							if (response == RC_OK)
								listener.consumed(item);
						}
						break;

					default:
						// Unknown type
						break;
					}
				}
			}
		}
		catch (final Exception e)
		{
		    Log.i(LOG_TAG, "Failed to parse owned products, error: " + e.toString());
		}
	}


	/**
	 * Each entry whose productId matches a configured SKU and whose type is inapp sets the price
	 * at that SKU's index; for example, a match for m_skuList[1] writes m_prices[1]. A malformed
	 * entry is logged and the loop continues with the next.
	 */
	private void extractPrices(final ArrayList<String> prices)
	{
		if (prices == null)
			return;

		for (String priceString : prices)
		{
			try
			{
				final JSONObject json = new JSONObject(priceString);
				final String sku = json.optString("productId");
				final String type = json.optString("type");
				final String price = json.optString("price");

				for (int i = 0; i < m_skuList.length; i++)
				{
					if (sku.equals(m_skuList[i].getId()) && type.equals("inapp"))
						m_prices[i] = price;
				}
			}
			catch (final Exception e)
			{
				Log.i(LOG_TAG, "Failed to parse product details, error: " + e.toString());
			}
		}
	}


	@Override
	public String[] getPrices()
	{
		return m_prices;
	}


	@Override
	public void requestPurchase(final Activity activity, final String id)
    {
		try
		{
			// Requires a connected service; before connection m_service is null, and the resulting
			// exception is only logged.
			final Bundle bundle = m_service.getBuyIntent(3, m_context.getPackageName(), id, "inapp", REQ_EXTRA);
			final int response = getValue(bundle.get(RESP_CODE));

			if (response != RC_OK)
				Log.i(LOG_TAG, "Failed to get buy intent, error: " + response);
			else
			{
				final PendingIntent intent = bundle.getParcelable(BUY_INTENT);
				// The result comes back to the Activity's onActivityResult with REQ_CODE, which
				// must be forwarded to handleActivityResult.
				activity.startIntentSenderForResult(	intent.getIntentSender(),
														REQ_CODE,
														new Intent(),
														0,
														0,
														0);
			}
		}
		catch(final Exception e)
		{
		    Log.i(LOG_TAG, "Failed to request licensing, exception: " + e.toString());
        }
    }


	@Override
	public void handleActivityResult(int requestCode, int resultCode, Intent data, ArrayList<SKU> licenses)
	{
		if (requestCode != REQ_CODE)
			return;

		// RC_ALREADY_OWNED is accepted too, so buying an item the user already owns still records
		// it in licenses.
		final int responseCode = getValue(data.getExtras().get(RESP_CODE));
		if (resultCode == Activity.RESULT_OK && (responseCode == RC_OK || responseCode == RC_ALREADY_OWNED))
			processItem(data.getStringExtra(BUY_DATA), null, licenses);
	}


	/**
	 * The service may store the response code as Integer or Long; null or any other type yields 0,
	 * the same as RC_OK.
	 */
	private int getValue(final Object value)
	{
        if (value != null)
        {
            if (value instanceof Integer)
                return (Integer)value;
            else if (value instanceof Long)
                return (int)((long)(Long)value);
        }
		return 0;
	}


	@Override
	public void register()
	{
		// Nothing to do here.
	}


	@Override
	public boolean billingEnabled()
	{
		return true;
	}


	@Override
	public void release()
	{
		try
		{
			if (m_serviceConn != null)
			{
				// Only a connected service is unbound, but both fields are cleared either way so
				// the next checkItems starts fresh.
				if (m_context != null && m_service != null)
				{
					try
					{
						m_context.unbindService(m_serviceConn);
					}
					catch(final Exception e)
					{
						// Not supported
					}
				}
				m_serviceConn = null;
				m_service = null;
			}
		}
		catch (final Exception e)
		{
		}
	}
}
