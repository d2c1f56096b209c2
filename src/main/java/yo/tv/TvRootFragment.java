/*
 * Root fragment of the TV interface. It places a TvFragment in the content dock and, once the app
 * is ready, a NavigationFragment in the navigation dock, then slides the navigation panel in and
 * out. Focus drives the panel: focus entering the navigation dock opens it, and focus entering the
 * content dock closes it. While a transition runs, focus moves are frozen. Search and settings run
 * as separate activities: the window is suspended before each launch and resumed in
 * onActivityResult, which applies the chosen location or settings action.
 */
package yo.tv;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.leanback.transition.TransitionHelper;
import androidx.leanback.transition.TransitionListener;

import rs.core.CoreConfig;
import rs.core.MpLoggerKt;
import rs.core.locale.LocalizedStrings;
import rs.core.service.Analytics;
import rs.core.service.CrashReporter;
import rs.lib.AppLog;

import yo.activity.MainFragmentBase;
import yo.app.AndroidWindow;
import yo.app.R;
import yo.core.AppBuild;
import yo.core.StoreType;
import yo.core.location.LocationManager2;
import yo.core.server.ServerConfig;
import yo.host.HostApp;
import yo.tv.settings.TvSettingsActivity;

public class TvRootFragment extends MainFragmentBase {
    /**
     * Null until ensureNavigationFragment runs. setNavigationVisible, updateNavigationMargin and
     * the focus listeners use it without a check, and those listeners are only attached once it is
     * set.
     */
    private NavigationFragment navigationFragment;
    private TvFragment tvFragment;
    /**
     * Width of the navigation panel in pixels, read in onCreate. It sets how far the collapsed
     * panel is pushed off screen.
     */
    private int navigationWidth;
    private TvRootFragmentLayout rootLayout;
    /**
     * Non-null while a navigation transition is loaded or running. hasPendingTransition uses it to
     * freeze focus handling until onTransitionEnd clears it.
     */
    private Object pendingTransition;
    /**
     * Scenes built in onCreateView. Entering them calls showNavigation or hideNavigation, and
     * setNavigationVisible passes the matching one to TransitionHelper.runTransition.
     */
    private Object showTransition;
    private Object hideTransition;
    /**
     * While a transition runs, returning the current view keeps focus where it is. A right move
     * goes to the content view when the navigation fragment allows it. Null lets the layout search
     * normally.
     */
    private final TvRootFragmentLayout.FocusSearchListener focusSearchListener = new TvRootFragmentLayout.FocusSearchListener(){

        @Override
        public View findFocusTarget(View view, int direction) {
            if (TvRootFragment.this.hasPendingTransition()) {
                return view;
            }
            // 66 is View.FOCUS_RIGHT
            if (direction == 66 && TvRootFragment.this.navigationFragment.shouldPassFocusRight()) {
                return TvRootFragment.this.tvFragment.getView();
            }
            return null;
        }
    };
    private final TvRootFragmentLayout.ChildFocusListener childFocusListener = new TvRootFragmentLayout.ChildFocusListener(){

        // Runs after the layout records a new focused child. Focus landing in the content dock
        // while the panel is open closes it; focus landing in the navigation dock while it is
        // closed opens it. Nothing happens after child state is saved or during a transition, so
        // two transitions never overlap.
        @Override
        public void onChildFocusChanged(View child, View focused) {
            if (TvRootFragment.this.getChildFragmentManager().isStateSaved() || TvRootFragment.this.hasPendingTransition()) {
                return;
            }
            int id = child.getId();
            if (id == R.id.tv_content_dock && TvRootFragment.this.navigationOpen) {
                TvRootFragment.this.tvFragment.getView().requestFocus();
                TvRootFragment.this.navigationFragment.onFocusLeave();
                TvRootFragment.this.setNavigationVisible(false);
                return;
            }
            if (id == R.id.tv_navigation_dock && !TvRootFragment.this.navigationOpen) {
                TvRootFragment.this.setNavigationVisible(true);
            }
        }

        @Override
        public boolean requestFocusInChild(int direction, Rect rect) {
            if (TvRootFragment.this.getChildFragmentManager().isStateSaved()) {
                return true;
            }
            if (TvRootFragment.this.navigationOpen && TvRootFragment.this.navigationFragment.getView() != null && TvRootFragment.this.navigationFragment.getView().requestFocus(direction, rect)) {
                return true;
            }
            return TvRootFragment.this.tvFragment.getView() != null && TvRootFragment.this.tvFragment.getView().requestFocus(direction, rect);
        }
    };
    private boolean visible = true;
    /**
     * The panel's open state. It changes at the start of setNavigationVisible, before any
     * transition ends.
     */
    private boolean navigationOpen = false;

