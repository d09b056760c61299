/*
 * Lays out adapter items as a paged grid of cells curved around a cylinder of radius `radius`,
 * with previous, extra and next buttons on an arc below it. An optional background follows
 * whichever control has focus. requestLayout and onCreate only set layoutPending; the next
 * onUpdate then calls populatePage(true), which resets to page 0 and rebuilds. The page buttons
 * instead call populatePage(false) to show another page. The adapter makes cell controls the first
 * time their page is shown, and they stay cached and hidden while off page. The buttons and
 * background must be set before onCreate, which adds them as children.
 */
package in.bravebex.common.controls.menus;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import in.bravebex.common.controls.ButtonControl;
import in.bravebex.common.controls.Control;
import in.bravebex.common.controls.FrameLayout;
import in.bravebex.common.controls.ImageControl;
import in.bravebex.common.controls.OnControlClick;
import in.bravebex.common.controls.OnControlFocus;
import in.bravebex.common.controls.TextboxControl;
import in.bravebex.common.framework.ResourcesManager;
import in.bravebex.common.framework.SceneManager;
import in.bravebex.common.framework.SoundManager;

import java.util.ArrayList;
import java.util.Arrays;

@Deprecated
public class GridMenuControl extends FrameLayout implements OnControlFocus {
    private float buttonSize = 3;
    private float buttonSpacing = 2;
    private float focusOffset = 1;

    /**
     * cellWidth + cellSpacingX is the arc length between column centres, and cellHeight +
     * cellSpacingY the pitch between rows; both are capped just below the diameter.
     */
    private float cellWidth = 50;
    private float cellHeight = 15;
    private float cellSpacingY = 3;
    private float cellSpacingX = 5;

    /**
     * radiusPadding is added to buttonSpacing to give the arc length between button centres.
     */
    private float radiusPadding = 1;
    private int columns = 4;
    private int rows = 2;

    /**
     * y of the button row, set by populatePage either below the grid or below the search box.
     */
    private float contentOffset = 0;
    private int currentPage = 0;
    private int pageCount = 0;

    private MenuAdapter adapter = null;
    private Control[] pageControls = null;

    private TextboxControl searchBox = null;
    private ButtonControl previousButton = null;
    private ButtonControl nextButton = null;
    private ArrayList<ButtonControl> extraButtons = new ArrayList<>();

    private Control background = null;
    private Control focusedControl = null;
    private boolean layoutPending = false;

    private float radius = 15;

    public GridMenuControl(SceneManager sceneManager, ResourcesManager resourcesManager, SoundManager soundManager) {
        super(sceneManager, resourcesManager, soundManager);

    }

    /**
     * Spreads previous, extras and next evenly along the arc, centred on angle 0 at x = width / 2,
     * and gives each button its angle as facing angle. With no extras, the two pager buttons sit
     * at minus and plus half a step. Both pager buttons must be set before this runs. A pager
     * button is hidden on the first or last page, and focus is dropped if it was on a button now
     * hidden.
     */
    private void layoutNavigationButtons() {
        int count = extraButtons.size() + 2;
        float w = getWidth() / 2;

        double angleStep = angleForDistance(Math.min(radius * 2 - 0.001f, buttonSpacing + radiusPadding));
        double angle = -angleStep * (count - 1) / 2;

        // x = sin(angle) * radius + w and z = cos(angle) * radius - radius put angle 0 at z = 0,
        // with other angles curving back to negative z.
        previousButton.setPosition((float) (Math.sin(angle) * radius) + w, contentOffset, (float) (Math.cos(angle) * radius) - radius);
        previousButton.setFacingAngle(angle);
        angle += angleStep;

        for (ButtonControl button : extraButtons) {
            float x = (float) (Math.sin(angle) * radius) + w;
            float z = (float) (Math.cos(angle) * radius) - radius;
            button.setVisible(true);
            button.setPosition(x, contentOffset, z);
            button.setFacingAngle(angle);

            angle += angleStep;
        }

        nextButton.setPosition((float) (Math.sin(angle) * radius) + w, contentOffset, (float) (Math.cos(angle) * radius) - radius);
        nextButton.setFacingAngle(angle);

        previousButton.setVisible(currentPage > 0);
        nextButton.setVisible(currentPage < pageCount - 1);

        if ((nextButton == focusedControl && !nextButton.isVisible()) || (previousButton == focusedControl && !previousButton.isVisible())) {
            focusedControl = null;
        }
    }

