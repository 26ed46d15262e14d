// Stand-in for Fabric, for this project's build; it does nothing beyond letting the code run.
package io.fabric.sdk.android;

import android.content.Context;

public final class Fabric {

    private Fabric() {
    }

    /** Does nothing; the kits are not started. */
    public static void with(Context context, Kit... kits) {
    }
}
