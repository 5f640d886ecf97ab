/*
 * Lets the user pick how to pay for an order passed in the launching intent, then runs the chosen
 * payment screen and passes its outcome back to the caller. onCreate reads the order, optionally
 * shows the instant call price and starts loading methods. Other payment options and then saved
 * cards are appended to a shared list that feeds the ListView adapter. A saved card or the add
 * button opens card payment; another option first fetches an external URL, then opens a web
 * payment screen. Both child screens use request code 78, and their result is forwarded as a
 * success flag and an error message.
 */
package com.velnevio.ringmd.screens.payment

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.URLUtil
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import app.ViewIds
import app.api.PaymentRequests
import app.api.RequestCallback
import app.util.AnalyticsTracker
import app.util.HtmlUtils
import app.util.IntentUtils
import app.util.ResourceHelper
import app.util.ViewUtils

import com.nostra13.universalimageloader.core.ImageLoader

import com.velnevio.ringmd.customview.RingTextView
import com.velnevio.ringmd.datamodel.model.HistoryCard
import com.velnevio.ringmd.datamodel.model.payment.Order
import com.velnevio.ringmd.datamodel.model.payment.PaymentMethods
import com.velnevio.ringmd.datamodel.model.payment.PaymentOptionInfo
import com.velnevio.ringmd.evideodoc.R
import com.velnevio.ringmd.screens.base.BaseActivity

class SelectPaymentActivity : BaseActivity() {

    private lateinit var order: Order
    /**
     * Holds PaymentOptionInfo and HistoryCard items in one list, other options first and saved
     * cards after them, so the adapter and click handler branch on the runtime type.
     */
    private val methods = ArrayList<Any>()
    /**
     * One listener instance serves every external option tap, since it only needs the activity's
     * methods.
     */
    private val urlListener = PaymentUrlListener()

    override fun getPageName(): String {
        return "Payment methods page"
    }

    private val addCardListener = View.OnClickListener {
        AnalyticsTracker.logButtonClick("Add", getPageName())
        // A null card tells the card payment screen to take a new card instead of a saved one.
        startCardPayment(null)
    }

    // Loads the available payment methods and, if card payment is offered, the saved cards.
    private fun loadPaymentMethods() {
        // The loading indicator stays up until one of the branches below calls hideLoading.
        showCancelableLoading(false)
        PaymentRequests.getPaymentMethods(object : RequestCallback<PaymentMethods>() {
            override fun onSuccess(paymentMethods: PaymentMethods, isRequestFinish: Boolean) {
                // With zero methods nothing is shown; the screen ends at once with RESULT_OK and
                // the success extra set to false.
                if (paymentMethods.totalPaymentMethods > 0) {
                    val otherOptionsMethod = paymentMethods.otherOptionsMethod
                    if (otherOptionsMethod != null) {
                        methods.addAll(otherOptionsMethod.otherOptions)
                    }
                    if (paymentMethods.creditCardMethod != null) {
                        // Saved cards are requested only when card payment is offered; a failure
                        // here still shows the list, with only the other options plus a toast.
                        PaymentRequests.getSavedCards(object : RequestCallback<List<HistoryCard>>() {
                            override fun onSuccess(historyCards: List<HistoryCard>, isRequestFinish: Boolean) {
                                methods.addAll(historyCards)
                                hideLoading()
                                showPaymentMethods()
                            }

                            override fun onFailure(errorMessage: String) {
                                Toast.makeText(this@SelectPaymentActivity, errorMessage, Toast.LENGTH_LONG).show()
                                hideLoading()
                                showPaymentMethods()
                            }
                        })
                    } else {
                        hideLoading()
                        showPaymentMethods()
                    }
                } else {
                    val intent = Intent()
                    intent.putExtra("com.velnevio.ringmd.ACTION_SUCCESS", false)
                    setResult(Activity.RESULT_OK, intent)
                    finish()
                }
            }

            // RESULT_CANCELED is set before the error dialog, so the caller sees a cancel once
            // this screen closes.
            override fun onFailure(errorMessage: String) {
                setResult(Activity.RESULT_CANCELED)
                showErrorDialog(null, errorMessage, true)
            }
        })
    }

