/*
 * Plays one video file in a player control with a four-group icon menu for play and pause, mute,
 * display mode and screen lock. A path given to loadSource or playDescription is opened when the
 * scene starts, or at once if it is already active; onStop pauses the player and clears active.
 * Menu selections change muted, displayMode or locked, then updateMenu syncs the icons and
 * updateLayout sets the view limits and which controls show. Player state changes only set
 * refreshPending, and onUpdate refreshes the menu on the next frame. onSelect, updateMenu and
 * applyPlaybackMode use player and menu without null checks, so they need onCreate to have run.
 */
package in.bravebex.video.scenes;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import in.bravebex.common.controls.Control;
import in.bravebex.common.controls.ImageControl;
import in.bravebex.common.controls.OnControlSelect;
import in.bravebex.common.controls.TextboxControl;
import in.bravebex.common.controls.menus.GroupMenu;
import in.bravebex.common.controls.menus.GroupMenuAdapter;
import in.bravebex.common.framework.ActionsScene;
import in.bravebex.common.framework.ResourcesManager;
import in.bravebex.common.framework.SceneManager;
import in.bravebex.common.framework.SoundManager;
import in.bravebex.media.controls.PlayerVLCControl;
import in.bravebex.video.R;
import in.bravebex.video.components.SearchVideoFilesTask;

import java.util.ArrayList;

