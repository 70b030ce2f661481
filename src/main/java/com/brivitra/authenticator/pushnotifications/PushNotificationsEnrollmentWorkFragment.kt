/*
 * Enrolls one OTP account for push notifications from a fragment that is added by tag with no
 * container. On resume it checks Google Play Services, fetches a Firebase device token on a
 * background coroutine, and sends an EnrollPushNotifications command to the account's registration
 * link. The command's delegate hands the result back to the fragment, which reports success or
 * failure to its host Callback on the main thread and then removes itself. A saved-state flag
 * records that the request was sent, so a recreated fragment does not send it again. The
 * companion's add functions create at most one such fragment per account tag in a given fragment
 * manager.
 */
package com.brivitra.authenticator.pushnotifications

import android.content.Context
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import com.brivitra.authenticator.command.EnrollPushNotifications
import com.brivitra.authenticator.infrastructure.system.SystemInfo
import com.brivitra.communication.Command
import com.brivitra.communication.CommandDelegate
import com.brivitra.communication.CommandErrorCode
import com.brivitra.communication.CommandOwner
import com.brivitra.communication.ConnectionDetails
import com.brivitra.core.authenticator.fragment.AuthenticatorFragment
import com.brivitra.core.authenticator.fragment.FragmentUtils
import com.brivitra.otpkit.OtpAccount
import com.brivitra.pushnotifications.FirebaseUtils
import com.google.android.gms.common.GoogleApiAvailability
import java.net.MalformedURLException
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Both the success path and every failure path end in removeSelf, so the fragment lives only until
 * a result is reported.
 */
class PushNotificationsEnrollmentWorkFragment : AuthenticatorFragment() {
    private lateinit var _account: OtpAccount
    private lateinit var _callback: Callback
    private var _getDeviceTokenTask: AsyncTask<Void, Void, String?>? = null
    /**
     * Set when the request is started, saved in onSaveInstanceState and restored in onCreate, so
     * onResume does not start a second request after recreation.
     */
    private var _registrationServiceCalled = false
    private val firebaseScope = CoroutineScope(Dispatchers.Default)
    /**
     * onResume checks isActive on this job, so a resume during the token fetch does not launch a
     * second fetch.
     */
    private var _getDeviceTokenJob: Job? = null

    /**
     * canRetry is false for every failure except a command error whose code is not Unauthorized.
     */
    interface Callback {
        fun onPushNotificationsEnrollmentFailed(otpAccount: OtpAccount, canRetry: Boolean)
        fun onPushNotificationsEnrollmentSuccess(otpAccount: OtpAccount)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Resolved at attach time, so _callback is set before onCreate and onResume use it.
        _callback = FragmentUtils.getCallback(this, Callback::class.java, true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Requires the arguments set by the companion's add; a missing account makes this non-null
        // cast throw.
        _account = arguments?.getSerializable(OTP_ACCOUNT_BUNDLE_KEY) as OtpAccount
        // A fresh creation with no saved state always starts with the flag false.
        _registrationServiceCalled = savedInstanceState != null && savedInstanceState.getBoolean(REGISTRATION_SERVICE_CALLED, false)
    }

