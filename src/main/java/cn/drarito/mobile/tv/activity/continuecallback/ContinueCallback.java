/*
 * Decides whether playback resumes from a saved bookmark by calling yes() or no() on the
 * IUserActionHandler passed in. isCodVedioContinue answers yes at once, while isVedioContinue
 * chooses by the ContinueType fixed at construction. It either answers directly, or shows a
 * two-button dialog whose buttons answer the handler and then report the choice to the
 * UserActionCallback. The handler is held in a field between isVedioContinue and the later button
 * click, so a click answers the handler from the most recent call.
 */
package cn.drarito.mobile.tv.activity.continuecallback;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import cn.drarito.framework.base.util.Logger;
import cn.drarito.framework.vedio.api.v3.bean.CodHistoryInfo;
import cn.drarito.framework.vedio.api.v3.bean.VedioDetailInfo;
import cn.drarito.framework.vedio.api.v3.bean.ViewHistoryInfo;
import cn.drarito.framework.vedio.player.manager.callback.IContinueCallback;
import cn.drarito.framework.vedio.player.manager.callback.IUserActionHandler;
import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.utils.StringUtils;

import app.dialog.DialogHelper;

import app.dialog2.CommonDialog;

public class ContinueCallback implements IContinueCallback {

    private static final long serialVersionUID = 1L;
    private ContinueType type;
    private Context context;
    private IUserActionHandler handler;
    /**
     * Static, so a dialog opened by one instance is cancelled when any instance opens the next
     * one; only one such dialog is tracked at a time.
     */
    private static AlertDialog dialog;
    /**
     * Told CONTINUE or NOCONTINUE only after a dialog button is pressed; the direct branches of
     * isVedioContinue never call it.
     */
    private UserActionCallback callback;


    public ContinueCallback(Context context, ContinueType type,UserActionCallback callback) {
        this.context = context;
        this.type = type;
        this.callback = callback;
    }

    /**
     * SHOWCONFIMCONTINUE asks the user, but only when the history holds a bookmark above zero;
     * otherwise isVedioContinue answers no without a dialog.
     */
    public static enum ContinueType {
        CONTINUE,
        NOCONTINUE,
        SHOWCONFIMCONTINUE
    }

    public interface UserActionCallback{
        void UserAction(ContinueType type);
    }

    public String getDesText(VedioDetailInfo vedioDetailInfo,
                             int bookMarkIndex, int bookMark) {
        // The message is the last-play label, three spaces, then the bookmark formatted by
        // StringUtils.formatSeekbarTime; only bookMark affects the result.
        String desText = context.getString(R.string.play_continue_lastplay)
                + "   "
                + StringUtils.formatSeekbarTime(Integer.valueOf(bookMark));
        return desText;
    }

    /**
     * 是否继续回调 ,直接运行
     */
    @Override
    public void isCodVedioContinue(CodHistoryInfo codHistoryInfo,
                                   IUserActionHandler userActionHandler) {
        // 无任何交互动作
        userActionHandler.yes();
    }

    /**
     * 是否继续回调,通知用户选择，再动作
     */
    @Override
    public void isVedioContinue(ViewHistoryInfo viewHistoryInfo,
                                IUserActionHandler userActionHandler) {
        // Stored so the anonymous button listeners, which run after this method returns, reach the
        // same handler.
        handler = userActionHandler;
        String desText;

        VedioDetailInfo vedioDetailInfo = viewHistoryInfo.getVideoInfo();
        int bookMarkIndex = viewHistoryInfo.getBookmarkIndex();
        int bookMark = viewHistoryInfo.getBookmark();
        desText = getDesText(vedioDetailInfo, bookMarkIndex, bookMark);

        // Example: SHOWCONFIMCONTINUE with bookmark 0 skips the dialog, matches neither NOCONTINUE
        // nor CONTINUE, and ends in the final else answering no.
        if (ContinueType.SHOWCONFIMCONTINUE == type && bookMark > 0) {
            if (dialog != null) {
                dialog.cancel();
            }
            Logger.i("ContinueCallback", "show dialog");
            dialog = DialogHelper.createAlertDialog(context,
                    context.getString(R.string.dialog_continue),
                    context.getString(R.string.dialog_restart),
                    new CommonDialog.ButtonListener() {

                        @Override
                        public void leftBtnClick(DialogInterface dia) {
                            // The left button resumes: the handler gets yes before the dialog
                            // closes, then the callback hears CONTINUE; the right button mirrors
                            // this with no and NOCONTINUE.
                            handler.yes();
                            dia.cancel();
                            callback.UserAction(ContinueType.CONTINUE);
                        }

                        @Override
                        public void rightBtnClick(DialogInterface dia) {
                            handler.no();
                            dia.cancel();
                            callback.UserAction(ContinueType.NOCONTINUE);
                        }
                    });
            dialog.setMessage(desText);
            dialog.show();


        } else if (ContinueType.NOCONTINUE == type) {
            handler.no();

        } else if (ContinueType.CONTINUE == type) {
            handler.yes();

        } else {
            // Reached for SHOWCONFIMCONTINUE without a positive bookmark, and for a null type.
            handler.no();
        }
    }

}
