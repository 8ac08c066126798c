// Stand-in for Firebase Instance ID (com.google.firebase.iid.FirebaseInstanceId, firebase-iid): the
// served one needs an initialised FirebaseApp (the google-services configuration) and Google Play
// services to issue a token, neither of which exists here. This one answers at once with a fixed
// instance id and a token made from it; no push message can reach it.
package com.google.firebase.iid

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseInstanceId private constructor() {

    val id: String get() = ID

    val instanceId: Task<InstanceIdResult>
        get() = Tasks.forResult(object : InstanceIdResult {
            override fun getId() = ID
            override fun getToken() = "standin-token-$ID"
        })

    companion object {
        private const val ID = "standin-instance"
        private val instance = FirebaseInstanceId()

        @JvmStatic
        fun getInstance() = instance
    }
}
