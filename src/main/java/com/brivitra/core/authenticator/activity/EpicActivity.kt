/*
 * Base activity that passes its lifecycle callbacks to a private AppContext and keeps a container
 * id that survives recreation. On first creation the id comes from the AppContext; after
 * recreation it is read back from the saved state, so the same id carries across configuration
 * changes.
 */
package com.brivitra.core.authenticator.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.brivitra.communication.CommandManager
import com.brivitra.core.authenticator.application.AppContext
import com.brivitra.core.authenticator.application.AppContextOwner

abstract class EpicActivity
    : AppCompatActivity(), AppContextOwner {
    private var _appContextContainerId: Int = 0
    private val _appContext : AppContext = AppContext()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // AppContext.onCreate runs before the container id is asked for.
        _appContext.onCreate(this,savedInstanceState)

        _appContextContainerId = if (savedInstanceState != null) {
            // getInt returns 0 if the key is absent.
            savedInstanceState.getInt(APP_CONTEXT_CONTAINER_KEY)
        } else {
            _appContext.getUniqueAndroidContextKeyContainerId()
        }
    }

    override fun onStart() {
        super.onStart()
        _appContext.onStart(this)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(APP_CONTEXT_CONTAINER_KEY, _appContextContainerId)
        _appContext.onSaveInstanceState(this,outState)
    }

    override fun onStop() {
        super.onStop()
        _appContext.onStop(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // isFinishing tells the AppContext whether the activity is ending for good or only being
        // destroyed for recreation.
        _appContext.onDetach(this,isFinishing)
    }

    override val commandManager: CommandManager?
        get() = _appContext.commandManager

    override val appContextContainerId: Int
        get() = _appContextContainerId

    companion object {
        private const val APP_CONTEXT_CONTAINER_KEY = "AppContextContainerKey"
    }
}
