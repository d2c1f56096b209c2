/*
 * Assembles a forecast widget from child views: day cells go into the forecast row, time bar cells
 * into the time bar row, and an optional extra view into the additional row. Callers add cells and
 * set the layout, the time bar flag and the extra view, then call buildRemoteViews, which builds
 * each child's RemoteViews in insertion order. clearCells empties both cell lists but keeps the
 * extra view, so that view has to be reset through setAdditionalView.
 */
package yo.widget.forecast.view;

import android.content.Context;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.List;

import rs.lib.AppLog;
import rs.lib.RsSystemContext;
import yo.app.R;

public class ForecastContainerView extends BaseWidgetView {
  /**
   * Holds BaseWidgetView entries in display order; as a raw List, each entry is cast when it is
   * read.
   */
  private List dayCells = new ArrayList();
  private List timeBarCells = new ArrayList();
  private Context viewContext;
  private int layoutRes;
  private static final int forecastRowId;
  private static final int timeBarRowId;
  private static final int additionalRowId;
  private boolean showTimeBar;
  private BaseWidgetView additionalView;

  private static final String LOG_TAG = "ForecastContainerView";

  static {
    forecastRowId = R.id.forecast_row1;
    timeBarRowId = R.id.timeBar_row;
    additionalRowId = R.id.additional_row;
  }

  public ForecastContainerView() {

    viewContext = RsSystemContext.requireInstance().getAppContext();
  }

  /**
   * Inflates layoutRes fresh on each call and empties all three rows before adding, so only the
   * current cells appear.
   */
  public RemoteViews buildRemoteViews() {
    long t = System.currentTimeMillis();
    RemoteViews rv = new RemoteViews(viewContext.getPackageName(), layoutRes);
    rv.removeAllViews(forecastRowId);
    rv.removeAllViews(timeBarRowId);
    rv.removeAllViews(additionalRowId);
    AppLog.logFormattedTagged(LOG_TAG, "getRemoteViews: dayCellCount=%d", dayCells.size());
    for(int i = 0; i < dayCells.size(); i++) {
      BaseWidgetView view = (BaseWidgetView)dayCells.get(i);
      RemoteViews dayCellRemoteViews = view.buildRemoteViews();
      rv.addView(forecastRowId, dayCellRemoteViews);
    }
    // 0 and 8 are View.VISIBLE and View.GONE; time bar cells are still added while the row is
    // gone.
    rv.setViewVisibility(timeBarRowId, this.showTimeBar ? 0 : 8);
    for(int i = 0; i < timeBarCells.size(); i++) {
      BaseWidgetView view = (BaseWidgetView)timeBarCells.get(i);
      RemoteViews timeBarCellView = view.buildRemoteViews();
      rv.addView(timeBarRowId, timeBarCellView);
    }

    // A null extra view hides its row instead of leaving an empty one.
    boolean isAdditionalVisible = this.additionalView != null;
    rv.setViewVisibility(additionalRowId, isAdditionalVisible ? 0 : 8);
    if (isAdditionalVisible) {
      rv.addView(additionalRowId, this.additionalView.buildRemoteViews());
    }
    if (AppLog.logDetailed) AppLog.logFormattedTagged(LOG_TAG, "getRemoteViews: day cells finished in %d ms", System.currentTimeMillis() - t);
    if (AppLog.logDetailed) AppLog.logFormattedTagged(LOG_TAG, "getRemoteViews: finished in %d ms", System.currentTimeMillis() - t);
    return rv;
  }

  /**
   * Overrides the base setter to store into layoutRes, the field buildRemoteViews inflates; the
   * inherited layoutId stays unset.
   */
  public void setLayoutId(int layoutId) {
    this.layoutRes = layoutId;
  }

  public void addDayCell(BaseWidgetView dayView) {
    dayCells.add(dayView);
  }

  public void addTimeBarCell(BaseWidgetView timeBarCellView) {
    timeBarCells.add(timeBarCellView);
  }

  public void clearCells() {
    dayCells.clear();
    timeBarCells.clear();
  }

  public void setAdditionalView(BaseWidgetView btn) {
    additionalView = btn;
  }

  public void setShowTimeBar(boolean b) {
    showTimeBar = b;
  }

}
