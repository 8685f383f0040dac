/*
 * Singleton that appends text to files on external storage when storage was mounted at init time,
 * or to the app's private files directory otherwise, and that reads or deletes files by name under
 * the external storage root. init must run first: it stores the Context and records the mount
 * state and paths once, so later mount changes are not seen. Errors are swallowed throughout.
 */
package cn.drarito.framework.base.file;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * SD卡存取操作类
 */
public enum SDUtil {
	INSTANCE;

	/** 是否有SD卡 **/
	private boolean mounted = false;
	/** sd路径 **/
	private String sdPath;
	private String filesPath;
	private Context context;

	public void SaveFile(String filename, String strData) {
		if (mounted) {
			saveToSDFile(filename, strData);
		} else {
			// openFileOutput uses MODE_APPEND, so repeated saves add to the file rather than
			// replace it.
			saveFileData(filename, strData);
		}
	}

	public boolean deleteSDFile(String fileName) {
		// Returns false for a missing file or a directory; otherwise returns the result of
		// File.delete.
		File file = new File(sdPath + "//" + fileName);
		if (!file.exists() || file.isDirectory())
			return false;
		return file.delete();
	}

	public String getFILESPATH() {
		return filesPath;
	}

	public String getSDPATH() {
		return sdPath;
	}

	public boolean hasSD() {
		return mounted;
	}

	public void init(Context context) {
		this.context = context;
		this.mounted = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
		this.sdPath = Environment.getExternalStorageDirectory().getPath();
		this.filesPath = this.context.getFilesDir().getPath();
	}

	public String readSDFile(String fileName) {
		StringBuffer sb = new StringBuffer();
		File file = new File(sdPath + "//" + fileName);
		// A missing file yields an empty string, and a read error partway through keeps what was
		// read so far.
		if (file.exists()) {
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(file);
				// Decodes with the platform default charset, which matches getBytes in the save
				// methods.
				InputStreamReader reader = new InputStreamReader(fis);
				int c;
				while ((c = reader.read()) != -1) {
					sb.append((char) c);
				}
			} catch (FileNotFoundException e) {
			} catch (IOException e) {
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
					}
				}
			}
		}
		return sb.toString();
	}
	/**
	 * 如果SD卡不存在或无法使用，则将文件保存到filed目录下
	 */
	public void saveFileData(String fileName, String message) {
		FileOutputStream fos = null;
		try {
			fos = context.openFileOutput(fileName,
					Context.MODE_APPEND);
			if (fos != null) {
				fos.write(message.getBytes());
			}
		} catch (Exception e) {
		}finally{
			if(fos != null){
				try {
					fos.close();
				} catch (IOException e) {
				}
			}
		}
	}
	public void saveToSDFile(String fileName, String message) {
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(new File(sdPath + "//" + fileName),
					true);
			if (fos != null) {
				fos.write(message.getBytes());
			}
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}finally{
			if(fos != null){
				try {
					fos.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
