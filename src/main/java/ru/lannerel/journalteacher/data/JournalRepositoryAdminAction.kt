package ru.lannerel.journalteacher.data

/**
 * Pairs become request params via buildParams; okCall wraps the adminOk call.
 */
suspend fun JournalRepository.adminAction(what: String, vararg pairs: Pair<String, Any?>) =
    okCall { adminOk(what, buildParams(*pairs)) }
