/*
 * Turns taps on the remote-control keyboard screen into messages for the hosting
 * RemoteControlActivity, which must be that activity type because every send casts to it. A single
 * listener is attached to all seven buttons and branches on the tapped view's id. The direction,
 * OK and back buttons send a key code. The send button hides the soft keyboard and sends the typed
 * text. onCreateView focuses the text field and asks for the soft keyboard as soon as the screen
 * is built.
 */
package cn.drarito.mobile.tv.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.activity.RemoteControlActivity;

import data.Constants.RemoteKeyCode;

public class KeyboardFragment extends Fragment {
    private EditText sendEditText;
    /**
     * Shared by every button wired in onCreateView; an id that matches none of the branches does
     * nothing.
     */
    public View.OnClickListener sendClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.remote_keyboard_send_btn) {//发送输入的文字
                // peekDecorView can return null before the window has a decor view, and in that
                // case hiding the keyboard is skipped.
                View decorView = getActivity().getWindow().peekDecorView();
                if (decorView != null) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(decorView.getWindowToken(), 0);
                }

                // Empty input sends nothing; after sending, the field is cleared so a second tap
                // does not resend the same text.
                if (!TextUtils.isEmpty(sendEditText.getText())) {//将输入文字发出去
                    pushTextMessage(sendEditText.getText().toString());
                    sendEditText.setText("");
                }
            } else if (v.getId() == R.id.remote_keyboard_left_btn) {//左
                pushKeyCode(RemoteKeyCode.LEFT);

            } else if (v.getId() == R.id.remote_keyboard_up_btn) {//上
                pushKeyCode(RemoteKeyCode.UP);

            } else if (v.getId() == R.id.remote_keyboard_right_btn) {//右
                pushKeyCode(RemoteKeyCode.RIGHT);

            } else if (v.getId() == R.id.remote_keyboard_ok_btn) {//确定
                pushKeyCode(RemoteKeyCode.OK);

            } else if (v.getId() == R.id.remote_keyboard_down_btn) {//下
                pushKeyCode(RemoteKeyCode.DOWN);

            } else if (v.getId() == R.id.remote_keyboard_back_btn) {//返回键
                pushKeyCode(RemoteKeyCode.BACK);

            }

        }
    };

    /**
     * Sends the key constant as its decimal string, tagged with message type 1.
     */
    private void pushKeyCode(int keyCode) {
        RemoteControlActivity mainActivity = (RemoteControlActivity) getActivity();
        mainActivity.push(1, String.valueOf(keyCode));
    }

    /**
     * Sends the raw typed text, tagged with message type 3, which sets it apart from key codes.
     */
    private void pushTextMessage(String msg) {
        RemoteControlActivity mainActivity = (RemoteControlActivity) getActivity();
        mainActivity.push(3, msg);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_keyboard, container, false);
        sendEditText = view.findViewById(R.id.remote_keyboard_send_etxt);
        // Focus is taken before the keyboard is requested so that the soft input is directed at
        // this field.
        sendEditText.requestFocus();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.showSoftInput(sendEditText, 2);
        // A forced toggle is issued in addition to showSoftInput, so the keyboard also appears
        // when the first request has no effect.
        imm.toggleSoftInput(2, 1);

        View sendBtn = view.findViewById(R.id.remote_keyboard_send_btn);
        sendBtn.setOnClickListener(sendClickListener);

        View left = view.findViewById(R.id.remote_keyboard_left_btn);
        left.setOnClickListener(sendClickListener);
        View up = view.findViewById(R.id.remote_keyboard_up_btn);
        up.setOnClickListener(sendClickListener);
        View right = view.findViewById(R.id.remote_keyboard_right_btn);
        right.setOnClickListener(sendClickListener);
        View ok = view.findViewById(R.id.remote_keyboard_ok_btn);
        ok.setOnClickListener(sendClickListener);
        View down = view.findViewById(R.id.remote_keyboard_down_btn);
        down.setOnClickListener(sendClickListener);
        View back = view.findViewById(R.id.remote_keyboard_back_btn);
        back.setOnClickListener(sendClickListener);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

}
