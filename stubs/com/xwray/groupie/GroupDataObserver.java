// Stand-in for Groupie (not the library).
package com.xwray.groupie;

public interface GroupDataObserver {
    void onChanged(Group group);
}
