/*
 * Lists the folders that a background video search finds, each shown in a scrolling column menu
 * with its name and a thumbnail; choosing one opens a VideoListScene holding that folder's files.
 * onCreate builds the title, status text, menu, arrow buttons and adapter. onStart fades the scene
 * in and starts a search when no folders are held yet. The search's publishResults stores the
 * folder list, sets loadState to 1 and calls updateState, which sets the arrows and status text
 * and tells the menu to rebind. Missing thumbnails load on plain threads into the shared memory
 * cache, and onStop cancels any running search.
 */
package in.bravebex.video.scenes;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import in.bravebex.common.controls.ButtonControl;
import in.bravebex.common.controls.Control;
import in.bravebex.common.controls.ImageControl;
import in.bravebex.common.controls.OnControlClick;
import in.bravebex.common.controls.OnControlFocus;
import in.bravebex.common.controls.TextboxControl;
import in.bravebex.common.controls.ViewControl;
import in.bravebex.common.controls.menus.AbstractColumnsMenuControl;
import in.bravebex.common.controls.menus.AbstractMenuAdapter;
import in.bravebex.common.framework.ActionsScene;
import in.bravebex.common.framework.Scene;
import in.bravebex.common.utils.HLog;
import in.bravebex.common.utils.MemoryCache;
import in.bravebex.video.R;
import in.bravebex.video.components.SearchVideoFilesTask;

import java.util.ArrayList;
import java.util.List;

public class VideoFolderListScene extends ActionsScene {
    protected AbstractColumnsMenuControl<ViewControl> columnsMenu;

    protected Bitmap placeholderBitmap;

    protected ButtonControl previousButton;
    protected ButtonControl nextButton;

    protected TextboxControl titleText;
    protected TextboxControl statusText;

    protected LayoutInflater inflater;
    protected MemoryCache thumbnailCache;

    protected AbstractMenuAdapter<ViewControl> menuAdapter;
    private AsyncTask searchTask;
    /**
     * Stays null until the first search publishes its results; the adapter's getCount and bindItem
     * and also openFolder all read this field directly, so swapping the list and marking the
     * adapter changed is enough to refresh the menu.
     */
    private List<SearchVideoFilesTask.VideoFileDescriptionList> folders;

    // 0 while searching, 1 once the search has finished
    protected int loadState;
    /**
     * Makes isTutorialShown read the stored preference only on its first call.
     */
    private boolean tutorialChecked;
    private boolean homeEnabled;

    public boolean isActionBarEnabled() {
        return true;
    }

    protected VideoFolderListScene() {
        super(null, null, null);
    }

    /**
     * Arrows are shown only when loadState is 1 and at least one folder exists. While loading, the
     * status shows the loading text at full alpha. Once loaded, it shows the R.string.empty text,
     * hidden when folders exist. For example, loadState 1 with zero folders gives arrows at 0f and
     * the status at alpha 1.
     */
    protected void updateState() {
        boolean isAvailable = folders != null && !folders.isEmpty();
        nextButton.setVisibility(loadState == 1 && isAvailable ? 1f : 0f);
        previousButton.setVisibility(loadState == 1 && isAvailable ? 1f : 0f);

        switch (loadState) {
            case 1:
                statusText.setText(getString(R.string.empty));
                if (isAvailable) {
                    // Only marked when there is something to show, so the menu rereads getCount
                    // and rebinds its items against the new list.
                    columnsMenu.markAdapterChanged();
                }
                break;

            default:
                statusText.setText(getString(R.string.loading));
                break;
        }

        statusText.setAlpha(loadState == 1 && folders != null && !folders.isEmpty() ? 0f : 1f);
    }

    private void startSearch() {
        // Any task still running is cancelled first, so that only one search at a time can write
        // folders.
        cancelSearch();

        // startSearch does not call updateState itself; onStart calls it right after, and that
        // call shows the loading text.
        loadState = 0;

        // An anonymous subclass overrides publishResults; of its results, only the per-folder list
        // is kept.
        searchTask = new SearchVideoFilesTask(
                getResourcesManager().getContext(),
                getResourcesManager().getMemoryCache(),
                getResourcesManager().getDiskCache()
        ) {
            @Override
            protected void publishResults(ArrayList<SearchVideoFilesTask.VideoFileDescription> descriptions, ArrayList<SearchVideoFilesTask.VideoFileDescriptionList> resultList) {
                // Errors are printed and logged rather than thrown. If updateState fails, folders
                // and loadState have already been set.
                try {
                    folders = resultList;
                    loadState = 1;

                    updateState();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    HLog.error("fftf", ex.toString());
                }
            }
        };

        // An AsyncTask instance can be executed only once, which is why each search builds a new
        // task.
        searchTask.execute();
    }

