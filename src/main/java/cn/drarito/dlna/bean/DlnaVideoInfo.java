package cn.drarito.dlna.bean;

/**
 * A video pushed to a DLNA renderer.
 */
public class DlnaVideoInfo extends AbsDlnaInfo {

    @Override
    public String getUpnpClass() {
        return "object.item.videoItem";
    }

    @Override
    public String getMimeType() {
        return "video/*";
    }
}
