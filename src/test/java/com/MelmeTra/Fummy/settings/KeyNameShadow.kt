/*
 * Replaces KeyEvent's native name lookups with a map built by reflection from its int KEYCODE_
 * fields, stored without that prefix and built on first use. An unknown code gives null, an
 * unknown name gives 0, and a code shared by two fields keeps whichever one reflection lists last.
 */
package com.MelmeTra.Fummy.settings

import android.view.KeyEvent
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowInputEvent

/**
 * Robolectric leaves KeyEvent.keyCodeToString without its native half, so it gives "54" where
 * Android gives "KEYCODE_Z". Registered for every test in robolectric.properties.
 */
@Implements(KeyEvent::class)
class KeyNameShadow : ShadowInputEvent() {
    companion object {
        private val names by lazy {
            KeyEvent::class.java.fields.filter { it.name.startsWith("KEYCODE_") && it.type == Int::class.java }
                .associate { it.getInt(null) to it.name.removePrefix("KEYCODE_") }
        }

        @JvmStatic @Implementation
        fun nativeKeyCodeToString(keyCode: Int): String? = names[keyCode]

        @JvmStatic @Implementation
        fun nativeKeyCodeFromString(name: String): Int = names.entries.firstOrNull { it.value == name }?.key ?: 0
    }
}
