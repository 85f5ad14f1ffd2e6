// Stand-in for Zendesk SDK v1's com.zendesk.sdk.feedback.ui.ContactZendeskActivity: an empty screen for a new request.
package com.zendesk.sdk.feedback.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class ContactZendeskActivity extends Activity {

    /** The configuration is not used by the stand-in. */
    public static void startActivity(Context context, Object configuration) {
        Intent intent = new Intent(context, ContactZendeskActivity.class);
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
