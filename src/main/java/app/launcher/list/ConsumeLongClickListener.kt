package app.launcher.list

import android.view.View

/**
 * Consumes every long click.
 */
object ConsumeLongClickListener : View.OnLongClickListener {
    /**
     * Returning true marks the long click as handled, so no further long-press handling, such as a
     * context menu, runs.
     */
    override fun onLongClick(v: View) = true
}
