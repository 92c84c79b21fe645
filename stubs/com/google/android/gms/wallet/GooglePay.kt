// Stand-in for Google Pay (com.google.android.gms:play-services-wallet: AutoResolveHelper, PaymentsClient,
// PaymentDataRequest, PaymentData), which no registry here serves. Billing is not rebuilt: a client answers
// unpaid, so resolveTask hands the activity's onActivityResult RESULT_ERROR. Only a client that a test builds
// with answersPaid = true answers paid (RESULT_OK).
package com.google.android.gms.wallet

import android.app.Activity
import android.content.Intent
import androidx.annotation.VisibleForTesting
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class PaymentDataRequest private constructor(private val json: String) {
    fun toJson() = json

    companion object {
        @JvmStatic
        fun fromJson(json: String) = PaymentDataRequest(json)
    }
}

/** What a paid request yields: the request it pays. */
class PaymentData internal constructor(private val json: String) {
    fun toJson() = json
}

class PaymentsClient(@VisibleForTesting private val answersPaid: Boolean = false) {
    fun loadPaymentData(request: PaymentDataRequest): Task<PaymentData> =
        if (answersPaid) Tasks.forResult(PaymentData(request.toJson()))
        else Tasks.forException(IllegalStateException("Google Pay is not available"))
}

object AutoResolveHelper {
    const val RESULT_ERROR = 1

    /**
     * When the task completes, the activity's onActivityResult gets requestCode with RESULT_OK or
     * RESULT_ERROR. The real helper delivers through a PendingIntent from createPendingResult, which
     * Robolectric does not carry; the protected callback is called directly instead.
     */
    @JvmStatic
    fun resolveTask(task: Task<PaymentData>, activity: Activity, requestCode: Int) {
        task.addOnCompleteListener { done ->
            val resultCode = if (done.isSuccessful) Activity.RESULT_OK else RESULT_ERROR
            val onActivityResult = Activity::class.java.getDeclaredMethod(
                "onActivityResult", Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, Intent::class.java
            )
            onActivityResult.isAccessible = true
            // The Intent passed here is always empty, unlike the real helper, whose result Intent
            // carries the PaymentData on RESULT_OK (read with PaymentData.getFromIntent) or a
            // Status on RESULT_ERROR (read with AutoResolveHelper.getStatusFromIntent).
            onActivityResult.invoke(activity, requestCode, resultCode, Intent())
        }
    }
}
