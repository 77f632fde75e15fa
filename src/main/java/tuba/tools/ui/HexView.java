/*
 * Hosts a HexTable from the hex_view layout together with overlay views: left and right markers, a
 * position marker and a cursor. Callers position the overlays by passing points, which become the
 * top and left margins in each view's FrameLayout parameters. Touching a marker tells the table
 * which marker is held and where within it. Click listeners set on this view are handed to the
 * table.
 */
package tuba.tools.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import hex.tools.R;

public class HexView extends FrameLayout {

    public static final String className = HexView.class.getName();
    private View leftMarker;
    private View rightMarker;
    private View cursor;
    private HexTable hexTable;

    public HexView(Context context) {
        this(context, null);
    }

    public HexView(Context context, AttributeSet attr) {
        this(context, attr, 0);
    }

    public HexView(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        inflate(context, R.layout.hex_view, this);
        hexTable = (HexTable) findViewById(R.id.hex_table);
        // Gives the table a reference back to this container.
        hexTable.setContainer(this);
        leftMarker = findViewById(R.id.left_marker);

        OnTouchListener markerTouchListener = this::onMarkerTouch;

        leftMarker.setOnTouchListener(markerTouchListener);
        rightMarker = findViewById(R.id.right_marker);
        rightMarker.setOnTouchListener(markerTouchListener);

        cursor = findViewById(R.id.cursor);
        // semi-transparent blue
        cursor.setBackgroundColor(Color.argb(85, 0, 0, 255));
    }

    /**
     * Only ACTION_DOWN is acted on, and the touch point is in the marker's own coordinates.
     * Returning false leaves the event unconsumed, so the marker view still receives it.
     */
    private boolean onMarkerTouch(View view, MotionEvent event) {
        // Focus moves to the touched marker first.
        view.requestFocus();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // mode 2 drags the right marker, mode 1 the left one
                hexTable.setMode(view.getId() == R.id.right_marker ? 2 : 1);
                hexTable.setMarkerOffset(new Point((int)event.getX(), (int)event.getY()));
                break;
        }
        return false;
    }

    public void hidePosMarker() {
        findViewById(R.id.pos_marker).setVisibility(GONE);
    }

    public void showPosMarker(Point point) {
        View marker = findViewById(R.id.pos_marker);
        LayoutParams layoutParams = (LayoutParams) marker.getLayoutParams();
        if (layoutParams != null) {
            layoutParams.topMargin = point.y;
            // Centres the marker on point.x: with a width of 20 and an x of 100, the left margin
            // is 90.
            layoutParams.leftMargin = point.x - marker.getWidth() / 2;
        }
        // If the marker has no layout parameters, it is shown without being moved.
        marker.setVisibility(VISIBLE);
        marker.setLayoutParams(layoutParams);
        // The table is invalidated so it redraws with the marker shown.
        hexTable.invalidate();
    }

    public void updateMarkers(Point leftMarkerPos, Point rightMarkerPos) {
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        Display display = wm.getDefaultDisplay();
        display.getMetrics(metrics);

        // A null point hides that marker.
        if (leftMarkerPos != null) {
            // Get markers and position it
            FrameLayout.LayoutParams layoutParams = (LayoutParams) leftMarker.getLayoutParams();
            leftMarker.setVisibility(VISIBLE);
            if (layoutParams != null) {
                layoutParams.topMargin = leftMarkerPos.y;
                // The left marker ends at its point and the right marker starts at its point. With
                // a width of 30, an x of 200 puts the left marker at 170, while the right marker
                // at the same x sits at 200.
                layoutParams.leftMargin = leftMarkerPos.x - leftMarker.getWidth();
                leftMarker.setLayoutParams(layoutParams);
            }
        } else {
            leftMarker.setVisibility(GONE);
        }

        // the right marker
        if (rightMarkerPos != null) {
            // Get markers and position it
            FrameLayout.LayoutParams layoutParams = (LayoutParams) rightMarker.getLayoutParams();
            rightMarker.setVisibility(VISIBLE);

            if (layoutParams != null) {
                layoutParams.topMargin = rightMarkerPos.y;
                layoutParams.leftMargin = rightMarkerPos.x;
                rightMarker.setLayoutParams(layoutParams);
            }
        } else {
            rightMarker.setVisibility(GONE);
        }
    }

    /**
     * The position marker and the cursor keep their visibility.
     */
    public void hideMarkers() {
        findViewById(R.id.left_marker).setVisibility(GONE);
        findViewById(R.id.right_marker).setVisibility(GONE);
    }

    /**
     * The cursor is handed to callers to position; this class only colours it.
     */
    public View getCursor() {
        return cursor;
    }

    @Override
    public void setOnClickListener(OnClickListener onClickListener) {
        hexTable.setOnClickListener(onClickListener);
    }
}
