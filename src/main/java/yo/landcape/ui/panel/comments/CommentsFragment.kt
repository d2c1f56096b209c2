/*
 * Shows a landscape's comment threads in a RecyclerView and a CommentsAdapter owned by the caller,
 * and sends user actions to a CommentsViewModel. The adapter holds CommentTreeItem groups whose
 * rows are CommentItem. The view model reports changes in two ways: through observable fields
 * (state, error, busy, comments, loggedIn) and through callback properties that the fragment sets.
 * The fragment turns both into inserts, removals and rewrapped groups. Row events arrive through
 * commentListener. Menu actions go to the view model, which answers through callbacks that lead to
 * confirm dialogs or to a delete with undo. The fragment must be built with create() and given a
 * parent fragment before attach() runs, because attach() reads the arguments and sets the lateinit
 * fields.
 */
package yo.landcape.ui.panel.comments

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.annotation.DrawableRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.view.menu.MenuPopupHelper
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.Snackbar
import com.xwray.groupie.Group
import rs.core.locale.LocalizedStrings
import rs.core.util.ParamsBundle
import rs.lib.AppLog
import rs.lib.android.util.BundleUtils
import yo.comments.CommentItem
import yo.comments.CommentListener
import yo.landcape.ui.mp.DrawableIds
import yo.landcape.ui.mp.StyleIds
import yo.landcape.ui.mp.ThemeIds
import yo.landcape.ui.mp.comments.viewmodel.CommentNode
import yo.landcape.ui.mp.comments.viewmodel.CommentsViewModel
import yo.os.resources.ColorIds
import yo.os.resources.OsDrawableIds
import yo.viewmodel.TitledCode
import yo.viewmodel.ViewResult
import yo.viewmodel.ViewStatus

/**
 * Landscape comments
 */
class CommentsFragment : Fragment() {
    /**
     * Set only in attach(). Any listener or observer that runs before attach() throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var parentListView: RecyclerView
    private lateinit var commentsAdapter: CommentsAdapter

    /**
     * Scoped to the parent fragment in attach(), so every fragment under that parent shares the
     * same instance.
     */
    private lateinit var viewModel: CommentsViewModel
    /**
     * Called from statusObserver, and only for non-null statuses.
     */
    var onStatus: ((status: ViewStatus) -> Unit)? = null
    /**
     * Gets every value of viewModel.error, including null, through onLoadingErrorUpdated.
     */
    var onLoadingError: ((message: String?) -> Unit)? = null

    /**
     * Shows a dialog that cannot be dismissed with back or an outside tap. Only OK calls banUser,
     * with the position the view model passed in. Cancel does nothing.
     */
    private fun confirmBan(pos: Int, message: String) {
        val builder = AlertDialog.Builder(requireActivity())
        builder.setMessage(message)
        builder.setPositiveButton("OK") { _, _ -> viewModel.banUser(pos) }
        builder.setNegativeButton(LocalizedStrings.translate("Cancel")) { _, _ -> }
        builder.setCancelable(false)
        builder.create().show()
    }

    /**
     * Same flow as confirmBan, but OK calls blockUser.
     */
    private fun confirmBlock(pos: Int, message: String) {
        val builder = AlertDialog.Builder(requireActivity())
        builder.setMessage(message)
        builder.setPositiveButton("OK") { _, _ -> viewModel.blockUser(pos) }
        builder.setNegativeButton(LocalizedStrings.translate("Cancel")) { _, _ -> }
        builder.setCancelable(false)
        builder.create().show()
    }

