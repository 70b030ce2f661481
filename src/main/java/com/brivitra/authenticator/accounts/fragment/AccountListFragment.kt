/*
 * Shows the user's OTP accounts in a list and runs a contextual action mode for the one selected
 * account. onResume builds a fresh AccountListAdapter from OtpAccountStore and subscribes to store
 * updates and push payload broadcasts; onPause removes both subscriptions and ends any action
 * mode. Selecting an item starts the action mode. Its menu routes to copy, remove or recolor
 * handlers, which read the adapter's selected item and then finish the mode. Ending the mode
 * clears the selection and restores the host's floating actions. onCreate throws unless the parent
 * fragment implements AccountHostCallbacks.
 */
package com.brivitra.authenticator.accounts.fragment

import android.Manifest
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ActionMode
import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.brivitra.authenticator.R
import com.brivitra.authenticator.accounts.util.CopyAccountUtils
import com.brivitra.authenticator.accounts.view.AccountListAdapter
import com.brivitra.authenticator.accounts.view.AccountSelectedListener
import com.brivitra.core.authenticator.fragment.AuthenticatorFragment
import com.brivitra.core.authenticator.fragment.AuthenticatorHostFragment
import com.brivitra.otpkit.OtpAccount
import com.brivitra.otpkit.keystore.FailedEnrollmentDetails
import com.brivitra.otpkit.keystore.FailedEnrollments
import com.brivitra.otpkit.keystore.OtpAccountStore
import com.brivitra.otpkit.keystore.OtpCodeColor
import com.brivitra.pushnotifications.NotificationPayload
import com.brivitra.pushnotifications.PushNotificationListenerService.PushNotificationPayloadReceiver
import com.brivitra.pushnotifications.acknowledge.AcknowledgeActivity
import com.google.android.material.snackbar.Snackbar

