/*
 * Shows adapter items as a horizontally scrolling strip of columns, each holding itemsPerColumn
 * controls, and reuses a fixed pool of controls as columns scroll in and out. onUpdate does all
 * the work once per frame. It first applies adapter changes, rebuilding the pool when its size
 * must change. It then moves targetIndex one column per scroll request and calls animateScroll.
 * animateScroll slides scrollIndex toward targetIndex, calls updateVisibleRange to bind and unbind
 * pool slots, and places each control using curves for alpha, depth and scale. Scroll, touch and
 * markItemChanged calls only set flags or queue indexes under pendingLock, so their effect shows
 * on the next onUpdate.
 */
package in.bravebex.common.controls.menus;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import in.bravebex.common.controls.Control;
import in.bravebex.common.controls.FrameLayout;
import in.bravebex.common.controls.OnControlFocus;
import in.bravebex.common.controls.OnControlTouch;
import in.bravebex.common.framework.ResourcesManager;
import in.bravebex.common.framework.TouchInfo;
import in.bravebex.common.framework.Utilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

public class AbstractColumnsMenuControl<T extends Control> extends FrameLayout implements OnControlTouch {
    protected static final String TAG = AbstractColumnsMenuControl.class.getSimpleName();

    // rendering

    private float columnStep = 5;
    /**
     * rowStep is the vertical pitch between rows at row scale 1. Controls are created at
     * columnStep - itemMargin by rowStep - itemMargin, so itemMargin is the gap left between
     * neighbours.
     */
    private float rowStep = 6;
    private float itemMargin = 0.5f;

    /**
     * Each curve gives values at the matching positions in columnPositionCurve, running from the
     * left edge (0) through the centre (0.5) to the right edge (1). The scale curve is used as
     * alpha, so edge columns fade to 0. The offset curve is used as depth: 0 at the centre and 4
     * at the edges.
     */
    private float[] columnScaleCurve = new float[] { 0, 0.65f, 1, 0.65f, 0 };
    private float[] columnOffsetCurve = new float[] { 4,     3, 0,    3, 4 };
    private float[] columnPositionCurve = new float[] { 0, 0, 0.5f, 1, 1 };

    /**
     * Row scale is 1 at the centre and 0.8 at the inner bounds, which shrinks both item scale and
     * row spacing in side columns.
     */
    private float[] rowScaleCurve = new float[] { 0.8f, 1f, 0.8f };
    private float[] rowPositionCurve = new float[] { 0f, 0.5f, 1f };

    // adapter

    private AbstractMenuAdapter<T> adapter = null;
    /**
     * adapterChanged makes the next onUpdate reread the adapter's shape. contentChanged makes it
     * run the scroll and rebind step even when nothing is moving.
     */
    private boolean adapterChanged = false;
    private boolean contentChanged = false;

    // data

    private int targetIndex = 0;
    /**
     * Column that is centred or being slid to the centre. -1 means nothing is laid out yet, and
     * the next animateScroll starts from column 0.
     */
    protected int scrollIndex = -1;
    /**
     * Half-open range [first, last) of columns bound to the pool. -1 means no column is bound, so
     * updateVisibleRange binds from scratch.
     */
    private int firstVisibleColumn = -1;
    private int lastVisibleColumn = -1;

    /**
     * Added to the scale of the single focused control.
     */
    private float focusScale = 0.05f;
    /**
     * Horizontal distance still to slide, in layout units; its sign tells which side of centre
     * scrollIndex currently sits. scrollSpeed is in units per second.
     */
    private float scrollOffset = 0;
    private float scrollSpeed = 13;

    private int itemsPerColumn = 0;
    private int visibleColumns = 0;
    private int columnCount = 0;
    private int minColumnCount = 0;

    /**
     * Control pool, kept in an order where slot 0 holds the first item of firstVisibleColumn.
     * updateVisibleRange rotates the list instead of moving bindings between slots.
     */
    private ArrayList<T> itemControls = null;
    /**
     * Item indexes marked changed but not yet rebound, guarded by pendingLock. Every bind of an
     * index removes it from the set.
     */
    private HashSet<Integer> pendingIndexes = new HashSet<Integer>();
    private final Object pendingLock = new Object();
    /**
     * One-column step asked for by scrollNext or scrollPrevious. The next onUpdate applies it and
     * resets it to 0, so several calls in one frame move only one column.
     */
    private int scrollDirection = 0;

    // interaction

