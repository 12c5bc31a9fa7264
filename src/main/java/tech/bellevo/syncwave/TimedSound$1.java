/*
 * Calls TimedSound.b on the enclosing instance whenever audio devices are added or removed,
 * ignoring which devices changed.
 */
package tech.bellevo.syncwave;

import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;

class TimedSound$1 extends AudioDeviceCallback
{
    final TimedSound this$0;
    
    public TimedSound$1(final TimedSound this$0) {
        this.this$0 = this$0;
    }
    
    @Override
    public void onAudioDevicesAdded(final AudioDeviceInfo[] array) {
        TimedSound.b(this.this$0);
    }
    
    @Override
    public void onAudioDevicesRemoved(final AudioDeviceInfo[] array) {
        TimedSound.b(this.this$0);
    }
}
