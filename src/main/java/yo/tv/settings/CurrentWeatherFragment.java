/*
 * Lets the user pick the provider for current weather. createActions lists every provider as one
 * radio row, and onStart loads current conditions from each provider in parallel, filling each row
 * with a temperature and icon as results arrive. A click only records the choice in
 * selectedProvider. On back, TvSettingsActivity asks usesDefaultBackground, which can hold the
 * back press to offer the "foreca" forecast or to ask whether to override the location's own
 * provider; each dialog button then saves and leaves. onStop writes any changed choice, cancels
 * loading and sets stopped so that late task events are ignored.
 */
package yo.tv.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import rs.core.CoreConfig;
import rs.core.astro.AstroCalculator;
import rs.core.event.Event;
import rs.core.event.ObjectEventListener;
import rs.core.locale.LocalizedStrings;
import rs.core.task.CompositeTask;
import rs.core.task.Task2;
import rs.core.task.TaskEvent;
import rs.core.time.TimeUtil;
import rs.lib.collections.CollectionUtil;

import yo.app.R;
import yo.core.location.LocationInfo;
import yo.core.weather.CurrentWeather;
import yo.core.weather.WeatherIconPicker;
import yo.core.weather.WeatherLoadTask;
import yo.core.weather.WeatherManager;
import yo.core.weather.WeatherRequest;
import yo.core.weather.WeatherText;
import yo.core.weather.cache.CurrentWeatherEntry;
import yo.core.weather.cache.WeatherCache;
import yo.core.weather.cache.WeatherCacheRecord;
import yo.host.HostApp;
import yo.lib.widget.WidgetIcons;
import yo.os.resources.DrawableIds;
import yo.weather.ui.mp.viewmodel.CurrentWeatherProviderListController;
import yo.weather.ui.mp.viewmodel.ListItemData;
import yo.weather.ui.mp.viewmodel.ViewModelText;
import yo.weather.ui.mp.viewmodel.WeatherSettingsUtil;

public class CurrentWeatherFragment extends SettingsGuidedStepFragment {
    /**
     * Provider view models in row order. A row's action id equals its index here, and
     * ViewModelText.title holds the provider id, with "default" or "" meaning the app default.
     */
    private List providers;
    /**
     * The chosen provider id. createActions stores the literal id, "default" included, while
     * clicks store null for the default, so comparisons treat null and "default" alike.
     */
    private String selectedProvider;
    /**
     * Location-level settings helper; it holds the per-location provider overrides that
     * saveCurrentProvider may reset.
     */
    private WeatherSettingsUtil locationModel;
    /**
     * Parent of the per-provider load tasks while loading runs. While it is non-null a second
     * start is blocked; it is cleared on finish or in onStop.
     */
    private CompositeTask loadTask;
    /**
     * Set in onStop so that provider results arriving after the page stops leave the rows alone.
     */
    private boolean stopped;
    private WeatherIconPicker displayCache;
    /**
     * True when the sun was below the horizon at the default location when the actions were built;
     * it is passed to the icon picker.
     */
    private boolean isNight;
    /**
     * Set only when the user accepts the forecast offer; saveCurrentProvider then also resets the
     * location's forecast override.
     */
    private boolean forecastEnabled;
    /**
     * Row index of the current selection. It supplies the override dialog's text and decides which
     * default row is checked when selectedProvider is null.
     */
    private int selectedIndex;
    /**
     * The provider id that was checked when the page opened; isSelectionChanged compares the
     * selection against it.
     */
    private String savedProvider;
    private AstroCalculator astro;

    /**
     * Detaches itself when the composite load finishes and clears loadTask, so a later onStart can
     * load again. The null checks cover onStop having already cancelled and cleared the task.
     */
    private ObjectEventListener taskFinishListener = new ObjectEventListener() {
        @Override
        public void onEvent(Object e) {
            handleFinish((Event) e);
        }

        public void handleFinish(Event e) {
            if (CurrentWeatherFragment.this.taskFinishListener == null || CurrentWeatherFragment.this.loadTask == null) return;

            CurrentWeatherFragment.this.loadTask.onFinishSignal.remove(CurrentWeatherFragment.this.taskFinishListener);
            CurrentWeatherFragment.this.loadTask = null;
        }
    };

