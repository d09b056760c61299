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
    private List<SearchVideoFilesTask.VideoFileDescriptionList> folders;

    // 0 while searching, 1 once the search has finished
    protected int loadState;
    private boolean tutorialChecked;
    private boolean homeEnabled;

    public boolean N() {
        return true;
    }

    protected VideoFolderListScene() {
        super(null, null, null);
    }

    protected void updateState() {
        boolean isAvailable = folders != null && !folders.isEmpty();
        // Both arrows get 1f only once the search has finished with at least one folder, and 0f
        // while loading or when nothing was found.
        nextButton.b(loadState == 1 && isAvailable ? 1f : 0f);
        previousButton.b(loadState == 1 && isAvailable ? 1f : 0f);

        switch (loadState) {
            case 1:
                statusText.b(b(R.string.empty));
                if (isAvailable) {
                    columnsMenu.markAdapterChanged();
                }
                break;

            default:
                statusText.b(b(R.string.loading));
                break;
        }

        // The status text gets 0f only when folders are listed, so the loading and empty messages
        // stay at 1f.
        statusText.d(loadState == 1 && folders != null && !folders.isEmpty() ? 0f : 1f);
    }

    private void startSearch() {
        // Any running search is cancelled first so only one task can write folders and loadState.
        cancelSearch();

        // Resetting to 0 makes updateState show the loading text until results arrive.
        loadState = 0;

        searchTask = new SearchVideoFilesTask(
                h().c(),
                h().a(),
                h().b()
        ) {
            @Override
            protected void publishResults(ArrayList<SearchVideoFilesTask.VideoFileDescription> descriptions, ArrayList<SearchVideoFilesTask.VideoFileDescriptionList> resultList) {
                try {
                    // folders is set before loadState becomes 1, so updateState never sees a
                    // finished state with stale data.
                    folders = resultList;
                    loadState = 1;

                    updateState();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    HLog.b("fftf", ex.toString());
                }
            }
        };

        searchTask.execute();
    }

    private void cancelSearch() {
        if (searchTask != null) {
            try {
                searchTask.cancel(true);
                // Clearing the field makes a second cancelSearch do nothing.
                searchTask = null;
            } catch (Exception ex) {
                ex.printStackTrace();
                HLog.b("fftf", ex.toString());
            }
        }
    }

    protected AbstractMenuAdapter<ViewControl> createMenuAdapter() {
        menuAdapter = new AbstractMenuAdapter() {
            public int a() {
                return folders == null ? 0 : folders.size();
            }

            public int b() {
                return 5;
            }

            public int c() {
                // Column count grows with the folder count: up to 5 folders gives 1, 6 to 10 gives
                // 2 and 11 or more gives 3. For example, 7 folders give 2 columns.
                return a() <= 10 ? (a() <= 5 ? 1 : 2) : 3;
            }

            @Override
            public Control a(float centerRowIndex, float prevRowIndex) {
                return createItemView(centerRowIndex, prevRowIndex);
            }

            public ViewControl createItemView(float centerRowIndex, float prevRowIndex) {
                ViewControl item = new ViewControl(VideoFolderListScene.this.h());
                item.d(0f);
                item.a(0.5f, 0.5f);
                item.e(centerRowIndex, prevRowIndex);

                View view = inflater.inflate(R.layout.video_item, null);

                item.a(view);

                return item;
            }

            @Override
            public void a(Control view, int position) {
                bindItem((ViewControl) view, position);
            }

            // Clears the title and restores the placeholder so a reused item never shows the
            // previous folder's text or thumbnail.
            public void resetItem(ViewControl item) {
                ((TextView) item.c(R.id.title)).setText("");
                ((ImageView) item.c(R.id.icon)).setImageBitmap(placeholderBitmap);

                item.N();
                item.b(false);
            }

            @Override
            public void b(Control item) {
                resetItem((ViewControl) item);
            }

            public void bindEmpty(ViewControl item) {

            }

            @Override
            public void a(Control item) {
                bindEmpty((ViewControl) item);
            }

            public void bindItem(ViewControl item, final int position) {
                final SearchVideoFilesTask.VideoFileDescriptionList description = folders.get(position);

                ((TextView) item.c(R.id.title)).setText(description.a);

                // The click keeps the adapter position and openFolder looks the folder up again at
                // click time, so the position must still index the current folders list.
                item.a(new OnControlClick() {
                    public void c_( final Control c) {
                        openFolder(position);
                    }
                });

                // The thumbnail comes from the first entry in the folder's b list, keyed by its
                // absolute path, so every folder needs at least one entry. An empty path skips the
                // cache lookup and goes straight to the background load.
                Bitmap icon = TextUtils.isEmpty(description.b.get(0).a.getAbsolutePath()) ? null : thumbnailCache.a(description.b.get(0).a.getAbsolutePath());

                if (icon != null) {
                    ((ImageView) item.c(R.id.icon)).setImageBitmap(icon);
                } else {
                    ((ImageView) item.c(R.id.icon)).setImageBitmap(placeholderBitmap);

                    // Load the thumbnail in the background, then refresh the item
                    new Thread(new Runnable() {
                        public void run() {
                            // Another bind of the same item may already have filled the cache
                            // while this thread was starting, so the decode runs only if the entry
                            // is still missing.
                            if (thumbnailCache.a(description.b.get(0).a.getAbsolutePath()) == null) {
                                Bitmap icon = null;

                                // A failed decode is only printed, so the item keeps the
                                // placeholder and a later bind tries again.
                                try {
                                    icon = description.b.get(0).a();

                                    thumbnailCache.a(description.b.get(0).a.getAbsolutePath(), icon);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }

                            // The item is marked changed even when decoding failed, so it is
                            // rebound either way.
                            try {
                                columnsMenu.markItemChanged(position);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }).start();
                }

                item.N();

                item.b(true);
            }
        };

        return menuAdapter;
    }

    public void openFolder(int position) {
        SearchVideoFilesTask.VideoFileDescriptionList folder = folders.get(position);

        VideoListScene scene = new VideoListScene(j(), h(), i());

        scene.a(folder.b);
        scene.c(true);

        b(scene);
    }

    public boolean R() {
        // The stored tutorial flag is read only on the first call for this scene instance. Every
        // later call returns true.
        if (!tutorialChecked) {
            tutorialChecked = true;

            return h().b("tutorial_video", false);
        }

        return true;
    }

    public Scene Q() {
        VideoTutorialScene controlsTutorial = new VideoTutorialScene(j(), h(), i());
        controlsTutorial.f("tutorial_video");

        return controlsTutorial;
    }

    @Override
    public void k() {
        super.k();

        w(2.3561945f);

        {
            ImageControl bar = new ImageControl();
            Bitmap bitmap = BitmapFactory.decodeResource(g(), R.drawable.menu_bar);
            bar.a(bitmap);
            bitmap.recycle();
            bar.b(30.0f, 0.08f);
            bar.a(0.5f, 0.5f);
            bar.b(0f, -8f, 0f);
            bar.a(-20);
            a(bar);
        }

        titleText = new TextboxControl();
        titleText.b(30.0f, 1.5f);
        titleText.P();
        titleText.b(Color.WHITE);
        titleText.c(Color.TRANSPARENT);
        titleText.a(-10);
        titleText.a(0.5f, 0.5f);
        titleText.b(0, -9f, 0f);
        titleText.b(b(R.string.video_list_title));
        a(titleText);

        statusText = new TextboxControl();
        statusText.b(30.0f, 1f);
        statusText.a(0.5f, 0.5f);
        statusText.b(0, 0f, 0f);
        statusText.P();
        statusText.c(Color.TRANSPARENT);
        a(statusText);

        placeholderBitmap = BitmapFactory.decodeResource(g(), R.drawable.preview_icon);

        columnsMenu = new AbstractColumnsMenuControl<ViewControl>(h());
        columnsMenu.b(25f, 18f);
        columnsMenu.a(0.5f, 0.5f);
        columnsMenu.g(1f);
        columnsMenu.a(createMenuAdapter());
        a(columnsMenu);

        previousButton = new ButtonControl();
        {
            final Bitmap bitmapNormal = BitmapFactory.decodeResource(g(), R.drawable.arrow_left_normal);
            final Bitmap bitmapPressed = BitmapFactory.decodeResource(g(), R.drawable.arrow_left_pressed);

            previousButton.a(bitmapNormal, bitmapPressed);

            bitmapNormal.recycle();
            bitmapPressed.recycle();
        }
        previousButton.a(0.5f, 0.5f);
        previousButton.b(4f, 4f);
        previousButton.a(1f);
        previousButton.b(-14f, 1f, -1f);
        previousButton.d(0f);
        previousButton.a(new OnControlFocus() {
            @Override
            public void b(final Control control) {
                // A scroll starts only when the menu is not already moving, so repeated focus
                // events while scrolling do not skip pages.
                if (columnsMenu.getTargetIndex() == columnsMenu.getScrollIndex()) {
                    columnsMenu.scrollPrevious();
                }
            }

            @Override
            public void c(final Control control) {

            }
        });
        a(previousButton);

        nextButton = new ButtonControl();
        {
            final Bitmap bitmapNormal = BitmapFactory.decodeResource(g(), R.drawable.arrow_right_normal);
            final Bitmap bitmapPressed = BitmapFactory.decodeResource(g(), R.drawable.arrow_right_pressed);

            nextButton.a(bitmapNormal, bitmapPressed);

            bitmapNormal.recycle();
            bitmapPressed.recycle();
        }
        nextButton.d(0f);
        nextButton.b(4f, 4f);
        nextButton.a(0.5f, 0.5f);
        nextButton.b(14f, 1f, -1f);
        nextButton.a(1f);
        nextButton.a(new OnControlFocus() {
            @Override
            public void b(final Control control) {
                if (columnsMenu.getTargetIndex() == columnsMenu.getScrollIndex()) {
                    columnsMenu.scrollNext();
                }
            }

            @Override
            public void c(final Control control) {

            }
        });
        a(nextButton);
    }

    public void m() {
        try {
            // The placeholder is recycled only once, before the superclass teardown. The
            // isRecycled check keeps a repeated call harmless.
            if (placeholderBitmap != null && !placeholderBitmap.isRecycled()) {
                placeholderBitmap.recycle();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        super.m();
    }

    @Override
    public void s() {
        super.s();

        d(0.0f);
        a(1.0f);

        // A new search starts only when there are no results yet, so coming back to the scene
        // keeps the folders already found.
        if (folders == null || folders.isEmpty()) {
            startSearch();
        }

        updateState();
    }

    @Override
    public void t() {
        // The search is cancelled before leaving so its results are not published into an inactive
        // scene.
        cancelSearch();

        super.t();
    }

    @Override
    protected ArrayList<ActionsScene.ActionItem> p() {
        ArrayList<ActionsScene.ActionItem> result = new ArrayList<ActionsScene.ActionItem>();
        // Action ids must match the switch in c: 0 is home and is listed only when homeEnabled,
        // and 1 is the tutorial.
        if (homeEnabled)
            result.add(new ActionsScene.ActionItem(0, R.drawable.home_normal, R.drawable.home_pressed, b(R.string.actionbar_home)));
        result.add(new ActionsScene.ActionItem(1, R.drawable.tutorial_icon_normal, R.drawable.tutorial_icon_pressed, b(R.string.actionbar_tutorial)));
        return result;
    }

    @Override
    public void c(int actionId) {
        super.c(actionId);

        switch (actionId) {
            case 0:
                V();
                break;

            case 1:
                S();
                break;
        }
    }
}
