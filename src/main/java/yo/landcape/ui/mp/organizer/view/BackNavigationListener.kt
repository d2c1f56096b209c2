package yo.landcape.ui.mp.organizer.view

import android.app.Activity

/**
 * The organizer toolbar's back arrow.
 */
class BackNavigationListener(activity: Activity) : BackClickListener(activity)
