/*
 * Shows found video files as a paged grid of thumbnails and opens the chosen one in a player
 * scene. On start, a list given through setVideos is used as it is; otherwise a background search
 * runs, and its published results set videos and loadState to 1 before refreshState updates the
 * arrows, the loading or empty message and the menu. The adapter from createAdapter reads the same
 * videos list to bind cells. Each cell shows a cached thumbnail, or previewIcon while a thread
 * loads the thumbnail into the shared memory cache and asks the menu to rebind that position.
 * refreshState needs the controls built in onCreate, and onStop cancels any running search.
 */
package in.bravebex.video.scenes;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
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
import in.bravebex.common.framework.ResourcesManager;
import in.bravebex.common.framework.Scene;
import in.bravebex.common.framework.SceneManager;
import in.bravebex.common.framework.SoundManager;
import in.bravebex.common.utils.HLog;
import in.bravebex.common.utils.MemoryCache;
import in.bravebex.video.R;
import in.bravebex.video.components.SearchVideoFilesTask;

import java.util.ArrayList;
import java.util.List;

public class VideoListScene extends ActionsScene {
    private static final String TAG = "VideoListScene";

    private final LayoutInflater inflater;
    private final MemoryCache thumbnailCache;
    protected AbstractColumnsMenuControl<ViewControl> columnsMenu = null;
    /**
     * Placeholder thumbnail decoded in onCreate and shown by bindControl and unbindControl until a
     * cached thumbnail exists; onDestroy recycles it.
     */
    private Bitmap previewIcon = null;
    private ButtonControl previousButton = null;
    private ButtonControl nextButton = null;
    private TextboxControl emptyMessage = null;
    private TextboxControl titleBox = null;
    /**
     * 0 while a search is pending or running, 1 once the video list is known; refreshState shows
     * the loading text for 0 and the empty text for 1 with no items.
     */
    private int loadState = 0;
    /**
     * The running search, kept so cancelSearch can stop it; null when no search was started or it
     * was cancelled.
     */
    private AsyncTask searchTask = null;
    /**
     * Backing list for the adapter, indexed by menu position; null or empty means there is nothing
     * to show.
     */
    private List<SearchVideoFilesTask.VideoFileDescription>
            videos = null;
    /**
     * When false, getActionItems leaves out the home action (id 0).
     */
    private boolean homeVisible = true;
    private boolean tutorialChecked = false;
    /**
     * Makes openVideo open a VideoHUDScene instead of a VideoScene.
     */
    private boolean hudMode = false;

    public VideoListScene(final SceneManager sceneManager,
                          final ResourcesManager resourceManager,
                          final SoundManager soundManager) {
        super(sceneManager, resourceManager, soundManager);
        // Built once from the context and reused by createControl for every cell.
        inflater = LayoutInflater.from(resourceManager.getContext());
        thumbnailCache = resourceManager.getMemoryCache();
    }

    @Override
    public boolean isActionBarEnabled() {
        return true;
    }

    @Override
    public Scene createTutorialScene() {
        VideoTutorialScene tutorial = new VideoTutorialScene(getSceneManager(), getResourcesManager(), getSoundManager());
        // The tutorial scene stores true under this key when completed, the same key
        // isTutorialShown reads.
        tutorial.setTutorialKey("tutorial_video");

        return tutorial;
    }

    @Override
    public boolean isTutorialShown() {
        // Only the first call reads the stored tutorial_video flag, defaulting to false; every
        // later call, and any call after setTutorialChecked(true), reports true.
        if (!tutorialChecked) {
            tutorialChecked = true;
            return getResourcesManager().getBoolean("tutorial_video", false);
        } else {
            return true;
        }
    }

    private void startSearch() {
        // Cancelling first means an earlier task can no longer publish into videos after this one
        // starts.
        cancelSearch();

        // Resetting to 0 makes refreshState show the loading text until results arrive.
        loadState = 0;

        SearchVideoFilesTask task = new SearchVideoFilesTask(getResourcesManager().getContext(),
                getResourcesManager().getMemoryCache(), getResourcesManager().getDiskCache()) {
            @Override
            protected void publishResults(final ArrayList<VideoFileDescription> results,
                                          final ArrayList<VideoFileDescriptionList> groupedResults) {
                try {
                    // Only the flat results list is kept; refreshState then hides the message and
                    // marks the adapter changed when it holds items.
                    videos = results;
                    loadState = 1;

                    refreshState();
                } catch (Exception e) {
                    e.printStackTrace();
                    HLog.error("fftf", e.toString());
                }
            }
        };
        searchTask = task;

        // searchTask is set before execute so cancelSearch can reach the task at once.
        task.execute();
    }

