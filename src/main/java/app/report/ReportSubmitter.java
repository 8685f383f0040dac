/*
 * Queues download and play reports as full request URLs and sends them one at a time from a single
 * repeating task. report builds the parameter map from a DownloadRecord, turns it into a URL
 * through ReportRequest and appends it to the queue. run is posted on a SafeHandler every
 * VideoSdk.getLoopRefershTime() after startReport; it sends the head of the queue and drops that
 * entry only when a response arrives. The queue is written as a JSON array to a file under the
 * app's external downloads directory and read back once per process.
 */
package app.report;

import android.content.Context;
import android.os.Environment;

import cn.drarito.framework.base.device.NetUtil;
import cn.drarito.framework.base.util.Logger;
import cn.drarito.framework.vedio.VideoSdk;
import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.request.AbsRetrofitRequest;
import cn.drarito.framework.vedio.api.v3.request.epg.RequestApi;
import cn.drarito.framework.vedio.player.manager.PlayQualityReport;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.jaldelio.playProxy.OfflineTask;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import okhttp3.ResponseBody;

import app.player2.LivePlayer;
import app.system.SystemStats;
import cn.drarito.mobile.tv.utils.StringUtils;
import app.util2.UrlUtils;
import handler.SafeHandler;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import config.ConfigReader;

//上报数据
public class ReportSubmitter implements Runnable{
    public static final String TAG ="itvapp.report" ;

    /**
     * URL currently in flight; empty or null means none. The io-thread callbacks write it and run
     * reads it, hence volatile.
     */
    private volatile String pendingReport ="";
    /**
     * Queue size at the last save, so run rewrites the file only when the size changes.
     */
    private int savedCount =0;

    private static final ReportSubmitter INSTANCE= new ReportSubmitter();
    private final ConcurrentLinkedQueue<String> queue = new ConcurrentLinkedQueue<>();
    private String reportDomain;
    private SafeHandler handler;
    private static boolean started =false;
    private String reportFilePath;

    private ReportSubmitter(){

    }


    private void restoreQueue(){
        // Each array entry is one queued URL; restored entries are appended after any already
        // queued in memory.
        JSONArray reports = JSON.parseArray(ConfigReader.loadString(INSTANCE.reportFilePath) );
        if(reports!=null&& reports.size()>0){
            Logger.i(TAG,"retore "+ reports.size()+" report");
            for(int i=0;i< reports.size();i++){
                String item = reports.getString(i);
                queue.add(item);
            }
        }
    }

    private void saveQueue(){
        JSONArray reports = new JSONArray();
        reports.addAll(queue);
        if(reports.size() >0){
            Logger.i(TAG,"save "+reports.size()+" report");
            ConfigReader.saveString( reports.toString(),reportFilePath);
        }else{
            // An empty queue writes an empty string, clearing reports saved earlier.
            ConfigReader.saveString( "",reportFilePath);
        }
    }

