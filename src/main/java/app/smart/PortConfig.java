package app.smart;

/**
 * <br>
 * 类描述: 端口辅助类
 * <br>
 */
public class PortConfig {
    /**
     * 端口配置类
     */
    public static class Ports {
        /**
         * 主端口：默认5020
         */
        public static int primaryPort = 5020;

        /**
         * 副端口：默认5021
         */
        public static int secondaryPort = 5021;

        /**
         * 第三端口：默认5022
         */
        public static int tertiaryPort = 5022;
    }
}