    override fun onResume() {
        super.onResume()
        val activity = activity ?: return
        // onResume runs on every resume, so this check keeps enrollment from starting again while
        // the token is fetched or once the request was sent.
        if (!_registrationServiceCalled && _getDeviceTokenJob?.isActive != true) {
            // If play services is not installed, install it.
            if (! FirebaseUtils.isGooglePlayServicesEnabled(activity.applicationContext)) {
                // check if Google Play Services is up to date
                GoogleApiAvailability.getInstance().makeGooglePlayServicesAvailable(activity)
                // The failure is reported straight away as not retryable, whatever the
                // availability prompt leads to.
                handleError(false)
            } else {
                // Google Play Services is up to date and live
                _getDeviceTokenJob = firebaseScope.launch {
                    // Runs on Dispatchers.Default, so the fetch stays off the main thread; a null
                    // token is treated as a failure.
                    val token = FirebaseUtils.getFirebaseToken()
                    token?.let {
                        // beginPushNotificationEnrollment returns Unit, so the elvis branch runs
                        // only when the token itself is null.
                        beginPushNotificationEnrollment(it)
                    }?: handleError(false)
                }
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putBoolean(REGISTRATION_SERVICE_CALLED, _registrationServiceCalled)
    }

    override fun onPause() {
        super.onPause()
        _getDeviceTokenTask?.cancel(true)
        _getDeviceTokenTask = null
    }

    /**
     * Called from the background coroutine once a token exists. The flag is set before the request
     * is built, so even a bad registration link counts as sent and onResume will not try again.
     */
    private fun beginPushNotificationEnrollment(deviceToken: String) {
        _registrationServiceCalled = true

        val commandObject = EnrollPushNotifications.Request(deviceToken, _account.uniqueID.toString(), SystemInfo.PLATFORM_ID_ANDROID, Build.VERSION.RELEASE, "11.2")

        try {
            // URL() throws MalformedURLException for a bad registration link, which the catch
            // reports as a non-retryable failure.
            val connectionDetails = ConnectionDetails(
                URL(_account.registrationLink),
                _account.registrationToken
            )
            val command = Command(commandObject,
                EnrollPushNotifications.Response::class.java,
                connectionDetails,
                completionStrategy)

            // The fragment passes itself as owner; the delegate casts it back to this class to
            // report the outcome.
            command.execute(this, PushNotificationsEnrollmentDelegate())

        } catch (e: MalformedURLException) {
            handleError(false)
        }
    }

    /**
     * Moves to Dispatchers.Main so the host callback and the fragment transaction run on the main
     * thread, whichever thread calls this.
     */
    private fun handleSuccess() {
        CoroutineScope(Dispatchers.Main).launch {
            _callback.onPushNotificationsEnrollmentSuccess(_account)
            removeSelf()
        }
    }

    /**
     * Reached from onResume, from the token coroutine on Dispatchers.Default, from the URL catch
     * and from the delegate, so it moves to the main thread first.
     */
    private fun handleError(canRetry: Boolean) {
        CoroutineScope(Dispatchers.Main).launch {
            _callback.onPushNotificationsEnrollmentFailed(_account, canRetry)
            removeSelf()
        }
    }

    private fun removeSelf() {
        // Every step is null-safe, so nothing is removed once the fragment has no fragment
        // manager.
        fragmentManager?.beginTransaction()?.remove(this)?.detach(this)?.commit()
    }

    class PushNotificationsEnrollmentDelegate :
        CommandDelegate<CommandOwner, EnrollPushNotifications.Request, EnrollPushNotifications.Response> {
        override fun commandDidFinish(
            owner: CommandOwner?,
            command: Command<out EnrollPushNotifications.Request, out EnrollPushNotifications.Response>
        ) {
            val fragment = owner as PushNotificationsEnrollmentWorkFragment
            command.error?.let {
                // Example: an Unauthorized error gives canRetry false, any other error code gives
                // true, and no error calls handleSuccess.
                fragment.handleError(it.errorCode != CommandErrorCode.Unauthorized)
            } ?: fragment.handleSuccess()
        }
    }

    companion object {
        private const val OTP_ACCOUNT_BUNDLE_KEY = "OtpAccount"
        private const val REGISTRATION_SERVICE_CALLED = "RegistrationServiceCalled"
        private fun createArgsBundle(account: OtpAccount): Bundle {
            val args = Bundle()
            args.putSerializable(OTP_ACCOUNT_BUNDLE_KEY, account)
            return args
        }

        /**
         * T must be both a Fragment and a Callback; the work fragment goes into that fragment's
         * child manager.
         */
        fun <T> add(fragment: T, account: OtpAccount) where T: Fragment, T: Callback {
            val fm = fragment.childFragmentManager
            add(fm, account)
        }

        fun add(activity: FragmentActivity, account: OtpAccount) {
            val fm = activity.supportFragmentManager
            add(fm, account)
        }

        private fun add(fm: FragmentManager, account: OtpAccount) {
            // If a fragment with this account's tag already exists, a repeated add does nothing.
            if (fm.findFragmentByTag(createTagForAccount(account)) == null) {
                val fragment = PushNotificationsEnrollmentWorkFragment()
                fragment.arguments = createArgsBundle(account)
                fm.beginTransaction().add(fragment, createTagForAccount(account)).commit()
            }
        }

        private fun createTagForAccount(account: OtpAccount): String {
            // Example: a uniqueID of abc gives the class name followed by _abc, one tag per
            // account.
            return PushNotificationsEnrollmentWorkFragment::class.java.name + "_" + account.uniqueID
        }
    }
}
