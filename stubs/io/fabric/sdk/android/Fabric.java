// Stand-in for Fabric's io.fabric.sdk.android.Fabric: the kits it is given are not started.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    public static Fabric with(Context context, Object... kits) {
        return new Fabric();
    }
}
