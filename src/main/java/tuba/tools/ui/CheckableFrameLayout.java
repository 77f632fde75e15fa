/*
 * Frame layout that implements Checkable and exposes its checked flag as the standard
 * state_checked drawable state, so state-list drawables on it can react to checking. setChecked
 * and toggle change the flag and refresh the drawable state, and onCreateDrawableState merges in
 * the checked state when it is set.
 */
package tuba.tools.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.FrameLayout;

public class CheckableFrameLayout extends FrameLayout implements Checkable {
    public CheckableFrameLayout(Context context) {
        super(context);
    }

    public CheckableFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckableFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private static final int[] CHECKED_STATE_SET = new int[] { android.R.attr.state_checked };

    private boolean checked;

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // Reserves room beyond the caller's request so the checked state can be merged into the
        // returned array.
        int[] drawableState = super.onCreateDrawableState(extraSpace + 2);
        if (checked) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }

    @Override
    public void setChecked(boolean checked) {
        // Only a real change triggers a redraw; refreshDrawableState re-runs
        // onCreateDrawableState, which adds or drops state_checked.
        if (this.checked != checked) {
            this.checked = checked;
            invalidate();
            refreshDrawableState();
        }
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void toggle() {
        // Goes through setChecked so the drawable state is refreshed as well.
        setChecked(!checked);
    }
}
