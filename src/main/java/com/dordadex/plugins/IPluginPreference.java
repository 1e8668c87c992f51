/*
 * Defines a Binder contract for reading a plugin's display title, summary and Intent across
 * processes. The stub answers these three queries and the proxy issues them synchronously.
 * asInterface picks a local object or wraps the binder in a proxy. Each proxy call writes only the
 * interface token, and the stub replies with a no-exception header followed by the value.
 */
package com.dordadex.plugins;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface IPluginPreference extends IInterface {

	String getTitle() throws RemoteException;
	
	String getSummary() throws RemoteException;
	
	Intent getIntent() throws RemoteException;
	
	public static abstract class IPluginPreferenceStub extends Binder implements IPluginPreference {
		
		private static final String DESCRIPTOR = "com.dordadex.plugins.IPluginPreference";

		/**
		 * A null binder gives null, and a local IPluginPreference found under DESCRIPTOR is used
		 * as is; anything else is wrapped in a new proxy.
		 */
		public static IPluginPreference asInterface(IBinder binder) {
	        if (binder == null) {
	            return null;
	        }
	        IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
	        if (iin != null && iin instanceof IPluginPreference) {
	            return (IPluginPreference) iin;
	        }
	        return new IPluginPreferenceProxy(binder);
	    }
		
		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
			case INTERFACE_TRANSACTION:
	            reply.writeString(DESCRIPTOR);
	            return true;
	        case TRANSACTION_getTitle:
	        {
	            data.enforceInterface(DESCRIPTOR);
	            String _result = this.getTitle();
	            reply.writeNoException();
	            // writeString accepts null and the proxy's readString returns it as null, so a
	            // missing title or summary crosses as null.
	            reply.writeString(_result);
	            return true;
	        }
	        case TRANSACTION_getSummary:
	        {
	            data.enforceInterface(DESCRIPTOR);
	            String _result = this.getSummary();
	            reply.writeNoException();
	            reply.writeString(_result);
	            return true;
	        }
	        case TRANSACTION_getIntent:
	            data.enforceInterface(DESCRIPTOR);
	            Intent _result = this.getIntent();
	            reply.writeNoException();
	            // A presence flag precedes the Intent: 1 followed by the Intent's fields when it
	            // is non-null, or just 0 when it is null, which is exactly what the proxy's
	            // getIntent reads back.
	            if ((_result != null)) {
	                reply.writeInt(1);
	                // PARCELABLE_WRITE_RETURN_VALUE marks the Intent as a return value written
	                // into a reply.
	                _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
	            } else {
	                reply.writeInt(0);
	            }
	            return true;
	        }
			return super.onTransact(code, data, reply, flags);
		}
		
		private static class IPluginPreferenceProxy implements IPluginPreference {
			
			private IBinder remote;
			
			IPluginPreferenceProxy(IBinder remote) {
				this.remote = remote;
			}
			
			@Override
			public IBinder asBinder() {
				return remote;
			}
			
			@Override
			public String getTitle() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				String _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					remote.transact(TRANSACTION_getTitle, _data, _reply, 0);
					_reply.readException();
					_result = _reply.readString();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}
			
			@Override
			public String getSummary() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				String _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					remote.transact(TRANSACTION_getSummary, _data, _reply, 0);
					_reply.readException();
					_result = _reply.readString();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}
			
			@Override
			public Intent getIntent() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				Intent _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					remote.transact(TRANSACTION_getIntent, _data, _reply, 0);
					_reply.readException();
					// For example, a stub whose getIntent returns null writes 0, so this branch is
					// skipped and null is returned; a non-zero flag means an Intent follows, and
					// Intent.CREATOR rebuilds it.
					if ((0 != _reply.readInt())) {
						_result = Intent.CREATOR.createFromParcel(_reply);
					} else {
						_result = null;
					}
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}
		} // end of IPluginPreference proxy class definition
		
		/**
		 * Codes run from IBinder.FIRST_CALL_TRANSACTION (1) to 3 in the order title, summary,
		 * intent, and must match the values a peer uses.
		 */
		static final int TRANSACTION_getTitle = (IBinder.FIRST_CALL_TRANSACTION);
		static final int TRANSACTION_getSummary = (IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_getIntent = (IBinder.FIRST_CALL_TRANSACTION + 2);
	}
}

// end of IPluginPreference.java
