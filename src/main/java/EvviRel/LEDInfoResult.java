package EvviRel;

public class LEDInfoResult extends OperationResult {

    /**
     * Leaves ledInfos null, so LEDInfo() returns null until setLedInfos is called.
     */
    LEDInfoResult(){}
    /**
     * Every slot gets a default entry: undefined, off, not flashing. A negative count throws
     * NegativeArraySizeException.
     */
    LEDInfoResult(int LEDCount){
        this.ledInfos = new sLEDInfo[LEDCount];
        for (int iLED = 0; iLED < LEDCount; iLED++){
            this.ledInfos[iLED] = new sLEDInfo();
        }
    }

    /**
     * This is an inner, non-static class, so creating one needs an enclosing LEDInfoResult.
     */
    public class sLEDInfo{
        public eLEDIdentifier identifier = eLEDIdentifier.undefined;
        public boolean state = false;
        public eLEDFlashing flashing = eLEDFlashing.not_flashing;

        sLEDInfo(){}
    }
    /**
     * getvalue() returns the declared code, which stays fixed even if the constants are reordered.
     */
    public enum eLEDIdentifier{
        undefined(0),
        SF(1),
        INTF(2),
        EXTF(3),
        RUN(4),
        STOP(5),
        FRCE(6),
        CRST(7),
        BAF(8),
        USR(9),
        USR1(10),
        BUS1F(11),
        BUS2F(12),
        REDF(13),
        MSTR(14),
        RACK0(15),
        RACK1(16),
        RACK2(17),
        IFM1F(18),
        IFM2F(19);

        private final int value;
        private eLEDIdentifier(int value){
            this.value = value;
        }
        public final int getvalue(){
            return this.value;
        }
    }
    public enum eLEDFlashing{
        not_flashing(0),
        flashing_normally_2Hz(1),
        flashing_slowly_05Hz(2);

        private final int value;
        private eLEDFlashing(int value){
            this.value = value;
        }
        public final int getvalue(){
            return this.value;
        }
    }
    private sLEDInfo[] ledInfos;
    public sLEDInfo[] LEDInfo(){
        return ledInfos;
    }
    final void setLedInfos(sLEDInfo[] ledInfos){
        this.ledInfos = ledInfos;
    }

}
