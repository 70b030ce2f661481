/*
 * Persists OTP accounts, their display colors and failed-enrollment records as JSON in three
 * private SharedPreferences files, one per ResourceType. Every read parses the stored JSON afresh,
 * and every write replaces the whole list or map and then calls each registered UpdateListener.
 * Failed enrollments and colors are keyed by account uniqueID. Removing an account also drops its
 * failed-enrollment entry, and reads skip entries with no matching account. A null Context gives
 * empty results on read and no effect on write.
 */
package com.brivitra.otpkit.keystore

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.ContextCompat
import com.brivitra.otpkit.OtpAccount
import com.brivitra.otpkit.R
import com.google.gson.Gson
import java.io.Serializable
import java.util.UUID

object OtpAccountStore {
    private const val ACCOUNTS_KEY = "KEY_OTP_ACCOUNTS"
    /**
     * This is the same string as ACCOUNTS_KEY, but it is stored in the EnrollmentFailed file, so
     * the two values do not overwrite each other.
     */
    private const val FAILED_ENROLLMENTS_KEY = "KEY_OTP_ACCOUNTS"
    /**
     * The set keeps insertion order, so a listener added twice is registered once, and listeners
     * are notified in the order they were added.
     */
    private val updateListeners = mutableSetOf<UpdateListener>()

    fun getOtpAccounts(context: Context?) : ArrayList<OtpAccount> {
        context?.let {
            // A missing key and JSON that Gson cannot parse both yield an empty list rather than
            // an exception.
            return getPreferences(context, ResourceType.Accounts)?.getString(ACCOUNTS_KEY, null)?.let {
                jsonString -> try { Gson().fromJson(jsonString, OtpAccountList::class.java).accounts } catch (e: Exception) { null }
            } ?: arrayListOf()
        }
        return arrayListOf()
    }

    fun hasAccount(context: Context?, uuid: String) : Boolean {
        return hasAccount(context, UUID.fromString(uuid))
    }

    fun hasAccount(context: Context?, uuid: UUID): Boolean {
        return getOtpAccountsMap(context).containsKey(uuid)
    }

    fun getOtpAccount(context: Context?, uuid: String) =
            getOtpAccount(context, UUID.fromString(uuid))

    fun getOtpAccount(context: Context?, uuid: UUID): OtpAccount? =
            getOtpAccountsMap(context)[uuid]

    private fun getOtpAccountsMap(context: Context?): Map<UUID, OtpAccount> =
            getOtpAccounts(context).associateBy { it.uniqueID }


    fun addOtpAccount(context: Context?, account: OtpAccount) {
        val accounts = getOtpAccounts(context).toMutableList()
        // This collects every index whose ID matches, so duplicate entries are all replaced in
        // place and order is kept. For example, updating the second of three accounts leaves it
        // second, while a new ID is appended.
        val matchingAccounts = (0 until accounts.size).filter { accounts[it].uniqueID == account.uniqueID }
        if (matchingAccounts.isNotEmpty())
            matchingAccounts.forEach {
                accounts[it] = account }
        else
            accounts.add(account)
        setOtpAccounts(context, accounts)
    }

    fun removeOtpAccount(context: Context?, account: OtpAccount) {
        val accounts = getOtpAccounts(context)
        // This write notifies listeners before the failed-enrollment cleanup below runs, and that
        // cleanup notifies again only if an entry existed.
        setOtpAccounts(context, accounts.filter { it.uniqueID != account.uniqueID })

        // Since an account was removed, make sure the enrollment failed key doesn't store info
        // for the removed account
        removeFailedEnrollment(context, account.uniqueID)
    }

    private fun setOtpAccounts(context: Context?, accountsList: List<OtpAccount>) {
        if(context == null)
            return

        val accounts = ArrayList(accountsList)
        val accountList = OtpAccountList(accounts)
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a read right after this sees the new list.
        getPreferences(context, ResourceType.Accounts).edit()
                .putString(ACCOUNTS_KEY, Gson().toJson(accountList, OtpAccountList::class.java)).apply()

        updateListeners.forEach { it.onAccountsUpdated(accountList.accounts.toList()) }
    }

    fun getOtpAccountCount(context: Context?) = getOtpAccounts(context).size

    fun setColor(context: Context, color: Int, account: OtpAccount) {
        getPreferences(context, ResourceType.Colors)
                .edit()
                .putInt(account.uniqueID.toString(), color)
                .apply()
    }

