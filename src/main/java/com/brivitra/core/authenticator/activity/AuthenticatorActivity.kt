/*
 * Base activity that shows one content fragment at a time in a content frame, marks its window
 * secure, and sends snackbar requests to the fragment on screen when that fragment supplies its
 * own delegate. onCreate builds the navigation delegate, inflates the layout, then creates the
 * fallback snackbar delegate, in that order. setContentFragment and clearContentFragment go
 * through the navigation delegate, so after onDestroy clears it they quietly do nothing.
 */
package com.brivitra.core.authenticator.activity

import android.os.Bundle
import android.view.View
import android.view.WindowManager
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import com.brivitra.communication.CommandCompletionStrategy
import com.brivitra.communication.CommandCompletionStrategyProvider
import com.brivitra.core.authenticator.AndroidPlatform
import com.brivitra.core.authenticator.R
import com.brivitra.core.authenticator.fragment.AuthenticatorFragment
import com.brivitra.core.authenticator.infrastructure.FragmentNavigationDelegate
import com.brivitra.core.authenticator.snackbar.SimpleSnackbarDelegate
import com.brivitra.core.authenticator.snackbar.SnackbarDelegate
import com.google.android.material.snackbar.Snackbar

abstract class AuthenticatorActivity : EpicActivity(), CommandCompletionStrategyProvider, SnackbarDelegate {
    private var _coordinatorLayout: CoordinatorLayout? = null
    private var _fragmentNavigationDelegate: FragmentNavigationDelegate? = null
    private lateinit var _snackbarDelegate: SnackbarDelegate

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_SECURE blocks screenshots and keeps the window off non-secure displays.
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)

        // The navigation container is fixed to R.id.content_frame even when a subclass overrides
        // getContentFrameId, and getSnackbarDelegate looks up the current fragment by that same
        // fixed id.
        _fragmentNavigationDelegate = AuthenticatorFragmentNavigationDelegate(
            fm = supportFragmentManager,
            fragmentContainerId = R.id.content_frame)

        // Must run before the findViewById below, or the frame lookup finds nothing and the
        // snackbar falls back to android.R.id.content.
        setContentView(getContentLayoutId())
        _snackbarDelegate = SimpleSnackbarDelegate(
            findViewById<View>(getContentFrameId()) ?: findViewById<View>(android.R.id.content))
    }

    override fun onDestroy() {
        super.onDestroy()
        // With the delegate null, every later navigation call is skipped by the safe calls.
        _fragmentNavigationDelegate = null
    }

    fun setHasActionBar(hasActionBar: Boolean) {
        val actionBar = supportActionBar
        if (hasActionBar) {
            actionBar?.show()
        } else {
            actionBar?.hide()
        }
    }

    open fun getContentLayoutId() : Int {
        return R.layout.simple_content_frame
    }

    open fun getContentFrameId() : Int {
        return R.id.content_frame;
    }

    fun clearContentFragment() {
        _fragmentNavigationDelegate?.clearContentFragment()
    }

    fun <F : Fragment>setContentFragment(
        fragmentClass: Class<F>,
        args: Bundle? = null,
        animate: Boolean = true,
        tag: String = fragmentClass.name) {
        // Each builder step is a safe call, so a null at any step skips the rest and no replace
        // happens.
        _fragmentNavigationDelegate?.
        beginNavigationTransaction(fragmentClass)?.
        withArguments(args)?.
        withAnimations(animate)?.
        withTag(tag)?.
        replace()
    }

    override val completionStrategy: CommandCompletionStrategy
        get() = AndroidPlatform.androidCommandCompletionStrategy

    /**
     * Returns a lateinit field, so calling it before onCreate throws
     * UninitializedPropertyAccessException.
     */
    open fun getDefaultSnackbarDelegate() : SnackbarDelegate {
        return _snackbarDelegate
    }

    override fun showSnackbar(text: CharSequence, duration: Int): Snackbar {
        return getSnackbarDelegate().showSnackbar(text, duration)
    }

    fun showSnackbar(text: CharSequence, duration: Int, actionText: CharSequence) : Snackbar {
        // The action button is shown, but its listener does nothing.
        return showSnackbar(text, duration, actionText, View.OnClickListener { _ -> })
    }

    override fun showSnackbar(
        text: CharSequence,
        duration: Int,
        actionText: CharSequence,
        action: View.OnClickListener
    ): Snackbar {
        return getSnackbarDelegate().showSnackbar(text, duration, actionText, action)
    }

    private fun getSnackbarDelegate() : SnackbarDelegate {
        // The safe cast gives null when the frame is empty or holds another fragment type; that
        // case, or a fragment whose snackbarDelegate is null, uses the default delegate.
        val currentFragment = supportFragmentManager.findFragmentById(
            R.id.content_frame) as? AuthenticatorFragment
        return currentFragment?.snackbarDelegate ?: getDefaultSnackbarDelegate()
    }

    private inner class AuthenticatorFragmentNavigationDelegate(fm: FragmentManager, fragmentContainerId:Int)
        : FragmentNavigationDelegate(fm, fragmentContainerId) {
        override fun onFragmentTransactionCreated(transaction: FragmentTransaction, animate: Boolean) {
            if (animate) {
                // Fade in and fade out only when animate is true; otherwise the transaction keeps
                // its default transitions.
                transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
            }
        }
    }
}
