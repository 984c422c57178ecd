package jp.valbemex.brs.purchase;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.util.Log;

import java.util.List;

import jp.valbemex.brs.NativeAndroid;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * In-app purchase bridge. Answers are the string literals "1"/"0", since the activity compares
 * them with ==.
 */
public class Purchase {
	private static final String TAG = Purchase.class.getName();

	// Callback from Android to Engine
	public static final String kPurchaseResultCallback = "PurchaseResultCallback";

	// Google Play's in-app billing service, bound by intent
	private static final String kBillingServiceAction = "com.android.vending.billing.InAppBillingService.BIND";
	private static final String kBillingServicePackage = "com.android.vending";

	// Extras of the purchase activity's result
	private static final String kResponsePurchaseData = "INAPP_PURCHASE_DATA";
	private static final String kResponseSignature = "INAPP_DATA_SIGNATURE";

	private static Activity mContext;

	public static void setContext(Activity context) {
		mContext = context;
	}

	/**
	 * @param json 未使用
	 * @return "1": 課金サービスがある / "0": ない
	 */
	public static String canMakePayments(String json) {
		// Before setContext there is no package manager to ask, so billing is reported as absent.
		if (mContext == null) {
			return "0";
		}
		Intent intent = new Intent(kBillingServiceAction);
		intent.setPackage(kBillingServicePackage);
		List<ResolveInfo> services = mContext.getPackageManager().queryIntentServices(intent, 0);
		// A null or empty list means no billing service of that package answers the action.
		return (services != null && !services.isEmpty()) ? "1" : "0";
	}

	/**
	 * Hands the purchase activity's result to the engine. The purchase data is itself JSON and is
	 * nested as an object.
	 */
	public static void handleActivityResult(int requestCode, int resultCode, Intent data) {
		JSONObject json = new JSONObject();
		try {
			// The codes are sent as strings, for example "-1" for RESULT_OK.
			json.put("request_code", String.valueOf(requestCode));
			json.put("result_code", String.valueOf(resultCode));
			// With a null intent, purchase_data becomes an empty object and signature an empty
			// string.
			String purchaseData = data != null ? data.getStringExtra(kResponsePurchaseData) : null;
			String signature = data != null ? data.getStringExtra(kResponseSignature) : null;
			// Malformed purchase data throws here. The fields already put remain, and the engine
			// still gets the JSON, without purchase_data and signature.
			json.put("purchase_data", purchaseData != null ? new JSONObject(purchaseData) : new JSONObject());
			json.put("signature", signature != null ? signature : "");
		} catch (JSONException e) {
			Log.w(TAG, e.getMessage() + "\n" + Log.getStackTraceString(e));
		}
		NativeAndroid.callEngine(kPurchaseResultCallback, json.toString());
	}
}
