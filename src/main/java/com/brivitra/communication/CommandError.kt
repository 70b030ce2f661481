/*
 * Wraps an error code, so equality compares the code only.
 */
package com.brivitra.communication

data class CommandError(
    val errorCode: CommandErrorCode
) {

}
