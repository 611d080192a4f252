package es.cylatro.android.lib.accessibility.braille;

/**
 * A link to a braille display, used by the BrailleEngine.
 */
public interface BrailleConnection {

    public boolean connect();

    public void close();

    public boolean write(byte[] data);

}
