/*
 * init stores the context and then fills five fields, one per update dialog, by calling this
 * class's own ViewFactory create methods. Each create method reads the context through text() and
 * builder(), so none of them works before init. Every AlertDialog goes through build(), which
 * gives it an overlay window when the context is not an Activity; the ProgressDialog repeats that
 * step itself. init and the getters lock on the instance, so a getter called on another thread
 * sees the fields init set. showExceptionView posts its work to the main-thread handler, while
 * showMainView calls show on the caller's thread.
 */
package update;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.net.ViewFactory;
import app.update.ui.ExceptionDialog;
import app.update.ui.FileViewHolder;
import app.update.ui.LoaderDialog;
import app.update.ui.LoadingDialog;
import app.update.ui.MainDialog;
import app.update.ui.TipsDialog;

import util.ResourceUtils;

/**
 * Builds and keeps the dialogs of the update flow (one of each) on the context given to init,
 * and shows them on the main thread.
 */
public class UpdateViews implements ViewFactory {
	/**
	 * Null until init; text(), builder() and every create method dereference it, so they need init
	 * to have run first.
	 */
	private Context context = null;
	/**
	 * Bound to the main looper whatever thread builds this object; it is shared with the loader,
	 * main and tips wrappers and is used by showExceptionView.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Only stored and returned here; nothing in this class reads it when building a dialog.
	 */
	private boolean negativeButtonHide = false;

	/**
	 * Each of these five is null before init and is replaced by a new instance on every init call.
	 */
	private LoaderDialog loaderView = null;
	private ExceptionDialog exceptionView = null;
	private LoadingDialog loadingView = null;
	private MainDialog mainView = null;
	private TipsDialog tipsView = null;

	/** Builds every dialog; call on the main thread (UpdateService.onCreate). */
	public synchronized void init(Context context) {
		this.context = context;
		// context must be assigned before this line, because every create call below reads it.
		loaderView = createDownloadView();
		exceptionView = createExceptionView();
		loadingView = createLoadingView();
		mainView = createMainView();
		tipsView = createTipsView();
	}

	private String text(String tag) {
		// Falls back to the tag itself when neither the app nor ResString has text for it, so a
		// missing string shows its name instead of null.
		return ResourceUtils.getResString(context, tag);
	}

	/** Outside an activity (the service) the dialogs need their own system window. */
	private AlertDialog build(AlertDialog.Builder builder) {
		AlertDialog dialog = builder.create();
		if (!(context instanceof Activity) && dialog.getWindow() != null) {
			// From API 26 (O) apps can no longer use TYPE_SYSTEM_ALERT and must use
			// TYPE_APPLICATION_OVERLAY; both types need the draw-over-other-apps permission.
			dialog.getWindow().setType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
					? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
					: WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		}
		return dialog;
	}

	private AlertDialog.Builder builder() {
		// One dark device theme for every AlertDialog here; the ProgressDialog in
		// createLoadingView uses the same theme.
		return new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
	}

	@Override
	public LoaderDialog createDownloadView() {
		// The horizontal style gives a bar with numeric progress instead of a spinner; the padding
		// values are in pixels.
		ProgressBar progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
		progressBar.setPadding(24, 24, 24, 24);
		// Not cancelable, so back presses and outside taps do not dismiss it; its buttons are
		// labelled through the wrapper below.
		AlertDialog dialog = build(builder()
				.setTitle(text("title_download"))
				.setMessage(text("content_connect_download"))
				.setView(progressBar)
				.setCancelable(false));
		LoaderDialog view = new LoaderDialog(handler);
		view.setLoaderDialog(dialog);
		view.setLoaderDialogButton(text("button_background_download"), text("button_cancel_download"));
		view.setProgressBar(progressBar);
		// The listener is read from UpdateManager.listenerHolder when this runs, that is during
		// init, and the view keeps that value.
		view.setOnDownloadListener(UpdateManager.listenerHolder.listener);
		return view;
	}

