/*
 * Exception subclass that carries only a message, used to signal encoding timeouts.
 */
package cubi.casa.cubicapture.processing

class EncodingTimeoutException(message: String) : Exception(message)
