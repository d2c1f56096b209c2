/*
 * Runs the landscape organizer screen: a vertical list of category rows, most holding a horizontal
 * list of landscape thumbnails, driven by LandscapeOrganizerViewModel. The fragment keeps only
 * view state. In onCreateContentView it builds the views and adapters and binds each view-model
 * output to a handler here. Those handlers turn outputs into adapter notifications, dialogs,
 * toolbar menus, scrolls or startActivityForResult calls, and onActivityResult passes results back
 * to the view model. Rows and handlers share categoryRecyclerViews, which maps a category id to
 * the horizontal list bound to it, plus the pendingSection/scrollPending pair that replays a
 * scroll once its row binds. onCreate must run before onCreateContentView, which must run before
 * onViewCreated starts the view model.
 */
package yo.host.ui.landscape;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kotlin.Unit;

import rs.core.MpLoggerKt;
import rs.core.CoreConfig;
import rs.core.android.AndroidAssertKt;
import rs.core.event.FunctionSignal;
import rs.core.event.ObjectEventListener;
import rs.core.locale.LocalizedStrings;
import rs.core.service.CrashReporter;
import rs.core.system.DeviceInfo;
import rs.core.task.TaskEvent;
import rs.core.util.ParamsBundle;
import rs.lib.AppLog;
import rs.lib.DeviceProfile;
import rs.lib.android.util.BooleanUtil;
import rs.lib.android.util.BundleUtils;
import rs.lib.android.util.BundleUtils2;
import rs.lib.android.util.ContextUtils;
import rs.lib.android.util.DimenUtil;
import rs.lib.android.util.DrawableUtil;
import rs.lib.android.util.IntentFactory;
import rs.lib.android.extensions.view.ViewExtensionsKt;
import rs.lib.collections.CollectionUtil;
import rs.lib.mp.ad.AdController;
import rs.lib.mp.pixi.PixiSize;
import rs.lib.util.ScreenUtils;

import yo.activity.OverflowMenuAdapter;
import yo.activity.ShareController;
import yo.activity.ShareLandscapeTask;
import yo.activity.SurpriseDialogFactory;
import yo.app.R;
import yo.core.AppBuild;
import yo.host.ui.landscape.card.LandscapeCardActivity;
import yo.host.ui.landscape.card.LandscapeCardDialogActivity;
import yo.host.ui.landscape.util.ResultCodes;
import yo.host.ui.landscape.view.BannerCategoryViewHolder;
import yo.host.ui.landscape.view.CategoryActionsListener;
import yo.host.ui.landscape.view.CategoryActionsView;
import yo.host.ui.landscape.view.CreateLandscapeCallbacks;
import yo.host.ui.landscape.view.CreateLandscapeViewHolder;
import yo.host.ui.landscape.view.ItemClickListener;
import yo.host.ui.landscape.view.LandscapeItemCallbacks;
import yo.host.ui.landscape.view.LandscapeViewHolder;
import yo.host.ui.landscape.view.RandomCategoryViewHolder;
import yo.landcape.ui.mp.LayoutIds;
import yo.landcape.ui.mp.ViewIds;
import yo.landcape.ui.mp.card.view.FooterViewAdapter;
import yo.landcape.ui.mp.card.view.LandscapeCoverShareController;
import yo.landcape.ui.mp.migration.MoveLandscapesToPermittedStorageTask;
import yo.landcape.ui.mp.organizer.OrganizerParams;
import yo.landcape.ui.mp.organizer.controller.LandscapeMigrationController;
import yo.landcape.ui.mp.organizer.dialog.ItemChoiceDialogFragment;
import yo.landcape.ui.mp.organizer.dialog.ChoiceDialogs;
import yo.landcape.ui.mp.organizer.dialog.UnlockDialogBuilder;
import yo.landcape.ui.mp.organizer.view.BackNavigationListener;
import yo.landcape.ui.mp.organizer.view.CategoryBindingViewHolder;
import yo.landcape.ui.mp.organizer.view.LandscapeItemViewHolder;
import yo.landcape.ui.mp.organizer.view.OrganizerActionController;
import yo.landcape.ui.mp.organizer.view.OrganizerActionListener;
import yo.landcape.ui.mp.organizer.view.OrganizerViewHolder;
import yo.landcape.ui.mp.organizer.view.PlaceholderCategoryViewHolder;
import yo.landcape.ui.mp.organizer.view.PlaceholderItemViewHolder;
import yo.landcape.ui.mp.organizer.view.util.ShowcaseHelper;
import yo.landcape.ui.mp.organizer.viewmodel.CategoryStateEvent;
import yo.landcape.ui.mp.organizer.viewmodel.CategoryViewItem;
import yo.landcape.ui.mp.organizer.viewmodel.CreateLandscapeRequest;
import yo.landcape.ui.mp.organizer.viewmodel.CreateLandscapeState;
import yo.landcape.ui.mp.organizer.viewmodel.CurrentSectionState;
import yo.landcape.ui.mp.organizer.viewmodel.ItemStateEvent;
import yo.landcape.ui.mp.organizer.viewmodel.LandscapeActionItem;
import yo.landcape.ui.mp.organizer.viewmodel.LandscapeActionsState;
import yo.landcape.ui.mp.organizer.viewmodel.LandscapeOrganizerViewModel;
import yo.landcape.ui.mp.organizer.viewmodel.LandscapeItem;
import yo.landcape.ui.mp.organizer.viewmodel.ScrollRequest;
import yo.landcape.ui.mp.organizer.viewmodel.UnlockDialogState;
import yo.landcape.ui.mp.organizer.viewmodel.util.LandscapeItemUtil;
import yo.landcape.ui.mp.picasso.CircleTransformation;
import yo.landcape.ui.mp.util.ItemSizeCalculator;
import yo.landcape.ui.mp.util.LandscapeMenuHelper;
import yo.landcape.ui.mp.util.thumbnails.BitmapThumbnailLoader;
import yo.landcape.ui.mp.util.thumbnails.ImageViewThumbnailLoader;
import yo.landcape.ui.mp.util.thumbnails.LandscapeThumbnailLoader;
import yo.lib.ad.NativeBannerViewController;
import yo.lib.mp.PermissionCallback;
import yo.lib.mp.PermissionType;
import yo.lib.mp.model.YoModel;
import yo.lib.mp.model.ad.RewardedVideoWithFallbackViewModel;
import yo.lib.mp.model.landscape.LandscapeInfo;
import yo.lib.mp.model.landscape.LandscapeInfoCollection;
import yo.lib.mp.model.landscape.saf.LandscapeSafRepository;
import yo.lib.mp.model.landscape.ui.LandscapeSurpriseMenuItem;
import yo.lib.mp.model.landscape.ui.LandscapeSurpriseMenuUi;
import yo.lib.permission.PermissionUiController;
import yo.lib.util.CameraIntentFactory;
import yo.lib.util.CameraPhotoHelper;
import yo.lib.util.stream.ShareIntentHelper;
import yo.lib.viewmodel.android.ViewModelIntentKt;
import yo.os.resources.AnimIds;
import yo.os.resources.ColorIds;
import yo.os.resources.DimenIds;
import yo.os.resources.DrawableIds;
import yo.skyeraser.mp.SkyEraserLauncher;
import yo.skyeraser.mp.viewmodel.SkyEraserResult;
import yo.ui.ActivityResultController;
import yo.ui.DataTransferMode;
import yo.ui.MenuItem2;
import yo.ui.StoragePermissionWizard;
import yo.ui.YoFragment;
import yo.ui.util.BrowserUtil;
import yo.ui.view.ProgressView;
import yo.viewmodel.ActivityRequest;
import yo.viewmodel.ActivityResult;
import yo.viewmodel.DialogItem;
import yo.viewmodel.DialogState;
import yo.viewmodel.Notice;
import yo.viewmodel.PermissionRequest;
import yo.viewmodel.ProgressState;
import yo.viewmodel.ViewStatus;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;

/**
 * Selection, loading and dialog decisions are made by the view model; this class only reacts to
 * its callbacks and forwards user input back to it. Helpers are created in onCreate
 * (organizerHelper, adHelper, cardHelper) and are already used when onCreateContentView runs. The
 * view model is created in onCreateContentView, started in onViewCreated and disposed in
 * onCreateContentViewCleanup.
 */
public class LandscapeOrganizerFragment extends YoFragment {

    private static final String TAG = "LandscapeOrganizerFragment";

