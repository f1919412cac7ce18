// Stand-in for Firebase Cloud Messaging's FirebaseMessaging: Google's push service can't be reached here.
// Only what the app calls: getInstance() and token, this app instance's own, made at random once.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {

    private val instanceToken = UUID.randomUUID().toString()

    val token: Task<String>
        get() = Tasks.forResult(instanceToken)

    companion object {
        private val appInstance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = appInstance
    }
}
