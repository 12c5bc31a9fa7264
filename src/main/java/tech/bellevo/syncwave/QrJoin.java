package tech.bellevo.syncwave;

import androidx.activity.result.ActivityResultLauncher;

import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanIntentResult;
import com.journeyapps.barcodescanner.ScanOptions;

/** QR code scanning for joining a room. */
final class QrJoin {
    private QrJoin() { }

    /** Receives the scanned code. */
    public interface OnCode {
        void got(String code);
    }

    /** Register the scanner on {@code host}; {@link #launch} starts a scan. */
    public static ActivityResultLauncher<ScanOptions> register(androidx.appcompat.app.AppCompatActivity host, OnCode cb) {
        // AndroidX requires registering before the host is started, so this belongs in setup such
        // as onCreate.
        return host.registerForActivityResult(new ScanContract(), result -> onScanResult(cb, result));
    }

    static void onScanResult(OnCode cb, ScanIntentResult result) {
        if (result.getContents() != null) cb.got(result.getContents()); // contents are null when the scan was cancelled
    }

    /** Start a QR scan with {@code launcher}. */
    public static void launch(ActivityResultLauncher<ScanOptions> launcher) {
        // A null launcher means no scanner was registered. The call then does nothing and no scan
        // starts.
        if (launcher == null) return;
        ScanOptions options = new ScanOptions();
        // Only QR codes are decoded. The beep is off and orientation stays locked during the scan.
        options.setDesiredBarcodeFormats("QR_CODE");
        options.setPrompt("Scan a SyncWave room QR");
        options.setBeepEnabled(false);
        options.setOrientationLocked(true);
        launcher.launch(options);
    }
}