    /**
     * Runs as each single-provider load finishes. It maps the request back to its row and redraws
     * that row, unless the page has stopped.
     */
    private ObjectEventListener providerTaskListener = new ObjectEventListener() {
        @Override
        public void onEvent(Object e) {
            handleEvent((TaskEvent) e);
        }

        public void handleEvent(TaskEvent e) {
            if (CurrentWeatherFragment.this.stopped) return;

            WeatherLoadTask task = (WeatherLoadTask) e.getTask();
            // Removed from the finished task so it fires only once per task.
            task.onFinishSignal.remove(this);

            final WeatherRequest request = task.getRequest();
            // Requests for the app default carry no custom URL, so they match the row titled
            // "default". Any other request matches the row whose title equals its custom URL.
            int index = CollectionUtil.indexOfFirst(CurrentWeatherFragment.this.providers, new CollectionUtil.Matcher() {
                @Override
                protected boolean matches() {
                    if (request.getCustomUrl() == null) {
                        return "default".equals(((ViewModelText) _value).title);
                    }
                    else {
                        return ((ViewModelText) _value).title.equals(request.getCustomUrl());
                    }
                }
            });

            CurrentWeatherFragment.this.updateProviderItem(index);
        }
    };

    /**
     * Cleared when the forecast offer is shown, so the offer is not repeated after a Yes or No.
     * Cancelling the dialog sets it again, so the next back press offers again.
     */
    private boolean canAskForecast = true;

    /**
     * Writes the selection as the app-wide current provider, with null written as "default". With
     * tryReset it first drops the location's current provider override, and its forecast override
     * too when forecastEnabled is set.
     */
    private void saveCurrentProvider(boolean tryReset) {
        String id = selectedProvider;
        if (tryReset) {
            // drop the location's own provider choices
            locationModel.resetProvider("current");
            if (forecastEnabled) {
                locationModel.resetProvider("forecast");
            }

        }

        WeatherManager.setProviderId("current", id == null ? "default" : id);
    }

    /**
     * If the location has its own current provider, it shows the override dialog, leaves saving to
     * that dialog's buttons, and returns false. Otherwise it saves app-wide at once and returns
     * true so the caller may leave.
     */
    private boolean checkCurrentProvider() {
        if (locationModel.getProviderId("current") != null) {
            showUseProviderDialog();
            return false;
        }
        saveCurrentProvider(false);
        return true;
    }

    /**
     * Yes resets the location's provider choices before saving. No, in the next method, saves
     * app-wide only. Both then leave the page.
     */
    private void onConfirmUseProvider(DialogInterface dialog, int button) {
        saveCurrentProvider(true);
        goBack();
    }

    private void onDeclineUseProvider(DialogInterface dialog, int button) {
        saveCurrentProvider(false);
        goBack();
    }

    /**
     * Accepting sets the app-wide forecast provider to "foreca" and sets forecastEnabled, so a
     * later reset also clears the location's forecast override. The page leaves now only if no
     * override dialog was needed.
     */
    private void onConfirmForecast(DialogInterface dialog, int button) {
        forecastEnabled = true;
        WeatherManager.setProviderId("forecast", "foreca");
        if (checkCurrentProvider()) goBack();
    }

    /**
     * Declining keeps the forecast provider as it is but still runs the override check before
     * leaving.
     */
    private void onDeclineForecast(DialogInterface dialog, int button) {
        if (checkCurrentProvider()) goBack();
    }

    private void onAskCancelled(DialogInterface dialog) {
        canAskForecast = true;
    }

    /**
     * Example: selecting "foreca-nowcasting" while the forecast override is "default" returns
     * true. It returns false if that override is already "foreca" or if canAskForecast is false.
     */
    private boolean shouldAskForecast() {
        if (!canAskForecast) return false;
        //only ask if foreca is selected and it's not already on
        return ("foreca".equals(selectedProvider)
                || "foreca-nowcasting".equals(selectedProvider))
                && !"foreca".equals(WeatherManager.getOverrideProviderId("forecast"));
    }

