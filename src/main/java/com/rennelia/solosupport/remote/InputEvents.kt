/*
 * Builds the JSON text messages for remote pointer, keyboard and display input. Each function
 * fills a new JSONObject with a "type" field and its payload, then returns it serialized, keeping
 * no state between calls.
 */
package com.rennelia.solosupport.remote

import org.json.JSONObject

object InputEvents {
    fun mouseMove(x: Double, y: Double): String = JSONObject()
        .put("type", "mouse-move")
        .put("x", x)
        .put("y", y)
        .toString()

    fun mouseButton(type: String, button: String, x: Double? = null, y: Double? = null): String {
        return JSONObject()
            .put("type", type)
            .put("button", button)
            .apply {
                // Coordinates are sent only as a pair; if either one is null, both are left out.
                if (x != null && y != null) {
                    put("x", x)
                    put("y", y)
                }
            }
            .toString()
    }

    fun scroll(delta: Int, x: Double? = null, y: Double? = null): String = JSONObject()
        .put("type", "scroll")
        .put("delta", delta)
        .apply {
            if (x != null && y != null) {
                put("x", x)
                put("y", y)
            }
        }
        .toString()

    fun key(type: String, keyCode: Int): String = JSONObject()
        .put("type", type)
        .put("key_code", keyCode)
        .toString()

    /**
     * A null index is sent as the string "all" instead of a number.
     */
    fun displaySwitch(index: Int?): String = JSONObject()
        .put("type", "display.set_active")
        .put("index", index ?: "all")
        .toString()
}
