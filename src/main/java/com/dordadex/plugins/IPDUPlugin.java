/*
 * Defines a Binder IPC contract for a plugin that hands out a preference object, holds a primary
 * and a secondary IPDUSink, and can be started and stopped, along with the marshalling code for
 * both ends of a call. A caller turns an IBinder into an IPDUPlugin through asInterface, which
 * yields either a local object or a proxy. Each proxy call writes the interface token and any
 * arguments into a Parcel, sends it with a transaction code and reads the reply. On the receiving
 * side, onTransact checks the token, calls the matching method of the concrete subclass and writes
 * the result, so both ends depend on the shared TRANSACTION_ codes and DESCRIPTOR.
 */
package com.dordadex.plugins;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IPDUPlugin extends IInterface {

	IPluginPreference getPreference() throws RemoteException;
	
	void setPrimarySink(IPDUSink mPDUSink) throws RemoteException;
	
	void setSecondarySink(IPDUSink mPDUSink) throws RemoteException;
	
	IPDUSink getPrimarySink() throws RemoteException;
	
	IPDUSink getSecondarySink() throws RemoteException;

	void start() throws RemoteException;

	void stop() throws RemoteException;
	
	public static abstract class IPDUPluginStub extends Binder implements IPDUPlugin {
		
		/**
		 * Token written first in every request and checked by enforceInterface on receipt, which
		 * throws SecurityException when the two strings differ.
		 */
		private static final String DESCRIPTOR = "com.dordadex.plugins.IPDUPlugin";
		
		/**
		 * Returns null for a null binder, and the object itself when queryLocalInterface finds an
		 * IPDUPlugin under DESCRIPTOR; any other binder gets a new proxy on every call.
		 */
		public static IPDUPlugin asInterface(IBinder binder) {
	        if (binder == null) {
	            return null;
	        }
	        IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
	        if (iin != null && iin instanceof IPDUPlugin) {
	            return (IPDUPlugin) iin;
	        }
	        return new IPDUPluginProxy(binder);
	    }
		
		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply,
				int flags) throws RemoteException {
			switch (code) {
			case INTERFACE_TRANSACTION:
				// Answers the interface query with the descriptor alone, without checking a token
				// or writing an exception header.
				reply.writeString(DESCRIPTOR);
				return true;
			case TRANSACTION_getPreference:
			{
				data.enforceInterface(DESCRIPTOR);
				IPluginPreference result = this.getPreference();
				// writeNoException must come before the result, because the proxy's readException
				// consumes this header before it reads the binder.
				reply.writeNoException();
				// A null preference travels as a null binder, which the proxy's asInterface turns
				// back into null.
				reply.writeStrongBinder((result != null) ? result.asBinder() : null);
				return true;
			}
			case TRANSACTION_setPrimarySink:
			{
				data.enforceInterface(DESCRIPTOR);
				// The incoming binder is wrapped by IPDUSinkStub.asInterface, so the
				// implementation receives null, a local sink or a proxy to a sink in another
				// process.
				this.setPrimarySink(IPDUSink.IPDUSinkStub.asInterface(data.readStrongBinder()));
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_setSecondarySink:
			{
				data.enforceInterface(DESCRIPTOR);
				this.setSecondarySink(IPDUSink.IPDUSinkStub.asInterface(data.readStrongBinder()));
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_getPrimarySink:
			{
				data.enforceInterface(DESCRIPTOR);
				IPDUSink result = this.getPrimarySink();
				reply.writeNoException();
				reply.writeStrongBinder((result != null) ? result.asBinder() : null);
				return true;
			}
			case TRANSACTION_getSecondarySink:
			{
				data.enforceInterface(DESCRIPTOR);
				IPDUSink result = this.getSecondarySink();
				reply.writeNoException();
				reply.writeStrongBinder((result != null) ? result.asBinder() : null);
				return true;
			}
			case TRANSACTION_start:
				// start and stop take no arguments and return nothing, so the reply holds only the
				// no-exception header that the proxy's readException expects.
				data.enforceInterface(DESCRIPTOR);
				this.start();
				reply.writeNoException();
				return true;
			case TRANSACTION_stop:
				data.enforceInterface(DESCRIPTOR);
				this.stop();
				reply.writeNoException();
				return true;
			}
			return super.onTransact(code, data, reply, flags);
		}
			
		/**
		 * Client side for a plugin reached through a remote binder. It sends every call with flags
		 * 0, so each method blocks until the other side has written its reply.
		 */
		private static class IPDUPluginProxy implements IPDUPlugin {
			
			private IBinder remote;
			
			IPDUPluginProxy(IBinder remote) {
				this.remote = remote;
			}

			@Override
			public IBinder asBinder() {
				return remote;
			}
			
			@Override
			public IPluginPreference getPreference() throws RemoteException {
				// Both parcels come from the pool and are recycled in the finally block even when
				// transact or readException throws.
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				IPluginPreference _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					remote.transact(TRANSACTION_getPreference, _data, _reply, 0);
					// Rethrows on this side any exception the stub wrote into the reply, so the
					// binder is read only after a successful call.
					_reply.readException();
					_result = IPluginPreference.IPluginPreferenceStub.asInterface(_reply.readStrongBinder());
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}
			
			@Override
			public void setPrimarySink(IPDUSink mPDUSink) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeStrongBinder((mPDUSink != null) ? mPDUSink.asBinder() : null);
					remote.transact(TRANSACTION_setPrimarySink, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}	
			}
			
			@Override
			public void setSecondarySink(IPDUSink mPDUSink) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeStrongBinder((mPDUSink != null) ? mPDUSink.asBinder() : null);
					remote.transact(TRANSACTION_setSecondarySink, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}	
					
			}
			
			@Override
			public IPDUSink getPrimarySink() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				IPDUSink _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					remote.transact(TRANSACTION_getPrimarySink, _data, _reply, 0);
					_reply.readException();
					_result = IPDUSink.IPDUSinkStub.asInterface(_reply.readStrongBinder());
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}
			
			@Override
			public IPDUSink getSecondarySink() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				IPDUSink _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					remote.transact(TRANSACTION_getSecondarySink, _data, _reply, 0);
					_reply.readException();
					_result = IPDUSink.IPDUSinkStub.asInterface(_reply.readStrongBinder());
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}
			
			@Override
			public void start() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					remote.transact(TRANSACTION_start, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void stop() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					remote.transact(TRANSACTION_stop, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

		} // end of IPDUPlugin proxy class definition
		
		/**
		 * Codes start at IBinder.FIRST_CALL_TRANSACTION, which is 1, so getPreference is 1 and
		 * stop is 1 + 6 = 7. A peer that uses other values would dispatch calls to the wrong
		 * method.
		 */
		static final int TRANSACTION_getPreference = (IBinder.FIRST_CALL_TRANSACTION);
		static final int TRANSACTION_setPrimarySink = (IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_setSecondarySink = (IBinder.FIRST_CALL_TRANSACTION + 2);
		static final int TRANSACTION_getPrimarySink = (IBinder.FIRST_CALL_TRANSACTION + 3);
		static final int TRANSACTION_getSecondarySink = (IBinder.FIRST_CALL_TRANSACTION + 4);
		static final int TRANSACTION_start = (IBinder.FIRST_CALL_TRANSACTION + 5);
		static final int TRANSACTION_stop = (IBinder.FIRST_CALL_TRANSACTION + 6);
		
	}
}

// end of IPDUPlugin.java
