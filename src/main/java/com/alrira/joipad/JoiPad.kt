/*
 * Draws an on-screen game controller inside a container view and turns touches, physical gamepad
 * buttons and soft keyboard taps into key-down and key-up callbacks carrying Android key codes.
 * setUpControls inflates the layout, builds the keyboard rows, restores per-game Settings from
 * Paper storage under gameID, and attaches the listener classes to each control; no touch is
 * handled before it runs. The touch listeners read key codes from the shared settings when each
 * event arrives, so the dialog's save listener can remap keys, rescale and refade layouts in place
 * and persist the result. The joystick keeps the held direction in previousDirection so each
 * change releases the old keys before pressing new ones.
 */
package com.alrira.joipad

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.util.DisplayMetrics
import android.util.Log
import android.view.Gravity
import android.view.InputDevice
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageButton
import app.ui.widget.TextDrawable
import app.ui.widget.ViewHelper
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.jaredrummler.materialspinner.MaterialSpinner
import io.paperdb.Paper
import java.io.Serializable
import kotlin.math.roundToInt

/**
 * Holds the overlay for one game session. The context is cast to Activity for window metrics,
 * orientation and dialogs, so it must be an Activity; view is the container gamepad_layout is
 * inflated into; onKeyDown and onKeyUp receive the Android key code for every press and release,
 * and onClose runs only after the user confirms the close dialog.
 */
