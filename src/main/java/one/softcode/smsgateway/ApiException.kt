/*
 * Error carrying a code string and an HTTP status, 0 when none.
 */
package one.softcode.smsgateway

class ApiException(val code: String, message: String, val http: Int = 0) : Exception(message)
