/*
 * Defines the store-neutral billing contract shared by the Google, Amazon and no-store
 * implementations, together with the SKU description and listener callbacks they use.
 */
package com.teltafen.iap;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;

public interface Purchase
{
	/**
	 * Placeholder price each implementation shows for a SKU until the store supplies its real
	 * price.
	 */
	static final String UNKNOWN_PRICE = "Buy";

	public interface PurchaseListener
	{
		/**
		 * Receives the whole set of owned entitlements, and may be called more than once per
		 * check.
		 */
		public void have(final Purchase.SKU[] skuList);
		public void consumed(final Purchase.SKU sku);
	};

	public enum SKUType
	{
		Consumable,
		Entitlement
	};

	public static class SKU
	{
		public SKU(final String id, final SKUType type, final int value)
		{
			m_id = id;
			m_type = type;
			m_value = value;
		}

		public String getId()
		{
			return m_id;
		}

		public SKUType getType()
		{
			return m_type;
		}

		public int getValue()
		{
			return m_value;
		}

		private String m_id;
		private SKUType m_type;
		private int m_value;
	}


	public void checkItems(final PurchaseListener listener);

	public boolean billingEnabled();

	public String[] getPrices();

	public void requestPurchase(final Activity activity, final String id);

	public void handleActivityResult(int requestCode, int resultCode, Intent data, ArrayList<SKU> licenses);

	public void register();

	public void release();
}