    private void cancelSearch() {
        if (searchTask != null) {
            try {
                // cancel(true) also asks for the worker to be interrupted. Clearing the field lets
                // later calls skip it, but if cancel throws, the field keeps its old task.
                searchTask.cancel(true);
                searchTask = null;
            } catch (Exception ex) {
                ex.printStackTrace();
                HLog.error("fftf", ex.toString());
            }
        }
    }

    /**
     * Each adapter method reads folders when it is called rather than keeping a copy, so the
     * counts follow the current list.
     */
    protected AbstractMenuAdapter<ViewControl> createMenuAdapter() {
        menuAdapter = new AbstractMenuAdapter<ViewControl>() {
            public int getCount() {
                return folders == null ? 0 : folders.size();
            }

            public int getVisibleColumnCount() {
                return 5;
            }

            public int getItemsPerColumn() {
                // Rows per column grow with the folder count: up to 5 gives 1, 6 to 10 gives 2,
                // and more gives 3. For example, 7 folders give 2 rows, so across 5 visible
                // columns at most 10 items show at once.
                return getCount() <= 10 ? (getCount() <= 5 ? 1 : 2) : 3;
            }

            @Override
            public ViewControl createControl(float width, float height) {
                return createItemView(width, height);
            }

            // Each item starts fully transparent with a centered pivot and inflates its own
            // video_item layout, without a parent view.
            public ViewControl createItemView(float width, float height) {
                ViewControl item = new ViewControl(VideoFolderListScene.this.getResourcesManager());
                item.setAlpha(0f);
                item.setPivot(0.5f, 0.5f);
                item.setContentSize(width, height);

                View view = inflater.inflate(R.layout.video_item, null);

                item.setView(view);

                return item;
            }

            @Override
            public void bindControl(ViewControl view, int position) {
                bindItem(view, position);
            }

            // Clears the title, restores the placeholder and hides the item, so a recycled control
            // never shows a previous folder.
            public void resetItem(ViewControl item) {
                ((TextView) item.findViewById(R.id.title)).setText("");
                ((ImageView) item.findViewById(R.id.icon)).setImageBitmap(placeholderBitmap);

                item.invalidate();
                item.setVisible(false);
            }

            @Override
            public void unbindControl(ViewControl item) {
                resetItem(item);
            }

            public void bindEmpty(ViewControl item) {

            }

            @Override
            public void releaseControl(ViewControl item) {
                bindEmpty(item);
            }

            // position must be a valid index into folders; the item is made visible only at the
            // end, after the title and icon are set.
            public void bindItem(ViewControl item, final int position) {
                final SearchVideoFilesTask.VideoFileDescriptionList description = folders.get(position);

                ((TextView) item.findViewById(R.id.title)).setText(description.folderName);

                // The captured position is the one at bind time, so a click opens whatever folder
                // sits at that index in the current list.
                item.setOnClickListener(new OnControlClick() {
                    public void onClick( final Control c) {
                        openFolder(position);
                    }
                });

                // The thumbnail comes from the first entry in the folder's files list, keyed by its
                // absolute path, so every folder needs at least one entry. An empty path skips the
                // cache lookup and goes straight to the background load.
                Bitmap icon = TextUtils.isEmpty(description.files.get(0).file.getAbsolutePath()) ? null : thumbnailCache.get(description.files.get(0).file.getAbsolutePath());

                if (icon != null) {
                    ((ImageView) item.findViewById(R.id.icon)).setImageBitmap(icon);
                } else {
                    ((ImageView) item.findViewById(R.id.icon)).setImageBitmap(placeholderBitmap);

                    // Load the thumbnail in the background, then refresh the item
                    new Thread(new Runnable() {
                        public void run() {
                            // The cache is checked again on the worker thread, because another
                            // bind for the same folder may already have filled it.
                            if (thumbnailCache.get(description.files.get(0).file.getAbsolutePath()) == null) {
                                Bitmap icon = null;

                                try {
                                    // Decode errors are printed and swallowed, which leaves the
                                    // placeholder in place.
                                    icon = description.files.get(0).getThumbnail();

                                    thumbnailCache.put(description.files.get(0).file.getAbsolutePath(), icon);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }

                            // A failed decode leaves the placeholder. Marking the item changed then
                            // would miss the cache again and start another load, without end.
                            if (thumbnailCache.get(description.files.get(0).file.getAbsolutePath()) == null) {
                                return;
                            }
                            try {
                                // Marking the item changed makes the menu rebind it; this time
                                // bindItem finds the thumbnail in the cache and shows it without
                                // starting another thread.
                                columnsMenu.markItemChanged(position);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }).start();
                }

                item.invalidate();

                item.setVisible(true);
            }
        };

        return menuAdapter;
    }

    /**
     * Opens the folder at position in a new scene in hud mode; position must lie within folders.
     */
    public void openFolder(int position) {
        SearchVideoFilesTask.VideoFileDescriptionList folder = folders.get(position);

        VideoListScene scene = new VideoListScene(getSceneManager(), getResourcesManager(), getSoundManager());

        scene.setVideos(folder.files);
        scene.setHudMode(true);

        showScene(scene);
    }

    /**
     * The first call returns the stored "tutorial_video" flag, which defaults to false. Every
     * later call returns true, whatever the preference says.
     */
    public boolean isTutorialShown() {
        if (!tutorialChecked) {
            tutorialChecked = true;

            return getResourcesManager().getBoolean("tutorial_video", false);
        }

        return true;
    }

    public Scene createTutorialScene() {
        VideoTutorialScene controlsTutorial = new VideoTutorialScene(getSceneManager(), getResourcesManager(), getSoundManager());
        // This is the same key that isTutorialShown reads.
        controlsTutorial.setTutorialKey("tutorial_video");

        return controlsTutorial;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The inflater and the cache must exist before the adapter binds any item, because
        // createItemView and bindItem use them.
        inflater = LayoutInflater.from(getResourcesManager().getContext());
        thumbnailCache = getResourcesManager().getMemoryCache();

        setLimitY((float) Math.PI * 3 / 4);

        {
            ImageControl bar = new ImageControl();
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.menu_bar);
            bar.setBitmap(bitmap);
            bitmap.recycle();
            bar.setSize(30.0f, 0.08f);
            bar.setPivot(0.5f, 0.5f);
            bar.setPosition(0f, -8f, 0f);
            bar.setSortIndex(-20);
            addControl(bar);
        }

        titleText = new TextboxControl();
        titleText.setSize(30.0f, 1.5f);
        titleText.alignCenter();
        titleText.setTextColor(Color.WHITE);
        titleText.setBackgroundColor(Color.TRANSPARENT);
        titleText.setSortIndex(-10);
        titleText.setPivot(0.5f, 0.5f);
        titleText.setPosition(0, -9f, 0f);
        titleText.setText(getString(R.string.video_list_title));
        addControl(titleText);

        statusText = new TextboxControl();
        statusText.setSize(30.0f, 1f);
        statusText.setPivot(0.5f, 0.5f);
        statusText.setPosition(0, 0f, 0f);
        statusText.alignCenter();
        statusText.setBackgroundColor(Color.TRANSPARENT);
        addControl(statusText);

        // One placeholder is shared by every item for the scene's whole life and is recycled in
        // onDestroy.
        placeholderBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.preview_icon);

        columnsMenu = new AbstractColumnsMenuControl<ViewControl>(getResourcesManager());
        columnsMenu.setSize(25f, 18f);
        columnsMenu.setPivot(0.5f, 0.5f);
        columnsMenu.setPositionY(1f);
        // The adapter is attached after the placeholder and inflater are ready, and before onStart
        // can call updateState.
        columnsMenu.setAdapter(createMenuAdapter());
        addControl(columnsMenu);

        previousButton = new ButtonControl();
        {
            final Bitmap bitmapNormal = BitmapFactory.decodeResource(getResources(), R.drawable.arrow_left_normal);
            final Bitmap bitmapPressed = BitmapFactory.decodeResource(getResources(), R.drawable.arrow_left_pressed);

            previousButton.setBitmaps(bitmapNormal, bitmapPressed);

            bitmapNormal.recycle();
            bitmapPressed.recycle();
        }
        previousButton.setPivot(0.5f, 0.5f);
        previousButton.setSize(4f, 4f);
        previousButton.setTargetAlpha(1f);
        // The arrows sit at x -14 and 14, just outside the 25-wide menu, whose edges are at ±12.5.
        // Both are raised to y 1 to match the menu.
        previousButton.setPosition(-14f, 1f, -1f);
        // The button starts invisible even though its target alpha is 1; updateState decides
        // whether it shows.
        previousButton.setAlpha(0f);
        previousButton.setOnFocusListener(new OnControlFocus() {
            @Override
            public void onFocus(final Control control) {
                // Focusing the arrow scrolls one step, but only when the target index equals the
                // scroll index, so a focus that arrives while a scroll is pending adds no step.
                if (columnsMenu.getTargetIndex() == columnsMenu.getScrollIndex()) {
                    columnsMenu.scrollPrevious();
                }
            }

            @Override
            public void onBlur(final Control control) {

            }
        });
        addControl(previousButton);

        nextButton = new ButtonControl();
        {
            final Bitmap bitmapNormal = BitmapFactory.decodeResource(getResources(), R.drawable.arrow_right_normal);
            final Bitmap bitmapPressed = BitmapFactory.decodeResource(getResources(), R.drawable.arrow_right_pressed);

            nextButton.setBitmaps(bitmapNormal, bitmapPressed);

            bitmapNormal.recycle();
            bitmapPressed.recycle();
        }
        nextButton.setAlpha(0f);
        nextButton.setSize(4f, 4f);
        nextButton.setPivot(0.5f, 0.5f);
        nextButton.setPosition(14f, 1f, -1f);
        nextButton.setTargetAlpha(1f);
        nextButton.setOnFocusListener(new OnControlFocus() {
            @Override
            public void onFocus(final Control control) {
                // This mirrors the previous button: the menu scrolls forward one step only when
                // the target index and the scroll index agree.
                if (columnsMenu.getTargetIndex() == columnsMenu.getScrollIndex()) {
                    columnsMenu.scrollNext();
                }
            }

            @Override
            public void onBlur(final Control control) {

            }
        });
        addControl(nextButton);
    }

    public void onDestroy() {
        try {
            // The isRecycled check keeps a repeated destroy from recycling the shared placeholder
            // a second time.
            if (placeholderBitmap != null && !placeholderBitmap.isRecycled()) {
                placeholderBitmap.recycle();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The scene fades from 0 to full alpha each time it starts.
        setAlpha(0.0f);
        setTargetAlpha(1.0f);

        // Folders found earlier are reused when the scene starts again; a scan runs only when the
        // list is null or empty.
        if (folders == null || folders.isEmpty()) {
            startSearch();
        }

        // This shows the loading text for a new search, or the kept results with the arrows
        // visible.
        updateState();
    }

    @Override
    public void onStop() {
        // If the search is cancelled before it publishes, folders stays null, so the next onStart
        // searches again.
        cancelSearch();

        super.onStop();
    }

    @Override
    protected ArrayList<ActionsScene.ActionItem> getActionItems() {
        ArrayList<ActionsScene.ActionItem> result = new ArrayList<ActionsScene.ActionItem>();
        // Action ids must match the switch in onActionClick: 0 is home and is listed only when homeEnabled,
        // and 1 is the tutorial.
        if (homeEnabled)
            result.add(new ActionsScene.ActionItem(0, R.drawable.home_normal, R.drawable.home_pressed, getString(R.string.actionbar_home)));
        result.add(new ActionsScene.ActionItem(1, R.drawable.tutorial_icon_normal, R.drawable.tutorial_icon_pressed, getString(R.string.actionbar_tutorial)));
        return result;
    }

    @Override
    public void onActionClick(int actionId) {
        // The base class handles the click first. Ids other than 0 and 1 do nothing here.
        super.onActionClick(actionId);

        switch (actionId) {
            case 0:
                dismiss();
                break;

            case 1:
                showTutorial();
                break;
        }
    }
}
