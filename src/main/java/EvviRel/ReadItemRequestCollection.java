/*
 * Collects read item requests under unique item keys and turns them into ReadRequest entries when
 * buildRequests runs. Each add validates the item and clears the built and optimized flags, so the
 * next build starts over. With optimize on and a positive PDU length, items are sorted and those
 * near an earlier request in the same region and DB are merged into it. Otherwise each item gets
 * its own request. Every item records the index of the request that covers it and is added to a
 * fresh result collection.
 */
package EvviRel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReadItemRequestCollection {

    /**
     * Lookup by item key; being a HashMap, iteration order is unspecified, and the non-optimized
     * build follows that order.
     */
    private Map<String, ReadItemRequest> itemsByKey = new HashMap<>();
    private List<ReadRequest> readRequests = new ArrayList<>();
    private ReadRequest[] readRequestArray = new ReadRequest[0];
    private ReadItemResultCollection resultCollection = new ReadItemResultCollection();
    private boolean built = false;
    private boolean optimized = false;
    /**
     * Only stored by setOptmize and read back through isOptimizeRequested; buildRequests decides
     * from its own optimize argument.
     */
    private boolean optimizeRequested = false;

    public boolean getIsOptimized() {
        return optimized;
    }

    final boolean isOptimizeRequested() {
        return optimizeRequested;
    }

    /**
     * @param optimize true to optimize the requests
     */
    public void setOptmize(boolean optimize) {
        this.optimizeRequested = optimize;
    }

    /**
     *
     * @param item the request to add
     * @return true if the requests was added
     * @throws Exception if the request is not valid
     */
    public boolean addReadItemRequest(ReadItemRequest item) throws Exception {
        // Checks run in this order and throw on the first failure, so a duplicate key is rejected
        // before quantity, start byte or region are looked at.
        if (item == null) {
            throw new Exception("No request data from parent!");
        } else if (ByteUtils.isBlank(item.getItemKey())) {
            throw new Exception("the itemkey is empty! please use a unique itemkey!");
        } else if (itemsByKey.containsKey(item.getItemKey())) {
            throw new Exception("the itemkey is already in use! please use a unique itemkey!");
        } else if (item.getQuantity() <= 0) {
            throw new Exception("It is not possible pass a Quantity less than 1!");
        } else if (item.getStartByte() < 0) {
            throw new  Exception("It is not possible pass a StartByte less than 0!");
        } else if (item.getRegion() == null) {
            throw new Exception("region is null! please use a valid region!");
        }

        try {
            // Any earlier build is now stale, so buildRequests must rebuild instead of returning
            // early.
            optimized = false;
            built = false;

            if (readRequestArray.length > 0) {
                readRequestArray = new ReadRequest[0];
            }

            itemsByKey.put(item.getItemKey(), item);

            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    final boolean isBuilt() {
        return built;
    }

    final ReadRequest[] getReadRequests() {
        return readRequests.toArray(new ReadRequest[readRequests.size()]);
    }

    final ReadItemRequest[] getItemRequests() {
        return itemsByKey.values().toArray(new ReadItemRequest[itemsByKey.size()]);
    }

    final void buildRequests(boolean optimize, int pduLength) throws Exception {

        // A completed build is reused until another item is added.
        if (built) {
            return;
        }

        readRequests.clear();
        resultCollection = new ReadItemResultCollection();

        if ((true == optimize) && pduLength > 0) {
            // With the pdu size specified, we can count the space remaining and adapting the length of the read
            int maxReadLength = pduLength - 18;
            // The sort key puts region first, then DB, then start byte; for example region code 0,
            // DB 5 and start byte 12 give 100000000000 + 5000000 + 12 = 100005000012.
            ReadItemRequest[] arr = itemsByKey.values().toArray(new ReadItemRequest[itemsByKey.values().size()]);

            // sort by region, db, startbyte
            for (int i = 0; i < arr.length; i++) {

                arr[i].sortKey = ((arr[i].getRegion().getCode() + 1) * 1000000000L * 100L)
                        + (arr[i].getDB() * 1000000L)
                        + arr[i].getStartByte();
            }
            // Arrays.sort on an object array uses the natural ordering of ReadItemRequest.
            Arrays.sort(arr);

            // Counts the requests added so far, so it always equals readRequests.size() and ci - 1
            // is the last request.
            int ci = 0;

            for (int i = 0; i < itemsByKey.values().size(); i++) {

                ReadItemRequest ri = arr[i];
                ReadRequest cr = new ReadRequest();
                cr.setBit(ri.getBit());
                cr.setDB(ri.getDB());

                if (ri.getDataType() == eDataType.BIT) {
                    // Bytes needed for quantity bits starting at the given bit, rounded up; for
                    // example 10 bits from bit 3 give 13 bits, so 13 / 8 = 1 plus 1 for the
                    // remainder, which is 2 bytes.
                    cr.setLen(((ri.getQuantity() + ri.getBit()) / 8) + (((ri.getQuantity() + ri.getBit()) % 8) > 0 ? 1 : 0));
                } else {
                    cr.setLen(getDataTypeSize(ri.getDataType()) * ri.getQuantity());
                }

                cr.setRegion(ri.getRegion());
                cr.setStartByte(ri.getStartByte());
                boolean fillTheRR = false;

                if (i > 0
                        && (readRequests.get(ci - 1).getRegion() == ri.getRegion()
                        && readRequests.get(ci - 1).getDb() == ri.getDB())) {
                    // merge into the previous request when the start byte is close enough to it
                    int previousEnd = readRequests.get(ci - 1).getStartByte() + readRequests.get(ci - 1).getLen();
                    // For example, with maxReadLength 222, a previous request at byte 0 with
                    // length 100 gives 100 - 100 = 0, so items starting up to byte 222 are merged.
                    int lastByteSpared = previousEnd - (readRequests.get(ci - 1).getLen() % maxReadLength);

                    if (ri.getStartByte() <= lastByteSpared + maxReadLength) {
                        fillTheRR = true;
                    }
                }

                if (i > 0 && fillTheRR) {
                    ReadRequest currentRequest = readRequests.get(ci - 1);

                    if (currentRequest.getStartByte() > cr.getStartByte()) {
                        currentRequest.setStartByte(cr.getStartByte());
                    }

                    // For example, a previous request at byte 0 with length 10 and a new item at
                    // byte 20 with length 4 give a full length of 24, so the request grows to
                    // length 24.
                    int fullLength = cr.getStartByte() + cr.getLen();
                    if (fullLength > (currentRequest.getStartByte() + currentRequest.getLen())) {
                        currentRequest.setLen(fullLength - currentRequest.getStartByte());
                    }
                    readRequests.set(ci - 1, currentRequest);
                } else {
                    readRequests.add(cr);
                    ci++;
                }

                // In both branches this points to the request that was just added or extended.
                ri.readRequestIndex = readRequests.size() - 1;
                itemsByKey.put(ri.getItemKey(), ri);

                resultCollection.addItem(ri);
            }

            optimized = true;
            resultCollection.setIsOptimize(true);
        } else {
            ReadItemRequest[] arr = itemsByKey.values().toArray(new ReadItemRequest[itemsByKey.values().size()]);

            // One request per item, with no sorting or merging; here BIT lengths are just quantity
            // times 1.
            for (int i = 0; i < itemsByKey.values().size(); i++) {
                ReadItemRequest ri = arr[i];
                ReadRequest cr = new ReadRequest();
                cr.setBit(ri.getBit());
                cr.setDB(ri.getDB());
                cr.setIsBit(ri.getDataType() == eDataType.BIT);
                cr.setLen(getDataTypeSize(ri.getDataType()) * ri.getQuantity());
                cr.setRegion(ri.getRegion());
                cr.setStartByte(ri.getStartByte());
                cr.setTag(ri.getTag());
                readRequests.add(cr);

                ri.readRequestIndex = readRequests.size() - 1;
                itemsByKey.put(ri.getItemKey(), ri);

                resultCollection.addItem(ri);
            }

            optimized = false;
        }

        // With a PDU length of zero or less, built stays false and every call rebuilds.
        if (pduLength > 0) {
            built = true;
        }
    }

    final ReadItemResultCollection getResultCollection() {
        return resultCollection;
    }

    /**
     * Byte width of one element of each data type; any other type counts as 1. A null type makes
     * the switch throw, which returns -1.
     */
    private static int getDataTypeSize(eDataType t) {
        try {
            switch (t) {
                case BCD:
                    return 2;
                case BIT:
                    return 1;
                case BYTE:
                    return 1;
                case INT:
                    return 2;
                case DINT:
                    return 4;
                case WORD:
                    return 2;
                case DWORD:
                    return 4;
                case REAL:
                    return 4;
                case RAWDATA:
                    return 1;
                case UNICODECHAR:
                    return 2;
                case DATETIME:
                    return 8;
                case S5TIME:
                    return 2;
                case STRING:
                    return 1;
                case S7STRING:
                    return 1;
                default:
                    return 1;
            }
        } catch (Exception ex) {
            return -1;
        }
    }
}
