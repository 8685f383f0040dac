/*
 * Shows the offline package list inside the scanner's dialog. A header with a spinner and status
 * text sits above the rows until dismissLoadingView swaps it out, rows are appended one at a time
 * through refresh, and a click hands the row's file path to the registered
 * PackageSelectedListener. Each row is an Object[] whose second element is the package's absolute
 * path.
 */
package cn.drarito.update.core.update.offline;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import adapter.PackageListAdapter;

import util.ResourceUtils;

/**
 * 升级包列表控件.<br />
 * <br />
 * 这是一个ListView,用于显示SD或USB设备中的升级包.
 */
public class FileListView extends ListView implements AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener {

	// 升级包选中监听器
	public static interface PackageSelectedListener {

		// 选中升级包后回调
		void onSelected(String packagePath);

		// 没有选中升级包
		void onSelectedNothing();
	}

	// 上下文
	private Context context = null;
	// 监听器
	private PackageSelectedListener packageSelectedListener = null;
	// 点击忙等待
	private boolean itemClickBusy = false;
	// 适配器对象
	private PackageListAdapter adapter = null;
	// 头部布局
	private LinearLayout headerLayout = null;

	public FileListView(Context context) {
		super(context);

		this.context = context;
		// 初始化适配器对象和头部布局
		adapter = new PackageListAdapter(this.context);
		// The header is added before setAdapter because older Android releases reject
		// addHeaderView once an adapter is set.
		addLoadingHeader();
		setAdapter(adapter);
		// 设置点击监听器
		setOnItemClickListener(this);
	}

	private void addLoadingHeader() {
		headerLayout = new LinearLayout(context);
		ProgressBar progressBar = new ProgressBar(context);
		String status = ResourceUtils.getResString(context, "content_list_status");
		TextView textView = createHeaderText(context, status, Gravity.CENTER);

		headerLayout.addView(progressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		headerLayout.addView(textView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		headerLayout.setGravity(Gravity.CENTER);
		headerLayout.setPadding(0, 4, 0, 4);

		addHeaderView(headerLayout);
	}

	private TextView createHeaderText(Context context, String text, int gravity) {
		TextView textView = new TextView(context);
		textView.setText(text);
		textView.setTextColor(Color.WHITE);
		textView.setTextSize(18.0f);

		// Any positive gravity centres the text; passing -1 leaves the TextView's default gravity,
		// as the empty-result header does.
		if (gravity > 0) {
			textView.setGravity(Gravity.CENTER);
		}

		return textView;
	}

	public void clear() {
		adapter.clearAll();
		adapter.notifyDataSetChanged();
	}

	public void dismiss() {
		if (packageSelectedListener != null) {
			packageSelectedListener.onSelectedNothing();
		}
	}

	/**
	 * Always removes the header. With a count of 0 or less it is refilled with only the result
	 * text and re-added with wider padding, so an empty scan shows a message; any positive count
	 * leaves the list without a header.
	 */
	public void dismissLoadingView(int count) {
		removeHeaderView(headerLayout);

		if (count <= 0) {
			headerLayout.removeAllViewsInLayout();
			String status = ResourceUtils.getResString(context, "content_list_result");
			TextView textView = createHeaderText(context, status, -1);

			headerLayout.addView(textView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			headerLayout.setPadding(18, 18, 0, 18);
			addHeaderView(headerLayout);
		}
	}

	/**
	 * Reports only the adapter's rows, so the header view is not counted; updateResultTitle uses
	 * this number in the dialog title.
	 */
	@Override
	public int getCount() {
		return (adapter == null) ? 0 : adapter.getCount();
	}

	// AdapterView.OnItemClickListener
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// 防止重复点击
		if (itemClickBusy) {
			return;
		} else {
			itemClickBusy = true;
		}

		// 获取当前点击item的对象
		Object[] pkgs = (Object[]) parent.getItemAtPosition(position);
		// Positions from getItemAtPosition include the header, and a header added without data has
		// no item, so the null check skips it. Index 1 is the absolute path set by
		// OfflinePackageScanner.
		if (packageSelectedListener != null && pkgs != null) {
			// 执行监听器的回调
			packageSelectedListener.onSelected((String) pkgs[1]);
		}

		itemClickBusy = false;
	}

	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		adapter.setCurrentPosition(position);
	}

	public void onNothingSelected(AdapterView<?> parent) {
	}

	public void refresh(Object[] item) {
		adapter.addItem(item);
		adapter.notifyDataSetChanged();
	}

	public void setOnPackageSelectedListener(PackageSelectedListener listener) {
		this.packageSelectedListener = listener;
	}
}
