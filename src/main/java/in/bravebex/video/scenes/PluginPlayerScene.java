/*
 * Plays one plugin result in an orientation-driven scene with a title, a player and a four-group
 * icon menu for playback, mute, view mode and immersion. onCreate builds the controls, registers
 * with EventBus and posts a type 4 request for the item given to setResultItem. A type 1
 * PluginResultEvent reply supplies the path or URL to open. onSelect and handleClick change
 * modeIndex and immersed, applyPlayerMode and applyViewMode apply them to the player, rotation
 * limits and visibility, and updateMenuState shows them in the icons. Player state changes only
 * set a flag that onUpdate acts on.
 */
package in.bravebex.video.scenes;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import de.greenrobot.event.EventBus;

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
import in.bravebex.common.framework.Utilities;
import in.bravebex.media.controls.PlayerVLCControl;
import in.bravebex.video.R;
import in.bravebex.video.events.PluginResultEvent;
import in.bravebex.video.events.PluginsRequestEvent;
import in.bravebex.video.models.PluginItem;
import in.bravebex.video.models.PluginResultItem;

import java.util.ArrayList;

public class PluginPlayerScene extends ActionsScene implements OnControlSelect, GroupMenuAdapter, PlayerVLCControl.OnStateChange {
    /**
     * Rows are menu groups and entries are that group's states. getGroupCount, getItemCount and
     * createControl read it, and updateMenuState picks the entry. Row 2 has four icons, one for
     * each modeIndex from 0 to 3.
     */
    private final int[][] iconResources = new int[][]{
            new int[]{
                    R.drawable.play_icon,
                    R.drawable.pause_icon
            },
            new int[]{
                    R.drawable.volume_icon,
                    R.drawable.volume_icon_disabled
            },
            new int[]{
                    R.drawable.mode_2d,
                    R.drawable.spherical_view_icon,
                    R.drawable.mode_horizontal3d,
                    R.drawable.mode_vertical3d
            },
            new int[]{
                    R.drawable.lockscreen_icon
            }
    };
    private PlayerVLCControl playerControl = null;
    private TextboxControl titleBox = null;
    private ImageControl menuBarImage = null;
    private ImageControl separatorImage = null;
    private GroupMenu menu = null;
    private String title = null;
    private boolean immersed = false;
    private boolean volumeOff = false;
    private boolean needsRefresh = false;
    private int modeIndex = 0;
    private PluginResultItem currentItem;

    public PluginPlayerScene(final SceneManager sceneManager, final ResourcesManager resourcesManager, final SoundManager soundManager) {
        super(sceneManager, resourcesManager, soundManager);
    }


    /**
     * Needs menu and playerControl, which exist only after onCreate. Group 0 shows entry 1 while
     * playing, and group 3 keeps its single icon.
     */
    private void updateMenuState() {
        menu.setSelection(0, playerControl.isPlaying() ? 1 : 0);
        menu.setSelection(1, volumeOff ? 1 : 0);
        menu.setSelection(2, modeIndex);
    }

    /**
     * Spherical mode always hides the title, bar and separator and snaps yaw to the head unless
     * animating. Other modes freeze all rotation while immersed. Controls are null-checked because
     * onCreate calls this before creating them.
     */
    private void applyViewMode(boolean animationMode) {
        if (modeIndex == 1) {
            setLimitY((float) Math.PI / 2);
            setLimitX(defaultLimit);
            setLimitZ(defaultLimit);
            setPitch(0.0f);
            setRoll(0.0f);
            float[] orientation = getOrientation();
            if (!animationMode && orientation != null) {
                setYaw(orientation[1]);
            }
            setActionsVisible(!immersed);
            if (titleBox != null) {
                titleBox.setVisible(false);
            }
            if (menuBarImage != null) {
                menuBarImage.setVisible(false);
            }
            if (separatorImage != null) {
                separatorImage.setVisible(false);
            }
            if (menu != null) {
                menu.setVisible(!immersed);
            }
        } else {
            if (immersed) {
                setLimits(0.0f, 0.0f, 0.0f);
            } else {
                setLimits(defaultLimit, (float) Math.PI / 2, defaultLimit);
                setPitch(0.0f);
                setRoll(0.0f);
            }

            setActionsVisible(!immersed);
            if (titleBox != null) {
                titleBox.setVisible(!immersed);
            }
            if (menuBarImage != null) {
                menuBarImage.setVisible(!immersed);
            }
            if (separatorImage != null) {
                separatorImage.setVisible(!immersed);
            }
            if (menu != null) {
                menu.setVisible(!immersed);
            }
        }
    }

