/*
 * Names which service issued the stored tokens and must refresh them.
 */
package com.rennelia.solosupport.auth

enum class SessionRefreshOwner {
    SUPABASE,
    CONTROL_PLANE,
}
