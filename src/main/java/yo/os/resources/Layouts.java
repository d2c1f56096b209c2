package yo.os.resources;

import yo.app.R;

/**
 * Layouts named by the dialogs that inflate them.
 */
public abstract class Layouts {
  public static int unlockDialog = R.layout.unlock_dialog;
  public static int unlockDialogAlternative = R.layout.unlock_dialog_alternative;
  public static int forecastCellBackground = R.layout.forecast_cell_background;
}
