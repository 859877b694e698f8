package com.rallanor.smsbridge

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import stubs.SubscriptionServer
import java.time.Instant

@RunWith(RobolectricTestRunner::class)
class SubscriptionActivityTest {
    private val server = SubscriptionServer()
    private val device = SubscriptionServer.Device()
    private val controller = Robolectric.buildActivity(SubscriptionActivity::class.java)
    private val activity get() = controller.get()

    @Before fun start() {
        server.start()
        ApiService.baseUrl = server.url
        server.devices["device-1"] = device
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, "device-1")
    }

    @After fun stop() = server.stop()

    private fun step() {
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun await(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "no $what" }
            step()
        }
    }

    /** Gives requests that show no sign of their end, such as a failed one, time to land. */
    private fun settle() = repeat(50) { step() }

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun visible(id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE

    /** Resumes the screen, as on a return to it, and waits for the status line to read [expected]. */
    private fun resumeUntil(id: Int, expected: String) {
        controller.pause().resume()
        await(expected) { text(id) == expected }
    }

    private fun awaitDialog(title: Int): AlertDialog {
        var dialog: AlertDialog? = null
        await(activity.getString(title)) {
            dialog = ShadowAlertDialog.getLatestAlertDialog()
            dialog?.isShowing == true && shadowOf(dialog).title == activity.getString(title)
        }
        return dialog!!
    }

    private fun AlertDialog.enter(text: String) {
        ((shadowOf(this).view as ViewGroup).getChildAt(0) as EditText).setText(text)
        getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun sendCode(button: Int, email: String = "me@example.com") {
        activity.findViewById<View>(button).performClick()
        awaitDialog(R.string.email_dialog_title).enter(email)
    }

    private fun awaitToast(id: Int) = await(activity.getString(id)) { ShadowToast.getTextOfLatestToast() == activity.getString(id) }

    private fun awaitBrowser(): Intent {
        var intent: Intent? = null
        await("checkout") { shadowOf(activity).nextStartedActivity.also { intent = it } != null }
        assertEquals(Intent.ACTION_VIEW, intent!!.action)
        return intent!!
    }

    private fun verify(button: Int) {
        sendCode(button)
        awaitDialog(R.string.otp_dialog_title).enter(server.codes.getValue("me@example.com").code)
    }

    /** Goes from a buy button through the e-mail and the right code to the checkout page's order id. */
    private fun checkout(button: Int): String {
        verify(button)
        val url = awaitBrowser().dataString!!
        assertTrue(url.startsWith(server.url + "/checkout/"))
        return url.substringAfterLast('/')
    }

    @Test fun statusShowsTheFreeTiersAndTheSubscribedCard() {
        device.count = 79
        controller.setup()
        await("status") { text(R.id.tvSmsCount) == activity.getString(R.string.sms_count_normal, 79, 100) }
        settle() // the start asks twice, from onCreate and onResume
        device.count = 80
        resumeUntil(R.id.tvSmsCount, activity.getString(R.string.sms_count_warn, 80, 100))
        device.count = 100
        resumeUntil(R.id.tvSmsCount, activity.getString(R.string.sms_count_blocked, 100, 100))

        device.plan = "unlimited_3m"
        device.expiresAt = Instant.parse("2027-03-16T20:00:00Z")
        resumeUntil(R.id.tvSubscribedExpiry, activity.getString(R.string.expiry_dynamic, "2027-03-16"))
        assertEquals(activity.getString(R.string.subscribed_plan_dynamic, activity.getString(R.string.plan_label_unlimited_full)),
            text(R.id.tvSubscribedPlan))
        assertTrue(visible(R.id.cardSubscribedStatus) && !visible(R.id.cardFreeStatus))
        device.expiresAt = null
        resumeUntil(R.id.tvSubscribedExpiry, activity.getString(R.string.sub_active_no_expiry))

        server.stop()
        device.plan = "free"
        controller.pause().resume()
        settle()
        assertTrue(visible(R.id.cardSubscribedStatus) && !visible(R.id.cardFreeStatus))
    }

    @Test fun backClosesTheScreen() {
        controller.setup()
        activity.findViewById<View>(R.id.btnBack).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test fun emailDialogChecksTheAddressAndSendsTheCode() {
        controller.setup()
        sendCode(R.id.btnBuyBasic, "me.example.com")
        assertEquals(activity.getString(R.string.error_invalid_email_short), ShadowToast.getTextOfLatestToast())
        sendCode(R.id.btnBuyUnlimited3m)
        awaitDialog(R.string.otp_dialog_title)
        assertEquals(setOf("me@example.com"), server.codes.keys)

        server.stop()
        sendCode(R.id.btnBuyBasic3m)
        awaitToast(R.string.error_send_otp)
    }

    @Test fun codeDialogRejectsAWrongCodeAndGoesOnWithTheRightOne() {
        controller.setup()
        sendCode(R.id.btnBuyBasic)
        val dialog = awaitDialog(R.string.otp_dialog_title)
        val code = server.codes.getValue("me@example.com").code
        dialog.enter("%06d".format((code.toInt() + 1) % 1_000_000))
        awaitToast(R.string.error_code_invalid)
        assertNull(shadowOf(activity).nextStartedActivity)

        // A second send within the minute is rate limited; the code dialog opens all the same.
        checkout(R.id.btnBuyBasic)
        assertEquals(code, server.codes.getValue("me@example.com").code)
    }

    @Test fun returnFromCheckoutCapturesTheOrder() {
        controller.setup()
        checkout(R.id.btnBuyBasic)
        device.count = 7
        resumeUntil(R.id.tvSmsCount, activity.getString(R.string.sms_count_normal, 7, 100))
        assertNull(ShadowToast.getTextOfLatestToast())

        server.paidOrders += checkout(R.id.btnBuyUnlimited)
        controller.pause().resume()
        awaitToast(R.string.msg_subscription_activated)
        await("subscribed card") { visible(R.id.cardSubscribedStatus) }
        assertEquals(activity.getString(R.string.subscribed_plan_dynamic, activity.getString(R.string.plan_label_unlimited_full)),
            text(R.id.tvSubscribedPlan))
    }

    @Test fun upgradeDialogShowsTheProrationAndPaysOrFailsToConnect() {
        controller.setup()
        server.paidOrders += checkout(R.id.btnBuyBasic)
        controller.pause().resume()
        awaitToast(R.string.msg_subscription_activated)

        verify(R.id.btnBuyUnlimited)
        val upgrade = awaitDialog(R.string.upgrade_dialog_title)
        assertEquals(activity.getString(R.string.upgrade_dialog_msg, "Basic", "Unlimited", "9.99", 30, "4.99", "5.00"),
            shadowOf(upgrade).message.toString())
        upgrade.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        awaitBrowser()

        verify(R.id.btnBuyUnlimited3m)
        val again = awaitDialog(R.string.upgrade_dialog_title)
        server.stop()
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        awaitToast(R.string.error_connection)
    }
}