    private void submitReport(String reportUrl){
        Logger.i(TAG, "submit download report " + reportUrl);

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(ItvContext.getReportDomain())
                .client(VideoSdk.getOkHttpClient())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();
        RequestApi requestApi = retrofit.create(RequestApi.class);

        Observable<ResponseBody> observable = requestApi.getGetData(reportUrl);
        observable.subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(new Observer<ResponseBody>() {
            @Override
            public void onSubscribe(@NonNull Disposable d) {
            }

            @Override
            public void onNext(@NonNull ResponseBody responseBody) {
                // Removes the first entry equal to the sent URL; if the same URL was queued twice,
                // the other copy stays and is sent later.
                if(!StringUtils.isEmpty(pendingReport)) {
                    queue.remove(pendingReport);
                    pendingReport = null;
                }
            }

            @Override
            public void onError(@NonNull Throwable e) {
                // Clearing the marker without removing the entry leaves the failed URL at the
                // head, so the next run retries it.
                pendingReport = null;
            }

            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * 按当前网络类型累计下载流量
     */
    public static void netArea(DownloadRecord record) {
        if (record == null) {
            return;
        }
        OfflineTask task = record.getTask();
        if (task == null) {
            return;
        }
        // The total for the task is m3u8 bytes plus ts bytes, e.g. 2000 + 98000 gives 100000,
        // which updateTraffic splits by VideoSdk.netAreaType.
        long other = record.getTask().getDownloadedM3u8Bytes();
        long downloaded = task.getDownloadedTsBytes();
        other += downloaded;
        record.updateTraffic(VideoSdk.netAreaType, other);
    }

    public static void report(Context ctx, DownloadRecord record, PlayQualityReport.ActionType type) {
        Map<String, String> parms = new HashMap<>();
        // Action code sent as at: play actions use codes below 9 and download actions use 9 to 14;
        // a type not listed keeps -1, which also takes the play branch below.
        int t = -1;
        switch (type) {
            case seek:
                t = 5;
                break;
            case pause:
                t = 6;
                break;
            case resume:
                t = 7;
                break;
            case start:
                t = 0;
                // Only a start report carries spos, the current time in whole seconds.
                parms.put("spos", String.valueOf(System.currentTimeMillis() / 1000));
                break;
            case stop:
                t = 2;
                break;
            case downloadStart:
                t = 9;
                break;
            case downloadFinish:
                t = 10;
                break;
            case downloadPause:
                t = 11;
                break;
            case downloadResume:
                t = 12;
                break;
            case downloadExit:
                t = 13;
                break;
            case downloadDelete:
                t = 14;
                break;

        }
        parms.put("at", String.valueOf(t));
        if (ctx != null) {
            switch (NetUtil.getNetType(ctx)) {
                case WIFICONNECTED:
                    parms.put("nt", "1");
                    break;
                case LINECONNECTED:
                    parms.put("nt", "0");
                    break;
                case MOBILE:
                    parms.put("nt", "2");
                    break;
                default:
                    parms.put("nt", "-1");
                    break;
            }
        }
        // Refreshes the record's traffic split before the traffic values are read below.
        netArea(record);

        parms.put("nat", String.valueOf(VideoSdk.netAreaType));

        parms.put("pt", VideoSdk.getPt());
        // 设备类型
        parms.put("dt", VideoSdk.getDeviceType());
        //播放模式
        parms.put("dm", VideoSdk.getMode());
        //设备标识
        parms.put("mac", VideoSdk.platformTag);
        //用户状态
        parms.put("ul", String.valueOf(VideoSdk.userLevel));

        // From here on, record is used directly, so report needs a non-null record even though
        // netArea accepts null.
        parms.put("oid", ItvContext.getParm("cn.drarito.api.config.parm.NODE_ID"));

        //节目ID
        parms.put("id", record.getGuid());


        // Codes below 9, including the -1 of an unlisted type, add the play-only fields et, d, pos
        // and st.
        if (t < 9) {
            parms.put("et", "60");
            //播放时长
            if (record.getStartTimeStamp() > 0) {
                // Whole seconds since the record's start time, e.g. a start 90500 ms ago gives 90.
                long sec = (System.currentTimeMillis() - record.getStartTimeStamp()) / 1000;
                parms.put("d", String.valueOf(sec));
            }
            //播放位置
            parms.put("pos", String.valueOf(record.getPosition()));
            //网络是否可用
            if (NetUtil.isNetAvailable(ctx)) {
                parms.put("st", "3");
            } else {
                parms.put("st", "4");
            }
        }
        // The play URL's domain must contain a dot: dp takes the text before the first one, so
        // cdn.example.com gives cdn, while with no dot indexOf returns -1 and substring throws.
        String url = UrlUtils.getDomain(record.getPlayUrl());
        //下载域名的第一段
        parms.put("dp", url.substring(0, url.indexOf(".")));

        OfflineTask task = record.getTask();
        // maxSpeed times 8, divided by 1024: a stored 128000 becomes 1000.
        long tspeed = record.getMaxSpeed();
        //最大下载速度 kbps
        parms.put("maxs", String.valueOf((tspeed * 8) / (1024)));
        //其它网络下的流量
        parms.put("mins", String.valueOf(record.getOtherTraffic()));
        //清晰度 码率
        if (task != null) {
            parms.put("rate", String.valueOf(task.getBitrate()));
        }
        //移动网络下的流量
        parms.put("traffic", String.valueOf(record.getMobileTraffic()));
        //剩余空间
        parms.put("fd", String.valueOf(ConfigReader.getLocalFreeSpace("/data")));
        //内存
        parms.put("fm", String.valueOf(SystemStats.getAvailMemory(ctx)));

        System.out.println("downloadreport::" + AbsRetrofitRequest.getParamsByMap(parms));

        ReportRequest request = new ReportRequest(parms);

        String reportUrl = request.buildRequestUrl();

        // Only queues the URL; nothing is sent until run picks it up.
        INSTANCE.queue.add(reportUrl);
    }


    /**
     * Null contexts and calls made while already started are ignored. The file path is set and the
     * saved queue restored only on the first call, so reports queued before that stay in memory
     * ahead of the restored ones.
     */
    public static synchronized void startReport(Context ctx) {
        if(ctx==null){
            return;
        }
        if(started){
            return;
        }
        if(StringUtils.isEmpty(INSTANCE.reportFilePath)){
            INSTANCE.reportFilePath = ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)+"/itv/DownloadReport";
            File downloadsDir = new File(ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)+"/itv");
            if(!downloadsDir.exists()){
                downloadsDir.mkdirs();
            }
            INSTANCE.restoreQueue();
        }
        // Any earlier handler's pending run is removed before a fresh handler schedules the first
        // run one loop interval later, so only one loop is posted.
        if(INSTANCE!=null && INSTANCE.handler!=null){
            INSTANCE.handler.removeCallbacks(INSTANCE);
            INSTANCE.handler = null;
        }
        if(INSTANCE.handler==null){
            INSTANCE.handler = new SafeHandler();
            INSTANCE.handler.postDelayed(INSTANCE,VideoSdk.getLoopRefershTime());
        }
        started = true;
    }

    /**
     * Saves the queue and cancels the next run only if startReport has created a handler; a
     * request already in flight is not cancelled here and still updates the queue.
     */
    public static synchronized void stopReport() {
        started = false;
        if(INSTANCE.handler!=null){
            INSTANCE.saveQueue();
            INSTANCE.handler.removeCallbacks(INSTANCE);
        }
    }

    public void run() {
        try {
            // The domain is looked up lazily and retried on each tick until it is non-empty;
            // nothing is sent before then.
            if(StringUtils.isEmpty(reportDomain)){
                reportDomain = ItvContext.getReportDomain();
            }
            if(!StringUtils.isEmpty(reportDomain) && StringUtils.isEmpty(pendingReport)) {
                if(!queue.isEmpty()){
                    // peek, not poll: the URL stays queued until onNext removes it, and no new
                    // send starts while pendingReport is set.
                    pendingReport = queue.peek();
                    // Swaps the placeholder domain from ReportRequest.DOMAIN for the real report
                    // domain.
                    String reportUrl =pendingReport.replace("http://download.report",reportDomain);
                    System.out.println("download report::" + reportUrl);
                    submitReport(reportUrl);
                }
            }
            if(savedCount != queue.size()){
                savedCount = queue.size();
                saveQueue();
            }
        }catch (Exception e){
            Logger.debugOnly(LivePlayer.class.getSimpleName(), e.getMessage(), e);
        }finally {
            // Rescheduling in finally keeps the loop running even after an exception.
            handler.postDelayed(this,VideoSdk.getLoopRefershTime());
        }
    }
}