    /**
     * Arc length over radius gives the angle in radians: a distance of 3 on radius 15 gives 0.2.
     */
    private double angleForDistance(float distance) {
        return distance / radius;
    }

    /**
     * Shows currentPage. force resets to page 0 and removes all cell controls, so they are created
     * again. With no items, only the search box (if any) and the buttons are laid out. While the
     * grid is hidden, nothing more is laid out.
     */
    private void populatePage(boolean force) {
        if (force) {
            currentPage = 0;
            pageCount = 0;
            contentOffset = 0;
            clearPageControls();
        }
        if (adapter.getItemCount() == 0) {
            if (searchBox != null) {
                searchBox.setVisible(true);
                contentOffset = searchBox.getBottom() + buttonSpacing / 2 + radiusPadding;
            }
            layoutNavigationButtons();
            return;
        }
        if (searchBox != null) {
            searchBox.setVisible(false);
        }
        if (!isVisible()) {
            return;
        }

        int count = adapter.getItemCount();
        if (pageControls == null) {
            pageControls = new Control[count];
            currentPage = 0;
            // Ceiling division: 10 items on a 4 by 2 grid give 2 pages.
            pageCount = (count / (columns * rows)) + (count % (columns * rows) == 0 ? 0 : 1);
        }
        int pageStart = (columns * rows * currentPage);
        int pageColumns = Math.min(count - pageStart, columns);
        // With 2 items left and 4 columns, pageColumns is 2 and pageRows is 2, and visibleCount
        // below caps the cells at 2. count - pageStart stays above zero while currentPage is below
        // pageCount.
        int pageRows = Math.min((count - pageStart) / pageColumns + 1, rows);

        // With the defaults, windowWidth is capped from 55 to 29.999, which makes the angle step
        // about 2 radians.
        float maxCellSize = radius * 2 - 0.001f;
        float windowWidth = Math.min(maxCellSize, cellWidth + cellSpacingX);
        float windowHeight = Math.min(maxCellSize, cellHeight + cellSpacingY);
        double angleStep = angleForDistance(windowWidth);
        double startAngle = -angleStep * (pageColumns - 1) / 2;
        double angle = startAngle;
        // baseY centres all rows vertically, even on a last page with fewer rows.
        float baseY = getHeight() / 2 - (rows - 1) * windowHeight / 2;
        float w = getWidth() / 2;
        int visibleCount = Math.min(count - pageStart, pageRows * pageColumns);
        // cells are placed row by row on a circle of the given radius around the viewer
        for (int j = 0, row = 0, column = 0, index = pageStart; j < visibleCount; ++j, ++index) {
            Control control = pageControls[index];
            float x = (float) (Math.sin(angle) * radius) + w;
            float z = (float) (Math.cos(angle) * radius) - radius;
            if (control != null) {
                control.setVisible(true);
            } else {
                // Each control is created once per index, bound to that index and cached, so going
                // back to a page reuses its controls.
                control = adapter.createControl();
                adapter.bindControl(control, index);
                control.setVisible(true);
                control.setSize(cellWidth, cellHeight);
                control.setPivot(0.5f, 0.5f);
                control.setOnFocusListener(this);
                pageControls[index] = control;
                addChild(control);
            }
            control.setPosition(x, baseY, z);
            control.setFacingAngle(angle);
            // After pageColumns cells, the next row starts one windowHeight lower at the start
            // angle.
            ++column;
            if (column >= pageColumns) {
                ++row;
                column = 0;
                baseY += windowHeight;
                if (row >= pageRows) {
                    break;
                }
                angle = startAngle;
            } else {
                angle += angleStep;
            }
        }
        // Sets the button row one windowHeight below the y of the last grid row.
        contentOffset = (getHeight() - (rows - 1) * windowHeight) / 2 + windowHeight * rows;
        // Hides cached controls that belong to other pages.
        for (int i = 0; i < count; ++i) {
            if (i >= pageStart && i < pageStart + visibleCount) {
                continue;
            }
            Control control = pageControls[i];
            if (control != null) {
                control.setVisible(false);
            }
        }

        layoutNavigationButtons();
    }

