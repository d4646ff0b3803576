/*
 * Binder interface for asking another component to run a file operation, given an operation code
 * and three path strings. DriveFileOperationStub is the receiving side: transaction 1 unpacks the
 * arguments and calls performFileOperation, which a subclass implements.
 */
package com.privilia.mobile.android.zerodrive.data;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IDriveFileOperation extends IInterface{
	public void performFileOperation(int operation, String path, String parentPath, String newPath);
	
	/**
	 * Local-side implementation stub.
	 * 
	 * 
	 */
	public static abstract class DriveFileOperationStub extends Binder implements IDriveFileOperation{
		public DriveFileOperationStub(){
			this.attachInterface(this, "com.example.mobile.android.zerodrive.data.IDriveFileOpreation");
		}
		
		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply,
				int flags) throws RemoteException {
			switch(code){
				case INTERFACE_TRANSACTION:
					reply.writeString("com.example.mobile.android.zerodrive.data.IDriveFileOpreation");
					return true;
				case 1:
					// The sender must write the same descriptor, then an int and three strings in
					// this order, because they are read back positionally as operation, path,
					// parentPath and newPath.
					data.enforceInterface("com.example.mobile.android.zerodrive.data.IDriveFileOpreation");
					int type = data.readInt();
					String filePath = data.readString();
					String destPath = data.readString();
					String fileName = data.readString();
					performFileOperation(type, filePath, destPath, fileName);
					reply.writeNoException();
				return true;
			}
			
			return super.onTransact(code, data, reply, flags);
		}		
	}
}
