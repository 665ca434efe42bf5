package com.obsara.android.baracodamanager;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder contract the reader service uses to push events to a client. Every method is sent
 * one-way, so the service never waits for the client's handler to finish.
 */
public interface IObsaraReaderServiceCallback extends IInterface {
    void onApplicationAckChanged() throws RemoteException;

    void onAutoConnectChanged() throws RemoteException;

    void onConnectionStateChanged(int connectionState) throws RemoteException;

    void onDataRead(int dataType, String data) throws RemoteException;

    void onDataReadWithApplicationAck(int dataType, int id, String data) throws RemoteException;

    void onImageRead(byte[] image) throws RemoteException;

    void onPrefixChanged() throws RemoteException;

    void onRawDataRead(byte[] data) throws RemoteException;

    void onRawModeChanged() throws RemoteException;

    void onReaderChanged() throws RemoteException;

    void onSeparatorChanged() throws RemoteException;

    void onSuffixChanged() throws RemoteException;

    /**
     * Receiving side: subclass it in the client process and hand asBinder() to the service. These
     * codes, the literals in Proxy and the cases in onTransact must stay identical, and must match
     * the copy of this interface in the other process. Renumbering one side makes calls arrive at
     * the wrong method.
     */
    abstract class Stub extends Binder implements IObsaraReaderServiceCallback {
        private static final String DESCRIPTOR = "com.obsara.android.baracodamanager.IObsaraReaderServiceCallback";
        static final int TRANSACTION_onApplicationAckChanged = 9;
        static final int TRANSACTION_onAutoConnectChanged = 5;
        static final int TRANSACTION_onConnectionStateChanged = 3;
        static final int TRANSACTION_onDataRead = 1;
        static final int TRANSACTION_onDataReadWithApplicationAck = 10;
        static final int TRANSACTION_onImageRead = 2;
        static final int TRANSACTION_onPrefixChanged = 7;
        static final int TRANSACTION_onRawDataRead = 12;
        static final int TRANSACTION_onRawModeChanged = 11;
        static final int TRANSACTION_onReaderChanged = 4;
        static final int TRANSACTION_onSeparatorChanged = 6;
        static final int TRANSACTION_onSuffixChanged = 8;

        /**
         * Used when the binder lives in another process. Each call marshals its arguments and
         * sends them under the matching transaction code.
         */
        private static class Proxy implements IObsaraReaderServiceCallback {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return IObsaraReaderServiceCallback.Stub.DESCRIPTOR;
            }

