package com.MelmeTra.Fummy.utilities

import android.util.Log

import com.MelmeTra.Fummy.AlriRa

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

import java.io.File

/**
 * Writes the string, wrapped in GDPRString as JSON, to gdpr.json in the configuration directory,
 * replacing any earlier content.
 */
suspend fun saveString(consentString: String){
    withContext(Dispatchers.IO) {
        Log.d("AlriRa", "GDPR Consent String  = " + consentString)
        // Write failures are only logged and never reach the caller.
        try {
            File(AlriRa.configurationDir.absolutePath + "/gdpr.json").writeText(
                Json.encodeToString(GDPRString(consentString))
            )
        }
        catch (e:Exception){
            Log.d("AlriRa", Log.getStackTraceString(e))
        }
    }
}
