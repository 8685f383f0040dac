/*
 * Confirmation dialog whose text is the is_use_3g string. OK asks PlayerActivity to restart the
 * video, and cancel finishes the activity. The views are looked up through the activity once it
 * has been created, not through the inflated view.
 */
package cn.drarito.mobile.tv.fragment.player;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.activity.PlayerActivity;

public class PRestartFragment extends Fragment implements
		View.OnClickListener{
	
	private Button okButton;
	private Button cancelButton;
	
	private void initButtons() {
		// These lookups search the activity's view hierarchy, so they run in onActivityCreated,
		// after this fragment's layout has been inflated and attached.
		TextView contentText = getActivity().findViewById(R.id.content_txt);
		contentText.setText(getActivity().getString(R.string.is_use_3g));
		
		okButton = getActivity().findViewById(R.id.btn_ok);
		cancelButton = getActivity().findViewById(R.id.btn_cancle);
		
		okButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initButtons();
	}

	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
		case R.id.btn_ok:
			// Both buttons do nothing unless the host is a PlayerActivity; in particular, cancel
			// finishes the activity only in that case.
			if(getActivity() == null || !(getActivity() instanceof PlayerActivity)){
				return;
			}
			PlayerActivity pcv = (PlayerActivity)getActivity();
			pcv.restartVideo();
			break;

		case R.id.btn_cancle:
			if(getActivity() == null || !(getActivity() instanceof PlayerActivity)){
				return;
			}
			getActivity().finish();
			break;
		}
	}
	
	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frag_dialog, null);
		
		return view;
	}
}
