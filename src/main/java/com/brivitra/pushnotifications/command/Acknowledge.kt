/*
 * Defines the acknowledge command as a request whose integer Gson serializes under the key
 * Accepted, an empty response, and a Type enum whose ECFValue holds that integer.
 */
package com.brivitra.pushnotifications.command

import com.google.gson.annotations.SerializedName

class Acknowledge {
    data class Request(
        @SerializedName("Accepted")
        val AcknowledgeType: Int
    )

    class Response

    enum class Type(val ECFValue: Int) {
        Decline(0),
        Accept(1);

        companion object {
            /**
             * Only 0 and 1 map back to a Type; any other value throws.
             */
            fun fromValue(value: Int): Type {
                return when (value) {
                    0 -> Decline
                    1 -> Accept
                    else -> throw IllegalArgumentException("Unknown acknowledge type.")
                }
            }
        }
    }
}
