package tech.bellevo.syncwave;

import android.widget.EditText;

/* reading typed input */
public final class Inputs {
    private Inputs() {}

    public static final class Text {
        private Text() {}

        // The typed text without surrounding spaces; empty when nothing was typed.
        public static String read(EditText field) {
            return JsFormat.RowLayoutHelper.textOf(field);
        }
    }
}
