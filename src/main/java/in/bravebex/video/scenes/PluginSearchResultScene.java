/*
 * Shows a grid of plugin search results and opens the one the user picks. The caller sets
 * keywords, a category or a search type before showing the scene. On resume, when no results are
 * held, requestResults posts a PluginsRequestEvent built from those fields. The PluginResultEvent
 * reply sets the state and the status text, and on state 1 it replaces the results and relayouts
 * the grid. The scene is the grid's adapter, so getItemCount, createControl and bindControl all
 * read the shared results list. A click opens either another result scene for a category or a
 * PluginPlayerScene for a video.
 */
package in.bravebex.video.scenes;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import de.greenrobot.event.EventBus;

import in.bravebex.common.controls.Control;
import in.bravebex.common.controls.ImageControl;
import in.bravebex.common.controls.ImageProvider;
import in.bravebex.common.controls.OnControlClick;
import in.bravebex.common.controls.TextboxControl;
import in.bravebex.common.controls.menus.GridMenuControl;
import in.bravebex.common.controls.menus.MenuAdapter;
import in.bravebex.common.framework.ActionsScene;
import in.bravebex.common.framework.ResourcesManager;
import in.bravebex.common.framework.SceneManager;
import in.bravebex.common.framework.SoundManager;
import in.bravebex.common.framework.Text2BitmapHandler;
import in.bravebex.common.utils.HLog;
import in.bravebex.video.R;
import in.bravebex.video.events.PluginResultEvent;
import in.bravebex.video.events.PluginsRequestEvent;
import in.bravebex.video.models.PluginItem;
import in.bravebex.video.models.PluginResultItem;

import java.util.ArrayList;
import java.util.List;

public class PluginSearchResultScene extends ActionsScene implements OnControlClick, MenuAdapter {
	private GridMenuControl menu = null;
	private TextboxControl statusText = null;
	private TextboxControl infoText = null;
	private String resultsTitle = null;
	private Text2BitmapHandler textHandler;
	private String keywords = null;
	private String category = null;
	private List<PluginResultItem> results = null;
	private PluginItem plugin = null;
	/**
	 * searchType is sent as "type" with every request. state holds the last PluginResultEvent
	 * type: 1 results arrived, 2 waiting for a retry touch, anything else loading.
	 */
	private int searchType = 0, state = 0;

	public PluginSearchResultScene(SceneManager sceneManager, ResourcesManager resourcesManager, SoundManager soundManager) {
		super(sceneManager, resourcesManager, soundManager);
	}

	@Override
	public boolean isActionBarEnabled() {
		return true;
	}

	public void setKeywords(int type, String search) {
		searchType = type;
		keywords = search;
		// For example, keywords "cats" give the title "cats videos".
		resultsTitle = keywords + " videos";
		// infoText exists only after onCreate. Before that the title is only stored, and onCreate
		// applies it.
		if(infoText != null)
			infoText.setText(resultsTitle);
	}

	public void setCategory(int type, String categoryId, String categoryName) {
		searchType = type;
		category = categoryId;
		resultsTitle = categoryName + " videos";
		if(infoText != null)
			infoText.setText(resultsTitle);
	}

	/**
	 * Clears the category but keeps any keywords, which are still sent by requestResults.
	 */
	public void setSearchType(int key, String name) {
		searchType = key;
		category = null;
		resultsTitle = name + " videos";
		if(infoText != null)
			infoText.setText(resultsTitle);
	}

	public int getItemCount() {
		return results == null ? 0 : results.size();
	}

	public void setPlugin(PluginItem item) {
		plugin = item;
	}

	public Control createControl() {
		ImageControl control = new ImageControl();
		control.setOnClickListener(this);
		return control;
	}

	public void bindControl(Control control, int position) {
		ImageControl menuButton = (ImageControl)control;
		// position indexes results, so it has to be below getItemCount. The uid stores it so that
		// onClick can find the same item again.
		final PluginResultItem item = results.get(position);
		menuButton.setUid(position);
		menuButton.setImageProvider(new ImageProvider() {
            @Override
            public Bitmap getBitmap() {
                Bitmap bitmap = null;
                if (item.bitmap == null) {
                    bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.no_preview);
                } else {
                    bitmap = item.bitmap;
                }
                // textHandler is created in onCreate, so cells can only be rendered after the
                // scene is created. renderTitle's return value is what the cell shows.
                Bitmap resultPicBitmap = textHandler.renderTitle(bitmap, item.title);
                // Only the decoded placeholder is recycled. The item's own bitmap is kept for
                // the next render.
                if (bitmap != item.bitmap) {
                    bitmap.recycle();
                }
                return resultPicBitmap;
            }
        });
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The limit here is 3π/4, wider than the π/2 used by the search and plugin list scenes.
		setLimitY((float)Math.PI*3/4);

