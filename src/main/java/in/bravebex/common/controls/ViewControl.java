package in.bravebex.common.controls;

import android.graphics.Canvas;
import android.view.View;

import in.bravebex.common.framework.ResourcesManager;

/**
 * Shows an Android view: invalidate() draws it into the control's bitmap at its content size, 40
 * pixels per unit. invalidate() may be called from the update thread only.
 */
public class ViewControl extends ImageControl {
    private static final float PIXELS_PER_UNIT = 40;

    private View view = null;
    private float contentWidth = 0;
    private float contentHeight = 0;

    public ViewControl(ResourcesManager resourcesManager) {
    }

    public void setView(View view) {
        this.view = view;
    }

    /**
     * The size the view is laid out at; the control takes the same size.
     */
    public void setContentSize(float width, float height) {
        contentWidth = width;
        contentHeight = height;
        setSize(width, height);
    }

    public View findViewById(int id) {
        return view != null ? view.findViewById(id) : null;
    }

    @Override
    public void invalidate() {
        int width = Math.round(contentWidth * PIXELS_PER_UNIT);
        int height = Math.round(contentHeight * PIXELS_PER_UNIT);
        if (view == null || width <= 0 || height <= 0) {
            return;
        }
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        view.draw(new Canvas(getDrawingBitmap(width, height)));
    }
}
