/*
 * Returns the consent value, preferring gdpr.json in the configuration directory, then the Paper
 * key "gdprconsent", and otherwise "0".
 */
package com.MelmeTra.Fummy.fragments

import android.util.Log
import com.MelmeTra.Fummy.AlriRa
import com.MelmeTra.Fummy.utilities.GDPRString
import io.paperdb.Paper
import java.io.File
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

suspend fun loadGdprValue(): String? {
    val gdprFile = File(AlriRa.configurationDir.absolutePath + "/gdpr.json")
    val gdpr: GDPRString = if (gdprFile.exists()) {
        try {
            Json.decodeFromString<GDPRString>(gdprFile.readText())
        } catch (ex: Exception) {
            Log.d("AlriRa", Log.getStackTraceString(ex))
            // An unreadable or malformed file yields "0" without consulting Paper, even when that
            // key is set.
            GDPRString("0")
        }
    } else if (Paper.book().contains("gdprconsent")) {
        GDPRString(Paper.book().read("gdprconsent", "0") as String)
    } else {
        GDPRString("0")
    }
    return gdpr.value
}
