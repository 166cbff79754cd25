/*
 * Collects the amount and cost of each tariff calculation per contract, cost type and service, and
 * writes them to a monthly detail table. During calculation, processRequest appends entries to the
 * request's "costTypeList" response parameter, and putTariffDetail folds that list, or the single
 * "costType" when there is no list, into a map shared across requests. flushTariffDetail then
 * readies the month table and deletes old rows for the configured cost types. It inserts the
 * entries flagged notRangeAll, clears the map and hands it to processTakeAllCostType, which
 * recalculates every range-take-all cost type per contract, and inserts the rest. Cost type ids
 * and their options come from moduleSetup keys starting with "tariff_detail.cost_type.".
 */
package seltevo.billing.server.tariff.detail;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.bean.ContractManager;
import seltevo.billing.server.tariff.TariffModuleTree;
import seltevo.billing.server.tariff.TariffRequest;
import seltevo.billing.server.tariff.TariffTreeSet;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.RandomAccess;
import java.util.Set;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.server.util.DefaultServerSetup;
import ru.seltevo.bgbilling.server.util.ModuleSetup;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;

/**
 * Утилиты для сбора и заливки детальной информации о тарификации
 */
public class TariffDetailUtils
{
    /**
     * Тип вычисления детальной аггрегации, или обычный
     */
    public static final int CALC_TYPE_COMMON = 1;

    /**
     * Тип вычисления детальной аггрегации, выбирает максимальное значение затрат
     * из набора полученных ответов по значениям детальной аггрегации
     */
    public static final int CALC_TYPE_MAX = 2;

    /**
     * добавление записи в список заказа
     * @param request
     * @param cid
     * @param serviceId сид услуги
     * @param takedAmount сколько взяли объема
     * @param takedCost сколько взяли стоимости
     * @param nodeAmount сколько всего дошло до узла
     * @param divisor делитель цены и объема
     *
     */
    public static final void processRequest(
    		TariffRequest request, int cid, Integer serviceId, long takedAmount, float takedCost, long nodeAmount, float cost, long divisor )
    {
        // получим тип вычисляемой стоимости
        Integer costType = (Integer)request.getResponseParam( "costType" );
        // Without a cost type in the response nothing is recorded, and no list is created.
        if( costType == null )
            return;

        // A missing service is stored as service 0, which matches the sid column default added by
        // flushTariffDetail.
        if( serviceId == null )
        	serviceId = 0;

        List<TariffDetailValue> tariffDetailList = (List<TariffDetailValue>)request.getResponseParam( "costTypeList" );
        // The list is created lazily and stored back on the request, so later calls for the same
        // request append to the same list.
        if( tariffDetailList == null )
        {
            tariffDetailList = new ArrayList<TariffDetailValue>( 4 );
            request.setResponseParam( "costTypeList", tariffDetailList );
        }

        // A zero or negative taken amount adds no entry.
        if( takedAmount > 0 )
        {
            // This set is put into the request by processTakeAllCostType. For those cost types the
            // whole node amount is recorded, priced as nodeAmount*cost/divisor: for example
            // nodeAmount 1000, cost 2.5 and divisor 100 give 25.0. The false flag marks it as a
            // take-all entry.
            Set<Integer> tariffDetailRangeTakeAllSet = (Set<Integer>)request.getRequestParam( "costTypeRangeTakeAllSet" );
            if( tariffDetailRangeTakeAllSet != null && tariffDetailRangeTakeAllSet.contains( costType ) )
                tariffDetailList.add( new TariffDetailValue( cid, costType, serviceId, nodeAmount, (double)nodeAmount*cost/divisor, false ) );
            else
                tariffDetailList.add( new TariffDetailValue( cid, costType, serviceId, takedAmount, takedCost ) );
        }
    }

