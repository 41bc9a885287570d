/*
 * Lets the user view and edit the plugin list of a game folder passed in the intent, reading and
 * rewriting that folder's www/js/plugins.js. onCreate reads the folder extra, then parses the file
 * on an IO coroutine into MVPlugin objects, and a completion handler hands them to a
 * PluginListAdapter on the UI thread. The save button serializes the adapter's allPlugins back
 * into the same file, and failures of either job show a dialog that leads back to MainActivity.
 * Every coroutine runs under one Job that onDestroy cancels.
 */
package com.MelmeTra.Fummy.activities

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.launcher.list.PluginListAdapter
import app.talvivia.ThemeUtils
import com.MelmeTra.Fummy.R
import com.MelmeTra.Fummy.models.MVPlugin
import com.afollestad.materialdialogs.MaterialDialog
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.Locale

class PluginEditorActivity : AppCompatActivity() {
    /**
     * Root of the game; the load and the save both build the path gameFolder/www/js/plugins.js
     * from it.
     */
    private var gameFolder: String? = null
    private lateinit var toolbar : Toolbar
    private lateinit var pListView : RecyclerView
    private lateinit var saveBtn : AppCompatButton
    private lateinit var cancelBtn : AppCompatButton
    /**
     * Parent of every coroutine launched through scope, so the single cancel in onDestroy stops a
     * running load or save.
     */
    private val job = Job()
    // The completion handlers below show a failure; the exception handler only keeps it from
    // reaching the thread's uncaught-exception handler, which would end the app.
    private val scope = CoroutineScope(job + Dispatchers.Main + CoroutineExceptionHandler { _, _ -> })

