package EvviRel;

import java.nio.charset.Charset;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Parses an MC7 block from raw bytes. The constructor never throws: failures leave isValid false
 * and store the exception in innerException.
 */
public class MC7BlockInfo {

    private int interfaceLength = 0;
    private int dataLength = 0;
    private int localDataLength = 0;
    private int codeLength = 0;

    public int getInterfaceLength() {
        return interfaceLength;
    }

    public int getDataLength() {
        return dataLength;
    }

    public int getCodeLength() {
        return codeLength;
    }

    private boolean isValid = false;
    public boolean getIsValid(){
        return isValid;
    }

    /**
     * Stays null for null or empty input and is set only when parsing threw.
     */
    private Exception innerException = null;
    public Exception getInnerException(){
        return innerException;
    }

    public class BlockHeader{
        private eBlockLanguage blockLanguage = eBlockLanguage.undefined;
        public eBlockLanguage getBlockLanguage() {
            return blockLanguage;
        }

        private String blockVersion = "";
        public String getBlockVersion() {
            return blockVersion;
        }

        private eBlockType blockType = eBlockType.undefiniend;
        public eBlockType getBlockType() {
            return blockType;
        }

        private int blockNumber = 0;
        public int getBlockNumber() {
            return blockNumber;
        }

        private int absoluteLength = 0;
        public int getAbsoluteLength() {
            return absoluteLength;
        }

        private Date lastChangeCodeDate = new Date();
        public Date getLastChangeCodeDate() {
            return lastChangeCodeDate;
        }

        private Date lastChangeInterfaceDate = new Date();
        public Date getLastChangeInterfaceDate() {
            return lastChangeInterfaceDate;
        }

        private boolean knowHowProtected = false;
        public boolean getAtribut_KnowHowProtected(){
            return knowHowProtected;
        }

        private boolean writeProtected = false;
        public boolean setAtribut_WriteProtected(){
            return writeProtected;
        }

        private boolean unlinked = false;
        public boolean setAtribut_Unlinked(){
            return unlinked;
        }

        /**
         * Reads fixed offsets up to byte 33. An index error on short input is caught by the
         * MC7BlockInfo constructor.
         */
        BlockHeader(byte[] data)
        {
            // Byte.toString is signed, so bytes of 0x80 and above give negative text.
            blockVersion = Byte.toString(data[2]);
            try{
                // If the lookup throws, the language keeps its undefined default.
                blockLanguage = eBlockLanguage.fromCode(ByteUtils.toUnsigned(data[4]));
            }
            catch(Exception e)
            {}

            try{
                // Likewise, the type stays undefiniend and is then never treated as a DB.
                blockType = eBlockType.fromCode(ByteUtils.toUnsigned(data[5]));
            }
            catch(Exception e){}

            // Big-endian word from bytes 6 and 7, e.g. 0x01 0x2C gives 300.
            blockNumber  = ( (ByteUtils.toUnsigned(data[6]) <<  8)  + (ByteUtils.toUnsigned(data[7]) ) );
            absoluteLength = (int) ByteUtils.readDWord(data, 8);

            lastChangeCodeDate      = decodeDate(16, data);
            lastChangeInterfaceDate = decodeDate(22, data);

            knowHowProtected = ByteUtils.toUnsigned(data[15]) == 3;
            // Write protection and the unlinked flag are read only for data blocks; other types
            // report false.
            if(blockType == eBlockType.DB )
            {
                writeProtected = (ByteUtils.toUnsigned(data[33]) == 1);
                unlinked = (ByteUtils.toUnsigned(data[3]) == 1);
            }
            else
            {
                writeProtected = false;
                unlinked = false;
            }
        }
        private static Date decodeDate(int offset, byte[] data)
        {
            // milliseconds since midnight (4 bytes), then days since 1984-01-01 (2 bytes)
            Calendar c = new GregorianCalendar();
            c.clear();
            c.set(1984, 0, 1);
            c.set(Calendar.MILLISECOND,
                    (ByteUtils.toUnsigned(data[offset]) << 24)
                    + (ByteUtils.toUnsigned(data[offset + 1]) << 16)
                    + (ByteUtils.toUnsigned(data[offset + 2]) << 8)
                    + ByteUtils.toUnsigned(data[offset + 3])
            );
            c.set(Calendar.DAY_OF_MONTH, 1 + ByteUtils.readWord(data, offset + 4));
            return c.getTime();
        }
    }
    private BlockHeader header = null;
    public BlockHeader getHeader(){
        return header;
    }

    public class BlockFooter{
        private String blockAuthor = "";
        public String getBlockAuthor() {
            return blockAuthor;
        }

        private String blockFamily = "";
        public String getBlockFamily() {
            return blockFamily;
        }

        private String blockTitle = "";
        public String getBlockTitle() {
            return blockTitle;
        }

        private String version = "";
        public String getVersion() {
            return version;
        }

        BlockFooter(byte[] data, int offset)
        {
            Charset utf8 = Charset.forName("utf-8");
            byte[] temp = new byte[8];
            // Author, family and title are fixed 8-byte fields decoded as UTF-8. Padding bytes are
            // kept, not trimmed.
            System.arraycopy(data, offset, temp, 0, 8);
            blockAuthor = new String(temp, utf8);

            System.arraycopy(data, offset + 8, temp, 0, 8);
            blockFamily = new String(temp, utf8);

            System.arraycopy(data, offset + 16, temp, 0, 8);
            blockTitle = new String(temp, utf8);

            // Masking gives unsigned nibbles, high for major and low for minor, e.g. 0x12 gives
            // "1.2".
            version = String.valueOf((data[offset + 24] & 0xF0) >> 4) + "." + String.valueOf(data[offset + 24] & 0xF);
        }
    }
    private BlockFooter footer = null;
    public BlockFooter getFooter(){
        return footer;
    }

    MC7BlockInfo(byte[] mc7code) {
        try{
            if( mc7code == null || mc7code.length == 0 )
            {
                isValid = false;
                return;
            }
            header = new BlockHeader(mc7code);
            // The words at offsets 28, 30 and 34 hold the interface, local data and data/code
            // lengths.
            int interfaceLen = ByteUtils.readWord(mc7code, 28);
            localDataLength = ByteUtils.readWord(mc7code, 30);
            int dataOrCodeLen = ByteUtils.readWord(mc7code, 34);
            // footer follows the 36-byte header and the interface, local data and data/code sections
            int footerOffset = 36 + interfaceLen + localDataLength + dataOrCodeLen;

            this.interfaceLength = interfaceLen;
            // For a DB the word at 34 is its data length. Other blocks take the data length from
            // 32 and the code length from 34.
            if( header.blockType == eBlockType.DB )
            {
                this.dataLength = dataOrCodeLen;
            }
            else
            {
                dataLength = ByteUtils.readWord(mc7code, 32);
                codeLength = dataOrCodeLen;
            }

            // When this check fails the footer is null, but the block still counts as valid.
            if((mc7code.length > (footerOffset + 24)))
                footer = new BlockFooter(mc7code, footerOffset);
            else
                footer = null;
            isValid = true;
        }
        catch(Exception e){
            // Length fields assigned before the failure keep their values; only the header and
            // footer are reset.
            innerException = e;
            header = null;
            footer = null;
            isValid = false;
        }
    }
}
