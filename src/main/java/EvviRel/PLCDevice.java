package EvviRel;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

/**
 * Talks to one S7 PLC over ISO-on-TCP (port 102): TPKT, COTP and the S7 protocol.
 */
public class PLCDevice {

    private static final int PORT = 102;
    private static final int TIMEOUT_MS = 5000;

    private final String ipAddress;
    private final int rack;
    private final int slot;
    private final ePLCType plcType;

    private Socket socket;
    private DataInputStream in;
    private OutputStream out;
    private int pduLength;
    private int pduReference;
    private ConnectionStateChangeNotifier stateNotifier;

    public PLCDevice(String ipAddress, int rack, int slot, ePLCType plcType) {
        this.ipAddress = ipAddress;
        this.rack = rack;
        this.slot = slot;
        this.plcType = plcType;
    }

    /**
     * Checks the licence, then opens the connection. A refused licence opens nothing.
     */
    public ConnectResult connect() {
        if (!ByteUtils.LicenceCheck.checkLicence()) {
            ConnectResult result = new ConnectResult();
            result.setQualityFromCode("-11043");
            result.setMessage(ByteUtils.LicenceCheck.describeLicence());
            return result;
        }
        return open();
    }

    /**
     * Connects on its own thread and hands the result to the notifier.
     */
    public void connect(final ConnectCallbackNotifier notifier) {
        new Thread(() -> notifier.notifyConnectCallback(connect())).start();
    }

    public void setConnectionStateChangeNotifier(ConnectionStateChangeNotifier notifier) {
        this.stateNotifier = notifier;
    }

    /**
     * Opens TCP, the COTP connection and the S7 communication, and keeps the PDU length granted.
     * connect() calls it once the licence check has passed.
     */
    synchronized ConnectResult open() {
        ConnectResult result = new ConnectResult();
        drop();
        try {
            socket = new Socket();
            socket.connect(new InetSocketAddress(ipAddress, PORT), TIMEOUT_MS);
            socket.setSoTimeout(TIMEOUT_MS);
            in = new DataInputStream(socket.getInputStream());
            out = socket.getOutputStream();
        } catch (IOException e) {
            drop();
            result.setInnerException(e);
            result.setQualityFromCode("-11026");
            return result;
        }
        try {
            sendTpkt(new byte[]{0x11, (byte) 0xE0, 0, 0, 0, 1, 0, (byte) 0xC0, 1, 0x0A,
                    (byte) 0xC1, 2, 1, 0, (byte) 0xC2, 2, 1, (byte) (rack * 32 + slot)});
            byte[] confirm = receiveTpkt();
            if ((confirm[1] & 0xFF) != 0xD0) {
                drop();
                result.setQualityFromCode("194");
                return result;
            }
            PlcPacket answer = exchange(1, new byte[]{(byte) 0xF0, 0, 0, 1, 0, 1, 3, (byte) 0xC0}, new byte[0]);
            if (answer.errorCode != 0) {
                drop();
                result.setQualityFromCode(String.valueOf(answer.errorCode));
                return result;
            }
            pduLength = ByteUtils.readWord(answer.payload, 6);
        } catch (IOException e) {
            drop();
            result.setInnerException(e);
            result.setQualityFromCode(e instanceof SocketTimeoutException ? "-1025" : "-11026");
            return result;
        }
        result.setConnected(true);
        result.setQualityFromCode("0");
        notifyStateChange();
        return result;
    }

    public synchronized void disconnect() {
        if (socket != null) {
            drop();
            notifyStateChange();
        }
    }

    /**
     * One ReadResult per request. A read longer than PDU - 18 bytes takes several telegrams.
     */
    public synchronized ReadResult[] read(ReadRequest[] requests) {
        if (requests == null) {
            ReadResult result = new ReadResult();
            result.setQualityFromCode("-11028");
            return new ReadResult[]{result};
        }
        ReadResult[] results = new ReadResult[requests.length];
        for (int i = 0; i < requests.length; i++) {
            ReadRequest request = requests[i];
            ReadResult result = new ReadResult();
            result.setRegion(request.getRegion());
            result.setDB(request.getDb());
            result.setStartByte(request.getStartByte());
            result.setLen(request.getLen());
            result.setBit(request.getBit());
            result.setTag(request.getTag());
            results[i] = result;
            if (!isConnected()) {
                result.setQualityFromCode("-11033");
                continue;
            }
            try {
                readOne(request, result);
            } catch (IOException e) {
                lost(e, result);
            }
        }
        return results;
    }

