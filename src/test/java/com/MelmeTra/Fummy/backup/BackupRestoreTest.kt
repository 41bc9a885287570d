/*
 * End-to-end tests of MainActivity's Backup/Restore menu. Backup must write an encrypted .joiback
 * zip of three inner archives to the storage root and remove its staging folder. A backup target
 * that cannot hold the archive must be reported as a failure. Restore, picked through the file
 * chooser, must bring back the cache, internal and external files and the game list. Archives with
 * entries that reach outside their folder must be refused before anything is written. The helpers
 * drive dialogs as a user does: click a menu item, press an action button on the latest
 * MaterialDialog, then wait until a showing dialog's flattened text contains an expected phrase.
 */
package com.MelmeTra.Fummy.backup

import android.Manifest
import android.os.Environment
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.MelmeTra.Fummy.AlriRa
import com.MelmeTra.Fummy.AppTest
import com.MelmeTra.Fummy.R
import com.MelmeTra.Fummy.activities.MainActivity
import com.MelmeTra.Fummy.models.Game
import com.MelmeTra.Fummy.models.GameMap
import com.MelmeTra.Fummy.models.PrimitiveData
import com.MelmeTra.Fummy.models.save
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.customview.getCustomView
import io.paperdb.Paper
import net.lingala.zip4j.ZipFile
import net.lingala.zip4j.model.ZipParameters
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import java.io.File
import com.afollestad.materialdialogs.files.R as FilesR

/** Menu Backup/Restore. */
class BackupRestoreTest : AppTest() {

    /** As on a device, the app's external files lie under the storage root, where backups go and the chooser opens. */
    @Before
    fun deviceStorage() {
        // Climbs from the external files dir to the first ancestor named "Android" and makes that
        // ancestor's parent the storage root. For example, <root>/Android/data/<pkg>/files gives
        // <root>.
        ShadowEnvironment.setExternalStorageDirectory(generateSequence(app.getExternalFilesDir(null)) { it.parentFile }
                .first { it.name == "Android" }.parentFile!!.toPath())
        // With this key written, MainActivity's start-up storage warning is not shown, so it
        // cannot become the latest dialog.
        Paper.book().write("androidsdialog", true)
        // Storage permissions are granted up front so the backup and chooser file access is not
        // blocked.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    private fun main(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun latest() = ShadowDialog.getLatestDialog() as MaterialDialog

    /**
     * Joins every text under the dialog's decor view with newlines, so a contains check can match
     * a message split across several labels.
     */
    private fun shown(dialog: MaterialDialog) = texts(dialog.window!!.decorView).joinToString("\n")

    private fun waitForDialog(text: String): MaterialDialog {
        // Backup and restore finish asynchronously. The wait requires a showing MaterialDialog
        // with the text, so an earlier dialog still recorded as latest does not satisfy it.
        waitFor { ShadowDialog.getLatestDialog().let { it is MaterialDialog && it.isShowing && shown(it).contains(text) } }
        return latest()
    }

    /** The rows a list shows once laid out on a screen. */
    private fun rows(list: RecyclerView): List<View> {
        // A RecyclerView creates child rows only after measure and layout. An exact 1080 by 4000
        // box leaves room for many rows, and childCount then counts only the rows actually bound.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun games(main: MainActivity) = rows(main.findViewById(R.id.gameListView)).flatMap { texts(it) }

    /** Menu Backup/Restore, Restore, then picks [backup] in the chooser as a user does (up with the first row, tap, OK). */
    private fun restore(main: MainActivity, backup: File) {
        // In the Backup/Restore dialog the negative button is Restore and the positive one is
        // Backup.
        shadowOf(main).clickMenuItem(R.id.actionbar_br)
        latest().getActionButton(WhichButton.NEGATIVE).performClick()
        val chooser = latest()
        val list = chooser.getCustomView().findViewById<RecyclerView>(FilesR.id.list)
        var before = listOf<String>()
        // At most ten folder levels are tried before the AssertionError below.
        repeat(10) {
            var rows = listOf<View>()
            // Each round waits until more than one row is listed and the names differ from the
            // previous round, which shows the chooser has finished moving to the new folder.
            waitFor { rows = rows(list); rows.size > 1 && rows.map { name(it) } != before }
            before = rows.map { name(it) }
            val hit = rows.firstOrNull { name(it) == backup.name }
            if (hit != null) {
                hit.performClick()
                chooser.getActionButton(WhichButton.POSITIVE).performClick()
                return
            }
            // Tapping the first row moves up one folder toward the storage root, where backups are
            // written.
            rows[0].performClick()
        }
        throw AssertionError("${backup.name} not reached in the chooser")
    }

    private fun name(row: View) = row.findViewById<TextView>(FilesR.id.name).text.toString()

    /**
     * Adds each entry with its name taken exactly as given, ".." parts included, so tests can
     * build archives whose paths leave the extraction folder. It returns the zip's file.
     */
    private fun zipOf(file: File, vararg entries: Pair<String, ByteArray>) = file.also {
        val zip = ZipFile(it)
        for ((name, bytes) in entries) zip.addStream(bytes.inputStream(), ZipParameters().apply { fileNameInZip = name })
    }

    @Test
    fun backupThenRestoreBringsBackTheFilesAndTheGames() {
        val ext = app.getExternalFilesDir(null)!!
        val folder = File(ext, "games/Demo").apply { mkdirs(); resolve("index.html").writeText("<html>demo</html>") }
        // Registers one HTML game whose folder sits under external files, so the restored launcher
        // has an entry to list.
        GameMap(mutableMapOf("demo" to Game("Demo", "demo", folder.path, "index.html", null, "1.0", "html"))).save()
        // A 3000-byte pattern of it times 7 gives binary content that is compared byte for byte
        // after restore.
        File(app.cacheDir, "cached/c.bin").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(3000) { (it * 7).toByte() }) }
        File(ext, "saves/e.txt").apply { parentFile!!.mkdirs(); writeText("external") }

        val first = main()
        shadowOf(first).clickMenuItem(R.id.actionbar_br)
        latest().getActionButton(WhichButton.POSITIVE).performClick()
        val done = waitForDialog("Backup saved to ")
        // The backup path is the text after the label, up to the end of that line.
        val backup = File(shown(done).substringAfter("Backup saved to ").lines().first())
        assertEquals(Environment.getExternalStorageDirectory().canonicalFile, backup.parentFile!!.canonicalFile)
        // The file name must be eight digits, an underscore, six digits and the .joiback
        // extension.
        assertTrue(backup.name.matches(Regex("\\d{8}_\\d{6}\\.joiback")))
        ZipFile(backup).run {
            assertTrue(isEncrypted)
            // The archive must hold exactly these three inner entries and nothing else.
            assertEquals(setOf("cache.joiback", "ff.joiback", "eff.joiback"), fileHeaders.map { it.fileName }.toSet())
        }
        // The external-cache staging folder must be gone once the backup has succeeded.
        assertFalse(File(first.externalCacheDir, "backup").exists())

        // a backup folder that cannot hold the archive: the failure is reported
        done.dismiss()
        // defFolder is pointed at an existing regular file, so no archive can be written inside
        // it.
        AlriRa.settings.app["defFolder"] = PrimitiveData(null, File(ext, "saves/e.txt").path, null)
        shadowOf(first).clickMenuItem(R.id.actionbar_br)
        latest().getActionButton(WhichButton.POSITIVE).performClick()
        waitForDialog(first.getString(R.string.backup_failure))
        // The staging folder must also be removed after a failed backup.
        assertFalse(File(first.externalCacheDir, "backup").exists())

        // the data is lost; a new launcher shows no game, then Restore brings everything back
        for (dir in listOf(app.cacheDir, app.filesDir, ext)) dir.listFiles()!!.forEach { it.deleteRecursively() }
        // Clearing the in-memory game map makes the new MainActivity read the games from the now
        // empty storage.
        AlriRa.gameMap = null
        val second = main()
        assertEquals(emptyList<String>(), games(second))
        restore(second, backup)
        waitForDialog(second.getString(R.string.restore_success))
        assertEquals("<html>demo</html>", folder.resolve("index.html").readText())
        assertTrue(File(app.cacheDir, "cached/c.bin").readBytes().contentEquals(ByteArray(3000) { (it * 7).toByte() }))
        assertEquals("external", File(ext, "saves/e.txt").readText())
        // Restore stages under the internal cache, and that folder must be gone afterwards.
        assertFalse(File(app.cacheDir, "backup").exists())
        waitFor { games(second).contains("Demo") }
    }

