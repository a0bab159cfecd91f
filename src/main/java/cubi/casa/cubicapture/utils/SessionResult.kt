/*
 * Bundles an ARCore session with its image size and its depth, raw-depth and torch flags.
 */
package cubi.casa.cubicapture.utils

import com.google.ar.core.Session

data class SessionResult(
    val session: Session,
    val imageWidth: Int,
    val imageHeight: Int,
    val isDepthApiSupported: Boolean,
    val isRawDepthEnabled: Boolean,
    val isTorchAvailable: Boolean
)