    private Control focusedControl = null;
    /**
     * Only one control carries the focus boost at a time. A focus that arrives while another
     * control holds it is ignored, and blur removes the boost only from the holder. A focusScale
     * of 0 disables the boost.
     */
    private OnControlFocus focusListener = new OnControlFocus() {
        @Override
        public void onFocus(Control control) {
            if (focusedControl == null && focusScale != 0) {
                focusedControl = control;
                control.setScale(control.getScale() + focusScale);
            }
        }

        @Override
        public void onBlur(Control control) {
            if (focusedControl == control) {
                focusedControl = null;
                control.setScale(control.getScale() - focusScale);
            }
        }
    };

    public AbstractColumnsMenuControl(ResourcesManager resourcesManager) {
        super(resourcesManager);
    }

    /**
     * Advances the slide by delta milliseconds and lays out the pool when anything moved or force
     * is set. Once the offset reaches 0 it returns the milliseconds left unused, so onUpdate can
     * spend them on the next column. The first call starts scrollIndex at 0 with the strip pushed
     * visibleMax columns to the right, so the strip slides in.
     */
    private long animateScroll(long delta, boolean force) {
        boolean update = false;
        long time = 0;

        if (scrollIndex == -1) {
            scrollIndex = 0;
            // visibleMax is the number of columns from the centre to either edge, rounded up: 5
            // visible columns give 3.
            int visibleMax = (visibleColumns + 1) / 2;
            scrollOffset = columnStep * visibleMax;
            updateVisibleRange(0, visibleMax);
            update = true;
        } else if (force || scrollIndex != targetIndex || scrollOffset != 0) {
            // A new column step starts only after the previous slide has finished. Stepping
            // scrollIndex and setting the offset to one columnStep the other way leaves every
            // control where it was, so the controls then glide to the new centre. For example,
            // moving from column 2 to 3 puts column 3 one columnStep right of centre, exactly
            // where it already stood.
            if (scrollOffset == 0) {
                if (targetIndex > scrollIndex) {
                    scrollIndex += 1;
                    scrollOffset = columnStep;
                } else if (targetIndex < scrollIndex) {
                    scrollIndex -= 1;
                    scrollOffset = -columnStep;
                }
                int visibleMax = (visibleColumns + 1) / 2;
                // The bound range is visibleMax columns on either side of scrollIndex, clipped to
                // [0, columnCount).
                updateVisibleRange(Math.max(0, scrollIndex - visibleMax), Math.min(columnCount, scrollIndex + visibleMax));
            }
            // Example: delta 100 at scrollSpeed 13 gives a step of 1.3. With 1.0 left to slide,
            // the offset hits 0 and (1.3 - 1.0) * 1000 / 13 = 23 ms are returned.
            float scrollStep = ((float)delta / 1000) * scrollSpeed;
            float distance = Math.abs(scrollOffset);
            if (distance == scrollStep) {
                scrollOffset = 0;
                update = true;
            } else if (distance < scrollStep) {
                scrollOffset = 0;
                // time left over after the offset is consumed
                time = (int)((scrollStep - distance) * 1000 / scrollSpeed);
                update = true;
            } else {
                scrollOffset = scrollOffset + (scrollOffset > 0 ? -scrollStep : scrollStep);
                update = true;
            }
        }

        if (force || update) {
            final float halfWidth = getWidth() / 2;
            final float halfHeight = getHeight() / 2;
            float leftBound = columnStep / 2;
            float rightBound = getWidth() - columnStep / 2;
            // When the view is too narrow for both bounds, the inner range is sized from
            // visibleColumns instead. With columnStep 5 and 5 visible columns, rightBound becomes
            // 22.5.
            if (leftBound >= rightBound) {
                rightBound = (columnStep - 0.5f) * visibleColumns;
            }
            float leftEffectBound = leftBound - columnStep;
            float rightEffectBound = rightBound + columnStep;

            // k runs from 0 to last - first inclusive, one column past the half-open bound range.
            // p counts pool slots across columns, in the slot order kept by updateVisibleRange.
            for (int k = 0, kl = lastVisibleColumn - firstVisibleColumn, p = 0; k <= kl; ++k) {
                // scrollIndex sits at halfWidth plus the remaining offset, and every other column
                // is one columnStep further away per column of distance.
                float cx = halfWidth + scrollOffset + (k + firstVisibleColumn - scrollIndex) * columnStep;
                // innerPosition spans the inner bounds and drives the row scale. outerPosition
                // spans one extra column on each side, so alpha and depth reach the curve ends
                // only outside the view.
                float innerPosition = Math.min(1, Math.max(0, Utilities.remap(cx, leftBound, rightBound, 0, 1)));
                float outerPosition = Math.min(1, Math.max(0, Utilities.remap(cx, leftEffectBound, rightEffectBound, 0, 1)));

                float columnScale = Utilities.interpolate(columnScaleCurve, columnPositionCurve, outerPosition);
                float columnOffset = Utilities.interpolate(columnOffsetCurve, columnPositionCurve, outerPosition);
                float rowScale = Utilities.interpolate(rowScaleCurve, rowPositionCurve, innerPosition);
                float rowStep = this.rowStep * rowScale;
                // Centres the column vertically. Three items with rowStep 6 start at halfHeight - 9
                // and sit at halfHeight - 6, halfHeight and halfHeight + 6.
                float startY = halfHeight - itemsPerColumn * rowStep / 2;

                for (int i = 0; i < itemsPerColumn; ++i, ++p) {
                    T control = itemControls.get(p);
                    control.setPosition(cx, startY + (i + 0.5f) * rowStep, columnOffset);
                    control.setAlpha(columnScale);
                    // Scale is recomputed from rowScale on every layout, so the focus boost must
                    // be added again here rather than kept from onFocus.
                    control.setScale(rowScale + (control == focusedControl ? focusScale : 0));
                }
            }
        }

        return time;
    }