    private void readOne(ReadRequest request, ReadResult result) throws IOException {
        int length = request.isBit() ? (request.getBit() + request.getLen() + 7) / 8 : request.getLen();
        byte[] buffer = new byte[length];
        for (int done = 0; done < length; ) {
            int n = Math.min(pduLength - 18, length - done);
            byte[] item = rangeItem(request.getRegion(), request.getDb(), request.getStartByte(), done, n);
            PlcPacket answer = exchange(1, concat(new byte[]{(byte) RequestType.ReadWrite.getCode(), 0x01}, item), new byte[0]);
            int code = answer.errorCode != 0 ? answer.errorCode : returnCode(answer.payload[2]);
            if (code != 0) {
                result.setQualityFromCode(String.valueOf(code));
                return;
            }
            int received = answer.payload[3] == 0x04 ? ByteUtils.readWord(answer.payload, 4) / 8 : ByteUtils.readWord(answer.payload, 4);
            System.arraycopy(answer.payload, 6, buffer, done, Math.min(n, received));
            done += n;
        }
        if (request.isBit()) {
            result.setIsBit(true);
            result.setBufferBits(bits(buffer, request.getBit(), request.getLen()));
        } else {
            result.setBuffer(buffer);
        }
        result.setQualityFromCode("0");
    }

    /**
     * One WriteResult per request: its bytes, or in bit mode one bit item per bit from getBit() on.
     * More than PDU - 28 bytes take several telegrams.
     */
    public synchronized WriteResult[] write(WriteRequest[] requests) {
        if (requests == null) {
            WriteResult result = new WriteResult();
            result.setQualityFromCode("-11028");
            return new WriteResult[]{result};
        }
        WriteResult[] results = new WriteResult[requests.length];
        for (int i = 0; i < requests.length; i++) {
            WriteRequest request = requests[i];
            WriteResult result = new WriteResult();
            result.setRegion(request.getRegion());
            result.setDB(request.getDB());
            result.setStartByte(request.getStartByte());
            result.setTag(request.getTag());
            results[i] = result;
            if (!isConnected()) {
                result.setQualityFromCode("-11033");
                continue;
            }
            try {
                int code = 0;
                if (request.isBitMode()) {
                    result.setBit(request.getBit());
                    boolean[] bits = request.getBits();
                    for (int b = 0; b < bits.length && code == 0; b++) {
                        int address = request.getStartByte() * 8 + request.getBit() + b;
                        code = writeItem(item(0x01, 1, request.getRegion(), request.getDB(), address),
                                new byte[]{0, 0x03, 0, 1, (byte) (bits[b] ? 1 : 0)});
                    }
                } else {
                    byte[] buffer = request.getBuffer();
                    for (int done = 0; done < buffer.length && code == 0; ) {
                        int n = Math.min(pduLength - 28, buffer.length - done);
                        byte[] data = new byte[4 + n];
                        data[1] = 0x04;
                        ByteUtils.writeWord(data, 2, n * 8);
                        System.arraycopy(buffer, done, data, 4, n);
                        code = writeItem(rangeItem(request.getRegion(), request.getDB(), request.getStartByte(), done, n), data);
                        done += n;
                    }
                }
                result.setQualityFromCode(String.valueOf(code));
            } catch (IOException e) {
                lost(e, result);
            }
        }
        return results;
    }

    private int writeItem(byte[] item, byte[] data) throws IOException {
        PlcPacket answer = exchange(1, concat(new byte[]{0x05, 0x01}, item), data);
        return answer.errorCode != 0 ? answer.errorCode : returnCode(answer.payload[2]);
    }

