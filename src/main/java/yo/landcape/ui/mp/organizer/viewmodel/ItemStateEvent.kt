package yo.landcape.ui.mp.organizer.viewmodel
class ItemStateEvent
