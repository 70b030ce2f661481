/*
 * Shows Material snackbars anchored to a given root view. Both public overloads build through
 * makeSnackbar, which optionally attaches an action and caps the text lines. Each overload calls
 * show() before returning the Snackbar, so callers still hold it to dismiss or change it.
 */
package com.brivitra.core.authenticator.snackbar

import android.view.View
import android.widget.TextView
import com.google.android.material.R
import com.google.android.material.snackbar.Snackbar

class SimpleSnackbarDelegate(
    private val _rootView: View
) : SnackbarDelegate {
    override fun showSnackbar(text: CharSequence, duration: Int): Snackbar =
        makeSnackbar(text, duration, null).apply { show() }

    override fun showSnackbar(
        text: CharSequence,
        duration: Int,
        actionText: CharSequence,
        action: View.OnClickListener
    ): Snackbar =
        makeSnackbar(text, duration, SnackbarAction(actionText, action)).apply { show() }

    private fun makeSnackbar(
        text: CharSequence,
        duration: Int,
        action: SnackbarAction?
    ): Snackbar =
        Snackbar
            .make(_rootView, text, duration)
            .apply {
                action?.also {
                    setAction(it.text, it.action)
                }
                // Lets long messages wrap to at most five lines; the ?. skips this when the text
                // view is not found.
                view.findViewById<TextView>(R.id.snackbar_text)?.maxLines = MAX_LINES
            }

    companion object {
        private const val MAX_LINES = 5

        /**
         * Pairs an action label with its click listener, so makeSnackbar can take a single
         * nullable action.
         */
        data class SnackbarAction(
            val text: CharSequence,
            val action: View.OnClickListener
        )
    }
}
