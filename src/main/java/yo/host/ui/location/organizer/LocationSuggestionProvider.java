/*
 * Serves location search suggestions. Each query takes the typed text from the URI's last path
 * segment, requests matches from the location server and returns them as a MatrixCursor with the
 * search suggestion columns. The server URL and language are read on the first query and kept for
 * later ones. Before any request it checks offline state and then connectivity. A failure, an
 * empty result and each match all become rows, except that authorities containing ".tv" get no
 * error or nothing-found rows. The write methods and getType do nothing.
 */
package yo.host.ui.location.organizer;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.core.CoreConfig;
import rs.core.RsError;
import rs.core.locale.LocalizedStrings;
import rs.core.net.HttpClientFactory;
import rs.core.net.NetworkState;
import rs.core.util.TextUtil;
import rs.lib.AppLog;
import rs.lib.RsSystemContext;
import rs.lib.json.JsonUtil;

import yo.app.R;
import yo.core.server.LocationSearchUrls;
import yo.core.server.ServerConfig;
import yo.os.resources.DrawableIds;

public class LocationSuggestionProvider extends ContentProvider {
    /**
     * Set on the first query together with myLanguage. If the lookup gives null, it is retried on
     * the next query and the current query returns null.
     */
    private String myServerUrl;
    private String myLanguage;

    @Override
    public boolean onCreate() {
        return false;
    }

