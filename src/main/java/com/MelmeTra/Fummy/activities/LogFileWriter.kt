package com.MelmeTra.Fummy.activities

import android.content.Context
import android.os.Build
import android.util.Log

import com.MelmeTra.Fummy.AlriRa
import com.MelmeTra.Fummy.utilities.LogUtils

import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class LogFileWriter(
    private val activity: MainActivity
) {
    /**
     * getExternalFilesDir(null)!! throws if external storage is unavailable.
     */
    suspend fun write() {
        // Start a fresh log file with a header describing the device
        if (File(
                activity.getExternalFilesDir(null)!!.absolutePath + "/logs/" + "AlriRa.txt"
            ).exists()
        ) {
            // Removes any previous logs/AlriRa.txt; the result of delete() is ignored.
            File(
                activity.getExternalFilesDir(null)!!.absolutePath + "/logs/" + "AlriRa.txt"
            ).delete()
        }
        // trimMargin drops the blank first and last lines, so the header begins with the dashed
        // title; the date uses the default locale and time zone.
        val message: String = """
        |
        |-----AlriRa Log File-----
        |Date = ${
            SimpleDateFormat(
                "yyyy/MM/dd HH:mm:ss",
                Locale.getDefault()
            ).format(Calendar.getInstance().time)
        }
        |Version = 100044
        |Device = ${Build.BRAND} ${Build.MODEL}
        |SDK Version = ${Build.VERSION.SDK_INT}
    """.trimMargin() + "\n"
        val context: Context = AlriRa.applicationContext
        Log.d("AlriRa", message)
        // Not awaited: write() returns before the header is appended to logs/AlriRa.txt.
        LogUtils.log(context, message)
    }
}
