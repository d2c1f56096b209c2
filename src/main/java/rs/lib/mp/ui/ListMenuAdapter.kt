package rs.lib.mp.ui

import android.content.Context
import android.widget.ArrayAdapter

/** Shows each item's title in the text view [textViewId] of the row layout [layoutId]. */
class ListMenuAdapter(context: Context, layoutId: Int, textViewId: Int, items: Array<ListMenuItem>) :
    ArrayAdapter<ListMenuItem>(context, layoutId, textViewId, items)