    static {
        // Lets AppCompat load vector drawables that other drawable resources reference on older
        // platform versions. It sits in a static block so it takes effect when the class loads,
        // before any of this fragment's layouts inflate.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    private View rootView;
    private Toolbar toolbar;
    private RecyclerView recyclerView;
    private LandscapeOrganizerViewModel viewModel;
    private NativeBannerViewController adHelper;
    /**
     * Fired with no payload just before each activity request from the view model is launched in
     * onOrganizerEvent, so outside listeners learn that another screen is about to open.
     */
    public FunctionSignal actionSignal = new FunctionSignal();
    /**
     * Fired with no payload for every activity result except the ones the storage-permission
     * wizard's handler consumes first.
     */
    public FunctionSignal resultSignal = new FunctionSignal();
    /**
     * Starts the storage migration from setEditMode when it is needed and cancels it in
     * onDestroyView. Its finish and progress callbacks are attached in onViewCreated.
     */
    private LandscapeMigrationController organizerController = new LandscapeMigrationController();
    /**
     * Set by openCamera before the camera launches and read back when request code 2 returns. It
     * is saved under "extra_photo_file_uri" and restored in onViewCreated, so it survives the
     * fragment being recreated while the camera is open.
     */
    private Uri photoFileUri;
    private PermissionUiController permissionHelper;

    /**
     * Takes an Object rather than an int. forEachBannerPosition passes a boxed int and
     * refreshBanner casts it back to Integer.
     */
    private interface IntCallback {
        void onPosition(Object position);
    }

    /** Action bar view when no selection */
    private View actionBarView = null;
    /**
     * Created in onCreate and disposed in onDestroyView. handleMenuItem reassigns its three
     * callbacks before each share of a landscape that is neither local nor a content URL.
     */
    private LandscapeCoverShareController cardHelper;
    /**
     * Set when the card editor launches. While it is set, onStart skips the banner refresh and
     * onStop skips pausing ads. onResume and onHiddenChanged(true) clear it.
     */
    private boolean cardOpened;

    /**
     * Subscribed to the view model's dialog flow in onCreateContentView and removed in
     * onCreateContentViewCleanup. It redraws the "create_landscape" row whenever the
     * create-landscape state changes.
     */
    private ObjectEventListener categoryListener = new ObjectEventListener() {
        @Override
        public void onEvent(Object event) {
            onViewStateChanged((CreateLandscapeState) event);
        }

        void onViewStateChanged(CreateLandscapeState state) {
            // A null state, a null category list or a missing "create_landscape" row all end the
            // handler without touching the list.
            if (state == null) return;
            List<CategoryViewItem> categories = viewModel.getCategoriesFlow().getValue();
            if (categories == null) return;
            int i = CollectionUtil.indexOfFirst(categories, new CollectionUtil.Matcher() {
                @Override
                protected boolean matches() {
                    return "create_landscape".equals(((CategoryViewItem) _value).id);
                }
            });
            if (i < 0) return;
            // When enabled, the row is scrolled into view first. For example, row 3 with itemSize
            // 300 becomes scrollToPositionWithOffset(3, 300): the top of row 3 lands 300 px below
            // the top of the vertical list, then that row rebinds.
            if (state.enabled) {
                layoutManager.scrollToPositionWithOffset(i, itemSize);
            }
            categoryAdapter.notifyItemChanged(i);
        }
    };

    /**
     * Lays out the vertical list of category rows. Held so scrolls can pass an explicit pixel
     * offset with scrollToPositionWithOffset.
     */
    private LinearLayoutManager layoutManager;
    /**
     * Shared by every horizontal row list, so item holders created for one category can be reused
     * by another as rows scroll.
     */
    private final RecyclerView.RecycledViewPool recycledViewPool = new RecyclerView.RecycledViewPool();
    /**
     * Filled and rekeyed in CategoryViewHolder.bind and pruned when a category is removed. A
     * lookup returns null for a category whose row has not been bound yet, and every caller then
     * skips its work instead of failing.
     */
    private final Map<String, RecyclerView> categoryRecyclerViews = new HashMap<>();
    /**
     * Views that onEditClicked adds here are enabled again in onResume. The list is cleared there
     * and in onDestroyView.
     */
    private List<View> pendingViews = new ArrayList<>();
    private SparseArray<BannerCategoryViewHolder> viewHolders = new SparseArray<>();
    /**
     * Its current height is the viewport scrollToCategory uses to work out where a row should end
     * up.
     */
    private View contentSection;
    /**
     * Replaced on each start of the storage-permission wizard with request code 15. It gets the
     * first look at onActivityResult and can consume a result before anything else sees it.
     */
    private ActivityResultController activityResultHandler;
    private ProgressView progressView;
    private StoragePermissionWizard dialogController;
    /**
     * Handed to CategoryActionsView.bind for rows whose item has showActions. Both buttons only
     * forward to the view model.
     */
    private final CategoryActionsListener cardActionsListener = new CategoryActionsListener() {
        @Override
        public void onPrimaryAction() {
            viewModel.onCategoryPrimaryAction();
        }

        @Override
        public void onSecondaryAction() {
            viewModel.onCategorySecondaryAction();
        }
    };
    /**
     * Used by the random-category row holder. Each click is forwarded with its index and item.
     */
    private final ItemClickListener landscapeClickListener = new ItemClickListener() {
        @Override
        public void onItemClick(int index, LandscapeItem item) {
            viewModel.onItemClick(index, item);
        }
    };
    /**
     * Shared by every CreateLandscapeViewHolder. It forwards clicks to the view model and owns the
     * single showcase overlay for that row.
     */
    private final CreateLandscapeCallbacks categoryClickListener = new CreateLandscapeCallbacks() {
        @Override
        public void onMoreClick() {
            viewModel.onCreateLandscapeMoreClick();
        }

        @Override
        public void onCreateClick() {
            viewModel.onCreateLandscapeClick();
        }

        @Override
        public void hideShowcase() {
            if (showcaseView != null) {
                showcaseView.hide();
            }
        }

        @Override
        public void onSecondaryClick() {
            viewModel.onCreateLandscapeSecondaryClick();
        }

        @Override
        public void showShowcase(View targetView) {
            // Only one showcase is shown at a time. The dismiss callback clears the field so a
            // later call can show a new one, and it checks viewModel because dismissal can arrive
            // after cleanup has nulled it.
            if (showcaseView != null) {
                return;
            }
            showcaseView = ShowcaseHelper.create(requireActivity(), targetView, () -> {
                if (viewModel != null) {
                    viewModel.onShowcaseDismissed();
                }
                showcaseView = null;
                return null;
            });
            showcaseView.show(requireActivity());
        }

        @Override
        public CreateLandscapeState getState() {
            // Reads the dialog flow's current value on each call, so the holder always sees the
            // latest create-landscape state.
            return viewModel.getDialogFlow().getValue();
        }
    };
    /**
     * Built lazily by getCategoryCallbacks, so every item holder shares one instance.
     */
    private LandscapeItemCallbacks categoryCallbacks;
    /**
     * The latest scroll request. CategoryViewHolder.bind replays it when the row of its category
     * binds and scrollPending is still false.
     */
    private ScrollRequest pendingSection;

    /**
     * The unlock dialog now on screen. Its close event and a hidden DialogState both clear the
     * field.
     */
    private AlertDialog dialog;
    /**
     * True once the item scroll for the current request has run or was found unnecessary, so later
     * binds of the same row do not repeat it. onScrollRequestChanged resets it for each new
     * request.
     */
    private boolean scrollPending;
    /**
     * Loads a circular, cached bitmap of the selected landscape for the action bar icon. Its ready
     * signal drives updateActionBarIcon.
     */
    private BitmapThumbnailLoader thumbnailCache;
    private Drawable arrowDrawable;
    private Drawable placeholderDrawable;

    /**
     * Loads thumbnails into row item image views. Each ready event redraws the matching item
     * through onThumbnailReady.
     */
    private ImageViewThumbnailLoader thumbnailLoader;
    private CategoryAdapter categoryAdapter;
    private ConcatAdapter concatAdapter;

    /**
     * Created in onCreate from the activity. It receives each LandscapeActionsState through
     * onActionChanged and reports dismissals and chosen action ids back to the view model.
     */
    private OrganizerActionController organizerHelper;

    /**
     * Side in pixels of a square landscape thumbnail, computed once in onCreateContentView. Item
     * layout, placeholder rows, scroll offsets and canFitColumns all use it.
     */
    private int itemSize;

    private MaterialShowcaseView showcaseView;

    public LandscapeOrganizerFragment() {
        setTag("LandscapeOrganizerFragment");
    }

    /**
     * Subscribed with addOnce, so only the first thumbnail invalidation after the view is created
     * reaches the view model.
     */
    private void reloadCategories() {
        viewModel.onThumbnailsInvalidated();
    }

    /**
     * The dialog has only a positive button, which opens this app's system settings for a result
     * with the given request code. The storage permission callback uses code 18, and
     * storagePermissionSettingsRequest supplies its own code.
     */
    private void showStoragePermissionDialog(Integer requestCode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setMessage(LocalizedStrings.translate("YoWindow needs an access to the Storage to restore the landscapes.")
                + " " + LocalizedStrings.translate("Enable Storage access in YoWindow system settings."))
                .setPositiveButton(LocalizedStrings.formatString("Open {0}", LocalizedStrings.getOptionsLabel()),
                        (dialogInterface, i) -> onPermissionSettingsResult(requestCode, dialogInterface, i));
        builder.create().show();
    }

    /**
     * Scrolls the vertical list so a category row ends at the bottom of the visible content, or
     * starts at its middle when centered. It estimates the row height as itemSize plus 50 dp and
     * uses the real height plus item spacing when the row is laid out.
     */
    private void scrollToCategory(int index, boolean centered) {
        AppLog.logFormattedTagged(TAG, "scrollToCategory: %d", index);
        FragmentActivity activity = getActivity();
        AndroidAssertKt.assertNotNull(activity, "Activity is null");
        // The view is not touched while the fragment is detached; the case is only reported.
        if (activity == null) {
            CrashReporter.Companion.recordException(new IllegalStateException("Activity is null"));
            return;
        }

        // An index of zero or below jumps to the top instead of computing an offset.
        if (index <= 0) {
            recyclerView.scrollToPosition(0);
            return;
        }

        int itemHeight = itemSize + DimenUtil.dpToPxRounded(activity, 50);

        View itemView = recyclerView.getLayoutManager().findViewByPosition(index);
        if (itemView != null && itemView.getHeight() > 0) {
            int height = itemView.getHeight();
            itemHeight = getResources().getDimensionPixelSize(DimenIds.item_spacing) + height;
        }

        // Worked example: content height 1600 and row height 500 give an offset of 1100, so the
        // row top sits 1100 px down and its bottom meets the bottom edge. With centered set, the
        // row top sits at 800 instead.
        int offset = contentSection.getHeight() - itemHeight;
        int categoryHeightFinal = centered ? contentSection.getHeight() / 2 : offset;
        layoutManager.scrollToPositionWithOffset(index, categoryHeightFinal);
    }

    /**
     * Records the request as the pending section. An immediate request scrolls at once. Any other
     * request is posted to the list's message queue, so rows bound by the layout that is pending
     * can be measured first.
     */
    private void onScrollRequestChanged(final ScrollRequest request) {
        AppLog.logFormattedTagged(TAG, "onItemScrollStateChanged: state=%s", request);
        pendingSection = request;
        // A new request is replayed when its row binds, whatever an earlier one did.
        scrollPending = false;

        Runnable scrollToItem = () -> scrollToSelectedSection(request);
        if (request.immediate) {
            scrollToItem.run();
        } else {
            recyclerView.post(scrollToItem);
        }
    }

    /**
     * Finds the requested category's row position by id in the view model's list. It scrolls the
     * vertical list there only if the request asks for it, and then always tries to bring the
     * requested item into view within that row.
     */
    private void scrollToSelectedSection(final ScrollRequest request) {
        if (getActivity() == null) {
            AppLog.logTagged(TAG, "onItemScrollStateChanged: skipping cause activity is null!");
            return;
        }

        final int categoryIndex = CollectionUtil.indexOfFirst((List) viewModel.getCategoriesFlow().getValue(),
                new CollectionUtil.Matcher() {
                    @Override
                    protected boolean matches() {
                        return ((CategoryViewItem) _value).id.equals(request.categoryId);
                    }
                });

        if (request.scrollToCategory) {
            scrollToCategory(categoryIndex, request.centered);
        }
        scrollToItem(categoryIndex, request.itemIndex);
    }

    /**
     * Grid layout with predictive item animations turned off. It lays out the two-row horizontal
     * lists of category type 2. The constructor that takes attributes is the form RecyclerView
     * uses when a layout manager is named in XML.
     */
    public static class YoGridLayoutManager extends GridLayoutManager {

        public YoGridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
            super(context, spanCount, orientation, reverseLayout);
        }

        public YoGridLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
            super(context, attrs, defStyleAttr, defStyleRes);
        }

