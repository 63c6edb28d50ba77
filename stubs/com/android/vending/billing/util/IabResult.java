// Stand-in for the Play billing helper's result (the helper is not served by any registry): a
// store response code, 0 for success, and its message.
package com.android.vending.billing.util;

public class IabResult
{
	private final int m_Response;
	private final String m_Message;

	public IabResult(int response, String message)
	{
		m_Response = response;
		m_Message = message;
	}

	public int getResponse()
	{
		return m_Response;
	}

	public String getMessage()
	{
		return m_Message;
	}

	public boolean isFailure()
	{
		return m_Response != 0;
	}
}
