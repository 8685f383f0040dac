package app.config;

import android.content.Intent;

/**
 * One row of a settings list (ConfigAdapter): the library rows, the my-itv menu and its smart
 * service rows. type 3 rows are services, drawn from imageUrl and serviceName.
 */
public class ConfigItem {
    public int type;
    public int titleRes;
    public int iconRes;
    /**
     * A title that takes precedence over titleRes when not empty.
     */
    public String title;
    /**
     * Text shown on the right of the row, such as a version.
     */
    public String subtitle;
    public Intent intent;
    public String serviceName;
    public String imageUrl;
    public String serviceUrl;
    public boolean needLogin;
    public boolean browsable;
}
