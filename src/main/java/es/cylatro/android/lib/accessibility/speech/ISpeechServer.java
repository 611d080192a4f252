/*
 * Defines the remote speech service contract and the plumbing that carries it between processes.
 * Clients call the Proxy, which writes an interface token and then the arguments into a Parcel in
 * a fixed order and sends them under a numbered transaction code. The service side extends Stub,
 * whose onTransact reads the same fields in the same order and calls stop, speak, setVoiceName,
 * isMuted or setMute on itself. Each reply carries an exception header first and, for isMuted, one
 * int after it. speak also carries an optional SpeechItemProperties and an optional
 * ISpeechCallback binder through which the service can report completion.
 */
package es.cylatro.android.lib.accessibility.speech;

public interface ISpeechServer extends android.os.IInterface
{
	public static abstract class Stub extends android.os.Binder implements es.cylatro.android.lib.accessibility.speech.ISpeechServer
	{
		private static final java.lang.String DESCRIPTOR = "es.cylatro.android.lib.accessibility.speech.ISpeechServer";
		public Stub()
		{
			this.attachInterface(this, DESCRIPTOR);
		}
		/**
		 * Cast an IBinder object into an es.cylatro.android.lib.accessibility.speech.ISpeechServer interface,
		 * generating a proxy if needed.
		 */
		public static es.cylatro.android.lib.accessibility.speech.ISpeechServer asInterface(android.os.IBinder obj)
		{
			if ((obj==null)) {
				return null;
			}
			// Same-process binders return the local Stub so calls skip marshalling; remote ones
			// are wrapped in a Proxy.
			android.os.IInterface iin = (android.os.IInterface)obj.queryLocalInterface(DESCRIPTOR);
			if (((iin!=null)&&(iin instanceof es.cylatro.android.lib.accessibility.speech.ISpeechServer))) {
				return ((es.cylatro.android.lib.accessibility.speech.ISpeechServer)iin);
			}
			return new es.cylatro.android.lib.accessibility.speech.ISpeechServer.Stub.Proxy(obj);
		}
		public android.os.IBinder asBinder()
		{
			return this;
		}
		@Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
		{
			switch (code)
			{
				case INTERFACE_TRANSACTION:
				{
					// Answers the framework's interface query with the descriptor string, without
					// reading any arguments.
					reply.writeString(DESCRIPTOR);
					return true;
				}
				case TRANSACTION_stop:
				{
					data.enforceInterface(DESCRIPTOR);
					int _arg0;
					_arg0 = data.readInt();
					this.stop(_arg0);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_speak:
				{
					data.enforceInterface(DESCRIPTOR);
					int _arg0;
					_arg0 = data.readInt();
					java.lang.String _arg1;
					_arg1 = data.readString();
					es.cylatro.android.lib.accessibility.speech.SpeechItemProperties _arg2;
					// Reads the presence flag the proxy writes before the properties: 0 means null
					// was sent, and anything else means the fields follow.
					if ((0!=data.readInt())) {
						_arg2 = es.cylatro.android.lib.accessibility.speech.SpeechItemProperties.CREATOR.createFromParcel(data);
					}
					else {
						_arg2 = null;
					}
					es.cylatro.android.lib.accessibility.speech.ISpeechCallback _arg3;
					// The callback arrives as a raw binder and is turned back into an
					// ISpeechCallback; a null binder gives null, and a binder from this same
					// process gives the original object.
					_arg3 = es.cylatro.android.lib.accessibility.speech.ISpeechCallback.Stub.asInterface(data.readStrongBinder());
					this.speak(_arg0, _arg1, _arg2, _arg3);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_setVoiceName:
				{
					data.enforceInterface(DESCRIPTOR);
					java.lang.String _arg0;
					_arg0 = data.readString();
					this.setVoiceName(_arg0);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_isMuted:
				{
					data.enforceInterface(DESCRIPTOR);
					boolean _result = this.isMuted();
					reply.writeNoException();
					// Booleans travel as ints, 1 for true and 0 for false, written after the
					// exception header so the proxy reads them in that order.
					reply.writeInt(((_result)?(1):(0)));
					return true;
				}
				case TRANSACTION_setMute:
				{
					data.enforceInterface(DESCRIPTOR);
					boolean _arg0;
					// Any nonzero int counts as true.
					_arg0 = (0!=data.readInt());
					this.setMute(_arg0);
					reply.writeNoException();
					return true;
				}
			}
			// Codes not handled above go to Binder, which serves the framework's own transactions.
			return super.onTransact(code, data, reply, flags);
		}
		private static class Proxy implements es.cylatro.android.lib.accessibility.speech.ISpeechServer
		{
			private android.os.IBinder mRemote;
			Proxy(android.os.IBinder remote)
			{
				mRemote = remote;
			}
			public android.os.IBinder asBinder()
			{
				return mRemote;
			}
			public java.lang.String getInterfaceDescriptor()
			{
				return DESCRIPTOR;
			}
			public void stop(int priority) throws android.os.RemoteException
			{
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(priority);
					mRemote.transact(Stub.TRANSACTION_stop, _data, _reply, 0);
					_reply.readException();
				}
				finally {
					_reply.recycle();
					_data.recycle();
				}
			}
			public void speak(int priority, java.lang.String text, es.cylatro.android.lib.accessibility.speech.SpeechItemProperties properties, es.cylatro.android.lib.accessibility.speech.ISpeechCallback callback) throws android.os.RemoteException
			{
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(priority);
					_data.writeString(text);
					// A leading 1 or 0 tells the receiver whether SpeechItemProperties fields
					// follow, so a null argument costs one int and is read back as null.
					if ((properties!=null)) {
						_data.writeInt(1);
						properties.writeToParcel(_data, 0);
					}
					else {
						_data.writeInt(0);
					}
					// Sends the callback's binder rather than the object; the receiver uses it to
					// call onSpeechItemComplete back across processes.
					_data.writeStrongBinder((((callback!=null))?(callback.asBinder()):(null)));
					mRemote.transact(Stub.TRANSACTION_speak, _data, _reply, 0);
					_reply.readException();
				}
				finally {
					_reply.recycle();
					_data.recycle();
				}
			}
			public void setVoiceName(java.lang.String voiceName) throws android.os.RemoteException
			{
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(voiceName);
					mRemote.transact(Stub.TRANSACTION_setVoiceName, _data, _reply, 0);
					_reply.readException();
				}
				finally {
					_reply.recycle();
					_data.recycle();
				}
			}
			public boolean isMuted() throws android.os.RemoteException
			{
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_isMuted, _data, _reply, 0);
					_reply.readException();
					// Read only after readException, matching the Stub, which writes the exception
					// header and then the result.
					_result = (0!=_reply.readInt());
				}
				finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}
			public void setMute(boolean mute) throws android.os.RemoteException
			{
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(((mute)?(1):(0)));
					mRemote.transact(Stub.TRANSACTION_setMute, _data, _reply, 0);
					_reply.readException();
				}
				finally {
					_reply.recycle();
					_data.recycle();
				}
			}
		}
		/**
		 * Each code is an offset from FIRST_CALL_TRANSACTION, and Proxy and Stub must use the same
		 * numbering, so renumbering a method changes the protocol for both sides at once.
		 */
		static final int TRANSACTION_stop = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_speak = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_setVoiceName = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
		static final int TRANSACTION_isMuted = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
		static final int TRANSACTION_setMute = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);
	}
	public void stop(int priority) throws android.os.RemoteException;
	public void speak(int priority, java.lang.String text, es.cylatro.android.lib.accessibility.speech.SpeechItemProperties properties, es.cylatro.android.lib.accessibility.speech.ISpeechCallback callback) throws android.os.RemoteException;
	public void setVoiceName(java.lang.String voiceName) throws android.os.RemoteException;
	public boolean isMuted() throws android.os.RemoteException;
	public void setMute(boolean mute) throws android.os.RemoteException;
}
