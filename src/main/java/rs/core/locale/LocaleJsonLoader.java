/*
 * Builds a load task for localeTag in the constructor. In onJsonParsed, it registers the parsed
 * JSON with LocalizedStrings as that locale's translations.
 */
package rs.core.locale;

import kotlinx.serialization.json.JsonObject;

import rs.core.json.JsonCacheBase;

public final class LocaleJsonLoader extends JsonCacheBase {
   private final String localeTag;

   public LocaleJsonLoader(String localeTag) {
      super(LocaleManager.INSTANCE.createLoadTask(localeTag));
      this.localeTag = localeTag;
   }

   @Override
   protected void onJsonParsed(JsonObject json) {
      LocalizedStrings strings = LocalizedStrings.INSTANCE;
      String locale = this.localeTag;
      // A null tag falls back to the current locale at parse time, not at construction.
      if (locale == null) {
         locale = LocaleManager.INSTANCE.getCurrentLocale();
      }

      if (json == null) {
         throw new IllegalStateException("Required value was null.");
      }

      strings.loadTranslations(locale, json);
   }
}
