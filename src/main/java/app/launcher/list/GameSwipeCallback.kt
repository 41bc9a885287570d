package app.launcher.list

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.MelmeTra.Fummy.adapters.GameListAdapter

/**
 * Drag-only reordering; events reach the listener only for GameViewHolder items.
 */
open class GameSwipeCallback(private val listener: GameSwipeListener) : ItemTouchHelper.Callback() {
    interface GameSwipeListener {
        fun onItemMoved(fromPosition: Int, toPosition: Int)
        fun onItemCleared(viewHolder: GameListAdapter.GameViewHolder)
        fun onItemSwiped(viewHolder: GameListAdapter.GameViewHolder)
    }
    
    private var longPressDragEnabled = true
    
    /**
     * Runs once the user lets go and the drop animation ends.
     */
    override fun clearView(
        recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        super.clearView(recyclerView, viewHolder)
        // Check if it is a GameViewHolder
        if (viewHolder is GameListAdapter.GameViewHolder) {
            // Notify listener
            listener.onItemCleared(viewHolder)
        }
    }
    
    override fun isLongPressDragEnabled(): Boolean {
        return longPressDragEnabled
    }
    
    override fun onMove(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        target: RecyclerView.ViewHolder): Boolean {
        val fromPos = viewHolder.position
        val toPos = target.position
        // Notify listener
        listener.onItemMoved(fromPos, toPos)
        // Returning true tells ItemTouchHelper the move was accepted, so it keeps following the
        // drag to the next target.
        return true
    }
    
    /**
     * Never called, because the swipe flags below are zero.
     */
    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}
    
    override fun getMovementFlags(
        recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        // Allow dragging in all four directions
        val dragFlags = ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT
        // No swiping
        val swipeFlags = 0
        return makeMovementFlags(dragFlags, swipeFlags)
    }
    
    /**
     * The idle state is ignored; any other state, which here can only be a drag, is reported
     * through onItemSwiped.
     */
    override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
        // Nothing to do when idle
        if (actionState == ItemTouchHelper.ACTION_STATE_IDLE) return
        // Check if it is a GameViewHolder
        if (viewHolder is GameListAdapter.GameViewHolder) {
            // Notify listener
            listener.onItemSwiped(viewHolder)
        }
    }
}
