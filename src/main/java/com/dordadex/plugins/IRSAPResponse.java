/*
 * Delivers twelve kinds of one-way notifications over Android Binder, each carrying zero, one or
 * two bytes or a byte plus a byte array. A caller gets an IRSAPResponse from an IBinder through
 * Stub.asInterface. In the same process that is the Stub object itself, so calls run directly;
 * otherwise it is a Proxy that writes DESCRIPTOR and the arguments into a Parcel and sends it
 * under a fixed transaction code. On the receiving side, Stub.onTransact maps the code back to a
 * method and reads the arguments in the order Proxy wrote them. Both sides must share DESCRIPTOR
 * and the code table at the end of Stub.
 */
package com.dordadex.plugins;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IRSAPResponse extends IInterface {
    /**
     * When a call goes through Proxy it is sent with FLAG_ONEWAY, so the caller gets no result and
     * does not wait for the handler. RemoteException here covers transport failures only.
     */
    void onAck(byte p0) throws RemoteException;
    void onCancel(byte p0) throws RemoteException;
    void onClose() throws RemoteException;
    void onError(byte p0) throws RemoteException;
    void onFinish(byte p0) throws RemoteException;
    void onNotify(byte p0) throws RemoteException;
    void onPair(byte p0, byte p1) throws RemoteException;
    void onProgress(byte p0) throws RemoteException;
    void onRequestData(byte p0, byte[] p1) throws RemoteException;
    void onReset() throws RemoteException;
    void onResponseData(byte p0, byte[] p1) throws RemoteException;
    void onSetStatus(byte p0) throws RemoteException;

    /**
     * A concrete subclass supplies the twelve handlers, and an instance of it is the binder the
     * receiving side hands out.
     */
    public static abstract class Stub extends Binder implements IRSAPResponse {
        /**
         * A null binder gives null. queryLocalInterface is non-null only for an object that
         * registered itself under DESCRIPTOR in this process, which the constructor does. The
         * instanceof check rejects any other type registered under that name, and every other
         * binder is wrapped in a Proxy.
         */
        public static IRSAPResponse asInterface(IBinder binder) {
            if (binder == null)
                return null;
            IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IRSAPResponse) {
                return (IRSAPResponse) iin;
            }
            return new Proxy(binder);
        }

        public Stub() {
            // Without this registration queryLocalInterface would return null, and even in-process
            // callers would go through Proxy and Parcels.
            this.attachInterface(this, DESCRIPTOR);
        }

        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    // INTERFACE_TRANSACTION is Binder's own query for an interface name. Answering
                    // with DESCRIPTOR lets a peer check what it is bound to.
                    reply.writeString(DESCRIPTOR);
                    return true;

                case TRANSACTION_onSetStatus:
                    data.enforceInterface(DESCRIPTOR);
                    onSetStatus(data.readByte());
                    return true;

                case TRANSACTION_onReset:
                    data.enforceInterface(DESCRIPTOR);
                    onReset();
                    return true;

                case TRANSACTION_onAck:
                    data.enforceInterface(DESCRIPTOR);
                    onAck(data.readByte());
                    return true;

                case TRANSACTION_onRequestData:
                    data.enforceInterface(DESCRIPTOR);
                    // createByteArray reads a length and then the bytes, and a null array written
                    // by Proxy arrives as null. onRequestData and onResponseData handlers must
                    // therefore accept null.
                    onRequestData(data.readByte(), data.createByteArray());
                    return true;

                case TRANSACTION_onResponseData:
                    data.enforceInterface(DESCRIPTOR);
                    onResponseData(data.readByte(), data.createByteArray());
                    return true;

                case TRANSACTION_onError:
                    data.enforceInterface(DESCRIPTOR);
                    onError(data.readByte());
                    return true;

                case TRANSACTION_onNotify:
                    data.enforceInterface(DESCRIPTOR);
                    onNotify(data.readByte());
                    return true;

                case TRANSACTION_onCancel:
                    data.enforceInterface(DESCRIPTOR);
                    onCancel(data.readByte());
                    return true;

                case TRANSACTION_onPair:
                    data.enforceInterface(DESCRIPTOR);
                    // The read order must match Proxy.onPair, which writes channel first and then
                    // from. Since both are bytes, a swapped order would go unnoticed.
                    onPair(data.readByte(), data.readByte());
                    return true;

                case TRANSACTION_onProgress:
                    data.enforceInterface(DESCRIPTOR);
                    onProgress(data.readByte());
                    return true;

                case TRANSACTION_onClose:
                    data.enforceInterface(DESCRIPTOR);
                    onClose();
                    return true;

                case TRANSACTION_onFinish:
                    data.enforceInterface(DESCRIPTOR);
                    onFinish(data.readByte());
                    return true;
            }
            // Codes missing from the table above fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Runs on the calling side around a remote binder. Each method packs its arguments and
         * fires a one-way transact.
         */
        private static class Proxy implements IRSAPResponse {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onAck(byte errorCode) throws RemoteException {
                // Parcel.obtain takes a Parcel from a shared pool. The finally block returns it
                // even when transact throws; every method below follows the same pattern.
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeByte(errorCode);
                    // With FLAG_ONEWAY and a null reply, transact returns without waiting for the
                    // handler, and exceptions thrown there never come back. One-way calls to the
                    // same binder are delivered one at a time in sending order.
                    remote.transact(TRANSACTION_onAck, data, null, FLAG_ONEWAY);
                }
                finally {
                    data.recycle();
                }
            }

            @Override
            public void onCancel(byte from) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeByte(from);
                    remote.transact(TRANSACTION_onCancel, data, null, FLAG_ONEWAY);
                }
                finally {
                    data.recycle();
                }
            }

            @Override
            public void onClose() throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // No arguments follow the token, matching the onClose branch of onTransact,
                    // which reads nothing more.
                    remote.transact(TRANSACTION_onClose, data, null, FLAG_ONEWAY);
                }
                finally {
                    data.recycle();
                }
            }

            @Override
            public void onError(byte errorCode) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeByte(errorCode);
                    remote.transact(TRANSACTION_onError, data, null, FLAG_ONEWAY);
                }
                finally {
                    data.recycle();
                }
            }

            @Override
            public void onFinish(byte from) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeByte(from);
                    remote.transact(TRANSACTION_onFinish, data, null, FLAG_ONEWAY);
                }
                finally {
                    data.recycle();
                }
            }

            @Override
            public void onNotify(byte from) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeByte(from);
                    remote.transact(TRANSACTION_onNotify, data, null, FLAG_ONEWAY);
                }
                finally {
                    data.recycle();
                }
            }

            @Override
            public void onPair(byte channel, byte from) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The order (channel, then from) is the one onTransact reads back.
                    data.writeByte(channel);
                    data.writeByte(from);
                    remote.transact(TRANSACTION_onPair, data, null, FLAG_ONEWAY);
                }
                finally {
                    data.recycle();
                }
            }

            @Override
            public void onProgress(byte from) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeByte(from);
                    remote.transact(TRANSACTION_onProgress, data, null, FLAG_ONEWAY);
                }
                finally {
                    data.recycle();
                }
            }

            @Override
            public void onRequestData(byte from, byte[] data) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeByte(from);
                    // writeByteArray writes the length before the bytes, and -1 for a null array.
                    _data.writeByteArray(data);
                    remote.transact(TRANSACTION_onRequestData, _data, null, FLAG_ONEWAY);
                }
                finally {
                    _data.recycle();
                }
            }

            @Override
            public void onReset() throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_onReset, data, null, FLAG_ONEWAY);
                }
                finally {
                    data.recycle();
                }
            }

            @Override
            public void onResponseData(byte from, byte[] data) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeByte(from);
                    _data.writeByteArray(data);
                    remote.transact(TRANSACTION_onResponseData, _data, null, FLAG_ONEWAY);
                }
                finally {
                    _data.recycle();
                }
            }

            @Override
            public void onSetStatus(byte state) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeByte(state);
                    remote.transact(TRANSACTION_onSetStatus, data, null, FLAG_ONEWAY);
                }
                finally {
                    data.recycle();
                }
            }
        }

        /**
         * Written as the token at the head of every Parcel and checked by enforceInterface. It is
         * also the key for attachInterface and queryLocalInterface, so it must be identical on
         * both sides.
         */
        static final String DESCRIPTOR = "com.dordadex.plugins.IRSAPResponse";

        /**
         * Offsets 0 to 11 from FIRST_CALL_TRANSACTION give each method its own code, for example
         * onAck = FIRST_CALL_TRANSACTION + 2. The values do not follow declaration order, and
         * changing one breaks any peer built against the current table.
         */
        static final int TRANSACTION_onAck = FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_onCancel = FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_onClose = FIRST_CALL_TRANSACTION + 10;
        static final int TRANSACTION_onError = FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_onFinish = FIRST_CALL_TRANSACTION + 11;
        static final int TRANSACTION_onNotify = FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_onPair = FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_onProgress = FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_onRequestData = FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_onReset = FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_onResponseData = FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_onSetStatus = FIRST_CALL_TRANSACTION;
    }
}
