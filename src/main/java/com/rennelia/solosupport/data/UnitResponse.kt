/*
 * Declares a memberless singleton object: one shared instance holding no state.
 */
package com.rennelia.solosupport.data

object UnitResponse
