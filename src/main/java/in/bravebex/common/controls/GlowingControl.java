/*
 * Stores a glow size and intensity set together by setGlow; otherwise it behaves as a plain
 * Control.
 */
package in.bravebex.common.controls;

/**
 * The glow around the player's screen.
 */
public class GlowingControl extends Control {
    private float glowSize = 0;
    private float glowIntensity = 0;

    public GlowingControl() {
    }

    public void setGlow(float size, float intensity) {
        glowSize = size;
        glowIntensity = intensity;
    }
}
