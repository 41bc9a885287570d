/*
 * Holds shared view helpers and option lists for an on-screen key layout. scaleViewLayout resizes
 * a view tree by a percent, and applyAlphaToButtons sets the see-through level of the buttons in a
 * tree. getSdpDimension looks up a pixel size by number through reflection. KEY_SYMBOL_MAPS gives
 * the keycode and label for each key, row by row. The lists are fixed and the methods keep no
 * state, so they can be called in any order.
 */
package app.ui.widget

import android.content.Context
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageButton
import com.alrira.joipad.R
import kotlin.math.roundToInt

object ViewHelper {
    /**
     * Holds 61 labels: the digits, the letters A to Z, 13 modifier and editing keys, and F1 to
     * F12. They match the suffixes of the KeyEvent KEYCODE_ constant names.
     */
    val KEY_LABELS = listOf("0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "ALT_LEFT", "ALT_RIGHT", "SHIFT_LEFT", "SHIFT_RIGHT", "TAB", "SPACE", "ENTER", "ESCAPE", "DEL", "PAGE_UP", "PAGE_DOWN", "CTRL_LEFT", "CTRL_RIGHT", "F1", "F2", "F3", "F4", "F5", "F6", "F7", "F8", "F9", "F10", "F11", "F12")
    val ALPHA_PERCENTS = listOf("0", "10", "20", "30", "40", "50", "60", "70", "80", "90", "100")
    val SCALE_PERCENTS = listOf("60", "70", "80", "90", "100", "110", "120", "130", "140", "150")
    val keyLabels: List<String>
        get() = KEY_LABELS
    val alphaPercents: List<String>
        get() = ALPHA_PERCENTS
    val scalePercents: List<String>
        get() = SCALE_PERCENTS
    /**
     * factor is a percent and the same factor is applied to the view and to every descendant. The
     * layout params are changed in place, so calling this twice on one tree multiplies the factors
     * together.
     */
    fun scaleViewLayout(view: View, factor: Float) {
        val params = view.layoutParams
        val origWidth = params.width
        // Only positive sizes are scaled; negative values such as MATCH_PARENT or WRAP_CONTENT are
        // kept unchanged. For example, 200 at factor 80 gives 160.
        if (origWidth > 0) {
            params.width = (factor / 100f * origWidth).roundToInt()
        }
        val origHeight = params.height
        if (origHeight > 0) {
            params.height = (factor / 100f * origHeight).roundToInt()
        }
        view.setLayoutParams(params)
        // Recursion reaches every level of nesting, so a button inside several layouts is scaled
        // as well.
        if (view is ViewGroup) {
            val count = view.getChildCount()
            for (i in 0 until count) {
                val child = view.getChildAt(i)
                if (child is ViewGroup || child is View) {
                    scaleViewLayout(child, factor)
                }
            }
        }
    }

    /**
     * Holds five rows of 10, 10, 9, 8 and 3 keys. mapOf keeps insertion order, so iterating a row
     * gives the keys left to right as written.
     */
    val KEY_SYMBOL_MAPS = listOf(
        mapOf(
            Pair(KeyEvent.KEYCODE_1, "1"),
            Pair(KeyEvent.KEYCODE_2, "2"),
            Pair(KeyEvent.KEYCODE_3, "3"),
            Pair(KeyEvent.KEYCODE_4, "4"),
            Pair(KeyEvent.KEYCODE_5, "5"),
            Pair(KeyEvent.KEYCODE_6, "6"),
            Pair(KeyEvent.KEYCODE_7, "7"),
            Pair(KeyEvent.KEYCODE_8, "8"),
            Pair(KeyEvent.KEYCODE_9, "9"),
            Pair(KeyEvent.KEYCODE_0, "0")
        ),
        mapOf(
            Pair(KeyEvent.KEYCODE_Q, "Q"),
            Pair(KeyEvent.KEYCODE_W, "W"),
            Pair(KeyEvent.KEYCODE_E, "E"),
            Pair(KeyEvent.KEYCODE_R, "R"),
            Pair(KeyEvent.KEYCODE_T, "T"),
            Pair(KeyEvent.KEYCODE_Y, "Y"),
            Pair(KeyEvent.KEYCODE_U, "U"),
            Pair(KeyEvent.KEYCODE_I, "I"),
            Pair(KeyEvent.KEYCODE_O, "O"),
            Pair(KeyEvent.KEYCODE_P, "P")
        ),
        mapOf(
            Pair(KeyEvent.KEYCODE_A, "A"),
            Pair(KeyEvent.KEYCODE_S, "S"),
            Pair(KeyEvent.KEYCODE_D, "D"),
            Pair(KeyEvent.KEYCODE_F, "F"),
            Pair(KeyEvent.KEYCODE_G, "G"),
            Pair(KeyEvent.KEYCODE_H, "H"),
            Pair(KeyEvent.KEYCODE_J, "J"),
            Pair(KeyEvent.KEYCODE_K, "K"),
            Pair(KeyEvent.KEYCODE_L, "L")
        ),
        mapOf(
            Pair(KeyEvent.KEYCODE_Z, "Z"),
            Pair(KeyEvent.KEYCODE_X, "X"),
            Pair(KeyEvent.KEYCODE_C, "C"),
            Pair(KeyEvent.KEYCODE_V, "V"),
            Pair(KeyEvent.KEYCODE_B, "B"),
            Pair(KeyEvent.KEYCODE_N, "N"),
            Pair(KeyEvent.KEYCODE_M, "M"),
            Pair(KeyEvent.KEYCODE_DEL, "\u232B")
        ),
        mapOf(
            Pair(KeyEvent.KEYCODE_SHIFT_LEFT, "\u21e7"),
            Pair(KeyEvent.KEYCODE_SPACE, "   Space   "),
            Pair(KeyEvent.KEYCODE_ENTER, "\u23ce")
        )
    )
    /**
     * Turns a number into a dimension resource through reflection on R.dimen and returns it in
     * whole pixels. If there is no such resource, or any step throws, the result is 0.
     */
    fun getSdpDimension(dimen: Int, context: Context): Int {
        var pixels = 0
        try {
            // For example, dimen 10 looks up the field named _10sdp.
            val field = R.dimen::class.java.getDeclaredField("_" + dimen + "sdp")
            // The resource id is a static field, so the object passed to getInt is ignored.
            val pixelsId = field.getInt(field)
            pixels = context.getResources().getDimension(pixelsId).roundToInt()
        } catch (ex: Exception) {
            // No matching dimension resource: fall back to 0
        }
        return pixels
    }

    /**
     * valueAlpha is a percentage. The background gets 2.25 * value rounded, so 100 gives 225; the
     * view alpha for 0 is 0.4 and for 30 is 1.0.
     */
    fun applyAlphaToButtons(view: View, valueAlpha: Int) {
        // Only descendants are changed: the view passed in is only searched, even if it is itself
        // a button.
        if (view is ViewGroup) {
            val count = view.getChildCount()
            for (i in 0 until count) {
                val child = view.getChildAt(i)
                if (child is Button || child is ImageButton) {
                    val drawable = child.background
                    // Drawable alpha runs from 0 to 255; a value of 50 gives 112.5, which rounds
                    // up to 113.
                    drawable.alpha = (2.25f * valueAlpha).roundToInt()
                    child.alpha = (valueAlpha + 20) / 100f * 2
                }
                if (child is ViewGroup) {
                    applyAlphaToButtons(child, valueAlpha)
                }
            }
        }
    }
    /**
     * Loads the touch animation resource again on each call and starts it on the view at once.
     */
    fun animateButtonTouch(view: View, context: Context) {
        val animTouch = AnimationUtils.loadAnimation(context, R.anim.button_touch)
        view.startAnimation(animTouch)
    }
}
