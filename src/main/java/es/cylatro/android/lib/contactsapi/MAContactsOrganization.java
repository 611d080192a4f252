/*
 * Holds a contact's organization name and job title as two strings, each null until set and read
 * back through its own getter and setter with no checks.
 */
package es.cylatro.android.lib.contactsapi;

/**
 * The organization (company) and job title of a contact.
 */
public class MAContactsOrganization
{

    private String organization = null;
    private String title = null;

    public MAContactsOrganization()
    {
    }

    public String getOrganization()
    {
        return organization;
    }

    public void setOrganization(String organization)
    {
        this.organization = organization;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

}
