/*
 * Holds the empty view used as the list's bottom padding row.
 */
package com.brivitra.authenticator.accounts.view

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class PlaceHolder(view: View) : RecyclerView.ViewHolder(view)
