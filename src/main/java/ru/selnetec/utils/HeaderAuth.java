package ru.selnetec.utils;

import com.orhanobut.logger.Logger;

import ru.operator.signin.HeaderSignIn;
import templates.ICallback;

/**
 * Signs the subscriber in through the operator's header sign-in service and reports the token to
 * the callback, or failure when the service gives none.
 */
public class HeaderAuth {
    private static final String TAG = "HeaderAuth";

    public HeaderAuth(ICallback callback) {
        String token = null;
        try {
            token = HeaderSignIn.signIn();
        } catch (Exception e) {
            Logger.t(TAG).d("sign-in failed: " + e.getMessage());
        }
        if (token != null && !token.isEmpty()) {
            callback.success(token);
        } else {
            callback.failure();
        }
    }
}