    /**
     * Copies in 4096-byte chunks until read returns -1, blocking until the stream ends. Neither
     * stream is closed here.
     */
    private void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[4096];
        while (true) {
            int read = in.read(buffer);
            if (read != -1) {
                out.write(buffer, 0, read);
            } else {
                return;
            }
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String description;
        BufferedInputStream in = null;
        ByteArrayOutputStream locationsStream = null;
        JSONArray jArray = null;
        AppLog.logDebugMessage("LocationSuggestionProvider.query()");
        if (this.myServerUrl == null) {
            this.myServerUrl = ServerConfig.getDefaultServerUrl();
            this.myLanguage = LocalizedStrings.INSTANCE.toLanguageCode(LocalizedStrings.INSTANCE.getCurrentLocaleValue());
        }
        // These are the SearchManager suggestion column names. Every row added below fills all
        // seven columns in this order.
        String[] columnNames = new String[]{"_id", "suggest_text_1", "suggest_text_2", "suggest_intent_data", "suggest_icon_1", "suggest_result_card_image", "suggest_content_type"};
        MatrixCursor cursor = new MatrixCursor(columnNames);
        int id = R.drawable.ic_yowindow_card;
        String query = uri.getLastPathSegment().toLowerCase(Locale.getDefault());
        // A bare suggestion path with no typed text becomes an empty query, which still goes to
        // the server.
        if (SearchManager.SUGGEST_URI_PATH_QUERY.equals(query)) query = "";
        // An authority containing ".tv" suppresses the error and nothing-found rows below, so such
        // callers get an empty cursor instead.
        boolean isTv = uri.getAuthority().indexOf(".tv") != -1;
        try {
            URLEncoder.encode(query, "utf-8");
            if (this.myServerUrl == null) {
                AppLog.logSevere("serverUrl is null");
                return null;
            } else if (!TextUtil.Companion.isEmpty(query) && query.length() <= 2) {
                return cursor;
            } else {
                String urlString = LocationSearchUrls.buildSuggestionUrl(this.myServerUrl, query, this.myLanguage, 20, "full_search");
                Exception error = null;
                boolean isConnected = false;
                // Offline state is checked first. When it already gives an error, the connectivity
                // check is skipped and isConnected stays false.
                if (NetworkState.isOffline()) {
                    RsError rsError = new RsError("internetAccessLocked", "No connection", null);
                    rsError.setDetails("InternetAccessLock");
                    error = rsError;
                }
                if (error == null) {
                    isConnected = RsSystemContext.requireInstance().isConnected();
                    if (!isConnected) {
                        error = new RsError("noConnection", "No connection", null);
                    }
                }
                if (error == null) {
                    try {
                        AppLog.logDebugMessage("LocationSuggestionProvider.query(): urlString=" + urlString);
                        OkHttpClient.Builder bl = HttpClientFactory.newBuilder(true);
                        // Short timeouts (2 s to connect, 5 s to read and write) keep a suggestion
                        // query from waiting long on the network.
                        bl.connectTimeout(2, TimeUnit.SECONDS)
                                  .readTimeout(5, TimeUnit.SECONDS)
                                  .writeTimeout(5, TimeUnit.SECONDS);
                        OkHttpClient client = bl.build();
                        Request.Builder builder = new Request.Builder();
                        Request request = builder.url(urlString).build();
                        Response response = client.newCall(request).execute();
                        if (response == null) {
                            AppLog.logDebugMessage("LocationSuggestionProvider.query(): response null!");
                            error = new Exception("response null!");
                        } else {
                            AppLog.logDebugMessage(String.format("LocationSuggestionProvider.query(): response code=%d, success=%b", new Object[]{ response.code(), response.isSuccessful()}));
                            if (response.isSuccessful()) {
                                in = new BufferedInputStream(response.body().byteStream());
                                locationsStream = new ByteArrayOutputStream();
                                // The whole body is buffered before parsing. A body that isn't a
                                // JSON array leaves jArray null and records the parse error.
                                copy(in, locationsStream);
                                byte[] buf = locationsStream.toByteArray();
                                AppLog.logDebugMessage(String.format("LocationSuggestionProvider.query(): response bytes read %d", new Object[]{buf.length}));
                                error = null;
                                try {
                                    String jsonData = new String(buf, "UTF-8");
                                    jArray = new JSONArray(jsonData);
                                } catch (Exception e) {
                                    error = e;
                                }
                            } else {
                                // A non-success response is closed right away. On the success
                                // path, the finally block closes the body stream instead.
                                error = new RsError("httpError", "Http error " + response.code(), null);
                                response.close();
                            }
                        }
                    } catch(IOException ioException){
                        error = ioException;
                    } finally {
                        // Close failures are only printed, so they can't replace the outcome of
                        // the request.
                        if (in != null) {
                            try {
                                in.close();
                            } catch (IOException e2) {
                                e2.printStackTrace();
                            }
                        }
                        if(locationsStream != null) {
                            try {
                                locationsStream.close();
                            } catch (IOException e2) {
                                e2.printStackTrace();
                            }
                        }
                    }
                }
                // Any error yields exactly one row. The text is "Network error" when the
                // connection check passed, and otherwise "Network not available", which also
                // covers the offline case where isConnected stayed false.
                if (error != null) {
                    if (!isTv) {
                        String name;
                        String translate = LocalizedStrings.translate("Network error");
                        if (isConnected) {
                            name = translate;
                        } else {
                            name = LocalizedStrings.translate("Network not available");
                        }
                        Object[] objArr2 = new Object[7];
                        objArr2[0] = "0";
                        objArr2[1] = name;
                        objArr2[2] = "";
                        // Intent data "error" marks the row as a message rather than a location.
                        // Location rows carry the serialized JSON object here instead.
                        objArr2[3] = "error";
                        objArr2[4] = Integer.valueOf(DrawableIds.errorIcon);
                        objArr2[5] = Integer.valueOf(id);
                        objArr2[6] = "application/mime";
                        cursor.addRow(objArr2);
                    }
                } else if (jArray.length() == 0) {
                    if (!isTv) {
                        cursor.addRow(new Object[]{"0", LocalizedStrings.INSTANCE.formatString("Nothing was found for \"{0}\"", query), "", "error", Integer.valueOf(DrawableIds.errorIcon), Integer.valueOf(id), "application/mime"});
                    }
                } else {
                    int n = jArray.length();
                    for (int i2 = 0; i2 < n; i2++) {
                        try {
                            JSONObject locationInfo = (JSONObject) jArray.get(i2);
                            String id2 = locationInfo.getString("geoname_id");
                            String title = locationInfo.getString("name");
                            // Debug builds append the quoted geoname_id to the title.
                            if (CoreConfig.isDebug) {
                                title = title + " \"" + id2 + "\"";
                            }
                            description = "";
                            String slug = locationInfo.getString("value");
                            // The description is the part of the slug after its first ", ". For
                            // example, "Paris, France" gives "France", and a slug without that
                            // separator leaves the description empty.
                            int separatorIndex = slug.indexOf(", ");
                            if (separatorIndex != -1) {
                                description = slug.substring(separatorIndex + 2);
                            }
                            Object[] objArr = new Object[7];
                            objArr[0] = id2;
                            objArr[1] = title;
                            objArr[2] = description;
                            objArr[3] = JsonUtil.jsonToString(locationInfo);
                            objArr[4] = Integer.valueOf(DrawableIds.locationIcon);
                            objArr[5] = Integer.valueOf(id);
                            objArr[6] = "application/mime";
                            cursor.addRow(objArr);
                        } catch (JSONException e3) {
                            AppLog.logSevereThrowable(e3);
                            break;
                        }
                    }
                }
                return cursor;
            }
        } catch (UnsupportedEncodingException ioException) {
            AppLog.logSevereThrowable(ioException);
            return null;
        }
    }

    /**
     * delete, insert, update and getType all return zero or null without acting, so the provider
     * only answers queries.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
