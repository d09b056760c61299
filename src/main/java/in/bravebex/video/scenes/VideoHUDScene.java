/*
 * Builds a head-up scene around a video player, with a title, a menu bar, a play/mute/lock icon
 * menu, a back action, and two columns of four buttons that pick a screen corner and a zoom level.
 * The field mPanelOpen holds the scene's one mode switch. updateLayout turns it into visibility,
 * offsets and zoom for every control, and it is reached from icon selection, clicks, orientation
 * changes and player state changes. onCreate builds the controls, onResume opens the video and the
 * shared camera preview, and onPause releases both. Camera frames are counted by a listener and
 * uploaded to the display texture in onUpdate.
 */
package in.bravebex.video.scenes;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.animation.Interpolator;

import in.bravebex.common.controls.ButtonControl;
import in.bravebex.common.controls.Control;
import in.bravebex.common.controls.Entity;
import in.bravebex.common.controls.ImageControl;
import in.bravebex.common.controls.OnControlClick;
import in.bravebex.common.controls.OnControlSelect;
import in.bravebex.common.controls.PlayerDisplayControl;
import in.bravebex.common.controls.TextboxControl;
import in.bravebex.common.controls.menus.GroupMenu;
import in.bravebex.common.controls.menus.GroupMenuAdapter;
import in.bravebex.common.framework.ActionsScene;
import in.bravebex.common.framework.ParentProvider;
import in.bravebex.common.framework.ResourcesManager;
import in.bravebex.common.framework.SceneManager;
import in.bravebex.common.framework.SoundManager;
import in.bravebex.common.framework.animation.Animation;
import in.bravebex.common.utils.HLog;
import in.bravebex.media.controls.PlayerVLCControl;
import in.bravebex.video.R;
import in.bravebex.video.components.SearchVideoFilesTask;

import java.io.IOException;
import java.util.ArrayList;

