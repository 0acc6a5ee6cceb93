package EvviRel;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import stubs.StandInPLC;

/** PLCDevice against the stand-in PLC on 127.0.0.1: connect, read, write and item reads. */
class PLCDeviceTest {

    static final String HOST = "127.0.0.1";
    private StandInPLC plc;

    @BeforeEach
    void startPlc() throws Exception {
        plc = new StandInPLC(102, "secret");
        plc.start();
    }

    @AfterEach
    void stopPlc() throws Exception {
        plc.stop();
    }

    /** A device behind the licence check, as tests start it. */
    static PLCDevice connected() {
        // Rack 0 and slot 2 are accepted by the test PLC. Rack 0 with slot 3 gives
        // BAD_WRONG_SLOT_OR_RACK.
        PLCDevice device = new PLCDevice(HOST, 0, 2, ePLCType.S7_300_400_compatibel);
        // open() reaches GOOD here, where connect() is refused by the licence check.
        assertEquals(OperationResult.eQuality.GOOD, device.open().Quality());
        return device;
    }

    static ReadRequest readRequest(eRegion region, int db, int start, int len) {
        ReadRequest r = new ReadRequest();
        r.setRegion(region);
        r.setDB(db);
        r.setStartByte(start);
        r.setLen(len);
        return r;
    }

    static WriteRequest writeRequest(int db, int start) {
        WriteRequest w = new WriteRequest();
        w.setRegion(eRegion.DataBlock);
        w.setDB(db);
        w.setStartByte(start);
        return w;
    }

    @Test
    void connectIsRefusedByTheLicenceCheck() {
        PLCDevice device = new PLCDevice(HOST, 0, 2, ePLCType.S7_300_400_compatibel);
        ConnectResult result = device.connect();
        assertEquals(OperationResult.eQuality.BAD_LICENSE_ERROR, result.Quality());
        // On a refused licence the message is the licence description, not a quality text.
        assertEquals(ByteUtils.LicenceCheck.describeLicence(), result.Message());
        assertFalse(result.HasConnected());
        // A refused connect leaves the device unconnected, so a later read reports that.
        assertEquals(OperationResult.eQuality.BAD_DEVICE_IS_NOT_CONNECTED,
                device.read(new ReadRequest[]{readRequest(eRegion.DataBlock, 1, 0, 1)})[0].Quality());
    }

    @Test
    void openNotifiesAndTheCallbackGetsItsResult() throws Exception {
        AtomicInteger changes = new AtomicInteger();
        PLCDevice device = new PLCDevice(HOST, 0, 2, ePLCType.S7_300_400_compatibel);
        device.setConnectionStateChangeNotifier(new ConnectionStateChangeNotifier(changes::incrementAndGet));
        ConnectResult result = device.open();
        assertTrue(result.HasConnected());
        // There is one notification for open and a second for disconnect.
        assertEquals(1, changes.get());
        device.disconnect();
        assertEquals(2, changes.get());
        BlockingQueue<ConnectResult> delivered = new ArrayBlockingQueue<>(1);
        // The result may arrive on another thread, so the test waits up to five seconds. This form
        // of connect is refused by the licence check too.
        device.connect(new ConnectCallbackNotifier(delivered::add));
        assertEquals(OperationResult.eQuality.BAD_LICENSE_ERROR, delivered.poll(5, TimeUnit.SECONDS).Quality());
    }

    @Test
    void writeAndReadBackTypedValuesAndBits() {
        PLCDevice device = connected();
        WriteRequest values = writeRequest(1, 0);
        values.addInt((short) -300);
        values.addDInt(70000);
        values.addReal(1.5f);
        values.addS7String("hello");
        WriteRequest bits = writeRequest(1, 20);
        bits.setBit((byte) 3);
        bits.addBit(new boolean[]{true, false, true});
        for (WriteResult w : device.write(new WriteRequest[]{values, bits})) {
            assertEquals(OperationResult.eQuality.GOOD, w.Quality());
        }
        ReadRequest bitRead = readRequest(eRegion.DataBlock, 1, 20, 3);
        bitRead.setBit((byte) 3);
        // setIsBit makes the length count bits from bit 3, and the values come back through
        // Bufferbool.
        bitRead.setIsBit(true);
        bitRead.setTag("bits");
        // 17 bytes cover INT 2 + DINT 4 + REAL 4, plus 7 for the string: two length bytes and five
        // characters.
        ReadResult[] read = device.read(new ReadRequest[]{readRequest(eRegion.DataBlock, 1, 0, 17), bitRead});
        ReadResult r = read[0];
        assertEquals(OperationResult.eQuality.GOOD, r.Quality());
        assertEquals(-300, r.get_INT());
        assertEquals(70000, r.get_DINT());
        assertEquals(1.5f, r.get_REAL());
        assertEquals("hello", r.getS7String());
        assertArrayEquals(new boolean[]{true, false, true}, read[1].Bufferbool());
        assertEquals("bits", read[1].Tag());
        // Starting at bit 3, true, false, true set bits 3 and 5, so the whole byte reads 0x28.
        assertEquals(0x28, device.read(new ReadRequest[]{readRequest(eRegion.DataBlock, 1, 20, 1)})[0].Buffer()[0]);
    }

