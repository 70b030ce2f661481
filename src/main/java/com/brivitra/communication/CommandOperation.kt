/*
 * Performs one command as a blocking HTTPS POST on an executor thread and reports the outcome to a
 * finished callback. addToQueue submits the operation. run serializes the request with Gson, sends
 * it with a bearer token and maps the status code to a CommandErrorCode. On success, it parses the
 * reply into the command's response class. Any exception becomes Unknown. run and cancel share the
 * object's monitor, and run holds it for the whole request.
 */
package com.brivitra.communication

import com.google.gson.Gson
import java.io.DataOutputStream
import java.util.concurrent.ExecutorService
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection

class CommandOperation<T : Any, R : Any>(
    private val command: Command<out T, R>,
    private val finishedCallback: CommandOperationFinishedCallback<T, R>
) : Runnable {
    companion object {
        private const val CONTENT_TYPE_HEADER = "Content-Type"
        private const val CONTENT_TYPE_VALUE = "application/json; charset=utf-8"

        private const val AUTHORIZATION_HEADER = "Authorization"
        private const val AUTHORIZATION_BEARER_PREFIX = "Bearer"

        private const val POST_TYPE = "POST"

        private val SUCCESS_CODE_RANGE = (200..299)
        private val CLIENT_ERROR_CODE_RANGE = (400..499)
        private val SERVER_ERROR_CODE_RANGE = (500..599)

        /**
         * Examples: 204 gives None, 401 gives Unauthorized, 404 gives ClientError and 503 gives
         * ServerError, while 302 or 100 fall through to Unknown.
         */
        private fun getErrorCodeForResponseCode(code: Int): CommandErrorCode {
            return when {
                SUCCESS_CODE_RANGE.contains(code) -> CommandErrorCode.None
                CLIENT_ERROR_CODE_RANGE.contains(code) -> if (code == 401) CommandErrorCode.Unauthorized else CommandErrorCode.ClientError
                SERVER_ERROR_CODE_RANGE.contains(code) -> CommandErrorCode.ServerError
                else -> CommandErrorCode.Unknown
            }
        }
    }

    private var _executing = false
    private var _finished = false
    private var _cancelled = false
    private var _task: Future<*>? = null
    private var _exception: Throwable? = null

    private val _gson: Gson = Gson()

    override fun run() {
        // These flags reject running the same operation a second time.
        if (_executing) {
            throw RuntimeException("Run called on executing operation")
        }
        if (_finished) {
            throw RuntimeException("Run called on finished operation")
        }

        synchronized(this) {
            _executing = true
            // If cancel took the lock first, run returns without calling the callback, so the
            // command is never finished.
            if (_cancelled) {
                return
            }

            try {
                val connectionDetails = command.connectionDetails
                val connection =
                    connectionDetails.Endpoint.openConnection() as HttpsURLConnection
                connection.apply {
                    requestMethod = POST_TYPE
                    setRequestProperty(CONTENT_TYPE_HEADER, CONTENT_TYPE_VALUE)
                    setRequestProperty(
                        AUTHORIZATION_HEADER,
                        "$AUTHORIZATION_BEARER_PREFIX ${connectionDetails.AuthToken}"
                    )
                    doOutput = true
                    doInput = true
                    // Only the read timeout is set here: 30 seconds, which is 30000 milliseconds.
                    readTimeout = TimeUnit.SECONDS.toMillis(30).toInt()
                    connect()
                }
                DataOutputStream(connection.outputStream).apply {
                    // Serializing with requestClass uses the request's runtime type rather than T.
                    write(_gson.toJson(command.request, command.requestClass).toByteArray(Charsets.UTF_8))
                    flush()
                    close()
                }

                println("Response code for ${command.request::class.java.simpleName}: ${connection.responseCode}")
                val errorCode = getErrorCodeForResponseCode(connection.responseCode)
                if (errorCode == CommandErrorCode.None) {
                    connection.inputStream.bufferedReader()
                        .use {
                            // Only the first line of the body is read and parsed as JSON.
                            val response = it.readLine()
                            command.setResponse(_gson.fromJson(response, command.responseClass))
                        }
                } else {
                    // Non-2xx codes finish here and return, which skips the exception check below.
                    finishWithErrorCode(errorCode)
                    return
                }
            }
            catch (ex: Exception) {
                // Failures to connect, write, read or parse all land here and map to Unknown.
                _exception = ex
            }

            if (_exception != null) {
                finishWithErrorCode(CommandErrorCode.Unknown)
            }
            else {
                finishWithSuccess()
            }
        }
    }

    private fun finishWithSuccess() {
        _executing = false
        _finished = true
        finishedCallback.onCommandFinished(command, null)
    }

    private fun finishWithErrorCode(code: CommandErrorCode) {
        _executing = false
        _finished = true
        finishedCallback.onCommandFinished(command, CommandError(code))
    }

    /**
     * cancel(false) never interrupts a running request. Because run holds the same monitor, a
     * cancel issued during a request waits until that request ends.
     */
    fun cancel() {
        synchronized(this) {
            if (!_cancelled) {
                _task?.cancel(false)
                _task = null
                _cancelled = true
            }
        }
    }

    fun addToQueue(executorService: ExecutorService) {
        _task = executorService.submit(this)
    }
}
