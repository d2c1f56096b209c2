/*
 * Holds a link made of a URL, a full text and a short text, and moves it to and from a JSON
 * object. fromJson reads the three string fields by name, toJson writes them back under the same
 * names, and toString formats them for logging.
 */
package yo.core.weather.part;

import java.util.LinkedHashMap;

import kotlinx.serialization.json.JsonObject;

import rs.core.json.JsonUtil;

public final class WeatherLink {
    private String url;
    private String text;
    private String shortText;

    public final String getUrl() {
        return this.url;
    }

    public final void fromJson(kotlinx.serialization.json.JsonObject json) {
        if (json == null) {
            this.url = null;
            this.text = null;
            this.shortText = null;
        }
        this.url = JsonUtil.getString(json, "url");
        this.text = JsonUtil.getString(json, "text");
        this.shortText = JsonUtil.getString(json, "shortText");
    }

    /**
     * A LinkedHashMap keeps the keys in the order url, text, shortText in the resulting
     * JsonObject.
     */
    public final kotlinx.serialization.json.JsonObject toJson() {
        LinkedHashMap props = new LinkedHashMap();
        JsonUtil.putString(props, "url", this.url);
        JsonUtil.putString(props, "text", this.text);
        JsonUtil.putString(props, "shortText", this.shortText);
        return new kotlinx.serialization.json.JsonObject(props);
    }

    @Override
    public String toString() {
        return "url=\"" + this.url + "\", text=\"" + this.text + "\", shortText=\"" + this.shortText + "\"";
    }
}
