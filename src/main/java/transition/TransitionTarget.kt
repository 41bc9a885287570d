package transition

import android.graphics.drawable.Drawable
import android.view.View
import coil.target.Target

/**
 * Adds the view and the drawable currently shown, which a transition reads.
 */
interface TransitionTarget : Target {

    /** Return the view that this target draws to. */
    val view: View

    /** Return the current [Drawable] being drawn. */
    val drawable: Drawable?
}
