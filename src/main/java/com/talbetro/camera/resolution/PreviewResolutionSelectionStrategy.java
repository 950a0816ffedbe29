package com.talbetro.camera.resolution;

import java.util.List;

/**
 * Chooses the preview resolution among the supported ones.
 */
public interface PreviewResolutionSelectionStrategy {
    /**
     * @param availableResolutions the supported resolutions; the strategy may reorder the list
     * @param preferred            the resolution asked for
     */
    Resolution select(List<Resolution> availableResolutions, Resolution preferred);
}
