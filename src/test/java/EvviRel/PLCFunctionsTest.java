package EvviRel;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Calendar;
import java.util.GregorianCalendar;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import stubs.StandInPLC;

/** Clock, start and stop, CPU mode, LEDs, identity, diagnostic buffer, SZL and password. */
class PLCFunctionsTest {

    private StandInPLC plc;
    private PLCDevice device;

    @BeforeEach
    void startPlc() throws Exception {
        plc = new StandInPLC(102, "secret");
        plc.start();
        device = PLCDeviceTest.connected();
    }

    @AfterEach
    void stopPlc() throws Exception {
        device.disconnect();
        plc.stop();
    }

    @Test
    void clockKeepsWhatWasSet() {
        Calendar set = new GregorianCalendar(2030, Calendar.MAY, 6, 7, 8, 9);
        // The PLC clock keeps milliseconds. The drift check allows up to 2 s for the clock running
        // between set and get.
        set.set(Calendar.MILLISECOND, 120);
        assertEquals(OperationResult.eQuality.GOOD, device.setPLCClockTime(set).Quality());
        PLCClockTimeResult read = device.getPLCClockTime();
        assertEquals(OperationResult.eQuality.GOOD, read.Quality());
        long drift = read.getPLCClockTime().getTimeInMillis() - set.getTimeInMillis();
        // Drift may not be negative: the clock must never fall behind the time that was set.
        assertTrue(drift >= 0 && drift < 2000, "drift " + drift);
    }

    @Test
    void stopAndStartShowInModeLedsAndDiagnostics() {
        assertEquals(OperationResult.eQuality.GOOD, device.PLCStop().Quality());
        CPUModeInfoResult mode = device.getCPUModeInfo();
        // Mode info stays RUN_P while state info turns to STOP. The two are separate fields.
        assertEquals(CPUModeInfoResult.eCPUModeInfo.RUN_P, mode.CPUModeInfo());
        assertEquals(CPUModeInfoResult.eCPUStateInfo.STOP, mode.CPUStateInfo());
        // The start values are the opposite of the expectation, so an LED missing from the list
        // fails the test.
        boolean runLit = true;
        boolean stopLit = false;
        for (LEDInfoResult.sLEDInfo led : device.getLEDInfo().LEDInfo()) {
            if (led.identifier == LEDInfoResult.eLEDIdentifier.RUN) {
                runLit = led.state;
            } else if (led.identifier == LEDInfoResult.eLEDIdentifier.STOP) {
                stopLit = led.state;
            }
        }
        assertFalse(runLit);
        assertTrue(stopLit);
        // Entry 0 is the newest event. After the start below, the stop moves to entry 1.
        DiagnosticInfoEntry stop = device.getDiagnosticInfo().getDiagnosticInfoEntrys().get(0);
        assertEquals(0x4304, stop.getDiagnosticID());
        assertEquals("STOP caused by a PG stop operation", stop.getDiagnosticText());
        // The stop's timestamp must lie within five seconds of now.
        assertTrue(Math.abs(stop.getDiagnosticTimestamp().getTime() - System.currentTimeMillis()) < 5000);

        assertEquals(OperationResult.eQuality.GOOD, device.PLCStart().Quality());
        assertEquals(CPUModeInfoResult.eCPUStateInfo.RUN, device.getCPUModeInfo().CPUStateInfo());
        DiagnosticInfoResult diagnostics = device.getDiagnosticInfo();
        assertEquals(0x4302, diagnostics.getDiagnosticInfoEntrys().get(0).getDiagnosticID());
        assertEquals(0x4304, diagnostics.getDiagnosticInfoEntrys().get(1).getDiagnosticID());
    }

    @Test
    void basicInfoAndSystemStatusList() {
        BasicInfoResult info = device.getBasicInfo();
        assertEquals(OperationResult.eQuality.GOOD, info.Quality());
        assertEquals("STANDIN-0000-PLC", info.Ordernumber());
        assertEquals("V1.0.0", info.ModuleVersion());
        assertEquals("V2.1.0", info.FirmwareVersion());
        assertEquals("Stand-in PLC", info.Name());
        SystemStatusListResult list = device.readSystemStatusList(0x001C, 0);
        assertEquals(2, list.getSZLItemEntrys().size());
        // Each item of this list is 34 bytes, and the raw buffer adds an 8-byte header: 8 + 2 × 34
        // = 76.
        assertEquals(34, list.getSZLItemEntrys().get(1).getBuffer().length);
        assertEquals(8 + 2 * 34, list.getRawDataBuffer().length);
    }

    @Test
    void passwordIsCheckedByThePlc() {
        assertEquals(OperationResult.eQuality.GOOD, device.sendPassword("secret").Quality());
        assertEquals(OperationResult.eQuality.BAD_INCORRECT_PASSWORD_OR_CONNECTION_ALREADY_RELEASED,
                device.sendPassword("guess").Quality());
    }

    @Test
    void unknownListAndNoConnectionFail() {
        SystemStatusListResult unknown = device.readSystemStatusList(0x0999, 0);
        assertEquals(OperationResult.eQuality.BAD, unknown.Quality());
        // Code 54273 has no named quality, so the result is BAD with the code in its message.
        assertEquals("Operation Failed, code 54273!", unknown.Message());
        device.disconnect();
        assertEquals(OperationResult.eQuality.BAD_DEVICE_IS_NOT_CONNECTED, device.getCPUModeInfo().Quality());
        assertEquals(OperationResult.eQuality.BAD_DEVICE_IS_NOT_CONNECTED, device.PLCStop().Quality());
    }
}
