package es.cylatro.android.lib.accessibility.braille;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Display instruction sent between processes. mAction holds one of the MSG_* values; the data
 * lives in plain public fields, where -1 marks an unset index or position.
 */
public class BrailleMessage implements Parcelable
{
   // Mensaje para volver al inicio del mensaje.
   public static final  int   MSG_SETBRAILLESTARTPOSITION        = 0;    
   // Añadir texto a la posicion actual.
   public static final  int   MSG_APPENDTEXT                     = 1;
   // Mostrar el texto indicado.
   public static final  int   MSG_SHOWTEXT                       = 2;
   // Añadir texto al historial de texto a voz.
   public static final  int   MSG_ADDTEXTTOSPEECHHISTORY         = 3;
   // Mostrar el rol indicado.
   public static final  int   MSG_SHOWROLE                       = 4;
   // Añade el rol indicado a la posicion actual.
   public static final  int   MSG_APPENDROLE                     = 5;
   // Mostrar el texto o rol de forma transitoria.
   public static final  int   MSG_SHOWTRANSIENT                  = 6;
   // Mostrar el rol temporalmente en la posicion actual.
   public static final  int   MSG_SHOWTRANSIENTROLE              = 7;
   // Mensaje para renderizar todo el contenido.
   public static final  int   MSG_RENDER                         = 8;
   // Mensaje para iniciar el parpadeo en una zona del display.
   public static final  int   MSG_STARTFLASHING                  = 9;
   // Mensaje para parar el parpadeo en una zona del display.
   public static final  int   MSG_STOPFLASHING                   = 10;
   // Mensaje que notifica al sistema que debe terminar la ejecucion del motor de Braille.
   public static final  int   MSG_TERMINATE                      = 11;
   
   
   
   /**
    * Android requires this static CREATOR to rebuild instances from a Parcel.
    */
   public static final Parcelable.Creator<BrailleMessage> CREATOR = new
   Parcelable.Creator<BrailleMessage>()
   {
      @Override
      public BrailleMessage createFromParcel(Parcel in)
      {
         return new BrailleMessage(in);
      }

      @Override
      public BrailleMessage[] newArray(int size)
      {
         return new BrailleMessage[size];
      }
   };
   
   ////////////////
   public int     mAction              = 0;
   /**
    * May be null; writeString and readString carry null through the Parcel.
    */
   public String  mText                = null;
   public int     mRecordType          = 0;     // Tipo de elemento del display.
   public int     mId                  = -1;    // Identificador del rol o del texto.
   public int     mRoleType            = 0;     // Tipo de rol.
   public int     mRoleState           = 0;     // Estado del rol.
   public int     mCursorPosition      = -1;    // Posicion de cursor para la estructura de texto.
   public int     mOutputPositionType  = 0;     // Tipo de posicion de salida.
   public int     mSelectionStart      = -1;    // Inicio de la seleccion (-1 si no hay seleccion).
   /**
    * -1 when there is no selection, as with mSelectionStart.
    */
   public int     mSelectionEnd        = -1;
   
   public int     mItemIndex           = -1;    // Indice del item, para actualizar textos de elementos de lista.
   public int     mItemCount           = -1;    // El total de elementos.
   public int     mItemLevel           = -1;    // Nivel para elementos estructurados.
   
   
   ////////////////////////////////////////
   // Constructor.
   public BrailleMessage()
   {
   }
   
   ////////////////////////////////////////
   // Constructor.
   public BrailleMessage(Parcel in)
   {
      // Every field is overwritten from the Parcel, so the defaults above apply only to messages
      // built with the empty constructor.
      readFromParcel(in);
   }
   
   ////////////////////////////////////////
   @Override
   public int describeContents()
   {
      return 0;
   }
   
   
   ////////////////////////////////////////
   // Metodos para serializar la clase.
   @Override
   public void writeToParcel(Parcel out, int flags)
   {
      // Thirteen values are written in this fixed order. A new field must be added at the same
      // position here and in readFromParcel, or every later field is read wrongly.
      out.writeInt(mAction);
      out.writeString(mText);
      out.writeInt(mRecordType);
      out.writeInt(mId);
      out.writeInt(mRoleType);
      out.writeInt(mRoleState);
      out.writeInt(mCursorPosition);
      out.writeInt(mOutputPositionType);
      out.writeInt(mSelectionStart);
      out.writeInt(mSelectionEnd);
      out.writeInt(mItemIndex);
      out.writeInt(mItemCount);
      out.writeInt(mItemLevel);
   }
   
   public void readFromParcel(Parcel in)
   {
      // WARNING: El orden en que se hacen los in.XXXXX() debe coincidir con el orden en que se hacen los out.YYYYY()
      mAction           = in.readInt();
      mText             = in.readString();
      mRecordType       = in.readInt();
      mId               = in.readInt();
      mRoleType         = in.readInt();
      mRoleState        = in.readInt();
      mCursorPosition   = in.readInt();
      mOutputPositionType = in.readInt();
      mSelectionStart   = in.readInt();
      mSelectionEnd     = in.readInt(); 
      mItemIndex        = in.readInt();
      mItemCount        = in.readInt();
      mItemLevel        = in.readInt();
   }
}
