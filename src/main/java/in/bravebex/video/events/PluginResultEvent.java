/*
 * Final fields hold a numeric type and at most one payload, either a list of result items or a
 * single item, chosen by the constructor; the payload field not used stays null.
 */
package in.bravebex.video.events;

import in.bravebex.video.models.PluginResultItem;

import java.util.ArrayList;

public class PluginResultEvent {
    public final int type;
    public final ArrayList<PluginResultItem> items;
    public final PluginResultItem item;

    public PluginResultEvent(final int type) {
        this.type = type;
        this.items = null;
        this.item = null;
    }
    public PluginResultEvent(final int type, final ArrayList<PluginResultItem> list) {
        this.type = type;
        this.items = list;
        this.item = null;
    }

    public PluginResultEvent(final int type, final PluginResultItem item) {
        this.type = type;
        this.items = null;
        this.item = item;
    }
}
