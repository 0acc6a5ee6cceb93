import EvviRel.ConnectResult;
import EvviRel.OperationResult.eQuality;
import EvviRel.PLCDevice;
import EvviRel.ReadRequest;
import EvviRel.ReadResult;
import EvviRel.WriteRequest;
import EvviRel.WriteResult;
import EvviRel.authentication;
import EvviRel.eRegion;
import EvviRel.ePLCType;

/**
 * Writes an INT, a REAL and an S7 string to DB1 and reads them back.
 * Arguments: user name, serial key, PLC host.
 */
public class ReadWriteExample {
    public static void main(String[] args) {
        authentication.userName = args[0];
        authentication.serialKey = args[1];
        PLCDevice device = new PLCDevice(args[2], 0, 2, ePLCType.S7_300_400_compatibel);
        ConnectResult connected = device.connect();
        if (connected.Quality() != eQuality.GOOD) {
            System.out.println(connected.Message());
            return;
        }
        WriteRequest write = new WriteRequest();
        write.setRegion(eRegion.DataBlock);
        write.setDB(1);
        write.setStartByte(0);
        write.addInt((short) 42);
        write.addReal(3.5f);
        write.addS7String("hello");
        WriteResult written = device.write(new WriteRequest[]{write})[0];
        System.out.println("write: " + written.Quality());

        ReadRequest read = new ReadRequest();
        read.setRegion(eRegion.DataBlock);
        read.setDB(1);
        read.setStartByte(0);
        read.setLen(13);
        ReadResult result = device.read(new ReadRequest[]{read})[0];
        System.out.println("read: " + result.Quality());
        if (result.Quality() == eQuality.GOOD) {
            System.out.println(result.get_INT() + " " + result.get_REAL() + " " + result.getS7String());
        }
        device.disconnect();
    }
}
