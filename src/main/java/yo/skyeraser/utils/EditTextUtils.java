package yo.skyeraser.utils;

import android.widget.EditText;

/**
 * Readies a form field: a filled one keeps its text with the cursor at its end, an empty one takes
 * the focus so the user can type at once.
 */
public class EditTextUtils {
    public static void setupFilled(EditText editText) {
        editText.setSelection(editText.getText().length());
    }

    public static void setupEmpty(EditText editText) {
        editText.requestFocus();
    }
}
