package cn.drarito.mobile.tv.fragment.player;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import java.util.HashMap;

import app.util2.UrlUtils;
import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.bean.VedioBaseInfo;
import cn.drarito.framework.vedio.player.manager.VedioManager;
import cn.drarito.mobile.tv.activity.PlayerActivity;
import cn.drarito.mobile.tv.utils.StringUtils;

/**
 * Opened by PlayerActivity.share in place of the controller. It offers the playing programme's
 * link to the system share chooser, and on return to the player it brings the controller back.
 */
public class ShareFragment extends Fragment {

	/**
	 * Set once the chooser has been opened, so coming back to the player restores the controller
	 * instead of opening the chooser again.
	 */
	private boolean chooserShown = false;

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		// No panel of its own: the chooser is the whole interface.
		return new FrameLayout(inflater.getContext());
	}

	@Override
	public void onResume() {
		super.onResume();
		if (chooserShown) {
			showController();
			return;
		}
		VedioBaseInfo info = VedioManager.getInstance().getPlayInfo();
		// As on the detail page: the link is the WAP_URL parameter with the programme's id added.
		String shareUrl = ItvContext.getParm("cn.drarito.api.config.param.WAP_URL");
		if (info == null || StringUtils.isEmpty(shareUrl)) {
			showController();
			return;
		}
		HashMap<String, String> params = new HashMap<>();
		params.put("id", info.getId());
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, info.getName());
		intent.putExtra(Intent.EXTRA_TEXT, UrlUtils.setParam(shareUrl, params));
		chooserShown = true;
		startActivity(Intent.createChooser(intent, null));
	}

	private void showController() {
		// getActivity() is null once detached, so the call is skipped.
		PlayerActivity activity = (PlayerActivity) getActivity();
		if (activity != null) {
			activity.onController(true);
		}
	}
}
