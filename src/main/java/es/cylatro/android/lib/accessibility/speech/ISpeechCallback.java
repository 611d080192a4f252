/*
 * Carries one completion notice between processes. A caller holding a remote binder uses the
 * Proxy, which packs a text id into a Parcel and sends it as a numbered transaction. On the
 * receiving side, a Stub subclass reads the id in onTransact and calls onSpeechItemComplete on
 * itself. Both sides must agree on the descriptor string and the transaction code, because the
 * receiver checks the token and dispatches by code.
 */
package es.cylatro.android.lib.accessibility.speech;

public interface ISpeechCallback extends android.os.IInterface
{
	public static abstract class Stub extends android.os.Binder implements es.cylatro.android.lib.accessibility.speech.ISpeechCallback
	{
		private static final java.lang.String DESCRIPTOR = "es.cylatro.android.lib.accessibility.speech.ISpeechCallback";
		public Stub()
		{
			this.attachInterface(this, DESCRIPTOR);
		}
		/**
		 * Cast an IBinder object into an es.cylatro.android.lib.accessibility.speech.ISpeechCallback interface,
		 * generating a proxy if needed.
		 */
		public static es.cylatro.android.lib.accessibility.speech.ISpeechCallback asInterface(android.os.IBinder obj)
		{
			// A null binder yields a null callback, so ISpeechServer's speak path ends up with no
			// callback when the sender passed none.
			if ((obj==null)) {
				return null;
			}
			// When the binder lives in this process, queryLocalInterface returns the attached Stub
			// itself, so calls reach it directly without Parcel marshalling; otherwise a Proxy
			// wraps the remote binder.
			android.os.IInterface iin = (android.os.IInterface)obj.queryLocalInterface(DESCRIPTOR);
			if (((iin!=null)&&(iin instanceof es.cylatro.android.lib.accessibility.speech.ISpeechCallback))) {
				return ((es.cylatro.android.lib.accessibility.speech.ISpeechCallback)iin);
			}
			return new es.cylatro.android.lib.accessibility.speech.ISpeechCallback.Stub.Proxy(obj);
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
					reply.writeString(DESCRIPTOR);
					return true;
				}
				case TRANSACTION_onSpeechItemComplete:
				{
					// Throws if the caller did not write this interface's token first, so a parcel
					// meant for another interface is never unpacked here.
					data.enforceInterface(DESCRIPTOR);
					java.lang.String _arg0;
					_arg0 = data.readString();
					this.onSpeechItemComplete(_arg0);
					reply.writeNoException();
					return true;
				}
			}
			return super.onTransact(code, data, reply, flags);
		}
		private static class Proxy implements es.cylatro.android.lib.accessibility.speech.ISpeechCallback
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
			public void onSpeechItemComplete(java.lang.String textId) throws android.os.RemoteException
			{
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(textId);
					// Flags 0 makes this a blocking two-way call; readException then rethrows any
					// exception the receiving side wrote into its reply.
					mRemote.transact(Stub.TRANSACTION_onSpeechItemComplete, _data, _reply, 0);
					_reply.readException();
				}
				finally {
					// Both parcels come from a shared pool and go back to it even when transact
					// throws.
					_reply.recycle();
					_data.recycle();
				}
			}
		}
		static final int TRANSACTION_onSpeechItemComplete = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
	}
	public void onSpeechItemComplete(java.lang.String textId) throws android.os.RemoteException;
}
