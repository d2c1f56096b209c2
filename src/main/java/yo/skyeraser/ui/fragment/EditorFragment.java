/*
 * Runs the sky-erasing editor screen around a DrawingView. It swaps among three bottom-bar
 * layouts, called scenes, whose buttons choose brushes or selection modes, and it sends the
 * Next/Done button and menu items to storing the mask and moving on. Photo data arrives through
 * onPhotoDataLoaded, which loads the DrawingView and opens scene 2 for yellow-marker selection.
 * The DrawingView's ColorKillUiCallback drives hints, progress and the two flags that
 * forwardToNext checks before it navigates, and those flags survive recreation through the
 * saved-instance bundle. The drawingView field is set in onCreateView and nulled in recycle, so
 * most methods must run between those two calls.
 */
package yo.skyeraser.ui.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import rs.core.locale.LocalizedStrings;
import rs.core.service.Analytics;
import rs.lib.android.extensions.FragmentExtensionsKt;
import rs.lib.android.util.DimenUtil;

import yo.app.R;
import yo.landcape.ui.mp.ViewIds;
import yo.os.resources.DrawableIds;
import yo.os.resources.ItemIds;
import yo.os.resources.MenuIds;
import yo.skyeraser.activity.SkyEraserActivity;
import yo.skyeraser.core.DrawingView;
import yo.skyeraser.mp.core.PhotoData;
import yo.skyeraser.mp.util.Logger;
import yo.skyeraser.mp.viewmodel.EditorScreen;
import yo.skyeraser.ui.helper.FragmentNavigator;
import yo.skyeraser.ui.view.BottomBarButton;
import rs.core.system.DeviceInfo;

/**
 * As the EditEventListener, onEditChanged only unregisters itself from the DrawingView. The
 * View.OnClickListener serves the next button. The system-UI listener is attached to the decor
 * view in onCreateView and detached in onDestroyView.
 */
public class EditorFragment extends BasePhotoFragment implements DrawingView.EditEventListener, View.OnClickListener, View.OnSystemUiVisibilityChangeListener {
    /**
     * Tag for the Android log call in WarningDialogListener; the rest of the class logs through
     * Logger.
     */
    private static final String LOG_TAG = "yo.skyeraser.ui.fragment.d";
    private BottomBar bottomBar;
    private DrawingView drawingView;
    private ViewGroup bottomBarContainer;
    private ViewGroup toastSection;
    private Button nextButton;
    /**
     * Becomes true when the color-kill callback reports a refreshed mask, or when a new landscape
     * loads with an existing mask. forwardToNext refuses to advance while it is false.
     */
    private boolean yellowAreaSelected;
    /**
     * Becomes true once a scene-3 color-kill pass reports a red path longer than zero, or on load
     * with an existing mask. This is the second gate in forwardToNext.
     */
    private boolean redMarkerDrawn;
    /**
     * Starts as a no-op and is replaced by the scene handler before any scene wires its marker
     * buttons.
     */
    private View.OnClickListener bottomClickListener = view -> {};
    /**
     * Serves the undo and preview buttons in every scene. These clicks skip the scene handlers, so
     * they never change which bottom button is selected.
     */
    private View.OnClickListener toolbarClickListener;
    /**
     * Final, so it is assigned exactly once, in the constructor.
     */
    private final FragmentManager.OnBackStackChangedListener backStackListener;
    private DrawingView.ColorKillUiCallback colorKillCallback;
    /**
     * Holds the same object as bottomClickListener for the scene currently shown.
     */
    private BottomButtonHandler currentHandler;
    private View rootView;
    /**
     * -1 means no menu. onCreateOptionsMenu inflates only values above zero, and updateOptionsMenu
     * sets it.
     */
    private int menuResId = -1;
    private WarningDialogListener warningDialogListener;
    /**
     * -1 until the first scene is shown and again after recycle, so the next showSceneId call
     * always rebuilds the bar.
     */
    private int sceneId;
    private WeakReference weakRef;

