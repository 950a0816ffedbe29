package com.talbetro.fragment;

import android.os.Bundle;

/**
 * Hears the lifecycle of a {@link DasFragment}, on the main thread.
 */
public interface FragmentLifecycleListener {
    /**
     * The fragment is about to be created: its view model and configuration are set.
     */
    void onBeforeCreated(DasFragment<?, ?> fragment, Bundle savedInstanceState);

    void onCreated(DasFragment<?, ?> fragment, Bundle savedInstanceState);

    /**
     * The activity of the fragment is created and the fragment's view is made.
     */
    void onActivityCreated(DasFragment<?, ?> fragment);

    void onResumed(DasFragment<?, ?> fragment);

    void onPaused(DasFragment<?, ?> fragment);

    void onDestroyed(DasFragment<?, ?> fragment);
}
