/*
 * Gives all six FragmentLifecycleListener callbacks empty bodies, so a listener handed to
 * DasFragment.addLifecycleListener can extend this class and override just the calls it cares
 * about.
 */
package com.talbetro.fragment;

import android.os.Bundle;

/**
 * A {@link FragmentLifecycleListener} that ignores everything, to override what is needed.
 */
public class FragmentLifecycleAdapter implements FragmentLifecycleListener {
    @Override
    public void onBeforeCreated(DasFragment<?, ?> fragment, Bundle savedInstanceState) {
    }

    @Override
    public void onCreated(DasFragment<?, ?> fragment, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityCreated(DasFragment<?, ?> fragment) {
    }

    @Override
    public void onResumed(DasFragment<?, ?> fragment) {
    }

    @Override
    public void onPaused(DasFragment<?, ?> fragment) {
    }

    /**
     * DasFragment calls this before its super.onDestroy, while the fragment is still intact.
     */
    @Override
    public void onDestroyed(DasFragment<?, ?> fragment) {
    }
}