    // Shows the loaded payment methods in the list.
    private fun showPaymentMethods() {
        // A new adapter wraps the same methods list each time the list is shown.
        val methodsAdapter = PaymentMethodsAdapter(this, methods)
        findViewById<ListView>(ViewIds.payment_methods_listview).adapter = methodsAdapter
        findViewById<ListView>(ViewIds.payment_methods_listview).onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
            val item = methodsAdapter.getItem(position)
            if (item is HistoryCard) {
                startCardPayment(item)
            } else if (item is PaymentOptionInfo) {
                showCancelableLoading(false)
                // The loading indicator stays until PaymentUrlListener gets the URL or the error.
                PaymentRequests.getExternalPaymentUrl(order.id, "Order", item.code, urlListener)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            // Request code 78 is used by both startCardPayment and openPaymentPage, so this one
            // branch handles both payment screens. A result other than RESULT_OK leaves this
            // screen open so the user can choose again.
            78 -> {
                if (resultCode == Activity.RESULT_OK) {
                    // Success requires returned data whose success extra is true; a missing error
                    // message becomes an empty string.
                    val success = data != null && data.getBooleanExtra("com.velnevio.ringmd.ACTION_SUCCESS", false)
                    val xErrorMessage = data?.getStringExtra("X_ERROR_MESSAGE") ?: ""
                    finishWithResult(success, xErrorMessage)
                }
            }

            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // The back press is logged after super has already started finishing the screen.
        AnalyticsTracker.logButtonClick("Back", getPageName())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.select_payment_activity)
        setTitle(R.string.select_payment)

        findViewById<ImageButton>(ViewIds.add_card_btn).setOnClickListener(addCardListener)
        // The order must be read before loadPaymentMethods, because the instant price text and the
        // external URL request both use it.
        order = intent.getParcelableExtra("X_ORDER")
        val isPayingForInstantCall = intent.getBooleanExtra("X_IS_PAYING_FOR_INSTANT_CALL", false)
        // For instant calls the price container is made visible, and the price text is filled from
        // the order's displayTotal.
        if (isPayingForInstantCall) {
            findViewById<LinearLayout>(ViewIds.instant_price_container).visibility = View.VISIBLE
            findViewById<RingTextView>(ViewIds.price_txt).text = getString(R.string.instant_call_price, order.displayTotal)
            val descriptionTxt = findViewById<RingTextView>(ViewIds.description_txt)
            descriptionTxt.text = HtmlUtils.htmlToSpanned(getString(R.string.instant_price_description))
        }
        loadPaymentMethods()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.instant_call_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * The support item opens the support chat and consumes the event; other items go to the base
     * class.
     */
    override fun onOptionsItemSelected(item: MenuItem) = when (item.itemId) {
        R.id.action_support -> {
            AnalyticsTracker.logButtonClick("Support chat bubble", getPageName())
            IntentUtils.openSupportChat(this)
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    private fun openPaymentPage(url: String) {
        val intent = Intent(this, PayByOtherOptionActivity::class.java)
        intent.putExtra("X_PAGE_URL", url)
        startActivityForResult(intent, 78)
    }

    /**
     * RESULT_OK is always used here; success or failure is carried only in the success extra, with
     * the error message alongside.
     */
    private fun finishWithResult(success: Boolean, error: String) {
        val intent = Intent()
        intent.putExtra("com.velnevio.ringmd.ACTION_SUCCESS", success)
        intent.putExtra("X_ERROR_MESSAGE", error)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    private fun startCardPayment(card: HistoryCard?) {
        startActivityForResult(PayByCreditCardActivity.createIntent(this, order, card), 78)
    }

    /**
     * Shows each method as a row with a logo and description and uses the row position as the item
     * id.
     */
    private class PaymentMethodsAdapter(context: Context, private val methods: List<Any>) : BaseAdapter() {

        private val inflater: LayoutInflater
        inner class ViewHolder {

            internal lateinit var logo: ImageView
            internal lateinit var description: TextView
        }

        init {
            inflater = LayoutInflater.from(context)
        }

        override fun getCount(): Int {
            return methods.size
        }

        override fun getItem(i: Int): Any {
            return methods[i]
        }

        override fun getItemId(i: Int): Long {
            return i.toLong()
        }

        /**
         * Reuses convertView when possible and keeps the ViewHolder in the view tag, so
         * findViewById runs only when a row is first inflated.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view: View
            val holder: ViewHolder
            var convert = convertView
            if (convert == null) {
                convert = inflater.inflate(R.layout.payment_method_row, parent, false)
                holder = ViewHolder()
                holder.logo = convert.findViewById(R.id.logo)
                holder.description = convert.findViewById(R.id.description)
                convert.tag = holder
                view = convert
            } else {
                view = convert
                holder = view.tag as ViewHolder
            }
            val item = methods[position]
            if (item is HistoryCard) {
                val card = item
                val cardIconId = card.cardIconId
                // Only a positive icon resource id is shown; otherwise the logo is set INVISIBLE,
                // so it still takes its space and the text stays aligned.
                if (cardIconId > 0) {
                    holder.logo.visibility = View.VISIBLE
                    holder.logo.setImageResource(cardIconId)
                } else {
                    holder.logo.visibility = View.INVISIBLE
                }
                val context = inflater.context
                // The card_format string is followed directly by the card number, so any separator
                // has to be part of that string.
                val cardNumberText = ResourceHelper.getCleanString(context.resources, R.string.card_format) + card.cardNumber
                holder.description.text = cardNumberText
            } else if (item is PaymentOptionInfo) {
                loadLogo(holder.logo, item.logoUrl)
                holder.description.text = item.name
            }
            return view
        }

        private fun loadLogo(logo: ImageView, logoUrl: String) {
            val imageLoader = ImageLoader.getInstance()
            val options = ViewUtils.getCacheDisplayOptions()
            // Only http or https URLs are passed to the image loader, using the shared cache
            // display options.
            if (URLUtil.isNetworkUrl(logoUrl)) {
                imageLoader.displayImage(logoUrl, logo, options)
            }
        }
    }

    /**
     * Inner class, so its callbacks can reach the activity's loading, navigation and finish
     * methods. On success the URL is opened in the web payment screen; on failure the screen ends
     * with success false and the error message.
     */
    private inner class PaymentUrlListener : RequestCallback<String>() {
        override fun onSuccess(data: String, isRequestFinish: Boolean) {
            hideLoading()
            openPaymentPage(data)
        }

        override fun onFailure(errorMessage: String) {
            finishWithResult(false, errorMessage)
        }
    }

    companion object {
        /**
         * Writes the same extra keys that onCreate reads to get the order and the instant call
         * flag.
         */
        fun createIntent(context: Context, order: Order, isPayingForInstantCall: Boolean): Intent {
            val intent = Intent(context, SelectPaymentActivity::class.java)
            intent.putExtra("X_ORDER", order)
            intent.putExtra("X_IS_PAYING_FOR_INSTANT_CALL", isPayingForInstantCall)
            return intent
        }
    }
}
