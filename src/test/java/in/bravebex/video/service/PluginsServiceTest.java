/*
 * Tests PluginsService under Robolectric only through the default EventBus: the test registers
 * itself, posts request events and collects the service's replies in a blocking queue. start
 * optionally runs the local PluginServer, registers the test and then creates the service. ask
 * posts a request, waits up to 10 s for the next final reply and then waits for the thread that
 * posted it. Each test first loads a plug-in by uid and then searches or resolves items, and
 * tearDown undoes every step of start on the shared bus.
 */
package in.bravebex.video.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.ContentValues;
import android.os.Bundle;

import de.greenrobot.event.EventBus;

import example.plugins.PluginServer;

import in.bravebex.video.events.PluginEvent;
import in.bravebex.video.events.PluginResultEvent;
import in.bravebex.video.events.PluginsListEvent;
import in.bravebex.video.events.PluginsRequestEvent;
import in.bravebex.video.models.PluginResultItem;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PluginsServiceTest {
    /**
     * The process-wide bus is shared with the service, so tearDown must unregister and clear it or
     * a later test would get this one's events.
     */
    private final EventBus bus = EventBus.getDefault();
    private final LinkedBlockingQueue<Object> replies = new LinkedBlockingQueue<>();
    /**
     * Written on the thread that posts a reply and read on the test thread in ask, hence volatile.
     */
    private volatile Thread worker;
    private PluginServer server;
    private ServiceController<PluginsService> service;

    // Only the final replies (not type 0, busy) are kept, with the worker thread that posted them.
    public void onEvent(PluginsListEvent e) {
        keep(e, e.type);
    }

    public void onEvent(PluginEvent e) {
        keep(e, e.type);
    }

    public void onEvent(PluginResultEvent e) {
        keep(e, e.type);
    }

    private void keep(Object event, int type) {
        if (type != 0) {
            // Set before the reply is queued, so when ask takes that reply from the queue it sees
            // this thread, not the thread of an earlier reply.
            worker = Thread.currentThread();
            replies.add(event);
        }
    }

    private void start(boolean serverUp) throws Exception {
        if (serverUp) {
            // The server takes the port of the JVM's https proxy, so the service's HTTPS requests
            // reach it; if the property is unset, unboxing the null throws.
            server = PluginServer.start(Integer.getInteger("https.proxyPort"));
        }
        // Registering before the service is created means a reply it posts during create is
        // already delivered here.
        bus.register(this);
        service = Robolectric.buildService(PluginsService.class).create();
    }

    /** Posts the request (if any) and waits for the reply; the service takes requests only when idle. */
    private <T> T ask(Object request, Class<T> type) throws Exception {
        if (request != null) {
            bus.post(request);
        }
        // poll gives null after 10 s, which is no instance of any type, so fail reports "got
        // null".
        Object reply = replies.poll(10, TimeUnit.SECONDS);
        if (!type.isInstance(reply)) {
            fail("expected " + type.getSimpleName() + ", got " + reply);
        }
        // If the posting thread has not ended within 5 s, join returns anyway and the test goes
        // on.
        worker.join(5000);
        return type.cast(reply);
    }

    @After
    public void tearDown() {
        bus.unregister(this);
        if (service != null) {
            service.destroy();
        }
        if (server != null) {
            server.stop();
        }
        // Sticky events stay on the default bus across tests unless removed here.
        bus.removeAllStickyEvents();
    }

    private void load(String uid, String viewType) throws Exception {
        start(true);
        // Nothing is posted: the list reply comes from the service by itself after create.
        assertEquals(1, ask(null, PluginsListEvent.class).type);
        PluginEvent loaded = ask(new PluginsRequestEvent(1, uid), PluginEvent.class);
        assertEquals(1, loaded.type);
        assertEquals(uid, loaded.item.uid);
        assertEquals(viewType, loaded.item.viewType);
    }

    private PluginResultEvent search(String keywords) throws Exception {
        Bundle extras = new Bundle();
        extras.putInt("type", 0);
        extras.putString("keywords", keywords);
        return ask(new PluginsRequestEvent(3, extras), PluginResultEvent.class);
    }

    @Test
    public void searchAnswersMatchesUntilReset() throws Exception {
        load("naturesearch", "search");
        PluginResultEvent result = search("mountain");
        assertEquals(1, result.type);
        List<String> titles = new ArrayList<>();
        for (PluginResultItem item : result.items) {
            titles.add(item.title);
        }
        // These are the two titles in SampleSearchPlugin's catalogue that contain "mountain" when
        // case is ignored, in catalogue order (nature1 before nature6).
        assertEquals("[Mountain Sunrise, Mountain Goats]", titles.toString());
        // Posted without waiting for any reply; the search after it must then answer type 2.
        bus.post(new PluginsRequestEvent(2));
        assertEquals(2, search("mountain").type);
    }

    private PluginResultEvent resolve(String uid) throws Exception {
        PluginResultItem item = new PluginResultItem();
        item.uid = uid;
        item.values = new ContentValues();
        // The uid is set both on the item and in its values, since
        // SampleCatalog.getVideosDescription matches on the "uid" value.
        item.values.put("uid", uid);
        return ask(new PluginsRequestEvent(4, item), PluginResultEvent.class);
    }

    @Test
    public void resolveGivesUrlOrPathAndFailsForUnknownItems() throws Exception {
        load("shortfilms", "list");
        PluginResultEvent http = resolve("film1");
        assertEquals(1, http.type);
        // film1 has an http source, so it comes back as url; film4's rtsp source comes back as
        // path, and "nothing" is in no catalogue.
        assertEquals("http://plugins.example/plugins/sample.mp4", http.item.url);
        PluginResultEvent stream = resolve("film4");
        assertEquals(1, stream.type);
        assertEquals("rtsp://plugins.example/live/film4", stream.item.path);
        assertEquals(2, resolve("nothing").type);
    }
}
