/*
 * Keeps the Dagger component in a static field. init builds it from a module and inject fills the
 * manager's fields from it, so init must run first. Calling init again builds a new graph, whose
 * singletons are new instances.
 */
package io.alderix.sdk.dagger;

import io.alderix.sdk.AldeRixSDKManager;

import javax.inject.Singleton;

import dagger.Component;

/**
 * Holds the SDK's object graph: one instance of each injected class.
 */
public class Injector {

    @Singleton
    @Component(modules = AldeRixSDKModule.class)
    interface Graph {
        void inject(AldeRixSDKManager manager);
    }

    private static Graph graph;

    public static void init(AldeRixSDKModule module) {
        graph = DaggerInjector_Graph.builder().aldeRixSDKModule(module).build();
    }

    public static void inject(AldeRixSDKManager manager) {
        graph.inject(manager);
    }
}
