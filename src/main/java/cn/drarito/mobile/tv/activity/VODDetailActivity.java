/*
 * Shows one video-on-demand item passed in the intent under "vodInfo", then fills in its full
 * details, episode grid, viewing history and favorite state from asynchronous loaders, and offers
 * local play, play on a set-top box, favoriting and sharing. onCreate reads the item and calls
 * init, which binds the views and starts the detail load and the favorite query; LINK_VOD items
 * also load their episodes, and the episode load then triggers the history query. onResume runs
 * the history query again and finishes the screen if the EPG domain or node id changed since
 * creation. detailInfo and dramaAdapter are shared between the load callbacks, the click handlers
 * and playOnStb, so which item gets played depends on which loads have already finished.
 */
package cn.drarito.mobile.tv.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.bean.VedioBaseInfo;
import cn.drarito.framework.vedio.api.v3.bean.VedioDetailInfo;
import cn.drarito.framework.vedio.api.v3.bean.ViewHistoryInfo;
import cn.drarito.framework.vedio.api.v3.dao.ICallback;
import cn.drarito.framework.vedio.api.v3.dao.SeriesDAO;
import cn.drarito.framework.vedio.api.v3.dao.VedioDetailDAO;
import cn.drarito.framework.vedio.api.v3.request.IRequest;
import cn.drarito.framework.vedio.api.v3.request.epg.ViewHistoryRetrofitRequest;
import cn.drarito.framework.vedio.enums.UserAction;
import cn.drarito.framework.vedio.enums.VedioType;
import cn.drarito.framework.vedio.exception.ItvException;
import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.activity.continuecallback.ContinueCallback;
import cn.drarito.mobile.tv.adapter.VODDramaAdapter;
import cn.drarito.mobile.tv.utils.StringUtils;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import app.util2.UrlUtils;

import favorite.FavoriteManager;

import app.dialog.AppPreferences;
import app.dialog.DialogHelper;
import app.dialog.SmartManager;

import app.dialog2.CommonDialog;
import app.dialog2.LoginDialog;
import app.dialog2.NetworkDisconnectDialog;
import app.dialog2.StbListDialog;

import com.bumptech.glide.Glide;

import listener.FavoriteStateListener;

/**
 * Handles every button click through onClick and receives asynchronous favorite results from
 * FavoriteManager through onFavoriteStateChange.
 */
public class VODDetailActivity extends BaseActivity implements View.OnClickListener,FavoriteStateListener {
	
	private Context context=this;
	/**
	 * Starts as the intent extra and is replaced by the loaded detail on success; loadSeries later
	 * stores the episode list on it as its child list.
	 */
	private VedioDetailInfo detailInfo;
	private ImageView favoriteButton;
	private ImageView parentalImage;
	private TextView viewHistoryText;
	private View viewHistoryLayout;
    private ProgressBar favoriteLoading;
    private RadioButton dramaTab;
    private RadioButton descTab;
    private TextView descText;
    private RecyclerView recyclerView;
    private View dramaContent;
    private VODDramaAdapter dramaAdapter;
    
    /**
     * Both are captured in onCreate and compared in onResume to detect that the EPG environment
     * has changed underneath this screen.
     */
    private String epgDomain=null;
    private String nodeId=null;
    
    /**
     * 显示简介tab
     */
    private void showDescTab(CompoundButton buttonView, boolean isChecked) {
		// Unchecking the other tab keeps only one selected; the false callback that
		// setChecked(false) fires on the other tab is ignored by this isChecked guard, so the two
		// listeners do not loop.
		if (isChecked) {
			dramaTab.setChecked(false);
			descText.setVisibility(View.VISIBLE);
			dramaContent.setVisibility(View.GONE);
		} 
	}

