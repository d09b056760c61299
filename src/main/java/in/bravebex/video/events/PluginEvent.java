package in.bravebex.video.events;

import in.bravebex.video.models.PluginItem;

/**
 * The state of loading a plug-in: 0 busy, 1 loaded (item set), 2 failed.
 */
public class PluginEvent {
    public final int type;
    public final PluginItem item;

    public PluginEvent(final int type) {
        this.type = type;
        this.item = null;
    }

    public PluginEvent(final int type, final PluginItem item) {
        this.type = type;
        this.item = item;
    }
}