    /**
     * Loads the in or out transition into pendingTransition and attaches an end listener;
     * setNavigationVisible starts it. If loading throws, pendingTransition stays null, a hide is
     * completed at once (panel gone, focus on the content view), and the exception is reported.
     * The caller's null check then takes the path without animation.
     */
    private void runNavigationTransition(final boolean show) {
        // Cleared first, so a failed load cannot leave the previous transition in place.
        this.pendingTransition = null;
        Object transition;
        try {
            transition = this.pendingTransition = TransitionHelper.loadTransition(this.getActivity(), show ? R.transition.tv_navigation_in : R.transition.tv_navigation_out);
        } catch (Exception e) {
            if (!show) {
                this.navigationFragment.getView().setVisibility(View.GONE);
                this.tvFragment.getView().requestFocus();
            }
            CrashReporter.recordException(e);
            return;
        }
        TransitionHelper.addTransitionListener(transition, new TransitionListener(){

            @Override
            public void onTransitionEnd(Object object) {
                TvRootFragment.this.pendingTransition = null;
                TvRootFragment.this.navigationFragment.onNavigationTransitionEnd(show);
                if (!show) {
                    TvRootFragment.this.navigationFragment.getView().setVisibility(View.GONE);
                    TvRootFragment.this.tvFragment.getView().requestFocus();
                }
            }

            @Override
            public void onTransitionStart(Object object) {
            }
        });
    }

    /**
     * Does nothing once navigationFragment is set, and needs rootLayout from onCreateView. Pending
     * transactions run before the lookup, so a restored or just-added fragment is found. They run
     * again after the replace, so the fragment's view exists before updateNavigationMargin reads
     * it. The focus listeners are attached last, once the fragment they rely on exists.
     */
    private void ensureNavigationFragment() {
        if (this.navigationFragment == null) {
            this.getChildFragmentManager().executePendingTransactions();
            Fragment fragment = this.getChildFragmentManager().findFragmentById(R.id.tv_navigation_dock);
            if (fragment instanceof NavigationFragment) {
                this.navigationFragment = (NavigationFragment)fragment;
            } else {
                this.navigationFragment = new NavigationFragment();
                // commitAllowingStateLoss lets the replace go through even after state has been
                // saved.
                this.getChildFragmentManager().beginTransaction().replace(R.id.tv_navigation_dock, this.navigationFragment).commitAllowingStateLoss();
            }
            this.getChildFragmentManager().executePendingTransactions();
            // The panel starts collapsed, shifted left by all but one pixel of its width.
            this.updateNavigationMargin(false);
            this.rootLayout.setOnChildFocusListener(this.childFocusListener);
            this.rootLayout.setOnFocusSearchListener(this.focusSearchListener);
        }
    }

    private boolean hasPendingTransition() {
        return this.pendingTransition != null;
    }

    private void hideNavigation() {
        this.setNavigationState(false);
    }

    private void showNavigation() {
        this.setNavigationState(true);
    }

    /**
     * Adds the location returned by search to the list. It initialises the navigation fragment
     * first if needed, refreshes the list and closes the panel. If the fragment is missing, the
     * problem is reported and the method returns instead of throwing.
     */
    private void onLocationSelected(String locationId, String name) {
        NavigationFragment navigationFragment = this.navigationFragment;
        if (navigationFragment == null) {
            CrashReporter.recordException(new IllegalStateException("myNavigationFragment is null unexpectedly"));
            return;
        }
        if (!navigationFragment.isInitialized()) {
            this.navigationFragment.initialize();
        }
        this.navigationFragment.addLocation(locationId, name);
        this.navigationFragment.refresh();
        this.closeNavigation();
    }

    /**
     * The settings result code is used directly as a menu action, and the intent is ignored.
     */
    private void handleSettingsResult(int resultCode, Intent intent) {
        this.handleMenuAction(resultCode);
    }

