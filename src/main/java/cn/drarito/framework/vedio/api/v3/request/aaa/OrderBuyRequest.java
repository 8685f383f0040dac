/*
 * Orders a program through ProductOrderServices.ashx. getRequestBody builds an XML OrderProgram
 * command from the current user token and the program id of the OrderInfo, with a CheckNum derived
 * from both and an optional PlayType. The XML reply is read by a SAX handler that picks out
 * ErrorCode and ErrorMsg. Code 0 means success; anything else, including a parse error or a
 * missing ErrorCode, becomes an ItvException built from 655, 3 and the code, while transport
 * failures use 651 instead.
 */
package cn.drarito.framework.vedio.api.v3.request.aaa;

import android.content.Context;
import android.util.Xml;

import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.bean.OrderInfo;
import cn.drarito.framework.vedio.exception.ItvException;

import cz.msebera.android.httpclient.client.HttpResponseException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import cn.drarito.mobile.tv.utils.StringUtils;

/**
 * 订购请求
 */
public class OrderBuyRequest extends AbsAaaXmlRequest {

    private Context ctx = null;

    private OrderInfo orderInfo = null;

    /**
     * Stays -1 until a reply supplies ErrorCode, and becomes 6 after a parse error; getCode
     * returns it.
     */
    private int code = -1;

    private String errorMessage = null;

    /**
     * Written to the body only when it is above 0.
     */
    private int playType = 1;

    public OrderBuyRequest(Context ctx, OrderInfo orderInfo, int playType) {
        super();
        this.orderInfo = orderInfo;
        this.ctx = ctx;
        this.playType = playType;
    }

    /**
     * <pre>
     * 计算校验码：
     * CheckNum=
     * 用UserToken前3位ascii码相加之和，
     * 与ContentID的前8位acsii码相加的和
     * 再加上12315，计算结果即为校验码CheckNum，
     * 业务计算规则：（UserToken前3位+ContentID前8位）+12315
     * </pre>
     */
    private static int checkNum(String token, String gang_id) {
        // Needs at least 3 characters in token and 8 in gang_id, or charAt throws. Example: token
        // "abc" gives 97+98+99 = 294, id "00000001" gives 7×48+49 = 385, so CheckNum is
        // 294+385+12315 = 12994.
        int u1 = 0;
        int u2 = 0;
        int c = 0;
        for (int i = 0; i < 3; i++) {
            int u = (int) token.charAt(i);
            u1 += u;
        }
        for (int i = 0; i < 8; i++) {
            int c1 = (int) gang_id.charAt(i);
            u2 += c1;
        }

        c = u1 + u2 + 12315;
        return c;
    }

    public int getCode() {
        return code;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public RequestBody getRequestBody() {
        // The token and id feed both the XML elements and checkNum, so both must be long enough
        // for checkNum.
        String userToken = ItvContext.getToken();
        String gangID = orderInfo.getVedioInfo().getId();
        StringBuffer sb = new StringBuffer();

        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?> \n");
        sb.append("<Request>");

        // userToken
        sb.append("<UserToken>");
        sb.append(userToken);
        sb.append("</UserToken> \n");

        // 指令
        sb.append("<Cmd>OrderProgram</Cmd> \n");
        // 节目id
        sb.append("<ContentID>");
        sb.append(gangID);
        sb.append("</ContentID> \n");

        sb.append("<CheckNum>");
        sb.append(checkNum(userToken, gangID));
        sb.append("</CheckNum> \n");

        // 计费类型
        if (playType > 0) {
            sb.append("<PlayType>");
            sb.append(playType);
            sb.append("</PlayType> \n");
        }

        sb.append("</Request>");
        byte[] data = null;
        try {
            // UTF-8 is always supported by Java, so data is set here and the empty catch is not
            // reached.
            data = sb.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {

        }
        RequestBody body = RequestBody.create(MediaType.parse("multipart/form-data"), data);
        return body;
    }

    @Override
    public void onFailure(Throwable e) {
        code = -1;
        // An HTTP error keeps its status code in the exception; any other failure uses 1.
        ItvException itve = ItvException.createException(651, 3, e instanceof HttpResponseException ? ((HttpResponseException) e).getStatusCode() : 1);
        getCallback().failure(this, itve);
    }

    @Override
    public void onSuccess(ResponseBody responseBody) {
        String xml = null;
        try {
            // If reading fails, xml stays null and is still passed to the parser; a parse
            // exception then sets code 6.
            xml = responseBody.string();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        try {
            Xml.parse(xml, new DefaultHandler() {

                private StringBuffer textBuffer = new StringBuffer();

                @Override
                public void characters(char[] ch, int start, int length) throws SAXException {
                    textBuffer.append(new String(ch, start, length));
                }

                @Override
                public void endElement(String uri, String localName, String qName) throws SAXException {
                    // Reads the text gathered since the last start tag, so leaf elements such as
                    // ErrorCode and ErrorMsg carry only their own text; an empty value leaves code
                    // and errorMessage unchanged.
                    final String txt = textBuffer.toString().trim();
                    if (!StringUtils.isEmpty(txt)) {
                        if ("ErrorCode".equals(localName)) {
                            code = StringUtils.toInt(txt);
                        } else if ("ErrorMsg".equals(localName)) {
                            errorMessage = txt;
                        }
                    }
                }

                @Override
                public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
                    // Clearing the buffer here keeps one element's text from running into the
                    // next.
                    textBuffer = new StringBuffer();
                }

            });

        } catch (Exception e) {
            code = 6;
        } finally {
            // Runs after a parse and after a parse error alike, so every reply ends in exactly one
            // callback call.
            if (code == 0) {
                getCallback().success(this);
            } else {
                ItvException itve = ItvException.createException(655, 3, code);
                itve.setServerErrorMessage(errorMessage);
                getCallback().failure(this, itve);
            }

        }
    }

    @Override
    public String setPath() {
        return "ProductOrderServices.ashx";
    }

}
