package com.talbetro.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talbetro.activity.DasActivity;
import com.talbetro.config.Configuration;
import com.talbetro.lifecycle.DasViewModel;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A fragment of a {@link DasActivity}, sharing its view model and configuration. Its lifecycle is
 * told to the {@link FragmentLifecycleListener}s, its failures to the
 * {@link FragmentExceptionListener}s.
 */
public abstract class DasFragment<C extends Configuration, V extends DasViewModel<C>> extends Fragment {
    /** The view model of the activity, set when the fragment is created. */
    public V viewModel;

    private final List<FragmentLifecycleListener> lifecycleListeners = new CopyOnWriteArrayList<>();
    private final List<FragmentExceptionListener> exceptionListeners = new CopyOnWriteArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public void addLifecycleListener(FragmentLifecycleListener listener) {
        lifecycleListeners.add(listener);
    }

    public void addExceptionListener(FragmentExceptionListener listener) {
        exceptionListeners.add(listener);
    }

    /**
     * The settings of the screen, kept by the view model.
     */
    public C getConfiguration() {
        return viewModel.configuration;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onCreate(Bundle savedInstanceState) {
        viewModel = (V) ((DasActivity<?, ?>) requireActivity()).viewModel;
        for (FragmentLifecycleListener listener : lifecycleListeners) {
            listener.onBeforeCreated(this, savedInstanceState);
        }
        super.onCreate(savedInstanceState);
        for (FragmentLifecycleListener listener : lifecycleListeners) {
            listener.onCreated(this, savedInstanceState);
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        for (FragmentLifecycleListener listener : lifecycleListeners) {
            listener.onActivityCreated(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        for (FragmentLifecycleListener listener : lifecycleListeners) {
            listener.onResumed(this);
        }
    }

    @Override
    public void onPause() {
        for (FragmentLifecycleListener listener : lifecycleListeners) {
            listener.onPaused(this);
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        for (FragmentLifecycleListener listener : lifecycleListeners) {
            listener.onDestroyed(this);
        }
        super.onDestroy();
    }

    /**
     * Runs the runnable on the main thread: at once when called there, else posted, and then
     * dropped if the fragment has left its activity meanwhile (its views are gone with it).
     */
    public void runOnUiThread(final Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (isAdded()) {
                        runnable.run();
                    }
                }
            });
        }
    }

    /**
     * Sends the intent to the local receivers of the app.
     *
     * @throws IllegalStateException when the fragment is not attached
     */
    public void broadcastIntent(Intent intent) {
        LocalBroadcastManager.getInstance(requireContext()).sendBroadcast(intent);
    }

    /**
     * Sends the intent to the local receivers of the app, then runs the callback on the main thread
     * once they have had it (local broadcasts are delivered there, in order).
     */
    public void broadcastIntent(Intent intent, Runnable callback) {
        broadcastIntent(intent);
        mainHandler.post(callback);
    }

    /**
     * Tells the exception listeners.
     */
    void notifyException(Throwable exception) {
        for (FragmentExceptionListener listener : exceptionListeners) {
            listener.onException(this, exception);
        }
    }
}
