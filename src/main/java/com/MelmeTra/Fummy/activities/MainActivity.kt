/*
 * Hosts the launcher's single screen: it applies the system language and theme, sets up the
 * toolbar and navigation, asks for storage permission and loads a banner unless another package's
 * signature matches. Incoming intents either start a Flash game directly or, once a fragment is
 * attached, reach the launcher's add-game flow. Toolbar actions switch between the launcher and
 * settings, open dialogs, back up or restore app data as an encrypted archive, import a game
 * archive, or reload the game list. All coroutines run in one scope whose job is cancelled in
 * onDestroy, and the launcherVisible flag ties the menu handler to onBackPressed.
 */
package com.MelmeTra.Fummy.activities

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.content.res.Resources
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.text.TextUtils
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.RelativeLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.navigation.NavController
import androidx.navigation.Navigation

import com.MelmeTra.Fummy.AlriRa
import com.MelmeTra.Fummy.R
import com.MelmeTra.Fummy.fragments.LauncherFragment
import com.MelmeTra.Fummy.models.Game
import com.MelmeTra.Fummy.models.getString
import com.MelmeTra.Fummy.utilities.AdUtils
import com.MelmeTra.Fummy.utilities.AndroidRDialogDismiss
import com.MelmeTra.Fummy.utilities.AndroidRDialogWriter
import com.MelmeTra.Fummy.utilities.Constants
import com.MelmeTra.Fummy.utilities.LauncherUtils
import com.MelmeTra.Fummy.utilities.LogUtils
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.checkbox.checkBoxPrompt
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.afollestad.materialdialogs.files.fileChooser
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.google.android.material.textview.MaterialTextView

import app.launcher.LauncherDirections
import app.launcher.core.util.UriPathUtils
import app.talvivia.ThemeUtils

import io.paperdb.Paper

import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield

import net.lingala.zip4j.ZipFile
import net.lingala.zip4j.model.ZipParameters
import net.lingala.zip4j.model.enums.CompressionLevel
import net.lingala.zip4j.model.enums.CompressionMethod
import net.lingala.zip4j.model.enums.EncryptionMethod

class MainActivity : AppCompatActivity() {
    /**
     * A SupervisorJob keeps one failed child coroutine from cancelling its siblings; cancelling
     * this job in onDestroy stops every coroutine launched from coroutineScope.
     */
    private val job = SupervisorJob()
    /**
     * Coroutines default to the main thread here; blocks that do file or archive work pass
     * Dispatchers.IO explicitly.
     */
    val coroutineScope = CoroutineScope(Dispatchers.Main + job)

    private val constants: Constants = AlriRa.constants
    lateinit var toolbar: MaterialToolbar
    private lateinit var mainBannerAdLay: RelativeLayout
    /**
     * True while the launcher screen is shown and false while settings are shown. The home and
     * settings menu items set it, and onBackPressed reads it to choose between closing the
     * activity and returning to the launcher.
     */
    private var launcherVisible = true
    lateinit var navController: NavController

    /**
     * Assigned as the first step of onCreate, so every dialog built on it later finds it
     * initialized.
     */
    lateinit var translatedActivity: Activity

    /**
     * Returns the first child of the primary navigation fragment, which is the screen currently
     * shown. It returns null only when no primary navigation fragment is set. If that fragment has
     * no children, first() throws NoSuchElementException instead.
     */
    fun getCurrentNavigationFragment(fragmentManager: FragmentManager): Fragment? =
            fragmentManager
                    .primaryNavigationFragment
                    ?.childFragmentManager
                    ?.fragments
                    ?.first()

