package yo.skyeraser.mp.core

import android.graphics.Bitmap
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeManifest

/**
 * The photo the sky eraser works on: the landscape that describes it, the picked photo's uri,
 * the decoded photo and its sky mask, and the landscape it is edited from (source).
 * A picked photo (uri set) makes a new landscape; without uri the photo comes from a landscape file.
 */
class PhotoData(
    @JvmField var landscapeInfo: LandscapeInfo?,
    @JvmField var photoRotation: Int = 0,
    @JvmField var uri: Uri? = null,
) : Parcelable {
    @JvmField var source: PhotoData? = null
    @JvmField var photo: Bitmap? = null
    @JvmField var mask: Bitmap? = null
    @JvmField var bytes: ByteArray? = null
    @JvmField var documentUri: Uri? = null
    @JvmField var photoName: String? = null
    @JvmField var width = 0
    @JvmField var height = 0
    @JvmField var sampleSize = 1
    @JvmField var isDocumentBased = false
    @JvmField var isTemporary = false
    @JvmField var hasBackup = false
    @JvmField var requiresBackup = false
    @JvmField var maskChanged = false
    @JvmField var maskEdit = true
    @JvmField var cropEdit = true
    @JvmField var horizonEdit = true
    @JvmField var isAreaSelected = false
    private var disposed = false

    constructor(landscapeInfo: LandscapeInfo, source: PhotoData) : this(landscapeInfo, source.photoRotation) {
        this.source = source
    }

    /** A copy sharing the other's bitmaps and bytes. */
    constructor(other: PhotoData) : this(other.landscapeInfo) {
        update(other)
    }

    fun id(): String? = landscapeInfo?.id

    fun isNewLandscape(): Boolean = uri != null

    fun hasNextStep(): Boolean = isNewLandscape()

    fun isEditable(): Boolean = landscapeInfo?.let { !it.isNative && !LandscapeInfo.isRemote(it.id) } ?: false

    fun hasSkyMask(): Boolean = mask != null

    fun canOpenSkyEditor(): Boolean = maskEdit

    fun needsRescale(): Boolean {
        val p = photo ?: return false
        val m = mask ?: return false
        return p.width != m.width || p.height != m.height
    }

    fun setSkyAutoMasked(value: Boolean) {
        landscapeInfo?.manifest?.defaultView?.manifest?.wasSkyAutoMasked = value
    }

    fun setAreaSelected(value: Boolean) {
        isAreaSelected = value
    }

    fun isDisposed(): Boolean = disposed

    /** Takes every field of [other], so holders of this instance see the loaded data. */
    fun update(other: PhotoData) {
        landscapeInfo = other.landscapeInfo
        photoRotation = other.photoRotation
        uri = other.uri
        source = other.source
        photo = other.photo
        mask = other.mask
        bytes = other.bytes
        documentUri = other.documentUri
        photoName = other.photoName
        width = other.width
        height = other.height
        sampleSize = other.sampleSize
        isDocumentBased = other.isDocumentBased
        isTemporary = other.isTemporary
        hasBackup = other.hasBackup
        requiresBackup = other.requiresBackup
        maskChanged = other.maskChanged
        maskEdit = other.maskEdit
        cropEdit = other.cropEdit
        horizonEdit = other.horizonEdit
    }

    /** Drops the decoded photo; the bytes stay for the save. */
    fun clearCache() {
        photo = null
    }

    /** The bitmaps have been handed on (to the editor view): forget them here. */
    fun clearBitmaps() {
        photo = null
        mask = null
    }

    fun prepareEdit() {
        clearBitmaps()
    }

    fun releaseMask() {
        mask?.recycle()
    }

    fun dispose() {
        if (disposed) return
        disposed = true
        photo?.recycle()
        releaseMask()
        clearBitmaps()
        bytes = null
    }

    override fun toString(): String =
        "PhotoData(id=${id()}, uri=$uri, documentUri=$documentUri, source=${source?.id()}, " +
            "photo=${photo?.let { "${it.width}x${it.height}" }}, mask=${mask?.let { "${it.width}x${it.height}" }})"

    override fun describeContents(): Int = 0

    /** Bitmaps are not written: a backed up mask comes back through ImageStore (hasBackup). */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        val info = landscapeInfo
        dest.writeString(info?.id)
        dest.writeString(if (info != null && info.hasManifest) info.manifest.serializeToString() else null)
        dest.writeString(info?.localPath)
        dest.writeInt(photoRotation)
        dest.writeParcelable(uri, 0)
        dest.writeParcelable(documentUri, 0)
        dest.writeString(photoName)
        dest.writeInt(width)
        dest.writeInt(height)
        dest.writeInt(sampleSize)
        dest.writeIntArray(intArrayOf(isDocumentBased.b, isTemporary.b, requiresBackup.b, maskEdit.b, cropEdit.b, horizonEdit.b))
        dest.writeParcelable(source, flags)
    }

    private val Boolean.b get() = if (this) 1 else 0

    companion object CREATOR : Parcelable.Creator<PhotoData> {
        override fun createFromParcel(parcel: Parcel): PhotoData {
            val id = parcel.readString()
            val manifest = parcel.readString()
            val localPath = parcel.readString()
            val info = id?.let { LandscapeInfo(it) }
            info?.setManifest(manifest?.let { LandscapeManifest.parse(it) })
            info?.localPath = localPath
            val result = PhotoData(info, parcel.readInt(), parcel.readParcelable(Uri::class.java.classLoader))
            result.documentUri = parcel.readParcelable(Uri::class.java.classLoader)
            result.photoName = parcel.readString()
            result.width = parcel.readInt()
            result.height = parcel.readInt()
            result.sampleSize = parcel.readInt()
            val f = IntArray(6).also { parcel.readIntArray(it) }
            result.isDocumentBased = f[0] == 1
            result.isTemporary = f[1] == 1
            result.hasBackup = f[2] == 1
            result.maskEdit = f[3] == 1
            result.cropEdit = f[4] == 1
            result.horizonEdit = f[5] == 1
            result.source = parcel.readParcelable(PhotoData::class.java.classLoader)
            return result
        }

        override fun newArray(size: Int): Array<PhotoData?> = arrayOfNulls(size)

        /** A landscape opened as it is: its photo and mask come from its own files. */
        fun fromLandscape(landscapeInfo: LandscapeInfo): PhotoData =
            PhotoData(landscapeInfo, landscapeInfo.manifest.defaultView.manifest.rotation.toInt())
    }
}
