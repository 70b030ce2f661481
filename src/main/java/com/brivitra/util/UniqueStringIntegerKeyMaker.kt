package com.brivitra.util

class UniqueStringIntegerKeyMaker {
    private val _uniqueStringKeys = mutableMapOf<String, Int>()

    /**
     * Within one instance, a string always gets the same integer, and no two strings share one.
     */
    fun getIntegerKeyForString(key: String): Int {
        _uniqueStringKeys[key]?.let {
            return it
        }

        // Pad with spaces until the hash no longer collides with an existing key's value
        val sb = StringBuilder(key)
        // Appending spaces changes the hash until it is unused.
        while (_uniqueStringKeys.containsValue(sb.toString().hashCode())) {
            sb.append(" ")
        }

        val hash = sb.toString().hashCode()
        _uniqueStringKeys[key] = hash
        return hash
    }
}
