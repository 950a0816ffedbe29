package com.talbetro.activity;

import android.os.Bundle;

import com.talbetro.lifecycle.DasViewModel;

/**
 * An {@link ActivityLifecycleListener} that ignores everything, to override what is needed.
 */
public class ActivityLifecycleAdapter implements ActivityLifecycleListener {
    @Override
    public void onCreated(DasActivity<?, ? extends DasViewModel<?>> activity, Bundle bundle) {
    }

    @Override
    public void onResumed(DasActivity<?, ? extends DasViewModel<?>> activity) {
    }

    @Override
    public void onPaused(DasActivity<?, ? extends DasViewModel<?>> activity) {
    }
}
