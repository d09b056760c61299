/*
 * Collects asset names, then loads them all into a SoundPool in one go. A sound's index is its
 * position in the order addSound was called, and sounds added after loadSounds cannot be played.
 */
package in.bravebex.common.framework;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.SoundPool;

import in.bravebex.common.utils.HLog;

import java.util.ArrayList;

/**
 * Short sounds from the assets, played by the index they were added with.
 */
public class SoundManager {
    private final ArrayList<String> files = new ArrayList<>();
    private SoundPool soundPool = null;
    private int[] soundIds = new int[0];

    public void addSound(String assetName) {
        files.add(assetName);
    }

    public void loadSounds(Context context) {
        // At most four sounds play at once.
        soundPool = new SoundPool.Builder().setMaxStreams(4).setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME).build()).build();
        soundIds = new int[files.size()];
        for (int i = 0; i < files.size(); ++i) {
            try (AssetFileDescriptor descriptor = context.getAssets().openFd(files.get(i))) {
                // A failed load leaves the slot at 0, which playSound treats as no sound.
                soundIds[i] = soundPool.load(descriptor, 1);
            } catch (Exception e) {
                HLog.error("SoundManager", "cannot load " + files.get(i) + ": " + e);
            }
        }
    }

    public void playSound(int index) {
        if (soundPool != null && index >= 0 && index < soundIds.length && soundIds[index] != 0) {
            // Full volume on both channels, no loop, normal rate.
            soundPool.play(soundIds[index], 1, 1, 0, 0, 1);
        }
    }

    public void release() {
        if (soundPool != null) {
            soundPool.release();
            // Nulled so that playSound does nothing after release.
            soundPool = null;
        }
    }
}
