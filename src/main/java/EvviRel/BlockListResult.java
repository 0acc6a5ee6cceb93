package EvviRel;

import java.util.ArrayList;

public class BlockListResult extends OperationResult {

    ArrayList<BlockListEntry> blockList = new ArrayList<BlockListEntry>();
    /**
     * Returns the live list, so changes made by a caller alter this result.
     */
    public ArrayList<BlockListEntry> getBlockList(){
        return this.blockList;
    }

}
