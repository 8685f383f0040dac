/*
 * Holds one UpdateProgressListener in a public field that setOnDownloadListener overwrites.
 */
package app.upgrade2;

import app.net.UpdateProgressListener;

public class DownloadListenerHolder {
    public UpdateProgressListener listener = null;

    public void setOnDownloadListener(UpdateProgressListener listener) {
        this.listener = listener;
    }
}