    public void requestLayout() {
        layoutPending = true;
    }

    @Override
    public void onUpdate(long delta) {
        super.onUpdate(delta);
        // A pending layout always does a full reset to page 0.
        if (layoutPending) {
            layoutPending = false;
            populatePage(true);
        }
        // The background copies the focused control's position and rotation, 0.5 behind it on z.
        if (background != null) {
            if (focusedControl != null) {
                background.setPosition(focusedControl.getX(), focusedControl.getY(), focusedControl.getZ() - 0.5f);
                background.setRotation(focusedControl.getRotationX(), focusedControl.getRotationY());
                background.setVisible(true);
            } else {
                background.setVisible(false);
            }
        }
    }

    public void setPreviousButton(ButtonControl previousButton) {
        this.previousButton = previousButton;
    }

    /**
     * Replaces any earlier search box child and must not be null. The box stays hidden until
     * populatePage finds no items.
     */
    public void setSearchBox(TextboxControl searchBox) {
        if (this.searchBox != searchBox && this.searchBox != null) {
            removeChild(this.searchBox);
        }
        this.searchBox = searchBox;
        this.searchBox.setVisible(false);
        addChild(searchBox);
    }

    /**
     * Gives each item an empty slot. Nothing is shown until a layout runs, and that layout's reset
     * replaces this array and computes pageCount.
     */
    public void setAdapter(MenuAdapter adapter) {
        this.adapter = adapter;

        this.pageControls = new Control[adapter.getItemCount()];
        Arrays.fill(pageControls, null);
    }

    /**
     * Pager focus scale is 1 when the background marks focus and 1.2 otherwise. Page clicks go
     * through populatePage(false), which keeps cached controls. Setting layoutPending makes the
     * first onUpdate lay everything out.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        if (background != null) {
            background.setPosition(0, 0, 0);
            background.setPivot(0.5f, 0.5f);
            background.setSortIndex(10);
            background.setVisible(false);
            addChild(background);
        }
        if (previousButton != null) {
            previousButton.setFocusScale(background != null ? 1 : 1.2f);
            previousButton.setSize(buttonSpacing, buttonSpacing);
            previousButton.setPivot(0.5f, 0.5f);
            previousButton.setOnClickListener(new OnControlClick() {
                @Override
                public void onClick(Control control) {
                    if (currentPage > 0) {
                        currentPage -= 1;
                        populatePage(false);
                    }
                }
            });
            previousButton.setOnFocusListener(this);
            previousButton.setVisible(false);
            addChild(previousButton);
        }
        if (nextButton != null) {
            nextButton.setFocusScale(background == null ? 1.2f : 1);
            nextButton.setOnFocusListener(this);
            nextButton.setSize(buttonSpacing, buttonSpacing);
            nextButton.setPivot(0.5f, 0.5f);
            nextButton.setVisible(false);
            nextButton.setOnClickListener(new OnControlClick() {
                @Override
                public void onClick(Control control) {
                    if (currentPage < pageCount - 1) {
                        currentPage += 1;
                        populatePage(false);
                    }
                }
            });
            addChild(nextButton);
        }
        layoutPending = true;
    }

    public void setNextButton(ButtonControl nextButton) {
        this.nextButton = nextButton;
    }

    /**
     * The sound plays and the background resizes only when focus moves to a different control. The
     * background is made focusOffset wider and taller than the control.
     */
    @Override
    public void onFocus(Control control) {
        if (focusedControl != control) {
            focusedControl = control;
            if (background != null) {
                background.setSize(control.getWidth() + focusOffset, control.getHeight() + focusOffset);
            }
            getSoundManager().playSound(0);
        }
    }