	/**
     * 显示剧集tab
     */
    private void showDramaTab(CompoundButton buttonView, boolean isChecked) {
		if (isChecked) {
			descTab.setChecked(false);
			descText.setVisibility(View.GONE);
			dramaContent.setVisibility(View.VISIBLE);
		}
	}
    
    
	/**
	 * On success the loaded object replaces detailInfo and its description is rendered as HTML.
	 * end reads detailInfo, so the labels show the loaded values if success replaced it, or the
	 * intent's values otherwise.
	 */
	private void loadDetailInfo(){
		VedioDetailDAO.load(detailInfo, new ICallback() {
			
			@Override
			public void success(Object data) {
				VedioDetailInfo dInfo=(VedioDetailInfo) data;
				if(dInfo!=null){
					detailInfo=dInfo;
					if(!StringUtils.isEmpty(detailInfo.getDesc())){
						descText.setText(Html.fromHtml(detailInfo.getDesc()));
					}
				}
			}
			
			@Override
			public void failure(Throwable t) {
				// 651 is the fallback when the throwable carries no ItvException code, so it
				// always reaches the generic connect-error message below.
				int code=651;
				if(t instanceof ItvException){
					ItvException exception=(ItvException) t;
					code=exception.getErrorCode();
				}
				// The OK button cancels the dialog and finishes the activity, so a failed detail
				// load always closes the screen once the user acknowledges it.
				AlertDialog dialog = DialogHelper.createAlertDialog(VODDetailActivity.this, 
				        getString(R.string.btn_ok), new CommonDialog.ButtonListener(){
					@Override
					public void leftBtnClick(DialogInterface dialog) {
						dialog.cancel();
						finish();
					}
					@Override
					public void rightBtnClick(DialogInterface dialog) {
					}
				});
				// Only these two error codes get the specific message; every other code, including
				// the 651 fallback, shows the server-connection error.
				if(code == 210301 || code == 210102 ){
					dialog.setMessage(getString(R.string.error__301));
				} else {
					dialog.setMessage(getString(R.string.error_connect_server));
				}
				dialog.show();
			}
			
			@Override
			public void end() {
				TextView dirTextView  = findViewById(R.id.director);
				// A null field is formatted as an empty string, so the label text still appears
				// with nothing after it.
				dirTextView.setText(String.format(getResources().getString(R.string.vod_director), detailInfo.getDirector()!=null?detailInfo.getDirector():""));
				TextView actorTextView  = findViewById(R.id.actor);
				actorTextView.setText(String.format(getResources().getString(R.string.vod_actor), detailInfo.getActor()!=null?detailInfo.getActor():""));
				TextView languageTextView = findViewById(R.id.language);
				languageTextView.setText(String.format(getResources().getString(R.string.vod_language), detailInfo.getLanguage()!=null?detailInfo.getLanguage():""));
				TextView durationTextView = findViewById(R.id.duration);
				// A length of zero or less leaves the duration empty instead of showing 00:00.
				durationTextView.setText(String.format(getResources().getString(R.string.vod_duration), detailInfo.getLength()>0?formatDuration(detailInfo.getLength()):""));
			}
			
			/**
			 * 格式化时长
			 * @param seconds 时长秒数
			 * @return hh:mm:ss
			 */
			private String formatDuration(int seconds){
				// Worked examples: 3725 gives minutes 62, hours 1, then minutes 2 and seconds 5,
				// so "01:02:05"; 125 gives "02:05". Below an hour the minutes are not capped, so
				// 3599 gives "59:59".
				String result=null;
				if(seconds>=3600){
					int minutes=seconds/60;
					int hours=minutes/60;
					minutes=minutes%60;
					seconds=seconds%60;
					result=String.format(Locale.ENGLISH, "%02d:%02d:%02d", hours,minutes,seconds);
				}else{
					int minutes=seconds/60;
					seconds=seconds%60;
					result=String.format(Locale.ENGLISH, "%02d:%02d", minutes,seconds);
				}
				
				return result;
			}

			@Override
			public void loading() {
			}

			@Override
			public void start() {
			}
		});
	}
	
