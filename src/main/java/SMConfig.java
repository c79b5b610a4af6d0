/*------------------------------------------
The Simulated Machine Configuration
------------------------------------------*/
public class SMConfig
{
	/**
	 * Static constants, readable by any class without creating an instance.
	 */
	public final static int BPW	    =  8;
	public final static int START   = 10000;
	public final static int MEMBYTES=65536;
	
}
