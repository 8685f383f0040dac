/*
 * Declares string constants naming failure kinds for requesting package info and for downloading,
 * decompressing, verifying and recovering a package.
 */
package galdenia;

public class GaldeNia {
	public static final String PACKAGE_INFO_REQUEST_FAIL="package_info_request_fail";
	public static final String PACKAGE_DOWNLOAD_FAIL="package_download_fail";
	public static final String PACKAGE_DECOMPRESSION_FAIL="package_decompression_fail";
	public static final String PACKAGE_VERIFY_FAIL="package_verify_fail";
	public static final String PACKAGE_RECOVERY_FAIL="package_recovery_fail";


}
