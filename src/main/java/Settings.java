import javax.microedition.rms.RecordStore;

// Device/display settings, kept in their own record store (the game save is "Drv5").
// Record 1: [0] display mode 0..2, [1] soft keys swapped (0/1), [2] "Pause" label shown in the race HUD (0/1).
final class Settings {
    static boolean swapSoftKeys;
    static boolean showPauseLabel = true;
    static int savedMode = -1;
    private static byte[] record;

    // Reads the settings record; false when the store or its record does not exist.
    static boolean load() {
        RecordStore rs = null;
        record = null;
        try {
            // false: a missing store is not created.
            rs = RecordStore.openRecordStore("Drv5Settings", false);
            byte[] b = rs.getRecord(1);
            // Records under 3 bytes are ignored, and savedMode keeps its earlier value (-1 if
            // none).
            if (b != null && b.length >= 3) {
                record = b;
                savedMode = b[0];
            }
        } catch (Exception e) {
        }
        // The store is closed even when reading failed.
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (Exception e) {
            }
        }
        return record != null;
    }

    // Puts the loaded soft-key and HUD settings into effect; keeps the current ones when nothing was loaded.
    static void apply() {
        if (record != null) {
            swapSoftKeys = record[1] != 0;
            showPauseLabel = record[2] != 0;
        }
    }
}
