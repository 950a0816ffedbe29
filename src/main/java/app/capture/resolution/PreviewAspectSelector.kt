package app.capture.resolution

import com.talbetro.camera.resolution.PreviewResolutionSelectionStrategy
import com.talbetro.camera.resolution.Resolution
import java.util.Collections
import kotlin.math.abs

/**
 * Picks the largest preview whose aspect ratio is within 0.2 of the given resolution's.
 *
 * If none are within tolerance, fall back to the absolute largest available preview size.
 */
class PreviewAspectSelector : PreviewResolutionSelectionStrategy {
    override fun select(availableResolutions: List<Resolution>, previewContainer: Resolution): Resolution {
        val availableSize = availableResolutions.size
        // Sorts the given list in place, largest first
        Collections.sort(availableResolutions) { r1, r2 -> r2.mp - r1.mp }
        val deviceAspectRatio = previewContainer.aspectRatio

        // The list is sorted largest first, so the first size within 0.2 of the container's aspect
        // ratio is the largest match.
        for (i in 0 until availableSize) {
            val currentSize = availableResolutions[i]
            val deltaWithPreview = abs(currentSize.aspectRatio - deviceAspectRatio)
            if (deltaWithPreview <= 0.2f) {
                return currentSize
            }
        }

        // This is the largest size overall. It throws IndexOutOfBoundsException when the list is
        // empty.
        return availableResolutions[0]
    }
}
