package config;

/**
 * User play settings.
 */
public class Settings {

    public static final PlaySettings playSettings = new PlaySettings();

    public static class PlaySettings {
        /** After the last episode of a series, play continues with the first. */
        public boolean loopPlay = false;
    }
}
