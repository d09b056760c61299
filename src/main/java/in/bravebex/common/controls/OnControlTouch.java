package in.bravebex.common.controls;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import in.bravebex.common.framework.TouchInfo;

public interface OnControlTouch {
    /**
     * Returns true when the touch was consumed.
     */
    boolean onTouch(@NonNull TouchInfo info, @Nullable Control control);
}