    /**
     * Заполнение мапы детальной аггрегации
     * @param tariffDetailMap мапа детальной аггрегации
     * @param calcReq ответ
     * @param contractId ид договора
     * @param fullCost общая стоимость
     * @param fullAmount весь объем
     */
    @SuppressWarnings("unchecked")
    public static final void putTariffDetail(
    	Map<TariffDetailKey, TariffDetailValue> tariffDetailMap, TariffRequest calcReq, int contractId, int serviceId, double fullCost, long fullAmount )
    {
        // A list from processRequest takes priority; fullCost and fullAmount are used only when
        // there is none.
        List<TariffDetailValue> tariffDetailValueList = (List<TariffDetailValue>)calcReq.getResponseParam( "costTypeList" );
        if( tariffDetailValueList != null )
        {
        	// The indexed loop assumes cheap get(i), which holds for the ArrayList that
        	// processRequest creates.
        	assert tariffDetailValueList instanceof RandomAccess;
        	for( int i = 0, n = tariffDetailValueList.size(); i < n; i++ )
            {
                TariffDetailValue v = tariffDetailValueList.get( i );

                // A fresh key is built for the lookup, with the caller's contract and service
                // rather than those stored in v.
                TariffDetailValue tariffDetailValue = tariffDetailMap.get(
                	new TariffDetailKey( contractId, v.typeId, serviceId ) );
                if( tariffDetailValue == null )
                {
                	// The value is also put as its own key, so TariffDetailValue must be a
                	// TariffDetailKey.
                	tariffDetailValue = new TariffDetailValue( contractId, v.typeId, serviceId, v.amount, v.cost, v.notRangeAll );
                    tariffDetailMap.put( tariffDetailValue, tariffDetailValue );
                }
                else if( tariffDetailValue.notRangeAll )
                {
                	// Only notRangeAll entries accumulate. A take-all entry keeps the amount and
                	// cost of the first value recorded for its key.
                	tariffDetailValue.cost += v.cost;
                	tariffDetailValue.amount += v.amount;
                }
            }
        }
        else
        {
            // Fallback: the whole fullCost and fullAmount go to the single cost type named in the
            // response.
            Integer costTypeId = (Integer)calcReq.getResponseParam( "costType" );
            if( costTypeId != null )
            {
                TariffDetailValue tariffDetailValue = tariffDetailMap.get(
                	new TariffDetailKey( contractId, costTypeId, serviceId ) );
                if( tariffDetailValue == null )
                {
                	// New and existing entries get the same additions below. For example, fullCost
                	// 3.2 and fullAmount 500 add exactly that to the entry's cost and amount.
                	tariffDetailValue = new TariffDetailValue( contractId, costTypeId, serviceId );
                    tariffDetailMap.put( tariffDetailValue, tariffDetailValue );
                }
                tariffDetailValue.cost += fullCost;
                tariffDetailValue.amount += fullAmount;
            }
        }
    }

