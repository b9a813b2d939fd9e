/*
 * Connects the in-app billing service to MainActivity and, once bound, asks it for owned in-app
 * items to decide whether the activity stores or clears its "upgrade" license. The service stub is
 * put on the activity's billingService field on connect and reset to null on disconnect, so that
 * field is usable only in between.
 */
package org.solvavel.drom.ru;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

class BillingConnection implements ServiceConnection {

	final MainActivity activity;
	
	BillingConnection(MainActivity parent) {
		activity = parent;
	}
	
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		activity.billingService = IInAppBillingService.Stub.asInterface(service);
		try {
			// API version 3, the "inapp" item type and a null continuation token, so this requests
			// the first page of owned items.
			Bundle response = activity.billingService.getPurchases(3, activity.getPackageName(), "inapp", null);
			int code = activity.getResponseCode(response);
			if (activity.handleBillingResponse(code, 1)) {
				ArrayList<String> purchaseIds = response.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
				ArrayList<String> purchaseData = response.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				ArrayList<String> signatures = response.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
				// Having no "upgrade" item clears the license, so a refunded or absent purchase
				// removes it.
				if (purchaseIds.contains("upgrade")) {
					int index = purchaseIds.indexOf("upgrade");
					// The three lists are read as parallel; an index with no matching data or
					// signature entry is treated like no purchase.
					if (index >= purchaseData.size() || index >= signatures.size())
						activity.clearLicense();
					else
						activity.storeLicense(purchaseData.get(index), signatures.get(index));
				}
				else
					activity.clearLicense();
			}
		}
		catch (RemoteException exc) {
			// A remote failure is passed through the same handler as response code 3 and leaves
			// the stored license as it was.
			activity.handleBillingResponse(3, 1);
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		activity.billingService = null;
	}
}