    private void showUseProviderDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The message names the selected row's subtitle and the current location's name.
        builder.setMessage(LocalizedStrings.INSTANCE.formatString("Do you want to use \"{0}\" for \"{1}\"?", ((ViewModelText) providers.get(selectedIndex)).subtitle, locationModel.getCurrentLocation().getName()));
        builder.setPositiveButton(LocalizedStrings.translate("Yes"), (dialog, i) -> CurrentWeatherFragment.this.onConfirmUseProvider(dialog, i));
        builder.setNegativeButton(LocalizedStrings.translate("No"), (dialog, i) -> CurrentWeatherFragment.this.onDeclineUseProvider(dialog, i));
        AlertDialog dialog = builder.create();
        // Focus starts on Yes once the dialog shows, so the remote's select key confirms.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).requestFocus();
            }
        });
        dialog.show();
    }

    private void showForecastDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(LocalizedStrings.INSTANCE.formatString("Receive Weather Forecast from \"{0}\" as well?", WeatherManager.getProviderName("foreca")));
        builder.setPositiveButton(LocalizedStrings.translate("Yes"), (dialog, i) -> CurrentWeatherFragment.this.onConfirmForecast(dialog, i));
        builder.setNegativeButton(LocalizedStrings.translate("No"), (dialog, i) -> CurrentWeatherFragment.this.onDeclineForecast(dialog, i));
        // Cancelling, for example with back on the dialog, saves nothing and only re-arms the
        // offer through onAskCancelled.
        builder.setOnCancelListener(dialog -> onAskCancelled(dialog));
        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).requestFocus();
            }
        });
        dialog.show();
    }

    /**
     * Starts one load per provider row, all run in parallel under a CompositeTask. Rows whose
     * cached record is already updated are drawn at once; the others fill in through
     * providerTaskListener as each task finishes.
     */
    private void startProviderLoading() {
        // onStart can run again while loading continues, and only one composite runs at a time.
        if (this.loadTask != null) return;
        this.loadTask = new CompositeTask();
        HostApp.INSTANCE.getModel().ensureReady();

        for (int i = 0; i < this.providers.size(); i++) {
            ViewModelText k = (ViewModelText) this.providers.get(i);

            String locationId = this.locationModel.getLocationId();
            String providerId = k.title;
            // "default" and the empty id both mean the app default and are requested with a null
            // provider id. updateProviderItem uses the same mapping to find the cache record.
            if ("default".equals(providerId) || "".equals(providerId)) {
                providerId = null;
            }
            WeatherRequest request = new WeatherRequest(locationId, "current", providerId);

            request.clientItem = "tvCurrentProviders";
            WeatherCacheRecord record = WeatherManager.getCache().findRecord(request, false);
            if (record != null && record.isUpdated()) {
                this.updateProviderItem(i);
            }

            Task2 task = new WeatherLoadTask(request);
            task.onFinishSignal.add(providerTaskListener);
            this.loadTask.add(task, true, "parallel");
        }

        this.loadTask.onFinishSignal.add(taskFinishListener);
        this.loadTask.start();
    }

    /**
     * Rebuilds one row from the cache. With a loaded record, the description gets a temperature
     * text and the icon becomes the picked weather icon. Otherwise the description is empty and
     * the default weather icon stays. The action is replaced rather than edited, inside a copy of
     * the list passed to setActions.
     */
    private void updateProviderItem(int providerIndex) {
        HostApp.INSTANCE.getModel().ensureReady();
        ViewModelText k = (ViewModelText) this.providers.get(providerIndex);
        GuidedAction action = this.getActions().get(providerIndex);
        int iconId = DrawableIds.defaultWeatherIcon;
        ListItemData data = new ListItemData();

        int weatherIconBaseId = WidgetIcons.INSTANCE.getDefaultIconId();
        WeatherCache cache = WeatherManager.getCache();
        String locationId = this.locationModel.getLocationId();
        String providerId = k.title;
        WeatherRequest request = new WeatherRequest(locationId, "current", "default".equals(providerId) || "".equals(providerId) ? null : providerId);
        WeatherCacheRecord record = cache.findRecord(request, false);

        String summary;
        if (record != null && record.loaded) {
            CurrentWeather moment = ((CurrentWeatherEntry) record).moment;

            data.title = WeatherText.describeTemperature(moment, false, false);

            iconId = this.displayCache.getAdjustedIconId(moment, this.isNight);
            // The drawable id is the picker's result plus the widget icon base id; for example, a
            // pick of 3 on a base of 1000 gives 1003.
            iconId += weatherIconBaseId;
            summary = WeatherText.describeTemperature(moment, true, false);
        } else {
            summary = "";
        }

        ArrayList actions = new ArrayList(this.getActions());
        GuidedAction.Builder actionBuilder = new GuidedAction.Builder(this.getActivity());

        // Keeps the id, title and check set of the row built in createActions, so the radio group
        // and the click-to-provider mapping stay intact; only the description and icon change.
        action = actionBuilder
                .id(providerIndex)
                .title(action.getTitle())
                .checkSetId(1)
                .description(summary)
                .build();

        if (iconId > 0) {
            // mutate() gives this drawable its own state, so the white tint and the 0xCC alpha
            // (204 of 255, about 80% opaque) do not spread to other uses of the same resource.
            Drawable icon = ContextCompat.getDrawable(this.getActivity(), iconId).mutate();
            icon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
            icon.setAlpha(0xCC);
            action.setIcon(icon);
        }

        // The new action must be checked again. That happens when its id equals selectedProvider,
        // or when the default is selected (null) and this is the selected default row.
        if (k.title.equals(selectedProvider) || (selectedProvider == null && providerIndex == selectedIndex
                && ("default".equals(k.title) || "".equals(k.title)))) {
            action.setChecked(true);
        }

        actions.set(providerIndex, action);
        this.setActions((List) actions);
    }

    @Override
    public void onStart() {
        // Loading starts only when settings are enabled. stopped is cleared first so that results
        // are handled again after a stop.
        super.onStart();

        if (!this.isSettingsEnabled()) {
            return;
        }

        this.stopped = false;
        this.startProviderLoading();
    }

    @Override
    public void onStop() {
        // With settings disabled, it only calls super. Otherwise it saves a changed selection
        // app-wide, refreshes the location model, cancels loading and sets stopped.
        if (!this.isSettingsEnabled()) {
            super.onStop();
            return;
        }

        if (this.isSelectionChanged()) {
            String id = this.selectedProvider;
            WeatherManager.setProviderId("current", id == null ? "default" : id);
            this.locationModel.applyAndRefresh();
        }

        Task2 task = loadTask;
        if (task != null) {
            task.cancel();
            loadTask = null;
        }

        stopped = true;
        super.onStop();
    }

    public boolean isNightAt(long moment, LocationInfo info) {
        // Night means the sun's elevation at the location's coordinates is below 0 degrees at the
        // given time. One lazily created calculator is reused across calls.
        AstroCalculator astro = this.getAstro();
        astro.setTime(moment);
        return astro.getSunPosition(info.getCoordinates()).elevation < 0.0;
    }

    private boolean isSelectionChanged() {
        // Saved "default" with a null selection counts as unchanged. Saved "default" with "foreca"
        // selected counts as a change.
        if (selectedProvider == null && "default".equals(savedProvider)) return false;
        return !Objects.equals(savedProvider, selectedProvider);
    }

    public AstroCalculator getAstro() {
        if (this.astro == null) {
            this.astro = new AstroCalculator();
        }
        return this.astro;
    }

    @Override
    public void createActions(List<GuidedAction> actions, Bundle savedInstanceState) {
        // Builds one radio row per provider, each showing a progress spinner icon until its result
        // arrives. The row matching the stored override, or "default" when there is none, is
        // checked and recorded as both saved and selected.
        WeatherSettingsUtil u = new WeatherSettingsUtil();
        locationModel = u;
        u.reloadCurrentLocation();
        displayCache = new WeatherIconPicker();
        long moment = TimeUtil.currentTimeMillis();
        isNight = this.isNightAt(moment, u.getDefaultLocation());

        List providers = CurrentWeatherProviderListController.getProviderInfos();
        String id = WeatherManager.getOverrideProviderId("current");
        if (id == null) {
            id = "default";
        }

        for (int i = 0; i < providers.size(); i++) {
            ViewModelText k = (ViewModelText) providers.get(i);

            // Example: subtitle "X" with text "Y" gives the row title "X ( Y )"; with null text,
            // the title is just the subtitle.
            String title = k.text == null ? "" : " ( " + k.text.toString() + " )";

            String desc = k.subtitle + title;

            GuidedAction action = new GuidedAction.Builder(this.getActivity())
                    .id(i)
                    .title(desc)
                    .checkSetId(1)
                    .description("")
                    .build();

            if (k.title.equals(id)) {
                this.savedProvider = id;
                selectedProvider = id;
                this.selectedIndex = i;
                action.setChecked(true);
            }

            // add progress spinner
            action.setIcon(ContextCompat.getDrawable(this.requireActivity(), R.drawable.progress_drawable));
            actions.add(action);
        }

        this.providers = providers;
    }

    @Override
    public GuidanceStylist.Guidance createGuidance(Bundle savedInstanceState) {
        String title = LocalizedStrings.translate("Current weather");
        String description = this.getString(R.string.app_name);
        Drawable icon = ContextCompat.getDrawable(this.requireContext(), R.drawable.ic_settings_white_48dp);
        // The arguments are title, description, breadcrumb and icon, so the app name shows as the
        // breadcrumb.
        return new GuidanceStylist.Guidance(title, null, description, icon);
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        // Only records the choice; nothing is saved until back or onStop. The default row, titled
        // "default" or "", is stored as null.
        CoreConfig config = CoreConfig.INSTANCE;
        int providerIndex = (int) action.getId();
        String id = ((ViewModelText) this.providers.get(providerIndex)).title;
        selectedProvider = "default".equals(id) || "".equals(id) ? null : id;
        selectedIndex = providerIndex;
        super.onGuidedActionClicked(action);
    }

    @Override
    public boolean usesDefaultBackground() {
        // TvSettingsActivity calls this on back, and a true result keeps the page open. With a
        // changed selection, it first offers the forecast provider, then checks for a location
        // override; each dialog's buttons save and call goBack themselves. If the selection is
        // unchanged, or there is no override (saved app-wide at once), it returns false and back
        // proceeds.
        if (this.isSelectionChanged()) {
            if (this.shouldAskForecast()) {
                canAskForecast = false;
                this.showForecastDialog();
                return true;
            }

            if (!checkCurrentProvider()) return true;
        }
        return false;
    }
}
