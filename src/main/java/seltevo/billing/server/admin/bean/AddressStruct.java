/*
 * Mutable holder for one address: a house id, its named parts from city down to room and floor, a
 * comment and a ready formatted text. Each getter and setter reads or writes exactly one field
 * with no checks, conversions or cross-updates, so callers fill whatever parts they have and read
 * them back as stored.
 */
package seltevo.billing.server.admin.bean;

/**
 * Адрес с названиями его частей (город, улица, дом...), как его показывает AddressManager
 * и форматирует AddressUtils.getAddress.
 */
public class AddressStruct
{
	/**
	 * Stays 0 until setHouseID is called, because an int field cannot be null; an unset id cannot
	 * be told apart from an explicit 0.
	 */
	private int houseID;
	private String city;
	private String area;
	private String quarter;
	private String street;
	private String house;
	private String frac;
	/**
	 * Kept as a String, so any leading zeros are stored exactly as given.
	 */
	private String index;
	private String flat;
	private String room;
	private String pod;
	private String floor;
	private String comment;
	/**
	 * Independent of the part fields: changing city, street or any other part through its setter
	 * does not rebuild this text, so it must be set separately if it should match the parts.
	 */
	private String fullAddress;

	public int getHouseID()
	{
		return houseID;
	}

	public void setHouseID( int houseID )
	{
		this.houseID = houseID;
	}

	public String getCity()
	{
		return city;
	}

	public void setCity( String city )
	{
		this.city = city;
	}

	public String getArea()
	{
		return area;
	}

	public void setArea( String area )
	{
		this.area = area;
	}

	public String getQuarter()
	{
		return quarter;
	}

	public void setQuarter( String quarter )
	{
		this.quarter = quarter;
	}

	public String getStreet()
	{
		return street;
	}

	public void setStreet( String street )
	{
		this.street = street;
	}

	public String getHouse()
	{
		return house;
	}

	public void setHouse( String house )
	{
		this.house = house;
	}

	public String getFrac()
	{
		return frac;
	}

	public void setFrac( String frac )
	{
		this.frac = frac;
	}

	public String getIndex()
	{
		return index;
	}

	public void setIndex( String index )
	{
		this.index = index;
	}

	public String getFlat()
	{
		return flat;
	}

	public void setFlat( String flat )
	{
		this.flat = flat;
	}

	public String getRoom()
	{
		return room;
	}

	public void setRoom( String room )
	{
		this.room = room;
	}

	public String getPod()
	{
		return pod;
	}

	public void setPod( String pod )
	{
		this.pod = pod;
	}

	public String getFloor()
	{
		return floor;
	}

	public void setFloor( String floor )
	{
		this.floor = floor;
	}

	public String getComment()
	{
		return comment;
	}

	public void setComment( String comment )
	{
		this.comment = comment;
	}

	public String getFullAddress()
	{
		return fullAddress;
	}

	public void setFullAddress( String fullAddress )
	{
		this.fullAddress = fullAddress;
	}
}
