/*
 * populate rebuilds every item control from the adapter, destroying the previous ones, and sizes
 * the menu to fit the slots in a row. It runs on creation and on each setAdapter after that. The
 * selection is kept per group in a sparse map, so it can be set before the groups exist and is
 * applied as they are built. All items of a group sit in the same slot, and only the selected one
 * is visible.
 */
package in.bravebex.common.controls.menus;

import android.util.SparseIntArray;

import in.bravebex.common.controls.Control;
import in.bravebex.common.controls.FrameLayout;
import in.bravebex.common.controls.OnControlClick;
import in.bravebex.common.controls.OnControlSelect;
import in.bravebex.common.framework.ResourcesManager;

import java.util.ArrayList;

/**
 * A row of slots, one per group; each slot shows the group's selected item. An item's uid is
 * group * 100 + item, and clicking it hands it to the select listener.
 */
public class GroupMenu extends FrameLayout implements OnControlClick {
    /**
     * Example: three groups make the menu 3 × 3.0 − 0.5 = 8.5 units wide.
     */
    private static final float SLOT_SIZE = 2.5f;
    private static final float SLOT_SPACING = 0.5f;

    private final ArrayList<Control[]> groups = new ArrayList<>();
    /**
     * A group with no stored entry reads 0 from SparseIntArray.get, so item 0 is shown by default.
     */
    private final SparseIntArray selection = new SparseIntArray();
    private GroupMenuAdapter adapter = null;
    private OnControlSelect selectListener = null;

    public static class Builder {
        private final ResourcesManager resourcesManager;

        public Builder(ResourcesManager resourcesManager) {
            this.resourcesManager = resourcesManager;
        }

        /**
         * The built menu has no adapter or listener yet; they are set on it afterwards.
         */
        public GroupMenu build() {
            return new GroupMenu(resourcesManager);
        }
    }

    protected GroupMenu(ResourcesManager resourcesManager) {
        super(resourcesManager);
    }

    public void setAdapter(GroupMenuAdapter adapter) {
        this.adapter = adapter;
        // Before creation, the adapter is only stored and onCreate builds the items.
        if (isCreated()) {
            populate();
        }
    }

    public void setOnControlSelect(OnControlSelect selectListener) {
        this.selectListener = selectListener;
    }

    /**
     * Shows the item of the group; before creation it is remembered.
     */
    public void setSelection(int group, int item) {
        selection.put(group, item);
        // For groups not yet built the value is only stored, to be shown by populate.
        if (group < groups.size()) {
            showSelection(group);
        }
    }

    @Override
    public void onCreate() {
        // The layout is created first, so addChild in populate creates each item at once.
        super.onCreate();
        populate();
    }

    private void populate() {
        for (Control[] items : groups) {
            for (Control control : items) {
                // Each old control is taken out of the children before it is destroyed, so none
                // stays listed after its resources are gone.
                removeChild(control);
                control.onDestroy();
            }
        }
        groups.clear();
        if (adapter == null) {
            return;
        }
        int count = adapter.getGroupCount();
        // With zero groups the width is clamped to 0 instead of −0.5.
        setSize(Math.max(0, count * (SLOT_SIZE + SLOT_SPACING) - SLOT_SPACING), SLOT_SIZE);
        for (int group = 0; group < count; ++group) {
            Control[] items = new Control[adapter.getItemCount(group)];
            for (int item = 0; item < items.length; ++item) {
                Control control = adapter.createControl(group, item);
                // Distinct uids need fewer than 100 items per group: item 100 of group 0 would
                // share uid 100 with item 0 of group 1.
                control.setUid(group * 100 + item);
                control.setSize(SLOT_SIZE, SLOT_SIZE);
                // Every item of a group gets the same x, for example 6.0 for group 2, so items
                // overlap and visibility alone picks the one shown.
                control.setPosition(group * (SLOT_SIZE + SLOT_SPACING), 0, 0);
                control.setOnClickListener(this);
                addChild(control);
                items[item] = control;
            }
            groups.add(items);
            // This applies any selection that was stored before the groups were built.
            showSelection(group);
        }
    }

    private void showSelection(int group) {
        Control[] items = groups.get(group);
        for (int item = 0; item < items.length; ++item) {
            // A stored item index outside the group leaves the slot with no visible item.
            items[item].setVisible(item == selection.get(group));
        }
    }

    @Override
    public void onClick(Control control) {
        if (selectListener != null) {
            // The listener gets the control itself and can recover the group and item from its
            // uid.
            selectListener.onSelect(control);
        }
    }
}
