// Stand-in for the mediation SDK that loads this adapter (it can't be had here): only the members
// that the adapter calls, with plain behaviour that lets its code run.
package com.velvovik.mediation

import android.content.Context
import android.os.Bundle
import android.util.Log
import org.json.JSONObject

/** Hands the adapter the application context, or null before the SDK has one. */
interface ContextService {
    val contextOrNull: Context?
}

/** One network's settings, as the mediation SDK receives them: a JSON object in text. */
open class MediationInfo(val settings: String) {
    fun readSettings(): JSONObject = JSONObject(settings)
}

/** The SDK's ad agent: each callback logs what it received. */
open class MediationAgent {
    open fun onAdFailedToLoad(error: Int) {
        Log.i("MediationAgent", "onAdFailedToLoad($error)")
    }

    open fun onAdFailedToLoad(message: String?, code: Int, delay: Int = -1) {
        Log.i("MediationAgent", "onAdFailedToLoad($message, $code, $delay)")
    }

    open fun logAnalytics(eventName: String, params: Bundle) {
        Log.i("MediationAgent", "logAnalytics($eventName, $params)")
    }
}
