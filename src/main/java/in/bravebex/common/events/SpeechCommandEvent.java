package in.bravebex.common.events;

/**
 * Asks the activity to start (0) or stop (1) listening for speech.
 */
public class SpeechCommandEvent {
    public final int command;

    public SpeechCommandEvent(final int command) {
        this.command = command;
    }
}
