/*
 * Application subclass that adds no behavior beyond the platform default.
 */
package com.rennelia.solosupport

import android.app.Application

class SoLoTechnicianApplication : Application()
