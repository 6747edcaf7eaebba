/*
 * Exception subclass with no message or cause, distinguished only by its type.
 */
package ru.ixvomex.workspace.beta.data.remote

class ResponseBodyTooLargeException : Exception()
