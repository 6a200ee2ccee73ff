/*
 * Supplies the Dagger graph with what it cannot build itself: the context and listener given at
 * construction, the application Context taken from it, and the LocalBroadcastManager for that
 * Context. It also binds the AldeRixService interface twice, under the names Real and Virtual, so
 * each injection point picks a beacon service by its qualifier.
 */
package io.alderix.sdk.dagger;

import android.content.Context;
import android.support.v4.content.LocalBroadcastManager;

import io.alderix.sdk.AldeRixContext;
import io.alderix.sdk.AldeRixSDKManager.AlderixListener;
import io.alderix.sdk.service.AldeRixService;
import io.alderix.sdk.service.RealBeaconService;
import io.alderix.sdk.service.VirtualBeaconService;

import javax.inject.Named;

import dagger.Module;
import dagger.Provides;

@Module
public class AldeRixSDKModule {

    private final AldeRixContext aldeRixContext;
    private final AlderixListener alderixListener;

    public AldeRixSDKModule(AldeRixContext aldeRixContext, AlderixListener alderixListener) {
        this.aldeRixContext = aldeRixContext;
        this.alderixListener = alderixListener;
    }

    @Provides
    AldeRixContext provideAldeRixContext() {
        return aldeRixContext;
    }

    @Provides
    Context provideContext() {
        return aldeRixContext.getApplicationContext();
    }

    @Provides
    AlderixListener provideAlderixListener() {
        return alderixListener;
    }

    @Provides
    LocalBroadcastManager provideLocalBroadcastManager(Context context) {
        return LocalBroadcastManager.getInstance(context);
    }

    /**
     * Returns the injected singleton, so the Real binding and a direct RealBeaconService injection
     * share one instance.
     */
    @Provides
    @Named("Real")
    AldeRixService provideRealBeaconService(RealBeaconService service) {
        return service;
    }

    @Provides
    @Named("Virtual")
    AldeRixService provideVirtualBeaconService(VirtualBeaconService service) {
        return service;
    }
}
