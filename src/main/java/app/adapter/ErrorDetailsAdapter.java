/*
 * Adapts a list of ConnectionInfo records into rows showing domain, IP, parsing time and connect
 * time, reusing each row's text views through a holder kept in the view tag.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.data.ConnectionInfo;

import com.iptv.mpt.mm.R;

import java.util.List;

public class ErrorDetailsAdapter extends BaseAdapter {
	/**
	 * May be null; getCount then reports 0, so the list shows no rows.
	 */
	private List<ConnectionInfo> details = null;
	private final Context context;
	
	public ErrorDetailsAdapter(Context context, List<ConnectionInfo> details) {
		super();
		this.context = context;
		this.details = details;
	}
	
	@Override
	public int getCount() {
		return details == null ? 0 : details.size();
	}

	@Override
	public Object getItem(int position) {
		return details.get(position);
	}

	public static class ErrorViewHolder {
		public TextView domainText;
		public TextView ipText;
		public TextView parsingTimeText;
		public TextView connectTimeText;
		public TextView reservedText;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ErrorViewHolder holder = null;
		if (convertView == null) {
			// Inflated without a parent. The holder caches the looked-up text views so later
			// bindings of this view skip findViewById.
			convertView = LayoutInflater.from(context).inflate(R.layout.error_details_item, null);
			holder = new ErrorViewHolder();
			holder.domainText = convertView.findViewById(R.id.error_item_domain_content);
			holder.ipText = convertView.findViewById(R.id.error_item_ip_content);
			holder.parsingTimeText = convertView.findViewById(R.id.error_item_parsing_time_content);
			holder.connectTimeText = convertView.findViewById(R.id.error_item_connect_time_content);
			convertView.setTag(holder);
		} else {
			// A recycled view already carries the holder attached when it was first inflated.
			holder = (ErrorViewHolder) convertView.getTag();
		}
		// getItem returns the element itself, so this cast holds for any position below getCount.
		ConnectionInfo item = (ConnectionInfo) getItem(position);
		// Each field shows the record's value, or is cleared when the record holds none.
		if (!item.isEmptyDomain()) {
			holder.domainText.setText(item.getDomain());
		} else {
			holder.domainText.setText("");
		}
		if (!item.isEmptyIp()) {
			holder.ipText.setText(item.getIp());
		} else {
			holder.ipText.setText("");
		}
		if (!item.isEmptyParsing_Time()) {
			holder.parsingTimeText.setText(item.getParsing_time());
		} else {
			holder.parsingTimeText.setText("");
		}
		if (!item.isEmptyConnect_Time()) {
			holder.connectTimeText.setText(item.getConnect_time());
		} else {
			holder.connectTimeText.setText("");
		}
		return convertView;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