class AccountListFragment : AuthenticatorFragment(), AccountSelectedListener,
    RemoveAccountConfirmationDialog.Callback, FailedEnrollmentDetailsDialog.Callback {
    /**
     * Set once in onCreate from the parent fragment; every later use goes through a null-safe
     * call.
     */
    private var _callback: AccountHostCallbacks? = null
    private lateinit var _accountListRecyclerView: RecyclerView
    /**
     * Non-null only while the selection action mode is showing, because onDestroyActionMode sets
     * it back to null; the scroll listener reads it as the "in action mode" flag.
     */
    private var _actionMode: ActionMode? = null
    private val _actionModeCallback: AccountSelectActionModeCallback by lazy {
        AccountSelectActionModeCallback()
    }

    /**
     * Pushes store changes into the current adapter. It is registered only between onResume and
     * onPause, after onResume has set the adapter that the unchecked casts below expect.
     */
    private val _accountUpdateListener = object : OtpAccountStore.UpdateListener {
        override fun onAccountsUpdated(accounts: List<OtpAccount>) {
            val adapter = _accountListRecyclerView.adapter as AccountListAdapter
            adapter.updateAccounts(accounts)
        }

        override fun onFailedEnrollmentsUpdated(failedEnrollments: FailedEnrollments) {
            val adapter = _accountListRecyclerView.adapter as AccountListAdapter
            adapter.setFailedAccounts(failedEnrollments)
        }
    }

    /**
     * Opens the acknowledge screen for each push payload received while the fragment is resumed.
     */
    private val _payloadReceiver = object : PushNotificationPayloadReceiver() {
        override fun onPushNotificationPayloadReceived(payload: NotificationPayload) {
            startActivity(AcknowledgeActivity.createIntent(requireContext(), payload))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A safe cast, so a parent that does not implement AccountHostCallbacks leads to the
        // exception below rather than a ClassCastException.
        val callback = parentFragment as? AccountHostCallbacks
        if (callback == null)
            throw RuntimeException("Parent fragment must be of type: ${AuthenticatorHostFragment::class.java}")
        else
            _callback = callback
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.account_list_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        _accountListRecyclerView = view.findViewById(R.id.account_list_recycler_view)
        _accountListRecyclerView.addItemDecoration(
            DividerItemDecoration(context, DividerItemDecoration.VERTICAL)
        )
        _accountListRecyclerView.layoutManager =
            LinearLayoutManager(
                context,
                LinearLayoutManager.VERTICAL,
                false
            )
        _accountListRecyclerView.itemAnimator = DefaultItemAnimator()
        _accountListRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                /* A vertical scroll outside of action mode resets the floating actions. */
                if (dy != 0 && _actionMode == null) {
                    _callback?.resetFloatingActions()
                }
            }
        })

        // On Android 13 and later, when the system reports that a rationale should be shown for
        // the notification permission, an indefinite snackbar shows the rationale text with an OK
        // action routed to onSnackbarActionClick.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ActivityCompat.shouldShowRequestPermissionRationale(
                requireActivity(),
                Manifest.permission.POST_NOTIFICATIONS
            )
        ) {
            snackbarDelegate.showSnackbar(
                getString(R.string.post_notifications_rationale),
                Snackbar.LENGTH_INDEFINITE,
                "OK",
                ::onSnackbarActionClick
            )
        }
    }

    override fun onResume() {
        super.onResume()
        // The listener is added before the snapshot is read, so an update arriving between the two
        // reads still reaches the new adapter.
        OtpAccountStore.addUpdateListener(_accountUpdateListener)
        val otpAccounts = OtpAccountStore.getOtpAccounts(context)
        val failedEnrollments = OtpAccountStore.getFailedEnrollments(context)
        // A new adapter is built on every resume from the current accounts and failed enrollments,
        // so the list reflects changes made while paused.
        val adapter = AccountListAdapter(otpAccounts, failedEnrollments, this, true)
        _accountListRecyclerView.adapter = adapter
        activity?.let { PushNotificationPayloadReceiver.registerReceiver(it, _payloadReceiver) }
    }

    override fun onPause() {
        super.onPause()
        OtpAccountStore.removeUpdateListener(_accountUpdateListener)
        // Finishing the mode here runs onDestroyActionMode, which clears the adapter selection and
        // restores the floating actions before the fragment leaves the screen.
        _actionMode?.finish()
        activity?.let { PushNotificationPayloadReceiver.unregisterReceiver(it, _payloadReceiver) }
    }

    override fun onDestroy() {
        super.onDestroy()
        _accountListRecyclerView.adapter = null
    }

    /**
     * Finishes any running mode first, so only one action mode exists at a time. Returns true only
     * when the activity is an AppCompatActivity and it actually started a mode.
     */
    override fun onAccountSelected(): Boolean {
        _actionMode?.finish()
        _actionMode =
            (activity as? AppCompatActivity)?.startSupportActionMode(_actionModeCallback)
        return (_actionMode != null)
    }

    override fun onAccountDeselected() {
        _actionMode?.finish()
    }

    override fun onShowNetworkErrorDetailsForAccount(failedEnrollmentDetails: FailedEnrollmentDetails) {
        val dialog = FailedEnrollmentDetailsDialog()
        dialog.arguments =
            FailedEnrollmentDetailsDialog.createArgsBundle(failedEnrollmentDetails)
        dialog.show(childFragmentManager, FailedEnrollmentDetailsDialog::class.java.name)
    }

    private fun onSnackbarActionClick(view: View) {
    }

    fun onCopyCode() {

        // With no adapter or no selection, the account is null and is passed to
        // copyCodeToClipboard as is.
        val adapter = _accountListRecyclerView.adapter as? AccountListAdapter
        val account = adapter?.getSelectedItem()
        CopyAccountUtils.copyCodeToClipboard(context, account, true)

        _actionMode?.finish()
    }

    fun onRemoveSelectedAccount() {

        // Returns quietly when there is no adapter or no selection. Otherwise the action mode
        // stays open until the dialog reports onAccountRemoved or onRemoveAccountCanceled.
        val adapter =
            _accountListRecyclerView.adapter as? AccountListAdapter ?: return
        val account = adapter.getSelectedItem() ?: return

        val dialog = RemoveAccountConfirmationDialog()
        dialog.arguments =
            RemoveAccountConfirmationDialog.createArgsBundle(account)
        dialog.show(childFragmentManager, RemoveAccountConfirmationDialog::class.java.name)
    }

    override fun onAccountRemoved() {

        // The store is re-read after removal; an empty result tells the host that no accounts are
        // left, and the action mode is finished either way.
        val accounts = OtpAccountStore.getOtpAccounts(context)
        if (accounts.isEmpty())
            _callback?.onAllAccountsRemoved()

        //Finish action mode on account removal
        _actionMode?.finish()
    }

    override fun onRemoveAccountCanceled() {

        _actionMode?.finish()
    }

    override fun onRetryEnrollment(details: FailedEnrollmentDetails) {
        _callback?.let {
            // Looks up the stored account by the failed enrollment's uniqueID; if none is found,
            // the retry does nothing.
            val account = OtpAccountStore.getOtpAccount(requireContext(), details.uniqueID)
            if (account != null)
                it.onRetryEnrollment(account)
        }
    }

    internal fun onChangeColorForSelectedAccount(color: OtpCodeColor) {
        val adapter =
            _accountListRecyclerView.adapter as? AccountListAdapter
        val account = adapter?.getSelectedItem()
        if (account != null)
            // The color is stored as an int resolved against the current context, not as the
            // OtpCodeColor value.
            OtpAccountStore.setColor(requireContext(), color.getColorInt(requireContext()), account)
        _actionMode?.finish()
    }

    inner class AccountSelectActionModeCallback : ActionMode.Callback {

        override fun onCreateActionMode(mode: ActionMode?, menu: Menu?): Boolean {
            mode?.menuInflater?.inflate(R.menu.account_selected_action_menu, menu)

            _callback?.hideFloatingActions(true)

            // Adds one submenu entry for each OtpCodeColor value under the change-color item, in
            // enum order.
            menu?.findItem(R.id.change_color)?.let {
                val subMenu = it.subMenu
                if (subMenu != null)
                    for (item in OtpCodeColor.values()) {
                        item.addToMenu(subMenu, requireContext())
                    }
            }
            return true
        }

        override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean {
            return true
        }

        override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?): Boolean {

            item?.let {
                when (it.itemId) {
                    R.id.copy_code -> onCopyCode()
                    R.id.remove_account -> onRemoveSelectedAccount()
                    // The chosen color is found by indexing OtpCodeColor.values() with the item's
                    // order. This assumes each entry's order equals its enum position; for
                    // example, order 2 picks values()[2].
                    R.id.change_color_item -> onChangeColorForSelectedAccount(OtpCodeColor.values()[item.order])
                    else -> return false
                }
                return true
            }
            return false
        }

        override fun onDestroyActionMode(mode: ActionMode?) {
            // Runs however the mode ends, whether by a handler, onPause or the user. It clears the
            // flag, restores the floating actions and drops the adapter selection.
            _actionMode = null
            _callback?.resetFloatingActions()
            (_accountListRecyclerView.adapter as? AccountListAdapter)?.setSelectedPosition(null)
        }
    }


}
