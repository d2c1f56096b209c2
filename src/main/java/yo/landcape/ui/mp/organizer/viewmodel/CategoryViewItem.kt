package yo.landcape.ui.mp.organizer.viewmodel
class CategoryViewItem(val id: String, var title: String)