    /**
     * Yes finishes the hosting activity; No only dismisses the dialog. Once the dialog shows, the
     * positive button is made focusable and given focus, so remote input starts on it.
     */
    private void showQuitDialog() {
        AlertDialog alertDialog = new AlertDialog.Builder(this.getActivity()).setTitle(LocalizedStrings.translate("Are you sure you want to quit YoWindow?")).setPositiveButton(LocalizedStrings.translate("Yes"), new DialogInterface.OnClickListener(){

            public void onClick(DialogInterface dialogInterface, int which) {
                TvRootFragment.this.getActivity().finish();
            }
        }).setNegativeButton(LocalizedStrings.translate("No"), new DialogInterface.OnClickListener(){

            public void onClick(DialogInterface dialogInterface, int which) {
            }
        }).create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener(){

            public void onShow(DialogInterface dialogInterface) {
                View button = alertDialog.getButton(-1);
                button.setFocusable(true);
                button.setFocusableInTouchMode(true);
                button.requestFocus();
            }
        });
        alertDialog.show();
    }

    /**
     * Codes other than 1, 5 and 12 are ignored. Code 1 refreshes the window UI, and code 12 calls
     * updateUi on getAppController, which is the same window object. Code 5 sends a detailed bug
     * report, and first shows the compact log in a dialog when AppBuild.getStore() is
     * StoreType.SBER.
     */
    private void handleMenuAction(int action) {
        if (action == 1) {
            this.tvFragment.getWindow().updateUi();
            return;
        }
        if (action == 5) {
            if (AppBuild.getStore() == StoreType.SBER) {
                String compactLog = MpLoggerKt.getCompactLog();
                AlertDialog alertDialog = new AlertDialog.Builder(this.getActivity()).create();
                alertDialog.setMessage(compactLog);
                alertDialog.show();
            }
            this.getAppController().createBugReportSender().sendDetailedReport();
            return;
        }
        if (action == 12) {
            this.getAppController().updateUi();
        }
    }

    /**
     * Moves the panel by changing its start margin: 0 when expanded, and 1 minus navigationWidth
     * when collapsed. For example, a width of 300 px gives a start margin of -299, leaving one
     * pixel on screen. Setting the layout params again applies the change.
     */
    private void updateNavigationMargin(boolean expanded) {
        View view = this.navigationFragment.getView();
        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams)view.getLayoutParams();
        int margin = expanded ? 0 : -this.navigationWidth + 1;
        marginLayoutParams.setMarginStart(margin);
        view.setLayoutParams((ViewGroup.LayoutParams)marginLayoutParams);
    }

    /**
     * Keeps the fragment's expanded flag and the margin in step. It runs as the scene action of
     * each transition, or directly when there is no transition.
     */
    private void setNavigationState(boolean expanded) {
        this.navigationFragment.setExpanded(expanded);
        this.updateNavigationMargin(expanded);
    }

    /**
     * Does nothing once the parent manager has saved state. Otherwise it records the new state,
     * shows the panel before opening so it can slide in, informs the fragment and loads the
     * transition. With no transition, it applies margin, visibility and focus at once and reports
     * the end itself. With one, it enters the matching scene, whose action sets the margin, and
     * the end listener finishes the job.
     */
    private void setNavigationVisible(boolean open) {
        if (this.getParentFragmentManager().isStateSaved()) {
            return;
        }
        this.navigationOpen = open;
        int visibility = 0;
        if (open) {
            this.navigationFragment.getView().setVisibility(View.VISIBLE);
        }
        this.navigationFragment.setOpen(open);
        this.navigationFragment.updateState();
        boolean isOpen = this.navigationOpen;
        this.runNavigationTransition(isOpen);
        if (this.pendingTransition == null) {
            this.setNavigationState(open);
            View view = this.navigationFragment.getView();
            if (!open) {
                visibility = 8;
            }
            view.setVisibility(visibility);
            if (!open) {
                this.tvFragment.getView().requestFocus();
            }
            this.navigationFragment.onNavigationTransitionEnd(open);
            return;
        }
        // The scene and the loaded transition are both picked from open, so they always point in
        // the same direction.
        TransitionHelper.runTransition(open ? this.showTransition : this.hideTransition, this.pendingTransition);
    }

    /**
     * Returning true means back was consumed. The checks run in order. With
     * CoreConfig.windowHandlesBack set, the native UI's onBack is posted to the window's GL thread
     * controller. Otherwise an open panel gets onBack and is closed, and StoreType.SBER builds ask
     * before quitting. Only when none of these apply does the activity handle back by default.
     */
    @Override
    public boolean canGoBack() {
        if (CoreConfig.windowHandlesBack) {
            AndroidWindow androidWindow = this.tvFragment.getWindow();
            androidWindow.getGlThreadController().post(() -> {
                androidWindow.getNativeUi().onBack();
                return null;
            });
            return true;
        }
        if (this.navigationOpen) {
            this.navigationFragment.onBack();
            this.closeNavigation();
            return true;
        }
        if (StoreType.SBER.equals((Object)AppBuild.getStore())) {
            this.showQuitDialog();
            return true;
        }
        return false;
    }

    @Override
    public void handleIntent(Intent intent) {
        this.tvFragment.handleIntent(intent);
    }

    @Override
    public void onRootReady() {
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
    }

    /**
     * The navigation fragment, and with it the panel's focus listeners, exists only from this
     * point on.
     */
    public void afterAppReady() {
        AppLog.logDebugMessage("TvRootFragment.afterAppReady()");
        this.ensureNavigationFragment();
    }

    /**
     * Acts only when the panel is open, so repeat calls do not run the hide transition again.
     */
    public void closeNavigation() {
        if (!this.navigationOpen) {
            return;
        }
        this.setNavigationVisible(false);
    }

    public TvFragment getTvFragment() {
        return this.tvFragment;
    }

    public AndroidWindow getAppController() {
        return this.tvFragment.getWindow();
    }

    /**
     * Makes the panel visible and scrolls its list to the selected location, resolving the
     * selected id first. An id not found in the adapter, so position -1, is logged and the scroll
     * position is left as it is. Focus then goes to the list either way. Unless state is saved or
     * a transition is pending, landing in the navigation dock makes the child focus listener open
     * the panel.
     */
    public void scrollToCurrentLocation() {
        this.ensureNavigationFragment();
        if (!this.navigationFragment.isInitialized()) {
            this.navigationFragment.initialize();
        }
        this.navigationFragment.getView().setVisibility(View.VISIBLE);
        LocationManager2 locationManager2 = HostApp.INSTANCE.getModel().getLocationManager();
        String locationId = locationManager2.resolveId(locationManager2.getSelectedId());
        NavigationAdapter adapter = (NavigationAdapter)this.navigationFragment.getListView().getAdapter();
        int position = adapter.findPositionById(locationId);
        if (position != -1) {
            this.navigationFragment.getListView().scrollToPosition(position);
        } else {
            AppLog.logSevere("location not found, id=" + locationId);
        }
        // 17 is View.FOCUS_LEFT
        this.navigationFragment.getListView().requestFocus(17);
    }

    /**
     * Suspends the window before launching; onActivityResult resumes it for request code 0. The
     * default server URL and the current language code are passed as extras.
     */
    public void openSearch() {
        this.tvFragment.suspendWindow();
        Intent intent = new Intent(this.getActivity(), TvSearchActivity.class);
        intent.putExtra("extraLocationServerUrl", ServerConfig.getDefaultServerUrl());
        intent.putExtra("extraLanguage", LocalizedStrings.INSTANCE.toLanguageCode(LocalizedStrings.INSTANCE.getCurrentLocaleValue()));
        this.startActivityForResult(intent, 0);
    }

    /**
     * Suspends the window before launching; onActivityResult resumes it for request code 1.
     */
    public void openSettings() {
        this.tvFragment.suspendWindow();
        Intent intent = new Intent(this.getActivity(), TvSettingsActivity.class);
        this.startActivityForResult(intent, 1);
    }

    /**
     * Search (0) resumes the window and, when an intent came back, adds the chosen location before
     * still reaching super. Settings (1) resumes the window and turns the result code into a menu
     * action without calling super. Any other code goes only to super.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 0) {
            this.tvFragment.resumeWindow();
            // With no result intent, nothing is added and super is skipped.
            if (intent == null) {
                return;
            }
            String locationId = intent.getStringExtra("extraLocationId");
            String name = intent.getStringExtra("extraName");
            this.onLocationSelected(locationId, name);
        }
        if (requestCode == 1) {
            this.tvFragment.resumeWindow();
            this.handleSettingsResult(resultCode, intent);
            return;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * The panel width is read here, before ensureNavigationFragment can use it for the margin. In
     * immersive builds the immersive flag is ORed into the decor view's existing UI flags, so
     * other flags are kept.
     */
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.navigationWidth = this.getActivity().getResources().getDimensionPixelSize(R.dimen.navigation_width);
        Analytics.logEvent("tv_launch", null);
        this.getActivity().setVolumeControlStream(3);
        if (AppBuild.isImmersiveMode()) {
            View view = this.getActivity().getWindow().getDecorView();
            // 0x800 is View.SYSTEM_UI_FLAG_IMMERSIVE
            view.setSystemUiVisibility(view.getSystemUiVisibility() | 2048);
        }
    }

    /**
     * Reuses a TvFragment already in the content dock, as after recreation, and adds one only when
     * the dock is empty. The two scenes share the root layout and differ only in their action. The
     * transition fields and rootLayout exist only once this has run.
     */
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        if (this.getChildFragmentManager().findFragmentById(R.id.tv_content_dock) == null) {
            this.tvFragment = new TvFragment();
            this.getChildFragmentManager().beginTransaction().replace(R.id.tv_content_dock, this.tvFragment).commit();
        } else {
            this.tvFragment = (TvFragment)this.getChildFragmentManager().findFragmentById(R.id.tv_content_dock);
        }
        this.rootLayout = (TvRootFragmentLayout)layoutInflater.inflate(R.layout.tv_root_fragment, viewGroup, false);
        this.showTransition = TransitionHelper.createScene(this.rootLayout, new Runnable(){

            @Override
            public void run() {
                TvRootFragment.this.showNavigation();
            }
        });
        this.hideTransition = TransitionHelper.createScene(this.rootLayout, new Runnable(){

            @Override
            public void run() {
                TvRootFragment.this.hideNavigation();
            }
        });
        return this.rootLayout;
    }

    public void onStart() {
        super.onStart();
    }

}
