package EvviRel;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import stubs.StandInPLC;

/** Download, list, length, upload and delete of a block against the stand-in PLC. */
class PLCBlockTest {

    private StandInPLC plc;
    private PLCDevice device;

    @BeforeEach
    void startPlc() throws Exception {
        plc = new StandInPLC(102, "secret");
        plc.start();
        // connected() goes through open(), because connect() is refused by the licence check.
        device = PLCDeviceTest.connected();
    }

    @AfterEach
    void stopPlc() throws Exception {
        device.disconnect();
        plc.stop();
    }

    @Test
    void downloadListUploadAndDeleteADataBlock() {
        byte[] block = new byte[600];
        // Copies the 76-byte DB image, pads it to 600 bytes and rewrites the length at offset 8 so
        // the header and the array agree.
        System.arraycopy(BlockAndMessageTest.dataBlock(0), 0, block, 0, 76);
        ByteUtils.writeDWord(block, 8, block.length);
        for (int i = 76; i < block.length; i++) {
            block[i] = (byte) i;
        }
        assertEquals(OperationResult.eQuality.GOOD,
                device.writePLCBlock(new WritePLCBlockRequest(block.clone(), eBlockType.DB, 7)).Quality());

        BlockListResult list = device.getBlockList(eBlockType.DB);
        assertEquals(1, list.getBlockList().size());
        assertEquals(7, list.getBlockList().get(0).getBlockNumber());
        assertEquals(eBlockType.DB, list.getBlockList().get(0).getBlockType());
        assertTrue(device.getBlockList(eBlockType.FC).getBlockList().isEmpty());
        assertEquals(600, device.getBlockLength(eBlockType.DB, 7).getBlockLength());

        ReadPLCBlockResult upload = device.readPLCBlock(eBlockType.DB, 7);
        assertEquals(OperationResult.eQuality.GOOD, upload.Quality());
        // The image carries block number 0. The upload carries 7 in byte 7, so the expected bytes
        // are patched to match.
        block[7] = 7;
        assertArrayEquals(block, upload.getBuffer());
        assertEquals(7, upload.getBlockInfo().getHeader().getBlockNumber());
        // The data length still comes from the header as 4, although the whole block is 600 bytes.
        assertEquals(4, upload.getBlockInfo().getDataLength());
        assertEquals("1.2", upload.getBlockInfo().getFooter().getVersion());

        assertEquals(OperationResult.eQuality.GOOD, device.deleteBlock(eBlockType.DB, 7).Quality());
        assertTrue(device.getBlockList(eBlockType.DB).getBlockList().isEmpty());
    }

    @Test
    void aBlockThePlcDoesNotHoldIsReported() {
        assertEquals(OperationResult.eQuality.BAD_BLOCK_DOES_NOT_EXIST, device.readPLCBlock(eBlockType.DB, 8).Quality());
        // A missing block leaves the buffer null, not empty.
        assertNull(device.readPLCBlock(eBlockType.DB, 8).getBuffer());
        assertEquals(OperationResult.eQuality.BAD_BLOCK_DOES_NOT_EXIST, device.getBlockLength(eBlockType.FB, 1).Quality());
        assertEquals(OperationResult.eQuality.BAD_BLOCK_DOES_NOT_EXIST, device.deleteBlock(eBlockType.DB, 8).Quality());
    }
}
