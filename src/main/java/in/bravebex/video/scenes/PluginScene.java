/*
 * Shows a status line while requesting the plugin set by setPluginItem, by uid over EventBus, then
 * hands over to the scene the reply asks for. A type 1 PluginEvent carries an item whose viewType
 * picks a result scene, a search scene or a categories result scene, and this scene dismisses
 * itself for it. Any other type becomes loadState, which drives the status text. In state 2 a tap
 * sends the request again.
 */
package in.bravebex.video.scenes;

import android.graphics.Color;
import android.support.annotation.Nullable;

import de.greenrobot.event.EventBus;

import in.bravebex.common.controls.Control;
import in.bravebex.common.controls.TextboxControl;
import in.bravebex.common.framework.ActionsScene;
import in.bravebex.common.framework.ResourcesManager;
import in.bravebex.common.framework.SceneManager;
import in.bravebex.common.framework.SoundManager;
import in.bravebex.common.utils.HLog;
import in.bravebex.video.R;
import in.bravebex.video.events.PluginEvent;
import in.bravebex.video.events.PluginsRequestEvent;
import in.bravebex.video.models.PluginItem;

import java.util.ArrayList;

public class PluginScene extends ActionsScene {
    private TextboxControl statusBox = null;
    private PluginItem pluginItem = null;
    /**
     * 0 or any other unlisted value shows the loading text, 1 shows nothing and 2 asks for a tap
     * to update. It is set from PluginEvent types other than 1.
     */
    private int loadState = 0;

    public PluginScene(final SceneManager sceneManager, final ResourcesManager resourcesManager, final SoundManager soundManager) {
        super(sceneManager, resourcesManager, soundManager);
    }

    /**
     * list and categories open the same result scene with the item's query, as keyword type 0 and
     * 1. An unknown viewType opens nothing and leaves this scene shown with its current status.
     * This scene is dismissed before the new one is shown.
     */
    private void openItem(PluginItem item) {
        if ("list".equals(item.viewType)) {
            PluginSearchResultScene searchScene = new PluginSearchResultScene(getSceneManager(), getResourcesManager(), getSoundManager());
            searchScene.setPlugin(item);
            searchScene.setKeywords(0, item.query);
            dismiss();
            showScene(searchScene);
        } else if ("search".equals(item.viewType)) {
            PluginSearchScene searchScene = new PluginSearchScene(getSceneManager(), getResourcesManager(), getSoundManager());
            searchScene.setPlugin(item);
            dismiss();
            showScene(searchScene);
        } else if ("categories".equals(item.viewType)) {
            PluginSearchResultScene searchScene = new PluginSearchResultScene(getSceneManager(), getResourcesManager(), getSoundManager());
            searchScene.setPlugin(item);
            searchScene.setKeywords(1, item.query);
            dismiss();
            showScene(searchScene);
        }
    }

    /**
     * Needs statusBox, which exists only after onCreate.
     */
    private void updateStatusText() {
        switch (loadState) {
            case 1:
                statusBox.setText("");
                break;
            case 2:
                statusBox.setText(getString(R.string.touch_to_update));
                break;
            default:
                statusBox.setText(getString(R.string.loading));
                break;
        }

    }

    @Override
    public boolean isActionBarEnabled() {
        return true;
    }

    public void setPluginItem(PluginItem plugin) {
        this.pluginItem = plugin;
    }

    @Override
    public void onActionClick(int index) {
        super.onActionClick(index);
        switch (index) {
            case 0:
                dismiss();
                break;
        }
    }

    @Override
    public boolean handleClick(@Nullable final Control control) {
        if (!super.handleClick(control)) {
            // Outside state 2 the click is left unhandled. In state 2 the request from onCreate is
            // sent again and loadState stays 2 until a reply, so every tap posts another request.
            if (loadState != 2) {
                return false;
            }
            EventBus.getDefault().post(new PluginsRequestEvent(1, pluginItem.uid));
        }
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        setLimitY((float) Math.PI / 2);
        statusBox = new TextboxControl();
        statusBox.setSize(30.0f, 1.0f);
        statusBox.setPivot(0.5f, 0.5f);
        statusBox.setPosition(0, 0, 0);
        statusBox.alignCenter();
        statusBox.setBackgroundColor(Color.TRANSPARENT);
        // Starts with the loading text, matching loadState 0.
        statusBox.setText(getString(R.string.loading));
        addControl(statusBox);

        try {
            // Registers before posting, so a synchronous reply reaches onEvent. setPluginItem must
            // have been called first or pluginItem.uid throws.
            EventBus.getDefault().register(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        EventBus.getDefault().post(new PluginsRequestEvent(1, pluginItem.uid));
    }

    @Override
    public void onDestroy() {
        try {
            EventBus.getDefault().unregister(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fades in from fully transparent each time the scene resumes.
        setAlpha(0.0f);
        setTargetAlpha(1.0f);
    }

    //*********************************************
    //**     EventBus methods
    //*********************************************

    public void onEvent(PluginEvent event) {
        // Errors while opening the next scene are caught and logged here, and loadState stays as
        // it was.
        try {
            if (event.type == 1) {
                openItem(event.item);
            } else {
                loadState = event.type;
                updateStatusText();
            }
        } catch (Exception e) {
            e.printStackTrace();
            HLog.error("fftf", e.toString());
        }
    }

    /**
     * One back action, index 0, handled in onActionClick.
     */
    @Override
    protected ArrayList<ActionItem> getActionItems() {
        ArrayList<ActionItem> actions = new ArrayList<>();
        actions.add(new ActionItem(0, R.drawable.back_normal, R.drawable.back_pressed, getString(R.string.actionbar_back)));
        return actions;
    }
}