	/**
     * 加载连续剧
     */
	private void loadSeries(){
    	// The returned parent's children are copied onto detailInfo so the history lookup and the
    	// player see the episodes. The adapter is installed on recyclerView before loadViewHistory
    	// runs, because the history callback reads the adapter back from recyclerView.
    	SeriesDAO.load(detailInfo, new ICallback.AbsCallback() {
			@Override
			public void success(Object data) {
				if(data==null){
					return;
				}
				VedioDetailInfo parentDetail=(VedioDetailInfo) data;
				List<VedioDetailInfo> children=parentDetail.getChild();
				
				detailInfo.setChild(children);
				// With no episodes the grid is left untouched and no history query starts from
				// here; onResume still runs one.
				if(children!=null&&children.size()>0){
					
					recyclerView.setVisibility(View.VISIBLE);
					recyclerView.setLayoutManager(new GridLayoutManager(VODDetailActivity.this, 8));
					
					VODDramaAdapter adapter = new VODDramaAdapter(R.layout.vod_drama_item, children);
					recyclerView.setAdapter(adapter);
					adapter.setOnItemClickListener(new DramaItemClickListener());
					loadViewHistory(detailInfo);
				}
				
			}

			@Override
			public void loading() {
				super.loading();
			}

			@Override
			public void end() {
				super.end();
			}
		});
	}
	
	/**
     * 剧集的点击事件监听
     *
     */
    public class DramaItemClickListener implements OnItemClickListener{

        private DramaItemClickListener() {
        }

        @Override
        public void onItemClick(@NonNull BaseQuickAdapter adapter, @NonNull View view, int position) {
        	// A tap on an episode plays that episode and lets the player ask whether to continue
        	// from the bookmark.
        	VedioDetailInfo vInfo=(VedioDetailInfo) adapter.getItem(position);
        	
        	if(vInfo!=null){
        		//播放视频
        		startPlayer(vInfo,ContinueCallback.ContinueType.SHOWCONFIMCONTINUE);
        		
        	}
        }
    }

	/**
	 * 检查播放记录
	 * @param vedioInfo vo信息
	 */
	private void loadViewHistory(VedioDetailInfo vedioInfo){
		// The history query is built from vedioInfo; the callback resolves the last-viewed episode
		// against vedioInfo's children.
		ViewHistoryRetrofitRequest request=new ViewHistoryRetrofitRequest(UserAction.QUERY, null, vedioInfo, 0);
		request.request(new IRequest.RequestCallback(){

			@Override
			public void success(IRequest request) {
				ViewHistoryRetrofitRequest historyRequest=(ViewHistoryRetrofitRequest) request;
				ViewHistoryInfo lastView = historyRequest.getHistoryInfo();
				if (lastView != null) {
					int prg =  lastView.getBookmarkIndex();
					// dramaAdapter is only assigned here, not in loadSeries, so playOnStb and the
					// history button see the episode adapter only after a history query has
					// succeeded.
					dramaAdapter=(VODDramaAdapter) recyclerView.getAdapter();
					// Without an adapter, without an episode bookmark (-1) or without children,
					// only the playback time is shown and no episode is highlighted.
					if(dramaAdapter==null||prg==-1||vedioInfo.getChild()==null){
						viewHistoryLayout.setVisibility(View.VISIBLE);
						viewHistoryText.setText(getString(R.string.play_continue_lastplay) + "   " + StringUtils.formatSeekbarTime(Integer.valueOf(lastView.getBookmark())));
						return;
					}
					// 查找上次播放的剧集在列表中的位置
					int viewIndex=0;
					boolean found=false;
					for(VedioDetailInfo dInfo:vedioInfo.getChild()){
						viewIndex++;
						if(dInfo.getIndex()==prg){
							found=true;
							break;
						}
					}
					viewIndex=found?viewIndex-1:-1;
					dramaAdapter.setViewedIndex(viewIndex);
					
					// Each video id in the returned history list is marked as viewed in the grid,
					// in addition to the single highlighted position.
					List<ViewHistoryInfo> viewHistoryList=historyRequest.getHistoryList();
					if(viewHistoryList!=null){
						for(ViewHistoryInfo vhi:viewHistoryList){
							dramaAdapter.addViewedId(vhi.getVideoInfo().getId());
						}
					}
					dramaAdapter.notifyDataSetChanged();
					viewHistoryLayout.setVisibility(View.VISIBLE);
					// The text combines the continue prompt, the episode number prg and the
					// bookmark formatted as playback time.
					viewHistoryText.setText(getString(R.string.play_continue_lastplay) + getString(R.string.play_continue_di) + prg  + getString(R.string.play_continue_ji) + "   " + StringUtils.formatSeekbarTime(Integer.valueOf(lastView.getBookmark())));
				}
			}

			@Override
			public void failure(IRequest request, Throwable t) {
				// A failed query hides the history row. A successful query with no history leaves
				// the row as it was.
				viewHistoryLayout.setVisibility(View.GONE);
			}
			
		});
		
	}
    
