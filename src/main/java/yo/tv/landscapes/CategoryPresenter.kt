package yo.tv.landscapes

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.U
import androidx.leanback.widget.b0
import yo.app.R

class CategoryPresenter : b0() {
    private val unselectedAlpha = .5f

    override fun c(viewHolder: U.a?, item: Any?) {
        val view = (viewHolder?.a_4 ?: return).findViewById<TextView>(R.id.title)
        // Items must be ListRow. Any other type throws ClassCastException.
        view.text = (item as ListRow).a().c()
    }

    override fun f(viewHolder: U.a?) {}

    override fun k(holder: b0.a?) {
        val h = holder ?: return
        // Alpha is 0.5 + h.b() * 0.5. For example, h.b() of 0 gives 0.5, 0.5 gives 0.75, and 1
        // gives 1.0.
        h.a_4.alpha = unselectedAlpha + h.b() * (1f - unselectedAlpha)
    }

    override fun e(parent: ViewGroup?): b0.a {
        val inflater = checkNotNull(parent?.context?.getSystemService(Context.LAYOUT_INFLATER_SERVICE)) as LayoutInflater
        val view = inflater.inflate(R.layout.tv_organizer_category_layout, parent, false)
        // Starts at the same alpha that k computes for h.b() = 0, so a fresh header matches the
        // unselected look.
        view.alpha = unselectedAlpha
        view.isFocusable = true
        return b0.a(view)
    }
}
