/*
 * Turns an upgrade server response into a JSONObject. format reads the whole body as UTF-8,
 * base64-decodes it, parses the JSON and runs checkStatus. checkStatus rejects a null or empty
 * object and the status codes -1, -2 and -3. Every failure on the way reaches the caller as a
 * BisException with the message package_info_request_fail.
 */
package app.upgrade;

import cn.drarito.update.enums.ExceptionEnum;
import cn.drarito.update.exception.BisException;
import cn.drarito.update.tool.CipherTool;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;

import format.ResponseFormat;

import util.EventDispatcher;

import java.io.InputStreamReader;

import cn.drarito.framework.base.util.Logger;

import org.json.JSONObject;

public class UpgradeResponseParser implements ResponseFormat {
 	private static final String TAG= "itvUpgrade";

 	public void checkStatus(JSONObject jStatus) throws BisException {
 		int status = -100;
 		if (null == jStatus || jStatus.length() <= 0) {
 			Logger.w(TAG, "JSONObject Is Null");
 			throw new BisException(ExceptionEnum.ExcBis,
 					"package_info_request_fail");
 		}
 		// optInt yields 0 when status is absent or not numeric, so such a response falls to the
 		// default branch; the initial -100 is always overwritten.
 		status = jStatus.optInt("status");
 		/*判断status是否合法，服务器返回的异常code。
 		 * -1表示 params_null"请求参数为空"
 		 * -2表示"package_not_found"，没有此应用
 		 */
 		switch (status) {
 			case -1:
 				Logger.w(TAG, "status : " + String.valueOf(status) + "------ "
 						+ "params_null");
 				throw new BisException(ExceptionEnum.ExcBis,
 						"package_info_request_fail");
 			case -2:
 				Logger.w(TAG, "status : " + String.valueOf(status) + "------ "
 						+ "package_not_found");
				throw new BisException(ExceptionEnum.ExcBis,
						"package_info_request_fail");
 			case -3:
 				Logger.w(TAG, "status : " + String.valueOf(status) + "------ "
 						+ "package_not_found");
				throw new BisException(ExceptionEnum.ExcBis,
						"package_info_request_fail");
 			// Any other value, including zero and positive values, is accepted and only logged.
 			default:
 				Logger.d(TAG, "get status from server is : "
 						+ String.valueOf(status));
 		}
 	}

    @Override
    public <T> T format(HttpResponse response) throws  BisException {
        InputStreamReader n_ = null;
        StringBuffer res = new StringBuffer();
        try {
            JSONObject jStatus = null;
            char[] by = new char[1024];
            int len = -1;
            HttpEntity resEntity = response.getEntity();
            n_ = new InputStreamReader(resEntity.getContent(), "UTF-8");
            // Reads up to 1024 characters per pass until the reader returns -1 at end of stream.
            while ((len=n_.read(by))>0) {
                res.append(by, 0, len);
            }
            String unCipherText = res.toString();
            Logger.d(TAG, "response data on base64 : " + unCipherText);
            unCipherText = CipherTool.base64decode(unCipherText);
            Logger.d(TAG, "response data : " + unCipherText);
            jStatus = new JSONObject(unCipherText);
            checkStatus(jStatus);
            // Unchecked cast: the caller must expect a JSONObject, or a ClassCastException
            // surfaces at the call site.
            return (T) jStatus;
        } catch (Exception e) {
            Logger.e(TAG, e.getMessage());
            e.printStackTrace();
            // This also catches the BisException from checkStatus and rethrows a new one with the
            // same message, so only the log shows which status failed.
            throw new BisException(ExceptionEnum.ExcBis,
                    "package_info_request_fail");
        } finally {
            // Runs on every path, and passes null when the reader was never created.
            EventDispatcher.dispatch(TAG, n_);
        }

    }



}
