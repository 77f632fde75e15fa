/*
 * Block with a position range but no stored form: time is fixed at 0 and toBytes returns null.
 */
package tuba.tools.files.edit;

public class SkipBlock extends Block {

	
	public SkipBlock(){
		
	}
	public SkipBlock(long offset, long end) {
		super(offset, end, 0L);
		
	}

	@Override
	public byte[] toBytes() {
		return null;
	}

}
