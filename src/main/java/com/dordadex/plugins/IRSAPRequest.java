/*
 * Defines a one-way Binder command channel: callers start, stop, pause, resume, abort, finish or
 * clear a request, and push bytes into it singly or as arrays. Every proxy method sends its call
 * with FLAG_ONEWAY and no reply parcel, so the caller never waits for the receiving side to act.
 * The stub's onTransact checks the token, unpacks any argument and calls the subclass without
 * writing a reply. Because nothing comes back, a caller cannot learn through this channel whether
 * a command succeeded.
 */
package com.dordadex.plugins;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IRSAPRequest extends IInterface {

	void start() throws RemoteException;
	
	void stop() throws RemoteException;
	
	void pause() throws RemoteException;
	
	void resume() throws RemoteException;
	
	void abort() throws RemoteException;
	
	void finish() throws RemoteException;
	
	void clear() throws RemoteException;
	
	void writeBytes(byte[] data) throws RemoteException;
	
	void writeByte(byte _byte) throws RemoteException;
	
	public static abstract class IRSAPRequestStub extends Binder implements IRSAPRequest {
		
		private static final String DESCRIPTOR = "com.dordadex.plugins.IRSAPRequest";
		
		/**
		 * Codes are FIRST_CALL_TRANSACTION (1) plus an offset that does not follow the declaration
		 * order: writeBytes is 1 + 2 = 3 and writeByte is 1 + 8 = 9. Any peer must use these same
		 * numbers.
		 */
		static final int TRANSACTION_start = (IBinder.FIRST_CALL_TRANSACTION);
		static final int TRANSACTION_stop = (IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_writeBytes = (IBinder.FIRST_CALL_TRANSACTION + 2);
		static final int TRANSACTION_pause = (IBinder.FIRST_CALL_TRANSACTION + 3);
		static final int TRANSACTION_resume = (IBinder.FIRST_CALL_TRANSACTION + 4);
		static final int TRANSACTION_abort = (IBinder.FIRST_CALL_TRANSACTION + 5);
		static final int TRANSACTION_finish = (IBinder.FIRST_CALL_TRANSACTION + 6);
		static final int TRANSACTION_clear = (IBinder.FIRST_CALL_TRANSACTION + 7);
		static final int TRANSACTION_writeByte = (IBinder.FIRST_CALL_TRANSACTION + 8);
		
		/**
		 * Attaching under DESCRIPTOR lets asInterface return this object itself to callers in the
		 * same process, so their calls run directly without a Parcel.
		 */
		public IRSAPRequestStub() {
	        attachInterface(this, DESCRIPTOR);
	    }
		
		/**
		 * A null binder gives null, and a local IRSAPRequest is returned as itself; any other
		 * binder is wrapped in a new proxy.
		 */
		public static IRSAPRequest asInterface(IBinder obj) {
	        if (obj == null) {
	            return null;
	        }
	        IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
	        if (iin != null && iin instanceof IRSAPRequest) {
	            return (IRSAPRequest) iin;
	        }
	        return new IRSAPRequestProxy(obj);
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
	        // Each case checks the token and runs the command. No reply is written, because the
	        // proxy sends these calls one-way with no reply parcel.
	        case TRANSACTION_start:
	            data.enforceInterface(DESCRIPTOR);
	            this.start();
	            return true;
	        case TRANSACTION_stop:
	            data.enforceInterface(DESCRIPTOR);
	            this.stop();
	            return true;
	        case TRANSACTION_writeBytes:
	            data.enforceInterface(DESCRIPTOR);
	            // createByteArray reads the length and bytes written by writeByteArray, and yields
	            // null when the caller sent null.
	            this.writeBytes(data.createByteArray());
	            return true;
	        case TRANSACTION_writeByte:
	            data.enforceInterface(DESCRIPTOR);
	            // The proxy sends a single byte with writeByte and it is read back with readByte,
	            // so both sides must use this pair.
	            this.writeByte(data.readByte());
	            return true;
	        case TRANSACTION_pause:
	            data.enforceInterface(DESCRIPTOR);
	            this.pause();
	            return true;
	        case TRANSACTION_resume:
	            data.enforceInterface(DESCRIPTOR);
	            this.resume();
	            return true;
	        case TRANSACTION_abort:
	            data.enforceInterface(DESCRIPTOR);
	            this.abort();
	            return true;
	        case TRANSACTION_finish:
	            data.enforceInterface(DESCRIPTOR);
	            this.finish();
	            return true;
	        case TRANSACTION_clear:
	            data.enforceInterface(DESCRIPTOR);
	            this.clear();
	            return true;
	        }
	        return super.onTransact(code, data, reply, flags);
	    }

		/**
		 * Client side for a request object in another process. It holds only the remote binder and
		 * never obtains a reply parcel, since every call is one-way.
		 */
		private static class IRSAPRequestProxy implements IRSAPRequest {
			
			private IBinder remote;
			
			IRSAPRequestProxy(IBinder remote) {
				this.remote = remote;
			}
			
			@Override
			public IBinder asBinder() {
				return remote;
			}

			@Override
			public void start() throws RemoteException {
			    Parcel _data = Parcel.obtain();
			    try {
		            _data.writeInterfaceToken(DESCRIPTOR);
			        // With FLAG_ONEWAY, transact returns without waiting for the remote start, so
			        // an exception thrown there is not seen here; RemoteException can still come
			        // from the transport itself.
			        remote.transact(TRANSACTION_start, _data, null, Binder.FLAG_ONEWAY);
			    } finally {
			        // The data parcel is recycled in the finally block, even when transact throws.
			        _data.recycle();
			    }
			}
			
			@Override
			public void stop() throws RemoteException {
			    Parcel _data = Parcel.obtain();
			    try {
		            _data.writeInterfaceToken(DESCRIPTOR);
			        remote.transact(TRANSACTION_stop, _data, null, Binder.FLAG_ONEWAY);
			    } finally {
			        _data.recycle();
			    }	
			}
			
			@Override
			public void writeBytes(byte[] data) throws RemoteException {
			    Parcel _data = Parcel.obtain();
			    try {
		            _data.writeInterfaceToken(DESCRIPTOR);
		            // A null array is allowed and arrives as null in the stub's writeBytes.
		            _data.writeByteArray(data);
			        remote.transact(TRANSACTION_writeBytes, _data, null, Binder.FLAG_ONEWAY);
			    } finally {
			        _data.recycle();
			    }	
			}
			
			@Override
			public void pause() throws RemoteException {
			    Parcel _data = Parcel.obtain();
			    try {
		            _data.writeInterfaceToken(DESCRIPTOR);
			        remote.transact(TRANSACTION_pause, _data, null, Binder.FLAG_ONEWAY);
			    } finally {
			        _data.recycle();
			    }	
			}	
			
			@Override
			public void resume() throws RemoteException {
			    Parcel _data = Parcel.obtain();
			    try {
		            _data.writeInterfaceToken(DESCRIPTOR);
			        remote.transact(TRANSACTION_resume, _data, null, Binder.FLAG_ONEWAY);
			    } finally {
			        _data.recycle();
			    }	
			}	

			@Override
			public void abort() throws RemoteException {
			    Parcel _data = Parcel.obtain();
			    try {
		            _data.writeInterfaceToken(DESCRIPTOR);
			        remote.transact(TRANSACTION_abort, _data, null, Binder.FLAG_ONEWAY);
			    } finally {
			        _data.recycle();
			    }	
			}	
			
			@Override
			public void finish() throws RemoteException {
			    Parcel _data = Parcel.obtain();
			    try {
		            _data.writeInterfaceToken(DESCRIPTOR);
			        remote.transact(TRANSACTION_finish, _data, null, Binder.FLAG_ONEWAY);
			    } finally {
			        _data.recycle();
			    }	
			}	

			@Override
			public void clear() throws RemoteException {
			    Parcel _data = Parcel.obtain();
			    try {
		            _data.writeInterfaceToken(DESCRIPTOR);
			        remote.transact(TRANSACTION_clear, _data, null, Binder.FLAG_ONEWAY);
			    } finally {
			        _data.recycle();
			    }	
			}	

			@Override
			public void writeByte(byte _byte) throws RemoteException {
			    Parcel _data = Parcel.obtain();
			    try {
		            _data.writeInterfaceToken(DESCRIPTOR);
		            _data.writeByte(_byte);
			        remote.transact(TRANSACTION_writeByte, _data, null, Binder.FLAG_ONEWAY);
			    } finally {
			        _data.recycle();
			    }	
			}	
			
		} // end of IRSAPRequest proxy class definition
	}
}

// end of IRSAPRequest.java
