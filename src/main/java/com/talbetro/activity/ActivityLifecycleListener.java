package com.talbetro.activity;

import android.os.Bundle;

import com.talbetro.lifecycle.DasViewModel;

/**
 * Hears the lifecycle of a {@link DasActivity}, on the main thread.
 */
public interface ActivityLifecycleListener {
    /**
     * The activity was created, with its configuration and view model set.
     */
    void onCreated(DasActivity<?, ? extends DasViewModel<?>> activity, Bundle bundle);

    void onResumed(DasActivity<?, ? extends DasViewModel<?>> activity);

    void onPaused(DasActivity<?, ? extends DasViewModel<?>> activity);
}
