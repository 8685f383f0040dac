/*
 * Receives update progress: the start, a package check, decode and download info events, and the
 * final outcome, either completion with a package or failure with an exception.
 */
package app.net;

import cn.drarito.update.core.api.bean.ItvPackage;

public interface UpdateProgressListener {
    void complete(ItvPackage itvPackage);

    void decodeInfo(int code, String event, String model, String version, String message);

    void downloadInfo(String user, boolean update, int code, String event, String model, String version,
            String message);

    void failure(Exception e);

    void start();

    void updatePackageCheck();
}
