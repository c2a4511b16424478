/*
 * Sets up Amplify with the Cognito auth plugin when the app starts, then loads remote config
 * defaults and starts a fetch. Each step has its own catch, so a failed Amplify setup is only
 * logged and ConfigData.init still runs. Neither failure stops the app from starting.
 */
package com.ne.prediction11;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.amplifyframework.AmplifyException;
import com.amplifyframework.auth.cognito.AWSCognitoAuthPlugin;
import com.amplifyframework.core.Amplify;
import com.amplifyframework.core.AmplifyConfiguration;
import com.ne.prediction11.config.ConfigData;

public class Prediction11 extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // The plugin has to be registered before Amplify.configure, which reads the registered
            // plugins.
            Amplify.addPlugin(new AWSCognitoAuthPlugin());
            Context applicationContext = getApplicationContext();
            Amplify.configure(AmplifyConfiguration.builder(applicationContext)
                    .devMenuEnabled(false)
                    .build(), applicationContext);
            Log.i("Prediction11 App", "Initialized Amplify");
        } catch (AmplifyException e) {
            Log.e("Prediction11 App", "Could not initialize Amplify", e);
        }

        try {
            ConfigData.init();
        } catch (Exception e) {
            Log.e("Prediction11 App", "Could not initialize remote config", e);
        }
    }
}
