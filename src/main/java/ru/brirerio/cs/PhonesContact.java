/*
 * Holds one contact's display name with all of its numbers, as GetPhonesForUri builds it; the
 * vector is stored and returned exactly as passed.
 */
package ru.brirerio.cs;

import java.util.Vector;

public class PhonesContact {
	
	private String NameContact = "";
	private Vector<String> PhonesContact = null;
	
	public PhonesContact (String Name, Vector<String> Phones)
	{
		NameContact = Name;
		PhonesContact = Phones;
        
	}
	
	public String getNameContact()
	{
		return (NameContact);
	}
	
	public Vector<String> getPhonesContact()
	{
		return (PhonesContact);
	}

}