    /**
     * Maps row events from CommentsAdapter items to fragment actions. A bound row opens its action
     * menu, an update starts editing, a selection reports the comment as shown, and a removal
     * loads the author.
     */
    private val commentListener = object : CommentListener {
        override fun onCommentSelected(pos: Int, item: CommentItem) {
            viewModel.onCommentShown(item.comment)
        }

        override fun onCommentBound(view: View, pos: Int, item: CommentNode) {
            AppLog.logTagged(TAG, "onShowMenu: pos=$pos, item=$item")
            showCommentMenu(view, pos, item)
        }

        override fun onCommentUpdated(pos: Int, item: CommentNode) {
            AppLog.logTagged(TAG, "onReply: pos=$pos, item=$item")
            viewModel.editComment(pos)
        }

        override fun onCommentRemoved(pos: Int, item: CommentItem) {
            AppLog.logTagged(TAG, "onShowMore: pos=$pos, item=${item.comment}")
            // The row is marked expanded and redrawn before the request starts. onMoreLoaded then
            // keeps this state or reverts it, depending on the result.
            item.expanded = true
            commentsAdapter.notifyItemChanged(pos)

            viewModel.showCommentAuthor(item.comment) { result: ViewResult -> onMoreLoaded(item, pos, result) }
        }
    }

    private fun showCommentMenu(view: View, pos: Int, item: CommentNode) {
        // The callback is replaced on each call, so the view model's answer always opens the popup
        // on the most recently requested row.
        viewModel.onShowCommentActionsPopup = {
            list -> showPopupMenu(view, pos, item, list)
        }
        viewModel.showCommentActions(pos, item)
    }

    /**
     * Builds a menu from the action codes the view model allows. The inflated menu is cleared at
     * once, so only the codes in actionCodes appear. The ban, block and delete callbacks are set
     * again here so that they use this row's view and node.
     */
    private fun showPopupMenu(view: View, pos: Int, item: CommentNode, actionCodes: List<TitledCode>) {
        val popup: PopupMenu
        // A boolean resource decides whether the popup gets a themed context.
        if (resources.getBoolean(ColorIds.color2)) {
            val contextThemeWrapper = ContextThemeWrapper(activity, ThemeIds.popupTheme)
            popup = PopupMenu(contextThemeWrapper, view)
        } else {
            popup = PopupMenu(requireActivity(), view)
        }
        val inflater: MenuInflater = popup.menuInflater
        inflater.inflate(StyleIds.commentMenu, popup.menu)

        val menu: Menu = popup.menu
        menu.clear()
        for (actionCode in actionCodes) {
            // The item id is the action code, which lets onMenuItemClick and getMenuIcon switch on
            // the same constants.
            menu.add(0, actionCode.code, 0, actionCode.title)
                .setIcon(getMenuIcon(actionCode))
        }

        popup.setOnMenuItemClickListener { menuItem -> onMenuItemClick(pos, menuItem) }
        viewModel.onShadowBanRequested = { pos, message -> confirmBan(pos, message); }
        viewModel.onBlockRequested = { pos, message -> confirmBlock(pos, message); }
        // The view model's item selection leads to confirmDelete with this popup's anchor view and
        // node.
        viewModel.onItemSelected = { pos -> confirmDelete(view, item, pos) }

        // The menu is shown through MenuPopupHelper instead of popup.show(), because only the
        // helper can be forced to show icons.
        val menuBuilder: MenuBuilder = popup.menu as MenuBuilder
        val optionsMenuHelper = MenuPopupHelper(requireActivity(), menuBuilder, view)
        optionsMenuHelper.setForceShowIcon(true)
        optionsMenuHelper.show()
    }

    /**
     * Every click is consumed, returning true even for codes it does not recognise. Delete, block
     * and ban only ask the view model, which may answer through the callbacks set in
     * showPopupMenu.
     */
    private fun onMenuItemClick(pos: Int, item: MenuItem): Boolean {
        when (item.itemId) {
            EDIT_CODE -> viewModel.editComment(pos)
            DELETE_CODE -> viewModel.selectItem(pos)
            REPORT_CODE -> viewModel.reportComment(pos)
            BLOCK_CODE -> viewModel.confirmBlock(pos)
            BAN_CODE -> viewModel.shadowBan(pos)
        }
        return true
    }

