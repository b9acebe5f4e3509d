/*
 * Lifts the trial by setting a full_version flag in private preferences, which TrialManager reads.
 * purchase charges 99 roubles through YooKassaBilling in one synchronous call and sets the flag
 * only when pay returns true. activate asks for a key in a dialog and sets the flag only when
 * LicenseServer gives no refusal. Both report back through Callback. startMobileSdkIfSupported
 * launches an SDK screen for a result under MOBILE_SDK_REQUEST, or returns false when no intent is
 * offered; callers match the result with isMobileSdkRequest.
 */
package com.example.dendysegaemu

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.widget.EditText

/** Pays for the full version through YooKassa, or activates it with a key from the licence server. */
object YooKassaLicenseFlow {

    interface Callback {
        fun success()
        fun failure(message: String)
    }

    internal const val MOBILE_SDK_REQUEST = 0x5943
    private const val PRICE_RUB = 99
    private const val KEY_FULL_VERSION = "full_version"

    private fun prefs(context: Context) = context.getSharedPreferences("license", Context.MODE_PRIVATE)

    fun isFullVersion(context: Context): Boolean = prefs(context).getBoolean(KEY_FULL_VERSION, false)

    /** The one place that passes the trial: reached only after a payment or an accepted key. */
    private fun recordFullVersion(context: Context) {
        prefs(context).edit().putBoolean(KEY_FULL_VERSION, true).apply()
    }

    fun isMobileSdkRequest(requestCode: Int): Boolean = requestCode == MOBILE_SDK_REQUEST

    fun startMobileSdkIfSupported(activity: Activity): Boolean {
        val intent = YooKassaBilling.mobileSdkIntent(activity, PRICE_RUB) ?: return false
        activity.startActivityForResult(intent, MOBILE_SDK_REQUEST)
        return true
    }

    fun purchase(activity: Activity, callback: Callback) {
        if (YooKassaBilling.pay(activity, PRICE_RUB)) {
            recordFullVersion(activity)
            callback.success()
        } else {
            callback.failure("Оплата не прошла, полная версия не куплена")
        }
    }

    fun activate(activity: Activity, callback: Callback) {
        val keyField = EditText(activity).apply { isSingleLine = true }
        AlertDialog.Builder(activity)
            .setTitle("Ключ активации")
            .setView(keyField)
            .setPositiveButton("Активировать") { _, _ ->
                val refusal = LicenseServer.activate(keyField.text.toString().trim())
                // Runs inside the click handler on the main thread; the key was trimmed first, and
                // a null refusal means it was accepted.
                if (refusal == null) {
                    recordFullVersion(activity)
                    callback.success()
                } else {
                    callback.failure("Ключ не принят: $refusal")
                }
            }
            .setNegativeButton("Отмена", null)
            .show()
    }
}
