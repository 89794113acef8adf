// Stand-in for the billing library's launch-counted trial, which can't be had here. It is never
// paid: each launch is counted in a RecordStore and the trial expires after MAX_LAUNCHES of them.
package com.fourthpass.billing.midp;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class TrialOnLaunches {
    private static final String STORE = "trial";
    private static final int MAX_LAUNCHES = 30;

    private static boolean checked;

    /** Counts this launch and answers true when the trial has expired. */
    public static boolean expirationOnLaunches(MIDlet midlet) {
        if (checked) {
            return false;
        }
        int launches = 0;
        try {
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            try {
                if (store.getNumRecords() > 0) {
                    byte[] data = store.getRecord(1);
                    launches = (data[0] & 0xff) << 8 | data[1] & 0xff;
                }
                launches++;
                byte[] data = {(byte) (launches >> 8), (byte) launches};
                if (store.getNumRecords() > 0) {
                    store.setRecord(1, data, 0, 2);
                } else {
                    store.addRecord(data, 0, 2);
                }
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            return true;
        }
        return launches > MAX_LAUNCHES;
    }

    public static void setIsCheckedExpiration() {
        checked = true;
    }
}
