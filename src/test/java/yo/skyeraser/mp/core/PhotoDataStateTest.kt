package yo.skyeraser.mp.core

import android.net.Uri
import android.os.Bundle
import android.os.Parcel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeManifest

/**
 * The sky eraser keeps its PhotoData in the saved instance state ("extra_photo_data"): a picked
 * photo must come back with its uri (else it cannot load), its landscape and the mask backup flag.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PhotoDataStateTest {
    @Test
    fun pickedPhotoSurvivesSavedState() {
        val info = LandscapeInfo("#temp")
        info.setManifest(LandscapeManifest().apply { type = "picture"; name = "Lake" })
        val photo = PhotoData(info, 90, Uri.parse("content://media/external/images/media/7"))
        photo.requiresBackup = true

        val state = Bundle()
        state.putParcelable("extra_photo_data", photo)
        val parcel = Parcel.obtain()
        state.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        val restoredState = Bundle.CREATOR.createFromParcel(parcel)
        restoredState.classLoader = PhotoData::class.java.classLoader
        val restored = restoredState.getParcelable<PhotoData>("extra_photo_data")!!

        assertEquals(photo.uri, restored.uri)
        assertTrue(restored.isNewLandscape())
        assertEquals(90, restored.photoRotation)
        assertEquals("Lake", restored.landscapeInfo!!.manifest.name)
        assertTrue("the mask comes back from ImageStore", restored.hasBackup)
    }
}
