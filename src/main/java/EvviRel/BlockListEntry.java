package EvviRel;

public class BlockListEntry extends OperationResult {

    /**
     * The defaults undefiniend and -1 mark an entry whose type or number was never set.
     */
    private eBlockType blockType = eBlockType.undefiniend;
    public eBlockType getBlockType(){
        return blockType;
    }
    final void setBlockType(eBlockType blockType){
        this.blockType = blockType;
    }
    
    private int blockNumber = -1;
    public int getBlockNumber() {
        return blockNumber;
    }
    final void setBlockNumber(int blockNumber) {
        this.blockNumber = blockNumber;
    }

}
