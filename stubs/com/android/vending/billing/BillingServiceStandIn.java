// Stand-in for the store's billing service: not rebuilt here; it always answers unpaid.
package com.android.vending.billing;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;

/**
 * getPurchases answers RESPONSE_CODE 0 with no purchases; getBuyIntent answers RESPONSE_CODE 3
 * (billing unavailable) with no BUY_INTENT, as no purchase can be made here.
 */
public class BillingServiceStandIn extends Service {
	private final IBinder binder = new IInAppBillingService.Stub() {
		@Override
		public Bundle getPurchases(int apiVersion, String packageName, String type,
				String continuationToken) {
			// Arguments are ignored here; the store's service checks the API version and type and
			// answers an error code for ones it doesn't support.
			Bundle response = new Bundle();
			response.putInt("RESPONSE_CODE", 0);
			response.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
			response.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
			response.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
			return response;
		}

		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
				String developerPayload) {
			Bundle response = new Bundle();
			response.putInt("RESPONSE_CODE", 3);
			return response;
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
}
