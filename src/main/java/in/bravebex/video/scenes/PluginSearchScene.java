/*
 * Lets the user type or speak a search and opens a PluginSearchResultScene for it. onCreate posts
 * SpeechCommandEvent(0) and onDestroy posts SpeechCommandEvent(1), so the two bracket the scene's
 * lifetime. Between resume and pause the scene is registered on EventBus, and while it is active
 * it forwards speech results to the keyboard. Entered text that is not empty becomes the keywords
 * of a new result scene, and the plugin is passed along.
 */
package in.bravebex.video.scenes;

import android.text.TextUtils;

import de.greenrobot.event.EventBus;

import in.bravebex.common.controls.KeyboardControl;
import in.bravebex.common.events.SpeechCommandEvent;
import in.bravebex.common.events.SpeechResultEvent;
import in.bravebex.common.framework.ActionsScene;
import in.bravebex.common.framework.ResourcesManager;
import in.bravebex.common.framework.SceneManager;
import in.bravebex.common.framework.SoundManager;
import in.bravebex.video.R;
import in.bravebex.video.models.PluginItem;

import java.util.ArrayList;

public class PluginSearchScene extends ActionsScene implements KeyboardControl.OnKeyboardListener {
    private KeyboardControl keyboard = null;
	/**
	 * Nothing in this class assigns searchType, so it stays 0 and every result scene opened from
	 * here gets type 0.
	 */
	private int searchType = 0;
	private PluginItem plugin = null;

    public PluginSearchScene(SceneManager sceneManager, ResourcesManager resourcesManager, SoundManager soundManager) {
        super(sceneManager, resourcesManager, soundManager);
    }

	@Override
	public boolean isActionBarEnabled() {
		return true;
	}

	public void setPlugin(PluginItem item) {
		plugin = item;
	}

    @Override
    public void onCreate() {
        super.onCreate();
		setLimitY((float)Math.PI/2);
		// This post is paired with SpeechCommandEvent(1) in onDestroy, after creation and before
		// destruction of the scene.
		EventBus.getDefault().post(new SpeechCommandEvent(0));
        keyboard = new KeyboardControl(getResourcesManager());
        keyboard.setSize(100f, 100f);
        keyboard.setPosition(0f, 1f, 0f);
        keyboard.setKeyboardListener(this);
        keyboard.setPreferenceKey("search_key");
        addControl(keyboard);
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Registering on each resume is paired with unregistering on each pause. An exception
            // from EventBus, such as for a second registration, is only printed.
            EventBus.getDefault().register(this);
        } catch(Exception e) {
            e.printStackTrace();
        }
        setAlpha(0);
        setTargetAlpha(1);
    }

    @Override
    public void onDestroy() {
		EventBus.getDefault().post(new SpeechCommandEvent(1));
        super.onDestroy();
    }

    @Override
    public void onPause() {
        try {
            EventBus.getDefault().unregister(this);
        } catch(Exception e) {
            e.printStackTrace();
        }
        super.onPause();
    }

    @Override
    protected ArrayList<ActionItem> getActionItems() {
        ArrayList<ActionItem> items = new ArrayList<ActionItem>();
        items.add(new ActionItem(0, R.drawable.back_normal, R.drawable.back_pressed, getString(R.string.actionbar_back)));
        return items;
    }

    @Override
    public void onActionClick(int actionId) {
        super.onActionClick(actionId);
        switch(actionId) {
            case 0:
                dismiss();
                break;
        }
    }


	public void onTextEntered(String search) {
		// Null or empty text is ignored, so no result scene opens for it.
		if(!TextUtils.isEmpty(search)) {
			PluginSearchResultScene scene = new PluginSearchResultScene(getSceneManager(), getResourcesManager(), getSoundManager());
			scene.setPlugin(plugin);
			scene.setKeywords(searchType, search);
			showScene(scene);
		}
	}

	public void onEvent(SpeechResultEvent event) {
		// Before onCreate, keyboard is null, and the event is dropped. It is also dropped while
		// the scene is not active.
		if(isActive() && keyboard != null) {
			keyboard.onEvent(event);
		}
	}
}
