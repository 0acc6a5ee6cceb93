package EvviRel;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import org.junit.jupiter.api.Test;

/** MC7 block headers, the quality messages and the diagnostic texts. */
class BlockAndMessageTest {

    /** A DB of the given number with 4 data bytes, changed at 1984-01-11 00:00:01.5. */
    static byte[] dataBlock(int number) {
        // 36 header bytes, 4 data bytes and 36 footer bytes make 76, the absolute length the test
        // expects.
        byte[] b = new byte[36 + 4 + 36];
        b[0] = 0x70;
        b[2] = 0x01;
        // Language code 5 and type code 0x0A are DB in eBlockLanguage and eBlockType.
        b[4] = 5;
        b[5] = 0x0A;
        b[6] = (byte) (number >> 8);
        b[7] = (byte) number;
        ByteUtils.writeDWord(b, 8, b.length);
        // Code and interface change times sit at 16 and 22. Each is milliseconds since midnight,
        // then a day count, and both must decode alike.
        for (int at : new int[]{16, 22}) {
            ByteUtils.writeDWord(b, at, 1500);
            ByteUtils.writeWord(b, at + 4, 10);
        }
        b[33] = 1;
        ByteUtils.writeWord(b, 34, 4);
        System.arraycopy("ME".getBytes(), 0, b, 40, 2);
        // Footer offset 24 holds 0x12, which reads as version "1.2", one hex digit per part.
        b[64] = 0x12;
        return b;
    }

    @Test
    void mc7HeaderAndFooterAreRead() {
        MC7BlockInfo info = new MC7BlockInfo(dataBlock(300));
        assertTrue(info.getIsValid());
        MC7BlockInfo.BlockHeader h = info.getHeader();
        assertEquals(eBlockType.DB, h.getBlockType());
        assertEquals(eBlockLanguage.DB, h.getBlockLanguage());
        assertEquals(300, h.getBlockNumber());
        assertEquals(76, h.getAbsoluteLength());
        assertTrue(h.setAtribut_WriteProtected());
        assertEquals(4, info.getDataLength());
        Date expected = new GregorianCalendar(1984, Calendar.JANUARY, 11, 0, 0, 1).getTime();
        assertEquals(expected.getTime() + 500, h.getLastChangeCodeDate().getTime());
        assertEquals(expected.getTime() + 500, h.getLastChangeInterfaceDate().getTime());
        assertEquals("1.2", info.getFooter().getVersion());
        assertTrue(info.getFooter().getBlockAuthor().startsWith("ME"));
    }

    @Test
    void unknownTypeCodeLeavesTheTypeUndefined() {
        byte[] b = dataBlock(1);
        // 0x42 names no type or language. fromCode throws for it, so the header has to fall back
        // to undefined rather than fail.
        b[5] = 0x42;
        b[4] = 0x42;
        MC7BlockInfo info = new MC7BlockInfo(b);
        assertEquals(eBlockType.undefiniend, info.getHeader().getBlockType());
        assertEquals(eBlockLanguage.undefined, info.getHeader().getBlockLanguage());
        assertFalse(new MC7BlockInfo(new byte[10]).getIsValid());
    }

    @Test
    void qualityMessagesComeFromTheBundle() {
        OperationResult r = new OperationResult();
        r.setQualityFromCode("0");
        assertTrue(r.HasWorked());
        assertEquals("The request successfully completed without an error.", r.Message());
        // 53769 maps to a named quality. 4711 maps to none, so it falls back to BAD with the code
        // in the message.
        r.setQualityFromCode("53769");
        assertEquals(OperationResult.eQuality.BAD_BLOCK_DOES_NOT_EXIST, r.Quality());
        assertEquals("Error: The block does not exist", r.Message());
        assertFalse(r.HasWorked());
        r.setQualityFromCode("4711");
        assertEquals(OperationResult.eQuality.BAD, r.Quality());
        assertEquals("Operation Failed, code 4711!", r.Message());
    }

    @Test
    void diagnosticTextFallsBackToDummy() {
        assertEquals("STOP caused by a PG stop operation", new DiagnosticInfoEntry(0x4304, new Date()).getDiagnosticText());
        assertEquals("Unknown diagnostic event", new DiagnosticInfoEntry(0x1234, new Date()).getDiagnosticText());
    }
}