        @Override
        public boolean supportsPredictiveItemAnimations() {
            return false;
        }
    }

    /**
     * Launches the share intent the task produced, with request code 17. A task that produced no
     * intent launches nothing.
     */
    private void onLandscapeTaskFinished(ShareLandscapeTask task, TaskEvent e) {
        Intent intent = task.getResultIntent();
        if (intent != null) {
            startActivityForResult(intent, 17);
        }
    }

    /**
     * Shows the surprise menu of the current landscape. It does nothing when no landscape is
     * current. A landscape without a manifest throws in strict config and is otherwise only
     * reported. A missing menu is reported and skipped outside debug builds, while in debug builds
     * requireNonNull throws on it.
     */
    private void showSurpriseMenu() {
        String landscapeId = viewModel.currentLandscapeState().getLandscapeId();
        if (landscapeId == null) {
            return;
        }
        LandscapeInfo info = LandscapeInfoCollection.getOrNull(landscapeId);
        Objects.requireNonNull(info);
        if (!info.getHasManifest()) {
            if (CoreConfig.isStrict) {
                throw new IllegalStateException("Landscape manifest missing for " + info.getId());
            }
            CrashReporter.recordException(new IllegalStateException("Landscape manifest missing for " + info.getId()));
            return;
        }

        LandscapeSurpriseMenuUi menuUi = info.getManifest().getSurpriseMenuUi();
        if (menuUi == null && !CoreConfig.isDebug) {
            CrashReporter.recordException(new IllegalStateException("Surprise menu missing"));
            return;
        }
        Objects.requireNonNull(menuUi);

        List<LandscapeSurpriseMenuItem> entries = menuUi.getChildren();
        // One MenuItem2 per manifest entry, in the same order, with the translated label as its
        // text and the entry's emoji as its tooltip. The chosen position can then index back into
        // the entry list.
        List<MenuItem2> menuItems = new ArrayList<>(entries.size());
        for (int i = 0; i < entries.size(); i++) {
            LandscapeSurpriseMenuItem entry = entries.get(i);
            MenuItem2 item = new MenuItem2(entry.id, null, LocalizedStrings.translate(entry.label));
            item.tooltip = entry.getEmoji();
            menuItems.add(item);
        }

        final FragmentActivity activity = requireActivity();

        SurpriseDialogFactory.createSurpriseDialog(activity,
                new OverflowMenuAdapter(activity, menuItems),
                (i) -> onSurpriseItemChosen(entries, i)
        ).show();
    }

    /**
     * The position from the dialog indexes the entries list, which has the menu's order, and the
     * entry id goes to the view model.
     */
    private Unit onSurpriseItemChosen(List<LandscapeSurpriseMenuItem> entries, Integer i) {
        String agendaId = entries.get(i).id;
        viewModel.onSurpriseItemSelected(agendaId);
        return null;
    }

    private void onDeleteConfirmed(DialogInterface dialogInterface, int i) {
        viewModel.onConfirmAccepted();
    }

    /**
     * Scrolls a row's horizontal list only when the target would start past the columns the screen
     * can show. Indexes 0 and 1 never scroll. A scroll found unnecessary still sets scrollPending,
     * so CategoryViewHolder.bind does not replay it.
     */
    private void scrollToItem(int categoryIndex, int itemIndex) {
        AppLog.logFormattedTagged(TAG, "scrollToItem: %d -> %d", categoryIndex, itemIndex);
        if (getActivity() == null) return;
        boolean scrollNeeded = itemIndex >= 2 && !canFitColumns(itemIndex);

        // Row 0 is checked against the list registered under "native". When that list is a grid it
        // holds two items per column, so item 5 lies in column 5 / 2 = 2, and that column is
        // tested instead.
        if (categoryIndex == 0) {
            RecyclerView list = categoryRecyclerViews.get("native");
            if (list != null && list.getLayoutManager() instanceof GridLayoutManager) {
                int column = itemIndex / 2;
                scrollNeeded = column >= 2 && !canFitColumns(column);
            }
        }

        if (!scrollNeeded) {
            scrollPending = true;
            AppLog.logTagged(TAG, "scrollToItem: scroll NOT needed");
            return;
        }
        CategoryViewItem category = (CategoryViewItem) ((List) viewModel.getCategoriesFlow().getValue()).get(categoryIndex);
        RecyclerView list = categoryRecyclerViews.get(category.id);
        if (list != null) {
            AppLog.logFormattedTagged(TAG, "scrollToItem: category=%s", list.getTag());
            // The last item only needs to become visible, so it uses a plain scroll. Other items
            // are placed itemSize / 2 px from the leading edge; with itemSize 300, item 4 starts
            // 150 px in.
            if (itemIndex == list.getAdapter().getItemCount() - 1) {
                list.scrollToPosition(itemIndex);
            } else {
                scrollPending = true;
                ((LinearLayoutManager) list.getLayoutManager()).scrollToPositionWithOffset(itemIndex, Math.round(itemSize / 2f));
            }
        } else {
            // When the row is not bound yet, scrollPending stays as it was. The scroll can then
            // still be replayed once the row binds.
            AppLog.logTagged(TAG, "scrollToItem: category NOT loaded yet");
        }
    }

    /**
     * Pauses the native banner ads. It runs when the close animation ends and on stop unless the
     * card editor was opened.
     */
    private void pauseOrganizer() {
        adHelper.pause();
    }

    private void startPhotoPicker(int requestCode) {
        startActivityForResult(ShareIntentHelper.createPhotoPickerIntent(), requestCode);
    }

    private void onActionChanged(LandscapeActionsState actions) {
        organizerHelper.update(actions);
    }

    /**
     * Only a Result.OK from the storage-permission wizard counts as enabling edit mode; every
     * other result passes false.
     */
    private void onActionModeChanged(StoragePermissionWizard.Result newMode) {
        setEditMode(newMode == StoragePermissionWizard.Result.OK);
    }

    /**
     * Applies one category event. An update rebinds the row and, if an item is selected, scrolls
     * to it after the rebind. A removal reloads every row and drops the row's list from the map.
     * Any other event replaces the item list of an already-bound row and scrolls to its first
     * selected item.
     */
    private void onCategoryStateChanged(CategoryStateEvent state) {
        if (state.isUpdated) {
            AppLog.logFormattedTagged(TAG, "onCategoryStateChanged: updating %s category view", state.categoryId);
            // The position is looked up in the adapter's copy before it is refreshed, so it refers
            // to where the row was last shown.
            int position = categoryAdapter.findCategoryPosition(state.categoryId);
            categoryAdapter.refreshItems();
            categoryAdapter.notifyItemChanged(position);

            if (state.selectedIndex != -1) {
                // Posted so the scroll runs after the rebind caused by notifyItemChanged has laid
                // out the row.
                recyclerView.post(() -> onItemViewChanged(position, state));
            }

            return;
        }
        if (state.isRemoved) {
            AppLog.logFormattedTagged(TAG, "onCategoryStateChanged: removing category %s", state.categoryId);
            categoryAdapter.refreshItems();
            categoryAdapter.notifyDataSetChanged();
            // The removed category's list is dropped so later events no longer find a list for it.
            categoryRecyclerViews.remove(state.categoryId);
            return;
        }

        RecyclerView l = categoryRecyclerViews.get(state.categoryId);

        // A row that has not been bound yet has no list to update; the row picks up the current
        // items when it binds.
        if (l == null) {
            return;
        }

        RecyclerView.Adapter listAdapter = l.getAdapter();
        Objects.requireNonNull(listAdapter);
        // Each row list bound by CategoryViewHolder has an ItemsAdapter, which makes the cast hold
        // for every list in the map.
        ItemsAdapter adapter = (ItemsAdapter) listAdapter;

        List<CategoryViewItem> categories = viewModel.getCategoriesFlow().getValue();

        if (categories == null) {
            AppLog.logSevereTagged(TAG, "onCategoryStateChanged: categories NOT loaded");
            CrashReporter.log("categories NOT loaded");
            return;
        }

        int i = CollectionUtil.indexOfFirst(categories, new CollectionUtil.Matcher() {
            @Override
            protected boolean matches() {
                return ((CategoryViewItem) _value).id.equals(state.categoryId);
            }
        });

        final CategoryViewItem category = i >= 0 ? categories.get(i) : null;

        if (category == null) {
            AppLog.logSevereTagged(TAG, "onCategoryStateChanged: category NOT found");
            CrashReporter.log("category NOT found");
            return;
        }

        adapter.setSection(category);

        // Only the first selected item is considered; an item is scrolled to only when one is
        // selected.
        int selectedIndex = CollectionUtil.indexOfFirst(category.items, new CollectionUtil.Matcher() {
            @Override
            protected boolean matches() {
                return ((LandscapeItem) _value).isSelected;
            }
        });

        if (selectedIndex != -1) {
            scrollToItem(i, selectedIndex);
        }
    }

    /**
     * Scrolls the category list to the selected item of the updated category.
     */
    private void onItemViewChanged(int position, CategoryStateEvent state) {
        scrollToItem(position, state.selectedIndex);
    }

    /**
     * Rebuilds the toolbar menu from the current section. Outside selection mode it only shows the
     * plain title and leaves the menu empty. A null state also hides the icon. Visible actions add
     * one menu item each, routed to handleMenuItem, with no cap, unlike onCreateOptionsMenu. When
     * actions are not visible the menu stays cleared and the header keeps its text.
     */
    private void onCurrentSectionChanged(CurrentSectionState state) {
        AppLog.logFormattedTagged(TAG, "onCurrentLandscapeSectionStatChange: %s", state);

        Menu menu = toolbar.getMenu();
        menu.clear();
        AppCompatActivity activity = (AppCompatActivity) requireActivity();

        if (actionBarView != null) {
            TextView headerTextView = actionBarView.findViewById(R.id.text);
            ImageView iconImageView = actionBarView.findViewById(R.id.image);
            if (!viewModel.notSelectionMode.getValue()) {
                headerTextView.setText(LocalizedStrings.translate("Landscapes"));
                return;
            }
            if (state == null) {
                headerTextView.setText(LocalizedStrings.translate("Landscapes"));
                ViewExtensionsKt.setVisibleOrGone(iconImageView, false);
                return;
            }
            LandscapeActionsState landscapeActions = state.getActions();
            if (landscapeActions.isVisible) {
                FragmentActivity ctx = requireActivity();
                List actions = landscapeActions.actions.getItems();
                int n = actions.size();
                for (int i = 0; i < n; i++) {
                    LandscapeActionItem action = (LandscapeActionItem) actions.get(i);
                    MenuItem item = (action.showAsIcon) ?
                            LandscapeMenuHelper.INSTANCE.addIconItem(ctx, menu, landscapeActions, action.id) :
                            LandscapeMenuHelper.INSTANCE.addTextItem(ctx, menu, landscapeActions, action.id);
                    item.setOnMenuItemClickListener(item1 -> onMenuItemSelected(item1));
                }

                LandscapeItem selectedItem = state.getSelectedItem();
                // An item with a title shows it; a selection without a title, or no selection,
                // shows the generic label.
                if (selectedItem != null && selectedItem.getHasTitle()) {
                    headerTextView.setText(selectedItem.title);
                } else {
                    headerTextView.setText(LocalizedStrings.translate("Landscape"));
                }

                if (selectedItem != null) {
                    ViewExtensionsKt.setVisibleOrInvisible(iconImageView, true);
                    // The icon becomes visible at once, and updateActionBarIcon fills it in when
                    // the bitmap loader finishes.
                    thumbnailCache.load(selectedItem);
                }
                LandscapeMenuHelper.INSTANCE.tintMenu(menu);
                tintToolbarChildren();
                return;
            }
        }
    }

    private boolean onMenuItemSelected(MenuItem item) {
        return handleMenuItem(item);
    }

    /**
     * Opens this app's settings screen for a result, so the request code comes back through
     * onActivityResult once the user returns.
     */
    private void onPermissionSettingsResult(Integer requestCode, DialogInterface dialogInterface, int i) {
        startActivityForResult(AndroidAssertKt.createAppSettingsIntent(requireActivity()), requestCode);
    }

    /**
     * Gives each toolbar child a transparent background after the menu is rebuilt.
     */
    private void tintToolbarChildren() {
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if (child instanceof TextView) {
                child.setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.transparent));
            }
            child.setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.transparent));
        }
    }

    /**
     * Builds one callback object on first use and returns the same one afterwards, so all item
     * holders share it. Clicks that arrive while the fragment is not visible are dropped; long
     * clicks, extra clicks and thumbnail loads always go through.
     */
    private LandscapeItemCallbacks getCategoryCallbacks() {
        if (categoryCallbacks == null) {
            categoryCallbacks = new LandscapeItemCallbacks() {
                @Override
                public void onItemClick(int position, LandscapeItem item) {
                    if (!isVisible()) return;
                    viewModel.onItemClick(position, item);
                }

                @Override
                public boolean onItemLongClick(int position, LandscapeItem item) {
                    return viewModel.onItemLongClick(position, item);
                }

                @Override
                public void onItemExtraClick(LandscapeItem landscape) {
                    viewModel.onItemExtraClick(landscape);
                }

                @Override
                public void loadThumbnail(int position, LandscapeItem item, ImageView imageView) {
                    thumbnailLoader.loadInto(position, item, imageView);
                }
            };
        }
        return categoryCallbacks;
    }

    /**
     * Registered only when edge-to-edge display is enabled. It pads the top spacing view and the
     * categories content by the top inset of the system bars and display cutout combined. The
     * insets are returned as received, so child views still get them.
     */
    private WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
        Insets insetMargins = insets.getInsets(WindowInsetsCompat.Type.displayCutout() | WindowInsetsCompat.Type.systemBars());
        View spacingView = findViewByIdSafe(R.id.toolbar_top_spacing);
        spacingView.setPadding(spacingView.getPaddingLeft(), insetMargins.top, spacingView.getPaddingRight(), spacingView.getPaddingBottom());

        spacingView.setBackgroundColor(ContextCompat.getColor(requireContext(), ColorIds.toolbar_background));

        View content = findViewByIdSafe(R.id.landscape_categories_fragment);
        content.setPadding(content.getPaddingLeft(), insetMargins.top, content.getPaddingRight(), content.getPaddingBottom());
        return insets;
    }

    private Unit onScrollToCategoryAction(Integer categoryIndex) {
        scrollToCategory(categoryIndex, false);
        return null;
    }

    private Unit onSectionChanged(ScrollRequest state) {
        onScrollRequestChanged(state);
        return null;
    }

    /**
     * Only visible dialog states are supported; a hidden state throws. The dialog is shown through
     * the child fragment manager under the tag "create_landscape_dialog".
     */
    private void showCreateLandscapeDialog(DialogState state) {
        if (!state.isVisible) {
            throw new IllegalArgumentException("Not supported");
        }
        ItemChoiceDialogFragment dialog = new ItemChoiceDialogFragment();
        dialog.show(getChildFragmentManager(), "create_landscape_dialog");
    }

    private void onCreateLandscapeRequested(CreateLandscapeRequest state) {
        Objects.requireNonNull(state);
        showCreateLandscapeDialog(state.dialog);
    }

    /**
     * Row holder for ordinary categories. Category type 2 gets a two-row horizontal grid; every
     * other type gets a single horizontal list with edge-aware focus handling. The holder records
     * which category its list shows through the list's tag, which keys categoryRecyclerViews and
     * the adapter's saved scroll states.
     */
    private class CategoryViewHolder extends CategoryBindingViewHolder {
        private final TextView linkView;
        private final ImageView moreButton;
        private final ImageView newBadge;
        private final int categoryType;
        private final View headerSection;
        private final TextView titleView;
        private final CategoryActionsView actionsView;
        private final RecyclerView listView;
        /**
         * Orientation when the holder was made or last relaid. bind compares it with the current
         * orientation to decide whether the actions view must be relaid.
         */
        private int orientation;

        public CategoryViewHolder(final View view, int categoryType) {
            super(view);
            orientation = view.getContext().getResources().getConfiguration().orientation;
            linkView = view.findViewById(R.id.link);
            moreButton = view.findViewById(R.id.more);
            moreButton.setImageDrawable(arrowDrawable);

            newBadge = view.findViewById(R.id.iv_new);
            this.categoryType = categoryType;
            headerSection = view.findViewById(R.id.header_section);
            titleView = view.findViewById(R.id.title);

            actionsView = view.findViewById(R.id.actions_container);

            listView = view.findViewById(R.id.list);

            listView.setLayoutManager(categoryType == 2 ?
                    new YoGridLayoutManager(view.getContext(), 2, LinearLayoutManager.HORIZONTAL, false) :
                    new LinearLayoutManager(view.getContext(), LinearLayoutManager.HORIZONTAL, false) {
                        // Because && binds tighter than ||, this reads as (last item and moving
                        // right) or (first item and moving left). In those cases focus stays on
                        // the edge item instead of leaving the row.
                        @Override
                        public View onInterceptFocusSearch(View focused, int direction) {
                            int index = getPosition(focused);
                            if (index == getItemCount() - 1 &&
                                    direction == View.FOCUS_RIGHT || index == 0 &&
                                    direction == View.FOCUS_LEFT) {
                                return focused;
                            }
                            // prevent focus leaving out current row up or down
                            if (direction == View.FOCUS_UP || direction == View.FOCUS_DOWN)
                                return null;
                            return super.onInterceptFocusSearch(focused, direction);
                        }
                    }
            );
            listView.setRecycledViewPool(recycledViewPool);
            // Freezes the outer vertical list while any row scrolls sideways and unfreezes it when
            // the row goes idle, so the two lists do not move together. The change is skipped
            // while the outer list is computing layout.
            listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                private int lastState;

                @Override
                public void onScrollStateChanged(RecyclerView view, int state) {
                    super.onScrollStateChanged(view, state);
                    if (!LandscapeOrganizerFragment.this.recyclerView.isComputingLayout()) {
                        LandscapeOrganizerFragment.this.recyclerView.setLayoutFrozen(state != RecyclerView.SCROLL_STATE_IDLE);
                    }

                    // Repeated states are ignored, so a drag start reaches the view model once per
                    // drag.
                    if (lastState == state) return;
                    if (state == RecyclerView.SCROLL_STATE_DRAGGING) {
                        viewModel.onCategoryListDragStarted();
                    }
                    lastState = state;
                }
            });

        }

        @Override
        public void bind(final int position, CategoryViewItem item) {
            // The relayout happens only for rows that show actions, and the stored orientation is
            // updated only then. A rotation bound while actions are hidden is therefore handled at
            // the next bind that shows them.
            int currentOrientation = LandscapeOrganizerFragment.this.requireContext().getResources().getConfiguration().orientation;
            if (orientation != currentOrientation && item.showActions) {
                actionsView.relayout();
                orientation = currentOrientation;
            }

            // Only the "author" row gets the suffix, and only when debug labels are on. The suffix
            // is " (SAF)" or " (FILES)" depending on the class of the disk repository. It is added
            // before translation, so the lookup key includes it.
            String debugTag = CoreConfig.showDebugLabels && item.id.equals("author")
                    ? YoModel.INSTANCE.getLandscapeManager().getDiskRepo() instanceof LandscapeSafRepository ? " (SAF)" : " (FILES)"
                    : "";

            titleView.setText(LocalizedStrings.translate(item.title + debugTag));

            // The header is clickable only when the category allows it, the device is not a
            // television and the organizer is not in picker mode. Otherwise the listener is
            // removed so a recycled holder keeps no stale click target.
            boolean showClickIcon = item.isHeaderClickable && !DeviceProfile.isTelevision && !viewModel.currentLandscapeState().isPickerMode;
            ViewExtensionsKt.setVisibleOrGone(moreButton, showClickIcon);
            if (showClickIcon) {
                headerSection.setOnClickListener((v) -> onLandscapeRowClick(item, v));
            } else {
                headerSection.setOnClickListener(null);
            }

            boolean isNew = item.isNew;
            newBadge.setVisibility(isNew ? View.VISIBLE : View.GONE);

            // Visibility is read before it changes, so hide() runs only when actions go from shown
            // to not shown.
            boolean actionsWereVisible = ViewExtensionsKt.isVisible(actionsView);
            ViewExtensionsKt.setVisibleOrGone(actionsView, item.showActions);
            if (item.showActions) {
                actionsView.bind(position, item, cardActionsListener);
                actionsView.onEditClick = () -> onEditClicked();
            } else if (actionsWereVisible) {
                actionsView.hide();
            }
            linkView.setVisibility(item.showCreateLink ? View.VISIBLE : View.GONE);

            // The underline covers the whole translated text; the link click goes to
            // onCreateClick.
            if (item.showCreateLink) {
                String t = LocalizedStrings.translate("Create high quality landscapes");
                SpannableString content = new SpannableString(t);
                content.setSpan(new UnderlineSpan(), 0, content.length(), 0);

                linkView.setText(content);
                linkView.setOnClickListener(this::onCreateClick);
            }
            // Keeps categoryRecyclerViews in step with what this list shows. The first bind
            // creates an adapter. A rebind to a different category moves the map entry, removing
            // the old id only if it still points at this list, since another holder may have
            // claimed it, and resets the whole list. A rebind to the same category applies only
            // the differences.
            String oldTag = (String) listView.getTag();
            listView.setTag(item.id);
            if (listView.getAdapter() == null) {
                ItemsAdapter adapter = new ItemsAdapter(item);
                categoryRecyclerViews.put(item.id, listView);
                listView.setAdapter(adapter);
            } else {
                if (!item.id.equals(oldTag)) {
                    if (oldTag != null && categoryRecyclerViews.get(oldTag) == listView) {
                        categoryRecyclerViews.remove(oldTag);
                    }
                    categoryRecyclerViews.put(item.id, listView);
                    ((ItemsAdapter) listView.getAdapter()).setSection(item);
                } else {
                    ItemsAdapter adapter = (ItemsAdapter) listView.getAdapter();
                    adapter.updateSection(item);
                }
            }
            // With no item animator, diff updates and item changes redraw without animation.
            listView.setItemAnimator(null);
            // Replays a pending scroll when this row's category matches the latest request.
            // scrollPending is set before scrollToItem, so a bind triggered during the scroll does
            // not start it again.
            if (!scrollPending) {
                ScrollRequest pendingSection = LandscapeOrganizerFragment.this.pendingSection;
                if (pendingSection != null && item.id.equals(pendingSection.categoryId)) {
                    scrollPending = true;
                    scrollToItem(position, pendingSection.itemIndex);
                }
            }
        }

        private void onLandscapeRowClick(CategoryViewItem item, View view) {
            viewModel.onCategoryHeaderClick(item);
        }

        /**
         * The edit button stays disabled until the fragment resumes.
         */
        private Unit onEditClicked() {
            // The edit view is held here until onResume enables it again.
            pendingViews.add(actionsView.getEdit());
            return null;
        }

        private void onCreateClick(View view) {
            viewModel.onCreateLinkClick();
        }

        /**
         * Returns the view type the holder was created with. onBindItem binds only holders whose
         * type is not 0.
         */
        @Override
        public int getViewType() {
            return categoryType;
        }

        /**
         * The id of the category last bound to this list. onItemRecycled uses it as the key when
         * it saves the list's scroll state.
         */
        public Object getListTag() {
            return listView.getTag();
        }
    }

    /**
     * Supplies the items of one category to a row's horizontal list. Placeholder items use view
     * type 1 and real landscapes use type 0. The section is swapped wholesale by setSection or
     * diffed by updateSection.
     */
    private class ItemsAdapter extends RecyclerView.Adapter<LandscapeItemViewHolder> {
        private final int typeFlagged = 1;
        private final int typeDefault = 0;
        private CategoryViewItem section;

        public ItemsAdapter(CategoryViewItem item) {
            section = item;
        }

        @Override
        public void onBindViewHolder(LandscapeItemViewHolder holder, int position) {
            bindItem(holder, position);
        }

        public void bindItem(LandscapeItemViewHolder holder, int position) {
            // The section is read once into a local, so the position and the item come from the
            // same list.
            CategoryViewItem section = this.section;
            holder.bind(position, section, section.items.get(position));
        }

        @Override
        public int getItemCount() {
            return section.items.size();
        }

        @Override
        public int getItemViewType(int position) {
            return section.items.get(position).isPlaceholder ? typeFlagged : typeDefault;
        }

        /**
         * Placeholders get a view sized from itemSize. Real items get a thumbnail container of
         * itemSize by itemSize and a root of the same width. On televisions the root can take
         * focus in touch mode, so D-pad focus lands on items.
         */
        @Override
        public LandscapeItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == typeFlagged) {
                View view = PlaceholderCategoryViewHolder.FACTORY.createView(itemSize, parent);
                return new PlaceholderItemViewHolder(view, getCategoryCallbacks());
            }

            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(LayoutIds.landscape_item, parent, false);
            View v = view.findViewById(ViewIds.thumbnail_container);
            ViewGroup.LayoutParams params = v.getLayoutParams();
            params.width = Math.round(itemSize);
            params.height = Math.round(itemSize);
            view.getLayoutParams().width = Math.round(itemSize);

            if (DeviceProfile.isTelevision) {
                view.setFocusableInTouchMode(true);
            }

            LandscapeViewHolder holder = new LandscapeViewHolder(view, getCategoryCallbacks());
            holder.setOverlayDrawable(placeholderDrawable);

            return holder;
        }

        /**
         * Replaces the list and redraws every item, with no diff; used when the list now shows
         * another category or its content was reset.
         */
        private void setSection(CategoryViewItem category) {
            section = category;
            notifyDataSetChanged();
        }

        /**
         * The diff is computed against the old section before it is replaced, and the field is set
         * before dispatching, so binds caused by the notifications read the new items.
         */
        private void updateSection(CategoryViewItem updatedSection) {
            DiffUtil.DiffResult update = DiffUtil.calculateDiff(new LandscapeItemDiffCallback(section, updatedSection));
            section = updatedSection;
            update.dispatchUpdatesTo(this);
        }
    }

    private Unit onCategorySelected(Integer categoryIndex) {
        viewModel.onItemChoiceSelected(categoryIndex);
        return null;
    }

    private void onShowHelp(View view) {
        viewModel.onBottomButtonClick();
    }

    /**
     * Supplies the top-level category rows. It works on its own copy of the view model's list,
     * changed only through refreshItems, so positions match what was last notified. It also keeps
     * each category's horizontal scroll state across recycling and inflates the create-landscape
     * view only once.
     */
    private class CategoryAdapter extends RecyclerView.Adapter {
        private List<CategoryViewItem> items;
        private View inflatedView;
        /**
         * Layout manager states keyed by category id. They are written when a row is recycled and
         * restored before the row binds again.
         */
        private final Map<String, Parcelable> savedStates = new HashMap<>();

        public CategoryAdapter(List items) {
            this.items = items;
        }

        /**
         * Copies the view model's current list, so later changes to it reach the adapter only
         * through another refresh and a notification. After cleanup has nulled the view model, the
         * call is reported and the old items stay.
         */
        public void refreshItems() {
            if (viewModel == null) {
                CrashReporter.recordException(new IllegalStateException("View model destroyed already"));
                return;
            }
            List<CategoryViewItem> items = viewModel.getCategoriesFlow().getValue();
            List<CategoryViewItem> newItems = new ArrayList<>(items.size());
            newItems.addAll(items);
            AppLog.logFormattedTagged("LandscapeOrganizer::CategoryAdapter", "updateItems: categories before %d, after %d", this.items.size(), items.size());
            this.items = newItems;
        }

        /**
         * Checks run in order: placeholder 4, "current" 8, "create_landscape" 7, "random" 5 and
         * "banner" 6. A placeholder therefore wins over its id. Other categories become 2 when
         * sourceType is 0, which gives a grid row, and 1 otherwise.
         */
        @Override
        public int getItemViewType(int position) {
            CategoryViewItem item = items.get(position);
            if (item.isPlaceholder) {
                return 4;
            }
            if (item.id.equals("current")) {
                return 8;
            }
            if (item.id.equals("create_landscape")) {
                return 7;
            }
            if (item.id.equals("random")) {
                return 5;
            }
            if (item.id.equals("banner")) {
                return 6;
            }

            return item.sourceType == 0 ? 2 : 1;
        }

        @Override
        public OrganizerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (viewType == 4) {
                View view = inflater.inflate(LayoutIds.placeholder_category_item, parent, false);
                return new PlaceholderCategoryViewHolder(view, itemSize);
            }

            // The create-landscape layout is inflated once and the same view is handed to each
            // holder created for type 7. The holder keeps the activity through a weak reference.
            if (viewType == 7) {
                if (inflatedView == null) {
                    inflatedView = inflater.inflate(LayoutIds.create_landscape_item, parent, false);
                }

                View view = inflatedView;
                CreateLandscapeViewHolder holder = new CreateLandscapeViewHolder(view, categoryClickListener);
                holder.setActivity(new WeakReference<>(LandscapeOrganizerFragment.this.getActivity()));
                return holder;
            }

            if (viewType == 5) {
                View view = inflater.inflate(LayoutIds.random_category_item, parent, false);
                return new RandomCategoryViewHolder(view, landscapeClickListener);
            }

            if (viewType == 6) {
                View view = inflater.inflate(R.layout.banner_category_view_item, parent, false);
                return new BannerCategoryViewHolder(view, adHelper);
            }

            // Types 1, 2 and 8 fall through to the ordinary category row. The type is passed in so
            // it can choose grid or linear layout.
            View view = inflater.inflate(R.layout.landscape_category_view_item, parent, false);
            return new CategoryViewHolder(view, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            onBindItem((OrganizerViewHolder) holder, position);
        }

        @Override
        public void onViewRecycled(RecyclerView.ViewHolder holder) {
            onItemRecycled((OrganizerViewHolder) holder);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Stable ids come from the category items. They are needed because setHasStableIds(true)
         * is set and the concat adapter runs with isolated stable ids.
         */
        @Override
        public long getItemId(int position) {
            return items.get(position).getStableId();
        }

        /**
         * Records banner holders by position. Holders reporting view type 0 are left unbound. A
         * create-landscape holder binds without data. A category row first restores its saved
         * horizontal scroll, so a pending item scroll done during bind can still override it.
         */
        public void onBindItem(OrganizerViewHolder holder, int position) {

            if (holder instanceof BannerCategoryViewHolder) {
                viewHolders.put(position, (BannerCategoryViewHolder) holder);
            }

            if (holder.getViewType() != 0) {
                if (holder instanceof CreateLandscapeViewHolder) {
                    ((CreateLandscapeViewHolder) holder).bind();
                    return;
                }

                if (holder instanceof CategoryViewHolder) {
                    CategoryViewHolder categoryHolder = (CategoryViewHolder) holder;
                    String key = items.get(position).id;
                    if (savedStates.containsKey(key)) {
                        RecyclerView.LayoutManager layoutManager = categoryHolder.listView.getLayoutManager();
                        Objects.requireNonNull(layoutManager);
                        layoutManager.onRestoreInstanceState(savedStates.get(key));
                    }
                }

                if (holder instanceof CategoryBindingViewHolder) {
                    ((CategoryBindingViewHolder) holder).bind(position, items.get(position));
                }
            }
        }

        /**
         * Searches the adapter's own copy, so the position matches what the list currently shows.
         */
        public int findCategoryPosition(String categoryId) {
            return CollectionUtil.indexOfFirst(items, new CollectionUtil.Matcher() {
                @Override
                protected boolean matches() {
                    return ((CategoryViewItem) _value).id.equals(categoryId);
                }
            });
        }

        /**
         * Banner holders release their ad view. Category rows save their layout manager state
         * under the id they last showed before being recycled, so the next bind of that category
         * restores its horizontal position.
         */
        public void onItemRecycled(OrganizerViewHolder holder) {
            if (holder instanceof BannerCategoryViewHolder) {
                ((BannerCategoryViewHolder) holder).recycle();
            } else if (holder instanceof CategoryViewHolder) {
                CategoryViewHolder categoryHolder = (CategoryViewHolder) holder;
                RecyclerView.LayoutManager layoutManager = categoryHolder.listView.getLayoutManager();
                Objects.requireNonNull(layoutManager);
                Parcelable state = layoutManager.onSaveInstanceState();
                savedStates.put((String) categoryHolder.getListTag(), state);
            }
            super.onViewRecycled(holder);
        }
    }

    /**
     * A visible state shows and configures the progress view; anything else hides it and drops its
     * cancel listeners.
     */
    private Unit handleProgress(ProgressState need) {
        if (need.isVisible) {
            showProgress(need);
            return null;
        }
        hideProgress();
        return null;
    }

    private Unit onCategoriesReset() {
        clearAndRefreshCategories();
        return null;
    }

    private void clearDialog() {
        dialog = null;
    }

    /**
     * A null state is ignored. A visible state builds and shows a new unlock dialog, and a hidden
     * one dismisses the current dialog if there is one.
     */
    private void updateDialog(DialogState flag) {
        if (flag == null) return;
        if (flag.isVisible) {
            showAlertDialog(flag);
            return;
        }
        Dialog dialog = this.dialog;
        if (dialog != null) {
            dialog.dismiss();
        }
        this.dialog = null;
    }

    /**
     * The state must be an UnlockDialogState for the cast to hold. The close event clears the
     * stored dialog once, so updateDialog does not dismiss a dialog that has already closed.
     */
    private void showAlertDialog(DialogState dialogState) {
        UnlockDialogBuilder builder = new UnlockDialogBuilder(requireActivity());
        builder.closeEvent.addOnce(() -> clearDialog());
        dialog = builder.buildForLandscape(((UnlockDialogState) dialogState).landscapeId);
        dialog.show();
    }

    /**
     * Retry requests the same permission again through requestStoragePermission, Cancel does
     * nothing, and the dialog can also be cancelled.
     */
    private void showErrorDialog(final PermissionRequest request) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        String title = LocalizedStrings.translate(LocalizedStrings.translate("Landscapes"));
        builder.setMessage(LocalizedStrings.translate(request.message)).setCancelable(true).setTitle(title)
                .setNegativeButton(LocalizedStrings.translate("Cancel"), (dialog, id) -> {
                })
                .setPositiveButton(LocalizedStrings.translate("Retry"), (dialog, id) -> onRetryClicked(request, dialog, id));
        builder.create().show();
    }

    private void onRetryClicked(PermissionRequest request, DialogInterface dialog, int id) {
        requestStoragePermission(request);
    }

    /**
     * The "random" row has no list in categoryRecyclerViews, so any change to it redraws the whole
     * row. For other rows, an update redraws one item, and a removal releases the item's resources
     * before notifying the removal. An event with neither flag changes nothing.
     */
    private void onItemStateChanged(ItemStateEvent event) {
        AppLog.logFormattedTagged(TAG,
                "onItemStateChanged: cat=%s, post=%d, selected=%b, updated=%b, removed=%b", event.getCategoryId(), event.position,
                event.item.isSelected, event.isUpdated, event.isRemoved);
        if (event.getCategoryId().equals("random")) {
            final int categoryIndex = CollectionUtil.indexOfFirst((List) viewModel.getCategoriesFlow().getValue(), new CollectionUtil.Matcher() {
                @Override
                protected boolean matches() {
                    return ((CategoryViewItem) _value).id.equals("random");
                }
            });
            categoryAdapter.notifyItemChanged(categoryIndex);
            return;
        }
        RecyclerView list = categoryRecyclerViews.get(event.getCategoryId());
        String message = String.format("onItemStateChanged: no list for category %s", event.getCategoryId());
        if (list == null) {
            AppLog.logTagged(TAG, message);
            return;
        }

        final RecyclerView.Adapter adapter = list.getAdapter();
        Objects.requireNonNull(adapter);
        if (event.isUpdated) {
            adapter.notifyItemChanged(event.position);
        } else if (event.isRemoved) {
            LandscapeItemUtil.release(event.item);
            adapter.notifyItemRemoved(event.position);
        }
    }

    /**
     * What to do when a thumbnail is ready in list.
     */
    private void onThumbnailReady(final LandscapeThumbnailLoader.ThumbnailReadyEvent changeEvent) {
        int i = changeEvent.getIndex();
        LandscapeItem item = changeEvent.getViewItem();
        RecyclerView list = categoryRecyclerViews.get(item.categoryId);
        if (list == null) {
            AppLog.logFormattedTagged(TAG, "onThumbnailReady: list NOT found for %s", item.categoryId);
            return;
        }
        list.getAdapter().notifyItemChanged(i);
    }

    /**
     * Reloads the adapter's copy of the categories and redraws every row. It is used after a reset
     * and after each load.
     */
    private void clearAndRefreshCategories() {
        categoryAdapter.refreshItems();
        categoryAdapter.notifyDataSetChanged();
    }

    /**
     * The position comes from the view model's category list and is passed straight to the concat
     * adapter, in which the category rows come first.
     */
    private void notifyBannerChanged(Integer i) {
        recyclerView.getAdapter().notifyItemChanged(i);
    }

    private void refreshBanner() {
        forEachBannerPosition(position -> notifyBannerChanged((Integer) position));
    }

    /** Executes callback with the position of each banner category. */
    private void forEachBannerPosition(IntCallback callback) {
        if (viewModel.getCategoriesFlow().getValue() != null) {
            List<CategoryViewItem> items = viewModel.getCategoriesFlow().getValue();
            for (int i = 0; i < items.size(); i++) {
                if ("banner".equals(items.get(i).id)) {
                    callback.onPosition(i);
                }
            }
        }
    }

    private void startGallery(ActivityRequest state) {
        startActivityForResult(IntentFactory.createGalleryIntent(), state.requestCode);
    }

    /**
     * Gets a file URI for the photo first. When none can be made, a short error toast shows and
     * the camera does not start. The URI is stored before launch so the request code 2 result can
     * report it.
     */
    private void openCamera(ActivityRequest state) {
        Uri fileUri = CameraPhotoHelper.createCameraPhotoUri(requireContext());
        if (fileUri == null) {
            Toast.makeText(requireActivity(), LocalizedStrings.translate("Error"), Toast.LENGTH_SHORT).show();
            return;
        }
        photoFileUri = fileUri;
        startActivityForResult(CameraIntentFactory.createIntent(requireContext(), fileUri), state.requestCode);
    }

    /**
     * Large screens get the dialog-style card activity and others the full-screen one. The
     * request's params become intent extras, and cardOpened keeps onStop and onStart from touching
     * ads while the card is open.
     */
    private void openCardEditor(ActivityRequest state) {
        cardOpened = true;
        Intent intent;

        if (DeviceInfo.INSTANCE.isLargeScreen()) {
            intent = new Intent(getActivity(), LandscapeCardDialogActivity.class);
        } else {
            intent = new Intent(getActivity(), LandscapeCardActivity.class);
        }
        intent.putExtras(BundleUtils2.toBundle(state.params.getMap()));
        startActivityForResult(intent, state.requestCode);
    }

    /**
     * Requires a "landscapeId" param that names a known landscape. The share intent launches only
     * after the task finishes, with the request's own code.
     */
    private void openLandscapeTask(ActivityRequest state) {
        ParamsBundle params = state.params;
        Objects.requireNonNull(params);
        LandscapeInfo info = LandscapeInfoCollection.getOrNull(params.getString("landscapeId"));
        Objects.requireNonNull(info);
        ShareLandscapeTask task = ShareController.createFileTask(info);
        task.onFinishSignal.addOnce((event) -> startTaskActivity(task, state, event));
        task.start();
    }

    private void startTaskActivity(ShareLandscapeTask task, ActivityRequest state, TaskEvent e) {
        Intent intent = task.getResultIntent();
        if (intent != null) {
            startActivityForResult(intent, state.requestCode);
        }
    }

    /**
     * Maps request codes to launches: 2 camera, 3 photo picker, 4 gallery, 6 share task, 7 sky
     * eraser, 9 photo editor, 10 browser, 11 to 13 document picker, 16 card editor. Other codes
     * launch nothing. Each request is reported handled afterwards, whether or not a launch
     * happened.
     */
    private void applyCategoryAction(ActivityRequest state) {
        int requestCode = state.requestCode;
        switch (requestCode) {
            case 2:
                openCamera(state);
                break;
            case 3:
                startPhotoPicker(requestCode);
                break;
            case 4:
                startGallery(state);
                break;
            case 6:
                openLandscapeTask(state);
                break;
            case 7:
                openSkyEraser(state);
                break;
            case 9:
                openPhotoEditor(state);
                break;
            case 10:
                BrowserUtil.openUrl(requireActivity(), Uri.parse(state.uri));
                break;
            case 11:
            case 12:
            case 13:
                startFilePicker(requestCode);
                break;
            case 16:
                openCardEditor(state);
                break;
            default:
                break;
        }

        viewModel.onActivityRequestHandled(state);
    }

    private void openSkyEraser(ActivityRequest state) {
        ParamsBundle args = state.params;
        Objects.requireNonNull(args);
        Bundle extras = BundleUtils2.toBundle(args.getMap());
        startSkyEraser(this, Uri.parse(state.uri), state.requestCode, extras);
    }

    /**
     * Static, so any fragment can open the sky eraser for the given photo URI and get the result
     * in its own onActivityResult.
     */
    public static void startSkyEraser(Fragment fragment, Uri uri, int requestCode, Bundle extras) {
        fragment.startActivityForResult(SkyEraserLauncher.createIntent(fragment.requireContext(), uri, extras), requestCode);
    }

    /**
     * Opens the photo editor by action, limited to this app's package, with the photo URI as data
     * and the request's params as extras. A failed launch is reported and shown as a
     * missing-feature dialog instead of crashing.
     */
    private void openPhotoEditor(ActivityRequest state) {
        Intent intent = new Intent("yo.skyeraser.activity.ACTION_OPEN_NEW_PHOTO");
        intent.setPackage(requireContext().getPackageName());
        intent.setData(Uri.parse(state.uri));
        ParamsBundle params = state.params;
        Objects.requireNonNull(params);
        Bundle extras = BundleUtils2.toBundle(params.getMap());
        intent.putExtras(extras);
        try {
            startActivityForResult(intent, state.requestCode);
        } catch (Exception e) {
            CrashReporter.recordException(e);
            showFeatureMissing();
        }
    }

    /**
     * Each start replaces the result handler, always with request code 15, and the wizard. Its
     * single result goes to onActionModeChanged.
     */
    private void startStoragePermissionWizard(DataTransferMode mode) {
        activityResultHandler = new ActivityResultController(15);
        dialogController = new StoragePermissionWizard(this, activityResultHandler);
        dialogController.resultEvent.addOnce(result -> onActionModeChanged(result));
        dialogController.start(mode);
    }

    private void showFeatureMissing() {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setTitle(LocalizedStrings.translate("Error"));

        builder.setMessage(LocalizedStrings.translate("Feature is missing"));

        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
        });
        builder.show();
    }

    /**
     * A null message falls back to the translated generic error; the toast is not marked
     * important.
     */
    private Unit onError(String message) {
        showToast(new Notice(message != null ? message : LocalizedStrings.translate("Error"), false));
        return null;
    }

    private Unit onLoadingChanged(Boolean b) {
        showProgress(new ProgressState(b.booleanValue()));
        return null;
    }

    private Unit onMigrationProgress(Boolean b) {
        showProgress(ProgressState.Companion.create(b));
        return null;
    }

    private Unit startIntent(Intent intent) {
        startActivityForResult(intent, 17);
        return null;
    }

    /**
     * The signal fires before the launch, so listeners react before the other screen opens.
     */
    private Unit onOrganizerEvent(ActivityRequest state) {
        actionSignal.fire(null);
        applyCategoryAction(state);
        return null;
    }

    /**
     * Returns false when nothing is selected. Action 16 on a local or content-URL landscape shares
     * its file through a task and returns at once without telling the view model. Other landscapes
     * share through cardHelper and then fall through. Action 2 opens the surprise menu. Every path
     * except the early returns ends by telling the view model which action was chosen.
     */
    private boolean handleMenuItem(MenuItem item) {
        int actionId = item.getItemId();
        CurrentSectionState state = viewModel.currentSection.getValue();
        LandscapeItem landscape = state.getSelectedItem();
        if (landscape == null) return false;

        switch (actionId) {
            case 16:
                if (LandscapeInfo.isLocal(landscape.landscapeId) ||
                        LandscapeInfo.isContentUrl(landscape.landscapeId)) {
                    LandscapeInfo info = LandscapeInfoCollection.getOrNull(landscape.landscapeId);
                    Objects.requireNonNull(info);
                    ShareLandscapeTask task = ShareController.createFileTask(info);
                    task.onFinishSignal.addOnce(e -> onLandscapeTaskFinished(task, e));
                    task.start();
                    return true;
                }
                cardHelper.onLoadingChanged = b -> onLoadingChanged(b);
                cardHelper.onFailure = message -> onError(message);
                cardHelper.onIntentReady = intent -> startIntent(intent);
                cardHelper.share(landscape);
                break;
            case 2:
                showSurpriseMenu();
                break;
        }
        viewModel.onMenuItemSelected(actionId);
        return true;
    }

    /**
     * A pending storage migration takes priority. The view model then gets no storage result now
     * and hears from onStorageMigrationFinished when the migration ends.
     */
    private void setEditMode(boolean enabled) {
        if (MoveLandscapesToPermittedStorageTask.isNeeded()) {
            organizerController.startMigration();
            return;
        }
        viewModel.onStorageAccessResult(enabled);
    }

    /**
     * A request whose code is already pending is ignored, so one dialog shows at a time. Only
     * STORAGE is supported, as WRITE_EXTERNAL_STORAGE; any other first permission throws.
     */
    private void requestStoragePermission(PermissionRequest request) {
        if (permissionHelper.isRequestPending(request.requestCode)) {
            AppLog.logTagged(TAG, "showPermissionDialog: permission dialog already shown");
            return;
        }
        String[] permissions;
        if (request.permissions[0] == PermissionType.STORAGE) {
            permissions = new String[] {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
        } else {
            throw new RuntimeException("Unsupported permission " + request.permissions[0]);
        }
        permissionHelper.requestPermissions(request.requestCode, permissions);
    }

    private void onProgressCancel() {
        viewModel.onProgressCancel();
    }

    private void onFooterAction() {
        viewModel.onFooterAction();
    }

    /**
     * The toast length is the int form of isImportant, which Toast reads as LENGTH_SHORT for 0 and
     * LENGTH_LONG for 1.
     */
    private void showToast(final Notice notice) {
        int length = BooleanUtil.toInt(notice.isImportant);
        Toast.makeText(getActivity(), notice.message, length).show();
    }

    /**
     * Removing all cancel listeners keeps the ones added by earlier showProgress calls from firing
     * after the view is hidden.
     */
    private void hideProgress() {
        progressView.setVisibility(View.GONE);
        progressView.onCancel.removeAll();
    }

    private Unit handleCategoryState(CategoryStateEvent event) {
        onCategoryStateChanged(event);
        return null;
    }

    private Unit onEditLandscapeUnit(UnlockDialogState event) {
        updateDialog(event);
        return null;
    }

    private Unit onDialogRequestUnit(DataTransferMode mode) {
        startStoragePermissionWizard(mode);
        return null;
    }

    private Unit onPermissionRequiredUnit(PermissionRequest request) {
        requestStoragePermission(request);
        return null;
    }

    private Unit onConfirmDialogState(DialogState flag) {
        showConfirmDialog(flag);
        return null;
    }

    /**
     * Null and hidden states are ignored. Only "Yes" acts, by accepting the confirmation in the
     * view model; "No" and cancelling do nothing.
     */
    private void showConfirmDialog(DialogState flag) {
        if (flag == null || !flag.isVisible) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(flag.message);
        builder.setPositiveButton(LocalizedStrings.translate("Yes"),
                (dialog, id) -> onDeleteConfirmed(dialog, id)
        );
        builder.setNegativeButton(LocalizedStrings.translate("No"),
                (dialog, id) -> {
                }
        );
        Dialog dialog = builder.create();
        dialog.setOnCancelListener(dialog1 -> {
        });
        dialog.show();
    }

    /**
     * The state must carry items. The chosen index goes to the view model through
     * onCategorySelected.
     */
    private void showItemChoiceDialog(DialogState state) {
        DialogItem[] items = state.items;
        Objects.requireNonNull(items);
        ChoiceDialogs.create(requireActivity(), items, index -> onCategorySelected(index)).show();
    }

    private void startFilePicker(int requestCode) {
        startActivityForResult(IntentFactory.createDocumentIntent(), requestCode);
    }

    /**
     * Inflates the screen and sets up the toolbar, permission callbacks, thumbnail loaders, the
     * vertical list and its adapters. It then gets the view model and binds its outputs to
     * handlers here. organizerHelper must already exist from onCreate.
     */
    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.landscape_organizer_fragment_layout, container, false);

        AppCompatActivity activity = (AppCompatActivity) requireActivity();
        toolbar = rootView.findViewById(R.id.toolbar);

        toolbar.setNavigationOnClickListener(new BackNavigationListener(activity));
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_v);

        // A custom header with a title and an icon is added to the toolbar. The icon stays
        // invisible until a selection loads a thumbnail.
        View actionBarContainer = getLayoutInflater().inflate(R.layout.landscape_organizer_actionbar, container, false);
        this.actionBarView = actionBarContainer;

        TextView label = actionBarContainer.findViewById(R.id.text);
        label.setText(LocalizedStrings.translate("Landscapes"));

        ImageView icon = actionBarContainer.findViewById(R.id.image);
        ViewExtensionsKt.setVisibleOrInvisible(icon, false);

        toolbar.addView(actionBarContainer);

        Button helpButton = rootView.findViewById(ViewIds.bottom_button);
        helpButton.setOnClickListener(this::onShowHelp);

        permissionHelper = new PermissionUiController(this);
        // Storage results: an empty result, as when the request was interrupted, is ignored. A
        // grant goes to the request's own listener. If isPermissionDenied reports
        // READ_EXTERNAL_STORAGE as denied, the settings dialog opens with code 18; otherwise a
        // retry dialog shows.
        permissionHelper.registerCallback(123, new PermissionCallback() {
            @Override
            public void onResult(int[] grantResults) {
                if (grantResults.length == 0) return;
                PermissionRequest request = viewModel.getStoragePermissionRequest();

                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    request.listener.onResult(grantResults);
                    return;
                }
                if (AndroidAssertKt.isPermissionDenied(requireActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    showStoragePermissionDialog(18);
                    return;
                }
                showErrorDialog(request);
            }
        });
        // Write results take the same path, without the settings fallback.
        permissionHelper.registerCallback(124, new PermissionCallback() {
            @Override
            public void onResult(int[] grantResults) {
                if (grantResults.length == 0) return;
                PermissionRequest request = viewModel.getWritePermissionRequest();
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    request.listener.onResult(grantResults);
                    return;
                }
                showErrorDialog(request);
            }
        });

        contentSection = rootView.findViewById(R.id.content_section);
        progressView = rootView.findViewById(R.id.progress_view);

        // Computed before the loaders and adapters below, which size thumbnails and items from it.
        itemSize = ItemSizeCalculator.INSTANCE.calculate(requireActivity());
        thumbnailCache = new BitmapThumbnailLoader(requireContext());
        thumbnailCache.setUseCache(true);
        thumbnailCache.setTransformation(new CircleTransformation());
        thumbnailCache.setSize(new PixiSize(itemSize, itemSize));
        thumbnailCache.onBitmapReady.add(bitmap -> updateActionBarIcon((Bitmap) bitmap));
        thumbnailLoader = new ImageViewThumbnailLoader(requireActivity());
        thumbnailLoader.setSize(new PixiSize(itemSize, itemSize));
        // Fires only once; later invalidations go unheard until the view is recreated.
        thumbnailLoader.onInvalidated.addOnce(() -> reloadCategories());
        thumbnailLoader.onThumbnailReady.add(event -> onThumbnailReady(event));

        recyclerView = rootView.findViewById(ViewIds.categories_list);
        recyclerView.setItemAnimator(null);
        // Only the last item of the concatenated list gets 92 dp of bottom space. Every other item
        // gets 0, which also clears an offset left from when a recycled view was last.
        int newLandscapeLayoutBottomSpacing = DimenUtil.dpToPxRounded(requireActivity(), 92);
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                int position = parent.getChildAdapterPosition(view);
                int lastPosition = parent.getAdapter().getItemCount() - 1;
                if (position == lastPosition) {
                    outRect.bottom = newLandscapeLayoutBottomSpacing;
                } else {
                    outRect.bottom = 0;
                }
            }
        });
        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setNestedScrollingEnabled(true);
        // A touch down while the list is still settling stops the fling at once. Returning false
        // leaves the touch to the children.
        recyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public void onTouchEvent(RecyclerView rv, MotionEvent e) {

            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

            }

            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                if (e.getAction() == MotionEvent.ACTION_DOWN) {
                    final int scrollState = rv.getScrollState();
                    if (scrollState == RecyclerView.SCROLL_STATE_SETTLING) {
                        AppLog.logToService(TAG, "stopScroll");
                        rv.stopScroll();
                    }
                }
                return false;
            }
        });
        // Reports the start of each vertical drag once; repeated states are ignored.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            private int lastState;

            @Override
            public void onScrollStateChanged(RecyclerView view, int state) {
                super.onScrollStateChanged(view, state);
                if (lastState == state) return;
                if (state == RecyclerView.SCROLL_STATE_DRAGGING) {
                    viewModel.onListDragStarted();
                }
                lastState = state;
            }
        });
        // Scoped to this fragment and built by the shared factory. It must exist before the
        // adapters below, because refreshItems reads its category list.
        viewModel = new ViewModelProvider(this, ViewModelFactory.Companion.getInstance()).get(LandscapeOrganizerViewModel.class);

        // Isolated view types keep the category adapter's small numeric types from clashing with
        // the footer's, and isolated stable ids let each adapter number its items on its own.
        ConcatAdapter.Config config = new ConcatAdapter.Config.Builder()
                .setStableIdMode(ConcatAdapter.Config.StableIdMode.ISOLATED_STABLE_IDS)
                .setIsolateViewTypes(true).build();

        concatAdapter = new ConcatAdapter(config);
        recyclerView.setAdapter(concatAdapter);

        // Starts empty; rows appear when the first categories-loaded callback runs
        // clearAndRefreshCategories.
        categoryAdapter = new CategoryAdapter(Collections.EMPTY_LIST);
        categoryAdapter.setHasStableIds(true);
        concatAdapter.addAdapter(categoryAdapter);

        FooterViewAdapter footerViewAdapter = new FooterViewAdapter();
        // Retry on the footer goes to the view model's footer action.
        footerViewAdapter.setRetryListener(() -> onFooterAction());

        footerViewAdapter.setHasStableIds(true);
        concatAdapter.addAdapter(footerViewAdapter);

        viewModel.getDialogFlow().add(categoryListener);

        // From here on each view-model output is bound to one handler. onDestroyView removes the
        // item-state, actions, current-section, create-landscape, item-choice and title listeners.
        viewModel.setOnProgressChange(state -> handleProgress(state));

        viewModel.onCategoriesReset = () -> onCategoriesReset();
        // Each load's categories reach the list (the model invokes this after every load).
        viewModel.setOnCategoriesLoaded(() -> onCategoriesReset());

        viewModel.titleText.addListener(title -> setTitleText(title));

        viewModel.getActionsFlow().addListener(actions -> onActionChanged(actions));

        viewModel.itemStateSignal.addListener(event -> onItemStateChanged(event));
        viewModel.onCategoryStateChange = state -> handleCategoryState(state);

        viewModel.onPermissionRequest = request -> onPermissionRequiredUnit(request);
        viewModel.onActivityRequest = request -> onOrganizerEvent(request);

        viewModel.setOnToast(notice -> showMessageAction(notice));

        viewModel.setOnScrollToCategory(index -> onScrollToCategoryAction(index));
        viewModel.setOnScrollRequest(request -> onSectionChanged(request));

        viewModel.setOnUnlockDialogState(state -> onEditLandscapeUnit(state));
        viewModel.setOnConfirmDialogState(state -> onConfirmDialogState(state));
        viewModel.onDataTransferRequest = mode -> onDialogRequestUnit(mode);

        viewModel.currentSection.addListener(state -> onCurrentSectionChanged(state));

        viewModel.storagePermissionSettingsRequest.addListener(code -> showStoragePermissionDialog(code));
        viewModel.itemChoiceDialog.addListener(state -> showItemChoiceDialog(state));
        // A running task shows progress; otherwise an error shows the error state, and anything
        // else shows the default footer.
        viewModel.setOnFooterTaskState(taskState -> {
            footerViewAdapter.setState(taskState.isRunning() ? ViewStatus.PROGRESS
                    : taskState.isError() ? ViewStatus.ERROR : ViewStatus.DEFAULT);
            return null;
        });
        viewModel.createLandscapeRequest.addListener(request -> onCreateLandscapeRequested(request));

        // Menu dismissals and chosen action ids from the action controller go back to the view
        // model.
        organizerHelper.setListener(new OrganizerActionListener() {
            @Override
            public void onDismiss() {
                viewModel.onActionsDismissed();
            }

            @Override
            public void onAction(int id) {
                viewModel.onActionSelected(id);
            }
        });

        placeholderDrawable = DrawableUtil.getTintedDrawable(getActivity(), DrawableIds.item_overlay, -1040187393);

        arrowDrawable = DrawableUtil.getTintedDrawableByColorRes(activity, R.drawable.ic_baseline_arrow_forward_24_v, ColorIds.icon_tint);

        // Only free licences on builds that support ads ask the rewarded-video owners to preload.
        if (YoModel.INSTANCE.getLicenseManager().isFree() && AppBuild.isAdSupported()) {
            RewardedVideoWithFallbackViewModel.Companion.requestAdOwnersToLoad();
        }

        return rootView;
    }

    /**
     * The dialog listener is removed before the view model is disposed. The field is then nulled,
     * so later checks in refreshItems, onHiddenChanged and the showcase dismiss callback skip the
     * view model.
     */
    @Override
    public void onCreateContentViewCleanup() {
        organizerHelper.dispose();
        if (permissionHelper != null) {
            permissionHelper.dispose();
            permissionHelper = null;
        }

        if (viewModel != null) {
            viewModel.getDialogFlow().remove(categoryListener);
            viewModel.dispose();
            viewModel = null;
        }
        thumbnailCache.onBitmapReady.removeAll();
    }

    /**
     * The wizard's handler sees each result first and may consume it. Every other result reaches
     * the view model, cancellations included. Only non-cancelled results go on: request code 2
     * reports the stored photo URI once, and 7 and 9 pass the parsed sky eraser result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (activityResultHandler != null && activityResultHandler.onActivityResult(requestCode, resultCode, data, null)) {
            // storage permission was requested to copy photo on permitted storage which is needed to edit
            return;
        }
        // The wizard's folder picker opened without actionSignal, so only other results close a native window.
        resultSignal.fire(null);

        ActivityResult state = new ActivityResult(requestCode, ResultCodes.fromAndroid(resultCode));
        ViewModelIntentKt.applyIntent(state, data);
        viewModel.onActivityResult(state);
        if (resultCode == FragmentActivity.RESULT_CANCELED) {
            return;
        }
        switch (requestCode) {
            case 2:
                if (photoFileUri != null) {
                    viewModel.onPhotoTaken(photoFileUri.toString());
                    photoFileUri = null;
                }
                return;
            case 7:
            case 9:
                SkyEraserResult skyState = SkyEraserLauncher.parseResult(data);
                viewModel.onSkyEraserResult(requestCode, skyState);
                return;
        }
    }

    /**
     * The view model is told after the base class has applied the new configuration.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        viewModel.onConfigurationChanged();
    }

    /**
     * Whether back is consumed is up to the view model, for example to leave selection mode.
     */
    @Override
    public boolean isBackHandled() {
        AppLog.logTagged(TAG, "doBackPressed");
        return viewModel.onBackPressed();
    }

    /**
     * Ads count as failed unless a consent controller exists and says otherwise. The banner
     * controller is created with that flag, the "landscapes" key and logging in debug builds. The
     * action controller and share controller need the activity, so they are made here, before
     * onCreateContentView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        organizerHelper = new OrganizerActionController((AppCompatActivity) requireActivity());
        boolean adFailed = true;
        AdController adController = YoModel.ad.getConsentController();
        if (adController != null) {
            adFailed = adController.isFailed();
        }
        this.adHelper = new NativeBannerViewController(adFailed);
        adHelper.setAdKey("landscapes");
        adHelper.setLogging(CoreConfig.isDebug);
        this.cardHelper = new LandscapeCoverShareController(requireActivity());
    }

    /**
     * Only the close transition is replaced, by a 10 ms fade whose end pauses the ads; every other
     * transition keeps the base animation.
     */
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        Animation a = super.onCreateAnimation(transit, enter, nextAnim);
        if (transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE) {
            a = AnimationUtils.loadAnimation(getActivity(), AnimIds.fade);
            a.setDuration(10);
            a.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    pauseOrganizer();
                }
            });
        }
        return a;
    }

    /**
     * Builds the same header and menu as onCurrentSectionChanged but stops once the menu holds
     * three items. The items added here get no per-item click listener.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        AppCompatActivity activity = (AppCompatActivity) requireActivity();
        ActionBar supportActionBar = activity.getSupportActionBar();
        Objects.requireNonNull(supportActionBar);
        supportActionBar.setDisplayShowTitleEnabled(false);

        if (actionBarView != null) {
            TextView headerTextView = actionBarView.findViewById(R.id.text);
            ImageView iconImageView = actionBarView.findViewById(R.id.image);

            if (!viewModel.notSelectionMode.getValue()) {
                headerTextView.setText(LocalizedStrings.translate("Landscapes"));
                return;
            }
            CurrentSectionState state = viewModel.currentSection.getValue();
            if (state == null) {
                headerTextView.setText(LocalizedStrings.translate("Landscapes"));
                ViewExtensionsKt.setVisibleOrGone(iconImageView, false);
                return;
            }
            LandscapeActionsState landscapeActions = state.getActions();
            if (landscapeActions.isVisible) {
                FragmentActivity ctx = requireActivity();
                List actions = landscapeActions.actions.getItems();
                int n = actions.size();
                for (int i = 0; i < n && menu.size() < 3; i++) {
                    LandscapeActionItem action = (LandscapeActionItem) actions.get(i);
                    if (action.showAsIcon) {
                        LandscapeMenuHelper.INSTANCE.addIconItem(ctx, menu, landscapeActions, action.id);
                    } else {
                        LandscapeMenuHelper.INSTANCE.addTextItem(ctx, menu, landscapeActions, action.id);
                    }
                }

                LandscapeItem landscape = state.getSelectedItem();
                if (landscape != null && landscape.getHasTitle()) {
                    headerTextView.setText(landscape.title);
                } else {
                    headerTextView.setText(LocalizedStrings.translate("Landscape"));
                }

                if (landscape != null) {
                    ViewExtensionsKt.setVisibleOrInvisible(iconImageView, true);
                    thumbnailCache.load(landscape);
                }
                LandscapeMenuHelper.INSTANCE.tintMenu(menu);
                tintToolbarChildren();
                return;
            }
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Results are passed on only for codes with a pending request or a registered callback. Any
     * other code is asserted and reported, and dropped.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (permissionHelper != null) {
            if (permissionHelper.isRequestPending(requestCode) || permissionHelper.hasCallback(requestCode)) {
                permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
            } else {
                String message = "Unexpetcted permission result for RC=" + requestCode;
                AndroidAssertKt.assertTrue(permissionHelper.isRequestPending(requestCode), message);
                CrashReporter.Companion.recordException(new Exception(message));
            }
        }
    }

    /**
     * The view model is told first and the support action bar is detached. The item thumbnail
     * loader is then stopped and disposed and the view-model listeners are removed. The share and
     * ad helpers are disposed and any migration is cancelled before the base class tears down the
     * view.
     */
    @Override
    public void onDestroyView() {
        viewModel.onViewDestroyed();
        AppCompatActivity activity = (AppCompatActivity) requireActivity();
        activity.setSupportActionBar(null);

        if (thumbnailLoader != null) {
            thumbnailLoader.setActive(false);
            thumbnailLoader.dispose();
            thumbnailLoader = null;
        }
        pendingViews.clear();
        viewModel.itemStateSignal.removeAll();
        viewModel.getActionsFlow().removeAll();
        viewModel.currentSection.removeAll();
        viewModel.createLandscapeRequest.removeAll();
        viewModel.itemChoiceDialog.removeAll();
        viewModel.titleText.removeAll();
        cardHelper.dispose();
        adHelper.dispose();
        organizerController.cancelMigration();
        super.onDestroyView();
    }

    /**
     * Hiding clears cardOpened and tells the view model. Showing rebuilds the toolbar menu and
     * redraws banner rows before telling the view model. Nothing happens after cleanup has nulled
     * the view model.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        AppLog.logFormattedTagged(TAG, "onHiddenChanged: %s", hidden);
        if (viewModel == null) return;
        if (hidden) {
            cardOpened = false;
            viewModel.onHidden();
        } else {
            toolbar.invalidateMenu();
            refreshBanner();

            viewModel.onShown();
        }
    }

    /**
     * Re-enables the edit buttons parked by onEditClicked and then forgets them, so each is
     * enabled once.
     */
    @Override
    public void onResume() {
        super.onResume();
        cardOpened = false;

        viewModel.onResume();
        for (int i = 0; i < pendingViews.size(); i++) {
            View view = pendingViews.get(i);
            view.setEnabled(true);
        }

        pendingViews.clear();
    }

    /**
     * The view model's state is written into outState along with the pending camera photo URI.
     * onViewCreated passes the same bundle back to the view model.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        Bundle bundle = new Bundle();
        ParamsBundle paramsBundle = new ParamsBundle();
        viewModel.saveState(paramsBundle);
        bundle.putAll(BundleUtils2.toBundle(paramsBundle.getMap()));
        outState.putAll(bundle);

        if (photoFileUri != null) {
            outState.putParcelable("extra_photo_file_uri", photoFileUri);
        }
    }

    /**
     * Banners are refreshed on start unless the card editor is what the user is returning from.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (!cardOpened) {
            refreshBanner();
        }
    }

    /**
     * Ads keep running while the card editor is open.
     */
    @Override
    public void onStop() {
        if (!cardOpened) {
            pauseOrganizer();
        }
        super.onStop();
    }

    /**
     * Attaches the insets listener when edge-to-edge is on and the migration callbacks. It parses
     * the arguments into organizer params, using empty params when none are given. It then starts
     * the view model with those params and any saved state, which is null on first creation,
     * restores the camera photo URI and rebuilds the toolbar menu.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (ContextUtils.isEdgeToEdgeEnabled(requireContext())) {
            ViewCompat.setOnApplyWindowInsetsListener(view, this::onApplyWindowInsets);
        }

        organizerController.onMigrationFinished = () -> onStorageMigrationFinished();

        organizerController.onProgressVisibilityChanged = enabled -> onMigrationProgress(enabled);

        ParamsBundle argsBundle = new ParamsBundle();
        Bundle args = getArguments();
        if (args != null) {
            argsBundle = new ParamsBundle(BundleUtils.toMap(args));
        }
        OrganizerParams params = LandscapeOrganizerViewModel.Companion.parseParams(argsBundle);
        ParamsBundle savedInstanceParamsBundle = null;
        if (savedInstanceState != null) {
            savedInstanceParamsBundle = new ParamsBundle(
                BundleUtils
                    .toMap(savedInstanceState));
        }
        viewModel.start(params, savedInstanceParamsBundle);

        if (savedInstanceState != null && savedInstanceState.containsKey("extra_photo_file_uri")) {
            photoFileUri = savedInstanceState.getParcelable("extra_photo_file_uri");
        }

        toolbar.invalidateMenu();
    }

    /**
     * Each call adds one cancel listener, which fires once and is removed by hideProgress. The
     * text falls back to a translated "Please wait..." when the state has none.
     */
    private void showProgress(final ProgressState flag) {
        progressView.onCancel.addOnce(() -> onProgressCancel());
        ViewExtensionsKt.setVisibleOrGone(progressView, flag.isVisible);
        String text = LocalizedStrings.translate("Please wait...");
        if (!TextUtils.isEmpty(flag.text)) {
            text = flag.text.toString();
        }
        progressView.setText(text);
        progressView.setCancelable(flag.isCancelable);
    }

    /**
     * True when columns + 1 items fit across the real screen width. For example, a 1080 px screen
     * with 20 px spacing and itemSize 300 fits 1080 / 320 = 3 items, so 2 columns fit and 3 do
     * not.
     */
    private boolean canFitColumns(int columns) {
        return (columns + 1) <= ScreenUtils.getRealScreenSize(requireActivity())[0] / (getResources().getDimensionPixelSize(DimenIds.item_spacing) + Math.round(itemSize));
    }

    private Unit onStorageMigrationFinished() {
        viewModel.onMigrationFinished();
        return null;
    }

    private Unit showMessageAction(Notice notice) {
        showToast(notice);
        return null;
    }

    /**
     * Skips the update when the icon already shows this exact bitmap object, so a repeated ready
     * event does not reset the image.
     */
    private void updateActionBarIcon(Bitmap bitmap) {
        if (actionBarView != null) {
            ImageView icon = actionBarView.findViewById(R.id.image);
            if (icon.getDrawable() instanceof BitmapDrawable) {
                if (((BitmapDrawable) icon.getDrawable()).getBitmap() == bitmap) {
                    return;
                }
            }
            MpLoggerKt.log(TAG, "updating action bar icon to " + bitmap);
            icon.setImageBitmap(bitmap);
        }
    }
}
