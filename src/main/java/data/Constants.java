package data;

import android.view.KeyEvent;

/**
 * Constants shared by the remote control screens.
 */
public class Constants {

    private Constants() {
    }

    /**
     * Keys sent to the set-top box (push type 1, the code as a decimal string); the box takes
     * them as Android key codes.
     */
    public static final class RemoteKeyCode {
        public static final int HOME = KeyEvent.KEYCODE_HOME;
        public static final int BACK = KeyEvent.KEYCODE_BACK;
        public static final int MENU = KeyEvent.KEYCODE_MENU;
        public static final int POWER = KeyEvent.KEYCODE_POWER;
        public static final int UP = KeyEvent.KEYCODE_DPAD_UP;
        public static final int DOWN = KeyEvent.KEYCODE_DPAD_DOWN;
        public static final int LEFT = KeyEvent.KEYCODE_DPAD_LEFT;
        public static final int RIGHT = KeyEvent.KEYCODE_DPAD_RIGHT;
        public static final int OK = KeyEvent.KEYCODE_DPAD_CENTER;
        /** Mouse click on the touchpad. */
        public static final int CLICK = KeyEvent.KEYCODE_DPAD_CENTER;
        public static final int VOLUME_UP = KeyEvent.KEYCODE_VOLUME_UP;
        public static final int VOLUME_DOWN = KeyEvent.KEYCODE_VOLUME_DOWN;
        public static final int CHANNEL_UP = KeyEvent.KEYCODE_CHANNEL_UP;
        public static final int CHANNEL_DOWN = KeyEvent.KEYCODE_CHANNEL_DOWN;
        public static final int NUM_0 = KeyEvent.KEYCODE_0;
        public static final int NUM_1 = KeyEvent.KEYCODE_1;
        public static final int NUM_2 = KeyEvent.KEYCODE_2;
        public static final int NUM_3 = KeyEvent.KEYCODE_3;
        public static final int NUM_4 = KeyEvent.KEYCODE_4;
        public static final int NUM_5 = KeyEvent.KEYCODE_5;
        public static final int NUM_6 = KeyEvent.KEYCODE_6;
        public static final int NUM_7 = KeyEvent.KEYCODE_7;
        public static final int NUM_8 = KeyEvent.KEYCODE_8;
        public static final int NUM_9 = KeyEvent.KEYCODE_9;
        public static final int NUM_DOT = KeyEvent.KEYCODE_PERIOD;
        public static final int NUM_DEL = KeyEvent.KEYCODE_DEL;

        private RemoteKeyCode() {
        }
    }

    /** Request codes of startActivityForResult for the voice input. */
    public static final class VoiceResultRetcode {
        /** Speech recognizer started by the voice fragment; the result comes back to RemoteControlActivity. */
        public static final int VOICE_RECOGNITION = 1003;

        private VoiceResultRetcode() {
        }
    }
}