    /**
     * 登录后收藏
     */
    private void requireLoginForFavorite(){
    	//登录
		showLoginDialog(new LoginDialog.LoginCallback() {
			@Override
			public void success() {
				//收藏操作
				toggleFavorite();
			}

			@Override
			public void failure(Throwable t) {
				DialogHelper.showNetErrorDialog(VODDetailActivity.this, t.getMessage(), new DialogHelper.DialogCallback() {
					@Override
					public void retry(String dialogType) {
						requireLoginForFavorite();
					}

					@Override
					public void cancel(String dialogType) {

					}
				});
			}
		},false);
    }
    
    /**
     * 播放视频
     * @param detailInfo 视频详情
	 * @param continueType 是否弹窗提示继续播放
     */
    private void startPlayer(VedioDetailInfo detailInfo,ContinueCallback.ContinueType continueType){
        // The item and the continue mode travel to PlayerActivity as extras under "PARM_VEDIO" and
        // "continueTag".
        Intent playerIntent = new Intent(this, PlayerActivity.class);
        playerIntent.putExtra("PARM_VEDIO", detailInfo);
        playerIntent.putExtra("continueTag", continueType);
        startActivity(playerIntent);
    }
    
  /**
   * 显示服务器列表 
   */
  private void showStbList(){
  	// Both outcomes call playOnStb. After a failure it rechecks the connection, so the user may
  	// see the server list or the disconnect dialog again.
  	DialogHelper.showSTBListDialog(this, new StbListDialog.ConnectCallback() {
			
			@Override
			public void onConnected() {
				playOnStb();
			}
			
			@Override
			public void failure(Throwable t) {
				Toast.makeText(VODDetailActivity.this, getString(R.string.stb_connect_error), Toast.LENGTH_LONG).show();
				playOnStb();
			}
		});
  }
    
