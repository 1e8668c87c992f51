/*
 * Defines a one-way Binder channel that pushes byte arrays to a receiver: the stub unmarshals each
 * incoming array, and the proxy sends it without waiting for the receiver to finish.
 */
package com.dordadex.plugins;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IPDUSink extends IInterface {

	void receive(byte[] data) throws RemoteException;
	
	public static abstract class IPDUSinkStub extends Binder implements IPDUSink {
		
		private static final String DESCRIPTOR = "com.dordadex.plugins.IPDUSink";
		
		static final int TRANSACTION_receive = (IBinder.FIRST_CALL_TRANSACTION);
		
		/**
		 * Registering this object under DESCRIPTOR lets asInterface return it directly when the
		 * caller and the sink share a process, which skips the Parcel round trip.
		 */
		public IPDUSinkStub() {
	        attachInterface(this, DESCRIPTOR);
	    }
		
		public static IPDUSink asInterface(IBinder obj) {
	        if (obj == null) {
	            return null;
	        }
	        IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
	        if (iin != null && iin instanceof IPDUSink) {
	            return (IPDUSink) iin;
	        }
	        return new IPDUSinkProxy(obj);
	    }

		@Override
		public IBinder asBinder() {
			return this;
		}
		
		@Override
	    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
	        switch (code) {
	        case INTERFACE_TRANSACTION:
	            reply.writeString(DESCRIPTOR);
	            return true;
	        case TRANSACTION_receive:
	            data.enforceInterface(DESCRIPTOR);
	            // No reply is written, because the proxy sends this call with FLAG_ONEWAY and no
	            // reply parcel. createByteArray yields null when the sender wrote null.
	            this.receive(data.createByteArray());
	            return true;
	        }
	        return super.onTransact(code, data, reply, flags);
	    }

		private static class IPDUSinkProxy implements IPDUSink {
			
			private IBinder remote;
			
			IPDUSinkProxy(IBinder remote) {
				this.remote = remote;
			}
			
			@Override
			public IBinder asBinder() {
				return remote;
			}
			
			@Override
			public void receive(byte[] data) throws RemoteException {
	            Parcel _data = Parcel.obtain();
	            try {
	                _data.writeInterfaceToken(DESCRIPTOR);
	                _data.writeByteArray(data);
	                // FLAG_ONEWAY makes transact return without waiting for receive to run, so an
	                // exception thrown by the receiver never reaches this caller.
	                remote.transact(TRANSACTION_receive, _data, null, Binder.FLAG_ONEWAY);
	            } finally {
	                _data.recycle();
	            }	
			}
		} // end of IPDUSink proxy class definition
	}
}

// end of IPDUSink.java
