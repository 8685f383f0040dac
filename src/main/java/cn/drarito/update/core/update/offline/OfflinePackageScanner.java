/*
 * Finds offline upgrade files on mounted storage and lists them in a dialog. showPackages shows
 * the dialog, registers for media mount and eject broadcasts, and starts a background thread. That
 * thread walks /mnt and, when it lies elsewhere, the external storage directory, posting each
 * accepted file to the main-thread handler and finally posting the result title. A mount or eject
 * clears the list and starts a fresh thread, and posted work runs only while scanThread is still
 * the thread that posted it, so output from a superseded scan is dropped.
 */
package cn.drarito.update.core.update.offline;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import cn.drarito.update.tool.SystemUtil;

import java.io.File;
import java.io.FileFilter;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import util.ResourceUtils;

/**
 * 离线升级包扫描器.<br />
 * <br />
 * 扫描SD卡、USB设备中的升级包.
 */
public class OfflinePackageScanner implements Runnable, DialogInterface.OnCancelListener {

	/**
	 * binarySearch below needs this array sorted; "$" sorts before "." so the order is valid, and
	 * any added prefix must keep it sorted.
	 */
	private static final String[] ignoredPrefixes = { "$", "." };
	/**
	 * Matched against the end of the lower-cased name, without a dot, so "UPDATE.IMG" is accepted.
	 */
	private static final String[] fileExtensions = { "zip", "img", "imgs" };

	private Context context = null;
	private AlertDialog dialog = null;
	private FileListView fileList = null;
	private ScanHandler handler = null;
	private boolean resultShown = false;
	/**
	 * Identifies the current scan; runnables posted by any other thread are discarded.
	 */
	private volatile Thread scanThread = null;

	public FileFilter fileFilter = new FileFilter() {

		@Override
		public boolean accept(File file) {
			if (file == null) {
				return false;
			}

			// 判断是否为目录
			String path = file.getAbsolutePath();
			// Directory rule: /mnt/sdcard itself and any path containing /external_sdcard are
			// accepted. Other /mnt/sdcard subdirectories such as /mnt/sdcard/DCIM are skipped, and
			// directories outside /mnt/sdcard, for example /mnt/usb0, are always accepted.
			if (file.isDirectory()) {
				// 非sdcard下的目录无条件接受（如USB设备）
				// sdcard下的目录只接受/mnt/sdcard/和external_sdcard目录
				if (path.startsWith("/mnt/sdcard", 0)) {
					if (path.equals("/mnt/sdcard")) {
						return true;
					} else {
						return path.indexOf("/external_sdcard") >= 0;
					}
				} else {
					return true;
				}
			}

			// 忽略sdcard下非external_sdcard目录中的文件
			if (path.startsWith("/mnt/sdcard", 0) && path.indexOf("/external_sdcard") <= 0) {
				return false;
			}

			// 获取小写文件名
			String name = file.getName();
			if (name == null || name.length() < 4) {
				return false;
			}
			String lowerName = name.toLowerCase(Locale.ENGLISH);

			// 忽略指定前缀的文件
			int wrongIndex = Arrays.binarySearch(ignoredPrefixes, lowerName.substring(0, 1));
			if (wrongIndex >= 0) {
				return false;
			}

			// 判断是否为指定的扩展名
			for (String ext : fileExtensions) {
				if (lowerName.endsWith(ext)) {
					return true;
				}
			}

			return false;
		}
	};

	public static class ScanHandler extends Handler {

		public WeakReference<OfflinePackageScanner> outerRef = null;

		public ScanHandler(OfflinePackageScanner outer) {
			outerRef = new WeakReference<OfflinePackageScanner>(outer);
		}

		// 处理扫描器发送的消息
		@Override
		public void handleMessage(Message message) {
			super.handleMessage(message);

			OfflinePackageScanner outerScanner = outerRef.get();
			if (outerScanner == null) {
				return;
			}

			switch (message.what) {
			case 1:
				appendPackagesFromMessage(outerScanner, (Object[]) message.obj);
				break;
			case 2:
				showResultTitle(outerScanner);
				break;
			}
		}
	}

