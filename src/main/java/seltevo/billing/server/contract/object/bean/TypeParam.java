/*
 * Mutable holder for one link between an object type and a parameter; pos orders the type's
 * parameters in ObjectManager.addObjectParams.
 */
package seltevo.billing.server.contract.object.bean;

/**
 * Привязка параметра к типу объекта (строка object_type_param); pos - порядок вывода.
 */
public class TypeParam
{
	private int typeId;
	private int paramId;
	private int pos;

	public int getTypeId()
	{
		return typeId;
	}

	public void setTypeId( int typeId )
	{
		this.typeId = typeId;
	}

	public int getParamId()
	{
		return paramId;
	}

	public void setParamId( int paramId )
	{
		this.paramId = paramId;
	}

	public int getPos()
	{
		return pos;
	}

	public void setPos( int pos )
	{
		this.pos = pos;
	}
}
