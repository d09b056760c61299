package in.bravebex.common.events;

/**
 * What the speech recognizer heard.
 */
public class SpeechResultEvent {
    public final String text;

    public SpeechResultEvent(final String text) {
        this.text = text;
    }
}
