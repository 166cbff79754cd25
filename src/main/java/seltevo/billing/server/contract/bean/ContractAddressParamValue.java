/*
 * Serializable holder for one address parameter value of a contract: a house id, pod, flat, room,
 * floor, a free-form address text and a comment, each read and written through a plain getter and
 * setter with no validation.
 */
package seltevo.billing.server.contract.bean;

import java.io.Serializable;

/**
 * Значение адресного параметра договора (строка contract_parameter_type_2).
 */
public class ContractAddressParamValue implements Serializable
{
	/**
	 * Zero until set; nothing in this class checks it against any house.
	 */
	private int houseId;
	private int pod;
	private String flat;
	private String room;
	private int floor;
	/**
	 * Kept apart from the other fields; nothing here builds it from houseId, flat or room.
	 */
	private String address;
	private String comment;

	public int getHouseId()
	{
		return houseId;
	}

	public void setHouseId( int houseId )
	{
		this.houseId = houseId;
	}

	public int getPod()
	{
		return pod;
	}

	public void setPod( int pod )
	{
		this.pod = pod;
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

	public int getFloor()
	{
		return floor;
	}

	public void setFloor( int floor )
	{
		this.floor = floor;
	}

	public String getAddress()
	{
		return address;
	}

	public void setAddress( String address )
	{
		this.address = address;
	}

	public String getComment()
	{
		return comment;
	}

	public void setComment( String comment )
	{
		this.comment = comment;
	}
}