    private void cancelSearch() {
        if (searchTask != null) {
            try {
                // Passing true lets a running task be interrupted; clearing the field after makes
                // a second call do nothing.
                searchTask.cancel(true);
                searchTask = null;
            } catch (Exception e) {
                e.printStackTrace();
                HLog.error("fftf", e.toString());
            }
        }
    }

    /**
     * A non-empty list given here makes onStart skip the search and go straight to loadState 1.
     */
    public void setVideos(final ArrayList<SearchVideoFilesTask.VideoFileDescription> videos) {
        this.videos = videos;
    }

    public void setHomeVisible(boolean homeVisible) {
        this.homeVisible = homeVisible;
    }

    public void setHudMode(boolean hudMode) {
        this.hudMode = hudMode;
    }

    @Override
    public void onActionClick(final int buttonId) {
        // Ids match getActionItems: 0 is home, which dismisses this scene, and 1 shows the
        // tutorial again.
        super.onActionClick(buttonId);

        switch (buttonId) {
            case 0:
                dismiss();
                break;
            case 1:
                showTutorial();
                break;
        }
    }

    public void setTutorialChecked(boolean checked) {
        tutorialChecked = checked;
    }

    /**
     * Falls back from title to altTitle to summary, each taken only when the ones before it are
     * null or empty; for example title "" and altTitle "Clip" give "Clip".
     */
    private static String displayName(final SearchVideoFilesTask.VideoFileDescription description) {
        return TextUtils.isEmpty(description.title)
                ? TextUtils.isEmpty(description.altTitle)
                    ? description.summary
                    : description.altTitle
                : description.title;
    }

    /**
     * videoIndex must be a valid index into videos; the adapter passes the position the clicked
     * cell was bound to.
     */
    public void openVideo(int videoIndex) {
        final SearchVideoFilesTask.VideoFileDescription description = videos.get(videoIndex);

        if (hudMode) {
            final VideoHUDScene scene = new VideoHUDScene(getSceneManager(), getResourcesManager(), getSoundManager());
            scene.setVideoDescription(description);
            showScene(scene);
        } else {
            final VideoScene scene = new VideoScene(getSceneManager(), getResourcesManager(), getSoundManager());
            scene.playDescription(description);
            showScene(scene);
        }
    }


    @Override
    public void onCreate() {
        super.onCreate();

        setLimitY((float) Math.PI * 3 / 4);

        ImageControl topShadow = new ImageControl();
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.menu_bar);
        topShadow.setBitmap(bitmap);
        bitmap.recycle();
        // A thin 30 by 0.08 bar placed one unit below the title at y -9.
        topShadow.setSize(30f, 0.08f);
        topShadow.setPivot(0.5f, 0.5f);
        topShadow.setPosition(0f, -8f, 0f);
        topShadow.setSortIndex(-20);
        addControl(topShadow);

        titleBox = new TextboxControl();
        titleBox.setSize(30f, 1.5f);
        titleBox.alignCenter();
        titleBox.setTextColor(Color.WHITE);
        titleBox.setBackgroundColor(Color.TRANSPARENT);
        titleBox.setSortIndex(-10);
        titleBox.setPivot(0.5f, 0.5f);
        titleBox.setPosition(0f, -9f, 0f);
        titleBox.setText(getString(R.string.video_list_title));
        addControl(titleBox);

        // Shared by the loading and empty states; refreshState sets its text and fades it out only
        // when there are videos to show.
        emptyMessage = new TextboxControl();
        emptyMessage.setSize(30f, 1f);
        emptyMessage.setPivot(0.5f, 0.5f);
        emptyMessage.setPosition(0f, 0f, 0f);
        emptyMessage.alignCenter();
        emptyMessage.setBackgroundColor(Color.TRANSPARENT);
        addControl(emptyMessage);

        // Control for menu
        previewIcon = BitmapFactory.decodeResource(getResources(), R.drawable.preview_icon);

        // The adapter is set once; later data changes reach the menu through markAdapterChanged
        // and markItemChanged.
        columnsMenu = new AbstractColumnsMenuControl<ViewControl>(getResourcesManager());
        columnsMenu.setSize(25.0f, 18f);
        // One offset per column, matching getVisibleColumnCount() of 5, symmetric around the middle
        // column at 0.
        columnsMenu.setColumnOffsets(new float[]{1.0f, 0.5f, 0.0f, 0.5f, 1.0f});
        columnsMenu.setPivot(0.5f, 0.5f);
        columnsMenu.setPositionY(1.0f);
        columnsMenu.setAdapter(createAdapter());
        addControl(columnsMenu);

