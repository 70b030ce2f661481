/*
 * Sends commands to a local HTTPS mock server and checks how each HTTP status becomes a command
 * error and how the request object is written as JSON.
 */
package com.brivitra.communication

import com.brivitra.authenticator.localHttpsServer
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Test
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit

class CommandOperationTest {
    data class Request(val Value: Any)
    class Response

    @Test
    fun mapsResponseCodesToErrors() {
        val server = localHttpsServer()
        val owner = object : CommandOwner { override val commandManager = CommandManager() }
        // Capacity one: each result must be polled before the next command finishes, or the
        // delegate's put blocks.
        val results = ArrayBlockingQueue<Any>(1)
        val delegate = object : CommandDelegate<CommandOwner, Request, Response> {
            override fun commandDidFinish(owner: CommandOwner?, command: Command<out Request, out Response>) {
                results.put(command.error?.errorCode ?: "none")
            }
        }
        fun send(value: Any) = Command(Request(value), Response::class.java, ConnectionDetails(server.url("/").toUrl(), "t"),
            CommandCompletionStrategy { it.run() }).execute(owner, delegate)
        // 201 counts as success and yields "none"; 302 is neither a client nor a server error, so
        // it maps to Unknown.
        val expected = mapOf(201 to "none", 401 to CommandErrorCode.Unauthorized,
            404 to CommandErrorCode.ClientError, 503 to CommandErrorCode.ServerError, 302 to CommandErrorCode.Unknown)
        expected.forEach { (code, error) ->
            server.enqueue(MockResponse().setResponseCode(code).setBody("{}"))
            send(code)
            assertEquals("$code", error, results.poll(5, TimeUnit.SECONDS))
            assertEquals("{\"Value\":$code}", server.takeRequest().body.readUtf8())
        }
        server.enqueue(MockResponse().setBody("{}"))
        // A non-ASCII value checks that the request body carries it as a JSON string.
        send("Zürich")
        results.poll(5, TimeUnit.SECONDS)
        assertEquals("{\"Value\":\"Zürich\"}", server.takeRequest().body.readUtf8())
        server.shutdown()
    }
}
