/*
 * Fetches one page of the user's current monthly or yearly packages by posting an XML command, and
 * marks those that expire soon. The constructor fixes a cutoff date, which is now plus a
 * configured number of days. getRequestBody sends the token and the paging values. onSuccess
 * passes the XML reply to a SAX handler that builds a PackageInfo for each Item, flags near-expiry
 * items against the cutoff, and calls the callback when the Response element closes. getPackages
 * and getExpiredPackages read the result afterwards.
 */
package cn.drarito.framework.vedio.api.v3.request.aaa;

import android.content.Context;
import android.util.Xml;

import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.bean.PackageInfo;

import time.DateFormats;
import time.Clock;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import cn.drarito.mobile.tv.utils.StringUtils;

/**
 * 用户包月产品Request<br>
 * 
 */
public class UserPackagesRequest extends AbsAaaXmlRequest {

	private Context ctx = null;
	/**
	 * Each parsed Item is appended, and this class never clears the list, so it holds every item
	 * from the responses this instance has handled.
	 */
	private List<PackageInfo> data = new ArrayList<PackageInfo>();
	private int pageSize = 0;
	private int pageNumber = 1;
	private Calendar calendar = null;

	public UserPackagesRequest(Context ctx, int pageSize, int pageNumber) {
		super();
		this.ctx = ctx;
		this.pageSize = pageSize;
		this.pageNumber = pageNumber;
		// Cutoff for near-expiry: with PACKAGE_COUNTDOWN_DAYS set to 7 and a current date of the
		// 1st, it is the 8th; with the default 0 it is the current date itself.
		calendar = Calendar.getInstance();
		calendar.setTime(Clock.getCurrentDate());
		calendar.add(Calendar.DATE, ItvContext.getParmInt(
				"cn.drarito.api.config.parm.PACKAGE_COUNTDOWN_DAYS", 0));
	}

	/**
	 * 根据收费包的过期时间，有的过期有的没过期
	 * <p>
	 * {@link #getPackages()} 所有<br>
	 * {@link #getExpiredPackages()} 即将过期<br>
	 * 
	 * @return
	 */
	public List<PackageInfo> getExpiredPackages() {
		// Builds a new list holding only the items whose near-expiry flag was set while parsing;
		// it is empty if nothing has been parsed.
		List<PackageInfo> list = new ArrayList<PackageInfo>();
		if (data.size() > 0) {
			for (PackageInfo info : data) {
				if (info.isFastExpired())
					list.add(info);
			}
		}
		return list;
	}

	/**
	 * 所有用户包月产品
	 * 
	 * @return
	 */
	public List<PackageInfo> getPackages() {
		// Returns the field itself, so later parsing shows up in the returned list.
		return data;
	}

	/*
	 * <?xml version="1.0" encoding="UTF-8"?><br>
	 * <Request><br>
	 * <UserToken>userToken</UserToken><br>
	 * <PageSize>页大小</PageSize><br>
	 * <PageNum>页码</PageNum><br>
	 * <Cmd>类型</Cmd><br>
	 * </Request> <b> userToken </b> 用户token<br>
	 * <b> PageSize </b> 页大小<br>
	 * <b> PageNum </b> 页码<br>
	 * <b> Cmd </b> GetUserNowPackage 获取用户包月(包年)产品
	 */
	@Override
	public RequestBody getRequestBody() {
		StringBuffer requestXml = new StringBuffer();
		requestXml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?> \n");
		requestXml.append("<Request> \n");
		requestXml.append("<UserToken>").append(ItvContext.getToken())
				.append("</UserToken> \n");
		requestXml.append("<PageSize>").append(pageSize)
				.append("</PageSize> \n");
		requestXml.append("<PageNum>").append(pageNumber)
				.append("</PageNum> \n");
		requestXml.append("<Cmd>GetUserNowPackage</Cmd> \n");
		requestXml.append("</Request>");
		byte[] data = null;
		try {
			// Java always supports UTF-8, so the empty catch is not reached.
			data = requestXml.toString().getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
		}
		return RequestBody.create(MediaType.parse("multipart/form-data"), data);
	}

