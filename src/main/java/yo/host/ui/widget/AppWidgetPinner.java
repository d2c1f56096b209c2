/*
 * Lets the user choose a home-screen widget and asks the launcher to pin it, then reacts once
 * pinning finishes. showWidgetPicker offers a choice through a dialog fragment or a plain list
 * dialog. Either path ends in selectWidget, which calls requestPinWidget. Before the pin request,
 * requestPinWidget registers a receiver for a success broadcast limited to this package and
 * subscribes to the widget controller's added event. The broadcast shows a toast. The added event
 * copies widgetName onto the new widget's settings. dispose releases both registrations and should
 * be called when the activity is done with the pinner.
 */
package yo.host.ui.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.squareup.picasso.Picasso;

import java.util.List;

import kotlin.Unit;

import rs.core.event.ObjectEventListener;
import rs.core.locale.LocalizedStrings;
import rs.lib.AppLog;
import rs.lib.android.util.DimenUtil;
import rs.lib.android.util.PendingIntents;

import yo.app.R;
import yo.host.HostApp;
import yo.os.resources.DimenIds;
import yo.ui.YoActivity;
import yo.widget.WidgetController;

public class AppWidgetPinner {
    /**
     * Non-null only while subscribed to widgetAddedEvent; subscribeListener and
     * unsubscribeListener keep this at one subscription at most.
     */
    private ObjectEventListener listener;
    /**
     * Receiver for the current pin request, or null when none is registered; each new request
     * replaces it.
     */
    private PinSuccessReceiver pinSuccessReceiver;
    /**
     * Widget of the pending pin request; it gates the success toast and is cleared when the picker
     * opens or after the toast, so one selection yields at most one toast.
     */
    private WidgetPreviewItem selectedWidget;
    private String widgetName;
    private final YoActivity activity;

    public AppWidgetPinner(YoActivity activity) {
        this.activity = activity;
    }

    /**
     * Adapter for the picker fragment's Kotlin callback, which expects a Unit result, so it
     * returns null after forwarding the item.
     */
    private Unit onSelectedWidgetChosen(WidgetPreviewItem widgetPreviewItem) {
        selectWidget(widgetPreviewItem);
        return null;
    }

    /**
     * Forwards the success broadcast to its owner; the strong reference keeps the pinner reachable
     * while the receiver stays registered.
     */
    public static class PinSuccessReceiver extends BroadcastReceiver {
        private final AppWidgetPinner owner;

        public PinSuccessReceiver(AppWidgetPinner appWidgetPinner) {
            this.owner = appWidgetPinner;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            this.owner.onPinResult(context, intent);
        }
    }

    /**
     * One-shot listener: it unsubscribes before handling, so only the first widget added after a
     * pin request gets the name.
     */
    private class WidgetAddedListener implements ObjectEventListener {
        public void onAdded(Integer widgetId) {
            AppWidgetPinner.this.unsubscribeListener();
            AppWidgetPinner.this.onControllerAdded(widgetId);
        }

        @Override
        public void onEvent(Object obj) {
            // The event payload is the new widget's id, boxed as an Integer.
            onAdded((Integer) obj);
        }
    }

    /**
     * Both steps check for null first, so calling dispose with nothing registered, or calling it
     * twice, is harmless.
     */
    public void dispose() {
        unregisterPinReceiver();
        unsubscribeListener();
    }

    private void onPinResult(Context context, Intent intent) {
        AppLog.logFormattedTagged("AppWidgetPinning", "onReceive: %s", intent);
        // Below API 31 the broadcast only counts when it carries a real appWidgetId (not the -1
        // default); from 31 on any broadcast counts. A selection must also be pending, so a repeat
        // broadcast after the toast shows nothing.
        if ((intent.getIntExtra("appWidgetId", -1) != -1 || Build.VERSION.SDK_INT >= 31) && this.selectedWidget != null) {
            Toast.makeText(this.activity, LocalizedStrings.translate("The widget has been added to Home Screen"), Toast.LENGTH_SHORT).show();
            this.selectedWidget = null;
        }
    }

    private void onControllerAdded(Integer widgetId) {
        AppLog.logFormattedTagged("AppWidgetPinning", "onWidgetControllerAdded: %d", widgetId);
        // Without a name to apply there is nothing to do; otherwise the stored name is set and the
        // widget's controller, if it exists yet, is asked to refresh.
        if (this.widgetName != null) {
            HostApp hostApp = HostApp.INSTANCE;
            hostApp.getModel().getWidgetSettings().getWidget(widgetId).name = this.widgetName;
            WidgetController controller = hostApp.getWidgetController().getController(widgetId);
            if (controller != null) {
                controller.updateIfNotRefreshing();
            }
        }
    }

    /**
     * The dialog position indexes straight into the list, because the adapter uses positions as
     * item ids.
     */
    private void onItemChosen(List<? extends WidgetPreviewItem> list, DialogInterface dialogInterface, int position) {
        selectWidget(list.get(position));
        dialogInterface.dismiss();
    }

