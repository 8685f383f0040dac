package cn.drarito.dlna.bean;

/**
 * An item pushed to a DLNA renderer: the URL the renderer plays, and the DIDL-Lite class that
 * describes what kind of item it is.
 */
public abstract class AbsDlnaInfo {

    private String pushUrl;

    public String getPushUrl() {
        return pushUrl;
    }

    public void setPushUrl(String pushUrl) {
        this.pushUrl = pushUrl;
    }

    /**
     * The upnp:class of the item, e.g. "object.item.videoItem".
     */
    public abstract String getUpnpClass();

    /**
     * The MIME part of the item's protocolInfo, e.g. "video/*".
     */
    public abstract String getMimeType();
}
