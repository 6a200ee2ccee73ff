/*
 * An empty singleton that Dagger can create and share.
 */
package io.alderix.sdk.entity;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class Session {

    @Inject
    Session() {
    }
}
