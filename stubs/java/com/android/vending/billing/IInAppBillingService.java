/*
 * Stand-in for the store's in-app billing service (not rebuilt). Stub.asInterface hands back a
 * service that answers unpaid: nothing is owned and nothing can be bought. Only a test may put a
 * purchase into Stub.ownedPurchases; consumePurchase takes it out again.
 */
package com.android.vending.billing;

import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public interface IInAppBillingService {

	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
			throws RemoteException;

	int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
			throws RemoteException;

	abstract class Stub implements IInAppBillingService {

		/** The purchase data (JSON with productId and purchaseToken) of each owned item. */
		public static final List<String> ownedPurchases = new ArrayList<String>();

		static final int BILLING_UNAVAILABLE = 3;
		static final int ITEM_NOT_OWNED = 8;

		/**
		 * The binder is ignored here and a fresh Stub is returned, whereas the generated AIDL
		 * Stub.asInterface wraps the binder in a proxy that calls the bound service.
		 */
		public static IInAppBillingService asInterface(IBinder binder) {
			return new Stub() {
			};
		}

		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
			ArrayList<String> items = new ArrayList<String>();
			ArrayList<String> data = new ArrayList<String>(ownedPurchases);
			for (String purchase : data) {
				items.add(field(purchase, "productId"));
			}
			Bundle owned = new Bundle();
			owned.putInt("RESPONSE_CODE", 0);
			owned.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
			owned.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
			return owned;
		}

		public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
			for (String purchase : ownedPurchases) {
				if (purchaseToken.equals(field(purchase, "purchaseToken"))) {
					ownedPurchases.remove(purchase);
					return 0;
				}
			}
			return ITEM_NOT_OWNED;
		}

		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
			Bundle answer = new Bundle();
			answer.putInt("RESPONSE_CODE", BILLING_UNAVAILABLE);
			return answer;
		}

		private static String field(String purchase, String name) {
			try {
				return new JSONObject(purchase).getString(name);
			} catch (Exception e) {
				return null;
			}
		}
	}
}
