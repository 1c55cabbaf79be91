/*
 * Starts MainActivity the way a real launch does, for the tests that drive the chat screen.
 */
package com.qualevel.cyberchat

import androidx.startup.InitializationProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

/**
 * The first load adds a version query to this URL; the backoff reloads use it bare.
 */
const val CHAT = "https://atlas-server.example/cyber-protect/chat"

/** Starts the app as the system does. */
fun launchChat(): MainActivity {
    // Sets up the startup provider first, so that App Startup initializers run before the activity
    // is created.
    Robolectric.setupContentProvider(InitializationProvider::class.java)
    val app = RuntimeEnvironment.getApplication()
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
}
