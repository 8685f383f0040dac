package cn.drarito.mobile.tv.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import cn.drarito.framework.vedio.VideoSdk;
import cn.drarito.framework.vedio.api.v3.bean.LoginNode;
import cn.drarito.mobile.tv.R;

import config.AppConfig;

import java.util.List;

import app.dialog.AppPreferences;

/**
 * Shows the list of login nodes with a back button that delegates to the activity's back handling.
 * Selecting a node points the video SDK at that node's main login domain and stores the node's
 * region id in app preferences under AppConfig.REGION_ID_KEY.
 */
public class MultiLoginFragment extends Fragment {
    private List<LoginNode> nodes;
    private ListView nodeListView;
    private ImageView backImage;

    private void initView(View view) {
        nodeListView = view.findViewById(R.id.multinode_lv);
        backImage = view.findViewById(R.id.multi_node_back_img);
        backImage.setOnClickListener(v -> onBackClick(v));
        nodeListView.setOnItemClickListener((parent, view1, position, id) -> onNodeSelected(parent, view1, position, id));
    }

    private void onBackClick(View view) {
        getActivity().onBackPressed();
    }

    private void onNodeSelected(AdapterView<?> parent, View view1, int position, long id) {
        // The tapped position indexes nodes directly, so the list must be in the same order as the
        // rows shown.
        LoginNode loginNode = nodes.get(position);
        VideoSdk.setRootDomain(loginNode.getLoginDomainMain());

        AppPreferences.getInstance(getActivity()).saveStringSP(AppConfig.REGION_ID_KEY, loginNode.getRegionID());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = LayoutInflater.from(getActivity()).inflate(R.layout.multi_node_login, container, false);
        initView(view);
        return view;
    }

}
