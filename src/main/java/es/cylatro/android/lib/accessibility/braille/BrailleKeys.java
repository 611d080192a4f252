/*
 * Holds one braille-keyboard event as separate bit masks for dot keys, modifiers, keys common to
 * all displays and display-specific custom keys, plus a list of cursor-routing values, an
 * operation type and a suggested command. Callers fill it through a constructor or the setters and
 * read it through the getters. Being Parcelable, it can be written to a Parcel and rebuilt through
 * CREATOR. writeToParcel and readFromParcel must handle the fields in the same order and with the
 * same types.
 */
package es.cylatro.android.lib.accessibility.braille;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class BrailleKeys implements Parcelable
{
	   // Indica que clase de accion realiza esta informacion de teclas.
	   public static final int   OPERATION_ENGINECOMMAND     = 0;
	   /**
	    * Operation type values stored in mOperationType; new objects default to
	    * OPERATION_ENGINECOMMAND (0).
	    */
	   public static final int   OPERATION_KEYPRESS          = 1;
	   public static final int   OPERATION_CHARACTER         = 2;
	   public static final int   OPERATION_CURSORROUTING     = 3;

	   // Teclas de punto.
	   public final static int   kKeyDot1                 = 0x01;
	   /**
	    * Dot n is bit n-1, so dots 1, 2 and 5 together give 0x01 | 0x02 | 0x10 = 0x13, and all
	    * eight give 0xFF.
	    */
	   public final static int   kKeyDot2                 = 0x02;
	   public final static int   kKeyDot3                 = 0x04;
	   public final static int   kKeyDot4                 = 0x08;
	   public final static int   kKeyDot5                 = 0x10;
	   public final static int   kKeyDot6                 = 0x20;
	   public final static int   kKeyDot7                 = 0x40;
	   public final static int   kKeyDot8                 = 0x80;
	   
	   // Modificadores.
	   public final static int   kKeyModifierControlLeft  = 0x01;
	   /**
	    * Modifiers reuse the same bit values as the dots but live in their own field,
	    * mActiveModifiers, so they never mix; left and right keys have separate bits, so both
	    * shifts give 0x30.
	    */
	   public final static int   kKeyModifierControlRight = 0x02;
	   public final static int   kKeyModifierAltLeft      = 0x04;
	   public final static int   kKeyModifierAltRight     = 0x08;
	   public final static int   kKeyModifierShiftLeft    = 0x10;
	   public final static int   kKeyModifierShiftRight   = 0x20;
      
      // Teclas comunes a todos los displays.
	   public final static long   kKeyCommonEnter         = 0x0001;
	   /**
	    * Tab is bit 16 (0x10000), above the 16 low bits, and the set is held in the long
	    * mActiveCommons; Enter with left space gives 0x0001 | 0x0004 = 0x0005.
	    */
	   public final static long   kKeyCommonEscape        = 0x0002;
	   public final static long   kKeyCommonSpaceLeft     = 0x0004;
	   public final static long   kKeyCommonSpaceRight    = 0x0008;
	   public final static long   kKeyCommonBackspace     = 0x0010;
	   public final static long   kKeyCommonDelete        = 0x0020;
	   public final static long   kKeyCommonArrowUp       = 0x0040;
	   public final static long   kKeyCommonArrowDown     = 0x0080;
	   public final static long   kKeyCommonArrowLeft     = 0x0100;
	   public final static long   kKeyCommonArrowRight    = 0x0200;
	   public final static long   kKeyCommonPanLeft       = 0x0400;
	   public final static long   kKeyCommonPanRight      = 0x0800;
	   public final static long   kKeyCommonPageUp        = 0x1000;
	   public final static long   kKeyCommonPageDown      = 0x2000;
	   public final static long   kKeyCommonHome          = 0x4000;
	   public final static long   kKeyCommonEnd           = 0x8000;
	   public final static long   kKeyCommonTab           = 0x10000;
	   
	   // Teclas personalizadas en los displays.
      public final static int   kKeyCustom1              = 0x0001;
      /**
       * Sixteen custom keys, one bit each, kept in the int mActiveCustoms.
       */
      public final static int   kKeyCustom2              = 0x0002;
      public final static int   kKeyCustom3              = 0x0004;
      public final static int   kKeyCustom4              = 0x0008;
      public final static int   kKeyCustom5              = 0x0010;
      public final static int   kKeyCustom6              = 0x0020;
      public final static int   kKeyCustom7              = 0x0040;
      public final static int   kKeyCustom8              = 0x0080;
      public final static int   kKeyCustom9              = 0x0100;
      public final static int   kKeyCustom10             = 0x0200;
      public final static int   kKeyCustom11             = 0x0400;
      public final static int   kKeyCustom12             = 0x0800;
      public final static int   kKeyCustom13             = 0x1000;
      public final static int   kKeyCustom14             = 0x2000;
      public final static int   kKeyCustom15             = 0x4000;
      public final static int   kKeyCustom16             = 0x8000;


      /**
       * Used when unmarshalling a Parcel; it delegates to the Parcel constructor.
       */
      public static final Parcelable.Creator<BrailleKeys> CREATOR = new Parcelable.Creator<BrailleKeys>()
      {
         @Override
         public BrailleKeys createFromParcel(Parcel in)
         {
            return new BrailleKeys(in);
         }

         @Override
         public BrailleKeys[] newArray(int size)
         {
            // The array comes back filled with nulls.
            return new BrailleKeys[size];
         }
      };

      
	   //
	   // Propiedades.
	   //
      private int       mOperationType       = OPERATION_ENGINECOMMAND;
	   private int       mActiveDots          = 0;
	   private int       mActiveModifiers     = 0;
	   private long      mActiveCommons       = 0;
	   private int       mActiveCustoms       = 0;
      /**
       * Non-null after any constructor, so addCursorRoutingKey and readFromParcel can append
       * without a null check.
       */
      private List<Integer>  mCursorRouting  = null;
      private int       mSuggestedCommand    = 0;
      
      
      
	   ////////////////////////////////////////
	   // Constructor.
	   public BrailleKeys()
	   {
	      mOperationType = OPERATION_ENGINECOMMAND;
	      mActiveDots = 0;
	      mActiveModifiers = 0;
	      mActiveCommons = 0;
	      mActiveCustoms = 0;
      
	      // Starts empty so that readFromParcel, through this(), has a list to fill.
	      mCursorRouting = new ArrayList<Integer>();
	      
	      mSuggestedCommand = 0;
	   }

   	   ////////////////////////////////////////
   	   // Constructor.
      public BrailleKeys(int operationType,
                         int activeDots,
                         int activeModifiers,
                         long activeCommons,
                         int activeCustoms,
                         List<Integer> cursorRouting,
                         int suggestedCommand              )
      {
         mOperationType = operationType;
         mActiveDots = activeDots;
         mActiveModifiers = activeModifiers;
         mActiveCommons = activeCommons;
         mActiveCustoms = activeCustoms;

         // A null list is replaced by an empty one; otherwise the caller's list is stored by
         // reference, so later changes by the caller show up here.
         if (cursorRouting == null)
            mCursorRouting = new ArrayList<Integer>();
         else
            mCursorRouting = cursorRouting;
         
         mSuggestedCommand = suggestedCommand;
      }

      ////////////////////////////////////////
      // Constructor.
      public BrailleKeys(Parcel in)
      {
         // this() must run first to create the empty list that readList fills; readList appends
         // into an existing list and cannot start from null.
         this();
         readFromParcel(in);
      }

      ////////////////////////////////////////
      public int getOperationType()
      {
         return mOperationType;
      }

      public void setOperationType(int operationType)
      {
         mOperationType = operationType;
      }
      
      ////////////////////////////////////////
      public int getActiveDots()
	   {
	      return mActiveDots;
	   }
      
      public void setActiveDots(int activeDots)
      {
         mActiveDots = activeDots;
      }

      ////////////////////////////////////////
      public int getActiveModifiers()
	   {
	      return mActiveModifiers;
	   }
      
      public void setActiveModifiers(int activeModifiers)
      {
         mActiveModifiers = activeModifiers;
      }

      ////////////////////////////////////////
      public long getActiveCommons()
	   {
	      return mActiveCommons;
	   }
      
      public void setActiveCommons(long activeCommons)
      {
         mActiveCommons = activeCommons;
      }
      
      ////////////////////////////////////////
      public int getActiveCustoms()
	   {
	      return mActiveCustoms;
	   }
      
      public void setActiveCustoms(int activeCustoms)
      {
         mActiveCustoms = activeCustoms;
      }

      ////////////////////////////////////////
      public int getSuggestedCommand()
	   {
      	return mSuggestedCommand;
	   }
      
      public void setSuggestedCommand(int suggestedCommand)
      {
         mSuggestedCommand = suggestedCommand;
      }
      
      
      ////////////////////////////////////////
      public List<Integer> getCursorRouting()
      {
         // The internal list itself is returned, not a copy, so changes through it alter this
         // object and what writeToParcel sends.
         return mCursorRouting;
      }

      public void addCursorRoutingKey(int enable)
      {
         try
         {
            // Any failure is swallowed, such as an UnsupportedOperationException from a fixed-size
            // list passed to the full constructor, which leaves the key unrecorded.
            mCursorRouting.add(enable);
         }
         catch (Exception e) {}
      }
      
      
      ////////////////////////////////////////
      @Override
      public int describeContents()
      {
         // 0 because no file descriptors are written.
         return 0;
      }
      
      
      ////////////////////////////////////////
      // Metodos para serializar la clase.
      @Override
	   public void writeToParcel(Parcel out, int flags)
      {
         // Layout: int type, int dots, int modifiers, long commons, int customs, list, int
         // suggested command; readFromParcel reads the same sequence.
         out.writeInt(mOperationType);
         out.writeInt(mActiveDots);
         out.writeInt(mActiveModifiers);
         out.writeLong(mActiveCommons);
         out.writeInt(mActiveCustoms);
         // writeList stores the count and then each Integer with a type tag, which readList
         // decodes using the Integer class loader.
         out.writeList(mCursorRouting);
         out.writeInt(mSuggestedCommand);
      }
	   
	   public void readFromParcel(Parcel in)
      {
	      // WARNING: El orden en que se hacen los in.XXXXX() debe coincidir con el orden en que se hacen los out.YYYYY()
	      mOperationType = in.readInt();
	      mActiveDots = in.readInt();
         mActiveModifiers = in.readInt();
         mActiveCommons = in.readLong();
         mActiveCustoms = in.readInt();
         // readList adds to whatever the list already holds; on a fresh object it starts empty,
         // but calling readFromParcel on an object that already has routing values appends to
         // them.
         in.readList(mCursorRouting, Integer.class.getClassLoader());
	      mSuggestedCommand = in.readInt();
	   }
}
