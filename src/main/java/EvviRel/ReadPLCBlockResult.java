/*
 * Carries a read block's raw bytes and its block info, set within the package.
 */
package EvviRel;

public class ReadPLCBlockResult extends OperationResult
{
	byte[] buffer;
	MC7BlockInfo blockInfo=null;
	public byte[] getBuffer()
	{
		return buffer;
	}
	public MC7BlockInfo getBlockInfo()
	{
		return blockInfo;
	}
}
