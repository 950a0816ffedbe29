package com.talbetro.lifecycle;

import androidx.lifecycle.ViewModel;

import com.talbetro.config.Configuration;

/**
 * The state of a screen that outlives its activity's re-creation, with the screen's settings. The
 * activity creates it through a ViewModelProvider and sets the configuration.
 */
public class DasViewModel<C extends Configuration> extends ViewModel {
    /** The settings of the screen. */
    public C configuration;

    public void setConfiguration(C configuration) {
        this.configuration = configuration;
    }
}
