package yo.landcape.ui.mp.organizer.viewmodel
class LandscapeItem(val categoryId: String, val landscapeId: String)
