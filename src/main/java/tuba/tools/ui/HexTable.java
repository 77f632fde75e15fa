/*
 * Draws a document from FileProvider, reading only the rows in view on each draw, and places each
 * byte in character columns that come from the address width and bytesPerRow. Two pieces of state,
 * scrollPosition (vertical pixels) and horizontalOffset, drive drawing and also cellOf and
 * offsetAt. Those two methods place the container's cursor and markers and map touches back to
 * bytes. Touches go to a GestureDetector, or to dragMarker while mode is nonzero. A fling runs
 * FlingRunnable on its own thread; its messages reach onFlingStep on the main looper. Every change
 * to the selection or cursor is reported to the SelectionListener.
 */
package tuba.tools.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import hex.tools.R;

import java.io.IOException;

import tuba.tools.HexApp_;
import tuba.tools.files.edit.FileProvider;
import tuba.tools.files.edit.SkipBlock;
import tuba.tools.util.DisplayUtils;

/**
 * Draws the document a row at a time: the address, the bytes in hex and the same bytes as ASCII.
 * Drags scroll and flings go through FlingRunnable. A tap puts the cursor on a byte and selects
 * it; the container's markers show the selection and, dragged, move its edges.
 */
public class HexTable extends View {

    public interface SelectionListener {
        /**
         * offset is the data pointer; length is 0 when nothing is selected and is capped at
         * Integer.MAX_VALUE.
         */
        void onSelectionChanged(View view, long offset, int length);
    }

    /**
     * Used while wrap is off, or before the view has a width.
     */
    private static final int FIXED_BYTES_PER_ROW = 16;

    /**
     * Seconds a fling message stands for: the distance of one step is velocity times this.
     */
    private static final float FLING_STEP = 0.016f;

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    private static final int SELECTION_COLOR = Color.rgb(179, 229, 252);

    private static final int MARKED_COLOR = Color.rgb(255, 241, 118);

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint addressPaint;
    private final Paint fillPaint = new Paint();
    /**
     * Scratch buffer reused for every byte, so onDraw builds no strings per byte.
     */
    private final char[] glyphs = new char[2];
    private final GestureDetector gestures;
    /**
     * Bound to the main looper, so fling steps run on the UI thread even though FlingRunnable runs
     * on a worker thread.
     */
    private final Handler flingHandler = new Handler(Looper.getMainLooper(), this::onFlingStep);
    private final float charWidth;
    private final int rowHeight;
    private final float baseline;
    private final int padding;

    private HexView container;
    private FileProvider document;
    private SelectionListener selectionListener;
    private boolean wrap = true;
    private int bytesPerRow = FIXED_BYTES_PER_ROW;
    /**
     * Pixels of content above the view's top edge; a long, as rows of a large file pass the int
     * range.
     */
    private long scrollPosition;
    private int horizontalOffset;
    private long dataPointer;
    /**
     * Inclusive bounds, both -1 when nothing is selected.
     */
    private long selectionStart = -1;
    private long selectionEnd = -1;
    private SkipBlock markedSection;
    /**
     * 0 for plain touches, 1 while the left marker is dragged, 2 for the right one.
     */
    private int mode;
    private Point markerOffset = new Point();
    private FlingRunnable fling;

