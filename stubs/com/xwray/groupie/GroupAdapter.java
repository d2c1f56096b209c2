// Stand-in for Groupie (not the library): a RecyclerView adapter that shows the items of its groups
// in order, each drawn from its item's layout. Any change in a group redraws the list.
package com.xwray.groupie;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class GroupAdapter<VH extends GroupieViewHolder> extends RecyclerView.Adapter<VH> implements GroupDataObserver {
    private final List<Group> groups = new ArrayList<>();

    public void add(Group group) {
        add(groups.size(), group);
    }

    public void add(int index, Group group) {
        groups.add(index, group);
        group.registerGroupDataObserver(this);
        // Redraws the whole list, as remove and clear do too; the library notifies only the
        // affected range.
        notifyDataSetChanged();
    }

    public void remove(Group group) {
        if (groups.remove(group)) {
            group.unregisterGroupDataObserver(this);
            notifyDataSetChanged();
        }
    }

    public void clear() {
        for (Group group : groups) group.unregisterGroupDataObserver(this);
        groups.clear();
        notifyDataSetChanged();
    }

    public int getGroupCount() {
        return groups.size();
    }

    public Group getGroupAtAdapterPosition(int position) {
        int index = position;
        for (Group group : groups) {
            if (index < group.getItemCount()) return group;
            index -= group.getItemCount();
        }
        throw new IndexOutOfBoundsException("Wanted group at position " + position + " but there are only " + getItemCount() + " items");
    }

    public Item getItem(int position) {
        int index = position;
        for (Group group : groups) {
            if (index < group.getItemCount()) return group.getItem(index);
            index -= group.getItemCount();
        }
        throw new IndexOutOfBoundsException("Wanted item at position " + position + " but there are only " + getItemCount() + " items");
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (Group group : groups) count += group.getItemCount();
        return count;
    }

    /** Items are told apart by their layout, which also names the view to make for them. */
    @Override
    public int getItemViewType(int position) {
        return getItem(position).getLayout();
    }

    @Override
    @SuppressWarnings("unchecked")
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        for (int i = 0; i < getItemCount(); i++) {
            Item item = getItem(i);
            if (item.getLayout() == viewType) return (VH) item.createViewHolder(itemView);
        }
        throw new IllegalStateException("No item has layout " + viewType);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(VH holder, int position) {
        getItem(position).bind(holder, position);
    }

    @Override
    public void onChanged(Group group) {
        // Redraws all rows; the library refreshes just the changed group's range.
        notifyDataSetChanged();
    }
}
