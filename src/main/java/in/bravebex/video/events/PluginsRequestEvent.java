package in.bravebex.video.events;

import android.os.Bundle;

import in.bravebex.video.models.PluginResultItem;

/**
 * A request posted on the EventBus. At most one of query, extras and item is set; the rest stay
 * null. Types: 0 retry, 1 with a plugin id, 2 reset, 3 search with extras, 4 with an item to play.
 */
public class PluginsRequestEvent {
    public final int type;
    public final String query;
    public final Bundle extras;
    public final PluginResultItem item;

    public PluginsRequestEvent(final int type) {
        this.type = type;
        this.query = null;
        this.extras = null;
        this.item = null;
    }
    public PluginsRequestEvent(final int type, final String query) {
        this.type = type;
        this.query = query;
        this.extras = null;
        this.item = null;
    }

    public PluginsRequestEvent(final int type, final Bundle extras) {
        this.type = type;
        this.query = null;
        this.extras = extras;
        this.item = null;
    }

    public PluginsRequestEvent(final int type, final PluginResultItem item) {
        this.type = type;
        this.query = null;
        this.extras = null;
        this.item = item;
    }
}
