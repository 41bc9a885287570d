/*
 * Swallows every ACTION_MOVE touch so the view ignores drags, while all other touch actions pass
 * through.
 */
package com.MelmeTra.Fummy.activities

import android.view.MotionEvent
import android.view.View

object MoveTouchFilter : View.OnTouchListener {
    override fun onTouch(v: View?, event: MotionEvent): Boolean {
        return event.action == MotionEvent.ACTION_MOVE
    }
}