    /**
     * Type 4 asks for the item to play, and the answer comes back as a PluginResultEvent in
     * onEvent.
     */
    private void resolveItem() {
        EventBus.getDefault().post(new PluginsRequestEvent(4, currentItem));
    }

    /**
     * Mode 1 leaves the stereo mode as it was. Calling applyViewMode(true) keeps yaw from
     * snapping on a mode change.
     */
    private void applyPlayerMode() {
        // Mode 1 is reached either from mode 0 in onSelect or through applyPluginItem before
        // onCreate, which sets stereo mode 0 first. Either way it runs with stereo 0.
        switch (modeIndex) {
            case 0:
                playerControl.setLayoutMode(0);
                playerControl.setStereoMode(0);
                break;
            case 1:
                playerControl.setLayoutMode(2);
                break;
            case 2:
                playerControl.setLayoutMode(1);
                playerControl.setStereoMode(2);
                break;
            case 3:
                playerControl.setLayoutMode(1);
                playerControl.setStereoMode(1);
                break;
        }
        applyViewMode(true);
    }

    /**
     * Hides the action bar while immersed.
     */
    @Override
    public boolean isActionBarEnabled() {
        return !immersed;
    }

    @Override
    public int getGroupCount() {
        return iconResources.length;
    }

    /**
     * Called by the menu for each group and item index to build that icon.
     */
    @Override
    public Control createControl(final int group, final int item) {
        final ImageControl icon = new ImageControl();
        icon.setBitmap(BitmapFactory.decodeResource(getResources(), iconResources[group][item]));
        return icon;
    }

    /**
     * The flag is cleared before the refresh, so a state change reported during it is kept for the
     * next update. This moves menu work from the player callback into the update loop.
     */
    @Override
    public void onUpdate(final long time) {
        if (needsRefresh) {
            needsRefresh = false;
            updateMenuState();
        }
        super.onUpdate(time);
    }

    /**
     * Tags containing spherical give mode 1 and anything else gives mode 0. Nothing here applies
     * the mode, so this must be called before onCreate, whose applyPlayerMode uses it.
     */
    public void applyPluginItem(PluginItem item) {
        modeIndex = 0;
        if (Utilities.contains(item.tags, "spherical")) {
            modeIndex = 1;
        } else if (Utilities.contains(item.tags, "3d")) {

        }
    }

    /**
     * Stores the item that onCreate sends through resolveItem, so this must be called before
     * onCreate. The title is held for onCreate if the text box does not exist yet.
     */
    public void setResultItem(PluginResultItem item) {
        currentItem = item;
        setTitleText(item.title);
    }

    @Override
    public int getItemCount(int group) {
        return iconResources[group].length;
    }

    @Override
    protected void onOrientationChanged(float[] orientation) {
        super.onOrientationChanged(orientation);
        if (immersed) {
            // looking down more than 60 degrees leaves the immersed mode
            if (orientation[0] < -(float) Math.PI / 3) {
                immersed = false;
                applyViewMode(false);
            }
        }
    }

    @Override
    public void onSelect(final Control control) {
        long id = control.getUid();
        // The control uid carries the group in its hundreds, so uid 201 is group 2 and cycles the
        // mode; from mode 3, (3 + 1) % 4 gives 0.
        int group = (int) (id / 100);
        switch (group) {
            case 0:
                playerControl.togglePlayback();
                break;
            case 1:
                volumeOff = !volumeOff;

                playerControl.setMuted(volumeOff);
                break;
            case 2:
                modeIndex = (modeIndex + 1) % 4;
                applyPlayerMode();
                break;
            case 3:
                immersed = true;
                applyViewMode(false);
                break;
        }
        // Runs after every selection so the icons show the new state at once; onStateChanged
        // refreshes again when the player reports.
        updateMenuState();
    }

    @Override
    public void onActionClick(int index) {
        super.onActionClick(index);
        switch (index) {
            // Index 0 is the back action added in getActionItems.
            case 0:
                dismiss();
                break;
        }
    }