	@Override
	public void onSuccess(String result) {

		// A null or empty reply ends here, and neither success nor failure is called.
		if (StringUtils.isEmpty(result))
			return;

		try {
			
			// The callback fires from inside this parse, when the Response end tag is handled.
			android.util.Xml.parse(result, new DefaultHandler() {
				private PackageInfo info = null;
				private StringBuffer textBuffer = null;

				private String errorCode = null;

				@Override
				public void startElement(String uri, String localName,
						String name, Attributes attributes)
						throws SAXException {
					// The buffer restarts at every start tag, so at an end tag it holds only the
					// text that came after the most recent start tag.
					textBuffer = new StringBuffer();
					// Each Item starts a fresh PackageInfo; the child elements that follow fill it
					// in, and the Item end tag adds it to data.
					if ("Item".equals(localName))
						info = new PackageInfo();
				}

				@Override
				public void endElement(String uri, String localName, String name)
						throws SAXException {
					String text = textBuffer.toString().trim();
					if ("Item".equals(localName)) {
						data.add(info);
					} else if ("Response".equals(localName)) {
						// Only an ErrorCode of exactly "0" counts as success; if no ErrorCode
						// element came, errorCode is still null and failure is reported.
						if ("0".equals(errorCode)) {
							getCallback().success(UserPackagesRequest.this);
						} else {
							getCallback().failure(UserPackagesRequest.this,
									new Exception("ErrorCode: " + errorCode));
						}
					} else if (!StringUtils.isEmpty(text)) {
						// Child elements with empty text are skipped, so those fields keep their
						// PackageInfo defaults.
						if ("Num".equals(localName))
							info.setNum(Integer.valueOf(text));
						else if ("logo".equals(localName))
							info.setLogoUrl(text);
						else if ("picture".equals(localName))
							info.setIconUrl(text);
						else if ("Name".equals(localName))
							info.setName(text);
						else if ("CreatTime".equals(localName)) {
							try {
								// A date that fails to parse is logged, and the field stays unset.
								info.setCreateTime(DateFormats.yyyy_MM_dd().parse(text));
							} catch (ParseException e) {
								e.printStackTrace();
							}
						} else if ("ExpirationTime".equals(localName)) {
							try {
								info.setExpirationTime(DateFormats.yyyy_MM_dd().parse(text));
								// An item is flagged only when PACKAGE_TIPS_CONDITION is 2 (the
								// default) and its expiry lies before the cutoff and after
								// Clock.toDate(). With a cutoff of the 8th and a current date of
								// the 1st, an expiry on the 5th is flagged and one on the 10th is
								// not.
								if (ItvContext.getParmInt(
										"cn.drarito.api.config.parm.PACKAGE_TIPS_CONDITION", 2) == 2) {
									if (info.getExpirationTime().before(
											calendar.getTime())) {
										if (info.getExpirationTime().after(
												Clock.toDate())) {
											info.setFastExpired(true);
										}
									}
								}
							} catch (ParseException e) {
								e.printStackTrace();
							}
						} else if ("Money".equals(localName))
							info.setMoney(text);
						else if ("Status".equals(localName))
							info.setStatus(text);
						else if ("ErrorCode".equals(localName))
							errorCode = text;
					}
				}

				@Override
				public void characters(char[] ch, int start, int length)
						throws SAXException {
					// SAX may deliver one element's text in several chunks, so each chunk is
					// appended rather than assigned.
					textBuffer.append(new String(ch, start, length));
				}

			});
		} catch (SAXException e) {
			// Only a SAXException is turned into a failure here.
			getCallback().failure(this, e);
		}
	}

	@Override
	public void onFailure(Throwable throwable) {
		getCallback().failure(this, throwable);
	}

	@Override
	public String setPath() {
		return "UserAccountServices.ashx";
	}

}
