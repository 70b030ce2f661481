/*
 * Drives navigation between fragments in one container view. Callers get a NavigationTransaction
 * builder from beginNavigationTransaction, set arguments, animation and tag, then call replace or
 * push. Both end in the same private routine. If a fragment is already registered under the tag,
 * that routine shows it; otherwise it creates a new fragment, clears the container and swaps it
 * in. Subclasses adjust each transaction through onFragmentTransactionCreated before any operation
 * is added to it.
 */
package com.brivitra.core.authenticator.infrastructure

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction

abstract class FragmentNavigationDelegate(
    private val _fm: FragmentManager,
    private val _fragmentContainerID: Int
) {
    /**
     * Called right after beginTransaction and before any remove, replace or show is added, so a
     * subclass can set animations here based on animate.
     */
    abstract fun onFragmentTransactionCreated(
        transaction: FragmentTransaction,
        animate: Boolean
    )

    fun <F : Fragment> beginNavigationTransaction(fragmentClass: Class<F>) =
        NavigationTransaction(this, fragmentClass)

    /**
     * Differs from push only in passing clearStack as true, so the new fragment is not added to
     * the back stack.
     */
    private fun <F : Fragment> replaceFragment(
        fragmentClass: Class<F>,
        animate: Boolean,
        tag: String,
        args: Bundle?
    ) = pushFragment(fragmentClass, animate, true, tag, args)

    private fun <F : Fragment> pushFragment(
        fragmentClass: Class<F>,
        animate: Boolean,
        tag: String,
        args: Bundle?
    ) = pushFragment(fragmentClass, animate, false, tag, args)

    /**
     * Returns null when the manager is destroyed; otherwise returns the new or existing fragment
     * that is shown. Example: a push with tag "A" when nothing has tag "A" creates the fragment,
     * replaces the container's fragment and adds "A" to the back stack. Pushing "A" again while it
     * is still registered only shows it.
     */
    private fun <F : Fragment> pushFragment(
        fragmentClass: Class<F>,
        animate: Boolean,
        clearStack: Boolean,
        tag: String,
        args: Bundle?
    ): F? {
        // A destroyed manager cannot begin transactions, so nothing is done.
        if (_fm.isDestroyed) return null

        val fragment = try {
            _fm.findFragmentByTag(tag) as? F
        } catch (e: ClassCastException) {
            throw RuntimeException(e)
        }

        return with(_fm) {
            val tx = beginTransaction()
            onFragmentTransactionCreated(tx, animate)

            val shown = if (fragment == null) {
                // newInstance needs a public no-argument constructor on the fragment class.
                val newFragment = fragmentClass.newInstance().apply {
                    arguments = args
                }

                findFragmentById(_fragmentContainerID)?.also { oldFragment ->
                    tx.remove(oldFragment).detach(oldFragment)
                }
                tx.replace(_fragmentContainerID, newFragment, tag)
                // The back stack entry is named by the same tag.
                if (!clearStack) tx.addToBackStack(tag)
                newFragment
            } else {
                tx.show(fragment)
                fragment
            }

            // commit is asynchronous, so the returned fragment may not be attached yet when this
            // method returns.
            tx.commit()
            shown
        }
    }

    /**
     * Removes whichever fragment currently fills the container. It does nothing if the container
     * is empty or the manager is destroyed.
     */
    fun clearContentFragment() {
        if (_fm.isDestroyed) return

        _fm.findFragmentById(_fragmentContainerID)?.also { fragment ->
            _fm.beginTransaction().remove(fragment).detach(fragment).commit()
        }
    }

    class NavigationTransaction<F : Fragment>(
        private val delegate: FragmentNavigationDelegate,
        private val fragmentClass: Class<F>
    ) {
        private var withAnimations: Boolean = false
        /**
         * Defaults to the class's fully qualified name, so without withTag each fragment class
         * maps to a single reused instance.
         */
        private var fragmentTag: String = fragmentClass.name
        private var argsBundle: Bundle? = null

        fun replace(): F? =
            delegate.replaceFragment(fragmentClass, withAnimations, fragmentTag, argsBundle)

        fun push(): F? =
            delegate.pushFragment(fragmentClass, withAnimations, fragmentTag, argsBundle)

        /**
         * Each setter returns this builder, so calls chain, as in
         * beginNavigationTransaction(X::class.java) withTag "t" withAnimations true.
         */
        infix fun withArguments(args: Bundle?) = apply { argsBundle = args }
        infix fun withAnimations(animate: Boolean) = apply { withAnimations = animate }
        infix fun withTag(tag: String) = apply { fragmentTag = tag }
    }
}
