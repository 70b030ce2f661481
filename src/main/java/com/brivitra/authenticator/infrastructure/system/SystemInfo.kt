/*
 * Holds a platform identifier sent with push-notification enrollment requests.
 */
package com.brivitra.authenticator.infrastructure.system

class SystemInfo {
    companion object {
        const val PLATFORM_ID_ANDROID = 2
    }
}