public class VideoHUDScene extends ActionsScene implements
        OnControlSelect,
        GroupMenuAdapter,
        PlayerVLCControl.OnStateChange {
    /**
     * Group indexes into iconIds. onSelect recovers them from a control's uid.
     */
    private static final int PLAY_ICON = 0;
    private static final int VOLUME_ICON = 1;
    private static final int LOCKSCREEN_ICON = 2;
    /**
     * Rows are indexed by the *_ICON constants and columns by menu state, so getItemCount is 2, 2
     * and 1.
     */
    private final int[][] iconIds = {
            {R.drawable.play_icon, R.drawable.pause_icon},
            {R.drawable.volume_icon, R.drawable.volume_icon_disabled},
            {R.drawable.lockscreen_icon}
    };
    /**
     * Static, so one camera handle is shared by every instance of this scene. initCamera opens it
     * only while it is null, and onPause releases it and clears it again.
     */
    private static Camera mCamera = null;
    /**
     * Base edge of the camera display. initCamera scales its width by the preview aspect ratio.
     */
    private final float displaySize = 50f;
    /**
     * Parent of displayControl. onOrientationChanged feeds it the device rotation.
     */
    private final PanelParentProvider panelParentProvider = new PanelParentProvider();
    private SearchVideoFilesTask.VideoFileDescription videoDescription;
    private PlayerVLCControl player = null;
    private TextboxControl titleBox = null;
    private ImageControl menuBar = null;
    private ImageControl separatorLine = null;
    private GroupMenu groupMenu = null;
    private String title = null;
    private boolean mPanelOpen = false;
    private boolean muted = false;
    /**
     * Set by onStateChanged and consumed by the next onUpdate, which resyncs the icon menu.
     */
    private boolean pendingUpdate = false;
    private PlayerDisplayControl displayControl = null;
    private SurfaceTexture surfaceTexture;
    /**
     * Counts frames the camera delivered since the last onUpdate. A value above zero makes
     * onUpdate upload a new texture image, and onUpdate resets it each pass.
     */
    private int frameCount;
    private boolean cameraFailed;
    @NonNull
    private ButtonControl[] buttons = new ButtonControl[4];
    @NonNull
    private ButtonControl[] buttonsSizes = new ButtonControl[4];
    @NonNull
    private float[] zoomLevels = {
            0.4f, 0.55f, 0.7f, 0.8f
    };
    private int selectedButton = 0;
    /**
     * Starts at the last entry, so the default panel zoom is 0.8.
     */
    private int selectedSize = 3;

    public VideoHUDScene(
            SceneManager sceneManager,
            ResourcesManager resourcesManager,
            SoundManager soundManager
    ) {
        super(sceneManager, resourcesManager, soundManager);
    }

    /**
     * The loop stops at the first null slot, so calls made before onCreate fills the array do
     * nothing. The selected button gets a blue tint, no focus growth and no clicks, so selecting
     * it again has no effect. The others are white and grow to 1.1 on focus. All of them are
     * hidden while the panel is open, so the corner is chosen beforehand.
     */
    private void refreshButtons() {
        if (buttons != null) {
            for (int i = 0; i < buttons.length; i++) {
                if (buttons[i] == null) break;
                buttons[i].setVisible(!mPanelOpen);
                buttons[i].setFocusScale(i == selectedButton ? 1.0f : 1.1f);
                buttons[i].setClickable(i != selectedButton);
                if (i == selectedButton) buttons[i].setColor(0.5f, 0.5f, 1.0f);
                else buttons[i].setColor(1, 1, 1);
            }
        }
    }

    /**
     * Same rules as refreshButtons, applied to the zoom column and selectedSize.
     */
    private void refreshSizeButtons() {
        if (buttonsSizes != null) {
            for (int i = 0; i < buttonsSizes.length; i++) {
                if (buttonsSizes[i] == null) break;
                buttonsSizes[i].setVisible(!mPanelOpen);
                buttonsSizes[i].setFocusScale(i == selectedSize ? 1.0f : 1.1f);
                buttonsSizes[i].setClickable(i != selectedSize);
                if (i == selectedSize) buttonsSizes[i].setColor(0.5f, 0.5f, 1.0f);
                else buttonsSizes[i].setColor(1, 1, 1);
            }
        }
    }

    /**
     * Runs as the first step of onCreate, before any control exists, which is why each control is
     * null-checked.
     */
    private void updateLayout() {
        if (mPanelOpen) {
            // While the panel is open, limits are zeroed and the scene is shifted by half the
            // player width toward the chosen corner.
            setLimits(0, 0, 0);
            if (player != null) {
                // move the screen towards the selected corner
                float dx = player.getWidth() / 2;
                // Example: selectedButton 2 gives left false and top false, so both offsets are
                // +dx and the screen offset is (-0.4, 0.4).
                boolean left = selectedButton == 0 || selectedButton == 3;
                boolean top = selectedButton == 0 || selectedButton == 1;
                setOffsetX(left ? -dx : dx);
                setOffsetY(top ? -dx : dx);
                // The first argument follows top and the second follows left.
                player.setScreenOffset(top ? 0.4f : -0.4f, left ? -0.4f : 0.4f);
                player.setZoom(zoomLevels[selectedSize]);
            }
        } else {
            // Closing resets the player offset and zoom and restores position, limits, pitch and
            // roll.
            if (player != null) {
                player.setScreenOffset(0, 0);
                player.setZoom(1);
            }
            setPosition(0, 0, 0);
            setLimits(defaultLimit, 1.8479956f, defaultLimit);
            setPitch(0);
            setRoll(0);
        }

        // The HUD controls are shown only while the panel is closed. The camera display is the one
        // control shown only while it is open.
        setActionsVisible(!mPanelOpen);
        if (titleBox != null) {
            titleBox.setVisible(!mPanelOpen);
        }
        if (player != null) {
            player.setControlsVisible(!mPanelOpen);
        }
        if (menuBar != null) {
            menuBar.setVisible(!mPanelOpen);
        }
        if (separatorLine != null) {
            separatorLine.setVisible(!mPanelOpen);
        }
        if (displayControl != null) {
            displayControl.setVisible(mPanelOpen);
        }
        if (groupMenu != null) {
            groupMenu.setVisible(!mPanelOpen);
        }

        refreshButtons();
        refreshSizeButtons();
    }

    /**
     * Reads the player directly, so it must not run before onCreate has created player and
     * groupMenu.
     */
    private void syncMenuState() {
        // Column 1 in iconIds shows the pause icon while the player is playing, and column 0 the
        // play icon.
        groupMenu.setSelection(PLAY_ICON, player.isPlaying() ? 1 : 0);
        groupMenu.setSelection(VOLUME_ICON, muted ? 1 : 0);
    }

    @Override
    public int getGroupCount() {
        return iconIds.length;
    }

    @Override
    public int getItemCount(int groupIndex) {
        return iconIds[groupIndex].length;
    }

    @Override
    public boolean isActionBarEnabled() {
        return !mPanelOpen;
    }

    @Override
    public Control createControl(int group, int state) {
        // A new bitmap is decoded for every control the menu asks for.
        ImageControl control = new ImageControl();
        control.setBitmap(
                BitmapFactory.decodeResource(
                        getResources(),
                        iconIds[group][state]
                )
        );
        return control;
    }

    @Override
    public void onSelect(Control control) {
        boolean needUpdate = false;
        // The group is the uid divided by 100 and truncated. For example, uid 205 gives 2 and
        // selects the lock case.
        switch ((int)(control.getUid() / 100L)) {
            case PLAY_ICON:
                player.togglePlayback();
                break;
            case VOLUME_ICON:
                muted = !muted;
                player.setMuted(muted);

                break;
            case LOCKSCREEN_ICON:
                // Only the lock icon opens the panel. The other two icons change player state
                // without a relayout.
                mPanelOpen = true;
                needUpdate = true;
                break;
        }

        // Runs for every selection, so togglePlayback's effect appears in the play icon at once,
        // if isPlaying already reports it.
        syncMenuState();

        if (needUpdate) {
            updateLayout();
        }
    }

    @Override
    public void onActionClick(int buttonId) {
        super.onActionClick(buttonId);
        switch (buttonId) {
            case 0:
                dismiss();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean handleClick(@Nullable Control control) {
        // Always returns true, so the click counts as handled whether or not the panel toggled.
        if (!super.handleClick(control)) {
            float[] orientation = getOrientation();
            // π/3 rad is 60 degrees. Clicks toggle the panel only while orientation[0] is at
            // or above -60 degrees, the same limit onOrientationChanged uses to close it.
            if (orientation != null && orientation[0] >= -(float) Math.PI / 3) {
                mPanelOpen = !mPanelOpen;
                updateLayout();
            }
        }
        return true;
    }

    public void setTitle(String title) {
        this.title = title;
        // An empty title is stored but not shown. onCreate applies the stored value later if the
        // box did not exist yet.
        if (titleBox != null && !TextUtils.isEmpty(this.title)) {
            titleBox.setText(this.title);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Called before the controls exist. It only sets the scene state and the action bar
        // visibility for the closed panel.
        updateLayout();

        menuBar = new ImageControl();
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.menu_bar);
        menuBar.setBitmap(bitmap);
        // Each decoded bitmap is recycled right after being handed to its control, and the same
        // pattern repeats for every image below.
        bitmap.recycle();
        menuBar.setSize(30, 0.08f);
        menuBar.setPivot(0.5f, 0.5f);
        menuBar.setPosition(0, -7, 0);
        menuBar.setSortIndex(-20);
        addControl(menuBar);

        titleBox = new TextboxControl();
        titleBox.setSize(30, 1.5f);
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

        // Created before the buttons and the group menu. syncMenuState and onResume both depend on
        // player being set by the end of onCreate.
        player = new PlayerVLCControl(getResourcesManager());
        player.setPosition(0, 0, 2.0f);
        player.setSize(0, 11.5f);
        player.setStateListener(this);
        player.setGlowEnabled(getResourcesManager().getBoolean("PREFERENCE_SCREEN_GLOWING", false));
        addControl(player);
        player.setStereoMode(0);
        player.setLayoutMode(0);

        // Shared by all four corner buttons, it finds the clicked button by identity and makes its
        // index current.
        final OnControlClick buttonOnClick = new OnControlClick() {
            @Override
            public void onClick(Control control) {
                int index = -1;
                for (int i = 0; i < buttons.length; i++) {
                    if (buttons[i] == control) {
                        index = i;
                        break;
                    }
                }

                // Ignoring a click on the current index skips a redundant refresh.
                if (index >= 0 && selectedButton != index) {
                    selectedButton = index;
                    refreshButtons();
                }
            }
        };

        // Each column is placed at x 0, with y starting at -2*dh = -6 and stepping by 3: -6, -3,
        // 0, 3.
        float dw = 3;
        float dh = 3;
        float dxy = 3;

        int index = 0;

        float px = 0;
        float py = -2 * dh;
        float pz = 1;

        buttons[index] = new ButtonControl();
        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_left_top);
        buttons[index].setBitmaps(
                bitmap,
                null
        );
        bitmap.recycle();
        // The corner column uses angle -0.8 and the zoom column +0.8, which keeps the two columns
        // apart.
        buttons[index].setAngles(0, -0.8);
        buttons[index].setPivot(0.5f, 0.5f);
        buttons[index].setSize(dw, dh);
        buttons[index].setPosition(px, py, pz);
        buttons[index].setFocusScale(1.1f);
        buttons[index].setOnClickListener(buttonOnClick);
        addControl(buttons[index]);

        py += dxy;
        index++;
        buttons[index] = new ButtonControl();
        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_right_top);
        buttons[index].setBitmaps(
                bitmap,
                null
        );
        bitmap.recycle();
        buttons[index].setAngles(0, -0.8);
        buttons[index].setPivot(0.5f, 0.5f);
        buttons[index].setSize(dw, dh);
        buttons[index].setPosition(px, py, pz);
        buttons[index].setFocusScale(1.1f);
        buttons[index].setOnClickListener(buttonOnClick);
        addControl(buttons[index]);

        py += dxy;
        index++;
        buttons[index] = new ButtonControl();
        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_right_bottom);
        buttons[index].setBitmaps(
                bitmap,
                null
        );
        bitmap.recycle();
        buttons[index].setPivot(0.5f, 0.5f);
        buttons[index].setAngles(0, -0.8);
        buttons[index].setSize(dw, dh);
        buttons[index].setFocusScale(1.1f);
        buttons[index].setPosition(px, py, pz);
        buttons[index].setOnClickListener(buttonOnClick);
        addControl(buttons[index]);

        index++;
        buttons[index] = new ButtonControl();
        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_left_bottom);
        buttons[index].setBitmaps(
                bitmap,
                null
        );
        bitmap.recycle();
        buttons[index].setPivot(0.5f, 0.5f);
        buttons[index].setSize(dw, dh);
        buttons[index].setAngles(0, -0.8);
        buttons[index].setFocusScale(1.1f);
        // The increment is inside the call, so this fourth button gets y 3 rather than 0.
        buttons[index].setPosition(px, py += dxy, pz);
        buttons[index].setOnClickListener(buttonOnClick);
        addControl(buttons[index]);

        refreshButtons();

        // Same lookup as buttonOnClick, but for the zoom buttons and selectedSize.
        final OnControlClick buttonSizeOnClick = new OnControlClick() {
            @Override
            public void onClick(Control control) {
                int index = -1;
                for (int i = 0; i < buttonsSizes.length; i++) {
                    if (buttonsSizes[i] == control) {
                        index = i;
                        break;
                    }
                }

                if (index >= 0 && selectedSize != index) {
                    selectedSize = index;
                    refreshSizeButtons();
                }
            }
        };

        dw = 3;
        dh = 3;
        dxy = 3;

        index = 0;

        px = 0;
        py = -2 * dh;
        pz = 1;

        buttonsSizes[index] = new ButtonControl();
        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_size_0);
        buttonsSizes[index].setBitmaps(
                bitmap,
                null
        );
        bitmap.recycle();
        buttonsSizes[index].setAngles(0, 0.8);
        buttonsSizes[index].setPivot(0.5f, 0.5f);
        buttonsSizes[index].setSize(dw, dh);
        buttonsSizes[index].setPosition(px, py, pz);
        buttonsSizes[index].setFocusScale(1.1f);
        buttonsSizes[index].setOnClickListener(buttonSizeOnClick);
        addControl(buttonsSizes[index]);

        py += dxy;
        index++;
        buttonsSizes[index] = new ButtonControl();
        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_size_1);
        buttonsSizes[index].setBitmaps(
                bitmap,
                null
        );
        bitmap.recycle();
        buttonsSizes[index].setAngles(0, 0.8);
        buttonsSizes[index].setPivot(0.5f, 0.5f);
        buttonsSizes[index].setSize(dw, dh);
        buttonsSizes[index].setPosition(px, py, pz);
        buttonsSizes[index].setFocusScale(1.1f);
        buttonsSizes[index].setOnClickListener(buttonSizeOnClick);
        addControl(buttonsSizes[index]);

        py += dxy;
        index++;
        buttonsSizes[index] = new ButtonControl();
        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_size_2);
        buttonsSizes[index].setBitmaps(
                bitmap,
                null
        );
        bitmap.recycle();
        buttonsSizes[index].setPivot(0.5f, 0.5f);
        buttonsSizes[index].setAngles(0, 0.8);
        buttonsSizes[index].setSize(dw, dh);
        buttonsSizes[index].setFocusScale(1.1f);
        buttonsSizes[index].setPosition(px, py, pz);
        buttonsSizes[index].setOnClickListener(buttonSizeOnClick);
        addControl(buttonsSizes[index]);

        index++;
        buttonsSizes[index] = new ButtonControl();
        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_size_3);
        buttonsSizes[index].setBitmaps(
                bitmap,
                null
        );
        bitmap.recycle();
        buttonsSizes[index].setPivot(0.5f, 0.5f);
        buttonsSizes[index].setSize(dw, dh);
        buttonsSizes[index].setAngles(0, 0.8);
        buttonsSizes[index].setFocusScale(1.1f);
        // As in the corner column, the inline increment puts this button at y 3.
        buttonsSizes[index].setPosition(px, py += dxy, pz);
        buttonsSizes[index].setOnClickListener(buttonSizeOnClick);
        addControl(buttonsSizes[index]);

        refreshSizeButtons();

        separatorLine = new ImageControl();
        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.separator_line);
        separatorLine.setBitmap(bitmap);
        bitmap.recycle();
        separatorLine.setSize(10, 0.06f);
        separatorLine.setPivot(0.5f, 0.5f);
        separatorLine.setPosition(0, 8.5f, 0);
        separatorLine.setSortIndex(-20);
        addControl(separatorLine);

        groupMenu = new GroupMenu.Builder(getResourcesManager()).build();
        groupMenu.setPosition(0, 9, 0);
        groupMenu.setPivot(0.5f, 0);
        groupMenu.setAdapter(this);
        groupMenu.setOnControlSelect(this);
        addControl(groupMenu);

        // Sets the play and volume icons once the menu exists, from the player's initial state.
        syncMenuState();

        // A description set before onCreate leaves the title empty here, and onResume fills it in.
        if (videoDescription == null) {
            setDefaultTitle();
        }

        // Stays hidden until updateLayout opens the panel. initCamera resizes it and creates its
        // texture.
        displayControl = new PlayerDisplayControl();
        displayControl.setPosition(0, 0, 11);
        displayControl.setSortIndex(-100);
        displayControl.setSize(displaySize, displaySize);
        displayControl.setPivot(0.5f, 0.5f);
        addControl(displayControl);
        // Gives the display its own parent, whose rotation follows the device orientation while
        // animations and resources are delegated to the scene.
        displayControl.setParentProvider(panelParentProvider);
    }

    /**
     * The panel closes as soon as playback stops. The menu refresh waits for the next onUpdate
     * through pendingUpdate.
     */
    @Override
    public void onStateChanged() {
        if (mPanelOpen && !player.isPlaying()) {
            mPanelOpen = false;
            updateLayout();
        }

        pendingUpdate = true;
    }

    @Override
    protected ArrayList<ActionItem> getActionItems() {
        // The single action has id 0, which onActionClick maps to dismiss.
        ArrayList<ActionItem> actionItems = new ArrayList<ActionItem>();
        actionItems.add(new ActionItem(0, R.drawable.back_normal, R.drawable.back_pressed, getString(R.string.actionbar_back)));
        return actionItems;
    }

    void setDefaultTitle() {
        setTitle(getString(R.string.app_name));
    }

    @Override
    protected void onOrientationChanged(float[] rads) {
        // The provider receives the rotation before the base class handles it.
        panelParentProvider.setRotationX(rads[0]);
        panelParentProvider.setRotationY(rads[1]);
        panelParentProvider.setRotationZ(rads[2]);
        super.onOrientationChanged(rads);
        // Pitching below -60 degrees closes an open panel. handleClick will not reopen it until
        // orientation[0] is back at or above that limit.
        if (mPanelOpen && rads[0] < -(float) Math.PI / 3) {
            mPanelOpen = false;
            updateLayout();
        }
    }

    /**
     * finds available camera and adds the rectangle to draw the camera preview to
     */
    protected boolean initCamera() {
        // Returns true when the camera is already open, and false only when opening or configuring
        // it throws.
        boolean res = true;
        HLog.debug("fftf", "initCamera: " + mCamera + " mCameraInitFailed: " + cameraFailed);
        if (mCamera == null) {
            try {

                // open the default camera

                mCamera = Camera.open();
                Camera.Size size = mCamera.getParameters().getPreviewSize();

                // Example: a 640x480 preview gives ratio 1.333, so the display becomes about 66.7
                // by 50.
                float ratio = (float) size.width / size.height;

                // Needs displayControl from onCreate, so the camera must not be opened before the
                // scene is created.
                displayControl.setSize(displaySize * ratio, displaySize);
                displayControl.createTexture();
                displayControl.setVisible(false);

                surfaceTexture = displayControl.getSurfaceTexture();
                surfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
                    @Override
                    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                        frameCount++;
                    }
                });
                // A failure here is only logged. The preview still starts and initCamera still
                // reports success.
                try {
                    mCamera.setPreviewTexture(surfaceTexture);
                } catch (IOException t) {
                    HLog.error("Setting preview texture", t.getMessage());
                }
                mCamera.startPreview();
                // Clears any count left from a previous session before the first onUpdate.
                frameCount = 0;
                HLog.debug("fftf", "initCamera success: " + mCamera);
            } catch (Exception e) {
                HLog.error("CAMERA", e.toString());
                e.printStackTrace();
                // Releasing and clearing the static field lets the next resume retry opening. A
                // false result sets cameraFailed, which stops texture uploads in onUpdate.
                if (mCamera != null) {
                    mCamera.release();
                }
                mCamera = null;
                res = false;
            }
        }

        return res;
    }

    @Override
    public void onUpdate(long elapsedTimeMS) {
        // Moving the resync into the update pass means player callbacks only raise a flag.
        if (pendingUpdate) {
            pendingUpdate = false;
            syncMenuState();
        }

        // Skipped entirely when the camera could not be opened, so surfaceTexture is never touched
        // in that case.
        if (!cameraFailed) {
            try {
                // upload the latest camera frame to the texture
                if (frameCount > 0) {
                    surfaceTexture.updateTexImage();
                }
            } catch (Exception e) {
                // A failed upload is printed and the next frame is tried on a later pass.
                e.printStackTrace();
            }
            // Reset on every pass, whether or not a frame was uploaded.
            frameCount = 0;
        }

        super.onUpdate(elapsedTimeMS);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Works only if setVideoDescription ran before resume. The title falls back from title to
        // altTitle to summary.
        if (videoDescription != null) {
            setTitle(
                    !TextUtils.isEmpty(videoDescription.title) ?
                            videoDescription.title :
                            !TextUtils.isEmpty(videoDescription.altTitle) ?
                                    videoDescription.altTitle :
                                    videoDescription.summary
            );
            player.openUrl(videoDescription.file.getAbsolutePath());
        }

        // Retried on every resume, since onPause releases the camera and clears mCamera.
        cameraFailed = !initCamera();

        groupMenu.setVisible(true);
    }

    @Override
    public void onPause() {

        // Stopping and releasing here, then clearing the static handle, lets the next initCamera
        // open the camera again.
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }

        if (player != null) {
            player.pause();
        }

        super.onPause();
    }

    /**
     * Stored only. onResume reads it to set the title and open the file.
     */
    public void setVideoDescription(SearchVideoFilesTask.VideoFileDescription videoDescription) {
        this.videoDescription = videoDescription;

    }

    /**
     * Parent used only by the camera display. It forwards animations to the scene's own parent
     * provider and resources to the scene, while onOrientationChanged writes the device rotation
     * into it.
     */
    protected class PanelParentProvider extends ParentProvider {
        @Override
        public Animation startAnimation(
                @NonNull Animation animation,
                @Nullable Entity entity,
                @NonNull String entityParameter,
                @Nullable Interpolator interpolator
        ) {
            return VideoHUDScene.this.getParentProvider().startAnimation(animation, entity, entityParameter, interpolator);
        }

        @Override
        public ResourcesManager getResourcesManager() {
            return VideoHUDScene.this.getResourcesManager();
        }
    }
}
