/*
 * Shows plugins in a RecyclerView, one card per plugin with its name, description and an enabled
 * or disabled label. A click on a row is handled by a PluginClickListener that is given this
 * adapter, the plugin and its bound position.
 */
package app.launcher.list

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.MelmeTra.Fummy.adapters.PluginClickListener
import com.MelmeTra.Fummy.models.MVPlugin
import com.google.android.material.textview.MaterialTextView
import com.iKelvin.R
import java.util.Locale

class PluginListAdapter(pluginList: List<MVPlugin>) :
    RecyclerView.Adapter<PluginListAdapter.PluginViewHolder>() {
    /**
     * plugins and allPlugins both refer to the list passed in; the item count and binding read
     * only plugins.
     */
    val plugins: List<MVPlugin> = pluginList
    val allPlugins: List<MVPlugin> = pluginList
    
    override fun getItemCount() = plugins.size
    
    override fun onBindViewHolder(
        holder: PluginViewHolder,
        position: Int
    ) {
        val plugin = plugins[position]
        val context = holder.itemView.context
        val nameView =
            holder.itemView.findViewById<MaterialTextView>(R.id.pluginName)
        val descriptionView =
            holder.itemView.findViewById<MaterialTextView>(R.id.pluginDescription)
        val statusButton =
            holder.itemView.findViewById<MaterialTextView>(R.id.pluginStatusButton)
        nameView.text = plugin.name
        descriptionView.text = plugin.description
        // Set status
        statusButton.text = if (plugin.status) {
            // The label is upper-cased with the default locale, so its text follows the device's
            // language settings.
            context.getString(R.string.enabled).uppercase(Locale.getDefault())
        } else {
            context.getString(R.string.disabled).uppercase(Locale.getDefault())
        }
        // The position is captured at bind time and stays as bound until the row is bound again.
        holder.itemView.setOnClickListener(
            PluginClickListener(
                this,
                context,
                plugin,
                position
            )
        )
    }
    
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PluginViewHolder {
        val itemView = LayoutInflater
            .from(parent.context)
            .inflate(R.layout.card_plugin, parent, false)
        return PluginViewHolder(itemView)
    }
    
    class PluginViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
