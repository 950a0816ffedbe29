package com.talbetro.fragment.requirement;

/**
 * A {@link HardwareRequirementListener} that ignores everything, to override what is needed.
 */
public class HardwareRequirementAdapter implements HardwareRequirementListener {
    @Override
    public void onHardwareRequirementsFailed(Object requestCode) {
    }
}
