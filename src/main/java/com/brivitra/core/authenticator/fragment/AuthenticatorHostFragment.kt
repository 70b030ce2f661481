/*
 * Fragment that inflates a layout chosen by the subclass and swaps child fragments inside it
 * through a navigation delegate bound to its child fragment manager. The delegate is created in
 * onCreate and the snackbar delegate in onViewCreated, so setContentFragment and snackbarDelegate
 * work only after those steps have run.
 */
package com.brivitra.core.authenticator.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import com.brivitra.core.authenticator.R
import com.brivitra.core.authenticator.infrastructure.FragmentNavigationDelegate
import com.brivitra.core.authenticator.snackbar.SimpleSnackbarDelegate
import com.brivitra.core.authenticator.snackbar.SnackbarDelegate

abstract class AuthenticatorHostFragment : AuthenticatorFragment() {
    private inner class AuthenticatorFragmentNavigationDelegate(fm: FragmentManager, fragmentContainerId: Int) :
        FragmentNavigationDelegate(fm, fragmentContainerId) {
        /**
         * Runs for each transaction the delegate builds; with animate true the old child fades out
         * while the new one fades in, otherwise no animation is set.
         */
        override fun onFragmentTransactionCreated(transaction: FragmentTransaction, animate: Boolean) {
            if (animate) {
                transaction.setCustomAnimations(
                    android.R.anim.fade_in,
                    android.R.anim.fade_out
                )
            }
        }
    }

    private lateinit var _fragmentNavigationDelegate: AuthenticatorFragmentNavigationDelegate
    private lateinit var _snackbarDelegate: SnackbarDelegate

    abstract fun getContentLayoutID(): Int

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout from getContentLayoutID must contain a view with id content_frame2, because
        // child fragments are placed into it.
        this._fragmentNavigationDelegate = AuthenticatorFragmentNavigationDelegate(childFragmentManager, R.id.content_frame2)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(getContentLayoutID(), container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        /*=====================================
        Create a new snackbar delegate using
        the fragment content view.
        =====================================*/
        _snackbarDelegate = SimpleSnackbarDelegate(view)
    }

    /**
     * The tag defaults to the class name, so two calls with the same class give both children the
     * same tag.
     */
    fun <F : Fragment> setContentFragment(
        fragmentClass: Class<F>,
        args: Bundle? = null,
        animate: Boolean = true,
        tag: String = fragmentClass.name
    ) {
        this._fragmentNavigationDelegate
            .beginNavigationTransaction(fragmentClass)
            .withArguments(args)
            .withAnimations(animate)
            .withTag(tag)
            .replace()
    }

    override val snackbarDelegate: SnackbarDelegate
        get() = this._snackbarDelegate
}