class JoiPad(
    val context: Context,
    var settings: Settings,
    val view: ViewGroup,
    val onKeyDown: (keyCode: Int) -> Unit,
    val onKeyUp: (keyCode: Int) -> Unit,
    val onClose: () -> Unit
    ) {
    /**
     * The direction whose arrow keys are held. UNKNOWN means none is held; each diagonal stands
     * for two arrow keys pressed together.
     */
    enum class Direction {
        UP, UP_RIGHT, RIGHT, DOWN_RIGHT, DOWN, DOWN_LEFT, LEFT, UP_LEFT, UNKNOWN
    }

    /**
     * Per-game options. It is Serializable so Paper can store the whole object under gameID. Each
     * key code field holds the Android key code one on-screen button, and the physical button
     * mapped to it, sends. Opacity and scale are percentages that must appear as text in the
     * dialog's spinner lists for the current value to be preselected.
     */
    class Settings : Serializable {
        var gameID = ""
        /**
         * Matched by substring: any value containing rpgm turns on the RPG Maker features, and the
         * exact value renpy also allows the cheat button.
         */
        var gameType = ""
        var opacity = 100
        var scale = 100
        var orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        /**
         * cheats and copyText always come from the caller, because setUpControls copies them over
         * any stored values.
         */
        var cheats = false
        var copyText = false
        var xKeyCode = KeyEvent.KEYCODE_X
        var yKeyCode = KeyEvent.KEYCODE_Y
        var zKeyCode = KeyEvent.KEYCODE_Z
        var aKeyCode = KeyEvent.KEYCODE_A
        var bKeyCode = KeyEvent.KEYCODE_B
        var cKeyCode = KeyEvent.KEYCODE_C
        /**
         * Sent by the on-screen enter button. The physical START button sends KEYCODE_ENTER
         * directly and does not read this field.
         */
        var lKeyCode = KeyEvent.KEYCODE_ENTER
        var rKeyCode = KeyEvent.KEYCODE_ESCAPE
    }

    /**
     * Translates a physical controller key into the key the game should see and forwards it
     * through onKeyDown or onKeyUp. It returns true when the key was mapped, so the caller can
     * stop dispatch there, and false for unknown sources and unmapped keys so normal handling goes
     * on. Example: BUTTON_A pressed while aKeyCode holds KEYCODE_SPACE calls
     * onKeyDown(KEYCODE_SPACE).
     */
    fun handleKeyEvent(keyEvent: KeyEvent): Boolean {
        // This is an equality test, not a bit test, so only events whose source is exactly
        // SOURCE_UNKNOWN are turned away here.
        if (keyEvent.source == InputDevice.SOURCE_UNKNOWN) {
            return false
        }

        val keyCode = keyEvent.keyCode
        // Face buttons and shoulders follow the user's mapping (L1 to the z key, R1 to the c key).
        // START and SELECT are fixed to enter and escape whatever lKeyCode and rKeyCode hold, and
        // D-pad keys pass through unchanged. The else branch returns false at once.
        val targetKeyCode = when (keyCode) {
            KeyEvent.KEYCODE_BUTTON_A -> settings.aKeyCode
            KeyEvent.KEYCODE_BUTTON_B -> settings.bKeyCode
            KeyEvent.KEYCODE_BUTTON_X -> settings.xKeyCode
            KeyEvent.KEYCODE_BUTTON_Y -> settings.yKeyCode
            KeyEvent.KEYCODE_BUTTON_L1 -> settings.zKeyCode
            KeyEvent.KEYCODE_BUTTON_R1 -> settings.cKeyCode
            KeyEvent.KEYCODE_BUTTON_START -> KeyEvent.KEYCODE_ENTER
            KeyEvent.KEYCODE_BUTTON_SELECT -> KeyEvent.KEYCODE_ESCAPE
            KeyEvent.KEYCODE_DPAD_UP -> keyCode
            KeyEvent.KEYCODE_DPAD_DOWN -> keyCode
            KeyEvent.KEYCODE_DPAD_LEFT -> keyCode
            KeyEvent.KEYCODE_DPAD_RIGHT -> keyCode
            else -> return false
        }

        // An action matching none of these branches still reaches the return below, so the event
        // counts as consumed without any callback.
        when (keyEvent.action) {
            KeyEvent.ACTION_DOWN -> {
                this.onKeyDown.invoke(targetKeyCode)
            }
            KeyEvent.ACTION_UP -> {
                this.onKeyUp.invoke(targetKeyCode)
            }
            MotionEvent.ACTION_CANCEL -> {
                this.onKeyUp.invoke(targetKeyCode)
            }
        }

        return true
    }

    /**
     * Last joystick touch point. It is reset to the joystick's centre on release, and joyStick
     * measures the angle from the view centre to it.
     */
    private var centerX: Float = 0f
    private var centerY: Float = 0f
    /**
     * The scale percent the layouts currently have, kept so the next choice in the dialog can be
     * turned into a factor relative to it.
     */
    private var previousScale = 100
    /**
     * Direction whose arrow keys are now pressed. joyStick releases these keys before pressing
     * those of a new direction, and resets this to UNKNOWN when the finger lifts.
     */
    private var previousDirection = Direction.UNKNOWN
    private var currentDirection = Direction.UNKNOWN

    /**
     * Builds and wires the whole overlay, inflating into view on every call. The order matters:
     * views are looked up, toggles hooked, keyboard rows built, and stored settings restored. Only
     * then do the game-specific buttons and the action button labels read settings, so they follow
     * the stored mapping rather than the caller's. Scale, alpha and orientation are applied last.
     */
    @SuppressLint("SourceLockedOrientationActivity") fun setUpControls() {
        // Paper must be set up before any Paper.book() call, both the reads below and the writes
        // done later by the listeners.
        Paper.init(context)

        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        // Passing view as the root attaches the inflated layout to it, so the findViewById calls
        // below search the new controls.
        inflater.inflate(R.layout.gamepad_layout, view)

        val joiLay: RelativeLayout = view.findViewById(R.id.joiLay)
        val joiLayChild: RelativeLayout = view.findViewById(R.id.joiLayChild)
        val miscLay: RelativeLayout = view.findViewById(R.id.miscLay)
        val miscLayChild: RelativeLayout = view.findViewById(R.id.miscLayChild)
        val miscLayChildButtonLay: LinearLayout = view.findViewById(R.id.miscLayChildButtonLay)
        val topShowButton: AppCompatImageButton = view.findViewById(R.id.topShowButton)
        val bottomShowButton: AppCompatImageButton = view.findViewById(R.id.bottomShowButton)
        val closeBtn: ImageButton = view.findViewById(R.id.closeBtn)
        val rotateBtn: ImageButton = view.findViewById(R.id.rotateBtn)
        val keyboardBtn: ImageButton = view.findViewById(R.id.keyboardBtn)
        val settingsBtn: ImageButton = view.findViewById(R.id.settingsBtn)
        val translateBtn: ImageButton = view.findViewById(R.id.translateBtn)
        val fastforwardBtn: ImageButton = view.findViewById(R.id.fastforwardBtn)
        val joiArrowLay: RelativeLayout = view.findViewById(R.id.joiArrowLay)
        val actionLay: RelativeLayout = view.findViewById(R.id.actionLay)
        val xButton: ImageButton = view.findViewById(R.id.xButton)
        val yButton: ImageButton = view.findViewById(R.id.yButton)
        val zButton: ImageButton = view.findViewById(R.id.zButton)
        val aButton: ImageButton = view.findViewById(R.id.aButton)
        val bButton: ImageButton = view.findViewById(R.id.bButton)
        val cButton: ImageButton = view.findViewById(R.id.cButton)
        val binaryLay: RelativeLayout = view.findViewById(R.id.binaryLay)
        val enterButton: ImageButton = view.findViewById(R.id.enterButton)
        val escapeButton: ImageButton = view.findViewById(R.id.escapeButton)
        val keyboardLay: LinearLayout = view.findViewById(R.id.keyboardLay)

        // Config buttons
        topShowButton.setOnClickListener(LayoutToggleListener(LayoutToggleListener.Type.TopPad, this, miscLayChild, topShowButton))
        // Both toggles use the constructor that takes the pad, which is the one the TopPad and
        // BottomPad types cast their fields back from.
        bottomShowButton.setOnClickListener(LayoutToggleListener(LayoutToggleListener.Type.BottomPad, this, joiLayChild, bottomShowButton))

        // Show bottom layout for RPG Maker games other than MV
        if (settings.gameType.contains("rpgm") and !settings.gameType.contains("rpgmmv")) {
            // The check is by substring, so rpgmvxace or rpgmxp opens the bottom child and rpgmmv
            // does not. The arrow is set to point down to match what the BottomPad toggle shows
            // while the child is visible.
            joiLayChild.visibility = View.VISIBLE
            bottomShowButton.setImageDrawable(context.getDrawable(R.drawable.arrow_down))
        }

        // Main Keyboard
        for (row in ViewHelper.KEY_SYMBOL_MAPS) {
            // Each row of KEY_SYMBOL_MAPS becomes one centred horizontal LinearLayout. In each
            // entry the key is the key code sent to the callbacks and the value is the label drawn
            // on the button.
            val rowLinear = LinearLayout(context)
            rowLinear.orientation = LinearLayout.HORIZONTAL
            val layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL

            rowLinear.layoutParams = layoutParams
            keyboardLay.addView(rowLinear)

            // Width the row's keys take at their natural size, margins included. It is compared
            // with the screen width to work out how much extra each key receives.
            var totalWidth = 0

            // calculate total row width
            for ((_, value) in row) {
                // margin + button text size
                val size = ViewHelper.getSdpDimension(32, context) * value.length
                // Each key needs 32 sdp per label character plus 2 sdp for its margins (1 sdp on
                // each side, set below).
                totalWidth += ViewHelper.getSdpDimension(2, context) + size
            }

            // calculate width per button to fill display
            val displayMetrics = DisplayMetrics()
            val windowManager = (context as Activity).windowManager
            windowManager.defaultDisplay.getMetrics(displayMetrics);
            val remainingWidth = displayMetrics.widthPixels - totalWidth
            // Spreads the leftover width evenly, using integer division, so the row fills the
            // screen width. Example, if 32 sdp is 64 px and 2 sdp is 4 px: ten one-letter keys
            // take 10 × 68 = 680 px, so on a 1080 px screen each key gets 40 extra, 104 px wide
            // plus 4 of margin, 1080 in total. Rows must not be empty, since the width is divided
            // by row.size, and a row wider than the screen makes the extra width negative.
            val extraWidthPerKey = remainingWidth / row.size

            for ((key, value) in row) {
                val keyButton = AppCompatButton(context)
                keyButton.text = value
                keyButton.setPadding(0, 0, 0, 0)
                keyButton.textSize = ViewHelper.getSdpDimension(4, context).toFloat()
                keyButton.setTextAppearance(context, R.style.TextAppearance_AppCompat_Body1)
                keyButton.background = context.resources.getDrawable(R.drawable.keyboard_button)
                // Down sends the key's code and up or cancel releases it. Returning false lets the
                // button's own touch handling run as well, which keeps the pressed look.
                keyButton.setOnTouchListener { _, event ->
                    when (event.action) {
                        MotionEvent.ACTION_DOWN -> {
                            onKeyDown.invoke(key)
                        }
                        MotionEvent.ACTION_UP -> {
                            onKeyUp.invoke(key)
                        }
                        MotionEvent.ACTION_CANCEL -> {
                            onKeyUp.invoke(key)
                        }
                    }
                    ViewHelper.animateButtonTouch(keyButton, context)
                    false
                }

                val rowLinearLayoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                val margin = ViewHelper.getSdpDimension(1, context)
                rowLinearLayoutParams.setMargins(margin, margin, margin, margin)
                // The natural width plus this row's share of the spare width. The margins come on
                // top, matching the 2 sdp counted per key above.
                rowLinearLayoutParams.width = extraWidthPerKey + (ViewHelper.getSdpDimension(32, context) * value.length)
                rowLinearLayoutParams.height = ViewHelper.getSdpDimension(24, context)
                keyButton.layoutParams = rowLinearLayoutParams

                rowLinear.addView(keyButton)
            }
        }

        // Restore saved settings, keeping cheats and copy text from the given settings
        settings = try {
            // A stored copy for this gameID replaces the given object wholesale, key mappings,
            // scale, opacity and orientation included. Any failure while reading falls back to the
            // given settings. The !! assumes contains() and read() agree.
            val savedSettings: Settings = if (Paper.book().contains(settings.gameID)) {
                Paper.book().read<Settings>(settings.gameID)!!
            } else {
                settings
            }
            // These two flags still hold the caller's values here, because settings is reassigned
            // only after this block finishes.
            savedSettings.cheats = settings.cheats
            savedSettings.copyText = settings.copyText
            savedSettings
        } catch (ignored: Exception) {
            settings
        }

        // Show cheats button for RPG Maker and Ren'Py games when cheats are enabled
        if ((settings.gameType.contains("rpgm") or settings.gameType.contentEquals("renpy")) and settings.cheats) {
            // A square button added to the top misc row that sends one cheat key per press. It
            // appears only when cheats is on and the game type contains rpgm or is exactly renpy.
            val cheatButton = ImageButton(context)
            val lp = FrameLayout.LayoutParams(
                ViewHelper.getSdpDimension(32, context),
                ViewHelper.getSdpDimension(32, context)
            )
            lp.setMargins(
                ViewHelper.getSdpDimension(10, context),
                ViewHelper.getSdpDimension(0, context),
                ViewHelper.getSdpDimension(10, context),
                ViewHelper.getSdpDimension(0, context)
            )
            cheatButton.setLayoutParams(lp)
            cheatButton.setImageResource(R.drawable.flare)
            cheatButton.background = context.resources.getDrawable(R.drawable.action_back_square)
            // Exact match on the type: rpgmmv sends 1, and rpgmvx, rpgmxp and rpgmvxace send F6.
            // Every other type, renpy and any other rpgm variant included, sends F8.
            val cheatKeyCode = when (settings.gameType) {
                "rpgmmv" -> KeyEvent.KEYCODE_1
                "rpgmvx" -> KeyEvent.KEYCODE_F6
                "rpgmxp" -> KeyEvent.KEYCODE_F6
                "rpgmvxace" -> KeyEvent.KEYCODE_F6
                else -> KeyEvent.KEYCODE_F8
            }
            cheatButton.setOnTouchListener { _, event ->
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        onKeyDown.invoke(cheatKeyCode)
                    }
                    MotionEvent.ACTION_UP -> {
                        onKeyUp.invoke(cheatKeyCode)
                    }
                    MotionEvent.ACTION_CANCEL -> {
                        onKeyUp.invoke(cheatKeyCode)
                    }
                }
                ViewHelper.animateButtonTouch(cheatButton, context)
                false
            }
            miscLayChildButtonLay.addView(cheatButton)
        }

        // Show translate if rpgm and copy text is enabled
        if (settings.gameType.contains("rpgm") and settings.copyText) {
            // Shown only for rpgm types with copyText on. Each tap takes the first clipboard item,
            // strips escape codes and hands the result to whatever activity answers the
            // PROCESS_TEXT intent.
            translateBtn.visibility = View.VISIBLE
            translateBtn.setOnClickListener {
                val intent = Intent()
                try {
                    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    // An empty clipboard, no first item or non-text content all give an empty
                    // string. A blank result then skips the intent without any message.
                    val text = clipboard.primaryClip?.getItemAt(0)?.text?.toString() ?: ""
                    if (!text.isBlank()) {
                        // Carriage returns are dropped and line feeds become spaces before
                        // parsing. The parser reads one character ahead through a single iterator,
                        // and null marks the end of the text.
                        val termChars = text.replace("\r", "").replace("\n", " ").toCharArray()
                        val iterator = termChars.iterator()
                        var currentChar = if (iterator.hasNext()) iterator.nextChar() else null
                        // Strip \n<...> and \c[...] escape codes
                        val parsedText = StringBuilder("").apply {
                            while (currentChar != null) {
                                // A backslash and the character after it are never copied. After n
                                // or c one more character is always taken. Only when that
                                // character is < or [ does skipping go on to the matching > or ].
                                if (currentChar == '\\') {
                                    var nextChar = if (iterator.hasNext()) iterator.nextChar() else null
                                    if (nextChar == 'n') {
                                        val nextNextChar = if (iterator.hasNext()) iterator.nextChar() else null
                                        if (nextNextChar == '<') {
                                            // nextChar still holds n here, so the loop moves
                                            // forward until it has taken the closing >. Example:
                                            // the text \n<Bob>Hi becomes Hi. If no > follows, the
                                            // rest of the text is taken and the outer loop ends.
                                            while (nextChar != null && nextChar != '>') nextChar = if (iterator.hasNext()) iterator.nextChar() else null
                                        }
                                        currentChar = if (iterator.hasNext()) iterator.nextChar() else null
                                        continue
                                    } else if (nextChar == 'c') {
                                        val nextNextChar = if (iterator.hasNext()) iterator.nextChar() else null
                                        if (nextNextChar == '[') {
                                            // Same as the name code. Example: \c[2]Red becomes
                                            // Red; the colour index and both brackets are dropped.
                                            while (nextChar != null && nextChar != ']') nextChar = if (iterator.hasNext()) iterator.nextChar() else null
                                        }
                                        currentChar = if (iterator.hasNext()) iterator.nextChar() else null
                                        continue
                                    } else {
                                        // Any other escape drops just the backslash and its
                                        // letter. Example: \{Big becomes Big.
                                        currentChar = if (iterator.hasNext()) iterator.nextChar() else null
                                        continue
                                    }
                                }
                                this.append(currentChar)
                                // Reached only for ordinary characters; every escape branch above
                                // moves on by itself and continues.
                                if (iterator.hasNext()) currentChar = iterator.nextChar() else currentChar = null
                            }
                        }.toString()

                        Log.d("Text", parsedText)

                        // No package is set, so any installed app that handles PROCESS_TEXT may
                        // receive the text. The read-only extra asks it not to return replacement
                        // text.
                        intent.action = "android.intent.action.PROCESS_TEXT"
                        intent.type = "text/plain"
                        intent.putExtra("android.intent.extra.PROCESS_TEXT_READONLY", true)
                        intent.putExtra("android.intent.extra.PROCESS_TEXT", parsedText)
                        context.startActivity(intent)
                    }
                } catch (ignored: ActivityNotFoundException) {
                    // Raised by startActivity when no app takes the intent. The toast names one
                    // such app only as its message.
                    Toast.makeText(context, "Sorry, Google Translation is not Installed", Toast.LENGTH_SHORT).show()
                }
            }
        }

        // Show fastforward if rpgm except for rpgmm
        if (settings.gameType.contains("rpgm") and !settings.gameType.contains("rpgmm")) {
            // Shown for types containing rpgm but not rpgmm, so rpgmmv is left out and rpgmvx gets
            // the button. Every press sends PAGE_UP down and up, and the icon tint tracks an on or
            // off state.
            fastforwardBtn.visibility = View.VISIBLE
            // Local to this setup call and captured by the listener, so the tint state lives only
            // as long as this button's listener.
            var isOn = false
            val colorFilter: ColorFilter = PorterDuffColorFilter(Color.GREEN, PorterDuff.Mode.SRC_ATOP)
            fastforwardBtn.setOnTouchListener { _, event ->
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        // The tint flips only on ACTION_DOWN. Example: the first press turns the
                        // icon green and sets isOn, and the second press clears the filter again.
                        onKeyDown.invoke(KeyEvent.KEYCODE_PAGE_UP)
                        if (isOn) {
                            fastforwardBtn.drawable.colorFilter = null
                        } else {
                            fastforwardBtn.drawable.colorFilter = colorFilter
                        }
                        fastforwardBtn.invalidate()
                        isOn = !isOn
                    }
                    MotionEvent.ACTION_UP -> {
                        onKeyUp.invoke(KeyEvent.KEYCODE_PAGE_UP)
                    }
                    MotionEvent.ACTION_CANCEL -> {
                        onKeyUp.invoke(KeyEvent.KEYCODE_PAGE_UP)
                    }
                }
                ViewHelper.animateButtonTouch(fastforwardBtn, context)
                false
            }
        }

        // Joy pad action
        joiArrowLay.setOnTouchListener(KeyTouchListener(KeyTouchListener.Type.JoyPad, this, joiArrowLay))

        // Action buttons
        aButton.setImageDrawable(TextDrawable(context.resources, KeyEvent.keyCodeToString(settings.aKeyCode).removePrefix("KEYCODE_")))
        // KeyTouchListener reads the key code from pad.settings on every touch, so a later remap
        // applies without a new listener. The label drawn on each button is the key code's name
        // without its KEYCODE_ prefix.
        aButton.setOnTouchListener(KeyTouchListener(KeyTouchListener.Type.AButton, this, aButton))
        bButton.setImageDrawable(TextDrawable(context.resources, KeyEvent.keyCodeToString(settings.bKeyCode).removePrefix("KEYCODE_")))
        bButton.setOnTouchListener(KeyTouchListener(KeyTouchListener.Type.BButton, this, bButton))
        cButton.setImageDrawable(TextDrawable(context.resources, KeyEvent.keyCodeToString(settings.cKeyCode).removePrefix("KEYCODE_")))
        cButton.setOnTouchListener(KeyTouchListener(KeyTouchListener.Type.CButton, this, cButton))
        xButton.setImageDrawable(TextDrawable(context.resources, KeyEvent.keyCodeToString(settings.xKeyCode).removePrefix("KEYCODE_")))
        xButton.setOnTouchListener(KeyTouchListener(KeyTouchListener.Type.XButton, this, xButton))
        yButton.setImageDrawable(TextDrawable(context.resources, KeyEvent.keyCodeToString(settings.yKeyCode).removePrefix("KEYCODE_")))
        yButton.setOnTouchListener(KeyTouchListener(KeyTouchListener.Type.YButton, this, yButton))
        zButton.setImageDrawable(TextDrawable(context.resources, KeyEvent.keyCodeToString(settings.zKeyCode).removePrefix("KEYCODE_")))
        zButton.setOnTouchListener(KeyTouchListener(KeyTouchListener.Type.ZButton, this, zButton))
        enterButton.setImageDrawable(TextDrawable(context.resources, KeyEvent.keyCodeToString(settings.lKeyCode).removePrefix("KEYCODE_")))
        enterButton.setOnTouchListener(KeyTouchListener(KeyTouchListener.Type.LButton, this, enterButton))
        escapeButton.setImageDrawable(TextDrawable(context.resources, KeyEvent.keyCodeToString(settings.rKeyCode).removePrefix("KEYCODE_")))
        escapeButton.setOnTouchListener(KeyTouchListener(KeyTouchListener.Type.RButton, this, escapeButton))

        // Close button
        closeBtn.setOnClickListener {
            // Nothing is sent to the game until the user answers. Only the positive button
            // dismisses the dialog and calls onClose.
            ViewHelper.animateButtonTouch(closeBtn, context)
            val builder = AlertDialog.Builder(context)
            builder.setTitle(R.string.close)
            builder.setMessage(R.string.close_game_message)
            builder.setPositiveButton(R.string.yes) { dialog, _ ->
                dialog.dismiss()
                onClose.invoke()
            }
            // The shared listener object only dismisses, so choosing no leaves the game running.
            builder.setNegativeButton(R.string.no, DismissDialogListener)
            val dialog = builder.create()
            dialog.show()
        }

        // Rotate button
        rotateBtn.setOnClickListener {
            // Reads the current orientation from the activity, not from settings, so the toggle
            // follows what was last requested.
            ViewHelper.animateButtonTouch(rotateBtn, context)
            val activity = context as Activity

            // Every landscape variant flips to sensor portrait and every portrait variant to
            // sensor landscape, and the choice is saved with the rest of settings. Any other
            // value, such as SCREEN_ORIENTATION_SENSOR or UNSPECIFIED, leaves the orientation as
            // it is and saves nothing.
            when (activity.getRequestedOrientation()) {
                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE -> {
                    activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                    saveOrientation(settings, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT)
                }
                ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE -> {
                    activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                    saveOrientation(settings, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT)
                }
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE -> {
                    activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                    saveOrientation(settings, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT)
                }
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT -> {
                    activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                    saveOrientation(settings, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE)
                }
                ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT -> {
                    activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                    saveOrientation(settings, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE)
                }
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT -> {
                    activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                    saveOrientation(settings, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE)
                }
                ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT -> {
                    activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                    saveOrientation(settings, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE)
                }
                ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE -> {
                    activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                    saveOrientation(settings, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT)
                }
            }
        }

        // Settings button
        settingsBtn.setOnClickListener(SettingsDialogListener( this, xButton, yButton, zButton, aButton,
            bButton, cButton, enterButton, escapeButton, actionLay, joiArrowLay, miscLay, binaryLay,
            keyboardLay, topShowButton, bottomShowButton) )

        // Show keyboard
        keyboardBtn.setOnClickListener(LayoutToggleListener(LayoutToggleListener.Type.Keyboard, keyboardLay, actionLay, joiArrowLay))

        // Apply scaling and alpha
        previousScale = settings.scale
        // The scale the layouts now have is the baseline for SettingsSaveListener's relative
        // factor, so previousScale is set from settings first. The keyboard layout is faded but
        // not scaled.
        ViewHelper.scaleViewLayout(actionLay, settings.scale.toFloat())
        ViewHelper.scaleViewLayout(joiArrowLay, settings.scale.toFloat())
        ViewHelper.scaleViewLayout(miscLay, settings.scale.toFloat())
        ViewHelper.scaleViewLayout(binaryLay, settings.scale.toFloat())

        ViewHelper.applyAlphaToButtons(actionLay, settings.opacity)
        ViewHelper.applyAlphaToButtons(joiArrowLay, settings.opacity)
        ViewHelper.applyAlphaToButtons(keyboardLay, settings.opacity)
        ViewHelper.applyAlphaToButtons(miscLay, settings.opacity)
        ViewHelper.applyAlphaToButtons(binaryLay, settings.opacity)
        ViewHelper.applyAlphaToButtons(topShowButton, settings.opacity)
        ViewHelper.applyAlphaToButtons(bottomShowButton, settings.opacity)

        // Read orientation from settings
        val activity = context as Activity
        // The stored orientation wins when one exists, and the restored settings are used
        // otherwise or if the read fails.
        activity.requestedOrientation = try {
            if (Paper.book().contains(settings.gameID)) {
                Paper.book().read<Settings>(settings.gameID)!!.orientation
            } else {
                settings.orientation
            }
        } catch (ignored: Exception) {
            settings.orientation
        }

        // Bring all top level buttons to front
        topShowButton.bringToFront()
        // bringToFront moves each toggle to the top of its parent's drawing order, so they stay
        // reachable above the layouts set up above.
        topShowButton.invalidate()
        bottomShowButton.bringToFront()
        bottomShowButton.invalidate()
    }

    /**
     * Opens the settings dialog for the pad. It keeps every control whose label, scale or alpha a
     * save may change, so SettingsSaveListener can update them in place through this object.
     */
    private class SettingsDialogListener(

            val pad: JoiPad,
            val xButton: ImageButton,
            val yButton: ImageButton,
            val zButton: ImageButton,
            val aButton: ImageButton,
            val bButton: ImageButton,
            val cButton: ImageButton,
            val enterButton: ImageButton,
            val escapeButton: ImageButton,
            val actionLay: RelativeLayout,
            val joiArrowLay: RelativeLayout,
            val miscLay: RelativeLayout,
            val binaryLay: RelativeLayout,
            val keyboardLay: LinearLayout,
            val topShowButton: AppCompatImageButton,
            val bottomShowButton: AppCompatImageButton) :
            View.OnClickListener {
        /**
         * A new dialog and spinner set is built on each click, filled from ViewHelper's lists and
         * preselected from the pad's current settings.
         */
        override fun onClick(view: View?) {
            val dialog = MaterialDialog(pad.context)
                    .customView(R.layout.settings_layout)
            val customView = dialog.getCustomView()
            val scaleSpinner = customView.findViewById<MaterialSpinner>(R.id.btnScaleSpinner)
            val opSpinner = customView.findViewById<MaterialSpinner>(R.id.btnOpSpinner)
            val xKeyCodeSpinner = customView.findViewById<MaterialSpinner>(R.id.xKeyCodeSpinner)
            val yKeyCodeSpinner = customView.findViewById<MaterialSpinner>(R.id.yKeyCodeSpinner)
            val zKeyCodeSpinner = customView.findViewById<MaterialSpinner>(R.id.zKeyCodeSpinner)
            val aKeyCodeSpinner = customView.findViewById<MaterialSpinner>(R.id.aKeyCodeSpinner)
            val bKeyCodeSpinner = customView.findViewById<MaterialSpinner>(R.id.bKeyCodeSpinner)
            val cKeyCodeSpinner = customView.findViewById<MaterialSpinner>(R.id.cKeyCodeSpinner)
            val lKeyCodeSpinner = customView.findViewById<MaterialSpinner>(R.id.lKeyCodeSpinner)
            val rKeyCodeSpinner = customView.findViewById<MaterialSpinner>(R.id.rKeyCodeSpinner)
            val saveBtn = customView.findViewById<AppCompatButton>(R.id.saveBtn)
            scaleSpinner.setItems(ViewHelper.SCALE_PERCENTS)
            opSpinner.setItems(ViewHelper.ALPHA_PERCENTS)
            xKeyCodeSpinner.setItems(ViewHelper.KEY_LABELS)
            yKeyCodeSpinner.setItems(ViewHelper.KEY_LABELS)
            zKeyCodeSpinner.setItems(ViewHelper.KEY_LABELS)
            aKeyCodeSpinner.setItems(ViewHelper.KEY_LABELS)
            bKeyCodeSpinner.setItems(ViewHelper.KEY_LABELS)
            cKeyCodeSpinner.setItems(ViewHelper.KEY_LABELS)
            lKeyCodeSpinner.setItems(ViewHelper.KEY_LABELS)
            rKeyCodeSpinner.setItems(ViewHelper.KEY_LABELS)
            // Preselection matches the key's name without KEYCODE_ against the label list. A key
            // whose name is not in KEY_LABELS gets index -1.
            xKeyCodeSpinner.selectedIndex = xKeyCodeSpinner.getItems<String>().indexOf(KeyEvent.keyCodeToString(pad.settings.xKeyCode).removePrefix("KEYCODE_"))
            yKeyCodeSpinner.selectedIndex = yKeyCodeSpinner.getItems<String>().indexOf(KeyEvent.keyCodeToString(pad.settings.yKeyCode).removePrefix("KEYCODE_"))
            zKeyCodeSpinner.selectedIndex = zKeyCodeSpinner.getItems<String>().indexOf(KeyEvent.keyCodeToString(pad.settings.zKeyCode).removePrefix("KEYCODE_"))
            aKeyCodeSpinner.selectedIndex = aKeyCodeSpinner.getItems<String>().indexOf(KeyEvent.keyCodeToString(pad.settings.aKeyCode).removePrefix("KEYCODE_"))
            bKeyCodeSpinner.selectedIndex = bKeyCodeSpinner.getItems<String>().indexOf(KeyEvent.keyCodeToString(pad.settings.bKeyCode).removePrefix("KEYCODE_"))
            cKeyCodeSpinner.selectedIndex = cKeyCodeSpinner.getItems<String>().indexOf(KeyEvent.keyCodeToString(pad.settings.cKeyCode).removePrefix("KEYCODE_"))
            lKeyCodeSpinner.selectedIndex = lKeyCodeSpinner.getItems<String>().indexOf(KeyEvent.keyCodeToString(pad.settings.lKeyCode).removePrefix("KEYCODE_"))
            rKeyCodeSpinner.selectedIndex = rKeyCodeSpinner.getItems<String>().indexOf(KeyEvent.keyCodeToString(pad.settings.rKeyCode).removePrefix("KEYCODE_"))
            // Opacity and scale are matched as decimal text, so 100 must appear as the string
            // "100" in each list.
            opSpinner.selectedIndex = opSpinner.getItems<String>().indexOf(pad.settings.opacity.toString())
            scaleSpinner.selectedIndex = scaleSpinner.getItems<String>().indexOf(pad.settings.scale.toString())
            // The save listener reads the spinners only when save is tapped, so leaving the dialog
            // another way changes nothing.
            saveBtn.setOnClickListener(SettingsSaveListener( this, xKeyCodeSpinner, yKeyCodeSpinner, zKeyCodeSpinner,
                aKeyCodeSpinner, bKeyCodeSpinner, cKeyCodeSpinner, lKeyCodeSpinner, rKeyCodeSpinner,
                opSpinner, scaleSpinner, dialog) )
            dialog.show()
        }
    }

    /**
     * Copies the dialog's choices into the pad's settings, refreshes the button labels and layout
     * scale and alpha, and then writes settings to Paper under gameID.
     */
    private class SettingsSaveListener(

            val outer: SettingsDialogListener,
            private val xKeyCodeSpinner: MaterialSpinner,
            private val yKeyCodeSpinner: MaterialSpinner,
            private val zKeyCodeSpinner: MaterialSpinner,
            private val aKeyCodeSpinner: MaterialSpinner,
            private val bKeyCodeSpinner: MaterialSpinner,
            private val cKeyCodeSpinner: MaterialSpinner,
            private val lKeyCodeSpinner: MaterialSpinner,
            private val rKeyCodeSpinner: MaterialSpinner,
            private val opSpinner: MaterialSpinner,
            private val scaleSpinner: MaterialSpinner,
            private val dialog: MaterialDialog) :
            View.OnClickListener {
        override fun onClick(v: View) {
            // Each label is turned back into a code by putting KEYCODE_ in front of it, the
            // reverse of how the labels were made. The button icon is then redrawn from the stored
            // code.
            outer.pad.settings.xKeyCode = KeyEvent.keyCodeFromString("KEYCODE_" + xKeyCodeSpinner.getItems<String>().get(xKeyCodeSpinner.selectedIndex))
            outer.xButton.setImageDrawable(TextDrawable(outer.pad.context.resources, KeyEvent.keyCodeToString(outer.pad.settings.xKeyCode).removePrefix("KEYCODE_")))

            outer.pad.settings.yKeyCode = KeyEvent.keyCodeFromString("KEYCODE_" + yKeyCodeSpinner.getItems<String>().get(yKeyCodeSpinner.selectedIndex))
            outer.yButton.setImageDrawable(TextDrawable(outer.pad.context.resources, KeyEvent.keyCodeToString(outer.pad.settings.yKeyCode).removePrefix("KEYCODE_")))

            outer.pad.settings.zKeyCode = KeyEvent.keyCodeFromString("KEYCODE_" + zKeyCodeSpinner.getItems<String>().get(zKeyCodeSpinner.selectedIndex))
            outer.zButton.setImageDrawable(TextDrawable(outer.pad.context.resources, KeyEvent.keyCodeToString(outer.pad.settings.zKeyCode).removePrefix("KEYCODE_")))

            outer.pad.settings.aKeyCode = KeyEvent.keyCodeFromString("KEYCODE_" + aKeyCodeSpinner.getItems<String>().get(aKeyCodeSpinner.selectedIndex))
            outer.aButton.setImageDrawable(TextDrawable(outer.pad.context.resources, KeyEvent.keyCodeToString(outer.pad.settings.aKeyCode).removePrefix("KEYCODE_")))

            outer.pad.settings.bKeyCode = KeyEvent.keyCodeFromString("KEYCODE_" + bKeyCodeSpinner.getItems<String>().get(bKeyCodeSpinner.selectedIndex))
            outer.bButton.setImageDrawable(TextDrawable(outer.pad.context.resources, KeyEvent.keyCodeToString(outer.pad.settings.bKeyCode).removePrefix("KEYCODE_")))

            outer.pad.settings.cKeyCode = KeyEvent.keyCodeFromString("KEYCODE_" + cKeyCodeSpinner.getItems<String>().get(cKeyCodeSpinner.selectedIndex))
            outer.cButton.setImageDrawable(TextDrawable(outer.pad.context.resources, KeyEvent.keyCodeToString(outer.pad.settings.cKeyCode).removePrefix("KEYCODE_")))

            outer.pad.settings.lKeyCode = KeyEvent.keyCodeFromString("KEYCODE_" + lKeyCodeSpinner.getItems<String>().get(lKeyCodeSpinner.selectedIndex))
            outer.enterButton.setImageDrawable(TextDrawable(outer.pad.context.resources, KeyEvent.keyCodeToString(outer.pad.settings.lKeyCode).removePrefix("KEYCODE_")))

            outer.pad.settings.rKeyCode = KeyEvent.keyCodeFromString("KEYCODE_" + rKeyCodeSpinner.getItems<String>().get(rKeyCodeSpinner.selectedIndex))
            outer.escapeButton.setImageDrawable(TextDrawable(outer.pad.context.resources, KeyEvent.keyCodeToString(outer.pad.settings.rKeyCode).removePrefix("KEYCODE_")))

            // Opacity list items must be plain integer text, or toInt throws and nothing below
            // runs.
            outer.pad.settings.opacity = opSpinner.getItems<String>().get(opSpinner.selectedIndex).toInt()

            val selectedScale = scaleSpinner.getItems<String>().get(scaleSpinner.selectedIndex).toInt()
            //Multiplied based on what is selected by previous scale
            val newScale = selectedScale * (100f / outer.pad.previousScale)
            // Turns the absolute percentage into a factor relative to what is shown. Example: from
            // 100, choosing 150 passes 150; choosing 75 next passes 75 × 100 / 150 = 50.
            // previousScale must be updated here so the next save starts from the right base.
            outer.pad.previousScale = selectedScale
            outer.pad.settings.scale = selectedScale

            ViewHelper.scaleViewLayout(outer.actionLay, newScale)
            ViewHelper.scaleViewLayout(outer.joiArrowLay, newScale)
            ViewHelper.scaleViewLayout(outer.miscLay, newScale)
            ViewHelper.scaleViewLayout(outer.binaryLay, newScale)

            ViewHelper.applyAlphaToButtons(outer.actionLay, outer.pad.settings.opacity)
            ViewHelper.applyAlphaToButtons(outer.joiArrowLay, outer.pad.settings.opacity)
            ViewHelper.applyAlphaToButtons(outer.miscLay, outer.pad.settings.opacity)
            ViewHelper.applyAlphaToButtons(outer.keyboardLay, outer.pad.settings.opacity)
            ViewHelper.applyAlphaToButtons(outer.binaryLay, outer.pad.settings.opacity)
            ViewHelper.applyAlphaToButtons(outer.topShowButton, outer.pad.settings.opacity)
            ViewHelper.applyAlphaToButtons(outer.bottomShowButton, outer.pad.settings.opacity)

            // The save happens after the views are updated, so a failure here would leave the
            // screen changed but the stored copy not.
            Paper.book().write(outer.pad.settings.gameID, outer.pad.settings)
            dialog.dismiss()
        }
    }

    /**
     * Sends keys for one on-screen control. Type picks which settings field gives the key code, or
     * routes the touch to the joystick logic. target is the view animated or brought to front.
     */
    private class KeyTouchListener(
            private val type: Type,
            private val pad: JoiPad,
            private val target: View) :
            View.OnTouchListener
    {
        enum class Type {
            CButton, XButton, YButton, ZButton, LButton, RButton, JoyPad, AButton, BButton
        }

        // Each touch reads the settings field afresh, so SettingsSaveListener's changes take
        // effect at once.
        override fun onTouch(view: View?, event: MotionEvent): Boolean {
            return when (type) {
                Type.CButton -> {
                    keyTouch(pad.settings.cKeyCode, event)
                }
                Type.XButton -> {
                    keyTouch(pad.settings.xKeyCode, event)
                }
                Type.YButton -> {
                    keyTouch(pad.settings.yKeyCode, event)
                }
                Type.ZButton -> {
                    keyTouch(pad.settings.zKeyCode, event)
                }
                Type.LButton -> {
                    keyTouch(pad.settings.lKeyCode, event)
                }
                Type.RButton -> {
                    keyTouch(pad.settings.rKeyCode, event)
                }
                Type.JoyPad -> {
                    joyStick(view, event)
                }
                Type.AButton -> {
                    keyTouch(pad.settings.aKeyCode, event)
                }
                Type.BButton -> {
                    keyTouch(pad.settings.bKeyCode, event)
                }
            }
        }

        // Down presses and up or cancel releases the same code, then the button animates. It
        // returns false so the view's own touch handling also runs.
        private fun keyTouch(key: Int, event: MotionEvent): Boolean {
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    pad.onKeyDown.invoke(key)
                }
                MotionEvent.ACTION_UP -> {
                    pad.onKeyUp.invoke(key)
                }
                MotionEvent.ACTION_CANCEL -> {
                    pad.onKeyUp.invoke(key)
                }
            }
            ViewHelper.animateButtonTouch(target, pad.context)
            return false
        }

        // Treats the arrow layout as a four-way stick. On each touch or move it finds the sector
        // of the touch point around the layout's centre, and when the sector changes it releases
        // the old arrow keys and presses the new ones. Lifting the finger releases whatever is
        // held.
        private fun joyStick(view: View?, event: MotionEvent): Boolean {
            // Keeps in front of other RelativeLayout
            target.bringToFront()
            target.invalidate()

            // Centre of the touched view, recomputed on each event so a resized or rescaled layout
            // is still measured from its middle. view must not be null.
            val viewCenterX = view!!.width / 2.toFloat()
            val viewCenterY = view.height / 2.toFloat()
            pad.centerX = view.width / 2.toFloat()
            pad.centerY = view.height / 2.toFloat()

            when (event.action) {
                // Each of these events is treated alike: only the change of sector matters, so
                // move events within one sector send nothing.
                MotionEvent.ACTION_DOWN,
                MotionEvent.ACTION_MOVE,
                MotionEvent.ACTION_POINTER_DOWN -> {
                    // event.x and event.y give the first pointer's position in the view's own
                    // coordinates.
                    pad.centerX = event.x
                    pad.centerY = event.y
                    // The arguments are center minus touch. So before rounding, a touch left of center
                    // is 0 degrees, above is 90, right is 180 and below is -90.
                    var angle = Math.toDegrees(Math.atan2((viewCenterY - pad.centerY).toDouble(), (viewCenterX - pad.centerX).toDouble())).roundToInt()
                    // After rounding, atan2 gives -180..180. Adding 360 to negative values brings
                    // every angle into 0..360, which the sectors below cover completely.
                    if (angle < 0) {
                        angle += 360
                    }
                    // Each sector is 90 degrees wide, and LEFT wraps through 0. Example: in a 200
                    // by 200 view a touch at (150, 40) gives atan2(60, -50) ≈ 130, which is UP; a
                    // touch at (30, 100) gives 0, which is LEFT.
                    pad.currentDirection = when (angle) {
                        in 46..135 -> JoiPad.Direction.UP
                        in 136..225 -> JoiPad.Direction.RIGHT
                        in 226..315 -> JoiPad.Direction.DOWN
                        in 316..360, in 0..45   -> JoiPad.Direction.LEFT
                        else -> JoiPad.Direction.UNKNOWN
                    }
                    // Same direction as held means the keys are already down, so nothing is sent
                    // again.
                    if (pad.currentDirection == pad.previousDirection) {
                        return false
                    }
                    // The old keys go up before the new ones go down, so the game never sees two
                    // opposite arrows held at once.
                    when (pad.previousDirection) {
                        JoiPad.Direction.UP -> {
                            pad.onKeyUp.invoke(KeyEvent.KEYCODE_DPAD_UP)
                        }
                        JoiPad.Direction.UP_RIGHT -> {
                            pad.onKeyUp.invoke(KeyEvent.KEYCODE_DPAD_UP)
                            pad.onKeyUp.invoke(KeyEvent.KEYCODE_DPAD_RIGHT)
                        }
                        JoiPad.Direction.RIGHT -> {
                            pad.onKeyUp.invoke(KeyEvent.KEYCODE_DPAD_RIGHT)
                        }
                        JoiPad.Direction.DOWN_RIGHT -> {
                            pad.onKeyUp.invoke(KeyEvent.KEYCODE_DPAD_DOWN)
                            pad.onKeyUp.invoke(KeyEvent.KEYCODE_DPAD_RIGHT)
                        }
                        JoiPad.Direction.DOWN -> {
                            pad.onKeyUp.invoke(KeyEvent.KEYCODE_DPAD_DOWN)
                        }
                        JoiPad.Direction.DOWN_LEFT -> {
                            pad.onKeyUp.invoke(KeyEvent.KEYCODE_DPAD_DOWN)
                            pad.onKeyUp.invoke(KeyEvent.KEYCODE_DPAD_LEFT)
                        }
                        JoiPad.Direction.LEFT -> {
                            pad.onKeyUp.invoke(KeyEvent.KEYCODE_DPAD_LEFT)
                        }
                        JoiPad.Direction.UP_LEFT -> {
                            pad.onKeyUp.invoke(KeyEvent.KEYCODE_DPAD_UP)
                            pad.onKeyUp.invoke(KeyEvent.KEYCODE_DPAD_LEFT)
                        }
                        else -> {}
                    }
                    // Recorded before sending the presses, so previousDirection always names the
                    // keys that are now held.
                    pad.previousDirection = pad.currentDirection
                    when (pad.previousDirection) {
                        JoiPad.Direction.UP -> {
                            pad.onKeyDown.invoke(KeyEvent.KEYCODE_DPAD_UP)
                        }
                        JoiPad.Direction.UP_RIGHT -> {
                            pad.onKeyDown.invoke(KeyEvent.KEYCODE_DPAD_UP)
                            pad.onKeyDown.invoke(KeyEvent.KEYCODE_DPAD_RIGHT)
                        }
                        JoiPad.Direction.RIGHT -> {
                            pad.onKeyDown.invoke(KeyEvent.KEYCODE_DPAD_RIGHT)
                        }
                        JoiPad.Direction.DOWN_RIGHT -> {
                            pad.onKeyDown.invoke(KeyEvent.KEYCODE_DPAD_DOWN)
                            pad.onKeyDown.invoke(KeyEvent.KEYCODE_DPAD_RIGHT)
                        }
                        JoiPad.Direction.DOWN -> {
                            pad.onKeyDown.invoke(KeyEvent.KEYCODE_DPAD_DOWN)
                        }
                        JoiPad.Direction.DOWN_LEFT -> {
                            pad.onKeyDown.invoke(KeyEvent.KEYCODE_DPAD_DOWN)
                            pad.onKeyDown.invoke(KeyEvent.KEYCODE_DPAD_LEFT)
                        }
                        JoiPad.Direction.LEFT -> {
                            pad.onKeyDown.invoke(KeyEvent.KEYCODE_DPAD_LEFT)
                        }
                        JoiPad.Direction.UP_LEFT -> {
                            pad.onKeyDown.invoke(KeyEvent.KEYCODE_DPAD_UP)
                            pad.onKeyDown.invoke(KeyEvent.KEYCODE_DPAD_LEFT)
                        }
                        else -> {}
                    }
                }
                // Any lift, cancel or touch outside ends the stick gesture: the centre point is
                // reset and the held keys are released.
                MotionEvent.ACTION_UP,
                MotionEvent.ACTION_CANCEL,
                MotionEvent.ACTION_OUTSIDE,
                MotionEvent.ACTION_POINTER_UP -> {
                    pad.centerX = target.width / 2.toFloat()
                    pad.centerY = target.height / 2.toFloat()
                    when (pad.previousDirection) {
                        JoiPad.Direction.UP -> {
                            pad.onKeyUp.invoke(KeyEvent.KEYCODE_DPAD_UP)
                        }
                        JoiPad.Direction.UP_RIGHT -> {
                            pad.onKeyUp.invoke(KeyEvent.KEYCODE_DPAD_UP)
                            pad.onKeyUp.invoke(KeyEvent.KEYCODE_DPAD_RIGHT)
                        }
                        JoiPad.Direction.RIGHT -> {
                            pad.onKeyUp.invoke(KeyEvent.KEYCODE_DPAD_RIGHT)
                        }
                        JoiPad.Direction.DOWN_RIGHT -> {
                            pad.onKeyUp.invoke(KeyEvent.KEYCODE_DPAD_DOWN)
                            pad.onKeyUp.invoke(KeyEvent.KEYCODE_DPAD_RIGHT)
                        }
                        JoiPad.Direction.DOWN -> {
                            pad.onKeyUp.invoke(KeyEvent.KEYCODE_DPAD_DOWN)
                        }
                        JoiPad.Direction.DOWN_LEFT -> {
                            pad.onKeyUp.invoke(KeyEvent.KEYCODE_DPAD_DOWN)
                            pad.onKeyUp.invoke(KeyEvent.KEYCODE_DPAD_LEFT)
                        }
                        JoiPad.Direction.LEFT -> {
                            pad.onKeyUp.invoke(KeyEvent.KEYCODE_DPAD_LEFT)
                        }
                        JoiPad.Direction.UP_LEFT -> {
                            pad.onKeyUp.invoke(KeyEvent.KEYCODE_DPAD_UP)
                            pad.onKeyUp.invoke(KeyEvent.KEYCODE_DPAD_LEFT)
                        }
                        else -> {}
                    }
                    // Resetting to UNKNOWN makes the next touch count as a change, even if it
                    // falls in the same sector as before.
                    pad.previousDirection = JoiPad.Direction.UNKNOWN
                }
            }
            // Returns true so the layout keeps getting the rest of the gesture.
            return true
        }
    }

    /**
     * Toggles one group of layouts on click. The type decides which constructor filled the three
     * untyped fields and what they are cast back to.
     */
    private class LayoutToggleListener : View.OnClickListener {
        enum class Type {
            TopPad, BottomPad, Keyboard
        }

        /**
         * Each field's meaning depends on type. TopPad and BottomPad hold pad, child and button;
         * Keyboard holds the keyboard, action and arrow layouts, in that order.
         */
        private val type: Type
        private val parameter1: Any
        private val parameter2: Any
        private val parameter3: Any

        /**
         * For TopPad and BottomPad; pad supplies the context used to load the arrow icons.
         */
        constructor(type: Type,
                    pad: JoiPad,
                    child: RelativeLayout,
                    toggleButton: AppCompatImageButton) {
            this.type = type
            this.parameter1 = pad
            this.parameter2 = child
            this.parameter3 = toggleButton
        }

        /**
         * For Keyboard. Pairing this constructor with another type makes the casts in onClick
         * throw.
         */
        constructor(type: Type,
                    keyboardLay: LinearLayout,
                    actionLay: RelativeLayout,
                    joiArrowLay: RelativeLayout) {
            this.type = type
            this.parameter1 = keyboardLay
            this.parameter2 = actionLay
            this.parameter3 = joiArrowLay
        }

        /**
         * Each branch reads the current visibility, so the state lives in the views themselves and
         * not in this listener.
         */
        override fun onClick(view: View?) {
            when (type) {
                Type.Keyboard -> {
                    val keyboardLay = parameter1 as LinearLayout
                    val actionLay = parameter2 as RelativeLayout
                    val joiArrowLay = parameter3 as RelativeLayout
                    // The keyboard and the gamepad controls take turns. INVISIBLE keeps each
                    // layout's space, so nothing shifts when they swap.
                    if (keyboardLay.visibility == View.VISIBLE) {
                        keyboardLay.visibility = View.INVISIBLE
                        actionLay.visibility = View.VISIBLE
                        joiArrowLay.visibility = View.VISIBLE
                    } else {
                        keyboardLay.visibility = View.VISIBLE
                        actionLay.visibility = View.INVISIBLE
                        joiArrowLay.visibility = View.INVISIBLE
                    }
                }
                Type.TopPad -> {
                    val pad = parameter1 as JoiPad
                    val child = parameter2 as RelativeLayout
                    val button = parameter3 as AppCompatImageButton
                    // The top arrow points up while the top child is shown, and down when it is
                    // hidden.
                    if (child.visibility == View.VISIBLE) {
                        child.visibility = View.INVISIBLE
                        button.setImageDrawable(pad.context.getDrawable(R.drawable.arrow_down))
                    } else {
                        child.visibility = View.VISIBLE
                        button.setImageDrawable(pad.context.getDrawable(R.drawable.arrow_up))
                    }
                }
                Type.BottomPad -> {
                    val pad = parameter1 as JoiPad
                    val child = parameter2 as RelativeLayout
                    val button = parameter3 as AppCompatImageButton
                    // The reverse of the top toggle: down while the bottom child is shown, and up
                    // when hidden.
                    if (child.visibility == View.VISIBLE) {
                        child.visibility = View.INVISIBLE
                        button.setImageDrawable(pad.context.getDrawable(R.drawable.arrow_up))
                    } else {
                        child.visibility = View.VISIBLE
                        button.setImageDrawable(pad.context.getDrawable(R.drawable.arrow_down))
                    }
                }
            }
        }
    }

    /**
     * A single stateless instance shared by every dialog that only needs dismissing.
     */
    private object DismissDialogListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }
    }

    companion object {
        /**
         * Sets the orientation on the given settings object itself and writes all of it under
         * gameID, so any other unsaved changes in that object are stored too. Failures are only
         * logged.
         */
        private fun saveOrientation(settings: Settings, orientation: Int) {
            try {
                settings.orientation = orientation
                Paper.book().write(settings.gameID, settings)
            } catch (ignored: Exception) {
                Log.d("JoiPad", "Can not save orientation.")
            }
        }
    }
}
