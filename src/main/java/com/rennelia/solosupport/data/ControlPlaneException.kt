package com.rennelia.solosupport.data

import java.io.IOException

/**
 * Subclasses IOException so existing I/O error handling catches it while keeping the HTTP-style
 * status code.
 */
class ControlPlaneException(val statusCode: Int, message: String) : IOException(message)
