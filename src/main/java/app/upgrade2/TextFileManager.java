/*
 * Reads and writes small text files for the upgrade code. For a write, the string becomes a byte
 * stream in str2is and goes to writeStreamToFile, which reports the outcome through a
 * WriteCallback. saveTmp2TxT uses that callback to replace the target with a temp file only after
 * the temp write has finished. For a read, openFile or openFileByPath opens the file and hands the
 * stream to loadTxT(InputStream), which joins its lines.
 */
package app.upgrade2;

import android.text.TextUtils;

import cn.drarito.framework.base.util.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;

import util.ResourceUtils;
import util.EventDispatcher;

public class TextFileManager {
	private static final String CHARSET_NAME = "UTF-8";
	private static final String TAG = "itvUpgrade";
	
	public interface WriteCallback{
		void done();
		void fail(String msg);
	}
	
	/**
	 * Set at the start of every writeStreamToFile call and read only inside it, so each write
	 * replaces the previous callback on this instance.
	 */
	private WriteCallback callback = null;
	private static final int BUFFER_SIZE = 10 * 1024; // 10KB
	
	/**
	 * Returns null rather than throwing when the file is missing, unreadable or cannot be opened.
	 * A null File also fails inside the try and yields null. loadTxT treats a null stream as a
	 * failed load.
	 */
	private InputStream openFile(File targetFile) {
		InputStream input = null;
		
		try {
			if(!targetFile.exists()){
				Logger.e(TAG, "read " + targetFile.getAbsolutePath() + " fail! reason : targetFile not exist");
				return input;
			}
			if(!targetFile.canRead()){
				Logger.e(TAG, "read " + targetFile.getAbsolutePath() + " targetFile fail! reason : targetFile can not read");
				return input;
			}
			input = new BufferedInputStream(new FileInputStream(targetFile));
		} catch (Exception e) {
			e.printStackTrace();
			Logger.e(TAG, e.getMessage());
		}
		
		return input;
	}
	
	private InputStream openFileByPath(String targetFilePath) {
		InputStream input = null;
		
		if(ResourceUtils.empty(targetFilePath)) {
			Logger.e(TAG, "read " + targetFilePath + " fail! reason : targetFile is null");
			return input;
		}
		
		input = openFile(new File(targetFilePath));
		
		return input;
	}
	
	/**
	 * Copies the stream into targetFile in 10 KB chunks. done() runs from finally only once the
	 * whole stream has been written, so after a failed copy the callback gets fail() alone.
	 */
	private void writeStreamToFile(InputStream inputStream, File targetFile,
			WriteCallback callback) {
		FileOutputStream output = null;
		boolean copied = false;
		
		this.callback = callback;
		if (inputStream == null) {
			Logger.e(TAG, "inputStream write targetFile fail! reason : inputStream is null ");
			if(this.callback != null){
				this.callback.fail("inputStream write targetFile fail! reason : inputStream or targetFile is null ");
			}
			return;
		}
		if (!ready(targetFile)) {
			Logger.e(TAG, "inputStream write targetFile fail! reason : ready() not pass");
			if(this.callback != null){
				this.callback.fail("inputStream write targetFile fail! reason : ready() not pass");
			}
		}
		
		try {
			byte[] buffer = new byte[BUFFER_SIZE];
			output = new FileOutputStream(targetFile);
			int len = -1;
			// The loop ends when read returns -1 at end of stream.
			while ((len = inputStream.read(buffer)) > 0) {
				output.write(buffer, 0, len);
			}
			copied = true;
		} catch (Exception e) {
			if(this.callback != null){
				this.callback.fail(e.getMessage());
			}
			e.printStackTrace();
			Logger.e(TAG, e.getMessage());
		} finally {
			EventDispatcher.dispatch("itvUpgrade", output);
			if(this.callback != null && copied){
				this.callback.done();
			}
		}
	}
	
	
	public boolean copy(File fromFile, File toFile) {
		if (fromFile == null || toFile == null) {
			return false;
		}
        // Any existing destination is deleted before it is reopened for writing; the result of the
        // delete is not checked.
        if(toFile.exists()) {
            toFile.delete();
        }
        FileInputStream fosfrom = null;
        FileOutputStream fosto = null;
        FileChannel fcin = null;
        FileChannel fcout = null;
        try {
            fosfrom = new FileInputStream(fromFile);
            fosto = new FileOutputStream(toFile);
            fcout = fosto.getChannel();
            fcin = fosfrom.getChannel();
            // 开始拷贝
            long size = fcin.size();
            long position = 0;
            // transferFrom may move fewer bytes than asked, so position grows by each returned
            // count until it reaches size. For a 0-byte source the body runs once with count 0,
            // and the method still returns true.
            do {
               position += fcout.transferFrom(fcin, position, size - position);
            } while (position < size);
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
        	EventDispatcher.dispatch(fosfrom,fosto,fcout,fcin);
        }
        return false;
	}