            /**
             * Write order (token, int, string) must match the read order in onTransact case 1.
             */
            public void onDataRead(int dataType, String data) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IObsaraReaderServiceCallback.Stub.DESCRIPTOR);
                    _data.writeInt(dataType);
                    _data.writeString(data);
                    // Flag 1 is FLAG_ONEWAY, so there is no reply parcel and the call returns once
                    // it is queued. Exceptions thrown by the receiver never come back here.
                    this.mRemote.transact(1, _data, null, 1);
                } finally {
                    // Parcels are pooled. Recycling in finally returns the parcel even when
                    // transact throws RemoteException.
                    _data.recycle();
                }
            }

            public void onImageRead(byte[] image) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IObsaraReaderServiceCallback.Stub.DESCRIPTOR);
                    _data.writeByteArray(image);
                    this.mRemote.transact(2, _data, null, 1);
                } finally {
                    _data.recycle();
                }
            }

            public void onConnectionStateChanged(int connectionState) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IObsaraReaderServiceCallback.Stub.DESCRIPTOR);
                    _data.writeInt(connectionState);
                    this.mRemote.transact(3, _data, null, 1);
                } finally {
                    _data.recycle();
                }
            }

            public void onReaderChanged() throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IObsaraReaderServiceCallback.Stub.DESCRIPTOR);
                    this.mRemote.transact(4, _data, null, 1);
                } finally {
                    _data.recycle();
                }
            }

            public void onAutoConnectChanged() throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IObsaraReaderServiceCallback.Stub.DESCRIPTOR);
                    this.mRemote.transact(5, _data, null, 1);
                } finally {
                    _data.recycle();
                }
            }

            public void onSeparatorChanged() throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IObsaraReaderServiceCallback.Stub.DESCRIPTOR);
                    this.mRemote.transact(6, _data, null, 1);
                } finally {
                    _data.recycle();
                }
            }

            public void onPrefixChanged() throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IObsaraReaderServiceCallback.Stub.DESCRIPTOR);
                    this.mRemote.transact(7, _data, null, 1);
                } finally {
                    _data.recycle();
                }
            }

            public void onSuffixChanged() throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IObsaraReaderServiceCallback.Stub.DESCRIPTOR);
                    this.mRemote.transact(8, _data, null, 1);
                } finally {
                    _data.recycle();
                }
            }

            public void onApplicationAckChanged() throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IObsaraReaderServiceCallback.Stub.DESCRIPTOR);
                    this.mRemote.transact(9, _data, null, 1);
                } finally {
                    _data.recycle();
                }
            }

            /**
             * Two ints, then the string. Case 10 reads them back in that same order, so argument
             * order cannot change on only one side.
             */
            public void onDataReadWithApplicationAck(int dataType, int id, String data) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IObsaraReaderServiceCallback.Stub.DESCRIPTOR);
                    _data.writeInt(dataType);
                    _data.writeInt(id);
                    _data.writeString(data);
                    this.mRemote.transact(10, _data, null, 1);
                } finally {
                    _data.recycle();
                }
            }

            public void onRawModeChanged() throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IObsaraReaderServiceCallback.Stub.DESCRIPTOR);
                    this.mRemote.transact(11, _data, null, 1);
                } finally {
                    _data.recycle();
                }
            }

            public void onRawDataRead(byte[] data) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IObsaraReaderServiceCallback.Stub.DESCRIPTOR);
                    _data.writeByteArray(data);
                    this.mRemote.transact(12, _data, null, 1);
                } finally {
                    _data.recycle();
                }
            }
        }

        public Stub() {
            // Registers this object under DESCRIPTOR, which is how asInterface in the same process
            // finds it through queryLocalInterface.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder. When the caller shares this process it returns the local
         * object itself, with no parceling. Otherwise it wraps the binder in a Proxy.
         */
        public static IObsaraReaderServiceCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin == null || !(iin instanceof IObsaraReaderServiceCallback)) {
                return new Proxy(obj);
            }
            return (IObsaraReaderServiceCallback) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Runs on a binder thread, not the main thread, so implementations that touch the UI must
         * post to it. Returns true once a known code has been dispatched.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1:
                    // enforceInterface throws SecurityException if the token is not DESCRIPTOR, so
                    // a parcel for another interface is never decoded.
                    data.enforceInterface(DESCRIPTOR);
                    onDataRead(data.readInt(), data.readString());
                    return true;
                case 2:
                    data.enforceInterface(DESCRIPTOR);
                    onImageRead(data.createByteArray());
                    return true;
                case 3:
                    data.enforceInterface(DESCRIPTOR);
                    onConnectionStateChanged(data.readInt());
                    return true;
                case 4:
                    data.enforceInterface(DESCRIPTOR);
                    onReaderChanged();
                    return true;
                case 5:
                    data.enforceInterface(DESCRIPTOR);
                    onAutoConnectChanged();
                    return true;
                case 6:
                    data.enforceInterface(DESCRIPTOR);
                    onSeparatorChanged();
                    return true;
                case 7:
                    data.enforceInterface(DESCRIPTOR);
                    onPrefixChanged();
                    return true;
                case 8:
                    data.enforceInterface(DESCRIPTOR);
                    onSuffixChanged();
                    return true;
                case 9:
                    data.enforceInterface(DESCRIPTOR);
                    onApplicationAckChanged();
                    return true;
                case 10:
                    data.enforceInterface(DESCRIPTOR);
                    onDataReadWithApplicationAck(data.readInt(), data.readInt(), data.readString());
                    return true;
                case 11:
                    data.enforceInterface(DESCRIPTOR);
                    onRawModeChanged();
                    return true;
                case 12:
                    data.enforceInterface(DESCRIPTOR);
                    onRawDataRead(data.createByteArray());
                    return true;
                // IBinder.INTERFACE_TRANSACTION: the framework queries the descriptor and reads it
                // from reply.
                case 1598968902:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    // Binder's default handling returns false for unknown codes.
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
