/*
 * Shows the device's subscription status from the server and runs a purchase flow in order: email
 * dialog, OTP sent and checked, an optional proration dialog, then order creation that opens a
 * checkout URL in the browser. Every server call goes through ApiService callbacks and is moved
 * back to the UI thread with runOnUiThread before views change or dialogs open. The pendingOrderId
 * and pendingPlan fields link the two halves of the purchase. proceedToCheckout sets them before
 * leaving for the browser. onResume sees them on return and hands them to captureAndRefresh, which
 * clears them and reloads the status cards.
 */
package com.rallanor.smsbridge

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.text.InputFilter
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import org.json.JSONObject

class SubscriptionActivity : BaseActivity() {

    private lateinit var tvPlanStatus: TextView
    private lateinit var tvSmsCount: TextView
    private lateinit var cardFree: View
    private lateinit var cardSubscribed: View
    private lateinit var tvSubscribedPlan: TextView
    private lateinit var tvSubscribedExpiry: TextView
    /**
     * The device identifier sent with every ApiService call here; it is lateinit, so it must be
     * assigned in onCreate before any callback or click can read it.
     */
    private lateinit var androidId: String

    // Track pending payment order
    private var pendingOrderId: String? = null
    /**
     * Set together with pendingOrderId only when a checkout URL was opened, and cleared together
     * once the capture call answers.
     */
    private var pendingPlan: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_subscription)

        // Read before loadStatus and before any buy button can be clicked, since both use
        // androidId.
        androidId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)

        tvPlanStatus = findViewById(R.id.tvPlanStatus)
        tvSmsCount = findViewById(R.id.tvSmsCount)
        cardFree = findViewById(R.id.cardFreeStatus)
        cardSubscribed = findViewById(R.id.cardSubscribedStatus)
        tvSubscribedPlan = findViewById(R.id.tvSubscribedPlan)
        tvSubscribedExpiry = findViewById(R.id.tvSubscribedExpiry)

        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }

        findViewById<Button>(R.id.btnBuyBasic)
            .setOnClickListener { startCheckout("basic") }
        findViewById<Button>(R.id.btnBuyBasic3m)
            .setOnClickListener { startCheckout("basic_3m") }
        findViewById<Button>(R.id.btnBuyUnlimited)
            .setOnClickListener { startCheckout("unlimited") }
        findViewById<Button>(R.id.btnBuyUnlimited3m)
            .setOnClickListener { startCheckout("unlimited_3m") }

        // onResume also runs right after onCreate, so on a fresh launch with no pending order the
        // status is requested twice.
        loadStatus()
    }

    override fun onResume() {
        super.onResume()
        // When user returns from browser after payment, auto-capture the order
        // Both pending fields are set only after an order with a checkout URL is created, so a
        // resume with both present means the user is coming back from that checkout page.
        if (pendingOrderId != null && pendingPlan != null) {
            captureAndRefresh()
        } else {
            loadStatus()
        }
    }

    // ── UI ─────────────────────────────────────────────────────────────────────

    private fun loadStatus() {
        // Missing keys fall back to a free plan with 0 of 100 used; a failed call or any exception
        // while filling views leaves the screen as it was.
        ApiService.getSubStatus(androidId) { ok, json ->
            runOnUiThread {
                if (ok && json != null) {
                    try {
                        val plan   = json.optString("plan", "free")
                        val active = json.optBoolean("active", false)
                        val count  = json.optInt("count", 0)
                        val limit  = json.optInt("limit", 100)
                        val expiry = json.optString("expires_at", "")

                        // The paid card appears only when the server reports active and a plan
                        // other than "free"; an inactive paid plan shows the free usage card.
                        if (active && plan != "free") {
                            cardFree.visibility       = View.GONE
                            cardSubscribed.visibility = View.VISIBLE
                            // Matching by substring maps "unlimited_3m" to the unlimited label and
                            // "basic_3m" to the basic label; any other paid plan name also gets
                            // the basic label.
                            val planName = when {
                                plan.contains("unlimited") -> getString(R.string.plan_label_unlimited_full)
                                plan.contains("basic")     -> getString(R.string.plan_label_basic_full)
                                else                       -> getString(R.string.plan_label_basic_full)
                            }
                            tvSubscribedPlan.text = getString(R.string.subscribed_plan_dynamic, planName)
                            tvSubscribedExpiry.text = if (expiry.isNotEmpty())
                                // Keeps only the first ten characters of the expires_at string; an
                                // empty value shows the no-expiry text instead.
                                getString(R.string.expiry_dynamic, expiry.take(10))
                            else getString(R.string.sub_active_no_expiry)
                        } else {
                            // Example: limit 100 and count 85 leave 15 remaining, which is under
                            // the threshold of 20, so the warning text is used; count 100 or more
                            // gives the blocked text.
                            val remaining = limit - count
                            cardFree.visibility       = View.VISIBLE
                            cardSubscribed.visibility = View.GONE
                            tvSmsCount.text = when {
                                remaining <= 0 -> getString(R.string.sms_count_blocked, count, limit)
                                // The threshold is 20 percent of the limit, rounded down but never
                                // below 1, so with a limit of 3 the warning shows only when 1
                                // message is left.
                                remaining <= maxOf((limit * 0.2).toInt(), 1) ->
                                    getString(R.string.sms_count_warn, count, limit)
                                else -> getString(R.string.sms_count_normal, count, limit)
                            }
                        }
                    } catch (_: Exception) {}
                }
            }
        }
    }

    // ── Checkout flow ──────────────────────────────────────────────────────────
    private fun startCheckout(plan: String) {
        // Every plan key from the four buy buttons starts with email entry; no status check comes
        // first.
        showEmailDialog(plan)
    }

    private fun showEmailDialog(plan: String) {
        val container = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // setPadding takes raw pixels, so the dialog spacing is not scaled for screen density.
            setPadding(60, 32, 60, 8)
        }
        val input = EditText(this).apply {
            hint      = "example@email.com"
            inputType = android.text.InputType.TYPE_CLASS_TEXT or
                        android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        }
        val note = TextView(this).apply {
            text    = getString(R.string.email_dialog_note)
            textSize = 12f
            setTextColor(Color.GRAY)
            setPadding(0, 8, 0, 0)
        }
        container.addView(input)
        container.addView(note)

        AlertDialog.Builder(this)
            .setTitle(getString(R.string.email_dialog_title))
            .setMessage(getString(R.string.email_dialog_msg))
            .setView(container)
            .setPositiveButton(getString(R.string.btn_continue)) { _, _ ->
                val email = input.text.toString().trim()
                // The only check is for an "@" character; a rejected address closes the dialog and
                // the user must tap the buy button again.
                if (!email.contains("@")) {
                    Toast.makeText(this, getString(R.string.error_invalid_email_short), Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                proceedWithEmail(email, plan)
            }
            .setNegativeButton(getString(R.string.btn_cancel), null)
            .show()
    }

    private fun proceedWithEmail(email: String, plan: String) {
        ApiService.sendOtp(email, androidId, "verify") { ok, status ->
            runOnUiThread {
                // When sending is rate limited, the code dialog still opens so that a code sent
                // earlier can be entered; any other failure only shows a toast.
                if (!ok && status == "rate_limited") {
                    showOtpDialog(email, plan)
                    return@runOnUiThread
                }
                if (ok) {
                    showOtpDialog(email, plan)
                } else {
                    Toast.makeText(this, getString(R.string.error_send_otp), Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun showOtpDialog(email: String, plan: String) {
        val container = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(60, 32, 60, 8)
        }
        val input = EditText(this).apply {
            hint      = getString(R.string.code_6digit_hint)
            inputType = android.text.InputType.TYPE_CLASS_NUMBER
            // The filter caps input at six digits, but a shorter code is still sent to verifyOtp
            // unchanged.
            filters   = arrayOf(InputFilter.LengthFilter(6))
        }
        container.addView(input)

        AlertDialog.Builder(this)
            .setTitle(getString(R.string.otp_dialog_title))
            .setMessage(getString(R.string.otp_dialog_msg, email))
            .setView(container)
            .setPositiveButton(getString(R.string.btn_confirm)) { _, _ ->
                val code = input.text.toString().trim()
                // Only a successful verification moves on to the upgrade check; a wrong code shows
                // a toast and closes the dialog.
                ApiService.verifyOtp(email, code, androidId) { ok ->
                    runOnUiThread {
                        if (ok) {
                            // fetch upgrade info to get is_prorated, then show appropriate dialog
                            continueToCheckout(plan)
                        } else {
                            Toast.makeText(this, getString(R.string.error_code_invalid), Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
            .setNegativeButton(getString(R.string.btn_cancel), null)
            .show()
    }

    /**
     * Called after email/OTP verification.
     * Prorated upgrade → show upgrade dialog with proration info.
     * Otherwise → go straight to checkout.
     */
    private fun continueToCheckout(plan: String) {
        ApiService.getUpgradeInfo(androidId, plan) { ok, json ->
            runOnUiThread {
                // A failed upgrade-info call is treated like a non-prorated purchase and goes
                // straight to order creation.
                if (ok && json != null && json.optBoolean("is_prorated", false)) {
                    showUpgradeDialog(plan, json)
                } else {
                    proceedToCheckout(plan)
                }
            }
        }
    }

    private fun showUpgradeDialog(plan: String, info: JSONObject) {
        val proration = info.optJSONObject("proration")
        // Without a proration object there is nothing to show, so the flow skips the dialog and
        // creates the order.
        if (proration == null) {
            proceedToCheckout(plan)
            return
        }

        val daysLeft     = proration.optInt("remaining_days", 0)
        val creditUsd    = proration.optDouble("credit_usd", 0.0)
        val chargeUsd    = proration.optString("charge_usd", "")
        val fullPriceUsd = info.optString("full_usd", "")
        val currentPlan  = info.optString("current_plan", "")

        val planLabel = mapOf(
            "basic"       to getString(R.string.plan_label_basic_short),
            "basic_3m"    to getString(R.string.plan_label_basic_3m),
            "unlimited"   to getString(R.string.plan_label_unlimited_short),
            "unlimited_3m" to getString(R.string.plan_label_unlimited_3m)
        )
        // Plan keys that are not in the map are shown as the raw key from the server.
        val newPlanName  = planLabel[plan] ?: plan
        val currentPlanName = planLabel[currentPlan] ?: currentPlan

        // The argument order must match the placeholders in upgrade_dialog_msg; only the credit is
        // formatted here, for example 3.5 becomes "3.50", while both prices are passed as the
        // server's strings.
        val message = getString(
            R.string.upgrade_dialog_msg,
            currentPlanName, newPlanName, fullPriceUsd, daysLeft, "%.2f".format(creditUsd), chargeUsd
        )

        AlertDialog.Builder(this)
            .setTitle(getString(R.string.upgrade_dialog_title))
            .setMessage(message)
            .setPositiveButton(getString(R.string.btn_pay_now)) { _, _ -> proceedToCheckout(plan) }
            .setNegativeButton(getString(R.string.btn_cancel), null)
            .show()
    }

    private fun proceedToCheckout(plan: String) {
        ApiService.createPayOrder(androidId, plan) { ok, json ->
            runOnUiThread {
                if (ok && json != null) {
                    val url = json.optString("checkout_url", "")
                    val oid = json.optString("order_id", "")
                    // Pending state is recorded only when a URL came back, so a response without
                    // one never triggers a capture on resume.
                    if (url.isNotEmpty()) {
                        pendingOrderId = oid
                        pendingPlan    = plan
                        // Opening the browser pauses this activity; the later onResume is what
                        // starts the capture.
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                    } else {
                        Toast.makeText(this, getString(R.string.error_create_order), Toast.LENGTH_SHORT).show()
                    }
                } else {
                    Toast.makeText(this, getString(R.string.error_connection), Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun captureAndRefresh() {
        // Both values are required; if either is missing, nothing is captured and the status is
        // not reloaded here.
        val orderId = pendingOrderId ?: return
        val plan    = pendingPlan    ?: return

        ApiService.capturePayOrder(androidId, orderId, plan) { ok, json ->
            runOnUiThread {
                // Cleared before the result is checked, so a failed capture is not retried on the
                // next resume.
                pendingOrderId = null
                pendingPlan    = null

                // The success toast needs an "activated" status; in every case loadStatus then
                // redraws the cards from the server's current answer.
                if (ok && json != null && json.optString("status") == "activated") {
                    Toast.makeText(this, getString(R.string.msg_subscription_activated), Toast.LENGTH_LONG).show()
                }

                loadStatus()
            }
        }
    }
}
