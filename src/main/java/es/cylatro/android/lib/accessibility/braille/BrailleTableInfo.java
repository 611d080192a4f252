package es.cylatro.android.lib.accessibility.braille;

/**
 * A braille table loaded from the assets. The native braille library reads these fields by
 * name, so they must not be renamed.
 */
public class BrailleTableInfo {

    public int mDescriptor;

    public long mLength;

    public byte[] mData;

}
