/*
 * Settings of the phone the game runs on, which FontStyle reads while it starts up and when the
 * "more games" portal (Dialog) opens. The values are the plainest ones for MicroEmulator's 128x160
 * device.
 */
final class DeviceConfig {

    /**
     * Distance in pixels of the soft key labels from the screen edges. A value outside 0 to 45
     * (half the 128-pixel width less 15 % of it) makes FontStyle set Dialog.softKeyMode to 2; 0
     * keeps the default mode.
     */
    static int softKeyOffset = 0;

    /**
     * How the portal builds its pages when it opens: 2 starts a loader thread, any other value lets
     * Dialog.processKey do one loading step per frame. 0 starts no extra thread.
     */
    static int loadMode = 0;

    private DeviceConfig() {
    }
}
