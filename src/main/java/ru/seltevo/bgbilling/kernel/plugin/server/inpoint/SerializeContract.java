package ru.seltevo.bgbilling.kernel.plugin.server.inpoint;

import java.sql.Connection;
import java.sql.SQLException;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Точка подключения плагина: выгрузка данных плагина по договору в XML (архив договора, данные
 * договора для отчетов). onlyCurrent - только действующие на сегодня данные.
 */
public interface SerializeContract
{
	public void serializeContract( Connection con, int cid, XMLStreamWriter writer, boolean onlyCurrent )
		throws SQLException, XMLStreamException;
}
