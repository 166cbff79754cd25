/*
 * Creates, reads, links and closes billing contracts through a single JDBC connection given to the
 * constructor; every helper manager built inside reuses that same connection. Creation from a
 * pattern inserts the contract row, reads back its generated id on that connection, then copies
 * status, modules, objects, services, tariff plans, tariff groups and scripts from the pattern
 * before firing a final create event. Tariff tree sets are assembled from plan-linked and directly
 * linked trees, with one prepared statement cached per instance for the realtime lookup. Linking
 * or freeing sub-contracts rewrites the super contract's scid and sub_list and recalculates
 * balances from the earliest balance month. Closing runs veto checks on every affected contract
 * before any end date (date2) is written.
 */
package seltevo.billing.server.contract.bean;

import seltevo.billing.common.BGException;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.admin.eventbus.BillingEventBus;
import seltevo.billing.server.admin.eventbus.event.StatusChangedEvent;
import seltevo.billing.server.contract.object.bean.ContractObject;
import seltevo.billing.server.contract.object.bean.ObjectManager;
import seltevo.billing.server.script.bean.event.EventProcessor;
import seltevo.billing.server.script.bean.event.system.ContractCloseEvent;
import seltevo.billing.server.script.bean.event.system.ContractCreateEvent;
import seltevo.billing.server.tariff.TariffTreeBuilder;
import seltevo.billing.server.tariff.TariffTreeSet;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

/**
 * Управление договорами.
 */
public class ContractManager
{
    /**
     * Every query in this class, and in the managers it constructs, runs on this connection; the
     * class never closes it.
     */
    private Connection con;

    /**
     * Only updateContract and the two title checks build SQL from this constant; the other queries
     * spell the table name out.
     */
    public static final String TABLE_CONTRACT = "contract";

    public ContractManager(Connection con)
    {
        this.con = con;
    }

    /**
     * Shortcut with no title parameters, module events enabled, no super contract (superId 0 skips
     * addSub), sub mode 0, no custom title and user 0.
     */
    public Contract createFromPattern(int pattern_id, String title, Calendar date, String pswd) throws Exception
    {
        return createFromPattern(pattern_id, title, date, pswd, Collections.<String, Object> emptyMap(), true, 0, 0);
    }

    /**
     * Создание договора из шаблона.
     * 
     * @param pattern_id шаблон
     * @param title имя создаваемого договора
     * @param date дата начала действия создаваемого договора
     * @param pswd пароль создаваемого договора
     * @param titleParams параметры для создания имени по шаблону
     * @return созданный договор
     * @throws Exception
     */
    public Contract createFromPattern(int pattern_id, String title, Calendar date, String pswd, Map<String, Object> titleParams,
            boolean inModules, int superId, int subMode) throws Exception
    {
        return createFromPattern(pattern_id, title, date, pswd, titleParams, inModules, superId, subMode, null);
    }

    /**
     * customTitle only matters when title is null: it replaces the pattern's name template before
     * the title is generated.
     */
    public Contract createFromPattern(int pattern_id, String title, Calendar date, String pswd, Map<String, Object> titleParams,
            boolean inModules, int superId, int subMode, String customTitle) throws Exception
    {
        return createFromPattern(pattern_id, title, date, pswd, titleParams, inModules, superId, subMode, customTitle, 0);
    }

