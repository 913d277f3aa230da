// Stand-in for iFlytek MSC's error (the SDK is not served by any registry here).
package com.iflytek.cloud;

public class SpeechError extends Exception
{
	private final int errorCode;

	public SpeechError(int errorCode, String description)
	{
		super(description);
		this.errorCode = errorCode;
	}

	public String getPlainDescription(boolean withCode)
	{
		return withCode ? getMessage() + " (error code: " + errorCode + ")" : getMessage();
	}
}
