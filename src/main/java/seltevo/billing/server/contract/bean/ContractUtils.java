/*
 * Reads a billing contract and its related rows through one JDBC connection supplied at
 * construction, and turns them into a title string, a comma-separated id list, or XML. The public
 * addContractXML overloads wrap any failure in BGException and hand off to a private writer. That
 * writer emits the contract's attributes, today's tariffs, services, comments, parameters,
 * modules, plugins and objects, then goes one level into subordinate contracts or the head
 * contract. Parameters are written one of two ways. Into a DOM tree, each typed parameter table is
 * loaded into maps and matched against the parameter list. Into a streaming writer, a temporary
 * table of the selected definitions is joined to each typed table in turn. Every method runs on
 * the shared connection field, which is never closed or committed here.
 */
package seltevo.billing.server.contract.bean;

import seltevo.billing.common.BGException;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.ApplicationModule;
import seltevo.billing.server.admin.bean.ContractParameterGroupManager;
import seltevo.billing.server.contract.object.bean.ContractObject;
import seltevo.billing.server.contract.object.bean.ObjectManager;
import seltevo.billing.server.contract.object.bean.ObjectType;
import seltevo.billing.server.contract.object.bean.ObjectTypeManager;
import seltevo.billing.server.service.bean.BGModule;
import seltevo.billing.server.service.bean.ModuleAndServiceManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginManagerServer;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginServer;
import ru.seltevo.bgbilling.kernel.plugin.server.inpoint.SerializeContract;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.ContractTariffOption;
import ru.seltevo.bgbilling.kernel.tariff.option.server.bean.ContractTariffOptionManager;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

/**
 * Holds no state beyond the connection; each method creates the managers it needs on that
 * connection for each call.
 */
public class ContractUtils {
	
	
    /**
     * Every query and every manager created here runs on this connection. The writer-based
     * addContractParameters creates a temporary table of a fixed name on it, so two such calls on
     * the same connection must not overlap.
     */
    private Connection con = null;
	
