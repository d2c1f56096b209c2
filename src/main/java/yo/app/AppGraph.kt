package yo.app

import yo.activity.MainFragment

/**
 * The app's dependency graph. The main screen declares no injected members, so injecting it sets
 * nothing.
 */
class AppGraph private constructor() {
    fun inject(fragment: MainFragment) {
    }

    companion object {
        val instance = AppGraph()
    }
}