    /**
     * Removes the row from the adapter at once and shows a short snackbar. Undo puts the row back.
     * Any other dismissal, including timeout or swipe, sends the delete to the view model. The
     * restore index is the position of the row, or of the row's own group, inside its parent
     * group, minus one. This is the same offset insertNewGroup applies. For example, a reply found
     * at 3 is restored at child index 2. A top-level row keeps pos.
     */
    private fun confirmDelete(view: View, item: CommentNode, pos: Int) {

        val toDelete = item
        val deletedIndex = (commentsAdapter.getItem(pos) as CommentItem).let { it.comments?.indexOf(it.toggleListener ?: it)?.minus(1) ?: pos }
        // The removed CommentItem keeps its references to its parent group and its own group, and
        // restoreItem relies on them.
        val deletedItem = takeItemAt(pos)

        // The flag is a single field shared by all snackbars. Starting a second delete resets it.
        cancelled = false
        val snackbar = Snackbar.make(view, LocalizedStrings.translate("Comment deleted"), Snackbar.LENGTH_SHORT)
        snackbar.setAction(LocalizedStrings.translate("Undo")) { _ ->
            AppLog.logTagged(TAG, "snackbar: undo")
            cancelled = true
            restoreItem(deletedIndex, deletedItem)
        }
        snackbar.addCallback(object : Snackbar.Callback() {
            override fun onDismissed(snackbar: Snackbar?, event: Int) {
                AppLog.logTagged(TAG, "snackbar: dismissed, pos=$pos, cancelled=$cancelled")
                if (!cancelled) {
                    viewModel.deleteComment(toDelete)
                }
            }
        })
        snackbar.show()
    }

    /**
     * Result state 1 keeps the row expanded. Any other state collapses it again and rebuilds its
     * group. A row without its own group is wrapped in a new one. A row that already has a group
     * gets a fresh group at the same place.
     */
    private fun onMoreLoaded(item: CommentItem, pos: Int, result: ViewResult) {
        AppLog.logTagged(TAG, "onLoadMore: $result")
        if (result.state == 1) {
            item.expanded = true
            commentsAdapter.notifyItemChanged(pos)
        } else {
            item.expanded = false
            commentsAdapter.notifyItemChanged(pos)

            val commentItem: CommentItem = commentsAdapter.getItem(pos) as CommentItem
            if (commentItem.toggleListener == null) {
                recreateGroup(commentItem)
            } else {
                removeChildItem(commentItem)
            }
        }
    }

    /**
     * Returns null for an unknown code, so that menu item gets no icon.
     */
    private fun getMenuIcon(actionCode: TitledCode): Drawable? {
        @DrawableRes
        val resId: Int
        when (actionCode.code) {
            EDIT_CODE -> resId = DrawableIds.icEdit

            DELETE_CODE -> resId = OsDrawableIds.icDelete

            REPORT_CODE -> resId = DrawableIds.icReport

            BLOCK_CODE -> resId = DrawableIds.icBlock

            BAN_CODE -> resId = DrawableIds.icBan

            else -> return null
        }

        return ContextCompat.getDrawable(requireActivity(), resId)
    }

    /**
     * Set to true only by the snackbar's Undo action. The dismissal callback reads it to decide
     * whether to delete.
     */
    private var cancelled = false
    /**
     * Returns null when no child fragment has this tag. The nullable cast still throws if a
     * fragment of another type uses the tag.
     */
    private fun commentEditor(): CommentEditFragment? {
        val fragment = childFragmentManager.findFragmentByTag("CommentEditFragment")

        return fragment as CommentEditFragment?
    }

    /**
     * Inserts a new node. A top-level node, with a null parentId, becomes a new expanded root
     * group at pos, or is appended when pos is past the last group. For a reply, the parent row
     * must sit at adapter position pos - 1. A reply without children becomes a plain row, and one
     * with children gets its own group. Its place inside the parent's group is its index in the
     * parent node's children list. For example, index 2 in a group holding 2 items is appended.
     * Nothing is added if the node is not in that list or the parent row has no group.
     */
    private fun addCommentAt(pos: Int, item: CommentNode) {
        // ensure there is a root group
        val root: CommentItem = if (item.parentId == null) {

            val rootNode = CommentItem(null, item, 1, commentListener)
            val commentsGroup = CommentTreeItem(rootNode)
            rootNode.setCommentGroup(commentsGroup)

            if (pos >= commentsAdapter.groupCount) {
                commentsAdapter.add(commentsGroup)
            } else {
                commentsAdapter.add(pos, commentsGroup)
            }

            commentsGroup.isExpanded = true
            return
        } else commentsAdapter.getItem(pos - 1) as CommentItem

        val itemGroup: Group
        if (item.children.isEmpty()) {
            itemGroup = CommentItem(root.comment, item, root.level + 1, commentListener, root.toggleListener as? CommentTreeItem)

        } else {
            val commentItem =
                CommentItem(root.comment, item, root.level + 1, commentListener, root.toggleListener as? CommentTreeItem)
            itemGroup = CommentTreeItem(commentItem)
            commentItem.setCommentGroup(itemGroup)
        }
        val index = root.comment.children.indexOf(item)
        if (index == -1) {
            return
        }
        val groupAdapter = root.toggleListener ?: return
        if (index >= groupAdapter.itemCount) {
            groupAdapter.add(itemGroup)
        } else {
            groupAdapter.add(index, itemGroup)
        }
        if (itemGroup is CommentTreeItem) {
            itemGroup.isExpanded = true
        }
    }

