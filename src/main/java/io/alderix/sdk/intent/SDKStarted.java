/*
 * An Intent that carries only the started action; receivers filter on ACTION.
 */
package io.alderix.sdk.intent;

import android.content.Intent;

public class SDKStarted extends Intent {

    public static final String ACTION = "io.alderix.sdk.SDK_STARTED";

    public SDKStarted() {
        super(ACTION);
    }
}
