package in.bravebex.common.controls;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import in.bravebex.common.events.SpeechResultEvent;
import in.bravebex.common.framework.ResourcesManager;

/**
 * A text line above rows of keys: digits, letters, DEL, space and OK. OK (or a speech result)
 * hands the text to the listener and stores it under the preference key, to be shown again as the
 * starting text.
 */
public class KeyboardControl extends FrameLayout implements OnControlClick {
    public interface OnKeyboardListener {
        void onTextEntered(String text);
    }

    private static final char DELETE = '\b';
    private static final char ENTER = '\n';
    /** The keys, row by row; each key's uid is the character it types. */
    private static final String[] ROWS = { "1234567890", "qwertyuiop", "asdfghjkl", "zxcvbnm" + DELETE, " " + ENTER };
    private static final int COLUMNS = 10;
    /** The size of a key's cell, whatever the keyboard's size: the keys are centred in it. */
    private static final float CELL = 2.8f;

    private OnKeyboardListener listener = null;
    private String preferenceKey = null;
    private String text = "";
    private TextboxControl textBox = null;

    public KeyboardControl(ResourcesManager resourcesManager) {
        super(resourcesManager);
        setPivot(0.5f, 0.5f);
    }

    public void setKeyboardListener(OnKeyboardListener listener) {
        this.listener = listener;
    }

    /**
     * Shows the text last entered under this key.
     */
    public void setPreferenceKey(String key) {
        preferenceKey = key;
        setText(getPreferences().getString(key, ""));
    }

    public String getText() {
        return text;
    }

    public void onEvent(SpeechResultEvent event) {
        setText(event.text);
        enter();
    }

    @Override
    public void onCreate() {
        float top = (getHeight() - (ROWS.length + 1) * CELL) / 2;
        textBox = createKey((getWidth() - COLUMNS * CELL) / 2, top, COLUMNS * CELL, CELL, text, Color.BLACK);
        textBox.setClickable(false);
        for (int row = 0; row < ROWS.length; ++row) {
            String keys = ROWS[row];
            float rowWidth = (keys.length() + (keys.indexOf(' ') >= 0 ? 3 : 0)) * CELL;
            float x = (getWidth() - rowWidth) / 2;
            for (int i = 0; i < keys.length(); ++i) {
                char key = keys.charAt(i);
                float width = (key == ' ' ? 4 : 1) * CELL;
                String label = key == DELETE ? "DEL" : key == ENTER ? "OK" : key == ' ' ? "space" : String.valueOf(key);
                Control control = createKey(x, top + (row + 1) * CELL, width, CELL, label, Color.DKGRAY);
                control.setUid(key);
                control.setOnClickListener(this);
                x += width;
            }
        }
        super.onCreate();
    }

    private TextboxControl createKey(float x, float y, float width, float height, String label, int background) {
        TextboxControl key = new TextboxControl();
        key.setPosition(x + width * 0.05f, y + height * 0.05f, 0);
        key.setSize(width * 0.9f, height * 0.9f);
        key.setBackgroundColor(background);
        key.alignCenter();
        key.setText(label);
        addChild(key);
        return key;
    }

    @Override
    public void onClick(Control control) {
        char key = (char) control.getUid();
        if (key == ENTER) {
            enter();
        } else if (key == DELETE) {
            setText(text.isEmpty() ? text : text.substring(0, text.length() - 1));
        } else {
            setText(text + key);
        }
    }

    private void setText(String text) {
        this.text = text == null ? "" : text;
        if (textBox != null) {
            textBox.setText(this.text);
        }
    }

    private void enter() {
        if (preferenceKey != null) {
            getPreferences().edit().putString(preferenceKey, text).apply();
        }
        if (listener != null) {
            listener.onTextEntered(text);
        }
    }

    /**
     * The app's settings, the file that ResourcesManager keeps its own in.
     */
    private SharedPreferences getPreferences() {
        return getResourcesManager().getContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
    }
}
