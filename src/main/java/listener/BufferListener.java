package listener;

/**
 * Buffering progress of the player, 0 to 100.
 */
public interface BufferListener {
    void onBuffer(int section);
}
