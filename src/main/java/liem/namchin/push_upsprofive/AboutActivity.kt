/*
 * Shows whether premium is unlocked and sells it as a one-time in-app purchase through the Play
 * Billing client. onCreate builds the BillingClient with this activity as its purchase listener
 * and draws the screen from the flag stored in AppPreferences.aboutBuy. If a network is available
 * and the flag says purchased, it reconnects to billing to re-check. purchaseProVersionCheck
 * connects, queries owned in-app items and writes the flag back. If nothing is owned, it fetches
 * the "pro" SKU and launches the purchase flow. updateUI reads only the stored flag, so it shows
 * billing results only after they have been written to preferences.
 */
package liem.namchin.push_upsprofive

import android.content.Context
import android.net.ConnectivityManager
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener

import liem.namchin.push_upsprofive.refs.AppPreferences

class AboutActivity : AppCompatActivity(), PurchasesUpdatedListener {

    /**
     * Nullable because it is built in onCreate; purchaseProVersionCheck does nothing while it is
     * null.
     */
    private var mBillingClient: BillingClient? = null
    /** Callback for when a purchase is updated  */
    override fun onPurchasesUpdated(responseCode: Int,
                                    purchases: List<Purchase>?) {
        // Only a successful update with a non-null list redraws; updateUI runs once per purchase,
        // and each run reads the same stored flag.
        if (responseCode == BillingClient.BillingResponse.OK
            && purchases != null
        ) {
            for (purchase in purchases) {
                updateUI()
            }
        }
    }

    // "RN2760LIEM" marks a purchased premium, "RN2761LIEM" one that is not purchased
    internal fun updateUI(){
        // The flag drives both views: the not-purchased value gives the label "Upgrade Premium"
        // and "Premium: LOCK", the purchased value blanks both, and any other value gives an empty
        // button and "Premium: UNKNOWN".
        val type = AppPreferences.aboutBuy
        if(type == "RN2761LIEM"){
            var p = findViewById<Button>(R.id.upgrade)
            p.setText ("Upgrade Premium")
        }else {
            var p = findViewById<Button>(R.id.upgrade)
            p.setText("")
        }

        if(type == "RN2760LIEM"){
            var p = findViewById<TextView>(R.id.version)
            p.setText("")
        }else if(type == "RN2761LIEM"){
            var p = findViewById<TextView>(R.id.version)
            p.setText("Thanks for using our app!" +
                    "\nPremium: LOCK" + "\n\n\n")
        }else {
            var p = findViewById<TextView>(R.id.version)
            p.setText("Thanks for using our app!" + "\nPremium: UNKNOWN" + "\n\n\n")
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        // setListener(this) routes the outcome of launchBillingFlow to onPurchasesUpdated.
        mBillingClient = BillingClient.newBuilder(applicationContext).setListener(this).build()
        // Drawn before any billing call, so the screen first shows the flag saved by an earlier
        // run.
        updateUI()
        if (!isNetworkAvailable()) {
            toast(this, "no internet")
        }else{
            val type = AppPreferences.aboutBuy
               // At startup only an already-purchased flag triggers the re-check; the purchase
               // flow itself starts from the upgrade button.
               if(type == "RN2760LIEM"){
                purchaseProVersionCheck()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Redraws after returning to the screen, for example from the billing dialog.
        updateUI()
    }

    /**
     * The View parameter matches the signature Android requires for onClick handlers declared in
     * layout XML.
     */
    fun upgrade(V: View){
        if (!isNetworkAvailable()) {
            toast(this, "no internet")
        }
        // The network check only shows a toast; purchaseProVersionCheck runs in both cases.
        purchaseProVersionCheck()
    }

    internal fun toast(context: Context, message: CharSequence) {
        val duration = Toast.LENGTH_SHORT
        val toast = Toast.makeText(context, message, duration)
        toast.show()
    }

    private fun isNetworkAvailable(): Boolean {
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetworkInfo = connectivityManager.activeNetworkInfo
        // No active network (null info) counts as offline.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected
    }

    /**
     * Results arrive later on listener callbacks, not when this method returns.
     */
    private fun purchaseProVersionCheck(){
        if (mBillingClient != null) {
            mBillingClient?.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(@BillingClient.BillingResponse billingResponse: Int) {
                    // Any other setup response ends the check without changing the flag.
                    if (billingResponse == BillingClient.BillingResponse.OK) {
                        // The billing client is ready. You can query purchases here.
                        val purchases = mBillingClient?.queryPurchases(BillingClient.SkuType.INAPP)?.purchasesList
                        // Any owned in-app item counts as premium, not only "pro"; the flag,
                        // redraw and toast repeat once per purchase.
                        if (purchases != null && purchases.size > 0) {
                            for (purchase in purchases) {
                                AppPreferences.aboutBuy = "RN2760LIEM"
                                updateUI()
                                toast(this@AboutActivity, "Purchased! Thanks!")
                            }
                        } else {
                            //no purchase
                            AppPreferences.aboutBuy = "RN2761LIEM"
                            val skuList = ArrayList<String>()
                            skuList.add("pro")
                            val params = SkuDetailsParams.newBuilder()
                            params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP)
                            mBillingClient?.querySkuDetailsAsync(params.build(),
                                    object : SkuDetailsResponseListener {
                                        override fun onSkuDetailsResponse(responseCode: Int, skuDetailsList: List<SkuDetails>?) {
                                            // Process the result.
                                                if (responseCode == BillingClient.BillingResponse.OK && skuDetailsList != null) {
                                                    for (skuDetails in skuDetailsList) {
                                                        val sku = skuDetails.sku
                                                        val price = skuDetails.price

                                                        val flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build()
                                                        // Opens the Play purchase screen; its outcome comes
                                                        // back through onPurchasesUpdated.
                                                        val responseCode = mBillingClient?.launchBillingFlow(this@AboutActivity, flowParams)
                                                    }
                                                } else if (responseCode == BillingClient.BillingResponse.OK && skuDetailsList == null) {
                                                    toast(this@AboutActivity, "Can't upgrade now")
                                                }
                                        }
                                    })
                        }
                    }
                }

                // A dropped connection is ignored; the next call to purchaseProVersionCheck starts
                // a new one.
                override fun onBillingServiceDisconnected() {
                }
            })
        }
    }

}
