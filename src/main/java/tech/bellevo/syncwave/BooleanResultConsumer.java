package tech.bellevo.syncwave;

import java.util.function.Consumer;

// Consumer that hands a Boolean result to App.redirectToSplashIfTooOld.
public final class BooleanResultConsumer implements Consumer {
    @Override public void accept(Object v) {
        // A raw Consumer accepts any object, so anything other than a Boolean throws
        // ClassCastException here.
        App.redirectToSplashIfTooOld((Boolean) v);
    }
}
