/*
 * Builds a description of the configured braille display from two strings: a device address and a
 * configuration of the form "protocol/device". parseString splits the configuration, marks the
 * protocol as Bluetooth when it matches a fixed list of identifiers, and sets the valid flag. The
 * static factories are the way in: fromString parses the given strings, and fromSharedPreferences
 * reads them from two preference keys. Callers read the results only through the getters.
 */
package es.cylatro.android.lib.accessibility.braille;

import android.bluetooth.BluetoothAdapter;
import android.content.SharedPreferences;

import java.util.StringTokenizer;

public class BrailleDeviceInfo
{
	   // Nombre del proveedor del servicio con el que se controla el dispositivo de Braille.
	   private String   mProtocolId              = null;
	   // Nombre del dispositivo conectado.
	   private String   mDeviceId               = null;
      // En el caso de que el protocolo utilice Bluetooth, esta sera su direccion.
	   private String   mDeviceAddress          = null;

	   // Banderas.
	   private boolean   bBluetoothProtocol     = false;
	   /**
	    * True only when the protocol id is wrapped in braces and, for a Bluetooth protocol, the
	    * address is well formed.
	    */
	   private boolean   bIsValid               = false;
	   
	   /**
	    * Package-private; fields stay null or false until a factory runs parseString.
	    */
	   BrailleDeviceInfo()
	   {
	   }
	   
	   ////////////////////////////////////////////////////////////////////
	   public String getProtocolId()
	   {
	      return mProtocolId;
	   }
	   
	   public String getDeviceId()
	   {
	      return mDeviceId;
	   }
	   
	   public String getDeviceAddress()
	   {
	      return mDeviceAddress;
	   }
	   
	   public boolean isBluetoothProtocol()
	   {
	      return bBluetoothProtocol;
	   }
	   
	   public boolean isValid()
	   {
	      return bIsValid;
	   }

	   ////////////////////////////////////////////////////////////////////
	   private void parseString(String addr, String cfg)
	   {
	      // The address is stored as given, even when the configuration is missing.
	      mProtocolId       = null;
	      mDeviceId        = null;
	      mDeviceAddress   = addr;
	      bIsValid         = false;
	      
	      // Null or empty configuration leaves the object invalid, with only the address set.
	      if (  ( cfg == null       )  ||
	            ( cfg.length() == 0 )      )
	         return;
	      
	      try
	      {
	         // Example: "{X}/Model" gives protocol "{X}" and device "Model"; "{X}" alone makes the
	         // second nextToken throw, which is caught, so the protocol is kept and the device
	         // stays null. Tokens after the second are ignored.
	         StringTokenizer   tknz = new StringTokenizer(cfg, "/");
	         mProtocolId = tknz.nextToken();
	         mDeviceId = tknz.nextToken();
	         if (  (mDeviceId != null)     &&
	               (  (mDeviceId.length()==0)      ||
	                  (mDeviceId.equalsIgnoreCase("null"))  )  )
	            mDeviceId = null;
	      }
	      catch (Exception e) {}
	         
	      // Evaluated even after a failed split; a null protocol gives false.
	      bBluetoothProtocol = isBluetoothDeviceProtocol(mProtocolId);
	      // Only the first and last characters are checked, not the contents between the braces.
	      if ( (mProtocolId!=null) &&
	           (mProtocolId.startsWith("{")) &&
	           (mProtocolId.endsWith("}"))      )
	      {
	         // Si no es Bluetooth ya es valido.
	         if (!bBluetoothProtocol)
	         {
	            bIsValid = true;
	         }
	         else
	         {
	            // Si es Bluetooth, comprobar la direccion.
	            if ( (mDeviceAddress!=null) && (BluetoothAdapter.checkBluetoothAddress(mDeviceAddress)) )
	            {
	               bIsValid = true;
	            }            
	         }
	      }
	   }
	   
	   
	   ////////////////////////////////
	   static public BrailleDeviceInfo fromString(String addr, String str)
	   {
	      BrailleDeviceInfo deviceInfo = new BrailleDeviceInfo();
	      deviceInfo.parseString(addr, str);
	      
	      return deviceInfo;    
	   }
	   
	   
	   ////////////////////////////////////////////////////////////////////
	   static public BrailleDeviceInfo fromSharedPreferences(SharedPreferences pref)
      {
	      // A missing key gives null, which leads to an invalid result through the checks above.
	      return fromString(pref.getString("access_commonprefs_brailledevice", null),
	                        pref.getString("access_commonprefs_brailledevicemodel", null)  );
      }

	   ////////////////////////////////////////////////////////////////////
	   // Lista de identificadores de protocolos de dispositivos que se conectan mediante Bluetooth.
	   private boolean isBluetoothDeviceProtocol(String protocolId)
	   {
	      if (protocolId == null)
	         return false;
	   
	      // Case-insensitive match against a fixed list of 13 protocol identifiers.
	      return  ( protocolId.equalsIgnoreCase("{5F6EC83A-812D-4711-A052-F02C2A2BB4D1}")  ||
	                protocolId.equalsIgnoreCase("{DBB6968A-DE3E-4cc2-8B57-028911A61272}")  ||
	                protocolId.equalsIgnoreCase("{F27C678A-0A8A-4d68-8B5D-3A587ED29912}")  ||
	                protocolId.equalsIgnoreCase("{A0435610-713A-402e-AEC9-40A4923C3285}")  ||
	                protocolId.equalsIgnoreCase("{8A88AC3C-EFF1-4226-96E5-C461792C9389}")  ||
	                protocolId.equalsIgnoreCase("{0C699A59-DCA6-4899-BB5C-C39E64CBBAB1}")  ||
	                protocolId.equalsIgnoreCase("{3E33E2B4-54C8-4547-9FA2-731280A449AE}")  ||
	                protocolId.equalsIgnoreCase("{536EBF6F-6A5B-46cf-AF19-3B1453D908B9}")  ||
	                protocolId.equalsIgnoreCase("{8B1D6BED-8BC5-4364-8B2C-A9616EA655A8}")  ||
	                protocolId.equalsIgnoreCase("{660697D5-02E1-4480-8B13-49745EC84484}")  ||
	                protocolId.equalsIgnoreCase("{FF8BE6AA-59AA-4132-9ED9-DB83CFB65404}")  ||
	                protocolId.equalsIgnoreCase("{FB9350CE-DD6A-4fae-A53C-AD680BDA59B1}")  ||
	                protocolId.equalsIgnoreCase("{94B5CCC5-4BE5-4ed9-9956-F2E81F3265C2}")  );
	   }

}
