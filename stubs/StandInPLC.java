package stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in PLC: NOT a real S7 CPU. The machines here have no PLC, so this plain server answers
 * PLCDevice over ISO-on-TCP on 127.0.0.1 with the wire layout of S7-PROTOCOL.md, from the memory it
 * holds and what was written to it. Rack 0 slot 2 only; PDU 240. Start it with
 * {@code java stubs/StandInPLC.java}, or call start() and stop() in-process.
 */
public class StandInPLC {

    private static final int PDU_LENGTH = 240;

    private final int port;
    private ServerSocket server;
    private Thread acceptor;
    private final List<Socket> clients = new CopyOnWriteArrayList<>();

    private final byte[][] dataBlocks = new byte[11][1024];
    private final byte[] inputs = new byte[1024];
    private final byte[] outputs = new byte[1024];
    private final byte[] flags = new byte[1024];
    private final byte[] timers = new byte[512];
    private final byte[] counters = new byte[512];

    public StandInPLC(int port) {
        this.port = port;
    }

    public static void main(String[] args) throws Exception {
        new StandInPLC(102).start();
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
                byte[] telegram = readTpkt(in);
                byte[] pdu = Arrays.copyOfRange(telegram, (telegram[0] & 0xFF) + 1, telegram.length);
                writeTpkt(out, concat(new byte[]{0x02, (byte) 0xF0, (byte) 0x80}, answer(pdu)));
            }
        } catch (IOException e) {
            // the device went away
        } finally {
            clients.remove(client);
        }
    }

    private synchronized byte[] answer(byte[] pdu) {
        int reference = word(pdu, 4);
        int paramLength = word(pdu, 6);
        byte[] param = Arrays.copyOfRange(pdu, 10, 10 + paramLength);
        byte[] data = Arrays.copyOfRange(pdu, 10 + paramLength, 10 + paramLength + word(pdu, 8));
        if (pdu[1] == 0x01) {
            switch (param[0] & 0xFF) {
                case 0xF0:
                    byte[] granted = param.clone();
                    granted[6] = (byte) (PDU_LENGTH >> 8);
                    granted[7] = (byte) PDU_LENGTH;
                    return s7(3, reference, 0, granted, new byte[0]);
                case 0x04:
                    return readVariables(reference, param);
                case 0x05:
                    return writeVariables(reference, param, data);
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
