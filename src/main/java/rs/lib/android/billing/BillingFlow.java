/*
 * Extends BillingService with Android purchase entry points. Intent results from a purchase or the
 * service go to onPurchaseResult and onServiceIntent. Two launch methods start a purchase and take
 * a Function1 callback.
 */
package rs.lib.android.billing;

import android.app.Activity;
import android.content.Intent;

import kotlin.jvm.functions.Function1;

import rs.lib.mp.billing.BillingService;
import rs.lib.mp.billing.ProductDetails2;

public interface BillingFlow extends BillingService {
    void onPurchaseResult(Intent data);
    void onServiceIntent(Intent data);
    void launchPurchaseFlow(Activity activity, ProductDetails2 productDetails, int billingResultCode, String accountId, Function1 callback);
    void launchPurchaseFlowWithOptions(Activity activity, int purchaseType, String skuId, String offerToken, String oldSkuId, Function1 callback);

    abstract class PurchaseFlowDefaults {

        // Bit 8 of the mask means the account id was left at its default (null)
        public static void launchPurchaseFlow(BillingFlow obj, Activity activity, ProductDetails2 productDetail, int billingResultCode, String accountId, Function1 callback, int defaultMask, Object obj2) {
            // A non-null obj2 marks a super call with defaults, which this helper cannot forward,
            // so it throws before anything is launched.
            if (obj2 != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: launchPurchaseFlow");
            }
            // Example: a defaultMask of 8 or 12 masks to 8, so null replaces accountId. A mask of
            // 0 or 4 masks to 0, so accountId passes through unchanged.
            obj.launchPurchaseFlow(activity, productDetail, billingResultCode, (defaultMask & 8) != 0 ? null : accountId, callback);
        }
    }
}
