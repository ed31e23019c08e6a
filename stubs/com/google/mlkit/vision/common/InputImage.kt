// Stand-in for ML Kit's InputImage (com.google.mlkit.vision.common.InputImage): only
// fromBitmap, holding the bitmap for the stand-in TextRecognizer.
package com.google.mlkit.vision.common

import android.graphics.Bitmap

class InputImage private constructor(internal val bitmap: Bitmap) {
    companion object {
        /** The stand-in reads upright frames only; the rotation is not used. */
        @JvmStatic
        fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int) = InputImage(bitmap)
    }
}
