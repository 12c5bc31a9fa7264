package tech.bellevo.syncwave;

import android.view.View;

import java.util.function.DoubleConsumer;

// Value consumer forwarding to the knob or slider view picked by index.
public final class ViewValueConsumer implements DoubleConsumer {
    public final int index; public final View view;
    public ViewValueConsumer(View v, int i) { view = v; index = i; }

    @Override
    public final void accept(double v) {
        // The view must be a DjViews.Knob for index 0 and an EqViews.VSlider for any other index,
        // or the cast throws.
        switch (index) {
            case 0: ((DjViews.Knob) view).applyValue(v); break;
            default: EqViews.VSlider.setValue((EqViews.VSlider) view, v); break;
        }
    }
}
