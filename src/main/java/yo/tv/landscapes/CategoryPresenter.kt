package yo.tv.landscapes

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.RowHeaderPresenter
import yo.app.R

class CategoryPresenter : RowHeaderPresenter() {
    private val unselectedAlpha = .5f

    override fun onBindViewHolder(viewHolder: Presenter.ViewHolder?, item: Any?) {
        val view = (viewHolder?.view ?: return).findViewById<TextView>(R.id.title)
        // Items must be ListRow. Any other type throws ClassCastException.
        view.text = (item as ListRow).headerItem.name
    }

    override fun onUnbindViewHolder(viewHolder: Presenter.ViewHolder?) {}

    override fun onSelectLevelChanged(holder: RowHeaderPresenter.ViewHolder?) {
        val h = holder ?: return
        // Alpha is 0.5 + selectLevel * 0.5. For example, a level of 0 gives 0.5, 0.5 gives 0.75, and 1
        // gives 1.0.
        h.view.alpha = unselectedAlpha + h.selectLevel * (1f - unselectedAlpha)
    }

    override fun onCreateViewHolder(parent: ViewGroup?): Presenter.ViewHolder {
        val inflater = checkNotNull(parent?.context?.getSystemService(Context.LAYOUT_INFLATER_SERVICE)) as LayoutInflater
        val view = inflater.inflate(R.layout.tv_organizer_category_layout, parent, false)
        // Starts at the same alpha that onSelectLevelChanged computes for level 0, so a fresh header matches the
        // unselected look.
        view.alpha = unselectedAlpha
        view.isFocusable = true
        return RowHeaderPresenter.ViewHolder(view)
    }
}
