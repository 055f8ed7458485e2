package ru.lannerel.journalteacher

import java.net.ServerSocket
import org.junit.rules.ExternalResource
import ru.lannerel.journalteacher.stubs.SchoolServer
import ru.lannerel.journalteacher.stubs.SchoolState

/**
 * Starts the stand-in school server (stubs/) on one 127.0.0.1 port for the whole JVM, fresh for each
 * test; [AppTestRunner] points the app at it (journal.server) before the app starts.
 */
class SchoolRule(private val seed: (SchoolState) -> Unit = {}) : ExternalResource() {
    lateinit var server: SchoolServer

    override fun before() {
        server = SchoolServer.start(port)
        seed(server.state)
    }

    override fun after() = server.stop()

    /** The server can't be reached until [online], which starts it again with the same state. */
    fun offline() = server.stop()

    fun online() {
        server = SchoolServer.start(port, state = server.state)
    }

    companion object {
        /** One port for the JVM, whichever class loader (the runner's or Robolectric's) asks first. */
        val port: Int = System.getProperty("journal.stubs.port")?.toInt()
            ?: ServerSocket(0).use { it.localPort }.also {
                System.setProperty("journal.stubs.port", "$it")
                System.setProperty("journal.server", "http://127.0.0.1:$it/")
            }
    }
}
