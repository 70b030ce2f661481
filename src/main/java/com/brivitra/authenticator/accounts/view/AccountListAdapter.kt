/*
 * Feeds OTP accounts into a RecyclerView, adding one trailing placeholder row when extra bottom
 * padding is requested. Each account row is filled by SingleListAccountViewHolder, while this
 * adapter wires up tap and long-press handling and shows any failed-enrollment error. The shared
 * state is a nullable selected position. A long-press, or a tap on another row while selecting,
 * sets it through setSelectedPosition, which rebinds the old and new rows so their backgrounds
 * change. updateAccounts and setFailedAccounts swap the data and rebind every row.
 */
package com.brivitra.authenticator.accounts.view

import android.graphics.Color
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.brivitra.authenticator.R
import com.brivitra.authenticator.accounts.util.CopyAccountUtils
import com.brivitra.otpkit.OtpAccount
import com.brivitra.otpkit.keystore.FailedEnrollments
import com.brivitra.otpkit.keystore.OtpAccountStore
import com.brivitra.util.UniqueStringIntegerKeyMaker

class AccountListAdapter(
    private val _accounts: MutableList<OtpAccount>,
    private var _failedEnrollments: FailedEnrollments,
    private val _accountSelectedListener: AccountSelectedListener,
    private val _includeExtraBottomPadding: Boolean = false
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Position of the highlighted row in selection mode; null means nothing is selected, so a tap
     * copies the code instead.
     */
    private var _selectedPosition: Int? = null
    /**
     * Turns each account's uniqueID string into the integer returned as that row's item id.
     */
    private val _uniqueKeyMaker = UniqueStringIntegerKeyMaker()

    init {
        // With stable ids, RecyclerView can match rows across notifyDataSetChanged, so getItemId
        // must give each account a consistent id.
        setHasStableIds(true)
    }

    override fun getItemViewType(position: Int): Int {
        // With padding on, the last position is the placeholder; e.g. three accounts give
        // itemCount 4, and position 3 becomes the placeholder.
        return if (_includeExtraBottomPadding && position >= (itemCount - 1)) {
            VIEW_TYPE_PLACEHOLDER
        } else {
            VIEW_TYPE_OTP_ACCOUNT
        }
    }

    /**
     * Only the two view types returned by getItemViewType are handled; any other value throws.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            VIEW_TYPE_OTP_ACCOUNT ->
                SingleListAccountViewHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(
                            R.layout.single_otp_account_card,
                            parent,
                            false
                        )
                )

            VIEW_TYPE_PLACEHOLDER ->
                PlaceHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(
                            R.layout.otp_account_list_placeholder,
                            parent,
                            false
                        )
                )

            else ->
                throw IllegalArgumentException("Unknown view type for AccountListAdapter")
        }
    }

    /**
     * One extra slot is counted for the placeholder only when padding is enabled.
     */
    override fun getItemCount(): Int =
        _accounts.size + if (_includeExtraBottomPadding) 1 else 0

    /**
     * Placeholder rows have nothing to bind; a holder type that onCreateViewHolder does not create
     * throws.
     */
    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int
    ) = when (holder) {
        is SingleListAccountViewHolder -> bindAccount(holder, position)
        is PlaceHolder -> {
        }
        else -> throw IllegalArgumentException("Unknown ViewHolder type: " + holder::class.java.simpleName)
    }

    /**
     * Binds one account row: fills the card, installs click handlers, applies the selected or
     * normal background and shows or hides the enrollment error. Each view state is set on both
     * branches because recycled holders keep values from earlier rows.
     */
    private fun bindAccount(holder: SingleListAccountViewHolder, position: Int) {
        val context = holder.contentFrame.context
        val account = _accounts[position]
        holder.populateFields(account)

        // Long-press starts selection or moves it to this account; returning true consumes the
        // press so no click follows.
        holder.contentFrame.setOnLongClickListener {
            _accountSelectedListener.onAccountSelected()
            setSelectedPosition(_accounts.indexOf(account))
            true
        }

        holder.contentFrame.setOnClickListener {
            // Looks up the account's index at click time instead of using the bound position,
            // which can be stale if the list changed after binding.
            val clickedPosition = _accounts.indexOf(account)

            val selectedPosition = _selectedPosition

            // In selection mode, tapping a different row moves the selection there, and tapping
            // the already selected row reports deselection to the listener.
            if (selectedPosition != null) {
                if (selectedPosition != clickedPosition) {
                    _accountSelectedListener.onAccountSelected()
                    setSelectedPosition(clickedPosition)
                } else {
                    _accountSelectedListener.onAccountDeselected()
                }
            } else {
                // Outside of selection mode a tap copies the current code
                CopyAccountUtils.copyCodeToClipboard(holder.contentFrame.context, account, true)
            }
        }

        val selectedPosition = _selectedPosition

        // Unselected rows get the theme's selectableItemBackground; only the row at the selected
        // position gets the fixed highlight color.
        if (selectedPosition == null || selectedPosition != position) {
            val value = TypedValue()
            context.theme.resolveAttribute(R.attr.selectableItemBackground, value, true)

            holder.contentFrame.isClickable = true
            holder.contentFrame.setBackgroundResource(value.resourceId)
        } else {
            holder.contentFrame.setBackgroundColor(Color.parseColor("#22FFFFFF"))
        }

        // Failed enrollments are looked up by the account's uniqueID; a non-null result shows the
        // error banner, with the details button tinted in the account color.
        val failedEnrollmentDetails = _failedEnrollments.getFailedEnrollmentDetails(account.uniqueID)

        if (failedEnrollmentDetails != null) {
            holder.enrollmentErrorFrame.visibility = View.VISIBLE
            holder.enrollmentErrorMessage.text = failedEnrollmentDetails.getTitle(context)
            holder.enrollmentFailedDetailsButton.setTextColor(OtpAccountStore.getColor(context, account))

            holder.enrollmentFailedDetailsButton.setOnClickListener {
                _accountSelectedListener.onShowNetworkErrorDetailsForAccount(failedEnrollmentDetails)
            }
        } else {
            holder.enrollmentErrorFrame.visibility = View.GONE
            holder.enrollmentErrorMessage.text = null
            holder.enrollmentFailedDetailsButton.setOnClickListener(null)
        }
    }

    /**
     * Replaces the contents of the adapter's own list in place, then rebinds every row.
     */
    fun updateAccounts(accounts: List<OtpAccount>) {
        _accounts.replaceAll(accounts)
        notifyDataSetChanged()
    }

    fun setFailedAccounts(failedEnrollments: FailedEnrollments) {
        _failedEnrollments = failedEnrollments
        notifyDataSetChanged()
    }

    /**
     * Stores the new selection and rebinds both the newly selected and the previously selected
     * rows so their backgrounds update; null clears the selection. The listener is not called
     * here.
     */
    fun setSelectedPosition(selectedPosition: Int?) {
        val originalPosition = _selectedPosition
        _selectedPosition = selectedPosition

        if (selectedPosition != null) {
            notifyItemChanged(selectedPosition)
        }

        if (originalPosition != null) {
            notifyItemChanged(originalPosition)
        }
    }

    /**
     * Returns the account at the stored selected position, or null when nothing is selected; the
     * position must index into the account list.
     */
    fun getSelectedItem(): OtpAccount? {
        return _selectedPosition?.let {
            _accounts[it]
        }
    }

    /**
     * Account rows use the key maker's integer for their uniqueID, and the placeholder falls back
     * to the default adapter id.
     */
    override fun getItemId(position: Int): Long {
        return when (getItemViewType(position)) {
            VIEW_TYPE_OTP_ACCOUNT -> _uniqueKeyMaker.getIntegerKeyForString(_accounts[position].uniqueID.toString()).toLong()
            VIEW_TYPE_PLACEHOLDER -> super.getItemId(position)
            else -> throw RuntimeException("Unknown item view type.")
        }
    }

    /**
     * Clears the receiver and copies in the other collection, so the same list instance is kept.
     */
    private fun <T> MutableCollection<T>.replaceAll(other: Collection<T>) {
        clear()
        addAll(other)
    }

    companion object {
        private const val VIEW_TYPE_OTP_ACCOUNT = -1
        private const val VIEW_TYPE_PLACEHOLDER = -2
    }
}
