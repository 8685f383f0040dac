/*
 * Diagnoses network reachability for the app's configured domains and for a domain the user types.
 * loadDomains builds one ConnectionInfo per known domain (config, root, EPG), shows them in the
 * list and starts one worker thread per domain that calls execute. execute resolves the host,
 * times the DNS lookup, opens a TCP socket, writes a short plain-text request and times that step.
 * Results are written into the shared ConnectionInfo objects, and because execute runs off the
 * main thread, every screen update goes through handler messages. The test button runs the same
 * probe for the typed domain into inputItem.
 */
package cn.drarito.mobile.tv.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.drarito.framework.vedio.VideoSdk;
import cn.drarito.mobile.tv.R;

import cz.msebera.android.httpclient.conn.ConnectTimeoutException;

import config.AppConfig;

import app.adapter.ErrorDetailsAdapter;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.data.ConnectionInfo;

import app.dialog.DialogHelper;

import handler.SafeHandler;

public class ErrorNotifyActivity extends PerMissionActivity implements
		View.OnClickListener {

	private ListView listView;
	private EditText domainInput;
	private TextView ipText, parsingTimeText, connectTimeText;
	/**
	 * Shared between the adapter and the worker threads: the threads only change fields of the
	 * items, and only loadDomains changes the list itself.
	 */
	private List<ConnectionInfo> items = new ArrayList<ConnectionInfo>();
	private ConnectionInfo rootItem, configItem, epgItem, inputItem;
	private ErrorDetailsAdapter adapter;
	private static final String TAG = "ErrorNotifyActivity";
	private final int MSG_LIST_READY = 1;
	private static final int MSG_ADAPTER_CHANGED = 2;
	private static final int MSG_SHOW_DETAIL = 3;
	/**
	 * Set on the main thread before the input test starts and cleared by the worker thread when it
	 * ends; while it is set, another tap only hides the keyboard.
	 */
	private boolean isTesting = false;
	/**
	 * Counts title taps and is never reset, so the back button opens the dialog only while the
	 * count is exactly 5; from the sixth tap on, back closes the screen again.
	 */
	private int clickCount = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_error_notify);
		listView = findViewById(R.id.error_details_listview);
		ImageView back = findViewById(R.id.error_back_img);
		TextView test = findViewById(R.id.error_details_title_test);
		domainInput = findViewById(R.id.error_details_domain_test_content);
		ipText = findViewById(R.id.error_details_ip_test_content);
		parsingTimeText = findViewById(R.id.error_item_parsing_time_content_test);
		connectTimeText = findViewById(R.id.error_item_connect_time_content_test);
		domainInput.clearFocus();
		test.setOnClickListener(this);
		back.setOnClickListener(this);
		findViewById(R.id.error_details_title_txt).setOnClickListener(this);
		loadDomains();
	}

	/**
	 * The only place views are touched for test results, since execute posts these messages from
	 * worker threads; returning false leaves the message unconsumed.
	 */
	private SafeHandler handler = new SafeHandler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_LIST_READY:
				if (items != null) {

					// The adapter is built once around the items list and reused; later changes to
					// the items only need MSG_ADAPTER_CHANGED.
					if(adapter == null) {
						
						adapter = new ErrorDetailsAdapter(
								ErrorNotifyActivity.this, items);
					}
					listView.setAdapter(adapter);
				}
				break;
			case MSG_ADAPTER_CHANGED:
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				break;
			case MSG_SHOW_DETAIL:
				if (inputItem != null) {
					ipText.setText(inputItem.getIp());
					parsingTimeText.setText(inputItem.getParsing_time());
					connectTimeText.setText(inputItem.getConnect_time());
				}
				break;
			}
			return false;
		}
	});

	@Override
	public void onClick(View v) {
		int id = v.getId();
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (id == R.id.error_details_title_txt) {
			clickCount += 1;
		} else if (id == R.id.error_details_title_test) {
			if (isTesting) {
				imm.hideSoftInputFromWindow(v.getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
				domainInput.clearFocus();
			} else {
				if (inputItem == null) {
					inputItem = new ConnectionInfo();
				}
				// The placeholders are shown before the worker thread starts, so the three fields
				// never show results from the previous run while the new one is in progress.
				inputItem
						.setIp(getResources().getString(
								R.string.error_details_loading));
				inputItem.setConnect_time(getResources().getString(
						R.string.error_details_loading));
				inputItem.setParsing_time(getResources().getString(
						R.string.error_details_loading));
				handler.sendEmptyMessage(MSG_SHOW_DETAIL);
				imm.hideSoftInputFromWindow(v.getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
				domainInput.clearFocus();
				isTesting = true;
				new Thread(this::testInputDomain).start();
			}
		} else if (id == R.id.error_back_img) {
			// Five taps on the title turn the back button into the back-door dialog
			if (clickCount == 5) {
				DialogHelper.getBackDoorDialog(this).show();
			} else {
				onBackPressed();
			}
		}
	}

	/**
	 * If the root domain is null, the method returns before MSG_LIST_READY is posted and before
	 * any thread starts, so not even the config item is shown or tested.
	 */
	private void loadDomains() {
		String configDomain = AppConfig.configDomain;
		String rootDomain = VideoSdk.getRootDomain();
		String epgDomain = VideoSdk.getEpgDomianTest();

		if (items == null) {
			items = new ArrayList<ConnectionInfo>();
		}
		items.clear();
		if (AppConfig.configDomainEnabled) {
			configItem = new ConnectionInfo();
			configItem.setDomain(configDomain);
			items.add(configItem);
			// The input is prefilled with the config domain when that is enabled, otherwise with
			// the root domain.
			domainInput.setText(extractDomain(configDomain));
		} else {
			domainInput.setText(extractDomain(rootDomain));
		}
		domainInput.clearFocus();
		if (rootDomain == null) {
			return;
		} else {
			rootItem = new ConnectionInfo();
			rootItem.setDomain(extractDomain(rootDomain));
			items.add(rootItem);
		}

		if (epgDomain != null) {
			epgItem = new ConnectionInfo();
			epgItem.setDomain(extractDomain(epgDomain));
			items.add(epgItem);

		}
		handler.sendEmptyMessage(MSG_LIST_READY);
		if (AppConfig.configDomainEnabled) {
			if (configDomain != null) {
				new Thread(() -> testConfigDomain(configDomain)).start();
			}
		}
		new Thread(() -> testRootDomain(rootDomain)).start();
		if (epgDomain != null) {
			new Thread(() -> testEpgDomain(epgDomain)).start();
		}
	}

	/**
	 * Each of these wrappers probes with a default port of 80 and refreshes the whole list when a
	 * step finishes.
	 */
	private void testConfigDomain(String url) {
		execute(url, handler, configItem, MSG_ADAPTER_CHANGED,
				80);
	}

	private void testRootDomain(String url) {

		execute(url, handler, rootItem, MSG_ADAPTER_CHANGED,
				80);
	}

	private void testEpgDomain(String url) {
		execute(url, handler, epgItem, MSG_ADAPTER_CHANGED,
				80);
	}

	private void testInputDomain() {

		// Reads the EditText from the worker thread; the result goes to the detail fields rather
		// than to the list.
		execute(domainInput.getText().toString(), handler, inputItem,
				MSG_SHOW_DETAIL, 80);
		isTesting = false;
	}

	// Measures DNS resolution time and TCP connect/send time for the address
	public void execute(String url, SafeHandler handler,
			ConnectionInfo objectItem, int msg_when_set, int default_port) {
		// Returns before any message is posted, so the item keeps whatever it showed before.
		if (url == null) {
			return;
		}
		// The parsing time starts before extractDomain and resolveIp, so it covers both.
		long p_start = System.currentTimeMillis();
		long c_start = -1;
		String domain = extractDomain(url);
		objectItem.setDomain(domain);
		String ip = resolveIp(domain);
		objectItem.setIp(ip);
		if (ip == null) {
			Log.d("itvapp", "ErrorNotifyActivity_ip == null");
			objectItem.setParsing_time(null);
			objectItem.setConnect_time(null);
			objectItem.setResponse_time(null);
			handler.sendEmptyMessage(msg_when_set);
			return;
		}
		Log.d("itvapp", "ErrorNotifyActivity_ip = " + ip);
		long p_end = System.currentTimeMillis();
		// The ",###" pattern groups thousands, so a 1234 ms lookup shows as "1,234ms".
		objectItem.setParsing_time(new DecimalFormat(",###")
				.format(p_end - p_start) + "ms");
		// Posted after DNS and before the connect, so the lookup time appears while the connect is
		// still running.
		handler.sendEmptyMessage(msg_when_set);
		Socket socket = null;
		OutputStream output = null;
		try {
			c_start = System.currentTimeMillis();
			int port = resolvePort(url, default_port);
			socket = new Socket();
			long ct_start = System.currentTimeMillis();
			// The connect waits at most 10000 ms; the read timeout set next has no effect, since
			// nothing is read.
			socket.connect(new InetSocketAddress(ip, port), 10000);
			socket.setSoTimeout(Integer.MAX_VALUE);
			output = socket.getOutputStream();
			output.write(buildRequest(url));
			output.flush();
			// The connect time covers the connect plus writing and flushing the request; no reply
			// is awaited.
			long ct_end = System.currentTimeMillis();
			long delta = ct_end - ct_start;
			objectItem.setConnect_time(new DecimalFormat(",###").format(delta)
					+ "ms");
			handler.sendEmptyMessage(msg_when_set);
		} catch (UnknownHostException e1) {

			// Clears the ip and every time on the item.
			e1.printStackTrace();
			objectItem.setIp(null);
			objectItem.setParsing_time(null);
			objectItem.setConnect_time(null);
			objectItem.setResponse_time(null);
		} catch (SocketTimeoutException e2) {
			// These branches report the time from c_start to the failure as the connect time, so a
			// connect that times out shows about "10,000ms".
			long T = System.currentTimeMillis() - c_start;
			objectItem.setConnect_time(new DecimalFormat(",###").format(T)
					+ "ms");
			objectItem.setResponse_time(null);
			handler.sendEmptyMessage(msg_when_set);
		} catch (ConnectTimeoutException e3) {
			long T = System.currentTimeMillis() - c_start;
			objectItem.setConnect_time(new DecimalFormat(",###").format(T)
					+ "ms");
			objectItem.setResponse_time(null);
			Log.e(TAG, e3.getMessage() + "---Domain=" + domain + "---ip=" + ip
					+ "----ConnectTime=" + T + "---ResonpseTime=");
			handler.sendEmptyMessage(msg_when_set);
			e3.printStackTrace();
		} catch (IOException e) {
			long T = System.currentTimeMillis() - c_start;
			objectItem.setConnect_time(new DecimalFormat(",###").format(T)
					+ "ms");
			objectItem.setResponse_time(null);
			handler.sendEmptyMessage(msg_when_set);
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			objectItem.setConnect_time(null);
			objectItem.setResponse_time(null);
			handler.sendEmptyMessage(msg_when_set);
			e.printStackTrace();
		} finally {
			try {

				if (socket != null)
					socket.close();
				if (output != null)
					output.close();

			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	private String extractDomain(String url) {
		if (url == null || url.trim().equals("")) {
			return null;
		}
		String domain = "";

		Matcher matcher = Pattern.compile("(?<=//|)((\\w)+\\.)+\\w+").matcher(
				url);
		if (matcher.find()) {
			domain = matcher.group();
		}
		// With no dotted name in the text, the whole input comes back unchanged; "localhost:8080",
		// for example, is returned as it is.
		return domain.equals("") || domain.length() == 0 ? url : domain;
	}

	/**
	 * Blocks on DNS, so it must only run on the worker threads. A failed lookup gives null rather
	 * than an empty string.
	 */
	private String resolveIp(String url) {
		String host = extractDomain(url);
		if (url == null || url.length() == 0) {
			return null;
		}
		String ip;
		try {
			ip = InetAddress.getByName(host).getHostAddress();
		} catch (UnknownHostException e) {
			ip = "";
			e.printStackTrace();
		}
		if (ip.equals("") || ip.length() == 0) {
			ip = null;
		}
		return ip;
	}

	/**
	 * Any default outside 0 to 65535 is replaced by 80.
	 */
	private int resolvePort(String url, int default_port) {
		if (default_port > 0xFFFF || default_port < 0) {

			return parsePort(url, 80);
		} else {
			return parsePort(url, default_port);
		}
	}

	/**
	 * Cuts at the first colon, so when extractDomain falls back to "localhost:8080", the host is
	 * "localhost".
	 */
	private String extractHost(String url) {
		String domain = extractDomain(url);
		if (domain == null) {
			return null;
		}
		final int i = domain.indexOf(":");
		String host = domain;
		if (i >= 0) {
			host = domain.substring(0, i);
		}
		return host;
	}

	/**
	 * Lines end in "\n". The text is only sent so that the send can be timed, and no response is
	 * read.
	 */
	private byte[] buildRequest(String url) {
		StringBuilder builder = new StringBuilder();
		builder.append("Get").append(" ").append(url).append("\n");
		builder.append("Host:").append(" ").append(extractHost(url)).append(
				"\n");
		builder.append("Accept:").append(" ").append("*/*").append("\n");
		builder.append("Pragma:").append(" ").append("no-cache").append("\n");
		builder.append("Cache-Control:").append(" ").append("no-cache").append(
				"\n");
		builder.append("Referer:").append(" ").append(extractDomain(url))
				.append("\n");
		builder.append("User-Agent:").append(" ").append(
				"Mozilla/4.04[en](Win95;I;Nav)" + " Android Net Speed");
		String request = builder.toString();
		try {
			// ISO-8859-1 encoding replaces any character it cannot map with '?'.
			return request.getBytes(StandardCharsets.ISO_8859_1);
		} catch (Exception e) {
			return null;
		}

	}

	// The port written after the host in the address, else the given default
	private int parsePort(String url, int port) {
		String domain = extractDomain(url);
		if (domain == null) {
			return port;
		}
		Matcher matcher = Pattern.compile(Pattern.quote(domain) + ":(\\d+)").matcher(url);
		return matcher.find() ? Integer.parseInt(matcher.group(1)) : port;
	}

}