    /**
     * Drops the pager buttons and cell array, so the buttons must be set again before another
     * onCreate.
     */
    @Override
    public void onRecycle() {
        super.onRecycle();
        nextButton = null;
        previousButton = null;
        pageControls = null;
    }

    public void setColumns(int columns) {
        this.columns = columns;
    }

    @Override
    public void onBlur(Control control) {
        if (focusedControl == control) {
            focusedControl = null;
        }
    }

    /**
     * Overridden to do nothing; the superclass version is not called.
     */
    @Override
    public void onDetach() {
    }

    public void setRows(int rows) {
        this.rows = rows;
    }

    @Override
    public void onDestroy() {
    }

    public void setCellSize(float cellWidth, float cellHeight) {
        this.cellWidth = cellWidth;
        this.cellHeight = cellHeight;
    }

    public void setCellSpacing(float cellSpacingX, float cellSpacingY) {
        this.cellSpacingX = cellSpacingX;
        this.cellSpacingY = cellSpacingY;
    }

    public void setButtonLayout(float buttonSpacing, float radiusPadding) {
        this.buttonSpacing = buttonSpacing;
        this.radiusPadding = radiusPadding;
    }

    public void setContentOffset(float contentOffset) {
        this.contentOffset = contentOffset;
    }

    /**
     * Sets only buttonSpacing, the same field setButtonLayout sets.
     */
    public void setPagerSpacing(float pagerSpacing) {
        this.buttonSpacing = pagerSpacing;
    }

    public void setBackground(Control background) {
        this.background = background;
    }
    /**
     * Removes every created cell from the children and drops the array. populatePage then
     * allocates a new array and recomputes pageCount.
     */
    public void clearPageControls() {
        if (pageControls != null) {
            for (Control control : pageControls) {
                if (control != null) {
                    removeChild(control);
                }
            }
            pageControls = null;
        }
    }

    /**
     * Builds a grid with no scene manager, decoding the pager and background images from resource
     * ids. Each Bitmap is recycled right after it is handed to its control.
     */
    public static class Builder {
        final SoundManager soundManager;
        final ResourcesManager resourcesManager;

        public Builder(SoundManager soundManager,
                       ResourcesManager resourcesManager) {
            this.soundManager = soundManager;
            this.resourcesManager = resourcesManager;
        }

        public GridMenuControl build(int previousButton, int nextButton, int backgroundImage) {
            GridMenuControl control = new GridMenuControl(null, resourcesManager, soundManager);
            {
                ButtonControl button = new ButtonControl();
                Bitmap bitmap = BitmapFactory.decodeResource(resourcesManager.getResources(), previousButton);
                button.setBitmaps(bitmap, null);
                bitmap.recycle();
                control.setPreviousButton(button);
            }
            {
                ButtonControl button = new ButtonControl();
                Bitmap bitmap = BitmapFactory.decodeResource(resourcesManager.getResources(), nextButton);
                button.setBitmaps(bitmap, null);
                bitmap.recycle();
                control.setNextButton(button);
            }
            {
                ImageControl backgroundControl = new ImageControl();
                Bitmap bitmap = BitmapFactory.decodeResource(resourcesManager.getResources(), backgroundImage);
                backgroundControl.setBitmap(bitmap);
                bitmap.recycle();

                control.setBackground(backgroundControl);
            }
            return control;
        }
    }
}
