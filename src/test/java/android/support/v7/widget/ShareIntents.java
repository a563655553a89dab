package android.support.v7.widget;

import android.content.Context;
import android.content.Intent;

/**
 * Reads the intent that the support library's ShareActionProvider shares, which it keeps in its
 * package-private ActivityChooserModel under the default history file.
 */
public final class ShareIntents {

    private ShareIntents() {
    }

    public static Intent current(Context context) {
        return ActivityChooserModel.get(context, ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME).getIntent();
    }
}
