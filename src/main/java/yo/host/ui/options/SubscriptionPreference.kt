/*
 * Shows the subscription offer row. On bind it sets the title, the summary and the "Next" label
 * from localized strings. If the billing model marks the user as temporarily unlimited, fixed
 * texts replace some of them; which ones depends on a licence-manager flag.
 */
package yo.host.ui.options

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import rs.core.locale.LocalizedStrings
import yo.app.R
import yo.lib.mp.model.YoModel

class SubscriptionPreference : Preference {
    private lateinit var titleView: TextView
    private lateinit var summaryView: TextView
    private lateinit var nextView: TextView

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context) : super(context)

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        val itemView = holder.itemView
        titleView = itemView.findViewById(R.id.title)
        titleView.text = LocalizedStrings.translate("Remove limitations")
        summaryView = itemView.findViewById(R.id.summary)
        // Each phrase is translated on its own and joined with periods and a space, and the joined
        // text is translated once more.
        summaryView.text = LocalizedStrings.translate(
            LocalizedStrings.translate("No ads") + "." + " " +
                LocalizedStrings.translate("All landscapes available") + "."
        )

        nextView = itemView.findViewById(R.id.next)
        nextView.text = LocalizedStrings.translate("Next")

        // Binding throws if the licence manager has no billing model yet.
        val billingModel = YoModel.licenseManager.billingModel ?: throw IllegalStateException("Required value was null.")
        if (billingModel.isTemporaryUnlimitedUser) {
            // When this flag is true, only the summary is replaced. Otherwise both the title and
            // the summary are replaced.
            if (YoModel.licenseManager.toOfferRustoreBillingInPlay) {
                summaryView.text = "Бесплатный период заканчивается!"
            } else {
                titleView.text = "Временно разблокировано"
                summaryView.text = "Пока не вернется возможность оплаты"
            }
        }
    }
}
