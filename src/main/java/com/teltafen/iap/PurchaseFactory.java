/*
 * Chooses the billing implementation by the package that installed the app: Google Play installers
 * get GooglePurchase, Amazon installers get AmazonPurchase, and any other installer, including a
 * null one, gets NoPurchase.
 */
package com.teltafen.iap;

import android.content.Context;
import android.content.pm.PackageManager;

public class PurchaseFactory
{
	public static Purchase getPurchase(final Context context, final Purchase.SKU[] iapList)
	{
		PackageManager packageManager = context.getPackageManager();
		String installer = packageManager.getInstallerPackageName(context.getPackageName());
		if (installer != null && (installer.equals("com.android.vending") || installer.startsWith("com.google.")))
			return new GooglePurchase(context, iapList);
		else if (installer != null && installer.startsWith("com.amazon."))
			return new AmazonPurchase(context, iapList);
		else
			return new NoPurchase(context, iapList);
	}
}