    /**
     * Creates the .nomedia marker on the IO dispatcher, then returns to the caller's context for
     * the permission check. The request code 14595 must match the one tested in
     * onRequestPermissionsResult, where the user's answer arrives.
     */
    suspend fun getPerm() {
        withContext(Dispatchers.IO) {
            try {
                // A .nomedia file tells Android's media scanner to skip this app-specific external
                // folder. A null external files dir makes the !! throw, and the catch below logs
                // it.
                val nomedia =
                        File("${getExternalFilesDir(null)!!.absolutePath}/.nomedia")
                if (!nomedia.exists()) {
                    File("${getExternalFilesDir(null)!!.absolutePath}/.nomedia").createNewFile()
                }
            } catch (e: Exception) {
                LogUtils.log("Launcher : ${Log.getStackTraceString(e)}")
            }
        }
        try {
            // Runtime permissions exist only from API 23 (M) onward. Only the write permission is
            // checked, but both read and write are requested together.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, arrayOf(
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ), 14595
                    )
                }
            } else {
                try {
                    CoroutineScope(Dispatchers.IO).launch {
                    }
                } catch (e: Exception) {
                    LogUtils.log("Launcher: ${Log.getStackTraceString(e)}")
                }
            }
        } catch (e: Exception) {
            LogUtils.log("Launcher: ${Log.getStackTraceString(e)}")
        }
    }

    /**
     * Only intents with a data Uri are acted on. The Uri is resolved to a filesystem path, and the
     * game starts directly if the path ends in .swf.
     */
    fun launchSwf(intent: Intent) {
        val data: Uri? = intent.data
        if (data != null) {
            val file = try {
                // If resolving the path fails, a temp file stands in. Its name ends in "sad" with
                // no dot, so its extension is empty, the swf test fails, and nothing is launched.
                File(UriPathUtils.getPath(this, data)!!)
            } catch (e: Exception) {
                File.createTempFile("sad", "sad")
            }

            Log.d("File", file.absolutePath)

            // Matching ignores case, so "Game.SWF" lowercases to "swf" and matches. Any other
            // extension falls to the empty else branch.
            when (file.extension.lowercase(Locale.getDefault()).contentEquals("swf")) {
                true -> {
                    // Flash Game
                    Log.d("AlriRa", "SWF File")

                    coroutineScope.launch {
                        try {
                            // The Game takes the file's base name twice, its folder path, its full
                            // name, two nulls and the type "flash".
                            val game = Game(
                                    file.nameWithoutExtension,
                                    file.nameWithoutExtension,
                                    file.parentFile.absolutePath,
                                    file.name,
                                    null,
                                    null,
                                    "flash"
                            )

                            val intent = LauncherUtils.createLaunchIntent(this@MainActivity, game)
                            startActivity(intent)
                            // This activity closes once the game has started; on a failure it
                            // stays open and the error is logged.
                            finish()
                        } catch (e: Exception) {
                            LogUtils.log("Launcher : ${Log.getStackTraceString(e)}")
                        }
                    }
                }
                else -> {}
            }

        }
    }

    /**
     * Uses the global action, so the launcher can be reached from any destination in the graph.
     */
    fun navigateToLauncher() {
        navController.navigate(LauncherDirections.actionGlobalLauncherFragment())
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.actionbar_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Each handled item returns true to consume the click. Unknown ids go to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // Leaves settings for the launcher: the up arrow is hidden, the title is reset, and
            // all toolbar items are shown again. onBackPressed repeats these same steps.
            android.R.id.home -> {
                navController.navigate(R.id.action_settingsFragment_to_launcherFragment2, null)
                if (supportActionBar != null) {
                    supportActionBar!!.setDisplayHomeAsUpEnabled(false)
                    supportActionBar!!.setDisplayShowHomeEnabled(false)
                }
                title = getString(R.string.appName)
                for (i in 0 until toolbar.menu.size()) {
                    toolbar.menu.getItem(i).isVisible = true
                }
                launcherVisible = true
                true
            }
            R.id.actionbar_settings -> {
                // The reverse of the home branch. The up arrow appears, every toolbar item is
                // hidden while settings are open, and launcherVisible is cleared so that back
                // returns to the launcher.
                navController.navigate(R.id.action_launcherFragment_to_settingsFragment2, Bundle());
                if (supportActionBar != null) {
                    supportActionBar!!.setDisplayHomeAsUpEnabled(true)
                    supportActionBar!!.setDisplayShowHomeEnabled(true)
                }
                title = getString(R.string.settings)
                for (i in 0 until toolbar.menu.size()) {
                    toolbar.menu.getItem(i).isVisible = false
                }
                launcherVisible = false
                true
            }

            R.id.actionbar_compatibility -> {
                try {
                    startActivity(Intent(this, CompatibilityListActivity::class.java))
                } catch (e: Exception) {
                    LogUtils.log("Launcher : ${Log.getStackTraceString(e)}")
                }
                true
            }

            R.id.actionbar_about -> {
                val dialog = MaterialDialog(translatedActivity).customView(R.layout.dialog_about)
                val view = dialog.getCustomView()
                val title = view.findViewById<MaterialTextView>(R.id.aboutTitle)
                val message = view.findViewById<MaterialTextView>(R.id.aboutText)
                val textView = view.findViewById<MaterialTextView>(R.id.aboutTranslationText)
                val web = view.findViewById<AppCompatImageButton>(R.id.aboutWebButton)
                val mail = view.findViewById<AppCompatImageButton>(R.id.aboutMailButton)
                val discord = view.findViewById<AppCompatImageButton>(R.id.aboutDiscordButton)
                title.text = getString(R.string.about_title, "1.00.44")

                message.text =
                        resources.getString(R.string.about_msg, "Pat Example, Sam Sample, Lee Placeholder")

                val language: String = Locale.getDefault().language
                // A translation credit is shown only when the default locale's language is Russian
                // or Vietnamese. For any other language the text view keeps its layout visibility.
                when (language) {
                    "ru", "vi" -> {
                        textView.visibility = View.VISIBLE
                        textView.setText(R.string.translation_by)
                    }
                }

                // The integer handed to LinkClickListener tells the three buttons apart: 0 for
                // web, 1 for Discord, 2 for mail.
                web.setOnClickListener(LinkClickListener(0, this))
                discord.setOnClickListener(LinkClickListener(1, this))
                mail.setOnClickListener(LinkClickListener(2, this))

                dialog.show()
                true
            }

            R.id.actionbar_help -> {
                val dialog = MaterialDialog(translatedActivity).customView(R.layout.dialog_help)
                val view = dialog.getCustomView()
                // JavaScript and mixed content are enabled so the bundled help page can run its
                // scripts and load its resources inside the dialog.
                val webview = view.findViewById<WebView>(R.id.helpDialogWebview)
                val webSettings: WebSettings = webview.settings
                webSettings.javaScriptEnabled = true
                webSettings.loadsImagesAutomatically = true
                webSettings.allowContentAccess = true
                webSettings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE

                webview.setBackgroundColor(ContextCompat.getColor(this, R.color.colorBackground))
                webview.loadUrl("file:///android_asset/help/index-en.html")

                dialog.show()
                true
            }

            R.id.actionbar_br -> {
                // BackupDialog
                val encryptedZipParameters = ZipParameters()
                encryptedZipParameters.isEncryptFiles = true
                encryptedZipParameters.encryptionMethod = EncryptionMethod.ZIP_STANDARD
                encryptedZipParameters.compressionMethod = CompressionMethod.STORE
                encryptedZipParameters.isIncludeRootFolder = false

                // Settings for the three inner archives: plain, deflated at the fast level, and
                // without the root folder, so each one holds the folder's contents directly.
                val plainZipParameters = ZipParameters()
                plainZipParameters.isEncryptFiles = false
                plainZipParameters.compressionMethod = CompressionMethod.DEFLATE
                plainZipParameters.compressionLevel = CompressionLevel.FAST
                plainZipParameters.isIncludeRootFolder = false

                val password: CharArray = "<BACKUP_PASSWORD>".toCharArray()

                // The progress dialog cannot be cancelled, and its bar runs indeterminate because
                // zipping reports no progress.
                val progressDialog = MaterialDialog(translatedActivity).cancelable(false).customView(R.layout.dialog_progress)
                val progressView = progressDialog.getCustomView()

                val progressBar: LinearProgressIndicator = progressView.findViewById(R.id.dialogProgressBar)
                progressBar.isIndeterminate = true

                val textView: AppCompatTextView = progressView.findViewById(R.id.dialogProgressText)

                MaterialDialog(translatedActivity).show {
                    title(R.string.backuprestore)
                    message(R.string.backuprestore_msg)
                    positiveButton(R.string.backup) {
                        textView.text = getString(R.string.backup)
                        progressDialog.show()
                        // Holds the finished archive for the completion handler. It stays null if
                        // any step throws before the last assignment.
                        val backupZip = Ref.ObjectRef<ZipFile?>()
                        // The inner archives are staged outside the three folders being zipped.
                        val stageDir = File(externalCacheDir, "backup")
                        coroutineScope.launch(Dispatchers.IO) {
                            if (!stageDir.exists()) stageDir.mkdirs()
                            // Zips the cache dir, the files dir and the external files dir into
                            // three separately named parts inside the stage folder.
                            val parts = listOf(cacheDir to "cache.joiback", filesDir to "ff.joiback",
                                    getExternalFilesDir(null)!! to "eff.joiback").map { (dir, name) ->
                                File(stageDir, name).also { ZipFile(it).addFolder(dir, plainZipParameters) }
                            }
                            // The archive is written to the defFolder setting, or to the external
                            // storage root if that setting is absent. Its name is the current time
                            // as year, month and day, an underscore, then hour, minute and second,
                            // followed by .joiback.
                            val dest = File(AlriRa.settings.app.getString("defFolder",
                                    Environment.getExternalStorageDirectory().absolutePath),
                                    SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Calendar.getInstance().time) + ".joiback")
                            backupZip.element = ZipFile(dest, password).apply { addFiles(parts, encryptedZipParameters) }
                        }.invokeOnCompletion(BackupCompletionHandler(this@MainActivity, backupZip, progressDialog, stageDir))
                    }
                    // Restore shares the same password and both parameter sets with backup, so it
                    // can open archives that backup produced.
                    negativeButton(R.string.restore, click = RestoreDialogLambda(this@MainActivity, textView, progressDialog, password, plainZipParameters, encryptedZipParameters))
                }

                true
            }

            // Directories pass the filter so the chooser can navigate; of plain files only .rga
            // are shown.
            R.id.actionbar_import -> {
                try {
                    // The cast throws if the screen shown is not the launcher. That exception,
                    // like any other here, is caught and logged, and no chooser opens.
                    val launcherFragment =
                            getCurrentNavigationFragment(supportFragmentManager) as LauncherFragment
                    MaterialDialog(translatedActivity)
                            .title(R.string.chose_file)
                            .negativeButton(R.string.cancel, click = CancelDialog)
                            .positiveButton(R.string.choose, null, null)
                            .fileChooser(translatedActivity, File(
                                    AlriRa.settings.app.getString(
                                            "defFolder", Environment.getExternalStorageDirectory().absolutePath)
                            ), RgaFileFilter
                            ) { _, file ->
                                LauncherUtils.addGame(translatedActivity, ZipFile(file), launcherFragment.games, launcherFragment.gListView)
                            }
                            .show()
                } catch (e: Exception) {
                    LogUtils.log("Launcher : ${Log.getStackTraceString(e)}")
                }
                true
            }
            R.id.invalidate_games -> {
                // Rebuilds the game map on the IO dispatcher, then goes back to the launcher so it
                // shows the reloaded list.
                coroutineScope.launch(Dispatchers.IO) {
                    loadGameMap()
                }.invokeOnCompletion {
                    runOnUiThread { navController.navigate(LauncherDirections.actionGlobalLauncherFragment()) }
                }

                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    public override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
    }

    public override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
    }

    override fun onRequestPermissionsResult(
            requestCode: Int,
            permissions: Array<out String>,
            grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Other request codes are passed only to the superclass.
        if (requestCode == 14595) {
            try {
                // All permissions count as granted only if the first result is granted and no
                // entry is PERMISSION_DENIED.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    var isAllGranted = true
                    for (result in grantResults) {
                        if (result == PackageManager.PERMISSION_DENIED) {
                            isAllGranted = false
                        }
                    }
                    if (isAllGranted) {
                        // Once permissions are granted, the log file is written on an IO coroutine
                        // that lives outside the activity's scope, so cancelling the job in
                        // onDestroy does not stop it.
                        CoroutineScope(Dispatchers.IO).launch { LogFileWriter(this@MainActivity).write() }
                    } else {
                        // This dialog cannot be dismissed, and its only button closes every
                        // activity in the task. Running without the permissions is therefore never
                        // left open.
                        MaterialDialog(translatedActivity).show {
                            message(R.string.permission_required)
                            positiveButton(R.string.ok) {
                                finishAffinity()
                            }
                            cancelable(false)
                        }
                    }
                } else {
                    MaterialDialog(translatedActivity).show {
                        message(R.string.permission_required)
                        positiveButton(R.string.ok) {
                            finishAffinity()
                        }
                        cancelable(false)
                    }
                }
            } catch (e: Exception) {
                LogUtils.log("Launcher: ${Log.getStackTraceString(e)}")
            }
        }
    }

    /**
     * Logs each extra in the launch intent. Known boolean keys are read with a false default.
     * Opacity, scale and the eight key-code entries are read as ints with defaultValue. Every
     * other key is read as a string.
     */
    fun printBundle() {
        // An intent with no extras logs nothing.
        val extras: Bundle = intent.extras ?: return
        for (key in extras.keySet()) {
            Log.e("RPGM keys", key)
            when {
                TextUtils.equals(key, "cheats") -> Log.d(
                        "RPGM keys",
                        "$key = " + intent.getBooleanExtra(key, false)
                )
                TextUtils.equals(key, "copyText") -> Log.d(
                        "RPGM keys",
                        "$key = " + intent.getBooleanExtra(key, false)
                )
                TextUtils.equals(key, "desktopMode") -> Log.d(
                        "RPGM keys",
                        "$key = " + intent.getBooleanExtra(key, false)
                )
                TextUtils.equals(key, "debug") -> Log.d(
                        "RPGM keys",
                        "$key = " + intent.getBooleanExtra(key, false)
                )
                TextUtils.equals(key, "useServer") -> Log.d(
                        "RPGM keys",
                        "$key = " + intent.getBooleanExtra(key, false)
                )
                TextUtils.equals(key, "btnOpacity") -> Log.d(
                        "RPGM keys",
                        "$key = " + intent.getIntExtra(key, defaultValue)
                )
                TextUtils.equals(key, "btnScale") -> Log.d(
                        "RPGM keys",
                        "$key = " + intent.getIntExtra(key, defaultValue)
                )
                TextUtils.equals(key, "aKeyCode") ||
                        TextUtils.equals(key, "bKeyCode") ||
                        TextUtils.equals(key, "cKeyCode") ||
                        TextUtils.equals(key, "xKeyCode") ||
                        TextUtils.equals(key, "yKeyCode") ||
                        TextUtils.equals(key, "zKeyCode") ||
                        TextUtils.equals(key, "lKeyCode") ||
                        TextUtils.equals(key, "rKeyCode") -> Log.d(
                        "RPGM keys",
                        "$key = " + intent.getIntExtra(key, defaultValue)
                )
                else -> Log.d(
                        "RPGM keys",
                        "$key = " + intent.getStringExtra(key)
                )
            }
        }
    }

    override fun onDestroy() {
        // Cancelling job stops every coroutine started from coroutineScope, including any backup
        // still running. The !! on AlriRa.job throws if that job was never set.
        finishAffinity()
        job.cancel()

        AlriRa.job!!.cancel()

        super.onDestroy()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // Only the language is kept from the system locale and the country is dropped, so a system
        // set to pt-BR yields Locale("pt").
        val locale: Locale = (Locale(Resources.getSystem().configuration.locale.language))
        val configuration: Configuration = Configuration(
                (resources.configuration)
        )
        Locale.setDefault(locale)
        configuration.setLocale(locale)

        // The updated configuration goes to the base context's resources before the theme is
        // applied, so later string and layout lookups use the new language.
        baseContext.resources.updateConfiguration(
                configuration,
                baseContext.resources.displayMetrics
        )
        ThemeUtils.applyCurrentTheme(this)

        super.onConfigurationChanged(newConfig)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        translatedActivity = this

        // Same locale step as in onConfigurationChanged. It runs before super.onCreate and
        // setContentView, so the first inflated layout already uses the system language.
        val locale: Locale = (Locale(Resources.getSystem().configuration.locale.language))
        val configuration: Configuration = Configuration(
                (resources.configuration)
        )
        Locale.setDefault(locale)
        configuration.setLocale(locale)

        baseContext.resources.updateConfiguration(
                configuration,
                baseContext.resources.displayMetrics
        )
        ThemeUtils.applyCurrentTheme(translatedActivity)

        super.onCreate(savedInstanceState)
        AlriRa.settings
        setContentView(R.layout.activity_main)
        toolbar = findViewById(R.id.toolbar)
        mainBannerAdLay = findViewById(R.id.mainBannerAdLay)

        setSupportActionBar(toolbar)
        val title = getString(R.string.app_name)
        // Runs before the title is set and only writes the launch intent's extras to the log.
        printBundle()
        setTitle(title)

        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(false)
            supportActionBar!!.setDisplayShowHomeEnabled(false)
        }

        // navController using navigation view
        navController = Navigation.findNavController(this, R.id.nav_host)

        // Runs off the main thread; getPerm makes its permission request from this IO coroutine too.
        coroutineScope.launch(Dispatchers.IO) {

            getPerm()

            Log.d("AlriRa", "Initializing ads")
            // Ads are skipped only when the two named packages report matching signatures. A
            // missing package or a mismatch loads the banner.
            if (packageManager.checkSignatures("lybh.kldjyqb", "cyou.alrira.supporterkey")
                    == PackageManager.SIGNATURE_MATCH) {
                Log.d("AlriRa", "Supporter Key is installed. Disabling ads.")
            } else {
                with(AdUtils) { mainBannerAdLay.loadBanner() }
            }
        }

        // A missing "androidsdialog" entry counts as not hidden. On Android 11 (API 30, R) and
        // later, the warning then shows on every start.
        val androidRWarningHidden =
                if (Paper.book().contains("androidsdialog")) {
                    Paper.book().read("androidsdialog", false)!!
                } else {
                    false
                }
        if (!androidRWarningHidden && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            MaterialDialog(this).show {
                title(R.string.warning)
                message(R.string.android_r_warning)
                // Ticking the checkbox is handled by AndroidRDialogWriter, and closing the dialog
                // by AndroidRDialogDismiss.
                checkBoxPrompt(R.string.dont_show_again, onToggle = AndroidRDialogWriter)
                positiveButton(R.string.close, click = AndroidRDialogDismiss)
            }
        }
        LogUtils.log("SDK_INT = " + Build.VERSION.SDK_INT)
        if (intent != null) {
            // An .swf Uri starts the game and finishes this activity, but the add-game wait below
            // still starts for any intent that carries data.
            launchSwf(intent)
            val data: Uri? = intent.data
            if (data != null) {
                // Shared between the polling coroutine and the completion lambda, which reads
                // whatever fragment the loop found.
                var launcherFragment: LauncherFragment? = null
                // Wait until the launcher fragment is attached
                coroutineScope.launch {
                    // Polls until the nav host reports a current child fragment, yielding the main
                    // thread between polls so the fragment can be attached; the dialog is then
                    // opened on the UI thread.
                    while (launcherFragment == null) {
                        // The nullable cast lets a null result continue the loop, but a shown
                        // fragment of another type makes the cast throw.
                        launcherFragment =
                            (getCurrentNavigationFragment(
                                supportFragmentManager
                            ) as LauncherFragment?)
                        if (launcherFragment == null) yield()
                    }
                }.invokeOnCompletion {
                    runOnUiThread {
                        // The safe call skips the dialog if the loop ended without a fragment, for
                        // example after cancellation.
                        launcherFragment?.showAddGameDialogWithIntent(data)
                    }
                }
            }
        }
    }

    override fun onNewIntent(newIntent: Intent?) {
        // Intents that arrive while the activity already exists follow the same path as in
        // onCreate. The difference is that any attached fragment, not only the launcher, ends the
        // wait.
        newIntent?.let { intent ->
            val data: Uri? = intent.data
            launchSwf(intent)
            if (data != null) {
                val currentFragment = Ref.ObjectRef<Fragment?>()
                // Wait until a fragment is attached; NavigateHandler brings up the launcher
                coroutineScope.launch {
                    // Polls on the main thread and yields between checks, so the fragment
                    // transaction can finish before the next poll.
                    while (currentFragment.element == null) {
                        currentFragment.element = getCurrentNavigationFragment(supportFragmentManager)
                        if (currentFragment.element == null) yield()
                    }
                }.invokeOnCompletion(NavigateHandler(this, currentFragment, data))
            }
        }
        super.onNewIntent(newIntent)
    }

    /**
     * Back closes the activity from the launcher. From settings it repeats the home item's steps
     * and returns to the launcher.
     */
    override fun onBackPressed() {
        if (launcherVisible) {
            finish()
        } else {
            navController.navigate(R.id.action_settingsFragment_to_launcherFragment2, null)
            if (supportActionBar != null) {
                supportActionBar!!.setDisplayHomeAsUpEnabled(false)
                supportActionBar!!.setDisplayShowHomeEnabled(false)
            }
            title = getString(R.string.appName)
            for (i in 0 until toolbar.menu.size()) {
                toolbar.menu.getItem(i).isVisible = true
            }
            launcherVisible = true
        }
    }

    companion object {
        /**
         * Fallback passed to getIntExtra in printBundle, so an int key holding another type logs
         * 0.
         */
        const val defaultValue = 0
    }
}
