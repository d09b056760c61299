/*
 * Control.setFocused calls these only when the focus actually changes.
 */
package in.bravebex.common.controls;

public interface OnControlFocus {
    void onFocus(Control control);

    void onBlur(Control control);
}
