/*
 * Exception subclass that carries only a message, used when required files are missing.
 */
package cubi.casa.cubicapture.processing

class MissingRequiredFilesException(message: String) : Exception(message)