    /**
     * Order matters: the optional dry-run event, the title, the contract row, the generated id,
     * the status, then the related rows copied from the pattern, and last the real create event.
     * Exceptions thrown midway leave any rows already inserted to whatever transaction handling
     * the caller applies.
     */
    public Contract createFromPattern(int pattern_id, String title, Calendar date, String pswd, Map<String, Object> titleParams,
            boolean inModules, int superId, int subMode, String customTitle, int userId) throws Exception
    {
        Contract result = null;
        String query = null;
        PreparedStatement ps = null;

        try {
            // A null pattern, meaning the id is unknown, sends creation down the minimal branch
            // that inserts only title, date1 and pswd.
            ContractPattern pattern = new ContractPatternManager(con).getPattern(pattern_id);

            if (pattern != null) {
                // The dry run uses contract id 0 and check flag true, so event scripts can veto
                // before anything is written; a non-blank error text becomes a plain Exception.
                if (pattern.getData() != null && inModules) {
                    ContractCreateEvent checkEvent = new ContractCreateEvent(userId, 0, pattern, true);
                    checkEvent.setDateFrom(TimeUtils.convertCalendarToDate(date));

                    EventProcessor.getProcessor().processEvent(con, checkEvent);
                    if (Utils.notBlankString(checkEvent.getError())) {
                        throw new Exception(checkEvent.getError());
                    }
                }
                // The title is generated from the pattern's name template only when the caller
                // passes none; a caller-supplied title is kept as given.
                if (title == null) {
                    if (customTitle != null)
                        pattern.setNamePattern(customTitle);

                    title = ContractPatternManager.getContractTitle(con, pattern, date, titleParams);
                }

                // The uniqueness check ignores case and also applies to caller-supplied titles; an
                // error inside the check returns false, so it surfaces here as a duplicate.
                if (!checkContractTitleOnDublication(title)) {
                    throw new BGMessageException("Договор с таким именем уже существует!");
                }

                // The blank fallback runs after the duplicate check, so the literal "New contract"
                // itself is never checked for uniqueness.
                if (Utils.isBlankString(title)) {
                    title = "New contract";
                }

                // index advances once per setter, keeping positions in step with the eleven
                // columns listed in the INSERT.
                int index = 1;
                query = "INSERT into contract ( gr, title, pswd, date1, date2, closesumma, mode, pgid, fc, title_pattern_id, status ) "
                        + "VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? )";

                ps = con.prepareStatement(query);
                ps.setLong(index++, pattern.getGroups());
                ps.setString(index++, title);
                ps.setString(index++, pswd);
                ps.setDate(index++, TimeUtils.convertCalendarToSqlDate(date));
                // Zero days to live leaves date2 NULL (open-ended); otherwise the end is
                // inclusive, so 30 days to live gives date2 twenty-nine days after date1.
                if (pattern.getDaysToLive() == 0) {
                    ps.setDate(index++, null);
                } else {
                    Calendar end = (Calendar) date.clone();
                    end.add(Calendar.DAY_OF_YEAR, pattern.getDaysToLive() - 1);
                    ps.setDate(index++, TimeUtils.convertCalendarToSqlDate(end));
                }
                ps.setFloat(index++, pattern.getClosesumma());
                ps.setInt(index++, pattern.getMode());
                ps.setInt(index++, pattern.getParamsGroupID());
                ps.setInt(index++, pattern.getFc());
                ps.setInt(index++, pattern.getPatternID());
                ps.setInt(index++, pattern.getStatus());
                ps.executeUpdate();
                ps.close();
            } else {
                // A fresh ContractPattern stands in for the missing one, so the later status and
                // copy steps run on its default values.
                pattern = new ContractPattern();

                // In this branch the duplicate check runs only for a generated custom title; a
                // caller title or the "New contract" fallback is inserted unchecked.
                if (title == null) {
                    if (customTitle != null) {
                        pattern.setNamePattern(customTitle);
                        title = ContractPatternManager.getContractTitle(con, pattern, date, titleParams);

                        if (!checkContractTitleOnDublication(title)) {
                            throw new BGMessageException("Договор с таким именем уже существует!");
                        }
                    } else {
                        title = "New contract";
                    }
                }

                query = "INSERT INTO contract ( title, date1, pswd ) VALUES ( ?, ?, ? )";
                ps = con.prepareStatement(query);
                ps.setString(1, title);
                ps.setDate(2, TimeUtils.convertCalendarToSqlDate(date));
                ps.setString(3, pswd);
                ps.executeUpdate();
                ps.close();
            }

            // получаем ID созданного
            int id = ServerUtils.lastInsertId(con);
            // The id must be read right after the INSERT on the same connection. Reloading the row
            // picks up defaults the minimal INSERT left to the database; the reload yields null if
            // the row cannot be read.
            result = getContractById(id);

            if (pattern != null) {
                // The first status record starts on the contract start date and has no end; for an
                // unknown pattern its status comes from a freshly constructed ContractPattern.
                ContractStatus status = new ContractStatus();
                status.setContractId(id);
                status.setStatus(pattern.getStatus());
                status.setDateFrom(date.getTime());
                status.setDateTo(null);
                status.setComment("Статус установлен сервером");

                ContractStatusManager statusManager = new ContractStatusManager(con);
                // A clone is handed to the status manager, so changes it makes do not reach the
                // local object.
                statusManager.changeStatus(status.clone(), 0);
            }

            // добавляем модули
            if (result != null && pattern != null) {
                // Module ids are read by pattern_id, so an unknown pattern id finds no rows and
                // adds no modules. This whole block is skipped when the reload returned null.
                List<String> module = new ArrayList<String>();
                query = "SELECT mid from contract_pattern_modules where pid=?";
                ps = con.prepareStatement(query);
                ps.setInt(1, pattern_id);
                ResultSet rs = ps.executeQuery();
                while (rs.next()) {
                    module.add(rs.getString(1));
                }
                rs.close();
                ps.close();
                query = "INSERT INTO contract_module ( cid, mid ) VALUES ( ?, ? )";
                ps = con.prepareStatement(query);
                // The contract id is bound once; only the module id is rebound for each row.
                ps.setInt(1, result.getId());

                for (int i = 0; i < module.size(); i++) {
                    ps.setString(2, module.get(i));
                    ps.executeUpdate();
                }
                ps.close();

                // Objects come from the pattern XML. Each object element under the selected
                // objects element adds "amount" copies of the object type given by its "type"
                // attribute, each starting on the contract start date; an amount of zero or less
                // adds none.
                if (pattern.getData() != null) {
                    // добавляем объекты
                    Element objectsElement = XMLUtils.selectElement(pattern.getData(), "//objects");
                    if (objectsElement != null) {
                        ObjectManager objectManager = new ObjectManager(con);
                        NodeList objects = objectsElement.getElementsByTagName("object");
                        for (int i = 0; i < objects.getLength(); i++) {
                            Element singleObject = (Element) objects.item(i);
                            int oid = Utils.parseInt(singleObject.getAttribute("type"));
                            int amount = Utils.parseInt(singleObject.getAttribute("amount"));
                            for (int j = 0; j < amount; j++) {
                                ContractObject newObj = new ContractObject();
                                newObj.setContractId(id);
                                newObj.setTypeId(oid);
                                newObj.setDate1(date);
                                objectManager.updateObject(newObj);
                            }
                        }
                    }
                }

                // добавляем услуги
                List<String> service = new ArrayList<String>();
                // Services are copied the same way as modules, from rows keyed by pattern_id.
                query = "SELECT sid from contract_pattern_services where pid=?";
                ps = con.prepareStatement(query);
                ps.setInt(1, pattern_id);
                rs = ps.executeQuery();
                while (rs.next()) {
                    service.add(rs.getString(1));
                }
                rs.close();
                ps.close();
                query = "INSERT INTO contract_service ( cid, sid, date1, date2 ) VALUES ( ?, ?, ?, ? )";
                ps = con.prepareStatement(query);
                ps.setInt(1, result.getId());
                // Copied services take the contract's own period, so a pattern with days to live
                // also gives its services that end date.
                ps.setDate(3, TimeUtils.convertDateToSqlDate(result.getDateFrom()));
                ps.setDate(4, TimeUtils.convertDateToSqlDate(result.getDateTo()));

                for (int i = 0; i < service.size(); i++) {
                    ps.setString(2, service.get(i));
                    ps.executeUpdate();
                }
                ps.close();

                // добавляем тарифные планы
                query = "INSERT INTO contract_tariff ( cid, tpid, date1, date2, pos ) VALUES ( ?, ?, ?, ?, ? )";
                // Tariff plans get the same period as the contract; only plan id and position
                // change per row.
                ps = con.prepareStatement(query);
                ps.setInt(1, result.getId());
                ps.setDate(3, TimeUtils.convertDateToSqlDate(result.getDateFrom()));
                ps.setDate(4, TimeUtils.convertDateToSqlDate(result.getDateTo()));

                // Each entry is "id" or "id:position": "12:3" inserts plan 12 at position 3, and
                // "12" inserts plan 12 at position 0. A colon at index 0 is not split, so ":3" is
                // parsed whole.
                for (String tariffPlan : pattern.getTariffPlanList()) {
                    int tariffId = 0;
                    int tariffPosition = 0;
                    int pos = tariffPlan.indexOf((int) ':');
                    if (pos > 0) {
                        tariffPosition = Utils.parseInt(tariffPlan.substring(pos + 1));
                        tariffPlan = tariffPlan.substring(0, pos);
                    }
                    tariffId = Utils.parseInt(tariffPlan);

                    ps.setInt(2, tariffId);
                    ps.setInt(5, tariffPosition);
                    ps.executeUpdate();
                }
                ps.close();

                // добавляем скидочные группы в договоре
                ContractTariffGroupManager contractGroupManager = new ContractTariffGroupManager(con);
                // Tariff groups start at the current time rather than the contract start date; the
                // "new" mode argument asks the manager to insert.
                for (Integer tariffGroupId : pattern.getTariffGroupList()) {
                    ContractTariffGroup contractGroup = new ContractTariffGroup();
                    contractGroup.setContractID(result.getId());
                    contractGroup.setTariffGroupID(tariffGroupId);
                    contractGroup.setDate1(new GregorianCalendar());
                    contractGroupManager.updateContractTariffGroup("new", contractGroup);
                }

                // добавляем скрипты в договоре
                for (Integer scriptId : pattern.getScriptList()) {
                    // Scripts, like tariff groups, start at the current time; a manager is built
                    // for each script on the same connection.
                    ContractScriptManager contractScriptManager = new ContractScriptManager(con);
                    ContractScript contractScript = new ContractScript();
                    contractScript.setContractID(result.getId());
                    contractScript.setScriptID(scriptId);
                    contractScript.setDate1(new GregorianCalendar());
                    contractScriptManager.updateContractScript("new", contractScript);
                }

                // The real create event carries the new id and the contract period, and it fires
                // only after every related row exists, so handlers can read them.
                if (pattern != null && pattern.getData() != null && inModules) {
                    ContractCreateEvent ev = new ContractCreateEvent(userId, id, pattern, false);
                    ev.setDateFrom(result.getDateFrom());
                    ev.setDateTo(result.getDateTo());

                    EventProcessor.getProcessor().processEvent(con, ev);
                }
            }

            // A positive superId attaches the new contract as a sub. The returned result gets
            // superId and subMode set in memory before addSub writes them; addSub reports problems
            // as a returned text rather than an exception.
            if (superId > 0) {
                result.setSuperId(superId);
                result.setSubMode(subMode);
                addSub(superId, id, subMode);
            }

            return result;
        } catch (SQLException ex) {
            ex.printStackTrace();
            throw new Exception(ex.getMessage());
        }
    }

