/*
 * Defines a Binder contract for a plugin that exposes a preference object and holds an
 * IRSAPRequest and an IRSAPResponse, which can be set and read back across processes. asInterface
 * hands back a local object or a proxy. The proxy sends each call synchronously with the interface
 * token and any binder argument. onTransact checks the token, converts incoming binders back into
 * interface objects, calls the subclass and writes a no-exception header before any returned
 * binder.
 */
package com.dordadex.plugins;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IRSAPPlugin extends IInterface {

	IPluginPreference getPreference() throws RemoteException;
	
	void setRequest(IRSAPRequest mRSAPRequest) throws RemoteException;
	
	void setResponse(IRSAPResponse mRSAPResponse) throws RemoteException;
	
	IRSAPRequest getRequest() throws RemoteException;
	
	IRSAPResponse getResponse() throws RemoteException;
	
	public static abstract class IRSAPPluginStub extends Binder implements IRSAPPlugin {
		
		private static final String DESCRIPTOR = "com.dordadex.plugins.IRSAPPlugin";
		
		/**
		 * Codes are IBinder.FIRST_CALL_TRANSACTION (1) plus an offset, running from getPreference
		 * at 1 to getResponse at 5. Proxy and stub read the same constants, and a peer with other
		 * values would reach the wrong method.
		 */
		static final int TRANSACTION_getPreference = (IBinder.FIRST_CALL_TRANSACTION);
		static final int TRANSACTION_setRequest = (IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_setResponse = (IBinder.FIRST_CALL_TRANSACTION + 2);
		static final int TRANSACTION_getRequest = (IBinder.FIRST_CALL_TRANSACTION + 3);
		static final int TRANSACTION_getResponse = (IBinder.FIRST_CALL_TRANSACTION + 4);
		
		/**
		 * A null binder gives null, and a local IRSAPPlugin registered under DESCRIPTOR is
		 * returned directly; any other binder gets a new proxy.
		 */
		public static IRSAPPlugin asInterface(IBinder binder) {
	        if (binder == null) {
	            return null;
	        }
	        IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
	        if (iin != null && iin instanceof IRSAPPlugin) {
	            return (IRSAPPlugin) iin;
	        }
	        return new IRSAPPluginProxy(binder);
	    }
		
		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply,
				int flags) throws RemoteException {
			switch (code) {
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;
			case TRANSACTION_getPreference:
			{
				data.enforceInterface(DESCRIPTOR);
				IPluginPreference result = this.getPreference();
				reply.writeNoException();
				reply.writeStrongBinder((result != null) ? result.asBinder() : null);
				return true;
			}
			case TRANSACTION_setRequest:
			{
				data.enforceInterface(DESCRIPTOR);
				// The stub's asInterface turns the binder read here into an IRSAPRequest, so
				// setRequest gets null, a local request object or a proxy that forwards to another
				// process.
				this.setRequest(IRSAPRequest.IRSAPRequestStub.asInterface(data.readStrongBinder()));
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_setResponse:
			{
				data.enforceInterface(DESCRIPTOR);
				// Applies the same conversion to the response object, through
				// IRSAPResponse.Stub.asInterface.
				this.setResponse(IRSAPResponse.Stub.asInterface(data.readStrongBinder()));
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_getRequest:
			{
				data.enforceInterface(DESCRIPTOR);
				IRSAPRequest result = this.getRequest();
				reply.writeNoException();
				// A null request is written as a null binder, and the proxy's getRequest turns it
				// back into null.
				reply.writeStrongBinder((result != null) ? result.asBinder() : null);
				return true;
			}
			case TRANSACTION_getResponse:
			{
				data.enforceInterface(DESCRIPTOR);
				IRSAPResponse result = this.getResponse();
				reply.writeNoException();
				reply.writeStrongBinder((result != null) ? result.asBinder() : null);
				return true;
			}
			}
			return super.onTransact(code, data, reply, flags);
		}
		
		/**
		 * Client side for a plugin in another process. Every call uses flags 0, so it blocks until
		 * the stub replies, and readException rethrows here any exception the stub reported.
		 */
		private static class IRSAPPluginProxy implements IRSAPPlugin {
			
			private IBinder remote;
			
			IRSAPPluginProxy(IBinder remote) {
				this.remote = remote;
			}
			
			@Override
			public IBinder asBinder() {
				return remote;
			}
			
			@Override
			public IPluginPreference getPreference() throws RemoteException {
				// Parcels are taken from the pool and recycled in the finally block, so they are
				// returned even when transact throws RemoteException.
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				IPluginPreference _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					remote.transact(TRANSACTION_getPreference, _data, _reply, 0);
					_reply.readException();
					_result = IPluginPreference.IPluginPreferenceStub.asInterface(_reply.readStrongBinder());
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}
			
			@Override
			public void setRequest(IRSAPRequest mRSAPRequest) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// Passes the request's binder rather than the object itself, so the receiving
					// side can wrap it and call into it; null is sent as a null binder.
					_data.writeStrongBinder((mRSAPRequest != null) ? mRSAPRequest.asBinder() : null);
					remote.transact(TRANSACTION_setRequest, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}		
			}
			
			@Override
			public void setResponse(IRSAPResponse mRSAPResponse) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeStrongBinder((mRSAPResponse != null) ? mRSAPResponse.asBinder() : null);
					remote.transact(TRANSACTION_setResponse, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}		
			}
			
			@Override
			public IRSAPRequest getRequest() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				IRSAPRequest _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					remote.transact(TRANSACTION_getRequest, _data, _reply, 0);
					_reply.readException();
					_result = IRSAPRequest.IRSAPRequestStub.asInterface(_reply.readStrongBinder());
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}
			
			@Override
			public IRSAPResponse getResponse() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				IRSAPResponse _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					remote.transact(TRANSACTION_getResponse, _data, _reply, 0);
					_reply.readException();
					_result = IRSAPResponse.Stub.asInterface(_reply.readStrongBinder());
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}
		} // end of IRSAPPlugin proxy class definition
	}
}

// end of IRSAPPlugin.java
