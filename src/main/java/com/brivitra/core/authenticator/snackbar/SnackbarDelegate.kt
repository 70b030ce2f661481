/*
 * Contract for showing a snackbar with text and duration, optionally with one labeled action,
 * returning the Snackbar.
 */
package com.brivitra.core.authenticator.snackbar

import android.view.View
import com.google.android.material.snackbar.Snackbar

interface SnackbarDelegate {
    fun showSnackbar(text: CharSequence, duration: Int): Snackbar
    fun showSnackbar(
        text: CharSequence,
        duration: Int,
        actionText: CharSequence,
        action: View.OnClickListener
    ): Snackbar
}
