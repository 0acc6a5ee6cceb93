package stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in PLC: NOT a real S7 CPU. The machines here have no PLC, so this plain server answers
 * PLCDevice over ISO-on-TCP on 127.0.0.1 with the wire layout of S7-PROTOCOL.md, from the memory it
 * holds and what was written to it. Rack 0 slot 2 only; PDU 240. It keeps a clock, a RUN/STOP
 * state (mode selector RUN-P), a diagnostic buffer, the password it was started with, and a block
 * store that downloads fill and uploads, block lists and block info read. Start it
 * with {@code java stubs/StandInPLC.java [password]}, or call start() and stop() in-process.
 */
public class StandInPLC {

    private static final int PDU_LENGTH = 240;
    private static final int DIAGNOSTIC_ENTRIES = 10;

    private final int port;
    private final String password;
    private ServerSocket server;
    private Thread acceptor;
    private final List<Socket> clients = new CopyOnWriteArrayList<>();

    /**
     * Only DB 1 to 10 exist here, each 1024 bytes from the start, and a downloaded DB never adds
     * to them; on a real CPU a DB exists only once it is downloaded, with the length of its block.
     */
    private final byte[][] dataBlocks = new byte[11][1024];
    private final byte[] inputs = new byte[1024];
    private final byte[] outputs = new byte[1024];
    private final byte[] flags = new byte[1024];
    private final byte[] timers = new byte[512];
    private final byte[] counters = new byte[512];
    private long clockOffset;
    private boolean running = true;
    private final List<byte[]> diagnostics = new ArrayList<>();
    /** Blocks by type << 16 | number: those inserted, and those downloaded but not yet inserted. */
    private final Map<Integer, byte[]> blocks = new TreeMap<>();
    private final Map<Integer, byte[]> downloaded = new TreeMap<>();
    private final Map<Integer, byte[]> uploads = new TreeMap<>();
    private int lastUploadId;

    public StandInPLC(int port, String password) {
        this.port = port;
        this.password = password;
    }

    public static void main(String[] args) throws Exception {
        new StandInPLC(102, args.length > 0 ? args[0] : "").start();
        System.out.println("Stand-in PLC listening on 127.0.0.1:102");
        Thread.currentThread().join();
    }

