/*
 * Stand-in for ijkplayer's native library loader hook (ijkplayer is not served here).
 */
package tv.danmaku.ijk.media.player;

public interface IjkLibLoader {
    void loadLibrary(String libName) throws UnsatisfiedLinkError, SecurityException;
}