    /**
     * Views are bound before loadDetailInfo starts, because its callbacks write to them. The
     * favorite listener is registered before queryFavoriteState so the answer reaches
     * onFavoriteStateChange.
     */
    private void init(){
    	View btnPlay = findViewById(R.id.btn_play);
    	btnPlay.setOnClickListener(this);
    	
    	View btnBack = findViewById(R.id.btn_back);
    	btnBack.setOnClickListener(this);
    	
    	View btnShare = findViewById(R.id.vod_detaiil_share_btn);
    	btnShare.setOnClickListener(this);
    	
    	TextView title=findViewById(R.id.detail_name);
		title.setText(detailInfo.getName());
		
		View viewHistoryButton = findViewById(R.id.btn_vod_detail_view_history);
		viewHistoryButton.setOnClickListener(this);
		parentalImage=findViewById(R.id.parental_img);
		
    	ImageView detailImage=findViewById(R.id.detail_img);
    	if(!StringUtils.isEmpty(detailInfo.getImageUrl())){
    		Glide.with(context)
    		.load(detailInfo.getImageUrl())
    		.placeholder(R.drawable.home_data_bg_default)
    		.into(detailImage);
    	}
    	
    	favoriteButton=findViewById(R.id.btn_favorite);
    	favoriteButton.setOnClickListener(this);
    	favoriteLoading=findViewById(R.id.favorite_loading);
    	FavoriteManager.getInstance().setOnFavoriteStateListener(this);

		viewHistoryLayout=findViewById(R.id.view_history);
		viewHistoryText=findViewById(R.id.txt_vod_detail_view_history);
		
		initViews();
		loadDetailInfo();
		
		//查询收藏
		FavoriteManager.getInstance().queryFavoriteState(detailInfo);
		
		if(detailInfo.getType()==VedioType.LINK_VOD){
			loadSeries();
		}
    }
    
    /**
     * 检查终端连接状态
     */
    public void playOnStb(){
    	// When connected, the box plays the last-viewed episode if the adapter knows one,
    	// otherwise the item itself. When not connected, the disconnect dialog (with no servers)
    	// or the server list is shown, and both paths lead back here.
    	if(getPlayerManager().isConnect()){
			VedioBaseInfo playV = detailInfo;
			if(dramaAdapter != null && dramaAdapter.getViewHistoryItem() != null){
				playV = dramaAdapter.getViewHistoryItem();
			}
    		SmartManager.getInstance().play(playV.getId(), "", "0", "0");
    	}else{
    		 if(getPlayerManager().getServerList().size()<=0){
    			 NetworkDisconnectDialog networkDialog=DialogHelper.createRemoteNetworkDisconnectDialog(this, new CommonDialog.ButtonListener(){
					@Override
					public void leftBtnClick(DialogInterface dialog) {
						dialog.cancel();
						playOnStb();
					}
					@Override
					public void rightBtnClick(DialogInterface dialog) {
					}
				});
    			 networkDialog.setBackKeyClose(false);
    			 networkDialog.show();
    		 }else{
    			 // 显示可用的服务器列表
    			 showStbList();
    		 }
    	}
    }

