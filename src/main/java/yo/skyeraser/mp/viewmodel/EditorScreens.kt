package yo.skyeraser.mp.viewmodel

/** The sky eraser screen of a short id (EditorScreen.id, as the launch params' EXTRA_SCREEN carries it). */
fun parseEditorScreen(id: String): EditorScreen =
    EditorScreen.values().firstOrNull { it.id == id } ?: throw IllegalArgumentException("Unknown screen $id")