    /**
     * Reads the items of the collection, optimized when it asks for that, and fills each item's
     * result from the read that covers it.
     */
    public ReadItemResultCollection readData(ReadItemRequestCollection items) {
        if (items == null) {
            ReadItemResultCollection collection = new ReadItemResultCollection();
            collection.setQualityFromCode("-11028");
            return collection;
        }
        try {
            items.buildRequests(items.isOptimizeRequested(), pduLength);
        } catch (Exception e) {
            ReadItemResultCollection collection = items.getResultCollection();
            collection.setInnerException(e);
            collection.setQualityFromCode("-11046");
            return collection;
        }
        ReadResult[] reads = read(items.getReadRequests());
        ReadItemResultCollection collection = items.getResultCollection();
        OperationResult first = null;
        for (ReadItemResult item : collection.getResults().values()) {
            ReadResult read = reads[item.getIndex()];
            copyQuality(read, item);
            if (first == null && !read.isWorked()) {
                first = read;
            }
            if (!read.isWorked()) {
                continue;
            }
            int offset = item.StartByte() - read.StartByte();
            if (read.IsBit()) {
                item.setBufferBool(read.Bufferbool());
            } else if (item.IsBit()) {
                item.setBufferBool(bits(read.Buffer(), offset * 8 + item.Bit(), item.Quantity()));
            } else {
                item.setBuffer(Arrays.copyOfRange(read.Buffer(), offset, offset + item.Len()));
            }
        }
        if (first == null) {
            collection.setQualityFromCode("0");
        } else {
            copyQuality(first, collection);
        }
        return collection;
    }

    /** Reads the PLC's clock (userdata 7/01). */
    public PLCClockTimeResult getPLCClockTime() {
        PLCClockTimeResult result = new PLCClockTimeResult();
        byte[] payload = userData(7, 1, new byte[0], result);
        if (payload != null) {
            result.clockTime = ByteUtils.readBcdDate(2, payload);
        }
        return result;
    }

    /** Sets the PLC's clock (userdata 7/02). */
    public OperationResult setPLCClockTime(Calendar time) {
        OperationResult result = new OperationResult();
        userData(7, 2, ByteUtils.encodeDate(time, 0), result);
        return result;
    }

    public OperationResult PLCStart() {
        byte[] param = concat(new byte[]{(byte) RequestType.StartPLC.getCode(), 0, 0, 0, 0, 0, 0, (byte) 0xFD, 0, 0, 9},
                ascii("P_PROGRAM"));
        OperationResult result = new OperationResult();
        job(param, new byte[0], result);
        return result;
    }

    public OperationResult PLCStop() {
        byte[] param = concat(new byte[]{(byte) RequestType.StopPLC.getCode(), 0, 0, 0, 0, 0, 9},
                ascii("P_PROGRAM"));
        OperationResult result = new OperationResult();
        job(param, new byte[0], result);
        return result;
    }

    /**
     * Reads a system status list (userdata 4/01): the raw payload and one entry per list entry.
     */
    public SystemStatusListResult readSystemStatusList(int szlId, int szlIndex) {
        SystemStatusListResult result = new SystemStatusListResult();
        byte[] request = new byte[4];
        ByteUtils.writeWord(request, 0, szlId);
        ByteUtils.writeWord(request, 2, szlIndex);
        byte[] payload = userData(4, 1, request, result);
        if (payload != null) {
            result.setRawDataBuffer(payload);
            result.setItemIndex(ByteUtils.readWord(payload, 2));
            int length = ByteUtils.readWord(payload, 4);
            for (int i = 0; i < ByteUtils.readWord(payload, 6); i++) {
                SystemStatusListItemEntry entry = new SystemStatusListItemEntry(length);
                System.arraycopy(payload, 8 + i * length, entry.getBuffer(), 0, length);
                result.addItemEntry(entry);
            }
        }
        return result;
    }

