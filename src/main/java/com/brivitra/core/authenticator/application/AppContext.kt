package com.brivitra.core.authenticator.application

import android.os.Bundle
import android.util.SparseArray
import com.brivitra.communication.CommandManager
import com.brivitra.communication.CommandOwner
import java.util.Random

/**
 * Keeps a fragment's CommandManager across recreation by parking this object in a process-wide
 * store and saving only an int key in the Bundle.
 */
class AppContext {
    companion object {
        private const val APP_CONTEXT_KEY = "AppContextKey"
        /**
         * Both stores live in the companion object, so every AppContext instance shares them.
         */
        private val appContexts = StorageTank<AppContext>()
        private val appContextKeyContainer = SparseArray<MutableSet<Int>>()
    }

    val commandManager: CommandManager?
        get() = this._commandManager
    private var _commandManager: CommandManager? = null

    fun clearAppContexts() {
        appContexts.clear()
        appContextKeyContainer.clear()
    }

    fun onCreate(owner: AppContextOwner, savedInstanceState: Bundle?) {
        /*=====================================
        Restore AppContext (if necessary)
        =====================================*/
        val appInstanceKey = savedInstanceState?.getInt(APP_CONTEXT_KEY)
        // With no saved state the key is null and nothing is found. Removal means a stored
        // instance can be restored only once.
        val appContext: AppContext? = appContexts.remove(appInstanceKey)
        // Reusing the earlier CommandManager lets commands started before recreation carry on;
        // otherwise a fresh one is made.
        this._commandManager = appContext?._commandManager ?: CommandManager()
    }

    fun onStart(owner: AppContextOwner) {
        // Commands are resumed against the owner passed in, which after recreation is the new
        // fragment.
        this._commandManager?.resumeCommands(owner)
    }

    fun onStop(owner: AppContextOwner) {
        /*=====================================
        Pause running commands
        =====================================*/
        this._commandManager?.pauseCommands()
    }

    fun onSaveInstanceState(owner: AppContextOwner, outState: Bundle?) {
        /*=====================================
        Preserve AppContext as an Activity's state
        =====================================*/
        var appContextKey: Int? = null
        if (outState != null) {
            // Each save stores this object again under a new random key.
            appContextKey = appContexts.add(this)
            outState.putInt(APP_CONTEXT_KEY, appContextKey)
        }

        /*=====================================
        Register AppContext with an object
        container Id for future cleanup purposes
        =====================================*/
        val appContextContainerId = owner.appContextContainerId
        // Called even when no key was made, so the container set for this id always exists
        // afterwards.
        val contextKeys = getAppContextKeyContainer(appContextContainerId)
        if (appContextKey != null)
            contextKeys.add(appContextKey)
    }

    fun onDetach(owner: AppContextOwner, shouldCleanUpAppContext: Boolean) {
        /*=====================================
        If not destroying the object container,
        simply return from this method.
        =====================================*/
        if (!shouldCleanUpAppContext)
            return

        /*=====================================
        Otherwise, release the AppContext object
        container and clean up running commands
        =====================================*/
        val appContextKeyContainer = getAppContextKeyContainer(owner.appContextContainerId)
        // AppContexts still in the store are cancelled here; ones already restored in onCreate
        // were removed there, and this one's commands are cancelled after the loop.
        for (appContextKey in appContextKeyContainer) {
            val appContext = appContexts.remove(appContextKey)
            appContext?._commandManager?.cancelAllCommands()
        }
        this._commandManager?.cancelAllCommands()
        AppContext.appContextKeyContainer.remove(owner.appContextContainerId)
    }

    /**
     * Returns a unique container Id. for use with a "fake"
     * android Context which does not change upon orientation
     * changed and can be used to cleanup commands.
     *
     *
     * The unique container id. can be used by multiple
     * [AppContext] instances to map them for future cleanup purposes.
     *
     * @return Unique container id. related to a "fake" [android.content.Context]
     */
    fun getUniqueAndroidContextKeyContainerId(): Int {
        // Starts at a random id and steps up until a free one is found; Int addition wraps past
        // MAX_VALUE.
        var uniqueContextKeyObjectContainerId = Random().nextInt()
        while (appContextKeyContainer.get(uniqueContextKeyObjectContainerId) != null) {
            uniqueContextKeyObjectContainerId++
        }

        // Registering an empty set reserves the id, so a later call cannot return it again.
        appContextKeyContainer.put(uniqueContextKeyObjectContainerId, LinkedHashSet())

        /*=====================================
        Return the unique container id.
        =====================================*/
        return uniqueContextKeyObjectContainerId
    }

    /**
     * Returns the set for this container id, creating and registering an empty one on first use.
     */
    private fun getAppContextKeyContainer(containerId: Int): MutableSet<Int> {
        val contextKeys: MutableSet<Int>
        if (appContextKeyContainer.get(containerId) == null) {
            contextKeys = LinkedHashSet()
            appContextKeyContainer.put(containerId, contextKeys)
        } else {
            contextKeys = appContextKeyContainer.get(containerId)
        }
        return contextKeys
    }

    /**
     * Holds objects under random int keys. All access is synchronized on the tank.
     */
    internal class StorageTank<T> {
        private val _objects = SparseArray<T>()

        @Synchronized
        fun add(obj: T): Int {
            var key = Random().nextInt()
            while (_objects.get(key) != null) {
                key++
            }
            this._objects.put(key, obj)

            return key
        }

        @Synchronized
        fun remove(key: Int?): T? {
            // A null key means no state was saved, so there is nothing to return.
            if (key == null)
                return null

            // Read then delete: the object is handed out once, and a missing key gives null.
            val obj = _objects.get(key)
            this._objects.delete(key)

            return obj
        }

        @Synchronized
        fun clear() {
            this._objects.clear()
        }
    }
}
