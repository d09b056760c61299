/*
 * Owns one ServicePluginManager for the service's lifetime: it creates the manager and starts a
 * plugin-list fetch on create, then forwards each PluginsRequestEvent from the default EventBus to
 * the manager by its numeric type. Results go back to callers on the bus from the manager, not
 * through binding, since onBind returns null. Teardown unregisters and then nulls the manager, so
 * a request that still arrives is dropped by the null check.
 */
package in.bravebex.video.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import de.greenrobot.event.EventBus;

import in.bravebex.common.utils.HLog;
import in.bravebex.video.events.PluginsRequestEvent;

public class PluginsService extends Service {
    private static final String TAG = PluginsService.class.getSimpleName();
    private final EventBus eventBus = EventBus.getDefault();
    private ServicePluginManager pluginManager = null;

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        HLog.log(TAG, "onCreate");
        // A registration failure is only logged, so the manager is still built and loads its list
        // even if no requests will reach this service.
        try {
            eventBus.register(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        pluginManager = new ServicePluginManager();
        pluginManager.setContext(getApplicationContext());
        pluginManager.loadPluginList();
    }

    @Override
    public void onDestroy() {
        HLog.log(TAG, "onDestroy");
        try {
            eventBus.unregister(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        pluginManager.dismiss();
        pluginManager = null;
        super.onDestroy();
    }

    /**
     * EventBus calls this by the onEvent naming convention: 0 reloads the list, 1 loads the plugin
     * whose uid is in query, 2 clears the loaded plugin, 3 searches with the extras bundle, 4
     * resolves one result item, and any other type is ignored.
     */
    public void onEvent(PluginsRequestEvent event) {
        if (pluginManager == null) {
            return;
        }

        switch (event.type) {
            case 0:
                pluginManager.loadPluginList();
                break;
            case 1:
                pluginManager.loadPlugin(event.query);
                break;
            case 2:
                pluginManager.reset();
                break;
            case 3:
                pluginManager.searchVideos(event.extras);
                break;
            case 4:
                pluginManager.resolveVideo(event.item);
                break;
            default:
                break;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        HLog.log(TAG, "onStartCommand");
        // START_STICKY asks the system to recreate the service after it is killed, and onCreate
        // then fetches the plugin list again.
        return START_STICKY;
    }
}
