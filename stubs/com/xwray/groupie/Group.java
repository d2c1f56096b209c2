// Stand-in for Groupie (not the library): a group is a run of adapter items, either one item or a
// nested group of groups. A group tells its observers when its items change.
package com.xwray.groupie;

public interface Group {
    int getItemCount();

    Item getItem(int position);

    void registerGroupDataObserver(GroupDataObserver observer);

    void unregisterGroupDataObserver(GroupDataObserver observer);
}
