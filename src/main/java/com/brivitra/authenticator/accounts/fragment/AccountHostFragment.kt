package com.brivitra.authenticator.accounts.fragment

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.brivitra.authenticator.R
import com.brivitra.authenticator.accounts.activity.AccountCreationMethod
import com.brivitra.authenticator.pushnotifications.PushNotificationsEnrollmentWorkFragment
import com.brivitra.core.authenticator.fragment.AuthenticatorHostFragment
import com.brivitra.otpkit.OtpAccount
import com.brivitra.otpkit.keystore.FailedEnrollments
import com.brivitra.otpkit.keystore.OtpAccountStore
import com.brivitra.pushnotifications.NotificationManagerUtils
import com.brivitra.pushnotifications.PendingNotificationStore
import com.brivitra.pushnotifications.acknowledge.AcknowledgeActivity
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar

class AccountHostFragment : AuthenticatorHostFragment(),
    PushNotificationsEnrollmentWorkFragment.Callback, AccountHostCallbacks {

    private lateinit var _addFab: FloatingActionButton
    private lateinit var _barcodeFab: FloatingActionButton
    private lateinit var _manualEntryFab: FloatingActionButton
    private var _floatingActionsState: FloatingActionsState? = null
    private val _retrySnackbarDelegate = RetryFailedEnrollmentsSnackbarDelegate()

    private var permissionLauncherCompletion: ((Boolean) -> Unit)? = null
    /**
     * Registered in a property initializer because AndroidX requires activity result launchers to
     * be registered before the fragment is created.
     */
    private val requestPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted: Boolean ->
            permissionLauncherCompletion?.let {
                it(isGranted)
                permissionLauncherCompletion = null
            }
        }

    override fun getContentLayoutID(): Int {
        return R.layout.coordinated_account_host_with_fabs
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Set up the floating action buttons.
        _addFab = view.findViewById(R.id.fab_add)
        _barcodeFab = view.findViewById(R.id.barcode_add_fab)
        _manualEntryFab = view.findViewById(R.id.manual_entry_fab)

        // Toggle the expanded state of the FAB buttons when the add FAB is pressed.
        _addFab.setOnClickListener { setFloatingActionsState(FloatingActionsState.FAB_SELECTED) }

        // Launch activities to acquire new OTP accounts if a FAB is pressed.
        _barcodeFab.setOnClickListener {
            // Reset the FAB state so the normal "add" FAB is shown when the user returns.
            setFloatingActionsState(FloatingActionsState.NORMAL)
            // The FABs are disabled until onResume so repeated taps cannot launch several creation
            // activities.
            setFabsEnabled(false)
            acquireNewOtpAccount(AccountCreationMethod.BarcodeScan)
        }
        _manualEntryFab.setOnClickListener {
            // Reset the FAB state so the normal "add" FAB is shown when the user returns.
            setFloatingActionsState(FloatingActionsState.NORMAL)
            setFabsEnabled(false)
            acquireNewOtpAccount(AccountCreationMethod.ManualEntry)
        }

        // Set the FABs as "normal" so when accounts are added, the "add" FAB is shown.
        setFloatingActionsState(FloatingActionsState.NORMAL)
    }

    override fun onResume() {
        super.onResume()

        // This re-enables FABs disabled before launching an account creation activity, once that
        // activity returns.
        setFabsEnabled(true)

        // Update the displayed fragment.
        resetContentFragment()

        checkPendingNotification(requireActivity())

        // Cancel any active push notifications.
        NotificationManagerUtils.cancelAllNotifications(requireActivity())

        // Show the retry snackbar if there are any failed enrollments.
        if (_retrySnackbarDelegate.shouldShowRetrySnackbar()) {
            _retrySnackbarDelegate.showRetrySnackbar()
        }

        // The listener is held only between onResume and onPause, so snackbar updates happen only
        // while visible and the listener is never registered twice.
        OtpAccountStore.addUpdateListener(_accountsUpdatedListener)
    }

    override fun onPause() {
        super.onPause()

        // Dismiss any pending snackbars.
        _retrySnackbarDelegate.dismissSnackbar()

        OtpAccountStore.removeUpdateListener(_accountsUpdatedListener)
    }

    /**
     * Checks if a push notification is pending and, if so, launches the acknowledgement activity.
     */
    private fun checkPendingNotification(context: Context) {
        PendingNotificationStore.getPendingNotificationPayload(context)?.let { pendingPayload ->
            startActivity(AcknowledgeActivity.createIntent(context, pendingPayload))
        }
    }

    /**
     * Updates the [FragmentState] and then resets the content fragment contained within
     * AuthenticatorActivity.
     */
    private fun resetContentFragment() {
        val fragmentState = FragmentState.getCurrentFragmentState(requireContext())

        // Update the FABs in case the current device does or does not have any accounts.
        // (The FABs should only be shown if there is at least one account.)
        resetFloatingActions(fragmentState)

        // Update the displayed fragment.
        setContentFragment(fragmentState.fragmentClass)
    }

    /**
     * Requests that a new OTP account is acquired by opening a new activity which will return the
     * new account as an extra in the activity's result upon closing.
     *
     * @param method the method by which the new OTP account will be added.
     */
    override fun acquireNewOtpAccount(method: AccountCreationMethod) {
        // The method's requestCode lets onActivityResult map the result back through
        // AccountCreationMethod.fromRequestCode.
        val activityIntent = method.getActivityIntent(requireContext())
        @Suppress("DEPRECATION")
        startActivityForResult(activityIntent, method.getRequestCode())
    }

    override fun onAllAccountsRemoved() {
        // Update the displayed content fragment.
        resetContentFragment()
    }

    override fun resetFloatingActions() {
         // Update the FABs (might change whether they can be shown).
         resetFloatingActions(FragmentState.getCurrentFragmentState(requireContext()))
    }

    private fun resetFloatingActions(currentFragmentState: FragmentState) {
        // The add FAB is offered only when at least one account exists. With none,
        // AccountsNotSetUpFragment is shown instead.
        if (currentFragmentState.shouldShowFAB) {
            setFloatingActionsState(FloatingActionsState.NORMAL)
        }
        else {
            setFloatingActionsState(FloatingActionsState.HIDDEN)
        }
    }

    override fun hideFloatingActions(hide: Boolean) {
        setFloatingActionsState(if (hide) FloatingActionsState.HIDDEN else FloatingActionsState.NORMAL)
    }

    override fun onRetryEnrollment(account: OtpAccount) {
        beginEnrollmentForAccount(account)
    }

    /**
     * Called when an activity launched by this activity returns with a result.
     * @param requestCode the request code originally supplied to startActivityForResult(), allowing
     * you to identify who this result came from.
     * @param resultCode an int containing either RESULT_OK if the operation was successful or
     * RESULT_CANCELLED if it was not.
     * @param data Extras containing account data from the result.
     */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        fun handleAccountCreationMethodResult() {
            // Only handle new OTP accounts that can be instantiated correctly.
            AccountCreationMethod.fromRequestCode(requestCode)?.getOtpAccountResult(data)?.let {
                handleNewOtpAccount(it)
            }
        }

        // The notification permission is requested only on API 33+ and only when it is not granted
        // and no rationale is due. In every other case the account is handled at once, without
        // asking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(requireContext(),
                Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED &&
            !ActivityCompat.shouldShowRequestPermissionRationale(requireActivity(),
                Manifest.permission.POST_NOTIFICATIONS
            )) {
            // isGranted is ignored. The account is added whether or not the permission was
            // granted; the request only delays the handling until the dialog closes.
            permissionLauncherCompletion = { isGranted ->
                // Whether it is permitted or not is unimportant as long as didn't disable and say not to ask again after requested
                handleAccountCreationMethodResult()
            }
            requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        else {
            handleAccountCreationMethodResult()
        }
    }

    /**
     * Handles a new OTP account supplied by another activity.
     *
     * @param accountCreationResult Object containing a valid OTP account.
     */
    internal fun handleNewOtpAccount(accountCreationResult: AccountCreationMethod.AccountCreationResult) {
        val newAccount = accountCreationResult.account
        // Add the new OTP account.
        OtpAccountStore.addOtpAccount(requireContext(), newAccount)

        // The account was added so begin showing the list of accounts.
        resetContentFragment()

        // Show a popup that displays the newly-acquired code if it was obtained via QR code.
        if (accountCreationResult.isFromScan) {
            showSingleCodeDialog(newAccount)
        }

        // Begin the process of enrolling the new account for push notifications if supported.
        if (newAccount.shouldEnrollPushNotifications()) {
            beginEnrollmentForAccount(newAccount)
        }
    }

    private fun beginEnrollmentForAccount(account: OtpAccount) {
        // The snackbar is dismissed and the failed entry cleared before enrolling, so a retry
        // prompt is not offered for an enrollment already in progress.
        _retrySnackbarDelegate.dismissSnackbar()

        // Ensure that this account is no longer considered to be failed.
        OtpAccountStore.removeFailedEnrollment(context, account.uniqueID);

        // Start enrolling the user for push notifications for this OTP account via a worker fragment.
        PushNotificationsEnrollmentWorkFragment.add(this, account)
    }

    private fun showSingleCodeDialog(account: OtpAccount) {
        // If the fragment is detached, activity is null and the dialog is skipped.
        activity?.let {
            SingleCodeDialogFragment.show(it.supportFragmentManager, account,
                SingleCodeDialogFragment.Type.BarcodeScanned, true)
        }
    }

    override fun onPushNotificationsEnrollmentSuccess(otpAccount: OtpAccount) {
        // With other retryable failures still stored, the snackbar stays so those accounts can
        // still be retried.
        if (!_retrySnackbarDelegate.shouldShowRetrySnackbar()) {
            // Ensure that there aren't any retry enrollment snackbar warnings displayed.
            _retrySnackbarDelegate.dismissSnackbar()
        }
    }

    override fun onPushNotificationsEnrollmentFailed(otpAccount: OtpAccount, canRetry: Boolean) {
        // This only records the failure. Showing the retry snackbar is left to the onResume check
        // and to onFailedEnrollmentsUpdated.
        OtpAccountStore.addFailedEnrollment(context, otpAccount.uniqueID, canRetry)
    }

    /**
     * Sets the enabled state of the FABs.
     * (Useful when disabling them while Activities are waiting to return results so spamming of the
     * FABs doesn't result in multiple creation activities being launched.)
     */
    private fun setFabsEnabled(isEnabled: Boolean) {
        _addFab.isEnabled = isEnabled
        _barcodeFab.isEnabled = isEnabled
        _manualEntryFab.isEnabled = isEnabled
    }

    private fun setFloatingActionsState(floatingActionsState: FloatingActionsState)
    {
        _floatingActionsState = floatingActionsState

        // The add FAB and the two option FABs are never shown together.
        when (floatingActionsState) {
            FloatingActionsState.NORMAL -> {
                // Set the FABs back to their normal state.
                _addFab.show()
                _barcodeFab.hide()
                _manualEntryFab.hide()
            }
            FloatingActionsState.FAB_SELECTED -> {
                // Show the options which appear when the add FAB has been pressed.
                _addFab.hide()
                _barcodeFab.show()
                _manualEntryFab.show()
            }
            FloatingActionsState.HIDDEN -> {
                _addFab.hide()
                _barcodeFab.hide()
                _manualEntryFab.hide()
            }
        }
    }

    /**
     * OneAccount and MultipleAccounts show the same fragment. Only NoAccounts hides the FABs.
     */
    enum class FragmentState(
        val fragmentClass: Class<out Fragment>,
        val shouldShowFAB: Boolean
    ) {
        NoAccounts(AccountsNotSetUpFragment::class.java, false),
        OneAccount(AccountListFragment::class.java, true),
        MultipleAccounts(AccountListFragment::class.java, true);

        companion object {
            /**
             * Determines the current FragmentState depending on how many OtpAccounts are stored.
             * @return the current FragmentState for the number of OtpAccounts stored.
             */
            fun getCurrentFragmentState(context: Context): FragmentState {
                // A count of 0 gives NoAccounts, 1 gives OneAccount, and 2 or more give
                // MultipleAccounts.
                return when (OtpAccountStore.getOtpAccountCount(context)) {
                    0 -> {
                        NoAccounts
                    }
                    1 -> {
                        OneAccount
                    }
                    else -> {
                        MultipleAccounts
                    }
                }
            }
        }
    }

    private enum class FloatingActionsState {
        NORMAL,
        FAB_SELECTED,
        HIDDEN
    }

    private inner class RetryFailedEnrollmentsSnackbarDelegate {
        private var retrySnackbar: Snackbar? = null
        val retryEnrollmentsClickListener = View.OnClickListener {
            retryFailedEnrollments()
        }

        /**
         * This does nothing when no snackbar is held.
         */
        fun dismissSnackbar() {
            retrySnackbar?.apply {
                dismiss()
            }
            retrySnackbar = null
        }

        fun shouldShowRetrySnackbar(): Boolean {
            return OtpAccountStore.getFailedEnrollments(requireContext())
                    .canAnyRetry()
        }

        fun showRetrySnackbar() {
            retrySnackbar?.apply {
                // onResume and the update listener can both call this. Returning early stops a
                // second indefinite snackbar from stacking on one already shown or queued.
                if (isShownOrQueued) {
                    return
                }
            }
            retrySnackbar = snackbarDelegate.showSnackbar(
                getString(R.string.pn_enrollment_failed),
                Snackbar.LENGTH_INDEFINITE,
                getString(R.string.retry),
                retryEnrollmentsClickListener
            )
        }

        private fun retryFailedEnrollments() {
            val failedEnrollments = OtpAccountStore.getFailedEnrollments(context)
            // Failures whose account is no longer in the store are skipped. Each restarted account
            // is removed from the failed set by beginEnrollmentForAccount.
            failedEnrollments.getRetryableFailedEnrollments().forEach {
                OtpAccountStore.getOtpAccount(context, it.uniqueID)?.let { otpAccount ->
                    beginEnrollmentForAccount(otpAccount)
                }
            }
        }
    }

    private val _accountsUpdatedListener = object : OtpAccountStore.UpdateListener {
        // Account list changes need no action here, because callers reset the content fragment
        // explicitly.
        override fun onAccountsUpdated(accounts: List<OtpAccount>) { }

        override fun onFailedEnrollmentsUpdated(failedEnrollments: FailedEnrollments) {
            if (failedEnrollments.canAnyRetry()) {
                _retrySnackbarDelegate.showRetrySnackbar()
            } else {
                _retrySnackbarDelegate.dismissSnackbar()
            }
        }
    }
}
