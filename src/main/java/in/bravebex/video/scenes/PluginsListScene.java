/*
 * Shows the grid of available plugins and opens a PluginScene for the one the user clicks. The
 * scene registers sticky on EventBus in onCreate and unregisters in onDestroy, so it receives a
 * PluginsListEvent posted before it existed and keeps receiving while paused. Each
 * PluginsListEvent replaces the plugin list, sets the state and status text, and relayouts the
 * grid. The grid reads the list through getItemCount and bindControl. A click in state 2 that the
 * parent does not take posts PluginsRequestEvent(0) to ask for the list again.
 */
package in.bravebex.video.scenes;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.annotation.Nullable;

import de.greenrobot.event.EventBus;

import in.bravebex.common.controls.Control;
import in.bravebex.common.controls.ImageControl;
import in.bravebex.common.controls.ImageProvider;
import in.bravebex.common.controls.OnControlClick;
import in.bravebex.common.controls.TextboxControl;
import in.bravebex.common.controls.menus.GridMenuControl;
import in.bravebex.common.controls.menus.MenuAdapter;
import in.bravebex.common.framework.ActionsScene;
import in.bravebex.common.framework.Scene;
import in.bravebex.common.framework.Text2BitmapHandler;
import in.bravebex.common.utils.HLog;
import in.bravebex.video.R;
import in.bravebex.video.events.PluginsListEvent;
import in.bravebex.video.events.PluginsRequestEvent;
import in.bravebex.video.models.PluginItem;

import java.util.ArrayList;
import java.util.List;

public class PluginsListScene extends ActionsScene implements OnControlClick, MenuAdapter {
	private GridMenuControl menu;
	private List<PluginItem> plugins;
	private Text2BitmapHandler textHandler;
	private TextboxControl statusText, titleText;
	private int state;
	/**
	 * tutorialChecked lets isTutorialShown read the stored flag only on its first call. showHome
	 * decides whether the home action is listed in getActionItems.
	 */
	private boolean tutorialChecked, showHome;

    protected PluginsListScene() {
        super(null, null, null);
    }

	@Override
	public boolean isActionBarEnabled() {
		return true;
	}

	@Override
	public boolean isTutorialShown() {
		// The first call returns the stored "plugins_video" flag, false by default. Every later
		// call returns true whatever that flag holds.
		if(!tutorialChecked) {
			tutorialChecked = true;
			return getResourcesManager().getBoolean("plugins_video", false);
		}
		return true;
	}

	@Override
	public Scene createTutorialScene() {
		VideoTutorialScene scene = new VideoTutorialScene(getSceneManager(), getResourcesManager(), getSoundManager());
		// This is the same key that isTutorialShown reads.
		scene.setTutorialKey("plugins_video");
		return scene;
	}

	public int getItemCount() {
		return plugins == null ? 0 : plugins.size();
	}

	public Control createControl() {
		ImageControl control = new ImageControl();
		control.setOnClickListener(this);
		return control;
	}

