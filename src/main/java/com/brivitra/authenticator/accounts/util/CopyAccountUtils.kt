/*
 * Copies an account's one-time code, generated on each call, to the system clipboard and can
 * confirm the copy with a short toast.
 */
package com.brivitra.authenticator.accounts.util

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import com.brivitra.authenticator.R
import com.brivitra.otpkit.OtpAccount

object CopyAccountUtils {
    fun copyCodeToClipboard(context: Context?, account: OtpAccount?, showMessage: Boolean) {
        // A null context or account ends the call with nothing copied, and so does a context with
        // no clipboard service.
        if (context == null || account == null) {
            return
        }

        val clipboardManager = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return
        val label = context.getString(R.string.clipboard_code_label)
        val otp = account.generateOTP()
        val clip = ClipData.newPlainText(label, otp)
        clipboardManager.setPrimaryClip(clip)

        if (showMessage) {
            Toast.makeText(context, context.getString(R.string.code_copied_message), Toast.LENGTH_SHORT).show()
        }
    }
}
