package com.MelmeTra.Fummy.utilities

import android.util.Log

import com.MelmeTra.Fummy.AlriRa

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

import java.io.File

/**
 * Writes the string unchanged to gdpr.json in the configuration directory, replacing any earlier
 * content.
 */
suspend fun saveString(string: String){
    withContext(Dispatchers.IO) {
        val consentString64 = string

        Log.d("AlriRa", "GDPR Consent String  = " + consentString64)
        // Write failures are only logged and never reach the caller.
        try {
            File(AlriRa.configurationDir.absolutePath + "/gdpr.json").writeText(
                Json.encodeToString(GDPRString(consentString64))
            )
        }
        catch (e:Exception){
            Log.d("AlriRa", Log.getStackTraceString(e))
        }
    }
}
