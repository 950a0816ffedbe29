package com.talbetro.fragment.requirement;

/**
 * Hears that the device lacks a hardware feature a {@link com.talbetro.fragment.DasCaptureFragment}
 * requires, with the request code of the capture permissions it would have asked for next.
 */
public interface HardwareRequirementListener {
    void onHardwareRequirementsFailed(Object requestCode);
}
