/*
 * Stand-in for the binder interface of the print-server app ("com.pelvera.print.server",
 * service XonePrintServerService), another app which can't be had. It holds the members that
 * XoneGlobalUI calls. Without that app no print service connects, and StartPrint ends in its
 * timeout.
 */

package com.pelvera.print.interfaces;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Print service as seen by the scripts' print functions (XoneGlobalUI): StartPrint, the Print*
 * calls that queue output, EndPrint, then hasPrintingAll / getLastErrorMessage until done.
 */
public interface IXonePrint extends IInterface {
    /**
     * Opens a print job.
     */
    void StartPrint() throws RemoteException;

    /**
     * Closes the job; the server then prints what was queued.
     */
    void EndPrint() throws RemoteException;

    /**
     * True once everything queued has been printed.
     */
    boolean hasPrintingAll() throws RemoteException;

    /**
     * The last printer error, or null/empty when there is none.
     */
    String getLastErrorMessage() throws RemoteException;

    /**
     * Drops the queued job and the last error.
     */
    void clear() throws RemoteException;

    void PrintLine(String line) throws RemoteException;

    /**
     * Sends a printer command as it is.
     */
    void PrintCommand(String command) throws RemoteException;

    void LineFeed(int lines) throws RemoteException;

    void PrintBarcode(String type, String data) throws RemoteException;

    /**
     * A two-dimensional (BIDI) code of data, with the size and level the script gives.
     */
    void PrintBIDI(int size, String level, String data) throws RemoteException;

    /**
     * The image file at path (a local path), scaled to width x height.
     */
    void PrintImage(String path, int width, int height, String align, int dither) throws RemoteException;

    /**
     * Binder glue. Transaction codes are numbered in declaration order from
     * FIRST_CALL_TRANSACTION; every call waits for the reply, which carries the exception state
     * and then the result.
     */
    abstract class Stub extends Binder implements IXonePrint {
        private static final String DESCRIPTOR = "com.pelvera.print.interfaces.IXonePrint";
        static final int TRANSACTION_StartPrint = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_EndPrint = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_hasPrintingAll = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_getLastErrorMessage = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_clear = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_PrintLine = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_PrintCommand = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_LineFeed = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_PrintBarcode = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_PrintBIDI = IBinder.FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_PrintImage = IBinder.FIRST_CALL_TRANSACTION + 10;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null for a null binder; the local object when it lives in this process; otherwise a
         * Proxy over the binder.
         */
        public static IXonePrint asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IXonePrint) {
                return (IXonePrint) iin;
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
                case TRANSACTION_StartPrint: {
                    data.enforceInterface(DESCRIPTOR);
                    StartPrint();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_EndPrint: {
                    data.enforceInterface(DESCRIPTOR);
                    EndPrint();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_hasPrintingAll: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = hasPrintingAll();
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_getLastErrorMessage: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = getLastErrorMessage();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_clear: {
                    data.enforceInterface(DESCRIPTOR);
                    clear();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_PrintLine: {
                    data.enforceInterface(DESCRIPTOR);
                    PrintLine(data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_PrintCommand: {
                    data.enforceInterface(DESCRIPTOR);
                    PrintCommand(data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_LineFeed: {
                    data.enforceInterface(DESCRIPTOR);
                    LineFeed(data.readInt());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_PrintBarcode: {
                    data.enforceInterface(DESCRIPTOR);
                    PrintBarcode(data.readString(), data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_PrintBIDI: {
                    data.enforceInterface(DESCRIPTOR);
                    PrintBIDI(data.readInt(), data.readString(), data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_PrintImage: {
                    data.enforceInterface(DESCRIPTOR);
                    PrintImage(data.readString(), data.readInt(), data.readInt(), data.readString(), data.readInt());
                    reply.writeNoException();
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IXonePrint {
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

            public void StartPrint() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_StartPrint, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void EndPrint() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_EndPrint, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public boolean hasPrintingAll() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_hasPrintingAll, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public String getLastErrorMessage() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getLastErrorMessage, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public void clear() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_clear, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void PrintLine(String line) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(line);
                    mRemote.transact(TRANSACTION_PrintLine, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void PrintCommand(String command) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(command);
                    mRemote.transact(TRANSACTION_PrintCommand, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void LineFeed(int lines) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(lines);
                    mRemote.transact(TRANSACTION_LineFeed, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void PrintBarcode(String type, String data) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(type);
                    _data.writeString(data);
                    mRemote.transact(TRANSACTION_PrintBarcode, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void PrintBIDI(int size, String level, String data) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(size);
                    _data.writeString(level);
                    _data.writeString(data);
                    mRemote.transact(TRANSACTION_PrintBIDI, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void PrintImage(String path, int width, int height, String align, int dither) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(path);
                    _data.writeInt(width);
                    _data.writeInt(height);
                    _data.writeString(align);
                    _data.writeInt(dither);
                    mRemote.transact(TRANSACTION_PrintImage, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
