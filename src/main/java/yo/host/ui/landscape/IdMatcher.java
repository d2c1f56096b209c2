/*
 * Matches a collection value when its id equals the request's categoryId. The inherited _value is
 * cast to CategoryViewItem, so other value types throw.
 */
package yo.host.ui.landscape;

import rs.lib.collections.CollectionUtil;

import yo.landcape.ui.mp.organizer.viewmodel.CategoryViewItem;
import yo.landcape.ui.mp.organizer.viewmodel.ScrollRequest;

class IdMatcher extends CollectionUtil.Matcher {
    final ScrollRequest request;

    IdMatcher(LandscapeOrganizerFragment landscapeOrganizerFragment, ScrollRequest request) {
        this.request = request;
    }

    @Override
    protected boolean matches() {
        return ((CategoryViewItem) this._value).id.equals(this.request.categoryId);
    }
}
