/*
 * An Intent that carries only its fixed action; receivers match it by ACTION.
 */
package io.alderix.sdk.intent;

import android.content.Intent;

public class SDKReset extends Intent {

    public static final String ACTION = "io.alderix.sdk.SDK_RESET";

    public SDKReset() {
        super(ACTION);
    }
}
