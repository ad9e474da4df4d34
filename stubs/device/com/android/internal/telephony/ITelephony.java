// Compile-time stand-in of the device's hidden telephony interface (only what CallWaitActivity calls); the framework's own class is used at run time.
package com.android.internal.telephony;

import android.os.RemoteException;

public interface ITelephony {
	boolean endCall() throws RemoteException;

	void answerRingingCall() throws RemoteException;
}
