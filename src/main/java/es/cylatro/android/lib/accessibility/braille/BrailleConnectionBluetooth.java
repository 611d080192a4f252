package es.cylatro.android.lib.accessibility.braille;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.os.ParcelUuid;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.util.UUID;

///////////////////////////////////////////////////////////
/// Clase para manejar las conexiones Bluetooth.
public class BrailleConnectionBluetooth implements BrailleConnection
{
	   /**
	    * Shared by every log call in this class and also used by the Braille2Go connection.
	    */
	   private static final String   TAG = "BT";

	   private BluetoothAdapter  mBtAdapter         = null;
	   private String            mDeviceAddr        = null;
	   /**
	    * A non-null mSocket is what close() checks before doing anything; it is set by connect()
	    * before the reader thread starts.
	    */
	   private BluetoothSocket   mSocket            = null;
	   private BrailleEngine     mEngine            = null;
	   private Thread            mConnectionThread  = null;
	   /**
	    * Set only by the reader thread once the socket has connected, so write() returns false
	    * until then.
	    */
	   private OutputStream      mOutStream         = null;
	   
	   ////////////////////////////////////////////////////////
	   /// Constructor de la clase.
	   /// @param engine es el motor de Braille que mantendra esta conexion.
	   BrailleConnectionBluetooth(BrailleEngine engine)
	   {
	      super();
	      mEngine = engine;
	      // May be null on a device without Bluetooth, in which case connect() always returns
	      // false.
	      mBtAdapter = BluetoothAdapter.getDefaultAdapter();
	   }
	   
	   public void setDeviceAddress(String addr)
	   {
	      mDeviceAddr = addr;
	   }

	   ////////////////////////////////////////////////////////////////////////////////////////////////////
	   //// Proceso principal que realiza la conexion con el dispositivo y luego lee los datos que se reciban.
	   private class ConnThread extends Thread
	   {
	      ConnThread()
	      {
	      }
	      
	      @Override
	      public void run()
	      {
	         try
	         {
	            // connect() blocks until the link is up or fails, which is why it runs on this
	            // thread instead of the caller's. The engine hears of the connection only after it
	            // returns.
	            mSocket.connect();
	            mOutStream = mSocket.getOutputStream();
	            int     c;
	            mEngine.notifyConnection(true);
	            InputStream  input = mSocket.getInputStream();
	            
	            // Each byte goes to the engine one at a time. The loop ends through an exception,
	            // such as when close() closes the socket, or at the end of the stream, when the
	            // display has gone.
	            while((c = input.read()) != -1)
	            {
	               mEngine.notifyDataReceived((byte) c);
	            }
	            mEngine.notifyConnection(false);
	         }
	         catch(Exception e) 
	         {
	            Log.e(TAG,"ConnThread EXCEPTION: " + e);
	            // Any failure reports a disconnection, whether the connect failed or the link
	            // dropped.
	            mEngine.notifyConnection(false);
	         }
	      }
	   }

	   /////////////////////////////////////////
	   //// Realiza la conexion con el dispositivo.
	   @Override
	   public boolean connect()
	   {
	      if (  (mDeviceAddr == null) || 
	            (mBtAdapter  == null)   )
	         return false;
	         
         BluetoothDevice    bdev = mBtAdapter.getRemoteDevice(mDeviceAddr);
         
         if (bdev==null)
            return false;
         
	      try
	      {
	         Log.i(TAG,"BrailleConnectionBluetooth connect");
	         
        // createInsecureRfcommSocketToServiceRecord exists only from API level 10, so older
        // systems reach the hidden constructor by reflection.
        if (Build.VERSION.SDK_INT < 10)
        {
	         Log.i("BT", "Creating insecure BT connection using reflection.");
	         // Constructor oculto de BluetoothSocket: tipo RFCOMM, sin autenticacion ni cifrado.
	         Constructor<BluetoothSocket>   ctor = BluetoothSocket.class.getDeclaredConstructor(int.class, int.class, boolean.class, boolean.class,
	                                                                                             BluetoothDevice.class, int.class, ParcelUuid.class);
	         ctor.setAccessible(true);
	         mSocket = ctor.newInstance(1, -1, false, false, bdev, -1,
	                                    new ParcelUuid(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")));
	      }
	      else
	      {
	         Log.i("BT", "Creating insecure BT connection API Level >= 10");
	         mSocket = bdev.createInsecureRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
	      }
	      	         
	         // true means the thread has started, not that the link is up; the real outcome
	         // arrives later through notifyConnection.
	         mConnectionThread = new ConnThread();
	         mConnectionThread.start();
	         return true;
         }
         catch (Exception e)
         {
	         Log.e(TAG,"BrailleConnectionBluetooth connect EXCEPTION: " + e);
	         return false;
         }
        }

	   //// Cierra la conexion con el dispositivo.
	   @Override
	   public void close()
	   {
	      if (mSocket!=null)
	      {
	         try {
	            mSocket.close();
	            // Closing the socket first unblocks the reader thread's read(), so join() can
	            // return.
	            mConnectionThread.join();
	            if (Build.VERSION.SDK_INT == 7)
	               mBtAdapter.disable();
	         }
	         catch(Exception e) {
	            Log.e(TAG,"write EXCEPTION: " + e);
	         }
	      
	         // These fields are cleared even when closing failed, so the next connect() starts
	         // from a clean state.
	         mSocket = null;
	         mConnectionThread = null;
	      }
	   }
	   
	   
	   /////////////////////////////////////////
	   @Override
	   public boolean write(byte[] data)
	   {
	      try {
	         // mOutStream stays null until the reader thread has connected.
	         if ( (mSocket != null)  &&
	              (mOutStream != null)  )
	         {
	            mOutStream.write(data);
	            return true;
	         }
	      }
	      catch(Exception e) {
	         Log.e(TAG,"write EXCEPTION: " + e);
	      }
	      
	      return false;
	   }

}