    public EditorFragment() {
        super("EditorFragment");
        this.toolbarClickListener = new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // A click is dropped while the drawing view still reports a pending path, so undo
                // or preview cannot act on a half-finished stroke.
                if (EditorFragment.this.drawingView.hasPendingPath()) {
                    Logger.warning("EditorFragment", "bottom button click canceled");
                    return;
                }
                final int id = view.getId();
                if (id == R.id.undoButton) {
                    EditorFragment.this.drawingView.undo();
                } else if (id == R.id.previewButton) {
                    // The preview gets the rotated photo, not the raw one.
                    final Bitmap rotatedPhoto = EditorFragment.this.drawingView.getRotatedPhoto();
                    final PreviewFragment previewFragment = new PreviewFragment();
                    previewFragment.updatePhoto(rotatedPhoto);
                    final Bundle arguments = new Bundle();
                    // The mode travels as an enum ordinal under "preview_mode".
                    arguments.putInt("preview_mode", PreviewFragment.Mode.MODE_PREVIEW.ordinal());
                    previewFragment.setArguments(arguments);
                    final Fragment firstFragment = FragmentExtensionsKt.getFirstFragment(EditorFragment.this.getSkyEraserActivity().getSupportFragmentManager());
                    final FragmentTransaction transaction = EditorFragment.this.getSkyEraserActivity().getSupportFragmentManager().beginTransaction();
                    // The first fragment is hidden rather than removed, so popping the back-stack
                    // entry below brings it back.
                    if (firstFragment != null) {
                        transaction.hide(firstFragment);
                    }
                    transaction.add(FragmentNavigator.containerId, previewFragment, "editor_preview").addToBackStack(null).commit();
                    // Registered after the commit. The listener below removes itself once the
                    // editor is current again.
                    EditorFragment.this.getSkyEraserActivity().getSupportFragmentManager().addOnBackStackChangedListener(EditorFragment.this.backStackListener);
                }
            }
        };
        this.backStackListener = new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // Other back-stack changes also reach this listener. It acts, refreshing the
                // action bar and unregistering itself, only when the wizard's current fragment is
                // an EditorFragment again, so it stays registered through intermediate changes.
                if (EditorFragment.this.getSkyEraserActivity().getCurrentWizardFragment() instanceof EditorFragment) {
                    EditorFragment.this.updateActionBar();
                    EditorFragment.this.getSkyEraserActivity().getSupportFragmentManager().removeOnBackStackChangedListener(this);
                }
            }
        };
        // Attached in onCreateView and by showTapHint, and detached by resetEditor. Its events
        // only arrive while it is attached.
        this.colorKillCallback = new DrawingView.ColorKillUiCallback() {
            @Override
            public void onColorKillApplied() {
                // Red-path scoring applies only in scene 3, the selection-results bar.
                if (EditorFragment.this.sceneId != 3) {
                    return;
                }
                final int colorKillRedPathLength = EditorFragment.this.drawingView.getColorKillRedPathLength();
                // 5 is TypedValue.COMPLEX_UNIT_MM: 15 millimetres of red path
                final int n = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 15.0f, EditorFragment.this.getContext().getResources().getDisplayMetrics());
                // Any red path at all satisfies the second gate in forwardToNext. The praise only
                // appears past n, so a 100 px path at 420 xdpi counts as drawn without the
                // message.
                if (colorKillRedPathLength > 0) {
                    EditorFragment.this.redMarkerDrawn = true;
                }
                if (colorKillRedPathLength > n) {
                    EditorFragment.this.showGoodJobMessage();
                }
            }
            
            @Override
            public void onMaskAdded() {
                Logger.debug("EditorFragment", "onColorKillFinished");
                // Pairs with onMaskCleared below: one hides the progress view and the other shows
                // it.
                EditorFragment.this.hideProgressView();
            }
            
            @Override
            public void onMaskCleared() {
                Logger.debug("EditorFragment", "onColorKillStarted");
                EditorFragment.this.showProgressView();
            }
            
            @Override
            public void onMaskRefreshed() {
                Logger.debug("EditorFragment", "onSelectAreaModeEnabled");
                // The selection is recorded both locally and in the photo data before the step-2
                // hint appears and the bar moves to scene 3.
                EditorFragment.this.yellowAreaSelected = true;
                EditorFragment.this.getPhotoData().setAreaSelected(true);
                EditorFragment.this.showEraseHint();
                // Does nothing if scene 3 is already shown, because showScene compares against
                // sceneId.
                EditorFragment.this.showSceneId(3);
            }
            
            @Override
            public void onPathCommitted() {
                EditorFragment.this.showHint(EditorFragment.this.toastSection, LocalizedStrings.translate("First select this area with Yellow marker, then erase with Red one"));
            }
            
            @Override
            public void onRedrawRequested() {
                EditorFragment.this.hideProgress();
            }
            
            @Override
            public void onUndoStackEmpty() {
                // Shows the translated message for two seconds (2000 ms).
                EditorFragment.this.showHintWithDuration(EditorFragment.this.toastSection, LocalizedStrings.translate("\u0421\u043f\u0438\u0441\u043e\u043a \u0438\u0437\u043c\u0435\u0434\u043e\u043d\u0435\u043d\u0438\u0439 \u043f\u0443\u0441\u0442."), TimeUnit.SECONDS.toMillis(2L));
            }
            
            @Override
            public void onUndoStarted() {
                EditorFragment.this.showProgress();
            }
        };
        this.sceneId = -1;
        // A weak reference that starts out holding null.
        this.weakRef = new WeakReference(null);
        // The dialog listener is built once and reused by every warning dialog.
        this.warningDialogListener = new WarningDialogListener(this);
    }
    
    /**
     * Shown by isBusy when undo records exist. Because the dialog cannot be cancelled, only its
     * two buttons close it, and both go through warningDialogListener.
     */
    protected void showBackWarning() {
        Logger.debug("EditorFragment", "showBackWarning");
        new AlertDialog.Builder(this.getActivity()).setTitle(LocalizedStrings.translate("Warning")).setMessage(LocalizedStrings.translate("Your changes will be lost")).setPositiveButton("OK", this.warningDialogListener).setNegativeButton(LocalizedStrings.translate("Cancel"), this.warningDialogListener).setCancelable(false).create().show();
    }
    
    private void showEraseHint() {
        this.showHint(this.toastSection, LocalizedStrings.formatString("Step {0}.", "2") + " " + LocalizedStrings.translate("Erase the sky - draw with Red marker over Yellow areas"));
    }
    
    /**
     * Builds scene 1, the brush tools. BrushModeHandler maps the marker buttons to brush types,
     * and the pen button starts selected, matching the RED_PEN brush set in onCreateView.
     */
    private void showInitialBottomBar(final LayoutInflater layoutInflater) {
        this.inflateBottomBar(R.layout.eraser_main_bottom_bar_items, layoutInflater);
        final BrushModeHandler brushModeHandler = new BrushModeHandler();
        this.currentHandler = brushModeHandler;
        this.bottomClickListener = brushModeHandler;
        // Undo and preview use toolbarClickListener while the three markers use the scene handler,
        // so only marker clicks move the selection highlight.
        this.setupBottomButton(R.id.undoButton, "undo", null, DrawableIds.undo, this.toolbarClickListener);
        this.setupBottomButton(R.id.penButton, "red marker", LocalizedStrings.translate("Erase"), DrawableIds.redMarker, this.bottomClickListener);
        this.setupBottomButton(R.id.eraserButton, "blue marker", LocalizedStrings.translate("Recover"), DrawableIds.blueMarker, this.bottomClickListener);
        this.setupBottomButton(R.id.yellowPenButton, "yellow marker", LocalizedStrings.translate(LocalizedStrings.translate("Select")), DrawableIds.yellowMarker, this.bottomClickListener);
        this.setupBottomButton(R.id.previewButton, "preview", LocalizedStrings.translate("Preview"), DrawableIds.preview, this.toolbarClickListener);
        this.bottomBar.selectButtonsFor(R.id.penButton);
        this.updateActionBar();
    }
    
    /**
     * Builds scene 3, selection results, with the result-styled red and blue marker drawables.
     */
    private void showResultsBar(final LayoutInflater layoutInflater) {
        this.inflateBottomBar(R.layout.eraser_bottom_bar_yellow_marker_results_items, layoutInflater);
        final ResultsModeHandler resultsModeHandler = new ResultsModeHandler();
        this.currentHandler = resultsModeHandler;
        this.bottomClickListener = resultsModeHandler;
        this.setupBottomButton(R.id.undoButton, "undo", null, DrawableIds.undo, this.toolbarClickListener);
        this.setupBottomButton(R.id.penButton, "red marker", LocalizedStrings.translate("Erase"), DrawableIds.redMarkerResult, this.bottomClickListener);
        this.setupBottomButton(R.id.eraserButton, "blue marker", LocalizedStrings.translate("Recover"), DrawableIds.blueMarkerResult, this.bottomClickListener);
        this.setupBottomButton(R.id.yellowPenButton, "yellow marker", LocalizedStrings.translate(LocalizedStrings.translate("Select")), DrawableIds.yellowMarker, this.bottomClickListener);
        this.setupBottomButton(R.id.previewButton, "preview", LocalizedStrings.translate("Preview"), DrawableIds.preview, this.toolbarClickListener);
        this.updateActionBar();
        // Turns every direct bottom button back on, undoing the partial disable that
        // showYellowMarkerBar applies to new landscapes without a sky mask.
        this.setBottomBarEnabled(true);
        this.bottomBar.selectButtonsFor(R.id.yellowPenButton);
    }
    
    // Scenes: 1 - brush tools, 2 - yellow marker selection, 3 - selection results
    private void showScene(final int n, final boolean b) {
        Logger.debug("EditorFragment", "showScene: force=%b, sceneId=%d, currentSceneId=%d", b, n, this.sceneId);
        // The bar is rebuilt only when the caller forces it or the scene changes, and only while
        // the fragment has both an activity and a view. Otherwise sceneId keeps its old value.
        if ((b || this.sceneId != n) && this.getActivity() != null && (ViewGroup)this.getView() != null) {
            final LayoutInflater from = LayoutInflater.from(this.getActivity());
            if (n != 1) {
                if (n != 2) {
                    if (n == 3) {
                        this.showResultsBar(from);
                    }
                }
                else {
                    this.showYellowMarkerBar(from);
                }
            }
            else {
                this.showInitialBottomBar(from);
            }
            // Recorded for any n that passes the guard. An id other than 1, 2 or 3 rebuilds
            // nothing but is still stored.
            this.sceneId = n;
        }
    }
    
    private void showSceneId(final int n) {
        this.showScene(n, false);
    }
    
    /**
     * Builds scene 2, yellow-marker selection. The order matters: resetEditor detaches the
     * color-kill callback and commits any mask, and only afterwards does resetSelection reattach
     * it through showTapHint and start pixel selection. Reversing the two calls would leave the
     * callback detached.
     */
    private void showYellowMarkerBar(final LayoutInflater layoutInflater) {
        this.inflateBottomBar(R.layout.eraser_bottom_bar_yellow_marker_items, layoutInflater);
        final ResultsModeHandler resultsModeHandler = new ResultsModeHandler();
        this.currentHandler = resultsModeHandler;
        this.bottomClickListener = resultsModeHandler;
        this.setupBottomButton(R.id.undoButton, "undo", null, DrawableIds.undo, this.toolbarClickListener);
        this.setupBottomButton(R.id.penButton, "red marker", LocalizedStrings.translate("Erase"), DrawableIds.redMarker, this.bottomClickListener);
        this.setupBottomButton(R.id.eraserButton, "blue marker", LocalizedStrings.translate("Recover"), DrawableIds.blueMarker, this.bottomClickListener);
        this.setupBottomButton(R.id.yellowPenButton, "yellow marker", LocalizedStrings.translate(LocalizedStrings.translate("Select")), DrawableIds.yellowMarker, this.bottomClickListener);
        this.setupBottomButton(R.id.previewButton, "preview", LocalizedStrings.translate("Preview"), DrawableIds.preview, this.toolbarClickListener);
        this.bottomBar.selectButtonsFor(R.id.yellowPenButton);
        this.resetEditor();
        this.resetSelection();
        this.updateActionBar();
        // For a new landscape with no sky mask, the bar is disabled except the yellow pen and
        // undo, so the user must select an area first.
        if (this.getPhotoData().isNewLandscape() && !this.getPhotoData().hasSkyMask()) {
            this.setBottomBarEnabled(false);
            this.setBottomButtonEnabled(R.id.yellowPenButton, true);
            this.setBottomButtonEnabled(R.id.undoButton, true);
        }
    }
    
    private void localizeMenuTitles(final Menu menu) {
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            // Titles are replaced in place after inflation, so the menu resources carry
            // untranslated keys.
            item.setTitle(LocalizedStrings.translate(item.getTitle().toString()));
        }
    }
    
    private void inflateBottomBar(final int layoutId, final LayoutInflater layoutInflater) {
        // The container is cleared so that only one bar layout is present. A new BottomBar then
        // rebinds its views and starts with an empty selection list.
        this.bottomBarContainer.removeAllViews();
        layoutInflater.inflate(layoutId, this.bottomBarContainer, true);
        this.bottomBar = new BottomBar(this.bottomBarContainer);
    }
    
    private void resetEditor() {
        // Events stop once the callback is detached. Code that needs them again calls
        // attachColorKillCallback, as resetSelection does.
        this.drawingView.setColorKillerUiCallback(null);
        // Only a pending color-kill mask is committed before the view returns to simple editing.
        if (this.drawingView.hasColorKillMask()) {
            this.drawingView.commitColorKill();
        }
        this.drawingView.resetToSimpleEdit();
        this.hideToast();
    }
    
    private void finishWithMask() {
        // Touch is disabled so no strokes can land after the mask is stored. onResume re-enables
        // it if the photo is still loaded.
        this.drawingView.setTouchEnabled(false);
        this.resetEditor();
        this.storeMask();
        this.requestStorageOrPermission(true);
    }
    
    private void forwardToNext() {
        String message;
        // The checks run in order. For example, with the yellow area selected but no red drawn,
        // the red-marker instruction is shown. With both flags true, message is null and the flow
        // navigates.
        if (!this.yellowAreaSelected) {
            message = LocalizedStrings.translate("Tap the sky to select a portion of it");
        } else if (!this.redMarkerDrawn) {
            message = LocalizedStrings.translate("Erase the sky - draw with Red marker over Yellow areas");
        } else {
            message = null;
        }
        // TextUtils.isEmpty also treats null as empty, so the null case skips the dialog.
        if (!TextUtils.isEmpty(message)) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
            builder.setMessage(message);
            builder.setCancelable(false);
            builder.setPositiveButton("OK", (dialogInterface, n) -> dialogInterface.dismiss());
            builder.show();
            return;
        }
        // The mask is stored before navigating, so the next screen reads the updated data holder.
        this.resetEditor();
        this.storeMask();
        this.getViewModel().navigateForward(EditorScreen.SKY_EDITOR);
    }
    
    private void showTapHint() {
        this.attachColorKillCallback();
        this.showHint(this.toastSection, LocalizedStrings.formatString("Step {0}.", "1") + " " + LocalizedStrings.translate("Tap the sky to select a portion of it"));
    }
    
    private void switchColorKillerMode() {
        // Toggles between mode 1 and mode 2. Any mode other than 1 switches to 1.
        final int mode = this.drawingView.getColorKillerMode() == 1 ? 2 : 1;
        this.drawingView.setColorKillerMode(mode);
        this.updateColorKillerButton();
    }
    
    private void restorePreview() {
        // Inspects the last fragment in the activity's manager, which is where a preview added by
        // the toolbar would be.
        final List fragments = this.getActivity().getSupportFragmentManager().getFragments();
        final Fragment fragment = (Fragment)fragments.get(fragments.size() - 1);
        // When the editor itself is last, there is no preview to refresh.
        if (fragment instanceof EditorFragment) {
            return;
        }
        Logger.debug("EditorFragment", "restorePreview: restoring ...");
        ((PreviewFragment)fragment).updatePhoto(this.drawingView.getRotatedPhoto());
        // This is registered on the activity's fragment manager, the same one the toolbar preview
        // uses.
        this.getSkyEraserActivity().getSupportFragmentManager().addOnBackStackChangedListener(this.backStackListener);
    }
    
    private void undoStroke() {
        // Switches the drawing view to red painting and refreshes the action bar.
        this.drawingView.startRedPainting();
        this.updateActionBar();
    }
    
    private void setBottomButtonEnabled(final int id, final boolean enabled) {
        final BottomBarButton button = (BottomBarButton)this.bottomBarContainer.findViewById(id);
        // An id that is not in the current layout is ignored.
        if (button != null) {
            button.setEnabled(enabled);
        }
    }
    
    private void setBottomBarEnabled(final boolean enabled) {
        // Only direct children that are BottomBarButton instances change state.
        for (int i = 0; i < this.bottomBarContainer.getChildCount(); i++) {
            final View child = this.bottomBarContainer.getChildAt(i);
            if (child instanceof BottomBarButton) {
                child.setEnabled(enabled);
            }
        }
    }
    
    private void attachColorKillCallback() {
        this.drawingView.setColorKillerUiCallback(this.colorKillCallback);
    }
    
    private void setupBottomButton(final int id, final String name, final String caption, final int drawableId, final View.OnClickListener listener) {
        // Expects the id to exist in the inflated layout, since the result is used without a null
        // check. The undo button passes a null caption.
        final BottomBarButton button = (BottomBarButton)this.bottomBarContainer.findViewById(id);
        button.setCaption(caption);
        button.setButtonDrawable(AppCompatResources.getDrawable(this.getActivity(), drawableId));
        // The wrapper logs the button's name, then delegates to the given listener.
        button.setOnClickListener(view -> {
            Logger.debug("EditorFragment", "onClick: %s", name);
            listener.onClick(view);
        });
    }
    
    private void updateOptionsMenu(final PhotoData photoData) {
        // onPhotoDataLoaded calls this before showSceneId(2). On a first load sceneId is still -1,
        // so the choice depends only on the photo data.
        final int currentSceneId = this.sceneId;
        if (currentSceneId != 2 && currentSceneId != 3) {
            final PhotoData source = photoData.source;
            // An auto-masked source gets the done menu. A new landscape otherwise gets the forward
            // menu, and any other photo gets done. Scenes 2 and 3 always get the edit menu.
            if (source != null && source.landscapeInfo.getDefaultView().getManifest().getWasSkyAutoMasked()) {
                this.menuResId = MenuIds.skyEraserDone;
            } else if (photoData.isNewLandscape()) {
                this.menuResId = R.menu.sky_eraser_forward;
            } else {
                this.menuResId = MenuIds.skyEraserDone;
            }
        } else {
            this.menuResId = MenuIds.skyEraserEdit;
        }
        // Invalidating makes the host call onCreateOptionsMenu again with the new menuResId.
        this.getActivity().invalidateOptionsMenu();
    }
    
    private void showRecoverToast() {
        this.showHint(this.toastSection, LocalizedStrings.translate("Use Blue marker to recover."));
    }
    
    private void showGoodJobMessage() {
        this.showHintWithDuration(this.toastSection, LocalizedStrings.translate("Good job."), TimeUnit.SECONDS.toMillis(3L));
    }
    
    private void showDebugMenuItem(final Menu menu) {
        // The openAny item is made visible only in debug mode.
        if (DeviceInfo.isDebugMode()) {
            for (int i = 0; i < menu.size(); i++) {
                final MenuItem item = menu.getItem(i);
                if (item.getItemId() == ItemIds.openAny) {
                    item.setVisible(true);
                }
            }
        }
    }
    
    @Override
    protected String getActionBarTitle() {
        return LocalizedStrings.translate("Erase the sky");
    }
    
    @Override
    public boolean isBusy() {
        final PhotoData photoData = this.getViewModel().getPhotoData();
        // Throws NullPointerException when no photo data is loaded.
        Objects.requireNonNull(photoData);
        final PhotoData source = photoData.source;
        if (source != null && source.landscapeInfo.getDefaultView().getManifest().getWasSkyAutoMasked()) {
            this.getViewModel().undoEdits();
        }
        if (super.isBusy()) {
            return true;
        }
        if (this.drawingView.hasUndoRecords()) {
            this.showBackWarning();
            return true;
        }
        this.drawingView.resetChanges();
        if (this.isFinishOnExit()) {
            this.getViewModel().cancel();
        }
        return false;
    }
    
    @Override
    public void onClick(final View view) {
        // Only the next button is handled. With no photo data loaded, the click does nothing.
        if (view.getId() == R.id.button) {
            final PhotoData photoData2 = this.getPhotoData();
            if (photoData2 != null) {
                final PhotoData source = photoData2.source;
                // The branches match updateOptionsMenu: an auto-masked source finishes directly, a
                // new landscape goes through the gated forwardToNext, and anything else finishes.
                if (source != null && source.landscapeInfo.getDefaultView().getManifest().getWasSkyAutoMasked()) {
                    this.finishWithMask();
                }
                else if (photoData2.isNewLandscape()) {
                    this.forwardToNext();
                }
                else {
                    this.finishWithMask();
                }
            }
        }
    }
    
    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater menuInflater) {
        final int menuResId = this.menuResId;
        // While menuResId is -1, no menu is added.
        if (menuResId > 0) {
            menuInflater.inflate(menuResId, menu);
            this.localizeMenuTitles(menu);
            this.showDebugMenuItem(menu);
        }
    }
    
    @Override
    public View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle bundle) {
        final View inflate = layoutInflater.inflate(R.layout.sky_eraser_fragment, viewGroup, false);
        this.toastSection = (ViewGroup)inflate.findViewById(R.id.toast_section);
        if (bundle != null) {
            // The current field values serve as defaults when the bundle lacks a key.
            this.yellowAreaSelected = bundle.getBoolean("EXTRA_YELLOW_AREA_SELECTED", this.yellowAreaSelected);
            this.redMarkerDrawn = bundle.getBoolean("EXTRA_RED_MARKER_DRAWN", this.redMarkerDrawn);
        }
        this.rootView = inflate;
        this.requireActivity().getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(this);
        final DrawingView drawingView = (DrawingView)inflate.findViewById(R.id.drawing);
        drawingView.setContext(this.getActivity());
        // Starts with the red pen, which matches the pen button that scene 1 selects.
        drawingView.setBrushType(DrawingView.BrushType.RED_PEN);
        this.drawingView = drawingView;
        this.bottomBarContainer = (ViewGroup)inflate.findViewById(R.id.sky_eraser_bottom_bar);
        this.attachColorKillCallback();
        // Zero specs mean MeasureSpec.UNSPECIFIED, so the bar gets measured dimensions before the
        // first layout pass.
        this.bottomBarContainer.measure(0, 0);
        this.nextButton = (Button)inflate.findViewById(R.id.button);
        this.nextButton.setOnClickListener(this);
        return inflate;
    }
    
    @Override
    public void onDestroyView() {
        this.requireActivity().getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(null);
        final DrawingView drawingView = this.drawingView;
        // If a result mask is still held, it is committed and stored before the view goes away.
        // storeMask clears it, so a mask that was already stored is not stored a second time.
        if (drawingView != null && drawingView.getResultMask() != null) {
            this.resetEditor();
            this.storeMask();
        }
        super.onDestroyView();
    }
    
    @Override
    public void onEditChanged() {
        // Unregisters this fragment, so only the first edit event reaches it.
        this.drawingView.setOnEditEventListener(null);
    }
    
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.forward) {
            this.forwardToNext();
            return true;
        }
        if (menuItem.getItemId() == ItemIds.done) {
            // finishWithMask also calls resetEditor.
            this.resetEditor();
            this.finishWithMask();
            return true;
        }
        if (menuItem.getItemId() == ViewIds.nextAction) {
            this.resetEditor();
            this.storeMask();
            // Stores the mask, then opens the next wizard screen through FragmentNavigator.
            FragmentNavigator.openNextScreen(this.getFragmentManager(), true);
            return true;
        }
        if (menuItem.getItemId() == ItemIds.openAny) {
            this.resetEditor();
            final Activity activity = this.getActivity();
            // The back stack is cleared before the relaunch. FLAG_ACTIVITY_SINGLE_TOP delivers the
            // intent to an existing top instance instead of creating another one.
            FragmentNavigator.clearBackStack(this.getActivity().getSupportFragmentManager());
            final Intent intent = new Intent(activity, SkyEraserActivity.class);
            intent.setAction("action_open_any");
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            activity.startActivity(intent);
            return true;
        }
        // Every other item still resets the editor before the superclass handles it.
        this.resetEditor();
        return super.onOptionsItemSelected(menuItem);
    }
    
    @Override
    protected void onPhotoFlowFinished() {
        super.onPhotoFlowFinished();
        // After the superclass finishes the flow, the view model is stepped back.
        this.getViewModel().back();
    }
    
    @Override
    public void onPhotoDataLoaded(final PhotoData photoData) {
        // The menu is updated even when the view is gone and the method returns early.
        this.updateOptionsMenu(photoData);
        // Insets the mask rectangle by 5 dp on each side. For example, at density 2.0 that is 10
        // px per side.
        final int dpToPxRounded = DimenUtil.dpToPxRounded(this.getContext(), 5);
        final DrawingView drawingView = this.drawingView;
        if (drawingView == null) {
            return;
        }
        drawingView.setMaskRect(dpToPxRounded, dpToPxRounded, dpToPxRounded, dpToPxRounded);
        this.drawingView.setPhotoRotation((int)photoData.landscapeInfo.getManifest().getDefaultView().getRotation());
        this.drawingView.setPhoto(photoData.photo, photoData.mask);
        // The bitmaps are cleared only after setPhoto has taken them.
        photoData.clearBitmaps();
        this.drawingView.setTouchEnabled(true);
        // Opens selection mode. It does nothing if scene 2 is already shown.
        this.showSceneId(2);
        final PhotoData source = photoData.source;
        if (source != null && source.landscapeInfo.getDefaultView().getManifest().getWasSkyAutoMasked()) {
            this.nextButton.setText(LocalizedStrings.getDoneLabel());
        }
        else if (photoData.isNewLandscape()) {
            this.nextButton.setText(LocalizedStrings.translate("Next"));
            // An existing mask means earlier editing, so both forwardToNext gates count as met.
            if (photoData.mask != null) {
                this.yellowAreaSelected = true;
                this.redMarkerDrawn = true;
            }
        }
        else {
            this.nextButton.setText(LocalizedStrings.getDoneLabel());
        }
        this.nextButton.setVisibility(View.VISIBLE);
        // Runs after setPhoto, so a preview restored on top gets the loaded rotated photo.
        this.restorePreview();
        super.onPhotoDataLoaded(photoData);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Touch is re-enabled only when a photo is loaded, which undoes the disable in
        // finishWithMask.
        if (this.getPhotoData() != null && this.drawingView.isPhotoLoaded()) {
            this.drawingView.setTouchEnabled(true);
        }
    }
    
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putBoolean("EXTRA_YELLOW_AREA_SELECTED", this.yellowAreaSelected);
        bundle.putBoolean("EXTRA_RED_MARKER_DRAWN", this.redMarkerDrawn);
    }
    
    @Override
    public void onSystemUiVisibilityChange(final int n) {
    }
    
    @Override
    public void onViewCreated(final View view, final Bundle bundle) {
        super.onViewCreated(view, bundle);
        // The analytics event is logged only when the activity reports discovery.
        if (this.getSkyEraserActivity().getDiscovery()) {
            Analytics.logEvent("dse_editor", null);
        }
    }
    
    @Override
    public void recycle() {
        Logger.debug("EditorFragment", "recycle");
        // After this the drawingView field is null, and methods that use it without a check must
        // not run until the view is created again.
        this.drawingView.recycle();
        this.drawingView = null;
        // Reset so the next load rebuilds the bottom bar.
        this.sceneId = -1;
    }
    
    @Override
    public boolean getRequestOptions() {
        return true;
    }

    /**
     * Strokes not yet stored in the photo data are pending: the host keeps the photo for a backup
     * when it is stopped.
     */
    @Override
    public boolean isDirtyPending() {
        return this.drawingView != null && this.drawingView.hasUndoRecords();
    }
    
    private void resetSelection() {
        // Attaches the color-kill callback and shows the step-1 hint before pixel selection
        // starts.
        this.showTapHint();
        this.drawingView.startColorKillPixel();
    }
    
    private void storeMask() {
        Logger.debug("EditorFragment", "storeMask");
        if (this.drawingView == null) {
            return;
        }
        // Old landscape bitmaps are cleared only when the view has a loaded photo and a mask is
        // already stored.
        if (this.drawingView.isPhotoLoaded() && this.getDataHolder().getLandscape().mask != null) {
            this.getDataHolder().getLandscape().clearBitmaps();
        }
        this.getDataHolder().getLandscape().mask = this.drawingView.getResultMask();
        this.getDataHolder().getLandscape().photo = this.drawingView.getPhoto();
        // Clearing the view's result mask keeps onDestroyView from storing it again.
        this.drawingView.setResultMask(null);
    }
    
    private void updateColorKillerButton() {
        // The color-killer button's highlight follows mode 1, the same value switchColorKillerMode
        // toggles.
        if (this.drawingView.getColorKillerMode() == 1) {
            this.bottomBar.selectButtonsFor(ItemIds.colorKillerButton);
        }
        else {
            this.bottomBar.deselectButtonsFor(ItemIds.colorKillerButton);
        }
    }
    
    /**
     * handleButton returns whether the clicked button should become the only highlighted one.
     * false leaves the selection unchanged, as the color-killer toggle does.
     */
    private abstract class BottomButtonHandler implements View.OnClickListener
    {
        protected abstract boolean handleButton(final int buttonId);
        
        @Override
        public void onClick(final View view) {
            if (EditorFragment.this.drawingView.hasPendingPath()) {
                Logger.warning("EditorFragment", "bottom button click canceled");
                return;
            }
            if (!this.handleButton(view.getId())) {
                return;
            }
            // The selection is cleared before highlighting the clicked id, so at most the buttons
            // with that id stay selected.
            EditorFragment.this.bottomBar.clearSelection();
            EditorFragment.this.bottomBar.selectButtonsFor(view.getId());
        }
    }
    
    /**
     * Serves scene 1. The yellow pen switches to scene 2, which installs a new BottomBar, so the
     * highlight that follows is applied to the new bar's yellow pen. Unrecognized ids return true.
     */
    private class BrushModeHandler extends BottomButtonHandler
    {
        @Override
        protected boolean handleButton(final int n) {
            if (n == R.id.penButton) {
                EditorFragment.this.drawingView.setBrushType(DrawingView.BrushType.RED_PEN);
            }
            else if (n == R.id.eraserButton) {
                EditorFragment.this.drawingView.setBrushType(DrawingView.BrushType.BLUE_PEN);
            }
            else if (n == R.id.smartEraserButton) {
                EditorFragment.this.drawingView.setBrushType(DrawingView.BrushType.SMART_ERASER);
            }
            else {
                if (n == R.id.yellowPenButton) {
                    EditorFragment.this.showSceneId(2);
                    return true;
                }
                if (n == ItemIds.colorKillerButton) {
                    EditorFragment.this.switchColorKillerMode();
                    return false;
                }
            }
            return true;
        }
    }
    
    /**
     * Serves scenes 2 and 3. Red and blue set the painting mode and show a hint, and closeSeekBar
     * goes back to scene 1.
     */
    private class ResultsModeHandler extends BottomButtonHandler
    {
        private void returnToEraseMode() {
            EditorFragment.this.resetEditor();
            EditorFragment.this.showSceneId(1);
        }
        
        @Override
        protected boolean handleButton(final int n) {
            if (n == R.id.penButton) {
                EditorFragment.this.undoStroke();
                EditorFragment.this.showEraseHint();
            }
            else if (n == R.id.eraserButton) {
                EditorFragment.this.drawingView.startBluePainting();
                EditorFragment.this.showRecoverToast();
            }
            else {
                if (n == R.id.yellowPenButton) {
                    // A selected yellow pen means selection is already running. Otherwise scene 2
                    // is rebuilt by force, which restarts selection even if scene 2 is already the
                    // recorded scene.
                    if (!EditorFragment.this.bottomBar.yellowPenButton.isSelected()) {
                        EditorFragment.this.showScene(2, true);
                    }
                    return true;
                }
                if (n == ItemIds.colorKillerButton) {
                    EditorFragment.this.switchColorKillerMode();
                    return false;
                }
                if (n == R.id.closeSeekBar) {
                    this.returnToEraseMode();
                }
            }
            return true;
        }
    }
    
    /**
     * Caches the bar's views by id. Ids missing from a layout leave null fields, which
     * selectButton and deselectButton skip. Only the five marker-style fields can be highlighted;
     * undo and preview never are.
     */
    private class BottomBar
    {
        private final View undoButton;
        private final View previewButton;
        private final View smartEraserButton;
        private final View magicThresholdSeekBar;
        private final View yellowPenButton;
        private final View penButton;
        private final View eraserButton;
        private final View doneButton;
        /**
         * Records views that were highlighted, so clearSelection can un-highlight them. Selecting
         * the same view twice adds it twice, which clearSelection handles.
         */
        private List selectedViews;
        
        BottomBar(final View view) {
            this.penButton = view.findViewById(R.id.penButton);
            this.eraserButton = view.findViewById(R.id.eraserButton);
            this.undoButton = view.findViewById(R.id.undoButton);
            this.previewButton = view.findViewById(R.id.previewButton);
            this.magicThresholdSeekBar = view.findViewById(R.id.magic_threshold_seek_bar);
            this.smartEraserButton = view.findViewById(R.id.smartEraserButton);
            this.yellowPenButton = view.findViewById(R.id.yellowPenButton);
            this.doneButton = view.findViewById(ItemIds.colorKillerButton);
            this.selectedViews = new ArrayList();
        }
        
        private void deselectButton(final View view, final int n) {
            // Acts only on a non-null view whose id matches.
            if (view != null && view.getId() == n) {
                view.setSelected(false);
                this.selectedViews.remove(view);
            }
        }
        
        private void selectButton(final View e, final int n) {
            if (e != null && e.getId() == n) {
                e.setSelected(true);
                this.selectedViews.add(e);
            }
        }
        
        public void clearSelection() {
            for (final View view : (List<View>)this.selectedViews) {
                view.setSelected(false);
            }
            this.selectedViews.clear();
        }
        
        public void deselectButtonsFor(final int n) {
            this.deselectButton(this.penButton, n);
            this.deselectButton(this.eraserButton, n);
            this.deselectButton(this.smartEraserButton, n);
            this.deselectButton(this.yellowPenButton, n);
            this.deselectButton(this.doneButton, n);
        }
        
        public void selectButtonsFor(final int n) {
            this.selectButton(this.penButton, n);
            this.selectButton(this.eraserButton, n);
            this.selectButton(this.smartEraserButton, n);
            this.selectButton(this.yellowPenButton, n);
            this.selectButton(this.doneButton, n);
        }
    }
    
    private class WarningDialogListener implements DialogInterface.OnClickListener
    {
        private final BasePhotoFragment host;
        
        public WarningDialogListener(final BasePhotoFragment host) {
            this.host = host;
        }
        
        @Override
        public void onClick(final DialogInterface dialogInterface, final int n) {
            Logger.debug("WarningDialog", "button press %d", n);
            // Cancel closes the dialog and keeps the edits.
            if (n == DialogInterface.BUTTON_NEGATIVE) {
                dialogInterface.cancel();
                return;
            }
            if (n != DialogInterface.BUTTON_POSITIVE) {
                Log.d(LOG_TAG, "Unsupported dialog button type: " + n);
                return;
            }
            // When the host has no fragment manager, the dialog is dismissed and the changes are
            // kept.
            final FragmentManager fragmentManager = this.host.getFragmentManager();
            if (fragmentManager != null) {
                // Discards the drawing changes, then pops the back stack to leave the editor.
                EditorFragment.this.drawingView.resetChanges();
                fragmentManager.popBackStack();
            }
            dialogInterface.dismiss();
        }
    }
}
