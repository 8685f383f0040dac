/*
 * Keeps downloaded files on disk, naming each one by the MD5 of its URL plus the URL's file
 * suffix, in cacheDir/folderName or a caller-given directory. load() answers a cache hit at once
 * on the caller's thread; otherwise it queues a DownloadTask in the shared synchronized list and
 * calls dispatch, which marks an idle task running and starts it on a DownloadThread while fewer
 * than MAX_DOWNLOADS run ahead of it. A task checks the cache again, buffers the whole body in
 * memory, writes it with writeFile, and posts the callback to the main thread. It then removes
 * itself and calls dispatch again. A newer request for the same URL abandons the older one, and
 * checkSize trims the default folder before each write.
 */
package app.dialog;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import cn.drarito.mobile.tv.utils.StringUtils;
import crypto.Md5Encoder;
import download.DownloadThread;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

/**
 * 下载文件缓存工具
 */
public class ImageCache {
    /**
     * Single calls lock the list themselves, but iteration and index-then-remove steps must hold
     * synchronized (tasks), as dispatch, run and load do.
     */
    private final List<DownloadTask> tasks = Collections.synchronizedList(new LinkedList<DownloadTask>());
    /**
     * Download results are delivered on the main thread through this handler.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Created eagerly; init() only builds another instance when this is null.
     */
    private static ImageCache INSTANCE = new ImageCache();

    public static ImageCache getInstance(){
        return INSTANCE;
    }

    public  static void init(){
        if(INSTANCE ==null){
            INSTANCE = new ImageCache();
        }
    }

    /**
     * 下载成功以后需要执行此接口
     */
    public interface SuccessCallback{
        /**
         * Called on the main thread after a download, but directly on the caller's thread when
         * load finds a cache hit.
         */
        void success(File file);
    }

    /**
     * 最大线程数
     */
    private static final int MAX_DOWNLOADS = 3;

    /**
     * 缓存路径
     */
    private File cacheDir = null;

    /**
     * 缓存文件夹目录
     * */
    private String folderName = "download";

    /**
     * 最大允许缓存空间
     */
    private long maxCacheSize = 64 * 1024 * 1024L;

    /**
     * Drops abandoned idle tasks, then starts at most one idle task. num counts only the running tasks
     * listed before the first idle one, and the start is refused once that reaches MAX_DOWNLOADS.
     * Each finishing task calls this again, so queued tasks start one after another.
     */
    private void dispatch(){
        synchronized (tasks){
            List<DownloadTask> removes = new ArrayList<>();

            // Abandoned tasks that are still running stay in the list; their own run removes them
            // when it ends.
            for(DownloadTask t:tasks){
                if(t.isAbandoned() && !t.running){
                    removes.add(t);
                }
            }

            for(DownloadTask t:removes){
                tasks.remove(t);
            }
            removes.clear();

            int num = 0;
            DownloadTask target = null;
            // Example: [running, running, idle, running] gives num 2 and starts the third task;
            // [running, running, running, idle] gives num 3 and starts nothing.
            for(DownloadTask t:tasks){
                if(!t.running){
                    target = t;
                    break;
                }
                num++;
            }

            if(target!=null && num<MAX_DOWNLOADS){
                // Marked running while the lock is held, so a concurrent dispatch can't start the
                // same task twice.
                target.running = true;
                new DownloadThread(target).start();
            }
        }
    }

    /**
     * One request for one URL; load fills the public fields before the task is queued.
     */
    public class DownloadTask implements Runnable{
        public Context context = null;
        public String url = null;
        public String subPath = null;
        public File file = null;
        public SuccessCallback callback = null;
        public HttpURLConnection connection = null;
        public boolean running = false;

        /**
         * A task counts as dead once its callback or URL is missing; abandoned() gets there by
         * clearing both.
         */
        public boolean isAbandoned(){
            if(callback == null || url == null || url.trim().length()==0){
                return true;
            }
            return false;
        }

        /**
         * Does nothing for a task that is already dead; otherwise it drops the callback, URL and
         * file, and disconnects any open connection.
         */
        public void abandoned(){
            try{
                if(isAbandoned()){
                    return;
                }
                callback = null;
                url = null;
                file = null;
                if(connection!=null) {
                    connection.disconnect();
                    connection = null;
                }
            }catch (Exception ex){

            }
        }

