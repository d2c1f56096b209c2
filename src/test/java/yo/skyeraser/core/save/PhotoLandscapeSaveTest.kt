package yo.skyeraser.core.save

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.provider.DocumentsContract
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import rs.core.Platform
import rs.lib.RsSystemContext
import yo.host.LocalDocuments
import yo.host.ShadowQuery
import yo.landcape.ui.mp.util.LandscapeInfoReader
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.lib.util.stream.InputStreamHelper
import yo.skyeraser.mp.core.PhotoData
import yo.skyeraser.mp.core.PhotoLandscapeHelper

/**
 * A picked photo with its sky mask is saved as a landscape file (.yla) and read back through the
 * app's own readers: the manifest, the photo and the mask come back.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PhotoLandscapeSaveTest {
    @Before
    fun setUp() {
        // Both contexts are attached before any saver or reader runs, since these tests touch app
        // storage.
        Platform.attachContext(RuntimeEnvironment.getApplication())
        RsSystemContext.initialize(RuntimeEnvironment.getApplication())
    }

    @Test
    fun photoWithMaskBecomesLandscapeFile() {
        // The photo is solid blue at 8x6, and its JPEG bytes are kept so the stored photo can be
        // compared byte for byte.
        val photo = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
        val jpeg = ByteArrayOutputStream().also { photo.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
        val picked = File(RuntimeEnvironment.getApplication().cacheDir, "picked.jpg").apply { writeBytes(jpeg) }
        // The mask is fully transparent except one red pixel at (2,1), which lets the read-back
        // check tell a preserved mask from an empty one.
        val mask = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888)
        mask.setPixel(2, 1, Color.RED)

        val info = LandscapeInfo("#temp")
        info.setManifest(LandscapeManifest().apply { type = "picture"; name = "Lake" })
        val photoData = PhotoData(info, 0, Uri.fromFile(picked))
        photoData.bytes = jpeg
        photoData.photo = photo
        photoData.mask = mask

        // The last argument becomes the file name: the save below is expected to end in p1.yla.
        val saver = FileStorageSaver(6, photoData, "p1")
        // save returns a nullable path, and isSuccess is checked before the path is used.
        val path = saver.save()
        assertTrue(saver.isSuccess)
        assertTrue(path!!.endsWith("p1.yla"))

        val uri = Uri.parse("file://$path")
        // The manifest is read back with the same reader the app uses for landscape files, from a
        // file uri built on the saved path.
        val read = LandscapeInfoReader().readInfo(InputStreamHelper(RuntimeEnvironment.getApplication()), uri)!!
        assertEquals("Lake", read.manifest.name)
        assertEquals("picture", read.manifest.type)
        val savedMask = PhotoLandscapeHelper.openLandscapeStream(uri, "mask.png").openStream().use { BitmapFactory.decodeStream(it) }
        assertEquals(Color.RED, savedMask.getPixel(2, 1))
        assertEquals(0, Color.alpha(savedMask.getPixel(0, 0)))
        val savedPhoto = PhotoLandscapeHelper.openLandscapeStream(uri, "photo.jpg").openStream().use { it.readBytes() }
        // The stored photo must equal the original JPEG bytes.
        assertTrue(savedPhoto.contentEquals(jpeg))
    }

    /**
     * The query shadow is enabled only for this case, which goes through a documents provider
     * instead of a plain file.
     */
    @Test
    @Config(shadows = [ShadowQuery::class])
    fun photoOfLandscapeFolderIsFoundWhateverItsNameCase() {
        // A landscape folder in the shared storage whose photo is named "Photo.jpg".
        LocalDocuments.install(File(RuntimeEnvironment.getApplication().cacheDir, "documents"))
        File(LocalDocuments.root, "lake").mkdirs()
        // The photo is stored as Photo.jpg with a capital P, while the lookup below asks for
        // photo.jpg.
        File(LocalDocuments.root, "lake/Photo.jpg").writeBytes(byteArrayOf(1, 2, 3))
        val tree = DocumentsContract.buildTreeDocumentUri(LocalDocuments.AUTHORITY, "primary:lake")
        // The document uri points at the lake folder itself, inside a tree rooted at the same
        // folder.
        val uri = DocumentsContract.buildDocumentUriUsingTree(tree, "primary:lake")
        val photo = PhotoLandscapeHelper.openLandscapeStream(uri, "photo.jpg").openStream().use { it.readBytes() }
        assertTrue(photo.contentEquals(byteArrayOf(1, 2, 3)))
    }
}
