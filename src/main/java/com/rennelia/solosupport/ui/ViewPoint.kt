package com.rennelia.solosupport.ui

/**
 * A point in the local view's pixels, as touch events report them; kept apart from RemotePoint so
 * the two coordinate spaces cannot be mixed up.
 */
data class ViewPoint(val x: Float, val y: Float)
