/*
 * Mutable pair of expanded and selected flags for one view. Both are false until set, and the
 * class holds no other state.
 */
package yo.location.ui.mp.properties.viewmodel;

public final class ViewState {
  private boolean expanded;
  private boolean selected;

  public final boolean getExpanded() {
    return this.expanded;
  }

  public final void setExpanded(boolean expanded) {
    this.expanded = expanded;
  }

  public final boolean getSelected() {
    return this.selected;
  }

  public final void setSelected(boolean selected) {
    this.selected = selected;
  }
}