        previousButton = new ButtonControl();
        Bitmap previousButtonNormal = BitmapFactory.decodeResource(getResources(), R.drawable.arrow_left_normal);
        Bitmap previousButtonPressed = BitmapFactory.decodeResource(getResources(), R.drawable.arrow_left_pressed);
        previousButton.setBitmaps(previousButtonNormal, previousButtonPressed);
        previousButtonNormal.recycle();
        previousButtonPressed.recycle();
        previousButton.setPivot(0.5f, 0.5f);
        previousButton.setSize(4f, 4f);
        previousButton.setTargetAlpha(1.0f);
        // At x -14 the arrow sits just outside the menu, whose 25-unit width reaches to x -12.5;
        // nextButton mirrors it at +14.
        previousButton.setPosition(-14.0f, 1.0f, -1.0f);
        previousButton.setAlpha(0.0f);
        previousButton.setOnFocusListener(new OnControlFocus() {
            @Override
            public void onFocus(Control control) {
                // Focusing an arrow steps the menu only while no scroll is in progress (target
                // index equals scroll index), so focus during an animation adds no extra step.
                if (columnsMenu.getTargetIndex() == columnsMenu.getScrollIndex()) {
                    columnsMenu.scrollPrevious();
                }
            }

            @Override
            public void onBlur(Control control) {

            }
        });
        addControl(previousButton);

