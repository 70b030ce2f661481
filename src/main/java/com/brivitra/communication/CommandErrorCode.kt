/*
 * Error categories: None marks a 2xx response, and Unknown covers exceptions and unmapped status
 * codes.
 */
package com.brivitra.communication

enum class CommandErrorCode {
    None,
    Unknown,
    Unauthorized,
    ClientError,
    ServerError
}
