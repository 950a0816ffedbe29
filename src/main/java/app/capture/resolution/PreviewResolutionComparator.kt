package app.capture.resolution

import com.talbetro.camera.resolution.Resolution

/**
 * Orders resolutions by score, lowest first.
 *
 * The score adds the aspect ratio difference to the preferred resolution and the distance of the
 * size ratio to the target from 1, then penalties for aspect ratios below or above the preferred one
 * and for size ratios below [minFocusedMegapixels] or above [maxFocusedMegapixels].
 */
class PreviewResolutionComparator(
    @JvmField val preferred: Resolution,
    targetMegapixels: Float,
    @JvmField val minFocusedMegapixels: Float,
    @JvmField val maxFocusedMegapixels: Float,
) : Comparator<Resolution> {

    /**
     * A 3.0f target gives 3,145,728 pixels.
     */
    @JvmField
    val targetMp = targetMegapixels * 1024 * 1024

    override fun compare(o1: Resolution, o2: Resolution): Int {
        val score1 = score(o1)
        val score2 = score(o2)
        val diff = score1 - score2
        // Only the sign of the score difference is kept, so equal scores compare as 0.
        return if (diff > 0.0f) 1 else if (diff < 0.0f) -1 else 0
    }

    fun score(resolution: Resolution): Float {
        val mpRatio = resolution.mp / targetMp
        val ratioDelta = resolution.aspectRatio - preferred.aspectRatio
        val belowMin = mpRatio < minFocusedMegapixels
        val aboveMax = mpRatio > maxFocusedMegapixels

        var score = 0.0f
        score += ratioDelta
        // A size ratio of 0.75 adds 0.25, and a ratio of 1.5 adds 0.5.
        score += if (mpRatio >= 1.0f) mpRatio - 1 else 1 - mpRatio

        // A narrower aspect ratio than the preferred one adds 16384 and a wider one adds 2048. A
        // size ratio inside the focus range then returns with no further penalty.
        val penalty = when {
            ratioDelta < 0.0f -> {
                score += 16384.0f
                if (belowMin) {
                    4096.0f
                } else if (aboveMax) {
                    512.0f
                } else {
                    return score
                }
            }

            ratioDelta > 0.0f -> {
                score += 2048.0f
                if (belowMin) {
                    6144.0f
                } else if (aboveMax) {
                    512.0f
                } else {
                    return score
                }
            }

            belowMin -> {
                8192.0f
            }

            aboveMax -> {
                512.0f
            }

            else -> {
                return score
            }
        }
        score += penalty
        return score
    }

}
