/*
 * Keeps per-session traffic amounts in memory and writes them into the month's session_detail
 * table for one day. Callers register a SessionData per session id, feed collector amounts through
 * addAmount, and then call flushCache. For each session, flushCache deletes that day's rows for
 * the session's related services, derives the MAX and SUM services from the collected amounts, and
 * inserts one row per hour and service. Each SessionData holds hour-keyed maps of service id to
 * amount, and the cache is emptied at the end of a flush that completes.
 */
package seltevo.billing.server.dialup.traffic;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.dialup.DetailCompressRules;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;

/**
 * Кеш трафика сессий
 */
public class SessionTrafficCache
{
    /**
     * Collected and derived amounts for one session, plus the service lists needed to replace its
     * rows in the database.
     */
    public static class SessionData
    {
        private int contractId;
        private List<Traffic> trafficConfig;

        // правило сжатия информации
        private DetailCompressRules compressRules;

        // список сервисов, на которых фиксируется independ трафик
        private Set<Integer> netFlowServices = new HashSet<Integer>( 5 );

        // список всех сервисов, на которых потребуется удалять старые данные в БД
        private String fullServiceList;

        // поступившие независимые суммы трафика,
        // ключами первого уровня являются часы начисления
        private Map< Integer, Map<Integer, Long> > independTraffics = new HashMap< Integer, Map<Integer, Long> >();
        // расчетные данные трафика в сессии (при вызове calcDependTrafics())
        private Map< Integer, Map<Integer, Long> > dependTraffics = new HashMap< Integer, Map<Integer, Long> >();

        /**
         * Both service lists are computed once, here, from trafficConfig and are not recomputed
         * later.
         */
        public SessionData(int contractId, List<Traffic> trafficConfig, DetailCompressRules compressRules)
        {
            this.contractId = contractId;
            this.trafficConfig = trafficConfig;
            this.compressRules = compressRules;

            // сохранение сервисов, на которых фиксируется независимый трафик
            for( Traffic traffic : trafficConfig )
                if( traffic.getTrafficSource() == Traffic.FROM_COLLECTOR )
                    netFlowServices.add( traffic.getServiceID() );

            // Список всех связанных услуг, на которых фиксируется трафик из IPFlow (нужно учитывать зависимые услуги)
            // если таких услуг нет, в список попадает 0
            List<Integer> fullServiceList = new ArrayList<Integer>();
            // With no collector services the list holds just 0, so fullServiceList is never built
            // from an empty list.
            if( netFlowServices.size() == 0 )
                fullServiceList.add( 0 );
            fullServiceList.addAll( netFlowServices );

            // обработка зависимых сервисов
            for( Traffic traffic : trafficConfig )
            {
                if( traffic.getTrafficSource() == Traffic.FROM_MAX_FUNCTION
                    || traffic.getTrafficSource() == Traffic.FROM_SUM_FUNCTION )
                {
                    // A MAX or SUM service is added only when all its inputs are collector
                    // services. SID_3 and SID_4 count only when positive, and they stay at -1 for
                    // MAX, so MAX checks just two inputs. Example: collector services 1 and 2 with
                    // MAX(1,2) on service 10 give a list holding 1, 2 and 10.
                    boolean fullDepend =
                        netFlowServices.contains( traffic.getParamSID_1() )
                        && netFlowServices.contains( traffic.getParamSID_2() )
                        && (traffic.getParamSID_3() <= 0 || netFlowServices.contains( traffic.getParamSID_3() ))
                        && (traffic.getParamSID_4() <= 0 || netFlowServices.contains( traffic.getParamSID_4() ));

                    if( fullDepend )
                        fullServiceList.add( traffic.getServiceID() );
                }
            }

            this.fullServiceList = Utils.listToString( fullServiceList );
        }