    /** The mode selector from SZL 0232 index 0004 and the CPU state from SZL 0424. */
    public CPUModeInfoResult getCPUModeInfo() {
        CPUModeInfoResult result = new CPUModeInfoResult();
        SystemStatusListResult protection = readSystemStatusList(0x0232, 0x0004);
        SystemStatusListResult state = protection.isWorked() ? readSystemStatusList(0x0424, 0) : protection;
        copyQuality(state, result);
        if (state.isWorked()) {
            int selector = ByteUtils.readWord(protection.getSZLItemEntrys().get(0).getBuffer(), 8);
            for (CPUModeInfoResult.eCPUModeInfo mode : CPUModeInfoResult.eCPUModeInfo.values()) {
                if (mode.getValue() == selector) {
                    result.setCPUModeInfo(mode);
                }
            }
            int running = state.getSZLItemEntrys().get(0).getBuffer()[3] & 0x0F;
            result.setCPUStateInfo(running == 8 ? CPUModeInfoResult.eCPUStateInfo.RUN
                    : running >= 1 && running <= 4 ? CPUModeInfoResult.eCPUStateInfo.STOP
                    : running >= 5 && running <= 7 ? CPUModeInfoResult.eCPUStateInfo.STARTUP
                    : CPUModeInfoResult.eCPUStateInfo.undefinend);
        }
        return result;
    }

    /** The LEDs from SZL 0019, one sLEDInfo per entry. */
    public LEDInfoResult getLEDInfo() {
        SystemStatusListResult list = readSystemStatusList(0x0019, 0);
        if (!list.isWorked()) {
            LEDInfoResult result = new LEDInfoResult();
            copyQuality(list, result);
            return result;
        }
        LEDInfoResult result = new LEDInfoResult(list.getSZLItemEntrys().size());
        copyQuality(list, result);
        for (int i = 0; i < result.LEDInfo().length; i++) {
            byte[] entry = list.getSZLItemEntrys().get(i).getBuffer();
            LEDInfoResult.sLEDInfo led = result.LEDInfo()[i];
            for (LEDInfoResult.eLEDIdentifier identifier : LEDInfoResult.eLEDIdentifier.values()) {
                if (identifier.getvalue() == ByteUtils.toUnsigned(entry[1])) {
                    led.identifier = identifier;
                }
            }
            led.state = entry[2] == 1;
            for (LEDInfoResult.eLEDFlashing flashing : LEDInfoResult.eLEDFlashing.values()) {
                if (flashing.getvalue() == entry[3]) {
                    led.flashing = flashing;
                }
            }
        }
        return result;
    }

    /** Order number and versions from SZL 0011, the PLC's name from SZL 001C. */
    public BasicInfoResult getBasicInfo() {
        BasicInfoResult result = new BasicInfoResult();
        SystemStatusListResult identification = readSystemStatusList(0x0011, 0);
        SystemStatusListResult components = identification.isWorked() ? readSystemStatusList(0x001C, 0) : identification;
        copyQuality(components, result);
        if (!components.isWorked()) {
            return result;
        }
        for (SystemStatusListItemEntry item : identification.getSZLItemEntrys()) {
            byte[] entry = item.getBuffer();
            String version = "V" + entry[25] + "." + entry[26] + "." + entry[27];
            switch (ByteUtils.readWord(entry, 0)) {
                case 1:
                    result.setOrderNumber(text(entry, 2, 20));
                    break;
                case 6:
                    result.setModuleVersion(version);
                    break;
                case 7:
                    result.setFirmwareVersion(version);
                    break;
                default:
                    break;
            }
        }
        for (SystemStatusListItemEntry item : components.getSZLItemEntrys()) {
            if (ByteUtils.readWord(item.getBuffer(), 0) == 1) {
                result.setName(text(item.getBuffer(), 2, 32));
            }
        }
        return result;
    }

    /** The diagnostic buffer from SZL 00A0, newest first. */
    public DiagnosticInfoResult getDiagnosticInfo() {
        DiagnosticInfoResult result = new DiagnosticInfoResult();
        SystemStatusListResult list = readSystemStatusList(0x00A0, 0);
        copyQuality(list, result);
        ArrayList<DiagnosticInfoEntry> entries = new ArrayList<DiagnosticInfoEntry>();
        for (SystemStatusListItemEntry item : list.getSZLItemEntrys()) {
            byte[] entry = item.getBuffer();
            entries.add(new DiagnosticInfoEntry(ByteUtils.readWord(entry, 0), ByteUtils.readBcdDate(12, entry).getTime()));
        }
        result.setDiagnosticInfoEntries(entries);
        return result;
    }

    /** Sends the password, scrambled (userdata 5/01). */
    public OperationResult sendPassword(String password) {
        OperationResult result = new OperationResult();
        try {
            userData(5, 1, ByteUtils.encodePassword(password), result);
        } catch (UnsupportedEncodingException e) {
            result.setInnerException(e);
            result.setQualityFromCode("-11046");
        }
        return result;
    }