    /**
     * Moves the pool's bindings from the old [firstVisibleColumn, lastVisibleColumn) to
     * [viewStart, viewEnd) and records the new range. With no old range, each slot is bound or
     * unbound from scratch, starting at the first item of scrollIndex. Otherwise only columns
     * entering or leaving are touched. Right-end changes come first, measured from the old start.
     * Left-end changes follow and rotate the list so slot 0 stays the first item of viewStart.
     */
    private void updateVisibleRange(int viewStart, int viewEnd) {
        if (firstVisibleColumn == -1 || lastVisibleColumn == -1) {
            int visibleCount = viewEnd - viewStart;
            int count = adapter.getCount();
            int position = scrollIndex * itemsPerColumn;
            for (int i = 0, il = visibleColumns + 2, p = 0; i < il; ++i) {
                for (int j = 0; j < itemsPerColumn; ++j, ++p) {
                    T control = itemControls.get(p);
                    // Slots beyond the bound columns or past the last item are unbound. If the
                    // focus holder is among them, it is dropped.
                    if (i < visibleCount && position + p < count) {
                        control.setOnFocusListener(focusListener);
                        control.setOnTouchListener(this);
                        adapter.bindControl(control, position + p);
                        synchronized (pendingLock) {
                            pendingIndexes.remove(position + p);
                        }
                    } else {
                        control.setOnFocusListener(null);
                        control.setOnTouchListener(null);
                        if (control == focusedControl) {
                            focusedControl = null;
                        }
                        adapter.unbindControl(control);
                    }
                }
            }
        } else {
            // countDiff counts columns gained (positive) or lost (negative) at the right end;
            // position does the same for the left end. Scrolling from [0,6) to [1,7) gives
            // countDiff 1 and position 1. Column 6 is bound into the slots after the current ones,
            // then column 0's slots are unbound and rotated to the back.
            int countDiff = viewEnd - lastVisibleColumn;
            int position = viewStart - firstVisibleColumn;
            int count = adapter.getCount();
            if (countDiff > 0) {
                int k = (lastVisibleColumn - firstVisibleColumn) * itemsPerColumn;
                int p = 0;
                for (int i = 0; i < countDiff; ++i) {
                    int s = (lastVisibleColumn + i) * itemsPerColumn;
                    for (int j = 0; j < itemsPerColumn; ++j, ++p) {
                        T control = itemControls.get(k + p);
                        // The last column may be partial, so slots after the final item are left
                        // as they were.
                        if (s + j >= count) {
                            break;
                        }
                        control.setOnFocusListener(focusListener);
                        control.setOnTouchListener(this);
                        adapter.bindControl(control, s + j);
                        synchronized (pendingLock) {
                            pendingIndexes.remove(s + j);
                        }
                    }
                }
            } else if (countDiff < 0) {
                countDiff = -countDiff;
                int k = (lastVisibleColumn - firstVisibleColumn) * itemsPerColumn;
                // Lost right-hand columns are unbound from the last bound slot backwards.
                int p = k - 1;
                for (int i = 0; i < countDiff; ++i) {
                    for (int j = 0; j < itemsPerColumn; ++j, --p) {
                        T control = itemControls.get(p);
                        control.setOnFocusListener(null);
                        control.setOnTouchListener(null);
                        adapter.unbindControl(control);
                    }
                }
            }
            if (position < 0) {
                position = -position;
                // Rotating right by whole columns brings the spare slots at the tail to the front,
                // where the entering left columns are then bound.
                Collections.rotate(itemControls, itemsPerColumn * position);
                int p = 0;
                for (int i = 0; i < position; ++i) {
                    int s = (viewStart + i) * itemsPerColumn;
                    for (int j = 0; j < itemsPerColumn; ++j, ++p) {
                        T control = itemControls.get(p);
                        if (s + j >= count) {
                            break;
                        }
                        control.setOnFocusListener(focusListener);
                        control.setOnTouchListener(this);
                        adapter.bindControl(control, s + j);
                        synchronized (pendingLock) {
                            pendingIndexes.remove(s + j);
                        }
                    }
                }
            } else if (position > 0) {
                int p = 0;
                for (int i = 0; i < position; ++i) {
                    for (int j = 0; j < itemsPerColumn; ++j, ++p) {
                        T control = itemControls.get(p);
                        control.setOnFocusListener(null);
                        control.setOnTouchListener(null);
                        adapter.unbindControl(control);
                    }
                }
                // Unbinding comes before the rotation because the leaving columns are still at the
                // front. After rotating, their slots sit at the tail as spares.
                Collections.rotate(itemControls, -position * itemsPerColumn);
            }
        }
        firstVisibleColumn = viewStart;
        lastVisibleColumn = viewEnd;
    }

