package in.bravebex.video.events;

import in.bravebex.video.models.PluginItem;

import java.util.ArrayList;

/**
 * The plug-in list, posted sticky: 0 busy, 1 loaded, 2 failed (items null).
 */
public class PluginsListEvent {
    public final int type;
    public final ArrayList<PluginItem> items;

    public PluginsListEvent(final int type, final ArrayList<PluginItem> items) {
        this.type = type;
        this.items = items;
    }
}
