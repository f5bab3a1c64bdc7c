/*
 * A checked exception carrying both a message and an integer result code, each returned unchanged
 * by its getter.
 */
package ch.gardatra.mobile.admiamobileterminal.Exceptions;

public abstract class ExceptionBase extends Exception
{
	private String _Message = "";
	private int _Result = 0;

	public ExceptionBase(String message, int result)
	{
		super(message);
		_Message = message;
		_Result = result;
	}

	public int getResult()
	{
		return _Result;
	}

	@Override
	public String getMessage()
	{
		return _Message;
	}
}
