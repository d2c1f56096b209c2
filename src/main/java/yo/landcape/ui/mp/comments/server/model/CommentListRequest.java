/*
 * Builds the JSON for a paged comment list request: the entries from AbstractRequest.toJson plus
 * sort, page and per_page.
 */
package yo.landcape.ui.mp.comments.server.model;

import java.util.Map;

import kotlin.collections.MapsKt;

import kotlinx.serialization.json.JsonObject;

import rs.core.json.JsonUtil;

public final class CommentListRequest extends AbstractRequest {
   private int page;
   private int perPage;
   private String sort = "newest";

   @Override
   public JsonObject toJson() {
      // Copying into a mutable map lets the three keys be added; a same-named parent key is
      // overwritten. Page and perPage are 0 until set.
      Map json = MapsKt.toMutableMap(super.toJson());
      JsonUtil.setString(json, "sort", this.sort);
      JsonUtil.setInt(json, "page", this.page);
      JsonUtil.setInt(json, "per_page", this.perPage);
      return new JsonObject(json);
   }

   public final void setPage(int page) {
      this.page = page;
   }

   public final void setPerPage(int perPage) {
      this.perPage = perPage;
   }

   public final void setSort(String sort) {
      this.sort = sort;
   }
}
