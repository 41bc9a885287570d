/*
 * Each message is sent to logcat under the tag AlriRa and appended to a text file as "date -->
 * ContextClass--> message". File writes run in a coroutine launched on AlriRa.scope with the IO
 * dispatcher, so a call returns before its line is written, and AlriRa.scope must already be set.
 * A write failure is reported to logcat under the tag LogUtils instead of reaching the caller.
 */
package com.MelmeTra.Fummy.utilities

import android.content.Context
import android.util.Log

import com.MelmeTra.Fummy.AlriRa

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

object LogUtils {
    /** Logcat, then the same logs/AlriRa.txt that LogFileWriter starts with a header. */
    @JvmStatic
    fun log(message: String) {
        Log.d("AlriRa", message)
        log(AlriRa.applicationContext, message)
    }

    @JvmStatic
    fun log(file: File,message:String){
        // The context is used only for its class name in the written line.
        val context = AlriRa.applicationContext
        Log.d("AlriRa", message)
        // Throws here if the scope has not been set yet.
        AlriRa.scope!!.launch(Dispatchers.IO) {
            try {
                if (!file.exists()) file.createNewFile()
                    val currentDate = SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault()).format(Calendar.getInstance().time)
                    val className = context::class.java.simpleName
                    file.appendText("$currentDate --> $className--> $message\n")
            }
            catch (e: java.lang.Exception){
                // Logs the exception message if there is one, otherwise the full stack trace.
                Log.d("LogUtils", if (e.message != null) e.message!! else Log.getStackTraceString(e))
            }
        }
    }
    /**
     * The path is built under getExternalFilesDir(null); if that returns null, the !! throws
     * inside the try, and the catch below logs it.
     */
    fun log(context:Context, message:String){
        AlriRa.scope!!.launch(Dispatchers.IO) {
            try {
                // The logs directory is made first because createNewFile fails when the parent
                // directory is missing.
                if (!File(context.getExternalFilesDir(null)!!.absolutePath + "/logs").exists()){
                    File(context.getExternalFilesDir(null)!!.absolutePath + "/logs").mkdirs()
                }
                // Both branches append the same formatted line; the first one also creates the
                // file.
                if (!File(context.getExternalFilesDir(null)!!.absolutePath + "/logs/AlriRa.txt").exists()) {
                    File(context.getExternalFilesDir(null)!!.absolutePath + "/logs/AlriRa.txt").createNewFile()
                    val currentDate = SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault()).format(Calendar.getInstance().time)
                    val className = context::class.java.simpleName
                    File(context.getExternalFilesDir(null)!!.absolutePath + "/logs/AlriRa.txt").appendText("$currentDate --> $className--> $message\n")
                }
                else {
                    val currentDate = SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault()).format(Calendar.getInstance().time)
                    val className = context::class.java.simpleName
                    File(context.getExternalFilesDir(null)!!.absolutePath + "/logs/AlriRa.txt").appendText("$currentDate --> $className--> $message\n")
                }
            }
            catch (e: java.lang.Exception){
                Log.d("LogUtils", if (e.message != null) e.message!! else Log.getStackTraceString(e))
            }
        }
    }
}
