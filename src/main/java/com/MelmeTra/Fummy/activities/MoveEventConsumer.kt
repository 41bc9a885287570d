/*
 * Swallows only ACTION_MOVE touch events so a view ignores drags but still gets taps.
 */
package com.MelmeTra.Fummy.activities

import android.view.MotionEvent
import android.view.View

object MoveEventConsumer : View.OnTouchListener {
    override fun onTouch(v: View?, event: MotionEvent): Boolean {
        return event.action == MotionEvent.ACTION_MOVE
    }
}