    /**
     * создание таблицы tariff_detail и запись в неё детальных данных
     * @param logger
     * @param module
     * @param setup файл настроек для модуля
     * @param moduleSetup файл настроек взятый с закладки Настройка
     * @param con
     * @param mid
     * @param tariffDetailMap мапа детальный данных по трафику
     * @param tariffDetailRangeTakeAllSet
     * @param calcType
     * @return
     * @throws SQLException
     */
    public static final int flushTariffDetail(
    	Logger logger, String module, DefaultServerSetup setup, ModuleSetup moduleSetup, Connection con, int mid, Calendar startMonth, Calendar endMonth, String workingContracts, long groups,
    	Map<TariffDetailKey, TariffDetailValue> tariffDetailMap, Set<Integer> tariffDetailRangeTakeAllSet, int calcType )
        throws SQLException
    {
        logger.info( "Flush tariff detail..." );

        // The table name is derived from startMonth and the module id, so each month and module
        // gets its own table.
        String tariffDetailTableName = ServerUtils.getModuleMonthTableName( "tariff_detail", startMonth.getTime(), mid );

        // Only cost types whose calc_type equals calcType are deleted here; costTypeIds is their
        // comma-separated form for the SQL IN lists.
        Set<Integer> costTypes = getCostTypeIdSet( moduleSetup, calcType );
        String costTypeIds = Utils.listToString(costTypes);

        // An existing table is brought to the current column layout and then cleared, while a
        // missing one is created with that layout.
        if( ServerUtils.tableExists( con, tariffDetailTableName ) )
        {
            Statement stmt = con.createStatement();

            // Поле стоимости приводится к DECIMAL(12,5)
            try
            {
                // Any SQLException is swallowed, so a table that already has this column type
                // still goes on to the flush.
                stmt.executeUpdate( "ALTER TABLE "+tariffDetailTableName+" MODIFY cost DECIMAL(12,5) NOT NULL" );
            }
            catch( SQLException e )
            {
                // ignore
            }

            try
            {
                // Tables without the sid column gain it, with 0 for existing rows; a failure, such
                // as the column already existing, is ignored.
                stmt.executeUpdate( "ALTER TABLE "+tariffDetailTableName+" ADD sid int(11) NOT NULL DEFAULT 0" );
            }
            catch( SQLException e )
            {
                // ignore
            }

            stmt.close();

            // чищу данные
            if( costTypes.size() > 0 )
            {
                // The DELETE scope is the workingContracts list if given. Otherwise it is
                // contracts whose group mask shares a bit with groups (groups 5 matches bit 0 or
                // bit 2), or the whole table when groups is 0. It is always restricted to the
                // selected cost types.
                StringBuilder sb = new StringBuilder();

                sb.append( "DELETE tariff_detail.* FROM " );
                sb.append( tariffDetailTableName ).append( " as tariff_detail " );
                if( Utils.notBlankString( workingContracts ) )
                    sb.append( "WHERE tariff_detail.cid IN (" ).append( workingContracts ).append( ") AND " );
                else
                {
                    if( groups != 0 )
                    {
                        sb.append( "LEFT JOIN contract ON contract.id=tariff_detail.cid " );
                        sb.append( "WHERE contract.gr&" ).append( groups ).append( ">0 AND " );
                    }
                    else
                        sb.append( "WHERE " );
                }

                sb.append( "tariff_detail.cost_type_id IN (" ).append( costTypeIds ).append( ")" );

                PreparedStatement ps = con.prepareStatement( sb.toString() );
                ps.executeUpdate();
                ps.close();
            }
        }
        else
        {
            // The cid key serves the per-contract DELETE and IN filters; cost uses the same
            // DECIMAL(12,5) as the ALTER above.
            String query = "CREATE TABLE "+tariffDetailTableName+" (cid int(11) NOT NULL, sid int(11) NOT NULL, cost_type_id int(11) NOT NULL, "+
            	           "amount bigint(20) NOT NULL, cost DECIMAL(12,5) NOT NULL, KEY cid (cid))";
            setup.checkAndCreatePeriodicTableName( con, tariffDetailTableName, query );
        }

        // cids gathers each contract written. lastCid skips re-adding when consecutive entries
        // share a contract.
        Set<Integer> cids = new HashSet<Integer>( 512 );

        int lastCid = -1;
        int result = 0;
        PreparedStatement ps;

        // One insert statement serves both passes and is closed in the finally block.
        ps = con.prepareStatement( "INSERT INTO "+tariffDetailTableName+" (cid,cost_type_id,sid,amount,cost) VALUES (?,?,?,?,?)" );
        try
        {
        for( TariffDetailValue v : tariffDetailMap.values() )
        {
        	// The first pass writes only notRangeAll entries. Take-all entries left in the map are
        	// not written, because they are rebuilt below.
        	if( v.notRangeAll )
        	{
        		if( lastCid != v.cid )
	            {
	                lastCid = v.cid;
	                cids.add( v.cid );
	            }

	            ps.setInt( 1, v.cid );
	            ps.setInt( 2, v.typeId );
	            ps.setInt( 3, v.serviceId );
	            ps.setLong( 4, v.amount );
	            ps.setDouble( 5, v.cost );
	            ps.executeUpdate();
        	}
        }
        // The count is the map size, not the number of rows inserted, so skipped take-all entries
        // are counted too.
        result = tariffDetailMap.size();

        // The caller's map is reused as the output of processTakeAllCostType, so after the flush
        // it holds only the recalculated take-all entries.
        tariffDetailMap.clear();
        processTakeAllCostType( logger, module, moduleSetup, con, mid, tariffDetailTableName, costTypeIds, workingContracts, startMonth, endMonth, cids, tariffDetailMap, tariffDetailRangeTakeAllSet, calcType );

        result += tariffDetailMap.size();

        // The second pass writes only take-all entries, which are those with notRangeAll false.
        for( TariffDetailValue v : tariffDetailMap.values() )
        {
        	if( !v.notRangeAll )
            {
	            if( lastCid != v.cid )
	            {
	                lastCid = v.cid;
	                cids.add( v.cid );
	            }

	            ps.setInt( 1, v.cid );
	            ps.setInt( 2, v.typeId );
	            ps.setInt( 3, v.serviceId );
	            ps.setLong( 4, v.amount );
	            ps.setDouble( 5, v.cost );
	            ps.executeUpdate();
            }
        }
        }
        finally
        {
            ps.close();
        }

        // The logged and returned count is the sum of both map sizes.
        logger.info( "Flush tariff detail: ["+result+" records]" );
        return result;
    }

