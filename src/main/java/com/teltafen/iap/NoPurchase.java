/*
 * Serves as the fallback when no supported store installed the app: billingEnabled is false, every
 * price stays UNKNOWN_PRICE, and the other operations do nothing, so checkItems never calls its
 * listener.
 */
package com.teltafen.iap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

public class NoPurchase implements Purchase
{
	private SKU[] m_skuList = null;
	private volatile String[] m_prices = null;

	public NoPurchase(final Context context, final SKU[] iapList)
	{
		m_skuList = iapList;
		m_prices = new String[m_skuList.length];
		for (int i = 0; i < m_prices.length; i++)
			m_prices[i] = Purchase.UNKNOWN_PRICE;
	}

	@Override
	public String[] getPrices()
	{
		// Returns the internal array, which is never changed after construction.
		return m_prices;
	}


	@Override
	public void checkItems(PurchaseListener listener)
	{
	}


	@Override
	public void handleActivityResult(int requestCode, int resultCode, Intent data, ArrayList<SKU> licenses)
	{
	}


	@Override
	public void requestPurchase(final Activity activity, final String id)
	{
	}


	@Override
	public void release()
	{
	}


	@Override
	public void register()
	{
	}


	@Override
	public boolean billingEnabled()
	{
		return false;
	}
}