    @Override
    public boolean handleClick(@Nullable final Control control) {
        // Only a click that no control or action handled toggles immersion, and true is returned
        // for every click. With no orientation reading nothing changes.
        if (!super.handleClick(control)) {
            float[] orientation = getOrientation();
            if (orientation != null) {
                // Uses the same 60-degree threshold as onOrientationChanged, so a tap while looking
                // down cannot re-enter immersion that the tilt just left.
                if (orientation[0] >= -(float) Math.PI / 3) {
                    immersed = !immersed;
                    applyViewMode(false);
                }
            }
        }
        return true;
    }

    /**
     * title is stored even when empty or before onCreate, but the text box takes only a non-empty
     * title.
     */
    public void setTitleText(String itemTitle) {
        title = itemTitle;
        if (titleBox != null && !TextUtils.isEmpty(title)) {
            titleBox.setText(title);
        }
    }

    @Override
    public void onStateChanged() {
        // Only sets a flag; onUpdate does the menu refresh.
        needsRefresh = true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Sets the rotation limits and action bar visibility for the starting mode before any
        // control exists.
        applyViewMode(false);

        menuBarImage = new ImageControl();
        final Bitmap menuBarBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.menu_bar);
        menuBarImage.setBitmap(menuBarBitmap);
        menuBarBitmap.recycle();
        menuBarImage.setSize(30.0f, 0.08f);
        menuBarImage.setPivot(0.5f, 0.5f);
        menuBarImage.setPosition(0, -7, 0);
        menuBarImage.setSortIndex(-20);
        addControl(menuBarImage);

        titleBox = new TextboxControl();
        titleBox.setSize(30.0f, 1.5f);
        titleBox.alignCenter();
        titleBox.setTextColor(Color.WHITE);
        titleBox.setBackgroundColor(Color.TRANSPARENT);
        titleBox.setSortIndex(-10);
        titleBox.setPivot(0.5f, 0.5f);
        titleBox.setPosition(0, -8, 0);
        if (!TextUtils.isEmpty(title)) {
            titleBox.setText(title);
        }
        addControl(titleBox);


        playerControl = new PlayerVLCControl(getResourcesManager());
        playerControl.setPosition(0, 0, 2.0f);
        playerControl.setSize(0, 11.5f);
        playerControl.setStereoMode(0);
        playerControl.setStateListener(this);
        // Glow follows PREFERENCE_SCREEN_GLOWING and is off when it is unset.
        playerControl.setGlowEnabled(getResourcesManager().getBoolean("PREFERENCE_SCREEN_GLOWING", false));
        addControl(playerControl);

        separatorImage = new ImageControl();
        final Bitmap separatorLineBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.separator_line);
        separatorImage.setBitmap(separatorLineBitmap);
        separatorLineBitmap.recycle();
        separatorImage.setSize(10.0f, 0.06f);
        separatorImage.setPivot(0.5f, 0.5f);
        separatorImage.setPosition(0, 8.5f, 0);
        separatorImage.setSortIndex(-20);
        addControl(separatorImage);

        menu = new GroupMenu.Builder(getResourcesManager()).build();
        menu.setPosition(0, 9, 0);
        menu.setPivot(0.5f, 0);
        menu.setAdapter(this);
        menu.setOnControlSelect(this);
        addControl(menu);

        // Menu and player both exist now, so the menu can read the playing state.
        updateMenuState();

        // Applies a mode chosen by applyPluginItem before creation.
        applyPlayerMode();

        try {
            // Registers before resolveItem, so a reply delivered synchronously on the posting
            // thread still reaches onEvent.
            EventBus.getDefault().register(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Comes last, so the player and the registration are in place before any reply arrives.
        resolveItem();
    }

    @Override
    public void onDestroy() {
        try {
            // Pairs with the register call in onCreate; a failure is only printed.
            EventBus.getDefault().unregister(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    //*********************************************
    //**     EventBus methods
    //*********************************************

    public void onEvent(PluginResultEvent event) {
        // Only type 1 replies are used. path wins over url, url is used only when path is empty,
        // and nothing plays if both are empty. EventBus calls onEvent on the posting thread.
        if (event.type == 1) {
            String url = event.item.path;
            String httpUrl = event.item.url;
            if (!TextUtils.isEmpty(url)) {
                playerControl.openUrl(url);
            } else if (!TextUtils.isEmpty(httpUrl)) {
                playerControl.playUrl(httpUrl);
            }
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

    @Override
    public void onPause() {
        // playerControl is null until onCreate, so a pause before creation is skipped.
        if (playerControl != null)
            playerControl.pause();
        super.onPause();
    }
}