    /**
     * Обработка типов стоимости для "территориального" случая, в котором включена опция
     * - объем услуга заберёт весь (включен флаг "Весь объем до узла")
     * - @(costTypeId).range_take_all.sid -- услуга, объем до узла которой носит этот тип стоимости
     * Обработка производится специальным образом, чтобы при обработке не был указан итоговый объем до узла
     * Он будет равен 0
     * @param tariffDetailRangeTakeAllSet набор типов стоимостей, для которых могут быть включены территориальные услуги
     * @throws SQLException
     */
    private static final void processTakeAllCostType(
    	Logger logger, String module, ModuleSetup moduleSetup, Connection con, int mid, String tariffDetailTableName,
    	String costTypeIds, String workingContracts, Calendar startMonth, Calendar endMonth, Set<Integer> cids, Map<TariffDetailKey, TariffDetailValue> tariffDetailMap,
    	Set<Integer> tariffDetailRangeTakeAllSet, int calcType  )
    	throws SQLException
    {
    	// получаем договора
        ContractManager contractManager = new ContractManager( con );
    	// Each range-take-all cost type is handled only if the setting
    	// "tariff_detail.cost_type.<id>.range_take_all.sid" names a service id above 0.
    	for( Integer costTypeRangeTakeAllId : tariffDetailRangeTakeAllSet )
    	{
    		int sid = moduleSetup.getInt( "tariff_detail.cost_type."+costTypeRangeTakeAllId+".range_take_all.sid", 0 );
    		if( sid > 0 )
    		{
    			Set<Integer> affectedContracts = new HashSet<Integer>();
    			// This selects service periods that overlap the month: the start is on or before
    			// endMonth and the end is on or after startMonth, with null meaning open-ended.
    			PreparedStatement ps = con.prepareStatement( "SELECT cid, date1, date2 FROM contract_service WHERE sid=? AND (date1 IS NULL OR date1<=?) AND (date2 IS NULL OR date2>=?)"+(
    					Utils.notBlankString( workingContracts ) ? " AND cid IN ("+workingContracts+")" : "" ) );
    			try
    			{

    			// чищу данные
    			PreparedStatement clearPS = con.prepareStatement( "DELETE FROM "+tariffDetailTableName+" WHERE "+
                                                                  (Utils.notBlankString( workingContracts ) ? " cid IN ("+workingContracts+") AND " : "")+
    					                                          "cost_type_id="+costTypeRangeTakeAllId );
    			try
    			{
    			// Old rows of this cost type are deleted before recalculation, limited to
    			// workingContracts when given. This runs even if no contract uses the service.
    			clearPS.executeUpdate();
    			}
    			finally
    			{
    				clearPS.close();
    			}

    			ps.setInt( 1, sid );
    			ps.setDate( 2, TimeUtils.convertCalendarToSqlDate( endMonth ) );
    			ps.setDate( 3, TimeUtils.convertCalendarToSqlDate( startMonth ) );

    			ResultSet rs = ps.executeQuery();
    			while( rs.next() )
    			{
    				int cid = rs.getInt( 1 );
    				// Each contract is calculated once per cost type even if it has several rows
    				// for the service, so the dates of the first row returned are used.
    				if( !affectedContracts.contains( cid ) )
    				{
    					Calendar fromDate = TimeUtils.convertDateToCalendar( rs.getDate( 2 ) );
    					Calendar toDate = TimeUtils.convertDateToCalendar( rs.getDate( 3 ) );

    					// The service period is clipped to the month. For example, a service from
    					// the 10th with no end date gives fromDate on the 10th and toDate at
    					// endMonth.
    					if( fromDate == null || TimeUtils.dateBefore( fromDate, startMonth ) )
    						fromDate = startMonth;
    	                if( toDate == null || TimeUtils.dateBefore( endMonth, toDate ) )
    	                	toDate = endMonth;

    	                // The calculation asks for amount 1 of the service, scaled by part, the
    	                // share of the month that TimeUtils.getPart computes from the clipped
    	                // period.
    	                TariffRequest calcReq = new TariffRequest();
    	                calcReq.setRequestParam( "cid", cid );
    	                calcReq.setRequestParam( "action", "calculate" );
    	                calcReq.setRequestParam( "month_time", startMonth );

    	                // запрашиваем стоимость по каждой услуге
    	                float part = TimeUtils.getPart(fromDate, toDate, startMonth, endMonth);
    	                calcReq.setRequestParam( "sid", sid );
    	                calcReq.setRequestParam( "time", fromDate );
    	                calcReq.setRequestParam( "amount", 1L );
    	                calcReq.setRequestParam( "part", part );
    	                // Passing the take-all set makes processRequest record the whole node
    	                // amount for these cost types.
    	                calcReq.setRequestParam( "costTypeRangeTakeAllSet", tariffDetailRangeTakeAllSet );

    	                // The contract's tariff tree valid at fromDate is used; if there is none,
    	                // the contract adds nothing.
    	                TariffTreeSet tts = contractManager.getRealtimeTariffTreeSet( cid, fromDate, module, mid, true );
                        TariffModuleTree tree = tts.getTree( fromDate );
                        if( tree != null )
                        {
                        	TariffRequest req = new TariffRequest();
                        	req.setRequestParam( "cid", cid );
                        	// A reset request goes to the same tree before the calculate request.
                        	req.setRequestParam( "action", "reset" );
                            tree.processRequest( req );
                            tree.processRequest( calcReq );

                            if( calcReq.wasAccepted() )
                            {
                                // Dropping "costType" means putTariffDetail records only list
                                // entries; without a list it adds nothing, rather than adding the
                                // zero totals passed here.
                                calcReq.dropResponseParam( "costType" );
                                putTariffDetail( tariffDetailMap, calcReq, cid, sid, 0d, 0 );
                            }
                        }
    				}
    				// The contract is marked after the first row, whether or not a tree was found.
    				affectedContracts.add( cid );
    			}

    			}
    			finally
    			{
    				ps.close();
    			}
    		}
    	}
    }

