/*
 * Stand-in for the binder interface of the barcode-reader manager app's service (bound with the
 * action "com.obsara.android.baracodamanager.IObsaraReaderService"), another app which can't be
 * had. It holds the members that XoneObsara, RfidTool and UploadTool call; events come back
 * through IObsaraReaderServiceCallback. Without that app installed nothing binds, and the
 * reader functions stay unavailable, as on a device without it.
 */

package com.obsara.android.baracodamanager;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Barcode/RFID reader service: connection state and reader choice, auto-connect, and raw
 * reads and writes.
 */
public interface IObsaraReaderService extends IInterface {
    /**
     * Events of the reader (data read, connection changes) go to callback.
     */
    void registerCallback(IObsaraReaderServiceCallback callback) throws RemoteException;

    void unregisterCallback(IObsaraReaderServiceCallback callback) throws RemoteException;

    /**
     * 0 when no reader is connected.
     */
    int getConnectionState() throws RemoteException;

    void disconnect() throws RemoteException;

    /**
     * Bluetooth address of the chosen reader, or null when none is chosen.
     */
    String getAddress() throws RemoteException;

    boolean getAutoConnect() throws RemoteException;

    void setAutoConnect(boolean autoConnect) throws RemoteException;

    void setApplicationAck(boolean applicationAck) throws RemoteException;

    /**
     * In raw mode the reader's bytes arrive through onRawDataRead.
     */
    void setRawMode(boolean rawMode) throws RemoteException;

    /**
     * Writes length bytes of buffer from offset to the reader; 0 when written.
     */
    int rawWrite(byte[] buffer, int offset, int length) throws RemoteException;

    /**
     * Binder glue. Transaction codes are numbered in declaration order from
     * FIRST_CALL_TRANSACTION; every call waits for the reply, which carries the exception state
     * and then the result.
     */
    abstract class Stub extends Binder implements IObsaraReaderService {
        private static final String DESCRIPTOR = "com.obsara.android.baracodamanager.IObsaraReaderService";
        static final int TRANSACTION_registerCallback = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_unregisterCallback = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getConnectionState = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_disconnect = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_getAddress = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_getAutoConnect = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_setAutoConnect = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_setApplicationAck = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_setRawMode = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_rawWrite = IBinder.FIRST_CALL_TRANSACTION + 9;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null for a null binder; the local object when it lives in this process; otherwise a
         * Proxy over the binder.
         */
        public static IObsaraReaderService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IObsaraReaderService) {
                return (IObsaraReaderService) iin;
            }
            return new Proxy(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_registerCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    registerCallback(IObsaraReaderServiceCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unregisterCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    unregisterCallback(IObsaraReaderServiceCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getConnectionState: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = getConnectionState();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_disconnect: {
                    data.enforceInterface(DESCRIPTOR);
                    disconnect();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getAddress: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = getAddress();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_getAutoConnect: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = getAutoConnect();
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_setAutoConnect: {
                    data.enforceInterface(DESCRIPTOR);
                    setAutoConnect(data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setApplicationAck: {
                    data.enforceInterface(DESCRIPTOR);
                    setApplicationAck(data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setRawMode: {
                    data.enforceInterface(DESCRIPTOR);
                    setRawMode(data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_rawWrite: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = rawWrite(data.createByteArray(), data.readInt(), data.readInt());
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IObsaraReaderService {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            public void registerCallback(IObsaraReaderServiceCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    mRemote.transact(TRANSACTION_registerCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void unregisterCallback(IObsaraReaderServiceCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    mRemote.transact(TRANSACTION_unregisterCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public int getConnectionState() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getConnectionState, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public void disconnect() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_disconnect, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public String getAddress() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getAddress, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public boolean getAutoConnect() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getAutoConnect, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public void setAutoConnect(boolean autoConnect) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(autoConnect ? 1 : 0);
                    mRemote.transact(TRANSACTION_setAutoConnect, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void setApplicationAck(boolean applicationAck) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(applicationAck ? 1 : 0);
                    mRemote.transact(TRANSACTION_setApplicationAck, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void setRawMode(boolean rawMode) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(rawMode ? 1 : 0);
                    mRemote.transact(TRANSACTION_setRawMode, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public int rawWrite(byte[] buffer, int offset, int length) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeByteArray(buffer);
                    _data.writeInt(offset);
                    _data.writeInt(length);
                    mRemote.transact(TRANSACTION_rawWrite, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }
    }
}