    /**
     * Adds a posted reply. A pos of -1 puts an ungrouped level-1 row at the top of the adapter.
     * Otherwise the reply is appended to the group of the row at pos if that row has a
     * CommentTreeItem group, or if the node has more than one child. In the remaining case, the
     * row at pos is wrapped in a new expanded group inside its parent group.
     */
    private fun updateCommentAt(pos: Int, item: CommentNode) {
        if (pos == -1) {
            commentsAdapter.add(0, CommentItem(null, item, 1, commentListener, null));
            return
        }

        val commentItem = commentsAdapter.getItem(pos) as CommentItem
        if (item.children.size > 1 || commentItem.toggleListener != null) {
            val groupAdapter = commentItem.toggleListener
            if (groupAdapter != null && groupAdapter is CommentTreeItem) {
                groupAdapter.add(
                    CommentItem(
                        commentItem.comment,
                        item,
                        commentItem.level + 1,
                        commentListener,
                        groupAdapter
                    )
                )
            }
        } else {
            // recreate group
            val group = commentItem.comments
            if (group != null) {
                val index = group.indexOf(commentItem)
                group.remove(commentItem)

                val commentsGroup = CommentTreeItem(commentItem)
                commentItem.setCommentGroup(commentsGroup)

                // The index from indexOf is one above the child index, so the group is inserted at
                // index - 1. For example, index 3 inserts at 2. An index past groupCount appends
                // instead.
                if (index > group.groupCount) {
                    group.add(commentsGroup)
                } else {
                    group.add(index - 1, commentsGroup)
                }
                commentsGroup.isExpanded = true
            }
        }
    }

    /**
     * Wraps each top-level node in a level-1 row and then in an expanded CommentTreeItem, appended
     * in list order. The row is linked to its group before the group is added. The elapsed
     * milliseconds are logged.
     */
    private fun populateComments(comments: List<CommentNode>) {
        val t = System.currentTimeMillis()

        for (comment in comments) {
            val rootNode = CommentItem(null, comment, 1, commentListener)
            val commentsGroup = CommentTreeItem(rootNode)
            rootNode.setCommentGroup(commentsGroup)
            commentsAdapter.add(commentsGroup)
            commentsGroup.isExpanded = true
        }

        AppLog.logTagged(TAG, "populateComments: fininshed in ${System.currentTimeMillis() - t} ms ")
    }

    /**
     * Needs both a parent group and the row's own group, and checkNotNull throws if either is
     * missing. The old group is replaced by a new one at the same place.
     */
    private fun removeChildItem(item: CommentItem) {
        val groupAdapter = checkNotNull(item.comments)
        val commentsGroup = checkNotNull(item.toggleListener)
        val pos = groupAdapter.indexOf(commentsGroup)
        groupAdapter.remove(commentsGroup)
        insertNewGroup(item, groupAdapter, pos)
    }