    /**
     * возвращаю набор идентификаторов типов стоимости, по которым собирались данные
     * @param moduleSetup
     * @param calcType
     * @return
     */
    public static final Set<Integer> getCostTypeIdSet( ModuleSetup moduleSetup, int calcType )
    {
        Set<Integer> result = new HashSet<Integer>();

        // Keys are read without the prefix. Only keys that parse to a positive id count, and
        // "<id>.calc_type" defaults to CALC_TYPE_COMMON. For example, keys "7" and "7.calc_type"=2
        // put 7 in the CALC_TYPE_MAX set only.
        Map<String,String> typeMap = moduleSetup.getHashValuesWithPrefix( "tariff_detail.cost_type." );
        for( Map.Entry<String,String> e : typeMap.entrySet() )
        {
            int id = Utils.parseInt( e.getKey(), 0 );
            if( id > 0 )
            {
                int _calcType = Utils.parseInt( typeMap.get( id+".calc_type" ), CALC_TYPE_COMMON );
                if( calcType == _calcType )
                    result.add( id );
            }
        }

        return result;
    }

    /**
     * возвращаю набор идентификаторов типов стоимости, по которым собирались данные в виде строки,
     * идентификаторы разделены между собой запятой
     * @param moduleSetup
     * @param calcType
     * @return
     */
    public static final String getCostTypeIdString( ModuleSetup moduleSetup, int calcType )
    {
        // Gives the same ids as getCostTypeIdSet joined by commas, or an empty string when there
        // are none; the order follows the HashSet.
        Set<Integer> result = getCostTypeIdSet( moduleSetup, calcType );

        if( result.size() == 0 )
            return "";

        // The capacity assumes about five characters per id including the comma.
        StringBuilder ids = new StringBuilder( result.size()*5 );

        for( Integer id : result )
        {
            ids.append( id ).append( "," );
        }

        // удаляю последнюю запятую
        if( ids.length() > 0 )
            ids.setLength( ids.length()-1 );

        return ids.toString();
    }


    /**
     * возвращаю набор типов стоимость, для которых могут быть включены территориальные услуги
     * @param moduleSetup
     * @return
     */
    public static final Set<Integer> getCostTypeRangeTakeAllIdSet( ModuleSetup moduleSetup )
    {
        Set<Integer> result = new HashSet<Integer>( 8 );

        Map<String,String> typeMap = moduleSetup.getHashValuesWithPrefix( "tariff_detail.cost_type." );
        for( Map.Entry<String,String> e : typeMap.entrySet() )
        {
            int id = Utils.parseInt( e.getKey(), 0 );
            if( id > 0 )
            {
                // Only a range_take_all value of exactly 1 selects the cost type; a missing or
                // unparsable value counts as 0.
                int rangeTakeAll = Utils.parseInt( typeMap.get( id+".range_take_all" ), 0 );
                if( rangeTakeAll == 1 )
                    result.add( id );
            }
        }

        return result;
    }
}
