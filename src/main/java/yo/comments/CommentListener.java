/*
 * Callback set for comment list events. Selection and removal pass a CommentItem, while update and
 * view binding pass a CommentNode, each with its list position.
 */
package yo.comments;

import android.view.View;

import yo.landcape.ui.mp.comments.viewmodel.CommentNode;

public interface CommentListener {

    void onCommentSelected(int position, CommentItem commentItem);

    void onCommentRemoved(int position, CommentItem commentItem);

    void onCommentUpdated(int position, CommentNode commentNode);

    void onCommentBound(View view, int position, CommentNode commentNode);

}
