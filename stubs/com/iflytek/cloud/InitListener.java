// Stand-in for iFlytek MSC's init callback (the SDK is not served by any registry here).
package com.iflytek.cloud;

public interface InitListener
{
	void onInit(int code);
}
