/*
 * Widget provider that only passes 4 to its WidgetProvider base.
 */
package yo.widget.inspector;

import yo.widget.WidgetProvider;

public class InspectorWidgetProvider extends WidgetProvider {
    public InspectorWidgetProvider() {
        super(4);
    }
}
