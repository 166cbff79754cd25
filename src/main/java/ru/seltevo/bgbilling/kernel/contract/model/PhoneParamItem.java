/*
 * Serializable holder for one phone entry (number, format and comment strings), with a check that
 * the number is not blank.
 */
package ru.seltevo.bgbilling.kernel.contract.model;

import java.io.Serializable;

/**
 * Один телефон параметра договора типа «телефон» (строка contract_parameter_type_phone_item).
 */
public class PhoneParamItem implements Serializable
{
	private String phone;
	private String format;
	private String comment;

	public String getPhone()
	{
		return phone;
	}

	public void setPhone( String phone )
	{
		this.phone = phone;
	}

	public String getFormat()
	{
		return format;
	}

	public void setFormat( String format )
	{
		this.format = format;
	}

	public String getComment()
	{
		return comment;
	}

	public void setComment( String comment )
	{
		this.comment = comment;
	}

	/**
	 * Телефон задан, если номер не пустой.
	 */
	public boolean checkPhone()
	{
		// Trimming makes a number made only of spaces count as unset, and null fails too.
		return phone != null && phone.trim().length() > 0;
	}

	@Override
	public String toString()
	{
		// Nulls print as "null", e.g. phone 123 with no format or comment gives "123 null null".
		return phone + " " + format + " " + comment;
	}
}
