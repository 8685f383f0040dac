/*
 * Holds the English display text for the update flow's dialogs, buttons, progress notices and
 * failure messages, keyed by the same constant names as Chinese. Callers read the text directly
 * from val or look it up by tag through getStringByTag, which ignores case and returns null for an
 * unknown tag.
 */
package cn.drarito.update.enums;

import android.text.TextUtils;

import java.util.Locale;

public enum English {
	
	PACKAGE_INFO_REQUEST_FAIL("Connection to server failed!"),
	PACKAGE_DOWNLOAD_FAIL("Failed to download the update package!"),
	PACKAGE_DOWNLOAD_STOP("The download of the update package has been stopped!"),
	PACKAGE_DECOMPRESSION_FAIL("Failed to decompress the update package!"),
	PACKAGE_DECOMPRESSION_STOP("The decompression of the update package has been stopped!"),
	PACKAGE_VERIFY_FAIL("Upgrade failed. Please contact the customer service!"),
	PACKAGE_RECOVERY_FAIL("System update failed!"),
	TITLE_MAIN("STB update"),
    CONTENT_MAIN("Please select an update method"),
    BUTTON_POSITIVE_MAIN("Local"),
    BUTTON_NEGATIVE_MAIN("Cancel"),
    BUTTON_NEUTRAL_MAIN("Online"),
	
	TITLE_TIPS("Notice"),
	BUTTON_POSITIVE_TIPS("Confirm"),
    BUTTON_NEGATIVE_TIPS("Cancel"),
    BUTTON_LATER_TIPS("Later"),
	
	TITLE_REQUEST("Network Notice"),
	CONTENT_REQUEST("Acquiring update information"),
	HAVE_A_NEW_UPGRADE_PACKAGE("Version upgrade is available for your application."),
	CURRENT_VERSION("Current Version : "),
	NEW_VERSION("New version : "), 
	NOTICE("Upgrade Notes:"), 
	IS_THE_LATEST_VERSION(" is already the latest version"),
	
	TITLE_DOWNLOAD("Download Notice"),
	TITLE_RECONNECT("Network Reconnection..."),
	
	TITLE_CHECK("Verification Notice"),
	CONTENT_PACKAGE_CHECKING("Verifying update package, please wait"),
	
	CONTENT_CONNECT_DOWNLOAD("Connecting to resource..."),
	CONTENT_DOWNLOAD("Downloading update package:"),
	CONTENT_NETWORK_FAULT_DOWNLOAD("A network error has occurred, attempting to re-establish the connection"),
	
	BUTTON_BACKGROUND_DOWNLOAD("Background Download"),
	BUTTON_CANCEL_DOWNLOAD("Cancel Download"),
	
	NETWORK_STATUS_UNAVAILABLE("No network available"),
	
	TITLE_LIST("File List"),
	TITLE_LIST_STATUS("Update Package List Searching..."),
	/**
	 * Joined around a count, these two read "Update Package List(3items)", because END has no
	 * leading space.
	 */
	TITLE_LIST_RESULT_START("Update Package List("),
	TITLE_LIST_RESULT_END("items)"),
	CONTENT_LIST_STATUS("Searching for update package, please wait..."),
	CONTENT_LIST_RESULT("No applicable installation package was found"),
	CONTENT_ENCRYPT_PACKAGE_FIND("Encrypted update package detected"),
	
	PLEASE_WAIT("Please wait"),
	EXTERNAL_STORAGE_DEVICE_AVAILABLE("External storage device is not available!"),
	
	TITLE_DECRYPT("Decompression Notice"),
	TITLE_DECRYPT_OFFLINE("Update Installation  Decompressing files..."),
	CONTENT_DECRYPT("Decompressing update files, please wait"),
	BUTTON_BACKGROUND_DECRYPT("Background Upgrade"),
	BUTTON_CANCEL_DECRYPT("Cancel Upgrade"),
	
	TITLE_RECOVERY("System Update"),
	BUTTON_POSITIVE_RECOVERY("Update"),
	/**
	 * START ends with a space and END begins with one, so a count placed between them reads
	 * "System will restart in 10 seconds to complete the update".
	 */
	CONTENT_RECOVERY_START("System will restart in "),
	CONTENT_KEY_DOWN_RECOVERY_START("After selecting update, system will restart to complete the process:"), 
	CONTENT_RECOVERY_END(" seconds to complete the update"), 
	/**
	 * The text starts with a newline, so when appended it begins on its own line, and the inner
	 * newline splits it into two paragraphs.
	 */
	CONTENT_NOTICE_RECOVERY("\nFor avoiding any update errors, please do not unplug, or interrupt the STB's power supply or internet connection while updating\nUpdate may take a while, please wait patiently for the automatic system reboot after the completion of the process");
	
	public String val = null;
	
	
	private English(String val) {
		this.val = val;
	}

	/**
	 * Works the same way as Chinese.getStringByTag. Each call walks values(), which returns a
	 * fresh array, and compares lower-cased names under Locale.ENGLISH so a Turkish default locale
	 * cannot change names like TITLE. It returns the val of the first match. For example,
	 * "Button_Later_Tips" gives "Later", "unknown" gives null, and a null tag throws
	 * NullPointerException.
	 */
	public static String getStringByTag(String tag) {
		for (English str : values()) {
			if(TextUtils.equals(tag.toLowerCase(Locale.ENGLISH), str.name().toLowerCase(Locale.ENGLISH))) return str.val;
		}
		return null;
	}
}
