/*
 * Binds each RemoteDevice to a list row. The device type picks the label source and the icon
 * family, and the selection flag switches between a highlight color with a focus icon and white
 * text with a normal icon.
 */
package cn.drarito.mobile.tv.adapter

import android.graphics.Color
import cn.drarito.mobile.tv.R
import cn.drarito.mobile.tv.model.RemoteDevice
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder

class SelectDeviceAdapter(layoutResId: Int, devices: MutableList<RemoteDevice>) : BaseQuickAdapter<RemoteDevice, BaseViewHolder>(layoutResId, devices) {

    /**
     * Items whose type is neither TYPE_DLNA nor TYPE_SMART match no branch, so nothing is set for
     * them.
     */
    override fun convert(helper: BaseViewHolder, item: RemoteDevice) {
        if (item.type == RemoteDevice.TYPE_DLNA) {
            // For DLNA devices the label is the friendly name from the device details.
            val device = item.device
            helper.setText(R.id.item_device_name,device.details.friendlyName);
            // Each branch sets both the color and the icon, so a reused row never keeps the
            // selection look of an earlier item.
            if(item.isSelected){
                helper.setTextColor(R.id.item_device_name, Color.parseColor("#0090ff"));
                helper.setImageResource(R.id.item_device_icon,R.drawable.ic_dlna_focus);
            }else{
                helper.setTextColor(R.id.item_device_name, Color.parseColor("#FFFFFF"));
                helper.setImageResource(R.id.item_device_icon,R.drawable.ic_dlna_normal);
            }
        } else if (item.type == RemoteDevice.TYPE_SMART) {
            // Smart devices take their label from the server info's user name instead.
            val serverInfo = item.serverInfo;
            helper.setText(R.id.item_device_name,serverInfo.userName);
            if(item.isSelected){
                helper.setTextColor(R.id.item_device_name, Color.parseColor("#0090ff"));
                helper.setImageResource(R.id.item_device_icon,R.drawable.ic_smart_focus);
            }else{
                helper.setTextColor(R.id.item_device_name, Color.parseColor("#FFFFFF"));
                helper.setImageResource(R.id.item_device_icon,R.drawable.ic_smart_normal);
            }
        }
    }

}