    public int getScrollIndex() {
        return scrollIndex;
    }

    /**
     * Only records the request; targetIndex changes on the next onUpdate. A request past the last
     * column is dropped.
     */
    public void scrollNext() {
        if (targetIndex + 1 < columnCount) {
            scrollDirection = 1;
            contentChanged = true;
        }
    }

    public void scrollPrevious() {
        if (targetIndex > 0) {
            scrollDirection = -1;
            contentChanged = true;
        }
    }

    /**
     * Use this when the same adapter changes shape or count, because setAdapter flags only a
     * different instance.
     */
    public void markAdapterChanged() {
        adapterChanged = true;
    }

    /**
     * Ignores the request until scrollIndex has reached targetIndex, so held input moves one
     * column at a time.
     */
    public void scrollPreviousIfFocused() {
        if (getTargetIndex() == getScrollIndex()) scrollPrevious();
    }

    public void scrollNextIfFocused() {
        if (getTargetIndex() == getScrollIndex()) scrollNext();
    }

    @Override
    public void onUpdate(long delta) {
        super.onUpdate(delta);
        if (adapter == null) {
            return;
        }
        boolean forceUpdate = false;
        // Rereads the adapter's layout. The pool is rebuilt only when its required size changes,
        // which also resets scrolling. With the same pool size and no items, every slot is unbound
        // and scrolling is reset. Otherwise bindings and scroll position are kept and then
        // refreshed by the forced pass below.
        if (adapterChanged) {
            adapterChanged = false;
            itemsPerColumn = adapter.getItemsPerColumn();
            visibleColumns = adapter.getVisibleColumnCount();

            columnScaleCurve = new float[] { 0, 0.65f, 1, 0.65f, 0 };

            // The inner curve points sit b in from each edge; with 5 visible columns, b is 1/7.
            float b = 1f / (visibleColumns + 2);
            columnPositionCurve = new float[] { 0, b, 0.5f, 1 - b, 1};

            // Ceiling division: 10 items at 3 per column give 4 columns.
            columnCount = (adapter.getCount() + itemsPerColumn - 1) / itemsPerColumn;

            // Holds one spare column on each side beyond the visible ones; minColumnCount can only
            // raise this.
            int newMinCount = Math.max(minColumnCount, (visibleColumns + 2) * itemsPerColumn);
            if (itemControls == null || itemControls.size() != newMinCount) {
                if (itemControls != null) {
                    for (T control : itemControls) {
                        if (control == focusedControl) {
                            focusedControl = null;
                        }
                        adapter.releaseControl(control);
                        removeChild(control);
                    }
                }
                itemControls = new ArrayList<>();
                for (int i = 0; i < newMinCount; ++i) {
                    T control = adapter.createControl(columnStep - itemMargin, rowStep - itemMargin);
                    control.setDisableWhenTransparent(true);
                    control.setAlpha(0);
                    addChild(control);
                    itemControls.add(control);
                }
                // The new controls hold nothing yet, so binding starts over from the first column.
                targetIndex = 0;
                scrollIndex = -1;
                firstVisibleColumn = -1;
                lastVisibleColumn = -1;
            } else if (adapter.getCount() == 0) {
                for (T control : itemControls) {
                    control.setOnFocusListener(null);
                    control.setOnTouchListener(null);
                    focusedControl = null;
                    adapter.unbindControl(control);
                }
                synchronized (pendingLock) {
                    pendingIndexes.clear();
                }
                targetIndex = 0;
                scrollIndex = -1;
                firstVisibleColumn = -1;
                lastVisibleColumn = -1;
                this.scrollOffset = 0;
            }
            forceUpdate = true;
            contentChanged = adapter.getCount() > 0;
        }
        // Runs when content was flagged or a slide is still under way. The scrollIndex >= 0 test
        // keeps a strip that has not started idle until content arrives.
        if (contentChanged || scrollIndex >= 0 && (targetIndex != scrollIndex || this.scrollOffset != 0)) {
            if (scrollDirection == 1 && targetIndex + 1 < columnCount) {
                targetIndex += 1;
            } else if (scrollDirection == -1 && targetIndex > 0) {
                targetIndex -= 1;
            }
            scrollDirection = 0;

            if (columnCount > 0) {
                // delta is capped at one second. The first call, with 0, only initialises or
                // relays out. The loop then spends leftover time on further columns, so a long
                // frame can cross several columns at once.
                delta = Math.min(1000, delta);
                animateScroll(0, forceUpdate);
                do {
                    long nextDelta = animateScroll(delta, false);
                    if (nextDelta <= 0) {
                        break;
                    }
                    delta = nextDelta;
                } while (true);
            }

            // After an adapter change, every item in the bound range is rebound to its slot, where
            // slot = index - firstVisibleColumn * itemsPerColumn. For example, with 3 items per
            // column and first column 2, item 7 goes to slot 1.
            if (forceUpdate && firstVisibleColumn < lastVisibleColumn) {
                for (int i = 0, l = adapter.getCount(); i < l; ++i) {
                    int column = i / itemsPerColumn;
                    if (column < firstVisibleColumn || column >= lastVisibleColumn) {
                        continue;
                    }
                    int p = i - firstVisibleColumn * itemsPerColumn;
                    if (p >= 0 && p < itemControls.size()) {
                        T control = itemControls.get(p);
                        adapter.bindControl(control, i);
                    }
                }
            }

            synchronized (pendingLock) {
                // Cleared under the lock, so an index marked after the flush keeps its flag.
                contentChanged = false;
                // Only indexes in the bound range are rebound here. The rest are dropped, because
                // updateVisibleRange binds a column when it enters the range.
                if (!pendingIndexes.isEmpty()) {
                    for (Integer index : pendingIndexes) {
                        int column = index / itemsPerColumn;
                        if (column < firstVisibleColumn || column >= lastVisibleColumn) {
                            continue;
                        }
                        int p = index - firstVisibleColumn * itemsPerColumn;
                        if (p < 0 || p >= itemControls.size()) {
                            continue;
                        }
                        T control = itemControls.get(p);
                        adapter.bindControl(control, index);
                    }
                    pendingIndexes.clear();
                }
            }
        }
    }