        /** Рассчитать данные с вычислимыми трафиками
         */
        public void calcDependTrafics()
        {
            // Cleared first, so repeated calls rebuild the derived amounts instead of adding to
            // earlier results.
            dependTraffics.clear();

            // Only independTraffics is read, so a derived service that lists another derived
            // service as input gets no amount from it.
            for( Traffic traffic : trafficConfig )
            {
                if( traffic.getTrafficSource() == Traffic.FROM_MAX_FUNCTION )
                {
                    // Per hour, MAX takes the larger of the two input amounts. Example: hour 14
                    // with 300 on SID_1 and 500 on SID_2 records 500 for the service.
                    for( Map.Entry< Integer, Map<Integer, Long> > hourMap : independTraffics.entrySet() )
                    {
                        long amount = 0;
                        int hour = hourMap.getKey();
                        Map<Integer, Long> trafficValues = hourMap.getValue();

                        amount = Math.max( (Utils.maskNull( trafficValues.get( traffic.getParamSID_1() ) )),
                            (Utils.maskNull( trafficValues.get( traffic.getParamSID_2() ) )) );

                        // Zero or negative results are not stored, so an hour without input
                        // traffic creates no derived bucket and no row.
                        if( amount > 0 )
                            addDependAmount( dependTraffics, traffic.getServiceID(), hour, amount );
                    }
                }
                else if( traffic.getTrafficSource() == Traffic.FROM_SUM_FUNCTION )
                {
                    for( Map.Entry< Integer, Map<Integer, Long> > hourMap : independTraffics.entrySet() )
                    {
                        long amount = 0;
                        int hour = hourMap.getKey();
                        Map<Integer, Long> trafficValues = hourMap.getValue();

                        // Adds up to four inputs. Example: 100 and 200 from the first two inputs,
                        // with SID_3 and SID_4 contributing nothing, give 300.
                        amount += Utils.maskNull( trafficValues.get( traffic.getParamSID_1() ) );
                        amount += Utils.maskNull( trafficValues.get( traffic.getParamSID_2() ) );
                        amount += Utils.maskNull( trafficValues.get( traffic.getParamSID_3() ) );
                        amount += Utils.maskNull( trafficValues.get( traffic.getParamSID_4() ) );

                        if( amount > 0 )
                            addDependAmount( dependTraffics, traffic.getServiceID(), hour, amount );
                    }
                }
            }
        }

        /**
         * Accumulates instead of overwriting, so two config entries with the same service id add
         * up within an hour. The hour bucket is created on first use.
         */
        private void addDependAmount( Map< Integer, Map<Integer, Long> > dependTraffics, int sid, int hour, long value )
        {
            Map<Integer, Long> hourTraffics = dependTraffics.get( hour );
            if( hourTraffics == null )
            {
                hourTraffics = new HashMap<Integer, Long>();
                dependTraffics.put( hour, hourTraffics );
            }

            Long amount = hourTraffics.get( sid );
            if( amount == null )
                amount = 0L;

            amount += value;
            hourTraffics.put( sid, amount );
        }

        /** Добавить независимый (полученный из IPFlow) трафик
         */
        public void addAmount( int sid, int hour, long value )
        {
            // Amounts for services that are not collector services are ignored.
            if( netFlowServices.contains( sid ) )
            {
                // учет пересчета времени списания трафика согласно правилам компрессии
                hour = compressRules.getRecordHour( hour, sid );

                // The compression rules may move the amount to another hour. A negative hour means
                // the amount is not recorded at all.
                if( hour < 0 )
                    return;

                Map<Integer, Long> hourTraffics = independTraffics.get( hour );
                if( hourTraffics == null )
                {
                    hourTraffics = new HashMap<Integer, Long>();
                    independTraffics.put( hour, hourTraffics );
                }

                // Amounts for the same hour and service are summed, so many collector records for
                // one hour end up as a single row.
                Long amount = hourTraffics.get( sid );
                if( amount == null )
                    amount = 0L;

                amount += value;
                hourTraffics.put( sid, amount );
            }
        }

        /** Получить список услуг, трафик которых попадает через IPFlow
         */
        public Set<Integer> getNetFlowServices()
        {
            // Returns the live set, not a copy. The traffic map getters below do the same, so
            // callers can change the session's data through them.
            return netFlowServices;
        }

        /** Вернуть независимый трафик
         */
        public Map< Integer, Map<Integer, Long> > getIndependTraffics()
        {
            return independTraffics;
        }

        /** Получить расчетный трафик
         */
        public Map< Integer, Map<Integer, Long> > getDependTraffics()
        {
            return dependTraffics;
        }

        /**
         * Built in the constructor and placed by flushCache inside the DELETE's IN clause.
         */
        public String getFullServiceList()
        {
            return fullServiceList;
        }

        public int getContractId()
        {
            return contractId;
        }
    }

    // данные сессий <session_id, traffic>
    private Map< Integer, SessionData > data = new HashMap< Integer, SessionData >();

