/*
 * Error that carries a message and extends IllegalStateException, so a handler for that type also
 * catches it.
 */
package ru.lannerel.journalteacher.data

class ServerTooOldException(message: String) : IllegalStateException(message)
