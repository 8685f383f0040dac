/*
 * Reports that an update check has started, has completed with a package, or has failed with an
 * exception.
 */
package app.net;

import cn.drarito.update.core.api.bean.ItvPackage;

public interface UpdateCallback {
    void onComplete(ItvPackage itvPackage);

    void onFailure(Exception e);

    void onStart();
}
