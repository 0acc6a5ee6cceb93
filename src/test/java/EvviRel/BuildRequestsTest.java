package EvviRel;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** ReadItemRequestCollection.buildRequests, optimized and not. */
class BuildRequestsTest {

    static ReadItemRequest item(String key, int db, int start, eDataType type, int quantity, int bit) {
        ReadItemRequest r = new ReadItemRequest();
        r.setItemKey(key);
        r.setRegion(eRegion.DataBlock);
        r.setDB(db);
        r.setStartByte(start);
        r.setDataType(type);
        r.setQuantity(quantity);
        r.setBit((byte) bit);
        return r;
    }

    private static ReadItemRequestCollection collection() throws Exception {
        ReadItemRequestCollection c = new ReadItemRequestCollection();
        c.addReadItemRequest(item("a", 2, 0, eDataType.INT, 2, 0));
        c.addReadItemRequest(item("b", 2, 100, eDataType.REAL, 1, 0));
        c.addReadItemRequest(item("bits", 2, 10, eDataType.BIT, 5, 6));
        c.addReadItemRequest(item("far", 2, 600, eDataType.DWORD, 1, 0));
        c.addReadItemRequest(item("other", 3, 0, eDataType.BYTE, 1, 0));
        return c;
    }

    private static ReadItemResult result(ReadItemRequestCollection c, String key) {
        // A one-element array serves as the out parameter that says whether the key was found.
        Boolean[] found = new Boolean[1];
        ReadItemResult r = c.getResultCollection().getReadItemResult(key, found);
        assertTrue(found[0]);
        return r;
    }

    @Test
    void optimizedMergesNearbyItemsOfOneBlock() throws Exception {
        ReadItemRequestCollection c = collection();
        // With 240 as the limit, a, b and bits merge into one request from 0. b is a REAL at 100,
        // so that request is 104 bytes. far at 600 lies too far away, and DB 3 gets a request of
        // its own.
        c.buildRequests(true, 240);
        assertTrue(c.getIsOptimized());
        assertTrue(c.getResultCollection().getIsOptimize());
        ReadRequest[] rr = c.getReadRequests();
        assertEquals(3, rr.length);
        assertEquals(0, rr[0].getStartByte());
        assertEquals(104, rr[0].getLen());
        assertEquals(600, rr[1].getStartByte());
        assertEquals(3, rr[2].getDb());
        // bits starts at byte 10, bit 6, and runs 5 bits, so it covers bytes 10 and 11 and Len is
        // 2.
        assertEquals(0, result(c, "bits").getIndex());
        assertEquals(2, result(c, "bits").Len());
        assertEquals(1, result(c, "far").getIndex());
        assertEquals(2, result(c, "other").getIndex());
    }

    @Test
    void unoptimizedGivesOneRequestPerItem() throws Exception {
        ReadItemRequestCollection c = collection();
        c.buildRequests(false, 240);
        assertFalse(c.getResultCollection().getIsOptimize());
        ReadRequest[] rr = c.getReadRequests();
        assertEquals(5, rr.length);
        for (ReadItemResult r : c.getResultCollection().getReadItemResult()) {
            assertEquals(r.StartByte(), rr[r.getIndex()].getStartByte());
            assertEquals(r.DB(), rr[r.getIndex()].getDb());
        }
    }
}
