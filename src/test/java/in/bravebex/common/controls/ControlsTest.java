/*
 * Robolectric tests of the controls: binding and pooling in the columns menu while it scrolls,
 * paging and the empty state of the grid menu, selection in the group menu, the scene's focus and
 * click routing, and the keyboard. The shared seen list collects whatever the scene and each
 * test's listeners report. Each test compares it in order against the expected sequence.
 */
package in.bravebex.common.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import in.bravebex.common.controls.menus.AbstractColumnsMenuControl;
import in.bravebex.common.controls.menus.AbstractMenuAdapter;
import in.bravebex.common.controls.menus.GridMenuControl;
import in.bravebex.common.controls.menus.GroupMenu;
import in.bravebex.common.controls.menus.GroupMenuAdapter;
import in.bravebex.common.controls.menus.MenuAdapter;
import in.bravebex.common.framework.ResourcesManager;
import in.bravebex.common.framework.Scene;
import in.bravebex.common.framework.SoundManager;
import in.bravebex.common.framework.TouchInfo;
import in.bravebex.video.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
    private final ResourcesManager rm = new ResourcesManager(RuntimeEnvironment.getApplication());
    private final List<Object> seen = new ArrayList<>();
    /**
     * Scene without scene or sound manager. Its handleClick logs "scene" when the click has no
     * control, otherwise the control, and reports the click as handled.
     */
    private final Scene scene = new Scene(null, rm, null) {
        @Override
        public boolean handleClick(Control control) {
            seen.add(control == null ? "scene" : control);
            return true;
        }
    };

    /**
     * A 2 by 2 control at (x, y). The tests focus at x + 1, y = 1, which falls inside just the
     * intended box.
     */
    private static Control box(float x, float y) {
        Control c = new Control();
        c.setPosition(x, y, 0);
        c.setSize(2, 2);
        return c;
    }

    /**
     * Calls onUpdate(100) repeatedly so scrolling and binding advance over several frames; the
     * tests use 20 calls to let them settle.
     */
    private static void update(Control c, int times) {
        for (int i = 0; i < times; ++i) {
            c.onUpdate(100);
        }
    }

    @Test
    public void columnsMenuBindsVisibleColumnsScrollsAndRebindsChangedItems() {
        final List<Integer> binds = new ArrayList<>();
        AbstractColumnsMenuControl<Control> menu = new AbstractColumnsMenuControl<>(rm);
        menu.setAdapter(new AbstractMenuAdapter<Control>() {
            public int getCount() { return 12; }
            public int getVisibleColumnCount() { return 5; }
            public int getItemsPerColumn() { return 2; }
            public Control createControl(float w, float h) { return box(0, 0); }
            public void bindControl(Control c, int position) { binds.add(position); }
            public void unbindControl(Control c) { }
        });
        menu.onCreate();
        update(menu, 20);
        // With 12 items, 2 per column and scroll index 0, exactly items 0 to 5 (columns 0 to 2)
        // are bound.
        assertEquals(new TreeSet<>(Arrays.asList(0, 1, 2, 3, 4, 5)), new TreeSet<>(binds));
        assertEquals(0, menu.getScrollIndex());

        binds.clear();
        // Two scrollNext calls before an update move the target by one column only, as the next
        // assertion checks.
        menu.scrollNext();
        menu.scrollNext();
        update(menu, 1);
        assertEquals(1, menu.getTargetIndex());
        update(menu, 20);
        assertEquals(1, menu.getScrollIndex());
        // At scroll index 1, only column 3 (items 6 and 7) is newly bound. Columns already bound
        // are not bound again.
        assertEquals(Arrays.asList(6, 7), binds);

        binds.clear();
        // Item 11 is not bound at this scroll position, so only item 3 is rebound on the next
        // update.
        menu.markItemChanged(3);
        menu.markItemChanged(11);
        update(menu, 1);
        assertEquals(Arrays.asList(3), binds);
    }

    /** Items of the columns menu; the bound map holds what each pooled control shows now. */
    private static class Columns extends AbstractMenuAdapter<Control> {
        final Map<Control, Integer> bound = new HashMap<>();
        final int count;
        final int perColumn;

        Columns(int count, int perColumn) {
            this.count = count;
            this.perColumn = perColumn;
        }

        public int getCount() { return count; }
        public int getVisibleColumnCount() { return 5; }
        public int getItemsPerColumn() { return perColumn; }
        public Control createControl(float w, float h) { return box(0, 0); }
        public void bindControl(Control c, int position) { bound.put(c, position); }
        public void unbindControl(Control c) { bound.remove(c); }

        /**
         * Asserts that the bound items are exactly from..to-1, whichever pooled control shows
         * each. Unbinding must have removed a control from the map.
         */
        void shown(int from, int to) {
            TreeSet<Integer> items = new TreeSet<>();
            for (int i = from; i < to; ++i) {
                items.add(i);
            }
            assertEquals(items, new TreeSet<>(bound.values()));
        }
    }

    @Test
    public void columnsMenuUnbindsColumnsLeavingOnTheRightAndStartsAnewPoolAtTheFirstColumn() {
        AbstractColumnsMenuControl<Control> menu = new AbstractColumnsMenuControl<>(rm);
        Columns columns = new Columns(20, 2);
        menu.setAdapter(columns);
        menu.onCreate();
        update(menu, 20);
        for (int i = 0; i < 5; ++i) {
            menu.scrollNext();
            update(menu, 20);
        }
        // column 5 is centred and columns 2 to 7 are in the window; back by one drops column 7
        columns.shown(4, 16);
        menu.scrollPrevious();
        update(menu, 20);
        assertEquals(4, menu.getScrollIndex());
        columns.shown(2, 14);

        // three items a column make a larger pool, which starts over at column 0
        Columns other = new Columns(20, 3);
        menu.setAdapter(other);
        update(menu, 20);
        assertEquals(0, menu.getScrollIndex());
        other.shown(0, 9);
    }

    /**
     * The adapter records every control it creates in items and sets a bound control's uid to its
     * position. One onUpdate(16) then lays out the first page.
     */
    private GridMenuControl grid(final int count, final List<Control> items) {
        GridMenuControl grid = new GridMenuControl.Builder(new SoundManager(), rm)
                .build(R.drawable.prev_page, R.drawable.next_page, R.drawable.menu_select);
        grid.setSearchBox(new TextboxControl());
        grid.setAdapter(new MenuAdapter() {
            public int getItemCount() { return count; }
            public Control createControl() { Control c = new Control(); items.add(c); return c; }
            public void bindControl(Control c, int position) { c.setUid(position); }
        });
        grid.onCreate();
        grid.onUpdate(16);
        return grid;
    }

    /**
     * Uids of the visible pooled controls in creation order, space-separated. Hidden pool controls
     * are skipped.
     */
    private static String shown(List<Control> items) {
        StringBuilder s = new StringBuilder();
        for (Control c : items) {
            if (c.isVisible()) {
                s.append(c.getUid()).append(' ');
            }
        }
        return s.toString().trim();
    }

    @Test
    public void gridMenuPagesItemsWithPreviousAndNextButtons() {
        List<Control> items = new ArrayList<>();
        GridMenuControl grid = grid(10, items);
        List<Control> buttons = new ArrayList<>();
        for (Control c : grid.getChildren()) {
            if (c instanceof ButtonControl) {
                buttons.add(c);
            }
        }
        Control previous = buttons.get(0);
        Control next = buttons.get(1);
        // Ten items fill a first page of eight. Child 0 is the status box, which the empty-grid
        // test shows becoming visible, and it stays hidden here.
        assertEquals("0 1 2 3 4 5 6 7", shown(items));
        assertFalse(previous.isVisible());
        assertTrue(next.isVisible());
        assertFalse(grid.getChildren().get(0).isVisible());

        assertTrue(next.performClick());
        // The second page shows the remaining two items. The next button is hidden on the last
        // page, and previous becomes visible.
        assertEquals("8 9", shown(items));
        assertTrue(previous.isVisible());
        assertFalse(next.isVisible());

        assertTrue(previous.performClick());
        assertEquals("0 1 2 3 4 5 6 7", shown(items));
        assertFalse(previous.isVisible());
    }

    @Test
    public void gridMenuWithoutItemsShowsTheStatusBox() {
        List<Control> items = new ArrayList<>();
        GridMenuControl grid = grid(0, items);
        // With no items, the grid creates no control at all and shows the status box.
        assertTrue(grid.getChildren().get(0).isVisible());
        assertTrue(items.isEmpty());
    }

    @Test
    public void groupMenuSelectsTheShownItemOfTheClickedGroup() {
        GroupMenu menu = new GroupMenu.Builder(rm).build();
        menu.setAdapter(new GroupMenuAdapter() {
            public int getGroupCount() { return 3; }
            public int getItemCount(int group) { return group < 2 ? 2 : 1; }
            public Control createControl(int group, int item) { return new Control(); }
        });
        menu.setOnControlSelect(new OnControlSelect() {
            public void onSelect(Control control) { seen.add(control.getUid()); }
        });
        menu.setSelection(0, 1);
        scene.addControl(menu);
        scene.onCreate();
        // slots are 2.5 wide, 3 apart: group g spans x 3g .. 3g + 2.5
        float[] xs = { 1, 4, 4, 7 };
        for (int i = 0; i < xs.length; ++i) {
            if (i == 2) {
                menu.setSelection(1, 1);
            }
            scene.focusAt(xs[i], 1);
            scene.click();
        }
        // Clicks at x 1 and 4 hit groups 0 and 1, and x 7 hits group 2. Each click reports the uid
        // of its group's shown item, and the expected uids fit group * 100 + item. Group 0 shows
        // item 1 (selected before onCreate). Group 1 gives 100 and then, after setSelection(1, 1),
        // 101. Group 2's only item gives 200.
        assertEquals(Arrays.<Object>asList(1L, 100L, 101L, 200L), seen);
    }

    @Test
    public void sceneRoutesClicksAndTouchesToTheFocusedControl() {
        final List<Object> touches = new ArrayList<>();
        Control clickable = box(0, 0);
        clickable.setOnClickListener(new OnControlClick() {
            public void onClick(Control control) { seen.add("control"); }
        });
        clickable.setOnTouchListener(new OnControlTouch() {
            public boolean onTouch(TouchInfo info, Control control) { return touches.add(info); }
        });
        Control plain = box(5, 0);
        Control hidden = box(10, 0);
        hidden.setVisible(false);
        Control unclickable = box(15, 0);
        unclickable.setClickable(false);
        Control transparent = box(20, 0);
        transparent.setAlpha(0);
        transparent.setDisableWhenTransparent(true);
        for (Control c : Arrays.asList(clickable, plain, hidden, unclickable, transparent)) {
            scene.addControl(c);
        }
        scene.onCreate();

        // The hidden box, the non-clickable box and the fully transparent box with
        // disable-when-transparent all refuse focus. Nothing is focused afterwards, so the next
        // click reaches the scene as "scene".
        for (float x : new float[] { 11, 16, 21 }) {
            scene.focusAt(x, 1);
            assertNull(scene.getFocusedControl());
        }
        scene.click();
        scene.focusAt(6, 1);
        // The plain box has no click listener, so its click reaches the scene's handleClick with
        // the box itself.
        scene.click();
        scene.focusAt(1, 1);
        assertSame(clickable, scene.getFocusedControl());
        scene.click();
        assertEquals(Arrays.<Object>asList("scene", plain, "control"), seen);

        // The touch goes to the focused control's touch listener. The listener records it and
        // returns true, and scene.touch passes that true back.
        TouchInfo swipe = new TouchInfo(6, 2, 0, 500, 0.9f);
        assertTrue(scene.touch(swipe));
        assertEquals(Arrays.<Object>asList(swipe), touches);
    }

    /**
     * Every call builds a new keyboard under the same preference key, which is how the test's
     * second keyboard can read back the text the first one entered.
     */
    private KeyboardControl keyboard() {
        KeyboardControl keyboard = new KeyboardControl(rm);
        keyboard.setSize(30, 20);
        keyboard.setPreferenceKey("search_text");
        keyboard.setKeyboardListener(new KeyboardControl.OnKeyboardListener() {
            public void onTextEntered(String text) { seen.add(text); }
        });
        keyboard.onCreate();
        return keyboard;
    }

    @Test
    public void keyboardEntersTypedTextAndRemembersIt() {
        KeyboardControl keyboard = keyboard();
        // Keys are matched by label among interactive children. DEL drops the last letter, so c,
        // a, t, DEL leaves "ca", and OK passes it to the listener.
        for (String label : new String[] { "c", "a", "t", "DEL", "OK" }) {
            for (Control c : keyboard.getChildren()) {
                if (c.isInteractive() && label.equals(((TextboxControl) c).getText())) {
                    c.performClick();
                }
            }
        }
        assertEquals(Arrays.<Object>asList("ca"), seen);
        assertEquals("ca", keyboard().getText());
    }
}
