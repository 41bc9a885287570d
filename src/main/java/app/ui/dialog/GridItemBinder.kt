/*
 * Shows a bottom-sheet grid item's title in the given TextView.
 */
package app.ui.dialog

import android.widget.TextView
import com.afollestad.materialdialogs.bottomsheets.GridItem

fun GridItem.bindGridItemTitle(view: TextView) {
    view.setText(title)
}
