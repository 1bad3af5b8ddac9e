/*
 * Creates a single Volley queue on the first getInstance call and returns that same one on every
 * later call, whichever context is passed.
 */
package com.cyvinix.starbound.guide;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Holds the one Volley request queue of the app, made on the application context.
 */
public class RequestQueueSingleton {

    private static RequestQueueSingleton mInstance;
    private final RequestQueue mRequestQueue;

    private RequestQueueSingleton(Context context) {
        // Using the application context keeps the queue from holding on to whichever activity or
        // fragment first asked for it.
        mRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    public static synchronized RequestQueueSingleton getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new RequestQueueSingleton(context);
        }
        return mInstance;
    }

    public RequestQueue getRequestQueue() {
        return mRequestQueue;
    }
}
