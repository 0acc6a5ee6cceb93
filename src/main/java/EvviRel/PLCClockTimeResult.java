/*
 * Holds an operation result plus a calendar set to the time this object was created.
 */
package EvviRel;

import java.util.Calendar;

public class PLCClockTimeResult extends OperationResult {
    Calendar clockTime = Calendar.getInstance();
    
    public Calendar getPLCClockTime() {
        return this.clockTime;
    }    
}
