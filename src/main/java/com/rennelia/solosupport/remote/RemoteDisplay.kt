/*
 * Holds one remote display's index, size, position, primary flag and label.
 */
package com.rennelia.solosupport.remote

data class RemoteDisplay(
    val index: Int,
    val width: Int,
    val height: Int,
    val x: Int = 0,
    val y: Int = 0,
    val primary: Boolean = false,
    val name: String = "Display $index",
)
