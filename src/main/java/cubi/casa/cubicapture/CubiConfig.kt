/*
 * Holds the library's version name as a compile-time constant.
 */
package cubi.casa.cubicapture

object CubiConfig {
    const val VERSION_NAME = "3.2.2"
}
