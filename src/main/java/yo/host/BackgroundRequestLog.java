/*
 * Keeps an in-memory list of upload requests made while downloads are being deferred, together
 * with their source and time, and prunes entries older than an hour. subscribe attaches the
 * listener to UploadReporter's request signal. After that, each request event checks the download
 * controller and the remote config, and then either appends a record or only runs the pruning
 * step.
 */
package yo.host;

import java.util.ArrayList;
import java.util.Date;

import rs.core.event.Event;
import rs.core.event.ObjectEventListener;
import rs.core.net.UploadReporter;
import rs.core.time.TimeUtil;

import yo.lib.mp.model.YoModel;

public class BackgroundRequestLog {
    /**
     * Runs once for each request event; both the pruning and any new record use the same Date
     * taken for that event.
     */
    private ObjectEventListener requestListener = new ObjectEventListener() {
        public void handleEvent(Event event) {
            UploadReporter.UploadEvent uploadEvent = (UploadReporter.UploadEvent)event;

            // Asked before the URL check, but only used when deciding whether to store a record.
            boolean deferDownloads = HostApp.INSTANCE.getApplicationBackgroundMonitor().shouldDeferDownloads();
            String url = uploadEvent.getUrl();

            // background requests are excluded from logging
            if (url != null && url.contains("&background&")) {
                return;
            }

            Date date = new Date();
            // A record is kept only while downloads are deferred and the remote config does not
            // allow aggressive background downloads.
            if(deferDownloads && !YoModel.remoteConfig.isAggressiveBackgroundDownloadAllowed()) {
                RequestRecord requestRecord = new RequestRecord(date, url);
                requestRecord.source = uploadEvent.getSource();
                getRecords(BackgroundRequestLog.this).add(requestRecord);
            }
            // drop records older than one hour
            int i = getRecords(BackgroundRequestLog.this).size();
            for (int i2 = 0; i2 < i; i2++) {
                RequestRecord record = (RequestRecord)getRecords(BackgroundRequestLog.this).get(i2);
                // A record becomes stale once its time plus one hour is earlier than the current
                // event's time, so a record made 61 minutes earlier is dropped and one made 59
                // minutes earlier is kept.
                if(record.time.getTime() + TimeUtil.HOUR < date.getTime()) {
                    getRecords(BackgroundRequestLog.this).remove(0);
                    // Steps the index and the size back after a removal, so the loop does not skip
                    // entries or run past the end of the shrunken list.
                    i2--;
                    i--;
                }
            }
        }

        @Override
        public void onEvent(Object obj) {
            handleEvent((Event)obj);
        }
    };
    private ArrayList<RequestRecord> records = new ArrayList();

    private static class RequestRecord {
        public String source;
        public Date time;
        public String url;

        public RequestRecord(Date time, String url) {
            this.time = time;
            this.url = url;
        }
    }

    /**
     * Static accessor the anonymous listener uses to reach the private records list.
     */
    static ArrayList getRecords(BackgroundRequestLog backgroundRequestLog) {
        return backgroundRequestLog.records;
    }

    public void subscribe() {
        UploadReporter.getOnRequest().addListener(this.requestListener);
    }
}
