package es.cylatro.android.lib.contactsapi;

/**
 * An instant-messaging address of a contact: the address and its type as stored.
 */
public class MAContactsIM
{

    private String data;
    private String type;

    public MAContactsIM(String data, String type)
    {
        this.data = data;
        this.type = type;
    }

}
