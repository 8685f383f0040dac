/*
 * Shows the video-on-demand catalog as a two- or three-level drill-down: a list of top groups
 * (three-level mode only), a grid of subgroups, then a tabbed pager of the chosen group's
 * children. loadGroups fetches the starting group through GroupDAO, GroupItemClickListener
 * descends one level per tap and goBack climbs back, with each step setting the static
 * currentLevel that updateTitle reads. The radio strip and the pager drive each other through
 * onCheckedChanged and onPageSelected, and both depend on button ids equalling list indexes. When
 * the VOD_ENTRY parameter is positive, the fragment skips the drill-down and opens straight on the
 * entry group's tabs.
 */
package cn.drarito.mobile.tv.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.bean.GroupInfo;
import cn.drarito.framework.vedio.api.v3.dao.GroupDAO;
import cn.drarito.framework.vedio.api.v3.dao.ICallback;
import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.activity.SearchActivity;
import cn.drarito.mobile.tv.activity.WebFrameActivity;
import cn.drarito.mobile.tv.adapter.VODPagerAdapter;
import cn.drarito.mobile.tv.utils.StringUtils;
import cn.drarito.mobile.tv.widget.ItvLoadingView;

import config.AppConfig;

import app.adapter.GroupNameAdapter;
import app.adapter.VodGridAdapter;

import java.util.ArrayList;
import java.util.List;

import app.util2.UrlUtils;

public class VODFragment extends MainFragment implements ViewPager.OnPageChangeListener, RadioGroup.OnCheckedChangeListener
{
	/**
	 * Configured depths: in three-level mode currentLevel runs 3 (list), 2 (grid), 1 (pager); in
	 * two-level mode it runs 2 (grid), 1 (pager).
	 */
	private static final int LEVEL_TWO = 2;
	private static final int LEVEL_THREE = 3;
	
	/**
	 * Static, so every instance and the static getters share the depth read in onCreateView.
	 */
	private static int vodLevel = LEVEL_TWO;
	
	/**
	 * Static current position in the drill-down, counted down as the user goes deeper;
	 * updateTitle, goBack and the item listener all branch on it.
	 */
	private static int currentLevel = LEVEL_TWO;
	
	private ViewPager viewPager;
	
	private RadioGroup groupRadioGroup;
	
	/**
	 * 回到上级分类的按钮
	 */
	private Button rootButton;
	
	/**
	 * 左右滑动指示控件
	 */
	private HorizontalScrollView horizontalScrollView; 
	/**
	 * Children shown as tabs; index i matches radio button id i and pager page i, which
	 * onCheckedChanged relies on.
	 */
	private List<GroupInfo> groupList;
	
	private TextView titleText;
	
	/**
	 * 加载中控件
	 */
	private ItvLoadingView loadingView;
	
	/**
	 * 内容是list列表，显示三级栏目
	 */
	private ListView listView;
	
	/**
	 * 内容是Grideview, 显示二级栏目gridView
	 */
	private GridView gridView;
	
	/**
	 * Set to the hosting activity in onCreateView before any load starts; adapters, inflaters and
	 * intents all use it.
	 */
	private Context context = null;
	
	private Animation fadeInAnimation;
	private Animation fadeOutAnimation;
	
	/**
	 * 上级栏目名称
	 */
	private String parentTitle = "";
	
	/**
	 * 当前分类名称
	 */
	private String currentTitle = "";
	
	
	
