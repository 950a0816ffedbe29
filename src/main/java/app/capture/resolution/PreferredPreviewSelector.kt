package app.capture.resolution

import com.talbetro.camera.resolution.PreviewResolutionSelectionStrategy
import com.talbetro.camera.resolution.Resolution
import java.util.TreeSet

/**
 * Chooses the preview resolution that [PreviewResolutionComparator] ranks first for the given resolution.
 *
 * The comparator is set up with a 3MP target and size ratio bounds of 2.4 and 2.8.
 */
class PreferredPreviewSelector : PreviewResolutionSelectionStrategy {
    override fun select(availableResolutions: List<Resolution>, previewContainer: Resolution): Resolution {

        val comparator = PreviewResolutionComparator(
            preferred = previewContainer,
            targetMegapixels = 3.0f,
            minFocusedMegapixels = 2.4f,
            maxFocusedMegapixels = 2.8f,
        )

        // The TreeSet treats sizes with equal scores as duplicates and keeps only the first one
        // added. first() is the lowest score, and it throws NoSuchElementException when no
        // resolutions are available.
        val sortedResolutions = TreeSet<Resolution>(comparator)
        sortedResolutions.addAll(availableResolutions)
        return sortedResolutions.first()
    }
}
