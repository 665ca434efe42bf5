package com.pelvera.replicator.interfaces;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder contract ReplicatorService serves to bound clients (ReplicaConsole): counters, the
 * per-application record counts and a request to replicate now. Every call waits for its reply.
 */
public interface IReplicaRemoteService extends IInterface {
    int getCounter() throws RemoteException;

    int getSendOperations() throws RemoteException;

    int getRecOperations() throws RemoteException;

    void ForceReplica() throws RemoteException;

    int[] getRecords(String appname) throws RemoteException;

    /**
     * Serving side: ReplicatorService subclasses it and returns it from onBind. These codes, the
     * literals in Proxy and the cases in onTransact must stay identical.
     */
    abstract class Stub extends Binder implements IReplicaRemoteService {
        private static final String DESCRIPTOR = "com.pelvera.replicator.interfaces.IReplicaRemoteService";
        static final int TRANSACTION_getCounter = 1;
        static final int TRANSACTION_getSendOperations = 2;
        static final int TRANSACTION_getRecOperations = 3;
        static final int TRANSACTION_ForceReplica = 4;
        static final int TRANSACTION_getRecords = 5;

        /**
         * Used when the binder lives in another process. Each call marshals its arguments, sends
         * them under the matching transaction code and reads the result from the reply, after the
         * exception header the service writes first.
         */
        private static class Proxy implements IReplicaRemoteService {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return IReplicaRemoteService.Stub.DESCRIPTOR;
            }

            public int getCounter() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IReplicaRemoteService.Stub.DESCRIPTOR);
                    this.mRemote.transact(1, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public int getSendOperations() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IReplicaRemoteService.Stub.DESCRIPTOR);
                    this.mRemote.transact(2, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public int getRecOperations() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IReplicaRemoteService.Stub.DESCRIPTOR);
                    this.mRemote.transact(3, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void ForceReplica() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IReplicaRemoteService.Stub.DESCRIPTOR);
                    this.mRemote.transact(4, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * The array comes back as written by writeIntArray, so a null array stays null.
             */
            public int[] getRecords(String appname) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IReplicaRemoteService.Stub.DESCRIPTOR);
                    _data.writeString(appname);
                    this.mRemote.transact(5, _data, _reply, 0);
                    _reply.readException();
                    return _reply.createIntArray();
                } finally {
                    _reply.recycle();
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
        public static IReplicaRemoteService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin == null || !(iin instanceof IReplicaRemoteService)) {
                return new Proxy(obj);
            }
            return (IReplicaRemoteService) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Runs on a binder thread. Each case writes the no-exception header before its result, the
         * order Proxy reads them in.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1:
                    data.enforceInterface(DESCRIPTOR);
                    int _counter = getCounter();
                    reply.writeNoException();
                    reply.writeInt(_counter);
                    return true;
                case 2:
                    data.enforceInterface(DESCRIPTOR);
                    int _sendOperations = getSendOperations();
                    reply.writeNoException();
                    reply.writeInt(_sendOperations);
                    return true;
                case 3:
                    data.enforceInterface(DESCRIPTOR);
                    int _recOperations = getRecOperations();
                    reply.writeNoException();
                    reply.writeInt(_recOperations);
                    return true;
                case 4:
                    data.enforceInterface(DESCRIPTOR);
                    ForceReplica();
                    reply.writeNoException();
                    return true;
                case 5:
                    data.enforceInterface(DESCRIPTOR);
                    int[] _records = getRecords(data.readString());
                    reply.writeNoException();
                    reply.writeIntArray(_records);
                    return true;
                // IBinder.INTERFACE_TRANSACTION: the framework queries the descriptor and reads it
                // from reply.
                case 1598968902:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
