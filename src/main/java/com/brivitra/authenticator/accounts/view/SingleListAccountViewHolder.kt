/*
 * Extends the account card holder with the views the list adapter needs: the content frame that
 * takes selection and copy clicks, and the enrollment error frame, message and details button.
 */
package com.brivitra.authenticator.accounts.view

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.brivitra.authenticator.R

class SingleListAccountViewHolder(view: View) : SingleAccountViewHolder(view) {
    val contentFrame: ViewGroup = view.findViewById<ViewGroup>(R.id.content_frame)!!
    val enrollmentErrorFrame: ViewGroup = view.findViewById(R.id.enrollment_error_frame)
    val enrollmentErrorMessage: TextView = view.findViewById(R.id.enrollment_error_message)
    val enrollmentFailedDetailsButton: Button = view.findViewById(R.id.enrollment_details_button)
}
