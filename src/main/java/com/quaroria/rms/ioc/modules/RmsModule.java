/*
 * Guice module whose configure adds no bindings; Ioc falls back to it.
 */
package com.quaroria.rms.ioc.modules;

import com.google.inject.AbstractModule;

/**
 * Bindings
 */
public class RmsModule extends AbstractModule {
    
    @Override
    protected void configure() {

    }

}
