/*
 * Wraps either a Cling DLNA Device or a ServerInfo behind one type, with a type tag recording
 * which of the two it holds and a selected flag. Each constructor and setter sets the tag together
 * with its field. equals and hashCode look only at the field the tag names, so two wrappers of the
 * same device are equal whatever their selection.
 */
package cn.drarito.mobile.tv.model;

import cn.drarito.framework.smart.api.ServerInfo;

import java.io.Serializable;
import java.util.Objects;

import org.fourthline.cling.model.meta.Device;

public class RemoteDevice implements Serializable {

	private Device device;

	private boolean selected = false;

	public static final int TYPE_DLNA = 0;

	public static final int TYPE_SMART = 1;

	private ServerInfo serverInfo;

	/**
	 * Either TYPE_DLNA or TYPE_SMART. The other field may still hold a value from an earlier
	 * setter, but it is ignored whenever this tag does not name it.
	 */
	private int type;

	private void setType(int type) {
		this.type = type;
	}

	public RemoteDevice(Device device) {
		this.device = device;
		setType(TYPE_DLNA);
	}

	public RemoteDevice(ServerInfo serverInfo) {
		this.serverInfo = serverInfo;
		setType(TYPE_SMART);
	}

	public Device getDevice() {
		return device;
	}

	public ServerInfo getServerInfo() {
		return serverInfo;
	}

	public int getType() {
		return type;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setDevice(Device device) {
		this.setType(TYPE_DLNA);
		this.device = device;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public void setServerInfo(ServerInfo serverInfo) {
		this.setType(TYPE_SMART);
		this.serverInfo = serverInfo;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		RemoteDevice that = (RemoteDevice) o;

		// Both wrappers must have the same type, and the field for that type is compared. The selected
		// flag is ignored, so a selected and an unselected wrapper of the same device are equal.
		if (type != that.type) {
			return false;
		}
		if (that.type == TYPE_DLNA) {
			return Objects.equals(device, that.device);
		} else {
			return Objects.equals(serverInfo, that.serverInfo);
		}

	}

	@Override
	public int hashCode() {
		// Hashes only the field that equals compares, so equal wrappers give equal hashes. A null
		// field hashes to 0.
		return type == TYPE_DLNA ? Objects.hashCode(device) : Objects.hashCode(serverInfo);
	}

}
