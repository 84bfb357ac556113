/*
 * Keeps one ServiceGraph for the process behind a lazy holder. The graph is built from
 * SdkComponents.getComponents() when serviceGraphLazy is first read, and getServiceGraph delegates
 * to resolveServiceGraph, which casts that lazy value.
 */
package com.moloco.sdk.internal.ortb;

import lazy.LazyFactory;

import com.moloco.sdk.internal.SdkComponents;

import kotlin.Lazy;

public abstract class ServiceHolder {
    public static final Lazy serviceGraphLazy = LazyFactory.create(ServiceHolder::createServiceGraph);

    public static final ServiceGraph getServiceGraph() {
        return resolveServiceGraph();
    }

    public static final ServiceGraphImpl createServiceGraph() {
        return new ServiceGraphImpl(SdkComponents.getComponents());
    }

    public static final ServiceGraph resolveServiceGraph() {
        return (ServiceGraph) serviceGraphLazy.getValue();
    }

}
