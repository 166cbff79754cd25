/*
 * Reads and writes contract objects and renders object parameters as XML, using a JDBC connection
 * given by the caller. getObjectList loads a contract's objects ordered by id. updateObject
 * inserts or updates one object and, on insert, writes the generated key back into it. The static
 * addObjectParams gathers the object's parameter values from four value tables and writes them in
 * the order its type defines. Committing and closing the connection are left to the caller.
 */
package seltevo.billing.server.contract.object.bean;

import seltevo.billing.common.TimeUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import ru.seltevo.bgbilling.server.util.ServerUtils;

/**
 * Объекты договора (таблица object) и значения их параметров (object_param_value_text, _date,
 * _list, _address). Ошибки getObjectList и updateObject печатаются и не выбрасываются.
 */
public class ObjectManager
{
	/**
	 * Shared by both instance methods and never closed here.
	 */
	private Connection con;

	public ObjectManager( Connection con )
	{
		this.con = con;
	}

	public List<ContractObject> getObjectList( int cid )
	{
		List<ContractObject> result = new ArrayList<ContractObject>();
		try
		{
			// Ordered by id, so repeated calls return objects in the same order.
			PreparedStatement ps = con.prepareStatement( "SELECT id, cid, type_id, date1, date2 FROM object WHERE cid=? ORDER BY id" );
			ps.setInt( 1, cid );
			ResultSet rs = ps.executeQuery();
			while( rs.next() )
			{
				ContractObject object = new ContractObject();
				object.setId( rs.getInt( "id" ) );
				object.setContractId( rs.getInt( "cid" ) );
				object.setTypeId( rs.getInt( "type_id" ) );
				object.setDate1( TimeUtils.convertDateToCalendar( rs.getDate( "date1" ) ) );
				object.setDate2( TimeUtils.convertDateToCalendar( rs.getDate( "date2" ) ) );
				result.add( object );
			}
			ps.close();
		}
		catch( Exception e )
		{
			// On any exception the objects read so far are still returned below.
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Объект с id <= 0 добавляется и получает новый id, иначе строка обновляется.
	 */
	public void updateObject( ContractObject object )
	{
		try
		{
			PreparedStatement ps;
			// id <= 0 chooses INSERT: id 0 adds a new row, while id 17 updates row 17.
			if( object.getId() <= 0 )
			{
				ps = con.prepareStatement( "INSERT INTO object (cid, type_id, date1, date2) VALUES (?, ?, ?, ?)", Statement.RETURN_GENERATED_KEYS );
			}
			else
			{
				ps = con.prepareStatement( "UPDATE object SET cid=?, type_id=?, date1=?, date2=? WHERE id=?" );
				// The WHERE id is parameter 5, after the four column values that both statements
				// share.
				ps.setInt( 5, object.getId() );
			}
			// Parameters 1 to 4 are the same for INSERT and UPDATE, so one binding block serves
			// both.
			ps.setInt( 1, object.getContractId() );
			ps.setInt( 2, object.getTypeId() );
			ps.setDate( 3, TimeUtils.convertCalendarToSqlDate( object.getDate1() ) );
			ps.setDate( 4, TimeUtils.convertCalendarToSqlDate( object.getDate2() ) );
			ps.executeUpdate();
			// Still sees the old id, which stays <= 0 because setId has not run yet.
			if( object.getId() <= 0 )
			{
				// The generated key replaces the old id, so a second call with the same object
				// updates the row instead of inserting another.
				object.setId( ServerUtils.lastInsertId( ps ) );
			}
			ps.close();
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}

	/**
	 * Пишет в writer параметры типа объекта в порядке pos, каждый элементом
	 * &lt;param id title value/&gt;; у незаполненного параметра value пустое.
	 */
	public static void addObjectParams( Connection con, int objectId, XMLStreamWriter writer, ObjectType type )
		throws SQLException, XMLStreamException
	{
		Map<Integer, String> values = new HashMap<Integer, String>();
		// One query unions the four value tables as text: dates are formatted dd.mm.yyyy by
		// DATE_FORMAT and addresses come from the address column.
		PreparedStatement ps = con.prepareStatement( "SELECT param_id, value FROM object_param_value_text WHERE object_id=?"
			+ " UNION ALL SELECT param_id, DATE_FORMAT(value, '%d.%m.%Y') FROM object_param_value_date WHERE object_id=?"
			+ " UNION ALL SELECT param_id, value FROM object_param_value_list WHERE object_id=?"
			+ " UNION ALL SELECT param_id, address FROM object_param_value_address WHERE object_id=?" );
		// The same objectId fills all four placeholders, one for each UNION branch.
		for( int i = 1; i <= 4; i++ )
		{
			ps.setInt( i, objectId );
		}
		ResultSet rs = ps.executeQuery();
		while( rs.next() )
		{
			// If one param_id comes back in more than one row, the last row read wins in the map.
			values.put( rs.getInt( 1 ), rs.getString( 2 ) );
		}
		ps.close();

		// Only parameters linked to the object's type are written, in tp.pos order; stored values
		// of other parameters are ignored.
		ps = con.prepareStatement( "SELECT p.id, p.title FROM object_type_param AS tp"
			+ " INNER JOIN object_param AS p ON p.id=tp.param_id WHERE tp.type_id=? ORDER BY tp.pos" );
		ps.setInt( 1, type.getId() );
		rs = ps.executeQuery();
		while( rs.next() )
		{
			String value = values.get( rs.getInt( 1 ) );
			writer.writeStartElement( "param" );
			writer.writeAttribute( "id", String.valueOf( rs.getInt( 1 ) ) );
			writer.writeAttribute( "title", rs.getString( 2 ) );
			// A missing value becomes an empty attribute, so a date parameter that was never set
			// is written with value="".
			writer.writeAttribute( "value", value != null ? value : "" );
			writer.writeEndElement();
		}
		ps.close();
	}
}