public class VideoScene extends ActionsScene implements
        OnControlSelect, GroupMenuAdapter, PlayerVLCControl.OnStateChange {
    /**
     * One row per menu group and one icon per state: the row index is the group id onSelect reads,
     * and the item index is the selection updateMenu sets; row 2 has five icons, one per
     * displayMode.
     */
    private final int[][] iconResources = {
            {R.drawable.play_icon, R.drawable.pause_icon, },
            {R.drawable.volume_icon, R.drawable.volume_icon_disabled, },
            {R.drawable.mode_2d, R.drawable.spherical_view_icon, R.drawable.spherical_3d_view_icon, R.drawable.mode_horizontal3d, R.drawable.mode_vertical3d, },
            {R.drawable.lockscreen_icon, },
    };
    private PlayerVLCControl player = null;
    private TextboxControl titleBox = null;
    private ImageControl topBar = null;
    private ImageControl separator = null;
    private GroupMenu menu = null;
    /**
     * While set, the menu, title, actions and player controls are hidden; in flat modes the view
     * limits also drop to 0.
     */
    private boolean locked = false;
    private boolean muted = false;
    /**
     * True between onStart and onStop; loadSource opens the player only while it is set.
     */
    private boolean active = false;
    /**
     * Set by onStateChanged and cleared by onUpdate, which then refreshes the menu.
     */
    private boolean refreshPending = false;
    /**
     * Display mode 0 to 4, stepped by the mode menu group and mapped to a layout and stereo pair
     * in applyPlaybackMode.
     */
    private int displayMode = 0;
    private String title = null;
    /**
     * Last path given to loadSource, opened again by each onStart.
     */
    private String path = null;

    public VideoScene(final SceneManager sceneManager,
                      final ResourcesManager resourceManager,
                      final SoundManager soundManager) {
        super(sceneManager, resourceManager, soundManager);
    }

    public void playDescription(final SearchVideoFilesTask.VideoFileDescription description) {
        final String videoPath = description.file.getAbsolutePath();
        // Same fallback as the list's display name: title, then altTitle, then summary, each when
        // the earlier ones are null or empty.
        final String videoTitle = TextUtils.isEmpty(description.title)
                ? TextUtils.isEmpty(description.altTitle)
                    ? description.summary
                    : description.altTitle
                : description.title;

        loadSource(videoPath, videoTitle);
    }

    public void loadSource(final String videoPath, final String videoTitle) {
        // A null title keeps the current one, since setTitle ignores null.
        setTitle(videoTitle);

        path = videoPath;

        // An empty path is stored but never opened; before onStart the path waits for onStart to
        // open it.
        if (active && player != null && !TextUtils.isEmpty(path)) {
            player.openUrl(path);
        }
    }

    @Override
    public boolean isActionBarEnabled() {
        // The action bar is turned off while the screen is locked.
        return !locked;
    }

    @Override
    protected void onOrientationChanged(final float[] viewAngles) {
        super.onOrientationChanged(viewAngles);

        // A first view angle below -π/3 (-60°) unlocks. handleClick toggles only at or above that
        // angle, so the two never overlap.
        if (locked && viewAngles[0] < -(float) Math.PI / 3) {
            locked = false;
            updateLayout(false);
        }
    }

    /**
     * force is true for menu selections, which keep the current yaw; otherwise yaw follows the
     * second orientation angle. The null checks matter because onCreate calls this before its
     * controls exist.
     */
    private void updateLayout(final boolean force) {
        // Modes 1 and 2 use layout mode 2 in applyPlaybackMode; keep this check in step with that
        // mapping.
        if (displayMode == 1
                || displayMode == 2) {
            setLimits(defaultLimit, 0.5f * (float) Math.PI, defaultLimit); // spherical views
            setPitch(0.0f);
            setRoll(0.0f);

            final float[] viewAngles = getOrientation();
            if (!force
                    && viewAngles != null) {
                // Turns the view to the current yaw reading so the spherical picture starts where
                // the user is looking.
                setYaw(viewAngles[1]);
            }

            setActionsVisible(!locked);
            if (titleBox != null) titleBox.setVisible(false);
            if (topBar != null) topBar.setVisible(false);
            if (separator != null) separator.setVisible(false);
        } else {
            if (locked) {
                // Locked in a flat mode, all limits drop to zero.
                setLimits(0.0f, 0.0f, 0.0f);
            } else {
                setLimits(defaultLimit, 0.5f * (float) Math.PI, defaultLimit);
                setPitch(0.0f);
                setRoll(0.0f);
            }
            setActionsVisible(!locked);
            if (titleBox != null) titleBox.setVisible(!locked);
            if (topBar != null) topBar.setVisible(!locked);
            if (separator != null) separator.setVisible(!locked);
        }

        if (menu != null) menu.setVisible(!locked);
        if (player != null) player.setControlsVisible(!locked);
    }

    @Override
    public int getGroupCount() {
        // Four groups, with 2, 2, 5 and 1 items.
        return iconResources.length;
    }

    @Override
    public int getItemCount(int groupIndex) {
        return iconResources[groupIndex].length;
    }

    @Override
    public Control createControl(int groupIndex, int itemIndex) {
        final ImageControl result = new ImageControl();

        // Each menu item decodes its own bitmap from the icon table.
        result.setBitmap(BitmapFactory.decodeResource(getResources(), iconResources[groupIndex][itemIndex]));

        return result;
    }

    @Override
    public void onSelect(final Control menuItem) {
        boolean isForceLayoutMode = false;
        // the group index is kept in the hundreds of the item id
        final int buttonId = (int) (menuItem.getUid() / 100);
        switch (buttonId) {
            case 0:
                // The current mute state is applied again before toggling, so playback resumes
                // with it.
                player.setMuted(muted);
                player.togglePlayback();
                break;
            case 1:
                muted = !muted;
                player.setMuted(muted);
                break;
            case 2:
                // Cycles 0, 1, 2, 3, 4 and back; for example (4 + 1) % 5 gives 0.
                displayMode = (displayMode + 1) % 5;
                applyPlaybackMode();
                isForceLayoutMode = true;
                break;
            case 3:
                // Unlocking happens only in handleClick or by looking below -π/3.
                locked = true;
                isForceLayoutMode = true;
                break;
        }

        // Runs after every selection so the icons show the new play, mute and mode state.
        updateMenu();

        if (isForceLayoutMode) {
            updateLayout(true);
        }
    }

    @Override
    public void onActionClick(int buttonIndex) {
        super.onActionClick(buttonIndex);

        // 0 is the back action, the only one getActionItems adds.
        switch (buttonIndex) {
            case 0:
                dismiss();
                break;
        }
    }

    @Override
    public boolean handleClick(@Nullable Control control) {
        // If the base class does not handle the click and the first view angle is at or above
        // -π/3, the click toggles locked; the method returns true in every case.
        if (!super.handleClick(control)) {
            final float[] viewAngles = getOrientation();
            if (viewAngles != null && viewAngles[0] >= -(float) Math.PI / 3) {
                locked = !locked;
                updateLayout(false);
                return true;
            }
        }
        return true;
    }

    public void setTitle(final String title) {
        // The title is stored even before titleBox exists, so onCreate can show it later.
        if (title != null) {
            this.title = title;

            if (titleBox != null) {
                titleBox.setText(this.title);
            }
        }
    }

    /**
     * Modes 1 and 2 share layout 2, which updateLayout treats as spherical; player must already
     * exist.
     */
    private void applyPlaybackMode() {
        switch (displayMode) {
            case 0:
                player.setLayoutMode(0);
                player.setStereoMode(0);
                break;
            case 1:
                player.setLayoutMode(2);
                player.setStereoMode(0);
                break;
            case 2:
                player.setLayoutMode(2);
                player.setStereoMode(1);
                break;
            case 3:
                player.setLayoutMode(1);
                player.setStereoMode(2);
                break;
            case 4:
                player.setLayoutMode(1);
                player.setStereoMode(1);
                break;
        }
    }

    @Override
    public void onStateChanged() {
        // Mute is applied again on each player state change, and the menu refresh is left to
        // onUpdate through the flag.
        if (player != null) {
            player.setMuted(muted);
        }

        refreshPending = true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Runs before the title, bar, separator, menu and player exist; the null checks skip them,
        // so only limits and actions are applied here.
        updateLayout(false);

        topBar = new ImageControl();
        Bitmap topBarBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.menu_bar);
        topBar.setBitmap(topBarBitmap);
        topBarBitmap.recycle();
        topBar.setSize(30f, 0.08f);
        topBar.setPivot(0.5f, 0.5f);
        topBar.setPosition(0f, -7f, 0f);
        topBar.setSortIndex(-20);
        addControl(topBar);

        titleBox = new TextboxControl();
        titleBox.setSize(30f, 1.5f);
        titleBox.alignCenter();
        titleBox.setTextColor(Color.WHITE);
        titleBox.setBackgroundColor(Color.TRANSPARENT);
        titleBox.setSortIndex(-10);
        titleBox.setPivot(0.5f, 0.5f);
        titleBox.setPosition(0f, -8f, 0f);
        // Falls back to the app name when no title was loaded before creation.
        setTitle(!TextUtils.isEmpty(title) ? title : getString(R.string.app_name));
        addControl(titleBox);

        // player
        player = new PlayerVLCControl(getResourcesManager());
        player.setPosition(0f, 0f, 2.0f);
        player.setSize(0f, 11.5f);
        // applyPlaybackMode at the end of onCreate sets the final layout and stereo pair.
        player.setStereoMode(displayMode);
        player.setStateListener(this);
        // Screen glow follows a stored preference, off by default.
        player.setGlowEnabled(getResourcesManager().getBoolean("PREFERENCE_SCREEN_GLOWING", false));
        addControl(player);

        separator = new ImageControl();
        Bitmap separatorBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.separator_line);
        separator.setBitmap(separatorBitmap);
        separatorBitmap.recycle();
        separator.setSize(10f, 0.06f);
        separator.setPivot(0.5f, 0.5f);
        separator.setPosition(0f, 8.5f, 0f);
        separator.setSortIndex(-20);
        addControl(separator);

        menu = new GroupMenu.Builder(getResourcesManager()).build();
        menu.setPosition(0f, 9f, 0f);
        menu.setPivot(0.5f, 0.0f);
        menu.setAdapter(this);
        menu.setOnControlSelect(this);
        addControl(menu);

        // updateMenu and applyPlaybackMode run last because they need both menu and player.
        updateMenu();
        applyPlaybackMode();
    }

    @Override
    protected ArrayList<ActionItem> getActionItems() {
        ArrayList<ActionItem> items = new ArrayList<ActionItem>();

        items.add(new ActionItem(0, R.drawable.back_normal, R.drawable.back_pressed, getString(R.string.actionbar_back)));

        return items;
    }

    private void updateMenu() {
        // The play group shows item 1 while playing and item 0 otherwise.
        menu.setSelection(0, player.isPlaying() ? 1 : 0);
        menu.setSelection(1, muted ? 1 : 0);
        menu.setSelection(2, displayMode);
    }

    @Override
    public void onUpdate(long duration) {
        // The flag is cleared before refreshing, so however many state changes arrive, the menu
        // refreshes at most once per frame.
        if (refreshPending) {
            refreshPending = false;
            updateMenu();
        }
        super.onUpdate(duration);
    }

    @Override
    public void onStart() {
        super.onStart();

        // active is set before opening, so a loadSource during the running scene opens its path at
        // once.
        active = true;
        if (player != null && !TextUtils.isEmpty(path)) {
            player.openUrl(path);
        }
    }

    @Override
    public void onStop() {
        if (player != null) {
            // The player pauses before active is cleared, so a later loadSource only stores the
            // path.
            player.pause();
        }

        active = false;
        super.onStop();
    }
}
