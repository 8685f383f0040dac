package update;

import app.download.OtaDownloader;
import app.download.PackageDecryptor;
import app.upgrade2.DownloadListenerHolder;
import app.upgrade2.HttpClientFactory;
import app.upgrade2.UpgradePackageManager;
import app.upgrade2.UpgradeReporter;

import cn.drarito.update.core.Helper;

/**
 * Centre of the update engine: its settings and the one instance of each part, shared by
 * UpdateService, the tasks and the dialogs. Nothing runs before init.
 */
public class UpdateManager {
	public static UpdateConfigBuilder config = null;
	/** Holds the app's UpdateProgressListener. */
	public static final DownloadListenerHolder listenerHolder = new DownloadListenerHolder();
	public static UpgradePackageManager packageManager = null;
	public static Helper packageChecker = null;
	public static UpdateViews loaderHelper = null;
	public static OtaDownloader downloader = null;
	public static PackageDecryptor decryptor = null;
	public static UpgradeReporter reporter = null;
	public static HttpClientFactory httpClientFactory = null;

	public static synchronized void init(UpdateConfigBuilder builder) {
		config = builder;
		packageManager = new UpgradePackageManager();
		packageChecker = new Helper();
		loaderHelper = new UpdateViews();
		downloader = new OtaDownloader();
		decryptor = new PackageDecryptor();
		reporter = new UpgradeReporter();
		httpClientFactory = new HttpClientFactory();
	}
}
