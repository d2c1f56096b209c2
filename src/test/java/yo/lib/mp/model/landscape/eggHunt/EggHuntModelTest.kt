/*
 * Checks EggHuntModel saving and restoring. Setting an egg found fires onChange once. The save
 * helper writes the model's fields into a map and serialises it, and a model built from that text
 * restores the found eggs. A model built from text that is not JSON has no egg found.
 */
package yo.lib.mp.model.landscape.eggHunt

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import rs.core.json.JsonUtil

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class EggHuntModelTest {
    /**
     * LinkedHashMap keeps the fields in the order writeJson adds them.
     */
    private fun save(model: EggHuntModel): String {
        val map = LinkedHashMap<String, JsonElement>()
        model.writeJson(map)
        return JsonUtil.toJsonString(JsonObject(map))
    }

    @Test
    fun aFoundEggIsAnnouncedAndStaysFoundInTheSavedHunt() {
        val model = EggHuntModel(null)
        var changes = 0
        model.onChange.add { changes++ }
        model.getEgg(3).isFound = true
        assertEquals(1, changes)

        // The model is rebuilt from the saved text: egg 3 stays found and egg 15, never touched,
        // stays not found.
        val again = EggHuntModel(save(model))
        assertTrue(again.getEgg(3).isFound)
        assertFalse(again.getEgg(15).isFound)
        // Text that cannot be parsed gives a model with nothing found instead of throwing.
        assertFalse(EggHuntModel("not json").getEgg(3).isFound)
    }
}
