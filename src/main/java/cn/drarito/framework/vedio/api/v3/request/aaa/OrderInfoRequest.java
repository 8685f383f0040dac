/*
 * Asks the server for a video's price with a "GetProgramPrice" XML request and turns the XML reply
 * into an OrderInfo, reporting the outcome through the callback inherited from AbsAaaXmlRequest.
 * getRequestBody builds the body from the session token, the video id and an optional play type.
 * onSuccess fills orderInfo and code with a SAX handler, then picks success or failure in its
 * finally block. onFailure turns transport errors into an ItvException. Callers read getCode and
 * getInfo once the callback has fired.
 */
package cn.drarito.framework.vedio.api.v3.request.aaa;

import android.content.Context;
import android.util.Xml;

import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.bean.OrderInfo;
import cn.drarito.framework.vedio.api.v3.bean.VedioDetailInfo;
import cn.drarito.framework.vedio.exception.ItvException;

import cz.msebera.android.httpclient.client.HttpResponseException;

import java.io.UnsupportedEncodingException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import cn.drarito.mobile.tv.utils.StringUtils;

public class OrderInfoRequest extends AbsAaaXmlRequest {
	private Context ctx = null;
	private VedioDetailInfo vedioInfo = null;
	private OrderInfo orderInfo = null;
	private int code = 0;
	/**
	 * The constructor always overwrites this default; zero or a negative value drops the PlayType
	 * element from the request.
	 */
	private int pk = 1;

	@Override
	public String setPath() {
		return "ProductOrderServices.ashx";
	}

	public OrderInfoRequest(Context ctx, VedioDetailInfo vedioInfo, int pk) {
		this.vedioInfo = vedioInfo;
		this.ctx = ctx;
		this.pk = pk;
	}

	public int getCode() {
		return code;
	}

	public OrderInfo getInfo() {
		return orderInfo;
	}

	@Override
	public RequestBody getRequestBody() {
		StringBuffer sb = new StringBuffer();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?> \n");
		sb.append("<Request> \n");
		sb.append("<UserToken>");
		sb.append(ItvContext.getToken());
		sb.append("</UserToken> \n");
		sb.append("<Cmd>GetProgramPrice</Cmd> \n");
		sb.append("<ContentID>");
		sb.append(vedioInfo.getId());
		sb.append("</ContentID> \n");
		// With pk=0 the body carries only UserToken, Cmd and ContentID.
		if (pk > 0) {
			sb.append("<PlayType>");
			sb.append(pk);
			sb.append("</PlayType> \n");
		}
		sb.append("</Request>");
		byte[] b = null;
		try {
			b = sb.toString().getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
		}
		return RequestBody.create(MediaType.parse("multipart/form-data"), b);
	}

	@Override
	public void onSuccess(String result) {
		try {

			 // Created before parsing so the handler can fill it, and linked to the video so the
			 // result carries its source.
			 orderInfo = new OrderInfo();
			 orderInfo.setVedioInfo(vedioInfo);

			Xml.parse(result, new DefaultHandler() {
				// Holds the text of the current element only, because startElement replaces it at
				// each opening tag.
				private StringBuffer sb = new StringBuffer();

				@Override
				public void characters(char[] ch, int start, int length)
						throws SAXException {
					sb.append(new String(ch, start, length));
				}

				@Override
				public void endElement(String uri, String localName,
						String name) throws SAXException {
					// Trimmed text that ends up empty is skipped, so a blank element leaves its
					// field unset.
					String text = sb.toString().trim();
					if (!StringUtils.isEmpty(text)) {
						if ("OrderStatus".equals(localName)) {
							int i=StringUtils.toInt(text);
							// Mapping of status to URL order type: 1 with a single-order URL
							// configured gives 2, -1 with a package URL gives 3, 1 without a
							// single-order URL gives 1, and anything else gives 0, e.g. -1 with no
							// package URL gives 0.
							if(i == 1
									&& !StringUtils
											.isEmpty(ItvContext.getParm("cn.drarito.api.config.parm.SINGLE_ORDER_URL"))){
								orderInfo.setUrlOrderType(2);
							}else if(i == -1 
									&& !StringUtils
											.isEmpty(ItvContext.getParm("cn.drarito.api.config.parm.PACKAGE_ORDER_URL"))){
								orderInfo.setUrlOrderType(3);
							}else if(i == 1 
									&& StringUtils
									.isEmpty(ItvContext.getParm("cn.drarito.api.config.parm.SINGLE_ORDER_URL"))){
								orderInfo.setUrlOrderType(1);
							}else{
								orderInfo.setUrlOrderType(0);
							}
							
							orderInfo.setStatus(i);
						} else if ("OrderPrice".equals(localName)) {
							orderInfo.setOrderPrice(text);
						} else if ("UserPrice".equals(localName)) {
							orderInfo.setUserPrice(text);
						} else if ("Days".equals(localName)) {
							if (!StringUtils.isEmpty(text)) {
								// A non-numeric value throws NumberFormatException, which the
								// outer catch turns into code 6.
								orderInfo.setDays(Integer.valueOf(text));
							}
						} else if ("ExpirationTime".equals(localName)) {
							orderInfo.setExpirationTime(text);
						} else if ("Description".equals(localName)) {
							orderInfo.setDesc(text);
						} else if ("Currency".equals(localName)) {
							orderInfo.setCurrency(text);
						} else if ("ErrorCode".equals(localName)
								&& StringUtils.toInt(text) != 0) {
							code = StringUtils.toInt(text);
						}

					}
				}

				@Override
				public void startElement(String uri, String localName,
						String name, Attributes atts) throws SAXException {
					sb = new StringBuffer();
				}
			});

		} catch (Exception e) {
			// Any parse error sets code 6 and drops the partly filled result, which sends the
			// finally block down the failure branch.
			code = 6;
			 orderInfo = null;
		}finally{
			// Runs after both a clean parse and an error. A nonzero code still reports success
			// when orderInfo exists and a package-order URL is configured, with the type forced to
			// 3. Otherwise it fails with error 655 carrying the code.
			if (code != 0) {
				if(orderInfo != null && !StringUtils
						.isEmpty(ItvContext.getParm("cn.drarito.api.config.parm.PACKAGE_ORDER_URL"))){
					orderInfo.setUrlOrderType(3);
					getCallback().success(this);
				}else{
					ItvException e = ItvException.createException(
							655,
							getErrorHeader(), this.code);
					getCallback().failure(this, e);
				}
			} else {
				getCallback().success(this);
			}
		}
	}

	@Override
	public void onFailure(Throwable e) {
		// -1 marks a transport failure; serverCode is the HTTP status for HttpResponseException
		// and 1 for any other error.
		this.code = -1;
		int serverCode = 1;
		if (e instanceof HttpResponseException) {
			serverCode = ((HttpResponseException) e).getStatusCode();
		}
		ItvException itvE = ItvException.createException(
				651, 3, serverCode);
		getCallback().failure(this, itvE);

	}
}
