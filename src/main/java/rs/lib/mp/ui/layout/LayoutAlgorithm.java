package rs.lib.mp.ui.layout;

import java.util.ArrayList;

/**
 * Abstract algorithm that performs layout on a set of items.
 * It gets the layout constraints and returns a LayoutRect containing its summary size.
 */
public interface LayoutAlgorithm {
    /**
     * Items come as a raw list, so element types are not checked at compile time.
     */
    LayoutRect layout(ArrayList items, LayoutConstraints constraints, LayoutRect out);
}
