package listener;

/**
 * Periodic position of the player: duration, position and the available (seekable) end.
 */
public interface PositionListener {
    void onPosition(int duration, int position, int available);
}