	/**
	 * 加载txt文本(文本不能太大)
	 */
	public String loadTxT(String targetFilePath) {
		return loadTxT(openFileByPath(targetFilePath));
	}

	public void onDestroy(){
		Logger.i(TAG, "destroy nothing");
	}
	
	/**
	 * 检查文件是否可用
	 */
	public boolean ready(File targetFile) {
		// The checks run in order: null, exists, readable, writable. The first that fails is
		// logged and returns false, so a file that does not exist yet never passes.
		if (targetFile == null) {
			Logger.w(TAG, "Target File Ready Fail! Reason : Temp File Is Null");
			return false;
		} else if (!targetFile.exists()) {
			Logger.w(TAG, "Target File Can Not Find! : " + targetFile.getAbsolutePath());
			return false;
		} else if (!targetFile.canRead()) {
			Logger.w(TAG, "Target File Can Not Read! : " + targetFile.getAbsolutePath());
			return false;
		} else if (!targetFile.canWrite()) {
			Logger.w(TAG, "Target File Can Not Write! : " + targetFile.getAbsolutePath());
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * 先写入临时文件, 完成后删除目标文件并将临时文件改名为目标文件
	 */
	public void saveTmp2TxT(final File who, final File temp, String content) {
		// Empty content, a null target or a null temp file returns silently, with no write, no log
		// and no callback.
		if (ResourceUtils.empty(content)) {
			return;
		}
		if (who == null) {
			return;
		}
		if (temp == null) {
			return;
		}
		InputStream inputStream = str2is(content);
		File targetFile = temp;
		writeStreamToFile(inputStream, targetFile, new WriteCallback() {

			@Override
			public void done() {
				// Runs only after the temp file was fully written, so a failed write leaves the
				// old target untouched. A failed delete is only logged, and the rename is still
				// attempted.
				String deleteText = "delete : " + who.getAbsolutePath();
				if (who.delete()) {
					Logger.d(TAG, deleteText + " success");
				} else {
					Logger.d(TAG, deleteText + " fail");
				}
				temp.renameTo(who);
				Logger.d(TAG, "package info temp file renameTo " + "targetFile");
			}

			@Override
			public void fail(String msg) {
				Logger.e(TAG, msg);
			}
		});
	}

	public void saveTxT(String targetFilePath, String content,
			WriteCallback callback) {
		// An empty path returns without calling the callback.
		if (TextUtils.isEmpty(targetFilePath)) {
			return;
		}
		saveTxT(new File(targetFilePath), content, callback);
	}

	public InputStream str2is(String stringFrom) {
		InputStream input = null;
		
		// Returns null for null or "". getBytes() with no argument encodes with the platform
		// default charset.
		if(TextUtils.isEmpty(stringFrom)){
			return input;
		}
		
		input = new ByteArrayInputStream(stringFrom.getBytes());
		
		return input;
	}

	/**
	 * 加载txt文本(文本不能太大)
	 */
	public String loadTxT(File targetFile) {
		return loadTxT(openFile(targetFile));
	}

	public void saveTxT(final File cache, String text,
			final WriteCallback callback) {
		// Empty text gives a null stream, which writeStreamToFile reports through callback.fail.
		InputStream input = str2is(text);
		writeStreamToFile(input, cache, callback);
	}

	/**
	 * 加载txt文本(文本不能太大)
	 */
	public String loadTxT(InputStream targetInputstream) {
		// Returns null only for a null stream. If a read error occurs, the text read before it is
		// still returned, because the return sits in finally after text has been created.
		String ret = null;
		
		if (targetInputstream == null) {
			Logger.e(TAG, "load text fail! reason : inputStream is null");
			return ret;
		}

		BufferedReader reader = null;
		StringBuffer text = null;
		try {
			text = new StringBuffer();
			reader = new BufferedReader(new InputStreamReader(
					targetInputstream, CHARSET_NAME));
			String line = null;
			while ((line = reader.readLine()) != null) {
				// Line terminators are dropped and lines are joined directly, so "a\nb" loads as
				// "ab".
				text.append(line);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logger.e(TAG, e.getMessage());
		} finally {
			EventDispatcher.dispatch("itvUpgrade", new Object[]{targetInputstream, reader});
			if (text == null) {
				return ret;
			} else {
				ret = text.toString();
			}
		}

		return ret;
	}

	/**
	 * Convenience overload whose callback only logs the outcome, including the whole text.
	 */
	public void saveTxT(final File targetFile, final String text) {
		saveTxT(targetFile, text, new WriteCallback() {
			@Override
			public void done() {
				Logger.d(TAG, "text:" + text + "save on"
						+ targetFile.getAbsolutePath() + " : success");
			}

			@Override
			public void fail(String msg) {
				Logger.e(TAG, msg);
				Logger.d(TAG, "text:" + text + "save on"
						+ targetFile.getAbsolutePath() + " : fail");
			}
		});
	}
}