    @Test
    void readDataFillsEachItemOptimizedOrNot() throws Exception {
        PLCDevice device = connected();
        WriteRequest w = writeRequest(2, 4);
        w.addInt((short) 1234);
        w.addByte((byte) 0x05);
        w.addReal(2.25f);
        device.write(new WriteRequest[]{w});
        for (boolean optimize : new boolean[]{true, false}) {
            ReadItemRequestCollection items = new ReadItemRequestCollection();
            items.setOptmize(optimize);
            items.addReadItemRequest(BuildRequestsTest.item("int", 2, 4, eDataType.INT, 1, 0));
            // INT fills bytes 4 to 5, BYTE fills 6 and REAL fills 7 to 10. Byte 6 is 0x05, so bits
            // 0 to 2 read true, false, true.
            items.addReadItemRequest(BuildRequestsTest.item("real", 2, 7, eDataType.REAL, 1, 0));
            items.addReadItemRequest(BuildRequestsTest.item("bits", 2, 6, eDataType.BIT, 3, 0));
            ReadItemResultCollection results = device.readData(items);
            assertEquals(optimize, results.getIsOptimize());
            assertEquals(OperationResult.eQuality.GOOD, results.Quality());
            Boolean[] found = new Boolean[1];
            assertArrayEquals(new Object[]{(short) 1234}, (Object[]) results.getReadItemResult("int", found).getValue());
            assertArrayEquals(new Object[]{2.25f}, (Object[]) results.getReadItemResult("real", found).getValue());
            assertArrayEquals(new Object[]{true, false, true}, (Object[]) results.getReadItemResult("bits", found).getValue());
        }
    }

    @Test
    void callsWithoutConnectionOrRequestsFail() {
        PLCDevice device = new PLCDevice(HOST, 0, 2, ePLCType.S7_300_400_compatibel);
        assertEquals(OperationResult.eQuality.BAD_DEVICE_IS_NOT_CONNECTED,
                device.write(new WriteRequest[]{writeRequest(1, 0)})[0].Quality());
        // Even a null request array returns a one-element result carrying the quality, so indexing
        // [0] works.
        assertEquals(OperationResult.eQuality.BAD_NO_REQUEST_DATA_FROM_PARENT, device.read(null)[0].Quality());
        assertEquals(OperationResult.eQuality.BAD_NO_REQUEST_DATA_FROM_PARENT, device.write(null)[0].Quality());
        assertEquals(OperationResult.eQuality.BAD_NO_REQUEST_DATA_FROM_PARENT, device.readData(null).Quality());
    }

    @Test
    void wrongSlotLostConnectionAndNoPlcAreReported() throws Exception {
        assertEquals(OperationResult.eQuality.BAD_WRONG_SLOT_OR_RACK,
                new PLCDevice(HOST, 0, 3, ePLCType.S7_300_400_compatibel).open().Quality());
        AtomicInteger changes = new AtomicInteger();
        PLCDevice device = connected();
        device.setConnectionStateChangeNotifier(new ConnectionStateChangeNotifier(changes::incrementAndGet));
        // With the PLC gone, the first read fails and fires exactly one state change. After that,
        // reads report the device as not connected.
        plc.stop();
        assertFalse(device.read(new ReadRequest[]{readRequest(eRegion.DataBlock, 1, 0, 1)})[0].HasWorked());
        assertEquals(1, changes.get());
        assertEquals(OperationResult.eQuality.BAD_DEVICE_IS_NOT_CONNECTED,
                device.read(new ReadRequest[]{readRequest(eRegion.DataBlock, 1, 0, 1)})[0].Quality());
        // With no PLC listening, open reports it cannot connect.
        assertEquals(OperationResult.eQuality.BAD_CANNOT_CONNECT_TO_PLC, device.open().Quality());
    }

    @Test
    void missingBlockAndAddressPastTheEndAreThePlcsCodes() {
        PLCDevice device = connected();
        ReadResult[] read = device.read(new ReadRequest[]{
                readRequest(eRegion.DataBlock, 99, 0, 4), readRequest(eRegion.DataBlock, 1, 1020, 10)});
        assertEquals(OperationResult.eQuality.BAD_ITEM_NOT_EXISTS, read[0].Quality());
        assertEquals(OperationResult.eQuality.BAD_ADDRESS_OUT_OF_RANGE, read[1].Quality());
        WriteRequest past = writeRequest(1, 1020);
        past.addDInt(new int[]{1, 2});
        assertEquals(OperationResult.eQuality.BAD_ADDRESS_OUT_OF_RANGE, device.write(new WriteRequest[]{past})[0].Quality());
    }

    @Test
    void longReadsAndWritesTakeSeveralTelegrams() {
        PLCDevice device = connected();
        byte[] pattern = new byte[1000];
        for (int i = 0; i < pattern.length; i++) {
            // 1000 bytes are more than one telegram carries. Multiplying by 7 makes neighbouring
            // bytes differ, so a misplaced chunk shows up.
            pattern[i] = (byte) (i * 7);
        }
        WriteRequest w = writeRequest(3, 10);
        w.setBuffer(pattern);
        assertEquals(OperationResult.eQuality.GOOD, device.write(new WriteRequest[]{w})[0].Quality());
        // A timer read in the same call checks that a non-DB area works beside the split read.
        ReadRequest timers = readRequest(eRegion.Timer, 0, 5, 4);
        ReadResult[] read = device.read(new ReadRequest[]{readRequest(eRegion.DataBlock, 3, 10, 1000), timers});
        assertArrayEquals(pattern, read[0].Buffer());
        assertEquals(OperationResult.eQuality.GOOD, read[1].Quality());
    }
}