    fun getColor(context: Context, account: OtpAccount): Int {
        val preferences = getPreferences(context, ResourceType.Colors)
        // A stored value goes through mapOldColorToNew, so colors saved from the old palette come
        // back as current ones. The stored value itself is not rewritten.
        return if (preferences.contains(account.uniqueID.toString())) {
            mapOldColorToNew(context, preferences.getInt(account.uniqueID.toString(), 0))
        } else {
            // With no stored color, the next default is chosen and saved under the account ID, so
            // later calls return the same color.
            val defaultColor = OtpCodeColor.getNextDefaultColor(context).getColorInt(context)
            setColor(context, defaultColor, account)
            defaultColor
        }
    }

    fun mapOldColorToNew(context: Context, color: Int): Int {
        // Each old color maps to the current color of the same name, and any other value passes
        // through unchanged; the branches compare resolved color ints.
        return when (color) {
            ContextCompat.getColor(context, R.color.old_token_red) -> ContextCompat.getColor(context, R.color.token_red)
            ContextCompat.getColor(context, R.color.old_token_blue) -> ContextCompat.getColor(context, R.color.token_blue)
            ContextCompat.getColor(context, R.color.old_token_green) -> ContextCompat.getColor(context, R.color.token_green)
            ContextCompat.getColor(context, R.color.old_token_grey) -> ContextCompat.getColor(context, R.color.token_grey)
            ContextCompat.getColor(context, R.color.old_token_yellow) -> ContextCompat.getColor(context, R.color.token_yellow)
            ContextCompat.getColor(context, R.color.old_token_white) -> ContextCompat.getColor(context, R.color.token_white)
            else -> color
        }
    }

    fun getFailedEnrollments(context: Context?) : FailedEnrollments {
        context?.let {
            val result = getPreferences(context, ResourceType.EnrollmentFailed)?.getString(FAILED_ENROLLMENTS_KEY, null)?.let {
                    jsonString -> try {
                        // Clean up map by removing entries that do not have matching Otp account
                        val cleanedMap = Gson().fromJson(jsonString, FailedEnrollments::class.java)
                                .map.filter { hasAccount(context, it.key) }
                        FailedEnrollments(HashMap(cleanedMap))
                    } catch (e: Exception) { null }
            }

            result?.let { return it }
        }
        return FailedEnrollments()
    }

    fun addFailedEnrollment(context: Context?, uuid: UUID, canRetry: Boolean) {
        if(context == null)
            return

        val currentFailedEnrollments = getFailedEnrollments(context)
        // This returns early when the stored entry already has the same canRetry, skipping the
        // write and the listener call. A differing flag is overwritten.
        currentFailedEnrollments.map[uuid]?.let {
            if (it.canRetry == canRetry)
                return
        }

        currentFailedEnrollments.map[uuid] = FailedEnrollmentDetails(uuid, canRetry)
        setFailedEnrollments(context, currentFailedEnrollments)
    }

    fun removeFailedEnrollment(context: Context?, uuid: UUID) {
        if(context == null)
            return

        val currentFailedEnrollments = getFailedEnrollments(context)
        // This writes and notifies only when an entry for this ID existed.
        currentFailedEnrollments.map.remove(uuid)?.let {
            setFailedEnrollments(context, currentFailedEnrollments)
        }
    }

    private fun setFailedEnrollments(context: Context, failedEnrollments: FailedEnrollments) {
        getPreferences(context, ResourceType.EnrollmentFailed).edit()
                .putString(FAILED_ENROLLMENTS_KEY, Gson().toJson(failedEnrollments, FailedEnrollments::class.java)).apply()

        updateListeners.forEach { it.onFailedEnrollmentsUpdated(failedEnrollments) }
    }

    private fun getPreferences(context: Context, type: ResourceType) : SharedPreferences {
        return context.getSharedPreferences(type.preferencesName, Context.MODE_PRIVATE)
    }

    fun addUpdateListener(listener: UpdateListener) = updateListeners.add(listener)
    fun removeUpdateListener(listener: UpdateListener) = updateListeners.remove(listener)

    /**
     * Gson maps fields by name, so renaming accounts here, or map in FailedEnrollments, would make
     * stored JSON read back as empty.
     */
    private data class OtpAccountList(val accounts: ArrayList<OtpAccount>) : Serializable

    /**
     * File names derive from this class's qualified name, so moving or renaming OtpAccountStore
     * points reads at new, empty files.
     */
    private enum class ResourceType(val preferencesName: String) {
        Accounts(OtpAccountStore::class.java.name + "_ACCOUNTS"),
        Colors(OtpAccountStore::class.java.name + "_COLORS"),
        EnrollmentFailed(OtpAccountStore::class.java.name + "_FAILED_ENROLLMENTS"),
    }

    /**
     * Callbacks run synchronously on the thread that performed the write.
     */
    interface UpdateListener {
        fun onAccountsUpdated(accounts: List<OtpAccount>)
        fun onFailedEnrollmentsUpdated(failedEnrollments: FailedEnrollments)
    }
}