	public void bindControl(Control control, int position) {
		ImageControl menuButton = (ImageControl)control;
		// position indexes plugins and is stored as the uid, so onClick can map a click back to
		// its plugin.
		final PluginItem plugin = plugins.get(position);
		menuButton.setUid(position);
		menuButton.setImageProvider(new ImageProvider() {
            @Override
            public Bitmap getBitmap() {
                Bitmap bitmap = null;
                if (plugin.bitmap == null) {
                    bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.no_preview);
                } else {
                    bitmap = plugin.bitmap;
                }
                // The image comes from textHandler, built in onCreate, so cells must not render
                // before the scene is created.
                Bitmap resultPicBitmap = textHandler.renderTitle(bitmap, plugin.title);
                // Only the decoded placeholder is recycled. The plugin's own bitmap is kept for
                // the next render.
                if (bitmap != plugin.bitmap) {
                    bitmap.recycle();
                }
                return resultPicBitmap;
            }
        });
	}

	@Override
	public void onCreate() {
		super.onCreate();
		setLimitY((float)Math.PI/2);

		ImageControl menuBar = new ImageControl();
		Bitmap menuBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.menu_bar);
		menuBar.setBitmap(menuBitmap);
		menuBitmap.recycle();
		menuBar.setSize(30f, 0.08f);
		menuBar.setPivot(0.5f, 0.5f);
		menuBar.setPosition(0, -8, 0);
		menuBar.setSortIndex(-20);
		addControl(menuBar);

		titleText = new TextboxControl();
		titleText.setSize(30.0f, 1.5f);
		titleText.alignCenter();
		titleText.setTextColor(Color.WHITE);
		titleText.setBackgroundColor(Color.TRANSPARENT);
		titleText.setSortIndex(-10);
		titleText.setPivot(0.5f, 0.5f);
		titleText.setPosition(0.0f, -9.0f, 0.0f);
		titleText.setText(getString(R.string.plugins_list_title));
		addControl(titleText);

		textHandler = new Text2BitmapHandler(getResourcesManager().getContext(), Color.WHITE, 28, 256, 256);
		menu = new GridMenuControl.Builder(getSoundManager(), getResourcesManager()).build(R.drawable.prev_page, R.drawable.next_page, R.drawable.menu_select);
		menu.setCellSize(5, 5);
		menu.setCellSpacing(1, 0.5f);
		menu.setContentOffset(0);
		menu.setPagerSpacing(3);
		menu.setRows(3);
		menu.setColumns(5);
		menu.setButtonLayout(3, 2);
		menu.setAdapter(this);

		statusText = new TextboxControl();
		statusText.setSize(30f, 1f);
		statusText.setPivot(0.5f, 0.5f);
		statusText.setPosition(0, 0, 0);
		statusText.alignCenter();
		statusText.setBackgroundColor(Color.TRANSPARENT);
		statusText.setText(getString(R.string.loading));
		menu.setSearchBox(statusText);

		addControl(menu);
		try {
			// A sticky registration delivers the most recent sticky PluginsListEvent at once, so a
			// list posted before this scene existed still fills the grid. An exception from
			// EventBus is only printed.
			EventBus.getDefault().registerSticky(this);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}


	@Override
	public void onResume() {
		super.onResume();
		setAlpha(0);
		setTargetAlpha(1);
	}

	@Override
	public void onDestroy() {
		// Unregistering here rather than in onPause keeps the list updating while another scene
		// covers this one.
		try {
			EventBus.getDefault().unregister(this);
		} catch(Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	public void onEvent(PluginsListEvent event) {
		try {
			// The list is replaced on every event whatever the state. A null list shows as zero
			// cells through getItemCount.
			state = event.type;
			plugins = event.items;
			updateStatus();
			// The status text is made unclickable after every event, even in state 2. A retry
			// still works because handleClick reacts to any click that the parent does not take.
			statusText.setClickable(false);
			menu.requestLayout();
		} catch(Exception e) {
			e.printStackTrace();
			HLog.error("fftf", e.toString());
		}
	}

	@Override
	protected ArrayList<ActionItem> getActionItems() {
		ArrayList<ActionItem> items = new ArrayList<ActionItem>();
		if(showHome)
			items.add(new ActionItem(0, R.drawable.home_normal, R.drawable.home_pressed, getString(R.string.actionbar_home)));
		items.add(new ActionItem(1, R.drawable.tutorial_icon_normal, R.drawable.tutorial_icon_pressed, getString(R.string.actionbar_tutorial)));
		return items;
	}

	@Override
	public void onActionClick(int actionId) {
		super.onActionClick(actionId);
		switch(actionId) {
			case 0:
				dismiss();
				break;

			case 1:
				showTutorial();
				break;
		}
	}

	@Override
	public boolean handleClick(@Nullable Control control) {
		if(!super.handleClick(control)) {
			// This request carries no parameters, unlike the search scene's request, and it goes
			// through the same EventBus that later delivers the PluginsListEvent.
			if(state == 2)
				EventBus.getDefault().post(new PluginsRequestEvent(0));
			else
				return false;
		}
		return true;
	}

    // state 1: list arrived, 2: waiting for a touch to retry
    private void updateStatus() {
        switch(state) {
            case 1:
                statusText.setText(getString(R.string.empty));
                break;

            case 2:
                statusText.setText(getString(R.string.touch_to_update));
                break;

            default:
                statusText.setText(getString(R.string.loading));
                break;
        }
    }

	public void onClick(Control control) {
		int position = (int)control.getUid();
		// The uid was set to the list position in bindControl.
		PluginItem plugin = plugins.get(position);
		PluginScene scene = new PluginScene(getSceneManager(), getResourcesManager(), getSoundManager());
		scene.setPluginItem(plugin);
		showScene(scene);
	}
}