		ImageControl menuBar = new ImageControl();
		Bitmap menuBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.menu_bar);
		menuBar.setBitmap(menuBitmap);
		menuBitmap.recycle();
		menuBar.setSize(30f, 0.08f);
		menuBar.setPivot(0.5f, 0.5f);
		menuBar.setPosition(0, -8, 0);
		menuBar.setSortIndex(-20);
		addControl(menuBar);

		infoText = new TextboxControl();
		infoText.setSize(30.0f, 1.5f);
		infoText.alignCenter();
		infoText.setTextColor(Color.WHITE);
		infoText.setBackgroundColor(Color.TRANSPARENT);
		infoText.setSortIndex(-10);
		infoText.setPivot(0.5f, 0.5f);
		infoText.setPosition(0.0f, -9.0f, 0.0f);
		if(!TextUtils.isEmpty(resultsTitle))
			infoText.setText(resultsTitle);
		addControl(infoText);

		// The bitmap providers from bindControl call this handler with a white 28-size title on a
		// 256 by 256 size.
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
		// The status text sits in the grid as its search box, and updateStatus switches its text
		// and clickability by state.
		menu.setSearchBox(statusText);

		addControl(menu);
	}

	@Override
	public void onResume() {
		super.onResume();
		try {
			// Registration runs on every resume and unregistration on every pause, so replies that
			// arrive while the scene is paused are not delivered. EventBus throws if the scene is
			// already registered, and that exception is only printed.
			EventBus.getDefault().register(this);
		} catch(Exception e) {
			e.printStackTrace();
		}
		setAlpha(0);
		setTargetAlpha(1);
		// Results survive a pause, so coming back from a player does not fetch again. A null or
		// empty list triggers a new request.
		if(results == null || results.isEmpty())
			requestResults();
	}

	@Override
	public void onDestroy() {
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

	private void requestResults() {
		// Keywords and category are put only when non-empty, so a keyword search carries no
		// category key. "type" is always present.
		Bundle params = new Bundle(3);
		if(!TextUtils.isEmpty(keywords))
			params.putString("keywords", keywords);
		if(!TextUtils.isEmpty(category))
			params.putString("category", category);
		params.putInt("type", searchType);
		EventBus.getDefault().post(new PluginsRequestEvent(3, params));
	}

	public void onEvent(PluginResultEvent event) {
		try {
			state = event.type;
			// The status is updated for every event type. Only state 1 replaces the results, so a
			// retry or loading event keeps the previous list in the grid.
			updateStatus();
			if(state == 1) {
				results = event.items;
				// requestLayout makes the grid read getItemCount again and rebind its cells
				// against the new list.
				menu.requestLayout();
			}
		} catch(Exception e) {
			e.printStackTrace();
			HLog.error("fftf", e.toString());
		}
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

	@Override
	public boolean handleClick(@Nullable Control control) {
		// The click is consumed only when the parent ignores it and the scene is waiting for a
		// retry. Then the search is asked for again.
		if(!super.handleClick(control)) {
			if(state == 2)
				requestResults();
			else
				return false;
		}
		return true;
	}

    // state 1: results arrived, 2: waiting for a touch to retry
    private void updateStatus() {
        switch(state) {
            case 1:
                statusText.setText(getString(R.string.empty));
                statusText.setClickable(false);
                break;

            case 2:
                statusText.setText(getString(R.string.touch_to_update));
                statusText.setClickable(true);
                break;

            default:
                statusText.setText(getString(R.string.loading));
                statusText.setClickable(true);
                break;
        }
    }

	public void onClick(Control control) {
		int position = (int)control.getUid();
		// The uid is the list position set in bindControl.
		PluginResultItem result = results.get(position);
		if(result.isCategory) {
			PluginSearchResultScene scene = new PluginSearchResultScene(getSceneManager(), getResourcesManager(), getSoundManager());
			scene.setPlugin(plugin);
			// The sub-scene gets type 0 and no keywords. Its results are null, so its own onResume
			// sends a category request.
			scene.setCategory(0, result.uid, result.title);
			showScene(scene);
		} else {
			PluginPlayerScene scene = new PluginPlayerScene(getSceneManager(), getResourcesManager(), getSoundManager());
			scene.applyPluginItem(plugin);
			scene.setResultItem(result);
			showScene(scene);
		}
	}
}