        @Override
        public void run() {
            // The cache is checked again because another task for the same URL may have written
            // the file meanwhile.
            if(!isAbandoned() && !StringUtils.isEmpty(url)){
                file = loadLoaclCache(context,url,subPath);
                if(file==null) {
                    InputStream is = null;
                    BufferedInputStream bis = null;
                    ByteArrayOutputStream baos = null;
                    try {
                        // The connection goes through Firebase Performance instrumentation, with a
                        // 1 s connect timeout and a 5 s read timeout.
                        connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(new URL(url).openConnection());
                        connection.setConnectTimeout(1000);
                        connection.setReadTimeout(5000);
                        connection.setUseCaches(false);
                        connection.setDoInput(true);
                        connection.connect();

                        is = connection.getInputStream();
                        // Checked again after connecting, so a task abandoned during the connect
                        // reads no body.
                        if (!isAbandoned() && is!=null) {
                            bis = new BufferedInputStream(is, 8192);
                            baos = new ByteArrayOutputStream();
                            byte[] b = new byte[1024];
                            int len = -1;
                            while ((len = bis.read(b)) != -1) {
                                baos.write(b, 0, len);
                            }
                            byte[] bytes = baos.toByteArray();
                            if(bytes!=null) {
                                file = writeFile(context, url,subPath, bytes);
                            }
                        }

                    } catch (Exception e) {
                        // Any failure abandons the task, so no callback is posted.
                        abandoned();
                    } finally {
                        if (is != null) {
                            try {
                                is.close();
                            } catch (Exception e) {
                            }
                        }
                        if (baos != null) {
                            try {
                                baos.close();
                            } catch (IOException e) {
                            }
                        }
                        if (bis != null) {
                            try {
                                bis.close();
                            } catch (IOException e) {
                            }
                        }
                    }
                }
            }

            // Under the list lock the task removes itself, posts the callback only if it is still
            // live and has a file, and then starts the next queued task.
            synchronized (tasks){
                tasks.remove(this);
                if(!isAbandoned() && file!=null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Checked again on the main thread, since abandoned() may run between
                            // the post and its execution; a file that was never written fails
                            // exists() and is not delivered.
                            if(!isAbandoned()) {
                                if(file!=null && file.exists()) {
                                    callback.success(file);
                                }
                            }
                        }
                    });
                }
                // Runs for failed and abandoned tasks too, so the queue keeps moving.
                dispatch();
            }
        }

        @Override
        public boolean equals(Object obj) {
            // Only URLs are compared: both null, or equal strings. This lets load's indexOf find
            // an earlier request for the same URL whatever its callback or subPath.
            DownloadTask d = (DownloadTask) obj;
            if(d.url==null && url==null){
                return true;
            }
            if(d.url!=null && url!=null) {
                return d.url.equals(url);
            }
            return false;
        }
    }

    /**
     * Collects regular files recursively; a path that can't be both read and written yields an
     * empty list, and a plain file yields just itself.
     */
    private static List<File> listFiles(File file){
        List<File> res = new ArrayList<>();

        if(file==null || !file.canWrite() || !file.canRead()){
            return res;
        }

        if(file.isFile()){
            res.add(file);
            return res;
        }

        for(String s:file.list()){
            File f = new File(file,s);
            if(f.isFile()){
                res.add(f);
            }else{
                res.addAll(listFiles(f));
            }
        }

        return res;
    }

    /**
     * Uses the directory given to init, or else the app's cache directory, which is kept after the
     * first call.
     */
    private File getDefaultDir(Context context){
        if(cacheDir!=null){
            return cacheDir;
        }
        cacheDir = context.getCacheDir();
        cacheDir.mkdirs();
        return cacheDir;
    }

    public File getPath(Context context){
        return getPath(context, null);
    }

    /**
     * A non-empty subPath is used as a directory path by itself, not under the cache directory, so
     * checkSize and clear never touch files stored there.
     */
    public File getPath(Context context, String subPath){
        File path;
        if(StringUtils.isEmpty(subPath)) {
            path = new File(getDefaultDir(context), folderName);
        }else{
            path = new File(subPath);
        }
        path.mkdirs();
        return path;
    }

    /**
     * Example: ".../a/b.png" gives ".png", ".../a/b" gives "", and ".../x.jpg?v=2" gives
     * ".jpg?v=2".
     */
    private static String suffixOf(String url){
        String name = url.substring(url.lastIndexOf("/") + 1);
        int dot = name.lastIndexOf(".");
        return dot >= 0 ? name.substring(dot) : "";
    }

    /**
     * Synchronized on the cache like loadLoaclCache. Trimming runs before the new file is written,
     * so the new file is not counted in that pass.
     */
    private synchronized File writeFile(Context context, String url, String subPath, byte[] buffer) {
        if(context==null || url==null || StringUtils.isEmpty(url) || buffer==null){
            return null;
        }

        File path = getPath(context, subPath);
        if(path==null){
            return null;
        }

        checkSize(context);

        String suffix = suffixOf(url);
        File file = new File(path, Md5Encoder.MD5Encode(url)+suffix);

        // Any existing copy is removed first; the exists() check below is only true when that
        // delete failed.
        file.delete();

        if(file.exists()){
            return file;
        }

        FileOutputStream output = null;
        try{
            file.createNewFile();
            output = new FileOutputStream(file);
            output.write(buffer);
            output.flush();
        }catch (Exception ex){
            // A failed write removes the partial file, but the File object is still returned.
            file.delete();
        }
        finally {
            if(output!=null){
                try {
                    output.close();
                } catch (IOException e) {
                }
            }
        }

        return file;
    }

    private ImageCache(){

    }

    /**
     * 设置参数
     * @param file 缓存路径
     * @param folderName 缓存文件夹目录
     */
    public void init(File file, String folderName, long maxCacheSize){
        // cacheDir, folderName and maxCacheSize are replaced for all later calls, including the
        // folder that checkSize and clear use.
        this.cacheDir = file;
        this.folderName = folderName;
        this.maxCacheSize = maxCacheSize;
    }

    /**
     * 检查缓存大小，超出以后自动清理时间最久的
     */
    public void checkSize(Context context){
        if(context==null) {
            return;
        }
        // Sets a process-wide system property before the sort below.
        System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
        try {
            List<File> list = listFiles(new File(getDefaultDir(context), folderName));
            Collections.sort(list, new Comparator<File>() {
                @Override
                public int compare(File o1, File o2) {
                    // Newest files first, so the oldest ones come last and are the ones deleted.
                    return Long.compare(o2.lastModified(), o1.lastModified());
                }
            });
            long currentSize = 0;
            for (File f : list) {
                // A file is kept while the running total before it is at most the limit. Example:
                // limit 64 MB, newest files 40, 20, 10 and 5 MB: totals 40, 60 and 70 keep the
                // first three, and the 5 MB file is deleted.
                if (currentSize <= maxCacheSize) {
                    currentSize += f.length();
                } else {
                    f.delete();
                }
            }
        }catch (Exception ex){
        }
    }

    /**
     * 清理所有缓存数据
     */
    public void clear(Context context){
        // Only the default folder is emptied; directories given as subPath are left alone.
        List<File> list = listFiles(new File(getDefaultDir(context), folderName));
        for (File f : list) {
            f.delete();
        }
    }

    /**
     * 删除某个指定url的缓存
     * @param url 指定的url
     */
    public void delete(Context context, String url){
        delete(context,url,null);
    }

    /**
     * 删除某个指定url的缓存
     * @param url 指定的url
     * @param subPath 指定的url 子文件夹
     */
    public void delete(Context context, String url, String subPath){
        if(context==null || url==null || StringUtils.isEmpty(url)){
            return;
        }

        File path = getPath(context, subPath);
        if(path==null){
            return;
        }

        String suffix = suffixOf(url);
        // Uses the same name rule as writeFile, so the subPath must match the one used when
        // loading.
        File file = new File(path, Md5Encoder.MD5Encode(url)+suffix);
        if(file.exists()){
            file.delete();
        }
    }

    /**
     * 查询本地缓存
     *
     * @param context 上下文
     * @param url     需要加载的url
     * @param subPath 子文件夹
     * @return 如果本地有缓存返回缓存文件 否则返回null
     */
    public synchronized File loadLoaclCache(Context context, String url, String subPath) {
        // Returns a file that exists and can be read, even if it is empty; load() also requires a
        // non-zero length before treating it as a hit.
        if (context == null || url == null || StringUtils.isEmpty(url)) {
            return null;
        }
        File path = getPath(context, subPath);
        if (path == null) {
            return null;
        }
        String suffix = suffixOf(url);
        File file = new File(path, Md5Encoder.MD5Encode(url) + suffix);
        if (file.exists() && file.canRead()) {
            return file;
        }
        return null;
    }

    /**
     * 加载资源
     *
     * @param context 上下文
     * @param url     需要加载的URL
     * @param callback 下载完成以后执行的回调
     */
    public void load(Context context, String url, SuccessCallback callback){
        load(context, url, null, callback);
    }

    /**
     * 加载资源
     * @param context 上下文
     * @param url 需要加载的URL
     * @param subPath 子文件夹
     * @param callback 下载完成以后执行的回调
     */
    public void load(Context context, String url, String subPath, SuccessCallback callback){
        // A null context, a blank URL or a null callback returns silently, and no callback ever
        // fires.
        if(context==null) {
            return;
        }
        if(url==null || url.trim().length()==0){
            return;
        }

        if(callback==null){
            return;
        }

        File file = loadLoaclCache(context, url, subPath);
        // A hit is answered at once on the caller's thread, and no task is created.
        if (file != null && file.exists() && file.length() > 0) {
            callback.success(file);
            return;
        }

        DownloadTask t = new DownloadTask();
        t.callback = callback;
        t.context = context;
        t.url = url;
        t.subPath = subPath;

        synchronized (tasks){
            // An earlier request for the same URL is abandoned. If it is idle it also leaves the
            // list; if it is running it stays until its run ends. Only the newest callback for a
            // URL fires.
            int index = tasks.indexOf(t);
            if(index>=0){
                DownloadTask old = tasks.get(index);
                if(!old.running) {
                    tasks.remove(index);
                }
                if(old!=null) {
                    old.abandoned();
                }
            }
            tasks.add(t);
            dispatch();
        }
    }

    /**
     * A no-op callback for prefetching, since load ignores requests with a null callback.
     */
    public static final SuccessCallback EMPTY_CALLBACK = new SuccessCallback() {
        @Override
        public void success(File file) {
        }
    };

}