    @Test
    fun aBackupWithAnEntryOutsideIsRefusedAndWritesNothing() {
        val root = Environment.getExternalStorageDirectory()
        // The part archives are built outside the storage root, so only the two outer archives are
        // offered to the chooser.
        val tmp = File(app.cacheDir.parentFile, "made").apply { mkdirs() }
        val good = zipOf(File(tmp, "good.joiback"), "restored.txt" to "x".toByteArray())
        // Besides ok.txt, this zip holds an entry with two ".." steps, meant to land outside the
        // folder it is unpacked into.
        val evil = zipOf(File(tmp, "evil.joiback"), "ok.txt" to "x".toByteArray(), "../../escaped.txt" to "x".toByteArray())
        // an inner part reaching out of filesDir, then an outer entry reaching out of the staging folder
        val innerBad = zipOf(File(root, "inner.joiback"), "cache.joiback" to good.readBytes(),
                "ff.joiback" to evil.readBytes(), "eff.joiback" to good.readBytes())
        // Here the escaping entry sits in the outer archive itself, next to a valid inner part.
        val outerBad = zipOf(File(root, "outer.joiback"), "cache.joiback" to good.readBytes(),
                "../../../escaped.txt" to "x".toByteArray())

        val main = main()
        for (backup in listOf(innerBad, outerBad)) {
            restore(main, backup)
            waitForDialog(main.getString(R.string.restore_failure))
            // The search root is the Robolectric sandbox, the first ancestor of cacheDir whose
            // name starts with "robolectric-", so any escaped file anywhere in the app's data
            // would be found.
            val sandbox = generateSequence(app.cacheDir) { it.parentFile }.first { it.name.startsWith("robolectric-") }
            // Even the legitimate entries must be absent, so a bad archive is refused before any
            // entry is written.
            assertEquals(emptyList<File>(), sandbox.walk().filter { it.name in setOf("restored.txt", "ok.txt", "escaped.txt") }.toList())
            assertFalse(File(app.cacheDir, "backup").exists())
            // Dismissing the failure dialog keeps it from being taken as the result of the next
            // restore.
            ShadowDialog.getLatestDialog().dismiss()
        }
    }
}