    /** The blocks of a type that the PLC holds (userdata 3/02). */
    public BlockListResult getBlockList(eBlockType type) {
        BlockListResult result = new BlockListResult();
        byte[] payload = userData(3, 2, ascii(typeChars(type)), result);
        for (int at = 0; payload != null && at + 4 <= payload.length; at += 4) {
            BlockListEntry entry = new BlockListEntry();
            entry.setBlockType(type);
            entry.setBlockNumber(ByteUtils.readWord(payload, at));
            result.blockList.add(entry);
        }
        return result;
    }

    /** The block's load-memory length, from its block info (userdata 3/03). */
    public BlockListLengthResult getBlockLength(eBlockType type, int number) {
        BlockListLengthResult result = new BlockListLengthResult();
        result.setBlockType(type);
        result.setBlockNumber(number);
        byte[] payload = userData(3, 3, ascii(typeChars(type) + String.format("%05d", number) + "A"), result);
        if (payload != null) {
            result.setBlockLength((int) ByteUtils.readDWord(payload, 6 + 8));
        }
        return result;
    }

    /** Uploads a block: its bytes and the MC7 information read from them. */
    public synchronized ReadPLCBlockResult readPLCBlock(eBlockType type, int number) {
        ReadPLCBlockResult result = new ReadPLCBlockResult();
        PlcPacket start = job(concat(new byte[]{0x1D, 0, 0, 0, 0, 0, 0, 0}, fileName(type, number, 'A')), new byte[0], result);
        if (start == null || !result.isWorked()) {
            return result;
        }
        byte[] id = Arrays.copyOfRange(start.payload, 4, 8);
        byte[] buffer = new byte[0];
        boolean more = true;
        while (more) {
            PlcPacket piece = job(concat(new byte[]{0x1E, 0, 0, 0}, id), new byte[0], result);
            if (piece == null || !result.isWorked()) {
                return result;
            }
            more = piece.payload[1] == 1;
            buffer = concat(buffer, Arrays.copyOfRange(piece.payload, 6, 6 + ByteUtils.readWord(piece.payload, 2)));
        }
        if (job(concat(new byte[]{0x1F, 0, 0, 0}, id), new byte[0], result) != null && result.isWorked()) {
            result.buffer = buffer;
            result.blockInfo = new MC7BlockInfo(buffer);
        }
        return result;
    }

    /**
     * Downloads a block: the PLC asks for its pieces (1B) and closes (1C); then the block is
     * inserted ("_INSE") and only then listed.
     */
    public synchronized OperationResult writePLCBlock(WritePLCBlockRequest request) {
        OperationResult result = new OperationResult();
        byte[] buffer = request.getBuffer();
        byte[] name = fileName(request.getRequestedBlockType(), request.getBlocknumber(), 'P');
        byte[] lengths = ascii(String.format("1%06d%06d", buffer.length, ByteUtils.readWord(buffer, 34)));
        PlcPacket start = job(concat(concat(new byte[]{0x1A, 0, 1, 0, 0, 0, 0, 0}, name), concat(new byte[]{0x0D}, lengths)), new byte[0], result);
        if (start == null || !result.isWorked() || !sendBlock(buffer, result)) {
            return result;
        }
        return insertOrDelete(request.getRequestedBlockType(), request.getBlocknumber(), 'P', "_INSE");
    }

    /** Answers the PLC's 1B jobs with the block's pieces and its 1C job; false when that failed. */
    private boolean sendBlock(byte[] buffer, OperationResult result) {
        try {
            for (int done = 0; done < buffer.length; ) {
                PlcPacket ask = receive();
                int n = Math.min(pduLength - 18, buffer.length - done);
                byte[] data = concat(new byte[]{0, 0, 0, (byte) 0xFB}, Arrays.copyOfRange(buffer, done, done + n));
                ByteUtils.writeWord(data, 0, n);
                done += n;
                send(3, ask.sequence, 0, new byte[]{0x1B, (byte) (done < buffer.length ? 1 : 0)}, data);
            }
            PlcPacket close = receive();
            send(3, close.sequence, 0, new byte[]{0x1C}, new byte[0]);
            return true;
        } catch (IOException e) {
            lost(e, result);
            return false;
        }
    }

