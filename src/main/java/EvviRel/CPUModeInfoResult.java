package EvviRel;

public class CPUModeInfoResult extends OperationResult{

    /**
     * Both fields stay null until set, so callers must check before comparing.
     */
    private eCPUModeInfo cpuModeInfo;
    public eCPUModeInfo CPUModeInfo(){
        return cpuModeInfo;
    }
    final void setCPUModeInfo(eCPUModeInfo cpuModeInfo){
        this.cpuModeInfo = cpuModeInfo;
    }

    private eCPUStateInfo cpuStateInfo;
    public eCPUStateInfo CPUStateInfo(){
        return cpuStateInfo;
    }
    final void setCPUStateInfo(eCPUStateInfo cpuStateInfo){
        this.cpuStateInfo = cpuStateInfo;
    }

    /**
     * getValue() returns the declared code. eCPUStateInfo has no code, so only its ordinal
     * identifies a state.
     */
    public enum eCPUModeInfo{
        undefinend(0),
        RUN(1),
        RUN_P(2),
        STOP(3),
        MRES(4);
        private final int value;
        private eCPUModeInfo(int value){
            this.value = value;
        }
        public final int getValue(){
            return this.value;
        }
    }

    public enum eCPUStateInfo{
        undefinend,
        RUN,
        STOP,
        STARTUP
    }


}
