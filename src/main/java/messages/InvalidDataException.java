package messages;

/**
 * Data that cannot be used: a malformed FIX token, or order values that fail validation.
 */
public class InvalidDataException extends Exception
{
	public InvalidDataException(String message)
	{
		super(message);
	}
}
