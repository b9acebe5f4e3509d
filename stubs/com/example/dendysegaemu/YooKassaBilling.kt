// Stand-in for the YooKassa billing service and its mobile SDK, which can't be reached here.
package com.example.dendysegaemu

import android.content.Context
import android.content.Intent

object YooKassaBilling {

    /** Every payment is unpaid; only tests set this. */
    internal var paid = false

    /** No SDK payment screen is offered. */
    fun mobileSdkIntent(context: Context, amountRub: Int): Intent? = null

    /**
     * The amount is ignored here, while a real payment charges it.
     */
    fun pay(context: Context, amountRub: Int): Boolean = paid
}
