/*
 * Implements Purchase on the Amazon Appstore SDK. PurchasingService answers each request
 * asynchronously through the PurchasingListener callbacks on this object, so register must run
 * before any request. checkItems first reports entitlements cached in SharedPreferences, then
 * chains getUserData, onUserDataResponse, getPurchaseUpdates, onPurchaseUpdatesResponse,
 * getProductData and onProductDataResponse, with each step issuing the next request. Purchases
 * take a separate path from requestPurchase to onPurchaseResponse. Both paths feed receipts into
 * processItem, which updates the shared licence list and preference flags, and both end by sending
 * the listener the whole licence list.
 */
package com.teltafen.iap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class AmazonPurchase implements PurchasingListener, Purchase
{
	/**
	 * Preferences file holding one boolean flag per owned entitlement, read by checkItems and
	 * written by processItem.
	 */
	private static final String STORE_STATE	= "StoreState";
	private static final String LOG_TAG = "Purchase";

	private volatile Context m_context = null;
	private volatile PurchaseListener m_listener = null;
	private SKU[] m_skuList = null;
	/**
	 * Entitlements known to be owned, from cached flags and from store receipts; each have
	 * callback sends a snapshot array of it.
	 */
	private volatile ArrayList<SKU> m_licenses = new ArrayList<SKU>();
	/**
	 * Indexed like m_skuList; starts as UNKNOWN_PRICE for every SKU and is filled in by
	 * onProductDataResponse.
	 */
	private volatile String[] m_prices = null;

	public AmazonPurchase(final Context context, final SKU[] iapList)
	{
		m_context = context;
		m_skuList = iapList;
		m_prices = new String[m_skuList.length];
		for (int i = 0; i < m_prices.length; i++)
			m_prices[i] = Purchase.UNKNOWN_PRICE;
	}


	@Override
	public void register()
	{
		PurchasingService.registerListener(m_context, this);
	}


	/**
	 * Applies one receipt already matched to a configured SKU. A consumable is reported and marked
	 * FULFILLED with the store only while a listener is set. An entitlement is added once and its
	 * flag is stored under the key for its index in m_skuList.
	 */
	private void processItem(final String receiptId, final SKU sku)
	{
		if (sku.getType() == SKUType.Consumable)
		{
			if (m_listener != null)
			{
				m_listener.consumed(sku);
				PurchasingService.notifyFulfillment(receiptId, FulfillmentResult.FULFILLED);
			}
		}
		else
		{
			// Avoid duplicate licences
			for (SKU s : m_licenses)
			{
				if (sku.getId().equals(s.getId()))
					return;
			}

			m_licenses.add(sku);

			// Store the licence locally
			final SharedPreferences.Editor editor = m_context.getSharedPreferences(STORE_STATE, Context.MODE_PRIVATE).edit();
			for (int i = 0; i < m_skuList.length; i++)
			{
				if (sku.getId().equals(m_skuList[i].getId()))
				{
					// Same key scheme as checkItems: index 0 uses Unpacked and index 3 uses
					// Unpacked3, so both methods must build keys identically or stored licences
					// are not found.
					String unpacked = "Unpacked";
					if (i > 0)					// The first item's key has no index suffix
						unpacked += i;
					editor.putBoolean(unpacked, true);
				}
			}
			// commit writes synchronously, so the flag is saved before the caller goes on to
			// notify the listener.
			editor.commit();
		}
	}


	@Override
	public void checkItems(PurchaseListener listener)
	{
		// Later callbacks report to this listener. The stored flags let it get an answer before
		// the store replies.
		m_listener = listener;

		// Check which licences we already have
		final SharedPreferences prefs = m_context.getSharedPreferences(STORE_STATE, Context.MODE_PRIVATE);
		for (int i = 0; i < m_skuList.length; i++)
		{
			final SKU item = m_skuList[i];
			String unpacked = "Unpacked";
			if (i > 0)					// The first item's key has no index suffix
				unpacked += i;

			if (prefs.getBoolean(unpacked, false))
				m_licenses.add(item);
		}
		// This first have call uses local flags only; a second follows once prices arrive.
		m_listener.have(m_licenses.toArray(new SKU[m_licenses.size()]));

		// Check what items are owned
		PurchasingService.getUserData();
	}


	@Override
	public void onUserDataResponse(final UserDataResponse response)
	{
		// Any user-data response, whatever its status, triggers the receipt query; true asks for
		// the full receipt history rather than only changes since the last query.
		PurchasingService.getPurchaseUpdates(true);
	}


	@Override
	public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse response)
	{
		List<Receipt> list = response.getReceipts();
		if (list != null)
		{
			for (final Receipt receipt : list)
			{
				// Canceled receipts are skipped; nothing here clears a flag already stored for
				// them.
				if (receipt.isCanceled())
					continue;

				for (final SKU sku : m_skuList)
				{
					if (receipt.getSku().equals(sku.getId()))
						processItem(receipt.getReceiptId(), sku);
				}
			}
		}

		// Check which items we can buy
		updatePrices();
	}


	/**
	 * The HashSet drops duplicate ids, and the answer arrives in onProductDataResponse.
	 */
	private void updatePrices()
	{
		// Request the product data for the specified SKUs from the
		// Amazon Appstore.
		final HashSet<String> skus = new HashSet<String>();
		for (SKU sku : m_skuList)
			skus.add(sku.getId());
		PurchasingService.getProductData(skus);
	}


	@Override
	public void onProductDataResponse(final ProductDataResponse response)
	{
		final ProductDataResponse.RequestStatus status = response.getRequestStatus();
		switch (status)
		{
		case SUCCESSFUL:
			final Map<String, Product> products = response.getProductData();
			// A SKU missing from the response keeps its previous price, so it still shows
			// UNKNOWN_PRICE if never priced.
			for (int i = 0; i < m_skuList.length; i++)
			{
				final Product product = products.get(m_skuList[i].getId());
				if (product != null)
					m_prices[i] = product.getPrice();
			}
			// Update the buy buttons with the new pricing info
			if (m_listener != null)
				m_listener.have(m_licenses.toArray(new SKU[m_licenses.size()]));
			break;

		default:
			Log.i(LOG_TAG, "Failed to get product prices with status " + status);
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
		// Purchases are handled/returned via onPurchaseResponse
		m_listener = null;
		PurchasingService.purchase(id);
	}


	@Override
	public void handleActivityResult(int requestCode, int resultCode, Intent data, ArrayList<SKU> licenses)
	{
		// Handled elsewhere
	}


	@Override
	public boolean billingEnabled()
	{
		return true;
	}


	@Override
	public void onPurchaseResponse(final PurchaseResponse response)
	{
		final PurchaseResponse.RequestStatus status = response.getRequestStatus();

		switch(status)
		{
		case SUCCESSFUL:
			final Receipt receipt = response.getReceipt();
			// A successful response without a receipt is ignored.
			if (receipt == null)
				return;

			final String sku = receipt.getSku();
			for (final SKU item : m_skuList)
			{
				if (sku.equals(item.getId()))
					processItem(receipt.getReceiptId(), item);
			}
			// Notify the listener of the current licences
			if (m_listener != null)
				m_listener.have(m_licenses.toArray(new SKU[m_licenses.size()]));
			break;

		default:
			Log.i(LOG_TAG, "Failed to purchase item with status " + status);
		}
	}


	@Override
	public void release()
	{
		// No cleanup required
	}
}
