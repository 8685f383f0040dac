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
import cn.drarito.mobile.tv.widget.ItvLoadingView;

import app.adapter.LoginNodeAdapter;

import java.util.List;

import app.dialog.AppPreferences;

import app.dialog2.CommonDialog;

/**
 * Another login-node screen using the same multi_node_login layout, with the back image handled
 * through this fragment's onClick. onItemClick reads the saved user name and password from
 * preferences, switches the video SDK root domain to the chosen node's main login domain and shows
 * the loading view.
 */
public class MultiNodeFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    private List<LoginNode> nodes;
    private ListView nodeListView;
    private ImageView backImage;

    private final CommonDialog helper = null;
    private final LoginNodeAdapter adapter = null;
    private ItvLoadingView loadingView;

    private void initView(View view) {
        backImage = view.findViewById(R.id.multi_node_back_img);
        loadingView = view.findViewById(R.id.nodeloadingView);
        nodeListView = view.findViewById(R.id.multinode_lv);
        backImage.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Any other clicked id is ignored.
        if (v.getId() == R.id.multi_node_back_img) {
            getActivity().onBackPressed();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.multi_node_login, container, false);
        initView(view);

        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        AppPreferences.getInstance(getActivity()).getStringSP("user_name", "");
        AppPreferences.getInstance(getActivity()).getStringSP("pass_word", "");
        // The position indexes nodes directly, so the node order must match the rows shown.
        VideoSdk.setRootDomain(nodes.get(position).getLoginDomainMain());
        // The loading indicator is shown once the root domain has been switched.
        loadingView.setVisibility(View.VISIBLE);
    }

}
