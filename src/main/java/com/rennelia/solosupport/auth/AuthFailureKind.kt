/*
 * Separates a temporary auth failure from one that ends the session.
 */
package com.rennelia.solosupport.auth

enum class AuthFailureKind {
    TRANSIENT,
    TERMINAL_SESSION,
}
