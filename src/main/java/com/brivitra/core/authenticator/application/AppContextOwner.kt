/*
 * Command owner whose container id groups AppContext saved keys for cleanup.
 */
package com.brivitra.core.authenticator.application

import com.brivitra.communication.CommandOwner

interface AppContextOwner : CommandOwner {
    val appContextContainerId: Int
}
