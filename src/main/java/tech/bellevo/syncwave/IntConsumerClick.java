package tech.bellevo.syncwave;

import android.view.View;

import java.util.function.IntConsumer;

/**
 * Click listener that hands a fixed index to an IntConsumer. Id 0 goes through Subs.acceptChip and
 * any other id goes through Ui.onSegClick.
 */
public final class IntConsumerClick implements View.OnClickListener {

    public final int id;
    public final IntConsumer intConsumer;
    public final int index;

    public IntConsumerClick(IntConsumer intConsumer, int i, int value) {
        this.id = value;
        this.intConsumer = intConsumer;
        this.index = i;
    }

    @Override
    public void onClick(View view) {
        switch (id) {
            case 0:
                Subs.acceptChip(this.intConsumer, this.index, view);
                return;
            default:
                Ui.onSegClick(this.intConsumer, this.index, view);
                return;
        }
    }
}