    private void requestPinWidget(WidgetPreviewItem widgetPreviewItem) {
        YoActivity activity = this.activity;
        // "appwidget" is the Context.APPWIDGET_SERVICE name.
        AppWidgetManager appWidgetManager = (AppWidgetManager) activity.getSystemService("appwidget");
        ComponentName componentName = new ComponentName(activity, widgetPreviewItem.providerClass);
        // Below API 26, or when the launcher cannot pin, nothing is registered and no request is
        // made, although selectWidget still records the selection.
        if (Build.VERSION.SDK_INT >= 26 && appWidgetManager.isRequestPinAppWidgetSupported()) {
            // Drops the receiver of any earlier request so repeated selections leave only one
            // receiver registered.
            unregisterPinReceiver();
            this.pinSuccessReceiver = new PinSuccessReceiver(this);
            ContextCompat.registerReceiver(activity, this.pinSuccessReceiver, new IntentFilter("yo.host.ui.widget.ACTION_APP_WIDGET_PIN_SUCCESS"), 2);
            Intent intent = new Intent("yo.host.ui.widget.ACTION_APP_WIDGET_PIN_SUCCESS");
            // Setting the package makes the broadcast explicit to this app, so it matches only the
            // receiver registered above.
            intent.setPackage(activity.getPackageName());
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across requests and
            // refreshes its extras.
            PendingIntent successCallback = PendingIntents.getBroadcast(activity.getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            // Subscribed before the pin request so that the added event for the new widget cannot
            // be missed.
            subscribeListener();
            appWidgetManager.requestPinAppWidget(componentName, null, successCallback);
        }
    }

    private void subscribeListener() {
        if (this.listener == null) {
            this.listener = new WidgetAddedListener();
            HostApp.INSTANCE.getWidgetController().widgetAddedEvent.addListener(this.listener);
        }
    }

    private void unregisterPinReceiver() {
        PinSuccessReceiver receiver = this.pinSuccessReceiver;
        if (receiver != null) {
            Context context = this.activity;
            if (context != null) {
                context.unregisterReceiver(receiver);
                // Cleared only after unregistering; a second unregisterReceiver on the same
                // receiver would throw IllegalArgumentException.
                this.pinSuccessReceiver = null;
            }
        }
    }

    private void unsubscribeListener() {
        if (this.listener != null) {
            HostApp.INSTANCE.getWidgetController().widgetAddedEvent.removeListener(this.listener);
            this.listener = null;
        }
    }

    public void selectWidget(WidgetPreviewItem widgetPreviewItem) {
        AppLog.logFormattedTagged("AppWidgetPinning", "onWidgetSelected: %s", widgetPreviewItem);
        requestPinWidget(widgetPreviewItem);
        this.selectedWidget = widgetPreviewItem;
    }

    public void showWidgetPicker() {
        // Forgets any earlier selection, so a late broadcast from an older request shows no toast.
        this.selectedWidget = null;
        // API 31 and later use the picker fragment; older versions build a single-choice list
        // dialog here.
        if (Build.VERSION.SDK_INT >= 31) {
            WidgetPickerDialogFragment widgetPickerDialogFragment = new WidgetPickerDialogFragment();
            widgetPickerDialogFragment.onItemSelected = item -> onSelectedWidgetChosen(item);
            widgetPickerDialogFragment.show(this.activity.getSupportFragmentManager(), "dialog");
            return;
        }
        List<WidgetPreviewItem> widgetList = WidgetPickerDialogFragment.Companion.getWidgetItems();
        Activity activity = this.activity;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(LocalizedStrings.translate("Select a widget"));
        LayoutInflater inflater = LayoutInflater.from(activity);
        // Checked index 0 marks the first row initially; tapping a row pins that widget and
        // dismisses the dialog.
        builder.setSingleChoiceItems(new BaseAdapter() {
            @Override
            public int getCount() {
                return widgetList.size();
            }

            @Override
            public Object getItem(int position) {
                return widgetList.get(position);
            }

            @Override
            public View getView(int position, View view, ViewGroup group) {
                WidgetPreviewItem item = (WidgetPreviewItem) getItem(position);
                // Recycled rows are reused; only title and image are rebound.
                if (view == null) {
                    view = inflater.inflate(R.layout.widget_select_list_item, group, false);
                }
                ((TextView) view.findViewById(R.id.title)).setText(item.title);
                ImageView imageView = (ImageView) view.findViewById(R.id.image);
                Drawable drawable = ContextCompat.getDrawable(activity, item.previewResId);
                int height = activity.getResources().getDimensionPixelSize(DimenIds.widgetPreviewHeight);
                int width = DimenUtil.dpToPxRounded(activity, 100);
                // Fit the preview into the available box, keeping its aspect ratio
                float heightScale = (float) height / drawable.getIntrinsicHeight();
                float widthScale = (float) width / drawable.getIntrinsicWidth();
                // The smaller scale wins, so the preview fits both bounds. Example: a 150x300 px
                // box and a 400x300 drawable give heightScale 0.5 and widthScale 0.75, so width
                // becomes 200 and height stays 150.
                if (heightScale < widthScale) {
                    width = Math.round(drawable.getIntrinsicWidth() * heightScale);
                } else {
                    height = Math.round(drawable.getIntrinsicHeight() * widthScale);
                }
                // Picasso decodes the resource at the fitted size and sets it on the image view
                // asynchronously.
                Picasso.get().load(item.previewResId).resize(width, height).into(imageView);
                return view;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }
        }, 0, (dialogInterface, position) -> onItemChosen(widgetList, dialogInterface, position));
        builder.create().show();
    }
}
