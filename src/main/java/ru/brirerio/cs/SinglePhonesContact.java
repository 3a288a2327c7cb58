/*
 * Pairs a contact name with one phone number and a contact id that defaults to 0 until
 * setContactId is called.
 */
package ru.brirerio.cs;

public class SinglePhonesContact {
	
	private String NameContact = "";
	private String PhoneContact = null;
    private long ContactId = 0;
	
	public SinglePhonesContact(String Name, String Phone)
	{
		NameContact = Name;
		PhoneContact = Phone;
        
	}


    public void setContactId(long ContactId)
    {
        this.ContactId = ContactId;
    }

    public long getContactId()
    {
        return(ContactId);
    }

    public String getNameContact()
	{
		return (NameContact);
	}
	
	public String getPhonesContact()
	{
		return (PhoneContact);
	}

    /**
     * Maps the name's hash into 0..Interval-1 by a hand-written modulo; for example, a hash of -17
     * with Interval 5 gives 17 - 5*3 = 2. An Interval of 0 throws, and a hash of Integer.MIN_VALUE
     * stays negative after Math.abs, so the result is negative too.
     */
    public int getRndPosForInterval(int Interval)
    {
        int ikf = Math.abs(NameContact.hashCode());
        int r = ikf / Interval;
        return(ikf - (Interval * r));
    }

}
