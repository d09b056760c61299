package in.bravebex.common.controls.menus;

import in.bravebex.common.controls.Control;

/**
 * The groups of a GroupMenu and the items (states) of each group.
 */
public interface GroupMenuAdapter {
    int getGroupCount();

    int getItemCount(int group);

    Control createControl(int group, int item);
}