	public ContractUtils(Connection con) {
		this.con = con;
	}
		
	
	/**
	 * Возвращает строковое представление договора.
	 * @param cid
	 * @param showComment -- нужно ли показывать комментарий, если таков имеется
	 * @return
	 */
	public String getContractTitle(int cid, boolean showComment) {
		// Returned only when getContractById gives null for cid.
		String result = "TITLE_NOT_FOUND";

		Contract contract = new ContractManager(con).getContractById(cid);
		if (contract != null) {
			result = contract.getTitle();
			// The comment is appended in parentheses whenever showComment is set, even when it is
			// blank; for example, title "A-1" with comment "" gives "A-1 ()".
			if (showComment)
				result += " (" + contract.getComment() + ")";
		}
		return result;
	}
	
	
	/**
	 * Метод для выборки идентификаторов договоров, входящих в заданные группы
	 * @param groups -- битовая маска групп договоров (0 - все договоры)
	 * @return строковое выражение идентификаторов договоров, перечисленных через запятую
	 */
	public String getCids(long groups) {
		// Seeding with "-1" keeps the list non-empty when nothing matches; matches 5 and 9 give
		// "-1, 5, 9".
		StringBuffer result = new StringBuffer("-1");
		
		try {
			// Both placeholders get the same mask. A mask of 0 selects every contract; otherwise a
			// contract matches when its gr bitmask shares at least one bit with it. For example,
			// mask 6 matches gr 2 or gr 4 but not gr 1.
			String query = "SELECT id FROM contract WHERE ?=0 OR ?&gr>0";
			PreparedStatement ps = con.prepareStatement(query);
			try {
				ps.setLong(1, groups);
				ps.setLong(2, groups);
				ResultSet rs = ps.executeQuery();
				while (rs.next()) {
					result.append(", ");
					result.append(rs.getString(1));
				}
			} finally {
				ps.close();
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	
		return result.toString();
	}
	
    /**
     * Помещает данные договора в XML.
     * @param cid
     * @param rootNode
     * @param withParams
     * @throws BGException
     */
    public void addContractXML(int cid, XMLStreamWriter rootNode, boolean withParams)
	    throws BGException {
    	// Passes addSub true and addSuper false, so a head contract embeds its subordinates but a
    	// subordinate does not embed its head. Any exception is rethrown as BGException.
    	try {
    		addContractXML(cid, rootNode, withParams, true, false);
    	} catch(Exception e) {
    		throw new BGException(e);	
    	}
    }
	
    /**
     * Помещает данные договора в XML.
     * @param cid
     * @param rootNode
     * @param withParams
     * @throws BGException
     */
    public void addContractXML(int cid, XMLStreamWriter rootNode, boolean withParams, boolean addSuper)
	    throws BGException {
    	try {
    		// Same as the three-argument overload, except that the caller decides whether a
    		// subordinate contract also embeds its head contract.
    		addContractXML(cid, rootNode, withParams, true, addSuper);
    	} catch(Exception e) {
    		throw new BGException(e);	
    	}
    }
	
     /**
     * Помещает данные договора в XML.
     * @param cid
     * @param rootNode
     * @param withParams
     * @throws Exception
     */
	private void addContractXML(int cid, XMLStreamWriter rootNode, boolean withParams, boolean addSub, boolean addSuper)
			throws Exception {
		// Writes one contract element and its children to the stream. Nested calls pass false for
		// both addSub and addSuper, so an embedded contract never embeds further contracts and
		// recursion stops after one level.
		ContractManager cm = new ContractManager(con);
		BalanceUtils cu = new BalanceUtils(con);

		Contract contract = cm.getContractById(cid);
		// An unknown cid writes nothing, not even an empty element, and returns normally, so the
		// caller sees no error.
		if(contract == null) {
			System.err.println("Error taking params of not exist contract cid=" + cid);
			return;
		}
		
		// All the writeAttribute calls below must follow this start element before any child
		// element is written, because a streaming writer only accepts attributes on the element
		// just started.
		rootNode.writeStartElement("contract");
		rootNode.writeAttribute("cid", String.valueOf(cid));
		rootNode.writeAttribute("title", contract.getTitle());
		rootNode.writeAttribute("comment", contract.getComment());
		rootNode.writeAttribute("mode", String.valueOf(contract.getBalanceMode()));
		rootNode.writeAttribute("limit", Utils.formatBigDecimalSumm(contract.getBalanceLimit()));
		rootNode.writeAttribute("date1", TimeUtils.formatDate(contract.getDateFrom()));
		rootNode.writeAttribute("date2", TimeUtils.formatDate(contract.getDateTo()));
		
		rootNode.writeAttribute("pswd", contract.getPswd());
		rootNode.writeAttribute("fc", String.valueOf(contract.getFc()));
		// This timestamp comes from the current clock at the moment of writing, not from the
		// contract, and is formatted to the minute.
		rootNode.writeAttribute("time", TimeUtils.format(new GregorianCalendar(), "dd.MM.yyyy HH:mm"));
		rootNode.writeAttribute("gr", String.valueOf(contract.getGroups()));
		rootNode.writeAttribute("param_group", String.valueOf(contract.getParamGroup()));

		// статус договора и дата статуса
		rootNode.writeAttribute("status", String.valueOf(contract.getStatus()));
		rootNode.writeAttribute("status_date", TimeUtils.formatDate(contract.getStatusDate()));

		// остаток на балансе
		rootNode.writeAttribute("balance_rest", cu.getBalance(new Date(), cid).toPlainString());

		// в XML добавляем информацию об используемых тарифных планах
		String query = "SELECT t2.id, t2.title, t1.date1, t1.date2, t1.emid, t1.eid FROM contract_tariff AS t1, tariff_plan AS t2 WHERE "
			+ "t1.tpid=t2.id AND t1.cid=? AND ( t1.date1 IS NULL OR t1.date1<=CURDATE() )"
			+ "AND (t1.date2 IS NULL OR t1.date2>=CURDATE())";
		// Only tariff rows in force today are selected: a NULL date1 or date2 leaves that side
		// open, so a row that started in the past with date2 NULL matches.
		PreparedStatement ps = con.prepareStatement(query);
		ResultSet rs;
		try {
			ps.setInt(1, cid);
			rs = ps.executeQuery();
			while (rs.next()) {
				rootNode.writeStartElement("tariff");
				rootNode.writeAttribute("tpid", String.valueOf(rs.getInt(1)));
				rootNode.writeAttribute("tariff_plan", rs.getString(2));
				rootNode.writeAttribute("date1", TimeUtils.formatDate(rs.getDate(3)));
				rootNode.writeAttribute("date2", TimeUtils.formatDate(rs.getDate(4)));
				rootNode.writeAttribute("emid", String.valueOf(rs.getInt(5)));
				rootNode.writeAttribute("eid", String.valueOf(rs.getInt(6)));
				rootNode.writeEndElement();
			}
		} finally {
			// Closing the statement in finally also releases its result set, as JDBC closes a
			// statement's results with it, even when writing to the stream fails midway.
			ps.close();
		}
		
		// вывод списка персональных тарифов договора
		PersonalTariffManager personalTariffManager = new PersonalTariffManager(con);
		// Personal tariffs and tariff options are both requested for the current moment, and each
		// becomes one child element carrying its own dates.
		List<PersonalTariff> personalTariffList = personalTariffManager.getPersonalTariffList(cid, new Date());
		for(PersonalTariff pt : personalTariffList) {
			rootNode.writeStartElement("personal_tariff");
			rootNode.writeAttribute("id", String.valueOf(pt.getId()));
			rootNode.writeAttribute("title", pt.getTitle());
			rootNode.writeAttribute("date1", TimeUtils.formatDate(pt.getDate1()));
			rootNode.writeAttribute("date2", TimeUtils.formatDate(pt.getDate2()));
			rootNode.writeEndElement();
		}
		
		// вывод активных опций тарифов
		ContractTariffOptionManager optionManager = new ContractTariffOptionManager(con);
		List<ContractTariffOption> optionList = optionManager.getContractOptionList(cid, new Date());
		for(ContractTariffOption option : optionList) {
			rootNode.writeStartElement("tariff_option");
			rootNode.writeAttribute("id", String.valueOf(option.getId()));
			rootNode.writeAttribute("option_id", String.valueOf(option.getOptionId()));
			rootNode.writeAttribute("option_title", option.getOptionTitle());
			// Option times are written to the second, unlike the minute-precision time attribute
			// of the contract.
			rootNode.writeAttribute("time_act", TimeUtils.format(option.getActivatedTime(), "dd.MM.yyyy HH:mm:ss"));
			rootNode.writeAttribute("time_deact", TimeUtils.format(option.getDeactivatedTime(), "dd.MM.yyyy HH:mm:ss"));
			rootNode.writeAttribute("time_from", TimeUtils.format(option.getTimeFrom(), "dd.MM.yyyy HH:mm:ss"));
			rootNode.writeAttribute("time_to", TimeUtils.format(option.getTimeTo(), "dd.MM.yyyy HH:mm:ss"));
			rootNode.writeAttribute("summa", Utils.formatBigDecimalSumm(option.getSumma()));
			rootNode.writeEndElement();
		}
		rootNode.writeEndElement();


		// в XML добавляем информацию об используемых услугах
		query = "SELECT t2.id, t2.mid, t2.title, t1.date1, t1.date2 FROM contract_service AS t1, service AS t2 WHERE "
			+ "t1.sid=t2.id AND t1.cid=? AND ( t1.date1 IS NULL OR t1.date1<=CURDATE() )"
			+ "AND (t1.date2 IS NULL OR t1.date2>=CURDATE())";
		// Services use the same today-only window as tariffs, writing each service's id, mid and
		// title with the date range of its link to the contract.
		ps = con.prepareStatement(query);
		try {
			ps.setInt(1, cid);
			rs = ps.executeQuery();
			while (rs.next()) {
				rootNode.writeStartElement("contract_service");
				rootNode.writeAttribute("id", String.valueOf(rs.getInt(1)));
				rootNode.writeAttribute("mid", String.valueOf(rs.getInt(2)));
				rootNode.writeAttribute("title", rs.getString(3));
				rootNode.writeAttribute("date1", TimeUtils.formatDate(rs.getDate(4)));
				rootNode.writeAttribute("date2", TimeUtils.formatDate(rs.getDate(5)));
				rootNode.writeEndElement();
			}
		} finally {
			ps.close();
		}

		// в XML добавляем комментарии к договору
		query = "SELECT uid, subject, comment, dt FROM contract_comment WHERE cid=?";
		ps = con.prepareStatement(query);
		try {
			ps.setInt(1, cid);
			rs = ps.executeQuery();
			// resultSetToXML writes every row of uid, subject, comment and dt as elements named
			// contract_comment; all of the contract's comments are included, with no date filter.
			ServerUtils.resultSetToXML(rs, rootNode, "contract_comment");
		} finally {
			ps.close();
		}

		// When requested, parameters go through the streaming addContractParameters under an
		// element named "parameters"; nested contracts always pass true here.
		if (withParams) {
			// добавляем параметры договора
			addContractParameters(cid, rootNode, "parameters");
		}

		ModuleAndServiceManager msu = new ModuleAndServiceManager(con);
		List<BGModule> moduleList = msu.getContractModules(cid);
		for (BGModule module : moduleList) {
			rootNode.writeStartElement("module");
			rootNode.writeAttribute("id", String.valueOf(module.getId()));
			rootNode.writeAttribute("title", module.getTitle());
			rootNode.writeAttribute("name", module.getName());

			// A module whose base module has no class still gets an element with id, title and
			// name but no contract data. Otherwise init receives this connection before
			// serializeContract runs for this cid and module id.
			ApplicationModule am = module.getBaseModule().getModuleClass();
			if (am != null) {
				am.init(con);
				am.serializeContract(cid, module.getId(), rootNode, true);
			}
			rootNode.writeEndElement();
		}
		
		// Every registered plugin gets an element whether or not it offers the SerializeContract
		// point; only plugins that offer it add contract data inside that element.
		Map<String, BGPluginServer> pluginMap = BGPluginManagerServer.getManager().getPluginsMap();
		for(BGPluginServer plugin : pluginMap.values()) {
			rootNode.writeStartElement("plugin");
			rootNode.writeAttribute("id", String.valueOf(plugin.getPluginUID()));
			rootNode.writeAttribute("title", plugin.getName());
			rootNode.writeAttribute("name", plugin.getId());
			SerializeContract p = plugin.getInvokeablePoint(SerializeContract.class);
			if(p != null) {
				p.serializeContract(con, cid, rootNode, true);				
			}
			rootNode.writeEndElement();
		}
		
		List<ContractObject> objectList = new ObjectManager(con).getObjectList(cid);
		// The type map is loaded only when there are objects, and an empty object list writes no
		// objects element at all.
		if(objectList.size() > 0) {
			Map<Integer, ObjectType> typeMap = new ObjectTypeManager(con).getTypeMap();
			rootNode.writeStartElement("objects");
			for(ContractObject object : objectList) {
				rootNode.writeStartElement("object");
				rootNode.writeAttribute("id", String.valueOf(object.getId()));
				rootNode.writeAttribute("date1", TimeUtils.formatDate(object.getDate1()));
				rootNode.writeAttribute("date2", TimeUtils.formatDate(object.getDate2()));
				rootNode.writeAttribute("type", String.valueOf(object.getTypeId()));
				ObjectType type = typeMap.get(object.getTypeId());
				// An object whose type id is missing from the map gets an error attribute and no
				// parameters. Its element is closed before continue so that start and end elements
				// stay paired.
				if(type == null) {
					rootNode.writeAttribute("error", "Type not found!");
					rootNode.writeEndElement();
					continue;
				}
				ObjectManager.addObjectParams(con, object.getId(), rootNode, type);
				rootNode.writeEndElement();
			}
			rootNode.writeEndElement();
		}

		// добавляем данные всех подчинённых договоров либо головного договора
		if(contract.getSuperId() == Contract.IS_SUPER && addSub) {
			for(int subCid : Utils.toIntegerList(contract.getDependSubList())) {
				rootNode.writeStartElement("sub_contract");
				rootNode.writeAttribute("cid", String.valueOf(subCid));
				// With false for both flags, head 10 with subordinates 11 and 12 writes 11 and 12,
				// but neither of them writes its own relatives.
				addContractXML(subCid, rootNode, true, false, false);
				rootNode.writeEndElement();
			}
		} else if(contract.isSub() && addSuper) {
			rootNode.writeStartElement("super_contract");
			rootNode.writeAttribute("cid", String.valueOf(contract.getSuperId()));
			addContractXML(contract.getSuperId(), rootNode, true, false, false);
			rootNode.writeEndElement();
		}
		
	}

	
	
	
	
	/**
	 * Этот метод возвращает набор параметров договора и их значений.
	 * Если договору назначена группа параметров, выводятся только
	 * параметры этой группы.
	 * 
	 * @param cid
	 * @param parameters
	 * @param rootNode
	 * @throws DOMException
	 * @throws SQLException
	 */
	public void addContractParameters(int cid, Element parameters, Element rootNode)
		throws DOMException, SQLException {

		// заносим в hashtable справочник значений параметров типа 4
		Hashtable<String, String> directory = new Hashtable<String, String>();
		// The whole type-4 directory is loaded as id to title, so counted val2 ids can later be
		// shown as readable titles.
		String query = "SELECT id, title FROM contract_parameter_type_4_directory";
		PreparedStatement ps = con.prepareStatement(query);
		ResultSet rs = ps.executeQuery();
		while ( rs.next() )
			directory.put(rs.getString(1), rs.getString(2));
		rs.close();
		ps.close();	

		int pgid = 0;
		// condel is appended even when no contract row matches. In that case it has no attributes
		// and pgid stays 0.
		Element condel = XMLUtils.newElement(rootNode, "condel");
		query = "SELECT pgid, del, fc, pfid FROM contract WHERE id=?";
		ps = con.prepareStatement(query);
		ps.setInt(1, cid);
		rs = ps.executeQuery();
		if ( rs.next() )
		{
			pgid = rs.getInt(1);
			condel.setAttribute("pgid", rs.getString(1));
			condel.setAttribute("del", rs.getString(2));
			condel.setAttribute("fc", rs.getString(3));
			condel.setAttribute("pfid", rs.getString(4));							
		}
		rs.close();		
		ps.close();
		
		
		Set<Integer> parameterGroup = null;
		
		// A pgid of 0 leaves parameterGroup null, so every parameter definition is output; a
		// positive pgid limits output to the pids in that group.
		if(pgid > 0 ) {
			ContractParameterGroupManager groupManager = new ContractParameterGroupManager(con);
			parameterGroup = groupManager.getParameterSetInGroup(pgid);
		} 
			
		// получаем все параметры типа 1
		Hashtable<Integer, String> dataType1 = new Hashtable<Integer, String>();
		// Each typed table is read into a map keyed by pid; if a pid appears in several rows, the
		// last row read wins because put replaces.
		query = "SELECT pid, val FROM contract_parameter_type_1 WHERE cid=?";
		ps = con.prepareStatement(query);
		ps.setInt(1, cid);
		rs = ps.executeQuery();
		while ( rs.next() )
			dataType1.put(new Integer(rs.getInt(1)), rs.getString(2));
		rs.close();
		ps.close();

		// получаем все параметры типа 2
		Hashtable<Integer, String> dataType2 = new Hashtable<Integer, String>();
		query = "SELECT pid, address FROM contract_parameter_type_2 WHERE cid=?";
		ps = con.prepareStatement(query);
		ps.setInt(1, cid);
		rs = ps.executeQuery();
		while ( rs.next() )
			dataType2.put(new Integer(rs.getInt(1)), rs.getString(2));		
		rs.close();
		ps.close();
		
		// получаем все параметры типа 3
		Hashtable<Integer, String> dataType3 = new Hashtable<Integer, String>();
		query = "SELECT pid, email FROM contract_parameter_type_3 WHERE cid=?";
		ps = con.prepareStatement(query);
		ps.setInt(1, cid);
		rs = ps.executeQuery();
		while ( rs.next() )
			dataType3.put(new Integer(rs.getInt(1)), rs.getString(2));		
		ps.close();
		
		// получаем все параметры типа 4
		Hashtable<Integer, Hashtable<String, Integer>> dataType4 = new Hashtable<Integer, Hashtable<String, Integer>>();
		// Type 4 can hold several rows per pid, so rows are counted per pid and val2. For example,
		// rows (7,a), (7,a) and (7,b) give pid 7 mapped to a:2 and b:1.
		query = "SELECT pid, val1, val2 FROM contract_parameter_type_4 WHERE cid=?";
		ps = con.prepareStatement(query);
		ps.setInt(1, cid);
		rs = ps.executeQuery();
		while ( rs.next() )
		{			
			Integer pid = new Integer(rs.getInt(1));
			String val2 = rs.getString(3);
			
			Hashtable<String, Integer> val = dataType4.get(pid);
			// The first row seen for a pid creates its inner map with a count of 1. Later rows
			// either start a new val2 at 1 or add 1 to an existing count.
			if ( val == null )
			{
				val = new Hashtable<String, Integer>();
				val.put(val2, new Integer(1));
				dataType4.put(pid, val);
			}
			else
			{
				Integer i = val.get(val2);
				val.put(val2, new Integer(i == null ? 1 : i.intValue()+1));
			}
		}
		ps.close();

		// получаем все параметры типа 5
		Hashtable<Integer, String> dataType5 = new Hashtable<Integer, String>();
		query = "SELECT pid, val FROM contract_parameter_type_5 WHERE cid=?";
		ps = con.prepareStatement(query);
		ps.setInt(1, cid);
		rs = ps.executeQuery();
		while ( rs.next() )
			dataType5.put(new Integer(rs.getInt(1)), rs.getString(2));
		rs.close();
		ps.close();

		// получаем все параметры типа 6
		Hashtable<Integer, Date> dataType6 = new Hashtable<Integer, Date>();
		// Rows with a NULL date are skipped, so such a type 6 parameter is later written with an
		// empty value.
		query = "SELECT pid, val FROM contract_parameter_type_6 WHERE cid=?";
		ps = con.prepareStatement(query);
		ps.setInt(1, cid);
		rs = ps.executeQuery();
		while ( rs.next() )
			if ( rs.getDate(2) != null )
				dataType6.put(new Integer(rs.getInt(1)), rs.getDate(2));		
		ps.close();

		// получаем все параметры типа 7
		Hashtable<Integer, String> dataType7 = new Hashtable<Integer, String>();
		// The inner join drops rows whose val has no entry in the values table, so those
		// parameters print empty.
		query = "SELECT t1.pid, t2.title FROM contract_parameter_type_7 AS t1 INNER JOIN contract_parameter_type_7_values AS t2 ON t1.val=t2.id WHERE t1.cid=?";
		ps = con.prepareStatement(query);
		ps.setInt(1, cid);
		rs = ps.executeQuery();
		while ( rs.next() )
			dataType7.put(new Integer(rs.getInt(1)), rs.getString(2));		
		ps.close();
		
		// получаем все параметры типа 8
		Hashtable<Integer, String> dataType8 = new Hashtable<Integer, String>();
		// The left join keeps rows whose referenced contract is missing, but the blank-title check
		// drops them, so those parameters print empty.
		query = "SELECT t1.pid, contract.title FROM contract_parameter_type_8 AS t1 LEFT JOIN contract ON contract.id=t1.val WHERE t1.cid=?";
		ps = con.prepareStatement(query);
		ps.setInt(1, cid);
		rs = ps.executeQuery();
		while ( rs.next() )
			if (Utils.notBlankString(rs.getString(2)))
				dataType8.put(new Integer(rs.getInt(1)), rs.getString(2));		
		ps.close();
		
		// получаем все параметры типа phone
		Hashtable<Integer, String> dataTypePhone = new Hashtable<Integer, String>();
		query = "SELECT pid, value FROM contract_parameter_type_phone WHERE cid=?";
		ps = con.prepareStatement(query);
		ps.setInt(1, cid);
		rs = ps.executeQuery();
		while ( rs.next() )
			dataTypePhone.put(new Integer(rs.getInt(1)), rs.getString(2));
		rs.close();
		ps.close();
				
		// получаем список параметров и заполняем узел parameters в XML
		query = "SELECT id, pt, title, history FROM contract_parameters_pref ORDER BY sort";
		// Definitions are read in sort order, so the parameter elements appear in the order of the
		// sort column.
		Statement st = con.createStatement();
		rs = st.executeQuery(query);
		while ( rs.next() )
		{
			Integer pid = new Integer(rs.getInt(1));
			
			// Only when a group is set does this filter skip pids outside it.
			if(parameterGroup!=null) {
				if(!parameterGroup.contains(pid)) {
					continue;
				}
			}
			
			// нашли параметр для вывода - добавляем узел parameter
			// и заполняем его данными в зависимости от типа
			Element parameter = XMLUtils.newElement(parameters, "parameter");
			parameter.setAttribute("pid", rs.getString(1));
			parameter.setAttribute("pt", rs.getString(2));
			parameter.setAttribute("title", rs.getString(3));	
			// The boolean history column selects one of two fixed strings for the history
			// attribute.
			parameter.setAttribute("history", rs.getBoolean(4) ? "loopa" : "loopa_fade");

			// Map lookups can set value to null, and type codes outside 1 to 9 leave it as "". The
			// null check below ensures every parameter still gets a value attribute.
			String value = "";
			int type = rs.getInt(2);
			switch(type) {
				case 1:
					value = dataType1.get(pid);
					break;
				case 2:
					value = dataType2.get(pid);
					break;
				case 3: 
					value = dataType3.get(pid);
					if(value != null && !value.isEmpty()) {
						// Multi-line e-mail lists are flattened to one line, so "a@x\nb@y" becomes
						// "a@x; b@y".
						value = value.replaceAll("\n", "; ");
					}
					break;
				case 4:
					// переведем список идентификаторов значений в перечень строковых значений
					// с количеством, через точку с запятой
					Hashtable<String, Integer> val = dataType4.get(pid);
					if(val != null) {
						StringBuilder buf = new StringBuilder();
						for(Map.Entry<String, Integer> ent : val.entrySet()) {
							String title = directory.get(ent.getKey());
							Integer i = ent.getValue();
							if ( title != null && i != null ) {
								if ( buf.length() > 0 ) buf.append("; ");
								buf.append(title);
								buf.append(": ");
								buf.append(i.intValue());
							}
						}
						value = buf.toString();
					}
					break;
				case 5:
					value = dataType5.get(pid);
					break;
				case 6:
					if(dataType6.containsKey(pid)) {
						// Type 6 dates are written as dd.MM.yyyy; a pid with no stored date keeps
						// the empty value.
						value = TimeUtils.format(dataType6.get(pid), "dd.MM.yyyy");
					}
					break;
				case 7:
					value = dataType7.get(pid);
					break;
				case 8:
					value = dataType8.get(pid);
					break;
				case 9:
					value = dataTypePhone.get(pid);
					break;
			}

			if ( value == null ) value = "";
			parameter.setAttribute("value", value);
		}
		st.close();
	}

	public void addContractParameters(int cid, XMLStreamWriter rootNode, String paramsNodeName)
		throws DOMException, SQLException, XMLStreamException {
		
		// condel is always written before and outside the parameters element, and has no
		// attributes if the contract row is missing.
		rootNode.writeStartElement("condel");
		
		int pgid = 0;
		PreparedStatement ps = con.prepareStatement("SELECT pgid, del, fc, pfid FROM contract WHERE id=?");
		ps.setInt(1, cid);
		ResultSet rs = ps.executeQuery();
		
		if(rs.next()) {
			pgid = rs.getInt(1);			
			rootNode.writeAttribute("pgid", rs.getString(1));
			rootNode.writeAttribute("del", rs.getString(2));
			rootNode.writeAttribute("fc", rs.getString(3));
			rootNode.writeAttribute("pfid", rs.getString(4));							
		}
		ps.close();
		
		rootNode.writeEndElement(); //condel
		
		// The temporary table holds the selected definitions, so each typed query below joins
		// against one list. It is created before the try block, so a failure at this point leaves
		// nothing to drop.
		ps = con.prepareStatement("CREATE TEMPORARY TABLE param_pref_tmp (pid INT NOT NULL, pt INT NOT NULL, sort INT NOT NULL, title VARCHAR(255))");
		ps.executeUpdate();
		ps.close();
		
		try {
			// A positive pgid copies only the pids listed for that group in
			// contract_parameter_group, taking type, sort and title from their definitions.
			// Otherwise every definition is copied.
			if(pgid > 0) {
				ps = con.prepareStatement("INSERT INTO param_pref_tmp (SELECT param_group.pid, pref.pt, pref.sort, pref.title"
						+ " FROM contract_parameter_group AS param_group"
						+ " LEFT JOIN contract_parameters_pref as pref ON pref.id=param_group.pid"
						+ " WHERE param_group.gid=? ORDER BY sort)");
				ps.setInt(1, pgid);
				ps.executeUpdate();
				ps.close();
			} else {
				ps = con.prepareStatement("INSERT INTO param_pref_tmp (SELECT pref.id, pref.pt, pref.sort, pref.title"
						+ " FROM contract_parameters_pref as pref ORDER BY sort)");
				ps.executeUpdate();
				ps.close();
			}
			
			
			// Output is grouped by type, in turn from 1 through 9, rather than interleaved by
			// sort; each element carries its own sort value.
			rootNode.writeStartElement(paramsNodeName);
			
			ps = con.prepareStatement("SELECT param_pref_tmp.pid, param_pref_tmp.pt, param_pref_tmp.title, param_pref_tmp.sort, param.val"
					+ " FROM param_pref_tmp"
					+ " LEFT JOIN contract_parameter_type_1 as param ON param.pid=param_pref_tmp.pid WHERE param_pref_tmp.pt=1 AND param.cid=?");
			ps.setInt(1, cid);
			rs = ps.executeQuery();
			while(rs.next()) {				
				writeParameter(rootNode, rs.getInt(1), rs.getInt(2), rs.getString(3), rs.getInt(4), rs.getString(5));
			}
			ps.close();
			
			ps = con.prepareStatement("SELECT param_pref_tmp.pid, param_pref_tmp.pt, param_pref_tmp.title, param_pref_tmp.sort, param.address, param.comment"
					+ " FROM param_pref_tmp"
					+ " LEFT JOIN contract_parameter_type_2 as param ON param.pid=param_pref_tmp.pid WHERE param_pref_tmp.pt=2 AND param.cid=?");
			ps.setInt(1, cid);
			rs = ps.executeQuery();
			while(rs.next()) {
				rootNode.writeStartElement("parameter");
				rootNode.writeAttribute("pid", String.valueOf(rs.getInt(1)));
				rootNode.writeAttribute("pt", String.valueOf(rs.getInt(2)));
				rootNode.writeAttribute("title", Utils.maskNull(rs.getString(3)));
				rootNode.writeAttribute("sort", String.valueOf(rs.getInt(4)));
				rootNode.writeAttribute("value", rs.getString(5));
				String comment = rs.getString(6);
				// For type 2, the address becomes the value, and a comment attribute is added only
				// when the comment is not NULL.
				if(comment != null) {
					rootNode.writeAttribute("comment", comment);
				}					
				rootNode.writeEndElement();
			}
			ps.close();
			
			ps = con.prepareStatement("SELECT param_pref_tmp.pid, param_pref_tmp.pt, param_pref_tmp.title, param_pref_tmp.sort, param.email"
					+ " FROM param_pref_tmp"
					+ " LEFT JOIN contract_parameter_type_3 as param ON param.pid=param_pref_tmp.pid WHERE param_pref_tmp.pt=3 AND param.cid=?");
			
			ps.setInt(1, cid);
			rs = ps.executeQuery();
			while(rs.next()) {
				// A NULL e-mail becomes an empty string, and newlines become "; ", matching the
				// DOM version.
				String value = rs.getString(5);
				if(value == null) {
					value = "";
				} else if(!value.isEmpty()) {
					value = value.replaceAll("\n", "; ");
				}
				writeParameter(rootNode, rs.getInt(1), rs.getInt(2), rs.getString(3), rs.getInt(4), value);
			}
			ps.close();
			
			// The SQL groups rows by pid and val2 and counts them, ordered so that all rows of one
			// pid are adjacent. The loop below joins each pid's rows into one string.
			ps = con.prepareStatement("SELECT param_pref_tmp.pid, param_pref_tmp.pt, param_pref_tmp.title, param_pref_tmp.sort, param.val2, dir.title, COUNT(dir.id)"
					+ " FROM param_pref_tmp"
					+ " LEFT JOIN contract_parameter_type_4 as param ON param.pid=param_pref_tmp.pid"
					+ " LEFT JOIN contract_parameter_type_4_directory as dir ON dir.id=param.val2 WHERE param_pref_tmp.pt=4 AND param.cid=?"
					+ " GROUP BY param_pref_tmp.pid, param.val2"
					+ " ORDER BY param.pid, param.val2");
			ps.setInt(1, cid);
			rs = ps.executeQuery();
			// currentPid of -1 means no parameter has been seen yet, so the first row flushes
			// nothing.
			int currentPid = -1;
			int pt = 0;
			String title = null;
			int sort = 0;
			StringBuilder value = new StringBuilder();
			while(rs.next()) {
				int pid = rs.getInt(1);
				
				// параметр сменился - выводим накопленное значение предыдущего
				if(pid != currentPid && currentPid != -1) {					
					// Each chunk ends with "; ", so cutting two characters removes the last
					// separator. For example, pid 4 with rows ("Fiber", 2) and ("Copper", 1)
					// builds "Fiber: 2; Copper: 1; " and writes "Fiber: 2; Copper: 1".
					value.setLength(value.length()-2);
					writeParameter(rootNode, currentPid, pt, title, sort, value.toString());					
					value.setLength(0);
				}
				
				pt = rs.getInt(2);
				title = rs.getString(3);
				sort = rs.getInt(4);
				
				value.append(rs.getString(6));
				value.append(": ");
				value.append(rs.getInt(7));
				value.append("; ");
				
				currentPid = pid;
			}
			// The last pid is written after the loop. An empty result leaves value empty, so
			// nothing is written.
			if(value.length() > 0) {
				value.setLength(value.length()-2);
				writeParameter(rootNode, currentPid, pt, title, sort, value.toString());
			}					
			ps.close();
			
			ps = con.prepareStatement("SELECT param_pref_tmp.pid, param_pref_tmp.pt, param_pref_tmp.title, param_pref_tmp.sort, param.val"
					+ " FROM param_pref_tmp"
					+ " LEFT JOIN contract_parameter_type_5 as param ON param.pid=param_pref_tmp.pid WHERE param_pref_tmp.pt=5 AND param.cid=?");
			ps.setInt(1, cid);
			rs = ps.executeQuery();
			while(rs.next()) {	
				writeParameter(rootNode, rs.getInt(1), rs.getInt(2), rs.getString(3), rs.getInt(4), rs.getString(5));
			}
			ps.close();
			
			ps = con.prepareStatement("SELECT param_pref_tmp.pid, param_pref_tmp.pt, param_pref_tmp.title, param_pref_tmp.sort, param.val"
					+ " FROM param_pref_tmp"
					+ " LEFT JOIN contract_parameter_type_6 as param ON param.pid=param_pref_tmp.pid WHERE param_pref_tmp.pt=6 AND param.cid=?");
			ps.setInt(1, cid);
			rs = ps.executeQuery();
			while(rs.next()) {
				// Type 6 dates are formatted as dd.MM.yyyy before being written.
				String value1 = TimeUtils.format(rs.getDate(5), "dd.MM.yyyy");
				writeParameter(rootNode, rs.getInt(1), rs.getInt(2), rs.getString(3), rs.getInt(4), value1);
			}
			ps.close();
			
			// Type 7 joins list values with an inner join and writes both the value title and its
			// numeric valueId.
			ps = con.prepareStatement("SELECT param_pref_tmp.pid, param_pref_tmp.pt, param_pref_tmp.title, param_pref_tmp.sort, list_values.title, param.val"
					+ " FROM param_pref_tmp"
					+ " LEFT JOIN contract_parameter_type_7 as param ON param.pid=param_pref_tmp.pid"
					+ " INNER JOIN contract_parameter_type_7_values as list_values ON list_values.id=param.val WHERE param_pref_tmp.pt=7 AND param.cid=?");							
			ps.setInt(1, cid);
			rs = ps.executeQuery();
			while(rs.next()) {
				rootNode.writeStartElement("parameter");
				rootNode.writeAttribute("pid", String.valueOf(rs.getInt(1)));
				rootNode.writeAttribute("pt", String.valueOf(rs.getInt(2)));
				rootNode.writeAttribute("sort", String.valueOf(rs.getInt(4)));
				rootNode.writeAttribute("title", rs.getString(3));		
				rootNode.writeAttribute("value", Utils.maskNull(rs.getString(5)));	
				rootNode.writeAttribute("valueId", String.valueOf(rs.getInt(6)));				
				rootNode.writeEndElement();
			}
			ps.close();
			
			// Type 8 writes the referenced contract's title as value and its id as cid; maskNull
			// covers a referenced contract that the left join does not find.
			ps = con.prepareStatement("SELECT param_pref_tmp.pid, param_pref_tmp.pt, param_pref_tmp.title, param_pref_tmp.sort, contract.title, param.val"
					+ " FROM param_pref_tmp"
					+ " LEFT JOIN contract_parameter_type_8 as param ON param.pid=param_pref_tmp.pid"
					+ " LEFT JOIN contract ON contract.id=param.val"
					+ " WHERE param_pref_tmp.pt=8 AND param.cid=?");							
			ps.setInt(1, cid);
			rs = ps.executeQuery();
			while(rs.next()) {
				rootNode.writeStartElement("parameter");
				rootNode.writeAttribute("pid", String.valueOf(rs.getInt(1)));
				rootNode.writeAttribute("pt", String.valueOf(rs.getInt(2)));
				rootNode.writeAttribute("sort", String.valueOf(rs.getInt(4)));
				rootNode.writeAttribute("title", rs.getString(3));		
				rootNode.writeAttribute("value", Utils.maskNull(rs.getString(5)));	
				rootNode.writeAttribute("cid", String.valueOf(rs.getInt(6)));				
				rootNode.writeEndElement();
			}
			ps.close();						
			
			// Phone parameters are the definitions with pt code 9.
			ps = con.prepareStatement("SELECT param_pref_tmp.pid, param_pref_tmp.pt, param_pref_tmp.title, param_pref_tmp.sort, param.value"
					+ " FROM param_pref_tmp"
					+ " LEFT JOIN contract_parameter_type_phone AS param ON param.pid=param_pref_tmp.pid"
					+ " WHERE param_pref_tmp.pt=9 AND param.cid=?");
			ps.setInt(1, cid);
			rs = ps.executeQuery();
			while(rs.next()) {
				writeParameter(rootNode, rs.getInt(1), rs.getInt(2), rs.getString(3), rs.getInt(4), rs.getString(5));
			}
			ps.close();						
			
			rootNode.writeEndElement();
		} finally {				
			// The finally block closes the last statement again and always drops the temporary
			// table, so a later call on this connection can create it anew. The drop's own
			// statement is closed even if the drop fails.
			ps.close();
			ps = con.prepareStatement("DROP TEMPORARY TABLE param_pref_tmp");
			try {
				ps.executeUpdate();
			} finally {
				ps.close();
			}
		}
    }

	/**
	 * Writes one self-contained parameter element with its sort value. A null title becomes masked
	 * through maskNull, while value is written exactly as passed.
	 */
	private void writeParameter(XMLStreamWriter rootNode, int pid, int pt, String title, int sort, String value) throws XMLStreamException {
		rootNode.writeStartElement("parameter");
		rootNode.writeAttribute("pid", String.valueOf(pid));
		rootNode.writeAttribute("pt", String.valueOf(pt));
		rootNode.writeAttribute("sort", String.valueOf(sort));
		rootNode.writeAttribute("title", Utils.maskNull(title));
		rootNode.writeAttribute("value", value);					
		rootNode.writeEndElement();
	}
}
