package EvviRel;

/**
 * Only package code can fill this result, since its setters are package-private. Every field stays
 * null until set.
 */
public class BasicInfoResult extends OperationResult{
    private String orderNumber;
    /**
     * Older alias kept for existing callers; it returns the same field as Ordernumber().
     */
    @Deprecated
    public String Ordernummer() {
        return this.orderNumber;
    }
    public String Ordernumber(){
        return this.orderNumber;
    }
    final void setOrderNumber(String Ordernumber){
        this.orderNumber = Ordernumber;
    }

    private String moduleVersion;
    public String ModuleVersion(){
        return this.moduleVersion;
    }
    final void setModuleVersion(String Version){
        this.moduleVersion = Version;
    }

    private String firmwareVersion;
    public String FirmwareVersion(){
        return this.firmwareVersion;
    }
    final void setFirmwareVersion(String FirmwareVersion){
        this.firmwareVersion = FirmwareVersion;
    }

    private String name;
    public String Name(){
        return this.name;
    }
    final void setName(String Name){
        this.name = Name;
    }
}
