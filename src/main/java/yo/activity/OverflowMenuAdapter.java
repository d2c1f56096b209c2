/*
 * Binds a list of MenuItem2 entries to overflow menu rows, choosing each row's layout by the
 * item's type and filling in text, colors, icon or emoji from the item's fields. Only types 0, 3
 * and 4 get content bound; other types, such as the separator, are shown as inflated. A recycled
 * convertView is reused as is, relying on getItemViewType so Android hands back a view of the same
 * type.
 */
package yo.activity;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import rs.core.locale.LocalizedStrings;
import rs.core.service.CrashReporter;
import rs.lib.android.util.DrawableUtil;

import yo.app.R;
import yo.lib.mp.model.YoModel;
import yo.lib.mp.model.ui.AndroidImages;
import yo.os.resources.TextIds;
import yo.ui.MenuItem2;

public class OverflowMenuAdapter extends BaseAdapter {
    private final Activity activity;
    private final List items;
    private LayoutInflater inflater;

    public OverflowMenuAdapter(Activity activity, List items) {
        this.activity = activity;
        this.items = items;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Covers item types 0 to 4; BaseAdapter requires each item type to be below this count.
        return 5;
    }

    @Override
    public int getItemViewType(int position) {
        MenuItem2 item = (MenuItem2)items.get(position);
        return item.type;
    }

    private View createItemView(ViewGroup parent, int type) {
        View v;
        switch (type) {
            // Type 3 gets the buy-unlimited layout and 1 the separator; 4 and every other type get
            // the standard item layout.
            case 3:
                v = inflater.inflate(R.layout.buy_unlimited_menu_list_item, parent, false);
                break;
            case 4:
                v = inflater.inflate(R.layout.overflow_menu_list_item, parent, false);
                break;
            case 1:
                v = inflater.inflate(R.layout.overflow_menu_list_separator, parent, false);
                break;
            default:
                v = inflater.inflate(R.layout.overflow_menu_list_item, parent, false);
                break;
        }
        return v;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MenuItem2 item = (MenuItem2) items.get(position);

        View v;
        if (convertView == null) {
            v = createItemView(parent, item.type);
        } else {
            v = convertView;
        }

        // The row is returned unbound and the missing activity is reported to the crash reporter.
        if (activity == null) {
			CrashReporter.Companion.recordException(new RuntimeException("Activity null"));
            return v;
        }
        if (item.type != 0 && item.type != 3 && item.type != 4) {
            return v;
        }

        TextView titleView = v.findViewById(R.id.title);
        TextView summaryView = v.findViewById(R.id.summary);
        ImageView iconView = v.findViewById(R.id.icon);
        TextView emojiView = v.findViewById(R.id.emoji);
        
        // -1 marks an unset color: getEndTime holds the row background and getStartTime the title
        // text color, each cast from long to int.
        if (item.getEndTime() != -1) {
            v.setBackgroundColor((int) item.getEndTime());
        }

        if (item.getStartTime() != -1) {
            titleView.setTextColor((int) item.getStartTime());
        }

        if (item.enabled) {
            titleView.setTypeface(null, android.graphics.Typeface.BOLD);
        }
        // subtitle supplies the title text and icon the summary text; items with enabled set get a
        // bold title.
        titleView.setText(item.subtitle);

        if (summaryView != null) {
            summaryView.setText(item.icon);
        }

		// For the notification item, the ad mark shows unless the remote config flag
		// overflow_notification_not_ad is true; type 3 rows always show it.
		boolean showAdMark = item.itemId == "notification" ? !YoModel.remoteConfig.getBoolean("overflow_notification_not_ad") : false;

        if (item.type == 3 || showAdMark) {
            TextView adMarkView = v.findViewById(R.id.ad_mark);
            if (adMarkView != null) {
                String text = LocalizedStrings.translate("Advertising");
                // When the translation returns the key unchanged, the shorter label Ad is shown
                // instead.
                if ("Advertising".equals(text))
                    text = "Ad";
                adMarkView.setText(text);
            }
        }

        // A non-null tooltip is shown as emoji text in place of the icon, so the two views swap
        // visibility.
        iconView.setVisibility(item.tooltip != null ? View.GONE : View.VISIBLE);
        if (emojiView != null) {
            emojiView.setVisibility(item.tooltip == null ? View.GONE : View.VISIBLE);
        }

        if (item.title != null) {
			// title is a key into AndroidImages for the drawable resource.
			int imageId = AndroidImages.INSTANCE.get(item.title);
            // Unselected type 0 items are tinted with the text2 color, except the test and
            // notification items, which keep their own colors.
            if (!item.selected && item.type == 0 && (item.itemId != "test" && item.itemId != "notification")) {
                iconView.setImageDrawable(DrawableUtil.getTintedDrawableByColorRes(activity, imageId, TextIds.text2));
                
            } else {
                iconView.setImageResource(imageId);
            }
        } else if (item.tooltip != null && emojiView != null) {
            emojiView.setText(item.tooltip);
        } else {
        	// With neither an image nor an emoji, the icon is cleared so a recycled view does not
        	// keep a previous row's image.
        	iconView.setImageDrawable(null);
        }

        return v;
    }
    
}
