/*
 * Options that change how FontStyle treats the "more games" portal (Dialog). The value is the
 * plainest one for MicroEmulator's 128x160 device.
 */
final class Settings {

    /**
     * 1 makes FontStyle dismiss Dialog's overlay as soon as it would draw one (state 21 paint); 0
     * leaves an overlay alone. The stand-in Dialog never shows an overlay.
     */
    static int dismissOverlay = 0;

    private Settings() {
    }
}
