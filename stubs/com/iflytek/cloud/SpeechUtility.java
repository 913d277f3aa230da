// Stand-in for iFlytek MSC's utility (the SDK is not served by any registry here): it only
// remembers that it was created.
package com.iflytek.cloud;

import android.content.Context;

public class SpeechUtility
{
	private static SpeechUtility utility;

	/**
	 * Context and params are ignored here, unlike iFlytek's utility, which starts the SDK with
	 * them.
	 */
	public static SpeechUtility createUtility(Context context, String params)
	{
		utility = new SpeechUtility();
		return utility;
	}

	static SpeechUtility getUtility()
	{
		return utility;
	}
}
