package com.brivitra.core.authenticator

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.Html
import android.text.Spanned
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import kotlin.text.Charsets

/**
 * Encapsulates the display and interaction of the EULA dialog fragment.
 */
object EULA {
    private val EULA_DIALOG_TAG = EULADialogFragment::class.java.name
    /**
     * Key used to store the current version of the EULA used in the Shared Preferences.
     */
    private const val EULA_SHARED_PREFS_KEY = "EULA_SHARED_PREFS_KEY"

    /**
     * Name of the asset file holding the EULA text.
     */
    private const val EULA_FILE_NAME = "AuthenticatorEULA.html"

    /**
     * The current version of the EULA.
     */
    private const val CURRENT_EULA_VERSION = 2

    /**
     * Should the eula dialog be displayed.
     */
    fun <A>shouldShow(activity: A): Boolean where A : FragmentActivity {
        return shouldShow(activity.applicationContext, activity.supportFragmentManager);
    }

    private fun shouldShow(context: Context, fm: FragmentManager): Boolean {
        val preferences = context.getSharedPreferences(EULA_SHARED_PREFS_KEY, Context.MODE_PRIVATE);
        // Any stored value other than CURRENT_EULA_VERSION, including the -1 default when nothing
        // is stored, counts as not accepted. Raising the version therefore asks again.
        val eulaAccepted = preferences?.getInt(EULA_SHARED_PREFS_KEY, -1) == CURRENT_EULA_VERSION
        val dialogIsShowing = isShowing(fm)
        // Also false while the dialog fragment is attached, so callers don't add a second one.
        return !eulaAccepted && !dialogIsShowing
    }

    private fun isShowing(fm: FragmentManager): Boolean {
        return fm.findFragmentByTag(EULA_DIALOG_TAG) != null;
    }

    /**
     * Shows the EULA dialog.
     */
    fun <A>show(activity: A) where A : FragmentActivity {
        show(activity.supportFragmentManager)
    }

    private fun show(fm: FragmentManager) {
        if (!isShowing(fm)) {
            val fragment = EULADialogFragment()
            fm.beginTransaction()
                .add(fragment, EULA_DIALOG_TAG)
                .commit()
        }
    }

    private fun onAccepted(activity: FragmentActivity) {
        val preferences = activity.applicationContext.getSharedPreferences(EULA_SHARED_PREFS_KEY, Context.MODE_PRIVATE)
        // Stores the version rather than a flag so a later version bump invalidates it. apply()
        // writes asynchronously.
        preferences?.edit()?.putInt(EULA_SHARED_PREFS_KEY, CURRENT_EULA_VERSION)?.apply()
    }

    private fun getEulaStringFromFile(context: Context): Spanned {
        // Reads the whole asset as UTF-8. A missing file throws out of onCreateDialog.
        return Html.fromHtml(String(context.assets.open(EULA_FILE_NAME).readBytes(), Charsets.UTF_8), Html.FROM_HTML_MODE_LEGACY)
    }

    /**
     * EULA DialogFragment that handles user acceptance interactions
     * for AcceptButtonClicked and DeclineButtonClicked for displaying
     * and accepting EULA on initial install and subsequent EULA updates.
     */
    class EULADialogFragment : DialogFragment() {

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            // Together with setCanceledOnTouchOutside(false), back presses and outside taps can't
            // dismiss the dialog. Only the two buttons close it.
            isCancelable = false
        }

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val context = this.context!!
            val builder = AlertDialog.Builder(context)
            builder.setPositiveButton(R.string.eula_accept) { _, _ -> onAcceptButtonClicked() }
            builder.setNegativeButton(R.string.eula_decline) { _, _ -> onDeclineButtonClicked() }
            builder.setTitle(R.string.eula_dialog_title)
            builder.setMessage(getEulaStringFromFile(builder.context))
            val dialog = builder.create()
            dialog.setCanceledOnTouchOutside(false)
            return dialog
        }

        private fun onAcceptButtonClicked() {
            // Throws rather than silently dropping the acceptance.
            val activity = this.activity ?: throw NullPointerException("Activity cannot be null when accepting EULA")
            EULA.onAccepted(activity)
        }

        private fun onDeclineButtonClicked() {
            val activity = this.activity
            // Nothing is stored, so shouldShow stays true on the next check.
            activity?.finish()
        }
    }
}
