/*
 * Shows a help page about setting up the TV daydream. It has no actions, only a guidance title and
 * icon, and a custom stylist layout whose help TextView renders the daydream_help string as HTML
 * with inline settings and daydream icons. OptionsFragment opens it when launching the system
 * daydream settings throws an unexpected exception.
 */
package yo.tv.settings;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import java.util.List;

import rs.core.locale.LocalizedStrings;

import yo.app.R;

@SuppressLint("NewApi")
public class DaydreamFragment extends SettingsGuidedStepFragment {

    @Override
    public void createActions(List<GuidedAction> actions, Bundle savedInstanceState) {
        // No actions to add
    }

    @Override
    public GuidanceStylist.Guidance createGuidance(Bundle savedInstanceState) {
        // The arguments are title, no description, a fixed app-name breadcrumb, and the daydream
        // icon.
        GuidanceStylist.Guidance guidance = new GuidanceStylist.Guidance(LocalizedStrings.translate("Daydream"), null, "YoWindow", ContextCompat.getDrawable(getActivity(), R.drawable.ic_settings_system_daydream_white_48dp));
        return guidance;
    }

    @Override
    public boolean usesDefaultBackground() {
        return false;
    }

    /**
     * Resolves img sources in the help HTML. "settings" and "daydream" map to 24px icons; any
     * other source returns null, so no drawable is supplied for it.
     */
    private class HelpImageGetter implements Html.ImageGetter {

        @Override
        public Drawable getDrawable(String source) {
            int imageId = 0;
            if (source.equals("settings")) {
                imageId = R.drawable.ic_settings_white_24px;
            }
            else if (source.equals("daydream")) {
                imageId = R.drawable.ic_settings_system_daydream_white_24px;
            }
            else {
                return null;
            }
            Drawable drawable = getResources().getDrawable(imageId);
            // Html image spans draw at the drawable's bounds, so the intrinsic size is set here;
            // unset bounds are empty.
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            return drawable;
        }

    }

    @Override
    public GuidanceStylist onCreateGuidanceStylist() {
        GuidanceStylist stylist = new GuidanceStylist() {
            // layout holding the help text
            @Override
            public int onProvideLayoutId() {
                return R.layout.tv_daydream_guidance;
            }

            @Override
            public View onCreateView(LayoutInflater inflater, ViewGroup container, GuidanceStylist.Guidance guidance) {
                View view = super.onCreateView(inflater, container, guidance);
                TextView guidanceTextView = (TextView) view.findViewById(R.id.help);

                // Compact mode, with line-break separators for paragraphs and list items, keeps
                // the help text tight. This fromHtml overload needs API 24, which the class's
                // NewApi lint suppression covers.
                guidanceTextView.setText(Html.fromHtml(DaydreamFragment.this.getString(R.string.daydream_help),
                        Html.FROM_HTML_MODE_COMPACT | Html.FROM_HTML_SEPARATOR_LINE_BREAK_PARAGRAPH | Html.FROM_HTML_SEPARATOR_LINE_BREAK_LIST,
                        new HelpImageGetter(),
                        null));
                return view;
            }
        };
        return stylist;
    }
}
