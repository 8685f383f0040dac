/*
 * Shows a phone-side TV remote: onCreateView inflates the button pad and hands every button to one
 * shared click listener, which turns the button's id into a RemoteKeyCode constant or the "epg"
 * command. Both paths go through the static senders into the private push methods, which forward
 * text to the hosting RemoteControlActivity, tagged 1 for key codes and 2 for commands. Power
 * needs a confirmation dialog first. Config flags decide whether the power button and the embedded
 * voice panel appear.
 */
package cn.drarito.mobile.tv.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import cn.drarito.framework.vedio.api.v3.bean.VedioDetailInfo;
import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.activity.RemoteControlActivity;

import java.util.List;

import app.dialog.ChannelListManager;
import app.dialog2.CommonDialog;
import data.Constants.RemoteKeyCode;
import config.AppConfig;

/**
 * Implements ChannelListCallback, but both callback methods below have empty bodies.
 */
public class RemoteFragment extends Fragment implements ChannelListManager.ChannelListCallback {

    /**
     * One listener serves every button and compares v.getId() against each id in turn, so a new
     * button needs both a branch here and a setOnClickListener call in onCreateView; a click from
     * an id with no branch does nothing.
     */
    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (v.getId() == R.id.remote_home_btn) {
                sendKeyCode(RemoteFragment.this, RemoteKeyCode.HOME);
            } else if (v.getId() == R.id.remote_up_btn) {
                sendKeyCode(RemoteFragment.this, RemoteKeyCode.UP);
            } else if (v.getId() == R.id.remote_power_btn) {

                // Power is not sent straight away: the dialog's left button sends POWER and then
                // closes, and the right button only closes, so the key goes out only after the
                // user confirms.
                CommonDialog commonDialog = new CommonDialog(getActivity(), new CommonDialog.ButtonListener() {
                    @Override
                    public void rightBtnClick(DialogInterface dialog) {
                        dialog.cancel();
                    }

                    @Override
                    public void leftBtnClick(DialogInterface dialog) {
                        sendKeyCode(RemoteFragment.this, RemoteKeyCode.POWER);
                        dialog.cancel();
                    }
                });
                commonDialog.setContentText(getActivity().getString(R.string.remote_control_power_tip_txt));
                commonDialog.show();

            } else if (v.getId() == R.id.remote_left_btn) {
                sendKeyCode(RemoteFragment.this, RemoteKeyCode.LEFT);
            } else if (v.getId() == R.id.remote_ok_btn) {
                sendKeyCode(RemoteFragment.this, RemoteKeyCode.OK);
            } else if (v.getId() == R.id.remote_right_btn) {
                sendKeyCode(RemoteFragment.this, RemoteKeyCode.RIGHT);
            } else if (v.getId() == R.id.remote_down_btn) {
                sendKeyCode(RemoteFragment.this, RemoteKeyCode.DOWN);
            } else if (v.getId() == R.id.remote_volup_btn) {
                sendKeyCode(RemoteFragment.this, RemoteKeyCode.VOLUME_UP);
            } else if (v.getId() == R.id.remote_back_btn) {
                sendKeyCode(RemoteFragment.this, RemoteKeyCode.BACK);
            } else if (v.getId() == R.id.remote_channelup_btn) {
                sendKeyCode(RemoteFragment.this, RemoteKeyCode.CHANNEL_UP);
            } else if (v.getId() == R.id.remote_epg_btn) {
                // EPG has no key code here and goes out as the text command "epg", which reaches
                // the activity tagged 2 instead of 1.
                sendCommand(RemoteFragment.this, "epg");
            } else if (v.getId() == R.id.remote_voldown_btn) {
                sendKeyCode(RemoteFragment.this, RemoteKeyCode.VOLUME_DOWN);
            } else if (v.getId() == R.id.remote_menu_btn) {
                sendKeyCode(RemoteFragment.this, RemoteKeyCode.MENU);
            } else if (v.getId() == R.id.remote_channeldown_btn) {
                sendKeyCode(RemoteFragment.this, RemoteKeyCode.CHANNEL_DOWN);
            } else if (v.getId() == R.id.remote_num1_btn) {
                sendKeyCode(RemoteFragment.this, RemoteKeyCode.NUM_1);
            } else if (v.getId() == R.id.remote_num2_btn) {
                sendKeyCode(RemoteFragment.this, RemoteKeyCode.NUM_2);
            } else if (v.getId() == R.id.remote_num3_btn) {
                sendKeyCode(RemoteFragment.this, RemoteKeyCode.NUM_3);
            } else if (v.getId() == R.id.remote_num4_btn) {
                sendKeyCode(RemoteFragment.this, RemoteKeyCode.NUM_4);
            } else if (v.getId() == R.id.remote_num5_btn) {
                sendKeyCode(RemoteFragment.this, RemoteKeyCode.NUM_5);
            } else if (v.getId() == R.id.remote_num6_btn) {
                sendKeyCode(RemoteFragment.this, RemoteKeyCode.NUM_6);
            } else if (v.getId() == R.id.remote_num7_btn) {
                sendKeyCode(RemoteFragment.this, RemoteKeyCode.NUM_7);
            } else if (v.getId() == R.id.remote_num8_btn) {
                sendKeyCode(RemoteFragment.this, RemoteKeyCode.NUM_8);
            } else if (v.getId() == R.id.remote_num9_btn) {
                sendKeyCode(RemoteFragment.this, RemoteKeyCode.NUM_9);
            } else if (v.getId() == R.id.remote_numdot_btn) {
                sendKeyCode(RemoteFragment.this, RemoteKeyCode.NUM_DOT);
            } else if (v.getId() == R.id.remote_num0_btn) {
                sendKeyCode(RemoteFragment.this, RemoteKeyCode.NUM_0);
            } else if (v.getId() == R.id.remote_numdel_btn) {
                sendKeyCode(RemoteFragment.this, RemoteKeyCode.NUM_DEL);
            }

        }
    };

    /**
     * The static entry points take the fragment explicitly so the anonymous listener can pass
     * RemoteFragment.this; they only delegate to the private instance methods.
     */
    public static void sendKeyCode(RemoteFragment activity, int keyCode) {
        activity.pushKeyCode(keyCode);
    }

    public static void sendCommand(RemoteFragment activity, String commond) {
        activity.pushCommand(commond);
    }

    /**
     * Turns the int into its decimal text, so a key code of 24 would be sent as "24" with tag 1.
     * The cast requires the host activity to be a RemoteControlActivity, otherwise it throws
     * ClassCastException, and getActivity() returns null once the fragment is detached.
     */
    private void pushKeyCode(int keyCode) {
        ((RemoteControlActivity) getActivity()).push(1, String.valueOf(keyCode));
    }

    /**
     * Same path as pushKeyCode but with tag 2; String.valueOf passes a non-null command through
     * unchanged and turns null into the text "null".
     */
    private void pushCommand(String command) {
        ((RemoteControlActivity) getActivity()).push(2, String.valueOf(command));
    }


    // 音频输入部分
    private void replaceVoiceFragment(Fragment fragment) {
        // Uses the child fragment manager so the voice panel is tied to this fragment's lifecycle;
        // replace removes whatever the container already holds, and commit only schedules the
        // change rather than running it at once.
        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.remote_voice_fragmenet, fragment);
        fragmentTransaction.commit();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated with attachToRoot false because the fragment manager attaches the returned view
        // itself.
        ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.fragment_remote, container, false);

        // Each id below must exist in fragment_remote, because findViewById returns null for a
        // missing id and the chained call would then throw.
        layout.findViewById(R.id.remote_home_btn).setOnClickListener(clickListener);
        layout.findViewById(R.id.remote_up_btn).setOnClickListener(clickListener);
        layout.findViewById(R.id.remote_power_btn).setOnClickListener(clickListener);
        layout.findViewById(R.id.remote_left_btn).setOnClickListener(clickListener);
        layout.findViewById(R.id.remote_ok_btn).setOnClickListener(clickListener);
        layout.findViewById(R.id.remote_right_btn).setOnClickListener(clickListener);
        layout.findViewById(R.id.remote_down_btn).setOnClickListener(clickListener);
        layout.findViewById(R.id.remote_volup_btn).setOnClickListener(clickListener);

        layout.findViewById(R.id.remote_back_btn).setOnClickListener(clickListener);
        layout.findViewById(R.id.remote_channelup_btn).setOnClickListener(clickListener);
        layout.findViewById(R.id.remote_epg_btn).setOnClickListener(clickListener);

        layout.findViewById(R.id.remote_voldown_btn).setOnClickListener(clickListener);
        layout.findViewById(R.id.remote_menu_btn).setOnClickListener(clickListener);
        layout.findViewById(R.id.remote_channeldown_btn).setOnClickListener(clickListener);

        layout.findViewById(R.id.remote_num1_btn).setOnClickListener(clickListener);
        layout.findViewById(R.id.remote_num2_btn).setOnClickListener(clickListener);
        layout.findViewById(R.id.remote_num3_btn).setOnClickListener(clickListener);
        layout.findViewById(R.id.remote_num4_btn).setOnClickListener(clickListener);
        layout.findViewById(R.id.remote_num5_btn).setOnClickListener(clickListener);
        layout.findViewById(R.id.remote_num6_btn).setOnClickListener(clickListener);
        layout.findViewById(R.id.remote_num7_btn).setOnClickListener(clickListener);
        layout.findViewById(R.id.remote_num8_btn).setOnClickListener(clickListener);
        layout.findViewById(R.id.remote_num9_btn).setOnClickListener(clickListener);
        layout.findViewById(R.id.remote_numdot_btn).setOnClickListener(clickListener);
        layout.findViewById(R.id.remote_num0_btn).setOnClickListener(clickListener);
        layout.findViewById(R.id.remote_numdel_btn).setOnClickListener(clickListener);



        // The voice panel is shown only when HIDE_VOICE is false and SHOW_VOICE is true; in every
        // other combination the container keeps the visibility the layout gives it and no child
        // fragment is added.
        if (!AppConfig.HIDE_VOICE && AppConfig.SHOW_VOICE) {
            layout.findViewById(R.id.remote_voice_fragmenet).setVisibility(View.VISIBLE);
            // 语音输入部分
            Fragment helloFragment = Fragment.instantiate(getActivity(), VoiceFragment.class.getName());
            replaceVoiceFragment(helloFragment);
        }

        // The power button was already wired above, so this only decides whether it appears; GONE
        // also frees its space in the layout.
        if (AppConfig.remoteControlShutdown) {
            layout.findViewById(R.id.remote_power_btn).setVisibility(View.VISIBLE);
        } else {
            layout.findViewById(R.id.remote_power_btn).setVisibility(View.GONE);
        }


        // Starts loading the channel list with a null argument, so no callback from this fragment
        // is handed over here.
        ChannelListManager.getInstance().load(null);

        return layout;
    }


    @Override
    public void onStart() {
        super.onStart();
    }


    /**
     * Load results and errors are ignored here, since both callback bodies are empty.
     */
    @Override
    public void success(List<VedioDetailInfo> infos) {

    }

    @Override
    public void failure(Throwable ex) {

    }
}