    /**
     * Puts back a row removed by takeItemAt. A reply goes back into its parent group at pos, or is
     * appended when pos is past the end. It is rewrapped in a new expanded group if it had one. A
     * top-level row ignores pos apart from returning on -1. It is placed at its node's index in
     * the view model's current list, or appended past the last group. It is dropped when that list
     * is null or does not contain the node.
     */
    private fun restoreItem(pos: Int, item: CommentItem) {
        val comments = item.comments
        if (comments != null) {
            var addItem = item as Group

            if (item.toggleListener != null) {
                val commentsGroup = CommentTreeItem(item)
                item.setCommentGroup(commentsGroup)
                addItem = commentsGroup
            }
            if (pos >= comments.itemCount) {
                comments.add(addItem)
            } else {
                comments.add(pos, addItem)
            }
            if (addItem is CommentTreeItem) {
                addItem.isExpanded = true
            }
        } else {
            if (pos == -1) {
                return
            }
            val node = item.comment
            val groupItem = CommentTreeItem(item)
            item.setCommentGroup(groupItem)

            val comments = viewModel.comments.value ?: return
            val topLevelIndex = comments.indexOf(node)
            if (topLevelIndex == -1) {
                return
            }
            if (topLevelIndex >= commentsAdapter.groupCount) {
                commentsAdapter.add(groupItem)
                groupItem.isExpanded = true
                return
            }
            commentsAdapter.add(topLevelIndex, groupItem)
            groupItem.isExpanded = true
        }
    }

    /**
     * Throws for a top-level row, which has no parent group. The plain row is removed and wrapped
     * in a new group at the same position.
     */
    private fun recreateGroup(item: CommentItem): CommentTreeItem {
        val group = checkNotNull(item.comments)
        val pos = group.indexOf(item);
        group.remove(item);
        return insertNewGroup(item, group, pos)
    }

    /**
     * pos comes from group.indexOf and is one above the child index. For example, pos 2 in a group
     * with groupCount 3 inserts at child index 1. A pos past groupCount appends. The new group is
     * linked to the row and expanded before it is returned.
     */
    private fun insertNewGroup(
        item: CommentItem, group: CommentTreeItem,
        pos: Int
    ): CommentTreeItem {
        val commentsGroup = CommentTreeItem(item)
        item.setCommentGroup(commentsGroup)
        if (pos > group.groupCount) {
            group.add(commentsGroup)
        } else {
            group.add(pos - 1, commentsGroup)
        }
        commentsGroup.isExpanded = true
        return commentsGroup
    }

    /**
     * Removal depends on the row. A top-level row removes its whole adapter group. A row whose
     * node has children removes only its own group from the parent, and nothing if it has no
     * group. A leaf row is removed directly. In every case the same item is returned for a
     * possible undo.
     */
    private fun takeItemAt(pos: Int): CommentItem {
        val item = commentsAdapter.getItem(pos) as CommentItem
        val parent = item.comments
        if (parent == null) {
            val group = commentsAdapter.getGroupAtAdapterPosition(pos);
            commentsAdapter.remove(group);
            return item;
        }
        if (!item.comment.children.isEmpty()) {
            val selfGroup = item.toggleListener

            if (selfGroup != null) {
                parent.remove(selfGroup)
            }
            return item
        }
        parent.remove(item)
        return item
    }


