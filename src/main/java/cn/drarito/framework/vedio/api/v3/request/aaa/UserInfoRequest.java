/*
 * Posts a GetUserInfo XML command carrying the current token, then SAX-parses the reply into a
 * UserInfo. getUserInfo returns null before any reply and after a failed parse.
 */
package cn.drarito.framework.vedio.api.v3.request.aaa;

import android.content.Context;
import android.util.Xml;

import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.bean.UserInfo;

import java.io.UnsupportedEncodingException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import cn.drarito.mobile.tv.utils.StringUtils;

public class UserInfoRequest extends AbsAaaXmlRequest {

    private Context ctx;
    private UserInfo userInfo;

    public UserInfoRequest(Context ctx) {
        this.ctx = ctx;
    }

    @Override
    public void onSuccess(String response) {
        try {
            userInfo = new UserInfo();
            Xml.parse(response, new DefaultHandler() {
                // Reset at every start tag, so the text read at an end tag covers only what came
                // after the latest start tag.
                private StringBuffer textBuffer = new StringBuffer();

                @Override
                public void characters(char[] ch, int start, int length) throws SAXException {
                    textBuffer.append(new String(ch, start, length));
                }

                @Override
                public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
                    textBuffer = new StringBuffer();
                }

                @Override
                public void endElement(String uri, String localName, String qName) throws SAXException {
                    String text = textBuffer.toString().trim();
                    // Elements whose text is empty after trimming are skipped, so their fields
                    // keep the values they had before.
                    if (StringUtils.isEmpty(text))
                        return;
                    if ("UserId".equals(localName)) {
                        userInfo.setUserId(text);
                    } else if ("UserName".equals(localName)) {
                        userInfo.setUserName(text);
                    } else if ("StbNum".equals(localName)) {
                        userInfo.setStbNum(text);
                    } else if ("MobilePhone".equals(localName)) {
                        userInfo.setMobilePhone(text);
                    } else if ("HomePhone".equals(localName)) {
                        userInfo.setHomePhone(text);
                    } else if ("Email".equals(localName)) {
                        userInfo.setEmail(text);
                    } else if ("ZipCode".equals(localName)) {
                        userInfo.setZipCode(text);
                    } else if ("Address".equals(localName)) {
                        userInfo.setAddress(text);
                    } else if ("ErrorCode".equals(localName) && StringUtils.toInt(text) != 0) {
                        throw new SAXException("ErrorCode : " + text);
                    }
                }
            });
            getCallback().success(this);
        } catch (SAXException e) {
            userInfo = null;
            getCallback().failure(this, e);
        }
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    @Override
    public void onFailure(Throwable error) {
        getCallback().failure(this, error);
    }

    @Override
    public RequestBody getRequestBody() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?> \n");
        buffer.append("<Request> \n");
        // The token is read from ItvContext, which StbLogin fills only after a successful login
        // with syncing on.
        buffer.append("<UserToken>").append(ItvContext.getToken()).append("</UserToken> \n");
        buffer.append("<Cmd>GetUserInfo</Cmd> \n");
        buffer.append("</Request>");
        byte[] bytes = null;
        try {
            // UTF-8 is always supported in Java, so the catch never leaves bytes null.
            bytes = buffer.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        return RequestBody.create(MediaType.parse("multipart/form-data"), bytes);
    }

    @Override
    public String setPath() {
        return "UserAccountServices.ashx";
    }
}