    public synchronized void start() throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        final ServerSocket listening = server;
        acceptor = new Thread(() -> {
            while (!listening.isClosed()) {
                try {
                    Socket client = listening.accept();
                    clients.add(client);
                    Thread worker = new Thread(() -> serve(client));
                    worker.setDaemon(true);
                    worker.start();
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public synchronized void stop() throws IOException, InterruptedException {
        server.close();
        acceptor.join();
        for (Socket client : clients) {
            client.close();
        }
        clients.clear();
    }

    private void serve(Socket client) {
        try (Socket s = client) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            byte[] request = readTpkt(in);
            if ((request[1] & 0xFF) != 0xE0) {
                return;
            }
            boolean ourCpu = false;
            for (int i = 7; i + 1 < request.length; i += 2 + request[i + 1]) {
                if ((request[i] & 0xFF) == 0xC2) {
                    ourCpu = request[i + 1 + request[i + 1]] == 2;
                }
            }
            request[1] = (byte) (ourCpu ? 0xD0 : 0x80);
            writeTpkt(out, request);
            while (ourCpu) {
                byte[] answer = answer(readPdu(in), in, out);
                if (answer != null) {
                    writePdu(out, answer);
                }
            }
        } catch (IOException e) {
            // the device went away
        } finally {
            clients.remove(client);
        }
    }

    /** The answer to a PDU, or null where the answer was already sent. */
    private synchronized byte[] answer(byte[] pdu, DataInputStream in, OutputStream out) throws IOException {
        int reference = word(pdu, 4);
        int paramLength = word(pdu, 6);
        byte[] param = Arrays.copyOfRange(pdu, 10, 10 + paramLength);
        byte[] data = Arrays.copyOfRange(pdu, 10 + paramLength, 10 + paramLength + word(pdu, 8));
        if (pdu[1] == 0x07) {
            return userData(reference, param[5] & 0x0F, param[6], data);
        }
        if (pdu[1] == 0x01) {
            switch (param[0] & 0xFF) {
                case 0xF0:
                    byte[] granted = param.clone();
                    // Always grants 240 whatever length the device asked for, where a real CPU
                    // grants the smaller of the asked length and its own.
                    granted[6] = (byte) (PDU_LENGTH >> 8);
                    granted[7] = (byte) PDU_LENGTH;
                    return s7(3, reference, 0, granted, new byte[0]);
                case 0x04:
                    return readVariables(reference, param);
                case 0x05:
                    return writeVariables(reference, param, data);
                case 0x28:
                case 0x29:
                    return control(reference, param);
                case 0x1A:
                    return download(reference, param, in, out);
                case 0x1D:
                    byte[] block = blocks.get(key(param, 10));
                    if (block == null) {
                        return s7(3, reference, 0xD209, new byte[]{0x1D}, new byte[0]);
                    }
                    uploads.put(++lastUploadId, block);
                    byte[] started = {0x1D, 0, 1, 0, 0, 0, 0, 0, 7};
                    putWord(started, 6, lastUploadId);
                    return s7(3, reference, 0, concat(started, ascii(String.format("%07d", block.length))), new byte[0]);
                case 0x1E:
                    byte[] rest = uploads.get(word(param, 6));
                    int n = Math.min(PDU_LENGTH - 18, rest.length);
                    uploads.put(word(param, 6), Arrays.copyOfRange(rest, n, rest.length));
                    byte[] piece = concat(new byte[]{0, 0, 0, (byte) 0xFB}, Arrays.copyOf(rest, n));
                    putWord(piece, 0, n);
                    return s7(3, reference, 0, new byte[]{0x1E, (byte) (n < rest.length ? 1 : 0)}, piece);
                case 0x1F:
                    uploads.remove(word(param, 6));
                    return s7(3, reference, 0, new byte[]{0x1F}, new byte[0]);
                default:
                    break;
            }
        }
        return s7(3, reference, 0x8104, new byte[]{param.length > 0 ? param[0] : 0}, new byte[0]);
    }

    private byte[] readVariables(int reference, byte[] param) {
        int count = param[1];
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (int i = 0; i < count; i++) {
            int at = 2 + 12 * i;
            int transportSize = param[at + 3];
            int elements = word(param, at + 4);
            int address = ((param[at + 9] & 0xFF) << 16) | ((param[at + 10] & 0xFF) << 8) | (param[at + 11] & 0xFF);
            byte[] memory = area(param[at + 8] & 0xFF, word(param, at + 6));
            byte[] item;
            if (memory == null) {
                item = new byte[]{0x0A, 0, 0, 0};
            } else if (transportSize == 0x01) {
                item = address / 8 < memory.length
                        ? new byte[]{(byte) 0xFF, 0x03, 0, 1, (byte) ((memory[address / 8] >> (address % 8)) & 1)}
                        : new byte[]{0x05, 0, 0, 0};
            } else {
                boolean counted = transportSize == 0x1C || transportSize == 0x1D;
                int start = counted ? address * 2 : address / 8;
                int length = counted ? elements * 2 : elements;
                if (start + length > memory.length) {
                    item = new byte[]{0x05, 0, 0, 0};
                } else {
                    item = new byte[4 + length];
                    item[0] = (byte) 0xFF;
                    item[1] = (byte) (counted ? 0x09 : 0x04);
                    putWord(item, 2, counted ? length : length * 8);
                    System.arraycopy(memory, start, item, 4, length);
                }
            }
            data.writeBytes(item);
            if (item.length % 2 == 1 && i < count - 1) {
                data.write(0);
            }
        }
        return s7(3, reference, 0, new byte[]{0x04, (byte) count}, data.toByteArray());
    }

    private byte[] writeVariables(int reference, byte[] param, byte[] data) {
        int count = param[1];
        byte[] codes = new byte[count];
        int at = 0;
        for (int i = 0; i < count; i++) {
            int item = 2 + 12 * i;
            int address = ((param[item + 9] & 0xFF) << 16) | ((param[item + 10] & 0xFF) << 8) | (param[item + 11] & 0xFF);
            byte[] memory = area(param[item + 8] & 0xFF, word(param, item + 6));
            int transportSize = data[at + 1];
            int length = transportSize == 0x04 ? word(data, at + 2) / 8 : word(data, at + 2);
            boolean bit = param[item + 3] == 0x01;
            int start = param[item + 3] == 0x1C || param[item + 3] == 0x1D ? address * 2 : address / 8;
            if (memory == null) {
                codes[i] = 0x0A;
            } else if (start + (bit ? 1 : length) > memory.length) {
                codes[i] = 0x05;
            } else {
                if (bit) {
                    int mask = 1 << (address % 8);
                    memory[start] = (byte) (data[at + 4] != 0 ? memory[start] | mask : memory[start] & ~mask);
                } else {
                    System.arraycopy(data, at + 4, memory, start, length);
                }
                codes[i] = (byte) 0xFF;
            }
            at += 4 + length + (length % 2 == 1 && i < count - 1 ? 1 : 0);
        }
        return s7(3, reference, 0, new byte[]{0x05, (byte) count}, codes);
    }

    /**
     * Download: acknowledges the 1A job, asks the device for the pieces (1B) and closes (1C). The
     * block waits for "_INSE" under the type and number of its header's bytes 5 to 7.
     */
    private byte[] download(int reference, byte[] param, DataInputStream in, OutputStream out) throws IOException {
        byte[] name = Arrays.copyOfRange(param, 8, 18);
        writePdu(out, s7(3, reference, 0, new byte[]{0x1A}, new byte[0]));
        byte[] block = new byte[0];
        boolean more = true;
        for (int job = 1; more; job++) {
            writePdu(out, s7(1, job, 0, concat(new byte[]{0x1B, 0, 1, 0, 0, 0, 0, 0}, name), new byte[0]));
            byte[] answer = readPdu(in);
            int at = 12 + word(answer, 6);
            more = answer[13] == 1;
            block = concat(block, Arrays.copyOfRange(answer, at + 4, at + 4 + word(answer, at)));
        }
        writePdu(out, s7(1, 0, 0, concat(new byte[]{0x1C, 0, 1, 0, 0, 0, 0, 0}, name), new byte[0]));
        readPdu(in);
        downloaded.put((block[5] & 0xFF) << 16 | word(block, 6), block);
        return null;
    }

    /** PLC control and PI services: start and stop ("P_PROGRAM"), insert and delete a block. */
    private byte[] control(int reference, byte[] param) {
        int at = param[0] == 0x28 ? 10 + param[9] : 6;
        String service = new String(param, at + 1, param[at], StandardCharsets.US_ASCII);
        int error = 0;
        if (service.equals("P_PROGRAM")) {
            running = param[0] == 0x28;
            // Only start and stop are ever recorded here; a real CPU also writes many other events
            // into its diagnostic buffer.
            record(running ? 0x4302 : 0x4304);
        } else if (service.equals("_INSE")) {
            byte[] block = downloaded.remove(key(param, 12));
            error = block == null ? 0xD209 : 0;
            if (block != null) {
                blocks.put(key(param, 12), block);
            }
        } else if (service.equals("_DELE")) {
            error = blocks.remove(key(param, 12)) == null ? 0xD209 : 0;
        } else {
            error = 0x8104;
        }
        return s7(3, reference, error, new byte[]{param[0]}, new byte[0]);
    }

    /** The block list of a type (3/02) or a block's info (3/03): its header and footer fields. */
    private byte[] blockInformation(int subFunction, byte[] payload) {
        int type = Integer.parseInt(new String(payload, 0, 2, StandardCharsets.US_ASCII), 16);
        if (subFunction == 2) {
            ByteArrayOutputStream list = new ByteArrayOutputStream();
            for (Map.Entry<Integer, byte[]> block : blocks.entrySet()) {
                if (block.getKey() >> 16 == type) {
                    list.writeBytes(new byte[]{(byte) (block.getKey() >> 8), (byte) (int) block.getKey(), 0x22, block.getValue()[4]});
                }
            }
            return list.toByteArray();
        }
        byte[] block = blocks.get(key(payload, 0));
        if (block == null) {
            return null;
        }
        byte[] info = new byte[6 + 36 + 36];
        info[1] = (byte) type;
        System.arraycopy(block, 0, info, 6, 36);
        int footer = 36 + word(block, 28) + word(block, 30) + word(block, 34);
        if (block.length >= footer + 25) {
            System.arraycopy(block, footer, info, 42, 25);
        }
        return info;
    }

    /** A block's key from its type (2 hex digits) and number (5 digits) in the text at the offset. */
    private static int key(byte[] text, int at) {
        return Integer.parseInt(new String(text, at, 2, StandardCharsets.US_ASCII), 16) << 16
                | Integer.parseInt(new String(text, at + 2, 5, StandardCharsets.US_ASCII));
    }

    private static byte[] ascii(String text) {
        return text.getBytes(StandardCharsets.US_ASCII);
    }

    /** Records a diagnostic event with its time stamp, newest first. */
    private void record(int eventId) {
        byte[] entry = new byte[20];
        putWord(entry, 0, eventId);
        entry[2] = 1;
        System.arraycopy(bcdTime(System.currentTimeMillis() + clockOffset), 0, entry, 12, 8);
        diagnostics.add(0, entry);
        // Keeps just the 10 newest entries, so an older event drops out once ten newer ones are
        // recorded.
        if (diagnostics.size() > DIAGNOSTIC_ENTRIES) {
            diagnostics.remove(DIAGNOSTIC_ENTRIES);
        }
    }

    /** Userdata: 4/01 system status lists, 5/01 password, 7/01 and 7/02 the clock. */
    private byte[] userData(int reference, int group, int subFunction, byte[] data) {
        byte[] payload = Arrays.copyOfRange(data, 4, 4 + word(data, 2));
        byte[] answer = null;
        int error = 0;
        if (group == 7 && subFunction == 1) {
            answer = concat(new byte[2], bcdTime(System.currentTimeMillis() + clockOffset));
        } else if (group == 7 && subFunction == 2) {
            clockOffset = fromBcdTime(payload, 2) - System.currentTimeMillis();
            answer = new byte[0];
        } else if (group == 5 && subFunction == 1) {
            answer = Arrays.equals(payload, scramble(password)) ? new byte[0] : null;
            error = answer == null ? 0xD602 : 0;
        } else if (group == 4 && subFunction == 1) {
            answer = systemStatusList(word(payload, 0), word(payload, 2));
            error = answer == null ? 0xD401 : 0;
        } else if (group == 3 && (subFunction == 2 || subFunction == 3)) {
            answer = blockInformation(subFunction, payload);
            error = answer == null ? 0xD209 : 0;
        } else {
            error = 0x8104;
        }
        byte[] param = {0, 1, 0x12, 8, 0x12, (byte) (0x80 | group), (byte) subFunction, 0, 0, 0, 0, 0};
        putWord(param, 10, error);
        byte[] answerData = answer == null ? new byte[]{0x0A, 0, 0, 0} : concat(new byte[]{(byte) 0xFF, 0x09, 0, 0}, answer);
        if (answer != null) {
            putWord(answerData, 2, answer.length);
        }
        return s7(7, reference, 0, param, answerData);
    }

    /** The list's header and entries, or null for a list this PLC does not know. */
    private byte[] systemStatusList(int id, int index) {
        List<byte[]> entries = new ArrayList<>();
        switch (id) {
            case 0x0011:
                entries.add(identity(1, 0, 0, 0, 0));
                entries.add(identity(6, 'V', 1, 0, 0));
                entries.add(identity(7, 'V', 2, 1, 0));
                break;
            case 0x001C:
                entries.add(component(1, "Stand-in PLC"));
                entries.add(component(2, "Stand-in CPU"));
                break;
            case 0x0424:
                byte[] mode = new byte[20];
                mode[3] = (byte) (running ? 0x08 : 0x03);
                entries.add(mode);
                break;
            case 0x0232:
                byte[] protection = new byte[40];
                putWord(protection, 8, 2);
                entries.add(protection);
                break;
            case 0x0019:
                entries.add(new byte[]{0, 1, 0, 0});
                entries.add(new byte[]{0, 4, (byte) (running ? 1 : 0), 0});
                entries.add(new byte[]{0, 5, (byte) (running ? 0 : 1), 0});
                break;
            case 0x00A0:
                entries.addAll(diagnostics);
                break;
            default:
                return null;
        }
        int length = id == 0x00A0 ? 20 : entries.get(0).length;
        byte[] list = new byte[8 + length * entries.size()];
        putWord(list, 0, id);
        putWord(list, 2, index);
        putWord(list, 4, length);
        putWord(list, 6, entries.size());
        for (int i = 0; i < entries.size(); i++) {
            System.arraycopy(entries.get(i), 0, list, 8 + i * length, length);
        }
        return list;
    }

    /** An SZL 0011 entry: index, order number, module type, and 'V' major minor patch. */
    private static byte[] identity(int index, int v, int major, int minor, int patch) {
        byte[] entry = new byte[28];
        putWord(entry, 0, index);
        System.arraycopy(String.format("%-20s", "STANDIN-0000-PLC").getBytes(StandardCharsets.US_ASCII), 0, entry, 2, 20);
        entry[24] = (byte) v;
        entry[25] = (byte) major;
        entry[26] = (byte) minor;
        entry[27] = (byte) patch;
        return entry;
    }

    /** An SZL 001C entry: index and 32 bytes of 00-padded text. */
    private static byte[] component(int index, String text) {
        byte[] entry = new byte[34];
        putWord(entry, 0, index);
        byte[] ascii = text.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(ascii, 0, entry, 2, ascii.length);
        return entry;
    }

    /** The 8 BCD bytes of DATE_AND_TIME, weekday 1 = Sunday. */
    private static byte[] bcdTime(long millis) {
        LocalDateTime t = LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault());
        int ms = t.getNano() / 1_000_000;
        return new byte[]{bcd(t.getYear() % 100), bcd(t.getMonthValue()), bcd(t.getDayOfMonth()), bcd(t.getHour()),
                bcd(t.getMinute()), bcd(t.getSecond()), bcd(ms / 10), (byte) ((ms % 10) << 4 | (t.getDayOfWeek().getValue() % 7 + 1))};
    }

    private static long fromBcdTime(byte[] b, int at) {
        int year = unbcd(b[at]);
        LocalDateTime t = LocalDateTime.of(year < 90 ? 2000 + year : 1900 + year, unbcd(b[at + 1]), unbcd(b[at + 2]),
                unbcd(b[at + 3]), unbcd(b[at + 4]), unbcd(b[at + 5]), (unbcd(b[at + 6]) * 10 + ((b[at + 7] >> 4) & 0x0F)) * 1_000_000);
        return t.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    private static byte bcd(int value) {
        return (byte) ((value / 10) << 4 | value % 10);
    }

    private static int unbcd(byte b) {
        return ((b >> 4) & 0x0F) * 10 + (b & 0x0F);
    }

    /** The password as S7 sends it: blank-padded to 8, each byte XOR 0x55, then chained. */
    private static byte[] scramble(String text) {
        byte[] scrambled = new byte[8];
        for (int i = 0; i < 8; i++) {
            scrambled[i] = (byte) ((i < text.length() ? text.charAt(i) : ' ') ^ 0x55);
        }
        for (int i = 2; i < 8; i++) {
            scrambled[i] ^= scrambled[i - 2];
        }
        return scrambled;
    }

    /** The memory an area code and DB number name, or null for none. */
    private byte[] area(int areaCode, int db) {
        switch (areaCode) {
            case 0x81:
                return inputs;
            case 0x82:
                return outputs;
            case 0x83:
                return flags;
            case 0x84:
            case 0x85:
                return db >= 1 && db <= 10 ? dataBlocks[db] : null;
            case 0x1C:
            case 0x1E:
                return counters;
            case 0x1D:
            case 0x1F:
                return timers;
            default:
                return null;
        }
    }

    private static byte[] s7(int rr, int reference, int error, byte[] param, byte[] data) {
        int header = rr == 2 || rr == 3 ? 12 : 10;
        byte[] pdu = new byte[header + param.length + data.length];
        pdu[0] = 0x32;
        pdu[1] = (byte) rr;
        putWord(pdu, 4, reference);
        putWord(pdu, 6, param.length);
        putWord(pdu, 8, data.length);
        if (header == 12) {
            putWord(pdu, 10, error);
        }
        System.arraycopy(param, 0, pdu, header, param.length);
        System.arraycopy(data, 0, pdu, header + param.length, data.length);
        return pdu;
    }

    /** The S7 PDU of the next telegram. */
    private static byte[] readPdu(DataInputStream in) throws IOException {
        byte[] telegram = readTpkt(in);
        return Arrays.copyOfRange(telegram, (telegram[0] & 0xFF) + 1, telegram.length);
    }

    private static void writePdu(OutputStream out, byte[] pdu) throws IOException {
        writeTpkt(out, concat(new byte[]{0x02, (byte) 0xF0, (byte) 0x80}, pdu));
    }

    private static byte[] readTpkt(DataInputStream in) throws IOException {
        byte[] header = new byte[4];
        in.readFully(header);
        byte[] body = new byte[word(header, 2) - 4];
        in.readFully(body);
        return body;
    }

    private static void writeTpkt(OutputStream out, byte[] body) throws IOException {
        byte[] telegram = concat(new byte[]{0x03, 0, 0, 0}, body);
        putWord(telegram, 2, telegram.length);
        out.write(telegram);
        out.flush();
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] all = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    private static int word(byte[] b, int at) {
        return ((b[at] & 0xFF) << 8) | (b[at + 1] & 0xFF);
    }

    private static void putWord(byte[] b, int at, int value) {
        b[at] = (byte) (value >> 8);
        b[at + 1] = (byte) value;
    }
}
