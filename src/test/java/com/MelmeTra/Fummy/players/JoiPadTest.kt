/*
 * Builds the on-screen gamepad on a TyranoActivity host and drives it by touch, by gamepad key
 * events and through its settings dialog. Every JoiPad gets the same callbacks: key down appends
 * the code to keys, key up appends its negative, and close sets closed. taken can therefore check
 * the exact order of presses and releases, then clear the list. Settings are read back from Paper
 * under the game id, so the second test opens a second host for the same id to see what was kept.
 */
package com.MelmeTra.Fummy.players

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Rect
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.app.AlertDialog
import com.MelmeTra.Fummy.AppTest
import com.MelmeTra.Fummy.R
import com.MelmeTra.Fummy.activities.TyranoActivity
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.getCustomView
import com.alrira.joipad.JoiPad
import com.jaredrummler.materialspinner.MaterialSpinner
import io.paperdb.Paper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The on-screen gamepad, as every player sets it up. */
class JoiPadTest : AppTest() {
    /**
     * Shared by all pads of a test; taken empties it after each check.
     */
    private val keys = mutableListOf<Int>()
    private var closed = false

    private fun host(): Activity =
        Robolectric.buildActivity(TyranoActivity::class.java, Intent().putExtra("gameFolder", "")).setup().get()

    private fun pad(activity: Activity, type: String, setup: JoiPad.Settings.() -> Unit = {}): ViewGroup {
        // A full-screen layout (-1 is MATCH_PARENT) is added to the activity before the pad fills
        // it with its controls.
        val lay = RelativeLayout(activity)
        activity.addContentView(lay, ViewGroup.LayoutParams(-1, -1))
        // gameID and gameType are both set to the type. setUpControls adds the buttons that are
        // later looked up by id; the key-only pad further down skips it.
        JoiPad(activity, JoiPad.Settings().apply { gameID = type; gameType = type; setup() }, lay,
            { keys += it }, { keys += -it }, { closed = true })
            .setUpControls()
        return lay
    }

