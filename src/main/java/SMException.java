public class SMException extends java.lang.RuntimeException
{

	public SMException(String err)
	{
     		// The message box appears at construction, before the exception is thrown or caught.
     		super(err);
		// Report the error condition to the user in a message box
		SM13.frm.messageBox("Fatal Stack Machine Exception\n"+err);
	}
}
