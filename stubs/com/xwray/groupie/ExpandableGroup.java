// Stand-in for Groupie (not the library): a parent group with child groups below it. The parent's
// rows always show; the children's only while expanded. Positions among its groups count the
// parent as 0, so the first child is at 1; add(index, group) counts among the children alone.
package com.xwray.groupie;

import java.util.ArrayList;
import java.util.List;

public class ExpandableGroup implements Group, GroupDataObserver {
    private final Group parent;
    private final List<Group> children = new ArrayList<>();
    private final List<GroupDataObserver> observers = new ArrayList<>();
    private boolean expanded;

    public ExpandableGroup(Group parent) {
        this.parent = parent;
        parent.registerGroupDataObserver(this);
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        if (this.expanded == expanded) return;
        this.expanded = expanded;
        onChanged(this);
    }

    public void add(Group group) {
        add(children.size(), group);
    }

    public void add(int index, Group group) {
        children.add(index, group);
        group.registerGroupDataObserver(this);
        onChanged(this);
    }

    public void remove(Group group) {
        if (children.remove(group)) {
            group.unregisterGroupDataObserver(this);
            onChanged(this);
        }
    }

    /** Groups shown: the parent, then the children while expanded. */
    public int getGroupCount() {
        return 1 + (expanded ? children.size() : 0);
    }

    /** Position of the group among this group's groups (the parent is 0), or -1. */
    public int indexOf(Group group) {
        if (group == parent) return 0;
        int index = children.indexOf(group);
        return index == -1 ? -1 : index + 1;
    }

    @Override
    public int getItemCount() {
        int count = parent.getItemCount();
        if (expanded) {
            for (Group child : children) count += child.getItemCount();
        }
        return count;
    }

    @Override
    public Item getItem(int position) {
        int index = position;
        for (int i = 0; i < getGroupCount(); i++) {
            Group group = i == 0 ? parent : children.get(i - 1);
            if (index < group.getItemCount()) return group.getItem(index);
            index -= group.getItemCount();
        }
        throw new IndexOutOfBoundsException("Wanted item at " + position + " but there are only " + getItemCount() + " items");
    }

    @Override
    public void registerGroupDataObserver(GroupDataObserver observer) {
        observers.add(observer);
    }

    @Override
    public void unregisterGroupDataObserver(GroupDataObserver observer) {
        observers.remove(observer);
    }

    @Override
    public void onChanged(Group group) {
        for (GroupDataObserver observer : new ArrayList<>(observers)) observer.onChanged(this);
    }
}
