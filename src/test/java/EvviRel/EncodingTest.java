package EvviRel;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Calendar;
import java.util.GregorianCalendar;
import org.junit.jupiter.api.Test;

/** WriteRequest encodings read back through ReadResult and ReadItemResult. */
class EncodingTest {

    private static ReadResult result(byte[] bytes) {
        ReadResult r = new ReadResult();
        r.setBuffer(bytes);
        return r;
    }

    private static Object[] values(byte[] bytes, eDataType type, int quantity) {
        ReadItemResult item = new ReadItemResult();
        item.setQualityFromCode("0");
        item.setBuffer(bytes);
        item.setDataType(type);
        item.setQuantity(quantity);
        return (Object[]) item.getValue();
    }

    @Test
    void integersTakeTheirS7Width() {
        WriteRequest w = new WriteRequest();
        w.addInt(new int[]{-2, 300});
        w.addDInt(-70000L);
        w.addDInt(new int[]{123456});
        w.addDInt(new long[]{-1L});
        byte[] b = w.getBuffer();
        // Two INTs take 2 bytes each and three DINTs take 4 each: 4 + 12 = 16.
        assertEquals(16, b.length);
        ReadResult r = result(b);
        // Calls without a position read on from where the previous call stopped.
        assertEquals(-2, r.get_INT());
        assertEquals(300, r.get_INT());
        assertEquals(-70000, r.get_DINT());
        assertEquals(123456, r.get_DINT());
        assertEquals(-1, r.get_DINT());
        // INT values come back as Short objects, so the expected array must hold shorts.
        assertArrayEquals(new Object[]{(short) -2, (short) 300}, values(b, eDataType.INT, 2));
    }

    @Test
    void bcdKeepsTheLowBytesLeadingZero() {
        WriteRequest w = new WriteRequest();
        // 1205 encodes as bytes 0x12 0x05. The zero in the low byte must survive the round trip.
        w.addBCD16(new short[]{1205, 1234});
        byte[] b = w.getBuffer();
        ReadResult r = result(b);
        assertEquals(1205, r.get_BCD16());
        assertEquals(1234, r.get_BCD16(2));
        assertEquals(1205, r.get_BCD16(0));
        assertArrayEquals(new Object[]{1205, 1234}, values(b, eDataType.BCD, 2));
    }

    @Test
    void dateAndTimeKeepsMillisecondsAndSundayIsOne() {
        Calendar sunday = new GregorianCalendar(2024, Calendar.MARCH, 3, 13, 14, 15);
        sunday.set(Calendar.MILLISECOND, 123);
        WriteRequest w = new WriteRequest();
        w.addDATE_AND_TIME(sunday);
        byte[] b = w.getBuffer();
        // Byte 7 holds the last millisecond digit in its high nibble and the weekday in its low
        // one. 123 ms on a Sunday (1) gives 0x31.
        assertEquals(0x31, b[7]);
        assertEquals(sunday.getTimeInMillis(), result(b).get_DATE_AND_TIME().getTimeInMillis());
        assertEquals(sunday.getTimeInMillis(), result(b).get_DATE_AND_TIME(0).getTimeInMillis());
        Calendar item = (Calendar) values(b, eDataType.DATETIME, 1)[0];
        assertEquals(sunday.getTimeInMillis(), item.getTimeInMillis());
        byte[] clock = new byte[10];
        System.arraycopy(ByteUtils.encodeDate(sunday, 0), 0, clock, 0, 10);
        assertEquals(sunday.getTimeInMillis(), ByteUtils.readBcdDate(2, clock).getTimeInMillis());
    }

    @Test
    void s7StringCarriesItsLengthUpTo254() {
        String text = "x".repeat(254);
        WriteRequest w = new WriteRequest();
        w.addS7String(text);
        byte[] b = w.getBuffer();
        // 254 characters plus the maximum-length and actual-length bytes make 256.
        assertEquals(256, b.length);
        assertEquals(text, result(b).getS7String(0));
        assertEquals(text, result(b).getS7String());
        assertEquals(text, values(b, eDataType.S7STRING, 256)[0]);
        byte[] two = new byte[8];
        // get_WORD uses the first two bytes. The string header then claims 10 characters, but only
        // 4 bytes remain, so the read stops at the buffer's end with "hi" and two zero chars and
        // leaves nothing over.
        two[0] = 9;
        two[1] = 9;
        two[2] = 10;
        two[3] = 10;
        two[4] = 'h';
        two[5] = 'i';
        ReadResult r = result(two);
        r.get_WORD();
        assertEquals("hi\0\0", r.getS7String());
        assertFalse(r.DataAvailable());
    }

    @Test
    void bitValuesAdvance() {
        ReadItemResult item = new ReadItemResult();
        item.setQualityFromCode("0");
        item.setBufferBool(new boolean[]{false, true, true});
        item.setDataType(eDataType.BIT);
        item.setQuantity(3);
        assertArrayEquals(new Object[]{false, true, true}, (Object[]) item.getValue());
    }

    @Test
    void wordHelpersUseTheirPosition() {
        byte[] b = new byte[8];
        ByteUtils.writeDWord(b, 2, 0x89ABCDEFL);
        assertEquals(0x89ABCDEFL, ByteUtils.readDWord(b, 2));
        // writeDWord touches only bytes 2 to 5, so byte 6 stays zero.
        assertEquals(0, b[6]);
        assertEquals(-255, ByteUtils.readSignedWord(new byte[]{(byte) 0xFF, 0x01}, 0));
        assertEquals(-1, ByteUtils.readSignedWord(new byte[]{(byte) 0xFF, (byte) 0xFF}, 0));
    }
}