    /**
     * Takes effect on the next onUpdate.
     */
    public void setAdapter(AbstractMenuAdapter<T> adapter) {
        if (this.adapter != adapter) {
            adapterChanged = true;
        }
        this.adapter = adapter;
    }

    /**
     * Replaces the depth curve, which is read against columnPositionCurve. Unlike the alpha curve,
     * onUpdate does not reset it.
     */
    public void setColumnOffsets(float[] columnOffsets) {
        columnOffsetCurve = columnOffsets;
    }

    @Override
    public boolean onTouch(@NonNull TouchInfo info, @Nullable Control control) {
        // Touches of any other type go to the superclass, and type 6 is always consumed. With
        // action 2, more than 300 after the down time, a relative x of at most 0.3 scrolls back
        // and one of at least 0.7 scrolls forward.
        if (info.getType() == 6) {
            if (info.getAction() == 2) {
                if (info.getEventTime() - info.getDownTime() > 300) {
                    float offsetX = info.getRelativeX() - 0.5f;
                    if (offsetX <= -0.2f) {
                        scrollPreviousIfFocused();
                    } else if (offsetX >= 0.2f) {
                        scrollNextIfFocused();
                    }
                }
            }

            return true;
        } else {
            return super.onTouch(info, control);
        }
    }

    /**
     * The index and contentChanged are set together under pendingLock. onUpdate clears
     * contentChanged under the same lock before flushing, so a mark made during a flush is kept
     * for the next frame.
     */
    public void markItemChanged(int index) {
        synchronized (pendingLock) {
            pendingIndexes.add(index);
            contentChanged = true;
        }
    }

    public int getTargetIndex() {
        return targetIndex;
    }
}
