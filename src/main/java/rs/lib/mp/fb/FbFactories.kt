/*
 * Registry, keyed by type name, of mappers that read a root object from a ByteBuffer and wrap it
 * as an atlas, display object or armature data. The init block adds the three mappers when the
 * object is first used, and LinkedHashMap keeps that order. Each mapper casts its input, so
 * anything other than a ByteBuffer throws ClassCastException. The map is mutable, so callers can
 * add or replace mappers by name.
 */
package rs.lib.mp.fb

import dragonBones.objects.fb.FbArmature
import rs.lib.android.fb.FbObject
import rs.lib.android.fb.FbSettingList
import rs.lib.mp.dragonBones.fb.ArmatureDataBase
import rs.lib.mp.dragonBones.fb.FbArmatureDataAdapter
import java.nio.ByteBuffer

object FbFactories {
    val factories: MutableMap<String, FbMapper> = LinkedHashMap()
    init {
        FbFactories.factories.put("FbTextureAtlas", object : FbMapper {
            override fun map(data: Any):FbAtlas {
                val nativeAtlas = FbSettingList.getRootAs(data as ByteBuffer)
                return FbAtlasImpl(nativeAtlas)
            }
        })
        FbFactories.factories.put("FbDisplayObject", object : FbMapper {
            override fun map(data: Any):FbDob {
                val nativeDob = FbObject.getRootAs(data as ByteBuffer)
                return NativeFbDob(nativeDob)
            }
        })
        FbFactories.factories.put("FbArmature", object : FbMapper {
            override fun map(data: Any):ArmatureDataBase {
                val fbData = FbArmature.getRootAsFbArmature(data as ByteBuffer)
                return FbArmatureDataAdapter(fbData)
            }
        })
    }
}
