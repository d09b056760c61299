/*
 * Control.performClick calls onClick with itself only when this listener is set.
 */
package in.bravebex.common.controls;

public interface OnControlClick {
    void onClick(Control control);
}
