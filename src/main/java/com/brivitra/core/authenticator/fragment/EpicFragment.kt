/*
 * Base fragment that forwards its lifecycle to a private AppContext: the CommandManager is
 * restored from saved state in onCreate, resumed in onStart, paused in onStop and stored again in
 * onSaveInstanceState. The host activity must be an AppContextOwner, which onAttach checks, since
 * the container id that groups saved keys is read from it.
 */
package com.brivitra.core.authenticator.fragment

import android.app.Activity
import android.content.Context
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.brivitra.communication.CommandManager
import com.brivitra.core.authenticator.application.AppContext
import com.brivitra.core.authenticator.application.AppContextOwner

abstract class EpicFragment : Fragment(), AppContextOwner {
    private val _appContext = AppContext()

    override fun onAttach(context: Context) {
        super.onAttach(context)
        activity?.let { assertProperHostActivity(it) }
            ?: throw IllegalStateException("Host activity cannot be null.")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Reuses the CommandManager saved under the bundle's key when one is still stored,
        // otherwise starts a new one.
        this._appContext.onCreate(this, savedInstanceState)
    }

    override fun onStart() {
        super.onStart()

        this._appContext.onStart(this)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        this._appContext.onSaveInstanceState(this, outState)
    }

    override fun onStop() {
        super.onStop()

        /*=====================================
        Pause running commands
        =====================================*/
        this._appContext.onStop(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // With false, AppContext.onDetach returns at once, so nothing is cancelled or released
        // here.
        this._appContext.onDetach(this, false)
    }

    override val appContextContainerId: Int
        get() = (this.activity as AppContextOwner).appContextContainerId

    override val commandManager: CommandManager?
        get() = this._appContext.commandManager

    companion object {
        private fun assertProperHostActivity(a: Activity) {
            if (a !is AppContextOwner)
                throw IllegalStateException("Parent activity of AuthenticatorFragment must be of type AppContextOwner")
        }
    }
}
