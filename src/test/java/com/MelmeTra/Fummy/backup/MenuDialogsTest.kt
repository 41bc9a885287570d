/*
 * Robolectric tests of MainActivity's About, Help and Compatibility menu items and its two
 * start-up dialogs. These are the storage warning, shown until its checkbox is ticked, and the
 * storage permission request. Started activities are read from the intents queued on the shadow
 * application, and dialogs come from ShadowDialog's latest record. A granted request must start a
 * fresh log file with a header, and any denial must show a dialog whose OK finishes the activity.
 */
package com.MelmeTra.Fummy.backup

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.view.View
import android.webkit.WebView
import com.MelmeTra.Fummy.AppTest
import com.MelmeTra.Fummy.R
import com.MelmeTra.Fummy.activities.CompatibilityListActivity
import com.MelmeTra.Fummy.activities.MainActivity
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.checkbox.getCheckBoxPrompt
import io.paperdb.Paper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** About, Help, Compatibility, and the start-up dialogs of the launcher screen. */
class MenuDialogsTest : AppTest() {

    private fun main(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * A nullable cast, so a missing dialog gives null instead of failing, which the warning tests
     * rely on.
     */
    private fun latest() = ShadowDialog.getLatestDialog() as MaterialDialog?

    private fun shown(dialog: MaterialDialog) = texts(dialog.window!!.decorView).joinToString("\n")

    @Test
    fun aboutHelpAndCompatibilityFromTheMenu() {
        // The key suppresses the storage warning, so the About dialog becomes the latest one.
        Paper.book().write("androidsdialog", true)
        val main = main()
        // The test waits for the start-up permission request, then drops any activities queued so
        // far, so nextStarted returns only what the About buttons start.
        waitFor { shadowOf(main).lastRequestedPermission != null }
        shadowOf(app).clearNextStartedActivities()
        shadowOf(main).clickMenuItem(R.id.actionbar_about)
        val about = latest()!!
        val text = shown(about)
        // The About text must show the app version and the credited names.
        assertTrue(text, text.contains("1.00.44") && text.contains("Pat Example, Sam Sample, Lee Placeholder"))
        val credit = about.findViewById<View>(R.id.aboutTranslationText)
        // The translation credit stays hidden for the default language.
        assertEquals(View.GONE, credit.visibility)

        // web and chat open their pages; mail composes to support only when an e-mail app exists
        about.findViewById<View>(R.id.aboutWebButton).performClick()
        assertEquals("https://launcher.example", nextStarted().data.toString())
        about.findViewById<View>(R.id.aboutDiscordButton).performClick()
        val chat = nextStarted()
        assertEquals(Intent.ACTION_VIEW, chat.action)
        assertTrue(chat.data!!.scheme == "https")
        about.findViewById<View>(R.id.aboutMailButton).performClick()
        // While no app handles a mailto intent, the mail button starts nothing.
        assertNull(shadowOf(app).nextStartedActivity)
        val mailTo = Intent(Intent.ACTION_SENDTO).setData(android.net.Uri.parse("mailto:"))
        // Registering a handler for a mailto SENDTO intent makes an e-mail app appear to be
        // installed.
        shadowOf(app.packageManager).addResolveInfoForIntent(mailTo, ResolveInfo().apply {
            activityInfo = android.content.pm.ActivityInfo().apply { packageName = "mail.app"; name = "Mail" }
        })
        about.findViewById<View>(R.id.aboutMailButton).performClick()
        val mail = nextStarted()
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("support@launcher.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.single())

        shadowOf(main).clickMenuItem(R.id.actionbar_help)
        val web = latest()!!.findViewById<WebView>(R.id.helpDialogWebview)
        // Help loads the English help page from assets, and the next line checks that the asset
        // exists and is not blank.
        assertEquals("file:///android_asset/help/index-en.html", shadowOf(web).lastLoadedUrl)
        assertTrue(app.assets.open("help/index-en.html").reader().readText().isNotBlank())

        shadowOf(main).clickMenuItem(R.id.actionbar_compatibility)
        assertEquals(CompatibilityListActivity::class.java.name, nextStarted().component!!.className)

        // the credit shows for Russian and Vietnamese system languages only
        for (language in listOf("ru", "vi")) {
            // The new qualifiers apply to activities built afterwards, so each round builds a
            // fresh MainActivity.
            RuntimeEnvironment.setQualifiers(language)
            shadowOf(main()).clickMenuItem(R.id.actionbar_about)
            assertEquals(View.VISIBLE, latest()!!.findViewById<View>(R.id.aboutTranslationText).visibility)
        }
    }

    @Test
    fun androidRWarningKeepsItsBoxAndPermissionsDecide() {
        // Removing the key makes the storage warning show on the next start.
        Paper.book().delete("androidsdialog")
        val main = main()
        waitFor { latest() != null }
        val warning = latest()!!
        assertTrue(shown(warning).contains(main.getString(R.string.android_r_warning)))
        // Ticking the checkbox before OK makes the dismissal store true under the key, so the next
        // start shows no warning.
        warning.getCheckBoxPrompt().performClick()
        warning.getActionButton(WhichButton.POSITIVE).performClick()
        assertFalse(warning.isShowing)
        assertTrue(Paper.book().read("androidsdialog", false)!!)
        // Clearing the dialog record means a null latest dialog afterwards proves the second start
        // showed nothing.
        ShadowDialog.reset()
        main()
        assertNull(latest())

        // the storage request: a full grant starts the log with its header
        waitFor { shadowOf(main).lastRequestedPermission != null }
        val request = shadowOf(main).lastRequestedPermission
        // The request must use the activity's own request code, which the results below are sent
        // back with.
        assertEquals(14595, request.requestCode)
        val log = File(main.getExternalFilesDir(null), "logs/AlriRa.txt")
        log.parentFile!!.mkdirs()
        // Earlier content is written first to show that a granted request replaces the log instead
        // of appending to it.
        log.writeText("old session\n")
        // Both results are 0, the value of PERMISSION_GRANTED.
        main.onRequestPermissionsResult(14595, request.requestedPermissions, intArrayOf(0, 0))
        // The header is written asynchronously and must contain the version code.
        waitFor { log.exists() && log.readText().contains("Version = 100044") }
        val header = log.readText()
        assertFalse(header.contains("old session"))
        assertTrue(header, header.contains("-----AlriRa Log File-----") && header.contains("SDK Version = "))
        assertNull(latest())

        // any denial shows the permission dialog, whose OK closes the app
        main.onRequestPermissionsResult(14595, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE), intArrayOf(0, PackageManager.PERMISSION_DENIED))
        // A single denied result among granted ones is enough to show the dialog.
        val denied = latest()!!
        assertTrue(shown(denied).contains(main.getString(R.string.permission_required)))
        assertFalse(main.isFinishing)
        // OK on the permission dialog finishes the activity.
        denied.getActionButton(WhichButton.POSITIVE).performClick()
        assertTrue(main.isFinishing)
    }
}
