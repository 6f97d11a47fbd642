/*
 * Reads the numbers of the dives recorded on the device; a device with no dive gives an empty
 * range.
 */
package com.obterel.tasks;

import com.obterel.dc.DcDiveRange;
import com.obterel.dc.DcResult;
import com.obterel.dc.DcResultCode;

public class DiveRangeLoadTask extends DeviceTask<DcDiveRange> {
    public DiveRangeLoadTask() {
        super(Kind.READ, c -> {
            DcResult r = c.commands.getDcDiveRange();
            // error 88: no dive recorded
            return r != null && r.getCode() == DcResultCode.NAK && r.getErrorCode() == 88
                    ? new DcResult(DcResultCode.ACK, 0, new DcDiveRange(0, 1, 0)) : r;
        }, null);
    }
}
