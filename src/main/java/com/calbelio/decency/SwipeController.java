/*
 * Runs a small state machine on top of ItemTouchHelper. While a drag is active, onChildDraw
 * installs a touch listener on the RecyclerView that carries the current offset. On release it
 * records which button is shown, and convertToAbsoluteDirection then returns 0 so that the helper
 * never completes the swipe. While a button is shown, onChildDraw clamps the offset to keep the
 * row open, and clearView is held off. The next touch-up resets the state, removes the listener
 * and hit-tests buttonInstance. ItemTouchHelper does not call onDraw(Canvas), so the list that
 * uses this callback has to call it while drawing.
 */
package com.calbelio.decency;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.MotionEvent;
import android.view.View;

/**
 * Swiping a row right past the button width leaves it open on a REPLY button at its left, swiping
 * it left on a SAVE button at its right. Rows never swipe away. The next touch-up on the list
 * closes the row, and calls onLeftClicked or onRightClicked when it falls inside the button.
 */
public class SwipeController extends ItemTouchHelper.Callback {

    /**
     * Serves both as the button's width and as the drag distance needed to open it: a release at
     * dX = 350 opens REPLY, while one at 250 lets the row spring back.
     */
    private static final float buttonWidth = 300;
    /**
     * Set by the touch listener on release and read once by convertToAbsoluteDirection to suppress
     * the swipe.
     */
    private boolean swipeBack = false;
    /**
     * A single field for the whole list, so only one row's button is tracked at a time.
     */
    private ButtonsState buttonShowedState = ButtonsState.GONE;
    /**
     * Rebuilt on every onChildDraw, so the hit test and onDraw use the last row that was drawn.
     */
    private RectF buttonInstance;
    private SwipeControllerActions buttonsActions;

    public SwipeController(SwipeControllerActions buttonsActions) {
        this.buttonsActions = buttonsActions;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // No drag flags means rows cannot be reordered; only horizontal swipes are allowed.
        return makeMovementFlags(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
    }

    // Returning no direction when the finger lifts keeps the row from swiping away, and blocks
    // new swipes while a button is shown.
    @Override
    public int convertToAbsoluteDirection(int flags, int layoutDirection) {
        if (swipeBack) {
            // With a button shown, swipeBack stays true and later calls keep returning 0; once the
            // state is GONE it resets and the normal direction returns.
            swipeBack = buttonShowedState != ButtonsState.GONE;
            return 0;
        }
        return super.convertToAbsoluteDirection(flags, layoutDirection);
    }

    // Keeps the row open while its button is shown; the tap on the list closes it.
    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        if (buttonShowedState == ButtonsState.GONE) {
            super.clearView(recyclerView, viewHolder);
        }
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        // Raises the offset to at least 300 while REPLY is shown, so the helper's settle animation
        // cannot slide the row closed.
        if (buttonShowedState == ButtonsState.LEFT_VISIBLE) {
            dX = Math.max(dX, buttonWidth);
        } else if (buttonShowedState == ButtonsState.RIGHT_VISIBLE) {
            dX = Math.min(dX, -buttonWidth);
        } else if (isCurrentlyActive) {
            // Reinstalled on each active frame, so the listener holds the latest offset when the
            // finger lifts.
            setTouchListener(recyclerView, viewHolder, dX);
        }
        View itemView = viewHolder.itemView;
        // The button sits at the left edge when the row moves right, and otherwise at the right
        // edge; for a row spanning 0 to 1080 with dX = -400 the rect runs from 780 to 1080.
        float left = dX > 0 ? itemView.getLeft() : itemView.getRight() - buttonWidth;
        buttonInstance = new RectF(left, itemView.getTop(), left + buttonWidth, itemView.getBottom());
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }

    private void setTouchListener(final RecyclerView recyclerView, final RecyclerView.ViewHolder viewHolder, final float dX) {
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (buttonShowedState == ButtonsState.GONE) {
                    // A cancelled gesture counts as a release, just like a lift.
                    swipeBack = event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP;
                    // The comparisons are strict, so a release at exactly 300 opens nothing.
                    if (swipeBack && dX > buttonWidth) {
                        buttonShowedState = ButtonsState.LEFT_VISIBLE;
                    } else if (swipeBack && dX < -buttonWidth) {
                        buttonShowedState = ButtonsState.RIGHT_VISIBLE;
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Copied before the reset so the branch below still knows which button was
                    // open.
                    ButtonsState shown = buttonShowedState;
                    buttonShowedState = ButtonsState.GONE;
                    swipeBack = false;
                    // Removed so that the next drag installs a fresh listener with its own offset.
                    recyclerView.setOnTouchListener(null);
                    // The state is GONE now, so clearView passes through to super and resets the
                    // row's translation.
                    clearView(recyclerView, viewHolder);
                    recyclerView.invalidate();
                    // A touch-up outside the button only closes the row.
                    if (buttonInstance.contains(event.getX(), event.getY())) {
                        if (shown == ButtonsState.LEFT_VISIBLE) {
                            // getAdapterPosition gives RecyclerView.NO_POSITION (-1) if the row
                            // has left the adapter in the meantime.
                            buttonsActions.onLeftClicked(viewHolder.getAdapterPosition());
                        } else {
                            buttonsActions.onRightClicked(viewHolder.getAdapterPosition());
                        }
                    }
                }
                // Returning false lets the RecyclerView still handle the same events, so scrolling
                // and taps keep working.
                return false;
            }
        });
    }

    public void onDraw(Canvas c) {
        if (buttonShowedState == ButtonsState.GONE) {
            return;
        }
        boolean left = buttonShowedState == ButtonsState.LEFT_VISIBLE;
        Paint p = new Paint();
        p.setColor(left ? Color.BLUE : Color.RED);
        c.drawRoundRect(buttonInstance, 16, 16, p);
        p.setColor(Color.WHITE);
        p.setTextSize(40);
        p.setTextAlign(Paint.Align.CENTER);
        // drawText positions text by its baseline, so the +14 shift moves the 40-pixel text down
        // to look vertically centred.
        c.drawText(left ? "REPLY" : "SAVE", buttonInstance.centerX(), buttonInstance.centerY() + 14, p);
    }

}