	/**
	 * Mount and eject are handled alike: the list is emptied and a new thread replaces scanThread,
	 * which also silences the previous thread's remaining posts.
	 */
	public BroadcastReceiver mediaReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (ResourceUtils.equal(action, Intent.ACTION_MEDIA_MOUNTED)) {
				getFileList(OfflinePackageScanner.this).clear();
				scanThread = new Thread(OfflinePackageScanner.this);
				scanThread.start();
			} else if (ResourceUtils.equal(action, Intent.ACTION_MEDIA_EJECT)) {
				getFileList(OfflinePackageScanner.this).clear();
				scanThread = new Thread(OfflinePackageScanner.this);
				scanThread.start();
			}
		}
	};

	public OfflinePackageScanner(Context context) {
		if (!SystemUtil.isSDAvailable()) {
			String str = ResourceUtils.getResString(context, "external_storage_device_available");
			Toast.makeText(context, str, Toast.LENGTH_SHORT).show();
		}

		this.context = context;
		this.fileList = new FileListView(context);
		this.handler = new ScanHandler(this);
		buildDialog();
	}

	/**
	 * Returns the shared array itself, so a caller's changes alter the filter and must keep it
	 * sorted.
	 */
	public static String[] getIgnoredPrefixes() {
		return ignoredPrefixes;
	}

	public static String[] getExtensions() {
		return fileExtensions;
	}

	public static void appendPackagesFromMessage(OfflinePackageScanner scanner, Object[] packages) {
		scanner.appendPackages(packages);
	}

	public static void showResultTitle(OfflinePackageScanner scanner) {
		scanner.updateResultTitle();
	}

	public static FileListView getFileList(OfflinePackageScanner scanner) {
		return scanner.fileList;
	}

	private void buildDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
		String title_list = ResourceUtils.getResString(context, "title_list");
		builder.setTitle(title_list);
		builder.setMessage(null);
		builder.setView(this.fileList);
		builder.setCancelable(true);
		dialog = builder.create();
		// An overlay window type lets the dialog appear over other windows from a non-activity context;
		// it needs the system alert window permission.
		dialog.getWindow().setType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
				? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
				: WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		dialog.setOnCancelListener(this);
	}

	/**
	 * The title reads start text + count + end text, with count from FileListView.getCount, which
	 * excludes the header; a count of 0 makes the list show its empty-result header.
	 */
	private void updateResultTitle() {
		int count = this.fileList.getCount();

		String leftTip = ResourceUtils.getResString(context, "title_list_result_start");
		String rightTip = ResourceUtils.getResString(context, "title_list_result_end");
		String title = leftTip + String.valueOf(count) + rightTip;
		dialog.setTitle(title);
		this.fileList.dismissLoadingView(count);
	}

	/**
	 * 递归扫描指定目录下的升级包，并把找到的升级包信息发送给handler<br />
	 * <br />
	 * 递归遍历目录的文件树，对过滤后的每个文件发送一条消息.
	 * 
	 * @param dir
	 *            - 目标文件路径
	 */
	private void scanDirectory(File dir) {
		if (dir == null || dir.isFile()) {
			return;
		}

		File[] files = dir.listFiles(fileFilter);
		if (files == null || files.length <= 0) {
			return;
		}

		for (File file : files) {
			if (file.isDirectory()) {
				// 递归扫描子目录
				scanDirectory(file);
			} else {
				// 发送Message到handler
				long modified = file.lastModified();
				// Row layout read by FileListView: name, absolute path, last-modified date.
				final Object[] pkg = new Object[] { file.getName(), file.getAbsolutePath(), new Date(modified) };
				// The runnable runs later on the handler's thread, so it first checks that this
				// scan is still the current one before touching the list.
				final Thread scanner = Thread.currentThread();
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (scanThread == scanner) {
							appendPackages(pkg);
						}
					}
				});
			}
		}
	}

	// 将升级包信息添加到fileList对象，并移除头部控件
	private void appendPackages(Object[] pkgs) {
		fileList.refresh(pkgs);

		// Runs once per scanner: the first row removes the loading header and sets the list height
		// to two thirds of the screen using integer maths, e.g. 1000 px gives 1000 / 3 * 2 = 666.
		if (!resultShown) {
			fileList.dismissLoadingView(1);
			ViewGroup.LayoutParams lp = fileList.getLayoutParams();
			lp.height = context.getResources().getDisplayMetrics().heightPixels / 3 * 2;
			fileList.setLayoutParams(lp);
			resultShown = true;
		}
	}

	// 注册媒体接收器（接收SD卡或USB设备的挂载或移除广播）
	private void registerMediaReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_EJECT);
		// Media broadcasts carry a file: URI, so the filter needs this scheme to match them.
		filter.addDataScheme("file");
		context.registerReceiver(mediaReceiver, filter);
	}

	public void dismiss() {
		releaseRefreshListener();
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Cancel comes only from the user cancelling the dialog, not from dismiss(), so only this
		// path tells the listener that nothing was chosen.
		fileList.dismiss();
		releaseRefreshListener();
	}

	// 解绑媒体接收器
	public void releaseRefreshListener() {
		context.unregisterReceiver(mediaReceiver);
	}

	// Interface Runnable
	@Override
	public void run() {
		scanDirectory(new File("/mnt"));
		// the phone's own storage, where packages are copied on a phone (not under /mnt)
		File external = android.os.Environment.getExternalStorageDirectory();
		// Skipping paths under /mnt/ keeps files already found by the /mnt walk from being listed
		// twice.
		if (external != null && !external.getAbsolutePath().startsWith("/mnt/")) {
			scanDirectory(external);
		}
		final Thread scanner = Thread.currentThread();
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (scanThread == scanner) {
					updateResultTitle();
				}
			}
		});
	}

	public void showPackages(final FileListView.PackageSelectedListener listener) {
		// The dialog is shown before the receiver is registered and the scan begins, so the
		// loading title and header stay visible while results arrive.
		dialog.show();
		registerMediaReceiver();

		String status = ResourceUtils.getResString(context, "title_list_status");
		dialog.setTitle(status);
		fileList.setOnPackageSelectedListener(listener);
		// 开启线程进行扫描
		scanThread = new Thread(this);
		scanThread.start();

		if (!SystemUtil.isSDAvailable()) {
			status = ResourceUtils.getResString(context, "external_storage_device_available");
			Toast.makeText(context, status, Toast.LENGTH_SHORT).show();
		}
	}
}