        nextButton = new ButtonControl();
        Bitmap nextButtonNormal = BitmapFactory.decodeResource(getResources(), R.drawable.arrow_right_normal);
        Bitmap nextButtonPressed = BitmapFactory.decodeResource(getResources(), R.drawable.arrow_right_pressed);
        nextButton.setBitmaps(nextButtonNormal, nextButtonPressed);
        nextButtonNormal.recycle();
        nextButtonPressed.recycle();
        nextButton.setAlpha(0.0f);
        nextButton.setSize(4f, 4f);
        nextButton.setPivot(0.5f, 0.5f);
        nextButton.setPosition(14.0f, 1.0f, -1.0f);
        nextButton.setTargetAlpha(1.0f);
        nextButton.setOnFocusListener(new OnControlFocus() {
            @Override
            public void onFocus(Control control) {
                if (columnsMenu.getTargetIndex() == columnsMenu.getScrollIndex()) {
                    columnsMenu.scrollNext();
                }
            }

            @Override
            public void onBlur(Control control) {

            }
        });
        addControl(nextButton);
    }

    @Override
    public void onDestroy() {
        try {
            // The isRecycled check keeps a second destroy from recycling the placeholder twice.
            if (previewIcon != null) {
                if (!previewIcon.isRecycled()) {
                    previewIcon.recycle();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }

    @Override
    protected ArrayList<ActionItem> getActionItems() {
        ArrayList<ActionItem> items = new ArrayList<ActionItem>();

        // Ids 0 and 1 are the button ids onActionClick switches on.
        if (homeVisible) {
            items.add(new ActionItem(0, R.drawable.home_normal, R.drawable.home_pressed, getString(R.string.actionbar_home)));
        }
        items.add(new ActionItem(1, R.drawable.tutorial_icon_normal, R.drawable.tutorial_icon_pressed, getString(R.string.actionbar_tutorial)));

        return items;
    }

    /**
     * Arrows and menu content show only when loadState is 1 and videos holds items; otherwise
     * emptyMessage stays opaque. For example loadState 1 with an empty list gives arrow visibility
     * 0, the empty text and alpha 1.
     */
    protected void refreshState() {
        final boolean hasData = videos != null && !videos.isEmpty();
        final float dataVisibility = loadState == 1 && hasData ? 1f : 0f;
        nextButton.setVisibility(dataVisibility);
        previousButton.setVisibility(dataVisibility);

        switch (loadState) {
            case 1:
                emptyMessage.setText(getString(R.string.empty));
                if (hasData) {
                    // Without data there is nothing to rebind, so the menu is left as it is.
                    columnsMenu.markAdapterChanged();
                }
                break;
            default:
                emptyMessage.setText(getString(R.string.loading));
                break;
        }
        emptyMessage.setAlpha(loadState == 1 && videos != null && !videos.isEmpty() ? 0.0f : 1.0f);
    }

    protected AbstractMenuAdapter<ViewControl> createAdapter() {
        return new AbstractMenuAdapter<ViewControl>() {

            @Override
            public int getCount() {
                // A null list counts as 0 items, so the menu can ask before any search finishes.
                return videos == null ? 0 : videos.size();
            }

            @Override
            public int getVisibleColumnCount() {
                return 5;
            }

            @Override
            public int getItemsPerColumn() {
                // Rows grow with the item count: up to 5 items give 1 row, 6 to 10 give 2, 11 or
                // more give 3; for example 12 videos give 3 rows, and 0 still gives 1.
                int count = getCount();
                final int rows;
                if (count > 10) {
                    rows = 3;
                } else if (count > 5) {
                    rows = 2;
                } else {
                    rows = 1;
                }
                HLog.debug(TAG, "rows: " + rows);
                return rows;
            }

            @Override
            public ViewControl createControl(float w, float h) {
                // Each cell starts transparent and holds an inflated video_item view whose title
                // and icon children bindControl and unbindControl fill.
                ViewControl filmControl = new ViewControl(getResourcesManager());
                filmControl.setAlpha(0.0f);
                filmControl.setPivot(0.5f, 0.5f);
                filmControl.setContentSize(w, h);
                filmControl.setView(inflater.inflate(R.layout.video_item, null));
                return filmControl;
            }

            @Override
            public void releaseControl(ViewControl control) {
            }

            @Override
            public void bindControl(final ViewControl control, final int position) {
                // position must be a valid index into videos, which holds as long as getCount is
                // taken from the same list.
                final SearchVideoFilesTask.VideoFileDescription description = videos.get(position);

                ((TextView) control.findViewById(R.id.title)).setText(displayName(description));

                control.setOnClickListener(new OnControlClick() {
                    @Override
                    public void onClick(Control control) {
                        // position is captured when the cell is bound, so the click opens the item
                        // bound at that moment.
                        openVideo(position);
                    }
                });

                // An empty absolute path gives no cache key, so the lookup is skipped and the
                // placeholder is shown.
                final String thumbAsset = TextUtils.isEmpty(description.file.getAbsolutePath())
                        ? null
                        : description.file.getAbsolutePath();
                // The cache is keyed by absolute path, the same key the loader thread writes
                // under.
                final Bitmap existedThumb = thumbAsset != null
                        ? thumbnailCache.get(thumbAsset)
                        : null;
                if (existedThumb != null) {
                    ((ImageView) control.findViewById(R.id.icon)).setImageBitmap(existedThumb);
                } else {
                    ((ImageView) control.findViewById(R.id.icon)).setImageBitmap(previewIcon);

                    // load the thumbnail in the background and refresh the item afterwards
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Checked again inside the thread, since another bind of the same file
                            // may have filled the cache meanwhile.
                            if (thumbnailCache.get(description.file.getAbsolutePath()) == null) {
                                try {
                                    // Any exception from getThumbnail is printed and leaves the
                                    // cache empty, which the check below turns into an early
                                    // return.
                                    final Bitmap loadedBitmap = description.getThumbnail();
                                    thumbnailCache.put(description.file.getAbsolutePath(), loadedBitmap);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            // A failed load leaves the placeholder. Asking for a rebind then would
                            // miss the cache again and start another load, without end.
                            if (thumbnailCache.get(description.file.getAbsolutePath()) == null) {
                                return;
                            }
                            try {
                                // Asks the menu to rebind this position, which then finds the
                                // cached thumbnail.
                                columnsMenu.markItemChanged(position);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                }

                // Hidden again by unbindControl, so a bound cell is visible and a cleared one is
                // not.
                control.invalidate();
                control.setVisible(true);
            }

            // Resets title and icon to the placeholder so a reused cell never shows the previous
            // item's content.
            @Override
            public void unbindControl(ViewControl control) {
                ((TextView) control.findViewById(R.id.title)).setText("");
                ((ImageView) control.findViewById(R.id.icon)).setImageBitmap(previewIcon);

                control.invalidate();
                control.setVisible(false);
            }
        };
    }

    @Override
    public void onStart() {
        super.onStart();

        // The scene fades in from fully transparent on every start.
        setAlpha(0.0f);
        setTargetAlpha(1.0f);

        // A preset non-empty list is shown at once as loaded; a null or empty one starts a new
        // search.
        if (videos == null || videos.isEmpty()) {
            startSearch();
        } else {
            loadState = 1;
        }

        // Runs in both branches so the message and arrows match loadState before any results
        // arrive.
        refreshState();
    }

    @Override
    public void onStop() {
        // The search is cancelled before the base class stops the scene, so no results are
        // published into a stopped scene.
        cancelSearch();
        super.onStop();
    }
}
