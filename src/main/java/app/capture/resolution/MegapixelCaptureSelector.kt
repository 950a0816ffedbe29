package app.capture.resolution

import com.talbetro.camera.resolution.CaptureResolutionSelectionStrategy
import com.talbetro.camera.resolution.Resolution
import com.talbetro.logger.VDLogger
import java.util.Collections
import java.util.Locale
import kotlin.math.abs

/**
 * Picks the largest capture resolution at the selected aspect ratio that still fits
 * within the configured megapixel ceiling.
 *
 * The ceiling counts megapixels of 1024 * 1024 pixels, and the resolution list is
 * filtered to the aspect ratio of the resolution passed to [select].
 */
class MegapixelCaptureSelector(megapixels: Float) : CaptureResolutionSelectionStrategy {
    /**
     * The ceiling uses 1024 * 1024 pixels per megapixel, so 2.0f gives 2,097,152 pixels. toInt()
     * drops any fraction of a pixel.
     */
    @JvmField
    val maxPixels = (megapixels * 1024 * 1024).toInt()

    override fun select(availableResolutions: List<Resolution>, previewResolution: Resolution): Resolution {
        val candidates = filterByAspectRatio(availableResolutions, previewResolution.aspectRatio)

        // The comparison is strict, so among equal sizes the first one in the descending order is
        // kept. If no candidate fits under maxPixels, the value from Resolution.create() is
        // returned unchanged.
        return candidates.fold(Resolution.create()) { bestSoFar, res ->
            when {
                res.mp <= maxPixels && bestSoFar.mp < res.mp -> res
                else -> bestSoFar
            }
        }
    }

    /**
     * This reorders the caller's list in place. The result keeps that largest-first order and is
     * never empty unless the input is empty.
     */
    fun filterByAspectRatio(availableResolutions: List<Resolution>, targetAspectRatio: Float): List<Resolution> {
        val filteredCaptureSizes = mutableListOf<Resolution>()

        // Sorts the given list in place, largest first
        Collections.sort(availableResolutions) { r1, r2 -> r2.mp - r1.mp }
        var capabilitiesString = ""

        availableResolutions.forEach { resolution ->

            val diff = abs(targetAspectRatio - resolution.aspectRatio)
            // Every available size is logged, including those the filter rejects.
            capabilitiesString += String.format(Locale.ROOT, "%dx%d;", resolution.width, resolution.height)

            // Keep sizes at the target aspect ratio that are at least 1200 px wide
            if (diff < 0.005f && resolution.width >= 1200) {
                filteredCaptureSizes.add(resolution)
            }
        }

        VDLogger.logTag("CAPTURE_AVAILABLE_SIZES", capabilitiesString)

        if (filteredCaptureSizes.isEmpty()) {
            // If no sizes match the aspect ratio, add all sizes at least 1200 px wide
            availableResolutions.forEach {
                if (it.width >= 1200) {
                    filteredCaptureSizes.add(it)
                }
            }
        }

        if (filteredCaptureSizes.isEmpty()) {
            // If there is still nothing, add all sizes
            filteredCaptureSizes.addAll(availableResolutions)
        }

        return filteredCaptureSizes
    }
}
