/*
 * Drives the account list from a first start: the licence dialog must be accepted before the list
 * stays open, accounts typed in by hand are stored with their chosen period, digits and algorithm,
 * and their cards show a live code that matches an independent RFC 6238 computation. The entry
 * screen's validation is checked as well. Each test starts from launchAccepted or launch in
 * AppTest, then adds accounts through addByHand, which plays the manual-entry activity and hands
 * its result back to the list.
 */
package com.brivitra.authenticator

import android.app.Dialog
import android.content.ClipboardManager
import android.content.Context
import com.brivitra.otpkit.keystore.OtpAccountStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast
import org.robolectric.Shadows.shadowOf
import android.view.View
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout

class AccountsJobTest : AppTest() {
    @Test
    fun firstStartShowsLicenceUntilAccepted() {
        // On a first start the licence dialog lies over the empty screen, whose texts are the
        // prompt and both setup buttons.
        val first = launch().get()
        assertTrue(texts(dialog()!!.window!!.decorView).any { it.contains("licensed to you") })
        assertEquals(listOf("No accounts are set up yet.", "Scan QR code", "Enter manually"),
            texts(first.findViewById(R.id.content_frame2)))
        // Declining the licence finishes the activity, and nothing is stored as accepted, so the
        // next launch asks again.
        clickDialogButton(Dialog.BUTTON_NEGATIVE)
        assertTrue(first.isFinishing)

        val second = launch().get()
        clickDialogButton(Dialog.BUTTON_POSITIVE)
        assertFalse(second.isFinishing)
        assertNull(dialog())

        // Once accepted, the choice is kept across launches, so a third launch shows no dialog.
        launch()
        assertNull(dialog())
    }

    @Test
    fun accountAddedByHandShowsItsLiveCodeAndATapCopiesIt() {
        val list = launchAccepted()
        // The secret is typed in lower case with dashes, yet the assertion below expects it stored
        // as SECRET, so case and dashes are normalised before storing.
        addByHand(list, "jdoe", "jbsw-y3dp-ehpk-3pxp") {
            spinner(it, R.id.period_spinner, 60)
            spinner(it, R.id.digits_spinner, 8)
            spinner(it, R.id.encryption_spinner, "HMAC-SHA256")
        }
        val account = OtpAccountStore.getOtpAccounts(context).single()
        assertEquals(listOf(SECRET, "SHA256", "60", "8"),
            listOf(account.secret, account.algorithm, "${account.period}", "${account.digits}"))

        val card = cards(list).single()
        val code = card.findViewById<TextView>(R.id.generated_code).text.toString()
        // The expected code comes from rfc6238 at the current time, so the card and the
        // computation must fall in the same 60-second step.
        assertEquals(rfc6238(SECRET, "HmacSHA256", 60, 8), code)
        assertTrue(texts(card).first().startsWith("jdoe"))
        // The card's countdown holds the seconds left in the period, so with a period of 60 it is
        // between 1 and 60.
        val seconds = card.findViewById<TextView>(R.id.counter_value_text).text.toString().toInt()
        assertTrue(seconds in 1..60)
        Thread.sleep(1100) // the code's clock is the real one
        idleFor(200)
        assertNotEquals("$seconds", card.findViewById<TextView>(R.id.counter_value_text).text.toString())
        assertTrue(card.findViewById<ProgressBar>(R.id.progress_bar).progress > 0)

        card.findViewById<View>(R.id.content_frame).performClick()
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(rfc6238(SECRET, "HmacSHA256", 60, 8), clipboard.primaryClip!!.getItemAt(0).text)
        assertEquals("Code copied to the clipboard", ShadowToast.getTextOfLatestToast())

        // A second account must get the next colour, so colours are handed out in the order
        // accounts are added: red, then blue.
        addByHand(list, "second", "GEZDGNBVGY3TQOJQ")
        val colours = cards(list).map { it.findViewById<TextView>(R.id.label_text).currentTextColor }
        assertEquals(listOf(R.color.token_red, R.color.token_blue).map { context.getColor(it) }, colours)
    }

    @Test
    fun emptyOrNonBase32InputShowsTheFieldsErrorAndAddsNothing() {
        val list = launchAccepted()
        click(list, R.id.manual_account_setup_button)
        val entry = launch(shadowOf(list).nextStartedActivityForResult.intent).get()
        val name = entry.findViewById<TextInputLayout>(R.id.account_name_text_input_layout)
        val secret = entry.findViewById<TextInputLayout>(R.id.secret_text_input_layout)
        // Submitting with both fields empty marks each of them with the same error.
        click(entry, R.id.create_account_accept_button)
        assertEquals(listOf("This field can't be empty", "This field can't be empty"),
            listOf(name.error, secret.error).map { it.toString() })

        type(name, "jdoe")
        // A single character is refused by the Base32 check, while the name error clears.
        type(secret, "A")
        click(entry, R.id.create_account_accept_button)
        assertEquals(listOf(null, "The secret key is not a valid Base32 key"),
            listOf(name.error, secret.error).map { it?.toString() })
        // Input is filtered as it is typed: "ab1!-8c" keeps its letters upper-cased and the dash,
        // but drops "1", "!" and "8", which are not in the Base32 alphabet, giving "AB-C".
        type(secret, "ab1!-8c")
        assertEquals("AB-C", secret.editText!!.text.toString())
        assertFalse(entry.isFinishing)
        assertTrue(OtpAccountStore.getOtpAccounts(context).isEmpty())
    }

    private fun spinner(activity: android.app.Activity, id: Int, value: Any) {
        val spinner = activity.findViewById<Spinner>(id)
        // Picks the position whose item reads the same as value as a string, such as 60 or
        // "HMAC-SHA256"; first throws if no item matches.
        spinner.setSelection((0 until spinner.count).first { "${spinner.getItemAtPosition(it)}" == "$value" })
    }
}
