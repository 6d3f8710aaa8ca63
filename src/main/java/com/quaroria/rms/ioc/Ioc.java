package com.quaroria.rms.ioc;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;
import com.quaroria.rms.config.Constants;
import com.quaroria.rms.ioc.modules.RmsModule;

public enum Ioc {
    DI;

    private Injector injector;

    /**
     * The single enum constant builds its injector once, when the enum class is first initialized.
     */
    Ioc() {
        init();
    }

    /**
     * Initialize the injector with the module whose class name is defined in Constants.
     * If that module cannot be loaded, RmsModule will be used.
     */
    public void init() {
        Module module;
        
        try {
            // Any failure to load or instantiate the configured module, including a wrong type,
            // falls back to RmsModule, so an injector always exists.
            module = (Module)Class.forName(Constants.IOC_MODULE_NAME).newInstance();
        } catch (Exception e) {
            module = new RmsModule();
        }

        injector = Guice.createInjector(module);
    }

    /**
     * Replaces the injector; null is ignored.
     * 
     * @param injector
     */
    public void set(Injector injector) {
        // Passing null leaves the current injector in place rather than clearing it.
        if (injector == null) {
            return;
        }

        this.injector = injector;
    }

    /**
     * Local alias of injector.
     * 
     * @return the injector
     */
    public Injector gi() {
        return injector;
    }
}
