package seltevo.billing.server.contract.testmodule;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import seltevo.billing.server.ModuleBase;
import seltevo.billing.server.script.bean.event.Event;
import seltevo.billing.server.script.bean.event.system.ContractDeleteEvent;

/**
 * Модуль для ContractRemoverTest: данные договора в test_module_data; удалять договор, у которого
 * есть строка со значением locked, модуль не дает.
 */
public class Module
	extends ModuleBase
{
	@Override
	public String[] getPackages()
	{
		return new String[0];
	}

	@Override
	public void serializeContract( int cid, int mid, XMLStreamWriter tables, boolean onlyCurrent )
		throws SQLException, XMLStreamException
	{
		ServerUtils.addItemsFromRS( con, tables, "test_module_data", "cid", String.valueOf( cid ), null, false, null, null );
	}

	@Override
	public void moduleAction( Connection con, int mid, Event event )
		throws Exception
	{
		if( event instanceof ContractDeleteEvent )
		{
			ContractDeleteEvent deleteEvent = (ContractDeleteEvent)event;
			if( deleteEvent.isCheck() )
			{
				PreparedStatement ps = con.prepareStatement( "SELECT 1 FROM test_module_data WHERE cid=? AND value='locked'" );
				ps.setInt( 1, event.getContractId() );
				ResultSet rs = ps.executeQuery();
				if( rs.next() )
				{
					deleteEvent.setError( "Данные модуля заблокированы" );
				}
				ps.close();
			}
			else
			{
				ServerUtils.deleteRowsFromTable( con, "test_module_data", "cid", String.valueOf( event.getContractId() ), null );
			}
		}
	}
}
