// Stand-in for iFlytek MSC's dictation result (the SDK is not served by any registry here).
package com.iflytek.cloud;

public class RecognizerResult
{
	private final String resultString;

	public RecognizerResult(String resultString)
	{
		this.resultString = resultString;
	}

	public String getResultString()
	{
		return resultString;
	}
}
