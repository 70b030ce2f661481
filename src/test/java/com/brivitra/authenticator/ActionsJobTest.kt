/*
 * Exercises the contextual action mode of the account list on two accounts, alice and bob. A long
 * press on a card starts the mode and selects that card, and menu actions then copy the code,
 * remove the account after a confirmation dialog, or change its colour. The helpers reach the list
 * fragment through the host fragment's child manager and read its private _actionMode by
 * reflection, so mode() is null once the mode has ended. Selection is detected from the card's
 * background colour, and the add buttons must be hidden while a mode is open.
 */
package com.brivitra.authenticator

import android.app.Activity
import android.app.Dialog
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.widget.TextView
import androidx.appcompat.view.ActionMode
import androidx.appcompat.view.menu.MenuBuilder
import androidx.fragment.app.FragmentActivity
import com.brivitra.authenticator.accounts.fragment.AccountHostFragment
import com.brivitra.authenticator.accounts.fragment.AccountListFragment
import com.brivitra.otpkit.keystore.OtpAccountStore
import com.google.android.material.floatingactionbutton.FloatingActionButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class ActionsJobTest : AppTest() {
    /**
     * Set by addTwoAccounts, or replaced by a relaunch, before the helpers read it.
     */
    private lateinit var list: Activity

    private fun addTwoAccounts() {
        list = launchAccepted()
        addByHand(list, "alice", SECRET)
        addByHand(list, "bob", "GEZDGNBVGY3TQOJQ")
    }

    /**
     * The list fragment sits in content_frame2 inside the host fragment, which is found by its
     * class name used as a tag.
     */
    private fun listFragment() = ((list as FragmentActivity).supportFragmentManager
        .findFragmentByTag(AccountHostFragment::class.java.name)!!.childFragmentManager
        .findFragmentById(R.id.content_frame2) as AccountListFragment)

    /**
     * Reads the fragment's private field by reflection; it is null when no action mode is running.
     */
    private fun mode() = AccountListFragment::class.java.getDeclaredField("_actionMode")
        .apply { isAccessible = true }.get(listFragment()) as ActionMode?

    private fun longPress(card: Int) {
        // Each long press is followed by idle so the action mode and its menu exist before menu()
        // is called.
        cards(list)[card].performLongClick()
        idle()
    }

    private fun menu() = mode()!!.menu as MenuBuilder

    private fun action(item: android.view.MenuItem) {
        menu().performItemAction(item, 0)
        idle()
    }

    /**
     * A card counts as selected only when its background is a ColorDrawable of exactly 0x22FFFFFF;
     * any other background reads as false.
     */
    private fun selected() = cards(list).map { (it.background as? ColorDrawable)?.color == 0x22FFFFFF }

    /**
     * True while at least one of the three floating buttons is not hidden or on its way to being
     * hidden.
     */
    private fun fabsShown() = listOf(R.id.fab_add, R.id.barcode_add_fab, R.id.manual_entry_fab)
        .any { !list.findViewById<FloatingActionButton>(it).isOrWillBeHidden }

    @Test
    fun longPressSelectsACardAndCopyCodeCopiesIt() {
        addTwoAccounts()
        longPress(0)
        assertEquals(listOf(true, false), selected())
        assertTrue(!fabsShown())
        // Tapping another card while the mode runs moves the selection, so only one card is
        // selected at a time.
        cards(list)[1].performClick()
        idle()
        assertEquals(listOf(false, true), selected())

        // The copied code is bob's: he was added with no spinner changes, so the code is computed
        // with HmacSHA1, a 30-second period and 6 digits.
        action(menu().findItem(R.id.copy_code))
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(rfc6238("GEZDGNBVGY3TQOJQ", "HmacSHA1", 30, 6), clipboard.primaryClip!!.getItemAt(0).text)
        assertEquals("Code copied to the clipboard", ShadowToast.getTextOfLatestToast())
        // Copying ends the mode, clears the selection and brings the buttons back.
        assertNull(mode())
        assertEquals(listOf(false, false), selected())
        assertTrue(fabsShown())
    }

    @Test
    fun removeAsksFirstAndRemovingTheLastAccountShowsTheEmptyScreen() {
        addTwoAccounts()
        longPress(0)
        action(menu().findItem(R.id.remove_account))
        // The confirmation text is a Spanned in which the account name alone is bold and one
        // foreground span carries the red token colour.
        val message = dialog()!!.findViewById<TextView>(android.R.id.message).text as Spanned
        assertTrue(message.startsWith("Do you want to remove the account alice?"))
        val bold = message.getSpans(0, message.length, StyleSpan::class.java).single { it.style == Typeface.BOLD }
        assertEquals("alice", message.substring(message.getSpanStart(bold), message.getSpanEnd(bold)))
        assertEquals(context.getColor(R.color.token_red), message.getSpans(0, message.length, ForegroundColorSpan::class.java).single().foregroundColor)
        // Cancelling removes nothing and also ends the action mode.
        clickDialogButton(Dialog.BUTTON_NEGATIVE)
        assertEquals(2, OtpAccountStore.getOtpAccountCount(context))
        assertNull(mode())

        // Index 0 is long-pressed each time, because the first removal moves bob into the first
        // place; idleFor lets the removal animations finish.
        repeat(2) {
            longPress(0)
            action(menu().findItem(R.id.remove_account))
            clickDialogButton(Dialog.BUTTON_POSITIVE)
            idleFor(1000)
        }
        assertEquals(0, OtpAccountStore.getOtpAccountCount(context))
        assertEquals(listOf("No accounts are set up yet.", "Scan QR code", "Enter manually"),
            texts(list.findViewById(R.id.content_frame2)))
        // With no accounts left, the empty screen with its two setup buttons replaces the list and
        // no add button is shown.
        assertTrue(!fabsShown())
    }

    @Test
    fun changedColourColoursTheCardAndIsKept() {
        addTwoAccounts()
        longPress(0)
        val colours = menu().findItem(R.id.change_color).subMenu!!
        assertEquals(listOf("Red", "Blue", "Green", "Grey", "Yellow", "White"),
            (0 until colours.size()).map { "${colours.getItem(it).title}" })
        // Index 2 of the colour submenu is Green; both the label and the code then take that
        // colour.
        action(colours.getItem(2))
        val green = context.getColor(R.color.token_green)
        assertEquals(listOf(green, green), listOf(R.id.label_text, R.id.generated_code).map { cards(list)[0].findViewById<TextView>(it).currentTextColor })

        // Stores the second account's colour as old_token_yellow directly, then relaunches,
        // expecting the card to show token_yellow, so old stored colours are mapped to their
        // current ones on load.
        OtpAccountStore.setColor(context, context.getColor(R.color.old_token_yellow), OtpAccountStore.getOtpAccounts(context)[1])
        list = launch().get()
        idleFor(1000)
        assertEquals(listOf(green, context.getColor(R.color.token_yellow)),
            cards(list).map { it.findViewById<TextView>(R.id.generated_code).currentTextColor })
        // Guards the check above: were the two colours equal, the mapping would go unseen.
        assertNotEquals(context.getColor(R.color.old_token_yellow), context.getColor(R.color.token_yellow))
    }
}