    /**
     * The dialog cannot be dismissed. Its only button finishes activity and reopens MainActivity,
     * clearing activities above it.
     */
    fun showError(activity: Activity, msgResID : Int) {
        MaterialDialog(activity).show {
            title(R.string.error)
            message(msgResID)
            cancelable(false)
            positiveButton(R.string.ok) {
                val intent = Intent(activity, MainActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_NO_ANIMATION
                activity.finish()
                this@PluginEditorActivity.startActivity(intent)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Force locale
        val forcedLocale = Locale(Resources.getSystem().configuration.locale.language)
        val config = Configuration(resources.configuration)
        Locale.setDefault(forcedLocale)
        config.setLocale(forcedLocale)
        baseContext.resources.updateConfiguration(config, baseContext.resources.displayMetrics)

        ThemeUtils.applyCurrentTheme(this)

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_plugineditor)
        toolbar = findViewById(R.id.pluginToolbar)
        setSupportActionBar(toolbar)
        title = getString(R.string.app_name)

        pListView = findViewById(R.id.pluginList)
        saveBtn = findViewById(R.id.pluginSaveButton)
        cancelBtn = findViewById(R.id.pluginCloseButton)

        // The error dialog does not end onCreate, so the load below is still launched after it
        // appears.
        if (intent != null)
            if (intent.hasExtra("gameFolder"))
                gameFolder = intent.getStringExtra("gameFolder")
            else
                showError(this, R.string.edit_plugins_intent_error)
        else
            showError(this, R.string.edit_plugins_intent_error)


        // Written by the IO coroutine and read by the completion handler, which runs only after
        // that coroutine has finished.
        var pList : List<MVPlugin> = ArrayList()

        val loadJob = scope.launch(Dispatchers.IO) {
            val pluginsJsFile = File("$gameFolder/www/js/plugins.js")
            if (pluginsJsFile.exists()) {
                // Join all non-comment lines, then keep only the JSON array part
                var pluginsChunk = ""
                for (line in pluginsJsFile.readLines()) {
                    if (line.startsWith("//"))
                        continue
                    pluginsChunk += line
                }
                // Keeps the text from the first "[" through the last "]", so "var $plugins =
                // [{...}];" becomes "[{...}]"; if no "[" is found, substring throws, the job fails
                // and the not-found dialog appears.
                pluginsChunk = pluginsChunk.substring(pluginsChunk.indexOf("["), pluginsChunk.lastIndexOf("]") + 1)

                val pluginArray = JSONArray(pluginsChunk)

                val plugins = ArrayList<MVPlugin>()

                // Each entry must have name, status, description and a parameters object, or the
                // getter throws JSONException and the load fails.
                for (i in 0 until pluginArray.length()) {
                    val currObj = pluginArray.getJSONObject(i)
                    val mvPlugin = MVPlugin(
                        currObj.getString("name"),
                        currObj.getBoolean("status"),
                        currObj.getString("description"),
                        currObj.getJSONObject("parameters")
                    )

                    plugins.add(mvPlugin)
                }

                pList = plugins
            } else {
                // A missing file is not an error here: the list is shown empty.
                pList = ArrayList()
            }
        }

        // The handler runs on the thread that completes the job (here IO), hence runOnUiThread. A
        // null cause means normal completion. Cancellation from onDestroy arrives as a cause and
        // is only logged; any other failure also shows the not-found dialog, as a failed save does.
        loadJob.invokeOnCompletion(handler = {
            if (it == null) {
                Log.d("PluginEditorActivity", "Plugin count = " + pList.size)

                runOnUiThread {
                    val lm = LinearLayoutManager(this)
                    lm.orientation = LinearLayoutManager.VERTICAL
                    pListView.layoutManager = lm
                    val adapter = PluginListAdapter(pList)
                    pListView.adapter = adapter
                }
            } else {
                Log.d("PluginEditorActivity", Log.getStackTraceString(it))
                if (it !is CancellationException)
                    runOnUiThread { showError(this, R.string.edit_plugins_not_found_error) }
            }
        })

        saveBtn.setOnClickListener {
            val saveJob = scope.launch(Dispatchers.IO) {
                // With no adapter set yet, the job writes nothing and ends normally, so the saved
                // dialog still appears.
                if (pListView.adapter != null) {
                    val adapter = pListView.adapter as PluginListAdapter
                    val plugins = adapter.allPlugins
                    val pluginsJsFile = File("$gameFolder/www/js/plugins.js")

                    if (pluginsJsFile.exists()) {
                        val original = pluginsJsFile.readText()
                        val pluginArray = JSONArray()
                        // Rebuilds each entry with the same four keys the loader requires, so a
                        // saved file can be loaded again.
                        plugins.forEach {
                            val pluginJson = JSONObject()
                            pluginJson.put("name", it.name)
                            pluginJson.put("status", it.status)
                            pluginJson.put("description", it.description)
                            pluginJson.put("parameters", it.parameters)
                            pluginArray.put(pluginJson)
                        }
                        // The written text starts with a header line and then holds the array
                        // indented by four spaces; on the next load, the comment skipping and the
                        // bracket slicing strip the header again.
                        pluginsJsFile.writeText("var \$plugins = \r\n" + pluginArray.toString(4) + ";")
                    } else {
                        // Failing the job this way sends the handler below into its error branch,
                        // which shows the not-found dialog.
                        throw Exception("plugins.js does not exist.")
                    }
                }
            }

            saveJob.invokeOnCompletion(handler = {
                // A save cancelled by onDestroy is no failure, and its screen is gone.
                if (it is CancellationException)
                    return@invokeOnCompletion
                if (it != null) {
                    runOnUiThread {
                        showError(this, R.string.edit_plugins_not_found_error)
                    }
                } else {
                    runOnUiThread {
                        MaterialDialog(this).show {
                            title(R.string.edit_plugins)
                            message(R.string.edit_plugins_saved)
                        }
                    }
                }
            })

        }

        // Builds the same intent as showError, so cancelling and dismissing an error both leave
        // through MainActivity with the activities above it cleared.
        cancelBtn.setOnClickListener {
            val intent = Intent(this, MainActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_NO_ANIMATION
            this@PluginEditorActivity.finish()
            this@PluginEditorActivity.startActivity(intent)
        }
    }

    /**
     * Cancelling the job reaches each completion handler with a CancellationException, so the load
     * only logs it and the save returns without showing a dialog.
     */
    override fun onDestroy() {
        job.cancel()
        super.onDestroy()
    }

    /**
     * Leaving the body empty and not calling super makes the back button do nothing, so the cancel
     * button is the only way out.
     */
    override fun onBackPressed() {

    }
}
