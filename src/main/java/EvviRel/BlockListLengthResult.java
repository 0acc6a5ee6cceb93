package EvviRel;

public class BlockListLengthResult extends BlockListEntry {

    /**
     * Stays -1 until the package sets a length.
     */
    private int blockLength = -1;
    public int getBlockLength() {
        return this.blockLength;
    }
    final void setBlockLength(int blockLength){
        this.blockLength = blockLength;
    }

}
