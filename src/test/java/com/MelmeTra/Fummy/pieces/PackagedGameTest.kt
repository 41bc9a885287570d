/*
 * Checks LauncherMV end to end against a hand-built package zip. usePackage writes the zip and
 * points the app's own package path at it. launch starts the activity and answers its storage
 * request. The tests then read the unpacked files under the external files dir and look at the
 * next started activity. The first test runs two launches in order, so the second launch sees the
 * marker and the permission left by the first. The second test shows that a denial or a climbing
 * entry stops before NWJSActivity is started.
 */
package com.MelmeTra.Fummy.pieces

import android.Manifest
import android.content.pm.PackageManager
import com.MelmeTra.Fummy.AppTest
import com.MelmeTra.Fummy.activities.NWJSActivity
import com.alrira.alrira.rpgm.LauncherMV
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** LauncherMV asks for storage, unpacks the assets/ entries of its own package file once, then opens NWJSActivity. */
class PackagedGameTest : AppTest() {
    private val write = Manifest.permission.WRITE_EXTERNAL_STORAGE
    /**
     * The external files dir with an empty type, where the unpacked assets/ tree lands; it is
     * looked up again on each read.
     */
    private val ext get() = app.getExternalFilesDir("")!!

    /** Writes a package file with [entries] and makes it the app's own (the LoadedApk path behind getPackageResourcePath). */
    private fun usePackage(vararg entries: Pair<String, String>) {
        val pkg = File(app.cacheDir, "app.apk")
        ZipOutputStream(pkg.outputStream()).use { zip ->
            for ((name, text) in entries) { zip.putNextEntry(ZipEntry(name)); zip.write(text.toByteArray()) }
        }
        // Reflection sets the LoadedApk's mResDir so getPackageResourcePath returns the new zip,
        // and sourceDir is set as well so either lookup finds the same file.
        val loadedApk = app.baseContext.javaClass.getDeclaredField("mPackageInfo").apply { isAccessible = true }.get(app.baseContext)
        loadedApk.javaClass.getDeclaredField("mResDir").apply { isAccessible = true }.set(loadedApk, pkg.path)
        app.applicationInfo.sourceDir = pkg.path
    }

    /** Starts LauncherMV as Android does; a storage request is answered as the user would. */
    private fun launch(grant: Boolean): LauncherMV {
        val launcher = Robolectric.buildActivity(LauncherMV::class.java).setup().get()
        // When the launcher made no request, as on the second launch after the grant, it is
        // returned just as it started.
        val request = shadowOf(launcher).lastRequestedPermission ?: return launcher
        assertEquals(listOf(write), request.requestedPermissions.toList())
        // Cleared so that the next started activity is the one the permission answer leads to.
        shadowOf(app).clearNextStartedActivities()
        if (grant) shadowOf(app).grantPermissions(write)
        val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // The answer is delivered by hand, with the same request code the launcher chose.
        launcher.onRequestPermissionsResult(request.requestCode, arrayOf(write), intArrayOf(result))
        return launcher
    }

    @Test
    fun grantedStorageUnpacksTheBundledGameOnceAndOpensIt() {
        usePackage("assets/assets/www/index.html" to "<html>v1</html>", "assets/assets/www/data/System.json" to "{}",
            "res/layout/main.xml" to "<x/>", "classes.dex" to "dex")
        val launcher = launch(grant = true)
        val next = nextStarted()
        assertEquals(NWJSActivity::class.java.name, next.component!!.className)
        assertEquals("rpgmmv", next.getStringExtra("type"))
        val game = File(next.getStringExtra("gameFolder")!!)
        // The entry prefix stays in the path: assets/assets/www/index.html lands at
        // ext/assets/assets/www/index.html, so the game folder is ext/assets/assets.
        assertEquals(File(ext, "assets/assets").canonicalFile, game.canonicalFile)
        assertEquals("<html>v1</html>", File(game, "www/index.html").readText())
        assertTrue(File(game, "www/data/System.json").exists())
        // Only assets/ entries are unpacked, so res/ and classes.dex stay in the package.
        assertFalse(File(ext, "res").exists() || File(ext, "classes.dex").exists())
        assertTrue(launcher.isFinishing)
        // NWJSActivity opens the unpacked game's www/index.html
        val player = start<NWJSActivity>(next)
        waitFor { shadowOf(player.webview).lastLoadedUrl?.endsWith("www/index.html") == true }

        // a later start finds the marker: nothing is unpacked again, the game opens straight away
        usePackage("assets/assets/www/index.html" to "<html>v2</html>")
        shadowOf(app).clearNextStartedActivities()
        launch(grant = true)
        assertEquals(NWJSActivity::class.java.name, nextStarted().component!!.className)
        assertEquals("<html>v1</html>", File(game, "www/index.html").readText())
    }

    @Test
    fun deniedStorageOrAnEscapingEntryNeverOpensTheGame() {
        usePackage("assets/assets/www/index.html" to "<html/>", "assets/../../escaped.txt" to "x")
        assertTrue(launch(grant = false).isFinishing)
        assertFalse(File(ext, "assets").exists())

        // On a second launch with storage granted, the climbing entry brings up a message
        // containing outside of the target dir. Nothing lands beside ext, no activity starts and
        // the launcher stays open.
        val launcher = launch(grant = true)
        waitFor { texts(launcher.window.decorView).any { "outside of the target dir" in it } }
        assertFalse(File(ext.parentFile, "escaped.txt").exists())
        assertFalse(File(ext, "lybh").exists())
        assertNull(shadowOf(app).nextStartedActivity)
        assertFalse(launcher.isFinishing)
    }
}
