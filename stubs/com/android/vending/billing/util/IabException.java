// Stand-in for the Play billing helper's exception: a store call that could not be made.
package com.android.vending.billing.util;

public class IabException extends Exception
{
	public IabException(String message)
	{
		super(message);
	}
}
