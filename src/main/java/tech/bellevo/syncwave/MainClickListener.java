package tech.bellevo.syncwave;

/**
 * Each kind from 0 to 26 reaches one handler, and every other value, negatives included, reaches
 * onSettingsTap. Renumbering a case changes which handler an existing kind reaches, so constructor
 * arguments must stay in step with this switch.
 */
public final  class MainClickListener implements android.view.View.OnClickListener {
    public final int kind; public final MainActivity activity;
    public MainClickListener(MainActivity activity, int kind) { this.kind = kind; this.activity = activity; }
    @Override public final void onClick(android.view.View v) {
        switch (kind) {
            case 0: MainActivity.onSheetCloseTap(activity, v); break;
            case 1: MainActivity.onLiveTvTap(activity, v); break;
            case 2: MainActivity.onRemoteTap(activity, v); break;
            case 3: MainActivity.onStoreTap(activity, v); break;
            case 4: MainActivity.onSamplesTap(activity, v); break;
            case 5: MainActivity.onGuideTap(activity, v); break;
            case 6: MainActivity.onPlayerHostTap(activity, v); break;
            case 7: MainActivity.onPlayerJoinTap(activity, v); break;
            case 8: MainActivity.onServerPlayerTap(activity, v); break;
            case 9: MainActivity.onDjCardTap(activity, v); break;
            case 10: MainActivity.onDjStartTap(activity, v); break;
            case 11: MainActivity.onNearbyTap(activity, v); break;
            case 12: MainActivity.onHostTap(activity, v); break;
            case 13: MainActivity.onPublicRoomsTap(activity, v); break;
            case 14: MainActivity.onQrScanTap(activity, v); break;
            case 15: MainActivity.onUpdateBadgeTap(activity, v); break;
            case 16: MainActivity.onJoinRoomTap(activity, v); break;
            case 17: MainActivity.onAllowPermsTap(activity, v); break;
            case 18: MainActivity.onOptionTap(activity, v); break;
            case 19: MainActivity.onBugReportTap(activity, v); break;
            case 20: MainActivity.onServerTap(activity, v); break;
            case 21: MainActivity.onDefaultServerTap(activity, v); break;
            case 22: MainActivity.onBatteryTap(activity, v); break;
            case 23: MainActivity.onFooterUpdateTap(activity, v); break;
            case 24: MainActivity.onUpdateCheckTap(activity, v); break;
            case 25: MainActivity.onDeveloperSiteTap(activity, v); break;
            case 26: MainActivity.onAccountTap(activity, v); break;
            default: MainActivity.onSettingsTap(activity, v); break;
        }
    }
}
