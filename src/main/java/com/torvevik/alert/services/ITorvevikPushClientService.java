/*
 * Defines a Binder interface with two remote calls: setStatus sends a string, isRunning returns a
 * boolean. Stub is the service side: onTransact checks the interface token, dispatches by
 * transaction code to the implementation and writes the reply. Proxy is the client side: it writes
 * the token and arguments into a Parcel, calls transact and reads back any exception and the
 * result. asInterface returns the local object when the binder lives in the same process, or wraps
 * it in a Proxy otherwise.
 */
package com.torvevik.alert.services;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ITorvevikPushClientService extends IInterface {
  public void setStatus(String status) throws RemoteException;
  public boolean isRunning() throws RemoteException;

  public static abstract class Stub extends Binder implements ITorvevikPushClientService {
    /**
     * Written as a token by Proxy and checked by enforceInterface, so both sides must use the same
     * string.
     */
    private static final String DESCRIPTOR = "com.torvevik.alert.services.ITorvevikPushClientService";
    
    /**
     * Codes start at FIRST_CALL_TRANSACTION and must match between Stub and Proxy for each call to
     * reach the right case.
     */
    static final int TRANSACTION_setStatus = IBinder.FIRST_CALL_TRANSACTION;
    static final int TRANSACTION_isRunning = IBinder.FIRST_CALL_TRANSACTION + 1;

    public Stub() {
      this.attachInterface(this, DESCRIPTOR);
    }

    /**
     * Returns null for a null binder; a local match skips marshalling entirely.
     */
    public static ITorvevikPushClientService asInterface(IBinder obj) {
      if ((obj == null)) {
        return null;
      }
      IInterface iin = (IInterface)obj.queryLocalInterface(DESCRIPTOR);
      if (((iin != null) && (iin instanceof ITorvevikPushClientService))) {
        return ((ITorvevikPushClientService)iin);
      }
      return new Proxy(obj);
    }

    @Override
    public IBinder asBinder() {
      return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      switch (code) {
      // Answers the framework's descriptor query with this interface's name.
      case INTERFACE_TRANSACTION: {
        reply.writeString(DESCRIPTOR);
        return true;
      }
      case TRANSACTION_setStatus: {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        this.setStatus(_arg0);
        reply.writeNoException();
        return true;
      }
      case TRANSACTION_isRunning: {
        data.enforceInterface(DESCRIPTOR);
        boolean _result = this.isRunning();
        reply.writeNoException();
        // The boolean travels as an int, 1 or 0; Proxy reads any nonzero value as true.
        reply.writeInt(_result ? 1 : 0);
        return true;
      }
      }
      // Unknown codes fall through to Binder's default handling.
      return super.onTransact(code, data, reply, flags);
    }
    
    private static class Proxy implements ITorvevikPushClientService {
      private IBinder mRemote;

      Proxy(IBinder remote) {
        mRemote = remote;
      }

      @Override
      public IBinder asBinder() {
        return mRemote;
      }

      public String getInterfaceDescriptor() {
        return DESCRIPTOR;
      }

      @Override
      public void setStatus(String status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(status);
          // Flag 0 makes a blocking call that waits for the reply.
          mRemote.transact(Stub.TRANSACTION_setStatus, _data, _reply, 0);
          // Rethrows on this side any exception the remote side wrote into the reply.
          _reply.readException();
        } finally {
          // Both parcels return to the pool in finally, even when transact throws.
          _reply.recycle();
          _data.recycle();
        }
      }

      @Override
      public boolean isRunning() throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          mRemote.transact(Stub.TRANSACTION_isRunning, _data, _reply, 0);
          _reply.readException();
          return 0 != _reply.readInt();
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }
    }
  }
}
