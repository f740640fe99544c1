package unnamed;

import com.cyrato.gameskill.R;

/** Layout resources (R.layout) of the SMS login and storage settings screens. */
public abstract class Layouts {
    public static final int activity_sms_login = R.layout.activity_sms_login;
    public static final int activity_storage_settings = R.layout.activity_storage_settings;
}