	@Override
	public ExceptionDialog createExceptionView() {
		ExceptionDialog view = new ExceptionDialog(context);
		// Built with an empty message; the text arrives later through show(message, showMain) in
		// showExceptionView.
		view.setExceptionDialog(build(builder().setTitle(text("title_tips")).setMessage("")));
		view.setExceptionDialogButton(text("button_positive_tips"));
		return view;
	}

	@Override
	public LoadingDialog createLoadingView() {
		// Built directly instead of through build(), so the overlay window step is repeated below.
		ProgressDialog dialog = new ProgressDialog(context, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
		dialog.setTitle(text("title_request"));
		dialog.setMessage(text("content_request"));
		// Indeterminate: there are no progress values, only a running indicator while the request
		// is in flight.
		dialog.setIndeterminate(true);
		if (!(context instanceof Activity) && dialog.getWindow() != null) {
			dialog.getWindow().setType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
					? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
					: WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		}
		LoadingDialog view = new LoadingDialog();
		view.setLoadingDialog(dialog);
		return view;
	}

	@Override
	public MainDialog createMainView() {
		MainDialog view = new MainDialog(context, handler);
		view.setMainDialog(build(builder().setTitle(text("title_main")).setMessage(text("content_main"))));
		// Three labels, for the positive, neutral and negative buttons in that order.
		view.setMainDialogButton(text("button_positive_main"), text("button_neutral_main"),
				text("button_negative_main"));
		return view;
	}

	@Override
	public FileViewHolder createOfflineItemListView() {
		// Not stored in a field: each call builds a fresh row of views and points the holder from
		// getInstance at them.
		FileViewHolder holder = FileViewHolder.getInstance();
		// Layout: an icon on the left, then a vertical column with the file name, path and date.
		LinearLayout row = new LinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setPadding(18, 12, 18, 12);
		ImageView imageView = new ImageView(context);
		LinearLayout texts = new LinearLayout(context);
		texts.setOrientation(LinearLayout.VERTICAL);
		TextView nameView = new TextView(context);
		TextView pathView = new TextView(context);
		TextView dateView = new TextView(context);
		texts.addView(nameView);
		texts.addView(pathView);
		texts.addView(dateView);
		row.addView(imageView);
		row.addView(texts);
		holder.setImageView(imageView);
		holder.setFileNameView(nameView);
		holder.setFilePathView(pathView);
		holder.setDateView(dateView);
		holder.setLayoutInflaterView(row);
		return holder;
	}

	@Override
	public TipsDialog createTipsView() {
		TextView descriptionView = new TextView(context);
		descriptionView.setPadding(24, 24, 24, 24);
		TipsDialog view = new TipsDialog(context, handler);
		view.setTipsDialog(build(builder().setTitle(text("title_tips")).setView(descriptionView)
				.setCancelable(false)));
		// The wrapper gets the TextView so it can put the description into the dialog body.
		view.setDescriptionView(descriptionView);
		view.setTipsDialogButton(text("button_positive_tips"), text("button_later_tips"));
		return view;
	}

	public synchronized LoaderDialog getLoaderView() {
		return loaderView;
	}

	public synchronized ExceptionDialog getExceptionView() {
		return exceptionView;
	}

	public synchronized LoadingDialog getRequestLoadingView() {
		return loadingView;
	}

	public synchronized MainDialog getMainView() {
		return mainView;
	}

	public synchronized TipsDialog getTipsView() {
		return tipsView;
	}

	public void showExceptionView(final String message, final boolean showMain) {
		// Read under the lock on the calling thread; if init has not run, nothing is posted and
		// the call does nothing.
		final ExceptionDialog view = getExceptionView();
		if (view == null) return;
		handler.post(new Runnable() {
			@Override
			public void run() {
				view.show(message, showMain);
			}
		});
	}

	public void showMainView() {
		MainDialog view = getMainView();
		// Unlike showExceptionView, nothing is posted here; show is called on whatever thread
		// calls this method.
		if (view != null) view.show();
	}

	public void setNegativeButtonHide(boolean hide) {
		this.negativeButtonHide = hide;
	}

	public boolean negativeButtonHide() {
		return negativeButtonHide;
	}
}
