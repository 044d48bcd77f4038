// Stand-in for the Android system's part that Robolectric does not do: it registers the media
// library (MediaStoreStandIn), binds PlaybackService as the system would, and answers "Allow" to
// the permissions that the manifest lists.
package com.example.myapplicationgemini.host

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.provider.MediaStore
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ApplicationProvider
import com.example.myapplicationgemini.ui.theme.PlaybackService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

object AndroidHost {
    val app: Application get() = ApplicationProvider.getApplicationContext()

    fun registerMediaLibrary() {
        Robolectric.setupContentProvider(MediaStoreStandIn::class.java, MediaStore.AUTHORITY)
    }

    fun bindPlaybackService(): PlaybackService {
        val service = Robolectric.buildService(PlaybackService::class.java).create().get()
        val binder = service.onBind(Intent(MediaSessionService.SERVICE_INTERFACE))
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, PlaybackService::class.java), binder)
        return service
    }

    /** Draws the activity's window, as a screenshot of the device would show it. */
    fun screenshot(activity: Activity): Bitmap {
        val view = activity.window.decorView
        return Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
    }

    fun grantPermissions() {
        val info = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS)
        shadowOf(app).grantPermissions(*info.requestedPermissions!!)
    }
}
