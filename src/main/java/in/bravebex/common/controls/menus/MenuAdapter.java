package in.bravebex.common.controls.menus;

import in.bravebex.common.controls.Control;

/**
 * The items of a GridMenuControl.
 */
public interface MenuAdapter {
    int getItemCount();

    Control createControl();

    void bindControl(Control control, int position);
}
