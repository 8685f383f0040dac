/*
 * Changes the user's password by posting an XML command to UserAccountServices.ashx and reading
 * back the ErrorCode element. The constructor 3DES-encrypts both passwords with a constant key,
 * and the fields hold only the encrypted forms; getNewPassword() decrypts the stored new password
 * with the same key. The request XML carries the current user token from ItvContext. onSuccess
 * parses the reply with a SAX handler that stores the error code and reports success, or reports
 * failure when no code is found or parsing throws.
 */
package cn.drarito.framework.vedio.api.v3.request.aaa;

import android.content.Context;
import android.util.Xml;

import cn.drarito.framework.vedio.api.v3.ItvContext;

import crypto.TripleDesCodec;

import java.io.UnsupportedEncodingException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import cn.drarito.mobile.tv.utils.StringUtils;

public class ChangePasswordRequest extends AbsAaaXmlRequest {

    private String originalPassword;
    private String newPassword;
    private String errorCode;
    private Context ctx;

    public ChangePasswordRequest(Context ctx, String originalPwd, String newPwd) {
        this.ctx = ctx;
        this.originalPassword = desPassword(originalPwd);
        this.newPassword = desPassword(newPwd);
    }

    private static final String key = "CHANGE_ME_24_BYTE_DESKEY";

    private String desPassword(String password) {
        return TripleDesCodec.encodeECB(key, password);
    }

    @Override
    public String setPath() {
        return "UserAccountServices.ashx";
    }

    /**
     * Returns -1 until a reply with a non-empty ErrorCode has been parsed; after that it returns
     * the code as an integer, so "0" gives 0.
     */
    public int getErrorCode() {
        if (!StringUtils.isEmpty(errorCode)) {
            return Integer.valueOf(errorCode);
        }
        return -1;
    }

    public String getNewPassword() {
        return TripleDesCodec.decodeECB(key, newPassword);
    }

    /**
     * The body is a fixed Request document holding the token and the two encrypted passwords,
     * encoded as UTF-8 and sent with the multipart/form-data media type.
     */
    @Override
    public RequestBody getRequestBody() {
        StringBuffer requestXml = new StringBuffer();
        requestXml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?> \n");
        requestXml.append("<Request> \n");
        requestXml.append("<UserToken>").append(ItvContext.getToken()).append("</UserToken> \n");
        requestXml.append("<OriginalPassword>").append(originalPassword).append("</OriginalPassword> \n");
        requestXml.append("<NewPassword>").append(newPassword).append("</NewPassword> \n");
        requestXml.append("<Cmd>ChangePassword</Cmd> \n");
        requestXml.append("</Request>");
        byte[] bytes = null;
			try {
				bytes = requestXml.toString().getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {}
        return RequestBody.create(MediaType.parse("multipart/form-data"), bytes);
    }

    @Override
    public void onFailure(Throwable e) {
        getCallback().failure(this, e);
    }

    @Override
    public void onSuccess(String requestXml) {
        try {
            Xml.parse(requestXml, new DefaultHandler() {

                private StringBuffer value = new StringBuffer();

                @Override
                public void endElement(String uri, String localName, String name) throws SAXException {

                    // Text is collected per element by characters() and reset in startElement(),
                    // so txt holds only the text since the last opening tag.
                    String txt = value.toString().trim();
                    if (!StringUtils.isEmpty(txt)) {

                        // Success is reported as soon as a non-empty ErrorCode element closes,
                        // whatever its value; the caller reads getErrorCode() to learn the result.
                        if (("ErrorCode").equals(localName)) {
                            errorCode = txt;
                            getCallback().success(ChangePasswordRequest.this);
                        }
                    }
                }

                @Override
                public void startElement(String uri, String localName, String name,
                                         Attributes attributes) throws SAXException {
                    value = new StringBuffer();
                }

                @Override
                public void characters(char[] ch, int start, int length) throws SAXException {
                    value.append(new String(ch, start, length));
                }
            });
            // Handles a reply without an ErrorCode element by reporting failure instead of
            // success.
            if (StringUtils.isEmpty(errorCode)) {
                getCallback().failure(this, new SAXException("ErrorCode missing in response"));
            }

        } catch (SAXException e) {
            getCallback().failure(this, e);
        }
    }

}