    /**
     * Coordinates are local to the view and measured from its centre, so dx = -20 is 20 px left of
     * centre.
     */
    private fun touch(view: View, action: Int, dx: Float = 0f, dy: Float = 0f) =
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, view.width / 2f + dx, view.height / 2f + dy, 0))

    private fun tap(view: View) { touch(view, MotionEvent.ACTION_DOWN); touch(view, MotionEvent.ACTION_UP) }

    /** Key downs as their codes, key ups as minus their codes. */
    private fun taken(vararg codes: Int) = assertEquals(codes.toList(), keys.toList()).also { keys.clear() }

    @Test
    fun touchAndGamepadKeysReachTheGameAsMapped() {
        val activity = host()
        val mv = pad(activity, "rpgmmv") { cheats = true; copyText = true; aKeyCode = KeyEvent.KEYCODE_SPACE }
        val aButton = mv.findViewById<View>(R.id.aButton)

        // on this 320 dp wide (portrait) screen no two pad keys overlap
        waitFor { aButton.width > 0 }
        val bounds = listOf(R.id.enterButton, R.id.escapeButton, R.id.xButton, R.id.yButton, R.id.zButton, R.id.aButton, R.id.bButton,
            R.id.cButton, R.id.joiArrowLay).map { mv.findViewById<View>(it).let { v -> IntArray(2).also(v::getLocationOnScreen).let { (x, y) -> Rect(x, y, x + v.width, y + v.height) } } }
        // Each pair i < j is tested once, and any intersecting pair fails the check.
        assertTrue(bounds.indices.none { i -> (i + 1 until bounds.size).any { Rect.intersects(bounds[i], bounds[it]) } })

        // keyboard: it shows on the first tap while the bottom pad is hidden; each key sends its own code and animates itself
        mv.findViewById<View>(R.id.keyboardBtn).performClick()
        assertTrue(mv.findViewById<View>(R.id.keyboardLay).isShown)
        val q = all(mv.findViewById(R.id.keyboardLay)).filterIsInstance<Button>().first { it.text == "Q" }
        tap(q)
        taken(KeyEvent.KEYCODE_Q, -KeyEvent.KEYCODE_Q)
        // Only the tapped key animates; the A button stays still.
        assertTrue(q.animation != null)
        assertNull(aButton.animation)

        tap(aButton)
        taken(KeyEvent.KEYCODE_SPACE, -KeyEvent.KEYCODE_SPACE)
        // the D-pad presses one direction at a time and releases it when the finger moves or lifts
        val arrows = mv.findViewById<View>(R.id.joiArrowLay)
        // A down 20 px left of centre presses LEFT. Moving to 20 px above centre releases LEFT
        // before UP is pressed, and lifting releases UP.
        touch(arrows, MotionEvent.ACTION_DOWN, dx = -20f)
        touch(arrows, MotionEvent.ACTION_MOVE, dy = -20f)
        touch(arrows, MotionEvent.ACTION_UP)
        taken(KeyEvent.KEYCODE_DPAD_LEFT, -KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_UP, -KeyEvent.KEYCODE_DPAD_UP)
        // MV's cheat key is 1; no fast-forward for MV
        tap(mv.findViewById<LinearLayout>(R.id.miscLayChildButtonLay).let { it.getChildAt(it.childCount - 1) })
        // With cheats on, the misc row's last child is the cheat button, which is why the tap
        // above picks that child.
        taken(KeyEvent.KEYCODE_1, -KeyEvent.KEYCODE_1)
        assertEquals(View.GONE, mv.findViewById<View>(R.id.fastforwardBtn).visibility)

        // translate: the copied text without its escape codes goes to PROCESS_TEXT
        (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
            .setPrimaryClip(ClipData.newPlainText("", "\\n<Ann>Hello\r\n\\c[2]world"))
        // The clip holds the escape codes \n<Ann> and \c[2] plus a CRLF; the codes are dropped and
        // the break becomes a space, giving Hello world.
        mv.findViewById<View>(R.id.translateBtn).performClick()
        val translate = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_PROCESS_TEXT, translate.action)
        assertEquals("Hello world", translate.getStringExtra(Intent.EXTRA_PROCESS_TEXT))

        // a physical gamepad's buttons follow the settings; other keys and unknown sources pass
        val pad = JoiPad(activity, JoiPad.Settings().apply { aKeyCode = KeyEvent.KEYCODE_SPACE }, RelativeLayout(activity),
            { keys += it }, { keys += -it }, {})
        // This second pad sits on a detached layout without setUpControls and is used only through
        // handleKeyEvent; the helper marks each event as coming from a gamepad unless told
        // otherwise.
        fun key(action: Int, code: Int, source: Int = InputDevice.SOURCE_GAMEPAD) = pad.handleKeyEvent(KeyEvent(action, code).apply { this.source = source })
        for (code in listOf(KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_L1, KeyEvent.KEYCODE_BUTTON_R1, KeyEvent.KEYCODE_BUTTON_START, KeyEvent.KEYCODE_DPAD_UP))
            assertTrue(key(KeyEvent.ACTION_DOWN, code))
        assertTrue(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_SELECT))
        assertFalse(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_Q))
        assertFalse(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, InputDevice.SOURCE_UNKNOWN))
        // Traced: BUTTON_A gives SPACE from aKeyCode, L1 gives Z, R1 gives C, START gives ENTER,
        // DPAD_UP stays itself, and SELECT's key up gives -ESCAPE. Q and the unknown source return
        // false and add nothing.
        taken(KeyEvent.KEYCODE_SPACE, KeyEvent.KEYCODE_Z, KeyEvent.KEYCODE_C, KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_DPAD_UP, -KeyEvent.KEYCODE_ESCAPE)

        // XP: the bottom pad shows, the cheat key is F6, fast-forward sends PAGE_UP
        val xp = pad(host(), "rpgmxp") { cheats = true }
        // Unlike the MV pad, whose bottom pad is hidden, the XP pad shows joiLayChild from the
        // start.
        assertEquals(View.VISIBLE, xp.findViewById<View>(R.id.joiLayChild).visibility)
        tap(xp.findViewById<LinearLayout>(R.id.miscLayChildButtonLay).let { it.getChildAt(it.childCount - 1) })
        tap(xp.findViewById(R.id.fastforwardBtn))
        taken(KeyEvent.KEYCODE_F6, -KeyEvent.KEYCODE_F6, KeyEvent.KEYCODE_PAGE_UP, -KeyEvent.KEYCODE_PAGE_UP)
    }

    @Test
    fun settingsAndRotationAreKeptPerGameAndCloseAsksFirst() {
        val activity = host()
        val lay = pad(activity, "rpgmmv") { cheats = true }
        // The unscaled width, the base for the 120 percent check after saving.
        val aWidth = lay.findViewById<View>(R.id.aButton).layoutParams.width

        lay.findViewById<View>(R.id.settingsBtn).performClick()
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        fun spinner(id: Int) = dialog.getCustomView().findViewById<MaterialSpinner>(id)
        val labels = spinner(R.id.aKeyCodeSpinner).getItems<String>()
        // No label may appear twice, or indexOf would pick the first of two keys.
        assertEquals(labels.distinct(), labels)
        spinner(R.id.aKeyCodeSpinner).selectedIndex = labels.indexOf("Q")
        spinner(R.id.btnScaleSpinner).selectedIndex = spinner(R.id.btnScaleSpinner).getItems<String>().indexOf("120")
        spinner(R.id.btnOpSpinner).selectedIndex = spinner(R.id.btnOpSpinner).getItems<String>().indexOf("50")
        dialog.getCustomView().findViewById<View>(R.id.saveBtn).performClick()
        assertFalse(dialog.isShowing)
        // Scale 120 multiplies the width by 1.2 and rounds it, so a 100 px button becomes 120 px.
        assertEquals(Math.round(aWidth * 1.2f), lay.findViewById<View>(R.id.aButton).layoutParams.width)
        tap(lay.findViewById(R.id.aButton))
        taken(KeyEvent.KEYCODE_Q, -KeyEvent.KEYCODE_Q)

        // The pad starts in sensor landscape, and the rotate button switches it to sensor
        // portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)
        lay.findViewById<View>(R.id.rotateBtn).performClick()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.requestedOrientation)

        // the same game opened again gets the saved keys, scale and orientation; cheats follow the launch
        val saved = Paper.book().read<JoiPad.Settings>("rpgmmv")!!
        assertEquals(listOf(KeyEvent.KEYCODE_Q, 120, 50), listOf(saved.aKeyCode, saved.scale, saved.opacity))
        val again = host()
        val lay2 = pad(again, "rpgmmv")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, again.requestedOrientation)
        assertEquals(Math.round(aWidth * 1.2f), lay2.findViewById<View>(R.id.aButton).layoutParams.width)
        fun miscButtons(view: View) = view.findViewById<LinearLayout>(R.id.miscLayChildButtonLay).childCount
        // The second pad is made without cheats, so its misc row lacks the cheat button.
        assertEquals(miscButtons(lay) - 1, miscButtons(lay2))
        tap(lay2.findViewById(R.id.aButton))
        taken(KeyEvent.KEYCODE_Q, -KeyEvent.KEYCODE_Q)

        // close asks first: "no" keeps the game, "yes" closes it
        lay2.findViewById<View>(R.id.closeBtn).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // The negative answer leaves the close callback uncalled.
        assertFalse(closed)
        lay2.findViewById<View>(R.id.closeBtn).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // This is waited for, because the positive answer may close the pad after the click
        // returns.
        waitFor { closed }
    }
}
