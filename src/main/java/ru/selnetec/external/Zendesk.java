/*
 * Opens a Zendesk support screen from positional params after setting an anonymous identity built
 * from the optional email and name. The "createrequest" screen opens the contact activity;
 * "support" opens SupportActivity, filtered by label names when a label is given.
 */
package ru.selnetec.external;

import com.zendesk.sdk.feedback.ui.ContactZendeskActivity;
import com.zendesk.sdk.model.access.AnonymousIdentity;
import com.zendesk.sdk.model.access.Identity;
import com.zendesk.sdk.network.impl.ZendeskConfig;
import com.zendesk.sdk.support.SupportActivity;
import com.zendesk.util.CollectionUtils;

import ru.selnetec.logix.Logix;

public class Zendesk {

    private static final String CREATE_REQUEST_SCREEN = "createrequest";
    private static final String SUPPORT_SCREEN = "support";

    /**
     * params: [0] screen ("createrequest" or "support"), [1] label, [2] email, [3] name. Missing
     * trailing entries are read as null.
     */
    public static void runParams(final String... params) {
        if (CollectionUtils.isNotEmpty(params)) {

            final String screen = params[0];
            final String label = params.length > 1 ? params[1] : null;
            final String email = params.length > 2 ? params[2] : null;
            final String name = params.length > 3 ? params[3] : null;

            // A null email or name is passed to the builder as it is; the identity is set on the
            // shared ZendeskConfig before any screen opens, on every call with params.
            Identity identity = new AnonymousIdentity.Builder()
                    .withEmailIdentifier(email)
                    .withNameIdentifier(name)
                    .build();
            ZendeskConfig.INSTANCE.setIdentity(identity);

            // The switch throws on a null screen. Any unknown screen opens nothing, but the identity
            // is still replaced.
            switch (screen) {
                case CREATE_REQUEST_SCREEN:

                    // Started from the application context rather than the current activity, with
                    // null as the second argument.
                    ContactZendeskActivity.startActivity(Logix.getInstance().getContext(), null);

                    break;
                case SUPPORT_SCREEN:
                    // A non-null label already implies two or more entries, since label is null
                    // for a one-entry array; a null or empty label shows the unfiltered screen.
                    if ((params.length >= 2) && (label != null) && (!label.equals(""))) {
                        new SupportActivity.Builder()
                                .withLabelNames(label)
                                .show(Logix.getInstance().getScreenManager().getFragmentActivity());
                    } else {
                        new SupportActivity.Builder()
                                .show(Logix.getInstance().getScreenManager().getFragmentActivity());
                    }
                    break;
            }
        }
    }


}