    public SessionData getSessionData( int sessionId )
    {
        return data.get( sessionId );
    }

    public void addSessionData( int sessionId, SessionData sessionData )
    {
        // Replaces any SessionData already stored for the same session id.
        data.put( sessionId, sessionData );
    }

    /** Сброс кеша в БД
     */
    public void flushCache( Connection con, int mid, Calendar day ) throws Exception
    {
        // The table name depends on the module id and the month of day. If the table does not
        // exist, nothing is deleted or written, but the cache is still cleared.
        String sessionDetailTable = ServerUtils.getModuleMonthTableName( "session_detail", day.getTime(), mid );

        if( ServerUtils.tableExists( con, sessionDetailTable ) )
        {
            String query = null;

            query = new StringBuilder()
                .append( "INSERT INTO " ).append( sessionDetailTable )
                .append( " (sid, amount, dtime, session_id, cid) VALUES (?, ?, ?, ?, ?)" )
                .toString();
            // One insert statement serves all sessions. Parameters 4 and 5 are set per session,
            // parameter 3 per hour, and parameters 1 and 2 per service inside flushTraffics.
            PreparedStatement psInsert = con.prepareStatement( query );
            try
            {
            for( Map.Entry< Integer, SessionData> sessionEntry : data.entrySet() )
            {
                int sessionId = sessionEntry.getKey();
                SessionData session = sessionEntry.getValue();

                // удаление данных для сессии (по всем связанным услугам)
                query = new StringBuilder()
                    .append( "DELETE FROM " ).append( sessionDetailTable )
                    .append( " WHERE session_id=? AND dtime>=? AND dtime<? AND sid IN (" )
                    .append( session.getFullServiceList() ).append( ")" )
                    .toString();
                // A separate DELETE is prepared for each session because its IN list comes from
                // that session's service list. It removes the session's rows for the day, so
                // flushing the same day again replaces rows instead of duplicating them.
                PreparedStatement psDelete = con.prepareStatement( query );
                try
                {
                    psDelete.setInt( 1, sessionId );
                    psDelete.setDate( 2, TimeUtils.convertCalendarToSqlDate( day ) );
                    // The upper bound is the next day with a strict less-than, so the range covers
                    // exactly the flushed day.
                    psDelete.setDate( 3, TimeUtils.convertCalendarToSqlDate( TimeUtils.getNextDay( day ) ) );
                    psDelete.executeUpdate();
                }
                finally
                {
                    psDelete.close();
                }

                // вставка данных в detail таблицу traffic
                psInsert.setInt( 4, sessionId );
                psInsert.setInt( 5,  session.getContractId() );

                // расчет зависимых сервисов
                session.calcDependTrafics();

                // запись трафика из IPFlow (независимый)
                flushTraffics( day, psInsert, session.getIndependTraffics() );
                // запись info (расчетный)
                flushTraffics( day, psInsert, session.getDependTraffics() );
            }
            }
            finally
            {
                // If any statement fails, the exception leaves the method before data.clear(), so
                // the cache keeps its sessions.
                psInsert.close();
            }
        }

        // очистка данных
        data.clear();
    }

    private void flushTraffics( Calendar dayHour, PreparedStatement psInsert, Map< Integer, Map<Integer, Long> > traffics ) throws SQLException
    {
        // Cloned so that setting the hour does not alter the caller's day calendar.
        dayHour = (Calendar)dayHour.clone();

        for( Map.Entry< Integer, Map<Integer, Long> > hourData : traffics.entrySet() )
        {
            int hour = hourData.getKey();

            // Example: hour key 14 places the rows at hour 14 of the flushed day.
            dayHour.set( Calendar.HOUR_OF_DAY, hour );
            TimeUtils.clear_MIN_MIL_SEC( dayHour );

            psInsert.setTimestamp( 3, TimeUtils.convertCalendarToTimestamp( dayHour ) );

            Map<Integer, Long> serviceTraffics = hourData.getValue();

            for( Map.Entry<Integer, Long> serviceAmount : serviceTraffics.entrySet() )
            {
                psInsert.setInt( 1, serviceAmount.getKey() );
                psInsert.setLong( 2, serviceAmount.getValue() );

                // One executeUpdate runs per service and hour, with no batching.
                psInsert.executeUpdate();
            }
        }
    }
}
