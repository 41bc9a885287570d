/*
 * Shows a list of compatibility entries in a RecyclerView, one card per entry. onCreateViewHolder
 * inflates the card layout, and onBindViewHolder fills the four text fields, shows or hides the
 * patch icon, colors the card and its text by the rating string, and attaches a click listener
 * that carries the entry. The list passed in is read as given, and the adapter keeps no other
 * state.
 */
package app.launcher.list

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.MelmeTra.Fummy.adapters.CompatibilityClickListener
import com.MelmeTra.Fummy.models.Compatibility
import com.google.android.material.card.MaterialCardView
import com.google.android.material.textview.MaterialTextView
import com.iKelvin.R

class CompatibilityAdapter(private val compatibilities: List<Compatibility>) :
RecyclerView.Adapter<CompatibilityAdapter.CompatibilityViewHolder>() {
    override fun getItemCount() = compatibilities.size
    
    override fun onBindViewHolder(
        holder: CompatibilityViewHolder,
        position: Int
    ) {
        // Views are looked up by id on every bind, since the holder keeps no references to them.
        val item = compatibilities[position]
        val context = holder.itemView.context
        val cardView =
            holder.itemView.findViewById<MaterialCardView>(R.id.compatCardView)
        val nameView =
            holder.itemView.findViewById<MaterialTextView>(R.id.compatName)
        val versionView =
            holder.itemView.findViewById<MaterialTextView>(R.id.compatVersion)
        val typeView = holder.itemView.findViewById<MaterialTextView>(R.id.compatType)
        val ratingView =
            holder.itemView.findViewById<MaterialTextView>(R.id.compatRating)
        val patchIcon =
            holder.itemView.findViewById<AppCompatImageView>(R.id.compatPatchIcon)
        nameView.text = item.name
        versionView.text = item.version
        typeView.text = item.type
        ratingView.text = item.rating
        // Hide the patch icon when the patch is "null"
        val patchFlag = item.patch ?: "null"
        // A missing patch becomes "null" above, so the literal string "null" and a real null both
        // hide the icon.
        val noPatch = patchFlag.contentEquals("null")
        patchIcon.visibility = if (noPatch) View.GONE else View.VISIBLE
        // Set rating color
        val rating = item.rating
        // Ratings are matched exactly and case-sensitively, so for example "gold" or an empty
        // rating falls to the else branch and the card gets colorMint.
        cardView.setCardBackgroundColor(
            ContextCompat.getColor(
                context, when (rating) {
                    "Garbage" -> R.color.colorGarbage
                    "Bronze" -> R.color.colorBronze
                    "Silver" -> R.color.colorSilver
                    "Gold" -> R.color.colorGold
                    "Platinum" -> R.color.colorPlatinum
                    else -> R.color.colorMint
                }
            )
        )
        // Text color: dark for the 'Garbage' rating, grey otherwise
        val textColor = ContextCompat.getColor(
            context, when (rating) {
                "Garbage" -> R.color.colorPrimaryDark
                else -> R.color.colorGrey
            }
        )
        // All four text views share one color, and it is set on every bind, so a recycled card
        // never keeps the text color of the entry it showed before.
        nameView.setTextColor(textColor)
        versionView.setTextColor(textColor)
        typeView.setTextColor(textColor)
        ratingView.setTextColor(textColor)
        // Setup click listener
        holder.itemView.setOnClickListener(
            CompatibilityClickListener(
                context,
                item
            )
        )
    }
    
    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): CompatibilityViewHolder {
        // attachToRoot is false because the RecyclerView adds the view itself; parent is passed
        // only so the layout params are resolved.
        val itemView =
            LayoutInflater.from(parent.context).inflate(R.layout.card_compatibility, parent, false)
        return CompatibilityViewHolder(itemView)
    }
    
    /**
     * The holder only wraps the inflated view; all view lookups happen in onBindViewHolder.
     */
    class CompatibilityViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