    /**
     * Получение списка договоров по их идентификаторам.
     * 
     * @param idList строка со списком идентификаторов
     * @return найденный список договоров
     */
    public List<Contract> getContracts(String idList)
    {
        // A null or empty idList, or a string that yields no ids, returns an empty list without
        // querying. Any exception is printed, and the rows gathered so far are returned.
        List<Contract> result = new ArrayList<Contract>();

        try {
            if (idList != null && !idList.isEmpty()) {
                // идентификаторы передаются параметрами запроса, а не подставляются в текст
                List<Integer> ids = new ArrayList<Integer>();
                // The parsed ids are copied into a local list, which then fixes both the number of
                // placeholders and the order in which they are bound.
                for (Integer id : Utils.stringToIntegerList(idList)) {
                    ids.add(id);
                }

                if (!ids.isEmpty()) {
                    // One "?" is emitted per id: three ids give "id IN ( ?, ?, ? )". Rows come
                    // back in database order, not input order, and an id repeated in the input
                    // still matches its row only once.
                    StringBuilder query = new StringBuilder("SELECT * FROM contract WHERE id IN ( ");
                    for (int i = 0; i < ids.size(); i++) {
                        if (i > 0) {
                            query.append(", ");
                        }
                        query.append("?");
                    }
                    query.append(" )");

                    PreparedStatement ps = con.prepareStatement(query.toString());
                    for (int i = 0; i < ids.size(); i++) {
                        ps.setInt(i + 1, ids.get(i));
                    }
                    ResultSet rs = ps.executeQuery();

                    while (rs.next()) {
                        result.add(getContractFromRS(rs));
                    }

                    ps.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Kept only as an alias that forwards to getContractById.
     */
    @Deprecated
    /**
     * Используйте {@link #getContractById(int)}
     */
    public Contract getContractByID(int cid)
    {
        return getContractById(cid);
    }

    /**
     * Returns null both when no row has this id and when the query fails; the failure is only
     * printed.
     */
    public Contract getContractById(int contractId)
    {
        Contract contract = null;
        try {
            PreparedStatement ps = con.prepareStatement("SELECT * FROM contract WHERE id=?");
            ps.setInt(1, contractId);

            ResultSet rs = ps.executeQuery();

            if (rs.next()) {
                contract = getContractFromRS(rs);
            }

            rs.close();
            ps.close();

        } catch (SQLException e) {
            e.printStackTrace();
        }

        return contract;
    }

    /**
     * LIMIT 1 means at most one contract even if several share the title. A null result means no
     * match or a printed failure.
     */
    public Contract getContractByTitle(String title)
    {
        Contract result = null;

        try {
            String query = "SELECT * FROM contract WHERE title=? LIMIT 1";
            PreparedStatement ps = con.prepareStatement(query);
            ps.setString(1, title);

            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                result = getContractFromRS(rs);
            }
            ps.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return result;
    }

    /**
     * Maps the current row without advancing the cursor; callers position it first. Nullable date
     * columns come through as null dates.
     */
    private Contract getContractFromRS(ResultSet rs) throws SQLException
    {
        Contract contract = new Contract();

        contract.setId(rs.getInt("id"));
        contract.setTitle(rs.getString("title"));
        contract.setPswd(rs.getString("pswd"));
        contract.setComment(rs.getString("comment"));

        contract.setBalanceMode(rs.getInt("mode"));
        contract.setBalanceLimit(rs.getBigDecimal("closesumma"));

        contract.setGroups(rs.getLong("gr"));
        contract.setFc(rs.getInt("fc"));

        contract.setParamGroup(rs.getInt("pgid"));

        contract.setDateFrom(rs.getDate("date1"));
        contract.setDateTo(rs.getDate("date2"));

        contract.setDel(rs.getInt("del"));
        contract.setSuperId(rs.getInt("scid"));
        contract.setDependSubList(rs.getString("sub_list"));
        contract.setSubMode(rs.getInt("sub_mode"));

        contract.setStatus(rs.getInt("status"));
        contract.setTitlePatternId(rs.getInt("title_pattern_id"));
        contract.setStatusDate(TimeUtils.convertDateToCalendar(rs.getDate("status_date")));
        return contract;
    }

    /**
     * Получение структуры тарифных деревьев по договору, использующаяся при проведении услуг контрактом с целью учта.
     * 
     * @param cid договор
     * @param time выбранное время
     * @param module используемый модуль
     * @param mid идентификатор используемого модуля
     * @param useChache использование кеша
     * @return структура тарифных деревьев
     */
    public TariffTreeSet getRealtimeTariffTreeSet(int cid, Calendar time, String module, int mid, boolean useChache)
    {
        // Passing emid 0 and eid 0 collapses the emulation filter to rows where both are 0, so no
        // emulated trees are returned.
        return getRealtimeTariffTreeSet(cid, time, module, mid, 0, 0, useChache);
    }

    /**
     * Prepared lazily on the first realtime lookup and then reused, with parameters rebound on
     * each call; it is never closed by this class.
     */
    private PreparedStatement getRealtimeTariffTreeSetPS = null;

    /**
     * Получение структуры тарифных деревьев по договору, использующаяся при проведении услуг контрактом с целью учета.
     * 
     * @param cid договор
     * @param time выбранное время
     * @param module используемый модуль
     * @param mid идентификатор используемого модуля
     * @param emid идентификатор модуля обёртки - эмулирующего класс модуля с идентификатором mid
     * @param eid идентификатор обёртки
     * @param useChache использование кеша
     * @return структура тарифных деревьев
     */
    public TariffTreeSet getRealtimeTariffTreeSet(int cid, Calendar time, String module, int mid, int emid, int eid,
            boolean useChache)
    {
        // Filters on the end date only, so trees whose date1 lies after the given time are still
        // included; each tree's dateFrom and dateTo travel with it into the TariffTreeSet.
        TariffTreeSet result = null;

        try {
            TariffTreeBuilder ttb = new TariffTreeBuilder(con);
            result = new TariffTreeSet(module, mid, ttb, cid, useChache);

            PreparedStatement ps = getRealtimeTariffTreeSetPS;
            if (ps == null) {
                // Rows from tariff plans (flag 1) and direct contract tree links (flag 0) are
                // merged; UNION drops fully identical rows. The order puts higher emid and eid
                // first, then direct links before plan links, then pos. The plan half also accepts
                // a zero date2 as open-ended.
                String query = "SELECT tree_id, date1, date2, emid, eid, 1, pos FROM contract_tariff "//
                        + "INNER JOIN tariff_tree_link ON contract_tariff.tpid=tariff_tree_link.tpid "//
                        + "WHERE cid=? "//
                        + "AND ((emid=0 AND eid=0) OR (emid=? AND eid=?)) "//
                        + "AND ( isNull(date2) OR date2='0000-00-00' OR date2>=? ) "//
                        + "UNION SELECT tree_id, date1, date2, emid, eid, 0, pos FROM contract_tree_link "//
                        + "WHERE cid=? "//
                        + "AND ((emid=0 AND eid=0) OR (emid=? AND eid=?)) "//
                        + "AND (date2 IS NULL OR date2>=?) "//
                        + "ORDER BY 4 DESC, 5 DESC, 6 ASC, 7 ASC";// пусть эмулированные вперёд стоят, так как они особенные

                ps = getRealtimeTariffTreeSetPS = con.prepareStatement(query);
            }

            // The same date bounds date2 in both halves of the union.
            Date dt = TimeUtils.convertCalendarToSqlDate(time);

            ps.setInt(1, cid);
            ps.setInt(2, emid);
            ps.setInt(3, eid);
            ps.setDate(4, dt);

            ps.setInt(5, cid);
            ps.setInt(6, emid);
            ps.setInt(7, eid);
            ps.setDate(8, dt);

            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                int treeId = rs.getInt(1);
                java.util.Date dateFrom = rs.getDate(2);
                java.util.Date dateTo = rs.getDate(3);
                // The underscored names avoid shadowing the emid and eid parameters, which filter
                // the query.
                int _emid = rs.getInt(4);
                int _eid = rs.getInt(5);
                result.addTariffTree(treeId, _emid, _eid, dateFrom, dateTo);
            }
            // Only the result set is closed; closing the statement would force it to be prepared
            // again on the next call.
            rs.close();
            // не закрываем ps, оставляем на переиспользование

        } catch (Exception ex) {
            // Errors are printed. The caller gets the partly filled set, or null if building it
            // failed.
            ex.printStackTrace();
        }

        return result;
    }

    /**
     * Получение структуры тарифных деревьев по договору, которые были действительны на выбранный день, использующаяся при
     * пересчете детализации.
     * 
     * @param cid договор
     * @param time выбранное время
     * @param module используемый модуль
     * @param mid идентификатор используемого модуля
     * @param useChache использование кеша
     * @return структура тарифных деревьев
     */
    public TariffTreeSet getTariffTreeSetForDay(int cid, Calendar time, String module, int mid, boolean useChache)
    {
        // Unlike the realtime lookup, both bounds are checked and there is no emulation filter, so
        // trees for every emid and eid valid on that day are returned.
        TariffTreeSet result = null;

        try {
            TariffTreeBuilder ttb = new TariffTreeBuilder(con);
            result = new TariffTreeSet(module, mid, ttb, cid, useChache);

            Date day = TimeUtils.convertCalendarToSqlDate(time);

            // Both bounds are inclusive: for day 15, a row with date1 10 and date2 15 matches, and
            // one with date2 14 does not. NULL and zero dates count as unbounded.
            String query = "SELECT tree_id, date1, date2, emid, eid, 1, pos FROM contract_tariff " //
                    + "INNER JOIN tariff_tree_link ON contract_tariff.tpid=tariff_tree_link.tpid " //
                    + "WHERE cid=? "// 
                    + "AND ( isNull(date1) OR date1='0000-00-00' OR date1<=? ) "//
                    + "AND ( isNull(date2) OR date2='0000-00-00' OR date2>=? ) "//
                    + "UNION SELECT tree_id, date1, date2, emid, eid, 0, pos FROM contract_tree_link " //
                    + "WHERE cid=? " //
                    + "AND (date1 IS NULL OR date1<=?) " //
                    + "AND (date2 IS NULL OR date2>=?) " //
                    + "ORDER BY 4 DESC, 5 DESC, 6 ASC, 7 ASC";// пусть эмулированные вперёд стоят, так как они особенные

            // A new statement is prepared and closed on every call, unlike the cached realtime
            // one.
            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, cid);
            ps.setDate(2, day);
            ps.setDate(3, day);

            ps.setInt(4, cid);
            ps.setDate(5, day);
            ps.setDate(6, day);

            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                int treeId = rs.getInt(1);
                java.util.Date dateFrom = rs.getDate(2);
                java.util.Date dateTo = rs.getDate(3);
                int emid = rs.getInt(4);
                int eid = rs.getInt(5);
                result.addTariffTree(treeId, emid, eid, dateFrom, dateTo);
            }
            ps.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return result;
    }

    /**
     * Освобождение договора от субдоговорности.
     * 
     * @param cid договор
     * @return сообщение об ошибке или null
     * @throws SQLException
     */
    public String freeContract(int cid) throws SQLException
    {
        // получаем суперконтракт, чтобы перебалансировать его после
        ContractManager contractManager = new ContractManager(con);
        // The sub contract is loaded first, so its super id and sub mode are known before the row
        // is rewritten.
        Contract contract = contractManager.getContractById(cid);

        // The super id must be captured here, because the UPDATE below sets scid to 0.
        int superCid = contract.getSuperId();
        java.util.Date recalculateDate = getRecalculateDate(contract.getId());

        // Only subs in mode 0, whose balance is counted with the super, are blocked by the closed
        // period; other modes are freed regardless.
        if (recalculateDate == null && contract.getSubMode() == 0) {
            return "Субдоговор имеет записи баланса в закрытом периоде!!";
        }
        try {
            // Clears both the link to the super and the sub's own dependant list.
            String query = "UPDATE contract SET scid=0, sub_list='' WHERE id=?";
            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, cid);
            ps.executeUpdate();

            // Rebuilding the super's list can reset its scid to 0 when no subs remain.
            updateSuperContractDependSubList(superCid);

            if (contract.getSubMode() == 0) {
                // Перерассчитываем обоих
                BalanceUtils bu = new BalanceUtils(con);
                // Both balances are recalculated from the sub's earliest balance month, so the
                // sub's history moves back out of the super.
                bu.recalculateBalance(superCid, recalculateDate);
                bu.recalculateBalance(cid, recalculateDate);
            }
        } catch (Exception e) {
            // Failures after the period check are printed, and the method still returns null as if
            // it had succeeded.
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Обновление списка зависимых субдоговоров для суперданного договора.
     * 
     * @param superId идентификатор договора
     * @throws SQLException
     */
    public void updateSuperContractDependSubList(int superId) throws SQLException
    {
        // Collects the ids of mode-0 subs into a comma list. For subs 5 (mode 0), 7 (mode 1) and 9
        // (mode 0) the super gets sub_list "5,9" and scid -1. Any sub at all, even one in mode 1
        // only, sets scid -1, with an empty list in that case. No subs resets scid to 0 with an
        // empty list.
        StringBuffer subList = new StringBuffer();
        String query = "SELECT id, sub_mode FROM contract WHERE scid=?";
        PreparedStatement ps = con.prepareStatement(query);
        ps.setInt(1, superId);
        boolean hasSub = false;
        ResultSet rs = ps.executeQuery();
        while (rs.next()) {
            hasSub = true;
            int mode = rs.getInt(2);

            // Subs in other modes mark the contract as a super but are left out of sub_list, which
            // closeContract later walks.
            if (mode != 0)
                continue;

            if (subList.length() != 0)
                subList.append(",");

            subList.append(rs.getString(1));
        }

        query = "UPDATE contract SET scid=?, sub_list=? WHERE id=?";
        ps = con.prepareStatement(query);

        if (!hasSub) {
            ps.setInt(1, 0);
            ps.setString(2, "");
        } else {
            ps.setInt(1, -1);
            ps.setString(2, subList.toString());
        }
        ps.setInt(3, superId);
        ps.executeUpdate();
        ps.close();
    }

    /**
     * Добваление субдоговора к суперданному договору.
     * 
     * @param superId идентификатор суперного договора
     * @param subId идентификатор дочернего договора
     * @param subMode режим работы с дочерним договором
     * @return null или строку с ошибкой при добавлении
     * @throws SQLException
     */
    public String addSub(int superId, int subId, int subMode) throws SQLException
    {
        // cуб-контракт стал зависимым от супер-контрата, только в независимом субконтракте изменяем суперконтракт
        Contract contract = getContractByID(subId);
        // The candidate's super id must equal Contract.IS_INDEPENDENT; problems are returned as
        // text and nothing is written.
        if (contract.getSuperId() != Contract.IS_INDEPENDENT) {
            return "Субдоговором можно сделать только независимый договор!";
        }

        Contract superContract = getContractById(superId);
        // Refusing a sub as super keeps the hierarchy one level deep.
        if (superContract.isSub()) {
            return "Супердоговором не может выступать субдоговор!";
        }

        // The closed-period check matters only in mode 0, where balances are merged and
        // recalculated.
        java.util.Date recalculateDate = getRecalculateDate(contract.getId());
        if (recalculateDate == null && subMode == 0) {
            return "Субдоговор имеет записи баланса в закрытом периоде!!";
        }
        // Writes the link and mode on the sub and clears the sub's own list before the super's
        // list is rebuilt from all rows that now point to it.
        String query = "UPDATE contract SET scid=?, sub_list='', sub_mode=? WHERE id=?";
        PreparedStatement psSetSuper = con.prepareStatement(query);
        psSetSuper.setInt(1, superId);
        psSetSuper.setInt(2, subMode);
        psSetSuper.setInt(3, subId);
        psSetSuper.executeUpdate();
        psSetSuper.close();

        updateSuperContractDependSubList(superId);

        if (subMode == 0) {
            // Zeroes summa1 in every balance month of the sub, then recalculates both contracts
            // from the sub's earliest balance month.
            query = "UPDATE contract_balance SET summa1=0 WHERE cid=?";
            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, subId);
            ps.executeUpdate();
            ps.close();
            BalanceUtils bu = new BalanceUtils(con);
            // Перерассчитываем обоих, с указанием НУЖНОЙ даты
            bu.recalculateBalance(superId, recalculateDate);
            bu.recalculateBalance(subId, recalculateDate);

        }
        return null;
    }

    /**
     * Получение списка дочерних зависимых договоров по ID родительского.
     * 
     * @param cid ID родительского договора для получения списка дочерних договоров
     * @return лист дочерних договоров, если списк пуст или при исключении, то возвращается пустой лист
     */
    public List<Contract> getSubContracts(int cid)
    {
        List<Contract> result = new ArrayList<Contract>();

        try {
            // Returns subs in every mode, ordered by title; on error the list is empty or partial.
            String query = "SELECT * FROM contract WHERE scid=? ORDER BY title";
            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, cid);
            ResultSet rs = ps.executeQuery();

            while (rs.next()) {
                result.add(getContractFromRS(rs));
            }

            ps.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Получение списка дочерних зависимых договоров по ID родительского, с фильтрацией по режиму работы.
     * 
     * @param cid ID родительского договора для получения списка дочерних договоров
     * @param subMode режим учета дочерних договоров для родительского: 0 - учитываются, 1 - нет
     * @return лист дочерних договоров, если списк пуст или при исключении, то возвращается пустой лист
     */
    public List<Contract> getSubContracts(int cid, int subMode)
    {
        List<Contract> result = new ArrayList<Contract>();

        try {
            // Same as the unfiltered version, but limited to one sub mode.
            String query = "SELECT * FROM contract WHERE scid=? AND sub_mode=? ORDER BY title";
            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, cid);
            ps.setInt(2, subMode);
            ResultSet rs = ps.executeQuery();

            while (rs.next()) {
                result.add(getContractFromRS(rs));
            }

            ps.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * NOW() takes the database server's clock, not the JVM's.
     */
    @Deprecated
    public void updateLastTariffChange(int cid)
    {
        try {
            PreparedStatement ps = this.con.prepareStatement("UPDATE contract SET last_tariff_change=NOW() WHERE id=?");
            ps.setInt(1, cid);
            ps.executeUpdate();
            ps.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes back every column that getContractFromRS reads, so a load, modify and update round
     * trip keeps all other fields. A null contract is ignored, the id is never changed, and
     * failures are only printed.
     */
    public void updateContract(Contract contract)
    {
        if (contract != null) {
            try {
                int index = 1;
                PreparedStatement ps = null;
                StringBuilder query = new StringBuilder();
                query.append("UPDATE ").append(TABLE_CONTRACT);
                query.append(" SET gr=?, title=?, title_pattern_id=?, pswd=?, date1=?, date2=?,");
                query.append(" mode=?, closesumma=?, pgid=?, fc=?, comment=?, del=?,");
                query.append(" scid=?, sub_list=?, sub_mode=?, status=?, status_date=? WHERE id=?");

                ps = con.prepareStatement(query.toString());

                ps.setLong(index++, contract.getGroups());
                ps.setString(index++, contract.getTitle());
                ps.setInt(index++, contract.getTitlePatternId());
                ps.setString(index++, contract.getPswd());
                ps.setDate(index++, TimeUtils.convertDateToSqlDate(contract.getDateFrom()));
                ps.setDate(index++, TimeUtils.convertDateToSqlDate(contract.getDateTo()));
                ps.setInt(index++, contract.getBalanceMode());
                ps.setBigDecimal(index++, contract.getBalanceLimit());
                ps.setInt(index++, contract.getParamGroup());
                ps.setInt(index++, contract.getFc());
                ps.setString(index++, contract.getComment());
                ps.setInt(index++, contract.getDel());
                ps.setInt(index++, contract.getSuperId());
                ps.setString(index++, contract.getDependSubList());
                ps.setInt(index++, contract.getSubMode());
                ps.setInt(index++, contract.getStatus());
                ps.setDate(index++, TimeUtils.convertCalendarToSqlDate(contract.getStatusDate()));
                ps.setInt(index++, contract.getId());
                ps.executeUpdate();
                ps.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Проверить уникальность имени договора
     * 
     * @param contractId идентификатор проверяемого договора
     * @param contractTitle проверяемое имя договора
     * @return результат проверки: true - договор с таким именем отсутствует; false - договор с таким именем уже существует
     */
    public boolean checkContractTitleOnDublication(int contractId, String contractTitle)
    {
        // Excluding the contract's own id lets a contract keep or re-case its own title. Titles
        // are compared upper-cased on both sides. A null title or any query error yields false,
        // which reads as "duplicate".
        boolean result = false;

        try {
            PreparedStatement ps = null;
            StringBuilder query = new StringBuilder();
            query.append("SELECT ");
            query.append("count(*) FROM ").append(TABLE_CONTRACT);
            query.append(" WHERE id<>? and UPPER(title)=?");

            ps = con.prepareStatement(query.toString());
            ps.setInt(1, contractId);
            ps.setString(2, contractTitle.toUpperCase());

            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                result = (rs.getInt(1) == 0);
            }

            rs.close();
            ps.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return result;
    }

    /**
     * Same case-insensitive check across all contracts; used during creation, when there is no id
     * to exclude yet.
     */
    public boolean checkContractTitleOnDublication(String contractTitle)
    {
        boolean result = false;

        try {
            PreparedStatement ps = null;
            StringBuilder query = new StringBuilder();
            query.append("SELECT ");
            query.append("count(*) FROM ").append(TABLE_CONTRACT);
            query.append(" WHERE UPPER(title)=?");

            ps = con.prepareStatement(query.toString());
            ps.setString(1, contractTitle.toUpperCase());

            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                result = (rs.getInt(1) == 0);
            }

            rs.close();
            ps.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return result;
    }

    /**
     * Получение даты, с которой нужно вести рассчет договора. Если рассчет попадает в закрытый период, то вернет null.
     */
    private java.util.Date getRecalculateDate(int cid) throws SQLException
    {
        // Takes the earliest balance month for the contract. With no balance rows the
        // recalculation starts now.
        String query = "SELECT yy, mm FROM contract_balance WHERE cid=? ORDER BY yy, mm";
        PreparedStatement firstDatePs = con.prepareStatement(query);
        firstDatePs.setInt(1, cid);

        ResultSet rs = firstDatePs.executeQuery();
        Calendar recalculateDate = new GregorianCalendar();

        if (rs.next()) {
            // Calendar months count from zero, so mm 3 becomes Calendar month 2, and the date is
            // the first day of March in year yy.
            recalculateDate = new GregorianCalendar(rs.getInt(1), rs.getInt(2) - 1, 1);
        }
        firstDatePs.close();

        // если рассчет должен начаться в закрытом периоде, надо это запретить.
        java.util.Date closePeriodDate = Setup.getSetup().getClosePeriodDate();

        // A start before the configured close-period date yields null, which callers treat as "has
        // balance in a closed period".
        if (closePeriodDate != null && recalculateDate.getTime().compareTo(closePeriodDate) < 0) {
            return null;
        }

        return recalculateDate.getTime();
    }

    /**
     * Закрытие договора.
     * 
     * @throws SQLException
     * @throws BGException
     */
    public void closeContract(Setup setup, int cid) throws SQLException, BGException
    {
        // Closes as of now, with module 0 and user 0.
        closeContract(setup, cid, 0, 0);
    }

    public void closeContract(Setup setup, int cid, int mid, int userId) throws SQLException, BGException
    {
        closeContract(setup, cid, mid, userId, new java.util.Date());
    }

    public void closeContract(Setup setup, int cid, int mid, int userId, java.util.Date date) throws SQLException, BGException
    {
        // Unknown contracts are rejected before any check or event runs.
        Contract contract = getContractById(cid);

        if (contract == null) {
            throw new BGException("Договор не найден в базе");
        }

        // проверяем возможность установки заданной даты value при закрытом периоде
        if (date != null) {
            // The closed-period check compares the current end date with the new one, and only
            // when it is enabled for this action and module.
            if (setup.isDateCheckingEnabled("ActionUpdateContractDate2", mid) &&
                    !setup.checkDatesByClosedDate(contract.getDateTo(), date))
            {
                throw new BGException("Устанавливаемая дата входит в границы закрытого периода!");
            }

            List<Contract> dependSubList = new ArrayList<Contract>();

            // Only subs listed in sub_list (mode 0) are considered. A sub already ending on or
            // before the new date is skipped; open or later-ending subs must pass the close check,
            // and any veto is reported with the sub's title.
            if (contract.getSuperId() == Contract.IS_SUPER) {
                for (int subContractId : Utils.stringToIntegerList(contract.getDependSubList())) {
                    Contract subContract = getContractById(subContractId);
                    dependSubList.add(subContract);

                    if (subContract.getDateTo() != null) {
                        if (!TimeUtils.dateBeforeOrEq(subContract.getDateTo(), date)) {
                            String error = checkClosePossible(subContractId, date, userId);
                            if (Utils.notBlankString(error)) {
                                throw new BGException("Субдоговор " + new ContractUtils(con).getContractTitle(subContractId, false) + " " + error);
                            }
                        }
                    } else {
                        String error = checkClosePossible(subContractId, date, userId);
                        if (Utils.notBlankString(error)) {
                            throw new BGException("Субдоговор " + new ContractUtils(con).getContractTitle(subContractId, false) + " " + error);
                        }
                    }
                }
            }

            // The contract's own veto check runs after the subs' and before any date is written,
            // so a veto anywhere leaves every contract unchanged.
            String error = checkClosePossible(cid, date, userId);
            if (Utils.notBlankString(error)) {
                throw new BGException(error);
            }

            if (contract.getSuperId() == Contract.IS_SUPER) {
                // Reuses the subs loaded above and applies the same skip rule, closing only those
                // not already ending by the new date.
                for (Contract subContract : dependSubList) {
                    if (subContract.getDateTo() != null) {
                        if (!TimeUtils.dateBeforeOrEq(subContract.getDateTo(), date)) {
                            changeDate2(subContract.getId(), date, userId);
                        }
                    } else {
                        changeDate2(subContract.getId(), date, userId);
                    }
                }
            }
        }

        // With a null date every check and sub step above is skipped, and only this call runs,
        // taking its null branch.
        changeDate2(cid, date, userId);
    }

    /**
     * Check flag true makes this a dry run; the event's error text, or blank, is returned for the
     * caller to judge.
     */
    private String checkClosePossible(int cid, java.util.Date date, int userId)
    {
        ContractCloseEvent checkEvent = new ContractCloseEvent(userId, cid, date, true);
        EventProcessor.getProcessor().processEvent(con, checkEvent);

        return checkEvent.getError();
    }

    private String changeDate2(int id, java.util.Date date, int userId) throws SQLException
    {
        // The null branch updates only the contract row and publishes status event code 0; related
        // rows and close events are left alone.
        if (date == null) {
            java.sql.Date sqlDate = TimeUtils.convertDateToSqlDate(date);

            String query = "UPDATE contract SET date2=? WHERE id=?";
            PreparedStatement ps = con.prepareStatement(query);
            ps.setDate(1, sqlDate);
            ps.setInt(2, id);
            ps.executeUpdate();

            BillingEventBus.publish(new  StatusChangedEvent(id, 0));
        } else {
            // The non-null branch writes the contract's end date first, then gives the same end
            // date to services, tariffs, scripts and objects.
            java.sql.Date sqlDate = TimeUtils.convertDateToSqlDate(date);

            String query = "UPDATE contract SET date2=? WHERE id=?";
            PreparedStatement ps = con.prepareStatement(query);
            ps.setDate(1, sqlDate);
            ps.setInt(2, id);
            ps.executeUpdate();

            // Only rows still open (date2 NULL) are closed; rows with an earlier end date keep it.
            query = "UPDATE contract_service SET date2=? WHERE isNull( date2 ) AND cid=?";
            ps = con.prepareStatement(query);
            ps.setDate(1, sqlDate);
            ps.setInt(2, id);
            ps.executeUpdate();

            query = "UPDATE contract_tariff SET date2=? WHERE isNull( date2 ) AND cid=?";
            ps = con.prepareStatement(query);
            ps.setDate(1, sqlDate);
            ps.setInt(2, id);
            ps.executeUpdate();

            query = "UPDATE contract_script SET date2=? WHERE isNull( date2 ) AND cid=?";
            ps = con.prepareStatement(query);
            ps.setDate(1, sqlDate);
            ps.setInt(2, id);
            ps.executeUpdate();

            query = "UPDATE object SET date2=? WHERE isNull( date2 ) AND cid=?";
            ps = con.prepareStatement(query);
            ps.setDate(1, sqlDate);
            ps.setInt(2, id);
            ps.executeUpdate();

            // The real close event (check flag false) fires after all end dates are written, so
            // handlers see the closed state; status event code 3 is published after it.
            EventProcessor.getProcessor().processEvent(con, new ContractCloseEvent(userId, id, date, false));

            BillingEventBus.publish(new StatusChangedEvent(id, 3));
        }

        // Always returns null; every failure is raised as an exception instead.
        return null;
    }
}
