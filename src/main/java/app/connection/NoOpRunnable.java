/*
 * Shared Runnable whose run does nothing; the private constructor leaves INSTANCE as the only
 * instance.
 */
package app.connection;

public final class NoOpRunnable implements Runnable {

    /**
     * 实例
     */
    public static final Runnable INSTANCE = new NoOpRunnable();

    /**
     * 私有的构造函数
     */
    private NoOpRunnable() { }

    @Override
    public final void run() { }

}
