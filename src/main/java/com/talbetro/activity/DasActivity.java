package com.talbetro.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talbetro.config.Configuration;
import com.talbetro.lifecycle.DasViewModel;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A screen with its settings and its view model. The configuration comes with the intent that
 * started it (see {@link #startActivity(Context, Intent, Configuration)}); the view model, of the
 * class the subclass gives as V, comes through a ViewModelProvider and keeps the configuration.
 * Its fragments ({@link com.talbetro.fragment.DasFragment}) share both.
 */
public abstract class DasActivity<C extends Configuration, V extends DasViewModel<?>> extends AppCompatActivity {
    private static final String CONFIGURATION_EXTRA = DasActivity.class.getName() + ".configuration";

    /** The settings of the screen, from the intent. */
    public C configuration;
    /** The view model of the screen, set before the activity and its fragments are created. */
    public V viewModel;

    private final List<ActivityLifecycleListener> lifecycleListeners = new CopyOnWriteArrayList<>();
    private final List<BroadcastReceiver> receivers = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Starts the activity of the intent with the configuration; from a context that is not an
     * activity, in a new task.
     */
    public static void startActivity(Context context, Intent intent, Configuration configuration) {
        intent.putExtra(CONFIGURATION_EXTRA, configuration);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public void addActivityLifecycleListener(ActivityLifecycleListener listener) {
        lifecycleListeners.add(listener);
    }

    @Override
    @SuppressWarnings({"unchecked", "deprecation"})
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, which creates the fragments restored with the activity
        configuration = (C) getIntent().getSerializableExtra(CONFIGURATION_EXTRA);
        viewModel = new ViewModelProvider(this).get(viewModelClass());
        ((DasViewModel<C>) viewModel).setConfiguration(configuration);
        super.onCreate(savedInstanceState);
        for (ActivityLifecycleListener listener : lifecycleListeners) {
            listener.onCreated(this, savedInstanceState);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        for (ActivityLifecycleListener listener : lifecycleListeners) {
            listener.onResumed(this);
        }
    }

    @Override
    protected void onPause() {
        for (ActivityLifecycleListener listener : lifecycleListeners) {
            listener.onPaused(this);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        final LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        for (BroadcastReceiver receiver : receivers) {
            manager.unregisterReceiver(receiver);
        }
        receivers.clear();
        super.onDestroy();
    }

    /**
     * Sends the intent to the local receivers of the app.
     */
    public void broadcastIntent(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Sends the intent to the local receivers of the app, then runs the callback on the main thread
     * once they have had it: the local broadcasts are delivered on the main thread, in order, so the
     * callback posted there after the broadcast follows its delivery.
     */
    public void broadcastIntent(Intent intent, Runnable callback) {
        broadcastIntent(intent);
        mainHandler.post(callback);
    }

    /**
     * Registers the receiver for the local broadcasts of the filter until the activity is
     * destroyed. A receiver registered again (as on each resume) keeps one registration, with the
     * latest filter.
     */
    public void registerBroadcastReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        final LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        manager.unregisterReceiver(receiver);
        manager.registerReceiver(receiver, filter);
        if (!receivers.contains(receiver)) {
            receivers.add(receiver);
        }
    }

    /**
     * Keeps the screen on while the activity is shown.
     */
    public void keepScreenAutoOn() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Lets the screen turn off as usual.
     */
    public void keepScreenAutoOff() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Keeps the system from handling NFC tags (and popping up for them) while the activity is in
     * the foreground: the NFC controller is put in reader mode with a callback that ignores the
     * tags. The platform leaves reader mode when the activity pauses, so this is called on each
     * resume. Does nothing on a device without NFC.
     */
    public void inhibitNfcPopup() {
        final NfcAdapter adapter = NfcAdapter.getDefaultAdapter(this);
        if (adapter != null) {
            adapter.enableReaderMode(this, new NfcAdapter.ReaderCallback() {
                @Override
                public void onTagDiscovered(Tag tag) {
                }
            }, NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B | NfcAdapter.FLAG_READER_NFC_F
                    | NfcAdapter.FLAG_READER_NFC_V | NfcAdapter.FLAG_READER_NFC_BARCODE
                    | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK | NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS, null);
        }
    }

    /**
     * Shows the fragment in the container, in place of the one there.
     */
    public void startFragment(int containerId, Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(containerId, fragment).commit();
    }

    /**
     * The class the subclasses bind to V, read from their generic superclasses; the bound
     * (DasViewModel) when none binds it to a class.
     */
    @SuppressWarnings("unchecked")
    private Class<V> viewModelClass() {
        final Map<TypeVariable<?>, Type> arguments = new HashMap<>();
        Class<?> type = getClass();
        while (type != DasActivity.class) {
            final Type superclass = type.getGenericSuperclass();
            if (superclass instanceof ParameterizedType) {
                final ParameterizedType parameterized = (ParameterizedType) superclass;
                type = (Class<?>) parameterized.getRawType();
                final TypeVariable<?>[] variables = type.getTypeParameters();
                final Type[] actual = parameterized.getActualTypeArguments();
                for (int i = 0; i < variables.length; i++) {
                    final Type argument = actual[i];
                    arguments.put(variables[i], arguments.containsKey(argument) ? arguments.get(argument) : argument);
                }
            } else {
                type = (Class<?>) superclass;
            }
        }
        final Type bound = arguments.get(DasActivity.class.getTypeParameters()[1]);
        if (bound instanceof Class) {
            return (Class<V>) bound;
        }
        if (bound instanceof ParameterizedType) {
            return (Class<V>) ((ParameterizedType) bound).getRawType();
        }
        return (Class<V>) (Class<?>) DasViewModel.class;
    }
}
