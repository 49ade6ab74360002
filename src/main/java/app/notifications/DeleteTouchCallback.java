/*
 * Handles drag and swipe gestures for a RecyclerView whose rows can be reordered and swiped away,
 * and passes each gesture to a DeleteReorderListener. ItemTouchHelper calls getMovementFlags to
 * allow vertical drags and horizontal swipes, onMove for each drag step, onSwiped once a swipe
 * completes and clearView when the row is released, and each of these forwards to the listener.
 * While a swipe is in progress, onChildDraw paints a colored strip with a white-tinted icon in the
 * area the row uncovers. Errors from the listener and from drawing are caught and sent to the
 * ErrorLogger instead of being thrown.
 */
package app.notifications;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.lumaticsoft.wimlow.R;

public class DeleteTouchCallback extends ItemTouchHelper.Callback {

    private DeleteReorderListener listener;
    /**
     * The icon is tinted once in the constructor and gets new bounds on every swipe frame;
     * background is likewise a single shared drawable whose bounds change each frame.
     */
    private Drawable deleteIcon;
    private Drawable background;
    private String logTag = "SwipeAndDragHelperOrdenarEliminar";
    private ErrorLogger logger;

    /**
     * Set at the start of every onChildDraw call to the state ItemTouchHelper reports, so code
     * holding this callback can read whether a drag, a swipe or nothing is under way; it starts as
     * idle.
     */
    public int actionState = ItemTouchHelper.ACTION_STATE_IDLE;

    public DeleteTouchCallback(DeleteReorderListener listener, Context context) {

        // The logger is built first, in its own try, so that failures while loading the resources
        // below can be reported through it.
        try {
            logger = new ErrorLogger(context);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {

            this.listener = listener;

            background = new ColorDrawable(context.getResources().getColor(R.color.colorArrastrarEliminar));
            deleteIcon = ContextCompat.getDrawable(context, R.drawable.icono_eliminar); // ícono de borrar
            // SRC_ATOP keeps the icon's own transparency and paints its visible pixels white.
            deleteIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);

        } catch (Exception ex) {
            logger.logError(logTag, "SwipeAndDragHelperOrdenarEliminar", ex);
        }

    }


    public interface DeleteReorderListener {
        void onItemMoved(int oldPos, int newPos);

        void onItemSwiped(int pos);

        void onDragFinished(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder);
    }

    @Override
    public boolean isLongPressDragEnabled() {
        // With long press off, a drag begins only when ItemTouchHelper.startDrag is called;
        // swiping stays on because isItemViewSwipeEnabled is not overridden.
        return false;//si se pone true por defecto se arrastra con pulsacion prolongada
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView,
                                RecyclerView.ViewHolder viewHolder) {
        // Arrastrar hacia ARRIBA/ABAJO y deslizar hacia IZQUIERDA/DERECHA
        return ItemTouchHelper.Callback.makeMovementFlags(
                ItemTouchHelper.UP | ItemTouchHelper.DOWN,
                ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT
        );
    }

    @Override
    public boolean onMove(RecyclerView recyclerView,
                          RecyclerView.ViewHolder viewHolder,
                          RecyclerView.ViewHolder target) {
        // Notifica el movimiento al listener
        try {
            listener.onItemMoved(viewHolder.getAdapterPosition(), target.getAdapterPosition());
        } catch (Exception e) {
            logger.logError(logTag, "onMove", e);
        }
        // Returning true tells ItemTouchHelper the move is accepted, even when the listener threw.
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
        // clearView runs at the end of swipes as well as drags, so onDragFinished is also called
        // after a swipe.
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

        try {
            this.actionState = actionState;

            if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                View itemView = viewHolder.itemView;
                // A dX of zero means the row sits in its resting place, so nothing extra is drawn.
                if (dX != 0) {
                    if (dX < 0) { // Swipe a la izquierda (fondo desde la derecha)
                        // The strip grows leftward from the right edge by the swipe distance: with
                        // getRight 1080 and dX -300, it spans x 780 to 1080.
                        background.setBounds(
                                itemView.getRight() + (int) dX,
                                itemView.getTop(),
                                itemView.getRight(),
                                itemView.getBottom()
                        );
                        background.draw(c);

                        int fullHeight = itemView.getBottom() - itemView.getTop();
                        // The icon is a square 60% of the row height, centered vertically: for a
                        // 100 px row, iconSize is 60 and margin is 20.
                        int iconSize = (int) (fullHeight * 0.6);
                        int margin = (fullHeight - iconSize) / 2;

                        // The icon sits margin pixels in from the right edge, so with getRight
                        // 1080 and a 100 px row it covers x 1000 to 1060 and y top+20 to top+80.
                        int iconLeft = itemView.getRight() - margin - iconSize;
                        int iconRight = itemView.getRight() - margin;
                        int iconTop = itemView.getTop() + margin;
                        int iconBottom = iconTop + iconSize;

                        deleteIcon.setBounds(iconLeft, iconTop, iconRight, iconBottom);
                        deleteIcon.draw(c);
                    } else { // Swipe a la derecha (fondo desde la izquierda)
                        // Mirror of the left case: the strip grows rightward from the left edge,
                        // so with getLeft 0 and dX 300 it spans x 0 to 300.
                        background.setBounds(
                                itemView.getLeft(),
                                itemView.getTop(),
                                itemView.getLeft() + (int) dX,
                                itemView.getBottom()
                        );
                        background.draw(c);

                        int fullHeight = itemView.getBottom() - itemView.getTop();
                        int iconSize = (int) (fullHeight * 0.6);
                        int margin = (fullHeight - iconSize) / 2;

                        // The icon sits margin pixels in from the left edge: for a 100 px row at
                        // getLeft 0, it covers x 20 to 80.
                        int iconLeft = itemView.getLeft() + margin;
                        int iconRight = itemView.getLeft() + margin + iconSize;
                        int iconTop = itemView.getTop() + margin;
                        int iconBottom = iconTop + iconSize;

                        deleteIcon.setBounds(iconLeft, iconTop, iconRight, iconBottom);
                        deleteIcon.draw(c);
                    }

                }

            }
        } catch (Exception ex) {
            logger.logError(logTag, "onChildDraw", ex);
        }
        // The default implementation moves the row by dX and dY over the strip, and it runs even
        // when the drawing above threw.
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }
}