	@Override
	public void onFavoriteStateChange(boolean favored) {
		favoriteLoading.setVisibility(View.GONE);
		favoriteButton.setVisibility(View.VISIBLE);
		// The Boolean tag is the only stored favorite state; toggleFavorite reads it to choose
		// between adding and cancelling.
		favoriteButton.setTag(favored);
		if(favored)
			favoriteButton.setBackgroundResource(R.drawable.detail_favorite_btn);
		else
			favoriteButton.setBackgroundResource(R.drawable.detail_nofavorite_btn);
	}
	
	
	private void toggleFavorite(){
		// The button stays hidden behind the spinner until onFavoriteStateChange restores it with
		// the new state.
		favoriteButton.setVisibility(View.GONE);
		favoriteLoading.setVisibility(View.VISIBLE);
		if((boolean) favoriteButton.getTag()){
			FavoriteManager.getInstance().cancleFavorite(detailInfo);
		}else{
			FavoriteManager.getInstance().doFavorite(detailInfo);
		}
	}
    
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_play) {
			// 点击正片
			startPlayer(detailInfo,ContinueCallback.ContinueType.SHOWCONFIMCONTINUE);
		} else if (id == R.id.btn_favorite) {
			if (ItvContext.isLogin()) {
				toggleFavorite();
			}else{
				requireLoginForFavorite();
			}
			
		} else if (id == R.id.btn_back) {
			finish();
		} else if (id == R.id.btn_vod_detail_view_history) {
			//播放记录
			
			if(dramaAdapter==null){
				startPlayer(detailInfo,ContinueCallback.ContinueType.CONTINUE);
			}else{
				VedioDetailInfo vhi=dramaAdapter.getViewHistoryItem();
				if(vhi!=null){
					startPlayer(vhi,ContinueCallback.ContinueType.CONTINUE);
				}else{
					// Plays the item itself when the adapter has no viewed episode.
					startPlayer(detailInfo,ContinueCallback.ContinueType.CONTINUE);
				}
			}
			
		} else if (id == R.id.vod_detaiil_share_btn) {
			// Sharing happens only when the WAP_URL parameter is set. The item id is added to that
			// URL and sent as plain text through a chooser.
			String shareUrl=ItvContext.getParm("cn.drarito.api.config.param.WAP_URL");
			if(!StringUtils.isEmpty(shareUrl)){
				Intent intent=new Intent();
				intent.setAction(Intent.ACTION_SEND);
				intent.setType("text/plain");
				HashMap<String,String> params=new HashMap<>();
				params.put("id", detailInfo.getId());
				String url= UrlUtils.setParam(shareUrl, params);
				intent.putExtra(Intent.EXTRA_TEXT, url);
				startActivity(Intent.createChooser(intent,"请选择"));
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vod_detail);
		// A missing extra closes the screen at once, and the return skips init, so the rest of the
		// activity can assume detailInfo is non-null.
		detailInfo=(VedioDetailInfo) getIntent().getSerializableExtra("vodInfo");
		if(detailInfo==null){
			this.finish();
			return;
		}

		init();

		// These are captured after init, as the baseline for the environment check in onResume.
		epgDomain= ItvContext.getEpgDomain();
		nodeId=ItvContext.getParm("cn.drarito.api.config.parm.NODE_ID");
	}

	@Override
	public void onResume() {
		// finish only schedules closing; the history query and the parental indicator below still
		// run in the same call.
		if(!epgDomain.equals(ItvContext.getEpgDomain())||!nodeId.equals(ItvContext.getParm("cn.drarito.api.config.parm.NODE_ID"))){
			finish();
		}
		loadViewHistory(detailInfo);
		// The parental indicator is refreshed on every resume, so changes made on other screens
		// show up here.
		if(AppPreferences.getInstance(this).isParentalChannel(detailInfo)){
			parentalImage.setVisibility(View.VISIBLE);
		}else{
			parentalImage.setVisibility(View.GONE);
		}
		super.onResume();
	}
	
	public SmartManager getPlayerManager(){
		return SmartManager.getInstance();
	}

    /**
     * LINK_VOD items get two switching tabs. Other items hide the description tab, relabel the
     * episode tab as the description and show the text directly, with no tab listeners attached.
     */
    private void initViews() {
        descText = findViewById(R.id.desc_content);
        recyclerView = findViewById(R.id.recyclerView);
        dramaContent = findViewById(R.id.drama_content);
        dramaTab = findViewById(R.id.tab_drama);
        descTab = findViewById(R.id.tab_desc);

        //非连续剧，隐藏简介按钮
        if(detailInfo.getType()==VedioType.LINK_VOD){
            dramaTab.setOnCheckedChangeListener((buttonView, isChecked) -> showDramaTab(buttonView, isChecked));
            descTab.setOnCheckedChangeListener((v, checked) -> showDescTab(v, checked));
        }else{
            descTab.setVisibility(View.GONE);
            dramaTab.setText(getResources().getString(R.string.detail_tab_desc));
            descText.setVisibility(View.VISIBLE);
            dramaContent.setVisibility(View.GONE);
        }
    }

	@Override
	public void onDestroy() {
		// Clearing the singleton's listener stops later favorite results from reaching this
		// destroyed activity's views.
		FavoriteManager.getInstance().setOnFavoriteStateListener(null);
		super.onDestroy();
	}

	@Override
	public void finish() {
		super.finish();
		// Every close uses the slide-out animation, including the closes triggered by errors and
		// by the environment check.
		overridePendingTransition(R.anim.sliding_right_in, R.anim.sliding_right_out);
	}
}
