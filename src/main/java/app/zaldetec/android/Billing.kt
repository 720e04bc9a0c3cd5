/*
 * Wraps the Play Billing client for a single subscription product and reports purchase outcomes to
 * the web page by running JavaScript through the activity. start connects and, once setup
 * succeeds, loads the product details into a shared field. offers, productsJson and subscribe all
 * read that field, so until loading finishes they give an empty list, an empty array or an
 * "unavailable" error. Purchase outcomes come either from restore's query or from the
 * onPurchasesUpdated callback. Both send them through result as a JSON object carrying either a
 * token or an error code.
 */
package app.zaldetec.android

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import org.json.JSONArray
import org.json.JSONObject

/** Google Play subscription for the `zaldetec` product. Results are handed to
 * the web page through `window.blPurchase`. */
class Billing(private val activity: MainActivity) : PurchasesUpdatedListener {

    companion object {
        const val PRODUCT = "zaldetec"

        /**
         * Reads only the first number-and-unit pair of an ISO 8601 period and approximates months
         * as 30 days and years as 365. For example, "P3M" gives 90, "P1Y2M" gives 365, and text
         * with no match gives 0.
         */
        fun periodDays(p: String): Int {
            val m = Regex("P(\\d+)([DWMY])").find(p) ?: return 0
            val n = m.groupValues[1].toInt()
            return when (m.groupValues[2]) {
                "D" -> n
                "W" -> n * 7
                "M" -> n * 30
                else -> n * 365
            }
        }
    }

    private val client = BillingClient.newBuilder(activity)
        .setListener(this)
        .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
        .build()

    /**
     * It is written from the product query callback and read by the other methods, so Volatile
     * makes the latest value visible to whichever thread reads it.
     */
    @Volatile private var details: ProductDetails? = null

    fun start() {
        client.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(r: BillingResult) {
                if (r.responseCode == BillingClient.BillingResponseCode.OK) loadProducts()
            }
            // A disconnect does nothing here, so details keeps whatever was last loaded.
            override fun onBillingServiceDisconnected() {}
        })
    }

    private fun loadProducts() {
        val params = QueryProductDetailsParams.newBuilder().setProductList(
            listOf(
                QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(PRODUCT).setProductType(BillingClient.ProductType.SUBS).build()
            )
        ).build()
        // Only the first returned product is kept, and a failed query leaves details unchanged.
        client.queryProductDetailsAsync(params) { r, list ->
            if (r.responseCode == BillingClient.BillingResponseCode.OK) details = list.firstOrNull()
        }
    }

    /** One entry per base plan. The offer with a free phase is preferred;
     * without one, the untagged offer (no offer id), else the first offer.
     * The trial length is read from the free phase itself. */
    private fun offers(): List<Triple<String, ProductDetails.SubscriptionOfferDetails, Int>> {
        val d = details ?: return emptyList()
        return (d.subscriptionOfferDetails ?: emptyList())
            .groupBy { it.basePlanId }
            .map { (plan, offers) ->
                val free = offers.firstOrNull { o -> o.pricingPhases.pricingPhaseList.any { it.priceAmountMicros == 0L } }
                // groupBy never produces an empty group, so first() always finds an offer.
                val chosen = free ?: offers.firstOrNull { it.offerId == null } ?: offers.first()
                val trial = free?.pricingPhases?.pricingPhaseList?.firstOrNull { it.priceAmountMicros == 0L }
                    ?.billingPeriod?.let { periodDays(it) } ?: 0
                Triple(plan, chosen, trial)
            }
    }

    fun productsJson(): String {
        val arr = JSONArray()
        for ((plan, offer, trial) in offers()) {
            // The last paid phase is the recurring price after any trial or intro phases, and
            // plans whose phases are all free are left out of the array.
            val phase = offer.pricingPhases.pricingPhaseList.lastOrNull { it.priceAmountMicros > 0 }
                ?: continue
            arr.put(JSONObject().put("plan", plan).put("price", phase.formattedPrice).put("trialDays", trial))
        }
        return arr.toString()
    }

    fun subscribe(plan: String) {
        val d = details
        // The plan is matched by base plan id, so an unknown id has the same effect as details not
        // being loaded yet.
        val offer = offers().firstOrNull { it.first == plan }?.second
        if (d == null || offer == null) { result(JSONObject().put("error", "unavailable")); return }

        val flow = BillingFlowParams.newBuilder().setProductDetailsParamsList(
            listOf(
                BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(d).setOfferToken(offer.offerToken).build()
            )
        ).build()
        // launchBillingFlow is posted to the UI thread, so it runs there whichever thread calls
        // subscribe.
        activity.runOnUiThread { client.launchBillingFlow(activity, flow) }
    }

    fun restore() {
        client.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build()
        ) { _, purchases ->
            val purchase = purchases.firstOrNull { it.purchaseState == Purchase.PurchaseState.PURCHASED }
            // The query's result code is not read, so an empty list from any cause is reported as
            // "none". Pending purchases are skipped.
            result(
                if (purchase != null) JSONObject().put("token", purchase.purchaseToken).put("product", PRODUCT)
                else JSONObject().put("error", "none")
                    .put("message", activity.getString(R.string.no_purchase))
            )
        }
    }

    override fun onPurchasesUpdated(r: BillingResult, purchases: List<Purchase>?) {
        when (r.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                // A null list, or one with only pending purchases, is reported as "pending".
                val purchase = purchases?.firstOrNull { it.purchaseState == Purchase.PurchaseState.PURCHASED }
                result(
                    if (purchase != null) JSONObject().put("token", purchase.purchaseToken).put("product", PRODUCT)
                    else JSONObject().put("error", "pending")
                        .put("message", activity.getString(R.string.purchase_pending))
                )
            }
            BillingClient.BillingResponseCode.USER_CANCELED ->
                result(JSONObject().put("error", "cancel"))
            else -> result(
                JSONObject().put("error", "failed").put(
                    "message",
                    r.debugMessage.ifBlank { activity.getString(R.string.purchase_failed) }
                )
            )
        }
    }

    private fun result(o: JSONObject) {
        // The && guard makes the call a no-op while the page has not defined blPurchase. The
        // JSONObject is interpolated as its JSON text, which reads as an object literal in
        // JavaScript.
        activity.js("window.blPurchase&&window.blPurchase($o)")
    }
}
