package cubi.casa.cubicapture.utils

import java.io.File

/**
 * Callback receiving coded status messages and coded files.
 */
interface CubiEventListener {
    fun onStatus(code: Int, description: String)
    fun onFile(code: Int, file: File)
}
