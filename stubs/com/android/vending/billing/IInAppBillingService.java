// Stand-in for the store's in-app billing interface: not rebuilt here; only the calls the app makes.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {
	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
			throws RemoteException;

	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
			String developerPayload) throws RemoteException;

	/** A local binder that is itself the service. */
	abstract class Stub extends Binder implements IInAppBillingService {
		/** The binder itself when it is an IInAppBillingService, else null. */
		public static IInAppBillingService asInterface(IBinder binder) {
			// A binder from another process gives null here; the AIDL-generated asInterface wraps
			// it in a proxy.
			return binder instanceof IInAppBillingService ? (IInAppBillingService) binder : null;
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
