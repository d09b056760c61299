package in.bravebex.common.controls;

import in.bravebex.common.framework.ResourcesManager;

/**
 * The progress bar of the sphere layout; it works as the flat one, only its drawing would curve.
 */
public class CurvedProgressControl extends ProgressControl {
    public CurvedProgressControl(ResourcesManager resourcesManager) {
        super(resourcesManager);
    }
}