    public OperationResult deleteBlock(eBlockType type, int number) {
        return insertOrDelete(type, number, 'B', "_DELE");
    }

    /** The PI service "_INSE" or "_DELE" for one block. */
    private OperationResult insertOrDelete(eBlockType type, int number, char kind, String service) {
        OperationResult result = new OperationResult();
        byte[] block = ascii(typeChars(type) + String.format("%05d", number) + kind);
        byte[] param = concat(concat(new byte[]{0x28, 0, 0, 0, 0, 0, 0, (byte) 0xFD, 0, 0x0A, 1, 0}, block),
                concat(new byte[]{5}, ascii(service)));
        job(param, new byte[0], result);
        return result;
    }

    /** The block type as two hex digits, e.g. "0A" for a DB. */
    private static String typeChars(eBlockType type) {
        return String.format("%02X", eBlockType.toCode(type));
    }

    /** The file name of a block: its length, '_', type, number and the kind ('A' or 'P'). */
    private static byte[] fileName(eBlockType type, int number, char kind) {
        return concat(new byte[]{9}, ascii("_" + typeChars(type) + String.format("%05d", number) + kind));
    }

    private static byte[] ascii(String text) {
        return text.getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * Sends a job (rr 01) and sets the result's quality from the answer's error; returns the answer,
     * or null when there was none.
     */
    private synchronized PlcPacket job(byte[] param, byte[] data, OperationResult result) {
        if (!isConnected()) {
            result.setQualityFromCode("-11033");
            return null;
        }
        try {
            PlcPacket answer = exchange(1, param, data);
            result.setQualityFromCode(String.valueOf(answer.errorCode));
            return answer;
        } catch (IOException e) {
            lost(e, result);
            return null;
        }
    }

    /**
     * Sends a userdata request of the group and subfunction; returns the answer's payload, or null
     * with the result's quality set to the failure.
     */
    private synchronized byte[] userData(int group, int subFunction, byte[] payload, OperationResult result) {
        if (!isConnected()) {
            result.setQualityFromCode("-11033");
            return null;
        }
        byte[] data = payload.length == 0 ? new byte[]{0x0A, 0, 0, 0} : concat(new byte[]{(byte) 0xFF, 0x09, 0, 0}, payload);
        ByteUtils.writeWord(data, 2, payload.length);
        try {
            PlcPacket answer = exchange(7, new byte[]{0, 1, 0x12, 4, 0x11, (byte) (0x40 | group), (byte) subFunction, 0}, data);
            result.setQualityFromCode(String.valueOf(answer.errorCode));
            return answer.errorCode == 0 ? Arrays.copyOfRange(answer.payload, 16, answer.payload.length) : null;
        } catch (IOException e) {
            lost(e, result);
            return null;
        }
    }

    private static void copyQuality(OperationResult from, OperationResult to) {
        to.setQuality(from.Quality());
        to.setMessage(from.Message());
        to.setWorked(from.isWorked());
        to.setInnerException(from.InnerException());
    }

    /** ASCII text of a fixed field, without its 00 or blank padding. */
    private static String text(byte[] buffer, int offset, int length) {
        return new String(buffer, offset, length, StandardCharsets.US_ASCII).replace("\0", "").trim();
    }

    private boolean isConnected() {
        return socket != null;
    }

    /**
     * The item for n bytes from done on: timers and counters are counted in 2-byte elements from
     * the start element, other areas in bytes.
     */
    private byte[] rangeItem(eRegion region, int db, int startByte, int done, int n) {
        if (region == eRegion.Timer || region == eRegion.Counter) {
            return item(region == eRegion.Timer ? 0x1D : 0x1C, (n + 1) / 2, region, 0, startByte + done / 2);
        }
        return item(0x02, n, region, db, (startByte + done) * 8);
    }

    /** A 12-byte S7 address item; the DB number counts only in data blocks. */
    private byte[] item(int transportSize, int count, eRegion region, int db, int address) {
        byte[] item = {0x12, 0x0A, 0x10, (byte) transportSize, 0, 0, 0, 0,
                (byte) ByteUtils.getAreaCode(region, plcType), (byte) (address >> 16), (byte) (address >> 8), (byte) address};
        ByteUtils.writeWord(item, 4, count);
        if (region == eRegion.DataBlock || region == eRegion.Instance_DataBlock) {
            ByteUtils.writeWord(item, 6, db);
        }
        return item;
    }

    private static int returnCode(byte code) {
        return code == (byte) 0xFF ? 0 : ByteUtils.toUnsigned(code);
    }

    private static boolean[] bits(byte[] buffer, int firstBit, int count) {
        boolean[] bits = new boolean[count];
        for (int i = 0; i < count; i++) {
            bits[i] = ByteUtils.isBitSet(buffer[(firstBit + i) / 8], (byte) ((firstBit + i) % 8));
        }
        return bits;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] all = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    /** Sends an S7 job (rr 01) or userdata (rr 07) and returns the PLC's answer. */
    private PlcPacket exchange(int rr, byte[] param, byte[] data) throws IOException {
        pduReference = (pduReference + 1) & 0xFFFF;
        send(rr, pduReference, 0, param, data);
        return receive();
    }

    /** Sends one S7 PDU; an ack-data (rr 03) carries the error word. */
    private void send(int rr, int reference, int error, byte[] param, byte[] data) throws IOException {
        int header = rr == 3 ? 12 : 10;
        byte[] pdu = new byte[header + param.length + data.length];
        pdu[0] = 0x32;
        pdu[1] = (byte) rr;
        ByteUtils.writeWord(pdu, 4, reference);
        ByteUtils.writeWord(pdu, 6, param.length);
        ByteUtils.writeWord(pdu, 8, data.length);
        if (rr == 3) {
            ByteUtils.writeWord(pdu, 10, error);
        }
        System.arraycopy(param, 0, pdu, header, param.length);
        System.arraycopy(data, 0, pdu, header + param.length, data.length);
        sendTpkt(concat(new byte[]{0x02, (byte) 0xF0, (byte) 0x80}, pdu));
    }

    /**
     * Receives one S7 PDU: sequence = PDU reference, errorCode = the header's error (for userdata
     * the parameter's), payload = parameter and data.
     */
    private PlcPacket receive() throws IOException {
        byte[] telegram = receiveTpkt();
        int s = ByteUtils.toUnsigned(telegram[0]) + 1;
        int rr = telegram[s + 1];
        int header = rr == 2 || rr == 3 ? 12 : 10;
        int paramLength = ByteUtils.readWord(telegram, s + 6);
        PlcPacket packet = new PlcPacket();
        packet.sequence = ByteUtils.readWord(telegram, s + 4);
        if (header == 12) {
            packet.errorCode = ByteUtils.readWord(telegram, s + 10);
        }
        packet.payload = Arrays.copyOfRange(telegram, s + header, s + header + paramLength + ByteUtils.readWord(telegram, s + 8));
        if (rr == 7 && paramLength >= 12) {
            packet.errorCode = ByteUtils.readWord(packet.payload, 10);
        }
        return packet;
    }

    private void sendTpkt(byte[] body) throws IOException {
        byte[] tpkt = new byte[4 + body.length];
        tpkt[0] = 0x03;
        ByteUtils.writeWord(tpkt, 2, tpkt.length);
        System.arraycopy(body, 0, tpkt, 4, body.length);
        out.write(tpkt);
        out.flush();
    }

    /** The telegram after its 4-byte TPKT header. */
    private byte[] receiveTpkt() throws IOException {
        byte[] header = new byte[4];
        in.readFully(header);
        byte[] body = new byte[ByteUtils.readWord(header, 2) - 4];
        in.readFully(body);
        return body;
    }

    /** The connection broke or the PLC did not answer in time: close it and tell the listener. */
    private void lost(IOException e, OperationResult result) {
        drop();
        notifyStateChange();
        result.setInnerException(e);
        result.setQualityFromCode(e instanceof SocketTimeoutException ? "-1025" : "-11033");
    }

    private void drop() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                // closing anyway
            }
            socket = null;
        }
    }

    private void notifyStateChange() {
        if (stateNotifier != null) {
            stateNotifier.notifyConnectionStateChange();
        }
    }
}
