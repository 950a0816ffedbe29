/*
 * Base for image transformations holding four factors whose setters check bounds: x and y must be
 * at least 0.0, width and height at least 1.0. A failing require throws IllegalArgumentException
 * and the old value stays.
 */
package com.talbetro.vdlibraryimageprocessing

import kotlin.properties.Delegates

abstract class ImageTransformation(
    xTransformationFactor: Double = 0.0,
    yTransformationFactor: Double = 0.0,
    widthTransformationFactor: Double = 1.0,
    heightTransformationFactor: Double = 1.0
) {

    /**
     * Constructor arguments bypass this check, so -1.0 passed in is stored, while a later
     * assignment of -1.0 throws.
     */
    var xTransformationFactor by Delegates.vetoable(xTransformationFactor) { _, _, new ->
        require(new >= 0){"X transformation factor must not be lower than 0.0"}
        return@vetoable true
    }
    var yTransformationFactor by Delegates.vetoable(yTransformationFactor) { _, _, new ->
        require(new >= 0){"Y transformation factor must not be lower than 0.0"}
        return@vetoable true
    }
    var widthTransformationFactor by Delegates.vetoable(widthTransformationFactor) { _, _, new ->
        require(new >= 1){"x transformation factor must not be lower than 1.0"}
        return@vetoable true
    }
    var heightTransformationFactor by Delegates.vetoable(heightTransformationFactor) { _, _, new ->
        require(new >= 1){"x transformation factor must not be lower than 1.0"}
        return@vetoable true
    }


}
