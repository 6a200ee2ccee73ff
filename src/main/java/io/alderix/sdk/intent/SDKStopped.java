/*
 * An Intent that carries only the stopped action; receivers filter on ACTION.
 */
package io.alderix.sdk.intent;

import android.content.Intent;

public class SDKStopped extends Intent {

    public static final String ACTION = "io.alderix.sdk.SDK_STOPPED";

    public SDKStopped() {
        super(ACTION);
    }
}
