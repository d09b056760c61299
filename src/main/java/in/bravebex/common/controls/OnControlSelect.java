/*
 * GroupMenu forwards each clicked item control here from its onClick.
 */
package in.bravebex.common.controls;

public interface OnControlSelect {
    void onSelect(Control control);
}
