package com.talbetro.fragment;

/**
 * Hears the failures a {@link DasFragment} reports, on the thread they happened on.
 */
public interface FragmentExceptionListener {
    void onException(DasFragment<?, ?> fragment, Throwable exception);
}
