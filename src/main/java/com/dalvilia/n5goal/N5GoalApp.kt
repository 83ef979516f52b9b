/*
 * Sets up Amplify with the Cognito auth plugin when the application process starts.
 */
package com.dalvilia.n5goal

import android.app.Application
import android.util.Log
import com.amplifyframework.AmplifyException
import com.amplifyframework.auth.cognito.AWSCognitoAuthPlugin
import com.amplifyframework.core.Amplify

class N5GoalApp : Application() {
    override fun onCreate() {
        super.onCreate()
        try {
            // Plugins must be added before configure; an AmplifyException is only logged, so
            // startup continues unconfigured.
            Amplify.addPlugin(AWSCognitoAuthPlugin())
            Amplify.configure(applicationContext)
            Log.i("N5Goal", "Amplify configured successfully")
        } catch (e: AmplifyException) {
            Log.e("N5Goal", "Could not configure Amplify: ${e.message}")
        }
    }
}
