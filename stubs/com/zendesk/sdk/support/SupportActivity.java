// Stand-in for Zendesk SDK v1's com.zendesk.sdk.support.SupportActivity: an empty help-centre screen.
package com.zendesk.sdk.support;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class SupportActivity extends Activity {

    public static final String EXTRA_LABEL_NAMES = "label_names";

    public static class Builder {

        private String[] labelNames;

        public Builder withLabelNames(String... labelNames) {
            this.labelNames = labelNames;
            return this;
        }

        public void show(Context context) {
            Intent intent = new Intent(context, SupportActivity.class).putExtra(EXTRA_LABEL_NAMES, labelNames);
            if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }
}
