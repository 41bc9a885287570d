/*
 * Shared base for Robolectric tests: each test starts from reset app state, and helpers drive the
 * main looper while background work finishes, catch started activities and collect views and
 * texts. NoUncaughtExceptions, used as a rule, turns a throw on any background thread into a
 * failure.
 */
package com.MelmeTra.Fummy

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.MelmeTra.Fummy.models.SettingsLoader
import com.MelmeTra.Fummy.models.ThemeLoader
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Base of the app's tests: one Robolectric sandbox configuration for all (libalrira loads once per JVM),
 * the app's caches and the snackbar queue cleared before each test, and waits for work the app does on background threads.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    /**
     * A getter, so each access returns the current test's application.
     */
    val app get() = RuntimeEnvironment.getApplication()

    /**
     * Runs before every test, because AlriRa keeps its caches in static state that outlives a
     * test.
     */
    @Before
    fun clearAppCaches() {
        AlriRa.gameMap = null
        // Defaults rather than SettingsLoader.load, so a settings.json left by an earlier test is
        // not read.
        AlriRa.settings = SettingsLoader.loadDefault()
        AlriRa.theme = ThemeLoader.load()
        // Material keeps one snackbar queue per JVM: a snackbar an earlier test left showing never hides
        // (the looper is reset), so the next test's snackbar waits behind it, weakly held, and a GC loses it
        Class.forName("com.google.android.material.snackbar.SnackbarManager").getDeclaredField("snackbarManager")
            .apply { isAccessible = true }.set(null, null)
    }

    /** Runs the main looper and lets background threads work until [done] holds, or fails after [seconds]. */
    fun waitFor(seconds: Int = 10, done: () -> Boolean) {
        // Deadline in milliseconds, e.g. the default 10 seconds gives now plus 10000.
        val end = System.currentTimeMillis() + seconds * 1000L
        while (true) {
            // Posted main-thread tasks run before each check, so completion callbacks that post to
            // the UI thread are seen.
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            // Fails once the deadline passes with done still false.
            assertTrue("timed out waiting", System.currentTimeMillis() < end)
            // The short sleep gives background threads time to progress between checks.
            Thread.sleep(20)
        }
    }

    /** Waits for the next activity the app starts and returns its intent. */
    fun nextStarted(): Intent {
        var next: Intent? = null
        // nextStartedActivity removes the intent it returns, so each started activity is returned
        // once.
        waitFor { next = shadowOf(app).nextStartedActivity; next != null }
        return next!!
    }

    /** Starts the activity an app intent names, as Android would. */
    fun <T : Activity> start(intent: Intent): T {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<T>
        // setup drives the activity to the resumed, visible state before it is returned.
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /** [view] and every view under it. */
    fun all(view: View): List<View> = listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { all(view.getChildAt(it)) } else emptyList()

    /** The shown texts under [view]. */
    fun texts(view: View): List<String> = when {
        // A hidden view drops its whole subtree.
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView && view.text.isNotBlank() -> listOf(view.text.toString())
        else -> emptyList()
    }
}

/** Fails the test when a job threw on a background thread: on a device that ends the app, even when the screen looks right. */
class NoUncaughtExceptions : ExternalResource() {
    /**
     * Copy-on-write because the handler may add from any thread while after reads.
     */
    private val uncaught = CopyOnWriteArrayList<Throwable>()

    /**
     * Replaces the JVM-wide default handler for the length of the test.
     */
    override fun before() = Thread.setDefaultUncaughtExceptionHandler { _, e -> uncaught += e }

    override fun after() {
        // Cleared to null rather than to any earlier handler.
        Thread.setDefaultUncaughtExceptionHandler(null)
        // Only the first throwable becomes the failure's cause; later ones are dropped.
        uncaught.firstOrNull()?.let { throw AssertionError("uncaught on a background thread", it) }
    }
}
