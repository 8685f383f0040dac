package cn.drarito.dlna.callback;

/**
 * Receives the renderer's playback progress while a pushed item plays. All values are in
 * seconds. Called off the main thread.
 */
public interface DlnaPositionCallback {

    void onPositionFromDlna(int position, int available, int duration);
}
