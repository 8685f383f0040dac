/*
 * Inflates the mouse-mode layout and attaches no behavior of its own.
 */
package cn.drarito.mobile.tv.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import cn.drarito.mobile.tv.R;

public class MouseFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_mouse, container, false);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
    }
}
