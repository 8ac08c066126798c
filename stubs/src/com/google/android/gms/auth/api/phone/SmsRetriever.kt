// Stand-in for Play services' SMS Retriever (com.google.android.gms.auth.api.phone, the client of
// play-services-auth-api-phone), which needs Google Play services on the device: none here. Its
// client starts at once and never delivers an SMS; the code is typed instead.
package com.google.android.gms.auth.api.phone

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object SmsRetriever {
    const val SMS_RETRIEVED_ACTION = "com.google.android.gms.auth.api.phone.SMS_RETRIEVED"
    const val EXTRA_SMS_MESSAGE = "com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE"
    const val EXTRA_STATUS = "com.google.android.gms.auth.api.phone.EXTRA_STATUS"

    @JvmStatic
    fun getClient(context: Context) = SmsRetrieverClient()
}

class SmsRetrieverClient {
    fun startSmsRetriever(): Task<Void?> = Tasks.forResult(null)
}
