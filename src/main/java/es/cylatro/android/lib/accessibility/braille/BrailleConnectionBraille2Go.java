/*
 * Connects the braille engine to a display reached through the device file /dev/braille0: connect
 * opens it for writing and tells the engine the link is up, write sends raw bytes to it, and close
 * releases it. When a reader thread runs over the input stream, it passes each received byte to
 * the engine in order and reports the disconnection once reading fails. close shuts the input
 * before joining that thread, so a blocked read ends, and then closes the output.
 */
package es.cylatro.android.lib.accessibility.braille;

import android.util.Log;

import java.io.FileOutputStream;
import java.io.InputStream;

///////////////////////////////////////////////////////////
/// Clase para manejar las conexiones de Braille2Go.
public class BrailleConnectionBraille2Go implements BrailleConnection
{
   private static final String   TAG         = "BT";
   private static final String   TAG_DATA    = "BTDATA";

   private BrailleEngine         mEngine            = null;
   private Thread                mConnectionThread  = null;
   /**
    * Input read by ConnThread; close treats a non-null value as a reader thread to stop and join.
    */
   private InputStream           stream             = null;
   private FileOutputStream      mOutStream         = null;


   ///////////////////////////////
	   BrailleConnectionBraille2Go(BrailleEngine engine)
   {
      super();
      mEngine = engine;
   }
   
   ///////////////////////////////////////////////////////////////////////////////////////////////////
   /// Proceso principal que realiza la conexion con el dispositivo y luego lee los datos que reciba.
   private class ConnThread extends Thread
   {
      ConnThread()
      {
      }
      
      @Override
      public void run()
      {
         // The link is reported as up before the first read.
         mEngine.notifyConnection(true);

         try
         {
            int      pos;
            // At most 16 bytes are taken per read, so a longer burst arrives over several reads,
            // still handed over in order.
            byte     dataIn[] = new byte[16];
            
            // The loop has no exit test: it leaves only through an exception, such as the one
            // raised when close shuts the stream, and that path reports the disconnection.
            while(true)
            {
               pos = stream.read(dataIn);
               if (pos>0)
               {
                  // Procesa los datos de uno en uno.
                  for(int i=0; i<pos; i++)
                     mEngine.notifyDataReceived(dataIn[i]);
               }
            }
         }
         catch(Exception e) 
         {
            Log.e(TAG,"Braille2Go ConnThread EXCEPTION: " + e);
            mEngine.notifyConnection(false);
         }
      }
   }
   
   
   ///////////////////////////////////
   // Abre el dispositivo de salida de Braille2Go.
   @Override
   public boolean connect()
   {
      try
      {
         mOutStream = new FileOutputStream ("/dev/braille0");
         // Reported as connected once the file opens; if opening fails, connect returns false
         // without notifying the engine.
         mEngine.notifyConnection(true);
         
      }
      catch (Exception e)
      {
         Log.e(TAG,"Braille2Go EXCEPTION: " + e);
         return false;
      }
      
      return true;
   }


   //// Cierra la conexion con el dispositivo.
   @Override
   public void close()
   {
      if (stream != null)
      {
         try {
            // Closing the input first makes the blocked read throw, so the thread can end and join
            // does not wait forever.
            stream.close();
            mConnectionThread.join();
         }
         catch(Exception e) {
         }
      
         stream = null;
         mConnectionThread = null;
      }

      if (mOutStream != null)
      {
         try {
            mOutStream.close();
         }
         catch(Exception e) {
         }
      
         // Clearing the field makes later calls to write return false.
         mOutStream = null;
      }
   }

   
   /////////////////////////////////////////
   @Override
   public boolean write(byte[] data)
   {
      try
      {
         // Null data or an unopened device returns false instead of throwing.
         if ( (mOutStream != null) && (data != null) )
         {
            Log.e(TAG_DATA, "Send: " + data.length);
            mOutStream.write(data);
            return true;
         }
      }
      catch(Exception e)
      {
         Log.e(TAG,"Braille2Go write EXCEPTION: " + e);
      }

      return false;
   }

}