	/**
	 * 绑定页面控件
	 * @param view
	 */
	private void bindViews(View view)
	{
		groupRadioGroup = view.findViewById(R.id.group);
		// The fragment handles both directions of the tab/pager sync: strip checks move the pager,
		// and page changes check the strip.
		groupRadioGroup.setOnCheckedChangeListener(this);
		viewPager = view.findViewById(R.id.pager);
		listView = view.findViewById(R.id.list_view_second_level);
		gridView = view.findViewById(R.id.gridViewVodSecondLevel);
		viewPager.addOnPageChangeListener(this);
		horizontalScrollView = view.findViewById(R.id.horizontial_scroll);
		titleText = view.findViewById(R.id.titleText);
		rootButton = view.findViewById(R.id.root_classification);
		// The back button reuses goBack, so it follows the same level rules as a hardware back
		// press routed here.
		rootButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) 
			{
				goBack();
			}
		});
		// Hidden at the top level and shown once an item tap has gone one level down.
		rootButton.setVisibility(View.INVISIBLE);
		
		//载入Animation动画
		fadeInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);

		fadeOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);

		fadeInAnimation.setAnimationListener(new Animation.AnimationListener() 
        {
			@Override
			public void onAnimationStart(Animation animation) 
			{
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) 
			{
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) 
			{
				
			}
		});

		//为动画设置监听
		fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() 
        {
			@Override
			public void onAnimationStart(Animation animation) 
			{
			
			}

			@Override
			public void onAnimationRepeat(Animation animation) 
			{
			
			}

			@Override
			public void onAnimationEnd(Animation animation)
			{

			}
		});
		
		
		ImageView searchBtn =view.findViewById(R.id.btn_search);
		searchBtn.setOnClickListener((View v) -> {
			onSearchClick(v);
		});
		
		loadingView = view.findViewById(R.id.loading);
		
		bindReloadView(view);
		
	}
	
	/**
	 * 处理点击搜索按钮逻辑
	 */
	private void onSearchClick(View v) 
	{
		// A configured search URL that is non-empty and passes UrlUtils opens the web search
		// frame; otherwise the native search screen opens.
		String searchUrl = ItvContext.getParm("cn.drarito.api.config.param.SEARCH_URL");

		if(StringUtils.isEmpty(searchUrl) || !UrlUtils.checkUrlValid(searchUrl))
		{
			Intent intent = new Intent(context, SearchActivity.class);
			startActivity(intent);
		}
		else
		{
			Intent intent = new Intent(context, WebFrameActivity.class);
	    	// The intent carries only this action extra, not the URL itself.
	    	intent.putExtra("action", 9);
			startActivity(intent);
		}
	}
	
	/**
	 * 加载栏目
	 */
	private void loadGroups()
	{
		// Entry mode: a positive VOD_ENTRY loads that group's children directly as tabs, with no
		// list, grid or back button.
		if(ItvContext.getParmInt("cn.drarito.api.config.parm.VOD_ENTRY", 0)>0){
			String entryId=ItvContext.getParm("cn.drarito.api.config.parm.VOD_ENTRY");
			
			listView.setVisibility(View.GONE);
			gridView.setVisibility(View.GONE);
			rootButton.setVisibility(View.GONE);
					
			GroupDAO.load(entryId, new ICallback.AbsCallback(){
				
				@Override
				public void end() 
				{
					super.end();
					loadingView.setVisibility(View.GONE);
				}
				
				@Override
				public void failure(Throwable e)
				{
					super.failure(e);
					showReloadView();
					loadingView.setVisibility(View.GONE);
				}
				
				@Override
				public void start() 
				{
					super.start();
					loadingView.setVisibility(View.VISIBLE);
				}
				
				@Override
				public void success(Object d) 
				{
					super.success(d);
					// The callback casts the loaded object to GroupInfo and builds tabs from its
					// child list.
					GroupInfo entryGroup=(GroupInfo)d;
					horizontalScrollView.setVisibility(View.VISIBLE);
					groupList = entryGroup.getChildList();
					
					int index = 0;
					
					// Detached while rebuilding so that checking and adding buttons does not move
					// the pager or overwrite selectedTabId.
					groupRadioGroup.setOnCheckedChangeListener(null);
					groupRadioGroup.removeAllViews();
					LayoutInflater inflater = LayoutInflater.from(context);
					GroupInfo secGroup;
					int currentVodGroup=0;
					for( index=0;index< groupList.size();index++)
					{
						secGroup=groupList.get(index);
						RadioButton button = (RadioButton)inflater.inflate(R.layout.radio_button, null);
						// A button is checked when its id matches the saved tab or it is first,
						// and currentVodGroup keeps the last such index: a saved match at index 2
						// opens page 2, no match opens page 0.
						if(AppConfig.selectedTabId.equals(secGroup.getId()) || index == 0)
						{
							button.setChecked(true);
							currentVodGroup=index;
						}
						// Id equals list index, so checkedId in onCheckedChanged can be used
						// directly as a page number and a groupList index.
						button.setId(index);
						button.setText("    "+secGroup.getName()+"    ");
						groupRadioGroup.addView(button, index);
						
					}

					// Asking for the strip's top-left rectangle scrolls the tab strip back to its
					// start.
					Rect rc = new Rect(0, 0, 1, 90);
					horizontalScrollView.requestChildRectangleOnScreen(groupRadioGroup, rc, false);
					
					// The adapter is set before the listener returns and before setCurrentItem, so
					// the requested page exists when it is selected.
					viewPager.setAdapter(new VODPagerAdapter(context, groupList));
					
					groupRadioGroup.setOnCheckedChangeListener(VODFragment.this);
					viewPager.setCurrentItem(currentVodGroup);
					
					// Entry mode sits permanently at the pager level; goBack returns false here,
					// so there is nothing to climb to.
					currentLevel = 1 ;
					// The callback can arrive after the fragment is detached, when getResources
					// would throw, so the title is set only while added.
					if (isAdded())
					{
						titleText.setText(getResources().getString(R.string.main_tab_vod));
					}
				}
			});
		}else {
			// With three levels and the pager showing, the load uses selectedGroupId in place of
			// the ROOT_VOD_ID group.
			boolean isThreeLevelPager = (vodLevel == LEVEL_THREE && currentLevel == 1) ? true : false; 
		
			String gid = ItvContext.getParm("cn.drarito.api.config.parm.ROOT_VOD_ID");
			
			
			if(isThreeLevelPager)
			{
				gid = AppConfig.selectedGroupId;
			}
			
			
			// gid is the group id to load.
			GroupDAO.load(gid, new ICallback.AbsCallback()
			{
				@Override
				public void end() 
				{
					loadingView.setVisibility(View.GONE);
				}
				
				@Override
				public void failure(Throwable e)
				{
					showReloadView();
					loadingView.setVisibility(View.GONE);
				}
				
				@Override
				public void start() 
				{
					loadingView.setVisibility(View.VISIBLE);
				}
				
				@Override
				public void success(Object d) 
				{
					GroupInfo rootGroup = (GroupInfo)d;
					// This local list shadows the field, so the tabs' groupList keeps whatever was
					// last built for the pager.
					List<GroupInfo> groupList = rootGroup == null ? null : rootGroup.getChildList();
					
					// An empty root (GroupDAO gives null for an empty catalog) shows the reload
					// view. end() still hides the loading indicator.
					if(groupList == null || groupList.size() <= 0)
					{
						showReloadView();
						return ;
					}
					
					horizontalScrollView.setVisibility(View.VISIBLE);
					
					
					
					if(groupList.size() > 0 )
					{
						// Three-level mode shows top groups as a list; two-level mode shows them
						// as a grid. Either way, taps go to GroupItemClickListener.
						if(vodLevel == LEVEL_THREE)
						{
							GroupNameAdapter adapter = new GroupNameAdapter(context, groupList);
							listView.setAdapter(adapter);
							listView.setOnItemClickListener(new GroupItemClickListener());
							listView.setVisibility(View.VISIBLE);
							gridView.setVisibility(View.GONE);
						}
						
						else
						{
							VodGridAdapter adapter = new VodGridAdapter(context, groupList) ;
							gridView.setAdapter(adapter);
							gridView.setOnItemClickListener(new GroupItemClickListener());
							listView.setVisibility(View.GONE);
							gridView.setVisibility(View.VISIBLE);
						}
						
						for(int i=0; i< groupList.size(); i++)
						{
							GroupInfo data = groupList.get(i);
							if(AppConfig.selectedGroupId.equals(data.getId()) )
							{
								break;
							}
						}
					}
					
				}
			});
		}
	}
	
	/**
	 * 更新标题显示
	 */
	private void updateTitle()
	{
		// Titles by (vodLevel, currentLevel): (3,3) and (2,2) show the VOD tab name, (3,2) shows
		// the parent, (3,1) shows "parent-current" such as "Movies-Comedy", and (2,1) shows the
		// current name. Other pairs leave the text unchanged.
		if (currentLevel == LEVEL_THREE && vodLevel == LEVEL_THREE)
		{
			titleText.setText(getResources().getString(R.string.main_tab_vod));
		}
		else if (vodLevel == LEVEL_THREE && currentLevel == LEVEL_TWO)
		{
			titleText.setText(parentTitle);
		}
		else if(vodLevel == LEVEL_THREE && currentLevel == 1)
		{
			titleText.setText(parentTitle+"-"+currentTitle);
		}
		else if(vodLevel == LEVEL_TWO && currentLevel == 2)
		{
			titleText.setText(getResources().getString(R.string.main_tab_vod));
		}
		else if(vodLevel == LEVEL_TWO && currentLevel == 1)
		{
			titleText.setText(currentTitle);
		}
	}			

	/**
	 * @see cn.drarito.mobile.tv.fragment.MainFragment#onLoginFailed()
	 */
	@Override
	public void onLoginFailed() 
	{
		showReloadView();
	}


	/**
	 *  @return
	*/
	public boolean goBack()
	{
		//三级虚拟分类不支持回到上级。
		if(ItvContext.getParmInt("cn.drarito.api.config.parm.VOD_ENTRY", 0) > 0) {
			// Entry mode has no upper level, so back is reported as not handled.
			return false;
		}
		
		
		if(vodLevel == LEVEL_THREE )
		{
			// From the grid in three-level mode, it reloads the root list. currentLevel is still 2
			// during the call, so loadGroups loads ROOT_VOD_ID rather than the selected group, and
			// only then is the level set to 3.
			if(currentLevel == 2)
			{
				loadGroups();
				currentLevel = 3;
				updateTitle();
				rootButton.setVisibility(View.INVISIBLE);
				return true;
			}
			else if(currentLevel == 1)
			{
				// From the pager in three-level mode, it just re-shows the grid already built by
				// the item tap, without reloading.
				gridView.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);
				currentLevel = 2;
				updateTitle();
				return true;
			}
		}
		else
		{
			// In two-level mode, the only step up is pager to grid, which reloads the root
			// children into the grid.
			if (currentLevel == 1)
			{
				loadGroups();
				gridView.setVisibility(View.VISIBLE);
				currentLevel = 2;
				updateTitle();
				rootButton.setVisibility(View.INVISIBLE);
				return true;
			}
		}
		// Nothing to climb: returning false lets the caller handle back itself.
		updateTitle();
		return false;
	}

	/**
	 * @see android.widget.RadioGroup.OnCheckedChangeListener#onCheckedChanged(android.widget.RadioGroup, int)
	*/
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) 
	{
		Log.d("moon","onCheckedChanged");
		// checkedId is the button's index (see the tab builders), so it selects the same page and
		// names the tab remembered for the next rebuild.
		viewPager.setCurrentItem(checkedId);
		AppConfig.selectedTabId = groupList.get(checkedId).getId();
	}
	
	/**
	 * @see cn.drarito.mobile.tv.fragment.MainFragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	*/
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
		View  rootView = inflater.inflate(R.layout.vod, container, false);
		
		context = this.getActivity();
		bindViews(rootView);
		
		// The configured depth defaults to two levels; the view starts at the top level of that
		// depth.
		vodLevel = ItvContext.getParmInt("cn.drarito.api.config.parm.VOD_LEVEL", LEVEL_TWO);
		Log.d("moon", "vodLevel=" + vodLevel);
		currentLevel = vodLevel;
		// Views are bound first because the load callbacks touch the loading view, list, grid and
		// strip.
		loadGroups();
		return rootView;
	}

	/**
	 * @see cn.drarito.mobile.tv.fragment.MainFragment#onLoad()
	 */
	@Override
	public void onLoad() 
	{
		loadGroups();
	}
	/**
	 * 三级表示电影-》华语电影-》【一级电影，二级华语电影三级栏目】
	 * 二级电影-》华语电影(GridView二级分类)
	 */
	public class GroupItemClickListener implements AdapterView.OnItemClickListener
	{

		/**
		 * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
		 */
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
		{
			// Works for both the list and the grid, since each adapter's item is a GroupInfo.
			GroupInfo group = (GroupInfo)parent.getAdapter().getItem(position);
		
			// A tap in the three-level top list fills the grid with the tapped group's children
			// and moves to level 2, without a network load.
			if(vodLevel == LEVEL_THREE && currentLevel == LEVEL_THREE)
			{
				List<GroupInfo> groupList = group.getChildList();
				if(groupList == null || groupList.size() <= 0)
				{
					showReloadView();
					return ;
				}
				
				horizontalScrollView.setVisibility(View.VISIBLE);
				if(groupList.size() > 0 )
				{
					VodGridAdapter groupAdapter = new VodGridAdapter(context, groupList) ;
					gridView.setAdapter(groupAdapter);
					gridView.setOnItemClickListener(new GroupItemClickListener());
					for(int i=0; i< groupList.size(); i++)
					{
						GroupInfo data = groupList.get(i);
						if(AppConfig.selectedGroupId.equals(data.getId()) )
						{
							break;
						}
					}
				}
				
				
				// Kept for the three-level titles: alone at level 2, and as the prefix at level 1.
				parentTitle = group.getName();
				
				
				currentLevel = 2;
				updateTitle();
	
				rootButton.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);
				gridView.setVisibility(View.VISIBLE);
				
				return ;
			}
			
			
			
			
			//VOD_LEVEL=2 三级可能出现二级栏目
			if(currentLevel ==2){
				// Level 2 is the grid in both modes; hiding the list and grid leaves room for the
				// pager built below.
				listView.setVisibility(View.GONE);
				gridView.setVisibility(View.GONE);
			}
			
			
			
			
			
			
			
			// Remembered globally; loadGroups uses it as the group to load when a three-level
			// reload happens at the pager level.
			AppConfig.selectedGroupId =  group.getId();
			
			currentTitle = group.getName();
			
			//选项指示条先隐藏掉
			groupRadioGroup.removeAllViews();
			// As in loadGroups, the listener is detached while buttons are added and checked, then
			// reattached after the adapter is set.
			groupRadioGroup.setOnCheckedChangeListener(null);
			int index = 0;
			int currentVodGroup=0;

			// A group with children gets one tab per child; a leaf gets a single page for itself
			// with the tab strip hidden.
			if( !group.isLeaf()) {
				horizontalScrollView.setVisibility(View.VISIBLE);
				groupList = group.getChildList();
				LayoutInflater inflater = LayoutInflater.from(context);
				
				for(GroupInfo secLeaf:groupList ){
					RadioButton button = (RadioButton)inflater.inflate(R.layout.radio_button, null);
					// Same selection rule as in entry mode: the last button matching selectedTabId
					// wins, otherwise index 0.
					if(AppConfig.selectedTabId.equals(secLeaf.getId()) ||  index==0 )
					{
						button.setChecked(true);
						currentVodGroup = index;
					}
					button.setId(index);
					button.setText("    "+secLeaf.getName()+"    ");
					groupRadioGroup.addView(button, index);
					index++;
					
				}
				
				Rect rc = new Rect(0, 0, 1, 90);
				horizontalScrollView.requestChildRectangleOnScreen(groupRadioGroup, rc, false);
			}
			else {//当只有一个分类时不显示顶部导航
				horizontalScrollView.setVisibility(View.GONE);
				groupList=new ArrayList<>();
				groupList.add(group);
				index=0;
			}
			//三级分类中第二节切换显示
			viewPager.setAdapter(new VODPagerAdapter(context,groupList));
			
			groupRadioGroup.setOnCheckedChangeListener(VODFragment.this);
			viewPager.setCurrentItem(currentVodGroup);
			// Every tap outside the three-level top list ends at the pager level, so the back
			// button becomes visible.
			currentLevel = 1;
			updateTitle();
			rootButton.setVisibility(View.VISIBLE);			
		}
	}


	/**
	 * @see cn.drarito.mobile.tv.fragment.MainFragment#onResume()
	*/
	@Override
	public void onResume() {
		super.onResume();
	}


	/**
	 * @see androidx.viewpager.widget.ViewPager.OnPageChangeListener#onPageSelected(int)
	 */
	@Override
	public void onPageSelected(int position) 
	{
		Log.d("moon","onPageSelected");
		// Keeps the strip in step with swipes; the page position is also the button id.
		groupRadioGroup.check(position);
		// The position is stored on the view so the posted runnable reads the latest selection
		// when it runs.
		groupRadioGroup.setTag(Integer.valueOf(position));

		// Posted to the main looper so the child's x and width are read after the strip has laid
		// out.
		new Handler(context.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				View child=groupRadioGroup.getChildAt((Integer)groupRadioGroup.getTag());
				if(child!=null) {
					// Pads the selected tab by 100 px on each side: a tab at x=400 and 120 px wide
					// asks for 300..620, so its neighbours stay partly visible.
					Rect rc=new Rect((int)child.getX()-100,0,(int)child.getX()+child.getWidth()+100,90);
					horizontalScrollView.requestChildRectangleOnScreen(groupRadioGroup, rc, false);
				}
			}

		});

		
	}
	
	


	/**
	 * @see androidx.viewpager.widget.ViewPager.OnPageChangeListener#onPageScrolled(int, float, int)
	*/
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) 
	{
		
	}


	/**
	 * @see androidx.viewpager.widget.ViewPager.OnPageChangeListener#onPageScrollStateChanged(int)
	*/
	@Override
	public void onPageScrollStateChanged(int state) 
	{
		
	}
	
	
	/**
	 * @return the horizontalScrollView
	 */
	public static HorizontalScrollView getHorizontalScrollView(VODFragment vODFragment) {
		// These static accessors expose an instance's private views and titles to other classes,
		// which pass the fragment in.
		return vODFragment.horizontalScrollView;
	}
	
	/**
	 * @return the groupList
	 */
	public static List getGroupList(VODFragment vODFragment) {
		return vODFragment.groupList;
	}
	
	/**
	 * @return the gridView
	 */
	public static GridView getGridView(VODFragment vODFragment) {
		return vODFragment.gridView;
	}
	
	/**
	 * @param groupList the groupList to set
	 */
	public static List setGroupList(VODFragment vODFragment,List groupList) {
		vODFragment.groupList = groupList;
		return groupList;
	}
	
	/**
	 * @param parentTitle the parentTitle to set
	 */
	public static String setParentTitle(VODFragment vODFragment,String parentTitle) {
		vODFragment.parentTitle = parentTitle;
		return parentTitle;
	}
	
	

	/**
	 * 刷新标题
	 */
	public static void refreshTitle(VODFragment vODFragment) {
		vODFragment.updateTitle();
	}
	
	/**
	 * @return the rootButton
	 */
	public static Button getRootButton(VODFragment vODFragment) {
		return vODFragment.rootButton;
	}
	
	/**
	 * @param currentTitle the currentTitle to set
	 */
	public static String setCurrentTitle(VODFragment vODFragment,String currentTitle) {
		vODFragment.currentTitle = currentTitle;
		return currentTitle;
	}
	
	/**
	 * @return the currentLevel
	 */
	public static int getCurrentLevel() {
		// Static like the field, so it reports the shared level without needing an instance.
		return currentLevel;
	}
	
	/**
	 * @return the context
	 */
	public static Context getContext(VODFragment vODFragment) {
		return vODFragment.context;
	}
	
	/**
	 * @return the groupRadioGroup
	 */
	public static RadioGroup getGroupRadioGroup(VODFragment vODFragment) {
		return vODFragment.groupRadioGroup;
	}
	
	/**
	 * @return the viewPager
	 */
	public static ViewPager getViewPager(VODFragment vODFragment) {
		return vODFragment.viewPager;
	}
	
	/**
	 * @param currentLevel the currentLevel to set
	 */
	public static int setCurrentLevel(int currentLevel) {
		// Changing the shared level does not refresh the title; refreshTitle does that separately.
		VODFragment.currentLevel = currentLevel;
		return currentLevel;
	}
	
	/**
	 * @return the titleText
	 */
	public static TextView getTitleText(VODFragment vODFragment) {
		return vODFragment.titleText;
	}
	
	/**
	 * @return the loadingView
	 */
	public static ItvLoadingView getLoadingView(VODFragment vODFragment) {
		return vODFragment.loadingView;
	}
	
	/**
	 * @return the vodLevel
	 */
	public static int getVodLevel() {
		return vodLevel;
	}
	
	/**
	 * @return the listView
	 */
	public static ListView getListView(VODFragment vODFragment) {
		return vODFragment.listView;
	}
}
