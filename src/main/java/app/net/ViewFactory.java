/*
 * Supplies the dialogs and view holder used by the update UI, with one creator for each view:
 * download, exception, loading, main and tips dialogs, and an offline item list holder.
 */
package app.net;

import app.update.ui.ExceptionDialog;
import app.update.ui.FileViewHolder;
import app.update.ui.LoaderDialog;
import app.update.ui.LoadingDialog;
import app.update.ui.MainDialog;
import app.update.ui.TipsDialog;

public interface ViewFactory {
    LoaderDialog createDownloadView();

    ExceptionDialog createExceptionView();

    LoadingDialog createLoadingView();

    MainDialog createMainView();

    FileViewHolder createOfflineItemListView();

    TipsDialog createTipsView();
}
