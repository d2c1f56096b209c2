/*
 * Binds LandscapeSelectionItem entries to list rows. It inflates the given layout only when no
 * recycled view is offered, then fills the row's title and summary text views.
 */
package yo.location.ui.mp.properties

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import rs.lib.mp.ui.LandscapeSelectionItem
import yo.location.ui.mp.IconIds

class LocationListAdapter(
    context: Context,
    private val layoutResId: Int,
    objects: MutableList<LandscapeSelectionItem>
) : ArrayAdapter<LandscapeSelectionItem?>(context, layoutResId, objects) {
    private val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val result: View = if (convertView == null) inflater.inflate(layoutResId, parent, false) else convertView
        // A null item returns the row unfilled, so a recycled row may still show its old text.
        val item = getItem(position) ?: return result

        val title = result.findViewById<TextView>(IconIds.titleText)
        title.text = item.title

        // A null summary becomes empty text, so a recycled row does not keep its previous summary.
        val summary: CharSequence = item.summary ?: ""
        val summaryView = result.findViewById<View>(IconIds.summaryText) as TextView
        summaryView.text = summary
        // The bound item is kept as the view's tag.
        result.tag = item

        return result
    }
}
