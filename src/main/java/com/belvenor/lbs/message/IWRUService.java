/*
 * Binder interface for controlling the location service. asInterface returns an object only for a
 * binder from the same process; any other binder gives null.
 */
package com.belvenor.lbs.message;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * 定位服务接口，由 WRUService 在本进程内实现
 */
public interface IWRUService extends IInterface {

	public static abstract class Stub extends Binder implements IWRUService {
		/**
		 * attachInterface and queryLocalInterface must use this same string, or asInterface finds
		 * nothing.
		 */
		private static final String DESCRIPTOR = "com.belvenor.lbs.message.IWRUService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IWRUService asInterface(IBinder obj) {
			if (obj == null) return null;
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			return (iin instanceof IWRUService) ? (IWRUService) iin : null;
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}

	public void stopLocation() throws RemoteException;

	public void startLocation() throws RemoteException;

	/**
	 * WRUService reads the stored seconds at the next startLocation.
	 */
	public void setNoitifyInternal(int seconds) throws RemoteException;

	public void canStop(boolean canStop) throws RemoteException;
}