    /**
     * Opens a mail chooser with a fixed recipient and the given subject and text. If no app can
     * handle it, a short toast is shown instead of crashing.
     */
    private fun sendMail(subject: String, message: CharSequence) {
        val emailIntent = Intent(Intent.ACTION_SENDTO)
        emailIntent.type = "message/rfc822"
        val uriText = "mailto:"
        emailIntent.data = Uri.parse(uriText)
        val emailAddress = "abuse@support.example"
        val chooserTitle = "Send mail..."
        emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf(emailAddress))
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject)
        emailIntent.putExtra(Intent.EXTRA_TEXT, message)
        try {
            startActivity(Intent.createChooser(emailIntent, chooserTitle))
        } catch (ex: ActivityNotFoundException) {
            val text = "There are no email clients installed."
            val duration = Toast.LENGTH_SHORT
            val toast = Toast.makeText(activity, text, duration)

            toast.show()
        }
    }

    /**
     * Must run after the fragment has a parent fragment and arguments, because
     * requireParentFragment and requireArguments throw otherwise. Observers and callbacks are all
     * registered before initialize, so no early update is missed.
     */
    fun attach(parentListView: RecyclerView, commentsAdapter: CommentsAdapter) {
        this.parentListView = parentListView
        this.commentsAdapter = commentsAdapter

        viewModel = ViewModelProvider(requireParentFragment()).get(CommentsViewModel::class.java)

        viewModel.state.add(statusObserver)
        viewModel.error.add(this::onLoadingErrorUpdated)
        viewModel.busy.add( busyObserver )

        viewModel.onCommentsLoaded = { comments -> populateComments(comments); }
        viewModel.comments.add( commentsObserver )

        viewModel.onReplyPosted = { pos: Int, item: CommentNode -> updateCommentAt(pos, item); }
        viewModel.onCommentInserted = { pos: Int, item: CommentNode -> addCommentAt(pos, item); }

        // The has() check stops a second attach() from adding the sign-in observer twice.
        if (! viewModel.loggedIn.has(signedInObserver)) {
            // do not allow do add twice
            viewModel.loggedIn.add(signedInObserver)
        }

        viewModel.onReportRequested = { subject: String, message: CharSequence -> sendMail(subject, message); }

        // The argument bundle, holding shortId and optionally hex from create, becomes the
        // request data.
        val thisFragment = this;
        val arguments = thisFragment.requireArguments()
        val requestData = ParamsBundle(BundleUtils.toMap(arguments))
        viewModel.initialize(requestData)
    }

    /**
     * Any sign-in change redraws every row. The redraw is posted to the list view's queue, so it
     * runs on the UI thread after any pass in progress.
     */
    private val signedInObserver: (Boolean?) -> Unit = { _: Boolean? ->
        parentListView.post { commentsAdapter.notifyDataSetChanged() }
    }

    private val statusObserver: (ViewStatus?) -> Unit = { status: ViewStatus? ->
        if (status != null) {
            onStatus?.invoke(status)
        }
    }

    fun onLoadingErrorUpdated (message: String?) {
        onLoadingError?.invoke(message)
    }

    /**
     * A null list fails checkNotNull. The list is only populated into an empty adapter, and an
     * empty list clears it. Other changes arrive through onReplyPosted and onCommentInserted.
     */
    private val commentsObserver: (List<CommentNode>?) -> Unit = { comments: List<CommentNode>? ->
        checkNotNull(comments)
        if (commentsAdapter.itemCount == 0) {
            // The initial fill happens only while the adapter is empty. A non-empty list that
            // arrives when the adapter already has items changes nothing here.
            populateComments(comments)
        } else if (comments.isEmpty()) {
            commentsAdapter.clear()
        }
    }

    /**
     * A null busy value throws. While busy, the editor's input is disabled. Without an editor
     * fragment, nothing happens.
     */
    private val busyObserver: (Boolean?) -> Unit = { busy: Boolean? ->
        checkNotNull(busy)
        val commentEditor = commentEditor()
        commentEditor?.setInputEnabled(! busy)
    }

    /**
     * The guard covers a fragment destroyed before attach() ran. The same observer instances that
     * attach() added are removed.
     */
    override fun onDestroy() {
        if (::viewModel.isInitialized) {
            viewModel.busy.remove( busyObserver )
            viewModel.comments.remove( commentsObserver )
            viewModel.state.remove(statusObserver)
            viewModel.error.remove(this::onLoadingErrorUpdated)
            viewModel.loggedIn.remove(signedInObserver)
        }
        super.onDestroy()
    }

    companion object {
        private const val TAG = "CommentsFragment"

        /**
         * Each code is a menu item id and is shared by showPopupMenu, getMenuIcon and
         * onMenuItemClick.
         */
        private const val EDIT_CODE = 0
        private const val DELETE_CODE = 1
        private const val REPORT_CODE = 2
        private const val BLOCK_CODE = 3
        private const val BAN_CODE = 4

        /**
         * The shortId is always stored. hex is stored only when it is non-null. attach() turns
         * this bundle into the view model's request data.
         */
        fun create(shortLandscapeId: String, hex: String?): CommentsFragment {
            val fragment = CommentsFragment()
            val bundle = Bundle()
            bundle.putString("shortId", shortLandscapeId)
            if (hex != null) {
                bundle.putString("hex", hex)
            }
            fragment.setArguments(bundle)

            return fragment
        }
    }
}
