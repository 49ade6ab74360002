/*
 * Handles drag-only reordering of a RecyclerView's rows and reports each drag step and each
 * release to a ReorderListener. ItemTouchHelper calls onMove while a row is dragged and clearView
 * when it is dropped, and both forward to the listener. Listener errors are caught and sent to the
 * ErrorLogger.
 */
package app.notifications;

import android.content.Context;
import android.graphics.Canvas;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public class OrderTouchCallback extends ItemTouchHelper.Callback {

    private ReorderListener listener;

    private String logTag = "SwipeAndDragHelperOrdenar";
    private ErrorLogger logger;

    public OrderTouchCallback(ReorderListener listener, Context context) {
        try {
            logger = new ErrorLogger(context);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            this.listener = listener;
        } catch (Exception ex) {
            logger.logError(logTag, "SwipeAndDragHelperOrdenarEliminar", ex);
        }

    }

    public interface ReorderListener {
        void onItemMoved(int oldPos, int newPos);

        void onItemSwiped(int pos);

        void onDragFinished(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder);
    }

    @Override
    public boolean isLongPressDragEnabled() {
        // Because long press is off, a drag begins only when ItemTouchHelper.startDrag is called.
        return false;
    }

    /**
     * With swipe flags of 0, ItemTouchHelper starts no swipe gesture, so user input does not reach
     * onSwiped and the listener's onItemSwiped.
     */
    @Override
    public int getMovementFlags(RecyclerView recyclerView,
                                RecyclerView.ViewHolder viewHolder) {
        // Direcciones para arrastrar (ARRIBA/ABAJO) y no deslizar (0)
        return ItemTouchHelper.Callback.makeMovementFlags(
                ItemTouchHelper.UP | ItemTouchHelper.DOWN,
                0
        );
    }

    @Override
    public boolean onMove(RecyclerView recyclerView,
                          RecyclerView.ViewHolder viewHolder,
                          RecyclerView.ViewHolder target) {
        // Notifica el movimiento al listener
        try {
            // The listener gets the positions of the dragged and target holders. The callback always returns
            // true, so every step counts as accepted even when the listener throws.
            listener.onItemMoved(viewHolder.getAdapterPosition(), target.getAdapterPosition());
        } catch (Exception e) {
            logger.logError(logTag, "onMove", e);
        }

        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

        // Notifica el deslizamiento al listener
        try {
            listener.onItemSwiped(viewHolder.getAdapterPosition());
        } catch (Exception e) {
            logger.logError(logTag, "onSwiped", e);
        }

    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Runs once the dragged row is released and super has reset its view; the listener then
        // receives the final holder.
        super.clearView(recyclerView, viewHolder);

        // Notifica cuando se termina de arrastrar el elemento
        try {
            listener.onDragFinished(recyclerView, viewHolder);
        } catch (Exception e) {
            logger.logError(logTag, "clearView", e);
        }

    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView,
                            RecyclerView.ViewHolder viewHolder,
                            float dX, float dY, int actionState, boolean isCurrentlyActive) {
        // There is no custom drawing here; the default implementation only moves the row with the
        // finger.
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);

    }

}