    public HexTable(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setTypeface(Typeface.MONOSPACE);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
        textPaint.setColor(Color.BLACK);
        addressPaint = new Paint(textPaint);
        addressPaint.setColor(Color.GRAY);
        padding = (int) DisplayUtils.dpToPx(4, context);
        // Width of one monospace character; it is at least 1 because every column calculation
        // divides by it.
        charWidth = Math.max(1, textPaint.measureText("0"));
        rowHeight = (int) Math.ceil(textPaint.getFontSpacing()) + padding;
        // ascent() is negative, so subtracting it puts the text baseline below the top of the row,
        // with half the padding above.
        baseline = padding / 2f - textPaint.ascent();
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true from onDown is what makes GestureDetector deliver the rest of the
                // gesture; stopping here also halts a running fling on touch.
                stopFling();
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // No clamping here, so taps on the address column, in gaps or past the end select
                // nothing.
                long offset = offsetAt(e.getX(), e.getY(), false);
                if (offset >= 0) {
                    select(offset, offset);
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // GestureDetector gives previous minus current, so moving the finger up gives a
                // positive distance and scrolls toward later bytes.
                scrollContent(distanceX, distanceY);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // The onDown of this gesture has already stopped any earlier fling, so only one
                // runs at a time.
                fling = new FlingRunnable(flingHandler, velocityY);
                new Thread(fling).start();
                return true;
            }
        });
    }

    public void setContainer(HexView container) {
        this.container = container;
        // The container places the left marker by its width, known only once it has been laid out.
        container.findViewById(R.id.left_marker).addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            // The listener also fires on moves; only a change in width requires placing the
            // overlays again.
            if (right - left != oldRight - oldLeft) {
                post(this::updateOverlays);
            }
        });
    }

    public void setSelectionListener(SelectionListener listener) {
        this.selectionListener = listener;
    }

    /**
     * Shows a document from its start, with the cursor on its first byte and nothing selected.
     */
    public void setDocument(FileProvider document) {
        this.document = document;
        dataPointer = 0;
        selectionStart = selectionEnd = -1;
        markedSection = null;
        scrollPosition = 0;
        // Runs before updateOverlays, because the address width, and so the columns, depends on
        // the new document's size.
        updateBytesPerRow();
        updateOverlays();
        invalidate();
    }

    public long getDataPointer() {
        return dataPointer;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setMarkerOffset(Point offset) {
        this.markerOffset = offset;
    }

    /**
     * Selects the bytes from start to end (inclusive), puts the cursor on start and scrolls there.
     */
    public void select(long start, long end) {
        selectionStart = start;
        selectionEnd = end;
        dataPointer = start;
        // scrollToOffset also updates the overlays and invalidates, so select needs no separate
        // redraw; markedSection is kept, and the selection color wins where both apply.
        scrollToOffset(start);
        notifySelection();
    }

    /**
     * Drops the selection; false when there was none.
     */
    public boolean clearSelection() {
        // A negative selectionStart always means there is no selection.
        if (selectionStart < 0) {
            return false;
        }
        selectionStart = selectionEnd = -1;
        updateOverlays();
        invalidate();
        notifySelection();
        return true;
    }

    /**
     * Highlights a section and puts the cursor on its start. An empty section highlights the byte
     * at its start.
     */
    public void setMarkedSection(SkipBlock section) {
        markedSection = section;
        // The section is dereferenced, so null is not accepted; clearing the selection keeps only
        // the mark highlighted.
        dataPointer = section.getStartPosition();
        selectionStart = selectionEnd = -1;
        updateOverlays();
        invalidate();
        notifySelection();
    }

    /**
     * Scrolls the offset's row to the top unless it is in view already.
     */
    public void scrollToOffset(long offset) {
        // Example: offset 40 at 16 bytes a row is row 2; with rowHeight 30 its top is 60, and a
        // 50-pixel-high view at scroll 0 scrolls to 60 before clamping.
        long top = offset / bytesPerRow * rowHeight;
        if (top < scrollPosition || top + rowHeight > scrollPosition + getHeight()) {
            scrollPosition = top;
            clampScroll();
        }
        updateOverlays();
        invalidate();
    }

    /**
     * Redraws after the document changed.
     */
    public void refresh() {
        // Bytes per row is recomputed first, because a change in size can change the number of
        // address digits.
        updateBytesPerRow();
        updateOverlays();
        invalidate();
    }

    /**
     * Switches between as many bytes a row as fit the width and a fixed 16, which may be dragged
     * sideways when wider than the view.
     */
    public void toggleWrap() {
        wrap = !wrap;
        // Wrapped rows fit the width, and the fixed layout starts again at its left edge.
        horizontalOffset = 0;
        updateBytesPerRow();
        updateOverlays();
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A wrapped layout's byte count depends on the width, which is only known now.
        updateBytesPerRow();
        // The overlays are laid out after this layout pass.
        post(this::updateOverlays);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the worker thread so it no longer scrolls a view that has left the window.
        stopFling();
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While a marker is dragged, the gesture detector sees no events, so there is no scrolling
        // or tapping.
        if (mode != 0 && container != null) {
            dragMarker(event);
            return true;
        }
        return gestures.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.WHITE);
        if (document == null) {
            return;
        }
        long firstRow = scrollPosition / rowHeight;
        byte[] data;
        try {
            // Reads the visible rows plus 2 for partial rows at the top and bottom. Example:
            // height 500 and rowHeight 30 give 18 rows, or 288 bytes at 16 a row; near the end of
            // the file fewer come back, and the loop follows data.length.
            data = document.read(firstRow * bytesPerRow, (getHeight() / rowHeight + 2) * bytesPerRow);
        } catch (IOException e) {
            // On a read failure the view stays blank white.
            HexApp_.getInstance().logException(e);
            return;
        }
        int digits = addressDigits();
        for (int i = 0; i < data.length; i++) {
            int index = i % bytesPerRow;
            long offset = firstRow * bytesPerRow + i;
            // Rows above the view's top get a negative top, so a partially scrolled first row is
            // still drawn.
            float top = (firstRow + i / bytesPerRow) * rowHeight - scrollPosition;
            if (index == 0) {
                // Zero-padded to the address width: with 8 digits, offset 32 prints as 00000020.
                canvas.drawText(String.format("%0" + digits + "X", offset), x(0), top + baseline, addressPaint);
            }
            float hexX = x(hexColumn(index));
            float asciiX = x(asciiColumn(index));
            // The selection color wins over the marked color where the two overlap.
            int background = selectionStart >= 0 && offset >= selectionStart && offset <= selectionEnd ? SELECTION_COLOR
                    : isMarked(offset) ? MARKED_COLOR : 0;
            if (background != 0) {
                fillPaint.setColor(background);
                canvas.drawRect(hexX, top, hexX + 2 * charWidth, top + rowHeight, fillPaint);
                canvas.drawRect(asciiX, top, asciiX + charWidth, top + rowHeight, fillPaint);
            }
            // Masking turns the signed byte into 0..255, so both nibble indexes stay in range;
            // byte -1 becomes 255 and prints FF.
            int value = data[i] & 0xFF;
            glyphs[0] = HEX_DIGITS[value >> 4];
            glyphs[1] = HEX_DIGITS[value & 0xF];
            canvas.drawText(glyphs, 0, 2, hexX, top + baseline, textPaint);
            // Only printable ASCII, 0x20 to 0x7E, is drawn as itself; every other byte shows as
            // '.'.
            glyphs[0] = value >= 0x20 && value < 0x7F ? (char) value : '.';
            canvas.drawText(glyphs, 0, 1, asciiX, top + baseline, textPaint);
        }
    }

    private boolean isMarked(long offset) {
        // The end is exclusive, but the Math.max makes an empty section (end at or before start)
        // still mark its start byte.
        return markedSection != null && offset >= markedSection.getStartPosition()
                && offset < Math.max(markedSection.getEndPosition(), markedSection.getStartPosition() + 1);
    }

    private void notifySelection() {
        if (selectionListener != null) {
            // Example: start 5 and end 9 give length 5; the cap keeps huge selections within int.
            int length = selectionStart < 0 ? 0 : (int) Math.min(Integer.MAX_VALUE, selectionEnd - selectionStart + 1);
            selectionListener.onSelectionChanged(this, dataPointer, length);
        }
    }

    private void dragMarker(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (selectionStart >= 0) {
                    // The left marker hangs below its row, left of the first byte; the right one
                    // right of the last byte.
                    View marker = container.findViewById(mode == 1 ? R.id.left_marker : R.id.right_marker);
                    // Moves the touch point from the marker to the byte it points at: one
                    // character right of the left marker's right edge, or one character left of
                    // the right marker.
                    float x = event.getX() - markerOffset.x + (mode == 1 ? marker.getWidth() + charWidth : -charWidth);
                    // Aims half a row up, because the marker hangs below its row; clamping lets a
                    // drag past the content still pick the nearest byte.
                    long offset = offsetAt(x, event.getY() - markerOffset.y - rowHeight / 2f, true);
                    if (offset >= 0) {
                        if (mode == 1) {
                            // Min and max keep selectionStart at or below selectionEnd, so one
                            // marker cannot pass the other.
                            selectionStart = Math.min(offset, selectionEnd);
                        } else {
                            selectionEnd = Math.max(offset, selectionStart);
                        }
                        dataPointer = selectionStart;
                        Rect cell = cellOf(offset);
                        if (cell != null) {
                            // The position marker sits at the top center of the byte under the
                            // finger, not at the selection's edge.
                            container.showPosMarker(new Point(cell.centerX(), cell.top));
                        }
                        updateOverlays();
                        invalidate();
                        notifySelection();
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Lifting or cancelling ends the drag, so the next touch goes back to the gesture
                // detector.
                mode = 0;
                container.hidePosMarker();
                break;
        }
    }

    private boolean onFlingStep(Message message) {
        // Example: velocity -2000 gives dy = 2000 × 0.016 = 32 pixels toward later rows. Hitting
        // an edge moves nothing, which stops the fling, and messages that arrive after a stop are
        // ignored while fling is null.
        if (fling != null && !scrollContent(0, -message.getData().getFloat("velocity") * FLING_STEP)) {
            stopFling();
        }
        return true;
    }

    private void stopFling() {
        if (fling != null) {
            fling.stop();
            fling = null;
        }
    }

    /**
     * Scrolls by the distances, kept within the content; false when nothing moved.
     */
    private boolean scrollContent(float dx, float dy) {
        long oldPosition = scrollPosition;
        int oldOffset = horizontalOffset;
        // The cast truncates toward zero, so a step under one pixel, such as 0.9, moves nothing.
        scrollPosition += (long) dy;
        // Kept between 0 and contentWidth minus the view width; when the content is narrower, that
        // upper bound is negative and the result is 0.
        horizontalOffset = (int) Math.max(0, Math.min(horizontalOffset + (long) dx, contentWidth() - getWidth()));
        clampScroll();
        // Returning false is what lets onFlingStep end a fling at an edge.
        if (oldPosition == scrollPosition && oldOffset == horizontalOffset) {
            return false;
        }
        updateOverlays();
        invalidate();
        return true;
    }

    private void clampScroll() {
        // Rounds up: 33 bytes at 16 a row make 3 rows.
        long rows = document == null ? 0 : (document.getSize() + bytesPerRow - 1) / bytesPerRow;
        // When the content is shorter than the view, the upper bound is negative and the position
        // stays at 0.
        scrollPosition = Math.max(0, Math.min(scrollPosition, rows * rowHeight - getHeight()));
    }

    /**
     * Keeps the first byte in view when the number of bytes a row changes.
     */
    private void updateBytesPerRow() {
        int perRow = FIXED_BYTES_PER_ROW;
        if (wrap && getWidth() > 0) {
            int columns = (int) ((getWidth() - 2 * padding) / charWidth);
            // Each byte takes 4 columns (two hex digits, a space, one ASCII character), after the
            // address and 2 separator columns. Example: width 400, padding 8 and charWidth 8 give
            // 48 columns, and 8 address digits give (48 − 10) / 4 = 9 bytes.
            perRow = Math.max(1, (columns - addressDigits() - 2) / 4);
        }
        if (perRow != bytesPerRow) {
            long firstByte = scrollPosition / rowHeight * bytesPerRow;
            bytesPerRow = perRow;
            // Example: at row 10 with 16 a row the first byte is 160; at 9 a row that becomes row
            // 17.
            scrollPosition = firstByte / perRow * rowHeight;
        }
        // The row count may have changed, so the old position can now be past the end.
        clampScroll();
    }

    /**
     * Lays the container's cursor over the byte at the data pointer and its markers at the
     * selection's edges; those out of view are hidden.
     */
    private void updateOverlays() {
        // Nothing is placed before setContainer has been called.
        if (container == null) {
            return;
        }
        View cursor = container.getCursor();
        Rect cell = cellOf(dataPointer);
        if (cell == null) {
            cursor.setVisibility(GONE);
        } else {
            // The cast requires the cursor to sit in a FrameLayout; its margins place it over the
            // cell.
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) cursor.getLayoutParams();
            params.leftMargin = cell.left;
            params.topMargin = cell.top;
            params.width = cell.width();
            params.height = cell.height();
            cursor.setLayoutParams(params);
            cursor.setVisibility(VISIBLE);
        }
        if (selectionStart < 0) {
            container.hideMarkers();
        } else {
            Rect first = cellOf(selectionStart);
            Rect last = cellOf(selectionEnd);
            // A null edge means that end of the selection is out of view.
            container.updateMarkers(first == null ? null : new Point(first.left, first.bottom),
                    last == null ? null : new Point(last.right, last.bottom));
        }
    }

    /**
     * The hex cell of a byte in view coordinates, or null when the byte is not in view.
     */
    private Rect cellOf(long offset) {
        // An offset equal to the size gets no cell, so in an empty document the cursor at 0 is
        // hidden.
        if (document == null || offset < 0 || offset >= document.getSize()) {
            return null;
        }
        long top = offset / bytesPerRow * rowHeight - scrollPosition;
        // A row counts as in view when any part of it overlaps the view; only the hex cell is
        // returned, never the ASCII one.
        if (top + rowHeight <= 0 || top >= getHeight()) {
            return null;
        }
        int left = (int) x(hexColumn((int) (offset % bytesPerRow)));
        return new Rect(left, (int) top, (int) (left + 2 * charWidth), (int) top + rowHeight);
    }

    /**
     * The byte at a point, in its hex or ASCII cell; with clamp, the nearest byte to the point,
     * else -1 where there is none.
     */
    private long offsetAt(float x, float y, boolean clamp) {
        long size = document == null ? 0 : document.getSize();
        // An empty document yields -1 even when clamp is set.
        if (size == 0) {
            return -1;
        }
        // floorDiv makes points above the content give a negative row instead of rounding toward
        // 0.
        long row = Math.floorDiv(scrollPosition + (long) Math.floor(y), rowHeight);
        int column = (int) Math.floor((x + horizontalOffset - padding) / charWidth);
        // Three columns per hex byte, with the trailing space counting toward it. With 8 address
        // digits, column 11 gives byte 0 and column 13 gives byte 1. The address area gives a
        // negative index, and the gap column before the ASCII area gives bytesPerRow.
        int index = column >= asciiColumn(0) ? column - asciiColumn(0) : Math.floorDiv(column - hexColumn(0), 3);
        if (clamp) {
            row = Math.max(0, row);
            index = Math.max(0, Math.min(index, bytesPerRow - 1));
        } else if (row < 0 || index < 0 || index >= bytesPerRow) {
            return -1;
        }
        long offset = row * bytesPerRow + index;
        if (offset >= size) {
            // With clamp, a point past the end maps to the last byte.
            return clamp ? size - 1 : -1;
        }
        return offset;
    }

    private int addressDigits() {
        long size = document == null ? 0 : document.getSize();
        // At least 8 digits; a size of 0x100000001 makes size − 1 equal 0x100000000, which needs
        // 9.
        return Math.max(8, Long.toHexString(Math.max(0, size - 1)).length());
    }

    private int hexColumn(int index) {
        return addressDigits() + 1 + 3 * index;
    }

    private int asciiColumn(int index) {
        // Two columns past the address, one more than hexColumn, which leaves a separator after
        // the last hex byte; with 8 digits and 16 bytes the ASCII area starts at column 58.
        return addressDigits() + 2 + 3 * bytesPerRow + index;
    }

    private long contentWidth() {
        // asciiColumn(bytesPerRow) is the total column count: 74 for 8 digits and 16 bytes.
        return (long) (2 * padding + (asciiColumn(bytesPerRow)) * charWidth);
    }

    private float x(int column) {
        // Turns a character column into a view x, shifted by the left padding and the horizontal
        // scroll.
        return padding + column * charWidth - horizontalOffset;
    }
}
