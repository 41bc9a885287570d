/*
 * Drives a headless app start from system properties. start resolves the first activity and its
 * intent, then loops over the main looper. It answers each new permission request and launches
 * each in-app activity that gets started, until nothing new happens for a while. texts and
 * screenshot then report the final activity and the dialogs it owns.
 */
package com.MelmeTra.Fummy.start

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * The host's part of starting the app, and no more: Robolectric starts the manifest's launcher activity
 * (or -Dstart.activity) as Android would, with -Dstart.file as the intent's data, follows the activities
 * it starts, answers permission requests as a user tapping Allow, then prints the visible texts of the
 * screen it ends on and saves it as a PNG (-Dstart.png).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val file = System.getProperty("start.file").orEmpty()
        // With no property set, the first launcher activity of the package is used. first throws
        // if the manifest declares none.
        val name = System.getProperty("start.activity").orEmpty().ifEmpty {
            app.packageManager.queryIntentActivities(
                Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName), 0
            ).first().activityInfo.name
        }
        // A leading dot is expanded with the package, e.g. ".MainActivity" becomes
        // "<package>.MainActivity".
        val intent = Intent(Intent.ACTION_MAIN).setClassName(app, if (name.startsWith(".")) app.packageName + name else name)
        // A given file switches the action to VIEW and is passed as an absolute file Uri.
        if (file.isNotEmpty()) intent.setAction(Intent.ACTION_VIEW).data = Uri.fromFile(File(file).absoluteFile)
        var activity = launch(intent)
        var answered: Any? = null
        // quiet counts 100 ms rounds since the last event. Thirty quiet rounds, about three
        // seconds, end the loop, and every answered request or launched activity resets it to 0.
        var quiet = 0
        while (quiet < 30) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(100)
            quiet++
            val request = shadowOf(activity).lastRequestedPermission
            // Compared by identity so the same request object is answered only once, while a new
            // request with equal content is still answered.
            if (request != null && request !== answered) {
                answered = request
                val permissions = request.requestedPermissions
                shadowOf(app).grantPermissions(*permissions)
                println("start: allowed ${permissions.joinToString()}")
                // The activity's callback is invoked directly, with a granted result for every
                // permission.
                activity.onRequestPermissionsResult(request.requestCode, permissions, IntArray(permissions.size) { PackageManager.PERMISSION_GRANTED })
                quiet = 0
            }
            // nextStartedActivity removes the intent from the queue, so each started intent is
            // seen once.
            val next = shadowOf(app).nextStartedActivity ?: continue
            // Permission intents are skipped because requests are answered through
            // lastRequestedPermission above.
            if (next.action == PackageManager.ACTION_REQUEST_PERMISSIONS) continue
            val component = next.resolveActivity(app.packageManager)
            // Intents that resolve to nothing or to another package are only printed.
            if (component == null || component.packageName != app.packageName) {
                println("start: ${next.action} ${next.data ?: ""} goes to another app")
                continue
            }
            // The new activity becomes the one watched for permissions and reported; the previous
            // one is not finished.
            activity = launch(next.setComponent(component))
            quiet = 0
        }
        println("start: ended on ${activity.javaClass.name}")
        // Only dialogs still showing and owned by the final activity are reported and drawn.
        val dialogs = ShadowDialog.getShownDialogs().filter { it.isShowing && it.ownerActivity === activity }
        texts(activity.window.decorView).forEach { println("  $it") }
        dialogs.forEach { dialog -> println("start: dialog"); texts(dialog.window!!.decorView).forEach { println("  $it") } }
        screenshot(activity, dialogs)
    }

    private fun launch(intent: Intent): Activity {
        println("start: ${intent.component!!.className} ${intent.data ?: ""}")
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        // setup drives the activity through create, start, resume and becoming visible before it
        // is returned.
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /**
     * Depth-first, in child order; a hidden view drops its whole subtree and blank texts are left
     * out.
     */
    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView && view.text.isNotBlank() -> listOf(view.text.toString())
        else -> emptyList()
    }

    private fun screenshot(activity: Activity, dialogs: List<Dialog>) {
        // Relative paths resolve against the working directory.
        val out = File(System.getProperty("start.png").orEmpty().ifEmpty { "target/start-screen.png" }).absoluteFile
        try {
            val root = activity.window.decorView
            // createBitmap rejects zero sizes, so a view that never got laid out still yields a
            // 1x1 image.
            val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            root.draw(canvas)
            dialogs.forEach { dialog ->
                val view = dialog.window!!.decorView
                // save and restore keep each dialog's translation from adding up across dialogs.
                canvas.save()
                // Each dialog is centered on the screen, e.g. a 1080-wide screen and an 800-wide
                // dialog give an x offset of 140.
                canvas.translate((root.width - view.width) / 2f, (root.height - view.height) / 2f)
                view.draw(canvas)
                canvas.restore()
            }
            out.parentFile!!.mkdirs()
            // PNG is lossless, so the quality argument makes no difference.
            out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("start: screen saved to $out")
        } catch (e: Throwable) {
            println("start: this machine cannot draw the screen (${e.javaClass.simpleName}: ${e.message}); the texts above are what it shows")
        }
    }
}
