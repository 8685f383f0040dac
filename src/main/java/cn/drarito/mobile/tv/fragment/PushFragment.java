/*
 * Shows three tiles that each open a push screen for pictures, music or video. onCreateView
 * registers this fragment as the click listener for all three tiles and stores the host activity.
 * onClick then uses that activity to start the screen that matches the tapped view's id.
 */
package cn.drarito.mobile.tv.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.activity.PushMusicActivity;
import cn.drarito.mobile.tv.activity.PushPictureActivity;
import cn.drarito.mobile.tv.activity.PushVideoActivity;

import app.dialog.SmartManager;

public class PushFragment extends Fragment implements View.OnClickListener {

	/**
	 * Host activity, stored in onCreateView and used by onClick to start activities. It is null
	 * before the view is created.
	 */
	private Context context;
	public static String FILE_PREFIX = "file://";

	/**
	 * Static shortcut to the SmartManager singleton.
	 */
	public static SmartManager getSmartManager() {
		return SmartManager.getInstance();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.relativeLayoutPicture) {
			Intent intent = new Intent(context, PushPictureActivity.class);
			context.startActivity(intent);
		} else if (v.getId() == R.id.relativeLayoutMusic) {
			Intent intent = new Intent(context, PushMusicActivity.class);
			context.startActivity(intent);
		} else if (v.getId() == R.id.relativeLayoutVedio) {
			Intent intent = new Intent(context, PushVideoActivity.class);
			context.startActivity(intent);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
		ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_push,
                container, false);
		root.findViewById(R.id.relativeLayoutPicture).setOnClickListener(this);
		root.findViewById(R.id.relativeLayoutMusic).setOnClickListener(this);
		root.findViewById(R.id.relativeLayoutVedio).setOnClickListener(this);

		context = getActivity();

		return root;
	}

	@Override
	public void onStart() {
		super.onStart();
	}
}
