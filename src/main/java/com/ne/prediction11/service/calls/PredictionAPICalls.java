package com.ne.prediction11.service.calls;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Process-wide holder of the Volley request queue. It keeps the application context, so passing
 * an Activity does not leak it.
 */
public class PredictionAPICalls {

    private static PredictionAPICalls instance;
    private final Context appContext;
    private RequestQueue requestQueue;

    private PredictionAPICalls(Context context) {
        this.appContext = context.getApplicationContext();
    }

    public static synchronized PredictionAPICalls getInstance(Context context) {
        if (instance == null) {
            instance = new PredictionAPICalls(context);
        }
        return instance;
    }

    public synchronized RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(appContext);
        }
        return requestQueue;
    }
}
