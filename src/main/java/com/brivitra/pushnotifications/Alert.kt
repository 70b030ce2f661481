package com.brivitra.pushnotifications

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * A simple DTO class representing the alert properties used to set the title and body text of notifications.
 * Implements [Serializable] so can be passed between activities.
 * A constructor exists accepting text values.
 */
data class Alert(

    @field:SerializedName("title")
    val Title: String,

    @field:SerializedName("body")
    val Body: String) : Serializable
